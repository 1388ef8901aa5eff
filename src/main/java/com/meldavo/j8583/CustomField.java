package com.meldavo.j8583;

/**
 * Converts a field value to and from its string form in the message.
 */
public interface CustomField<T> {
	/** Encodes the given object into a string (inside the ASCII message) */
	public String encodeField (T value);
	/** Decodes the field back into a object */
	public T decodeField (String value);
}
