package com.meldavo.j8583;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 自定义报文（如报文头、MAC源），按域序号保存域值并序列化为字节报文
 */
public class IsoCustomMsg {

	/**
	 * An array with the hex digits 0-F.
	 */
	final static byte[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
			'9', 'A', 'B', 'C', 'D', 'E', 'F' };

	private boolean binary;

	// Character encoding used when writing the fields.
	private String encodingType;

	/**
	 * IsoValue 工具主要用来存储指定域的相关值
	 */
	private Map<Integer, IsoValue<?>> fields = new ConcurrentHashMap<Integer, IsoValue<?>>();

	/**
	 * 用来标注报文是字节还是报文，true表示为字节
	 * 
	 * @param flag
	 */
	public void setBinary(boolean flag) {
		this.binary = flag;
	}

	public boolean isBinary() {
		return this.binary;
	}

	/**
	 * return the object inside a field
	 * 
	 * @param field
	 * @return
	 */
	public Object getObjectValue(int field) {
		// Null means the field is not set.
		IsoValue<?> v = fields.get(field);
		return v == null ? null : v.getValue();
	}

	/**
	 * get an field inside this message ( or a list inside a field, or a field
	 * inside a list, etc.)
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
		if (field == null){
			fields.remove(index);
		}
			
		else{
			fields.put(index, field);
		}	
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
	public void setValue(int index, Object value, IsoType t, int length,
			boolean needsBcd) {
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
	public void setValue(int index, Object value, CustomField<?> encoder,
			IsoType t, int length, boolean needsBcd) {
		if (value == null){
			fields.remove(index);
		}
			
		else {
			IsoValue v = null;
			if(t.needsLength()){
				v = new IsoValue(t, value, length, needsBcd, encoder);
			}else{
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
	 * 将整个8583报文转为字节报文
	 * 
	 * @return
	 */
	public byte[] writeData() {
		// Fields are written back to back with no separator.
		return writeInternal(null);
	}

	/**
	 * 将整个8583报文转为字节报文， 并指定字段分隔符
	 * 
	 * @param bSplit
	 *            字段分隔符
	 * @return
	 */
	public byte[] writeData(byte[] bSplit) {
		return writeInternal(bSplit);
	}

	/**
	 * 将字段内容序列化处理
	 * 
	 * @param bSplit
	 *            字段分隔符
	 * @return
	 */
	protected byte[] writeInternal(byte[] bSplit) {

		// Fields are written in ascending field number. The separator goes only between fields,
		// never after the last one. For fields 1, 3 and 5 with a space separator, the output is
		// f1, space, f3, space, f5. c counts separators written and stops at size - 1.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// 获取每个域的序号
		ArrayList<Integer> keys = new ArrayList<Integer>();
		keys.addAll(fields.keySet());
		// 组装前先对域序号进行排序
		Collections.sort(keys);
		int size = keys.size();
		int c = 1;

		for (Integer i : keys) {
			IsoValue<?> v = fields.get(i);
			try {
				// 放入组装完成后的IsoValue之中，准备打包成字节报文
				v.write(bout, binary, encodingType);
				if (null != bSplit && c != size) {
					bout.write(bSplit);
					c++;
				}
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
		}
		// After the fields, get the message itself as a byte array.
		return bout.toByteArray();
	}

	/**
	 * 从原始报文中提取部分域值到新的报文中
	 * 
	 * @param src
	 *            原始报文
	 * @param idx
	 *            需要提取的域
	 */
	public void copyFieldsFrom(IsoMessage src, int... idx) {
		// Copies value, type, length and BCD flag only. Any custom encoder on the source value is
		// not carried over. Numbers absent from src are skipped, which leaves an existing value
		// here unchanged.
		for (int i : idx) {
			IsoValue<?> v = src.getField(i);
			if (v != null) {
				setValue(i, v.getValue(), v.getType(), v.getLength(),
						v.needsBcd());
			}
		}
	}

	public void setEncodingType(String encodingType) {
		this.encodingType = encodingType;
	}

	public String getEncodingType() {
		return encodingType;
	}

	/**
	 * Lists fields 1 to 128 as JSON-like text keyed "h" plus the number. With fields 1 and 3 set,
	 * this gives {"h1":"v1","h3":"v3"}.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{\"h");
		for (int i = 1; i < 129; i++) {
			if (hasField(i)) {
				sb.append(i + "\":\"" + fields.get(i).toString()
						+ "\",\"h");
			}
		}
		String str = sb.toString();
		// Drops the trailing ",\"h" left after the last field, so the closing quote and brace
		// follow the last value.
		if (str.endsWith("\",\"h"))
			str = str.substring(0, str.length() - 4);
		else if (str.endsWith("{\"h"))
			return "{}";
		str += "\"}";
		return str;
	}

}
