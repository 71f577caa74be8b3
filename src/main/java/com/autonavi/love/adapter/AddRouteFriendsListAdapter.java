/*
 * Shows friends with a checkbox each so the user can choose some for a route. Each checkbox change
 * updates the item's choose flag and the activity's selectedKeys list, then reports the new count
 * to the activity. Row positions are stored as view tags and looked up again in dataList when a
 * checkbox changes.
 */
package com.autonavi.love.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import com.autonavi.love.BaseActivity;
import com.autonavi.love.R;
import com.autonavi.love.RouteFriendsActivity;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.holder.AddRouteFriendsListAdapterHolder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AddRouteFriendsListAdapter extends
		BaseWithPinnedSectionAdpter<Friendship, AddRouteFriendsListAdapterHolder>
		implements View.OnClickListener ,CompoundButton.OnCheckedChangeListener{

	private RouteFriendsActivity mActivity;

	public AddRouteFriendsListAdapter(BaseActivity activity,
			List<Friendship> dataList, int listitemResource,
			Class<AddRouteFriendsListAdapterHolder> holderClazz) {
		super(activity, dataList, listitemResource, holderClazz);
		// The activity must be a RouteFriendsActivity, because selections are written into its
		// fields.
		mActivity = (RouteFriendsActivity) activity;
	}

	@Override
	protected void handleView(AddRouteFriendsListAdapterHolder holder, int position) {

		holder.listitem.setTag(position);
		Friendship item = dataList.get(position);
		if (TextUtils.isEmpty(item.avatar)) {
			holder.avatar.setImageResource(R.drawable.userinfo_avatar_blue);
		} else {
			ImageLoader.getInstance().displayImage(item.avatar, holder.avatar);
		}
		holder.name.setText(item.getName());
		// 复用的行还带着旧位置的tag，设置勾选状态时先摘掉监听
		holder.check.setOnCheckedChangeListener(null);
		holder.check.setChecked(item.choose);
		holder.check.setOnCheckedChangeListener(this);
		// The position tag is refreshed on every bind so a recycled checkbox reports the row it
		// now shows.
		holder.check.setTag(position);
	}

	@Override
	protected void setListener(AddRouteFriendsListAdapterHolder holder) {
		super.setListener(holder);
		mHolder.listitem.setOnClickListener(this);
		mHolder.check.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == mHolder.listitem.getId()) {
			int checkposiiton = (Integer) v.getTag();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The position comes from the tag set in handleView.
		int checkposiiton = (Integer) buttonView.getTag();
		Friendship item = dataList.get(checkposiiton);
		RouteFriendsActivity.FriendKey key = new RouteFriendsActivity.FriendKey(item.uid);
		item.choose = isChecked;
		// selectedKeys is created on the first change.
		if (mActivity.selectedKeys == null) {
			mActivity.selectedKeys = new ArrayList<RouteFriendsActivity.FriendKey>();
		}
		if(isChecked){
			mActivity.selectedKeys.add(key);
		}else if(mActivity.selectedKeys.contains(key)){
			mActivity.selectedKeys.remove(key);
		}
		// The count sent is the list size after this change.
		mActivity.updateChooseCount(mActivity.selectedKeys.size());
	}
}
