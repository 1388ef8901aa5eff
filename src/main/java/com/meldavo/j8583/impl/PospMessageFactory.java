/*
 * Builds, serializes and parses ISO 8583 messages for a POSP link on top of MessageFactory.
 * buildIsoMessage creates a message from a type and a field map and stamps a fixed hex header on
 * it. toHexString writes the body, adds an 8-byte MAC slot and prefixes four hex digits of body
 * length. parseMessage drops that prefix and parses the rest with a header length of 11.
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
 * 
 * POSP通信协议。 
 *
 */
public class PospMessageFactory extends MessageFactory{
	
	private static final Logger log = LoggerFactory.getLogger(PospMessageFactory.class);

	private static final int LENGTH_SIZE = 2;
	private static final int LENGTH_HEADER = 11;
	private static final String HEADER_HEX = "6006140000603100310001";
    
    @Override
    public void setConfigPath(String configPath) {
    	// An IOException from the parent's configuration loading is logged and not rethrown.
    	try {
			super.setConfigPath(configPath);
		} catch (IOException e) {
			log.error("PospMessageFactory init error.", e);
		}
    }
    
    private static Map<String, String> transTypeMapping = new HashMap<String, String>();

    static {
    	transTypeMapping.put("tx0200", "22");
    }
    
    public IsoMessage buildIsoMessage(String type, Map<String, String> fields) {
    	
    	log.info("--------------------------------------");
		log.info("--- Building iso8583 message: "+type);
		log.info("--------------------------------------");
		log.info(fields.toString());
		
		//初始化8583报文
		IsoMessage isoMsg = newMessage(type, fields);
		//设置报头
		isoMsg.setFixStrHeader(HEADER_HEX);
		//构建MAC源报文
		try {
			newCustomMsg("macSource", fields);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isoMsg;
	}

	public String toHexString(IsoMessage isoMsg){

		byte[] bodyMsg = isoMsg.writeData();
		//MAC占位，全零
		byte[] mac = new byte[8];
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			bout.write(bodyMsg);
			bout.write(mac);
		} catch (IOException e) {
		}
		byte[] bMsg = bout.toByteArray();
		
		// The prefix counts only the body bytes, not the 8 trailing MAC bytes; a 300-byte body
		// gives 012c.
		String hexLen = String.format("%04x", bodyMsg.length);
		
		return hexLen+CodeUtil.byte2HexString(bMsg);
	}

	public IsoMessage parseMessage(String hexString) {

		try {
			// substring(4) drops the four-character length prefix written by toHexString without
			// reading it. A string shorter than four characters throws
			// StringIndexOutOfBoundsException, which neither catch handles.
			byte[] bmsg = CodeUtil.hexString2Byte(hexString.substring(4));
			//创建8583报文
			return parseMessage(bmsg, LENGTH_HEADER);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
}
