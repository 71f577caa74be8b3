/*
 * Shows the discussion feed for one place: a map with a marker, a header with visitor and post
 * counts, and a pull-to-refresh list of discussions. The launching intent's feed supplies the
 * first placeId. Each resume or pull-to-refresh calls loadData2, which requests the latest posts
 * for that placeId. The callback stores the returned stay (or falls back to the intent feed), may
 * update placeId, moves the map, replaces discussList and calls updateViews to fill the texts and
 * the adapter. Results from child screens patch the adapter's list in place instead of reloading.
 */
package com.autonavi.love;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.autonavi.love.data.Discuss;
import com.autonavi.love.data.Feed;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.Level;
import com.autonavi.love.data.Memo;
import com.autonavi.love.data.Profile;
import com.autonavi.love.data.Reply;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.AppHelper;
import com.autonavi.server.aos.request.BbsLatestRequest;
import com.autonavi.server.aos.responsor.TrendResponsor;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PinnedSectionListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 与会动态
 */
public class BbsDynamicActivity extends BaseActivity implements View.OnClickListener,
AMap.OnMapLoadedListener ,LocationSource{
	
	/**
	 * Its lifecycle calls onCreate, onResume, onPause and onDestroy are forwarded from the
	 * matching activity callbacks. onCreate must come before initMap reads the map.
	 */
	public MapView mapView;
	/**
	 * Kept so that initViews can hand the saved state to mapView.onCreate.
	 */
	public Bundle savedState;
	public UiSettings uiSettings;
	public AMap map;
	public LatLng location;
	/** 当前显示的留脚信息 **/
	public Feed stayInfo;
	/**
	 * Parcelable from the launching intent. It stands in as stayInfo when a successful response
	 * carries no stay_info.
	 */
	public Feed feed;
	private View headerView;
	private int titleHeight;
	private int marginTop = 0;
	private Profile profile;
	public SharedPreferences preferences;
	private MainActivity mainActivity;
	public ImageView addressDownIcon;
	private TextView addressNameView, addressView, msgNumView;
	public Button rightButton, leftButton;
	public long placeId = 0L;
	/**
	 * Replaced wholesale by each successful response's bbs_list. The adapter receives it through
	 * its constructor or setDiscusses.
	 */
	public List<Discuss> discussList = new ArrayList<Discuss>();
	public ArrayList<Memo> memoList = new ArrayList<Memo>();
	private TextView diaryNumView;
	public OnLocationChangedListener locationChangedListener;
	/** 在这个地方的人群 **/
	public LinearLayout localPersonLayout;
	/** 指定发布讨论 **/
	private View anchoredPublishView;
	public LinearLayout msgInfoLayout;
	public PullToRefreshListView listView;
	private DiscussAdapter discussAdapter;
	private PinnedSectionListView pinnedListView;
	private TextView myWordView;
	public Level level;
	/**
	 * True only when the last successful response carried stay_info. updateViews uses it to decide
	 * whether the address row is clickable and shows the down arrow.
	 */
	public Boolean hasStayInfo = false;
	private View titleView;
	private RelativeLayout.LayoutParams titleLayoutParams;
	public Boolean flagP = true, flagW = true;
	private LinearLayout addressLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the value is already set if initViews runs during
		// that call.
		savedState = savedInstanceState;
		super.onCreate(savedState);
	}
	
	@Override
	public void initViews() {
		Intent intent = getIntent();
		if (intent != null) {
			// placeId is only set here when the feed has a poi. Otherwise it stays 0L until the
			// server returns a stay with a poi, and onClick treats 0L as "no place yet" and answers
			// with a toast instead of opening the publish screen.
			feed = intent.getParcelableExtra("bundle_key_feet");
			if (feed != null && feed.poi !=null) 
			placeId = feed.poi.place_id;
		}
		setContentView(R.layout.dynamic);
		mainActivity = (MainActivity) MyApplication.fragmentActivity;
		marginTop = getResources().getDimensionPixelSize(
				R.dimen.publish_margin_top);
		titleHeight = getResources().getDimensionPixelSize(
				R.dimen.title_height);
		titleView =  findViewById(R.id.title);
		titleLayoutParams = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
		leftButton = (Button) findViewById(R.id.btn_left);
		leftButton.setOnClickListener(this);
		leftButton.setVisibility(View.VISIBLE);
		rightButton = (Button) findViewById(R.id.btn_right);
		rightButton.setOnClickListener(this);
		rightButton.setVisibility(View.GONE);
		addressNameView = (TextView) findViewById(R.id.tv_address_name);
		addressView = (TextView) findViewById(R.id.tv_address);
		addressLayout = (LinearLayout) findViewById(R.id.linear_address);
		addressLayout.setOnClickListener(this);
		listView = (PullToRefreshListView) findViewById(R.id.listview);
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			
			@Override
			public void onLastItemVisible() {
				System.out.println("llllllll");
			}
		});
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<PinnedSectionListView>() {
			
			@Override
			public void onRefresh(PullToRefreshBase<PinnedSectionListView> refreshView) {
				// With no network, the refresh is ended by posting onRefreshComplete to the view's
				// queue, so it runs after this callback returns rather than inside it.
				if (!HttpHelper.isNetworkAvailable(BbsDynamicActivity.this, true)) {
					refreshView.post(new Runnable() {
						
						@Override
						public void run() {
							listView.onRefreshComplete();
						}
					});
				} else {
					// Builds an abbreviated date-and-time string for now. It is shown as the
					// last-updated label before the request is sent.
					String label = DateUtils.formatDateTime(
							getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME
									| DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy()
							.setLastUpdatedLabel(label);
					loadData2();
				}
			}
		});
		anchoredPublishView = findViewById(R.id.anchored_publish);
		anchoredPublishView.setOnClickListener(this);
		addressDownIcon = (ImageView) findViewById(R.id.iv_address_down);
		pinnedListView = (PinnedSectionListView) listView.getRefreshableView();
		// Passing false as isSelectable keeps the footer, and the header below, from being
		// selectable list items.
		LinearLayout footerView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.list_bottom, null);
		pinnedListView.addFooterView(footerView, null, false);
		headerView = (View) LayoutInflater.from(this).inflate(
				R.layout.dynamic_header, null);
		msgNumView = (TextView) headerView.findViewById(R.id.btn_msg_num);
		diaryNumView = (TextView) headerView.findViewById(R.id.diary_num);
		localPersonLayout = (LinearLayout) headerView.findViewById(R.id.lly_local_person);
		localPersonLayout.setOnClickListener(this);
		myWordView = (TextView) findViewById(R.id.btn_my_word);
		myWordView.setOnClickListener(this);
		
		msgInfoLayout = (LinearLayout) anchoredPublishView.findViewById(R.id.lly_msg_info);
		
		leftButton.setVisibility(View.VISIBLE);
		// The header is attached here, before updateViews first sets an adapter. On older Android
		// releases, ListView rejects addHeaderView once an adapter is set.
		pinnedListView.addHeaderView(headerView, null, false);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		profile = FriendshipManager.getInstance().getCurrentFriend();
		mapView = (MapView) findViewById(R.id.map);
		mapView.setBackgroundColor(Color.TRANSPARENT);
		mapView.onCreate(savedState);
		initMap();
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		// Reloads every time the activity comes to the front, including the first time it is
		// shown. Returning from a child screen therefore also refetches.
		loadData2();
		
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}
	
	/**
	 * Does nothing while stayInfo is null. The first call creates the adapter and sets it on the
	 * list; later calls hand the new discussList to the existing adapter.
	 */
	public void updateViews() {
		if (stayInfo != null) {
			if (stayInfo.poi != null)
			msgNumView.setText(stayInfo.poi.total_visitor + "");
			// Names and addresses longer than 15 characters are cut. For example, a 20-character
			// name shows its first 15 characters followed by "...". Names of 15 or fewer
			// characters, or null, are set as they are.
			if (stayInfo != null && stayInfo.getName() != null && stayInfo.getName().length() > 15) {
				addressNameView.setText(stayInfo.getName().substring(0, 15) + "...");
			} else {
				addressNameView.setText(stayInfo.getName());
			}
			if (stayInfo != null && stayInfo.getPoiAddress() != null && stayInfo.getPoiAddress().length() > 15) {
				
				addressView.setText(stayInfo.getPoiAddress().substring(0, 15) + "...");
				
			} else {
				addressView.setText(stayInfo.getPoiAddress());
				
			}
			if (stayInfo.poi != null)
			diaryNumView.setText(stayInfo.poi.total_bbs +"");
			
			// The address row, which opens the stay menu, is only clickable when the server
			// returned this user's own stay info.
			if (hasStayInfo) {
				addressDownIcon.setVisibility(View.VISIBLE);
				addressLayout.setClickable(true);
			} else {
				addressLayout.setClickable(false);
				addressDownIcon.setVisibility(View.GONE);
			}
			
			if (discussAdapter == null) {
				discussAdapter = new DiscussAdapter(this, discussList,null, this);
				listView.setAdapter(discussAdapter);
				discussAdapter.notifyDataSetChanged();
			} else {
				discussAdapter.setDiscusses(discussList);
				discussAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			Intent addDiary = new Intent(BbsDynamicActivity.this, PublishDiaryActivity.class);
			addDiary.putExtra("bundle_key_placeId", stayInfo.poi.place_id+"");
			addDiary.putExtra("bundle_key_post_type", 0);
			addDiary.putExtra("bundle_key_place_name", addressNameView.getText().toString());
			addDiary.putExtra("bundle_key_placeId_address", addressView.getText().toString());
			startActivity(addDiary);
			break;
		case R.id.anchored_publish:
		case R.id.send_layout:
			// The place check below runs only when ensureLoggedIn returns false.
			Boolean isLogin = AppHelper.ensureLoggedIn(BbsDynamicActivity.this);
			if (!isLogin) {
				
				long poi_id = 0L;
				try {
					poi_id = Long.valueOf(placeId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A placeId of 0 means no place is known yet, so a toast is shown instead.
				// Otherwise the publish screen is started with request code 1, which
				// onActivityResult handles.
				if (0 != poi_id && 0L != poi_id) {
					Intent dissIntent = new Intent(BbsDynamicActivity.this, PublicDiscussActivity.class);
					dissIntent.putExtra("bundle_key_post_type", 0);
					dissIntent.putExtra("bundle_key_placeId", poi_id);
					dissIntent.putExtra("bundle_key_place_name", addressNameView.getText().toString());
					dissIntent.putExtra("bundle_key_placeId_address", addressView.getText().toString());
					startActivityForResult(dissIntent, 1);
				} else {
					Toast.makeText(BbsDynamicActivity.this, "正在获取您的位置请稍后", Toast.LENGTH_SHORT).show();
				}
				
			}
			break;
		case R.id.btn_my_word:
			// Uses the main activity as the context and the current user's uid as the profile.
			// placeId is passed as a long even when it is still 0.
			Intent myWord = new Intent(mainActivity, MyWordsPublishActivity.class);
			Bundle bundle = new Bundle();
			Friendship you = new Friendship(mainActivity.currentUid);
			bundle.putInt("from_type", 1);
			bundle.putParcelable("bundle_key_profile", you);
			
			long poi_id_many = 0L;
			try {
				poi_id_many=placeId;
			} catch (Exception e) {
				e.printStackTrace();
			}
			bundle.putLong("bundle_key_placeId", poi_id_many);
			bundle.putString("bundle_key_place_name", addressNameView.getText().toString());
			bundle.putString("bundle_key_placeId_address", addressView.getText().toString());
			myWord.putExtras(bundle);
			startActivity(myWord);
			break;
		case R.id.lly_local_person:
			Intent userStay = new Intent(BbsDynamicActivity.this, UserStayListActivity.class);
			// Without a stay that has a poi, the click starts nothing.
			if (stayInfo != null && stayInfo.poi != null) {
				userStay.putExtra("bundle_key_placeId", stayInfo.poi.place_id+"");
				userStay.putExtra(UserStayListActivity.USER_NUM_EXTRA, stayInfo.poi.total_visitor+"");
				startActivity(userStay);
			}
			break;
		case R.id.linear_address:
			// The menu dialog is shown only for a stay with a non-zero stay_id. It is added
			// through a fragment transaction under the tag "FeedSettingFragment" and receives the
			// whole stay as a parcelable.
			if (stayInfo != null && stayInfo.stay_id != 0) {
				DynamicMenuDialog pDialog = new DynamicMenuDialog();
				Bundle b = new Bundle();
				b.putInt("TAG_MODIFY_POSITION", 0);
				b.putString("from_type", "0");
				b.putString("bundle_key_stay_id", stayInfo.stay_id+"");
				b.putParcelable("bundle_key_feet", stayInfo);
				pDialog.setArguments(b);
				getSupportFragmentManager().beginTransaction()
						.add(pDialog, "FeedSettingFragment").commit();
			}
			
			break;
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each case edits discussAdapter.discusses in place and notifies the adapter, so the list
		// changes without a network reload.
		switch (requestCode) {
		case 1:
			/** 发言成功 */
			// The memo screen finishes without a result, so data is null then.
			if (data == null) {
				break;
			}
			Discuss new_disicuss = (Discuss) data.getParcelableExtra("bundle_key_new_discuss");
			if (new_disicuss != null) {
				// Index 0 places the new discussion at the top of the list.
				discussAdapter.discusses.add(0, new_disicuss);
				discussAdapter.notifyDataSetChanged();
			}
			break;
		case 2:
			/** 发布回复内容*/
			Reply newReply = (Reply) data.getParcelableExtra("bundle_key_post_reply");
			if (newReply != null) {
				// Every discussion whose bbs_id matches the reply gets its comment count raised by
				// one.
				for (Discuss d : discussAdapter.discusses) {
					if (newReply.bbs_id == d.bbs_id) {
						d.comment_count++;
					}
				}
				discussAdapter.notifyDataSetChanged();
			}
			break;
		case 3:
			/** 回复内容详情页 */
			Boolean rDelDiss = data.getBooleanExtra("bundle_key_rdel_discuss", false);
			Discuss replyDiss = (Discuss) data.getParcelableExtra("bundle_key_post_reply_discuss");
			int replyNum = data.getIntExtra("bundle_key_reply_num", 0);
			int replyPraiseNum = data.getIntExtra("bundle_key_reply_praise_num", 0);
			// On deletion, only the first discussion with a matching bbs_id is removed. The search
			// stops before removing, so the list is not changed while it is being iterated.
			if (rDelDiss) {
				if (replyDiss != null) {
					List<Discuss> del_discisses = discussAdapter.discusses;
					Discuss find_discuss = null;
					for (Discuss discuss : del_discisses) {
						if (replyDiss.bbs_id == discuss.bbs_id) {
							find_discuss = discuss;
							break;
						}
					}
					if (find_discuss != null) {
						del_discisses.remove(find_discuss);
					}
				}
			} else {
				if (replyDiss != null) {
					for (Discuss d : discussAdapter.discusses) {
						if (replyDiss.bbs_id == d.bbs_id) {
							d.comment_count = replyNum;
							// The liked flag is inferred from how the count changed. If
							// favour_count is 3 and the detail screen returns 4, is_favour becomes
							// 1. If it returns 2, is_favour becomes 0. If it returns 3, the flag
							// stays as it was.
							if (d.favour_count < replyPraiseNum) {
								d.is_favour = 1;
							} else if (d.favour_count > replyPraiseNum) {
								d.is_favour = 0;
							}
							d.favour_count = replyPraiseNum;
						}
					}
				}
			}
			discussAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}
	@Override
	public void onMapLoaded() {
		// Reads the location field, which is set only after a response arrives. The 0.9 vertical
		// anchor puts a point near the icon's bottom edge on the coordinate. The camera zooms to
		// level 14.
		map.addMarker(new MarkerOptions().position(location).icon(BitmapDescriptorFactory.fromResource(R.drawable.feedetail_custom_loca)).anchor(0.5f, 0.9f).perspective(false));
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 14));
	}
	
	/**
	 * The map calls this when its location layer is enabled in initMap. The listener is stored as
	 * it is, and deactivate clears it.
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		locationChangedListener = listener;
	}
	@Override
	public void deactivate() {
		locationChangedListener = null;
	}
	
	private void initMap() {
		// Hides the zoom, my-location and compass controls and disables tilt and rotate gestures.
		// It then enables the location layer with this activity as its source.
		map = mapView.getMap();
		uiSettings = map.getUiSettings();
		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setMyLocationButtonEnabled(false);
		uiSettings.setCompassEnabled(false);
		uiSettings.setTiltGesturesEnabled(false);
		uiSettings.setRotateGesturesEnabled(false);

		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.map_gps)); // 设置小蓝点的图标
		// Colours are ARGB ints: a partly transparent white stroke and a more transparent white
		// fill.
		myLocationStyle.strokeColor(0xC2FFFFFF);// 设置圆形的边框颜色
		myLocationStyle
				.radiusFillColor(0x8FFFFFFF);
		myLocationStyle.strokeWidth(AppHelper.dpToPx(getApplicationContext(), 4));// 设置圆形的边框粗细
		map.setMyLocationStyle(myLocationStyle);
		map.setLocationSource(this);// 设置定位资源
		map.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
	}
	
	public void showLocation(LatLng location) {
		// Clearing first removes earlier markers, so each call leaves only the new marker before
		// the camera moves to zoom 14.
		map.clear();
		map.addMarker(new MarkerOptions().position(location).icon(BitmapDescriptorFactory.fromResource(R.drawable.location_logo_map_a)).anchor(0.5f, 0.5f).perspective(false));
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 14));
	}
	
	
	public void loadData2() {
		// Dismisses the loading dialog before the request, and again in the callback. placeId is
		// sent as a decimal string, so it is "0" when no place is known yet.
		mLoadingDialog.dismiss();
		BbsLatestRequest latestVisitorRequest = new BbsLatestRequest(this,
				MainActivity.ixnoriaUid, placeId+"");
		FutureCallback<TrendResponsor> latestVisitorCallback = new FutureCallback<TrendResponsor>() {

			@Override
			public void onCompleted(Exception e, TrendResponsor result) {
				handleResponse(e, result);
			}

			public void handleResponse(Exception e, TrendResponsor response) {

				mLoadingDialog.dismiss();

				// A null response, or one whose result flag is false, shows a connection-error
				// toast. In both cases the refresh indicator is ended.
				if (response != null && response.result) {
					if (response.stay_info != null) {
						stayInfo = response.stay_info;
						hasStayInfo = true;
						// Updating placeId here lets the next reload and the publish button use
						// the place the server returned.
						if (stayInfo.poi != null)
							placeId = stayInfo.poi.place_id;
					} else {
						hasStayInfo = false;
						// With no stay from the server, the intent's feed is shown, and
						// hasStayInfo turns off the address menu.
						stayInfo = feed;
					}
					
					if (stayInfo != null) {
					location = new LatLng(stayInfo.lat, stayInfo.lng);
					// showLocation touches the map, so it is posted to the UI thread.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							showLocation(location);
						}
					});
					}
					// The memo list is replaced only when the response has one, but the discussion
					// list and level are always replaced.
					discussList = response.bbs_list;
					if (response.memo_list != null)
						memoList = response.memo_list;
					level = response.level;
					updateViews();
					listView.onRefreshComplete();
				} else {
					Toast toast = Toast.makeText(BbsDynamicActivity.this,
							getString(R.string.connect_exception), Toast.LENGTH_LONG);
					toast.show();
					listView.onRefreshComplete();
				}

			}
		};
		HttpHelper.get(this, latestVisitorRequest.buildUrl(),
				new TypeToken<TrendResponsor>() {
				}, latestVisitorCallback);
	}
	

}
