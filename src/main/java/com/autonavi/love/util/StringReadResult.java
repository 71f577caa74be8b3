/*
 * Serves as a mutable holder that ByteCodec.readString fills with the decoded text and its UTF-8
 * byte length, so one instance can be reused across reads.
 */
package com.autonavi.love.util;

public class StringReadResult {

	public int length;
	public String text;

	public StringReadResult() {
		length = 0;
		text = null;
	}
}
