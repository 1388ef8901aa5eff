/*
 * Checks the X9.9 MAC against a fixed expected value, once with the clear key and once through the
 * master-key form.
 */
package com.meldavo.security;

import static org.junit.Assert.assertEquals;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class DigestUtilTest {

	/**
	 * 28 bytes, zero-padded to 32 before the CBC pass.
	 */
	private static final byte[] DATA = "7654321 Now is the time for ".getBytes();

	@Test
	public void x99MacMatchesCheckValue() throws Exception {
		assertEquals("F1D30F6849312CA4",
				CodeUtil.byte2HexString(DigestUtil.genMacBySoft(DATA, CodeUtil.hexString2Byte("0123456789ABCDEF"))));
	}

	@Test
	public void masterKeyFormDecryptsMacKeyFirst() throws Exception {
		String bmKey = "FEDCBA9876543210";
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CodeUtil.hexString2Byte(bmKey), "DES"));
		// Encrypting the clear key under bmKey gives a macKey that must decrypt back to the same
		// MAC.
		String macKey = CodeUtil.byte2HexString(des.doFinal(CodeUtil.hexString2Byte("0123456789ABCDEF")));
		assertEquals("F1D30F6849312CA4", CodeUtil.byte2HexString(DigestUtil.genMacBySoft(DATA, macKey, bmKey)));
	}
}
