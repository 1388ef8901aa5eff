/*
 * Unit tests for field writing, composed fields and parse errors, each building its message
 * directly or from a classpath configuration.
 */
package com.meldavo.j8583;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.meldavo.j8583.impl.PospMessageFactory;

public class IsoMessageTest {

	@Test
	public void customMsgWritesFieldsInOrderWithSeparatorBetween() throws Exception {
		IsoCustomMsg msg = new IsoCustomMsg();
		msg.setBinary(true);
		msg.setEncodingType("GBK");
		msg.setValue(5, "AB", IsoType.ALPHA, 3, false);
		msg.setValue(3, "2E", IsoType.BINARY, 8, false);
		msg.setValue(1, "7", IsoType.NUMERIC, 2, false);
		// Fields come out by number, not insertion order, with the separator only between them: 7
		// padded to 07, the 8-bit BINARY as one raw byte 0x2E since the message is binary, and AB
		// padded with one space.
		assertArrayEquals(new byte[] { '0', '7', '|', 0x2E, '|', 'A', 'B', ' ' }, msg.writeData("|".getBytes()));
	}

	@Test
	public void composedFieldJoinsSubFieldsInNumberOrder() {
		IsoCustomMsg msg = new IsoCustomMsg();
		ComposedField field = new ComposedField(msg);
		Map<Integer, FieldParseInfo> parsers = new HashMap<Integer, FieldParseInfo>();
		parsers.put(2, new FieldParseInfo(IsoType.ALPHA, 3, false));
		parsers.put(1, new FieldParseInfo(IsoType.NUMERIC, 4, false));
		Map<String, String> values = new HashMap<String, String>();
		values.put("f2", "X");
		values.put("f1", "12");
		// Sub-field 1 is NUMERIC 4, giving 0012, then sub-field 2 is ALPHA 3, giving X and two
		// spaces.
		assertEquals("0012X  ", field.getComposedFieldValue(parsers, values));
	}

	@Test
	public void parseRejectsUnknownTypeAndTruncatedMessage() throws Exception {
		PospMessageFactory factory = new PospMessageFactory();
		factory.setConfigPath("posp.xml");
		Map<String, String> values = new HashMap<String, String>();
		values.put("f2", "6222020000000000001");
		values.put("f4", "000000001000");
		byte[] data = factory.newMessage("0200", values).writeData();
		assertEquals("6222020000000000001", factory.parseMessage(data, 0).getObjectValue(2));
		// One byte short, and a bare type with nothing after it, must both throw ParseException.
		for (byte[] bad : new byte[][] { Arrays.copyOf(data, data.length - 1), "0800".getBytes() }) {
			try {
				factory.parseMessage(bad, 0);
				fail();
			} catch (ParseException expected) {
			}
		}
	}
}
