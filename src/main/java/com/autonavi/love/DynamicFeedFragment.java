/*
 * Shows a pull-to-refresh list of feed items, fetches pages over HTTP and switches between this
 * feed and a route feed hosted in the same layout. loadFeed builds a request and fetches it
 * asynchronously; a successful response goes to mergeContactsAndPost, whose worker thread copies
 * contact names and remarks from friendships onto each item's author by uid. The worker then sends
 * a what 1 message to feedHandler, which calls applyFeed to replace, prepend or append items in
 * dynamics and redraw the adapter. dynamics is the list the adapter draws, so every change goes
 * through it followed by notifyDataSetChanged. onAttach must run before onCreate, and onCreateView
 * must run before any loadFeed call, because the loading views come from the inflated layout.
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
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.autonavi.love.adapter.DynamicAdpter;
import com.autonavi.love.listener.FriendshipListener;
import com.autonavi.love.data.Dynamic;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.dialog.DynamicSettingDialog;
import com.autonavi.love.dialog.GuideDialog;
import com.autonavi.love.helper.FriendshipListenerHub;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.helper.NoticeDispatcher;
import com.autonavi.love.helper.NoticeDispatcher.NoticeCountListener;
import com.autonavi.love.helper.NoticeDispatcher.NoticeType;
import com.autonavi.love.holder.DynamicListHolader;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.AppHelper;
import com.autonavi.love.util.ContactSync;
import com.autonavi.love.ui.CompassView;
import com.autonavi.server.aos.request.FeedListRequest;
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

public class DynamicFeedFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, FriendshipListener,
		NoticeCountListener, OnRefreshListener<PinnedSectionListView>,
		OnLastItemVisibleListener {
	/**
	 * Set in onAttach; preferences, the loading dialog, the fragment manager and the engine
	 * service are all reached through it.
	 */
	private MainActivity mainActivity;
	private View rootView;
	private PullToRefreshListView listView;
	private TextView checkInButton;
	/**
	 * Size of the last page taken by a full reload or by paging; onLastItemVisible asks for more
	 * only while this is at least 30.
	 */
	private int lastPageSize;
	private TextView titleText;
	private View myRouteIndicate;
	private View dynamicIndicate;
	private TextView leftMessageBadge;
	private TextView rightMessageBadge;
	private boolean hasLoaded = false;
	/**
	 * Passed by reference to the adapter, so applyFeed and the update methods change it in place
	 * and then call notifyDataSetChanged rather than replacing it.
	 */
	public ArrayList<Dynamic> dynamics;
	private boolean isFirstLaunch;
	public DynamicAdpter adapter;
	private RelativeLayout loadingLayout;
	private ImageView loadingIcon;

	public CompassView compassView;
	public FrameLayout mainRouteContainer;
	/**
	 * Contacts whose contactName and remark are copied onto feed authors with a matching uid;
	 * stays null when neither the sync nor the cached JSON supplies them, and merging is then
	 * skipped.
	 */
	public List<Friendship> friendships;
	private PinnedSectionListView pinnedListView;
	public View headerView;
	/**
	 * Holds notice-derived unread totals in the two fields below: left counts interaction and
	 * contact notices, right counts invite and card notices, as summed in onCountChanged.
	 */
	private static Handler sHandler = new Handler();
	public int unreadCountLeft;
	public int unreadCountRight;

	public static DynamicFeedFragment newInstance() {
		DynamicFeedFragment fragment = new DynamicFeedFragment();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = (MainActivity) activity;
		// Paired with removal in onDetach, so friendship changes only reach an attached fragment.
		FriendshipListenerHub.getInstance().addListener(this);
	}

	@Override
	public void onDetach() {
		FriendshipListenerHub.getInstance().removeListener(this);
		NoticeDispatcher.getInstance().unregisterCallback(this);
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onEvent(mainActivity, "100016");
		// Read once here; onActivityCreated shows the guide and stores false, so the guide appears
		// on the first launch only.
		isFirstLaunch = mainActivity.prefs.getBoolean("DynamicFirst", true);
		// These eleven types are exactly the ones onCountChanged adds into the badge totals, seven
		// on the left and four on the right.
		NoticeDispatcher.getInstance().registerCallback(this,
				NoticeType.Letter, NoticeType.Concern,
				NoticeType.ContactInvite, NoticeType.ContactResult,
				NoticeType.Comment, NoticeType.Favour, NoticeType.NewContact,
				NoticeType.AcceptInvite, NoticeType.InviteResult,
				NoticeType.CardInvite, NoticeType.CardContact);
		if (mainActivity == null) {
			mainActivity = (MainActivity) MyApplication.fragmentActivity;
		}
		// The synced contact list is preferred; the JSON cached under "friends_cache" plus the
		// current friend's phone number is only read when the sync returns null.
		friendships = ContactSync.getInstance().getFriends();
		if (friendships == null
				&& FriendshipManager.getInstance().getCurrentFriend() != null) {
			// read from preference
			String cached = mainActivity.prefs.getString("friends_cache"
					+ FriendshipManager.getInstance().getCurrentFriend().phone_number,
					"");
			// A missing or empty cache leaves friendships null.
			if (!TextUtils.isEmpty(cached)) {
				Gson gson = new Gson();
				friendships = gson.fromJson(cached,
						new TypeToken<List<Friendship>>() {
						}.getType());
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_dynamic, null);
		loadingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_bg);
		checkInButton = (TextView) rootView.findViewById(R.id.tv_btn_qiandao);
		checkInButton.setOnClickListener(this);
		rootView.findViewById(R.id.iv_down_icon).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.ll_title).setVisibility(View.GONE);
		rootView.findViewById(R.id.rg_new_title_indicate).setVisibility(
				View.VISIBLE);
		RadioGroup rg = (RadioGroup) rootView.findViewById(R.id.rg_new_title);
		rg.setVisibility(View.VISIBLE);
		rg.setOnCheckedChangeListener(this);
		myRouteIndicate = rootView.findViewById(R.id.my_route_indicate);
		dynamicIndicate = rootView.findViewById(R.id.dynamic_indicate);
		dynamicIndicate.setVisibility(View.VISIBLE);
		myRouteIndicate.setVisibility(View.INVISIBLE);
		
		listView = (PullToRefreshListView) rootView
				.findViewById(R.id.listview);
		rootView.findViewById(R.id.title_bottom_div).setVisibility(View.GONE);
		((RelativeLayout) rootView.findViewById(R.id.title_bg))
				.setBackgroundColor(getResources().getColor(
						R.color.title_bg_green));
		rootView.findViewById(R.id.btn_left).setVisibility(View.GONE);
		ImageView ivBtnLeft = (ImageView) rootView
				.findViewById(R.id.iv_btn_left);
		ivBtnLeft.setImageResource(R.drawable.dynamic_menu);
		ivBtnLeft.setVisibility(View.VISIBLE);
		ivBtnLeft.setOnClickListener(DynamicFeedFragment.this);
		leftMessageBadge = (TextView) rootView
				.findViewById(R.id.title_left_message);
		leftMessageBadge.setOnClickListener(DynamicFeedFragment.this);

		rightMessageBadge = (TextView) rootView
				.findViewById(R.id.title_right_message);
		rightMessageBadge.setOnClickListener(DynamicFeedFragment.this);
		ImageView rightIcon = (ImageView) rootView.findViewById(R.id.iv_right);
		rightIcon.setImageResource(R.drawable.dynamic_title_card);
		rightIcon.setVisibility(View.VISIBLE);
		rightIcon.setOnClickListener(DynamicFeedFragment.this);
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(this);
		// Any global layout change in the list's tree closes the adapter's open popups, so they do
		// not stay over rows that have moved.
		listView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (adapter != null) {
							if (adapter.mPopupWindow != null
									&& adapter.mPopupWindow.isShowing()) {
								adapter.mPopupWindow.dismiss();
							}
							if (adapter.mPopupWindowShare != null
									&& adapter.mPopupWindowShare.isShowing()) {
								adapter.mPopupWindowShare.dismiss();
							}
						}
					}
				});
		listView.setOnLastItemVisibleListener(this);
		mainRouteContainer = (FrameLayout) rootView
				.findViewById(R.id.fl_main_my_route);
		// A list kept from an earlier view is reused, so rebuilding the view keeps the items
		// already loaded.
		if (dynamics == null) {
			dynamics = new ArrayList<Dynamic>();
		}

		adapter = new DynamicAdpter(DynamicFeedFragment.this,
				mainActivity, dynamics, R.layout.new_dynamic_item,
				DynamicListHolader.class, "0");
		pinnedListView = (PinnedSectionListView) listView.getRefreshableView();
		headerView = mainActivity.getLayoutInflater().inflate(R.layout.ixnoria_top_bg, null);
		headerView.findViewById(R.id.rl_ixnoria_notice).setOnClickListener(this);		
		// The header is added before setAdapter, as older ListView versions require; it shifts
		// every list position by the header count, which onItemClick subtracts.
		pinnedListView.addHeaderView(headerView);
		listView.setAdapter(adapter);
		updateHeaderPadding();
		return rootView;
	}

	/**
	 * Service off: the header is shown with zero padding. Service on: it is hidden and given a top
	 * padding of -53 dp.
	 */
	public void updateHeaderPadding() {
		if (headerView != null) {
			if (!MainActivity.serviceEnabled) {
				headerView.setPadding(0, AppHelper.dpToPx(mainActivity.getApplicationContext(), 0),
						0, AppHelper.dpToPx(mainActivity.getApplicationContext(), 0));
				headerView.setVisibility(View.VISIBLE);
			} else {
				headerView.setPadding(0, AppHelper.dpToPx(mainActivity.getApplicationContext(), -53),
						0, 0);
				headerView.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Seeds the badges from totals the activity already holds, so they show counts known
		// before any new notice callback.
		if (mainActivity != null) {
			unreadCountLeft = mainActivity.interactionNoticeTotal
					+ mainActivity.contactNoticeTotal;
			unreadCountRight = mainActivity.inviteNoticeTotal;
			updateBadges();
		}
		if (isFirstLaunch) {
			new GuideDialog(mainActivity, 1).show();
			mainActivity.prefs.edit().putBoolean("DynamicFirst", false).commit();
		}
		// Initial full load with time 0, direction 0 and no pull view; it runs after onCreateView,
		// so the loading views exist.
		loadFeed(0, 0, null);

	}

	/**
	 * Time and direction pick the page: (0, 0) reloads from the newest item, while (create_time of
	 * the last item, 1) asks for the items after it. base is the pull view to finish, or null for
	 * loads started in code. The new items are applied later on feedHandler, not by this method.
	 */
	public void loadFeed(final long time, final int direction,
			final PullToRefreshBase<PinnedSectionListView> base) {
		// The full-screen loading animation appears only for a load not started by a pull while
		// the list is empty; a pull shows its own header indicator.
		if (direction == 0 && base == null && dynamics.size() == 0) showLoading();
		// Offline: no request is sent. The pull is finished through post, so it runs after the
		// current refresh callback returns; the dialog and the loading animation are closed.
		if (!HttpHelper.isNetworkAvailable(mainActivity, true)) {
			if (base != null) {
				base.post(new Runnable() {
					@Override
					public void run() {
						base.onRefreshComplete();
					}
				});
			}
			if (mainActivity.mLoadingDialog.isShowing()) {
				mainActivity.mLoadingDialog.dismiss();
			}
			hideLoading();
			return;
		}
		// With the service off the feed is not fetched; the cleanup matches the offline case and
		// the list stays as it is.
		if (!MainActivity.serviceEnabled) {
			if (base != null) {
				base.post(new Runnable() {
					@Override
					public void run() {
						base.onRefreshComplete();
					}
				});
			}
			if (mainActivity.mLoadingDialog.isShowing()) {
				mainActivity.mLoadingDialog.dismiss();
			}
			hideLoading();
			return;
		}
		if (mainActivity == null)
			mainActivity = (MainActivity) MyApplication.fragmentActivity;
		// The request carries the paging time and direction together with the engine info from the
		// activity's service.
		FeedListRequest feedListRequest = new FeedListRequest(mainActivity,
				time, direction, mainActivity.ixnoriaService.getEngineInfo());
		HttpHelper
				.getWithDialog(mainActivity, feedListRequest.buildUrl(),
						new TypeToken<DynamicResponsor>() {
						},
						new FutureCallback() {
							@Override
							public void onCompleted(Exception exception,
									Object result) {
								// result is null when the request fails; otherwise it is cast to
								// the type given by the token.
								DynamicResponsor dynamicResponsor = (DynamicResponsor)result;
								if (mainActivity.mLoadingDialog.isShowing()) {
									mainActivity.mLoadingDialog.dismiss();
								}

								// Only a successful response starts the merge. hideLoading and
								// finishing the pull run in every case, before the merge thread
								// posts the new items.
								if (dynamicResponsor != null
										&& dynamicResponsor.result) {
									ArrayList<Dynamic> feeds = dynamicResponsor.feed_list;
									mergeContactsAndPost(time, direction, feeds);
								}
								hideLoading();
								if (base != null) {
									// 更新加载时间
									String label = DateUtils
											.formatDateTime(
													MyApplication.getInstance(),
													System.currentTimeMillis(),
													DateUtils.FORMAT_SHOW_TIME
															| DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
									// 更新下拉刷新文字上的加载时间
									base.getLoadingLayoutProxy()
											.setLastUpdatedLabel(label);
									base.onRefreshComplete();
									listView.onRefreshComplete();
								}

							}
						}, null);
	}
	
	/**
	 * Each response gets its own thread, so the nested uid scan stays off the UI thread; the
	 * merged page comes back through feedHandler.
	 */
	private void mergeContactsAndPost(long time, int direction, ArrayList<Dynamic> feed) {
		DynamicFeedMerger merger = new DynamicFeedMerger(time, direction, feed);
		new Thread(merger).start();
	}
	
	/**
	 * Copies contact details onto a fetched page off the UI thread, then hands the page, time and
	 * direction to feedHandler for applyFeed.
	 */
	class DynamicFeedMerger implements Runnable {

		private ArrayList<Dynamic> feed;
		private long time;
		private int direction;

		public DynamicFeedMerger(long time, int direction, ArrayList<Dynamic> feed) {
			this.feed = feed;
			this.time = time;
			this.direction = direction;
		}

		@Override
		public void run() {
			// Every item is checked against every friend: 20 items and 100 friends make 2000 uid
			// comparisons. When two friends share a uid, the later one's values win.
			if (friendships != null && feed != null) {
				for (int i = 0; i < feed.size(); i++) {
					for (int j = 0; j < friendships.size(); j++) {
						if (feed.get(i).from_user.uid
								.equals(friendships.get(j).uid)) {
							feed.get(i).from_user.contactName = friendships
									.get(j).contactName;
							feed.get(i).from_user.remark = friendships.get(j).remark;
						}
					}
				}
			}
			// Message what 1 carries direction, time and the list in a Bundle; feedHandler unpacks
			// them and calls applyFeed on its own thread, the only place a fetched page is put
			// into dynamics.
			Message message = feedHandler.obtainMessage();
			message.what = 1;
			Bundle bundle = new Bundle();
			bundle.putInt("direction", direction);
			bundle.putLong("time", time);
			bundle.putSerializable("feedList", feed);
			message.setData(bundle);
			feedHandler.sendMessage(message);
		}

	}

	/**
	 * A Handler made without a Looper argument is bound to the thread that constructs the
	 * fragment. what 1 applies a merged page; what 2 redraws the list after onFriendshipChanged.
	 */
	private Handler feedHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Bundle data = msg.getData();
				@SuppressWarnings("unchecked")
				List<Dynamic> feedList = (List<Dynamic>) data
						.getSerializable("feedList");
				int dir = data.getInt("direction");
				long id = data.getLong("time");
				applyFeed(id, dir, feedList);
				break;
			case 2:
				if (adapter != null) adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Direction 0 with time 0 clears the list and inserts the page, so 25 fetched items leave 25
	 * items and lastPageSize 25. Direction 0 with another time prepends without clearing. Any
	 * other direction appends and records the page size; 30 older items added to 30 give 60, with
	 * lastPageSize 30.
	 */
	private void applyFeed(long time, int dir, List<Dynamic> feedList) {
		if (dir == 0) {
			if (time == 0) {
				if (dynamics == null) {
					dynamics = new ArrayList<Dynamic>();
				}
				dynamics.clear();
				lastPageSize = feedList.size();
			}
			dynamics.addAll(0, feedList);
		} else {
			lastPageSize = feedList.size();
			dynamics.addAll(feedList);
		}
		hideLoading();
		// Builds an adapter over dynamics when none exists yet; otherwise the existing adapter is
		// told to redraw.
		if (adapter == null) {
			adapter = new DynamicAdpter(
					DynamicFeedFragment.this, mainActivity, dynamics,
					R.layout.new_dynamic_item, DynamicListHolader.class, "0");
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The icon is looked up once through getView and cached; setting the background again restarts
	 * its frame animation from the first frame.
	 */
	public void showLoading() {
		loadingLayout.setVisibility(View.VISIBLE);
		if (loadingIcon == null) {
			loadingIcon = (ImageView) getView().findViewById(R.id.iv_bg_icon);
		}
		loadingIcon.setVisibility(View.VISIBLE);
		loadingIcon.setBackgroundResource(R.drawable.dynamic_bg_icon_anim);
		AnimationDrawable animPlay = (AnimationDrawable) loadingIcon
				.getBackground();
		animPlay.start();
	}

	/**
	 * Expects showLoading to have run at least once, since loadingIcon is only assigned there.
	 */
	public void hideLoading() {
		AnimationDrawable animPlay = (AnimationDrawable) loadingIcon
				.getBackground();
		if (animPlay.isRunning()) animPlay.stop();
		loadingIcon.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
	}

	/**
	 * 加载更多 *
	 */
	@Override
	public void onLastItemVisible() {
		// A page of 30 or more asks for the next page from the last item's create_time; a page of
		// 12 stops paging, so the next page is not requested.
		if (lastPageSize >= 30) {
			mainActivity.mLoadingDialog.show();
			Dynamic compareitem = dynamics.get(dynamics.size() - 1);
			loadFeed(compareitem.create_time, 1, null);
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<PinnedSectionListView> refreshView) {
		// A pull always reloads from the newest item and passes the pull view, so loadFeed can
		// finish its indicator.
		loadFeed(0, 0, refreshView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View convertView, int pos,
			long itemId) {
		// Turns the list position into an index in dynamics: with one header, tapping position 1
		// selects item 0.
		Dynamic dynamic = dynamics.get(pos
				- pinnedListView.getHeaderViewsCount());
		// source picks the screen that opens. Sources 3, 4, 5 and 6 also pass the index as
		// TAG_MODIFY_POSITION, which matches the index the update methods below take; source 8
		// passes only the item, and source 7 opens the card list.
		switch (dynamic.source) {
		case 3:// 一脚
			FeedDetailFragment footOneFragmentDialog = new FeedDetailFragment();
			Bundle mBundle = new Bundle();
			mBundle.putParcelable("bundle_key_dynamic", dynamic);
			mBundle.putString("from_type", "0");
			mBundle.putString("public_discuss_from_type", "0");
			mBundle.putInt("TAG_MODIFY_POSITION", pos
					- pinnedListView.getHeaderViewsCount());
			footOneFragmentDialog.setArguments(mBundle);
			FragmentTransaction mTransaction = mainActivity
					.getSupportFragmentManager().beginTransaction();
			mTransaction.add(R.id.snap_shot_frame, footOneFragmentDialog,
					"FootOneDetailDialogFragment");
			mTransaction.addToBackStack(null);
			// commitAllowingStateLoss lets the tap work even after the activity has saved its
			// state, at the cost of losing the transaction if that state is restored.
			mTransaction.commitAllowingStateLoss();
			break;
		case 6:// 附近
			NearDetailFragment nearFragmentDialog = new NearDetailFragment();
			Bundle mNearBundle = new Bundle();
			mNearBundle.putParcelable("bundle_key_dynamic", dynamic);
			mNearBundle.putString("from_type", "0");
			mNearBundle.putInt("TAG_MODIFY_POSITION", pos
					- pinnedListView.getHeaderViewsCount());
			nearFragmentDialog.setArguments(mNearBundle);
			FragmentTransaction mNearTransaction = mainActivity
					.getSupportFragmentManager().beginTransaction();
			mNearTransaction.add(R.id.snap_shot_frame, nearFragmentDialog,
					"NearDetailFragment");
			mNearTransaction.addToBackStack(null);
			mNearTransaction.commitAllowingStateLoss();
			break;
		case 7:// 新名片界面
			Intent intentToCardInfoList = new Intent(mainActivity,
					CardInfoListActivity.class);
			startActivity(intentToCardInfoList);
			break;
		case 4:
		case 5:
			WeatherDetailFragment mWeatherFragmentDialog = new WeatherDetailFragment();
			Bundle mWeatherBundle = new Bundle();
			mWeatherBundle.putParcelable("bundle_key_dynamic", dynamic);
			mWeatherBundle.putString("from_type", "0");
			mWeatherBundle.putInt("TAG_MODIFY_POSITION", pos
					- pinnedListView.getHeaderViewsCount());
			mWeatherFragmentDialog.setArguments(mWeatherBundle);
			FragmentTransaction mWeatherTransaction = mainActivity
					.getSupportFragmentManager().beginTransaction();
			mWeatherTransaction.add(R.id.snap_shot_frame,
					mWeatherFragmentDialog,
					"WeatherDetailFragment");
			mWeatherTransaction.addToBackStack(null);
			mWeatherTransaction.commitAllowingStateLoss();
			break;
		case 8:// 缘分
			YuanfenDetailFragment yuanfenFragmentDialog = new YuanfenDetailFragment();
			Bundle mYunfenBundle = new Bundle();
			mYunfenBundle.putParcelable("bundle_key_dynamic", dynamic);
			yuanfenFragmentDialog.setArguments(mYunfenBundle);
			FragmentTransaction mYunfenTransaction = mainActivity
					.getSupportFragmentManager().beginTransaction();
			mYunfenTransaction.add(R.id.snap_shot_frame,
					yuanfenFragmentDialog, "YunanFenDetailFragment");
			mYunfenTransaction.addToBackStack(null);
			mYunfenTransaction.commitAllowingStateLoss();
		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_btn_qiandao:
			CheckInFragment mCheckKInFragment = new CheckInFragment();
			FragmentTransaction mCheckInTransaction = mainActivity
					.getSupportFragmentManager().beginTransaction();
			// Added without a container id, so the check-in fragment gets no view slot in this
			// layout.
			mCheckInTransaction.add(mCheckKInFragment, "MyCheckKInFragment");
			mCheckInTransaction.commit();
			break;
		case R.id.txt_title:
			String title = titleText.getText().toString();
			DynamicSettingDialog setDialog = new DynamicSettingDialog();
			Bundle bunble = new Bundle();
			bunble.putInt("type", 0);
			setDialog.setArguments(bunble);
			mainActivity
					.getSupportFragmentManager()
					.beginTransaction()
					.add(setDialog,
							"DynamicSettingFragmentDialog").commit();
			break;
		// The menu icon and the left badge share one action, and so do the right icon and the
		// right badge below.
		case R.id.iv_btn_left:
		case R.id.title_left_message:
			mainActivity.toggleMenu();
			break;
		case R.id.iv_right:
		case R.id.title_right_message:
			MobclickAgent.onEvent(mainActivity, "100013");
			Intent intentToCardInfoList = new Intent(mainActivity,
					CardInfoListActivity.class);
			startActivity(intentToCardInfoList);
			break;
		case R.id.rl_ixnoria_notice:
			handleNoticeClick();
			break;
		default:
			break;
		}
	}

	/**
	 * Enables the service from the header notice, then brings every dependent screen in line: both
	 * feed headers, the menu switch, and a reload of this feed.
	 */
	private void handleNoticeClick() {
		MainActivity.serviceEnabled = true;
		mainActivity.uiHandler.removeCallbacks(mainActivity.ixnoriaStateTask);
		// Removing before posting keeps at most one pending copy of the state task, which then
		// runs 3000 ms later.
		mainActivity.uiHandler.postDelayed(mainActivity.ixnoriaStateTask, 3000);
		// Looked up by tag rather than using this instance, so the header refresh reaches whatever
		// fragment the manager holds under that tag.
		DynamicFeedFragment dynamicFragment = (DynamicFeedFragment) mainActivity
				.getSupportFragmentManager()
				.findFragmentByTag("NewDynamicFragment");
		if (dynamicFragment != null) {
			dynamicFragment.updateHeaderPadding();
		}
		MyDynamicFragment myRouteFragment = (MyDynamicFragment) mainActivity
				.getSupportFragmentManager().findFragmentByTag(
						"MyDynamicFragment");
		if (myRouteFragment != null) {
			myRouteFragment.updateHeader();
		}
		LeftMenuFragment leftFragment = (LeftMenuFragment) mainActivity
				.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		if (leftFragment != null) {
			leftFragment.syncServiceSwitch();
		}
		// Tells the route tab to reload the next time it is selected.
		sNeedRefresh = true;
		loadFeed(0, 0, null);
	}

	/**
	 * The index-based update methods take positions with the header count already removed, as
	 * passed in TAG_MODIFY_POSITION.
	 */
	public void updatePoiName(String poiname, int selectedPostion) {
		dynamics.get(selectedPostion).stay.poi.name = poiname;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Static, so it is shared by all instances: handleNoticeClick sets it and the route branch of
	 * onCheckedChanged clears it.
	 */
	public static boolean sNeedRefresh = false;

	public void removeItem(int selectedPosition) {
		dynamics.remove(selectedPosition);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Saving a memo also marks the place as a favorite.
	 */
	public void updateFavoriteMemo(int selectedPosition, String stayMemo) {
		dynamics.get(selectedPosition).stay.favorite_memo = stayMemo;
		dynamics.get(selectedPosition).stay.is_favorite = true;
		adapter.notifyDataSetChanged();
	}

	public void updateFavour(int selectedPosition, int favour) {
		dynamics.get(selectedPosition).is_favour = favour;
		adapter.notifyDataSetChanged();
	}

	public void updateFavorite(int selectedPosition, Boolean isFavourited) {
		dynamics.get(selectedPosition).stay.is_favorite = isFavourited;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Only remark is copied from the changed friendship, matched by uid; contactName and the
	 * action string are left as they are.
	 */
	@Override
	public void onFriendshipChanged(String action, final Friendship forig) {
		// Remarks are updated on the handler's thread, then a what 2 message redraws the list on
		// the handler's thread.
		feedHandler.post(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; dynamics != null && i < dynamics.size(); i++) {
					if (dynamics.get(i).from_user.uid.equals(forig.uid)) {
						dynamics.get(i).from_user.remark = forig.remark;
					}
				}
				feedHandler.sendEmptyMessage(2);
			}
		});

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	/**
	 * Consumed by onResume or by selecting the feed tab, whichever comes first; each reloads once
	 * and resets it.
	 */
	public Boolean needsRefresh = false;

	/**
	 * Slides the tab indicator and shows or hides the route fragment in fl_main_my_route,
	 * reloading whichever feed has a pending refresh flag or is empty.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		MyDynamicFragment myRouteFragment = (MyDynamicFragment) mainActivity
				.getSupportFragmentManager().findFragmentByTag(
						"MyDynamicFragment");
		switch (checkedId) {
		case R.id.dynamic:
			// Moves the route indicator left by its own full width over 300 ms; the visibility
			// swap happens only when the animation ends.
			TranslateAnimation dynamicAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, 
					Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, 0f);	  
			dynamicAnim.setInterpolator(new DecelerateInterpolator());
			dynamicAnim.setDuration(300); 
			dynamicAnim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation arg0) {	
					myRouteIndicate.setVisibility(View.INVISIBLE);
					dynamicIndicate.setVisibility(View.VISIBLE);
				}
				public void onAnimationRepeat(Animation animation) {
				}
				public void onAnimationStart(Animation animation) {
				}
			});
			if (needsRefresh) {
				loadFeed(0, 0, null);
				needsRefresh = false;
			}
			myRouteIndicate.startAnimation(dynamicAnim);
			if (myRouteFragment != null) {
				mainActivity.getSupportFragmentManager().beginTransaction()
						.hide(myRouteFragment).commit();
				// Running the pending transactions applies the hide at once, so the header update
				// and any reload run against the settled fragment state.
				mainActivity.getSupportFragmentManager()
						.executePendingTransactions();
				updateHeaderPadding();
				if (MyDynamicFragment.pendingRefresh) {
					loadFeed(0, 0, null);
					MyDynamicFragment.pendingRefresh = false;
				}
			}
			// An empty feed is always refetched on return to this tab, whatever the flags say.
			if (dynamics != null && dynamics.size() == 0) {
				loadFeed(0, 0, null);
			}
			break;
		case R.id.my_route:
			TranslateAnimation myRoutes = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, 
					Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, 0f);	  
			myRoutes.setInterpolator(new DecelerateInterpolator());
			myRoutes.setDuration(300); 
			myRoutes.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation arg0) {	
					myRouteIndicate.setVisibility(View.VISIBLE);
					dynamicIndicate.setVisibility(View.INVISIBLE);
				}
				public void onAnimationRepeat(Animation animation) {
				}
				public void onAnimationStart(Animation animation) {
				}
			});
			
			dynamicIndicate.startAnimation(myRoutes);
			// The tag lookup finds nothing before the first switch, so the route fragment is
			// created here.
			if (myRouteFragment == null) {
				myRouteFragment = MyDynamicFragment.newInstance();
			}
			myRouteFragment.refreshIfNeeded();
			// An added fragment is only shown; otherwise it is put into fl_main_my_route under the
			// tag that every lookup in this class uses.
			if (myRouteFragment.isAdded()) {
				mainActivity.getSupportFragmentManager().beginTransaction()
						.show(myRouteFragment).commit();
			} else {
				mainActivity
						.getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.fl_main_my_route, myRouteFragment,
								"MyDynamicFragment")
						.commit();
			}
			// Forces the transaction through so the fragment is attached before updateHeader and
			// loadFeed use it.
			mainActivity.getSupportFragmentManager()
					.executePendingTransactions();
			myRouteFragment.updateHeader();
			// A pending notice-driven refresh forces a reload; otherwise the route feed reloads
			// only when its list is empty.
			if (sNeedRefresh) {
				myRouteFragment.loadFeed(0, 0, null);
				sNeedRefresh = false;
			} else if (myRouteFragment.dynamics != null && myRouteFragment.dynamics.size() == 0) {
				myRouteFragment.loadFeed(0, 0, null);
			}
			break;
		default:
			break;
		}
	}

	public void updateBadges() {
		// Both badge views exist only after onCreateView, while notice callbacks are registered
		// earlier in onCreate.
		if (leftMessageBadge != null && rightMessageBadge != null) {
			// A count of 150 shows "99+", 7 shows "7", and 0 hides the badge; the right badge
			// follows the same rule.
			if (unreadCountLeft > 0) {
				if (unreadCountLeft > 99) {
					leftMessageBadge.setText("99+");
				} else {
					leftMessageBadge.setText(unreadCountLeft + "");
				}
				leftMessageBadge.setVisibility(View.VISIBLE);
			} else {
				leftMessageBadge.setVisibility(View.GONE);
			}
			if (unreadCountRight > 0) {
				if (unreadCountRight > 99) {
					rightMessageBadge.setText("99+");
				} else {
					rightMessageBadge.setText(unreadCountRight + "");
				}
				rightMessageBadge.setVisibility(View.VISIBLE);
			} else {
				rightMessageBadge.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onCountChanged(int currentCount) {
		// currentCount is not used; both totals are recomputed from every registered type, so each
		// notice type counts in exactly one badge.
		unreadCountLeft = NoticeType.ContactInvite.getCount()
				+ NoticeType.ContactResult.getCount() + NoticeType.NewContact.getCount()
				+ NoticeType.Concern.getCount() + NoticeType.Letter.getCount()
				+ NoticeType.Favour.getCount() + NoticeType.Comment.getCount();
		unreadCountRight = NoticeType.InviteResult.getCount()
				+ NoticeType.AcceptInvite.getCount() + NoticeType.CardInvite.getCount()
				+ NoticeType.CardContact.getCount();
		updateBadges();
	}

	@Override
	public void onResume() {
		super.onResume();

		// A refresh requested while the fragment was paused runs once on resume.
		if (needsRefresh) {
			loadFeed(0, 0, null);
			needsRefresh = false;
		}
		MyDynamicFragment myRouteFragment = (MyDynamicFragment) mainActivity
				.getSupportFragmentManager().findFragmentByTag(
						"MyDynamicFragment");
		// onCreateView always starts the indicators on the feed tab, so they are set back to the
		// route tab when the route fragment is still visible.
		if (myRouteFragment != null && myRouteFragment.isVisible()) {
			myRouteIndicate.setVisibility(View.VISIBLE);
			dynamicIndicate.setVisibility(View.INVISIBLE);
		}
	}
}
