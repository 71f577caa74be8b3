/*
 * Shows the users of one card, named by the card id in the launching intent, and lets the user
 * delete a friend or unhide a hidden one from a swiped row. onCreate loads the list once behind a
 * loading dialog, pull-to-refresh reloads it through refreshFriends, and the row button confirms
 * and then calls updateBlockStatus. The activity and its adapter share the friends field: each
 * successful load replaces it, and the adapter constructor reassigns it. targetUid passes the
 * chosen user from the confirm click to the response callback, and openedItem keeps at most one
 * row swiped open at a time.
 */
package com.autonavi.love;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.data.CardFriendInfo;
import com.autonavi.love.data.UserList;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.love.widget.SwipeItem;
import com.autonavi.server.aos.request.CardUserSetRequest;
import com.autonavi.server.aos.request.CardUsersRequest;
import com.autonavi.server.aos.request.FriendDelRequest;
import com.autonavi.server.aos.responsor.CardBlockResponsor;
import com.autonavi.server.aos.responsor.CardFriendListResponsor;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PinnedSectionListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 名片使用名单列表
 */
public class CardRouteFriendListActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Replaced by a new adapter on every successful load, and notified after each delete or
	 * unhide.
	 */
	CardFriendAdapter adapter;

	private PullToRefreshListView listView;

	/**
	 * The row currently swiped open, so opening another row can close this one first.
	 */
	private SwipeItem openedItem;

	/**
	 * Read by the adapter directly, so replacing this list changes what the rows show.
	 */
	ArrayList<CardFriendInfo> friends = new ArrayList<CardFriendInfo>();

	public static String USER_NUM = "user_num";

	/**
	 * Defaults to an empty string when the intent has no card id, so requests never receive null.
	 */
	public String cardId = "";

	/**
	 * Set in the confirm click before the request is sent, and read in its callback to find the
	 * row to change.
	 */
	public String targetUid = "";

	/**
	 * Only type 1 shows the add button.
	 */
	public int cardType = 0;

	TextView titleView;

	public MainActivity mainActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_friend_list_view);
		Intent intent = getIntent();
		cardId = intent.getStringExtra("bundle_key_card_id") != null ? intent.getStringExtra("bundle_key_card_id")
				: "";
		cardType = intent
				.getIntExtra("bundle_key_card_type", 0);
		ImageView addButton = (ImageView) findViewById(R.id.btn_add);
		if (cardType == 1) {
			addButton.setVisibility(View.VISIBLE);
			addButton.setOnClickListener(this);
		}
		titleView = (TextView) findViewById(R.id.txt_title);
		titleView.setText("使用名单");
		titleView.setTextColor(getResources().getColor(R.color.delet));
		listView = (PullToRefreshListView) findViewById(R.id.card_friend_list_view);
		listView.setOnItemClickListener(itemClickListener);
		findViewById(R.id.btn_left).setOnClickListener(this);
		// Shown before the request; the callback dismisses it on both success and failure.
		mLoadingDialog.show("请稍后...");
		CardUsersRequest request = new CardUsersRequest(this);
		request.setCardId(cardId);
		HttpHelper.getWithDialog(this, request.buildUrl(),
				new TypeToken<CardFriendListResponsor>() {
				}, new FutureCallback<CardFriendListResponsor>() {

					@Override
					public void onCompleted(Exception e,
							CardFriendListResponsor result) {
						onResult(e, result);
					}

					public void onResult(Exception e,
							CardFriendListResponsor result) {
						// A successful response with a null users list still works, because the
						// adapter constructor swaps in an empty list.
						if (result != null && result.result) {
							friends = result.users;
							adapter = new CardFriendAdapter(friends, null);
							listView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(CardRouteFriendListActivity.this,
									"获取失败，请稍后重试", Toast.LENGTH_SHORT).show();
						}
						mLoadingDialog.dismiss();

					}
				}, mLoadingDialog);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<PinnedSectionListView>() {
			@Override
			public void onRefresh(
					final PullToRefreshBase<PinnedSectionListView> refreshView) {
				// When offline, completion is posted rather than called directly, so it runs after
				// onRefresh returns and the pull header resets.
				if (!HttpHelper.isNetworkAvailable(
						CardRouteFriendListActivity.this, true)) {
					refreshView.post(new Runnable() {

						@Override
						public void run() {
							listView.onRefreshComplete();
						}
					});
				} else {
					refreshFriends(listView);
				}
			}
		});
		mainActivity = (MainActivity) MyApplication.fragmentActivity;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;

		case R.id.btn_add:
			Intent intent = new Intent(this, RouteFriendsActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	/**
	 * Serves rows from the outer friends list and has no pinned sections.
	 */
	public class CardFriendAdapter extends BaseAdapter implements
			PinnedSectionListView.PinnedSectionListAdapter {

		class ViewHolder {
			RelativeLayout rowLayout;
			ImageView avatarView;
			TextView nameView;
			TextView timeView;
			Button blockButton;
			ImageView hiddenView;
		}

		DisplayImageOptions imageOptions;

		private LayoutInflater inflater;

		/**
		 * Writes to the outer friends field, which makes the activity and adapter share one list;
		 * a null list becomes an empty one.
		 */
		public CardFriendAdapter(ArrayList<CardFriendInfo> list,
				DisplayImageOptions imageOptions) {
			if (list != null) {
				friends = list;
			} else {
				friends = new ArrayList<CardFriendInfo>();

			}
			inflater = getLayoutInflater();
			this.imageOptions = imageOptions;
		}

		@Override
		public int getCount() {
			return friends.size();
		}

		@Override
		public Object getItem(int position) {
			return getFriend(position);
		}

		public CardFriendInfo getFriend(int position) {
			return friends.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position is used as the id, so ids are not stable across list changes.
			return position;
		}

		@Override
		public boolean isItemViewTypePinned(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;

			// The swipe listener and holder are created only when a view is inflated; recycled
			// views reuse both through the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.row_card_info, parent, false);

				// The row layout's root must be a SwipeItem or this cast throws.
				final SwipeItem swipeItem = (SwipeItem) view;
				swipeItem
						.addScrollListener(new SwipeItem.OnScrollFinishedListener() {
							@Override
							public void onScrollFinished(int position) {
								// Acts only when a scroll settles at position 1, the open state;
								// closing the previous open row first keeps at most one open.
								if (position != 1)
									return;
								if (swipeItem == openedItem) {
									// no-op, the item is already open.
								} else {
									if (openedItem != null) {
										openedItem.scrollToPosition(0);
									}

									openedItem = swipeItem;
								}
							}
						});

				holder.rowLayout = (RelativeLayout) view.findViewById(R.id.rl);
				holder.avatarView = (ImageView) view
						.findViewById(R.id.user_avatar);
				holder.nameView = (TextView) view.findViewById(R.id.user_name);
				holder.timeView = (TextView) view.findViewById(R.id.open_time);
				holder.blockButton = (Button) view.findViewById(R.id.block_btn);
				holder.hiddenView = (ImageView) view
						.findViewById(R.id.hidden_user);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			final CardFriendInfo friend = getFriend(position);
			// A recycled view that was left open is scrolled back, so a new friend's row does not
			// appear already swiped.
			if (view == openedItem) {
				openedItem.scrollToStart();
			}

			// If both are set the nickname wins; if both are null a recycled row keeps the earlier
			// name.
			if (friend.profile.name != null)
				holder.nameView.setText(friend.profile.name);
			if (friend.profile.nickname != null)
				holder.nameView.setText(friend.profile.nickname);

			// Zero leaves the old text in place. The stored time is multiplied by 1000 before
			// formatting, so 1500 becomes 1500000.
			if (0 != friend.last_update_time) {
				holder.timeView.setText(TimeFormatter
						.formatTime(friend.last_update_time * 1000) + " 使用");
			}
			// An empty avatar leaves whatever image a recycled row already shows.
			if (!TextUtils.isEmpty(friend.profile.avatar)) {
				if (friend.profile != null) {
					ImageLoader.getInstance().displayImage(
							friend.profile.avatar, holder.avatarView,
							imageOptions);
				}
			}

			// Status 1 gives a green delete button and no hidden icon; any other status gives a
			// blue unhide button and shows the icon.
			if (friend.status == 1) {
				holder.blockButton.setText("删除好友");
				holder.blockButton
						.setBackgroundColor(CardRouteFriendListActivity.this
								.getResources().getColor(R.color.dynamic_green));
				holder.hiddenView.setVisibility(View.GONE);
			} else {
				holder.blockButton.setText("解除隐身");
				holder.blockButton
						.setBackgroundColor(CardRouteFriendListActivity.this
								.getResources().getColor(R.color.dynamic_blue));
				holder.hiddenView.setVisibility(View.VISIBLE);
			}

			// Setting a listener makes the row clickable, so a tap on it is consumed here and does
			// nothing.
			holder.rowLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
			// Opens a confirm dialog; only the confirm button sends a request.
			holder.blockButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The prompt follows the same status rule as the button label.
					String promptText = (friend.status == 1) ? "删除后你们将看不到彼此的行程,确定删除?"
							: "您确定要解除屏蔽么?";
					DialogHelper.showDialog(CardRouteFriendListActivity.this,
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									DialogHelper.dismissDialog();
								}
							}, new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Must be set before updateBlockStatus, because the response
									// callback matches rows against this field.
									targetUid = friend.profile.uid;
									// Status 1 sends "2" to delete the friend; any other status
									// sends "1" to unhide.
									if (friend.status == 1) {
										updateBlockStatus(cardId,
												friend.profile.uid,
												"2");
									} else {
										updateBlockStatus(cardId,
												friend.profile.uid,
												"1");
									}
									DialogHelper.dismissDialog();
								}
							}, "", promptText, "取消", "确定");
				}
			});
			return view;
		}
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (view.getTag() instanceof UserList) {
			}
		}
	};

	public void updateBlockStatus(String cardId, String uid, final String status) {
		// Closes any open loading dialog before getWithDialog uses it again for this request.
		mLoadingDialog.dismiss();
		// "1" makes a hidden friend visible again on this card; "2" deletes the route friend.
		String url;
		// Only "1" sends a card-scoped request with the card id; every other value deletes the
		// friend by uid alone and ignores cardId.
		if ("1".equals(status)) {
			CardUserSetRequest request = new CardUserSetRequest(this);
			request.setCardId(cardId);
			request.setUserId(uid);
			request.setStatus(status);
			url = request.buildUrl();
		} else {
			url = new FriendDelRequest(this, uid).buildUrl();
		}
		HttpHelper.getWithDialog(this, url,
				new TypeToken<CardBlockResponsor>() {
				}, new FutureCallback<CardBlockResponsor>() {

					@Override
					public void onCompleted(Exception e,
							CardBlockResponsor result) {
						onResult(e, result);
					}

					public void onResult(Exception e, CardBlockResponsor result) {
						if (result != null && result.result) {
							// Only the first row whose uid matches is removed, or shown as visible
							// again after an unhide. The break also stops the loop before the index
							// shifts past the removed element. The toast shows only when a row was
							// found.
							for (int i = 0; i < friends.size(); i++) {
								CardFriendInfo friendInfo = friends.get(i);
								if (friendInfo.profile.uid.equals(targetUid)) {
									if ("1".equals(status)) {
										friendInfo.status = 1;
									} else {
										friends.remove(friendInfo);
									}
									Toast.makeText(
											CardRouteFriendListActivity.this,
											"屏蔽成功!", Toast.LENGTH_SHORT).show();
									break;
								}
							}
							// Called even when no row matched, which leaves the list unchanged.
							adapter.notifyDataSetChanged();
						}
						mLoadingDialog.dismiss();
					}
				}, mLoadingDialog);
	}

	/**
	 * A null view skips the network check and the label update. A non-null view is fetched only
	 * when the network is available, and this request shows no loading dialog.
	 */
	public void refreshFriends(final PullToRefreshBase<PinnedSectionListView> v) {
		mLoadingDialog.dismiss();
		if (v == null || HttpHelper.isNetworkAvailable(this, true)) {
			CardUsersRequest request = new CardUsersRequest(this);
			request.setCardId(cardId);
			HttpHelper.get(this, request.buildUrl(),
					new TypeToken<CardFriendListResponsor>() {
					}, new FutureCallback<CardFriendListResponsor>() {

						@Override
						public void onCompleted(Exception e,
								CardFriendListResponsor result) {
							onResult(e, result);
						}

						public void onResult(Exception e,
								CardFriendListResponsor result) {
							if (result != null && result.result) {
								friends = result.users;
								adapter = new CardFriendAdapter(friends, null);
								listView.setAdapter(adapter);
								adapter.notifyDataSetChanged();
							} else {
								Toast.makeText(
										CardRouteFriendListActivity.this,
										"获取失败，请稍后重试", Toast.LENGTH_SHORT).show();
							}
							// Only a pull-triggered refresh stamps the current date and time as
							// the last-updated label and ends the refresh on both views.
							if (v != null) {
								String upLabel = DateUtils.formatDateTime(
										MyApplication.getInstance(),
										System.currentTimeMillis(),
										DateUtils.FORMAT_SHOW_TIME
												| DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
								v.getLoadingLayoutProxy().setLastUpdatedLabel(
										upLabel);
								v.onRefreshComplete();
								listView.onRefreshComplete();
							}
						}
					});
		} else {
			// Only reached with a non-null view, because a null view always takes the fetch
			// branch.
			v.post(new Runnable() {

				@Override
				public void run() {
					v.onRefreshComplete();
				}
			});

		}

	}

}
