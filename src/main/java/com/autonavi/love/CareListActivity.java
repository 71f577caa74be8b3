/*
 * Shows the list of people who sent greetings (notice type "19"), first from a JSON cache file and
 * then merged with notices fetched from the server. loadData builds a per-user cache key and
 * starts CachedNoticeLoader. The loader's result goes to showNotices, which binds the adapter and
 * starts loadNotices; fetched items are put at the top of the list. onPause cancels a pending
 * cache read and writes the current list back to the cache, and onResume restarts the read if a
 * pause cut it off before any list arrived. loadData and initListeners use views found in
 * initViews, so initViews has to run first.
 */
package com.autonavi.love;

import android.app.Dialog;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.autonavi.love.adapter.CareListAdapter;
import com.autonavi.love.data.notice.NoticeItem;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.holder.CareListHolder;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.FileUtil;
import com.autonavi.love.widget.SwipeItem;
import com.autonavi.server.aos.request.NoticeRequest;
import com.autonavi.server.aos.responsor.NoticeResponsor;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PinnedSectionListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;
import java.util.ArrayList;

public class CareListActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener<PinnedSectionListView> {

	private PullToRefreshListView listView;
	private CareListAdapter noticeAdapter;
	private ArrayList<NoticeItem> notices;
	private CachedNoticeLoader cacheLoader;
	private String noticeKey;
	private TextView titleView;
	private TextView rightButton;
	private Button leftButton;
	private int commentCount;
	/**
	 * Captured when the activity is constructed, so MyApplication.fragmentActivity must already be
	 * a MainActivity by then.
	 */
	private MainActivity mainActivity = (MainActivity) MyApplication.fragmentActivity;
	public SwipeItem swipeItem;

	/**
	 * Must run before any loadNotices callback, because that callback inserts into notices and
	 * notifies the adapter. Each call also starts a server fetch with no refresh view.
	 */
	public void showNotices(ArrayList<NoticeItem> notices) {
		this.notices = notices;
		if (noticeAdapter == null) {
			noticeAdapter = new CareListAdapter(this, this.notices,
					R.layout.care_item, CareListHolder.class);
			listView.setAdapter(noticeAdapter);
		} else {
			noticeAdapter.notifyDataSetChanged();
		}

		loadNotices(null);
	}

	@Override
	protected void initViews() {
		super.initViews();
		setContentView(R.layout.activity_care_list);
		listView = (PullToRefreshListView) findViewById(R.id.listview);
		titleView = (TextView) findViewById(R.id.txt_title);
		rightButton = (TextView) findViewById(R.id.btn_right);
		rightButton.setVisibility(View.VISIBLE);
		leftButton = (Button) findViewById(R.id.btn_left);
		leftButton.setVisibility(View.VISIBLE);
	}

	@Override
	protected void loadData() {
		super.loadData();
		titleView.setText("打招呼的人");
		rightButton.setText("清空");
		// The key doubles as the cache file name: phone "123" gives "123_notice_care", and a null
		// phone gives "notice_care".
		String phoneNumber = FriendshipManager.getInstance()
				.getCurrentFriend().phone_number;
		if (phoneNumber == null) {
			noticeKey = "notice_care";
		} else {
			noticeKey = phoneNumber
					+ "_notice_care";
		}
		cacheLoader = new CachedNoticeLoader(mLoadingDialog,
				noticeKey);
		cacheLoader.execute();
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		rightButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Any scroll snaps an open swipe row back to its start position.
				if (swipeItem != null) {
					swipeItem.scrollToStart();
				}
			}
		});
	}

	/**
	 * A null view means a background fetch: there is no pull-to-refresh view to complete and no
	 * label to update. The network check runs only after the response arrives, and only for
	 * pull-down refreshes.
	 */
	private void loadNotices(
			final PullToRefreshBase<PinnedSectionListView> view) {
		final NoticeRequest noticeRequest = new NoticeRequest(
				mainActivity.getApplicationContext());
		noticeRequest.setNoticeType("19");
		HttpHelper.getWithDialog(mainActivity.getApplicationContext(),
				noticeRequest.buildUrl(),
				new TypeToken<NoticeResponsor<NoticeItem>>() {
				}, new FutureCallback() {
					@Override
					public void onCompleted(Exception ex,
							Object result) {
						handleResponse(ex, (NoticeResponsor<NoticeItem>) result);
					}

					public void handleResponse(Exception ex,
							NoticeResponsor<NoticeItem> result) {
						if (ex != null) {
							ex.printStackTrace();
							if (view != null) {
								view.onRefreshComplete();
							}
							mLoadingDialog.dismiss();
						} else if (view != null
								&& !HttpHelper
										.isNetworkAvailable(mainActivity, true)) {
							view.post(new Runnable() {
								@Override
								public void run() {
									view.onRefreshComplete();
								}
							});
						} else {
							if (result != null && result.result
									&& result.notice_list != null
									&& result.notice_list.size() > 0) {
								ArrayList<NoticeItem> filteredNotices = result.notice_list;
								// Server items are inserted at index 0 ahead of cached ones; with
								// 5 cached and 3 fetched, the list holds 8, and the fetched items
								// sit at positions 0–2.
								CareListActivity.this.notices.addAll(0,
										filteredNotices);
								noticeAdapter.notifyDataSetChanged();
							}
							if (view != null) {
								String label = DateUtils.formatDateTime(
										MyApplication.getInstance(),
										System.currentTimeMillis(),
										DateUtils.FORMAT_SHOW_TIME
												| DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
								view.getLoadingLayoutProxy()
										.setLastUpdatedLabel(label);
								view.onRefreshComplete();
								listView.onRefreshComplete();
							}
							mLoadingDialog.dismiss();
						}
					}
				}, null);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (swipeItem != null) {
			swipeItem.scrollToStart();
		}
		super.onPause();
		// Cancelling keeps a cache read that finishes after the pause from calling showNotices.
		if (cacheLoader != null) {
			cacheLoader.cancel(true);
		}
		// Writes the current list under the same key the loader reads; a null or empty list is not
		// written.
		new NoticeCacheWriter(noticeKey)
				.execute(notices);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A read is restarted only if the list never arrived because the pause cancelled the
		// loader; the first resume does nothing, since loadData has just started a read.
		if (notices == null && cacheLoader != null && cacheLoader.isCancelled()) {
			cacheLoader = new CachedNoticeLoader(mLoadingDialog, noticeKey);
			cacheLoader.execute();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The cancel and confirm ids come from the dialog opened by the right button, which uses
		// this activity as its click listener.
		case R.id.cancel:
			DialogHelper.dismissDialog();
			break;
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			DialogHelper.showDialog(this, this, this, "", "确定清空所有内容吗？",
					"取消", "确定");
			break;
		case R.id.confirm:
			// The cache file is deleted off the UI thread, and the in-memory list is cleared only
			// afterwards in onPostExecute.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					FileUtil.deleteFile(noticeKey);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					DialogHelper.dismissDialog();
					notices.clear();
					noticeAdapter.notifyDataSetChanged();
				}
			}.execute();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<PinnedSectionListView> refreshView) {
		loadNotices(refreshView);
	}

	/**
	 * A missing cache file gives an empty list rather than null. The dialog shown here stays up
	 * until a loadNotices callback dismisses it.
	 */
	class CachedNoticeLoader extends
			AsyncTask<Void, Void, ArrayList<NoticeItem>> {

		private Dialog dialog;
		private String cacheFileName;

		public CachedNoticeLoader(Dialog dialog, String cacheFileName) {
			this.dialog = dialog;
			this.cacheFileName = cacheFileName;
		}

		@Override
		protected void onPreExecute() {
			if (dialog != null) {
				dialog.show();
			}
		}

		@Override
		protected ArrayList<NoticeItem> doInBackground(Void... params) {
			ArrayList<NoticeItem> cachedNotices = new ArrayList<NoticeItem>();
			if (new File(MyApplication.getInstance().getFilesDir(), cacheFileName)
					.exists()) {
				byte[] binary = FileUtil.readFile(MyApplication.getInstance(),
						cacheFileName);
				if (binary != null) {
					// The bytes are decoded with the platform default charset, the one Gson used
					// when the writer saved the JSON.
					String jsonString = new String(binary);
					cachedNotices = new Gson().fromJson(jsonString,
							new TypeToken<ArrayList<NoticeItem>>() {
							}.getType());
				}
			}
			// Returning null when cancelled avoids passing a stale list on.
			return isCancelled() ? null : cachedNotices;
		}

		@Override
		protected void onPostExecute(ArrayList<NoticeItem> cachedNotices) {
			if (isCancelled()) {
				dialog.dismiss();
			} else {
				showNotices(cachedNotices);
			}
		}

	}

	class NoticeCacheWriter extends AsyncTask<ArrayList<NoticeItem>, Void, Void> {

		private String cacheFileName;

		public NoticeCacheWriter(String cacheFileName) {
			this.cacheFileName = cacheFileName;
		}

		@Override
		protected Void doInBackground(ArrayList<NoticeItem>... params) {
			// Only the first argument is used; execute is always called with a single list.
			ArrayList<NoticeItem> noticesToCache = params[0];
			if (noticesToCache != null && noticesToCache.size() != 0) {
				String jsonString = new Gson().toJson(noticesToCache);
				FileUtil.writeFile(MyApplication.getInstance(), cacheFileName, jsonString);
			}
			return null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	protected void onDestroy() {
		// Hands commentCount to MainActivity and to its profile fragment, when there is one,
		// before the activity is torn down.
		mainActivity.prefs.edit().putInt("praise_comment_count", commentCount);
		mainActivity.feedbackCount = commentCount;
		if (mainActivity.profileFragment != null) {
			mainActivity.profileFragment.praiseCommentCount = commentCount;
			mainActivity.profileFragment.onCountChanged(commentCount);
		}
		super.onDestroy();
	}

}
