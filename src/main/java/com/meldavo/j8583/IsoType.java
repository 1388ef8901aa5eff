package com.meldavo.j8583;

/**
 * 域类型。NUMERIC、ALPHA、LLVAR、LLLVAR、BINARY 使用配置给出的长度（BINARY 以位计），
 * 其余类型有自己的固定长度。
 */
public enum IsoType {
	/** Digits, zero-padded on the left. */
	NUMERIC(0),
	/** Text, space-padded on the right. */
	ALPHA(0),
	/** Variable text after a two-digit length. */
	LLVAR(0),
	/** Variable text after a three-digit length. */
	LLLVAR(0),
	/** Bits, held as hex. */
	BINARY(0),
	/** Amount in the smallest unit, 12 digits. */
	AMOUNT(12),
	/** MMddHHmmss */
	DATE10(10),
	/** MMdd */
	DATE4(4),
	/** HHmmss */
	TIME(6);

	/**
	 * Zero doubles as the needsLength flag, so no fixed-length type may be given 0.
	 */
	private final int length;

	IsoType(int length) {
		this.length = length;
	}

	/** True when the length comes from the field's definition. */
	public boolean needsLength() {
		return length == 0;
	}

	/** The type's own length, 0 when it needs one. */
	public int getLength() {
		return length;
	}
}
