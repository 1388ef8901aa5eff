/*
 * Builds, serializes and parses ISO 8583 messages for one payment link on top of MessageFactory.
 * buildIsoMessage creates a message from a type and a field map and stamps a fixed hex header on
 * it. toHexString turns that message into a hex string made of a body-length prefix, the body and
 * an 8-byte MAC slot. parseMessage strips the prefix and hands the decoded bytes to the inherited
 * parser with a header length of 7.
 */
package com.meldavo.j8583.impl;

import com.meldavo.j8583.IsoMessage;
import com.meldavo.j8583.MessageFactory;
import com.meldavo.security.CodeUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 支付通信协议。 
 */
public class BillMessageFactory extends MessageFactory {

	private static final Logger log = LoggerFactory
			.getLogger(BillMessageFactory.class);

	private static final int LENGTH_SIZE = 2;
	private static final int LENGTH_HEADER = 7;
	private static final String HEADER_HEX = "60001000000100";

	@Override
	public void setConfigPath(String configPath) {
		// An IOException from the parent's configuration loading is logged and not rethrown, so
		// callers of this setter never see it.
		try {
			super.setConfigPath(configPath);
		} catch (IOException e) {
			log.error("BillMessageFactory init error.", e);
		}
	}

	private static Map<String, String> transTypeMapping = new HashMap<String, String>();

	static {
		transTypeMapping.put("tx0200", "22");
	}

	public IsoMessage buildIsoMessage(String type, Map<String, String> fields) {

		log.info("--------------------------------------");
		log.info("--- Building iso8583 message: " + type);
		log.info("--------------------------------------");
		log.info(fields.toString());

		// 初始化8583报文
		IsoMessage isoMsg = newMessage(type, fields);
		// 设置报头
		isoMsg.setFixStrHeader(HEADER_HEX);
		// 构建MAC源报文
		try {
			newCustomMsg("macSource", fields);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isoMsg;
	}

	public String toHexString(IsoMessage isoMsg) {

		byte[] bodyMsg = isoMsg.writeData();
		// MAC占位，全零
		byte[] mac = new byte[8];
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			bout.write(bodyMsg);
			bout.write(mac);
		} catch (IOException e) {
		}
		byte[] bMsg = bout.toByteArray();

		// The four-digit lowercase prefix counts only the body bytes, not the 8 trailing bytes; a
		// 200-byte body gives 00c8.
		String hexLen = String.format("%04x", bodyMsg.length);

		return hexLen + CodeUtil.byte2HexString(bMsg);
	}

	public IsoMessage parseMessage(String hexString) {

		try {
			// 取长度
			log.info("Len Msg:" + Integer.parseInt(hexString.substring(0, 4), 16));
			byte[] bmsg = CodeUtil.hexString2Byte(hexString.substring(4));
			// 创建8583报文
			return parseMessage(bmsg, LENGTH_HEADER);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
}
