/*
 * Shows the viewer's own posts in a list that is fetched once in onCreate, using the uid from the
 * Profile parcelable passed in the intent. BbsListAdapter reads the outer bbsList field on every
 * call, so every change to the list is made by replacing or changing bbsList and then calling
 * notifyDataSetChanged. Each row lets the viewer open the post's detail screen, toggle a like, or
 * delete the post after confirming in a dialog if the viewer owns it. deleteBbs, like and
 * cancelLike send network requests, and their callbacks share checkResponse to turn errors into
 * toasts before they update the model and the row views in place.
 */
package com.autonavi.love;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.data.MyBbs;
import com.autonavi.love.data.Profile;
import com.autonavi.love.data.UserList;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.AppHelper;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.server.aos.request.BbsCancelFavourRequest;
import com.autonavi.server.aos.request.BbsDelRequest;
import com.autonavi.server.aos.request.BbsFavourRequest;
import com.autonavi.server.aos.request.BbsUserBbsRequest;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.autonavi.server.aos.responsor.DelDiscussResponsor;
import com.autonavi.server.aos.responsor.FavoritePublishResponsor;
import com.autonavi.server.aos.responsor.UserBbsResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class MyWordsActivity extends BaseActivity implements View.OnClickListener {
	
	ListView listView;
	public Button leftButton;
	BbsListAdapter adapter;
	public Context context;
	/**
	 * Backing list for the adapter; it starts empty, so getCount returns 0 until the load callback
	 * replaces it with the server list.
	 */
	ArrayList<MyBbs> bbsList = new ArrayList<MyBbs>();
	TextView titleView;
	// bundle
	public static String typeExtraKey = "myWordsFromType";
	/**
	 * The viewer's profile from the intent; it supplies the uid for the load request, decides
	 * which posts count as the viewer's own, and is forwarded to the detail screen.
	 */
	private Profile profile = null;
	
	/**
	 * Reads the clicked row's tag; opening a post is handled by the click listeners that getView
	 * sets on each row.
	 */
	AdapterView.OnItemClickListener itemClickListener = new  AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Object obj = view.getTag();
			boolean isUserList = (obj instanceof UserList);
		}
		
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);
		leftButton = (Button) findViewById(R.id.btn_left);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleView = (TextView) findViewById(R.id.txt_title);
		listView = (ListView) findViewById(R.id.list_view);
		LinearLayout bottom = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.list_bottom, null);
		// The footer is added before setAdapter, which older ListView versions require; passing
		// false for isSelectable keeps the footer from being clickable.
		listView.addFooterView(bottom, null, false);
		// No image display options are passed, so avatar loads in getView receive null options.
		adapter = new BbsListAdapter(this, null);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		// Replaces the anonymous listener set above; both paths end in finish().
		findViewById(R.id.btn_left).setOnClickListener(this);
		profile = (Profile) getIntent().getParcelableExtra("bundle_key_profile");
		titleView.setText("我的日记");
		mLoadingDialog.show("请稍后...");
		// A missing uid is sent as an empty string instead of null.
		BbsUserBbsRequest request = new BbsUserBbsRequest(this, profile.uid == null ? "" : profile.uid);
		HttpHelper.getWithDialog(this, request.buildUrl(),
				new TypeToken<UserBbsResponsor>(){}, new FutureCallback() {

					@Override
					public void onCompleted(Exception e, Object result) {
						UserBbsResponsor userBbs = (UserBbsResponsor) result;
						boolean success = userBbs != null && userBbs.result;
						if (success) {
							// Swapping the list reference is enough because the adapter reads
							// bbsList on every call rather than keeping its own copy.
							bbsList = userBbs.bbs_list;
							adapter.notifyDataSetChanged();
						}
						else {
							// The literal 0 is the value of Toast.LENGTH_SHORT.
							Toast.makeText(MyWordsActivity.this,"获取失败，请稍后重试", 0).show();
						}
						mLoadingDialog.dismiss();
					}
					
				}, mLoadingDialog);
		
		
		
		// like, cancelLike, deleteBbs and checkResponse use this field; they run only from clicks
		// or request callbacks, which come after onCreate has returned.
		this.context = this;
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
	
	/**
	 * Binds each MyBbs to a my_bbs_list_item row and wires that row's delete, open and like
	 * actions to the outer activity's methods.
	 */
	class BbsListAdapter extends BaseAdapter {
		DisplayImageOptions  imageOptions;
		Context context;
		
		public BbsListAdapter(Context context, DisplayImageOptions  imageOptions) {
			this.context = context;
			this.imageOptions = imageOptions;
		}
		
		@Override
		public int getCount() {
			return bbsList.size();
		}

		@Override
		public Object getItem(int i) {
			return bbsList.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The position doubles as the item id.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {
			ViewHolder holder = null;
			// A new row is inflated and its child views are looked up once, then cached in a
			// ViewHolder stored as the view tag. Recycled rows reuse that holder, so every field
			// bound below must be set again for each position or the row keeps showing the
			// previous post's data.
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.my_bbs_list_item,
						null);
				holder = new ViewHolder();
				holder.avatarView = (ImageView) view.findViewById(R.id.discuss_avatar);
				holder.nameView = (TextView) view.findViewById(R.id.discuss_name);
				holder.timeView = (TextView) view.findViewById(R.id.discuss_time);
				holder.contentView = (TextView) view.findViewById(R.id.discuss_content);
				holder.replyView = (TextView) view.findViewById(R.id.reply_btn);
				// 赞
				holder.favoriteView = (TextView) view.findViewById(R.id.favorite_btn);
				holder.favoriteIcon = (ImageView)view.findViewById(R.id.favorite_icon);
				holder.replyContent = (LinearLayout)view.findViewById(R.id.reply_btn_content);
				holder.favoriteContent = (LinearLayout)view.findViewById(R.id.favorite_btn_content);
				holder.deleteButton = (Button) view.findViewById(R.id.del_bbs);
				holder.levelNameView = (TextView) view.findViewById(R.id.level_name);
				holder.levelImage = (ImageView) view.findViewById(R.id.level_image);
				holder.addressView = (TextView) view.findViewById(R.id.discuss_address);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// 赋值
			final MyBbs bbs = (MyBbs) getItem(i);
			// The placeholder is set before the asynchronous avatar load, so a recycled row does
			// not keep showing the previous post's avatar.
			holder.avatarView.setImageResource(R.drawable.photo_default_list);
			if (bbs.profile != null && bbs.profile.nickname != null)
				holder.nameView.setText(bbs.profile.nickname);
			if (bbs.profile != null && bbs.profile.level != null) {
				// Levels start at 1 and the array index at 0, so level 3 shows levelNames[2]
				// followed by "Lv3".
				holder.levelNameView.setText(AppHelper.levelNames[(bbs.profile.level.level - 1)]
						+ "Lv" + bbs.profile.level.level);
				holder.levelImage.setImageDrawable(AppHelper.getLevelDrawable(MyWordsActivity.this, bbs.profile.level.level - 1));
			}
			if (bbs != null && bbs.profile != null
					&& !TextUtils.isEmpty(bbs.profile.avatar))
				ImageLoader.getInstance().displayImage(bbs.profile.avatar,
						holder.avatarView, imageOptions);
			// A non-empty nickname overrides the earlier assignment; otherwise the row shows the
			// fallback name and hides the level label.
			if( bbs.profile != null && !TextUtils.isEmpty(bbs.profile.nickname))
			{
				holder.nameView.setText(bbs.profile.nickname);
			}
			else
			{
				holder.nameView.setText("匿名用户");
				holder.levelNameView.setVisibility(View.GONE);
			}
			// create_time is multiplied by 1000 to turn seconds into milliseconds before
			// formatting, so 1,000 seconds becomes 1,000,000 ms.
			holder.timeView.setText(TimeFormatter.formatTime(bbs.create_time * 1000));
			holder.contentView.setText(bbs.content);
			holder.addressView.setText("" + bbs.poi.name);
			// A count of zero shows blank text instead of "0".
			if (bbs.comment_count > 0)
				holder.replyView.setText(String.valueOf(bbs.comment_count));
			else
				holder.replyView.setText("");
			
			// Ownership needs both profiles present and both uids non-empty and equal; if either
			// is missing, the delete button stays hidden.
			Boolean isMine = bbs.profile != null && MyWordsActivity.this.profile != null &&
					!TextUtils.isEmpty(bbs.profile.uid) && !TextUtils.isEmpty(MyWordsActivity.this.profile.uid) 
					&& MyWordsActivity.this.profile.uid.equals(bbs.profile.uid);
			
			if (isMine){
				holder.deleteButton.setVisibility(View.VISIBLE);
				holder.deleteButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogHelper.showDialog(context, new OnClickListener() {
							@Override
							public void onClick(View v) {
								DialogHelper.dismissDialog();
							}
						}, new OnClickListener() {
							@Override
							public void onClick(View v) {
								DialogHelper.dismissDialog();
								// The adapter is passed along so deleteBbs can refresh the list
								// after it removes the post.
								deleteBbs(bbs, BbsListAdapter.this);
							}
						}, "", "您确定要删除么?", "取消", "确定");
					}
				});
			} else {
				holder.deleteButton.setVisibility(View.GONE);
			}
			
			
			// Tapping the whole row or its reply area opens ThreadsDetailActivity with the same
			// extras: the post id and the viewer's profile. Request code 3 is used for both.
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					long bbsId = bbs.bbs_id;
					Intent intent = new Intent(BbsListAdapter.this.context,
							ThreadsDetailActivity.class);
					intent.putExtra("bundle_key_bbsId", bbsId);
					Bundle bundle = new Bundle();
					bundle.putParcelable("bundle_key_profile",
							profile);
					intent.putExtras(bundle);
					startActivityForResult(intent,
							3);
				}
			});
			
			holder.replyContent.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					long bbsId = bbs.bbs_id;
					Intent intent = new Intent(BbsListAdapter.this.context,
							ThreadsDetailActivity.class);
					intent.putExtra("bundle_key_bbsId", bbsId);
					Bundle bundle = new Bundle();
					bundle.putParcelable("bundle_key_profile",
							profile);
					intent.putExtras(bundle);
					startActivityForResult(intent,
							3);
				}
			});
			
			// Final copies let the like callbacks update this row's views once the network request
			// returns.
			final TextView countView = holder.favoriteView;
			final ImageView favIcon = holder.favoriteIcon;
			
			// Only is_favour == 1 counts as liked; any other value shows the plain icon.
			if (bbs.is_favour == 1) {
				holder.favoriteIcon.setImageResource(R.drawable.approve_icon_red);
			} else {
				holder.favoriteIcon.setImageResource(R.drawable.approve_icon);
			}
			if (bbs.favour_count > 0)
				holder.favoriteView.setText(String.valueOf(bbs.favour_count));
			else
				holder.favoriteView.setText("");
			
			holder.favoriteContent.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					//取消赞
					if (bbs.is_favour == 1) {
						cancelLike(favIcon, countView, bbs);
					}
					//赞
					else {
						like(favIcon, countView, bbs);
					}
				}
			});
			return view;
		}

	}

	/**
	 * Caches one row's child views so getView can skip repeated findViewById calls on recycled
	 * rows.
	 */
	class ViewHolder {
		ImageView avatarView;
		TextView nameView;
		TextView timeView;
		TextView contentView;
		TextView replyView;
		TextView favoriteView;
		ImageView favoriteIcon;
		LinearLayout replyContent;
		LinearLayout favoriteContent;
		Button deleteButton;
		TextView levelNameView;
		ImageView levelImage;
		TextView addressView;
	}
	
	/**
	 * On success it decrements the post's count and clears its flag, for example 5 becomes 4 with
	 * the plain icon. On failure the model and views stay as they were, and checkResponse has
	 * already shown any message.
	 */
	private void cancelLike(final ImageView icon, final TextView countView, final MyBbs bbs) {
		// 取消赞
		final BbsCancelFavourRequest cancelLike = new BbsCancelFavourRequest(context,
				bbs.bbs_id);
		HttpHelper.get(context, cancelLike.buildUrl(),
				new TypeToken<FavoritePublishResponsor>() {
				}, new FutureCallback() {

					@Override
					public void onCompleted(Exception e,
							Object result) {
						FavoritePublishResponsor resp = (FavoritePublishResponsor) result;
						boolean success = checkResponse(e, resp);
						if (success) {
							bbs.favour_count-=1;
							bbs.is_favour = 0;
							icon.setImageResource(R.drawable.approve_icon);
							countView
									.setText(bbs.favour_count+ "");
							Toast.makeText(context, "取消赞成功!", Toast.LENGTH_SHORT)
									.show();
						}

					}
				});
	}
	
	/**
	 * 删除微博
	 * @param bbs
	 */
	private void deleteBbs(final MyBbs bbs, final BbsListAdapter adapter) {
		// On success the post is removed from bbsList by object equality and the list is
		// refreshed. Any failure, including a network exception, shows the failure toast, in
		// addition to any toast from checkResponse.
		BbsDelRequest request = new BbsDelRequest(context, bbs.bbs_id);
		HttpHelper.get(context, request.buildUrl(), new TypeToken<DelDiscussResponsor>() {}, new FutureCallback() {

			@Override
			public void onCompleted(Exception e, Object result) {
				DelDiscussResponsor resp = (DelDiscussResponsor) result;
				boolean success = checkResponse(e, resp);
				if (success) {
					Toast.makeText(context, "删除成功", 0).show();
					bbsList.remove(bbs);
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(context, "提交失败，Toast请稍后重试", 0).show();
				}
			}
			
		});
	}
	
	/**
	 * A network exception is logged and shows the connection error toast. Otherwise a true result
	 * is the only success. A failed result shows the server's message unless its code is 25, which
	 * fails without a toast.
	 */
	private boolean checkResponse(Exception e, AosResponsor resp) {
		boolean success = false;
		if (e != null) {
			e.printStackTrace();
			Toast.makeText(context, context.getResources().getString(R.string.connect_exception), Toast.LENGTH_LONG).show();
		} else if (resp.result) {
			success = true;			
		} 
		else if (resp.code != 25) {
			Toast.makeText(context, resp.message, Toast.LENGTH_SHORT).show();
		}
		
		return success;
	}
	
	/**
	 * Mirrors cancelLike: on success it sets the red icon and the flag and increments the count,
	 * for example 4 becomes 5, then shows the new number.
	 */
	private void like(final ImageView icon, final TextView countView, final MyBbs bbs) {
		final BbsFavourRequest favourRequest = new BbsFavourRequest(context,
				bbs.bbs_id);
		HttpHelper.get(context, favourRequest.buildUrl(),
				new TypeToken<FavoritePublishResponsor>() {
				}, new FutureCallback() {

					@Override
					public void onCompleted(Exception e,
							Object result) {
						FavoritePublishResponsor resp = (FavoritePublishResponsor) result;
						boolean success = checkResponse(e, resp);
						if (success) {
							icon.setImageResource(R.drawable.approve_icon_red);
							Toast.makeText(context, "点赞成功!", Toast.LENGTH_SHORT)
									.show();
							bbs.is_favour = 1;
							bbs.favour_count+=1;
							countView
									.setText(bbs.favour_count+ "");
						}

					}
				});
	}
}
