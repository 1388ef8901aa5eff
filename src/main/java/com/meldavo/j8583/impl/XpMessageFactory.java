/*
 * Builds, serializes and parses ISO 8583 messages for the Xp link, where a MAC covers selected
 * fields and a configurable header is prepended. buildIsoMessage creates the body from a type and
 * a field map, builds a macSource custom message from the same map, computes a MAC with one or two
 * keys taken from that map and stores it in field 128. toHexString writes the body first, because
 * header field h3 depends on its length, then writes the header and returns header plus body as
 * hex. parseMessage decodes such a string and parses it with a header length of 46.
 */
package com.meldavo.j8583.impl;

import com.meldavo.j8583.IsoCustomMsg;
import com.meldavo.j8583.IsoMessage;
import com.meldavo.j8583.IsoType;
import com.meldavo.j8583.MessageFactory;
import com.meldavo.security.CodeUtil;
import com.meldavo.security.DigestUtil;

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
 * Xp 通信协议。
 */
public class XpMessageFactory extends MessageFactory {

	private static final Logger log = LoggerFactory.getLogger(XpMessageFactory.class);

    private static final int LEN_HEADER = 46;

    @Override
    public void setConfigPath(String configPath) {
        // An IOException from the parent's configuration loading is logged and not rethrown.
        try {
            super.setConfigPath(configPath);
        } catch (IOException e) {
            log.error("XpMessageFactory init error.", e);
        }
    }

    /**
     * This map is static, so it is shared by every instance. setHeaderFields changes it for all
     * factories; toHexString works on its own copy.
     */
    private static Map<String, String> headerFields = new HashMap<String, String>();

    static {
        headerFields.put("h1", "2E");// 报文头长
        headerFields.put("h2", "01");
        headerFields.put("h3", "0000");// 报文总长度，会在后面设置
        headerFields.put("h4", "99990000");
        headerFields.put("h5", "00000000");
        headerFields.put("h6", "000000");
        headerFields.put("h7", "00");
        headerFields.put("h8", "00000000");
        headerFields.put("h9", "00");
        headerFields.put("h10", "00000");
    }

    /**
     * Changes the static defaults, so the new value is used by every later toHexString call on any
     * instance of this class.
     */
    public void setHeaderFields(String key, String value) {
        headerFields.put(key, value);
    }

    public IsoMessage buildIsoMessage(String type, Map<String, String> fields) {

        log.info("--------------------------------------");
        log.info("--- Building iso8583 message: " + type);
        log.info("--------------------------------------");
        // 日志中不输出密钥
        Map<String, String> logFields = new HashMap<String, String>(fields);
        logFields.remove("macKey");
        logFields.remove("bmKey");
        log.info(logFields.toString());

        // 初始化8583报文
        IsoMessage isoMsg = newMessage(type, fields);
        if (null != isoMsg) {
            // 生成mac，未提供bmKey时直接使用macKey
            IsoCustomMsg macSrc = newCustomMsg("macSource", fields);
            // The MAC source fields are joined with a single space between each pair and none
            // after the last one.
            byte[] aData = macSrc.writeData(" ".getBytes());
            log.info("Hex Mac Src: " + CodeUtil.byte2HexString(aData));
            // Logs the same MAC source a second time, decoded as text with the platform default
            // charset.
            log.info("Hex Mac Src: " + new String(aData));
            // If MAC generation throws, no message is returned.
            String mac;
            try {
                String macKey = fields.get("macKey");
                String bmKey = fields.get("bmKey");
                // With no bmKey, macKey is hex-decoded into bytes and passed to the two-argument
                // overload. Otherwise both key strings go unchanged to the three-argument
                // overload.
                if (null == bmKey)
                    mac = CodeUtil.byte2HexString(DigestUtil.genMacBySoft(aData, CodeUtil.hexString2Byte(macKey)));
                else
                    mac = CodeUtil.byte2HexString(DigestUtil.genMacBySoft(aData, macKey, bmKey));
                log.info("Hex Mac: " + mac);
                // Only the first eight characters of the MAC hex string are kept, and their bytes
                // are passed through byte2HexString again. If the MAC hex starts with 1A2B3C4D,
                // only those 8 characters remain, and their 8 bytes are what field 128 receives.
                mac = CodeUtil.byte2HexString(mac.substring(0, 8).getBytes());
                log.info("Exd Mac: " + mac);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            isoMsg.setValue(128, mac, IsoType.BINARY, 64, false);
        }

        return isoMsg;
    }

    public String toHexString(IsoMessage isoMsg) {

        byte[] bodyMsg = isoMsg.writeData();
        log.info("Len Body: " + bodyMsg.length);

        Map<String, String> header = new HashMap<String, String>(headerFields);
        // h3 is set as a decimal string of 46 plus the body length, so a 200-byte body gives
        // "246". The copy made just above keeps this per-message value out of the shared static
        // defaults.
        header.put("h3", (LEN_HEADER + bodyMsg.length) + "");
        IsoCustomMsg isoHeader = newCustomMsg("header", header);
        isoMsg.setIsoHeader(isoHeader);
        byte[] headerMsg = isoHeader.writeData();
        log.info("Len Header: " + headerMsg.length);

        // 整体内容
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            bout.write(headerMsg);
            bout.write(bodyMsg);
        } catch (IOException e) {
        }

        byte[] bMsg = bout.toByteArray();
        log.info("Len IsoMessage: " + bMsg.length);
        String hexMsg = CodeUtil.byte2HexString(bMsg);
        log.info("Hex IsoMessage: " + hexMsg);

        return hexMsg;
    }

    public IsoMessage parseMessage(String hexString) {

        try {
            byte[] bmsg = CodeUtil.hexString2Byte(hexString);
            // 创建8583报文
            return parseMessage(bmsg, LEN_HEADER);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
}
