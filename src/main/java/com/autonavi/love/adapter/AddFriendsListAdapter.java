package com.autonavi.love.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.autonavi.love.AddFriendsActivity;
import com.autonavi.love.BaseActivity;
import com.autonavi.love.MainActivity;
import com.autonavi.love.MyApplication;
import com.autonavi.love.ProfileActivity;
import com.autonavi.love.R;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.Profile;
import com.autonavi.love.data.notice.NoticeItem;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.helper.NoticeManager;
import com.autonavi.love.holder.AddFriendsListAdapterHolder;
import com.autonavi.love.holder.AddFriendsListAdapterPinnedHolder;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.SmsHelper;
import com.autonavi.server.aos.account.ContactsLookup;
import com.autonavi.server.aos.request.ContactInviteRequest;
import com.autonavi.server.aos.responsor.ContactsLookUpResponsor;
import com.autonavi.server.aos.responsor.InvitationResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The add-friends list: a pinned header row, then the recommended users (registered, with a
 * profile), then the phone contacts. A recommended user gets a green "add" button that sends a
 * friend request; a phone contact gets a blue "invite" button, which sends a friend request when
 * the number belongs to a user and an SMS invitation otherwise.
 */
public class AddFriendsListAdapter extends WithPinnedSectionAndMoreHolderBaseAdpter<Friendship> implements
		View.OnClickListener {

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_FRIEND = 1;

	private List<Friendship> mPhoneFriends;
	private List<Friendship> mRecommended;

	/** The last row holder; onClick uses it only to compare view ids. */
	private AddFriendsListAdapterHolder mHolder;

	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.showImageForEmptyUri(R.drawable.userinfo_avatar_blue)
			.showImageOnFail(R.drawable.userinfo_avatar_blue)
			.showStubImage(R.drawable.userinfo_avatar_blue)
			.build();

	/**
	 * The lists are read in place, so rows added to them show after notifyDataSetChanged. Either
	 * may be null.
	 */
	public AddFriendsListAdapter(BaseActivity activity, List<Friendship> phoneFriends,
			List<Friendship> recommended, Map<String, Integer> clazzAndLayout) {
		super(activity, null, clazzAndLayout);
		mPhoneFriends = phoneFriends;
		mRecommended = recommended;
	}

	private int recommendedCount() {
		return mRecommended == null ? 0 : mRecommended.size();
	}

	private int phoneFriendCount() {
		return mPhoneFriends == null ? 0 : mPhoneFriends.size();
	}

	@Override
	public int getCount() {
		return 1 + recommendedCount() + phoneFriendCount();
	}

	/**
	 * Position 0 is the header (null); then recommended users, then phone contacts.
	 */
	@Override
	public Object getItem(int position) {
		if (position == 0) {
			return null;
		}
		int index = position - 1;
		if (index < recommendedCount()) {
			return mRecommended.get(index);
		}
		return mPhoneFriends.get(index - recommendedCount());
	}

	@Override
	public String getItemType(int position) {
		if (position == 0) {
			return AddFriendsListAdapterPinnedHolder.class.getName();
		}
		return AddFriendsListAdapterHolder.class.getName();
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? TYPE_HEADER : TYPE_FRIEND;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isItemViewTypePinned(int viewType) {
		return viewType == TYPE_HEADER;
	}

	@Override
	public boolean isEnabled(int position) {
		return position != 0;
	}

	@Override
	protected void handleView(Object viewHolder, int position) {
		if (!(viewHolder instanceof AddFriendsListAdapterHolder)) {
			return;
		}
		AddFriendsListAdapterHolder holder = (AddFriendsListAdapterHolder) viewHolder;
		Friendship friendship = (Friendship) getItem(position);
		Profile pro = friendship.profile;
		if (pro == null) {
			// A phone contact
			holder.avater.setTag(null);
			holder.name.setText(friendship.name);
			holder.contactName.setVisibility(View.GONE);
			holder.avater.setImageResource(R.drawable.photo_default_list);
			holder.btnAdd.setText("+ 邀请");
			holder.btnAdd.setBackgroundResource(R.drawable.button_blue_bg);
			holder.btnAdd.setTag(friendship);
		} else {
			// A recommended user
			holder.avater.setTag(pro);
			if (!TextUtils.isEmpty(pro.avatar)) {
				ImageLoader.getInstance().displayImage(pro.avatar, holder.avater, options);
			} else {
				holder.avater.setImageResource(R.drawable.userinfo_avatar_blue);
			}
			holder.name.setText(pro.nickname);
			if (!TextUtils.isEmpty(pro.contactName)) {
				holder.contactName.setVisibility(View.VISIBLE);
				holder.contactName.setText("(" + pro.contactName + ")");
			} else {
				holder.contactName.setVisibility(View.GONE);
			}
			holder.btnAdd.setText("+ 添加");
			holder.btnAdd.setBackgroundResource(R.drawable.button_green_bg);
			holder.btnAdd.setTag(pro);
		}
	}

	@Override
	protected void setListener(Object holder) {
		super.setListener(holder);
		if (holder instanceof AddFriendsListAdapterHolder) {
			mHolder = (AddFriendsListAdapterHolder) holder;
			mHolder.btnAdd.setOnClickListener(this);
			mHolder.avater.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// Every row comes from the same layout, so views are told apart by id.
		if (v.getId() == mHolder.avater.getId()) {
			Profile pro = (Profile) v.getTag();
			if (pro != null) {
				Intent intent = new Intent(activity, ProfileActivity.class);
				intent.putExtra("friendship", new Friendship(pro));
				activity.startActivity(intent);
			}
		} else if (v.getId() == mHolder.btnAdd.getId()) {
			((AddFriendsActivity) activity).hideKeyboard();
			final Profile profile = (Profile) v.getTag();
			// Without a uid the server is asked whether the number belongs to a user: a friend
			// request goes to the first match, otherwise an SMS invitation is sent.
			if (TextUtils.isEmpty(profile.uid)) {
				final String phone_number = profile.phone_number;
				ContactsLookup requestBody = new ContactsLookup(activity.getApplicationContext(), phone_number);
				HttpHelper.getWithParam(activity.getApplicationContext(),
						requestBody.buildUrl(), "contacts", phone_number, new TypeToken<ContactsLookUpResponsor>() {
						}, new FutureCallback<ContactsLookUpResponsor>() {
							@Override
							public void onCompleted(Exception e, ContactsLookUpResponsor result) {
								activity.mLoadingDialog.dismiss();
								if (result != null && result.result) {
									ArrayList<Friendship> contacts = result.contacts;
									if (contacts.size() > 0) {
										showInvitaDialog(contacts.get(0).uid);
									} else {
										SmsHelper.sendSmsWithBody(activity, profile.phone_number,
												activity.getResources().getString(R.string.invitation_msg));
									}
								}
							}
						}, activity.mLoadingDialog);
			} else {
				showInvitaDialog(profile.uid);
			}
		}
	}

	/**
	 * Sends the friend request once the user confirms.
	 */
	public void showInvitaDialog(final String uid) {
		DialogHelper.showConfirmDialog(activity, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogHelper.dismissDialog();
				activity.mLoadingDialog.show();
				ContactInviteRequest requestBody = new ContactInviteRequest(activity, uid);
				HttpHelper.getWithDialog(activity, requestBody.buildUrl(),
						new TypeToken<InvitationResponsor>() {
						},
						new FutureCallback<InvitationResponsor>() {
							@Override
							public void onCompleted(Exception e, InvitationResponsor result) {
								activity.mLoadingDialog.dismiss();
								if (result != null && result.result) {
									// The returned invite is stored as notice type 10, as the
									// search list does.
									NoticeItem invite = result.invite;
									invite.notice_type = 10;
									NoticeManager.getInstance((MainActivity) MyApplication.fragmentActivity).addNotice(invite);
									Toast.makeText(activity, "申请已发出", Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(activity, "添加失败", Toast.LENGTH_SHORT).show();
								}
							}
						}, activity.mLoadingDialog);
			}
		}, "你确定向对方发送申请么");
	}
}
