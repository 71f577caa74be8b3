/*
 * Shows the detail screen for one weather card post: the post arrives as a parcelable Dynamic in
 * the fragment arguments, and createDetailView fills the weather fields, avatar, colored headline
 * and current reaction icon from it. One onClick handles every tap, including taps inside the
 * share and reaction popups, because those popups register this fragment as their listener.
 * Picking a reaction updates the icon and the Dynamic at once, then sends the reaction as a letter
 * and rolls both back if the server reports failure. A Weibo login started from the share popup
 * continues into the share through WeiboAuthCallback, and onResume/onPause lock and unlock the
 * main sliding menu while the screen is shown.
 */
package com.autonavi.love;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.data.Dynamic;
import com.autonavi.love.data.Favorite;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.Profile;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.share.ShareHelper;
import com.autonavi.love.share.WeiboTokenStore;
import com.autonavi.love.share.WeChatShareHelper;
import com.autonavi.love.share.WeiboShareHelper;
import com.autonavi.love.util.AppHelper;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.love.util.ToastUtil;
import com.autonavi.server.aos.request.CardUserSetRequest;
import com.autonavi.server.aos.request.LetterSendRequest;
import com.autonavi.server.aos.responsor.CardBlockResponsor;
import com.autonavi.server.aos.responsor.LetterInfoResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class WeatherDetailFragment extends Fragment implements View.OnClickListener, IWeiboHandler.Response {

	/**
	 * Set in onAttach by casting, so the host must be a BaseActivity or the cast throws; its
	 * mLoadingDialog is shown and dismissed by the share, block and auth paths.
	 */
	private BaseActivity activity;
	public LayoutInflater inflater;
	public ImageView placeImage;
	/**
	 * Built lazily on the first showFacePopup and reused afterwards, so it is null until the
	 * reaction popup has been opened once; selectFace checks for that.
	 */
	private PopupWindow faceWindow;
	private View faceView;
	public View rootView;
	public ImageView replyIcon;
	private View divider;
	
	/**
	 * Built in createDetailView with memory and disc caching, then used for loading the poster's
	 * avatar.
	 */
	private DisplayImageOptions options;

	public Bundle arguments;
	public Dynamic dynamic;
	public Profile myProfile;
	public List<Favorite> favorites = new ArrayList<Favorite>();
	public TextView weatherDetailText;
	public ImageView favoriteIcon;
	private ImageView favoriteUserIcon0,
			favoriteUserIcon1, favoriteUserIcon2, favoriteUserIcon3;
	public View commentPraiseMy;
	public View commentPraise;
	public TextView favoriteMyText;
	public List<ImageView> favoriteIcons = new ArrayList<ImageView>();
	private View replyBtnContent;
	/** view 可操作区域2 */
	public View favoriteBtnContent;
	/**
	 * Created lazily by showSharePopup; the share_* cases in onClick dismiss it, and those ids are
	 * only clickable once the popup exists.
	 */
	private PopupWindow shareWindow;
	private View shareView;
	/**
	 * Read from the arguments key "TAG_MODIFY_POSITION" (0 when absent) and passed back through
	 * AppHelper.notifyDynamicCount after a reaction succeeds.
	 */
	public int modifyPosition = 0;
	/**
	 * Overwritten from the "from_type" argument, so it becomes null rather than "" if the caller
	 * did not supply that key.
	 */
	public String fromType = "";
	/**
	 * Created in createDetailView on the thread that builds the view; WeiboAuthCallback uses it to
	 * run the share 500 ms after a successful login.
	 */
	private Handler handler;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (BaseActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Logs an analytics event each time the view is created, then delegates all building to
		// createDetailView.
		MobclickAgent.onEvent(activity, "100021");
		this.inflater = inflater;
		return createDetailView(inflater);
	}

	/**
	 * 创建详细内容信息
	 */
	public View createDetailView(LayoutInflater inflater) {
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true).build();
		arguments = getArguments();
		// Inflated with no parent, so the layout's root layout parameters are not applied by a
		// container.
		rootView = inflater.inflate(R.layout.weather_datail_info, null);
		dynamic = (Dynamic) arguments
				.getParcelable("bundle_key_dynamic");
		myProfile = FriendshipManager.getInstance()
				.getCurrentFriend();
		// Tapping the card background pops the back stack, closing this detail screen.
		rootView.findViewById(R.id.weather_lly_bg).setOnClickListener(this);
		modifyPosition = arguments.getInt("TAG_MODIFY_POSITION");
		fromType = arguments.getString("from_type");
		handler = new Handler();
		/**  更多按钮*/
		rootView.findViewById(R.id.btn_more).setOnClickListener(this);
		/**  分享按钮*/
		favoriteBtnContent = rootView.findViewById(R.id.favorite_btn_content);
		favoriteBtnContent.setOnClickListener(this);
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
				activity, R.anim.tip);
		LinearInterpolator lin = new LinearInterpolator();
		hyperspaceJumpAnimation.setInterpolator(lin);
		placeImage = (ImageView) rootView.findViewById(R.id.map_place);
		ImageView avatarImageView = (ImageView) rootView
				.findViewById(R.id.my_avatar);
		avatarImageView.setOnClickListener(this);
		replyIcon = (ImageView) rootView
				.findViewById(R.id.reply_icon);
		TextView myNameTextView = (TextView) rootView.findViewById(R.id.my_name);
		TextView createTimeTextView = (TextView) rootView.findViewById(R.id.create_time);
		TextView placeNameTextView = (TextView) rootView.findViewById(R.id.place_name);
		weatherDetailText = (TextView) rootView.findViewById(R.id.weather_detail);
		TextView weatherNameTextView = (TextView) rootView.findViewById(R.id.weather_name); 
		TextView windDirTextView = (TextView) rootView.findViewById(R.id.wind_dir);
		TextView windPowerTextView = (TextView) rootView.findViewById(R.id.wind_power);
		TextView temperatureTextView = (TextView) rootView.findViewById(R.id.temperature);
		favoriteIcon = (ImageView) rootView
				.findViewById(R.id.favorite_icon);
		favoriteMyText = (TextView) rootView
				.findViewById(R.id.favorite_btn_my);
		// 表情按钮，点击弹出表情选择
		replyBtnContent = rootView
				.findViewById(R.id.reply_btn_content);
		replyBtnContent.setOnClickListener(this);
		divider = rootView
				.findViewById(R.id.fengexian);
		
		// Concatenating with "" makes a null field display as the text "null" instead of throwing.
		weatherNameTextView.setText(dynamic.weather.weather+"");
		setWeatherIcon(placeImage);
		myNameTextView.setText(dynamic.from_user.getName()+"");
		// create_time is in seconds; multiplying by 1000L promotes to long, so a value such as
		// 1,400,000,000 becomes 1,400,000,000,000 ms instead of overflowing the int range.
		createTimeTextView.setText(TimeFormatter.formatTime(dynamic.create_time * 1000L));
		// The place name is only set when present, otherwise the layout's own text stays.
		if (!TextUtils.isEmpty(dynamic.weather.location)) {
			placeNameTextView.setText(dynamic.weather.location+"");
		}
		windDirTextView.setText(dynamic.weather.wind_dir+"");
		windPowerTextView.setText(dynamic.weather.wind_power+"");
		temperatureTextView.setText(dynamic.weather.temperature+" °C");
		// 加载头像
		if (!TextUtils.isEmpty(dynamic.from_user.avatar)) {
			ImageLoader.getInstance().displayImage(
					dynamic.from_user.avatar,
					avatarImageView, options);
		} else {
			avatarImageView.setImageResource(R.drawable.userinfo_avatar_blue);
		}
		
		
		favoriteUserIcon0 = (ImageView) rootView
				.findViewById(R.id.favorite_user_icon0);
		favoriteUserIcon1 = (ImageView) rootView
				.findViewById(R.id.favorite_user_icon1);
		favoriteUserIcon2 = (ImageView) rootView
				.findViewById(R.id.favorite_user_icon2);
		favoriteUserIcon3 = (ImageView) rootView
				.findViewById(R.id.favorite_user_icon3);
		favoriteIcon = (ImageView) rootView
				.findViewById(R.id.favorite_icon);
		commentPraiseMy = rootView.findViewById(R.id.ll_comment_praise_my);
		commentPraise = rootView.findViewById(R.id.ll_comment_praise);
		// Of the two praise rows only the general one is shown on this screen.
		commentPraiseMy.setVisibility(View.GONE);
		commentPraise.setVisibility(View.VISIBLE);
		// The reply/reaction button and its divider are hidden when the post belongs to the
		// current user, so one cannot react to one's own card.
		if (myProfile.uid.equals(dynamic.from_user.uid)) {
			replyBtnContent.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}
		
		//富文本
		String nickName = dynamic.from_user.getName()+"那儿有 ";
		String weatherStr = dynamic.weather.weather;
		// The headline is prefix + name + "那儿有 " + weather; the spans below color it by character
		// offsets. The prefix "【晴雨卡】 " is 6 characters, so for a name "Ann" nickName is "Ann那儿有 "
		// (7 characters): blue covers 0–6, the name color 6–13, and the weather color starts at 13
		// and runs for the weather string's length.
		String  none = "【晴雨卡】 "+nickName+weatherStr;
		SpannableStringBuilder builder = new SpannableStringBuilder(none);
		
		
		ForegroundColorSpan  blueSpan = new ForegroundColorSpan(getResources().getColor(R.color.dynamic_blue));
		ForegroundColorSpan  nameColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.name_color));
		// weatherColorSpan
		ForegroundColorSpan  weatherColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.dynamic_blue));
		
		//设置高亮样式  
		builder.setSpan(blueSpan, 0, 6,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		//设置高亮样式  
		builder.setSpan(nameColorSpan,6, 6+ nickName.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(weatherColorSpan, 6+ nickName.length(), 6+ nickName.length()+weatherStr.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		weatherDetailText.setText(builder);
		// Sets the reaction icon from the stored reaction type of this post.
		AppHelper.setFaceImage(replyIcon, dynamic.is_favour);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		HideOptionDialog dynamicHideOptionDialog ;
		Bundle bundle;
		FragmentTransaction ft;
		switch (v.getId()) {
		case R.id.weather_lly_bg:
			activity.getSupportFragmentManager().popBackStack();
			break;
		case R.id.btn_more:
			// Opens the options dialog as a view-less fragment with FragmentName and Type
			// arguments; commitAllowingStateLoss avoids an exception if the state has already been
			// saved.
			dynamicHideOptionDialog = new HideOptionDialog();
			bundle = new Bundle();
			bundle.putString("FragmentName", "WeatherDetailFragment");
			bundle.putString("Type", "2");
			dynamicHideOptionDialog.setArguments(bundle);
			ft = getFragmentManager().beginTransaction();
			ft.add(dynamicHideOptionDialog,"SnapShotSettingFragment");
			ft.commitAllowingStateLoss();
			break;
		case R.id.favorite_btn_content:
			showSharePopup(favoriteBtnContent);
			break;
		case R.id.reply_btn_content:
			showFacePopup(replyIcon);
			break;
		case R.id.my_avatar:
			intent = new Intent(activity, ProfileActivity.class);
			Friendship friendship = new Friendship();
			friendship.setProfile(dynamic.from_user);
			intent.putExtra("friendship", friendship);
			activity.startActivity(intent);
			break;
		case R.id.share_wx_session:
			// Shares only when the SD card is mounted and WeChat is installed; the third argument
			// 0 here and 1 in the timeline case selects the target. The popup is dismissed either
			// way.
			if (ShareHelper.isSdCardMounted(activity) && WeChatShareHelper.isWXAppInstalled(activity)) {
				activity.mLoadingDialog.show();
				View contentView = ShareHelper.createShareView(dynamic,activity);
				MobclickAgent.onEvent(activity, "100002");
				ShareHelper.shareViewToCircle(contentView, activity, 0);
			}
			shareWindow.dismiss();

			break;
		case R.id.share_wx_timeline:

			if (ShareHelper.isSdCardMounted(activity) && WeChatShareHelper.isWXAppInstalled(activity)) {
				activity.mLoadingDialog.show();
				MobclickAgent.onEvent(activity, "100003");
				View contentView = ShareHelper.createShareView(dynamic,activity);
				ShareHelper.shareViewToCircle(contentView, activity, 1);
			}
			shareWindow.dismiss();
			break;
		case R.id.share_sina:
			// Unlike the other share cases, the popup is dismissed only when the SD card is
			// mounted. Without a valid Weibo session a login starts, and WeiboAuthCallback
			// performs the share once it succeeds.
			if (ShareHelper.isSdCardMounted(activity)) {
				if (WeiboShareHelper.getInstance(activity).checkSession()) {
					activity.mLoadingDialog.show();
					MobclickAgent.onEvent(activity, "100004");
					View contentView = ShareHelper.createShareView(dynamic,activity);
					ShareHelper.shareViewToChat(contentView, activity);
				} else {
					WeiboShareHelper.getInstance(activity).login(activity, new WeiboAuthCallback());
				}
				shareWindow.dismiss();
			}
			break;
		case R.id.share_tencent:
			if (ShareHelper.isSdCardMounted(activity)) {
				activity.mLoadingDialog.show();
				MobclickAgent.onEvent(activity, "100005");
				View contentView = ShareHelper.createShareView(dynamic,activity);
				// This target shares the rendered card view as an image.
				ShareHelper.shareViewAsImage(contentView, activity);
			}
			shareWindow.dismiss();
			break;
		// The eight face ids map to drawables and reaction types 1–8: face11–face14 give 1–4,
		// face21–face24 give 5–8.
		case R.id.face11:
			selectFace(R.drawable.face1, 1);
			break;
		case R.id.face12:
			selectFace(R.drawable.face2, 2);
			break;
		case R.id.face13:
			selectFace(R.drawable.face3, 3);
			break;
		case R.id.face14:
			selectFace(R.drawable.face4, 4);
			break;
		case R.id.face21:
			selectFace(R.drawable.face5, 5);
			break;
		case R.id.face22:
			selectFace(R.drawable.face6, 6);
			break;
		case R.id.face23:
			selectFace(R.drawable.face7, 7);
			break;
		case R.id.face24:
			selectFace(R.drawable.face8, 8);
			break;
		/**  发短信*/
		case R.id.tv_send_letter:
			// Opens the letter list with the poster's profile and this post attached as the feed.
			Intent letterIntent = new Intent(activity, LetterContentListActivity.class);
			letterIntent.putExtra("profile", dynamic.from_user);
			letterIntent.putExtra("feed", dynamic);
			activity.startActivity(letterIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * Sets card "2" to status "2" (hidden) for the poster; the callback shows a toast only on a
	 * non-null result marked true, and dismisses the loading dialog in every case, including
	 * errors.
	 */
	public void blockUser() {
		activity.mLoadingDialog.dismiss();
		CardUserSetRequest blockRequest = new CardUserSetRequest(activity);
		blockRequest.setCardId("2");
		blockRequest.setStatus("2");// 2隐身
		blockRequest.setUserId(dynamic.from_user.uid);
		HttpHelper.getWithDialog(activity, blockRequest.buildUrl(),
				new TypeToken<CardBlockResponsor>() {
		}, new FutureCallback() {
			@Override
			public void onCompleted(Exception e,
					Object blockRes) {
				handleCardBlock(e, (CardBlockResponsor) blockRes);
			}

			public void handleCardBlock(Exception e,
					CardBlockResponsor blockRes) {
				if (blockRes != null && blockRes.result) {
					ToastUtil.showToast(activity,"对其隐身成功!");
				}
				activity.mLoadingDialog.dismiss();
			}
		}, activity.mLoadingDialog);
	}

	//点赞表情是的弹出窗口
	private void showFacePopup(View anchor) {

		// The content view is inflated once and kept; measuring with UNSPECIFIED yields its
		// natural size, which sizes the window when it is first created.
		LayoutInflater mLayoutInflater = LayoutInflater.from(activity);
		if (faceView == null) {
			faceView = mLayoutInflater
					.inflate(R.layout.popupt_dynamic_shot, null);
		}

		faceView.measure(View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED);

		if (faceWindow == null) {
			faceWindow = new PopupWindow(faceView,
					faceView.getMeasuredWidth(),
					faceView.getMeasuredHeight());
		}

		ImageView image11 = (ImageView) faceView.findViewById(R.id.face11);
		ImageView image12 = (ImageView) faceView.findViewById(R.id.face12);
		ImageView image13 = (ImageView) faceView.findViewById(R.id.face13);
		ImageView image14 = (ImageView) faceView.findViewById(R.id.face14);

		ImageView image21 = (ImageView) faceView.findViewById(R.id.face21);
		ImageView image22 = (ImageView) faceView.findViewById(R.id.face22);
		ImageView image23 = (ImageView) faceView.findViewById(R.id.face23);
		ImageView image24 = (ImageView) faceView.findViewById(R.id.face24);

		// Listeners are set on every show, pointing the faces back to onClick, which calls
		// selectFace.
		image11.setOnClickListener(this);
		image12.setOnClickListener(this);
		image13.setOnClickListener(this);
		image14.setOnClickListener(this);

		image21.setOnClickListener(this);
		image22.setOnClickListener(this);
		image23.setOnClickListener(this);
		image24.setOnClickListener(this);

		faceWindow.setFocusable(true);
		faceWindow.setOutsideTouchable(true);
		// A background drawable lets the focusable, outside-touchable window close on an outside
		// tap.
		faceWindow.setBackgroundDrawable(new BitmapDrawable());
		View mTvImageShot = faceView.findViewById(R.id.tv_send_letter);
		mTvImageShot.setOnClickListener(this);
		int windowPos[] = new int[2];
		anchor.getLocationOnScreen(windowPos);
		// Centers the popup above the anchor: with the anchor at x=100, width 40 and a 200-wide
		// window, x = 100 + 20 − 100 = 20, and y puts the window's bottom edge at the anchor's
		// top.
		faceWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, windowPos[0]
				+ anchor.getWidth() / 2 - faceWindow.getWidth() / 2,
				windowPos[1] - faceWindow.getHeight());
	}
	// 根据天气码设置天气图标
	public void setWeatherIcon(ImageView weatherImageView) {
		// Maps the weather code to a large icon; several codes share one image (21–25 reuse those
		// of 8–12, 26–28 those of 15–17, 53 that of 18), and unlisted codes such as 13 leave the
		// view's existing image.
		switch (dynamic.weather.code) {
		case 5:
			weatherImageView.setImageResource(R.drawable.leizhenyu_bingbao_big);
			break;
		case 6:
			weatherImageView.setImageResource(R.drawable.yujiaxue_big);
			break;
		case 7:
			weatherImageView.setImageResource(R.drawable.xiaoyu_big);
			break;
		case 8:
			weatherImageView.setImageResource(R.drawable.zhongyu_big);
			break;
		case 9:
			weatherImageView.setImageResource(R.drawable.dayu_big);
			break;
		case 10:
			weatherImageView.setImageResource(R.drawable.baoyu_big);
			break;
		case 11:
			weatherImageView.setImageResource(R.drawable.dabaoyu_big);
			break;
		case 12:
			weatherImageView.setImageResource(R.drawable.tedabaoyu_big);
			break;
		case 14:
			weatherImageView.setImageResource(R.drawable.xiaoxue_big);
			break;
		case 15:
			weatherImageView.setImageResource(R.drawable.zhongxue_big);
			break;
		case 16:
			weatherImageView.setImageResource(R.drawable.daxue_big);
			break;
		case 17:
			weatherImageView.setImageResource(R.drawable.baoxue_big);
			break;
		case 18:
			weatherImageView.setImageResource(R.drawable.wumai_big);
			break;
		case 19:
			weatherImageView.setImageResource(R.drawable.dongyu_big);
			break;
		case 20:
			weatherImageView.setImageResource(R.drawable.shachenbao_big);
			break;
		case 21:
			weatherImageView.setImageResource(R.drawable.zhongyu_big);
			break;
		case 22:
			weatherImageView.setImageResource(R.drawable.dayu_big);
			break;
		case 23:
			weatherImageView.setImageResource(R.drawable.baoyu_big);
			break;
		case 24:
			weatherImageView.setImageResource(R.drawable.dabaoyu_big);
			break;
		case 25:
			weatherImageView.setImageResource(R.drawable.tedabaoyu_big);
			break;
		case 26:
			weatherImageView.setImageResource(R.drawable.zhongxue_big);
			break;
		case 27:
			weatherImageView.setImageResource(R.drawable.daxue_big);
			break;
		case 28:
			weatherImageView.setImageResource(R.drawable.baoxue_big);
			break;
		case 29:
			weatherImageView.setImageResource(R.drawable.fuchen_big);
			break;
		case 30:
			weatherImageView.setImageResource(R.drawable.yangsha_big);
			break;
		case 31:
			weatherImageView.setImageResource(R.drawable.qiangshachenbao_big);
			break;
		case 32:
			weatherImageView.setImageResource(R.drawable.fengbao_big);
			break;
		case 33:
			weatherImageView.setImageResource(R.drawable.longjuanfeng_big);
			break;
		case 53:
			weatherImageView.setImageResource(R.drawable.wumai_big);
			break;
		default:
			break;
		}
		
	}
	//分享到微信好友，朋友圈，微博，腾讯微博
	private void showSharePopup(View anchor) {

		LayoutInflater mLayoutInflater = LayoutInflater.from(activity);
		// The view is inflated only while no window exists, so the first window keeps using this
		// view; positioning follows the same centered-above rule as the face popup.
		if (shareWindow == null) {
			shareView = mLayoutInflater.inflate(
					R.layout.popupt_commen_share, null);
		}

		shareView.measure(View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED);

		if (shareWindow == null) {
			shareWindow = new PopupWindow(shareView, shareView.getMeasuredWidth(),
					shareView.getMeasuredHeight());
		}

		View shareWxSession = shareView
				.findViewById(R.id.share_wx_session);
		shareWxSession.setOnClickListener(this);
		View shareWxTimeline = shareView
				.findViewById(R.id.share_wx_timeline);
		shareWxTimeline.setOnClickListener(this);
		View sharesina = shareView
				.findViewById(R.id.share_sina);
		sharesina.setOnClickListener(this);
		View sharetencent = shareView
				.findViewById(R.id.share_tencent);
		sharetencent.setOnClickListener(this);

		shareWindow.setFocusable(true);
		shareWindow.setOutsideTouchable(true);
		shareWindow.setBackgroundDrawable(new BitmapDrawable());

		int windowPos[] = new int[2];
		anchor.getLocationOnScreen(windowPos);
		shareWindow
				.showAtLocation(anchor, Gravity.NO_GRAVITY, windowPos[0]
								+ anchor.getWidth() / 2
								- shareWindow.getWidth() / 2,
						windowPos[1] - shareWindow.getHeight());
	}

	/**
	 * Receives the result of the Weibo login started from the share_sina case.
	 */
	class WeiboAuthCallback implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {

			Oauth2AccessToken accessToken = Oauth2AccessToken
					.parseAccessToken(values);
			// The parsed token is stored in WeiboShareHelper first, and then checked there; only a
			// valid session is saved and followed by the share.
			WeiboShareHelper.setAccessToken(accessToken);
			if (WeiboShareHelper.getAccessToken().isSessionValid()) {
				WeiboTokenStore.saveToken(activity,
						WeiboShareHelper.getAccessToken());
				Toast.makeText(activity, "授权成功", Toast.LENGTH_SHORT)
						.show();
				// The share runs on the handler 500 ms later, showing the loading dialog and
				// sharing the rendered card.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						activity.mLoadingDialog.show();
						View contentView = ShareHelper.createShareView(dynamic,activity);
						ShareHelper.shareViewToChat(contentView, activity);
					}
				}, 500);
			} else {
				// On an invalid session any returned "code" value is appended to the failure
				// message.
				String code = values.getString("code");
				String message = "授权失败";

				if (!TextUtils.isEmpty(code)) {
					message = message
							+ "\nObtained the code: "
							+ code;
				}

				Toast.makeText(activity, message, Toast.LENGTH_LONG)
						.show();
			}
		}

		@Override
		public void onCancel() {
			Toast.makeText(activity, "取消授权", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(activity,
					"Auth exception : " + e.getMessage(),
					Toast.LENGTH_LONG).show();

		}
	}
	/**
	 * 当Activity已经最小化至后台再重新唤起时回调
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Locks the side menu only while this fragment is visible; onPause unlocks it
		// unconditionally.
		if (isVisible()) {
			//锁定侧滑
			((MainActivity)MyApplication.fragmentActivity).getSlidingMenu().setSlidingEnabled(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		//解锁侧滑
		((MainActivity)MyApplication.fragmentActivity).getSlidingMenu().setSlidingEnabled(true);
	}

	/**
	 * 接收微博分享的结果并提示。
	 * 
	 * @param baseResp
	 *            微博响应数据对象
	 */
	@Override
	public void onResponse(BaseResponse baseResp) {
		// errCode 0, 1 and 2 are the Weibo SDK's success, cancel and failure codes; any other code
		// shows nothing.
		switch (baseResp.errCode) {
		case 0:
			Toast.makeText(activity, "分享成功", Toast.LENGTH_LONG).show();
			break;
		case 1:
			Toast.makeText(activity, "取消分享", Toast.LENGTH_LONG).show();
			break;
		case 2:
			Toast.makeText(
					activity,
					"分享失败:" + baseResp.errMsg + ",code="
							+ baseResp.errCode, Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 点赞行为
	 * 
	 * @param face
	 * @param type
	 */
	private void selectFace(int face, int type) {
		// The event id is "100019" followed by the type, so type 3 logs "1000193".
		MobclickAgent.onEvent(activity, "100019"+type);
		// The icon changes before the request is sent; sendReaction resets it if the server
		// reports failure.
		replyIcon.setImageResource(face);
		sendReaction(dynamic, type);
		if (faceWindow != null) {
			faceWindow.dismiss();
		}
	}

	private void sendReaction(final Dynamic dynamic, final int type) {
		// The reaction is recorded on the post before the request, so the screen reflects it at
		// once; a type outside 1–8 sends an empty message.
		dynamic.is_favour = type;
		String message = "";
		switch (type) {
		case 1:
			message = "[坏笑]";
			break;
		case 2:
			message = "[开心]";
			break;
		case 3:
			message = "[有趣]";
			break;
		case 4:
			message = "[羡慕]";
			break;
		case 5:
			message = "[赞]";
			break;
		case 6:
			message = "[尴尬]";
			break;
		case 7:
			message = "[惊讶]";
			break;
		case 8:
			message = "[难过]";
			break;
		default:
			break;
		}
		// The reaction goes to the poster as a letter tied to this post's feed_id.
		LetterSendRequest	mLetterSendRequest = new LetterSendRequest(activity, dynamic.from_user.uid, message, dynamic.feed_id);
		HttpHelper.postForm(activity, mLetterSendRequest.buildUrl(),
				mLetterSendRequest.params,
				new TypeToken<LetterInfoResponsor>() {
		}, new FutureCallback() {
			@Override
			public void onCompleted(Exception e,
					Object letterInfo) {
				handleLetterInfo(e, (LetterInfoResponsor) letterInfo);
			}

			public void handleLetterInfo(Exception e,
					LetterInfoResponsor letterInfo) {
				// Success is decided only by a non-null response with result true; the exception
				// is not inspected. On failure the icon becomes the gray default and is_favour is
				// reset to 0, not to any earlier reaction.
				if (letterInfo != null && letterInfo.result) {
					AppHelper.notifyDynamicCount(fromType,modifyPosition,type);
				} else {
					replyIcon.setImageResource(R.drawable.letter_gray);
					dynamic.is_favour = 0;
				}
			}
		}, null);
	}
}
