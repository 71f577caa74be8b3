/*
 * Shows the current user's feed of cards in a pull-to-refresh list and reloads or pages it from
 * the server through FeedCardListRequest. Each response goes to FriendMatchTask on a new thread,
 * which copies contact names and remarks from the cached friends list onto card authors. The task
 * then posts the page to dataHandler, whose showFeed merges it into dynamics and redraws the
 * adapter. The list headers switch between the check-in header and the service notice header,
 * following MainActivity.serviceEnabled. Tapping a row opens a detail fragment or activity chosen
 * by the card's source, and friendship changes arrive through FriendshipListenerHub between
 * onAttach and onDetach.
 */
package com.autonavi.love;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.autonavi.love.adapter.DynamicAdpter;
import com.autonavi.love.util.ContactSync;
import com.autonavi.love.data.Dynamic;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.dialog.DynamicSettingDialog;
import com.autonavi.love.dialog.GuideDialog;
import com.autonavi.love.holder.DynamicListHolader;
import com.autonavi.love.listener.FriendshipListener;
import com.autonavi.love.helper.FriendshipListenerHub;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.helper.GuidePrefs;
import com.autonavi.love.helper.NoticeDispatcher;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.server.aos.request.FeedCardListRequest;
import com.autonavi.server.aos.responsor.DynamicResponsor;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PinnedSectionListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.async.future.FutureCallback;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MyDynamicFragment extends Fragment implements OnClickListener,
		OnItemClickListener,
		OnCheckedChangeListener,
		FriendshipListener,
		NoticeDispatcher.NoticeCountListener,
		OnLastItemVisibleListener,
		OnRefreshListener<PinnedSectionListView> {

	/**
	 * Static, so every instance shares it; its only use is posting the delayed first-login guide
	 * reveal.
	 */
	private static Handler guideHandler = new Handler();

	/**
	 * Set to true by refreshAllTabs; this class never reads it back.
	 */
	public static boolean pendingRefresh = false;

	/**
	 * FriendMatchTask reads this list to label card authors. It stays null when neither
	 * ContactSync nor the prefs cache has a list, and matching is then skipped.
	 */
	public List<Friendship> friends;
	private PinnedSectionListView listView;
	private PullToRefreshListView pullListView;
	private boolean isFirstLaunch;

	private TextView checkInTV, msg1_txt, msg2_txt;

	private TextView titleTV;
	
	private View my_route_indicate, dynamic_indicate;

	private MainActivity mainActivity;
	private View rootView;
	public View checkInHeader, ixnoriaHeader;

	public ArrayList<Dynamic> dynamics;
	public DynamicAdpter adapter;

	private RelativeLayout rlLoading, first_login;
	private ImageView iv_loading_icon;

	public FrameLayout myRouteFrame;

	/**
	 * Notice totals captured from MainActivity in onActivityCreated.
	 */
	private int top, toppadding;
	/**
	 * Size of the last full reload or older page. onLastItemVisible pages further only when this
	 * is at least 30, so a page of 30 asks for more and a page of 7 ends paging.
	 */
	private int lastLoadCount;

	private boolean isRequesting = false;
	/**
	 * Message 1 carries a matched page from FriendMatchTask under the keys feedList, direction and
	 * time, and handing it over here keeps list changes off the match thread. Message 2 only
	 * redraws the adapter.
	 */
	private Handler dataHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Bundle data = msg.getData();
				// The Serializable is the ArrayList that FriendMatchTask put into the bundle.
				List<Dynamic> feedList = (List<Dynamic>) data
						.getSerializable("feedList");
				int direction = data.getInt("direction");
				long time = data.getLong("time");
				showFeed(time, direction, feedList);
				break;
			case 2:
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	};

	public Boolean is_guide_show = true;
	/**
	 * Checked and cleared by refreshIfNeeded, which onResume calls.
	 */
	public Boolean needsRefresh = false;
	public Boolean isRefishHead = false;
	public static MyDynamicFragment newInstance() {
		return new MyDynamicFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity, or this cast throws ClassCastException.
		mainActivity = (MainActivity) activity;
		// Paired with removal in onDetach, so onFriendshipChanged fires only while the fragment is
		// attached.
		FriendshipListenerHub.getInstance().addListener(this);
	}

	@Override
	public void onDetach() {
		FriendshipListenerHub.getInstance().removeListener(this);
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defaults to true, so the first run shows GuideDialog once in onActivityCreated, which
		// then stores false.
		isFirstLaunch = mainActivity.prefs.getBoolean("DynamicFirst", true);
		if (mainActivity == null) {
			mainActivity = (MainActivity) MyApplication.fragmentActivity;
		}

		// Falls back to a JSON cache in prefs keyed by "friends_cache" plus the current friend's
		// phone number. An empty cache leaves friends null.
		friends = ContactSync.getInstance().getFriends();

		if (friends == null
				&& FriendshipManager.getInstance().getCurrentFriend() != null) {
			String myCacheFriends = mainActivity.prefs.getString("friends_cache"
					+ FriendshipManager.getInstance().getCurrentFriend().phone_number, "");
			if (!TextUtils.isEmpty(myCacheFriends)) {
				// The anonymous TypeToken subclass keeps the generic type, so Gson builds
				// Friendship objects for the list.
				friends = new Gson().fromJson(myCacheFriends,
						new TypeToken<List<Friendship>>() {
						}.getType());
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_dynamic, null);
		// The shared layout's title pieces are hidden, and the radio title group is shown in their
		// place.
		rootView.findViewById(R.id.title_content).setVisibility(View.GONE);
		rootView.findViewById(R.id.iv_down_icon).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.ll_title).setVisibility(View.GONE);

		rootView.findViewById(R.id.rg_new_title_indicate).setVisibility(View.VISIBLE);

		rlLoading = (RelativeLayout) rootView.findViewById(R.id.rl_bg);

		checkInTV = (TextView) rootView.findViewById(R.id.tv_btn_qiandao);
		checkInTV.setOnClickListener(this);
		my_route_indicate = rootView.findViewById(R.id.my_route_indicate);
		dynamic_indicate = rootView.findViewById(R.id.dynamic_indicate);
		pullListView = (PullToRefreshListView) rootView
				.findViewById(R.id.listview);
		rootView.findViewById(R.id.title_bottom_div).setVisibility(View.GONE);
		((RelativeLayout) rootView.findViewById(R.id.title_bg))
				.setBackgroundColor(getResources().getColor(
						R.color.title_bg_green));
		rootView.findViewById(R.id.btn_left).setVisibility(View.GONE);
		ImageView leftBtn = (ImageView) rootView.findViewById(R.id.iv_btn_left);
		leftBtn.setImageResource(R.drawable.dynamic_menu);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(this);

		msg1_txt = (TextView) rootView.findViewById(R.id.title_left_message);
		msg1_txt.setOnClickListener(this);

		msg2_txt = (TextView) rootView.findViewById(R.id.title_right_message);
		msg2_txt.setOnClickListener(this);
		ImageView rightBtn = (ImageView) rootView.findViewById(R.id.iv_right);
		rightBtn.setImageResource(R.drawable.dynamic_title_card);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(this);

		pullListView.setOnItemClickListener(this);
		pullListView.setOnRefreshListener(this);
		pullListView.setOnLastItemVisibleListener(this);
		myRouteFrame = (FrameLayout) rootView
				.findViewById(R.id.fl_main_my_route);

		// Created only when missing, so a re-created view keeps the loaded cards and wraps them in
		// a new adapter.
		if (dynamics == null) {
			dynamics = new ArrayList<Dynamic>();
		}
		// The adapter holds this same dynamics list, so any change to it shows after
		// notifyDataSetChanged.
		adapter = new DynamicAdpter(this, mainActivity, dynamics,
				R.layout.new_dynamic_item, DynamicListHolader.class, "2");
		pullListView.setAdapter(adapter);

		// Inflated but not added here. refreshHeaders adds it on pull to refresh when the service
		// is enabled.
		checkInHeader = mainActivity.getLayoutInflater()
				.inflate(R.layout.qiandao_top_bg, null);
		// Header add and remove and getHeaderViewsCount all go through this inner list view, not
		// the pull wrapper.
		listView = (PinnedSectionListView) pullListView.getRefreshableView();

		checkInHeader.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				MobclickAgent.onEvent(mainActivity, "100028");
				CheckInFragment dialog = new CheckInFragment();
				// Added with no container, under the same tag as the tv_btn_qiandao click.
				mainActivity.getSupportFragmentManager().beginTransaction()
						.add(dialog, "MyCheckKInFragment").commit();
			}
		});

		ixnoriaHeader = mainActivity.getLayoutInflater().inflate(
				R.layout.ixnoria_top_bg, null);
		ixnoriaHeader.findViewById(R.id.rl_ixnoria_notice).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View view) {
						refreshAllTabs();
					}
				});
		// Called with isNeedCheckIn false, so when the service is enabled neither header shows
		// until the first pull to refresh.
		updateHeader();

		// Must run after rootView is inflated, because the guide looks up its views there.
		showFirstLoginGuide();
		return rootView;
	}

	public void updateHeader() {
		refreshHeaders(false);
	}

	/**
	 * Runs when the notice in ixnoriaHeader is tapped. It turns the service flag on, reschedules
	 * the state task, updates both feed fragments' headers and the menu switch, then reloads from
	 * the top.
	 */
	private void refreshAllTabs() {
		
		// serviceEnabled must be set before updateHeader runs, or refreshHeaders would keep
		// showing ixnoriaHeader.
		MainActivity.serviceEnabled = true;
		
		//先取消，再延时3s请求
		mainActivity.uiHandler.removeCallbacks(mainActivity.ixnoriaStateTask);
		// Repeated taps therefore leave one pending run, 3000 ms after the last tap.
		mainActivity.uiHandler.postDelayed(mainActivity.ixnoriaStateTask,3000);
		
		DynamicFeedFragment dynamicFeedFragment = (DynamicFeedFragment) mainActivity
				.getSupportFragmentManager().findFragmentByTag(
						"NewDynamicFragment");
		if(dynamicFeedFragment!=null){
			dynamicFeedFragment.updateHeaderPadding();
		}
		
		// The tag lookup can return this same fragment, whose updateHeader now drops ixnoriaHeader
		// because the flag is on.
		MyDynamicFragment myDynamicFragment = (MyDynamicFragment) mainActivity
				.getSupportFragmentManager().findFragmentByTag("MyDynamicFragment");
		if(myDynamicFragment!=null){
			myDynamicFragment.updateHeader();
		}
		
		LeftMenuFragment leftMenu = (LeftMenuFragment) mainActivity
				.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		if (leftMenu != null) {
			leftMenu.syncServiceSwitch();
		}
		
		pendingRefresh = true;
		// Timestamp 0 with direction 0 is a full reload that clears dynamics in showFeed. A null
		// view means no pull spinner is involved.
		loadFeed(0, 0, null);
	}

	/**
	 * Each header is removed before it is added, so repeated calls never stack duplicates. When
	 * the service is off, only ixnoriaHeader is shown. When it is on, ixnoriaHeader is dropped, and
	 * checkInHeader comes back only when isNeedCheckIn is true, as it is on pull to refresh.
	 */
	public void refreshHeaders(boolean isNeedCheckIn) {
		// Does nothing before onCreateView has inflated the headers.
		if(ixnoriaHeader!=null){
			if (!MainActivity.serviceEnabled) {
	
				if (checkInHeader != null) {
					listView.removeHeaderView(checkInHeader);
				}
				listView.removeHeaderView(ixnoriaHeader);
				// The false flag makes the header unselectable. Header rows still count in list
				// positions, which is why onItemClick subtracts getHeaderViewsCount.
				listView.addHeaderView(ixnoriaHeader, null, false);
				ixnoriaHeader.setVisibility(View.VISIBLE);
	
			} else {
				if(ixnoriaHeader!=null){
					listView.removeHeaderView(ixnoriaHeader);
				}
				if(isNeedCheckIn){
					listView.removeHeaderView(checkInHeader);
					listView.addHeaderView(checkInHeader, null, false);
				}
			}
		}
		
	}

	public void refreshIfNeeded() {
		if (needsRefresh) {
			loadFeed(0, 0, null);
			needsRefresh = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshIfNeeded();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getView() is already set here because onCreateView returned rootView.
		showLoading();
		if (mainActivity != null) {
			top = (mainActivity.interactionNoticeTotal + mainActivity.contactNoticeTotal);
			toppadding = mainActivity.inviteNoticeTotal;
			initOffsets();
		}

		if (isFirstLaunch) {
			GuideDialog dialog = new GuideDialog(mainActivity, 1);
			dialog.show();
			// Written right away, so the guide dialog shows only on the first launch.
			mainActivity.prefs.edit().putBoolean("DynamicFirst", false).commit();
		}
		loadFeed(0L, 0, null);
	}

	/**
	 * Timestamp 0 with direction 0 reloads everything, and direction 1 with the last card's
	 * create_time fetches older cards. view is the pull widget whose spinner must stop, and it is
	 * null for loads started in code. With no network or the service off, it stops the spinner,
	 * closes dialogs and returns without a request.
	 */
	public void loadFeed(final long timestamp, final int direction,
			final PullToRefreshBase<PinnedSectionListView> view) {

		// The loading screen appears only for a first load started in code into an empty list, so
		// a pull refresh keeps the current cards visible.
		if (direction == 0 && view == null && dynamics.size() == 0) {
			showLoading();
		}

		if (HttpHelper.isNetworkAvailable(mainActivity, true)) {
			if (!MainActivity.serviceEnabled) {
				if (view != null) {
					// Posted to the view's queue, so onRefreshComplete runs after the current
					// callback returns.
					view.post(new Runnable() {

						@Override
						public void run() {
							view.onRefreshComplete();
						}
					});
				}
				if (mainActivity.mLoadingDialog.isShowing())
					mainActivity.mLoadingDialog.dismiss();
				hideLoading();
				return;
			}
		} else {
			if (view != null) {
				view.post(new Runnable() {

					@Override
					public void run() {
						view.onRefreshComplete();
					}
				});
			}
			if (mainActivity.mLoadingDialog.isShowing())
				mainActivity.mLoadingDialog.dismiss();
			hideLoading();
			return;
		}

		if (mainActivity == null) {
			mainActivity = (MainActivity) MyApplication.fragmentActivity;
		}

		FeedCardListRequest request = new FeedCardListRequest(mainActivity,
				timestamp, direction, mainActivity.ixnoriaService.getEngineInfo());
		request.setCardId("0");
		// The response is parsed into DynamicResponsor through the TypeToken and reaches
		// handleResponse.
		HttpHelper.getWithDialog(mainActivity, request.buildUrl(),
				new TypeToken<DynamicResponsor>() {
				}, new FutureCallback() {

					@Override
					public void onCompleted(Exception exception,
							Object result) {
						handleResponse(exception, (DynamicResponsor) result);
					}

					public void handleResponse(Exception exception,
							DynamicResponsor responsor) {
						if (mainActivity.mLoadingDialog.isShowing())
							mainActivity.mLoadingDialog.dismiss();
						// On an error or a false result nothing is merged, so the list and any
						// loading screen stay as they were. The pull spinner still stops below.
						if (responsor != null && responsor.result) {
							ArrayList<Dynamic> feedList = responsor.feed_list;
							// Matching runs off the callback, and the page comes back through
							// dataHandler message 1.
							matchFriendsAsync(timestamp, direction, feedList);
						}

						if (view != null) {
							// The current time, with date and time abbreviated, becomes the
							// last-updated label in the pull header.
							String label = DateUtils.formatDateTime(
									MyApplication.getInstance(),
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
							view.getLoadingLayoutProxy().setLastUpdatedLabel(
									label);
							view.onRefreshComplete();
							pullListView.onRefreshComplete();
						}
					}

				}, null);
	}

	private void matchFriendsAsync(long timestamp, int direction,
			ArrayList<Dynamic> feedList) {
		new Thread(new FriendMatchTask(timestamp, direction, feedList)).start();
	}

	/**
	 * Nested loop over cards and friends: 30 cards and 200 friends make 6000 uid comparisons. If
	 * several friends share a uid, the last one wins. The Dynamic objects are changed before they
	 * join dynamics.
	 */
	class FriendMatchTask implements Runnable {

		@Override
		public void run() {
			// With no friends list the page is still sent on, just without names.
			if (friends != null && feeds != null)
				for (int i = 0; i < feeds.size(); i++) {
					for (int j = 0; j < friends.size(); j++) {
						// Every card is expected to have a from_user with a non-null uid.
						if (feeds.get(i).from_user.uid
								.equals(friends.get(j).uid)) {
							feeds.get(i).from_user.contactName = friends.get(j).contactName;
							feeds.get(i).from_user.remark = friends.get(j).remark;
						}
					}
				}

			// The message is taken from the shared pool and delivered on dataHandler's thread, not
			// on this worker.
			Message msg = dataHandler.obtainMessage();
			msg.what = 1;
			Bundle data = new Bundle();
			data.putInt("direction", direction);
			data.putLong("time", timestamp);
			data.putSerializable("feedList", feeds);
			msg.setData(data);
			dataHandler.sendMessage(msg);
		}

		private ArrayList<Dynamic> feeds;
		private long timestamp;
		private int direction;

		public FriendMatchTask(long timestamp, int direction,
				ArrayList<Dynamic> feeds) {
			this.feeds = feeds;
			this.timestamp = timestamp;
			this.direction = direction;
		}

	}

	/**
	 * A full reload (0, 0) clears the list, records the page size and fills the list with the
	 * page. Direction 0 with a nonzero timestamp puts newer cards in front without clearing and
	 * keeps lastLoadCount. Direction 1 appends an older page and records its size.
	 */
	private void showFeed(long timestamp, int direction, List<Dynamic> feedList) {

		if (direction == 0) {
			if (timestamp == 0L) {
				if (dynamics == null) {
					dynamics = new ArrayList<Dynamic>();
				}
				dynamics.clear();
				lastLoadCount = feedList.size();
			}
			dynamics.addAll(0, feedList);

		} else {
			lastLoadCount = feedList.size();
			dynamics.addAll(feedList);
		}
		// Otherwise the existing adapter, which wraps the same list, redraws.
		if (adapter == null) {
			adapter = new DynamicAdpter(this, mainActivity, dynamics,
					R.layout.new_dynamic_item, DynamicListHolader.class, "2");
		} else {
			adapter.notifyDataSetChanged();
		}

		// An empty list after the merge brings back the loading animation instead of a blank list.
		if (dynamics.size() == 0) {
			showLoading();
		} else {
			hideLoading();
		}
	}

	// 第一次登录引导
	public void showFirstLoginGuide() {

		// The flag is stored at once, so the guide shows only once even if it is closed early.
		if (!GuidePrefs.isFirstStayShown(mainActivity)) {
			GuidePrefs.setFirstStayShown(mainActivity);
			if (first_login == null) {
				first_login = (RelativeLayout) rootView
						.findViewById(R.id.first_login);
			}
			first_login.setVisibility(View.VISIBLE);
			final ImageView firstLoginTop = (ImageView) rootView
					.findViewById(R.id.first_login_guide);
			final ImageView firstLoginBottom = (ImageView) rootView
					.findViewById(R.id.first_login_guide_light);

			// The top image fades in from 0 to 1 over 1000 ms. The bottom fade takes 500 ms and
			// starts the top fade when it ends.
			final AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
			alphaAnimation.setDuration(1000);
			alphaAnimation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					firstLoginTop.setVisibility(View.VISIBLE);
				}
			});
			final AlphaAnimation firstLoginBottomAnimation = new AlphaAnimation(
					0, 1);
			firstLoginBottomAnimation.setDuration(500);
			firstLoginBottomAnimation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					firstLoginBottom.setVisibility(View.VISIBLE);
					firstLoginTop.startAnimation(alphaAnimation);
				}
			});

			// 5.5秒后自动显示
			guideHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// The delayed reveal checks what taps have already shown and animates only the
					// image still hidden. If both are shown, it does nothing.
					if (firstLoginBottom.getVisibility() == View.VISIBLE) {
						if (firstLoginTop.getVisibility() != View.VISIBLE) {
							firstLoginTop.startAnimation(alphaAnimation);
						}
					} else {
						firstLoginBottom
								.startAnimation(firstLoginBottomAnimation);
					}
				}
			}, 5500);

			// 点击屏幕
			first_login.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {

					// The first tap shows the bottom image, the second shows the top, and the
					// third closes the overlay and shows the list.
					if (firstLoginBottom.getVisibility() != View.VISIBLE) {
						firstLoginBottomAnimation.cancel();
						firstLoginBottom.setVisibility(View.VISIBLE);

					} else if (firstLoginTop.getVisibility() != View.VISIBLE) {
						alphaAnimation.cancel(); // 停止播放刚才的动画,并将控件设置为显示
						firstLoginTop.setVisibility(View.VISIBLE);
					} else {

						first_login.setVisibility(View.GONE);
						firstLoginBottom.setVisibility(View.GONE);
						firstLoginTop.setVisibility(View.GONE);

						pullListView.setVisibility(View.VISIBLE);

						dynamics.size();

					}

				}
			});
		}
	}

	/**
	 * The icon is looked up lazily through getView(), so this must run after onCreateView. Setting
	 * the background each time restarts the frame animation.
	 */
	public void showLoading() {

		rlLoading.setVisibility(View.VISIBLE);
		if (iv_loading_icon == null)
			iv_loading_icon = (ImageView) getView().findViewById(
					R.id.iv_bg_icon);
		iv_loading_icon.setVisibility(View.VISIBLE);
		iv_loading_icon.setBackgroundResource(R.drawable.dynamic_bg_icon_anim);
		// The cast holds only while dynamic_bg_icon_anim is a frame animation drawable.
		final AnimationDrawable ad = (AnimationDrawable) iv_loading_icon
				.getBackground();
		ad.start();
	}

	/**
	 * Relies on showLoading having already set iv_loading_icon and its background.
	 */
	public void hideLoading() {

		AnimationDrawable ad = (AnimationDrawable) iv_loading_icon
				.getBackground();
		if (ad.isRunning()) {
			ad.stop();
		}
		iv_loading_icon.setVisibility(View.GONE);
		rlLoading.setVisibility(View.GONE);
	}

	@Override
	public void onLastItemVisible() {

		// 30 is treated as a full page. Older cards are requested with the last card's create_time
		// as the cursor and direction 1.
		if (lastLoadCount >= 30) {
			// The dialog is closed in the response callback or on the early returns in loadFeed.
			mainActivity.mLoadingDialog.show();
			loadFeed(dynamics.get(dynamics.size() - 1).create_time, 1, null);
		}

	}

	@Override
	public void onRefresh(
			final PullToRefreshBase<PinnedSectionListView> refreshView) {
		// Re-adds checkInHeader when the service is on, before the reload starts.
		refreshHeaders(true);
		loadFeed(0, 0, refreshView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position includes header rows: with one header, tapping position 3 opens dynamics
		// index 2.
		Dynamic detailDister = dynamics.get(position
				- listView.getHeaderViewsCount());
		// The card's source picks the screen: 3 opens foot detail, 4 and 5 weather, 6 nearby, 7
		// the card list activity, and 8 another detail fragment. Any other value does nothing.
		// TAG_MODIFY_POSITION is an index into dynamics, the same one removeItem and the setters
		// take.
		switch (detailDister.source) {
		case 3:
			FeedDetailFragment footdialog = new FeedDetailFragment();
			Bundle args2 = new Bundle();
			args2.putParcelable("bundle_key_dynamic", detailDister);
			args2.putString("from_type", "2");
			args2.putString("public_discuss_from_type", "1");
			args2.putInt("TAG_MODIFY_POSITION", position
					- listView.getHeaderViewsCount());
			footdialog.setArguments(args2);

			FragmentTransaction transaction = mainActivity
					.getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.snap_shot_frame, footdialog,
					"FootOneDetailDialogFragment");
			transaction.addToBackStack(null);
			// commitAllowingStateLoss keeps the commit from throwing after the activity state has
			// been saved.
			transaction.commitAllowingStateLoss();
			break;
		case 4:
		case 5:

			WeatherDetailFragment dialog2 = new WeatherDetailFragment();

			Bundle args3 = new Bundle();
			args3.putParcelable("bundle_key_dynamic", detailDister);
			args3.putString("from_type", "2");
			args3.putInt("TAG_MODIFY_POSITION", position
					- listView.getHeaderViewsCount());
			dialog2.setArguments(args3);

			FragmentTransaction transction2 = mainActivity
					.getSupportFragmentManager().beginTransaction();
			transction2.add(R.id.snap_shot_frame, dialog2,
					"WeatherDetailFragment");
			transction2.addToBackStack(null);
			transction2.commitAllowingStateLoss();
			break;
		case 6: // 周边动态详情
			NearDetailFragment nearDetailFragment = new NearDetailFragment();

			Bundle args4 = new Bundle();
			args4.putParcelable("bundle_key_dynamic", detailDister);
			args4.putString("from_type", "2");
			args4.putInt("TAG_MODIFY_POSITION", position - listView.getHeaderViewsCount());
			nearDetailFragment.setArguments(args4);

			FragmentTransaction transction3 = mainActivity.getSupportFragmentManager().beginTransaction();
			transction3.add(R.id.snap_shot_frame, nearDetailFragment, "NearDetailFragment");
			transction3.addToBackStack(null);
			transction3.commitAllowingStateLoss();

			break;
		case 7:
			Intent intent11 = new Intent(mainActivity, CardInfoListActivity.class);
			startActivity(intent11);
			break;
		case 8:
			YuanfenDetailFragment detailFragment = new YuanfenDetailFragment();

			Bundle args11 = new Bundle();
			args11.putParcelable("bundle_key_dynamic", detailDister);
			detailFragment.setArguments(args11);

			FragmentTransaction transction11 = mainActivity.getSupportFragmentManager().beginTransaction();
			transction11.add(R.id.snap_shot_frame, detailFragment, "YunanFenDetailFragment");
			transction11.addToBackStack(null);
			transction11.commitAllowingStateLoss();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// The title message texts share their targets with the matching icons: the left ones open
		// the menu and the right ones open the card list.
		switch (v.getId()) {
		case R.id.tv_btn_qiandao:

			CheckInFragment dialog = new CheckInFragment();
			mainActivity.getSupportFragmentManager().beginTransaction()
					.add(dialog, "MyCheckKInFragment").commit();
			break;
		case R.id.txt_title:
			titleTV.getText().toString();
			DynamicSettingDialog changeView = new DynamicSettingDialog();
			Bundle args11 = new Bundle();
			// Type 0 is passed to DynamicSettingDialog as its only argument.
			args11.putInt("type", 0);
			changeView.setArguments(args11);
			mainActivity.getSupportFragmentManager().beginTransaction()
					.add(changeView, "DynamicSettingFragmentDialog").commit();
			break;
		case R.id.title_right_message:
		case R.id.iv_right:
			Intent intent = new Intent(mainActivity, CardInfoListActivity.class);
			startActivity(intent);
			break;
		case R.id.title_left_message:
		case R.id.iv_btn_left:
			mainActivity.toggleMenu();
			break;
		}
	}

	private void initOffsets() {

	}

	@Override
	public void onCountChanged(int totalCount) {
	}

	/**
	 * Position indexes into dynamics with headers already subtracted. The adapter redraws after
	 * each change.
	 */
	public void removeItem(int position) {
		dynamics.remove(position);
		adapter.notifyDataSetChanged();
	}

	public void setFavoriteMemo(int position, String memo) {
		// The card must have a non-null stay. Saving a memo also marks the card as a favorite.
		dynamics.get(position).stay.favorite_memo = memo;
		dynamics.get(position).stay.is_favorite = true;
		adapter.notifyDataSetChanged();
	}

	public void setFavour(int position, int favour) {
		dynamics.get(position).is_favour = favour;
		adapter.notifyDataSetChanged();
	}

	public void setFavorite(int position, Boolean isFavorite) {
		dynamics.get(position).stay.is_favorite = isFavorite;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * The card must have a non-null stay and poi.
	 */
	public void setPoiName(String content, int position) {
		dynamics.get(position).stay.poi.name = content;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onFriendshipChanged(String key, final Friendship friendship) {
		// Remarks are rewritten on the dataHandler thread, and then message 2 makes the adapter
		// redraw on the same thread.
		dataHandler.post(new Runnable() {

			@Override
			public void run() {
				for (int i = 0; dynamics != null && i < dynamics.size(); i++) {
					// Only the remark is refreshed here, and contactName is left unchanged.
					if (dynamics.get(i).from_user.uid.equals(friendship.uid)) {
						dynamics.get(i).from_user.remark = friendship.remark;
					}
				}
				dataHandler.sendEmptyMessage(2);
			}
		});
	}

	/**
	 * The dynamic choice hides the route fragment, and my_route shows it or, if it is not yet
	 * added, places it in fl_main_my_route under its tag. executePendingTransactions applies each
	 * change at once, so a later lookup by tag sees it.
	 */
	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int i) {
		MyRouteFragment myRouteFragment = (MyRouteFragment) mainActivity
				.getSupportFragmentManager().findFragmentByTag("MyRouteFragment");
		switch (i) {
		case R.id.dynamic:
			if (myRouteFragment != null) {
				mainActivity
						.getSupportFragmentManager()
						.beginTransaction()
						.hide(myRouteFragment)
						.commit();
				mainActivity.getSupportFragmentManager().executePendingTransactions();

			}
			break;
		case R.id.my_route:
			// A new instance isn't added yet, so it goes through replace. Later lookups find it
			// and take the show branch.
			if (myRouteFragment == null) {
				myRouteFragment = MyRouteFragment.newInstance();
			}
			if (myRouteFragment.isAdded()) {
				mainActivity
						.getSupportFragmentManager()
						.beginTransaction().show(myRouteFragment)
						.commit();
			} else {
				mainActivity
						.getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.fl_main_my_route, myRouteFragment,
								"MyRouteFragment").commit();
			}
			mainActivity.getSupportFragmentManager().executePendingTransactions();

			break;
		}
	}
}
