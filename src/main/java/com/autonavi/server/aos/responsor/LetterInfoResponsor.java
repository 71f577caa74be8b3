/*
 * Response that adds a single Letter to the common status fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Letter;

/**
 * 获取对话信息
 */
public class LetterInfoResponsor extends AosResponsor {
	public Letter letter;
}
