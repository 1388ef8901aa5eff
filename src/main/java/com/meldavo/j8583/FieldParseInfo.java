package com.meldavo.j8583;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Arrays;

import com.meldavo.security.CodeUtil;

/**
 * 配置中一个域的定义，解析报文时按此读出该域
 */
public class FieldParseInfo {

	private final IsoType type;
	private final int length;
	private final boolean needsBcd;

	/** The length is ignored for types with a length of their own. */
	public FieldParseInfo(IsoType type, int length, boolean needsBcd) {
		this.type = type;
		this.length = type.needsLength() ? length : type.getLength();
		this.needsBcd = needsBcd;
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
	 * Reads this field at pos, the reverse of IsoValue.write, and moves pos past it.
	 */
	public IsoValue<String> parse(byte[] buf, ParsePosition pos, boolean binary, String encoding)
			throws ParseException, UnsupportedEncodingException {
		// BINARY fields are raw bytes only in binary messages; other types are packed only when
		// configured as BCD. IsoValue.write uses the same rule, so the two must change together.
		boolean packed = type == IsoType.BINARY ? binary : needsBcd;
		// BINARY lengths count bits, one hex digit per 4 bits: a 64-bit field is 16 hex digits, or
		// 8 bytes when packed.
		int n = type == IsoType.BINARY ? length / 4 : length;
		if (type == IsoType.LLVAR || type == IsoType.LLLVAR)
			n = Integer.parseInt(read(buf, pos, type == IsoType.LLVAR ? 2 : 3, packed, encoding));
		return new IsoValue<String>(type, read(buf, pos, n, packed, encoding), length, needsBcd, null);
	}

	/** Reads n characters, or n digits two to a byte when packed. */
	private static String read(byte[] buf, ParsePosition pos, int n, boolean packed, String encoding)
			throws ParseException, UnsupportedEncodingException {
		int p = pos.getIndex();
		// An odd digit count rounds up: 3 digits take 2 bytes, and substring drops the leading pad
		// nibble that IsoValue.put added.
		int size = packed ? (n + 1) / 2 : n;
		// The check comes before pos moves, so pos is left unchanged on a short message.
		if (p + size > buf.length)
			throw new ParseException("Message too short: " + size + " bytes needed at " + p, p);
		pos.setIndex(p + size);
		if (packed)
			return CodeUtil.byte2HexString(Arrays.copyOfRange(buf, p, p + size)).substring(size * 2 - n);
		return new String(buf, p, size, encoding);
	}
}
