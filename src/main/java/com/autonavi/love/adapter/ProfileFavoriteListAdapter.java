/*
 * Shows a user's favourite places, one row each with name, address, visitor count and diary count,
 * plus an optional icon for cancelling the favourite. Tapping the icon opens a confirm dialog. On
 * confirm, a cancel request is sent with the place id. On success the row is removed, the list
 * refreshes, and the profile screen's collect fragment recomputes its list height.
 */
package com.autonavi.love.adapter;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.autonavi.love.BaseActivity;
import com.autonavi.love.MyApplication;
import com.autonavi.love.ProfileActivity;
import com.autonavi.love.ProfileFavoriteFragment;
import com.autonavi.love.data.Zfavorite;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.holder.ProfileFavoriteListHolder;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.server.aos.request.FavoriteCancelRequest;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import java.util.List;

public class ProfileFavoriteListAdapter extends BaseAdpter<Zfavorite, ProfileFavoriteListHolder> implements
        OnClickListener
{

	/**
	 * Whether rows show the cancel icon; the first constructor leaves it off.
	 */
	public boolean isShow;


	public ProfileFavoriteListAdapter(BaseActivity activity, List<Zfavorite> dataList, int layout,
	        Class<ProfileFavoriteListHolder> holderClazz)
	{
		super(activity, dataList, layout, holderClazz);
		isShow = false;
	}

	public ProfileFavoriteListAdapter(BaseActivity activity, List<Zfavorite> dataList, int layout,
	        Class<ProfileFavoriteListHolder> holderClazz, boolean isShow)
	{
		super(activity, dataList, layout, holderClazz);
		this.isShow = isShow;
	}



	@Override
	protected void handleView(ProfileFavoriteListHolder holder, int position)
	{
		if (isShow)
		{
			holder.favoriteIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.favoriteIcon.setVisibility(View.GONE);
		}
		// The icon carries its row position so onClick can look up the favourite.
		holder.favoriteIcon.setTag(position);
		Zfavorite item = dataList.get(position);
		holder.stayName.setText(item.poi.name);
		holder.stayAddr.setText(item.poi.address);
		holder.stayPersonCount.setText(new StringBuilder().append(item.poi.total_visitor).toString());
		holder.stayDiaryCount.setText(new StringBuilder().append(item.poi.total_bbs).toString());
	}

	@Override
	protected void setListener(ProfileFavoriteListHolder holder)
	{
		super.setListener(holder);
		holder.favoriteIcon.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		final int pos = (Integer) v.getTag();
		// Fetched before the dialog opens, so the confirm button cancels the favourite that was
		// tapped.
		final Zfavorite zfavorite = dataList.get(pos);
		if (v.getId() == mHolder.favoriteIcon.getId())
		{
			DialogHelper.showDialog(activity, new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					DialogHelper.dismissDialog();
				}
			}, new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					MyApplication.active = true;
					DialogHelper.dismissDialog();
					// The numeric place id is turned into a string for the request.
					FavoriteCancelRequest request = new FavoriteCancelRequest(activity, new StringBuilder().append(
					        zfavorite.poi.place_id).toString());
					HttpHelper.getWithDialog(activity, request.buildUrl(), new TypeToken<AosResponsor>()
					{
					}, new FutureCallback<AosResponsor>()
					{

						@Override
						public void onCompleted(Exception arg0, AosResponsor t)
						{
							if (t != null && t.result)
							{
								Toast.makeText(activity, "取消成功", 0).show();

								// Removes by the position captured at tap time, then refreshes the
								// list.
								dataList.remove(pos);
								ProfileFavoriteListAdapter.this.notifyDataSetChanged();

								// The casts require this adapter to be used inside a
								// ProfileActivity holding a fragment tagged "CollectFragment"; its
								// list height is reset because the list just lost a row.
								ProfileFavoriteFragment fragment = (ProfileFavoriteFragment) ((ProfileActivity) activity)
								        .getSupportFragmentManager().findFragmentByTag("CollectFragment");
								fragment.fitListHeightReset(fragment.listView, true);
							}
							// Dismissed whether or not the cancel succeeded.
							activity.mLoadingDialog.dismiss();
						}
					}, activity.mLoadingDialog);
				}
			}, "", "确认取消收藏吗？", "取消", "确定");
		}
	}
}
