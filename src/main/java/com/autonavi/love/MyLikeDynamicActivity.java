/*
 * Shows a pull-to-refresh list of feed cards, always requested with card id "4", built from
 * DynamicResponsor pages fetched from the server. onCreate wires the header, empty views and
 * listeners, then calls fetchDynamics for the first page. Pulling down calls refreshDynamics with
 * direction 0, which clears and reloads the list. Reaching the last row calls loadMoreDynamics
 * with direction 1 and that row's create_time, which appends. All three share the dynamics field,
 * which the inner DynamicAdapter reads on every call, so whatever list that field holds is what
 * the list view shows.
 */
package com.autonavi.love;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.data.Dynamic;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.share.WeiboShareHelper;
import com.autonavi.love.util.AppHelper;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.server.aos.request.FeedCardListRequest;
import com.autonavi.server.aos.responsor.DynamicResponsor;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PinnedSectionListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;

import java.util.ArrayList;

public class MyLikeDynamicActivity extends BaseActivity implements View.OnClickListener, IWeiboHandler.Response {
	public static String	userNumKey	= "user_num";
	DynamicAdapter			adapter;
	TextView				titleView;
	public View				headerView;
	public View				emptyView;
	public View				emptyLayout;
	public ImageView		headerImage;
	public TextView			headerText;
	private PullToRefreshListView  refreshListView;
	private PinnedSectionListView  pinnedListView;
	/**
	 * Shared by the three loaders and the adapter; the adapter constructor reassigns it, so it and
	 * the adapter always refer to the same list.
	 */
	ArrayList<Dynamic>		dynamics	= new ArrayList<Dynamic>();
	
	public String 			cardId 			= "";
	public String 			cardSubtitle 	= "";
	/**
	 * Forwarded to OpenQingYuanActivity under "bundle_key_user_num"; 0 when the launching intent
	 * lacks that extra.
	 */
	public int				userNum	 		= 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yuan_fen_list_view);
		Intent intent = getIntent();
		// Falls back to "" so cardId is never null when the extra is absent.
		cardId = intent.getStringExtra("bundle_key_card_id") != null ? intent.getStringExtra("bundle_key_card_id") : "";
		titleView = (TextView) findViewById(R.id.txt_title);
		titleView.setText("情缘卡");
		titleView.setTextColor(getResources().getColor(R.color.delet));
		refreshListView = (PullToRefreshListView) findViewById(R.id.card_near_list_view);
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		emptyView = findViewById(R.id.no_data);
		headerView = getLayoutInflater().inflate(R.layout.card_top_bg, null);
		headerImage = (ImageView) headerView.findViewById(R.id.card_info_image);
		headerImage.setImageDrawable(getResources().getDrawable(R.drawable.qingyuan_top));
		headerText = (TextView) headerView.findViewById(R.id.card_info);
		headerText.setText("缘分推荐");
		emptyLayout = findViewById(R.id.no_data_lly);
		headerImage.setOnClickListener(this);
		headerText.setOnClickListener(this);
		findViewById(R.id.card_info_image_index).setOnClickListener(this);
		findViewById(R.id.card_info_index).setOnClickListener(this);
		pinnedListView = (PinnedSectionListView)refreshListView.getRefreshableView();
		// The header is added as not selectable, so taps on it are handled only by the click
		// listeners on its own views.
		pinnedListView.addHeaderView(headerView, null, false);
		userNum = intent.getIntExtra("bundle_key_user_num", 0);
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<PinnedSectionListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<PinnedSectionListView> refreshView) {
				// Without a network, onRefreshComplete is posted rather than called directly, so
				// the pull header resets after this callback returns.
				if (!HttpHelper.isNetworkAvailable(MyLikeDynamicActivity.this, true)) {
					refreshView.post(new Runnable() {
						
						@Override
						public void run() {
							refreshListView.onRefreshComplete();
						}
					});
					return;
				}
				// A createTime of 0 with direction 0 asks for a fresh first page, and
				// refreshDynamics clears the old rows for direction 0.
				refreshDynamics(0L, 0, refreshListView);
			}
		});

		// Add an end-of-list listener
		refreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// The empty check keeps get(size - 1) from throwing; the last row's create_time is
				// the cursor for the next page.
				if (dynamics != null && !dynamics.isEmpty()) {
					loadMoreDynamics(dynamics.get(dynamics.size() - 1).create_time, 1);
				}
			}
		});
		// Initial load: same request parameters as a pull refresh, but it shows the loading dialog
		// and replaces the list instead of clearing it.
		fetchDynamics(0L, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_left: {
				finish();
				break;
			}
			case R.id.btn_right: {
				Intent intent = new Intent(this,ProfileSettingActivity.class);
				startActivity(intent);
				break;
			}
			// All four header ids open the same screen with openType 1.
			case R.id.card_info_image:
			case R.id.card_info:
			case R.id.card_info_image_index:
			case R.id.card_info_index: {
				Intent intent = new Intent(this,OpenQingYuanActivity.class);
				intent.putExtra("bundle_key_user_num", userNum);
				intent.putExtra("openType", 1);
				startActivity(intent);
				break;
			}
		}
	}

	public void fetchDynamics(long createTime, int direction) {
		mLoadingDialog.dismiss();
		mLoadingDialog.show();
		// Requires MyApplication.fragmentActivity to be a MainActivity with ixnoriaService set;
		// its engine info is sent with the request.
		FeedCardListRequest request = new FeedCardListRequest(this, createTime, direction,
				((MainActivity) MyApplication.fragmentActivity).ixnoriaService.getEngineInfo());
		request.setCardId("4");
		HttpHelper.getWithDialog(this, request.buildUrl(), new TypeToken<DynamicResponsor>() {
		}, new FutureCallback<DynamicResponsor>() {

			@Override
			public void onCompleted(Exception e, DynamicResponsor result) {
				// On an error, a null result or result false, the list is left as it was and only
				// the dialog is dismissed.
				if (result != null && result.result) {
					// Replaces the shared list with the server page; a new adapter is built only
					// when that page has rows, otherwise the empty views are shown.
					dynamics = result.feed_list;
					if(dynamics != null && dynamics.size() > 0){
						adapter = new DynamicAdapter(dynamics, null);
						refreshListView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						emptyView.setVisibility(View.GONE);
						emptyLayout.setVisibility(View.GONE);
					}else{
						emptyView.setVisibility(View.VISIBLE);
						emptyLayout.setVisibility(View.VISIBLE);
					}
				}
				mLoadingDialog.dismiss();
			}
		}, mLoadingDialog);
	}

	public void refreshDynamics(long createTime, final int direction, final PullToRefreshBase<PinnedSectionListView> refreshView) {
		// A null refreshView skips the network check and goes straight to the request.
		if (null != refreshView && !HttpHelper.isNetworkAvailable(MyLikeDynamicActivity.this, true)) {
			refreshView.post(new Runnable() {

				@Override
				public void run() {
					refreshView.onRefreshComplete();

				}
			});
			return;
		}
		FeedCardListRequest request = new FeedCardListRequest(this, createTime, direction,
				((MainActivity) MyApplication.fragmentActivity).ixnoriaService.getEngineInfo());
		request.setCardId("4");

		HttpHelper.getWithDialog(this, request.buildUrl(), new TypeToken<DynamicResponsor>() {
		}, new FutureCallback<DynamicResponsor>() {

			@Override
			public void onCompleted(Exception e, DynamicResponsor result) {
				if (result != null && result.result) {
					if (dynamics == null) {
						dynamics = new ArrayList<Dynamic>();
					}
					// Direction 0 is a pull refresh, so old rows are dropped before the new page
					// is added; any other direction appends.
					if (direction == 0) {
						dynamics.clear();
					}

					if (dynamics != null) {
						dynamics.addAll(result.feed_list);
					}

					// An existing adapter already reads the same dynamics field, so notifying is
					// enough. Without one, an adapter is created only when rows exist, and only
					// then are the empty views hidden.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					} else if (!dynamics.isEmpty()) {
						adapter = new DynamicAdapter(dynamics, null);
						refreshListView.setAdapter(adapter);
						emptyView.setVisibility(View.GONE);
						emptyLayout.setVisibility(View.GONE);
					}
				}

				// The label is the current time formatted by DateUtils with the given flags and is
				// shown as the last refresh time.
				if (null != refreshView) {
					String label = DateUtils.formatDateTime(MyApplication.getInstance(), System.currentTimeMillis()
							, 0x00080000 | 0x00000010 | 0x00000001);
					// 显示上次刷新时间
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					refreshView.onRefreshComplete();
					// In the shown calls refreshView and refreshListView are the same object, so
					// this completes the same refresh twice.
					refreshListView.onRefreshComplete();
				}
			}
		}, null);
	}

	public void loadMoreDynamics(long lastRecordTime, int direction) {
		mLoadingDialog.dismiss();
		mLoadingDialog.show();
		FeedCardListRequest request = new FeedCardListRequest(this, lastRecordTime, direction,
				((MainActivity) MyApplication.fragmentActivity).ixnoriaService.getEngineInfo());
		request.setCardId("4");
		HttpHelper.getWithDialog(this, request.buildUrl(), new TypeToken<DynamicResponsor>() {
		}, new FutureCallback<DynamicResponsor>() {

			@Override
			public void onCompleted(Exception e, DynamicResponsor result) {
				if (result != null && result.result) {

					if (dynamics != null) {
						dynamics.addAll(result.feed_list);
					}
					adapter.notifyDataSetChanged();
					// Shown after each successful page, even when feed_list adds no rows.
					Toast.makeText(MyLikeDynamicActivity.this, "加载完毕 ....", Toast.LENGTH_SHORT).show();
				}
				mLoadingDialog.dismiss();
			}
		}, mLoadingDialog);
	}

	

	/**
	 * Rows come straight from the outer dynamics field; the constructor points that field at the
	 * given list, or at a new empty list when null is passed. No row type is ever pinned, so it
	 * behaves as a plain list.
	 */
	public class DynamicAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
		private LayoutInflater	inflater;
		DisplayImageOptions		imageOptions;

		public DynamicAdapter(ArrayList<Dynamic> list, DisplayImageOptions options) {
			if (list != null) {
				dynamics = list;
			}
			else {
				dynamics = new ArrayList<Dynamic>();
			}
			inflater = getLayoutInflater();
			imageOptions = options;
		}

		@Override
		public int getCount() {
			return dynamics.size();
		}

		@Override
		public Object getItem(int position) {
			return getDynamic(position);
		}

		public Dynamic getDynamic(int position) {
			return dynamics.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the row position as its id, so ids change whenever the list is cleared or
			// reloaded.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup container) {
			ViewHolder holder;
			// A new row inflates its views once and caches them in a ViewHolder tag; recycled rows
			// reuse the cached views.
			if (view == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.row_yuanfen_card, container, false);
				holder.avatarView = (ImageView) view.findViewById(R.id.user_avatar);
				holder.detailView = (TextView) view.findViewById(R.id.yuanfen_detail);
				holder.openTimeView = (TextView)view.findViewById(R.id.open_time);
				view.setTag(holder);
			}
			else {
				holder = (ViewHolder) view.getTag();
			}
			final Dynamic dynamic = getDynamic(position);
			if (dynamic.from_user != null)
				holder.detailView.setText(AppHelper.getDynamicText(dynamic));
			// create_time is in seconds and is multiplied by 1000 to get milliseconds, for example
			// 1500 becomes 1500000; a value of 0 leaves the time text unset.
			if(0L != dynamic.create_time){
				holder.openTimeView.setText(TimeFormatter.formatTime(dynamic.create_time * 1000L)+"");
			}
			// Listeners are set again on every bind so they capture this row's dynamic and replace
			// the listener left on a recycled view.
			holder.avatarView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(MyLikeDynamicActivity.this,ProfileActivity.class);
					Friendship friendship = new Friendship();
					friendship.setProfile(dynamic.from_user);
					intent.putExtra("friendship", friendship);
					startActivity(intent);
					
				}
			});
			
			// Rows with no avatar URL get the default blue avatar instead of a network image.
			if (dynamic.from_user != null && dynamic.from_user.avatar != null && !TextUtils.isEmpty(dynamic.from_user.avatar))
				ImageLoader.getInstance().displayImage(dynamic.from_user.avatar, holder.avatarView, imageOptions);
			else {
				holder.avatarView.setImageResource(R.drawable.userinfo_avatar_blue);
			}

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The detail fragment is added over shot_frame and placed on the back stack,
					// so Back removes it. commitAllowingStateLoss lets the commit proceed even
					// after the activity state was saved.
					YuanfenDetailFragment yuanfenDetailFragment = new YuanfenDetailFragment();
					Bundle bundle = new Bundle();
					bundle.putParcelable("bundle_key_dynamic", dynamic);
					yuanfenDetailFragment.setArguments(bundle);
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.add(R.id.shot_frame, yuanfenDetailFragment,
							"YunanFenDetailFragment");
					transaction.addToBackStack(null);
					transaction.commitAllowingStateLoss();
				}
			});
			return view;
		}
		@Override
		public boolean isItemViewTypePinned(int viewType) {
			return false;
		}
		
		class ViewHolder {
			ImageView	avatarView;
			TextView	detailView;
			TextView    openTimeView;
		}

		
		
	}
	
	
	/*Sina Weibo Responsor Start*/
	@Override
	public void onResponse(BaseResponse baseResp) {
		// Codes 0, 1 and 2 show success, cancel and failure toasts; any other code shows nothing.
		switch (baseResp.errCode) {
			case 0:
				Toast.makeText(MyLikeDynamicActivity.this, "分享成功", Toast.LENGTH_LONG).show();
				break;
			case 1:
				Toast.makeText(MyLikeDynamicActivity.this, "取消分享", Toast.LENGTH_LONG).show();
				break;
			case 2:
				Toast.makeText(MyLikeDynamicActivity.this, "分享失败:" + baseResp.errMsg + ",code=" + baseResp.errCode,
						Toast.LENGTH_LONG).show();
				break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result is forwarded to the Weibo SSO handler only when the shared helper has one
		// set.
		if(WeiboShareHelper.getInstance(this).ssoHandler != null){
			WeiboShareHelper.getInstance(this).ssoHandler.authorizeCallBack(requestCode, resultCode, data);	
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Passes the incoming intent to the Weibo share API with this activity as the handler, so
		// a share result can reach onResponse.
		WeiboShareHelper.getInstance(this).weiboShareApi.handleWeiboResponse(intent, this);
		super.onNewIntent(intent);
	}
}
