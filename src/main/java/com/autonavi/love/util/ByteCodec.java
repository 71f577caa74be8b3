/*
 * Encodes and decodes ints, shorts, doubles and length-prefixed UTF-8 strings in little-endian
 * order for the record file format. Readers take an offset into a shared array and rely on array
 * indexing for bounds.
 */
package com.autonavi.love.util;

import java.io.ByteArrayOutputStream;

public class ByteCodec {

	public static int readInt(byte[] data, int offset) {
		int value;
		// The byte at offset is the least significant. For example, 01 02 00 00 reads as 0x0201 =
		// 513.
		value = (0xFF & data[offset + 3]) << 24;
		value += (0xFF & data[offset + 2]) << 16;
		value += (0xFF & data[offset + 1]) << 8;
		value += (0xFF & data[offset + 0]) << 0;
		return value;
	}

	public static short readShort(byte[] data, int offset) {
		short value;
		value = (short) ((0xFF & data[offset + 1]) << 8);
		value += (0xFF & data[offset + 0]);
		return value;
	}

	public static byte[] intToBytes(int data) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (data & 0xff);
		bytes[1] = (byte) ((data >> 8) & 0xff);
		bytes[2] = (byte) ((data >> 16) & 0xff);
		bytes[3] = (byte) ((data >> 24) & 0xff);
		return bytes;
	}

	/**
	 * Only the low 16 bits are written, so a length above 65535 does not survive the round trip.
	 */
	public static byte[] shortToBytes(int data) {
		byte[] bytes = new byte[2];
		bytes[0] = (byte) (data & 0xff);
		bytes[1] = (byte) ((data >> 8) & 0xff);
		return bytes;
	}

	/**
	 * The output is a two-byte little-endian byte count followed by the UTF-8 bytes, so "ab"
	 * becomes 02 00 61 62. On failure it returns one zero byte.
	 */
	public static byte[] stringToBytes(String data) {
		byte[] bytes = null;
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] strBytes = data.getBytes("UTF-8");

			outputStream.write(shortToBytes(strBytes.length));
			outputStream.write(strBytes);
			bytes = outputStream.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			bytes = new byte[1];
		}
		return bytes;
	}

	public static double readDouble(byte[] data, int offset) {
		long longValue = 0;
		for (int i = 0; i < 8; ++i) {
			longValue = longValue + (((long) (0xFF & data[i + offset])) << (i * 8));
		}

		double value = Double.longBitsToDouble(longValue);
		return value;
	}

	public static byte[] doubleToBytes(double value) {
		byte[] bytes = new byte[8];

		long longBits = Double.doubleToLongBits(value);
		// Zero-padded to 16 hex digits so every byte is present
		String hexStr = String.format("%016x", longBits);
		String byteStr;

		for (int i = 0; i < 8; ++i) {
			byteStr = hexStr.substring(i * 2, i * 2 + 2);
			bytes[7 - i] = (byte) Integer.parseInt(byteStr, 16);
		}

		return bytes;
	}

	/**
	 * result.length is the UTF-8 byte count, not the character count, so callers advance by
	 * length+2 to skip the prefix and the text. On failure the result holds 0 and "".
	 */
	public static void readString(byte[] data, int offset, StringReadResult result) {
		try {
			int length = readShort(data, offset);
			String value = new String(data, offset + 2, length, "UTF-8");
			result.length = length;
			result.text = value;
		} catch (Exception e) {
			e.printStackTrace();
			result.length = 0;
			result.text = "";
		}
	}
}
