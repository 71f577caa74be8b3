/*
 * Shows a pull-to-refresh list of visitors, each with avatar, name and visit time, and opens the
 * tapped visitor's profile. loadData starts the first request through loadVisitors, which picks
 * the loading dialog. A pull reloads with direction "0", which replaces the list, and reaching the
 * last row requests direction "1", which appends visitors older than the last one shown. Every
 * successful response also removes the profile fragment's pending count from MainActivity's unread
 * total. State lives in the visitors list, read by VisitorAdapter, and in visitorCount.
 */
package com.autonavi.love;

import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.autonavi.love.data.Visitor;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.server.aos.request.StayVisitorsRequest;
import com.autonavi.server.aos.responsor.RecentlyVisitorsResponsor;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PinnedSectionListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class VisitorActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, PullToRefreshBase.OnLastItemVisibleListener, PullToRefreshBase.OnRefreshListener<PinnedSectionListView> {

	private PullToRefreshListView listView;
	private Button leftButton;
	private List<Visitor> visitors;
	private VisitorAdapter adapter;
	/**
	 * Size of the most recent response, not of the whole list; onLastItemVisible uses it to decide
	 * whether to page further.
	 */
	private int visitorCount;
	private MainActivity mainActivity;
	/**
	 * Assigned only when loadVisitors runs with bool true. Later requests reuse the dialog it
	 * already holds, and every response dismisses it.
	 */
	private Dialog loadingDialog;

	/**
	 * Captures MyApplication.fragmentActivity at construction, so that activity must already be a
	 * MainActivity when this one is created.
	 */
	public VisitorActivity() {
		mainActivity = (MainActivity) MyApplication.fragmentActivity;
	}

	@Override
	protected void initViews() {
		super.initViews();
		setContentView(R.layout.activity_visitor);
		listView = (PullToRefreshListView) findViewById(R.id.listview);
		leftButton = (Button) findViewById(R.id.btn_left);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(this);
		((TextView) findViewById(R.id.txt_title)).setText("行程访客");		
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(this);
		listView.setOnLastItemVisibleListener(this);		
		adapter = new VisitorAdapter();
		listView.setAdapter(adapter);
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
	}
	
	@Override
	protected void loadData() {
		super.loadData();
		loadVisitors("0",null, true);
	}
	
	private void loadVisitors(final String page, final PullToRefreshBase<PinnedSectionListView> pullToRefreshBase, final boolean bool)
	{
		if(bool) loadingDialog = mLoadingDialog;
		requestVisitors(page, pullToRefreshBase);
	}

	private void requestVisitors(final String page, final PullToRefreshBase<PinnedSectionListView> refreshView) {
		// Without a network, a pull-to-refresh is ended by posting onRefreshComplete to the view
		// and no request is made. Calls without a refresh view always go on to the request.
		if(refreshView != null && !HttpHelper.isNetworkAvailable(mainActivity, true)) {
			refreshView.post(new Runnable() {
				@Override
				public void run() {
					refreshView.onRefreshComplete();
				}
			});
		} else {
			StayVisitorsRequest visitorsRequest = new StayVisitorsRequest(mainActivity.getApplicationContext(), page);
			// Direction "1" asks for the visitors older than the last one shown.
			if ("1".equals(page)) {
				visitorsRequest.visitTime = "" + visitors.get(visitors.size() - 1).visit_time;
			}
			HttpHelper.getWithDialog(VisitorActivity.this, visitorsRequest.buildUrl(), new TypeToken<RecentlyVisitorsResponsor>() {},
					new FutureCallback<RecentlyVisitorsResponsor>() {
						@Override
						public void onCompleted(Exception e, RecentlyVisitorsResponsor responsor) {
							VisitorActivity.this.loadingDialog.dismiss();
							if (responsor != null && responsor.result) {
								if (mainActivity.profileFragment != null) {
									// Subtracts the pending count once and then zeroes it. For
									// example, unreadCard 5 with pendingCount 3 becomes 2, and a
									// second success subtracts 0.
									mainActivity.unreadCard = mainActivity.unreadCard - mainActivity.profileFragment.pendingCount;
									mainActivity.profileFragment.pendingCount = 0;
									mainActivity.profileFragment.refreshBadges();
								}
								visitorCount = responsor.visitors.size();
								// An empty response leaves the list unchanged, even on a
								// pull-to-refresh, but sets visitorCount to 0, which stops further
								// paging. Direction "0" clears any existing visitors before
								// adding; "1" appends.
								if(visitorCount > 0) {
									if (visitors == null) {
										visitors = new ArrayList<Visitor>();
									} else if ("0".equals(page) && visitors.size() > 0) {
										visitors.clear();
									}
									visitors.addAll(responsor.visitors);
								}
								adapter.notifyDataSetChanged();
							}
							// Only pull-to-refresh calls pass a view, so the label and completion
							// happen just for those, after success or failure.
							if (refreshView != null) {
								String label = DateUtils.formatDateTime(MyApplication.getInstance(), System.currentTimeMillis(),
										DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
								refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
								refreshView.onRefreshComplete();
								// 刷新完成
								listView.onRefreshComplete();
							}
						}
					}, loadingDialog);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.btn_left:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
		Intent intent = new Intent(mainActivity, ProfileActivity.class);
		// Subtracts one because the code treats position 1 as the first visitor, counting a row
		// ahead of the data.
		intent.putExtra("friendship", visitors.get(position - 1).profile);
		startActivity(intent);		
	}

	@Override
	public void onRefresh(final PullToRefreshBase<PinnedSectionListView> refreshView) {
		requestVisitors("0", refreshView);
	}

	@Override
	public void onLastItemVisible() {
		// Pages further only when the last response held at least 30 visitors: 30 requests more,
		// 29 stops.
		if (visitorCount > 29) {
			requestVisitors("1", null);
		}
	}
	
	class VisitorAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

		private LayoutInflater inflater;
		
		VisitorAdapter() {
			inflater = mainActivity.getLayoutInflater();
		}

		@Override
		public int getCount() {
			// Zero until the first non-empty response creates the list.
			return visitors == null ? 0 : visitors.size();
		}

		@Override
		public Object getItem(int position) {
			return visitors.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isItemViewTypePinned(int viewType)
		{
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			VisitorViewHolder holder;			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.visitor_listitem, null);
				holder = new VisitorViewHolder();
				holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
				holder.timeView = (TextView) convertView.findViewById(R.id.time);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (VisitorViewHolder) convertView.getTag();
			}
			Visitor visitor = visitors.get(position);
			// Reset to the default first so a recycled row starts from the default image rather
			// than an earlier visitor's avatar.
			holder.avatarView.setImageResource(R.drawable.photo_default_list);
			if(visitor.profile != null && !TextUtils.isEmpty(visitor.profile.avatar)) {
				ImageLoader.getInstance().displayImage(visitor.profile.avatar, holder.avatarView);
			}
			holder.nameView.setText(visitor.profile.getName());
			// visit_time is in seconds and is multiplied to milliseconds for TimeFormatter.
			holder.timeView.setText(TimeFormatter.formatTime(visitor.visit_time * 1000L));				
			return convertView;
		}
	}

	static class VisitorViewHolder {
		ImageView avatarView;
		TextView nameView;
		TextView timeView;
	}

}
