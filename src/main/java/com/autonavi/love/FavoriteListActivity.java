/*
 * Lists a friend's favorites, backed by a per-user cache. loadData reads the friendship extra and
 * restores the cached first page from the "favorite" preferences under "activity_favorite" plus
 * uid. It asks the server only when there is no cache or MyApplication.active is set.
 * loadFavorites replaces the list and refreshes the cache on direction 0, and appends on direction
 * 1; pages hold up to 30 items keyed on the last item's create_time. onPause saves cachedFavorites
 * as JSON, so only the newest first page persists between visits.
 */
package com.autonavi.love;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.autonavi.love.adapter.FavoriteListAdapter;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.Poi;
import com.autonavi.love.data.Zfavorite;
import com.autonavi.love.dialog.LoadingDialog;
import com.autonavi.love.holder.FavoriteListHolader;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.widget.SwipeItem;
import com.autonavi.server.aos.request.FavoriteListRequest;
import com.autonavi.server.aos.responsor.FavoriteListResponsor;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PinnedSectionListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的收藏
 */
public class FavoriteListActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		PullToRefreshBase.OnLastItemVisibleListener, PullToRefreshBase.OnRefreshListener<PinnedSectionListView> {

	/**
	 * Shown in the title as "(n)"; it is set from the friendship extra and by setTotalCount.
	 */
	private int totalFavorite;

	/**
	 * Not assigned in this class; when it is set, scrolling and onPause return it to its start.
	 */
	public SwipeItem swipeItem;

	private PullToRefreshListView listView;

	private FavoriteListAdapter adapter;

	private Button backButton;

	private String uid;

	/**
	 * favorites backs the adapter and grows with each page. cachedFavorites holds only the latest
	 * first page and is what onPause saves.
	 */
	private List<Zfavorite> favorites, cachedFavorites;

	/**
	 * Size of the newest page received; 30 or more lets onLastItemVisible ask for another page.
	 */
	private int lastPageSize;

	private TextView titleView;

	/**
	 * Set for each request: the screen's loading dialog for plain loads, and null for pull loads.
	 */
	private LoadingDialog loadingDialog;

	private SharedPreferences prefs;

	@Override
	protected void initViews() {
		super.initViews();

		setContentView(R.layout.activity_favorite_list);

		titleView = (TextView) findViewById(R.id.tv_title_des);

		titleView.setVisibility(View.VISIBLE);

		listView = (PullToRefreshListView) findViewById(R.id.listview);
		backButton = (Button) findViewById(R.id.btn_left);
		((TextView) findViewById(R.id.txt_title)).setText("我的收藏");
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		listView.setOnRefreshListener(this);
		listView.setOnLastItemVisibleListener(this);
		listView.setOnItemClickListener(this);
		backButton.setOnClickListener(this);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (swipeItem != null) {
					swipeItem.scrollToStart();
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void loadData() {
		super.loadData();

		prefs = getSharedPreferences("favorite", 0);

		Friendship friend = getIntent().getParcelableExtra("friendship");
		// The friendship extra is required here; if it is missing, this line throws.
		totalFavorite = friend.total_favorite;
		uid = friend.uid;

		String json = prefs.getString("activity_favorite" + uid, "");
		if (!TextUtils.isEmpty(json)) {
			cachedFavorites = new Gson().fromJson(json,
					new TypeToken<ArrayList<Zfavorite>>() {
					}.getType());
			// The list is copied so appended pages grow favorites while cachedFavorites stays the
			// first page. Taking lastPageSize from the cache lets a full cached page of 30 still
			// load more.
			favorites = new ArrayList<Zfavorite>(cachedFavorites);
			lastPageSize = cachedFavorites.size();
		} else {
			favorites = new ArrayList<Zfavorite>();
		}

		titleView.setText("(" + totalFavorite + ")");

		adapter = new FavoriteListAdapter(this, favorites, R.layout.favorite_item, FavoriteListHolader.class);

		listView.setAdapter(adapter);

		// For example, cached JSON with active false shows the cache and sends no request. No
		// cache, or active true, fetches the first page.
		if (TextUtils.isEmpty(json) || MyApplication.active) {
			loadFavorites(0, 0, null);
		}
	}

	private void loadFavorites(long id, final int direction,
			final PullToRefreshBase<PinnedSectionListView> refreshView) {
		// active is reset on every load, so the next visit uses the cache unless it is set again.
		MyApplication.active = false;
		if (refreshView != null && !HttpHelper.isNetworkAvailable(this, true)) {
			refreshView.post(new Runnable() {
				@Override
				public void run() {
					refreshView.onRefreshComplete();
				}
			});
		} else {
			FavoriteListRequest request = new FavoriteListRequest(this
					.getApplicationContext(), uid, id, direction, 30);
			loadingDialog = refreshView == null ? mLoadingDialog : null;
			HttpHelper.getWithDialog(this, request.buildUrl(),
					new TypeToken<FavoriteListResponsor>() {
					}, new FutureCallback<FavoriteListResponsor>() {
						@Override
						public void onCompleted(Exception e,
								FavoriteListResponsor result) {
							if (loadingDialog != null) {
								loadingDialog.dismiss();
							}
							// An error, a failed response or an empty response leaves the list,
							// the cache and lastPageSize as they were.
							if (result != null && result.result
									&& result.favorites != null
									&& result.favorites.size() > 0) {
								// Direction 0 is a fresh first page: it replaces the list and
								// becomes the new cache.
								if (direction == 0) {
									favorites.clear();
									if (cachedFavorites == null) {
										cachedFavorites = new ArrayList<Zfavorite>();
									} else {
										cachedFavorites.clear();
									}
									cachedFavorites.addAll(result.favorites);
								}
								favorites.addAll(result.favorites);
								adapter.notifyDataSetChanged();
								// For example, a page of 30 keeps paging open, while a page of 12
								// stops it.
								lastPageSize = result.favorites.size();
							}
							if (refreshView != null) {
								String label = DateUtils.formatDateTime(
										MyApplication.getInstance(),
										System.currentTimeMillis(),
										DateUtils.FORMAT_SHOW_TIME
												| DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
								refreshView.getLoadingLayoutProxy()
										.setLastUpdatedLabel(label);
								refreshView.onRefreshComplete();
								listView.onRefreshComplete();
							}
						}
					}, loadingDialog);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Poi poi = favorites.get(position).poi;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onLastItemVisible() {
		// The last item's create_time is passed as the id from which the next page is requested,
		// with direction 1.
		if (lastPageSize >= 30) {
			long lastId = favorites.get(favorites.size() - 1).create_time;
			loadFavorites(lastId, 1, null);
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<PinnedSectionListView> refreshView) {
		loadFavorites(0, 0, refreshView);
	}

	/**
	 * Keeps the stored count and the title in step; for example, 12 shows "(12)".
	 */
	public void setTotalCount(int count) {
		totalFavorite = count;
		titleView.setText("(" + totalFavorite + ")");
	}

	@Override
	protected void onPause() {
		if (swipeItem != null) {
			swipeItem.scrollToStart();
		}
		// Saved with a synchronous commit before super.onPause. Nothing is written until a cache
		// has been read or loaded.
		if (cachedFavorites != null) {
			prefs.edit()
					.putString("activity_favorite" + uid,
							new Gson().toJson(cachedFavorites)).commit();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forwards the resume to the adapter when one exists.
		if (adapter != null) {
			adapter.onResume();
		}
	}
}
