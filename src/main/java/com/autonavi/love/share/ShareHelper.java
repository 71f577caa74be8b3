/*
 * Builds an off-screen "share card" view for a feed item and sends a bitmap of it to one of three
 * share targets. A caller first calls createShareView, which shows the activity's loading dialog,
 * picks a layout builder by the item's source code and fills the layout from the item and the
 * current friend profile. The caller then passes that view to shareViewAsImage, shareViewToCircle
 * or shareViewToChat. Each of these captures the view as a Bitmap, writes it as a PNG to a
 * timestamped file in the public Pictures directory, hands the bitmap or file path to
 * TencentWeiboHelper, WeChatShareHelper or WeiboShareHelper, and dismisses the loading dialog when
 * it finishes or gives up. The builders share the static displayOptions and myProfile fields and
 * reassign them on each call.
 */
package com.autonavi.love.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.BaseActivity;
import com.autonavi.love.R;
import com.autonavi.love.data.Dynamic;
import com.autonavi.love.data.Profile;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.util.AppHelper;
import com.autonavi.love.util.BitmapUtil;
import com.autonavi.love.util.TimeFormatter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.weibo.sdk.android.api.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ShareHelper {

	/**
	 * Every builder replaces this with a fresh option set that caches in memory and on disc before
	 * it loads images, so it holds whatever the most recent builder created.
	 */
	public static DisplayImageOptions displayOptions; // UIL图片载入参数
	/**
	 * Read again from the current friend by each share view below that uses it, so later changes to
	 * the current friend are seen.
	 */
	public static Profile myProfile = FriendshipManager.getInstance().getCurrentFriend(); // 当前用户信息

	/**
	 * 创建一个临时文件用来存放截图保存时用到的图片文件
	 * 
	 * @param ctx
	 *            Context
	 * @return 临时文件
	 */
	public static File createShareImageFile(Context ctx) {
		File imagefile = null;
		// Returns null when external storage is not mounted, after a long toast; each share method
		// treats null as the signal to stop.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// The name is the current time to the second, in yyyyMMddHHmmss form. Two shares in
			// the same second map to the same path, and the later FileOutputStream write replaces
			// the earlier file. Locale.CHINA fixes the formatting locale so the name does not vary
			// with device settings.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			String filename = dateFormat.format(new Date());
			// Only the path is built here; the file itself is created when a share method opens a
			// FileOutputStream on it.
			imagefile = new File(dir, filename + ".png");
		} else {
			Toast.makeText(ctx, R.string.sd_not_exist, Toast.LENGTH_LONG).show();
		}
		return imagefile;
	}

	/**
	 * 判断SD卡是否处于可用状态
	 * 
	 * @return SD卡是否可用
	 */
	public static boolean isSdCardMounted(Context ctx) {
		// Performs the same mounted check as createShareImageFile, but reports failure with a
		// short toast and returns a flag instead of a file.
		boolean mounted = false;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mounted = true;
		} else {
			Toast.makeText(ctx, ctx.getResources().getString(R.string.sd_not_exist), Toast.LENGTH_SHORT).show();
		}

		return mounted;
	}

	/**
	 * 将指定视图保存并分享到腾讯微博
	 */
	public static void shareViewAsImage(View view, final BaseActivity ctx) {
		// The first capture attempt uses BitmapUtil.captureMeasuredView. Any exception from it
		// switches to a copy of the view's drawing cache, which every builder enables and builds
		// right after inflating.
		boolean drawFailed = false; // 绘制图片过程是否失败的标志
		Bitmap bitmap = null; // 转换得到的bitmap，即用该bitmap来存放图片
		try {
			bitmap = BitmapUtil.captureMeasuredView(view);
		} catch (Exception exception) {
			drawFailed = true;
		}
		// 如果用尽量不截断布局的方式绘制图片失败，则采用常规方式
		if (drawFailed) {
			try {
				// A null drawing cache makes createBitmap throw, and that case ends with the
				// "unknown error" toast.
				bitmap = Bitmap.createBitmap(view.getDrawingCache());
			} catch (Exception e) {
				// The dialog shown by createShareView is dismissed only inside the share methods,
				// so every early return has to dismiss it.
				ctx.mLoadingDialog.dismiss();
				Toast.makeText(ctx, "未知错误", Toast.LENGTH_LONG).show();
				return;
			}
		}

		File file = createShareImageFile(ctx);
		if (file == null) {
			ctx.mLoadingDialog.dismiss();
			return;
		}

		try {
			FileOutputStream fos = new FileOutputStream(file);
			// The quality argument does not affect PNG output, because the format is lossless.
			boolean isSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
			if (isSuccess) {
				// 保存成功，准备好开放平台授权界面的参数，以后用户点击发送微博时，用到该Bitmap
				String accessToken = Util.getSharePersistent(ctx, "ACCESS_TOKEN");
				if (TextUtils.isEmpty(accessToken)) {
					// 用户第一次分享到腾讯时，首先需要进行授权（应用的 App Key 与 App Secret）
					TencentWeiboHelper.authorize(ctx, 0L, "YOUR_TENCENT_APP_SECRET", bitmap);
				} else {
					// 已经授权
					TencentWeiboHelper.shareImage(ctx, bitmap);
				}
			} else {
				Toast.makeText(ctx, "分享失败", Toast.LENGTH_LONG).show();
			}
		} catch (Exception exception) {
			// Write or share exceptions are only logged; the user sees no toast on this path.
			exception.printStackTrace();
		} finally {
			// The finally block dismisses the dialog after success, after compression failure and
			// after an exception alike.
			ctx.mLoadingDialog.dismiss();
		}
	}

	/**
	 * 将指定视图保存并分享到微信
	 * 
	 * @param targetScene
	 *            分享的目标场景
	 */
	public static void shareViewToCircle(View view, final BaseActivity ctx, int targetScene) {
		// Captures the view the same way as shareViewAsImage: the measured capture first, then the
		// drawing-cache copy.
		boolean drawFailed = false; // 绘制图片过程是否失败的标志
		Bitmap bitmap = null; // 转换得到的bitmap，即用该bitmap来存放图片
		try {
			bitmap = BitmapUtil.captureMeasuredView(view);
		} catch (Exception exception) {
			drawFailed = true;
		}
		// 如果用尽量不截断布局的方式绘制图片失败，则采用常规方式
		if (drawFailed) {
			try {
				bitmap = Bitmap.createBitmap(view.getDrawingCache());
			} catch (Exception e) {
				ctx.mLoadingDialog.dismiss();
				Toast.makeText(ctx, "未知错误", Toast.LENGTH_LONG).show();
				return;
			}
		}

		File file = createShareImageFile(ctx);
		if (file == null) {
			ctx.mLoadingDialog.dismiss();
			return;
		}
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// As with the other methods, 70 has no effect on PNG compression, so the file matches
			// a quality-100 write.
			boolean isSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, 70, fos);
			fos.flush();
			fos.close();
			if (isSuccess) {
				// Unlike shareViewAsImage, this method passes the saved file's path rather than
				// the bitmap, and forwards targetScene unchanged.
				int result = WeChatShareHelper.getInstance(ctx).sendImage(file.getAbsolutePath(), targetScene);
				// A result of 1 shows the too-large toast and 2 the unsupported-client toast.
				// Every other result, including success, returns silently.
				switch (result) {
				case 1:
					Toast.makeText(ctx, "图片太大！", Toast.LENGTH_LONG).show();
					break;

				case 2:
					Toast.makeText(ctx, "当前微信客户端不支持分享到朋友圈！", Toast.LENGTH_LONG).show();
					break;

				default:
					break;
				}
			} else {
				Toast.makeText(ctx, "分享失败", Toast.LENGTH_LONG).show();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			ctx.mLoadingDialog.dismiss();
		}

	}

	/**
	 * 将指定视图保存并分享到微博
	 */
	public static void shareViewToChat(View view, final BaseActivity ctx) {
		// Captures the view the same way as shareViewAsImage: the measured capture first, then the
		// drawing-cache copy.
		boolean drawFailed = false; // 绘制图片过程是否失败的标志
		Bitmap bitmap = null; // 转换得到的bitmap，即用该bitmap来存放图片
		try {
			bitmap = BitmapUtil.captureMeasuredView(view);
		} catch (Exception exception) {
			drawFailed = true;
		}
		// 如果用尽量不截断布局的方式绘制图片失败，则采用常规方式
		if (drawFailed) {
			try {
				bitmap = Bitmap.createBitmap(view.getDrawingCache());
			} catch (Exception e) {
				ctx.mLoadingDialog.dismiss();
				Toast.makeText(ctx, "未知错误", Toast.LENGTH_LONG).show();
				return;
			}
		}

		File file = createShareImageFile(ctx);
		if (file == null) {
			ctx.mLoadingDialog.dismiss();
			return;
		}

		try {
			FileOutputStream fos = new FileOutputStream(file);
			boolean isSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
			if (isSuccess) {
				// WeiboShareHelper receives the absolute path of the PNG just written, so the file
				// must exist until it reads it.
				WeiboShareHelper.getInstance(ctx).shareImage(file.getAbsolutePath());
			} else {
				Toast.makeText(ctx, "分享失败", Toast.LENGTH_LONG).show();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			ctx.mLoadingDialog.dismiss();
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// 以下为各种动态分享时分享图片所对应的视图布局生成部分，UI调整时可以更改相关布局文件或新建布局文件，

	public static View createShareView(Dynamic dynamic, BaseActivity ctx) {
		// The dialog shown here stays up until one of the share methods dismisses it.
		ctx.mLoadingDialog.show();
		View view = null;
		// Weather and followed-weather sources share one builder. Any source value not listed
		// returns null without building a view.
		switch (dynamic.source) {
		case 6: // 附近的人
			view = createNearbyShareView(dynamic, LayoutInflater.from(ctx), ctx);
			break;
			
		case 8: // 缘分
			view = createYuanfenShareView(dynamic, LayoutInflater.from(ctx), ctx);
			break;
			
		case 3: // 足迹
			view = createPoiShareView(dynamic, LayoutInflater.from(ctx), ctx);
			break;
			
		case 4: // 天气
		case 5: // 关注天气
			view = createWeatherShareView(dynamic, LayoutInflater.from(ctx));
			break;
			
		default:
			break;
		}
		return view;
	}
	
	// 足迹的截图
	public static View createPoiShareView(Dynamic dynamic, LayoutInflater inflater, BaseActivity ctx) {
		View innerView;
		// Inflating with a null parent means the layout root's own layout parameters are not
		// applied.
		innerView = inflater.inflate(R.layout.shear_foot_detail, null);
		// Re-reads the current friend so the uid comparison below uses the latest profile.
		myProfile = FriendshipManager.getInstance().getCurrentFriend();
		// The drawing cache is built here so the share methods can fall back to it if the measured
		// capture throws.
		innerView.setDrawingCacheEnabled(true);
		innerView.buildDrawingCache(true);
		displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();

		ImageView mapImageView = (ImageView) innerView.findViewById(R.id.map_view);
		// Each coordinate becomes a string through concatenation with "", and the other arguments
		// are passed as fixed strings. A null URL leaves the map image unset.
		String url = AppHelper.buildStaticMapUrl("" + dynamic.stay.poi.lng, "" + dynamic.stay.poi.lat, "12", "520",
				"560");

		if (url != null) {
			ImageLoader.getInstance().displayImage(url, mapImageView, displayOptions);
		}

		View popWindowView = innerView.findViewById(R.id.pop_window_bg);
		TextView placeName = (TextView) popWindowView.findViewById(R.id.place_name);
		TextView placeAddress = (TextView) popWindowView.findViewById(R.id.place_address);
		ImageView collect = (ImageView) popWindowView.findViewById(R.id.collect_btn);
		ImageView lineImage = (ImageView) popWindowView.findViewById(R.id.line_image);
		ImageView avatar = (ImageView) innerView.findViewById(R.id.my_avatar);
		TextView userInfo = (TextView) innerView.findViewById(R.id.user_info);
		TextView createTime = (TextView) innerView.findViewById(R.id.create_time);
		// create_time holds seconds. Multiplying by 1000L makes the product a long: 1,500,000,000
		// s times 1000 is 1.5e12 ms, far above the int maximum of 2,147,483,647.
		createTime.setText(TimeFormatter.formatTime(dynamic.create_time * 1000L));
		// The arrival sentence is set only when from_user is present.
		if(dynamic.from_user != null){
			userInfo.setText(dynamic.from_user.getName() + "  到达了 " + dynamic.stay.poi.name);
		}
		placeName.setText(dynamic.stay.poi.name);
		placeAddress.setText(dynamic.stay.poi.address);
		// The favorite icon reflects the stay's is_favorite flag, whoever the author is.
		if (dynamic.stay.is_favorite) {
			collect.setImageResource(R.drawable.home_collect_hl);
		} else {
			collect.setImageResource(R.drawable.home_collect_nor);
		}
		// The divider and favorite icon are shown only when the item's author uid equals the
		// current profile's uid. Otherwise GONE removes them from the layout.
		if (dynamic.from_user.uid.equals(myProfile.uid)) {
			lineImage.setVisibility(View.VISIBLE);
			collect.setVisibility(View.VISIBLE);
		} else {
			lineImage.setVisibility(View.GONE);
			collect.setVisibility(View.GONE);
		}
		// An empty or null avatar URL falls back to the bundled default avatar.
		if (!TextUtils.isEmpty(dynamic.from_user.avatar)) {
			ImageLoader.getInstance().displayImage(dynamic.from_user.avatar, avatar, displayOptions);
		} else {
			avatar.setImageResource(R.drawable.userinfo_avatar_blue);
		}

		return innerView;
	}

	
	// 天气\关注天气截图
	public static View createWeatherShareView(Dynamic dynamic, LayoutInflater inflater) {
		View innerView;
		// This builder does not read myProfile, so it does not refresh it.
		innerView = inflater.inflate(R.layout.weather_datail_info_share, null);
		innerView.setDrawingCacheEnabled(true);
		innerView.buildDrawingCache(true);
		displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
		ImageView bg = (ImageView) innerView.findViewById(R.id.weather_bg);
		// Codes that setWeatherIcon does not map leave the layout's own background image in place.
		setWeatherIcon(bg, dynamic);
		ImageView avatar = (ImageView) innerView.findViewById(R.id.my_avatar);
		TextView userInfo = (TextView) innerView.findViewById(R.id.user_info);
		userInfo.setText(dynamic.from_user.getName() + "  哪儿有 " + dynamic.weather.weather);
		TextView place = (TextView) innerView.findViewById(R.id.place_name);
		// With an empty location, the place field keeps the text from the layout.
		if (!TextUtils.isEmpty(dynamic.weather.location)) {
			place.setText("" + dynamic.weather.location);
		}
		TextView dir = (TextView) innerView.findViewById(R.id.wind_dir);
		TextView power = (TextView) innerView.findViewById(R.id.wind_power);
		TextView temp = (TextView) innerView.findViewById(R.id.temperature);
		// Concatenating with "" turns each value into a string; a null value appears as the text
		// "null".
		dir.setText("" + dynamic.weather.wind_dir);
		power.setText("" + dynamic.weather.wind_power);
		temp.setText(dynamic.weather.temperature + "°C");
		TextView createTime = (TextView) innerView.findViewById(R.id.create_time);
		createTime.setText(TimeFormatter.formatTime(dynamic.create_time * 1000L));
		if (!TextUtils.isEmpty(dynamic.from_user.avatar)) {
			ImageLoader.getInstance().displayImage(dynamic.from_user.avatar, avatar, displayOptions);
		} else {
			avatar.setImageResource(R.drawable.userinfo_avatar_blue);
		}

		return innerView;
	}

	// 附近的人的截图
	public static View createNearbyShareView(Dynamic dynamic, LayoutInflater inflater, BaseActivity ctx) {
		View innerView;
		innerView = inflater.inflate(R.layout.near_datail_info_share, null);
		myProfile = FriendshipManager.getInstance().getCurrentFriend();
		innerView.setDrawingCacheEnabled(true);
		innerView.buildDrawingCache(true);
		displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();

		ImageView myAvatar = (ImageView) innerView.findViewById(R.id.my_avatar);
		// Only null is checked here, so an empty avatar string is still passed to the image
		// loader.
		if (myProfile.avatar != null) {
			ImageLoader.getInstance().displayImage(myProfile.avatar, myAvatar, displayOptions);
		} else {
			myAvatar.setImageResource(R.drawable.userinfo_avatar_blue);
		}

		ImageView avatar = (ImageView) innerView.findViewById(R.id.user_avatar);
		if (dynamic.from_user.avatar != null) {
			ImageLoader.getInstance().displayImage(dynamic.from_user.avatar, avatar, displayOptions);
		} else {
			avatar.setImageResource(R.drawable.userinfo_avatar_blue);
		}

		TextView createTime = (TextView) innerView.findViewById(R.id.create_time);
		createTime.setText(TimeFormatter.formatTime(dynamic.create_time * 1000L));

		TextView userName = (TextView) innerView.findViewById(R.id.user_name);
		// This field shows the current profile's name, not the item author's.
		userName.setText(myProfile.getName());

		ImageView mapImage = (ImageView) innerView.findViewById(R.id.map_place);
		// This uses the marker-map URL built from dynamic.poi, not from a stay record as in the
		// footprint card.
		String url = AppHelper.buildMarkerMapUrl("" + dynamic.poi.lng, "" + dynamic.poi.lat, "12", "560",
				"560");

		if (url != null) {
			ImageLoader.getInstance().displayImage(url, mapImage, displayOptions);
		}

		TextView userDistance = (TextView) innerView.findViewById(R.id.user_distance);
		userDistance.setText(dynamic.distance + "m");
		TextView userInfo = (TextView) innerView.findViewById(R.id.user_info);
		String dynamicUserName = dynamic.from_user.getName();
		String currentUserName = myProfile.getName();
		String distance = dynamic.distance + "m";
		// The sentence joins the author name, a connecting phrase, the current user's name, a
		// second phrase, the distance and a closing phrase. The spans below color these six
		// segments in that order.
		SpannableStringBuilder style = new SpannableStringBuilder(dynamicUserName + " 出现在 " + currentUserName
				+ " 附近 " + distance + " 的地方");
		// Six separate span objects are needed: attaching a span object that is already set only
		// moves its range, so a shared object would color just one segment.
		ForegroundColorSpan span0 = new ForegroundColorSpan(ctx.getResources().getColor(R.color.name));
		ForegroundColorSpan span1 = new ForegroundColorSpan(ctx.getResources().getColor(R.color.name_color));
		ForegroundColorSpan span2 = new ForegroundColorSpan(ctx.getResources().getColor(R.color.name));
		ForegroundColorSpan span3 = new ForegroundColorSpan(ctx.getResources().getColor(R.color.name_color));
		ForegroundColorSpan span4 = new ForegroundColorSpan(ctx.getResources().getColor(R.color.name));
		ForegroundColorSpan span5 = new ForegroundColorSpan(ctx.getResources().getColor(R.color.name_color));
		// Each boundary is the running sum of segment lengths. With name "abc", current name "xy"
		// and distance "50m", the ranges are [0,3), [3,8), [8,10), [10,14), [14,17) and [17,21);
		// names and distance get R.color.name and the phrases get R.color.name_color.
		style.setSpan(span0, 0, dynamicUserName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(span1, dynamicUserName.length(), dynamicUserName.length() + " 出现在 ".length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(span2, dynamicUserName.length() + " 出现在 ".length(),
				dynamicUserName.length() + " 出现在 ".length() + currentUserName.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(span3, dynamicUserName.length() + " 出现在 ".length() + currentUserName.length(),
				dynamicUserName.length() + " 出现在 ".length() + currentUserName.length() + " 附近 ".length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(span4, dynamicUserName.length() + " 出现在 ".length() + currentUserName.length() + " 附近 ".length(),
				dynamicUserName.length() + " 出现在 ".length() + currentUserName.length() + " 附近 ".length()
						+ distance.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(
				span5,
				dynamicUserName.length() + " 出现在 ".length() + currentUserName.length() + " 附近 ".length()
						+ distance.length(), dynamicUserName.length() + " 出现在 ".length() + currentUserName.length()
						+ " 附近 ".length() + distance.length() + " 的地方".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		userInfo.setText(style);
		return innerView;
	}

	// 缘分截图
	public static View createYuanfenShareView(Dynamic dynamic, LayoutInflater inflater, BaseActivity ctx) {
		View innerView;
		// The literal-first equals also handles a null gender. Any value other than "女" selects
		// the boy layout.
		if ("女".equals(dynamic.from_user.gender)) {
			innerView = inflater.inflate(R.layout.yuanfen_datail_info_girl_share, null);
		} else {
			innerView = inflater.inflate(R.layout.yuanfen_datail_info_boy_share, null);
		}
		innerView.setDrawingCacheEnabled(true);
		innerView.buildDrawingCache(true);
		displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
		ImageView avatar = (ImageView) innerView.findViewById(R.id.my_avatar);

		if (!TextUtils.isEmpty(dynamic.from_user.avatar)) {
			ImageLoader.getInstance().displayImage(dynamic.from_user.avatar, avatar, displayOptions);
		} else {
			avatar.setImageResource(R.drawable.userinfo_avatar_blue);
		}
		TextView userName = (TextView) innerView.findViewById(R.id.user_name);
		TextView homeTown = (TextView) innerView.findViewById(R.id.home_address);
		TextView job = (TextView) innerView.findViewById(R.id.job_detail);
		TextView xinxing = (TextView) innerView.findViewById(R.id.xue_xing);
		TextView age = (TextView) innerView.findViewById(R.id.nianling);
		TextView weight = (TextView) innerView.findViewById(R.id.ti_zhong);
		TextView height = (TextView) innerView.findViewById(R.id.shengao);
		TextView message = (TextView) innerView.findViewById(R.id.my_words);
		TextView info_detail = (TextView) innerView.findViewById(R.id.info_detail);

		TextView createTime = (TextView) innerView.findViewById(R.id.create_time);
		createTime.setText(TimeFormatter.formatTime(dynamic.create_time * 1000L));
		// This default is replaced below in both branches of the citycode check.
		homeTown.setText("家乡保密");
		TextView xingzuo = (TextView) innerView.findViewById(R.id.xingzuo_buttom);
		TextView xingzuoStr = (TextView) innerView.findViewById(R.id.xingzuo_baomi);
		ImageView xingzuoImage = (ImageView) innerView.findViewById(R.id.xingzuo_image);

		userName.setText(dynamic.from_user.getName());
		// point_type must hold at least two comma-separated integers, because buildYuanfenText
		// reads entries 0 and 1. With fewer entries, or text that is not a number, it throws out
		// of this builder. For example, "3,6" takes text1 from type 3 with obj1's POI and text2
		// from type 6 with obj2's times.
		String[] typeStr = dynamic.point_type.split(",");
		String text1 = buildYuanfenText(typeStr, 0, dynamic);
		String text2 = buildYuanfenText(typeStr, 1, dynamic);
		info_detail.setText(text1 + "。 而且  " + text2);

		if (!TextUtils.isEmpty(dynamic.from_user.citycode)) {
			homeTown.setText(dynamic.from_user.citycode);
		} else {
			homeTown.setText("家乡保密");
		}

		if (!TextUtils.isEmpty(dynamic.from_user.career)) {
			job.setText(dynamic.from_user.career);
		} else {
			job.setText("职业保密");
		}

		// Without a birthday, the sign is shown as hidden, the icon is removed and the age shows
		// the secret label at the smaller size of 12.
		if (TextUtils.isEmpty(dynamic.from_user.birthday)) {
			xingzuoStr.setVisibility(View.VISIBLE);
			xingzuo.setText("星座");
			xingzuoImage.setVisibility(View.GONE);
			age.setTextSize(12);
			age.setText("保密");
		} else {
			xingzuoStr.setVisibility(View.GONE);
			String zodicak = TimeFormatter.getConstellation(dynamic.from_user.birthday);
			// The last character of the sign is dropped for the label, while setZodiacIcon gets
			// the full name. If getConstellation returns "白羊座", the label reads "白羊" and the icon
			// lookup matches "白羊座".
			xingzuo.setText(zodicak.substring(0, zodicak.length() - 1));
			setZodiacIcon(xingzuoImage, zodicak, ctx);
			age.setText(TimeFormatter.getAge(dynamic.from_user.birthday));
			age.setTextSize(16);
		}
		// setBloodTypeText writes the letter for 1 to 4; the switch below writes the same letters
		// and adds the text size. For 0, the else branch replaces the empty text with the secret
		// label. Values outside 0 to 4 keep the layout text at size 16.
		setBloodTypeText(xinxing, dynamic.from_user.blood_type);
		if (dynamic.from_user.blood_type != 0) {
			switch (dynamic.from_user.blood_type) {
			case 1:
				xinxing.setText("A");
				break;
			case 2:
				xinxing.setText("B");
				break;
			case 3:
				xinxing.setText("AB");
				break;
			case 4:
				xinxing.setText("O");
				break;
			default:
				break;
			}
			xinxing.setTextSize(16);
		} else {
			xinxing.setTextSize(12);
			xinxing.setText("保密");
		}
		
		// Filled weight and height appear at size 16. Empty ones show the secret label at size 12,
		// matching the other hidden fields.
		if (!TextUtils.isEmpty(dynamic.from_user.weight)) {
			weight.setText(dynamic.from_user.weight + "");
			weight.setTextSize(16);
		} else {
			weight.setTextSize(12);
			weight.setText("保密");
		}
		if (!TextUtils.isEmpty(dynamic.from_user.height)) {
			height.setText(dynamic.from_user.height + "");
			height.setTextSize(16);
		} else {
			height.setTextSize(12);
			height.setText("保密");
		}

		// Without a description, the message view keeps the layout's text.
		if (!TextUtils.isEmpty(dynamic.from_user.description)) {
			message.setText("个性描述: " + dynamic.from_user.description);
		}

		return innerView;
	}

	/**
	 * Returns "" for any type outside 1 to 7. Index 0 reads obj1 and every other index reads obj2,
	 * except type 7, which formats obj1.time whichever index is given.
	 */
	public static String buildYuanfenText(String[] typeStr, int index, Dynamic dynamic) {
		// New formatters are created on each call and use the default locale and time zone. The
		// times are stored in seconds and multiplied by 1000L before they become Dates.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy年MM月dd日");
		SimpleDateFormat sdf2 = new SimpleDateFormat("HH点mm分");
		String text = "";
		int type = Integer.parseInt(typeStr[index]);
		String poiName = "";
		if (index == 0) {
			// A missing POI leaves poiName empty, so types 3 to 7 still produce a sentence, with a
			// blank place.
			if (dynamic.obj1.poi != null) {
				poiName = dynamic.obj1.poi.name;
			}

		} else {
			if (dynamic.obj2.poi != null) {
				poiName = dynamic.obj2.poi.name;
			}

		}
		
		// Type 6 formats three timestamps: the date comes from time, and the two clock times from
		// arrive_time and left_time of the same object.
		switch (type) {
		case 1:
			text = "你们家离着很近";
			break;
		case 2:
			text = "你们上班的地方离着很近";
			break;
		case 3:
			text = "你们在" + poiName + "累计停留超过3小时";
			break;
		case 4:
			text = "你们都经常去  " + poiName;
			break;
		case 5:
			text = "你们都收藏了" + poiName;
			break;

		case 6:
			if (index == 0) {
				Date d1 = new Date(dynamic.obj1.time * 1000L);
				Date d2 = new Date(dynamic.obj1.arrive_time * 1000L);
				Date d3 = new Date(dynamic.obj1.left_time * 1000L);
				text = "你们" + sdf1.format(d1) + "在" + poiName + "擦肩而过，她" + sdf2.format(d2) + "到达，你" + sdf2.format(d3)
						+ "离开";
			} else {
				Date d1 = new Date(dynamic.obj2.time * 1000L);
				Date d2 = new Date(dynamic.obj2.arrive_time * 1000L);
				Date d3 = new Date(dynamic.obj2.left_time * 1000L);
				text = "你们" + sdf1.format(d1) + "在" + poiName + "擦肩而过，她" + sdf2.format(d2) + "到达，你" + sdf2.format(d3)
						+ "离开";
			}
			break;

		case 7:
			Date d1 = new Date(dynamic.obj1.time * 1000L);
			text = "你们" + sdf1.format(d1) + "在" + poiName + "邂逅，当时你们都在那儿";
			break;

		default:
			break;
		}
		return text;
	}

	/**
	 * 
	 * @param weatherView
	 *            用于承载天气图标的视图对象
	 * @param dynamic
	 *            天气动态对象
	 */
	public static void setWeatherIcon(ImageView weatherView, Dynamic dynamic) {
		// Range codes reuse the drawable of their heavier end; for example, 21 uses the same image
		// as 8, and 26 the same as 15. Codes 18 and 53 share one image. Any code not listed leaves
		// the view's current drawable unchanged.
		switch (dynamic.weather.code) {
		case 5: // 雷阵雨，冰雹
			weatherView.setImageResource(R.drawable.leizhenyu_bingbao_big);
			break;

		case 6: // 雨夹雪
			weatherView.setImageResource(R.drawable.yujiaxue_big);
			break;

		case 7: // 小雨
			weatherView.setImageResource(R.drawable.xiaoyu_big);
			break;

		case 8: // 中雨
			weatherView.setImageResource(R.drawable.zhongyu_big);
			break;

		case 9: // 大雨
			weatherView.setImageResource(R.drawable.dayu_big);
			break;

		case 10: // 暴雨
			weatherView.setImageResource(R.drawable.baoyu_big);
			break;

		case 11: // 大暴雨
			weatherView.setImageResource(R.drawable.dabaoyu_big);
			break;

		case 12: // 特大暴雨
			weatherView.setImageResource(R.drawable.tedabaoyu_big);
			break;

		case 14: // 小雪
			weatherView.setImageResource(R.drawable.xiaoxue_big);
			break;

		case 15: // 中雪
			weatherView.setImageResource(R.drawable.zhongxue_big);
			break;

		case 16: // 大雪
			weatherView.setImageResource(R.drawable.daxue_big);
			break;

		case 17: // 暴雪
			weatherView.setImageResource(R.drawable.baoxue_big);
			break;

		case 18: // 雾霾
			weatherView.setImageResource(R.drawable.wumai_big);
			break;

		case 19: // 冻雨
			weatherView.setImageResource(R.drawable.dongyu_big);
			break;

		case 20: // 沙尘暴
			weatherView.setImageResource(R.drawable.shachenbao_big);
			break;

		case 21: // 小到中雨
			weatherView.setImageResource(R.drawable.zhongyu_big);
			break;

		case 22: // 中到大雨
			weatherView.setImageResource(R.drawable.dayu_big);
			break;

		case 23: // 大到暴雨
			weatherView.setImageResource(R.drawable.baoyu_big);
			break;

		case 24: // 暴雨到大暴雨
			weatherView.setImageResource(R.drawable.dabaoyu_big);
			break;

		case 25: // 大暴雨到特大暴雨
			weatherView.setImageResource(R.drawable.tedabaoyu_big);
			break;

		case 26: // 小到中雪
			weatherView.setImageResource(R.drawable.zhongxue_big);
			break;

		case 27: // 中到大雪
			weatherView.setImageResource(R.drawable.daxue_big);
			break;

		case 28: // 大到暴雪
			weatherView.setImageResource(R.drawable.baoxue_big);
			break;

		case 29: // 浮尘
			weatherView.setImageResource(R.drawable.fuchen_big);
			break;

		case 30: // 扬沙
			weatherView.setImageResource(R.drawable.yangsha_big);
			break;

		case 31: // 强沙尘暴
			weatherView.setImageResource(R.drawable.qiangshachenbao_big);
			break;

		case 32: // 风暴
			weatherView.setImageResource(R.drawable.fengbao_big);
			break;

		case 33: // 龙卷风
			weatherView.setImageResource(R.drawable.longjuanfeng_big);
			break;

		case 53: // 霾
			weatherView.setImageResource(R.drawable.wumai_big);
			break;

		default:
			break;
		}
	}

	/**
	 * 根据血型编号设置血型文字，0 时清空
	 * 
	 * @param bloodTypeView
	 *            显示血型的视图
	 * @param type
	 *            血型编号
	 */
	public static void setBloodTypeText(TextView bloodTypeView, int type) {

		// Values outside 0 to 4 leave the view's text unchanged.
		switch (type) {
		case 1:
			bloodTypeView.setText("A");
			break;
		case 2:
			bloodTypeView.setText("B");
			break;
		case 3:
			bloodTypeView.setText("AB");
			break;
		case 4:
			bloodTypeView.setText("O");
			break;
		case 0:
			bloodTypeView.setText("");
			break;
		default:
			break;
		}

	}

	public static void setZodiacIcon(ImageView iconView, String name, BaseActivity activity) {
		// Each check runs on its own, and a match needs the full sign name including its final
		// "座". A name that matches none, null included, leaves the icon unchanged.
		if ("水瓶座".equals(name)) {
			iconView.setImageDrawable(activity.getResources().getDrawable(R.drawable.x_shuiping));
		}
		if ("双鱼座".equals(name)) {
			iconView.setImageDrawable(activity.getResources().getDrawable(R.drawable.x_shuangyu));
		}
		if ("白羊座".equals(name)) {
			iconView.setImageDrawable(activity.getResources().getDrawable(R.drawable.x_baiyang));
		}
		if ("金牛座".equals(name)) {
			iconView.setImageDrawable(activity.getResources().getDrawable(R.drawable.x_jinniu));
		}
		if ("双子座".equals(name)) {
			iconView.setImageDrawable(activity.getResources().getDrawable(R.drawable.x_shuangzi));
		}
		if ("巨蟹座".equals(name)) {
			iconView.setImageDrawable(activity.getResources().getDrawable(R.drawable.x_juxie));
		}
		if ("狮子座".equals(name)) {
			iconView.setImageDrawable(activity.getResources().getDrawable(R.drawable.x_shizi));
		}
		if ("处女座".equals(name)) {
			iconView.setImageDrawable(activity.getResources().getDrawable(R.drawable.x_chunv));
		}
		if ("天秤座".equals(name)) {
			iconView.setImageDrawable(activity.getResources().getDrawable(R.drawable.x_tiancheng));
		}
		if ("天蝎座".equals(name)) {
			iconView.setImageDrawable(activity.getResources().getDrawable(R.drawable.x_tianxie));
		}
		if ("射手座".equals(name)) {
			iconView.setImageDrawable(activity.getResources().getDrawable(R.drawable.x_sheshou));
		}
		if ("摩羯座".equals(name)) {
			iconView.setImageDrawable(activity.getResources().getDrawable(R.drawable.x_mojie));
		}
	}

}
