/*
 * Holds a set of typed values keyed by name, plus an id. It serialises as the id followed by each
 * value's self-describing bytes, which RecordFile writes and parses back.
 */
package com.autonavi.love.util;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class Record {

	/**
	 * Set by RecordFile.insert or load, and written first in toBytes.
	 */
	int recordId;
	/**
	 * Putting an existing key replaces its value. Hashtable order is unspecified, which the reader
	 * tolerates because every field carries its own type and key.
	 */
	Hashtable<String, RecordValue> fields = new Hashtable<String, RecordValue>();

	public Record() {
	}

	public void putInt(String key, int value) {
		RecordValue rvInt = new RecordValue(RecordValue.TYPE_INT);
		rvInt.key = key;
		rvInt.value = value;
		fields.put(key, rvInt);
	}

	public void putString(String key, String value) {
		RecordValue rvString = new RecordValue(RecordValue.TYPE_STRING);
		rvString.key = key;
		rvString.value = value;
		fields.put(key, rvString);
	}

	public void putDouble(String key, double value) {
		RecordValue rvDouble = new RecordValue(RecordValue.TYPE_DOUBLE);
		rvDouble.key = key;
		rvDouble.value = value;
		fields.put(key, rvDouble);
	}

	/**
	 * Copies length bytes starting at offset; a null array is ignored.
	 */
	public void putBytes(String key, byte[] value, int offset, int length) {
		if (value != null) {
			RecordValue rvBytes = new RecordValue(RecordValue.TYPE_BYTES);
			rvBytes.key = key;
			rvBytes.value = new byte[length];
			System.arraycopy(value, offset, rvBytes.value, 0, length);
			fields.put(key, rvBytes);
		}
	}

	/**
	 * No field count is written, so readers find the end of a record through RecordFile's length
	 * prefix.
	 */
	public byte[] toBytes() throws Exception {
		Enumeration<RecordValue> values = fields.elements();

		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		stream.write(ByteCodec.intToBytes(recordId));

		while (values.hasMoreElements()) {
			RecordValue rv = values.nextElement();
			stream.write(rv.toBytes());
		}

		byte[] data = stream.toByteArray();
		stream.close();
		return data;
	}

	/**
	 * Casts to String, so a key stored with another put method throws ClassCastException.
	 */
	public String getString(String key, String defaultValue) {
		RecordValue value = fields.get(key);
		return value != null ? (String) value.value : defaultValue;
	}
}
