/*
 * Converts between bytes and upper-case hex text, two digits per byte.
 */
package com.meldavo.security;

/**
 * 字节与十六进制字符串互转
 */
public class CodeUtil {

	/** Upper-case hex, two digits a byte. */
	public static String byte2HexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}

	public static byte[] hexString2Byte(String hex) {
		// An odd-length string drops its last digit, e.g. ABC gives one byte 0xAB.
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}
}
