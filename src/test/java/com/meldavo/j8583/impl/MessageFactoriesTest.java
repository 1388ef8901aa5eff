/*
 * Round-trip tests for the Cups, Xp, Posp and Bill factories: each builds a purchase with
 * buildIsoMessage, renders it with toHexString, parses that text back and checks the header,
 * length fields, MAC and every f field. The helpers read the hex text by character offset, two
 * characters per byte.
 */
package com.meldavo.j8583.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.meldavo.j8583.IsoMessage;
import com.meldavo.security.CodeUtil;
import com.meldavo.security.DigestUtil;

public class MessageFactoriesTest {

	private static final String MAC_KEY = "0123456789ABCDEF";
	/** The purchase's MAC source fields (f2 f3 f4 f11 f25 f41 f42) as written, joined with spaces. */
	private static final byte[] MAC_SOURCE = "196222020000000000001 000000 000000001000 000001 00 12345678 123456789012345"
			.getBytes();

	private static Map<String, String> purchase() {
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("f2", "6222020000000000001");
		fields.put("f3", "000000");
		fields.put("f4", "000000001000");
		fields.put("f11", "000001");
		fields.put("f22", "021");
		fields.put("f25", "00");
		fields.put("f41", "12345678");
		fields.put("f42", "123456789012345");
		fields.put("f49", "156");
		return fields;
	}

	/**
	 * Only keys starting with f are compared, so macKey and bmKey are skipped; f11 is checked as
	 * field 11.
	 */
	private static void assertFields(Map<String, String> expected, IsoMessage parsed) {
		for (String key : expected.keySet()) {
			if (key.startsWith("f"))
				assertEquals(key, expected.get(key), parsed.getObjectValue(Integer.parseInt(key.substring(1))));
		}
	}

	/** The total length that a Cups or Xp header carries in h3. */
	private static int headerLength(String hex) {
		// Hex characters 4 to 11 are the third to sixth bytes, read as ASCII digits; e.g. 30303938
		// gives the text 0098 and so 98.
		return Integer.parseInt(new String(CodeUtil.hexString2Byte(hex.substring(4, 12))));
	}

	/** Header h1 and h2, h3 the whole length, field 128 the first 8 hex digits of the MAC as hex. */
	private static void assertCupsLike(String hex, String h1h2, byte[] mac, Map<String, String> fields,
			IsoMessage parsed) {
		assertEquals(h1h2, hex.substring(0, 4));
		assertEquals(hex.length() / 2, headerLength(hex));
		// Field 128 holds the MAC's first 8 hex digits as text, so the expected value re-encodes
		// those characters; e.g. AB12CD34 becomes 4142313243443334.
		String expected = CodeUtil.byte2HexString(CodeUtil.byte2HexString(mac).substring(0, 8).getBytes());
		assertEquals(expected, parsed.getObjectValue(128));
		assertFields(fields, parsed);
	}

	/** Four hex digits of the body's length, the fixed header, the body, 8 zero MAC bytes. */
	private static void assertTerminal(String hex, String header, Map<String, String> fields, IsoMessage parsed) {
		// The length excludes its own 2 bytes and the 8 MAC bytes; e.g. a 100-byte message carries
		// 005A, which is 90.
		assertEquals(hex.length() / 2 - 2 - 8, Integer.parseInt(hex.substring(0, 4), 16));
		assertTrue(hex.startsWith(header, 4));
		assertTrue(hex.endsWith("0000000000000000"));
		assertFields(fields, parsed);
	}

	@Test
	public void cupsPurchaseWithMasterKey() throws Exception {
		CupsMessageFactory factory = new CupsMessageFactory();
		factory.setConfigPath("cups.xml");
		Map<String, String> fields = purchase();
		fields.put("macKey", "1122334455667788");
		fields.put("bmKey", MAC_KEY);
		String hex = factory.toHexString(factory.buildIsoMessage("0200", fields));
		// The expected MAC decrypts 1122334455667788 under MAC_KEY first, the master-key form the
		// factory is given through macKey and bmKey.
		assertCupsLike(hex, "2E81", DigestUtil.genMacBySoft(MAC_SOURCE, "1122334455667788", MAC_KEY), fields,
				factory.parseMessage(hex));
	}

	/** Two threads per factory write messages of different lengths; each header must carry its own. */
	@Test
	public void cupsAndXpHeaderLengthUnderThreads() throws Exception {
		final String[] wrong = new String[1];
		Thread[] threads = new Thread[4];
		// Each thread gets its own Cups and Xp factory; threads 0 and 1 build Cups messages, 2 and
		// 3 Xp, and even threads use a 4-digit field 2 so the two lengths differ by 15 digits.
		for (int t = 0; t < 4; t++) {
			final boolean isCups = t < 2;
			final CupsMessageFactory cups = new CupsMessageFactory();
			final XpMessageFactory xp = new XpMessageFactory();
			cups.setConfigPath("cups.xml");
			xp.setConfigPath("xp.xml");
			Map<String, String> fields = purchase();
			fields.put("macKey", MAC_KEY);
			fields.put("bmKey", MAC_KEY);
			fields.put("f2", t % 2 == 0 ? "6222" : "6222020000000000001");
			final IsoMessage msg = isCups ? cups.buildIsoMessage("0200", fields) : xp.buildIsoMessage("0200", fields);
			threads[t] = new Thread() {
				public void run() {
					// Each thread renders its prebuilt message up to 2000 times and stops early
					// once any thread records a mismatch in wrong.
					for (int i = 0; i < 2000 && wrong[0] == null; i++) {
						String hex = isCups ? cups.toHexString(msg) : xp.toHexString(msg);
						int len = headerLength(hex);
						if (len != hex.length() / 2)
							wrong[0] = (isCups ? "Cups " : "Xp ") + len + " in a message of " + hex.length() / 2;
					}
				}
			};
			threads[t].start();
		}
		// Joined before the assert so every thread has finished writing wrong.
		for (Thread thread : threads)
			thread.join();
		assertNull(wrong[0]);
	}

	@Test
	public void xpPurchaseWithPlainMacKey() throws Exception {
		XpMessageFactory factory = new XpMessageFactory();
		factory.setConfigPath("xp.xml");
		Map<String, String> fields = purchase();
		fields.put("macKey", MAC_KEY);
		String hex = factory.toHexString(factory.buildIsoMessage("0200", fields));
		// Xp uses macKey as the clear DES key, with no master key.
		assertCupsLike(hex, "2E01", DigestUtil.genMacBySoft(MAC_SOURCE, CodeUtil.hexString2Byte(MAC_KEY)), fields,
				factory.parseMessage(hex));
	}

	@Test
	public void pospPurchase() {
		PospMessageFactory factory = new PospMessageFactory();
		factory.setConfigPath("posp.xml");
		Map<String, String> fields = purchase();
		fields.put("f60", "22000001000");
		String hex = factory.toHexString(factory.buildIsoMessage("0200", fields));
		assertTerminal(hex, "6006140000603100310001", fields, factory.parseMessage(hex));
	}

	@Test
	public void billPurchase() {
		BillMessageFactory factory = new BillMessageFactory();
		factory.setConfigPath("bill.xml");
		Map<String, String> fields = purchase();
		// Non-ASCII text whose byte count depends on the configured encoding.
		fields.put("f48", "水费 2026-12");
		String hex = factory.toHexString(factory.buildIsoMessage("0200", fields));
		assertTerminal(hex, "60001000000100", fields, factory.parseMessage(hex));
	}

	@Test
	public void cutMessageAndUnknownTypeGiveNull() {
		CupsMessageFactory factory = new CupsMessageFactory();
		factory.setConfigPath("cups.xml");
		Map<String, String> fields = purchase();
		fields.put("macKey", MAC_KEY);
		fields.put("bmKey", MAC_KEY);
		String hex = factory.toHexString(factory.buildIsoMessage("0200", fields));
		// Cutting the last 4 hex digits drops 2 bytes; both this short message and the 0800 build
		// are expected to give null rather than throw.
		assertNull(factory.parseMessage(hex.substring(0, hex.length() - 4)));
		assertNull(factory.buildIsoMessage("0800", fields));
	}
}
