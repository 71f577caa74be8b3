/*
 * Shows a pull-to-refresh list of feed entries under a card header, loaded from the server with a
 * FeedCardListRequest. onCreate starts an initial load that builds the adapter. Pulling down
 * reloads with mode 0, which clears and refills the list. Reaching the last row asks for more with
 * the last entry's create_time and mode 1, and the results are appended. The activity and its
 * inner adapter share the dynamics field. The activity also shows toasts for Weibo share results
 * and forwards sign-in results to the Weibo helper.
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
import android.widget.RelativeLayout;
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

public class CardRouteDynamicActivity extends BaseActivity implements
		View.OnClickListener,IWeiboHandler.Response  {
	/**
	 * The adapter reads this list through getCount and getDynamic, and its constructor reassigns
	 * this field. Every load therefore appends to whatever list the newest adapter was built with.
	 */
	ArrayList<Dynamic> dynamics = new ArrayList<Dynamic>();
	public DynamicAdapter adapter;
	TextView txt_title;
	private PullToRefreshListView listView;
	public static String USER_NUM_KEY = "user_num";
	public String cardId = "";
	public String label = "";
	public int userNum = 0;
	public TextView  cardInfo;
	public ImageView cardImage;
	public ImageView rightIcon;
	private PinnedSectionListView pinnedListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_near_list_view);
		Intent data = getIntent();
		// A missing extra gives an empty string here, not null.
		cardId = data.getStringExtra("bundle_key_card_id") != null ? data
				.getStringExtra("bundle_key_card_id") : "";
		txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText("出没卡");
		txt_title.setTextColor(getResources().getColor(R.color.delet));
		listView = (PullToRefreshListView) findViewById(R.id.card_near_list_view);

		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);

		
		// This first load uses create_time 0 and mode 0. It builds the adapter and attaches it
		// to the list.
		loadDynamics(0, 0);
		
	        TextView btn_right = (TextView) findViewById(R.id.btn_right);
	    btn_right.setOnClickListener(this);
	    btn_right.setTextColor(getResources().getColor(R.color.delet));
	    rightIcon = (ImageView) findViewById(R.id.iv_right);
	    rightIcon.setOnClickListener(this);
	    
	    
	    
		// The header is inflated with no parent. It is attached at 92 with isSelectable false, so
		// tapping it only fires the image and text listeners set below.
		View card_top_view = getLayoutInflater().inflate(R.layout.card_top_bg,
				null);
		cardImage = (ImageView) card_top_view
				.findViewById(R.id.card_info_image);
		cardImage.setImageDrawable(this.getResources().getDrawable(
				R.drawable.chumo_top));
		cardInfo = (TextView) card_top_view.findViewById(R.id.card_info);
		cardImage.setOnClickListener(this);
		cardInfo.setOnClickListener(this);
		// Defaults to 0 when the extra is absent. The value is passed unchanged to
		// OpenRouteCardActivity in onClick.
		userNum = data.getIntExtra("bundle_key_user_num", 0);
		
		// The header must go on the inner PinnedSectionListView that getRefreshableView returns,
		// not on the pull-to-refresh wrapper.
		pinnedListView=listView.getRefreshableView();
		pinnedListView.addHeaderView(card_top_view, null, false);

		cardInfo.setText("卡牌动态");
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<PinnedSectionListView>() {

			@Override
			public void onRefresh(final PullToRefreshBase<PinnedSectionListView> arg0) {
				if (!HttpHelper.isNetworkAvailable(
						CardRouteDynamicActivity.this, true)) {
					// When offline, completion is posted instead of called directly, so the
					// spinner is stopped on a later pass of the UI thread, after this callback has
					// returned.
					arg0.post(new Runnable() {
						public void run() {
							listView.onRefreshComplete();
						}
					});
				} else
					loadDynamics(0, 0, listView);
			}

		});
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// An empty list has no last create_time to page from. A successful load is the
				// only thing that fills the list, and every such load also makes the adapter, so a
				// non-empty list means loadMore can use it.
				if (dynamics.isEmpty())
					return;
				// For example, if the last entry has create_time 1000, the request goes out with
				// create_time 1000 and mode 1, and its results are added after the current rows.
				loadMore(
						dynamics.get(dynamics.size() - 1).create_time,
						1);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		// The header image and the header text open the same screen.
		case R.id.card_info_image:
		case R.id.card_info:
			Intent intent = new Intent(this, OpenRouteCardActivity.class);
			intent.putExtra("bundle_key_user_num", userNum);
			intent.putExtra("openType", 1);
			startActivity(intent);
			break;

	     case R.id.iv_right: 
	    	 Intent intent_add = new Intent(this, AddCardFriendsActivity.class);
	    	 intent_add.putExtra(AddCardFriendsActivity.EXTRA_CARD_ID, 3);
	      startActivity(intent_add);
	      break;
	    
		}
	}

	/**
	 * Used for the first load only. It swaps in the response's list and builds a new adapter
	 * around it. The dialog is dismissed whether or not the request succeeds.
	 */
	public void loadDynamics(long create_time, int loadmode) {
		this.mLoadingDialog.dismiss();
		this.mLoadingDialog.show();
		// Engine info comes from casting MyApplication.fragmentActivity to MainActivity, so that
		// static field must hold a MainActivity when this runs.
		FeedCardListRequest request = new FeedCardListRequest(this,
				create_time, loadmode,
				((MainActivity) MyApplication.fragmentActivity)
				.ixnoriaService.getEngineInfo());    
		request.setCardId("3");
		HttpHelper.getWithDialog(this, request.buildUrl(),
				new TypeToken<DynamicResponsor>() {
				}, new FutureCallback<DynamicResponsor>() {
					@Override
					public void onCompleted(Exception e, DynamicResponsor result) {
						if (result != null&&result.result) {
							// If feed_list is null, the adapter constructor puts a new empty list
							// into dynamics in its place, so getCount still works.
							dynamics = result.feed_list;
							adapter = new DynamicAdapter(dynamics, null);
							listView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}
						mLoadingDialog.dismiss();
					}
				}, this.mLoadingDialog);
	}

	/**
	 * This is the refresh path. Mode 0 clears and refills the same list object, so an adapter that
	 * is already attached only needs a notify. No dialog is passed, so no spinner is shown.
	 */
	public void loadDynamics(long create_time, final int loadmode,
			final PullToRefreshBase<PinnedSectionListView> refreshView) {
		// With a null refreshView the network check is skipped and the request is always sent. The
		// label and spinner steps after the response are skipped as well.
		if (refreshView != null && !HttpHelper.isNetworkAvailable(this, true)) {
			refreshView.post(new Runnable() {
				public void run() {
					refreshView.onRefreshComplete();
				}
			});
		} else {
			FeedCardListRequest request = new FeedCardListRequest(this,
					create_time, loadmode,
					((MainActivity) MyApplication.fragmentActivity)
							.ixnoriaService.getEngineInfo());
			request.setCardId("3");
			HttpHelper.getWithDialog(this, request.buildUrl(),
					new TypeToken<DynamicResponsor>() {
					}, new FutureCallback<DynamicResponsor>() {
						@Override
						public void onCompleted(Exception e,
								DynamicResponsor result) {
							if (result != null&&result.result) {
								// a fresh load replaces the current list
								if (loadmode == 0)
									dynamics.clear();
								// Worked example: in mode 0, a list of 20 entries and a response
								// of 10 are cleared and then added, leaving 10. A null feed_list
								// leaves the list unchanged, which is empty after a mode 0 clear.
								if (dynamics != null && result.feed_list != null)
									dynamics.addAll(result.feed_list);
								// The adapter is built only once. After that a notify is enough,
								// because it reads this same list object.
								if (adapter == null) {
									adapter = new DynamicAdapter(dynamics, null);
									listView.setAdapter(adapter);
								}
								adapter.notifyDataSetChanged();
							}
							// This runs even when result is null or unsuccessful, so a failed pull
							// still ends the spinner and updates the last-updated label.
							if (refreshView != null) {
								String refresh_time = DateUtils
										.formatDateTime(
												MyApplication.getInstance(),
												System.currentTimeMillis(),
												DateUtils.FORMAT_SHOW_TIME
														| DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);
								refreshView.getLoadingLayoutProxy()
										.setLastUpdatedLabel(refresh_time);
								refreshView.onRefreshComplete();
								listView.onRefreshComplete();
							}
						}
					}, null);
		}
	}

	/**
	 * Appends one page to the current list. It calls the adapter directly, relying on the caller's
	 * non-empty guard to ensure one exists. The toast is shown only when the response succeeds.
	 */
	public void loadMore(long create_time, int mode) {
		this.mLoadingDialog.dismiss();
		this.mLoadingDialog.show();
		FeedCardListRequest request = new FeedCardListRequest(this,
				create_time, mode,
				((MainActivity) MyApplication.fragmentActivity)
						.ixnoriaService.getEngineInfo());
		request.setCardId("3");
		HttpHelper.getWithDialog(this, request.buildUrl(),
				new TypeToken<DynamicResponsor>() {
				}, new FutureCallback<DynamicResponsor>() {
					@Override
					public void onCompleted(Exception e, DynamicResponsor result) {
						if (result != null&&result.result) {
							if (dynamics != null && result.feed_list != null)
								dynamics.addAll(result.feed_list);
							adapter.notifyDataSetChanged();
							Toast.makeText(CardRouteDynamicActivity.this, "加载完毕 ....", Toast.LENGTH_SHORT).show();
						}
						mLoadingDialog.dismiss();
					}
				}, this.mLoadingDialog);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * An inner class with no list of its own. getCount and getDynamic read the activity's dynamics
	 * field, which the constructor also sets.
	 */
	public class DynamicAdapter extends BaseAdapter implements
			PinnedSectionListView.PinnedSectionListAdapter {
		private LayoutInflater inflater;

		DisplayImageOptions imageOptions;

		class ViewHolder {
			RelativeLayout rootLayout;
			ImageView avatar;
			TextView userName, openTime, placeView, rightText;
		}

		@Override
		public Object getItem(int position) {
			return getDynamic(position);
		}

		/**
		 * A null list is replaced by a new empty one, so getCount never sees null.
		 */
		public DynamicAdapter(ArrayList<Dynamic> results,
				DisplayImageOptions options) {
			if (results != null)
				dynamics = results;
			else {
				dynamics = new ArrayList<Dynamic>();
			}
			inflater = getLayoutInflater();
			imageOptions = options;
		}

		public int getCount() {
			return dynamics.size();
		}

		public Dynamic getDynamic(int position) {
			return dynamics.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// A new row inflates its views once and keeps them in a ViewHolder tag. A recycled row
			// reads them back from that tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = this.inflater.inflate(R.layout.row_route_card,
						parent, false);
				holder.rootLayout = (RelativeLayout) convertView
						.findViewById(R.id.rl);
				holder.avatar = (ImageView) convertView
						.findViewById(R.id.user_avatar);
				holder.userName = (TextView) convertView
						.findViewById(R.id.user_name);
				holder.openTime = (TextView) convertView
						.findViewById(R.id.open_time);
				holder.placeView = (TextView) convertView
						.findViewById(R.id.my_place);
				holder.rightText = (TextView) convertView
						.findViewById(R.id.rigth_txt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Dynamic dynamic = getDynamic(position);

			if (dynamic.from_user != null) {
				holder.userName.setText(dynamic.from_user.getName());
			}

			// A create_time of 0 leaves the time text as it was. Any other value is multiplied by
			// 1000 before formatting, so 1500 becomes 1500000.
			if (0 != dynamic.create_time) {
				holder.openTime.setText(String.valueOf(TimeFormatter
						.formatTime(dynamic.create_time * 1000)));
			}

			// The listener is set again on every bind so that it captures the dynamic for the
			// current position, not the row's earlier one.
			holder.avatar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Friendship friendship = new Friendship();
					friendship.setProfile(dynamic.from_user);
					Intent intentProfile = new Intent(
							CardRouteDynamicActivity.this,
							com.autonavi.love.ProfileActivity.class);
					intentProfile.putExtra("friendship", friendship);
					startActivity(intentProfile);
				}
			});

			// A null or empty avatar URL sets the default drawable, which replaces any image a
			// recycled row was still showing.
			if (dynamic.from_user != null && dynamic.from_user.avatar != null
					&& !TextUtils.isEmpty(dynamic.from_user.avatar)) {
				ImageLoader
						.getInstance()
						.displayImage(dynamic.from_user.avatar, holder.avatar,
								imageOptions);
			} else {
				holder.avatar.setImageResource(R.drawable.userinfo_avatar_blue);
			}

			// Names longer than 13 characters keep their first 13 and gain "...", so a
			// 20-character name shows as 16 characters. A null stay leaves the place text
			// unchanged.
			if (dynamic.stay != null && dynamic.stay.poi.name.length() > 13) {
				String temp = dynamic.stay.poi.name.substring(0, 13) + "...";
				holder.placeView.setText(temp);
			} else if (dynamic.stay != null) {
				holder.placeView.setText(dynamic.stay.poi.name);
			}

			// A row tap adds FeedDetailFragment into shot_frame and puts it on the back stack.
			// commitAllowingStateLoss lets the commit go ahead even after the activity state has
			// been saved.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FeedDetailFragment dialogfragment = new FeedDetailFragment();
					Bundle bundle = new Bundle();
					bundle.putParcelable("bundle_key_dynamic", dynamic);
					bundle.putInt(
							"TAG_MODIFY_POSITION", position);
					bundle.putString("from_type", "4");
					dialogfragment.setArguments(bundle);
					FragmentTransaction dft = CardRouteDynamicActivity.this
							.getSupportFragmentManager().beginTransaction();
					dft.add(R.id.shot_frame, dialogfragment,
							"FootOneDetailDialogFragment");
					dft.addToBackStack(null);
					dft.commitAllowingStateLoss();
				}
			});
			return convertView;
		}

		@Override
		public boolean isItemViewTypePinned(int viewType) {
			// No view type is pinned, so every row scrolls normally.
			return false;
		}
	}
	
	@Override
	public void onResponse(BaseResponse baseResp) {
		// Codes 0, 1 and 2 each show a long toast, and code 2 also shows errMsg and the code. Any
		// other code shows nothing.
		switch (baseResp.errCode) {
		case 0:
			Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
			break;
		case 1:
			Toast.makeText(this, "取消分享", Toast.LENGTH_LONG).show();
			break;
		case 2:
			Toast.makeText(this,
					"分享失败:" + baseResp.errMsg + ",code=" + baseResp.errCode,
					Toast.LENGTH_LONG).show();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result is forwarded only while the shared helper holds a non-null sign-in handler.
		super.onActivityResult(requestCode, resultCode, data);
		// SSO 授权回调
		if (WeiboShareHelper.getInstance(this).ssoHandler != null) {
			WeiboShareHelper.getInstance(this).ssoHandler
					.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// 接收微博客户端分享后返回的数据
		WeiboShareHelper.getInstance(this).weiboShareApi.handleWeiboResponse(intent, this);
		// This activity is passed as the IWeiboHandler.Response, so share results arrive in
		// onResponse above.
		super.onNewIntent(intent);
	}

}
