package com.meldavo.j8583;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import com.meldavo.security.CodeUtil;

/**
 * 8583报文：固定报头、报文类型、位图及各域
 */
public class IsoMessage extends IsoCustomMsg {

	private final String type;
	private byte[] fixHeader;
	private IsoCustomMsg isoHeader;

	public IsoMessage(String type) {
		this.type = type;
	}

	/**
	 * 设置写在报文最前面的固定报头（十六进制）
	 */
	public void setFixStrHeader(String hex) {
		this.fixHeader = CodeUtil.hexString2Byte(hex);
	}

	/**
	 * Keeps the header message; the factories write it in front of writeData() themselves.
	 */
	public void setIsoHeader(IsoCustomMsg isoHeader) {
		this.isoHeader = isoHeader;
	}

	/**
	 * Writes the fixed header, the type as four characters, the bitmap (16 bytes with bit 1 set when a
	 * field above 64 is present, else 8), then the fields in ascending order.
	 */
	@Override
	protected byte[] writeInternal(byte[] bSplit) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// The second bitmap half is written only if some field from 65 to 128 is present.
		int bits = 64;
		for (int i = 65; i <= 128; i++) {
			if (hasField(i))
				bits = 128;
		}
		byte[] bitmap = new byte[bits / 8];
		for (int i = 1; i <= bits; i++) {
			// Bit i sits in byte (i-1)/8 under mask 0x80 >> (i-1)%8, so field 12 is 0x10 of byte
			// 1. Bit 1 tells parseMessage to read a second half.
			if (hasField(i) || (i == 1 && bits == 128))
				bitmap[(i - 1) / 8] |= 0x80 >> ((i - 1) % 8);
		}
		try {
			if (fixHeader != null)
				bout.write(fixHeader);
			// The type goes out as plain characters; parseMessage reads it back as a 4-character
			// ALPHA field.
			bout.write(type.getBytes(getEncodingType()));
			// The bitmap is written as a BINARY field: 8 or 16 raw bytes in binary messages, else
			// 16 or 32 hex characters.
			new IsoValue<String>(IsoType.BINARY, CodeUtil.byte2HexString(bitmap), bits, false, null)
					.write(bout, isBinary(), getEncodingType());
			bout.write(super.writeInternal(bSplit));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bout.toByteArray();
	}
}
