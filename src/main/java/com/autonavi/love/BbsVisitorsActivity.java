/*
 * Lists the users who liked a post. It reads the post id and like count from the intent, puts the
 * count in the title, and fetches the favour users while a loading dialog is shown. The callback
 * replaces the visitors field, which the inner adapter reads directly, so notifying the adapter is
 * enough to show the new rows. Each row shows a nickname and an avatar, and opens the user's
 * profile when tapped if the profile has an avatar.
 */
package com.autonavi.love;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.data.Favorite;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.UserList;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.server.aos.request.BbsFavourUsersRequest;
import com.autonavi.server.aos.responsor.BbsVisitorResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 签名与会动态、日记 点赞用户列表
 * 
 * @bundle_key_praise_num 点赞人数
 * 
 */
public class BbsVisitorsActivity extends BaseActivity implements
		View.OnClickListener {

	TextView titleView;
	VisitorAdapter adapter;
	ListView listView;
	/**
	 * The adapter has no list of its own. Every getCount and getItem call reads this field, so
	 * assigning a new list here changes what the adapter shows.
	 */
	ArrayList<Favorite> visitors = new ArrayList<Favorite>();

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Returns for rows tagged with a UserList and otherwise does nothing. Row taps are
			// handled by the listeners that getView sets.
			if ((view.getTag() instanceof UserList)) {
				return;
			}
			
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);
		titleView = (TextView) findViewById(R.id.txt_title);
		listView = (ListView) findViewById(R.id.list_view);
		// Passing null for the image options leaves avatar loading to the image loader's defaults.
		adapter = new VisitorAdapter(this, null);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		findViewById(R.id.btn_left).setOnClickListener(this);

		String bbId = getIntent().getStringExtra("bundle_key_bbsId");
		/** 点赞人数 **/
		String praise_num = getIntent().getStringExtra("bundle_key_praise_num");
		// The count extra is put into the title as text; for example, "5" gives "5人赞过".
		titleView.setText(praise_num + "人赞过");

		mLoadingDialog.show("请稍后...");
		BbsFavourUsersRequest requestTask = new BbsFavourUsersRequest(this);
		requestTask.setBbsId(bbId);
		String reqToUrl = requestTask.buildUrl();
		HttpHelper.getWithDialog(this, reqToUrl,
				new TypeToken<BbsVisitorResponsor>() {
				}, new FutureCallback<BbsVisitorResponsor>() {

					@Override
					public void onCompleted(Exception e,
							BbsVisitorResponsor result) {
						handleResponse(e, result);
					}

					public void handleResponse(Exception e,
							BbsVisitorResponsor response) {
						if (response != null && response.result) {
							// Replacing the field, then notifying, is what makes the list show the
							// users.
							visitors = response.favour_users;
							adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(BbsVisitorsActivity.this, "获取失败，请稍后重试",
									Toast.LENGTH_SHORT).show();
						}
						mLoadingDialog.dismiss();
					}
				}, mLoadingDialog);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		}
	}

	/**
	 * Caches a row's two child views in the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView avatarView;
		TextView nickNameView;
	}

	class VisitorAdapter extends BaseAdapter {
		Context context;
		DisplayImageOptions imageOptions;

		public VisitorAdapter(Context context,
				DisplayImageOptions imageOptions2) {
			this.context = context;
			this.imageOptions = imageOptions2;
		}

		@Override
		public int getCount() {
			return visitors.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when there is no recycled view; otherwise the holder
			// stored in the tag is reused.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.row_visitor, null);
				holder = new ViewHolder();
				holder.avatarView = (ImageView) convertView
						.findViewById(R.id.user_avatar);
				holder.nickNameView = (TextView) convertView
						.findViewById(R.id.user_nick_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Favorite favorite = (Favorite) getItem(position);
			// Resetting to the default avatar first keeps a recycled row from showing the previous
			// user's image while the new one loads, or when there is none.
			holder.avatarView.setImageResource(R.drawable.userinfo_avatar_blue);

			// The click listener is set or cleared on every bind because rows are recycled.
			// Without clearing it, a row could open a profile left over from an earlier position.
			if (favorite.profile != null && favorite.profile.avatar != null) {
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Friendship friendship = new Friendship();
						friendship.setProfile(favorite.profile);
						Intent intent = new Intent(context, ProfileActivity.class);
						intent.putExtra("friendship", friendship);
						context.startActivity(intent);
					}
				});
			} else {
				convertView.setOnClickListener(null);
			}

			if (favorite != null && favorite.profile != null) {

				holder.nickNameView.setText(favorite.profile.nickname);

				// The image is loaded only for a non-empty avatar URL; otherwise the default
				// avatar set above remains.
				if (!TextUtils.isEmpty(favorite.profile.avatar)
						&& favorite.profile != null) {
					ImageLoader.getInstance().displayImage(
							favorite.profile.avatar, holder.avatarView,
							imageOptions);
				}
			}
			return convertView;
		}

	}
}
