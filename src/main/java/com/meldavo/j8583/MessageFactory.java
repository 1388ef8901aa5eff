/*
 * Loads a protocol configuration from an XML resource, then builds and parses messages from it.
 * setConfigPath must run first: it fills the encoding, the binary flag and the field definitions
 * that newMessage, newCustomMsg and parseMessage read. Building copies caller values into fields
 * by key through fill, while parsing walks the bytes with one ParsePosition, reading type, bitmap
 * and then each flagged field.
 */
package com.meldavo.j8583;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.meldavo.security.CodeUtil;

/**
 * 报文工厂：读取协议配置，按配置创建、解析8583报文及自定义报文
 */
public class MessageFactory {

	/**
	 * Taken from the root's encoding attribute, an empty string when it is absent; both settings
	 * are copied onto every message built or parsed.
	 */
	private String encoding;
	private boolean binary;
	/** Field definitions by message type. */
	private Map<String, Map<Integer, FieldParseInfo>> messages = new HashMap<String, Map<Integer, FieldParseInfo>>();
	/** Field definitions by custom message name, and the map key each of their fields reads. */
	private Map<String, Map<Integer, FieldParseInfo>> customs = new HashMap<String, Map<Integer, FieldParseInfo>>();
	private Map<String, Map<Integer, String>> customKeys = new HashMap<String, Map<Integer, String>>();

	/**
	 * 从类路径加载协议配置
	 */
	public void setConfigPath(String configPath) throws IOException {
		// Resolved by the class loader, so the path is relative to the classpath root with no
		// leading slash.
		InputStream in = MessageFactory.class.getClassLoader().getResourceAsStream(configPath);
		if (in == null)
			throw new IOException("Configuration not found: " + configPath);
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			encoding = root.getAttribute("encoding");
			binary = Boolean.parseBoolean(root.getAttribute("binary"));
			NodeList nodes = root.getElementsByTagName("message");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				// The keys map is discarded here, since newMessage looks fields up as f plus the
				// number.
				messages.put(e.getAttribute("type"), readFields(e, new HashMap<Integer, String>()));
			}
			nodes = root.getElementsByTagName("custom");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				Map<Integer, String> keys = new HashMap<Integer, String>();
				customs.put(e.getAttribute("name"), readFields(e, keys));
				customKeys.put(e.getAttribute("name"), keys);
			}
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		} catch (SAXException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}

	private static Map<Integer, FieldParseInfo> readFields(Element parent, Map<Integer, String> keys) {
		Map<Integer, FieldParseInfo> fields = new HashMap<Integer, FieldParseInfo>();
		// Matches field elements at any depth under parent, in document order; a repeated num
		// keeps the last.
		NodeList nodes = parent.getElementsByTagName("field");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element f = (Element) nodes.item(i);
			int num = Integer.parseInt(f.getAttribute("num"));
			String length = f.getAttribute("length");
			// A missing length becomes 0, which FieldParseInfo ignores for fixed types such as
			// AMOUNT (kept at 12); a missing bcd reads false. An unknown type name or a
			// non-numeric num throws an unchecked exception, not an IOException.
			fields.put(num, new FieldParseInfo(IsoType.valueOf(f.getAttribute("type")),
					length.length() == 0 ? 0 : Integer.parseInt(length), Boolean.parseBoolean(f.getAttribute("bcd"))));
			keys.put(num, f.getAttribute("key"));
		}
		return fields;
	}

	/**
	 * 创建报文，域n取 fields 中的 "f" + n，无此键的域不设置。未配置的类型返回 null。
	 */
	public IsoMessage newMessage(String type, Map<String, String> fields) {
		Map<Integer, FieldParseInfo> defs = messages.get(type);
		if (defs == null)
			return null;
		IsoMessage msg = new IsoMessage(type);
		// Null keys makes fill look each field up as f plus its number, e.g. field 4 from f4.
		fill(msg, defs, null, fields);
		return msg;
	}

	/**
	 * 创建自定义报文（如报文头、MAC源），各域取配置中 key 指定的值
	 */
	public IsoCustomMsg newCustomMsg(String name, Map<String, String> fields) {
		IsoCustomMsg msg = new IsoCustomMsg();
		fill(msg, customs.get(name), customKeys.get(name), fields);
		return msg;
	}

	private void fill(IsoCustomMsg msg, Map<Integer, FieldParseInfo> defs, Map<Integer, String> keys,
			Map<String, String> fields) {
		msg.setBinary(binary);
		msg.setEncodingType(encoding);
		for (Map.Entry<Integer, FieldParseInfo> e : defs.entrySet()) {
			FieldParseInfo f = e.getValue();
			String key = keys == null ? "f" + e.getKey() : keys.get(e.getKey());
			msg.setValue(e.getKey(), fields.get(key), f.getType(), f.getLength(), f.needsBcd());
		}
	}

	/**
	 * 解析报文：跳过 headerLength 字节的报头，读出类型、位图及位图所标的各域。
	 * 未知类型或报文不足时抛出 ParseException。
	 */
	public IsoMessage parseMessage(byte[] buf, int headerLength) throws ParseException, UnsupportedEncodingException {
		// The header bytes are skipped unchecked; the type is 4 unpacked characters in the
		// configured encoding.
		ParsePosition pos = new ParsePosition(headerLength);
		String type = new FieldParseInfo(IsoType.ALPHA, 4, false).parse(buf, pos, binary, encoding).getValue();
		Map<Integer, FieldParseInfo> defs = messages.get(type);
		if (defs == null)
			throw new ParseException("Unknown message type: " + type, headerLength);
		// The bitmap is read in 64-bit halves of 16 hex digits, taken as 8 raw bytes when binary,
		// else as 16 characters.
		FieldParseInfo half = new FieldParseInfo(IsoType.BINARY, 64, false);
		String hex = half.parse(buf, pos, binary, encoding).getValue();
		// Bit 1, the top bit of the first byte, flags a second half; e.g. a first byte of 0xF2
		// gives a 128-bit bitmap.
		if ((CodeUtil.hexString2Byte(hex)[0] & 0x80) != 0)
			hex += half.parse(buf, pos, binary, encoding).getValue();
		byte[] bitmap = CodeUtil.hexString2Byte(hex);

		IsoMessage msg = new IsoMessage(type);
		msg.setBinary(binary);
		msg.setEncodingType(encoding);
		// Starts at 2 because bit 1 only marks the second half. Fields must be read in ascending
		// order, as each starts where the previous ended; e.g. a first byte of 0x72 reads fields
		// 2, 3, 4 and 7.
		for (int i = 2; i <= bitmap.length * 8; i++) {
			if ((bitmap[(i - 1) / 8] & (0x80 >> ((i - 1) % 8))) == 0)
				continue;
			FieldParseInfo f = defs.get(i);
			if (f == null)
				throw new ParseException("Field " + i + " is not configured for " + type, pos.getIndex());
			msg.setField(i, f.parse(buf, pos, binary, encoding));
		}
		return msg;
	}
}
