/*
 * Static helpers used across the app's screens: dp-to-pixel conversion, level icons and colors
 * from resources, a login gate, a server call that flips the footprint service switch, static map
 * URL builders, the match sentence for a feed item, a GPS check, face image selection, and
 * notifying the two feed fragments after a favour or favorite change. Many of these read or write
 * shared static state: this class's fields, MainActivity's loggedIn and serviceEnabled flags, and
 * MyApplication's fragmentActivity, active flag and sharedPreferences. The fragment notifiers need
 * MyApplication.fragmentActivity to be set before they are called.
 */
package com.autonavi.love.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.widget.ImageView;

import com.autonavi.love.DynamicFeedFragment;
import com.autonavi.love.MainActivity;
import com.autonavi.love.MyApplication;
import com.autonavi.love.MyDynamicFragment;
import com.autonavi.love.R;
import com.autonavi.love.data.Dynamic;
import com.autonavi.love.data.Memo;
import com.autonavi.love.login.PhoneActivity;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.server.aos.request.AccountChangeSwitchRequest;
import com.autonavi.server.aos.responsor.FootprintChangeSwitchResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;

public class AppHelper {

	public static Boolean enabled = false;
	
	/**
	 * Five names, one per level index 0 to 4, the same range that getLevelColor and
	 * getLevelDrawable accept.
	 */
	public static String[] levelNames = { "平民", "白领", "干部", "土豪", "总统" };
	/**
	 * Holds 0 in every slot until getLevelColor first runs, and that method refills it on every
	 * call.
	 */
	public static int[] levelColors = new int[5];
	public static String logDir = "love/log/";
	private static ArrayList<Drawable> drawableList = new ArrayList<Drawable>();
	private static ArrayList<Drawable> levelSmallDrawables = new ArrayList<Drawable>();

	public static String colorBrown = "#946134";
	public static String colorPurple = "#5f1985";
	public static String colorBlue = "#348acb";
	public static String colorGreen = "#54b771";
	public static String colorRed = "#e73a36";

	public static ArrayList<Memo> memos = new ArrayList<Memo>();
	public static String pendingText = "";
	public static Boolean flagSet = false;

	/**
	 * Multiplies by the screen density and adds 0.5 before the int cast truncates, which rounds
	 * non-negative results to the nearest pixel: 3dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5
	 * px, and 10dp gives 15.5, so 15 px.
	 */
	public static int dpToPx(final Context cx, float dp) {
		final float scale = cx.getResources().getDisplayMetrics().density;
		int s = (int) (dp * scale + 0.5f);
		return s;
	}

	/**
	 * Loads all five small level drawables from resources on every call, not only the one asked
	 * for, and returns the one at index level.
	 */
	public static Drawable getLevelDrawable(Context context, int level) {
		Drawable level1 = context.getResources().getDrawable(R.drawable.level_1_small);
		Drawable level2 = context.getResources().getDrawable(R.drawable.level_2_small);
		Drawable level3 = context.getResources().getDrawable(R.drawable.level_3_small);
		Drawable level4 = context.getResources().getDrawable(R.drawable.level_4_small);
		Drawable level5 = context.getResources().getDrawable(R.drawable.level_5_small);
		// Each call replaces the list contents with five fresh drawables, so it holds five at most.
		// get(level) then reads one of the drawables just inserted. Valid levels are 0 to 4.
		levelSmallDrawables.clear();
		levelSmallDrawables.add(0, level1);
		levelSmallDrawables.add(1, level2);
		levelSmallDrawables.add(2, level3);
		levelSmallDrawables.add(3, level4);
		levelSmallDrawables.add(4, level5);
		return levelSmallDrawables.get(level);
	}

	/**
	 * Reloads all five level colors into the shared array on each call, then indexes it. For
	 * example, level 2 returns R.color.level3. A level outside 0 to 4 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int getLevelColor(Context context, int level) {
		levelColors[0] = context.getResources().getColor(R.color.level1);
		levelColors[1] = context.getResources().getColor(R.color.level2);
		levelColors[2] = context.getResources().getColor(R.color.level3);
		levelColors[3] = context.getResources().getColor(R.color.level4);
		levelColors[4] = context.getResources().getColor(R.color.level5);
		return levelColors[level];
	}

	/**
	 * A true result means the user was not logged in and the phone login screen has been started,
	 * so the caller should stop its action. A false result means MainActivity.loggedIn was already
	 * set and nothing was started.
	 */
	public static boolean ensureLoggedIn(Activity activity) {
		MainActivity mainActivity = (MainActivity) MyApplication.fragmentActivity;
		if (!MainActivity.loggedIn) {
			activity.startActivity(new Intent(activity, PhoneActivity.class));
			return true;
		}
		return false;
	}

	/**
	 * Sends the requested state to the server as 1 or 0 and returns at once. Local state changes
	 * only later, in the callback, and only if the server reports success.
	 */
	public static void updateFootprintSwitch(boolean flag, final Activity activity) {
		final AccountChangeSwitchRequest switchRequest = new AccountChangeSwitchRequest(activity.getApplicationContext(),
				flag ? 1 : 0);
		HttpHelper.get(activity, switchRequest.buildUrl(), new TypeToken<FootprintChangeSwitchResponsor>() {
		}, new FutureCallback<FootprintChangeSwitchResponsor>() {
			@Override
			public void onCompleted(Exception exception, FootprintChangeSwitchResponsor responsor) {
				// A null responsor covers the failed case where exception is set. On success the
				// state reported by the server's profile, not the flag passed in, becomes
				// MainActivity.serviceEnabled.
				if (responsor != null && responsor.result) {
					MainActivity.serviceEnabled = (responsor.profile.is_open == 1) ? true : false;
					// The key has the phone number appended, so each account keeps its own switch
					// value, and commit writes the change synchronously.
					MyApplication.sharedPreferences.edit()
							.putBoolean("key_service_switch" + responsor.profile.phone_number,
									MainActivity.serviceEnabled).commit();
				}
			}
		});
	}

	/**
	 * Builds a static map request centred on the point, with a medium marker labelled A at the
	 * same coordinates and a size of width*height. Arguments are concatenated without URL
	 * encoding, so they must already be plain numeric text.
	 */
	public static String buildMarkerMapUrl(String longitude, String latitude, String zoom, String width, String height) {
		return "http://restapi.amap.com/v3/staticmap?location=" + longitude + "," + latitude + "&zoom=" + zoom + "&size="
				+ width + "*" + height + "&markers=mid,,A:" + longitude + "," + latitude
				+ "&key=YOUR_AMAP_KEY";
	}

	/**
	 * Same request as buildMarkerMapUrl without the marker, with scale fixed at 1.
	 */
	public static String buildStaticMapUrl(String longitude, String latitude, String zoom, String width, String height) {
		return "http://restapi.amap.com/v3/staticmap?location=" + longitude + "," + latitude + "&zoom=" + zoom
				+ "&size=" + width + "*" + height + "" + "&scale=1" + "&key=YOUR_AMAP_KEY";
	}

	/**
	 * Chooses a sentence template from the unordered pair of place types in point_type and fills
	 * in the sender's name and place names. Returns an empty string when point_type is null or the
	 * pair is not one listed. from_user, obj1 and obj2 must be non-null.
	 */
	public static String getDynamicText(Dynamic dynamic) {

		boolean fromUserMale = false;
		boolean toUserFemale = false;

		if ("男".equals(dynamic.from_user.gender)) {
			fromUserMale = true;
		}
		if ("女".equals(dynamic.from_user.gender)) {
			toUserFemale = true;
		}

		// The first POI name found, obj1 before obj2, used by the templates that name one place.
		// It stays empty when neither has a POI.
		String poiName = "";
		if (dynamic.obj1.poi != null) {
			poiName = dynamic.obj1.poi.name;
		} else if (dynamic.obj2.poi != null) {
			poiName = dynamic.obj2.poi.name;
		}

		String poi1 = "";
		String poi2 = "";

		String text = "";
		String[] points;
		if (dynamic.point_type != null) {
			// point_type holds the two matched place types, e.g. "1,2"
			points = dynamic.point_type.split(",");

			// Each branch accepts its pair in either order, so "2,1" gives the same text as "1,2".
			// point_type needs at least two comma-separated integers, or the index or parseInt
			// call throws.
			if ((Integer.parseInt(points[0]) == 1 && Integer.parseInt(points[1]) == 2)
					|| (Integer.parseInt(points[0]) == 2 && Integer.parseInt(points[1]) == 1)) {
				text = dynamic.from_user.getName() + "住在你家附近，你们上班的地方也很近，上下班路上可以结伴而行~";

			} else if ((Integer.parseInt(points[0]) == 1 && Integer.parseInt(points[1]) == 4)
					|| (Integer.parseInt(points[0]) == 4 && Integer.parseInt(points[1]) == 1)) {
				text = dynamic.from_user.getName() + "住在你家附近，也经常去 " + poiName + "，以后约好一起去吧~";

			} else if ((Integer.parseInt(points[0]) == 1 && Integer.parseInt(points[1]) == 6)
					|| (Integer.parseInt(points[0]) == 6 && Integer.parseInt(points[1]) == 1)) {
				text = dynamic.from_user.getName() + "住在你家附近，也经常去 " + poiName + "，以后约好一起去吧~";

			} else if ((Integer.parseInt(points[0]) == 2 && Integer.parseInt(points[1]) == 4)
					|| (Integer.parseInt(points[0]) == 4 && Integer.parseInt(points[1]) == 2)) {
				text = dynamic.from_user.getName() + "在你公司附近上班，也经常去 " + poiName + "擦肩而过，这么奇妙的缘分不要错过了~";

			} else if ((Integer.parseInt(points[0]) == 2 && Integer.parseInt(points[1]) == 6)
					|| (Integer.parseInt(points[0]) == 6 && Integer.parseInt(points[1]) == 2)) {
				text = dynamic.from_user.getName() + "在你公司附近上班，也经常去 " + poiName + "擦肩而过，打个招呼吧，别留遗憾~";

			} else if ((Integer.parseInt(points[0]) == 3 && Integer.parseInt(points[1]) == 4)
					|| (Integer.parseInt(points[0]) == 4 && Integer.parseInt(points[1]) == 3)) {
				// The POI names are read only when both objects carry one. They are ordered so
				// that poi1 belongs to the type-3 side: for "4,3", poi1 comes from obj2. Otherwise
				// both names stay empty in the sentence.
				if (dynamic.obj1.poi != null && dynamic.obj2.poi != null) {
					if (Integer.parseInt(points[0]) == 3) {
						poi1 = dynamic.obj1.poi.name;
						poi2 = dynamic.obj2.poi.name;
					} else {
						poi1 = dynamic.obj2.poi.name;
						poi2 = dynamic.obj1.poi.name;
					}
				}
				text = dynamic.from_user.getName() + "和你都在 " + poi1 + "呆过一段时间，也经常去" + poi2 + "，这么巧，聊聊吧~";

			} else if ((Integer.parseInt(points[0]) == 3 && Integer.parseInt(points[1]) == 6)
					|| (Integer.parseInt(points[0]) == 6 && Integer.parseInt(points[1]) == 3)) {
				if (dynamic.obj1.poi != null && dynamic.obj2.poi != null) {
					if (Integer.parseInt(points[0]) == 3) {
						poi1 = dynamic.obj1.poi.name;
						poi2 = dynamic.obj2.poi.name;
					} else {
						poi1 = dynamic.obj2.poi.name;
						poi2 = dynamic.obj1.poi.name;
					}
				}
				text = dynamic.from_user.getName() + "和你都去过 " + poi1 + "，你们又在" + poi2 + "擦肩而过，珍惜来之不易的缘分吧~";

			} else if (Integer.parseInt(points[0]) == 4 && Integer.parseInt(points[1]) == 4) {
				if (dynamic.obj1.poi != null && dynamic.obj2.poi != null) {
					poi1 = dynamic.obj1.poi.name;
					poi2 = dynamic.obj2.poi.name;
				}
				text = dynamic.from_user.getName() + "和你都经常去 " + poi1 + "、" + poi2 + "，相遇可以很简单，把握机会吧~";

			} else if ((Integer.parseInt(points[0]) == 4 && Integer.parseInt(points[1]) == 5)
					|| (Integer.parseInt(points[0]) == 5 && Integer.parseInt(points[1]) == 4)) {
				// Here poi1 is the type-4 side, following the same swap rule as the 3-and-4
				// branch.
				if (dynamic.obj1.poi != null && dynamic.obj2.poi != null) {
					if (Integer.parseInt(points[0]) == 4) {
						poi1 = dynamic.obj1.poi.name;
						poi2 = dynamic.obj2.poi.name;
					} else {
						poi1 = dynamic.obj2.poi.name;
						poi2 = dynamic.obj1.poi.name;
					}
				}
				text = dynamic.from_user.getName() + "和你都经常去" + poi1 + "，也收藏了" + poi2 + "，想要找人同行可以约她哦~";

			} else if ((Integer.parseInt(points[0]) == 4 && Integer.parseInt(points[1]) == 6)
					|| (Integer.parseInt(points[0]) == 6 && Integer.parseInt(points[1]) == 4)) {
				if (dynamic.obj1.poi != null && dynamic.obj2.poi != null) {
					if (Integer.parseInt(points[0]) == 4) {
						poi1 = dynamic.obj1.poi.name;
						poi2 = dynamic.obj2.poi.name;
					} else {
						poi1 = dynamic.obj2.poi.name;
						poi2 = dynamic.obj1.poi.name;
					}
				}
				text = dynamic.from_user.getName() + "和你都经常去" + poi1 + "，你们又在" + poi2 + "擦肩而过，茫茫人海相遇不易，交个朋友吧~";

			} else if ((Integer.parseInt(points[0]) == 4 && Integer.parseInt(points[1]) == 7)
					|| (Integer.parseInt(points[0]) == 7 && Integer.parseInt(points[1]) == 4)) {
				if (dynamic.obj1.poi != null && dynamic.obj2.poi != null) {
					if (Integer.parseInt(points[0]) == 4) {
						poi1 = dynamic.obj1.poi.name;
						poi2 = dynamic.obj2.poi.name;
					} else {
						poi1 = dynamic.obj2.poi.name;
						poi2 = dynamic.obj1.poi.name;
					}
				}
				text = dynamic.from_user.getName() + "和你都经常去" + poi1 + "，你们又在" + poi2 + "邂逅了，缘来不易，且行且珍惜~";

			} else if ((Integer.parseInt(points[0]) == 5 && Integer.parseInt(points[1]) == 6)
					|| (Integer.parseInt(points[0]) == 6 && Integer.parseInt(points[1]) == 5)) {
				// Here poi1 is the type-5 side. For "6,5", obj2 gives poi1 and obj1 gives poi2.
				if (dynamic.obj1.poi != null && dynamic.obj2.poi != null) {
					if (Integer.parseInt(points[0]) == 5) {
						poi1 = dynamic.obj1.poi.name;
						poi2 = dynamic.obj2.poi.name;
					} else {
						poi1 = dynamic.obj2.poi.name;
						poi2 = dynamic.obj1.poi.name;
					}
				}
				text = dynamic.from_user.getName() + "和你都收藏了" + poi1 + "，你们又在" + poi2 + "擦肩而过，鼓起勇气去认识她吧~";

			} else if (Integer.parseInt(points[0]) == 6 && Integer.parseInt(points[1]) == 6) {
				if (dynamic.obj1.poi != null && dynamic.obj2.poi != null) {
					poi1 = dynamic.obj1.poi.name;
					poi2 = dynamic.obj2.poi.name;
				}
				text = dynamic.from_user.getName() + "和你分别在 " + poi1 + "、" + poi2 + "擦肩而过，缘是天意，份是人为~";

			} else if ((Integer.parseInt(points[0]) == 6 && Integer.parseInt(points[1]) == 7)
					|| (Integer.parseInt(points[0]) == 7 && Integer.parseInt(points[1]) == 6)) {
				// Here poi1 is the type-6 side. For "7,6", the names come from obj2 then obj1.
				if (dynamic.obj1.poi != null && dynamic.obj2.poi != null) {
					if (Integer.parseInt(points[0]) == 6) {
						poi1 = dynamic.obj1.poi.name;
						poi2 = dynamic.obj2.poi.name;
					} else {
						poi1 = dynamic.obj2.poi.name;
						poi2 = dynamic.obj1.poi.name;
					}
				}
				text = dynamic.from_user.getName() + "和你在" + poi1 + "擦肩而过，在" + poi2 + "邂逅了，缘分不停留，要积极争取哦~";

			}
		}

		return text;
	}

	/**
	 * Checks only the GPS provider, so the result is false when only network location is on.
	 */
	public static boolean isGpsEnabled(Activity activity) {
		LocationManager m = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		return m.isProviderEnabled( LocationManager.GPS_PROVIDER );
	}

	/**
	 * Levels 0 to 8 each map to one image, with 0 using the gray letter image. Any other value
	 * leaves the ImageView unchanged.
	 */
	public static void setFaceImage(ImageView img, int level) {
		switch (level) {
			case 0:
				img.setImageResource(R.drawable.letter_gray);
				break;
			case 1:
				img.setImageResource(R.drawable.face1);
				break;
			case 2:
				img.setImageResource(R.drawable.face2);
				break;
			case 3:
				img.setImageResource(R.drawable.face3);
				break;
			case 4:
				img.setImageResource(R.drawable.face4);
				break;
			case 5:
				img.setImageResource(R.drawable.face5);
				break;
			case 6:
				img.setImageResource(R.drawable.face6);
				break;
			case 7:
				img.setImageResource(R.drawable.face7);
				break;
			case 8:
				img.setImageResource(R.drawable.face8);
				break;
			default:
				break;
		}
	}

	/**
	 * Fragments are found by tag, and any that are missing are skipped. Type "2" updates the count
	 * in the MyDynamicFragment list and marks the feed fragment to refresh. Type "0" does the
	 * reverse. Any other type, including null, does nothing.
	 */
	public static void notifyDynamicCount(String type, int id, int count) {
		if (type != null && "2".equals(type)) {
			MyDynamicFragment myFragment = (MyDynamicFragment) MyApplication.fragmentActivity.getSupportFragmentManager().findFragmentByTag(
					"MyDynamicFragment");
			DynamicFeedFragment newFragment = (DynamicFeedFragment) MyApplication.fragmentActivity.getSupportFragmentManager().findFragmentByTag(
					"NewDynamicFragment");

			if (newFragment != null) {
				newFragment.needsRefresh = true;
				// In this branch MyApplication.active is set only when the feed fragment exists,
				// while the "0" branch sets it every time.
				MyApplication.active = true;
			}

			if (myFragment != null) {
				myFragment.setFavour(id, count);
			}
		} else if (type != null && "0".equals(type)) {
			MyDynamicFragment myFragment = (MyDynamicFragment) MyApplication.fragmentActivity.getSupportFragmentManager().findFragmentByTag(
					"MyDynamicFragment");
			DynamicFeedFragment newFragment = (DynamicFeedFragment) MyApplication.fragmentActivity.getSupportFragmentManager().findFragmentByTag(
					"NewDynamicFragment");

			MyApplication.active = true;
			if (myFragment != null) {
				myFragment.needsRefresh = true;
			}

			if (newFragment != null) {
				newFragment.updateFavour(id, count);
			}
		}
	}
	
	/**
	 * Follows the same type "2" and type "0" routing as notifyDynamicCount, but carries a boolean
	 * favorite state instead of a count.
	 */
	public static void notifyDynamicState(String type, int id, boolean state) {
		if (type != null && "2".equals(type)) {
			MyDynamicFragment myFragment = (MyDynamicFragment) MyApplication.fragmentActivity.getSupportFragmentManager().findFragmentByTag(
					"MyDynamicFragment");
			DynamicFeedFragment newFragment = (DynamicFeedFragment) MyApplication.fragmentActivity.getSupportFragmentManager().findFragmentByTag(
					"NewDynamicFragment");

			if (newFragment != null) {
				newFragment.needsRefresh = true;
				MyApplication.active = true;
			}

			if (myFragment != null) {
				myFragment.setFavorite(id, state);
			}
		} else if (type != null && "0".equals(type)) {
			MyDynamicFragment myFragment = (MyDynamicFragment) MyApplication.fragmentActivity.getSupportFragmentManager().findFragmentByTag(
					"MyDynamicFragment");
			DynamicFeedFragment newFragment = (DynamicFeedFragment) MyApplication.fragmentActivity.getSupportFragmentManager().findFragmentByTag(
					"NewDynamicFragment");

			// Set before either fragment is checked, so it becomes true even when neither tagged
			// fragment is found.
			MyApplication.active = true;
			if (myFragment != null) {
				myFragment.needsRefresh = true;
			}

			if (newFragment != null) {
				newFragment.updateFavorite(id, state);
			}
		}
	}

}
