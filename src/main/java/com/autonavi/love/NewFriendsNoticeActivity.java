/*
 * Shows the current user's new-friend notices and lets received requests be accepted. loadData
 * takes the stored list, keyed by the user's phone number, and binds it to NoticeAdapter. When the
 * caller reported new notices, loadNotices fetches received requests and merges them through
 * NoticeManager before refreshing the rows. Accepting from a row calls accept, which on success
 * updates and stores the notice, adds the new friend and sets RESULT_OK for the caller.
 */
package com.autonavi.love;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.adapter.BaseAdpter;
import com.autonavi.love.data.notice.NoticeItem;
import com.autonavi.love.dialog.ClearConfirmDialog;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.helper.NoticeManager;
import com.autonavi.love.holder.NewFriendsNoticeHolder;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.server.aos.request.ContactDealRequest;
import com.autonavi.server.aos.request.NoticeRequest;
import com.autonavi.server.aos.responsor.InvitationDealResponsor;
import com.autonavi.server.aos.responsor.NoticeResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * New-friend notices of the current user: friend requests received (notice type 9), which can be
 * accepted here, and requests sent (type 10), which wait for the other side. The list is the one
 * NoticeManager stores; when the caller reports new notices, received requests are fetched and
 * merged into it.
 */
public class NewFriendsNoticeActivity extends BaseActivity implements View.OnClickListener {

	private ListView listView;
	private Button backButton;
	private TextView clearButton;

	/**
	 * The list the adapter reads; when NoticeManager had none, it is a new empty list.
	 */
	public List<NoticeItem> notices;
	public BaseAdapter adapter;

	/**
	 * Holds the current user's phone number, the key NoticeManager stores the notices under.
	 */
	private String uid;

	@Override
	protected void initViews() {
		super.initViews();
		setContentView(R.layout.activity_new_friends_notice);
		listView = (ListView) findViewById(R.id.listview);
		backButton = (Button) findViewById(R.id.btn_left);
		clearButton = (TextView) findViewById(R.id.btn_right);
		((TextView) findViewById(R.id.txt_title)).setText("新的朋友");
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		backButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
	}

	@Override
	protected void loadData() {
		super.loadData();
		clearButton.setText("清空");
		// A current friend must exist here, since its phone_number is read directly.
		uid = FriendshipManager.getInstance().getCurrentFriend().phone_number;
		notices = NoticeManager.getInstance().getNotices(uid);
		if (notices == null) {
			notices = new ArrayList<NoticeItem>();
		}
		adapter = new NoticeAdapter(this, notices, R.layout.new_friends_notice_item, NewFriendsNoticeHolder.class);
		listView.setAdapter(adapter);
		// mNoticeCount is the badge count the caller showed; with none, the stored list is all there
		// is.
		if (getIntent().getIntExtra("mNoticeCount", 0) > 0) {
			loadNotices();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			new ClearConfirmDialog(this).show();
			break;
		}
	}

	private void loadNotices() {
		// Type "9" asks for received requests only; sent ones reach the screen only through the
		// stored list.
		NoticeRequest request = new NoticeRequest(this, "9");
		HttpHelper.getWithDialog(this, request.buildUrl(), new TypeToken<NoticeResponsor<NoticeItem>>() {
		}, new FutureCallback<NoticeResponsor<NoticeItem>>() {
			@Override
			public void onCompleted(Exception e, NoticeResponsor<NoticeItem> task) {
				// The dialog is dismissed whatever the outcome; an error or a failed reply leaves
				// the list and rows unchanged, with no message.
				mLoadingDialog.dismiss();
				if (task != null && task.result && task.notice_list != null) {
					// addNoticeTo replaces an equal notice (same person and group) and puts the
					// new one first; the server's order is kept by adding the oldest first.
					for (int i = task.notice_list.size() - 1; i >= 0; i--) {
						NoticeManager.getInstance().addNoticeTo(uid, task.notice_list.get(i), true);
					}
					adapter.notifyDataSetChanged();
				}
			}
		}, mLoadingDialog);
	}

	/**
	 * Accepts a received request; on success the notice is marked as a friend and the new friend
	 * joins the friend list.
	 */
	private void accept(final NoticeItem item) {
		ContactDealRequest request = new ContactDealRequest(this, item.invite_id);
		HttpHelper.getWithDialog(this, request.buildUrl(), new TypeToken<InvitationDealResponsor>() {
		}, new FutureCallback<InvitationDealResponsor>() {
			@Override
			public void onCompleted(Exception e, InvitationDealResponsor result) {
				mLoadingDialog.dismiss();
				// A null reply, as on a network error, also ends in the failure toast.
				if (result != null && result.result) {
					item.beingFriend();
					// The notice's new state is saved under the same phone-number key.
					NoticeManager.getInstance().saveNotices(uid);
					if (result.friendship != null) {
						FriendshipManager.getInstance().addFriend(result.friendship);
						FriendshipManager.getInstance().saveFriendships();
					}
					// Set on every successful accept, so the caller learns a friend was added even
					// if the screen is then left with Back.
					setResult(RESULT_OK);
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(NewFriendsNoticeActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				}
			}
		}, mLoadingDialog);
	}

	class NoticeAdapter extends BaseAdpter<NoticeItem, NewFriendsNoticeHolder> implements View.OnClickListener {

		public NoticeAdapter(BaseActivity activity, List<NoticeItem> dataList, int listitemResource,
				Class<NewFriendsNoticeHolder> holderClazz) {
			super(activity, dataList, listitemResource, holderClazz);
		}

		@Override
		protected void handleView(NewFriendsNoticeHolder holder, int position) {
			NoticeItem item = dataList.get(position);
			// Both views carry the row position so onClick can find the notice.
			holder.clickItem.setTag(position);
			holder.btnAccept.setTag(position);
			if (item.getProfile() != null && !TextUtils.isEmpty(item.getProfile().avatar)) {
				ImageLoader.getInstance().displayImage(item.getProfile().avatar, holder.avatar);
			} else {
				holder.avatar.setImageResource(R.drawable.userinfo_avatar_blue);
			}
			// Without a profile, the notice's remark is shown as the name.
			holder.name.setText(item.getProfile() != null ? item.getName() : item.remark);
			holder.body.setText(item.body);
			// An accepted notice wins over its type. Otherwise only received requests (type 9) get
			// the button, and everything else waits for the other side.
			if (item.isFriend()) {
				holder.btnAccept.setVisibility(View.GONE);
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setText("已添加");
			} else if (item.notice_type == 9) {
				holder.status.setVisibility(View.GONE);
				holder.btnAccept.setVisibility(View.VISIBLE);
			} else {
				holder.btnAccept.setVisibility(View.GONE);
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setText("等待验证");
			}
		}

		@Override
		protected void setListener(NewFriendsNoticeHolder holder) {
			super.setListener(holder);
			// mHolder is the holder just set up; onClick compares only its button id, which every
			// row shares.
			mHolder.clickItem.setOnClickListener(this);
			mHolder.btnAccept.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			NoticeItem item = dataList.get((Integer) v.getTag());
			if (v.getId() == mHolder.btnAccept.getId()) {
				accept(item);
			} else if (item.getProfile() != null) {
				Intent intent = new Intent(activity, ProfileActivity.class);
				intent.putExtra("friendship", item.getProfile());
				activity.startActivity(intent);
			}
		}
	}
}
