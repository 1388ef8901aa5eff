package com.meldavo.j8583;

import java.io.IOException;
import java.io.OutputStream;

import com.meldavo.security.CodeUtil;

/**
 * 一个域的值、类型、长度及是否BCD压缩，并负责写出该域的字节
 */
public class IsoValue<T> {

	private final IsoType type;
	private final T value;
	private final int length;
	private final boolean needsBcd;
	private final CustomField<T> encoder;

	public IsoValue(IsoType type, T value, int length, boolean needsBcd, CustomField<T> encoder) {
		this.type = type;
		this.value = value;
		this.length = length;
		this.needsBcd = needsBcd;
		this.encoder = encoder;
	}

	/** For types with a length of their own. */
	public IsoValue(IsoType type, T value, boolean needsBcd, CustomField<T> encoder) {
		this(type, value, type.getLength(), needsBcd, encoder);
	}

	public T getValue() {
		return value;
	}

	public IsoType getType() {
		return type;
	}

	public int getLength() {
		return length;
	}

	public boolean needsBcd() {
		return needsBcd;
	}

	/**
	 * 写出该域：变长域先写长度（BCD域为数字个数，否则为字节数）。BINARY 域在字节报文中为原始字节，
	 * 否则为十六进制文本；BCD 域每字节两位数字。
	 */
	public void write(OutputStream out, boolean binary, String encoding) throws IOException {
		String s = toString();
		// This must match FieldParseInfo.parse, or written fields will not read back.
		boolean packed = type == IsoType.BINARY ? binary : needsBcd;
		if (type == IsoType.LLVAR || type == IsoType.LLLVAR) {
			// A packed prefix counts digits; otherwise it counts encoded bytes, so a character of
			// several bytes counts once per byte.
			int n = packed ? s.length() : s.getBytes(encoding).length;
			put(out, String.format(type == IsoType.LLVAR ? "%02d" : "%03d", n), packed, encoding);
		}
		put(out, s, packed, encoding);
	}

	private static void put(OutputStream out, String s, boolean packed, String encoding) throws IOException {
		// An odd digit count gets a leading zero nibble: "123" becomes 0x01 0x23.
		out.write(packed ? CodeUtil.hexString2Byte(s.length() % 2 == 0 ? s : "0" + s) : s.getBytes(encoding));
	}

	/**
	 * The field's text: the encoder's where one is given, else the value padded to its length
	 * (ALPHA with spaces on the right, BINARY to length / 4 hex digits, numbers with zeros on the left).
	 */
	@Override
	public String toString() {
		// Encoder output is used as is, without padding.
		if (encoder != null)
			return encoder.encodeField(value);
		StringBuilder sb = new StringBuilder(value.toString());
		if (type == IsoType.LLVAR || type == IsoType.LLLVAR)
			return sb.toString();
		int n = type == IsoType.BINARY ? length / 4 : length;
		// Values longer than the length are never cut. NUMERIC "7" of length 2 gives "07", ALPHA
		// "AB" of 3 gives "AB ", and BINARY "2E" of 8 bits stays "2E".
		while (sb.length() < n) {
			if (type == IsoType.ALPHA)
				sb.append(' ');
			else
				sb.insert(0, '0');
		}
		return sb.toString();
	}
}
