/*
 * Shows a pull-to-refresh feed of weather-card entries, always requested with card id "2", under a
 * tappable header. onCreate starts a first load, and the list then changes through three request
 * paths: loadDynamics replaces the list, refreshDynamics clears and refills it on pull-down, and
 * loadMoreDynamics appends when the last row becomes visible. All three paths and the adapter
 * share the activity's dynamics list; the adapter reads it on every call and its constructor
 * repoints it. The Weibo share callbacks turn share results into toasts, and onActivityResult
 * forwards login results to the share helper.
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

public class CardWeatherDynamicActivity extends BaseActivity implements
		View.OnClickListener, IWeiboHandler.Response {
	public static String USER_NUM_KEY = "user_num";
	ArrayList<Dynamic> dynamics = new ArrayList<Dynamic>();
	private PullToRefreshListView listView;
	TextView titleView;
	private PinnedSectionListView pinnedListView;
	DynamicAdapter adapter;
	public ImageView cardInfoImage;
	public TextView cardInfoText;
	public String cardId = "";
	public String weatherText = "";
	public int userNum = 0;
	public ImageView rightImage;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_near_list_view);
		Intent intent = getIntent();
		// A missing extra falls back to an empty string, so cardId is never null.
		cardId = intent
				.getStringExtra("bundle_key_card_id") != null ? intent
				.getStringExtra("bundle_key_card_id")
				: "";
		titleView = (TextView) findViewById(R.id.txt_title);
		titleView.setText("晴雨卡");
		titleView.setTextColor(getResources().getColor(R.color.delet));
		listView = (PullToRefreshListView) findViewById(R.id.card_near_list_view);
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		// The first load runs asynchronously; its callback creates the adapter later, after the
		// header below has been attached.
		loadDynamics(0, 0);
		TextView btn_right = (TextView) findViewById(R.id.btn_right);
		btn_right.setOnClickListener(this);
		btn_right.setTextColor(getResources().getColor(R.color.delet));
		View topView = getLayoutInflater().inflate(R.layout.card_top_bg, null);
		cardInfoImage = (ImageView) topView.findViewById(R.id.card_info_image);
		cardInfoImage.setImageDrawable(getResources().getDrawable(
				R.drawable.qingyu_top));
		cardInfoText = (TextView) topView.findViewById(R.id.card_info);
		cardInfoImage.setOnClickListener(this);
		cardInfoText.setOnClickListener(this);
		userNum = intent.getIntExtra("bundle_key_user_num", 0);
		pinnedListView = listView.getRefreshableView();
		// Passing false makes the header unselectable, so tapping it only reaches the click
		// listeners set on its image and text.
		pinnedListView.addHeaderView(topView, null, false);
		cardInfoText.setText("卡牌动态");
		rightImage = (ImageView) findViewById(R.id.iv_right);
		rightImage.setOnClickListener(this);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<PinnedSectionListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<PinnedSectionListView> refreshView) {
				// When offline, completion is posted rather than called inline, so it runs after
				// this callback returns and the list leaves its refreshing state.
				if (!HttpHelper.isNetworkAvailable(CardWeatherDynamicActivity.this,true)) {
					refreshView.post(new Runnable() {
						@Override
						public void run() {
							listView.onRefreshComplete();
						}
					});
				} else {
					refreshDynamics(0, 0, listView);
				}
			}
		});
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// An empty list has no cursor, so nothing is requested. Otherwise the last row's
				// create_time is the cursor with direction 1; for example, a last item with
				// create_time 1000 requests older entries from 1000.
				if (dynamics.size() > 0) {
					loadMoreDynamics(dynamics.get(dynamics.size() - 1).create_time,
							1);
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		// The header image and the header text share one branch, and both open the weather-card
		// screen.
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.card_info_image:
		case R.id.card_info:
			Intent intent = new Intent(CardWeatherDynamicActivity.this,
					OpenWeatherCardActivity.class);
			intent.putExtra("bundle_key_user_num", userNum);
			intent.putExtra("openType", 1);
			startActivity(intent);
			break;
		case R.id.iv_right:
			Intent intent1 = new Intent(CardWeatherDynamicActivity.this, AddCardFriendsActivity.class);
			// Here the card id goes as the int 2, while the feed requests send it as the string
			// "2".
			intent1.putExtra(AddCardFriendsActivity.EXTRA_CARD_ID, 2);
			startActivity(intent1);
			break;
		}
	}

	/**
	 * Dismissing before showing resets a dialog that may still be up from an earlier request. On
	 * success the whole list is replaced and a fresh adapter is set; on failure the list is kept
	 * and the dialog is still closed.
	 */
	public void loadDynamics(long last_card_id, final int direction) {
		mLoadingDialog.dismiss();
		mLoadingDialog.show();
		// Requires MyApplication.fragmentActivity to be a MainActivity with ixnoriaService set.
		// Otherwise the cast or the call throws.
		MainActivity mainActivity = (MainActivity) MyApplication.fragmentActivity;
		FeedCardListRequest cardListRequest = new FeedCardListRequest(this,
				last_card_id, direction,mainActivity.ixnoriaService.getEngineInfo());
		cardListRequest.setCardId("2");
		HttpHelper.getWithDialog(this, cardListRequest.buildUrl(),
				new TypeToken<DynamicResponsor>() {
				}, new FutureCallback() {
					@Override
					public void onCompleted(Exception e,
							Object response) {
						handleResponse(e, (DynamicResponsor) response);
					}

					public void handleResponse(Exception e,
							DynamicResponsor response) {
						if (response != null && response.result) {
							dynamics = response.feed_list;
							// A null feed_list is replaced with an empty list by the adapter
							// constructor, so getCount works on an empty response.
							adapter = new DynamicAdapter(dynamics, null);
							listView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}
						mLoadingDialog.dismiss();
					}
				}, mLoadingDialog);
	}

	/**
	 * A null view skips the network check and the refresh-label update. Direction 0 empties the
	 * list before appending, which turns it into the latest page; any other direction only
	 * appends. No dialog is passed, so a pull-down does not block the screen.
	 */
	public void refreshDynamics(long last_dynamic_id, final int direction,
			final PullToRefreshBase<PinnedSectionListView> view) {
		if (view != null
				&& !HttpHelper
						.isNetworkAvailable(CardWeatherDynamicActivity.this,true)) {
			view.post(new Runnable() {
				@Override
				public void run() {
					view.onRefreshComplete();
				}
			});
		} else {
			MainActivity mainActivity = (MainActivity) MyApplication.fragmentActivity;
			FeedCardListRequest cardListRequest = new FeedCardListRequest(this,
					last_dynamic_id, direction,mainActivity.ixnoriaService.getEngineInfo());
			cardListRequest.setCardId("2");
			HttpHelper.getWithDialog(this, cardListRequest.buildUrl(),
					new TypeToken<DynamicResponsor>() {
					}, new FutureCallback() {
						@Override
						public void onCompleted(Exception e,
								Object response) {
							handleResponse(e, (DynamicResponsor) response);
						}

						public void handleResponse(Exception e,
								final DynamicResponsor dynamicsResponse) {
							if (dynamicsResponse != null
									&& dynamicsResponse.result) {
								if (direction == 0) {
									dynamics.clear();
								}
								if (dynamics != null
										&& dynamicsResponse.feed_list != null) {
									dynamics.addAll(dynamicsResponse.feed_list);
								}
								// The adapter is created here only if the initial load never
								// succeeded, so a first load that failed can be recovered by
								// pulling down.
								if (adapter == null) {
									adapter = new DynamicAdapter(dynamics, null);
									listView.setAdapter(adapter);
								}
								adapter.notifyDataSetChanged();
							}
							// The label and completion are updated even when the response failed,
							// so the refresh spinner always stops.
							if (view != null) {
								String label = DateUtils
										.formatDateTime(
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
						}
					}, null);
		}
	}

	/**
	 * Appends the next page after the given cursor to the shared list without clearing it. A short
	 * toast confirms each successful page.
	 */
	public void loadMoreDynamics(long last_card_id, final int direction) {
		mLoadingDialog.dismiss();
		mLoadingDialog.show();
		MainActivity mainActivity = (MainActivity) MyApplication.fragmentActivity;
		FeedCardListRequest cardListRequest = new FeedCardListRequest(this,
				last_card_id, direction,mainActivity.ixnoriaService.getEngineInfo());
		cardListRequest.setCardId("2");
		HttpHelper.getWithDialog(this, cardListRequest.buildUrl(),
				new TypeToken<DynamicResponsor>() {
				}, new FutureCallback() {
					@Override
					public void onCompleted(Exception e,
							Object response) {
						handleResponse(e, (DynamicResponsor) response);
					}

					public void handleResponse(Exception e,
							DynamicResponsor response) {
						if (response != null && response.result) {
							if (dynamics != null && response.feed_list != null) {
								dynamics.addAll(response.feed_list);
							}
							adapter.notifyDataSetChanged();
							Toast.makeText(
									CardWeatherDynamicActivity.this,
									"加载完毕 ....",
									Toast.LENGTH_SHORT).show();
						}
						mLoadingDialog.dismiss();
					}
				}, mLoadingDialog);
	}

	/**
	 * Keeps no list of its own: getCount and getDynamic read the activity's dynamics field, so any
	 * add, clear or reassignment of that field is what the list shows after the next notify.
	 */
	public class DynamicAdapter extends BaseAdapter implements
			PinnedSectionListView.PinnedSectionListAdapter {
		private LayoutInflater inflater;
		DisplayImageOptions options;

		@Override
		public Object getItem(int position) {
			return getDynamic(position);
		}

		public DynamicAdapter(ArrayList<Dynamic> dynamics,
				DisplayImageOptions options) {
			if (dynamics != null) {
				CardWeatherDynamicActivity.this.dynamics = dynamics;
			} else {
				CardWeatherDynamicActivity.this.dynamics = new ArrayList<Dynamic>();
			}
			inflater = getLayoutInflater();
			this.options = options;
		}

		@Override
		public int getCount() {
			return dynamics.size();
		}

		public Dynamic getDynamic(int pos) {
			return dynamics.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		/**
		 * Recycles rows through a view holder stored in the tag, so findViewById runs only when a
		 * row is first inflated.
		 */
		@Override
		public View getView(final int pos, View convertView1, ViewGroup parent) {
			DynamicViewHolder vh = null;
			View convertView = convertView1;
			if (convertView == null) {
				vh = new DynamicViewHolder();
				convertView = inflater.inflate(R.layout.row_weather_card,
						parent, false);
				vh.avatarView = (ImageView) convertView
						.findViewById(R.id.user_avatar);
				vh.userName = (TextView) convertView
						.findViewById(R.id.user_name);
				vh.openTime = (TextView) convertView
						.findViewById(R.id.open_time);
				vh.weatherInfo = (TextView) convertView
						.findViewById(R.id.weather_info);
				vh.placeInfo = (TextView) convertView
						.findViewById(R.id.place_info);
				vh.temperatureView = (TextView) convertView
						.findViewById(R.id.temperature);
				convertView.setTag(vh);
			} else {
				vh = (DynamicViewHolder) convertView.getTag();
			}
			final Dynamic dynamic = getDynamic(pos);
			if (dynamic.from_user != null) {
				vh.userName.setText(dynamic.from_user.getName());
			}
			// create_time is in seconds and is multiplied by 1000 for the formatter; zero is
			// treated as no time.
			if (0 != dynamic.create_time) {
				vh.openTime.setText(TimeFormatter.formatTime(dynamic.create_time * 1000)+"");
			}
			// Null or empty avatar URLs fall back to the bundled default image.
			if (dynamic.from_user != null && dynamic.from_user.avatar != null
					&& !TextUtils.isEmpty(dynamic.from_user.avatar)) {
				ImageLoader.getInstance().displayImage(dynamic.from_user.avatar,
						vh.avatarView, options);
			} else {
				vh.avatarView.setImageResource(R.drawable.userinfo_avatar_blue);
			}
			// Requires weather and location to be non-null. Locations over 13 characters are cut
			// to 13 plus "...", so a 20-character name shows as 16 characters.
			if (dynamic.weather.location.length() > 13) {
				String loaction = dynamic.weather.location.substring(0, 13)
						+ "...";
				vh.placeInfo.setText(loaction);
			} else {
				vh.placeInfo.setText(dynamic.weather.location);
			}
			vh.avatarView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Friendship friendship = new Friendship();
					// The row's sender is wrapped in a Friendship because ProfileActivity reads
					// the "friendship" extra.
					friendship.setProfile(dynamic.from_user);
					Intent intent2 = new Intent(
							CardWeatherDynamicActivity.this,
                            ProfileActivity.class);
					intent2.putExtra("friendship", friendship);
					startActivity(intent2);
				}
			});
			vh.temperatureView.setText(dynamic.weather.temperature+"°C");
			int temperature = 0;
			// A temperature that does not parse, such as an empty string, becomes 0 and is shown
			// in the low color.
			try {
				temperature = Integer.valueOf(dynamic.weather.temperature);
			} catch (Exception e) {
				e.printStackTrace();
				temperature = 0;
			}
			// Only values above 32 use the high color: "33" is high, and "32" is low.
			if (temperature > 32) {
				vh.temperatureView.setTextColor(getResources().getColor(
						R.color.temperature_high));
			} else {
				vh.temperatureView.setTextColor(getResources().getColor(
						R.color.temperature_low));
			}
			vh.weatherInfo.setText(dynamic.weather.weather);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WeatherDetailFragment ft=new WeatherDetailFragment();
					Bundle bundle=new Bundle();
					bundle.putParcelable("bundle_key_dynamic", dynamic);
					ft.setArguments(bundle);
					// The detail fragment is added over shot_frame and pushed on the back stack,
					// so Back removes it. commitAllowingStateLoss lets the commit go through even
					// after the state has been saved.
					FragmentTransaction ft1=getSupportFragmentManager().beginTransaction();
					ft1.add(R.id.shot_frame, ft,"WeatherDetailFragment");
					ft1.addToBackStack(null);
					ft1.commitAllowingStateLoss();
				}
			});
			return convertView;
		}

		@Override
		public boolean isItemViewTypePinned(int position) {
			// No section is ever pinned, so the pinned-section list behaves as a plain list.
			return false;
		}

		class DynamicViewHolder {
			ImageView avatarView;
			TextView userName;
			TextView placeInfo;
			TextView openTime;
			TextView weatherInfo;
			TextView temperatureView;
		}

	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		// 0, 1 and 2 map to success, cancel and failure toasts; only failure shows the message and
		// code, and any other code shows nothing.
		switch (baseResp.errCode) {
		case 0:
			Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
			break;
		case 1:
			Toast.makeText(this, "取消分享", Toast.LENGTH_LONG).show();
			break;
		case 2:
			Toast.makeText(
					this,
					"分享失败:" + baseResp.errMsg + ",code="
							+ baseResp.errCode, Toast.LENGTH_LONG).show();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The SSO handler is forwarded the result only when a Weibo login has set it.
		if (WeiboShareHelper.getInstance(this).ssoHandler != null) {
			WeiboShareHelper.getInstance(this).ssoHandler.authorizeCallBack(
					requestCode, resultCode, data);
		}
	}

	/**
	 * 接收微客户端博请求的数据。 当微博客户端唤起当前应用并进行分享时，该方法被调用。
	 * 
	 * @param intent
	 *            用于接收从第三方或者微单对接发启微博客户端的需要的数据。
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// Passing this makes the share API report the result back through onResponse.
		WeiboShareHelper.getInstance(this).weiboShareApi.handleWeiboResponse(
				intent, this);
		super.onNewIntent(intent);
	}
}
