/*
 * Binds a list of diary posts and handles praise, comment and delete taps on each post. handleView
 * shows the post's time, text, place and praise state. It shows the delete control only when the
 * post's author uid matches the uid of the current friend from FriendshipManager. Praise taps
 * update the icon and count on screen at once, then a background request sets the icon and
 * is_favour flag from the server result. The position of the last tapped row is kept in a field so
 * refresh() can later remove that row once a delete finishes.
 */
package com.autonavi.love.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.BaseActivity;
import com.autonavi.love.R;
import com.autonavi.love.ThreadsDetailActivity;
import com.autonavi.love.data.MyBbs;
import com.autonavi.love.dialog.DiaryDeleteDialog;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.holder.DiaryFragmentHolder;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.ScreenUtils;
import com.autonavi.love.util.AppHelper;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.server.aos.request.BbsCancelFavourRequest;
import com.autonavi.server.aos.request.BbsFavourRequest;
import com.autonavi.server.aos.responsor.FavoritePublishResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import java.util.List;

public class DiaryFragmentAdapter extends BaseAdpter<MyBbs, DiaryFragmentHolder>
		implements View.OnClickListener {

	/**
	 * Set on each click and read by refresh(), so refresh removes whichever row was tapped last.
	 */
	private int positon;

	public DiaryFragmentAdapter(BaseActivity activity, List<MyBbs> list,
			int layoutResourceId, Class<DiaryFragmentHolder> holderClass) {
		super(activity, list, layoutResourceId, holderClass);
	}

	@Override
	protected void setListener(DiaryFragmentHolder holder) {
		super.setListener(holder);
		holder.btnLetterDiaryComment.setOnClickListener(this);
		holder.btnPraiseHeart.setOnClickListener(this);
		holder.opration.setOnClickListener(this);
	}

	@Override
	protected void handleView(final DiaryFragmentHolder holder, int position) {
		final MyBbs b = (MyBbs) getItem(position);

		holder.time.setText(TimeFormatter.formatTime(b.create_time.longValue() * 1000L));
		// The text width is the screen width less 38 dp, e.g. 1080 px wide at 3x density gives
		// 1080 - 114 = 966 px.
		holder.content.setWidth(ScreenUtils.getScreenWidth(activity)
				- AppHelper.dpToPx(activity, 38));
		holder.content.setText(b.content);
		holder.btnLetterDiaryComment.setTag(position);
		holder.btnPraiseHeart.setTag(position);
		holder.opration.setTag(position);

		// is_favour 1 means the user has already praised the post; any other value shows the gray
		// icon.
		if (b.is_favour == 1) {
			holder.praiseHeartIcon.setImageResource(R.drawable.praise_hl);
		} else {
			holder.praiseHeartIcon.setImageResource(R.drawable.praise_gray);
		}
		holder.praiseHeartCount
				.setText(new StringBuilder(String.valueOf(b.favour_count))
						.toString());
		// Both uids must be non-empty and equal; otherwise the delete control is hidden.
		if (!TextUtils.isEmpty(FriendshipManager.getInstance()
				.getCurrentFriend().uid)
				&& !TextUtils.isEmpty(b.profile.uid)
				&& FriendshipManager.getInstance().getCurrentFriend().uid
						.equals(b.profile.uid)) {
			holder.opration.setVisibility(View.VISIBLE);
		} else {
			holder.opration.setVisibility(View.GONE);
		}

		// An empty string clears an address a recycled row may still show.
		if (b.poi.name != null) {
			holder.address.setText(b.poi.name);
		} else {
			holder.address.setText("");
		}
		holder.item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
			}
		});
		// btnShow appears only for anonymous posts, where is_anonymity is 1.
		if (b.is_anonymity == 1) {
			holder.btnShow.setVisibility(View.VISIBLE);
		} else {
			holder.btnShow.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {
		// Every clickable view carries its row position in its tag, so the data item comes from
		// that tag.
		positon = (Integer) v.getTag();
		MyBbs data = dataList.get(positon);
		if (v.getId() == mHolder.btnPraiseHeart.getId()) {

			final ImageView iconImage = (ImageView) v
					.findViewById(R.id.iv_praise_heart);
			final TextView countText = (TextView) v
					.findViewById(R.id.tv_praise_heart_count);
			if (data.is_favour == 1) {
				// 取消赞
				cancelFavorite(iconImage, data);
				// The count drops only while above zero, so 0 stays 0, while 3 becomes 2.
				if (data.favour_count > 0) {
					data.favour_count--;
					countText.setText(new StringBuilder(String.valueOf(data.favour_count)).toString());
				}
			} else {
				// 赞
				postFavorite(iconImage, data);
				// The count goes up on screen before the server replies.
				data.favour_count++;
				countText.setText(new StringBuilder(String.valueOf(data.favour_count)).toString());
			}
		} else if (v.getId() == mHolder.btnLetterDiaryComment.getId()) {
			// Opens the thread for this post, passing bbs_id and the current friend's profile.
			Intent intent = new Intent(activity, ThreadsDetailActivity.class);
			intent.putExtra("bundle_key_bbsId", data.bbs_id);
			Bundle bundle = new Bundle();
			bundle.putParcelable("bundle_key_profile", FriendshipManager.getInstance().getCurrentFriend());
			intent.putExtras(bundle);
			activity.startActivity(intent);
		} else if (v.getId() == mHolder.opration.getId()) {
			// The dialog gets the post; the row leaves the list only when refresh() is called.
			new DiaryDeleteDialog(activity, data).show();
		}
	}

	private void postFavorite(final ImageView iconImage, final MyBbs data) {
		// The highlighted icon is shown at once, and the callback then keeps it or reverts it.
		iconImage.setImageResource(R.drawable.praise_hl);
		BbsFavourRequest request = new BbsFavourRequest(activity, data.bbs_id);
		HttpHelper.get(activity, request.buildUrl(),
				new TypeToken<FavoritePublishResponsor>() {
				}, new FutureCallback<FavoritePublishResponsor>() {

					@Override
					public void onCompleted(Exception e,
							FavoritePublishResponsor result) {
						// A null result, which a failed request can give, counts as failure and
						// resets the icon and is_favour to not praised.
						if (result != null && result.result) {
							iconImage.setImageResource(R.drawable.praise_hl);
							data.is_favour = 1;
						} else {
							iconImage.setImageResource(R.drawable.praise_gray);
							data.is_favour = 0;
						}
					}
				});

	}

	private void cancelFavorite(final ImageView iconImage, final MyBbs data) {
		// The gray icon is shown at once; on failure the callback restores the praised state.
		iconImage.setImageResource(R.drawable.praise_gray);
		BbsCancelFavourRequest request = new BbsCancelFavourRequest(activity,
				data.bbs_id);

		HttpHelper.get(activity, request.buildUrl(),
				new TypeToken<FavoritePublishResponsor>() {
				}, new FutureCallback<FavoritePublishResponsor>() {
					@Override
					public void onCompleted(Exception e,
							FavoritePublishResponsor result) {
						if (result != null && result.result) {
							iconImage.setImageResource(R.drawable.praise_gray);
							data.is_favour = 0;
							Toast.makeText(
									activity.getApplicationContext(),
									"取消赞成功!",
									Toast.LENGTH_SHORT).show();
						} else {
							data.is_favour = 1;
							iconImage.setImageResource(R.drawable.praise_hl);
						}
					}
				});
	}

	/**
	 * Removes the row at the most recently clicked position, so it must follow the click that
	 * opened the delete dialog.
	 */
	public void refresh() {

		dataList.remove(positon);
		notifyDataSetChanged();

	}

}
