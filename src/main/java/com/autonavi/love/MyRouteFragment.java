/*
 * Lists the stays of the user in MainActivity.currentUid in a pull-to-refresh list, each with a
 * place name, arrival time, visitor count, map image and favourite toggle. onCreateView wires
 * pull-to-refresh to refreshStays, which rebuilds the adapter, and the last visible row to
 * loadMore, which appends through fetchStays; it then starts the first fetch. Both fetch paths
 * send a StayListRequest with a page and a timestamp in seconds. The adapter's constructor writes
 * the fragment's feeds field, so that one list is shared by the adapter, the fetch callbacks,
 * renamePoi and the row click handlers.
 */
package com.autonavi.love;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.data.Feed;
import com.autonavi.love.data.Profile;
import com.autonavi.love.data.Zfavorite;
import com.autonavi.love.dialog.DynamicSettingDialog;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.AppHelper;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.server.aos.request.FavoriteAddRequest;
import com.autonavi.server.aos.request.FavoriteCancelRequest;
import com.autonavi.server.aos.request.StayListRequest;
import com.autonavi.server.aos.responsor.AddFavoriteResponsor;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.autonavi.server.aos.responsor.StayListResponsor;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PinnedSectionListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class MyRouteFragment extends Fragment implements OnClickListener{
	
	/**
	 * Cast from the host in onAttach. Every request, dialog and inflater here goes through it, so
	 * the host must be a MainActivity.
	 */
	private MainActivity mainActivity;
	public  PullToRefreshListView routeList;
	public RouteAdapter adapter;
	private View rootView;
	/**
	 * Null until the first non-empty response creates a RouteAdapter, which assigns it.
	 */
	public ArrayList<Feed> feeds;
	private DisplayImageOptions imageOptions;
	
	public static MyRouteFragment newInstance(){
		MyRouteFragment fragment = new MyRouteFragment();
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = (MainActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.my_route_list, null);
		routeList = (PullToRefreshListView) rootView
				.findViewById(R.id.my_route_list);
		// A pull always asks for page 1 from now in seconds (5,250 ms becomes 5), and with page 1
		// refreshStays replaces the whole adapter.
		routeList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<PinnedSectionListView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<PinnedSectionListView> refreshView) {
				refreshStays(mainActivity.currentUid, 1, System
						.currentTimeMillis() / 1000, refreshView);
			}
		});
		// Shared by avatar and map image loads so both are cached in memory and on disc.
		imageOptions=new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		// Uses the startTime of the last stay in feeds as the timestamp of the next request.
		routeList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				loadMore(mainActivity.currentUid, 1,
						feeds.get(feeds.size() - 1).startTime);
			}
		});
		loadInitial();
		return rootView;
	}
	
	/**
	 * Fetches page 1 with the current time in seconds as the timestamp, showing the loading
	 * dialog.
	 */
	public void loadInitial() {
		fetchStays(mainActivity.currentUid, 1, System.currentTimeMillis() / 1000);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Always requests page 1 for mainActivity.currentUid. With an empty feeds list the timestamp
	 * is now in seconds; otherwise it is the one passed in.
	 */
	public void loadMore(final String uid, final int page, long timestamp) {
		if (feeds.isEmpty()){
			fetchStays(mainActivity.currentUid, 1, System.currentTimeMillis() / 1000);
		}else{
			fetchStays(mainActivity.currentUid, 1, timestamp);
		}			
	}

	

	/**
	 * Shows the loading dialog for the request, and the callback dismisses it whether or not the
	 * response succeeds. A non-empty result is appended to feeds when feeds already exists and
	 * page is not 0; the shared list makes it visible through the current adapter. Otherwise a new
	 * RouteAdapter is built around the result and set on the list.
	 */
	public void fetchStays(final String uid, final int page, long timestamp) {
		mainActivity.mLoadingDialog.dismiss();
		mainActivity.mLoadingDialog.show();
		StayListRequest request = new StayListRequest(
				mainActivity, page, timestamp);
		// Without a uid, the request is keyed by MainActivity.ixnoriaUid instead.
		if (TextUtils.isEmpty(uid)){
			request.setAlohaId(MainActivity.ixnoriaUid);
		} else {
			request.setUid(uid);
		}
		
		HttpHelper.getWithDialog(mainActivity, request.buildUrl(),
				new TypeToken<StayListResponsor>() {
				}, new FutureCallback<StayListResponsor>() {
					@Override
					public void onCompleted(Exception e,
							StayListResponsor responsor) {
						// A null responsor or a false result skips every list update and only
						// closes the dialog.
						if (responsor != null && responsor.result) {
							if (responsor.result && responsor.stays != null
									&& responsor.stays.size() > 0) {
								if (page != 0 && feeds!= null) {
									feeds.addAll(responsor.stays);
								} else {
									adapter = new RouteAdapter(responsor.stays);
									routeList.setAdapter(adapter);
								}
								adapter.notifyDataSetChanged();
							}
							// Visitor loading is triggered by a non-empty visits list, but it is
							// given the stays and the requested uid, which may be empty.
							if (responsor.visits != null
									&& responsor.visits.size() > 0) {
								
								mainActivity.locationHelper
										.fetchVisitors(
												responsor.stays,uid);
							}
							mainActivity.mLoadingDialog.dismiss();
						}
						else {
							mainActivity.mLoadingDialog.dismiss();
						}
					}
				}, mainActivity.mLoadingDialog);
	}

	/**
	 * Quiet variant used by pull-to-refresh: it only dismisses the loading dialog and calls
	 * HttpHelper.get without one. With page 1, a non-empty result replaces the adapter and feeds,
	 * and only then is the last-updated label set. Both refresh indicators are completed on every
	 * response, so the spinner stops even on failure.
	 */
	public void refreshStays(final String uid, final int page,
			long timestamp,
			final PullToRefreshBase<PinnedSectionListView> refreshView) {
		mainActivity.mLoadingDialog.dismiss();
		StayListRequest request = new StayListRequest(
				mainActivity, page, timestamp);
		if (TextUtils.isEmpty(uid)){
			request.setAlohaId(MainActivity.ixnoriaUid);
		} else {
			request.setUid(uid);
		}
		
		HttpHelper.get(mainActivity, request.buildUrl(),
				new TypeToken<StayListResponsor>() {
				}, new FutureCallback<StayListResponsor>() {
					@Override
					public void onCompleted(Exception e,
							StayListResponsor responsor) {
						if (responsor != null && responsor.result) {
							if (responsor.result && responsor.stays != null
									&& responsor.stays.size() > 0) {
								if (page == 1) {
									adapter = new RouteAdapter(responsor.stays);
									routeList.setAdapter(adapter);
								}
								adapter.notifyDataSetChanged();
								// The label shows the current moment, abbreviated with date and
								// time, not the time of any stay.
								String label = DateUtils
										.formatDateTime(
												mainActivity.getApplicationContext(),
												System.currentTimeMillis(),
												DateUtils.FORMAT_ABBREV_ALL
														| DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_SHOW_TIME);
								refreshView.getLoadingLayoutProxy()
										.setLastUpdatedLabel(label);
							}
							if (responsor.visits != null
									&& responsor.visits.size() > 0) {
								mainActivity.locationHelper
										.fetchVisitors(
												responsor.stays, uid);
							}
						}
						routeList.onRefreshComplete();
						refreshView.onRefreshComplete();
					}
				});
	}

	/**
	 * Tapping the title opens DynamicSettingDialog with type 1 in its arguments, added under the
	 * tag DynamicSettingFragmentDialog.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_title:
			DynamicSettingDialog settingDialog = new DynamicSettingDialog();
			Bundle bundle = new Bundle();
			bundle.putInt("type", 1);
			settingDialog.setArguments(bundle);
			mainActivity.
				getSupportFragmentManager().
					beginTransaction().
						add(settingDialog, "DynamicSettingFragmentDialog").
							commit();	
			break;
		}
	}
	
	/**
	 * pos indexes feeds directly, the same position a row passes to StayPoiCorrectDialog. The new
	 * name shows only in rows whose remark is empty.
	 */
	public void renamePoi(String name, int pos) {
		feeds.get(pos).poi.name = name;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Binds each Feed to a row_my_route view and pins no row. Click handlers are recreated on
	 * every bind and capture that row's feed and position.
	 */
	public class RouteAdapter extends BaseAdapter implements
			PinnedSectionListView.PinnedSectionListAdapter {
		private LayoutInflater inflater;

		/**
		 * Replaces the fragment's feeds with the given list, or with an empty list for null, so
		 * later appends to feeds appear in this adapter.
		 */
		public RouteAdapter(ArrayList<Feed> feeds) {
			if (feeds != null){
				MyRouteFragment.this.feeds = feeds;
			} else {
				MyRouteFragment.this.feeds = new ArrayList<Feed>();
			}			
			inflater = mainActivity.getLayoutInflater();
		}

		@Override
		public int getCount() {
			return feeds.size();
		}

		@Override
		public Object getItem(int position) {
			return getFeed(position);
		}
		
		public Feed getFeed(int position){
			return feeds.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			RouteViewHolder holder;
			
			
			// A newly inflated row keeps its child views in a RouteViewHolder tag. A recycled row
			// reuses that holder, so each view set below is overwritten on every bind.
			if (convertView == null) {
				holder = new RouteViewHolder();
				convertView = inflater.inflate(
						R.layout.row_my_route, parent, false);
				holder.avatarView = (ImageView) convertView
						.findViewById(R.id.user_avatar);
				holder.rootLayout = (RelativeLayout) convertView
						.findViewById(R.id.rl);
				holder.poiNameView = (TextView) convertView
						.findViewById(R.id.tv_poi_name);
				holder.publishDiaryView = convertView
						.findViewById(R.id.publish_diary);
				holder.visitorCountView = (TextView) convertView
						.findViewById(R.id.tv_person_num);
				holder.arriveTimeView = (TextView) convertView
						.findViewById(R.id.tv_arrive_time);
				holder.routeLayout = (LinearLayout) convertView
						.findViewById(R.id.my_toute);
				holder.footLayout = (LinearLayout) convertView
						.findViewById(R.id.ll);
				holder.collectIconView = (ImageView) convertView
						.findViewById(R.id.iv_favorite_icon);
				holder.mapImageView = (ImageView) convertView.findViewById(R.id.map_iamge);
				holder.favoriteIconView = (ImageView) convertView.findViewById(R.id.favorite_icon);
				holder.locationIconView =  (ImageView) convertView.findViewById(R.id.map_location);
				convertView.setTag(holder);
			} else {
				holder = (RouteViewHolder) convertView.getTag();
			}

			final Feed feed = getFeed(position);
			String remark = feed.remark;
			// A non-empty remark takes precedence over the poi name. Either is cut to 12
			// characters plus "...", so a 15-character remark shows 12 characters and the dots,
			// while one of exactly 12 characters shows whole.
			if (remark != null && !"".equals(remark)) {
				if (feed.remark.length() > 12) {
					String name = feed.remark.substring(0, 12) + "...";
					holder.poiNameView.setText(name);
				} else {
					holder.poiNameView.setText(feed.remark);
				}
			} else {
				if (feed.poi.name.length() > 12) {
					String name = feed.poi.name.substring(0, 12) + "...";
					holder.poiNameView.setText(name);
				} else {
					holder.poiNameView.setText(feed.poi.name);
				}
			}
			holder.visitorCountView.setText("" + feed.poi.total_visitor);
			// startTime is in seconds and is multiplied to milliseconds for formatting. A zero
			// start time leaves this text untouched.
			if (0l != feed.startTime) {
				holder.arriveTimeView.setText(TimeFormatter.formatTime(feed.startTime * 1000L) + "    到达 ");
			}
			// Reset to the default photo first so a recycled row does not keep an earlier image
			// while the current friend's avatar loads. Every row shows that same friend avatar.
			holder.avatarView
					.setImageResource(R.drawable.photo_default_list);
			Profile friendShip = FriendshipManager.getInstance().getCurrentFriend();
			if (friendShip != null
					&& !TextUtils.isEmpty(friendShip.avatar)) {				
				ImageLoader.getInstance().displayImage(friendShip.avatar, holder.avatarView, imageOptions);
			}
			
			// Built from the poi's longitude and latitude; the image is loaded only when a URL
			// comes back.
			String mapUrl = AppHelper.buildMarkerMapUrl(
					"" + feed.poi.lng, "" + feed.poi.lat,
					"12", "1000", "400");
			
			if (mapUrl != null) {
				ImageLoader.getInstance().displayImage(mapUrl, holder.mapImageView, imageOptions);
			}
			
			// Starts PublicDiscussActivity for result with request code 1, passing the place id,
			// name and address. Concatenating with "" turns a null name or address into the text
			// "null".
			holder.publishDiaryView.setOnClickListener(new OnClickListener() {						
				@Override
				public void onClick(View v) {					
					Intent intent = new Intent(mainActivity, PublicDiscussActivity.class);
					intent.putExtra("bundle_key_post_type", 0);
					intent.putExtra("bundle_key_placeId", feed.poi.place_id);
					intent.putExtra("bundle_key_place_name", feed.poi.name + "");
					intent.putExtra("bundle_key_placeId_address", feed.poi.address+"");
					startActivityForResult(intent, 1);
				}
			});
			// Opens StayPoiCorrectDialog with the row position, the stay id as text and the whole
			// feed as a parcelable.
			holder.routeLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					StayPoiCorrectDialog correctDialog = new StayPoiCorrectDialog();
					Bundle bundle = new Bundle();
					bundle.putInt("TAG_MODIFY_POSITION", position);
					bundle.putString("from_type", "1");
					bundle.putString("bundle_key_stay_id", feed.stay_id + "");
					bundle.putParcelable("bundle_key_feet", feed);					
					correctDialog.setArguments(bundle);
					mainActivity.
						getSupportFragmentManager().
							beginTransaction().
								add(correctDialog, "CandinatesFragment").
									commit();
				}
			});
			holder.collectIconView
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The current flag picks the request: add when false, cancel when
							// true. Both show the loading dialog and dismiss it in the callback
							// whatever the outcome, and the flag changes only on a successful
							// result.
							if (!feed.is_favorite) {
								FavoriteAddRequest addRequest = new FavoriteAddRequest(
										mainActivity
												.getApplicationContext(),
										feed.poi.place_id + "");
								HttpHelper.getWithDialog(
										mainActivity, addRequest.buildUrl(),
										new TypeToken<AddFavoriteResponsor>() {
										},
										new FutureCallback<AddFavoriteResponsor>() {
											@Override
											public void onCompleted(
													Exception e,
													AddFavoriteResponsor response) {
												if (response != null
														&& response.result) {
													Toast.makeText(
															mainActivity,
															"收藏成功", Toast.LENGTH_SHORT)
															.show();
													if (((MainActivity) MyApplication.fragmentActivity).profileFragment != null) {
														Zfavorite favorite = response.favorite;
													}
													feed.is_favorite = true;
													// 刷新收藏后的状态
													for (int i = 0; i < feeds.size(); i++) {
														if (feeds.get(i).poi.place_id == feed.poi.place_id) {
															feeds.get(i).is_favorite = true;
														}
													}
													adapter.notifyDataSetChanged();
												}
												mainActivity.mLoadingDialog.dismiss();
											}
										},
										mainActivity.mLoadingDialog);
							} else {
								FavoriteCancelRequest cancelRequest = new FavoriteCancelRequest(
										mainActivity, feed.poi.place_id
												+ "");
								HttpHelper
										.getWithDialog(
												mainActivity,
												cancelRequest.buildUrl(),
												new TypeToken<AosResponsor>() {
												},
												new FutureCallback<AosResponsor>() {
													@Override
													public void onCompleted(
															Exception e,
															AosResponsor response) {
														if (response != null
																&& response.result) {
															Toast.makeText(
																	mainActivity,
																	"取消成功",
																	Toast.LENGTH_SHORT)
																	.show();
															MyProfileFragment profileFragment = ((MainActivity) MyApplication.fragmentActivity).profileFragment;
															feed.is_favorite = false;
															for (int i = 0; i < feeds.size(); i++) {
																if (feeds.get(i).poi.place_id == feed.poi.place_id) {
																	feeds.get(i).is_favorite = false;
																}
															}
															adapter.notifyDataSetChanged();
														}
														mainActivity.mLoadingDialog.dismiss();
													}
												},
												mainActivity.mLoadingDialog);
							}
						}
					});
			// Set from is_favorite on every bind, so notifyDataSetChanged after a toggle redraws
			// the icon.
			if (feed.is_favorite)
				holder.collectIconView
						.setImageResource(R.drawable.home_collect_yes);
			else
				holder.collectIconView
						.setImageResource(R.drawable.home_collect_not);
			
			// Opens FootListActivity with the feed, the current friend's uid and type 2; the map
			// image below does the same.
			holder.footLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mainActivity,
							FootListActivity.class);
					Bundle bundle=new Bundle();
					bundle.putParcelable("bundle_key_feet", feed);
					// Does nothing without a current friend when the row is tapped. The map image
					// below follows the same rule.
					Profile friend = FriendshipManager.getInstance().getCurrentFriend();
					if (friend == null) return;
					bundle.putString("profile_uid", friend.uid);
					bundle.putInt("type", 2);
					intent.putExtras(bundle);
					mainActivity.startActivity(intent);
				}
			});
			holder.mapImageView.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {					
					Intent intent = new Intent(mainActivity,
							FootListActivity.class);
					Bundle bundle=new Bundle();
					bundle.putParcelable("bundle_key_feet", feed);
					Profile friend = FriendshipManager.getInstance().getCurrentFriend();
					if (friend == null) return;
					bundle.putString("profile_uid", friend.uid);
					bundle.putInt("type", 2);
					intent.putExtras(bundle);
					mainActivity.startActivity(intent);
				}
				
			});			
			// The heart icon is set to the gray drawable regardless of favourite state.
			holder.favoriteIconView.setImageResource(R.drawable.heart_gray);
			return convertView;
		}
		

		/**
		 * Returns false for every view type, so the pinned-section list pins no rows.
		 */
		@Override
		public boolean isItemViewTypePinned(int viewType) {
			return false;
		}
		
		class RouteViewHolder {
			ImageView avatarView;
			RelativeLayout rootLayout;
			TextView poiNameView;
			View publishDiaryView;
			TextView visitorCountView;
			TextView arriveTimeView;
			LinearLayout routeLayout;
			LinearLayout footLayout;
			ImageView collectIconView;
			ImageView mapImageView;
			ImageView locationIconView;
			ImageView favoriteIconView;
		}
	}
}
