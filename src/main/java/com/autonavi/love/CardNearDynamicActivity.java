/*
 * Shows a pull-to-refresh list of card feed entries under a fixed header image, fetched page by
 * page with FeedCardListRequest. onCreate wires the views and calls loadDynamics, which replaces
 * the shared dynamics list and installs a new adapter. Pulling down calls refreshDynamics, which
 * clears and refills that same list, and reaching the last row calls loadMoreDynamics with the
 * last row's create_time. The inner adapter reads the activity's dynamics field on every call, so
 * each path changes or reassigns that one list and then notifies the adapter. Weibo share results
 * arrive through onNewIntent and onActivityResult, and onResponse turns them into toasts.
 */
package com.autonavi.love;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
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

public class CardNearDynamicActivity extends BaseActivity implements IWeiboHandler.Response,
		View.OnClickListener {
	public static String EXTRA_USER_NUM = "user_num";

	public ImageView topImage;
	public TextView cardInfoText;
	/**
	 * Read from the bundle_key_user_num extra (0 when absent) and forwarded to
	 * OpenNearCardActivity when the header is tapped.
	 */
	public int userNum = 0;

	private PullToRefreshListView refreshListView;
	private PinnedSectionListView pinnedListView;
	DynamicAdapter adapter;

	TextView titleView;
	public ImageView rightImage;

	/**
	 * Backing list for the adapter. getCount and getView read this field at call time, so when
	 * loadDynamics or the adapter constructor replaces it, the new list shows on the next
	 * notifyDataSetChanged.
	 */
	ArrayList<Dynamic> dynamics = new ArrayList<Dynamic>();
	/**
	 * Set from the bundle_key_card_id extra, or the empty string when that extra is missing; the
	 * requests below pass the card id "1" to setCardId.
	 */
	public String cardId = "";
	public String extraText = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_near_list_view);

		// 接收卡片id
		Intent intent = getIntent();
		this.cardId = intent.getStringExtra("bundle_key_card_id") != null ? intent
				.getStringExtra("bundle_key_card_id") : "";
		this.userNum = intent.getIntExtra("bundle_key_user_num", 0);

		titleView = (TextView) findViewById(R.id.txt_title);
		titleView.setText("雷达卡");
		titleView.setTextColor(getResources().getColor(R.color.delet));

		refreshListView = (PullToRefreshListView) findViewById(R.id.card_near_list_view);

		findViewById(R.id.btn_left).setOnClickListener(this);
		// Timestamp 0 with direction 0 requests the first page. No adapter is set yet; the success
		// callback creates one.
		loadDynamics(0, 0);

		// 获取顶部
		View topView = getLayoutInflater().inflate(R.layout.card_top_bg, null);
		topImage = (ImageView) topView.findViewById(R.id.card_info_image);
		topImage.setImageDrawable(this.getResources().getDrawable(
				R.drawable.leida_top));

		cardInfoText = (TextView) topView.findViewById(R.id.card_info);
		topImage.setOnClickListener(this);
		cardInfoText.setOnClickListener(this);

		pinnedListView = (PinnedSectionListView) refreshListView
				.getRefreshableView();
		// Added as a non-selectable header, so taps on it reach only the image and caption click
		// listeners.
		pinnedListView.addHeaderView(topView, null, false);

		cardInfoText.setText("卡牌动态");
		rightImage = (ImageView) this.findViewById(R.id.iv_right);
		rightImage.setOnClickListener(this);

		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<PinnedSectionListView>() {
			@Override
			public void onRefresh(final PullToRefreshBase<PinnedSectionListView> refreshView) {
				// With no network, the refresh indicator is only reset, through a post on the
				// widget, and no request is sent.
				if (!HttpHelper.isNetworkAvailable(CardNearDynamicActivity.this,
						true)) {
					refreshView.post(new Runnable() {
						@Override
						public void run() {
							refreshListView.onRefreshComplete();
						}
					});
				} else {
					refreshDynamics(0, 0, refreshListView);
				}
			}
		});

		refreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						// Paging needs a last row to read create_time from, so nothing is
						// requested while the list is empty.
						if (dynamics != null && !dynamics.isEmpty()) {
							loadMoreDynamics(
									dynamics.get(dynamics.size() - 1).create_time,
									1);
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			this.finish();
			break;
		// The header image and the caption both open OpenNearCardActivity with openType 1 and the
		// user count from the launching intent.
		case R.id.card_info_image:
		case R.id.card_info:
			Intent intent = new Intent(this, OpenNearCardActivity.class);
			intent.putExtra("bundle_key_user_num", this.userNum);
			intent.putExtra("openType", 1);
			startActivity(intent);
			break;
		// Passes the integer 1 as the card id extra.
		case R.id.iv_right:
			startActivity(new Intent(this, AddCardFriendsActivity.class).putExtra(
					AddCardFriendsActivity.EXTRA_CARD_ID, 1));
			break;
		}
	}

	/**
	 * Fetches one page. On a successful response it replaces dynamics with feed_list and installs
	 * a fresh adapter; an error or a false result leaves the current list alone. The loading
	 * dialog is dismissed on every completion.
	 */
	public void loadDynamics(long timestamp, int direction) {
		mLoadingDialog.dismiss();
		mLoadingDialog.show();

		FeedCardListRequest request = new FeedCardListRequest(this, timestamp,
				direction, ((MainActivity) MyApplication.fragmentActivity).ixnoriaService.getEngineInfo());
		request.setCardId("1");

		HttpHelper.getWithDialog(this, request.buildUrl(),
				new TypeToken<DynamicResponsor>() {
				}, new FutureCallback() {
					public void onCompleted(Exception e, Object result) {
						handleResult(e, (DynamicResponsor) result);
					}

					public void handleResult(Exception e,
							DynamicResponsor task) {
						if (task != null && task.result) {
                            dynamics = task.feed_list;
                            // The adapter constructor writes its argument back into dynamics and
                            // substitutes an empty list when feed_list is null, so getCount never
                            // sees null.
                            adapter = new DynamicAdapter(dynamics, null);
							refreshListView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}
						mLoadingDialog.dismiss();
					}
				}, mLoadingDialog);
	}

	/**
	 * Pull-to-refresh path. Direction 0 clears dynamics before the response is appended; any other
	 * direction only appends. A null refreshView skips the network check and the label update, and
	 * no dialog is passed to the request.
	 */
	public void refreshDynamics(
			long timestamp,
			final int direction,
			final PullToRefreshBase<PinnedSectionListView> refreshView) {
		
		if (refreshView != null
				&& !HttpHelper.isNetworkAvailable(this, true)) {
			refreshView.post(new Runnable() {
				@Override
				public void run() {
					refreshView.onRefreshComplete();
				}
			});
		} else {
			FeedCardListRequest request = new FeedCardListRequest(this,
					timestamp, direction,
					((MainActivity) MyApplication.fragmentActivity).ixnoriaService.getEngineInfo());
			request.setCardId("1");

			HttpHelper.getWithDialog(this, request.buildUrl(),
					new TypeToken<DynamicResponsor>() {
					}, new FutureCallback() {
						public void onCompleted(Exception e, Object result) {
							handleResult(e, (DynamicResponsor) result);
						}

						public void handleResult(Exception e,
								DynamicResponsor task) {
							if (task != null && task.result) {
                                if (direction == 0) {
									dynamics.clear();
                                }
								// A null feed_list leaves the list cleared, or unchanged when
								// direction is not 0.
								if (dynamics != null && task.feed_list != null) {
									dynamics.addAll(task.feed_list);
                                }
								
								// Before the first successful load there is no adapter, so it is
								// built here.
								if (adapter == null) {
									adapter = new DynamicAdapter(dynamics, null);
									refreshListView.setAdapter(adapter);
                                }
								adapter.notifyDataSetChanged();
							}
							if (refreshView != null) {
								// Stamps the current date and time in abbreviated form once the
								// response arrives, whether or not it succeeded.
								String label = DateUtils.formatDateTime(
										MyApplication.getInstance(),
										System.currentTimeMillis(),
										DateUtils.FORMAT_SHOW_TIME
												| DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
								// Update the LastUpdatedLabel
								refreshView.getLoadingLayoutProxy()
										.setLastUpdatedLabel(label);
								refreshView.onRefreshComplete();
								// Completes both the passed view and the field; when called from
								// onRefresh they are the same widget.
								refreshListView.onRefreshComplete();
							}
						}
					}, null);
		}
	}

	/**
	 * Appends the page that follows the given timestamp. It calls adapter without a null check;
	 * dynamics becomes non-empty only on paths that have already created an adapter. Example: if
	 * the last row has create_time 5000, the request is sent with timestamp 5000 and direction 1.
	 */
	public void loadMoreDynamics(long timestamp, int direction) {
		mLoadingDialog.dismiss();
		mLoadingDialog.show();

		FeedCardListRequest request = new FeedCardListRequest(this, timestamp,
				direction, ((MainActivity) MyApplication.fragmentActivity).ixnoriaService.getEngineInfo());
		request.setCardId("1");
		HttpHelper.getWithDialog(this, request.buildUrl(),
				new TypeToken<DynamicResponsor>() {
				}, new FutureCallback() {
					public void onCompleted(Exception e, Object result) {
						handleResult(e, (DynamicResponsor) result);
					}

					public void handleResult(Exception e,
							DynamicResponsor task) {
						if (task != null && task.result) {
							if (dynamics != null && task.feed_list != null) {
								dynamics.addAll(task.feed_list);
                            }
							adapter.notifyDataSetChanged();
							// Shown after every successful page, even when feed_list was null or
							// empty.
							Toast.makeText(CardNearDynamicActivity.this,
									"加载完毕 ....", Toast.LENGTH_SHORT).show();
						}
						mLoadingDialog.dismiss();
					}
				}, mLoadingDialog);
	}

	/**
	 * Turns the activity's dynamics field into rows. It holds no list of its own, and no row is a
	 * pinned section.
	 */
	public class DynamicAdapter extends BaseAdapter implements
			PinnedSectionListView.PinnedSectionListAdapter {
		@Override
		public boolean isItemViewTypePinned(int position) {
			return false;
		}

		@Override
		public Object getItem(int position) {
			return getDynamic(position);
		}

		private LayoutInflater inflater;
		DisplayImageOptions options;

		/**
		 * Stores the given list in the outer field instead of keeping a reference of its own, so
		 * the activity and the adapter always work on one list.
		 */
		public DynamicAdapter(ArrayList<Dynamic> dynamics,
				DisplayImageOptions options) {
			if (dynamics != null) {
				CardNearDynamicActivity.this.dynamics = dynamics;
			} else {
				CardNearDynamicActivity.this.dynamics = new ArrayList<Dynamic>();
            }
			inflater = getLayoutInflater();
			this.options = options;
		}

		@Override
		public int getCount() {
			return dynamics.size();
		}

		public Dynamic getDynamic(int position) {
			return dynamics.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the holder stored in the view tag, so the findViewById lookups
			// run only once per inflated row.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.row_near_card, parent,
						false);
				holder.rowLayout = (RelativeLayout) convertView
						.findViewById(R.id.rl);
				holder.avatarView = (ImageView) convertView
						.findViewById(R.id.user_avatar);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.user_name);
				holder.timeText = (TextView) convertView
						.findViewById(R.id.open_time);
				holder.placeText = (TextView) convertView
						.findViewById(R.id.my_place);
                holder.rightText = (TextView) convertView
                        .findViewById(R.id.rigth_txt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Dynamic dynamic = getDynamic(position);
			if (dynamic.from_user != null) {
				holder.nameText.setText(dynamic.from_user.getName());
			}

			if (0 != dynamic.create_time) {
				// create_time 以秒计，转为毫秒后格式化
				holder.timeText.setText(TimeFormatter.formatTime(1000L
						* dynamic.create_time)
						+ "");
			}
			// 得到用户头像地址
			if (dynamic.from_user != null && dynamic.from_user.avatar != null
					&& !TextUtils.isEmpty(dynamic.from_user.avatar)) {
				// Both callers pass null options, so ImageLoader falls back to its configured
				// default display options.
				ImageLoader.getInstance().displayImage(
						dynamic.from_user.avatar, holder.avatarView,
						this.options);
			} else {
				holder.avatarView
						.setImageResource(R.drawable.userinfo_avatar_blue);
			}
			// 得到用户地址
			if (dynamic.poi.name.length() > 13) {
				String place = dynamic.poi.name.substring(0, 13) + "...";
				holder.placeText.setText(place);
			} else {
				holder.placeText.setText(dynamic.poi.name);
			}

			// Tapping the avatar opens ProfileActivity with a Friendship that wraps this row's
			// from_user.
			holder.avatarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Friendship friendship = new Friendship();
					friendship.setProfile(dynamic.from_user);
					Intent intent = new Intent(
							CardNearDynamicActivity.this,
							ProfileActivity.class);
					intent.putExtra("friendship", friendship);
					startActivity(intent);
				}
			});

			// Span offsets come from the same literal pieces used to build the text. With distance
			// 250, distanceTxt is "250m " (5 chars) and the prefix is 6 chars, so green covers
			// offsets 6 to 11 and the suffix covers 11 to 14.
			String distanceTxt = dynamic.distance + "m ";
			SpannableStringBuilder builder = new SpannableStringBuilder(("到达距离你 " + distanceTxt) + "范围内");
			ForegroundColorSpan colorSpanBlack = new ForegroundColorSpan(
					CardNearDynamicActivity.this.getResources().getColor(
							R.color.name_color));
			ForegroundColorSpan colorSpanGreen = new ForegroundColorSpan(
					CardNearDynamicActivity.this.getResources().getColor(
                            R.color.dynamic_green));
            ForegroundColorSpan colorSpanBlack2 = new ForegroundColorSpan(
                    CardNearDynamicActivity.this.getResources().getColor(
                            R.color.name_color));
			builder.setSpan(colorSpanBlack, 0,
					"到达距离你 ".length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置颜色
			builder.setSpan(colorSpanGreen, "到达距离你 ".length(),
					"到达距离你 ".length() + distanceTxt.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置颜色
            builder.setSpan(colorSpanBlack2, "到达距离你 ".length() + distanceTxt.length(),
                    "到达距离你 ".length() + distanceTxt.length()+ "范围内".length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置颜色

			holder.rightText.setText(builder);

			// Tapping a row adds NearDetailFragment to shot_frame with this Dynamic as a
			// parcelable and puts it on the back stack, so Back removes it.
			// commitAllowingStateLoss still commits after the activity state has been saved.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NearDetailFragment fragment = new NearDetailFragment();
					Bundle bundle = new Bundle();
					bundle.putParcelable("bundle_key_dynamic", dynamic);
					fragment.setArguments(bundle);

					FragmentManager fm = getSupportFragmentManager();

					FragmentTransaction transaction = fm.beginTransaction();
					transaction.add(R.id.shot_frame, fragment,
							"NearDetailFragment");
					transaction.addToBackStack(null);
					transaction.commitAllowingStateLoss();
				}
			});
			return convertView;
		}

		class ViewHolder {
			RelativeLayout rowLayout;
			ImageView avatarView;
			TextView nameText;
            TextView rightText;
			TextView timeText;
			TextView placeText;
		}
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		// Codes 0, 1 and 2 show success, cancel and failure toasts; any other code shows nothing.
		switch (baseResp.errCode) {
		case 0:
			Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
			break;
		case 1:
			Toast.makeText(this, "取消分享", Toast.LENGTH_LONG).show();
			break;
		case 2:
			Toast.makeText(this, "分享失败:" + baseResp.errMsg + ",code=" +
							baseResp.errCode, Toast.LENGTH_LONG).show();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SSO 授权回调
		if (null != WeiboShareHelper.getInstance(this).ssoHandler) {
			WeiboShareHelper.getInstance(this).ssoHandler.authorizeCallBack(requestCode,
							resultCode, data);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// 从微博分享返回当前应用时，在此接收微博客户端返回的数据
		WeiboShareHelper.getInstance(this).weiboShareApi
				.handleWeiboResponse(intent,
                        CardNearDynamicActivity.this);
		super.onNewIntent(intent);
	}
}
