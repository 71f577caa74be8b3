/*
 * Sets inherited fields in an instance initializer, which runs during construction, so they are in
 * place before onCreate; card id "4".
 */
package com.autonavi.love;

/**
 * Affinity (情缘) card counterpart of the route screen: same extras and button handling, but it
 * moves to MyLikeDynamicActivity once opening succeeds.
 */
public class OpenQingYuanActivity extends OpenRouteCardActivity {

	{
		layoutId = R.layout.open_qingyuan_card;
		cardTitle = "情缘卡";
		userNumViewId = R.id.qingyuan_open_num_txt;
		feedActivity = MyLikeDynamicActivity.class;
		feedCardId = "4";
	}

}
