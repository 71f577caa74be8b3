/*
 * Response that adds two CardUseInfo lists to the common fields: card_settings and
 * uid_card_setting.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.CardUseInfo;

import java.util.ArrayList;

public class CardInfoResponsor extends AosResponsor {

	public ArrayList<CardUseInfo> card_settings;

	public ArrayList<CardUseInfo> uid_card_setting;
	
}
