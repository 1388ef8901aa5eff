package com.meldavo.security;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * MAC 计算（ANSI X9.9）
 */
public class DigestUtil {

	/**
	 * ANSI X9.9 MAC: the data zero-padded to a multiple of 8 bytes, DES-CBC with a zero IV under
	 * the 8-byte key; the last block is the MAC.
	 */
	public static byte[] genMacBySoft(byte[] data, byte[] key) throws GeneralSecurityException {
		// A new Cipher is made on each call because Cipher instances are not thread-safe.
		Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(new byte[8]));
		// Zero padding rounds the length up, 28 bytes to 32. Data already a multiple of 8 gets no
		// extra block.
		byte[] out = des.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
		// CBC chains every block into the next, so the last block depends on all the data.
		return Arrays.copyOfRange(out, out.length - 8, out.length);
	}

	/**
	 * Same MAC, the key given as macKey (hex) encrypted under the master key bmKey (hex).
	 */
	public static byte[] genMacBySoft(byte[] data, String macKey, String bmKey) throws GeneralSecurityException {
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		// ECB with NoPadding needs macKey to be a multiple of 8 bytes. It must decrypt to the
		// 8-byte DES key.
		des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CodeUtil.hexString2Byte(bmKey), "DES"));
		return genMacBySoft(data, des.doFinal(CodeUtil.hexString2Byte(macKey)));
	}
}
