/*
 * Sets inherited fields in an instance initializer, which runs during construction, so they are in
 * place before onCreate; card id "1".
 */
package com.autonavi.love;

/**
 * Near (radar) card counterpart of the route screen: same extras and button handling, but it moves
 * to CardNearDynamicActivity once opening succeeds.
 */
public class OpenNearCardActivity extends OpenRouteCardActivity {

	{
		layoutId = R.layout.open_near_card;
		cardTitle = "雷达卡";
		userNumViewId = R.id.near_open_num_txt;
		feedActivity = CardNearDynamicActivity.class;
		feedCardId = "1";
	}

}
