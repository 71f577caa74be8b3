/*
 * Represents one typed field of a Record. It serialises as a type byte, the key as a
 * length-prefixed string, and a type-specific little-endian value; the type constants are the tags
 * RecordFile.load switches on.
 */
package com.autonavi.love.util;

import java.io.ByteArrayOutputStream;

public class RecordValue {
	public static final int TYPE_INT = 0;
	public static final int TYPE_STRING = 1;
	public static final int TYPE_BYTES = 2;
	public static final int TYPE_DOUBLE = 3;

	int type = TYPE_STRING;
	String key;
	Object value;

	public RecordValue(int type) {
		this.type = type;
	}

	public byte[] toBytes() throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		byte bytes[];
		// write(int) emits only the low byte, which is enough for the four type tags.
		stream.write(type);

		stream.write(ByteCodec.stringToBytes(key));

		switch (type) {
		case TYPE_STRING:
			// A null string is stored as "" and the field itself is updated to "".
			if (value == null) {
				value = "";
			}
			stream.write(ByteCodec.stringToBytes((String) value));
			break;

		case TYPE_DOUBLE:
			// The value must be the boxed type matching the tag, which the Record put methods
			// guarantee through autoboxing.
			stream.write(ByteCodec.doubleToBytes((Double) value));
			break;

		case TYPE_INT:
			stream.write(ByteCodec.intToBytes((Integer) value));
			break;

		case TYPE_BYTES:
			bytes = (byte[]) value;
			stream.write(ByteCodec.intToBytes(bytes.length));
			stream.write((byte[]) value);
			break;
		}

		bytes = stream.toByteArray();
		stream.close();
		return bytes;
	}
}
