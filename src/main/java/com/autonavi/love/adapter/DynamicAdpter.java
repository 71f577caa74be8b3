/*
 * Binds feed items (Dynamic) to recycled row views and handles taps inside those rows. handleView
 * first resets a holder to defaults, then turns on the frames that match the item's source value.
 * setListener routes the row buttons to this adapter's single onClick, which finds the row through
 * the position stored in the view tag. A tap opens one of two cached popups: a face picker, whose
 * choice becomes a letter to the item's author, or a share menu, where Weibo sharing may first go
 * through AuthListener. Several network callbacks revert an icon or flag that was changed before
 * the request when the response is missing or unsuccessful.
 */
package com.autonavi.love.adapter;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.AddCardFriendsActivity;
import com.autonavi.love.BaseActivity;
import com.autonavi.love.DynamicFeedFragment;
import com.autonavi.love.LetterContentListActivity;
import com.autonavi.love.MainActivity;
import com.autonavi.love.MyApplication;
import com.autonavi.love.MyDynamicFragment;
import com.autonavi.love.MyProfileFragment;
import com.autonavi.love.DynamicPoiCorrectDialog;
import com.autonavi.love.ProfileActivity;
import com.autonavi.love.PublicDiscussActivity;
import com.autonavi.love.R;
import com.autonavi.love.data.Dynamic;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.Zfavorite;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.holder.DynamicListHolader;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.share.ShareHelper;
import com.autonavi.love.share.WeiboShareHelper;
import com.autonavi.love.share.WeiboTokenStore;
import com.autonavi.love.util.AppHelper;
import com.autonavi.love.util.ScreenUtils;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.server.aos.request.BbsCancelFavourRequest;
import com.autonavi.server.aos.request.BbsFavourRequest;
import com.autonavi.server.aos.request.FavoriteAddRequest;
import com.autonavi.server.aos.request.FavoriteCancelRequest;
import com.autonavi.server.aos.request.FeedCancelFavourRequest;
import com.autonavi.server.aos.request.FeedFavourRequest;
import com.autonavi.server.aos.request.LetterSendRequest;
import com.autonavi.server.aos.responsor.AddFavoriteResponsor;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.autonavi.server.aos.responsor.FavoritePublishResponsor;
import com.autonavi.server.aos.responsor.FeedFavoriteResponsor;
import com.autonavi.server.aos.responsor.LetterInfoResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * The adapter is also the click listener for row buttons and popup face icons, so one onClick
 * method dispatches every one of those taps by view id.
 */
public class DynamicAdpter extends BaseWithPinnedSectionAdpter<Dynamic, DynamicListHolader> implements OnClickListener {

	/**
	 * Icon of the row whose face picker was opened last. clickPraise and the failure callback of
	 * sendLetter change whichever view this field holds at that moment, so onClick assigns it
	 * before showPopUp.
	 */
	private ImageView praise;
	/**
	 * Content views are inflated once on first use and reused for every later popup of the same
	 * kind.
	 */
	private View popupWindow;
	private View popupWindowShare;
	/**
	 * Created lazily from the content's measured size. They are public, so code that holds the
	 * adapter can dismiss them.
	 */
	public PopupWindow mPopupWindow;
	public PopupWindow mPopupWindowShare;

	/**
	 * The same list handed to the base class; the positions stored in view tags index into it.
	 */
	public ArrayList<Dynamic> dataList;

	/**
	 * 所在页面，用于标记该页面需要刷新
	 */
	private Fragment mFragment;
	/**
	 * Origin tag supplied by the caller and passed unchanged to the location dialog and to the
	 * discussion activity.
	 */
	private String type = "";
	/**
	 * Share view kept while the Weibo login runs; AuthListener reads it after authorisation.
	 */
	public View shareView;
	/**
	 * Bound to the looper of the constructing thread; the delayed share runnables and the
	 * post-login runnable run there.
	 */
	private Handler mHandler;
	public  View myview;

	/**
	 * The fragment is kept only so onClick can raise its refresh flag after the user acts on a
	 * row.
	 */
	public DynamicAdpter(Fragment fragment,BaseActivity activity, ArrayList<Dynamic> dataList, int itemL,
			Class<DynamicListHolader> holderClass, String from_type) {
		super(activity, dataList, itemL, holderClass);
		mFragment = fragment;
		type = from_type;
		this.dataList=dataList;
		this.myview =myview;
		mHandler = new Handler();
	}

	/**
	 * Shows the face picker above the comment icon of the tapped row. Listeners are attached again
	 * on each call, so the letter button captures the current position. The face icons report to
	 * onClick, which depends on currentPos and praise being set before this call.
	 */
	private void showPopUp(View view, final int position) {
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		// The anchor is the comment icon found inside the tapped view, not the tapped view itself.
		View praise2 = (View) view.findViewById(R.id.iv_letter_diary_comment);
		if (popupWindow == null) {
			popupWindow = layoutInflater.inflate(R.layout.popupt_dynamic, null);
		}
		ImageView imageView = (ImageView) popupWindow.findViewById(R.id.iv_pop_hand_right);
		// measure(0, 0) passes UNSPECIFIED specs, so the measured size is the content's natural
		// size; that size is used when the window is first created.
		popupWindow.measure(0, 0);
		if (mPopupWindow == null) {
			mPopupWindow = new PopupWindow(popupWindow, popupWindow.getMeasuredWidth(), popupWindow.getMeasuredHeight());
		}
		ImageView mFaceImages1 = (ImageView) popupWindow.findViewById(R.id.face11);
		ImageView mFaceImages2 = (ImageView) popupWindow.findViewById(R.id.face12);
		ImageView mFaceImages3 = (ImageView) popupWindow.findViewById(R.id.face13);
		ImageView mFaceImages4 = (ImageView) popupWindow.findViewById(R.id.face14);
		ImageView mFaceImages5 = (ImageView) popupWindow.findViewById(R.id.face21);
		ImageView mFaceImages6 = (ImageView) popupWindow.findViewById(R.id.face22);
		ImageView mFaceImages7 = (ImageView) popupWindow.findViewById(R.id.face23);
		ImageView mFaceImages8 = (ImageView) popupWindow.findViewById(R.id.face24);
		mFaceImages1.setOnClickListener(this);
		mFaceImages2.setOnClickListener(this);
		mFaceImages3.setOnClickListener(this);
		mFaceImages4.setOnClickListener(this);
		mFaceImages5.setOnClickListener(this);
		mFaceImages6.setOnClickListener(this);
		mFaceImages7.setOnClickListener(this);
		mFaceImages8.setOnClickListener(this);

		TextView letter = (TextView) popupWindow.findViewById(R.id.tv_send_letter);
		letter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				Intent intent = new Intent(activity, LetterContentListActivity.class);
				// Opens the letter list with the author's profile and the item itself, both taken
				// from the position captured when the popup was shown.
				intent.putExtra("profile", dataList.get(position).from_user);
				intent.putExtra("feed", dataList.get(position));
				activity.startActivity(intent);
			}
		});

		mPopupWindow.setFocusable(true);// 设置PopupWindow可获得焦点
		mPopupWindow.setOutsideTouchable(true);
		// A background drawable is set so that, with outside touch enabled, a touch outside the
		// popup dismisses it.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		int[] xy = new int[2];
		View imageViewHost = praise2;
		imageViewHost.getLocationOnScreen(xy);
		int rigthMargin = ScreenUtils.getScreenWidth(activity) - xy[0] - imageViewHost.getWidth() / 2;// 获得屏幕宽-View点击到屏幕左边的宽度，即右边的宽度
		// Example: a 1080 screen with the icon at x 900 and 60 wide gives a right margin of 1080 -
		// 900 - 30 = 150. A 400-wide popup has half-width 200, so this check fails and the else
		// branch moves the arrow by leftMargin instead of left padding.
		if (rigthMargin >= mPopupWindow.getWidth() / 2) {
			imageView.setPadding(
					mPopupWindow.getWidth() / 2 - imageView.getWidth() - imageViewHost.getWidth() / 2, 0, 0, 0);
		} else {
			ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
			// This is the icon's offset from the left edge of a popup whose right edge sits at the
			// screen edge, minus the arrow width. With the numbers above: 900 - 680 - arrow width
			// = 220 - arrow width.
			int rightMargin = xy[0] - (ScreenUtils.getScreenWidth(activity) - mPopupWindow.getWidth()) - imageView.getMeasuredWidth();
			((LinearLayout.LayoutParams) layoutParams).leftMargin = rightMargin;
		}
		// The x value centres the popup on the icon (930 - 200 = 730 in the example). The y value
		// puts the popup's bottom edge at the icon's top edge.
		mPopupWindow.showAtLocation(imageViewHost, Gravity.NO_GRAVITY,
				xy[0] + imageViewHost.getWidth() / 2 - mPopupWindow.getWidth() / 2, xy[1] - mPopupWindow.getHeight());

	}

	/**
	 * Shows the share menu above the heart icon inside the tapped share button. Each of the four
	 * targets logs a MobclickAgent event and requires mounted external storage. Each then builds a
	 * share view from the row's item with ShareHelper.createShareView and dismisses the menu.
	 */
	private void showSharePopUp(View view, final int position) {
		View praise2 = (View) view.findViewById(R.id.iv_praise_heart);
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		if (popupWindowShare == null) {
			popupWindowShare = layoutInflater.inflate(R.layout.popupt_dynamic_share, null);
		}

		popupWindowShare.measure(0, 0);
		ImageView imageView = (ImageView) popupWindowShare.findViewById(R.id.iv_pop_hand);
		if (mPopupWindowShare == null) {
			mPopupWindowShare = new PopupWindow(popupWindowShare, popupWindowShare.getMeasuredWidth(),
					popupWindowShare.getMeasuredHeight());
		}
		RelativeLayout rlWX = (RelativeLayout) popupWindowShare.findViewById(R.id.rl_weixin);
		rlWX.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(activity, "100002");
				// When storage is not mounted nothing is shared and the menu stays open.
				if(ShareHelper.isSdCardMounted(activity)){
					activity.mLoadingDialog.show();
					View view = ShareHelper.createShareView(dataList.get(position), activity);
					// Sources 3 and 6 are the rows that load a static map image in handleView. For
					// them the share runs 7000 ms later through mHandler; other sources share at
					// once. The view is built before the delay, so the delayed runnable shares
					// that same view.
					if (dataList.get(position).source == 3 || dataList.get(position).source == 6) {
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								// The last argument picks the target: 0 in this handler, 1 in the
								// next one.
								ShareHelper.shareViewToCircle(view, activity,0);
							}
						}, 7000);
					} else {
						ShareHelper.shareViewToCircle(view, activity,0);
					}
					mPopupWindowShare.dismiss();
				}
			
			}
		});
		
		RelativeLayout rlFriend = (RelativeLayout) popupWindowShare.findViewById(R.id.rl_pengyouquan);
		rlFriend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(activity, "100003");
				if(ShareHelper.isSdCardMounted(activity)){
					activity.mLoadingDialog.show();
					View view = ShareHelper.createShareView(dataList.get(position), activity);
					if (dataList.get(position).source == 3 || dataList.get(position).source == 6) {
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								ShareHelper.shareViewToCircle(view, activity,1);
							}
						}, 7000);
					} else {
						ShareHelper.shareViewToCircle(view, activity,1);
					}
					mPopupWindowShare.dismiss();
				}
			
			}
		});

		RelativeLayout rlSina = (RelativeLayout) popupWindowShare.findViewById(R.id.rl_xinlangweibo);
		rlSina.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(activity, "100004");
				if(ShareHelper.isSdCardMounted(activity)){
					// With no valid Weibo session, the share view is stored in shareView and login
					// starts instead. AuthListener finishes the share once authorisation succeeds.
					if (WeiboShareHelper.getInstance(activity).checkSession()) {
						activity.mLoadingDialog.show();
						View view = ShareHelper.createShareView(dataList.get(position), activity);
						if (dataList.get(position).source == 3 || dataList.get(position).source == 6) {
							mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									ShareHelper.shareViewToChat(view, activity);
								}
							}, 7000);
						} else {
							ShareHelper.shareViewToChat(view, activity);
						}
					} else {
						shareView = ShareHelper.createShareView(dataList.get(position), activity);
						WeiboShareHelper.getInstance(activity).login(activity, new AuthListener());
					}
					mPopupWindowShare.dismiss();
				}
				
			}
		});

		RelativeLayout rlTencent = (RelativeLayout) popupWindowShare.findViewById(R.id.rl_tengxunweibo);
		rlTencent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.mLoadingDialog.show();
				MobclickAgent.onEvent(activity, "100005");
				if(ShareHelper.isSdCardMounted(activity)){
					View view = ShareHelper.createShareView(dataList.get(position), activity);
					if (dataList.get(position).source == 3 || dataList.get(position).source == 6) {
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								ShareHelper.shareViewAsImage(view, activity);
							}
						}, 7000);
					} else {
						ShareHelper.shareViewAsImage(view, activity);
					}
					mPopupWindowShare.dismiss();
				}
				
			}
		});

		mPopupWindowShare.setFocusable(true);// 设置PopupWindow可获得焦点
		mPopupWindowShare.setOutsideTouchable(true);
		mPopupWindowShare.setBackgroundDrawable(new BitmapDrawable());
		int[] xy = new int[2];
		View imageViewHost = praise2;
		imageViewHost.getLocationOnScreen(xy);
		// Despite its name, this is the x of the icon's centre. Example: an icon at x 40 and 60
		// wide gives a centre of 70. With a 300-wide popup, half is 150 > 70, so the else branch
		// pads the arrow by 40 + 60 = 100.
		int halfScreenWidth = imageViewHost.getWidth() / 2 + xy[0];
		int halfPopWindowWidth = mPopupWindowShare.getWidth() / 2;
		if (halfPopWindowWidth <= halfScreenWidth) {
			imageView.setPadding(halfPopWindowWidth + imageViewHost.getWidth(), 0, 0, 0);
		} else {
			imageView.setPadding(xy[0] + imageViewHost.getWidth(), 0, 0, 0);
		}

		// Uses the same centring rule as the face picker. The +2 places the bottom edge two pixels
		// below the icon's top edge.
		mPopupWindowShare.showAtLocation(imageViewHost, Gravity.NO_GRAVITY,
				xy[0] + imageViewHost.getWidth() / 2 - mPopupWindowShare.getWidth() / 2,
				xy[1] - mPopupWindowShare.getHeight() + 2);
	}
	/**
	 * Avatar image options: the same placeholder is used for an empty URI, a failed load and while
	 * loading. Images are cached in memory and on disk.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()    //有头像的时候显示的图
	.cacheInMemory(true)
	.cacheOnDisc(true)
	.showImageForEmptyUri(R.drawable.userinfo_avatar_blue)
	.showImageOnFail(R.drawable.userinfo_avatar_blue)
	.showStubImage(R.drawable.userinfo_avatar_blue)
	.build();
	@Override
	protected void handleView(DynamicListHolader holder, int position) {
		Dynamic dy = dataList.get(position);
		// tag
		holder.avatar.setTag(position);
		holder.btnAdress.setTag(position);
		holder.btnLetterDiaryComment.setTag(position);
		holder.btnShare.setTag(position);
		holder.btnCollect.setTag(position);
		//拿到friendship
		holder.name.setText(dy.from_user.getName());
		// An empty avatar URL sets the placeholder directly, so a recycled row does not keep the
		// previous user's image.
		if (!TextUtils.isEmpty(dy.from_user.avatar)) {
			ImageLoader.getInstance().displayImage(dy.from_user.avatar, holder.avatar, options);
		}else{
			holder.avatar.setImageResource(R.drawable.userinfo_avatar_blue);;
		}
		// create_time is in seconds. Multiplying by 1000L keeps the product in long; for example,
		// 1,500,000,000 × 1000 would overflow int's maximum of 2,147,483,647.
		holder.time.setText(TimeFormatter.formatTime(dy.create_time*1000L));

		// default
		holder.arrive.setVisibility(View.GONE);
		holder.nearDes.setVisibility(View.GONE);
		holder.nearDistance.setVisibility(View.GONE);
		holder.warningFrame.setVisibility(View.GONE);
		holder.diaryFrame.setVisibility(View.GONE);
		holder.adressFrame.setVisibility(View.GONE);
		holder.routeAdressFrame.setVisibility(View.GONE);
		holder.personNum.setVisibility(View.GONE);
		holder.warningTemperature.setVisibility(View.GONE);
		holder.modifyLoc.setVisibility(View.GONE);
		holder.bottomDiv.setVisibility(View.VISIBLE);
		holder.openCardFrame.setVisibility(View.GONE);
		holder.triangelFrame.setVisibility(View.GONE);
		holder.commonFrame.setVisibility(View.VISIBLE);
		holder.routeLoction.setVisibility(View.GONE);
		holder.kaojinShadow.setVisibility(View.GONE);
		holder.warningIcon.setScaleType(ScaleType.FIT_XY);
		holder.warmmingBottom.setVisibility(View.VISIBLE);
		holder.commonFrame.setPadding(0, 0, 0, 0);
		holder.LetterDiaryCommentIcon.setImageResource(R.drawable.letter_gray);
		holder.diaryDis.setVisibility(View.GONE);
		holder.btnCollect.setVisibility(View.GONE);
		holder.bottomDiv2.setVisibility(View.GONE);
		holder.btnShare.setVisibility(View.VISIBLE);
		holder.shareIcon.setImageResource(R.drawable.share_dynamic);
		
		switch (dy.source) {
		case 3:// warning
			holder.warningFrame.setVisibility(View.VISIBLE);
			holder.warningIcon.setScaleType(ScaleType.CENTER);
			holder.warningIcon.setImageResource(R.drawable.map_default);
			// Static map for the stay's POI. It is loaded only when the helper returns a non-empty
			// URL; otherwise the map_default image set just above remains.
			String staticMapUrl = AppHelper.buildStaticMapUrl(Double.toString(dy.stay.poi.lng),
					Double.toString(dy.stay.poi.lat), "14", "1120", "436");
			if (!TextUtils.isEmpty(staticMapUrl)) {
				ImageLoader.getInstance().displayImage(staticMapUrl, holder.warningIcon);
			}

			holder.routeLoction.setVisibility(View.VISIBLE);
			
			holder.arrive.setVisibility(View.VISIBLE);
			holder.adressFrame.setVisibility(View.VISIBLE);
			holder.warningAddress.setText(dy.stay.poi.name);
			
			holder.personNum.setVisibility(View.VISIBLE);
			holder.personNum.setText(new StringBuilder().append(dy.stay.poi.total_visitor).toString());

			// ID 验证(是否为本人)
			if (dy.from_user.uid != null && dy.from_user.uid.equals(FriendshipManager.getInstance().getCurrentFriend().uid)) { 
				holder.btnCollect.setVisibility(View.VISIBLE);
				holder.bottomDiv2.setVisibility(View.VISIBLE);	
				holder.modifyLoc.setVisibility(View.VISIBLE);
				if (dy.stay.is_favorite) {
					holder.ivCollect.setImageResource(R.drawable.collect_dynamic_hl);
				} else {
					holder.ivCollect.setImageResource(R.drawable.collect_dynamic);
				}
				if(TextUtils.isEmpty(dy.stay.favorite_memo)){
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.diary_gray);
				}else{
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.diary_blue);
				}
			}else{
				holder.btnCollect.setVisibility(View.GONE);
				holder.bottomDiv2.setVisibility(View.GONE);	
				holder.modifyLoc.setVisibility(View.GONE);
				
				//根据点赞情况设置背景资源
				switch (dy.is_favour) {
				case 0:
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.letter_gray);	
					break;
				case 1:
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.face1);
					break;
				case 2:
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.face2);
					break;
				case 3:
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.face3);
					break;
				case 4:
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.face4);
					break;
				case 5:
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.face5);
					break;
				case 6:
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.face6);
					break;
				case 7:
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.face7);
					break;
				case 8:
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.face8);
					break;
				default:
					break;
				}
				
			}
			break;
			
		// Source 2 hides the common frame entirely, and onClick also ignores its comment button.
		case 2:
		
			holder.commonFrame.setVisibility(View.GONE);
			break;
		case 4:// temperature
		case 5:
			/**
			 * id 验证 自己是否点赞
			 */
			holder.warningFrame.setVisibility(View.VISIBLE);
			holder.warningTemperature.setVisibility(View.VISIBLE);
			holder.adressFrame.setVisibility(View.VISIBLE);
			//ID 验证(是否为本人)
			if(dy.from_user.uid.equals(FriendshipManager.getInstance().getCurrentFriend().uid)){
				holder.warmmingBottom.setVisibility(View.GONE);
				holder.commonFrame.setPadding(0, 0, 0, AppHelper.dpToPx(activity, 10));
			}
			// Maps weather.code to an icon. A code with no case leaves warningIcon unchanged.
			switch (dy.weather.code) {
			case 5:
				holder.warningIcon.setImageResource(R.drawable.leizhenyu_bingbao);
				break;
			case 6:
				holder.warningIcon.setImageResource(R.drawable.yujiaxue);
				break;
			case 7:
				holder.warningIcon.setImageResource(R.drawable.xiaoyu);
				break;
			case 8:
				holder.warningIcon.setImageResource(R.drawable.zhongyu);
				break;
			case 9:
				holder.warningIcon.setImageResource(R.drawable.dayu);
				break;
			case 10:
				holder.warningIcon.setImageResource(R.drawable.baoyu);
				break;
			case 11:
				holder.warningIcon.setImageResource(R.drawable.dabaoyu);
				break;
			case 12:
				holder.warningIcon.setImageResource(R.drawable.tedabaoyu);
				break;
			case 14:
				holder.warningIcon.setImageResource(R.drawable.xiaoxue);
				break;
			case 15:
				holder.warningIcon.setImageResource(R.drawable.zhongxue);
				break;
			case 16:
				holder.warningIcon.setImageResource(R.drawable.daxue);
				break;
			case 17:
				holder.warningIcon.setImageResource(R.drawable.baoxue);
				break;
			case 18:
				holder.warningIcon.setImageResource(R.drawable.wu);
				break;
			case 19:
				holder.warningIcon.setImageResource(R.drawable.dongyu);
				break;
			case 20:
				holder.warningIcon.setImageResource(R.drawable.shachenbao);
				break;
			case 21:
				holder.warningIcon.setImageResource(R.drawable.zhongyu);
				break;
			case 22:
				holder.warningIcon.setImageResource(R.drawable.dayu);
				break;
			case 23:
				holder.warningIcon.setImageResource(R.drawable.baoyu);
				break;
			case 24:
				holder.warningIcon.setImageResource(R.drawable.dabaoyu);
				break;
			case 25:
				holder.warningIcon.setImageResource(R.drawable.tedabaoyu);
				break;
			case 26:
				holder.warningIcon.setImageResource(R.drawable.zhongxue);
				break;
			case 27:
				holder.warningIcon.setImageResource(R.drawable.daxue);
				break;
			case 28:
				holder.warningIcon.setImageResource(R.drawable.baoxue);
				break;
			case 29:
				holder.warningIcon.setImageResource(R.drawable.fuchen);
				break;
			case 30:
				holder.warningIcon.setImageResource(R.drawable.yangsha);
				break;
			case 31:
				holder.warningIcon.setImageResource(R.drawable.qiangshachenbao);
				break;
			case 32:
				holder.warningIcon.setImageResource(R.drawable.fengbao);
				break;
			case 33:
				holder.warningIcon.setImageResource(R.drawable.longjuanfeng);
				break;
			case 53:
				holder.warningIcon.setImageResource(R.drawable.wumai);
				break;
			}
			holder.warningAddress.setText(dy.weather.location);
			// A failed parse keeps 0, which falls in the grey range. Values above 34 are red and
			// below -20 blue: "36" gives red, "-25" gives blue and "-20" gives grey. The raw
			// string is still shown with °C appended.
			int temperature = 0;
			try {
				temperature = Integer.parseInt(dy.weather.temperature);
			} catch (Exception e) {
			}
			if (temperature > 34) {
				holder.warningTemperature.setTextColor(activity.getResources().getColor(R.color.temperature_red));
			} else if (temperature < -20) {
				holder.warningTemperature.setTextColor(activity.getResources().getColor(R.color.temperature_blue));
			} else {
				holder.warningTemperature.setTextColor(activity.getResources().getColor(R.color.temperature_gray));
			}
			holder.warningTemperature.setText(new StringBuilder().append(dy.weather.temperature).append("°C")
					.toString());
			if (FriendshipManager.getInstance().getCurrentFriend()!=null && FriendshipManager.getInstance().getCurrentFriend().uid.equals(dy.from_user.uid) && dy.favour_count == 0) {
				if(dy.favour_count >0){
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.face0_hl);
				}else{
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.letter_gray);
				}
			} else {
				//根据点赞情况设置背景资源
				switch (dy.is_favour) {
				case 0:
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.letter_gray);	
					break;
				case 1:
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.face1);
					break;
				case 2:
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.face2);
					break;
				case 3:
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.face3);
					break;
				case 4:
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.face4);
					break;
				case 5:
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.face5);
					break;
				case 6:
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.face6);
					break;
				case 7:
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.face7);
					break;
				case 8:
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.face8);
					break;
				default:
					break;
				}
			}
			break;
			
		// This source reads dy.poi rather than dy.stay.poi for both the map and the name, and
		// shows the distance with an m suffix.
		case 6://近达
			holder.nearDes.setVisibility(View.VISIBLE);
			holder.nearDistance.setVisibility(View.VISIBLE);
			holder.kaojinShadow.setVisibility(View.VISIBLE);
			holder.warningIcon.setScaleType(ScaleType.CENTER);
			holder.warningIcon.setImageResource(R.drawable.map_default);
			String staticMapUrl1 = AppHelper.buildStaticMapUrl(Double.toString(dy.poi.lng),
					Double.toString(dy.poi.lat), "14", "1120", "436");
			if (!TextUtils.isEmpty(staticMapUrl1)) {
				ImageLoader.getInstance().displayImage(staticMapUrl1, holder.warningIcon);
			}
			
			holder.nearDistance.setText(new StringBuilder().append(dy.distance).append("m").toString());
			holder.routeAdressFrame.setVisibility(View.VISIBLE);
			holder.warningFrame.setVisibility(View.VISIBLE);
			holder.routeAddress.setText(dy.poi.name);
			
			if (FriendshipManager.getInstance().getCurrentFriend()!=null && FriendshipManager.getInstance().getCurrentFriend().uid.equals(dy.from_user.uid) && dy.favour_count == 0) {
				if(dy.favour_count >0){
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.face0_hl);
				}else{
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.letter_gray);
				}
			} else {
				//根据点赞情况设置背景资源
				switch (dy.is_favour) {
				case 0:
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.letter_gray);	
					break;
				case 1:
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.face1);
					break;
				case 2:
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.face2);
					break;
				case 3:
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.face3);
					break;
				case 4:
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.face4);
					break;
				case 5:
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.face5);
					break;
				case 6:
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.face6);
					break;
				case 7:
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.face7);
					break;
				case 8:
					holder.LetterDiaryCommentIcon.setImageResource(R.drawable.face8);
					break;
				default:
					break;
				}
			}
		break;
		// Card items hide the share button and its divider. Card 3 turns them back on with a
		// different icon, and onClick sends that button to AddCardFriendsActivity instead of the
		// share menu.
		case 7:
			holder.arrive.setVisibility(View.VISIBLE);
			holder.bottomDiv.setVisibility(View.GONE);
			holder.btnShare.setVisibility(View.GONE);
			holder.openCardFrame.setVisibility(View.VISIBLE);
			//ID 验证(是否为本人)
			if(dy.from_user.uid.equals(FriendshipManager.getInstance().getCurrentFriend().uid)){
				holder.warmmingBottom.setVisibility(View.GONE);
				holder.commonFrame.setPadding(0, 0, 0, AppHelper.dpToPx(activity, 10));
			}
			// cardID 1 to 4 set both the label and the card icon; other ids leave both unchanged.
			switch (dy.cardID) {
			case 1:
				holder.arrive.setText("开启了【雷达卡】");
				holder.uesdCardIcon.setImageResource(R.drawable.dynamic_card_leida);
				break;
			case 2:
				holder.arrive.setText("开启了【晴雨卡】");
				holder.uesdCardIcon.setImageResource(R.drawable.dynamic_card_qingyu);
				break;
			case 3:
				holder.arrive.setText("开启了【出没卡】");
				holder.bottomDiv.setVisibility(View.VISIBLE);
				holder.btnShare.setVisibility(View.VISIBLE);
				holder.shareIcon.setImageResource(R.drawable.dynamic_yao);
				holder.uesdCardIcon.setImageResource(R.drawable.dynamic_card_chumo);
				break;
			case 4:
				holder.arrive.setText("开启了【情缘卡】");
				holder.uesdCardIcon.setImageResource(R.drawable.dynamic_card_qingyuan);
				break;
			}
			break;

		case 8://trianglefrist
			holder.triangelFrame.setVisibility(View.VISIBLE);
			holder.commonFrame.setVisibility(View.GONE);
			// Gender is matched against two fixed strings. When neither matches, the backgrounds
			// keep their current images and sex stays null.
			boolean isBoy = "男".equals(dy.from_user.gender);
			boolean isGirl = "女".equals(dy.from_user.gender);
			if(isBoy){
				holder.triangelBg.setImageResource(R.drawable.triangel_blue);
				holder.triangelDes.setBackgroundResource(R.drawable.triangel_red_content_bg);
				holder.triangelRecommend.setImageResource(R.drawable.triangel_recommend_red);
			}
			if(isGirl){
				holder.triangelDes.setBackgroundResource(R.drawable.triangel_red_content_bg);
				holder.triangelBg.setImageResource(R.drawable.triangel_red);
				holder.triangelRecommend.setImageResource(R.drawable.triangel_recommend_blue);
			}
			String sex = null;
			if(isBoy){
				sex="帅哥";
			}
			if(isGirl){
				sex="美女";
			}
			String place = "";
			// place takes obj1's POI name if that POI exists, otherwise obj2's. obj1 and obj2
			// themselves must be non-null.
			if(dy.obj1.poi!=null){
				place = dy.obj1.poi.name;
			}else if(dy.obj2.poi!=null){
				place = dy.obj2.poi.name;
			}
			String place1 ="";
			String place2 ="";
			String des = "";
			// point_type holds two comma-separated integers, matched as an unordered pair, so
			// "1,2" and "2,1" give the same text. Fewer than two parts, or a non-numeric part,
			// throws from the array access or Integer.parseInt. A pair with no branch leaves des
			// empty.
			if(dy.point_type!=null)
				{
				String[] resultString = dy.point_type.split(",");
				if((Integer.parseInt(resultString[0])==1 && Integer.parseInt(resultString[1])==2) ||(Integer.parseInt(resultString[0])==2 && Integer.parseInt(resultString[1])==1)){
					des = "住在你家附近，你们上班的地方也很近，上下班路上可以结伴而行~";
				}else if((Integer.parseInt(resultString[0])==1 && Integer.parseInt(resultString[1])==4) ||(Integer.parseInt(resultString[0])==4 && Integer.parseInt(resultString[1])==1)){
					des = "住在你家附近，也经常去 "+place+"，以后约好一起去吧~";
				}else if((Integer.parseInt(resultString[0])==1 && Integer.parseInt(resultString[1])==6) ||(Integer.parseInt(resultString[0])==6 && Integer.parseInt(resultString[1])==1)){
					des = "住在你家附近，也经常去 "+place+"，以后约好一起去吧~";
				}else if((Integer.parseInt(resultString[0])==2 && Integer.parseInt(resultString[1])==4) ||(Integer.parseInt(resultString[0])==4 && Integer.parseInt(resultString[1])==2)){
					des = "在你公司附近上班，也经常去 "+place+"擦肩而过，这么奇妙的缘分不要错过了~";
				}else if((Integer.parseInt(resultString[0])==2 && Integer.parseInt(resultString[1])==6) ||(Integer.parseInt(resultString[0])==6 && Integer.parseInt(resultString[1])==2)){
					des = "在你公司附近上班，也经常去 "+place+"擦肩而过，打个招呼吧，别留遗憾~";
				}else if((Integer.parseInt(resultString[0])==3 && Integer.parseInt(resultString[1])==4) ||(Integer.parseInt(resultString[0])==4 && Integer.parseInt(resultString[1])==3)){
					String place3 ="";
					String place4 ="";
					
					// In mixed pairs, the name of the object whose type this branch lists first
					// comes first. With "4,3", resultString[0] is 4, so place3 takes obj2's name
					// and place4 takes obj1's. Both names stay empty unless both POIs exist.
					if(dy.obj1.poi!=null && dy.obj2.poi!=null){
						if(Integer.parseInt(resultString[0])==3){
							place3 = dy.obj1.poi.name;
							place4 = dy.obj2.poi.name;
						}else{
							place3 = dy.obj2.poi.name;
							place4 = dy.obj1.poi.name;
						}
					}
					des = "和你都在 "+place3 +"呆过一段时间，也经常去"+place4 +"，这么巧，聊聊吧~";
				}else if((Integer.parseInt(resultString[0])==3 && Integer.parseInt(resultString[1])==6)||(Integer.parseInt(resultString[0])==6 && Integer.parseInt(resultString[1])==3)){
					if(dy.obj1.poi!=null && dy.obj2.poi!=null){
						if(Integer.parseInt(resultString[0])==3){
							place1 = dy.obj1.poi.name;
							place2 = dy.obj2.poi.name;
						}else{
							place1 = dy.obj2.poi.name;
							place2 = dy.obj1.poi.name;
						}
					}
					des = "和你都去过 "+place1+"，你们又在"+place2 +"擦肩而过，珍惜来之不易的缘分吧~";
				}else if((Integer.parseInt(resultString[0])==4 && Integer.parseInt(resultString[1])==4) ){
					if(dy.obj1.poi!=null && dy.obj2.poi!=null){
							place1 = dy.obj1.poi.name;
							place2 = dy.obj2.poi.name;
					}
					des = "和你都经常去 "+place1+"、"+place2 +"，相遇可以很简单，把握机会吧~";
				}else if((Integer.parseInt(resultString[0])==4 && Integer.parseInt(resultString[1])==5)||(Integer.parseInt(resultString[0])==5 && Integer.parseInt(resultString[1])==4)){
					if(dy.obj1.poi!=null && dy.obj2.poi!=null){
						if(Integer.parseInt(resultString[0])==4){
							place1 = dy.obj1.poi.name;
							place2 = dy.obj2.poi.name;
						}else{
							place1 = dy.obj2.poi.name;
							place2 = dy.obj1.poi.name;
						}
					}
					des = "和你都经常去"+place1+"，也收藏了"+place2+"，想要找人同行可以约她哦~";
				}else if((Integer.parseInt(resultString[0])==4 && Integer.parseInt(resultString[1])==6)||(Integer.parseInt(resultString[0])==6 && Integer.parseInt(resultString[1])==4)){
					if(dy.obj1.poi!=null && dy.obj2.poi!=null){
						if(Integer.parseInt(resultString[0])==4){
							place1 = dy.obj1.poi.name;
							place2 = dy.obj2.poi.name;
						}else{
							place1 = dy.obj2.poi.name;
							place2 = dy.obj1.poi.name;
						}
					}
					des = "和你都经常去"+place1+"，你们又在"+place2 +"擦肩而过，茫茫人海相遇不易，交个朋友吧~";
				}else if((Integer.parseInt(resultString[0])==4 && Integer.parseInt(resultString[1])==7)||(Integer.parseInt(resultString[0])==7 && Integer.parseInt(resultString[1])==4)){
					if(dy.obj1.poi!=null && dy.obj2.poi!=null){
						if(Integer.parseInt(resultString[0])==4){
							place1 = dy.obj1.poi.name;
							place2 = dy.obj2.poi.name;
						}else{
							place1 = dy.obj2.poi.name;
							place2 = dy.obj1.poi.name;
						}
					}
					des = "和你都经常去"+place1+"，你们又在"+place2 +"邂逅了，缘来不易，且行且珍惜~";
				}else if((Integer.parseInt(resultString[0])==5 && Integer.parseInt(resultString[1])==6)||(Integer.parseInt(resultString[0])==6 && Integer.parseInt(resultString[1])==5)){
					if(dy.obj1.poi!=null && dy.obj2.poi!=null){
						if(Integer.parseInt(resultString[0])==5){
							place1 = dy.obj1.poi.name;
							place2 = dy.obj2.poi.name;
						}else{
							place1 = dy.obj2.poi.name;
							place2 = dy.obj1.poi.name;
						}
					}
					des = "和你都收藏了"+place1+"，你们又在"+place2 +"擦肩而过，鼓起勇气去认识她吧~";
				}else if((Integer.parseInt(resultString[0])==6 && Integer.parseInt(resultString[1])==6 )){
					if(dy.obj1.poi!=null && dy.obj2.poi!=null){
							place1 = dy.obj1.poi.name;
							place2 = dy.obj2.poi.name;
					}
					des = "和你分别在 "+place1 +"、"+place2+"擦肩而过，缘是天意，份是人为~";
				}else if((Integer.parseInt(resultString[0])==6 && Integer.parseInt(resultString[1])==7)||(Integer.parseInt(resultString[0])==7 && Integer.parseInt(resultString[1])==6)){
					if(dy.obj1.poi!=null && dy.obj2.poi!=null){
							if(Integer.parseInt(resultString[0])==6){
							place1 = dy.obj1.poi.name;
							place2 = dy.obj2.poi.name;
							}else{
								place1 = dy.obj2.poi.name;
								place2 = dy.obj1.poi.name;
							}
					}
					des = "和你在"+place1+"擦肩而过，在"+place2+"邂逅了，缘分不停留，要积极争取哦~";
				}
			}
			// The sex word is bolded by wrapping it in b tags and parsing the result as HTML; des
			// is parsed as HTML along with it.
			Spanned htmlSpanned = Html.fromHtml("<b>有位" + sex + "</b>" + des);
			holder.triangelDes.setText(htmlSpanned);
			break;
		
		}
		
	}

	/**
	 * 大头像、收藏、分享、地址、备注
	 */
	@Override
	protected void setListener(DynamicListHolader holder) {
		super.setListener(holder);
		holder.avatar.setOnClickListener(this);
		holder.btnCollect.setOnClickListener(this);
		holder.btnShare.setOnClickListener(this);
		holder.btnAdress.setOnClickListener(this);
		holder.btnLetterDiaryComment.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		if (v.getId() == ((DynamicListHolader) this.mHolder).btnShare.getId()) { // 分享按钮
			int pos = (Integer) v.getTag();
			Dynamic dy = dataList.get(pos);
			// 开卡动态，出没卡跳转到加好友页
			if(dy.source == 7){
				switch (dy.cardID) {
					case 3:
						Intent intent = new Intent(activity, AddCardFriendsActivity.class);
						intent.putExtra(AddCardFriendsActivity.EXTRA_CARD_ID, 3); 
						activity.startActivity(intent);
						break;
				}
			}else{
			showSharePopUp(v, pos);
			}
		}
		
		else if (v.getId() == ((DynamicListHolader) this.mHolder).avatar.getId()) { // 大头像按钮
			int pos = (Integer) v.getTag();
			Friendship fs = dataList.get(pos).from_user;
			Intent intent = new Intent(activity, ProfileActivity.class);
			intent.putExtra("friendship", fs);
			activity.startActivity(intent);
		}
		
		else if (v.getId() == ((DynamicListHolader) this.mHolder).btnCollect.getId()) { // 收藏按钮
			int pos = (Integer) v.getTag();
			final Dynamic dynamic = dataList.get(pos);
			// The collect icon lies inside the tapped button. The comment icon is found through
			// the button's parent, so both buttons must share that parent.
			final ImageView collectIcon = (ImageView) v.findViewById(R.id.iv_collect);
			final ImageView letterIcon = (ImageView) ((ViewGroup) v.getParent()).findViewById(R.id.iv_letter_diary_comment);
			// Only the signed-in owner can collect or uncollect. The fragment's refresh flag is
			// raised before the request is sent.
			if (MainActivity.loggedIn) {
				if (dynamic.from_user.uid.equals(FriendshipManager.getInstance().getCurrentFriend().uid)) {
					if (this.mFragment instanceof DynamicFeedFragment) {
						DynamicFeedFragment fragment = (DynamicFeedFragment) this.mFragment;
						fragment.sNeedRefresh = true;
					} else if (this.mFragment instanceof MyDynamicFragment) {
						MyDynamicFragment fragment = (MyDynamicFragment) this.mFragment;
						fragment.pendingRefresh = true;
					}
					if (!dynamic.stay.is_favorite) {
						FavoriteAddRequest request = new FavoriteAddRequest(activity.getApplicationContext(), new StringBuilder().append(dynamic.stay.poi.place_id).toString());
						HttpHelper.getWithDialog(activity, request.buildUrl(), new TypeToken<AddFavoriteResponsor>() {
						}, new FutureCallback<AddFavoriteResponsor>() {

							@Override
							public void onCompleted(Exception e, AddFavoriteResponsor result) {
								// Success and code 12 both mark the stay as favorite and highlight
								// the icon; any other response leaves both unchanged. The loading
								// dialog is dismissed in every case.
								if (result != null && result.result) {
									MyApplication.active = true;
									Toast.makeText(activity, "收藏成功", Toast.LENGTH_SHORT).show();
									MyProfileFragment profile = ((MainActivity) MyApplication.fragmentActivity).profileFragment;
									if (profile != null) {
										Zfavorite favorite = result.favorite;
									}
									dynamic.stay.is_favorite = true;
									collectIcon.setImageResource(R.drawable.collect_dynamic_hl);
								} else if (result != null && result.code == 12) {
									MyProfileFragment profile = ((MainActivity) MyApplication.fragmentActivity).profileFragment;
									if (profile != null) {
										Zfavorite favorite = result.favorite;
									}
									dynamic.stay.is_favorite = true;
									collectIcon.setImageResource(R.drawable.collect_dynamic_hl);
								}
								activity.mLoadingDialog.dismiss();
							}
						}, activity.mLoadingDialog);

					} else {
						// Uncollecting asks for confirmation first; the dialog text warns that the
						// memo is removed together with the favorite.
						DialogHelper.showConfirmDialog(activity, new OnClickListener() {

							@Override
							public void onClick(View view) {
								DialogHelper.dismissDialog();
								FavoriteCancelRequest request = new FavoriteCancelRequest(activity, new StringBuilder().append(dynamic.stay.poi.place_id).toString());
								HttpHelper.getWithDialog(activity, request.buildUrl(), new TypeToken<AosResponsor>() {
								}, new FutureCallback<AosResponsor>() {

									@Override
									public void onCompleted(Exception e, AosResponsor result) {
										// On success the memo is cleared locally and the diary
										// icon turns grey. Code 15 only clears the favorite flag
										// and the collect icon.
										if (result != null && result.result) {
											MyApplication.active = true;
											Toast.makeText(activity, "取消成功", Toast.LENGTH_SHORT).show();
											MyProfileFragment profile = ((MainActivity) MyApplication.fragmentActivity).profileFragment;
											dynamic.stay.is_favorite = false;
											dynamic.stay.favorite_memo = "";
											letterIcon.setImageResource(R.drawable.diary_gray);
											collectIcon.setImageResource(R.drawable.collect_dynamic);
										} else if (result != null && result.code == 15) {
											MyProfileFragment profile = ((MainActivity) MyApplication.fragmentActivity).profileFragment;
											dynamic.stay.is_favorite = false;
											collectIcon.setImageResource(R.drawable.collect_dynamic);
										}
										activity.mLoadingDialog.dismiss();
									}
								}, activity.mLoadingDialog);

							}
						}, "取消收藏后备注将同时删除");
					}

				}
			}
		} else if (v.getId() == ((DynamicListHolader) this.mHolder).btnAdress.getId()) { // 地址按钮
				if (this.mFragment instanceof DynamicFeedFragment) {
					DynamicFeedFragment fragment = (DynamicFeedFragment) this.mFragment;
					fragment.sNeedRefresh = true;
				} else if (this.mFragment instanceof MyDynamicFragment) {
					MyDynamicFragment fragment = (MyDynamicFragment) this.mFragment;
					fragment.pendingRefresh = true;
				}
			// Location correction is offered only to the signed-in owner. The dialog gets the
			// item, the origin type and the row position in its arguments, and is added without a
			// container.
			int pos = (Integer) v.getTag();
			Dynamic dynamic = dataList.get(pos);
			if (MainActivity.loggedIn) {
				if (dynamic.from_user.uid.equals(FriendshipManager.getInstance().getCurrentFriend().uid)) {

					DynamicPoiCorrectDialog cand = new DynamicPoiCorrectDialog();
					Bundle bd = new Bundle();
					bd.putParcelable("bundle_key_dynamic", dynamic);
					bd.putString("from_type", type);
					bd.putInt("TAG_MODIFY_POSITION", pos);
					cand.setArguments(bd);
					activity.getSupportFragmentManager().beginTransaction().add(cand, "CandinatesDynamicFragment")
							.commit();
				}
			}
		} else if (v.getId() == ((DynamicListHolader) this.mHolder).btnLetterDiaryComment.getId()) { // 表情按钮
			if (this.mFragment instanceof DynamicFeedFragment) {
				DynamicFeedFragment fragment = (DynamicFeedFragment) this.mFragment;
				fragment.sNeedRefresh = true;
			} else if (this.mFragment instanceof MyDynamicFragment) {
				MyDynamicFragment fragment = (MyDynamicFragment) this.mFragment;
				fragment.pendingRefresh = true;
			}
			int pos = (Integer) v.getTag();
			Dynamic dynamic = dataList.get(pos);
			// When the owner taps (card items excepted), PublicDiscussActivity opens with the
			// stay's place and memo. Other users' taps open the face picker; praise and currentPos
			// are set before showPopUp because the later face clicks read them.
			if (dynamic.source != 2) { // 晒心情不响应
				// loggedIn is tested first; getCurrentFriend() must be non-null whenever it is
				// true.
				if (MainActivity.loggedIn && FriendshipManager.getInstance().getCurrentFriend().uid.equals(dynamic.from_user.uid)) {// 自己
					if (dynamic.source != 7) {
						Intent intent = new Intent(activity, PublicDiscussActivity.class);
						intent.putExtra("bundle_key_post_type", 0);
						intent.putExtra("TAG_MODIFY_POSITION", pos);
						intent.putExtra("from_type", type);
						intent.putExtra("bundle_key_placeId", dynamic.stay.poi.place_id);
						intent.putExtra("bundle_key_place_name", dynamic.stay.poi.name + "");
						intent.putExtra("bundle_key_placeId_address", dynamic.stay.poi.address + "");
						intent.putExtra("bundle_key_beizhu", dynamic.stay.favorite_memo);
						activity.startActivity(intent);
					}
				} else {
					praise = (ImageView) v.findViewById(R.id.iv_letter_diary_comment);
					currentPos = pos;
					showPopUp(v, pos);
				}
			}
		} else if (v.getId() == R.id.face11) {
			clickPraise(R.drawable.face1, 1);
		} else if (v.getId() == R.id.face12) {
			clickPraise(R.drawable.face2, 2);
		} else if (v.getId() == R.id.face13) {
			clickPraise(R.drawable.face3, 3);
		} else if (v.getId() == R.id.face14) {
			clickPraise(R.drawable.face4, 4);
		} else if (v.getId() == R.id.face21) {
			clickPraise(R.drawable.face5, 5);
		} else if (v.getId() == R.id.face22) {
			clickPraise(R.drawable.face6, 6);
		} else if (v.getId() == R.id.face23) {
			clickPraise(R.drawable.face7, 7);
		} else if (v.getId() == R.id.face24) {
			clickPraise(R.drawable.face8, 8);
		}
	}
	/**
	 * Row index of the most recently opened face picker, read by clickPraise.
	 */
	private int currentPos;
	/**
	 * The event id is the string "100019" with the type appended, so type 3 gives "1000193". The
	 * icon changes at once, and sendLetter reverts it if the letter fails.
	 */
	private void clickPraise(int res, int favoriteType) {
		MobclickAgent.onEvent(activity, "100019" + favoriteType);
		int pos = currentPos;
		Dynamic dynamic = dataList.get(pos);
		praise.setImageResource(res);
		sendLetter(dynamic, favoriteType);
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
	}

	/**
	 * Clears the face reaction locally first, then sends the cancel request. If the response is
	 * missing or unsuccessful, oldFavourTpye and its icon are restored. In this restore map, 1 to
	 * 4 give face1 to face4 and 21 to 24 give face5 to face8; other values keep the grey icon.
	 */
	private void cancelCFavrite(final ImageView praise, final Dynamic dynamic, final int oldFavourTpye) {
		praise.setImageResource(R.drawable.letter_gray);
		dynamic.is_favour = 0;
		
		FeedCancelFavourRequest request = new FeedCancelFavourRequest(activity, dynamic.feed_id);
		HttpHelper.get(activity, request.buildUrl(), new TypeToken<AosResponsor>() {
		}, new FutureCallback<AosResponsor>() {

			@Override
			public void onCompleted(Exception e, AosResponsor result) {
				if (result == null || !result.result) {
					dynamic.is_favour = oldFavourTpye;
					dynamic.favour_count ++;
					switch (oldFavourTpye) {
					case 0:
						praise.setImageResource(R.drawable.letter_gray);
						break;
					case 1:
						praise.setImageResource(R.drawable.face1);
						break;
					case 2:
						praise.setImageResource(R.drawable.face2);
						break;
					case 3:
						praise.setImageResource(R.drawable.face3);
						break;
					case 4:
						praise.setImageResource(R.drawable.face4);
						break;
					case 21:
						praise.setImageResource(R.drawable.face5);
						break;
					case 22:
						praise.setImageResource(R.drawable.face6);
						break;
					case 23:
						praise.setImageResource(R.drawable.face7);
						break;
					case 24:
						praise.setImageResource(R.drawable.face8);
						break;
					}
				}
			}

		});
	}

	/**
	 * Sets the reaction type and increments favour_count before the request. A missing or
	 * unsuccessful response resets is_favour to 0 and greys the icon currently held by the praise
	 * field.
	 */
	private void postFavrite(final Dynamic dynamic, int type) {
		dynamic.is_favour = type;
		dynamic.favour_count ++;
		FeedFavourRequest request = new FeedFavourRequest(activity, dynamic.feed_id, type);
		HttpHelper.get(activity, request.buildUrl(), new TypeToken<FeedFavoriteResponsor>() {
		}, new FutureCallback<FeedFavoriteResponsor>() {

			@Override
			public void onCompleted(Exception e, final FeedFavoriteResponsor result) {
				if (result == null || !result.result) {
					praise.setImageResource(R.drawable.letter_gray);
					dynamic.is_favour = 0;
				}
			}

		});
	}
	
	/**
	 * 表扬心情
	 * @param iconImage
	 * @param dynamic
	 */
	public void postFavorite(final ImageView iconImage, final Dynamic dynamic) {
		iconImage.setImageResource(R.drawable.praise_hl);
			BbsFavourRequest favourRequest = new BbsFavourRequest(activity, dynamic.bbs.bbs_id);
			HttpHelper.get(activity, favourRequest.buildUrl(), new TypeToken<FavoritePublishResponsor>() {
			}, new FutureCallback<FavoritePublishResponsor>() {

				@Override
				public void onCompleted(Exception e, FavoritePublishResponsor result) {
					if (result != null && result.result) {
						iconImage.setImageResource(R.drawable.praise_hl);
						dynamic.is_favour = 1;
					} else {
						iconImage.setImageResource(R.drawable.praise_gray);
						dynamic.is_favour = 0;
					}
				}

			});
	}

	/**
	 * 取消赞
	 * @param iconImage
	 * @param dynamic
	 */
	public void cancelFavorite(final ImageView iconImage, final Dynamic dynamic) {
			iconImage.setImageResource(R.drawable.praise_gray);
			BbsCancelFavourRequest favourRequest = new BbsCancelFavourRequest(activity, dynamic.bbs.bbs_id);
			HttpHelper.get(activity, favourRequest.buildUrl(), new TypeToken<FavoritePublishResponsor>() {
			}, new FutureCallback<FavoritePublishResponsor>() {

				@Override
				public void onCompleted(Exception e, FavoritePublishResponsor result) {
					if (result != null && result.result) {
						iconImage.setImageResource(R.drawable.praise_gray);
						dynamic.is_favour = 0;
						Toast.makeText(activity.getApplicationContext(), "取消赞成功!", Toast.LENGTH_SHORT).show();
					} else {
						dynamic.is_favour = 1;
						iconImage.setImageResource(R.drawable.praise_hl);
					}
				}

			});
		
	}
	
	/**
	 * 以表情信件回应动态
	 * @param dynamic
	 * @param type
	 */
	private void sendLetter(final Dynamic dynamic, int type) {

		// 回应的表情
		dynamic.is_favour = type;
		// 信件内容
		String beizhu = "";
			// Types 1 to 8 map to bracketed text tags; any other value sends an empty body.
			switch (type) {
			case 1:
				beizhu = "[坏笑]";
				break;
			case 2:
				beizhu = "[开心]";
				break;
			case 3:
				beizhu = "[有趣]";
				break;
			case 4:
				beizhu = "[羡慕]";
				break;
			case 5:
				beizhu = "[赞]";
				break;
			case 6:
				beizhu = "[尴尬]";
				break;
			case 7:
				beizhu = "[惊讶]";
				break;
			case 8:
				beizhu = "[难过]";
				break;

			}	
			
		// The letter goes to the item's author together with the feed id. is_favour is already
		// set, so a rebind shows the chosen face while the post is pending. A missing or
		// unsuccessful response resets the praise field's current icon and sets is_favour to 0.
		LetterSendRequest req = new LetterSendRequest(activity, dynamic.from_user.uid, beizhu, dynamic.feed_id);
		HttpHelper.postForm(activity, req.buildUrl(), req.params, new TypeToken<LetterInfoResponsor>() {
		}, new FutureCallback<LetterInfoResponsor>() {

			@Override
			public void onCompleted(Exception e, LetterInfoResponsor result) {
				if (result == null || !result.result) {
					praise.setImageResource(R.drawable.letter_gray);
					dynamic.is_favour = 0;
				}
			}

		}, null);
	}
	// 授权管理类
	class AuthListener implements WeiboAuthListener {
		/**
		 * Parses the token from the auth bundle and stores it in WeiboShareHelper. A valid session
		 * is saved, and 7000 ms later the view kept in shareView is sent with shareViewToChat. An
		 * invalid session shows a failure toast that includes the returned code when one is
		 * present.
		 */
		@Override
		public void onComplete(Bundle values) {
			WeiboShareHelper.setAccessToken(Oauth2AccessToken.parseAccessToken(values));

			// 保存token信息
			if (WeiboShareHelper.getAccessToken().isSessionValid()) {
				WeiboTokenStore.saveToken(activity, WeiboShareHelper.getAccessToken());
				Toast.makeText(activity, "授权成功", Toast.LENGTH_SHORT).show();
				
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						activity.mLoadingDialog.show();
						ShareHelper.shareViewToChat(shareView, activity);
					}
				}, 7000);
			} else {
				String code = values.getString("code");
				String message = "授权失败";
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
}
