package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Letter;

import java.util.ArrayList;

/**
 * 获取对话列表
 */
public class LetterInfoListResponsor extends AosResponsor {
	/**
	 * 返回的letter记录
	 */
	public ArrayList<Letter> letter_list;

}
