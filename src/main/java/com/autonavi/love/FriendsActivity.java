/*
 * Shows the user's friend list as a scrollable list with a letter index, a text filter,
 * swipe-to-delete rows and a header for new-friend notices. Friends come from ContactSync, else
 * from a JSON cache in preferences keyed by the current phone number, else from a contact load or
 * upload whose result arrives in onFriends; pull-to-refresh fetches the list from the server
 * again. The shared friends list is the one source: buildSectionIndex derives the letter positions
 * from it and points FriendsAdapter back at it, while the text filter swaps in a narrowed copy.
 * Notice counts and friendship changes come through listeners that onDestroy removes, and onPause
 * writes the list back to the cache.
 */
package com.autonavi.love;

import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.data.CardSetting;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.dialog.GuideDialog;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.helper.FriendshipListenerHub;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.helper.NoticeDispatcher;
import com.autonavi.love.helper.NoticeDispatcher.NoticeCountListener;
import com.autonavi.love.helper.NoticeDispatcher.NoticeType;
import com.autonavi.love.helper.NoticeManager;
import com.autonavi.love.listener.FriendshipListener;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.ui.XListView;
import com.autonavi.love.ui.XListView.XListViewListener;
import com.autonavi.love.util.AppHelper;
import com.autonavi.love.util.ContactSync;
import com.autonavi.love.util.ContactSync.FriendCallback;
import com.autonavi.love.util.ContactSync.NameComparator;
import com.autonavi.love.util.PinyinUtil;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.love.widget.ContactListView;
import com.autonavi.love.widget.ContactListView.LetterTouchListener;
import com.autonavi.love.widget.SwipeItem;
import com.autonavi.love.widget.SwipeItem.OnScrollFinishedListener;
import com.autonavi.server.aos.request.ContactDelRequest;
import com.autonavi.server.aos.request.ContactRequest;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.autonavi.server.aos.responsor.UploadContactResponsor;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The activity is its own listener for clicks, friendship changes, notice counts, ContactSync's
 * friend callback and pull-to-refresh.
 */
public class FriendsActivity extends BaseActivity implements OnClickListener,
		FriendshipListener, NoticeCountListener,FriendCallback,XListViewListener {

	/**
	 * Read once, when the activity is constructed, from the application's static activity
	 * reference; inflation, preferences, stats and the dynamic fragment are all reached through
	 * it.
	 */
	private MainActivity mainActivity = (MainActivity) MyApplication.fragmentActivity;
	private TextView loadingText;
	private XListView listView;
	/**
	 * Badge count for the new-friends header, seeded from the "notice" extra and rebuilt as the
	 * sum of three notice-type counts in onCountChanged.
	 */
	public int noticeCount;

	public FriendsAdapter adapter;
	private boolean isLoading = false;
	/**
	 * Avatars are cached in memory and on disc, with the blue placeholder shown while loading, on
	 * failure and for an empty URI.
	 */
	DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisc(true)
			.showImageForEmptyUri(R.drawable.userinfo_avatar_blue)
			.showImageOnFail(R.drawable.userinfo_avatar_blue)
			.showStubImage(R.drawable.userinfo_avatar_blue).build();
	private TextView noticeTextView;
	/**
	 * Row that last finished scrolling to its open page; it is scrolled back to 0 before a profile
	 * opens and after the delete dialog closes.
	 */
	private SwipeItem lastScrolledItem;
	/**
	 * The row currently left open; when another row opens, this one is scrolled back to position 0
	 * first, so only one row shows its delete button at a time.
	 */
	private SwipeItem currentOpenItem;

	/**
	 * Backs both the adapter and the letter index and can be null until data arrives; once it
	 * exists, new data is copied in with clear and addAll, so references already handed to the
	 * adapter see the new contents.
	 */
	private List<Friendship> friends;
	private RelativeLayout backgroundLayout;

	private ContactListView letterListView;
	/**
	 * Maps a section letter to the index in friends where that letter's run begins.
	 */
	private HashMap<String, Integer> sectionIndexMap;
	private TextView letterHint;
	private HideLetterTask hideLetterTask;
	private static Handler handler = new Handler();
	private int clickedPosition;
	private View newFriendsHeader;
	/**
	 * Parallel to friends: holds a letter only at indexes where a new section starts, and null
	 * everywhere else.
	 */
	private String[] sectionLetters;
	/**
	 * Orders server results and re-sorts the list after a remark changes.
	 */
	private NameComparator friendComparator;

	/**
	 * Jumps to the touched letter's section. Header views come before adapter rows, so the header
	 * count is added: with one header and section B starting at friend 4, setSelection(5). Letters
	 * that have no friends are ignored. The pending hide task is removed before reposting, so the
	 * hint disappears 1000 ms after the last touch.
	 */
	private final LetterTouchListener letterListener = new LetterTouchListener() {
		@Override
		public void onTouchingLetterChanged(String s) {
			if (sectionIndexMap != null && sectionIndexMap.size() != 0) {
				if (sectionIndexMap.get(s) != null) {
					int position = sectionIndexMap.get(s);
					letterHint.setVisibility(View.VISIBLE);
					listView.setSelection(position
							+ listView.getHeaderViewsCount());
					letterHint.setText(sectionLetters[position]);
					handler.removeCallbacks(hideLetterTask);
					handler.postDelayed(hideLetterTask, 1000);
				}
			}
		}
	};

	@Override
	protected void initViews() {
		super.initViews();
		setContentView(R.layout.family_list);
		// Counts for these two notice types reach onCountChanged.
		NoticeDispatcher.getInstance().registerCallback(this,
				NoticeType.ContactInvite, NoticeType.ContactResult);
		TextView titleTextView = (TextView) findViewById(R.id.txt_title);
		titleTextView.setText("好友");
		Button leftButton = (Button) findViewById(R.id.btn_left);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(this);

		listView = (XListView) findViewById(R.id.family_listview);
		listView.setXListViewListener(this);
		ImageView rightButton = (ImageView) findViewById(R.id.iv_right);
		rightButton.setImageResource(R.drawable.friend_add);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(this);

		letterListView = (ContactListView) findViewById(R.id.MyLetterListView01);
		letterListView.setOnTouchingLetterChangedListener(letterListener);
		letterHint = (TextView) findViewById(R.id.text);
		// An alpha of 150 out of 255 leaves the hint's background partly transparent.
		letterHint.getBackground().setAlpha(150);

		backgroundLayout = (RelativeLayout) findViewById(R.id.rl_bg);
		backgroundLayout.setOnClickListener(this);

		loadingText = (TextView) findViewById(R.id.tv_loading);
		loadingText.setOnClickListener(this);

		// Header row that opens the notices screen; it starts hidden and updateNoticeView decides
		// whether it shows.
		newFriendsHeader = mainActivity.getLayoutInflater().inflate(
				R.layout.family_new_friends, null);
		newFriendsHeader.setVisibility(View.GONE);
		newFriendsHeader.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the notices screen with request code 102 and the current count, then
				// zeroes the local count and the three notice-type counters that onCountChanged
				// adds up.
				Intent intent = new Intent(mainActivity,
						NewFriendsNoticeActivity.class);
				intent.putExtra("mNoticeCount", noticeCount);
				startActivityForResult(intent, 102);
				updateNoticeView();
				noticeCount = 0;
				NoticeType.ContactInvite.setCount(0);
				NoticeType.ContactResult.setCount(0);
				NoticeType.NewContact.setCount(0);
			}

		});
		noticeTextView = (TextView) newFriendsHeader
				.findViewById(R.id.family_message);
		listView.addHeaderView(newFriendsHeader);

		EditText editFilter = (EditText) findViewById(R.id.edit_filter);

		editFilter.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Skipped while no adapter exists; each change filters the whole friends list
				// again, not the previous result.
				if (adapter != null) {
					adapter.getFilter().filter(s);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	/**
	 * The header shows when NoticeManager holds notices or the count is positive, and the badge
	 * shows only for a positive count. When hidden, a top padding of -53 dp also pulls the header
	 * up inside the list.
	 */
	public void updateNoticeView() {
		if (NoticeManager.getInstance(
				(MainActivity) MyApplication.fragmentActivity).hasNotices()
				|| noticeCount > 0) {
			newFriendsHeader.setPadding(0, 0, 0, 0);
			newFriendsHeader.setVisibility(View.VISIBLE);
			if (noticeCount > 0) {
				noticeTextView.setVisibility(View.VISIBLE);
				noticeTextView.setText(String.valueOf(noticeCount));
			} else {
				noticeTextView.setVisibility(View.GONE);
			}
		} else {
			newFriendsHeader.setPadding(0, AppHelper.dpToPx(mainActivity
					.getApplicationContext(), -53), 0, 0);
			newFriendsHeader.setVisibility(View.GONE);
		}
	}

	@Override
	protected void initListeners() {
		super.initListeners();
	}

	@Override
	protected void loadData() {
		super.loadData();
		// Initial badge count from the launching intent; the header is refreshed here only for a
		// positive count, and onResume refreshes it in every case.
		noticeCount = getIntent().getIntExtra("notice", 0);
		if (noticeCount > 0) {
			updateNoticeView();
		}
		// Dereferences the current friendship, so one must be set before this screen loads data.
		mainActivity.statsTracker.loadNotices(FriendshipManager.getInstance()
				.getCurrentFriend().phone_number);

		friendComparator = new NameComparator();
		// The posted list updates and the hint-hiding task run on this Handler, bound to the
		// looper of the thread running loadData.
		handler = new Handler();

		hideLetterTask = new HideLetterTask();

		// Built before any friends are assigned, so it shows no rows until refreshData is called
		// from buildSectionIndex or onFriends.
		adapter = new FriendsAdapter();

		NoticeDispatcher.getInstance().registerCallback(this,
				NoticeType.ContactInvite, NoticeType.ContactResult);

		FriendshipListenerHub.getInstance().addListener(this);


		loadFriendsData();

		// The guide appears once: the flag in this activity's private preferences defaults to true
		// and is written false right after the dialog shows.
		if (getPreferences(MODE_PRIVATE).getBoolean("FriendFirst", true)) {
			GuideDialog dialog = new GuideDialog(this, 2);
			dialog.show();
			getPreferences(MODE_PRIVATE).edit().putBoolean("FriendFirst", false).commit();
		}
	}

	/**
	 * Tries ContactSync's list first, then the cached JSON for the current phone number. With
	 * data, the index is built at once. Without it, the loading text stays and ContactSync is
	 * asked to load and upload contacts, or only to upload when it has already loaded; this
	 * activity is the callback, so the result arrives in onFriends.
	 */
	private void loadFriendsData() {
		friends = ContactSync.getInstance().getFriends();
		if (friends==null) {
			String result = mainActivity.prefs.getString("friends_cache"+FriendshipManager.getInstance().getCurrentFriend().phone_number,"");
			if (!TextUtils.isEmpty(result)) {
				friends = new Gson().fromJson(result, new TypeToken<List<Friendship>>() {}.getType());
			}
		}
		listView.setAdapter(adapter);
		if ((friends != null && friends.size() > 0)) {
			loadingText.setVisibility(View.GONE);
		} else {
			loadingText.setVisibility(View.VISIBLE);
		}

		loadingText.setText("加载中...");
		// When ContactSync is both loaded and uploaded and still has no list, no request is made
		// and the loading text stays.
		if (friends == null) {
			if(!ContactSync.getInstance().loaded){
				ContactSync.getInstance().loadAndUpload(mainActivity,this);
			}else if(!ContactSync.getInstance().uploaded){
				ContactSync.getInstance().uploadContacts(this);
			}
		}else{
			buildSectionIndex();
			loadingText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Requests the contact list from the server with a ContactRequest. A failed call, a false
	 * result flag or a missing list only stops the refresh indicator and leaves friends as it was.
	 * Otherwise each entry is reset, given the device contact name whose number matches, and
	 * sorted by friendComparator before the main thread swaps it into friends.
	 */
	public void uploadContacts(){
		ContactRequest request = new ContactRequest(this);
		HttpHelper.get(this, request.buildUrl(),
				new TypeToken<UploadContactResponsor>(){},
				new FutureCallback<UploadContactResponsor>(){

			@Override
			public void onCompleted(Exception e,
					UploadContactResponsor result) {					
				handleResponse(e,result);
			}
			
			private void handleResponse(Exception e,final UploadContactResponsor result){
				if (result == null || !result.result) {
					listView.stopRefresh();
					return;
				}
				if(result.contactList==null){
					listView.stopRefresh();
					return;
				}
				
				final List<Friendship> mContactList = result.contactList;
				
				// Matching and sorting run off the main thread on mContactList, a local list the
				// adapter cannot see until it is copied into friends.
				new Thread(new Runnable() {
					public void run() {
		                // Each server entry scans every device contact, so n entries and m
		                // contacts cost n×m comparisons; when several contacts share a number, the
		                // last match wins.
		                for (int i = 0; i < mContactList.size(); i++) {
		                	mContactList.get(i).reset();
							for (int j = 0; j < ContactSync.getInstance().getContacts().size(); j++) {
								if(mContactList.get(i).phone_number.equals(ContactSync.getInstance().getContacts().get(j).getNumber())){
									mContactList.get(i).contactName = ContactSync.getInstance().getContacts().get(j).getName();
								}
							}
		                }
		                Collections.sort(mContactList,friendComparator);
		                // The shared list is changed only in the posted runnable on the main
		                // thread, right before the adapter is refreshed.
		                handler.post(new Runnable() {					
							@Override
							public void run() {
								FriendsAdapter ada = FriendsActivity.this.adapter;							
								// Nothing is applied once no adapter exists.
								if (ada != null) {								
									// 从服务器返回通讯录
									if(FriendsActivity.this.friends!=null){
										FriendsActivity.this.friends.clear();
									}else{
										FriendsActivity.this.friends = new ArrayList<Friendship>();
									}										
									FriendsActivity.this.friends.addAll(mContactList);
									// Rebuilds the letter index and points the adapter at friends.
									buildSectionIndex();
									listView.setRefreshTime(TimeFormatter.getCurrentTime());
									listView.stopRefresh();
								}
							}
						});
		            }
				}).start();
			}
		});
	}

	/**
	 * Hides the letter hint; the letter listener posts it with a delay after removing any pending
	 * copy, so only the last touch counts.
	 */
	private class HideLetterTask implements Runnable {
		@Override
		public void run() {
			letterHint.setVisibility(View.GONE);
		}
	}

	/**
	 * Rows come from displayedFriends, which is either the shared friends list after refreshData
	 * or a filtered copy after the filter publishes. Click handlers read the row position from
	 * view tags at click time and look the friend up in displayedFriends.
	 */
	public class FriendsAdapter extends BaseAdapter implements Filterable {

		private LayoutInflater inflater;
		private List<Friendship> displayedFriends;

		public FriendsAdapter() {
			inflater = mainActivity.getLayoutInflater();
			displayedFriends = friends;
		}

		public void refreshData() {
			displayedFriends = friends;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows, the state before any data arrives.
			return displayedFriends == null ? 0 : displayedFriends.size();
		}

		@Override
		public Object getItem(int position) {
			return displayedFriends.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Listeners are attached only when a row is first inflated; they read positions from
			// the button tags that are set on every bind below, so a recycled row acts on the
			// friend it currently shows.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.family_list_item,
						parent, false);
				// The row layout's root view must be a SwipeItem for this cast.
				final SwipeItem swipeItem = (SwipeItem) convertView;
				swipeItem
						.addScrollListener(new OnScrollFinishedListener() {
							@Override
							public void onScrollFinished(int currentFocusedPage) {
								// Page 1 is the row's open page; opening a different row scrolls
								// the previously open one back to 0.
								if (currentFocusedPage == 1) {
									lastScrolledItem = swipeItem;
									if (swipeItem != currentOpenItem) {
										if (currentOpenItem != null)
											currentOpenItem.scrollToPosition(0);
										currentOpenItem = swipeItem;
									}
								}
							}
						});

				holder.avatar = (ImageView) convertView
						.findViewById(R.id.avatar);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.address = (TextView) convertView
						.findViewById(R.id.address);
				holder.bottomDivider = convertView
						.findViewById(R.id.bottom_divider);
				holder.alphaLayer = (RelativeLayout) convertView
						.findViewById(R.id.alpha);
				holder.itemButton = (RelativeLayout) convertView
						.findViewById(R.id.btn_item);
				holder.weatherIcon = (ImageView) convertView
						.findViewById(R.id.weather);
				holder.nearIcon = (ImageView) convertView
						.findViewById(R.id.near);
				holder.routeIcon = (ImageView) convertView
						.findViewById(R.id.route);
				holder.yuanfenIcon = (ImageView) convertView
						.findViewById(R.id.yuanfen);
				holder.itemButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (lastScrolledItem != null) {
							lastScrolledItem.scrollToPosition(0);
						}
						clickedPosition = (Integer) view.getTag();
						Friendship friendship = displayedFriends.get(clickedPosition);
						Intent intent = new Intent(FriendsActivity.this,
								ProfileActivity.class);
						intent.putExtra("friendship", friendship);
						startActivity(intent);
					}
				});
				holder.deleteButton = (Button) convertView
						.findViewById(R.id.delete);
				// Asks for confirmation first. On confirm, the row closes and a delete request for
				// the friend's uid is sent behind a loading dialog; on success the friend is
				// removed from FriendshipManager, its notices from NoticeManager and the entry
				// from friends, and the index is rebuilt, which also refreshes the adapter.
				holder.deleteButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						final int deletePosition = ((Integer) view.getTag())
								.intValue();
						// Taken when the button is tapped, so the later reply acts on this friend
						// even if rows shift meanwhile.
						final Friendship deleteFriend = displayedFriends
								.get(deletePosition);
						DialogHelper.showDialog(FriendsActivity.this,
								new OnClickListener() {
									@Override
									public void onClick(View v) {
										DialogHelper.dismissDialog();
										if (lastScrolledItem != null) {
											lastScrolledItem.scrollToPosition(0);
										}
									}
								}, new OnClickListener() {
									@Override
									public void onClick(View v) {
										DialogHelper.dismissDialog();
										if (lastScrolledItem != null) {
											lastScrolledItem.scrollToPosition(0);
										}
										ContactDelRequest request = new ContactDelRequest(
												mainActivity
														.getApplicationContext(),
												deleteFriend.uid);
										HttpHelper.getWithDialog(mainActivity
												.getApplicationContext(),
												request.buildUrl(),
												new TypeToken<AosResponsor>() {},
												new FutureCallback<AosResponsor>() {

													@Override
													public void onCompleted(
															Exception e,
															AosResponsor result) {
														handleResponse(e,result);
													}

													private void handleResponse(Exception e,AosResponsor result) {
														mLoadingDialog.dismiss();
														if (result == null
																|| !result.result) {
															Toast
																	.makeText(
																			mainActivity,
																			"删除失败，请稍后再试",
																			Toast.LENGTH_SHORT)
																	.show();
														} else {
															Toast
																	.makeText(
																			mainActivity,
																			"删除成功",
																			Toast.LENGTH_SHORT)
																	.show();
															FriendshipManager
																	.getInstance()
																	.removeFriend(
																			deleteFriend);
															NoticeManager
																	.getInstance(
																			mainActivity)
																	.removeCurrentFriendNotice(
																			deleteFriend);
															// Removal is by equality; the buildSectionIndex call
															// after it points the adapter back at friends, which
															// also drops any active filter.
															friends
																	.remove(deleteFriend);
															buildSectionIndex();														
														}
														DialogHelper
																.dismissDialog();
													}
												}, mLoadingDialog);
									}
								}, "", "确定解除好友关系吗？", "取消", "确定");
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.deleteButton.setTag(position);
			holder.itemButton.setTag(position);

			Friendship friendship = displayedFriends.get(position);
			// A recycled view that is the open row is scrolled back to its start, so the friend
			// now bound to it does not appear open.
			if (convertView == currentOpenItem)
				currentOpenItem.scrollToStart();

			// With no avatar URL, a friend without a uid gets the plain placeholder and one with a
			// uid gets the blue one; a URL is loaded through ImageLoader with avatarOptions.
			if (TextUtils.isEmpty(friendship.avatar)) {
				if(TextUtils.isEmpty(friendship.uid)){
					holder.avatar.setImageResource(R.drawable.userinfo_avatar);
				}else{
					holder.avatar.setImageResource(R.drawable.userinfo_avatar_blue);
				}
			} else {
				ImageLoader.getInstance().displayImage(friendship.avatar,
						holder.avatar, avatarOptions);
			}

			holder.name.setText(friendship.getName());

			// FriendCard
			CardSetting cardSetting = friendship.card_setting;
			// Each flag shows its icon only when it equals the string "1"; any other value or null
			// hides it, and a missing card setting hides all four. Every branch sets visibility,
			// so a recycled row never keeps the previous friend's icons.
			if (cardSetting != null) {
				if ("1".equals(cardSetting.card_1)) {
					holder.nearIcon.setVisibility(View.VISIBLE);
				} else {
					holder.nearIcon.setVisibility(View.GONE);
				}
				if ("1".equals(cardSetting.card_2)) {
					holder.weatherIcon.setVisibility(View.VISIBLE);
				} else {
					holder.weatherIcon.setVisibility(View.GONE);
				}
				if ("1".equals(cardSetting.card_3)) {
					holder.routeIcon.setVisibility(View.VISIBLE);
				} else {
					holder.routeIcon.setVisibility(View.GONE);
				}
				if ("1".equals(cardSetting.card_4)) {
					holder.yuanfenIcon.setVisibility(View.VISIBLE);
				} else {
					holder.yuanfenIcon.setVisibility(View.GONE);
				}
			} else {
				holder.routeIcon.setVisibility(View.GONE);
				holder.weatherIcon.setVisibility(View.GONE);
				holder.nearIcon.setVisibility(View.GONE);
				holder.yuanfenIcon.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public Filter getFilter() {
			// A new Filter each call: performFiltering runs on a worker thread and publishResults
			// on the main thread. Matching is a case-insensitive substring test on the display
			// name, and a digits-only query also matches part of the phone number, so "138" keeps
			// any number containing 138. An empty query matches every friend and yields a copy of
			// the whole list.
			return new Filter() {

				@Override
				protected FilterResults performFiltering(CharSequence s) {
					FilterResults results = new FilterResults();
					ArrayList<Friendship> value = new ArrayList<Friendship>();

					if (s != null) {
						if ((friends != null && friends.size() > 0)) {
							for (final Friendship contact : friends) {
								if (contact.getName().toLowerCase(Locale.CHINA)
										.contains(
												s.toString().toLowerCase(
														Locale.CHINA))) {
									value.add(contact);
								} else if (TextUtils.isDigitsOnly(s)
										&& contact.phone_number.contains(s)) {
									// phone number
									value.add(contact);
								}
							}
						}
						results.values = value;
					}
					return results;
				}

				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					displayedFriends = (ArrayList<Friendship>) results.values;
					notifyDataSetChanged();
				}
			};
		}

	}

	/**
	 * Returns the uppercased first character when it is an ASCII letter and "#" otherwise,
	 * including for null or blank input. Callers pass pinyin, so "li" gives "L" and "3d" gives
	 * "#".
	 */
	private String getSectionLetter(String name) {
		if (name == null) {
			return "#";
		}
		if (name.trim().length() == 0) {
			return "#";
		}
		char firstLetter = name.trim().substring(0, 1).charAt(0);
		// 正则表达式，判断首字母是否是英文字母
		Pattern pattern = Pattern.compile("^[A-Za-z]+$");
		if (pattern.matcher(String.valueOf(firstLetter)).matches()) {
			return String.valueOf(firstLetter).toUpperCase(Locale.CHINA);
		}
		return "#";
	}

	@Override
	public void onFriends(List<Friendship> newFriends) {
		if (newFriends != null) {
			if (friends != null) {
				friends.clear();
				friends.addAll(newFriends);
			} else {
				friends = newFriends;
			}
			
			buildSectionIndex();
			loadingText.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			adapter.refreshData();
			
			if (mainActivity.dynamicFragment!=null && mainActivity.dynamicFragment.friendships != null) {
				new Thread(new Runnable() {
					public void run() {
				        for (int i = 0; i < mainActivity.dynamicFragment.friendships.size(); i++) {
							for (int j = 0; j < friends.size(); j++) {
								if(mainActivity.dynamicFragment.friendships.get(i).uid.equals(friends.get(j).uid)){
									mainActivity.dynamicFragment.friendships.get(i).contactName = friends.get(j).contactName;
									mainActivity.dynamicFragment.friendships.get(i).remark = friends.get(j).remark;
								}
				        	}
				        }
				        handler.post(new Runnable() {					
							@Override
							public void run() {
								mainActivity.dynamicFragment.adapter.notifyDataSetChanged();
							}
						});
				    }
				}).start();
			}
			
		} else {
			loadingText.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			loadingText.setText("网络异常，请点击刷新");
		}
	}

	/**
	 * Section starts follow the current order of friends, so the list must be sorted first. Each
	 * entry's display name is remark, else name, else nickname; its pinyin letter is compared with
	 * the previous entry's, and a change records the index. If the pinyin of sorted names starts
	 * a, b, b, A maps to 0 and B to 1. It ends by pointing the adapter at friends.
	 */
	private void buildSectionIndex() {
		if (sectionIndexMap == null) {
			sectionIndexMap = new HashMap<String, Integer>();
		}
		sectionIndexMap.clear();
	    // friends must be non-null here, since its size sizes the array.
	    sectionLetters = new String[friends.size()];  
		for (int i = 0; i < friends.size(); i++) {
			Friendship member = friends.get(i);
			String name = null;
			if(TextUtils.isEmpty(member.remark)){
				name = member.name;
				if(TextUtils.isEmpty(name)){
					name = member.nickname;
				}
			}else{
				name = member.remark;
			}
			
			String letter = null;
			if (name != null) {
				letter = getSectionLetter(PinyinUtil.toPinyin(name));
			}

			String lastName = "";
			if (i > 0) {
				Friendship lastMember = friends.get(i - 1);
				if(TextUtils.isEmpty(lastMember.remark)){
					lastName = lastMember.name;
					if(TextUtils.isEmpty(lastName)){
						lastName = lastMember.nickname;
					}
				}else{
					lastName = lastMember.remark;
				}
			} 
			String lastLetter = getSectionLetter(PinyinUtil.toPinyin(lastName));
			if (!lastLetter.equals(letter)) {
				sectionIndexMap.put(letter, i);
				sectionLetters[i] = letter;
			}
		}
		adapter.refreshData();
	}

	/**
	 * Caches a row's child views and is stored as the row's tag, so recycled rows skip the
	 * lookups.
	 */
	static class ViewHolder {
		ImageView avatar;
		TextView name;
		TextView address;
		View bottomDivider;
		RelativeLayout alphaLayer;
		RelativeLayout itemButton;
		Button deleteButton;
		ImageView weatherIcon;
		ImageView nearIcon;
		ImageView routeIcon;
		ImageView yuanfenIcon;
	}

	/**
	 * Saves friends as JSON under "friends_cache" plus the current phone number, the key
	 * loadFriendsData reads back, and only when logged in with a current friendship.
	 */
	@Override
	public void onPause() {

		super.onPause();
		if(MainActivity.loggedIn && FriendshipManager.getInstance().getCurrentFriend() != null){
			mainActivity.prefs.edit().putString("friends_cache"+FriendshipManager.getInstance().getCurrentFriend().phone_number, new Gson().toJson(friends)).commit();
		}
	}

	@Override
	public void onFriendshipChanged(String type, final Friendship changed) {
		// Only remark is copied into the matching entry. The list is then re-sorted on the main
		// thread through the handler, and the letter index and adapter are rebuilt right after it.
		if (friends != null && friends.contains(changed)) {
			handler.post(new Runnable() {
				public void run() {
					// The match uses equals, the same test as contains above, and only the first
					// match is updated.
					for (Friendship friend : friends) {
						if (friend.equals(changed)) {
							friend.remark = changed.remark;
							break;
						}
					}
					
					Collections.sort(friends,friendComparator);
					buildSectionIndex();
				}
			});
		}
	}

	/**
	 * The changed type is not consulted; the count is rebuilt as the sum of all three types, so 2
	 * invites, 1 result and 0 new contacts give 3.
	 */
	@Override
	public void onCountChanged(int changedType) {
		noticeCount = NoticeType.ContactInvite.getCount()
				+ NoticeType.ContactResult.getCount() + NoticeType.NewContact.getCount();
		updateNoticeView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		// Tapping the background or the loading text retries loadFriendsData, which again tries
		// ContactSync, then the cache, then a load or upload.
		case R.id.rl_bg:
		case R.id.tv_loading:
			loadingText.setText("加载中...");
			FriendsActivity.this.loadFriendsData();			
			break;
		case R.id.iv_right:
			startActivity(new Intent(mainActivity, AddFriendsActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateNoticeView();
	}

	/**
	 * Both listeners registered during setup are removed before super.onDestroy, so no further
	 * callbacks reach this activity.
	 */
	@Override
	protected void onDestroy() {
		NoticeDispatcher.getInstance().unregisterCallback(this);
		FriendshipListenerHub.getInstance().removeListener(this);
		super.onDestroy();
	}

	/**
	 * Rebinds the visible rows when the activity becomes visible again, such as on returning from
	 * a profile.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh asks the server for the contact list again, and the refresh indicator is
		// stopped when that request's reply is handled.
		uploadContacts();		
	}

	/**
	 * Does nothing; rows change only through refresh, contact sync, deletion or friendship
	 * changes.
	 */
	@Override
	public void onLoadMore() {
		
	}

}
