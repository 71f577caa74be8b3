/*
 * Binds discussion posts to rows that show the author, time, text, reply count and like count, and
 * runs each row's actions against the server. The avatar opens the author's profile, and the row
 * or its reply area opens the thread detail. Tapping the like area toggles a like. For the current
 * user's own posts, a confirm dialog leads to deletion. Like and delete requests go through
 * checkResponse. Only on success does the adapter change the shared Discuss objects or its list
 * and update the row views captured at bind time.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.data.Discuss;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.Profile;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.AppHelper;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.server.aos.request.BbsCancelFavourRequest;
import com.autonavi.server.aos.request.BbsDelRequest;
import com.autonavi.server.aos.request.BbsFavourRequest;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.autonavi.server.aos.responsor.DelDiscussResponsor;
import com.autonavi.server.aos.responsor.FavoritePublishResponsor;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PinnedSectionListView;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class DiscussAdapter extends BaseAdapter implements  PinnedSectionListView.PinnedSectionListAdapter {

	/**
	 * Public and replaceable through setDiscusses. Deletion removes the post from whichever list
	 * is current, so a list passed in by the caller is changed in place.
	 */
	public List<Discuss> discusses;

	private LayoutInflater inflater;
	private DisplayImageOptions imageOptions;
	/**
	 * Captured once at construction. It decides which posts show a delete button and is the
	 * profile sent to the thread screen.
	 */
	private Profile currentUser = null;
	private Context context;
	public BbsDynamicActivity activity;
	

	@Override
	public Object getItem( int position ) {
		return getDiscuss(position);
	}

	public DiscussAdapter(Context context , List<Discuss> discusses , DisplayImageOptions imageOptions , BbsDynamicActivity activity ) {
		// A null list becomes an empty one here. setDiscusses can still set null, which getCount
		// treats as zero rows.
		if (discusses != null) {
			this.discusses = discusses;
		} else {
			this.discusses = new ArrayList<Discuss>();
		}
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.imageOptions = imageOptions;
		currentUser = FriendshipManager.getInstance().getCurrentFriend();
		this.activity = activity;
	}

	public void setDiscusses( List<Discuss> discusses ) {
		this.discusses = discusses;
	}

	public int getCount() {
		return discusses == null ? 0 : discusses.size();
	}

	public Discuss getDiscuss( int position ) {
		return discusses.get(position);
	}

	/**
	 * Ids are positions, so they shift when a post is deleted above them.
	 */
	public long getItemId( int position ) {
		return position;
	}
	
	@Override
	public int getItemViewType( int position) {
		if (position == 0)
			return 0;
		
		if (position % 1 != 0) {
			return 1;
		} else {
			return 2;
		}
	}
	
	@Override
	public int getViewTypeCount() {
		return 3;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		final DiscussViewHolder holder;
		// Rows are inflated once and their child views cached in a DiscussViewHolder tag. Recycled
		// rows are rebound below, with listeners, text and visibility set again for the new
		// position.
		if (convertView == null) {
			holder = new DiscussViewHolder();
			convertView = inflater.inflate(R.layout.poi_discuss_list_item, parent , false );
			holder.avatar = (ImageView) convertView.findViewById(R.id.discuss_avatar);
			holder.nameView = (TextView) convertView.findViewById(R.id.discuss_name);
			holder.timeView = (TextView) convertView.findViewById(R.id.discuss_time);
			holder.contentView = (TextView) convertView.findViewById(R.id.discuss_content);
			holder.replyButton = (TextView) convertView.findViewById(R.id.reply_btn);
			holder.favourButton = (TextView) convertView.findViewById(R.id.favorite_btn);
			holder.favourIcon =(ImageView)convertView.findViewById(R.id.favorite_icon);
			holder.replyContainer = (LinearLayout) convertView.findViewById(R.id.reply_btn_content);
			holder.favourContainer = (LinearLayout) convertView.findViewById(R.id.favorite_btn_content);
			holder.deleteButton = (Button) convertView.findViewById(R.id.del_bbs); 
			convertView.setTag(holder);
		} else {
			holder = (DiscussViewHolder) convertView.getTag();
		}

		final Discuss discuss = getDiscuss(position);
		
		// The extra holds a new Friendship that carries only the post's author profile.
		holder.avatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Friendship fsp = new Friendship();
				fsp.setProfile(discuss.profile);
				Intent intent = new Intent(activity,ProfileActivity.class); 				
				intent.putExtra("friendship", fsp);
				activity.startActivity(intent);
			}
		});

		
		if(discuss.profile!=null && discuss.profile.nickname!=null){
			holder.nameView.setText(discuss.profile.nickname);
		}

		if (discuss != null&&discuss.profile != null && !TextUtils.isEmpty(discuss.profile.avatar)) {
			ImageLoader.getInstance().displayImage(discuss.profile.avatar, holder.avatar, imageOptions);
		} 
		
		// A post without a nickname shows as an anonymous user with a fixed image and a
		// non-clickable avatar. A named author without an avatar URL gets the default blue image
		// instead.
		if(discuss.profile != null&&!TextUtils.isEmpty(discuss.profile.nickname)){
			holder.nameView.setText(discuss.profile.nickname);
			if (discuss != null&&discuss.profile != null && TextUtils.isEmpty(discuss.profile.avatar)) {
				holder.avatar.setImageResource(R.drawable.userinfo_avatar_blue);
			}
		}else{
			holder.nameView.setText("匿名用户");
			holder.avatar.setImageResource(R.drawable.dicuss_hide_image);
			holder.avatar.setClickable(false);
		}
		
		// create_time is multiplied by 1000 before formatting, so it is read as seconds. The 1000L
		// keeps the product in long arithmetic.
		holder.timeView.setText(TimeFormatter.formatTime(discuss.create_time * 1000L));
		holder.contentView.setText(discuss.content);
		// A zero count hides the number rather than showing 0. The like count below follows the
		// same rule.
		if (discuss.comment_count > 0) {
			holder.replyButton.setVisibility(View.VISIBLE);
			holder.replyButton.setText(String.valueOf(discuss.comment_count));
		} else {
			holder.replyButton.setVisibility(View.GONE);
		}
		// The delete button appears only when both uids are non-empty and equal. Otherwise it is
		// hidden, so a recycled row never keeps another post's button.
		if (Boolean.valueOf(discuss.profile != null && currentUser != null)&&
				!TextUtils.isEmpty(discuss.profile.uid) && !TextUtils.isEmpty(currentUser.uid) && currentUser.uid.equals(discuss.profile.uid)) {
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.deleteButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Deletion runs only from the second listener, the confirm button
							// labelled "确定". The first listener only closes the dialog.
							DialogHelper.showDialog( activity, new OnClickListener() {
								@Override
								public void onClick(View v) {
									DialogHelper.dismissDialog();
								}
							} ,
									new OnClickListener() {
										@Override
										public void onClick(View v) {
											DialogHelper.dismissDialog();
											deleteDiscuss( discuss );
										}
									}, "", "您确定要删除么?", "取消", "确定");
					}
				});
		} else {
			holder.deleteButton.setVisibility(View.GONE);
		}
		
		// The row and its reply area both open ThreadsDetailActivity with the post id and the
		// captured current user. Request code 3 makes the result come back to the activity.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				long bbs_id = discuss.bbs_id;
				Intent intent = new Intent(activity, ThreadsDetailActivity.class);
				intent.putExtra("bundle_key_bbsId", bbs_id);
				Bundle bundle = new Bundle();
				
				bundle.putParcelable("bundle_key_profile", currentUser);
				intent.putExtras(bundle);
				activity.startActivityForResult(intent ,3);
			}
		});
		
		holder.replyContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				long bbs_id = discuss.bbs_id;
				Intent intent = new Intent(activity, ThreadsDetailActivity.class);
				intent.putExtra("bundle_key_bbsId", bbs_id);
				Bundle bundle = new Bundle();
				bundle.putParcelable("bundle_key_profile", currentUser);
				intent.putExtras(bundle);
				activity.startActivityForResult(intent ,3);
			}
		});

		// is_favour equal to 1 selects the red icon. The same flag decides whether a tap on the
		// like area cancels the like or adds one.
		if(discuss.is_favour==1){
			holder.favourIcon.setImageResource(R.drawable.approve_icon_red);
		}else{
			holder.favourIcon.setImageResource(R.drawable.approve_icon);
		}
		if (discuss.favour_count > 0) {
			holder.favourButton.setVisibility(View.VISIBLE);
			holder.favourButton.setText(String.valueOf(discuss.favour_count));
		} else {
			holder.favourButton.setVisibility(View.GONE);
		}
		// These views are handed to the request so its callback can update the icon and count
		// directly.
		final TextView favourCountView = holder.favourButton;
		final ImageView  favourIconView=holder.favourIcon;
		holder.favourContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(!AppHelper.ensureLoggedIn(activity)){
					if (discuss.is_favour == 1) 
						cancelFavour( favourIconView,favourCountView, discuss );
					else 
						addFavour( favourIconView, favourCountView, discuss );
				}
			}
		});
		return convertView;
	}
	
	/**
	 * On success this marks the post liked, adds one to favour_count and writes the new count to
	 * the captured view; for example, 4 becomes 5. On failure nothing changes, so the icon and
	 * count stay as they were.
	 */
	private void addFavour(final ImageView icon,final TextView countView, final Discuss discuss ) {
		
		BbsFavourRequest bbsFavourRequest = new BbsFavourRequest(activity, discuss.bbs_id);
		HttpHelper.get(activity, bbsFavourRequest.buildUrl(),
				new TypeToken<FavoritePublishResponsor>(){}, 
				new FutureCallback<FavoritePublishResponsor>(){
					@Override
					public void onCompleted(Exception ex, FavoritePublishResponsor responsor) {
						if (checkResponse(ex, responsor)) {
							icon.setImageResource(R.drawable.approve_icon_red);
							Toast.makeText(activity, "点赞成功!", Toast.LENGTH_SHORT).show();
							discuss.is_favour = 1;
							discuss.favour_count = discuss.favour_count+1;
							countView.setText("" + discuss.favour_count);
						}
					}
				});

	}

	/**
	 * Mirrors addFavour. On success the count drops by one (5 becomes 4), is_favour goes back to 0
	 * and the plain icon returns.
	 */
	private void cancelFavour( final ImageView  icon,
			final TextView countView, final Discuss discuss ) {
		
		BbsCancelFavourRequest bbsCancelFavourRequest = new BbsCancelFavourRequest(activity, discuss.bbs_id);
		HttpHelper.get(activity, bbsCancelFavourRequest.buildUrl(),
				new TypeToken<FavoritePublishResponsor>(){}, 
				new FutureCallback<FavoritePublishResponsor>(){
					@Override
					public void onCompleted(Exception ex, FavoritePublishResponsor responsor) {
						if (checkResponse(ex, responsor)) {
							discuss.favour_count = discuss.favour_count-1;
							discuss.is_favour = 0;
							icon.setImageResource(R.drawable.approve_icon);
							countView.setText(""+ discuss.favour_count);
							Toast.makeText(activity, "取消赞成功!", Toast.LENGTH_SHORT).show();
						}
					}
		});
		
	}
	
	/**
	 * The post is removed from the list, and the list redrawn, only after the server confirms. A
	 * failure shows an error toast and leaves the row in place.
	 */
	private void deleteDiscuss( final Discuss discuss) {
		final BbsDelRequest bbsDelRequest = new BbsDelRequest(activity, discuss.bbs_id);
		HttpHelper.get(activity, bbsDelRequest.buildUrl(),
				new TypeToken<DelDiscussResponsor>(){}, 
				new FutureCallback<DelDiscussResponsor>(){
					@Override
					public void onCompleted(Exception ex ,DelDiscussResponsor responsor) {
						if(checkResponse(ex, responsor)){
							Toast.makeText(activity, "删除成功", Toast.LENGTH_SHORT).show();
							discusses.remove(discuss);
							notifyDataSetChanged();
						}else{
							Toast.makeText(activity, "提交失败，Toast请稍后重试", Toast.LENGTH_SHORT).show();
						}
					}
		} );
		
	}
	
	/**
	 * Returns true only when there was no exception, a response exists and its result flag is set.
	 * A false result toasts the server's message unless the code is 25. A missing response or an
	 * exception prints the stack trace and shows the connection error toast.
	 */
	private boolean checkResponse(Exception ex, AosResponsor responsor){
		boolean flag = true;
		
		if(ex==null && responsor!=null){
			if(!responsor.result){
				flag = false;
				if(responsor.code!=25)
					Toast.makeText(activity, responsor.message, Toast.LENGTH_SHORT).show();
			}
			
		}else{
			if(ex!=null)
				ex.printStackTrace();
			Toast.makeText(activity, activity.getResources().getString(R.string.connect_exception), Toast.LENGTH_LONG).show();
			flag = false;
		}
		return flag;
	}

	 /**
	  * Three view types are declared, but this returns false for each, so the pinned-section list
	  * pins no rows.
	  */
	 @Override
     public boolean isItemViewTypePinned(int viewType) {
		 
         return false;
     }
	
	
	/**
	 * Child views of one row, stored as that row's tag so recycled rows skip the lookups.
	 */
	class DiscussViewHolder {
		ImageView avatar;
		TextView nameView;
		TextView timeView;
		TextView contentView;
		TextView replyButton;
		TextView favourButton;
		ImageView favourIcon;
		
		LinearLayout replyContainer;
		LinearLayout favourContainer;
		Button deleteButton;
	}

}
