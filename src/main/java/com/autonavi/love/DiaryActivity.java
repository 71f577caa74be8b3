/*
 * Lists the user's diary memos with pull-to-refresh and paging. loadData binds the adapter to the
 * memos list and fetches the newest page. Pulling down reloads from time 0, and reaching the end
 * appends the next page. Every load goes through loadMemos, which clears the list for time 0,
 * appends the response and notifies the adapter. Tapping a memo opens PublishDiaryActivity with
 * its place id.
 */
package com.autonavi.love;

import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.autonavi.love.adapter.DiaryListAdapter;
import com.autonavi.love.data.Memo;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.server.aos.request.MemoListRequest;
import com.autonavi.server.aos.responsor.MemoListResponsor;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PinnedSectionListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;

/**
 * 我的日记
 */
public class DiaryActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,PullToRefreshBase.OnLastItemVisibleListener, PullToRefreshBase.OnRefreshListener<PinnedSectionListView>{
	
	private PullToRefreshListView listView;
	
	private DiaryListAdapter adapter;
	
	private Button backButton;
	
	/**
	 * The adapter holds this same list, so it is cleared and filled in place and never reassigned.
	 */
	private ArrayList<Memo> memos;
	
	/**
	 * Holds the size of the last successful page and is read by onLastItemVisible.
	 */
	private int memoCount;

	@Override
	protected void initViews() {
		super.initViews();
		setContentView(R.layout.activity_diary);
		listView = (PullToRefreshListView) findViewById(R.id.listview);
		backButton = (Button)findViewById(R.id.btn_left);
		backButton.setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.txt_title)).setText("我的日记");
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		backButton.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(this);
		listView.setOnLastItemVisibleListener(this);
	}

	@Override
	protected void loadData() {
		super.loadData();
		if (memos == null) {
			memos = new ArrayList<Memo>();
		}
		
		adapter = new DiaryListAdapter(this, memos, R.layout.diary_listitem);
		listView.setAdapter(adapter);
		
		// Time 0 with direction 0 asks for the newest page. No refresh view is passed, so no pull
		// header is closed.
		loadMemos(0l, 0, null);
	}
	
	/**
	 * With a refresh view and no network, it only closes the pull header, posted to the view's
	 * queue rather than run inline. Without a refresh view, the request is sent with no network
	 * check. A failed or unsuccessful response leaves the list and memoCount unchanged.
	 */
	private void loadMemos(final long time,final int direction,final PullToRefreshBase<PinnedSectionListView> refreshView){
		
		if (refreshView != null && !HttpHelper.isNetworkAvailable(this, true)) {
			refreshView.post(new Runnable() {
				@Override
				public void run() {
					refreshView.onRefreshComplete();
				}
			});
		} else {
			MemoListRequest request = new MemoListRequest(getApplicationContext(), "", time, direction);
			HttpHelper.getWithDialog(this, request.buildUrl(), new TypeToken<MemoListResponsor>() {
			}, new FutureCallback<MemoListResponsor>() {
				@Override
				public void onCompleted(Exception e, MemoListResponsor result) {
					if (result != null && result.result) {
						memoCount = result.memo_list.size();
						// Time 0 means a fresh load, so the old rows are dropped instead of
						// duplicated.
						if (time == 0) {
							memos.clear();
						}
						memos.addAll(result.memo_list);
						adapter.notifyDataSetChanged();
					}
					// Only pull-driven loads set the last-updated label and end the refresh state.
					if (refreshView != null) {
						String label = DateUtils.formatDateTime(MyApplication.getInstance(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
						refreshView.onRefreshComplete();
						listView.onRefreshComplete();
					}
				}

			}, null);
		}
	}

	@Override
	public void onLastItemVisible() {
		// More than 29 means the last page was full (30 or more). The next, older page is keyed
		// on the create_time of the last loaded memo and appended.
		if (memoCount > 29) {
			loadMemos(memos.get(memos.size() - 1).create_time, 1, null);
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<PinnedSectionListView> refreshView) {
		loadMemos(0, 0, refreshView);
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position is shifted by one, so row 1 maps to memos index 0.
		Memo _memo = memos.get(position - 1);
		
		Intent intent = new Intent(this, PublishDiaryActivity.class);
		intent.putExtra("bundle_key_placeId", _memo.poi.place_id);
		startActivity(intent);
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
	
}
