/*
 * Maps an activity type from 1 to 26, the same keys ScoreMapper scores, to a share drawable
 * resource id, with a distinct drawable for each type.
 */
package com.autonavi.love.icon;

import com.autonavi.love.R;

public class ShareImageMapper {

	public static int getShareDrawable(int activityType) {
		switch (activityType) {
		case 1:
			return R.drawable.share_ape_delicious;
		case 2:
			return R.drawable.share_ape_sleep;
		case 3:
			return R.drawable.share_ape_makeup;
		case 4:
			return R.drawable.share_ape_reading;
		case 5:
			return R.drawable.share_ape_movie;
		case 6:
			return R.drawable.share_ape_music;
		case 7:
			return R.drawable.share_ape_fitness;
		case 8:
			return R.drawable.share_ape_shower;
		case 9:
			return R.drawable.share_ape_hair;
		case 10:
			return R.drawable.share_ape_work;
		case 11:
			return R.drawable.share_ape_tv;
		case 12:
			return R.drawable.share_girl_hair;
		case 13:
			return R.drawable.share_ape_ktv;
		case 14:
			return R.drawable.share_girl_shower;
		case 15:
			return R.drawable.share_girl_shoping;
		case 16:
			return R.drawable.share_girl_makeup;
		case 17:
			return R.drawable.share_coffee;
		case 18:
			return R.drawable.share_girl_yoga;
		case 19:
			return R.drawable.share_girl_reading;
		case 20:
			return R.drawable.share_girl_music;
		case 21:
			return R.drawable.share_boy_movie;
		case 22:
			return R.drawable.share_boy_fitness;
		case 23:
			return R.drawable.share_drink;
		case 24:
			return R.drawable.share_girl_nail;
		case 25:
			return R.drawable.share_girl_ktv;
		case 26:
			return R.drawable.share_boy_work;
		}
		// -1 is returned for any other type. It is not a valid resource id, so callers need to
		// check for it before loading a drawable.
		return -1;
	}
}
