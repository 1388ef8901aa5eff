package com.meldavo.j8583;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 组合域，按子域序号保存各子域的值，并按序号顺序拼接输出
 *
 */
public class ComposedField {
    /**
     * HEX is kept alongside the same table in IsoCustomMsg.
     */
    final static byte[] HEX = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    /**
     * Keyed by sub-field number. ConcurrentHashMap rejects null keys and values, so the setters
     * remove an entry rather than store null, and an absent entry means "not set".
     */
    private Map<Integer, IsoValue<?>> fields = new ConcurrentHashMap<Integer, IsoValue<?>>();
    private boolean binary;
    private String encodingType;

    /**
     * Create an empty composed field using the encoding and binary settings of the given message.
     */
    public ComposedField(IsoMessage isoMessage) {
        this.encodingType = isoMessage.getEncodingType();
        this.binary = isoMessage.isBinary();
    }

    /**
     * Same as the IsoMessage constructor. The two settings are copied once, so later changes on
     * the source message do not reach this field.
     */
    public ComposedField(IsoCustomMsg isoMessage) {
        this.encodingType = isoMessage.getEncodingType();
        this.binary = isoMessage.isBinary();
    }


    /**
     * get an field inside this message ( or a list inside a field, or a field inside a list, etc.)
     *
     * @param field
     * @return an IsoFied object
     */
    public IsoValue<?> getField(int field) {
        // composed field number
        return fields.get(field);
    }

    /**
     * set a field inside this message
     *
     * @param index
     * @param field
     */

    public void setField(int index, IsoValue<?> field) {
        // A null value removes the sub-field, so it is left out of the composed value.
        if (field == null)
            fields.remove(index);
        else
            fields.put(index, field);
    }

    /**
     * set a field inside this message
     *
     * @param index
     * @param value
     * @param t
     * @param length
     * @param needsBcd
     */
    public void setValue(int index, Object value, IsoType t, int length, boolean needsBcd) {
        setValue(index, value, null, t, length, needsBcd);
    }

    /**
     * set a field inside this message
     *
     * @param index
     * @param value
     * @param t
     * @param length
     * @param needsBcd
     */
    public void setValue(int index, Object value, CustomField<?> encoder, IsoType t, int length, boolean needsBcd) {
        if (value == null)
            fields.remove(index);
        else {
            IsoValue v = null;
            // The length argument is passed only for types that need one and is ignored otherwise.
            if (t.needsLength()) {
                v = new IsoValue(t, value, length, needsBcd, encoder);
            } else {
                v = new IsoValue(t, value, needsBcd, encoder);
            }
            fields.put(index, v);
        }
    }

    /**
     * check weather this composed filed has a specific field
     *
     * @param idx
     * @return
     */
    public boolean hasField(int idx) {
        return fields.get(idx) != null;
    }

    /**
     * Each sub-field reads the key "f" plus its number, e.g. sub-field 3 reads "f3". A missing key
     * yields null, which removes any earlier value for that number. Only numbers present in
     * parsers are touched.
     */
    public void setFields(Map<Integer, FieldParseInfo> parsers, Map<String, String> fieldValueMap) {
        FieldParseInfo parser = null;
        String value = null;
        // 对集合中的各子域逐一处理
        for (Integer j : parsers.keySet()) {
            parser = parsers.get(j);
            value = fieldValueMap.get("f" + j);
            setValue(j, value, parser.getType(), parser.getLength(), parser.needsBcd());
        }
    }

    /**
     * Sub-fields set earlier and not listed in parserMap stay in the output.
     */
    public String getComposedFieldValue(Map<Integer, FieldParseInfo> parserMap, Map<String, String> fieldValueMap) {
        setFields(parserMap, fieldValueMap);
        return getComposedFieldValue();
    }

    /**
     * Joins sub-field strings in ascending number order with no separator, whatever the insertion
     * order. If 2 and then 1 are set, the result is value(1) followed by value(2). With no
     * sub-fields the result is an empty string.
     */
    public String getComposedFieldValue() {
        StringBuilder sb = new StringBuilder();
        ArrayList<Integer> keys = new ArrayList<Integer>();
        keys.addAll(fields.keySet());
        Collections.sort(keys);
        for (Integer i : keys) {
            sb.append(fields.get(i).toString());
        }
        return sb.toString();
    }

    public void setEncodingType(String encodingType) {
        this.encodingType = encodingType;
    }

    public String getEncodingType() {
        return encodingType;
    }
}
