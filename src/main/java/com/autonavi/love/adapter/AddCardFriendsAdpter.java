/*
 * Lists friends for a card invitation and sends the invitation from each row. The base class reads
 * the opened list and then the not-opened list as one sequence, and mUsers keeps the first list so
 * handleView can tell which section a position falls in. A tap either opens an SMS to a contact
 * without a uid or sends a card invitation through the server, with a toast for the outcome.
 */
package com.autonavi.love.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.autonavi.love.BaseActivity;
import com.autonavi.love.R;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.holder.AddCardFriendsHolder;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.SmsHelper;
import com.autonavi.server.aos.request.CardInviteRequest;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Friends to invite to a card: first the friends who opened it (users), then those who have not
 * (notOpenUsers). Phone contacts merged into either list have no uid and are invited by SMS; a
 * friend who has not opened the card gets a card invitation.
 */
public class AddCardFriendsAdpter extends BaseAdpter<Friendship, AddCardFriendsHolder> implements
		View.OnClickListener {

	/**
	 * The opened list, never null; only its size is read, to mark the first section.
	 */
	private List<Friendship> mUsers;
	private int mCardId;

	@SuppressWarnings("unchecked")
	public AddCardFriendsAdpter(BaseActivity activity, List<Friendship> users,
			List<Friendship> notOpenUsers, int cardId, int listitemResource,
			Class<AddCardFriendsHolder> holderClazz) {
		// Either list may be missing from the reply; the base class reads both back to back.
		super(activity, listitemResource, holderClazz,
				users != null ? users : new ArrayList<Friendship>(),
				notOpenUsers != null ? notOpenUsers : new ArrayList<Friendship>());
		mUsers = users != null ? users : new ArrayList<Friendship>();
		// Card id sent with every invitation from this list.
		mCardId = cardId;
	}

	@Override
	protected void handleView(AddCardFriendsHolder holder, int position) {
		Friendship item = (Friendship) getItem(position);
		if (TextUtils.isEmpty(item.avatar)) {
			holder.avatar.setImageResource(R.drawable.userinfo_avatar_blue);
		} else {
			ImageLoader.getInstance().displayImage(item.avatar, holder.avatar);
		}
		holder.name.setText(item.getNameOrNiceName());
		holder.btnSend.setTag(position);
		// Example: with 3 opened users, position 4 is in the not-opened part and gets an active
		// button even with a uid. A position under 3 without a uid is a contact and can also be
		// invited.
		if (!TextUtils.isEmpty(item.uid) && position < mUsers.size()) {
			// Already uses the card: nothing to send.
			holder.btnSend.setText("已开通");
			holder.btnSend.setEnabled(false);
		} else {
			holder.btnSend.setText("邀请");
			holder.btnSend.setEnabled(true);
		}
	}

	@Override
	protected void setListener(AddCardFriendsHolder holder) {
		super.setListener(holder);
		mHolder.btnSend.setOnClickListener(this);
	}

	@Override
	public void onClick(final View v) {
		Friendship item = (Friendship) getItem((Integer) v.getTag());
		// No uid means a phone contact: the SMS needs no server call or dialog.
		if (TextUtils.isEmpty(item.uid)) {
			SmsHelper.sendSmsWithBody(activity, item.phone_number,
					activity.getResources().getString(R.string.invitation_msg));
			return;
		}
		CardInviteRequest request = new CardInviteRequest(activity, mCardId, item.uid);
		HttpHelper.getWithDialog(activity, request.buildUrl(), new TypeToken<AosResponsor>() {
		}, new FutureCallback<AosResponsor>() {
			@Override
			public void onCompleted(Exception e, AosResponsor result) {
				// The dialog is closed on every outcome; a null reply counts as a failure.
				activity.mLoadingDialog.dismiss();
				if (result != null && result.result) {
					Toast.makeText(activity, "邀请已发出", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity, "邀请失败", Toast.LENGTH_SHORT).show();
				}
			}
		}, activity.mLoadingDialog);
	}
}
