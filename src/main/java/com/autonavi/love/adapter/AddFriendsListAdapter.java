/*
 * Shows the add-friends list as one sequence built from two lists. getCount and getItem map a
 * position onto the header, then mRecommended, then mPhoneFriends. The type methods keep the
 * header as the only pinned, disabled row. Row drawing and clicks go to AddFriendsSearchAdapter's
 * shared showRow and clickRow.
 */
package com.autonavi.love.adapter;

import android.view.View;

import com.autonavi.love.BaseActivity;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.holder.AddFriendsListAdapterHolder;
import com.autonavi.love.holder.AddFriendsListAdapterPinnedHolder;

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
	/**
	 * View type values must stay below getViewTypeCount, which is 2.
	 */
	private static final int TYPE_FRIEND = 1;

	private List<Friendship> mPhoneFriends;
	private List<Friendship> mRecommended;

	/** The last row holder; onClick uses it only to compare view ids. */
	private AddFriendsListAdapterHolder mHolder;

	/**
	 * The lists are read in place, so rows added to them show after notifyDataSetChanged. Either
	 * may be null.
	 */
	public AddFriendsListAdapter(BaseActivity activity, List<Friendship> phoneFriends,
			List<Friendship> recommended, Map<String, Integer> clazzAndLayout) {
		// No list is given to the base class, since getCount and getItem read the two lists here.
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
		// Example: 2 recommended users and 3 contacts give 6 rows; positions 1-2 are recommended
		// users and 3-5 are contacts.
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
		// Example: position 4 gives index 3, past the 2 recommended users, so contact 1 is
		// returned.
		return mPhoneFriends.get(index - recommendedCount());
	}

	@Override
	public String getItemType(int position) {
		if (position == 0) {
			// The header row is named by the pinned holder's class, every other row by the friend
			// holder's.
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
		// Keeps the header out of clicks and selection.
		return position != 0;
	}

	@Override
	protected void handleView(Object viewHolder, int position) {
		// Header holders pass through untouched.
		if (!(viewHolder instanceof AddFriendsListAdapterHolder)) {
			return;
		}
		AddFriendsListAdapterHolder holder = (AddFriendsListAdapterHolder) viewHolder;
		// A phone contact's row keeps no profile from a recycled row.
		holder.avater.setTag(null);
		AddFriendsSearchAdapter.showRow(holder, (Friendship) getItem(position));
	}

	@Override
	protected void setListener(Object holder) {
		super.setListener(holder);
		// Only friend rows get listeners.
		if (holder instanceof AddFriendsListAdapterHolder) {
			mHolder = (AddFriendsListAdapterHolder) holder;
			mHolder.btnAdd.setOnClickListener(this);
			mHolder.avater.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		AddFriendsSearchAdapter.clickRow(activity, mHolder, v);
	}
}
