/*
 * Shows the detail card for one shared match record ("dynamic") that arrives in the fragment
 * arguments, and lets the user open the other person's profile, send a friend invite, send a
 * letter or a one-tap face reaction, view the two match tags, and share the card to chat,
 * timeline, Weibo or as an image. buildView fills every widget from dynamic.from_user and the
 * comma-separated point_type, and keeps the popups, handler and friend flag in fields that onClick
 * and the popup methods use later. The share and face popups route their clicks back into the same
 * onClick switch. onResume and onPause turn the main activity's sliding menu off while this card
 * is visible and back on when it pauses.
 */
package com.autonavi.love;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.data.Dynamic;
import com.autonavi.love.data.Favorite;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.Profile;
import com.autonavi.love.data.notice.NoticeItem;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.helper.NoticeManager;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.share.ShareHelper;
import com.autonavi.love.share.WeiboTokenStore;
import com.autonavi.love.share.WeChatShareHelper;
import com.autonavi.love.share.WeiboShareHelper;
import com.autonavi.love.util.ContactSync;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.server.aos.request.ContactInviteRequest;
import com.autonavi.server.aos.request.LetterSendRequest;
import com.autonavi.server.aos.responsor.InvitationResponsor;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class YuanfenDetailFragment extends Fragment implements View.OnClickListener, IWeiboHandler.Response {

	private BaseActivity activity;
	/**
	 * Tag codes taken from dynamic.point_type; entries 0 and 1 drive the two tip images and their
	 * popup texts.
	 */
	public String[] pointType;
	/**
	 * Created once on the first tip tap and reused afterwards; applyFace also dismisses it if it
	 * exists.
	 */
	private PopupWindow tipPopup;
	public View view;
	public Bundle bundle;
	public ImageView avatar;
	public ImageView genderIcon;
	public ImageView image_girlprogress;
	public ImageView image_boyprogress;
	public TextView name;
	public TextView address;
	public TextView career;
	public TextView constellationTextView;
	public TextView blood;
	public TextView age;
	public TextView weight;
	public TextView height;
	public TextView descriptionTextView;
	public TextView xingzuoTextView2;
	public List<Favorite> favors = new ArrayList<Favorite>();
	private PopupWindow sharePopup;
	public ImageView img_xingzuo;
	public List<ImageView> tipImageList = new ArrayList<ImageView>();
	public ImageView tip_image1;
	public ImageView tip_image2;
	private ImageView share_yuanfen;
	public ImageView add_button;
	public ImageView msg_button;
	/**
	 * The record being shown, read from the arguments under "bundle_key_dynamic"; it is also
	 * handed to share views, the letter screen and the face-reaction request.
	 */
	public Dynamic dynamic;
	private DisplayImageOptions options2;
	public ImageView tip_image_middle;
	private Handler handler;
	private View shareView;
	private PopupWindow facePopup;
	public View lly_add_friend;
	public Profile profile;
	/**
	 * Set once in buildView from the synced friend list and read by the add_friend click; it is
	 * not refreshed after an invite succeeds.
	 */
	private Boolean is_friend;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (BaseActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MobclickAgent.onEvent(activity, "100023");
		return buildView(inflater);
	}

	/**
	 * Requires arguments that hold a Dynamic under "bundle_key_dynamic" with a non-null from_user
	 * and point_type; otherwise it throws before any view is returned.
	 */
	public View buildView(LayoutInflater inflater) {
		options2 = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
		bundle = getArguments();
		dynamic = bundle.getParcelable("bundle_key_dynamic");
		// The gender value "女" selects the girl layout; any other value, including null, gets the
		// boy layout.
		if ("女".equals(dynamic.from_user.gender)) {
			view = inflater.inflate(R.layout.yuanfen_datail_info_girl, null);
		} else {
			view = inflater.inflate(R.layout.yuanfen_datail_info_boy_, null);

		}

		share_yuanfen = (ImageView) view.findViewById(R.id.share_yuanfen);
		share_yuanfen.setOnClickListener(this);
		view.findViewById(R.id.yuanfen_bg).setOnClickListener(this);
		view.findViewById(R.id.layout_root).setOnClickListener(this);
		profile = FriendshipManager.getInstance().getCurrentFriend();
		avatar = (ImageView) view.findViewById(R.id.my_avatar);
		genderIcon = (ImageView) view.findViewById(R.id.sex_image);
		image_girlprogress = (ImageView) view.findViewById(R.id.girl_crown);
		image_boyprogress = (ImageView) view.findViewById(R.id.boy_crown);
		name = (TextView) view.findViewById(R.id.user_name);
		address = (TextView) view.findViewById(R.id.home_address);
		career = (TextView) view.findViewById(R.id.job_detail);
		blood = (TextView) view.findViewById(R.id.xue_xing);
		age = (TextView) view.findViewById(R.id.nianling);
		weight = (TextView) view.findViewById(R.id.ti_zhong);
		height = (TextView) view.findViewById(R.id.shengao);
		descriptionTextView = (TextView) view.findViewById(R.id.my_words);
		xingzuoTextView2 = (TextView) view.findViewById(R.id.xingzuo_buttom);
		constellationTextView = (TextView) view.findViewById(R.id.xingzuo_baomi);
		img_xingzuo = (ImageView) view.findViewById(R.id.xingzuo_image);
		tip_image1 = (ImageView) view.findViewById(R.id.tip_image_1);
		tip_image2 = (ImageView) view.findViewById(R.id.tip_image_2);
		tip_image1.setOnClickListener(this);
		tip_image2.setOnClickListener(this);
		add_button = (ImageView) view.findViewById(R.id.add_friend);
		msg_button = (ImageView) view.findViewById(R.id.send_msg);
		// Membership is decided by the friend list's contains, so it depends on how the profile
		// type defines equality.
		is_friend = ContactSync.getInstance().getFriends().contains(dynamic.from_user);
		add_button.setOnClickListener(this);
		// Only the friend case swaps the add button's image, choosing it by the same gender test
		// used for the layout.
		if (is_friend) {
			add_button.setClickable(true);
			if ("女".equals(dynamic.from_user.gender)) {
				add_button.setImageResource(R.drawable.add_girl);
			} else {
				add_button.setImageResource(R.drawable.add_boy);
			}
		}
		msg_button.setOnClickListener(this);
		tip_image_middle = (ImageView) view.findViewById(R.id.tip_image_middle);
		lly_add_friend = view.findViewById(R.id.lly_add_friend);
		name.setText(dynamic.from_user.getName());
		// An empty or null avatar URL falls back to the bundled blue avatar instead of calling the
		// image loader.
		if (!TextUtils.isEmpty(dynamic.from_user.avatar)) {
			ImageLoader.getInstance().displayImage(dynamic.from_user.avatar, avatar, options2);
		} else {
			avatar.setImageResource(R.drawable.userinfo_avatar_blue);
		}
		avatar.setOnClickListener(this);
		// Each empty profile field shows a fixed placeholder text rather than being left blank.
		if (!TextUtils.isEmpty(dynamic.from_user.citycode)) {
			address.setText(dynamic.from_user.citycode);
		} else {
			address.setText("家乡保密");
		}
		if (!TextUtils.isEmpty(dynamic.from_user.career)) {
			career.setText(dynamic.from_user.career);
		} else {
			career.setText("职业保密");
		}
		// With no birthday, both constellation and age show placeholders at size 12; with a
		// birthday they are computed by TimeFormatter and shown at size 16.
		if (TextUtils.isEmpty(dynamic.from_user.birthday)) {
			constellationTextView.setVisibility(View.VISIBLE);
			xingzuoTextView2.setText("星座");
			img_xingzuo.setVisibility(View.GONE);
			age.setTextSize(12);
			age.setText("保密");
		} else {
			constellationTextView.setVisibility(View.GONE);
			String xing = TimeFormatter.getConstellation(dynamic.from_user.birthday);
			// Drops the last character of the constellation name for the short label, so "白羊座" is
			// shown as "白羊", while the full name picks the icon.
			xingzuoTextView2.setText(xing.substring(0, xing.length() - 1));
			setConstellationImage(img_xingzuo, xing);

			String ageString = TimeFormatter.getAge(dynamic.from_user.birthday);

			age.setText(ageString);
			age.setTextSize(16);
		}
		// 设置标签
		pointType = dynamic.point_type.split(",");

		// point_type must hold at least two comma-separated integers, such as "3,6"; a shorter
		// list or a non-number makes setTipBackgrounds throw.
		setTipBackgrounds(pointType);

		// 血型
		setBloodTypeText(dynamic.from_user.blood_type);

		// Blood type 1 to 4 shows A, B, AB or O at size 16; 0 shows the placeholder at size 12;
		// any other value keeps the text set just above and still uses size 16.
		if (dynamic.from_user.blood_type != 0) {
			switch (dynamic.from_user.blood_type) {
			case 1:
				blood.setText("A");
				break;
			case 2:
				blood.setText("B");
				break;
			case 3:
				blood.setText("AB");
				break;
			case 4:
				blood.setText("O");
				break;
			}
			blood.setTextSize(16);
		} else {
			blood.setTextSize(12);
			blood.setText("保密");
		}
		// The same rule as blood type: real values at size 16, the placeholder at size 12.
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

		// With no description the layout's own text is left unchanged.
		if (!TextUtils.isEmpty(dynamic.from_user.description)) {
			descriptionTextView.setText("个性描述: " + dynamic.from_user.description);
		}

		// Created on the UI thread; the Weibo auth listener later uses it to post the delayed
		// share.
		handler = new Handler();
		return view;
	}

	@Override
	public void onClick(View v) {
		// Handles every clickable view: the card widgets wired in buildView plus the share and
		// face popup buttons, which only have listeners once their popups are built.
		switch (v.getId()) {
		case R.id.my_avatar:
			Intent intent = new Intent(activity, ProfileActivity.class);
			Friendship friend = new Friendship();
			friend.setProfile(dynamic.from_user);
			intent.putExtra("friendship", friend);
			activity.startActivity(intent);
			break;
		case R.id.share_wx_session:
			// Both WeChat targets need mounted storage and the WeChat app; when either is missing
			// nothing is shared, but the popup still closes. The last argument chooses the target,
			// 0 for chat and 1 for timeline.
			if (ShareHelper.isSdCardMounted(activity) && WeChatShareHelper.isWXAppInstalled(activity)) {
				View shareView = ShareHelper.createShareView(dynamic, activity);
				MobclickAgent.onEvent(activity, "100002");
				ShareHelper.shareViewToCircle(shareView, activity, 0);
			}
			sharePopup.dismiss();
			break;
		case R.id.share_wx_timeline:
			if (ShareHelper.isSdCardMounted(activity) && WeChatShareHelper.isWXAppInstalled(activity)) {
				View shareView = ShareHelper.createShareView(dynamic, activity);
				MobclickAgent.onEvent(activity, "100003");
				ShareHelper.shareViewToCircle(shareView, activity, 1);
			}
			sharePopup.dismiss();
			break;
		case R.id.share_sina:
			// Without a valid Weibo session, the user logs in first and ShareAuthListener starts
			// the share after authorization.
			if (WeiboShareHelper.getInstance(activity).checkSession()) {
				MobclickAgent.onEvent(activity, "100004");
				View share = ShareHelper.createShareView(dynamic, activity);
				ShareHelper.shareViewToChat(share, activity);
			} else {
				WeiboAuthListener listener = new ShareAuthListener();
				WeiboShareHelper.getInstance(activity).login(activity, listener);
			}

			sharePopup.dismiss();
			break;
		case R.id.share_tencent:
			if (ShareHelper.isSdCardMounted(activity)) {
				MobclickAgent.onEvent(activity, "100005");
				View shareT = ShareHelper.createShareView(dynamic, activity);
				ShareHelper.shareViewAsImage(shareT, activity);
			}

			sharePopup.dismiss();
			break;
		// Each of the eight face buttons passes its drawable and a type from 1 to 8; the type
		// picks both the analytics event and the reaction text.
		case R.id.face11:
			applyFace(R.drawable.face1, 1);
			facePopup.dismiss();
			break;
		case R.id.face12:
			applyFace(R.drawable.face2, 2);
			facePopup.dismiss();
			break;
		case R.id.face13:
			applyFace(R.drawable.face3, 3);
			facePopup.dismiss();
			break;
		case R.id.face14:
			applyFace(R.drawable.face4, 4);
			facePopup.dismiss();
			break;
		case R.id.face21:
			applyFace(R.drawable.face5, 5);
			facePopup.dismiss();
			break;
		case R.id.face22:
			applyFace(R.drawable.face6, 6);
			facePopup.dismiss();
			break;
		case R.id.face23:
			applyFace(R.drawable.face7, 7);
			facePopup.dismiss();
			break;
		case R.id.face24:
			applyFace(R.drawable.face8, 8);
			facePopup.dismiss();
			break;
		// Tapping the background pops this fragment off the back stack and returns to the previous
		// screen.
		case R.id.yuanfen_bg:
			activity.getSupportFragmentManager().popBackStack();
			break;
		case R.id.tip_image_1:
			showTipPopup(tip_image1, 0);
			break;
		case R.id.tip_image_2:
			showTipPopup(tip_image2, 1);
			break;
		case R.id.share_yuanfen:
			showSharePopup(share_yuanfen);
			break;
		// Friends only get a toast; otherwise an invite request goes out while the activity's
		// loading dialog is shown.
		case R.id.add_friend:
			if (is_friend) {
				Toast.makeText(activity.getApplicationContext(), "你们已经是好友了", Toast.LENGTH_SHORT).show();
			} else {
				ContactInviteRequest request = new ContactInviteRequest(activity, dynamic.from_user.uid);
				HttpHelper.getWithDialog(activity, request.buildUrl(), new TypeToken<InvitationResponsor>() {
				}, new FutureCallback<InvitationResponsor>() {
					@Override
					public void onCompleted(Exception e, InvitationResponsor result) {
						onResult(e, result);
					}

					public void onResult(Exception e, InvitationResponsor result) {
						// The dialog is dismissed on every outcome, including a network error,
						// where result is null.
						activity.mLoadingDialog.dismiss();
						if (result != null && result.result) {
							NoticeItem newFriend1 = result.invite;
							// Marks the returned invite with notice type 10 before adding it to
							// the notice list kept by the main activity.
							newFriend1.notice_type = 10;
							NoticeManager.getInstance((MainActivity) MyApplication.fragmentActivity)
									.addNotice(newFriend1);
							Toast.makeText(activity.getApplicationContext(), "申请已发出", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(activity.getApplicationContext(), "添加失败", Toast.LENGTH_SHORT).show();
						}
					}
				}, activity.mLoadingDialog);
			}
			break;
		case R.id.send_msg:
			// Opens the letter list with both the other user's profile and the whole record.
			Intent i = new Intent(activity, LetterContentListActivity.class);
			i.putExtra("profile", dynamic.from_user);
			i.putExtra("feed", dynamic);
			activity.startActivity(i);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the tip popup once, sets its text for the tapped tag and shows it centered above the
	 * anchor.
	 */
	private void showTipPopup(View view, int index) {
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		// The tip view and popup are lazily created once; later taps only change the text and the
		// position.
		if (tipView == null) {
			tipView = layoutInflater.inflate(R.layout.popupt_yuanfen, null);
		}
		// Measuring with 0, 0 (unspecified) gives the natural size, which sizes the popup and
		// feeds the position math.
		tipView.measure(0, 0);
		if (tipPopup == null) {
			tipPopup = new PopupWindow(tipView, tipView.getMeasuredWidth(), tipView.getMeasuredHeight());
		}
		TextView tv = (TextView) tipView.findViewById(R.id.tips_detail);
		tv.setText(getTipText(pointType, index, dynamic));
		tipPopup.setFocusable(true);
		tipPopup.setOutsideTouchable(true);
		tipPopup.setBackgroundDrawable(new BitmapDrawable());

		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// Centers the popup over the anchor and places its bottom at the anchor's top: for an
		// anchor at x=100 of width 60, a popup 200 wide sits at x=100+30-100=30; an anchor top of
		// 500 with a 120 high popup gives y=380.
		tipPopup.showAtLocation(view, Gravity.NO_GRAVITY,
				location[0] + view.getWidth() / 2 - tipPopup.getWidth() / 2, location[1] - tipPopup.getHeight());
	}

	private View tipView;

	/**
	 * Matches the full constellation name from TimeFormatter; a name outside these twelve leaves
	 * the image unchanged.
	 */
	public void setConstellationImage(ImageView imgxing, String xing) {
		if ("水瓶座".equals(xing)) {
			imgxing.setImageDrawable(this.getResources().getDrawable(R.drawable.x_shuiping));
		}
		if ("双鱼座".equals(xing)) {
			imgxing.setImageDrawable(this.getResources().getDrawable(R.drawable.x_shuangyu));
		}
		if ("白羊座".equals(xing)) {
			imgxing.setImageDrawable(this.getResources().getDrawable(R.drawable.x_baiyang));
		}
		if ("金牛座".equals(xing)) {
			imgxing.setImageDrawable(this.getResources().getDrawable(R.drawable.x_jinniu));
		}
		if ("双子座".equals(xing)) {
			imgxing.setImageDrawable(this.getResources().getDrawable(R.drawable.x_shuangzi));
		}
		if ("巨蟹座".equals(xing)) {
			imgxing.setImageDrawable(this.getResources().getDrawable(R.drawable.x_juxie));
		}
		if ("狮子座".equals(xing)) {
			imgxing.setImageDrawable(this.getResources().getDrawable(R.drawable.x_shizi));
		}
		if ("处女座".equals(xing)) {
			imgxing.setImageDrawable(this.getResources().getDrawable(R.drawable.x_chunv));
		}
		if ("天秤座".equals(xing)) {
			imgxing.setImageDrawable(this.getResources().getDrawable(R.drawable.x_tiancheng));
		}
		if ("天蝎座".equals(xing)) {
			imgxing.setImageDrawable(this.getResources().getDrawable(R.drawable.x_tianxie));
		}
		if ("射手座".equals(xing)) {
			imgxing.setImageDrawable(this.getResources().getDrawable(R.drawable.x_sheshou));
		}
		if ("摩羯座".equals(xing)) {
			imgxing.setImageDrawable(this.getResources().getDrawable(R.drawable.x_mojie));
		}
	}

	/**
	 * Sets the two tip images' backgrounds from tag codes 1 to 7, with the same mapping for both;
	 * other codes leave the background as it is.
	 */
	public void setTipBackgrounds(String[] pointType2) {
		// Only the first two entries are read; any extra tags in point_type are ignored here.
		int tag1 = Integer.parseInt(pointType2[0]);
		int tag2 = Integer.parseInt(pointType2[1]);
		switch (tag1) {
		case 1:
			tip_image1.setBackgroundDrawable(YuanfenDetailFragment.this.getResources().getDrawable(
					R.drawable.jiadefujin));
			break;
		case 2:
			tip_image1.setBackgroundDrawable(YuanfenDetailFragment.this.getResources().getDrawable(
					R.drawable.shangbanjin));

			break;
		case 3:
			tip_image1.setBackgroundDrawable(YuanfenDetailFragment.this.getResources().getDrawable(
					R.drawable.tingliusangexiaoshi));

			break;
		case 4:
			tip_image1.setBackgroundDrawable(YuanfenDetailFragment.this.getResources().getDrawable(
					R.drawable.daodasanci));

			break;
		case 5:
			tip_image1.setBackgroundDrawable(YuanfenDetailFragment.this.getResources().getDrawable(
					R.drawable.gongtongshoucang));

			break;
		case 6:
			tip_image1.setBackgroundDrawable(YuanfenDetailFragment.this.getResources().getDrawable(
					R.drawable.cajianerguo));

			break;
		case 7:
			tip_image1.setBackgroundDrawable(YuanfenDetailFragment.this.getResources().getDrawable(
					R.drawable.xiehou));

			break;

		default:
			break;
		}
		switch (tag2) {
		case 1:
			tip_image2.setBackgroundDrawable(YuanfenDetailFragment.this.getResources().getDrawable(
					R.drawable.jiadefujin));

			break;
		case 2:
			tip_image2.setBackgroundDrawable(YuanfenDetailFragment.this.getResources().getDrawable(
					R.drawable.shangbanjin));

			break;
		case 3:
			tip_image2.setBackgroundDrawable(YuanfenDetailFragment.this.getResources().getDrawable(
					R.drawable.tingliusangexiaoshi));

			break;
		case 4:
			tip_image2.setBackgroundDrawable(YuanfenDetailFragment.this.getResources().getDrawable(
					R.drawable.daodasanci));

			break;
		case 5:
			tip_image2.setBackgroundDrawable(YuanfenDetailFragment.this.getResources().getDrawable(
					R.drawable.gongtongshoucang));

			break;
		case 6:
			tip_image2.setBackgroundDrawable(YuanfenDetailFragment.this.getResources().getDrawable(
					R.drawable.cajianerguo));

			break;
		case 7:
			tip_image2.setBackgroundDrawable(YuanfenDetailFragment.this.getResources().getDrawable(
					R.drawable.xiehou));

			break;

		default:
			break;
		}
	}

	/**
	 * Writes the blood type letter for codes 1 to 4 and clears the text for 0; buildView then sets
	 * the final text and size.
	 */
	public void setBloodTypeText(int bType) {
		switch (bType) {
		case 0:
			blood.setText("");
			break;
		case 1:
			blood.setText("A");
			break;
		case 2:
			blood.setText("B");
			break;
		case 3:
			blood.setText("AB");
			break;
		case 4:
			blood.setText("O");
			break;
		}
	}

	/**
	 * Builds the popup sentence for the tag at index, taking the place name from obj1 for index 0
	 * and from obj2 otherwise.
	 */
	public String getTipText(String[] pointType2, int index, Dynamic dynamic) {
		String tipText = "";

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日");
		SimpleDateFormat formatter2 = new SimpleDateFormat("HH点mm分");
		// An unknown tag code falls to the default branch and returns an empty string.
		int type = Integer.parseInt(pointType2[index]);
		String poi = "";
		// With no place attached, poi stays empty, so sentences for codes 3 to 7 read with an
		// empty place name.
		if (index == 0) {
			if (dynamic.obj1.poi != null) {
				poi = dynamic.obj1.poi.name;
			}
		} else {
			if (dynamic.obj2.poi != null) {
				poi = dynamic.obj2.poi.name;
			}
		}
		switch (type) {
		case 1:
			tipText = "你们家离着很近";

			break;

		case 2:
			tipText = "你们上班的地方离着很近";
			break;
		case 3:
			tipText = "你们在" + poi + "累计停留超过3小时";

			break;
		case 4:
			tipText = "你们都经常去  " + poi;

			break;
		case 5:
			tipText = "你们都收藏了" + poi;
			break;
		case 6:
			// Times are stored in seconds and multiplied by 1000 for Date, so 90 becomes 90000 ms;
			// the record for the index supplies the date, arrival and leaving times.
			if (index == 0) {
				Date startTime = new Date(dynamic.obj1.time * 1000L);
				Date arriveTime = new Date(dynamic.obj1.arrive_time * 1000L);
				Date leftTime = new Date(dynamic.obj1.left_time * 1000L);
				tipText = "你们" + formatter.format(startTime) + "在" + poi + "擦肩而过，她"
						+ formatter2.format(arriveTime) + "到达，你" + formatter2.format(leftTime) + "离开";
			} else {
				Date startTime = new Date(dynamic.obj2.time * 1000L);
				Date arriveTime = new Date(dynamic.obj2.arrive_time * 1000L);
				Date leftTime = new Date(dynamic.obj2.left_time * 1000L);
				tipText = "你们" + formatter.format(startTime) + "在" + poi + "擦肩而过，她" + formatter2.format(arriveTime)
						+ "到达，你" + formatter2.format(leftTime) + "离开";
			}
			break;
		case 7:
			// This case always reads obj1's time, whatever the index, while the place name still
			// follows the index.
			Date startTime2 = new Date(dynamic.obj1.time * 1000L);
			tipText = "你们" + formatter.format(startTime2) + "在" + poi + "邂逅，当时你们都在那儿";
			break;
		default:
			return tipText;
		}
		return tipText;
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		switch (baseResp.errCode) {
		case 0:
			Toast.makeText(activity, "分享成功", Toast.LENGTH_LONG).show();
			break;
		case 1:
			Toast.makeText(activity, "取消分享", Toast.LENGTH_LONG).show();
			break;
		case 2:
			Toast.makeText(activity, "分享失败:" + baseResp.errMsg + ",code=" + baseResp.errCode, Toast.LENGTH_LONG)
					.show();
			break;
		}
	}

	/**
	 * Shows the chosen face on the message button at once, sends the reaction, and closes the tip
	 * popup if one was created.
	 */
	private void applyFace(int r, int type) {
		// The event id is "100019" followed by the type, so type 3 logs "1000193".
		MobclickAgent.onEvent(activity, "100019" + type);
		msg_button.setImageResource(r);
		sendFavourMessage(dynamic, type);
		if (tipPopup != null)
			tipPopup.dismiss();
	}

	/**
	 * Sends the reaction as a letter whose text is the bracketed word for the type; a type outside
	 * 1 to 8 sends an empty text.
	 */
	private void sendFavourMessage(final Dynamic feed, int favourType) {
		// The record is updated before the request, so the UI shows the reaction right away; the
		// callback rolls it back on failure.
		feed.is_favour = favourType;
		String words = "";
		switch (favourType) {
		case 1:
			words = "[坏笑]";
			break;
		case 2:
			words = "[开心]";
			break;
		case 3:
			words = "[有趣]";
			break;
		case 4:
			words = "[羡慕]";
			break;
		case 5:
			words = "[赞]";
			break;
		case 6:
			words = "[尴尬]";
			break;
		case 7:
			words = "[惊讶]";
			break;
		case 8:
			words = "[难过]";
			break;
		}
		// Addressed to the other user and tied to this record's feed_id, posted with no loading
		// dialog.
		LetterSendRequest request = new LetterSendRequest(activity, feed.from_user.uid, words, feed.feed_id);
		HttpHelper.postForm(activity, request.buildUrl(), request.params,
				new TypeToken<LetterInfoResponsor>() {
				}, new FutureCallback<LetterInfoResponsor>() {

					@Override
					public void onCompleted(Exception e, LetterInfoResponsor result) {
						onResult(e, result);
					}

					public void onResult(Exception e, LetterInfoResponsor result) {
						// On error or a false result, the button returns to the gray letter icon
						// and is_favour is reset to 0.
						if (result == null || !result.result) {
							msg_button.setImageResource(R.drawable.letter_gray);
							feed.is_favour = 0;
						}
					}
				}, null);
	}

	// 分享
	private void showSharePopup(View view) {

		// The share view is inflated only while no popup exists, so later calls reuse the first
		// view and popup.
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		if (sharePopup == null) {
			shareView = layoutInflater.inflate(R.layout.popupt_commen_share, null);
		}
		// Measured each time, but the popup keeps the size from its first measurement.
		shareView.measure(0, 0);
		if (sharePopup == null) {
			sharePopup = new PopupWindow(shareView, shareView.getMeasuredWidth(), shareView.getMeasuredHeight());
		}
		// The listeners are set again on each show; they point at this fragment, which routes the
		// clicks in onClick.
		shareView.findViewById(R.id.share_wx_session).setOnClickListener(this);
		shareView.findViewById(R.id.share_wx_timeline).setOnClickListener(this);
		shareView.findViewById(R.id.share_sina).setOnClickListener(this);
		shareView.findViewById(R.id.share_tencent).setOnClickListener(this);

		// Focusable with a background and outside touch turned on, so a tap outside or back closes
		// the popup.
		sharePopup.setFocusable(true);
		sharePopup.setOutsideTouchable(true);
		sharePopup.setBackgroundDrawable(new BitmapDrawable());

		int[] location = new int[2];
		view.getLocationOnScreen(location);
		sharePopup.showAtLocation(view, Gravity.NO_GRAVITY,
				location[0] + view.getWidth() / 2 - sharePopup.getWidth() / 2, location[1] - sharePopup.getHeight());

	}

	/**
	 * Handles the result of the Weibo login started from the share button, then runs the share
	 * that was waiting for it.
	 */
	class ShareAuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle bundle) {
			// The parsed token is stored in the helper first, so the validity check and save use
			// this new token.
			WeiboShareHelper.setAccessToken(Oauth2AccessToken.parseAccessToken(bundle));
			if (WeiboShareHelper.getAccessToken().isSessionValid()) {
				// 保存 Token
				WeiboTokenStore.saveToken(activity, WeiboShareHelper.getAccessToken());
				Toast.makeText(activity, "授权成功", Toast.LENGTH_SHORT).show();

				// The share runs 500 ms later on the fragment's handler, showing the loading
				// dialog first.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						activity.mLoadingDialog.show();
						View sView = ShareHelper.createShareView(dynamic, activity);
						ShareHelper.shareViewToChat(sView, activity);
					}
				}, 500);

			} else {
				// An invalid token shows a failure toast, adding the returned code when the bundle
				// has one.
				String code = bundle.getString("code");
				String message = ("授权失败");
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onCancel() {
			Toast.makeText(activity, "取消授权", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(activity, "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Requires MyApplication.fragmentActivity to be a MainActivity; the cast fails for any
		// other activity.
		if (isVisible()) {
			MainActivity main = (MainActivity) MyApplication.fragmentActivity;
			main.getSlidingMenu().setSlidingEnabled(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MainActivity main = (MainActivity) MyApplication.fragmentActivity;
		main.getSlidingMenu().setSlidingEnabled(true);
	}
}
