/*
 * Binds one swipe row per letter conversation and deletes a conversation from its panel.
 * handleView draws the row and attaches a scroll listener that tracks mOldSwipeItem and
 * mCurrentSwipeItem, so opening one row closes the other and the activity knows which row is open.
 * onClick asks for confirmation; both dialog buttons close the open row, and confirming empties
 * the conversation on the server before dropping the row.
 */
package com.autonavi.love.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.autonavi.love.BaseActivity;
import com.autonavi.love.MyLetterActivity;
import com.autonavi.love.R;
import com.autonavi.love.data.LetterListitem;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.holder.GetMyLetterListAdapterHolder;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.love.widget.SwipeItem;
import com.autonavi.server.aos.request.LetterEmptyRequest;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * The letter list of MyLetterActivity: one swipe row per conversation, whose panel deletes it. A
 * row click is left to the activity's onItemClick.
 */
public class MyLetterListAdapter extends BaseAdpter<LetterListitem, GetMyLetterListAdapterHolder>
		implements OnClickListener {

	/**
	 * The row that was swiped open last. Opening another row scrolls this one back, so at most one
	 * row stays open.
	 */
	private SwipeItem mOldSwipeItem;

	/**
	 * The row scrolled back to position 0 when either delete dialog button is pressed.
	 */
	private SwipeItem mCurrentSwipeItem;

	public MyLetterListAdapter(BaseActivity activity, List<LetterListitem> dataList,
			int listitemResource, Class<GetMyLetterListAdapterHolder> holderClazz) {
		super(activity, dataList, listitemResource, holderClazz);
	}

	@Override
	protected void handleView(GetMyLetterListAdapterHolder holder, int position) {
		final SwipeItem swipeItem = holder.swipeitem;

		// A recycled view may be the row left open; it is scrolled back so the new letter does
		// not appear open.
		if (swipeItem == mOldSwipeItem) {
			mOldSwipeItem.scrollToStart();
		}

		// On reaching position 1 the row becomes current and is handed to the activity. Any
		// different row that was open is scrolled back to 0.
		swipeItem.addScrollListener(new SwipeItem.OnScrollFinishedListener() {

			@Override
			public void onScrollFinished(int currentFocusPosition) {
				// Only reaching the open position counts; scrolling back to 0 changes no state.
				if (currentFocusPosition == 1) {
					mCurrentSwipeItem = swipeItem;
					((MyLetterActivity) activity).swipeItem = swipeItem;
					if (swipeItem != mOldSwipeItem) {
						if (mOldSwipeItem != null) {
							mOldSwipeItem.scrollToPosition(0);
						}
						// The newly opened row becomes the one to close next time.
						mOldSwipeItem = swipeItem;
					}
				}
			}
		});

		LetterListitem item = dataList.get(position);
		// A row without a profile keeps whatever a recycled view showed.
		if (item != null && item.profile != null) {
			if (!TextUtils.isEmpty(item.profile.avatar))
				ImageLoader.getInstance().displayImage(item.profile.avatar, holder.avatar);
			else
				holder.avatar.setImageResource(R.drawable.userinfo_avatar_blue);
			// Unread counts above 99 show as "99+". With unread letters the latest body is shown.
			// Otherwise a non-empty cached body (a draft) is preferred.
			if (item.unread > 0) {
				// Example: 150 unread shows "99+", and 7 shows "7".
				if (item.unread > 99) {
					holder.message.setText("99+");
				} else {
					holder.message.setText(String.valueOf(item.unread));
				}
				holder.message.setVisibility(View.VISIBLE);
				// The latest body is read from item.letter, which must be set here and in the case
				// without a draft.
				holder.content.setText(item.letter.body);
			} else {
				holder.message.setVisibility(View.GONE);
				if (!TextUtils.isEmpty(item.cacheLetterBody)) {
					holder.content.setText(item.cacheLetterBody);
				} else {
					holder.content.setText(item.letter.body);
				}
			}
			holder.name.setText(item.profile.nickname);
			// update_time is in seconds; the cast to long keeps the product from overflowing.
			holder.time.setText(TimeFormatter.formatTime(((long) item.update_time) * 1000));
			// The position tag lets onClick find the conversation.
			holder.delete.setTag(position);
		}
	}

	@Override
	protected void setListener(GetMyLetterListAdapterHolder holder) {
		super.setListener(holder);
		mHolder.delete.setOnClickListener(this);
	}

	/**
	 * Only the delete button reaches here; it empties the conversation on the server, then drops
	 * the row.
	 */
	@Override
	public void onClick(View v) {
		// The position is captured now and reused when the reply arrives, to remove the row.
		final int position = (Integer) v.getTag();
		final LetterListitem letteritem = dataList.get(position);
		DialogHelper.showDialog(activity, new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogHelper.dismissDialog();
				// Cancel only closes the dialog and the open row.
				if (null != mCurrentSwipeItem)
					mCurrentSwipeItem.scrollToPosition(0);
			}
		}, new OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogHelper.dismissDialog();
				if (null != mCurrentSwipeItem)
					mCurrentSwipeItem.scrollToPosition(0);
				// The request names the conversation by the other person's uid.
				LetterEmptyRequest letterEmptyRequest = new LetterEmptyRequest(activity.getApplicationContext(),
						letteritem.profile.uid);
				HttpHelper.getWithFilter(activity, activity, letterEmptyRequest.buildUrl(), new TypeToken<AosResponsor>() {
				}, new FutureCallback<AosResponsor>() {

					@Override
					public void onCompleted(Exception exception, AosResponsor t) {
						// Only a successful reply removes the row; the loading dialog is dismissed
						// on every outcome, with no message on failure.
						if (t != null && t.result) {
							Toast.makeText(activity, "删除成功", Toast.LENGTH_SHORT).show();
							dataList.remove(position);
							notifyDataSetChanged();
						}
						activity.mLoadingDialog.dismiss();
					}
				}, activity.mLoadingDialog);
			}
		}, "", "您确定要删除么？", "取消", "确定");
	}
}
