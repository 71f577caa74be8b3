/*
 * Binds a notice list whose first two rows are fixed headers (praise and comments, then
 * greetings), each with a badge count from the shared count array, followed by one swipeable row
 * per letter conversation. Header rows sit at list positions 0 and 1. Letter rows map to mDataList
 * by subtracting the array length, so position 4 reads mDataList index 2. Every click goes through
 * one onClick, which reads the position stored as the clicked view's tag. Headers open their
 * screens and zero their counts, while letter rows either open the conversation or, after a
 * confirm dialog and a server request, delete it. Only one letter row is kept swiped open at a
 * time.
 */
package com.autonavi.love.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.autonavi.love.BaseActivity;
import com.autonavi.love.CareListActivity;
import com.autonavi.love.LetterContentListActivity;
import com.autonavi.love.MyLetterActivity;
import com.autonavi.love.PraiseAndCommentActivity;
import com.autonavi.love.R;
import com.autonavi.love.data.LetterListitem;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.helper.NoticeDispatcher;
import com.autonavi.love.holder.GetMyLetterListAdapterHolder;
import com.autonavi.love.holder.NewNoticeHeaderHolder;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.love.widget.SwipeItem;
import com.autonavi.server.aos.request.LetterEmptyRequest;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class NewNoticeAdapter extends MoreHolderWithPinnedBaseAdpter<LetterListitem> implements OnClickListener
{

	private NewNoticeHeaderHolder mNoticeHolder;
	/**
	 * Set by setListener to the most recently created letter holder; onClick compares clicked view
	 * ids against its views, which works because every letter row is inflated from the same
	 * layout.
	 */
	private GetMyLetterListAdapterHolder mLetterHolder;

	/**
	 * Badge counts for the two headers: index 0 for praise and comments, index 1 for greetings.
	 * Its length is also the offset from list position to data index. The caller's array is held
	 * by reference, so zeroing a slot here changes it for the caller too.
	 */
	private int[] mHeaderNoticeCount;

	/**
	 * The letter row currently swiped open, closed when a different row opens.
	 */
	private SwipeItem mOldSwipeItem;

	/**
	 * Last row opened by a swipe; either button of the delete dialog scrolls it back closed.
	 */
	private SwipeItem mCurrentSwipeItem;

	public NewNoticeAdapter(BaseActivity activity, int[] headerNoticeCount, List<LetterListitem> letterList,
	        Map<String, Integer> clazzAndLayout)
	{
		super(activity, headerNoticeCount, letterList, clazzAndLayout);
		this.mHeaderNoticeCount = headerNoticeCount;
	}

	@Override
	protected void handleView(Object holder, final int position)
	{
		if (position == 0)
		{
			NewNoticeHeaderHolder noticeHolder = (NewNoticeHeaderHolder) holder;
			// Headers are filled only when exactly two counts were supplied; otherwise the holder
			// keeps whatever it last showed.
			if (mHeaderNoticeCount != null && mHeaderNoticeCount.length == 2)
			{
				int count = mHeaderNoticeCount[0];
				if (count > 0)
				{
					// Badges cap at two digits: 150 shows "99+", 7 shows "7", and 0 or less hides
					// the badge.
					if (count > 99)
					{
						noticeHolder.message.setText("99+");
					}
					else
					{
						noticeHolder.message.setText(new StringBuilder().append(count).toString());
					}
					noticeHolder.message.setVisibility(View.VISIBLE);
				}
				else
				{
					noticeHolder.message.setVisibility(View.GONE);
					noticeHolder.message.setText("0");
				}
				noticeHolder.title.setText("赞与评论");
				noticeHolder.clickItem.setTag(0);
			}
		}
		else if (position == 1)
		{
			NewNoticeHeaderHolder noticeHolder = (NewNoticeHeaderHolder) holder;
			if (mHeaderNoticeCount != null && mHeaderNoticeCount.length == 2)
			{
				int count = mHeaderNoticeCount[1];
				if (count > 0)
				{
					if (count > 99)
					{
						noticeHolder.message.setText("99+");
					}
					else
					{
						noticeHolder.message.setText(new StringBuilder().append(count).toString());
					}
					noticeHolder.message.setVisibility(View.VISIBLE);
				}
				else
				{
					noticeHolder.message.setVisibility(View.GONE);
				}
				noticeHolder.title.setText("打招呼");
				noticeHolder.clickItem.setTag(1);
			}
		}
		else
		{
			GetMyLetterListAdapterHolder letterHolder = (GetMyLetterListAdapterHolder) holder;
			final SwipeItem swipeItem = letterHolder.swipeitem;

			// A recycled view whose swipe item is the one recorded as open is scrolled back to the
			// start, so the new row's data does not appear already swiped open.
			if (swipeItem == mOldSwipeItem)
			{
				mOldSwipeItem.scrollToStart();
			}

			swipeItem.addScrollListener(new SwipeItem.OnScrollFinishedListener()
			{

				@Override
				public void onScrollFinished(int currentFocusPosition)
				{
					// Focus position 1 means the row ended swiped open. The row is then recorded
					// here and on the activity, and any different row that was open before is
					// closed, so only one stays open.
					if (currentFocusPosition == 1)
					{

						mCurrentSwipeItem = swipeItem;

						((MyLetterActivity) activity).currentSwipeItem = swipeItem;
						// 关闭上一个
						if (swipeItem != mOldSwipeItem)
						{
							if (mOldSwipeItem != null)
							{
								mOldSwipeItem.scrollToPosition(0);
							}
							mOldSwipeItem = swipeItem;
							((MyLetterActivity) activity).letterListView.setSwipeItem(mOldSwipeItem);
						}
					}
				}
			});

			LetterListitem item = mDataList.get(position - mHeaderNoticeCount.length);
			if (item != null)
			{
				if (item.profile != null)
				{
					if (!TextUtils.isEmpty(item.profile.avatar))
						ImageLoader.getInstance().displayImage(item.profile.avatar, letterHolder.avatar);
					else
						letterHolder.avatar.setImageResource(R.drawable.userinfo_avatar_blue);
					// With unread mail the badge shows and the server's letter body is used;
					// without unread mail a locally cached body, when non-empty, is preferred.
					if (item.unread > 0)
					{
						if (item.unread > 99)
						{
							letterHolder.message.setText("99+");
						}
						else
						{
							letterHolder.message.setText(new StringBuilder().append(item.unread).toString());
						}
						letterHolder.message.setVisibility(View.VISIBLE);

						letterHolder.content.setText(item.letter.body);
					}
					else
					{
						letterHolder.message.setVisibility(View.GONE);
						if (!TextUtils.isEmpty(item.cacheLetterBody))
						{
							letterHolder.content.setText(item.cacheLetterBody);
						}
						else
						{
							letterHolder.content.setText(item.letter.body);
						}

					}

					letterHolder.name.setText(item.profile.nickname);
					// update_time is in seconds; casting to long before multiplying by 1000 keeps
					// a value such as 1,500,000,000 from overflowing int.
					String date = TimeFormatter.formatTime(((long) item.update_time) * 1000);
					letterHolder.time.setText(date);
					// Both clickable views carry the list position, so onClick can find the item
					// and tell which row was tapped.
					letterHolder.delete.setTag(position);
					letterHolder.clickItem.setTag(position);
				}
			}
		}
	}

	@Override
	protected void setListener(Object holder)
	{
		super.setListener(holder);
		// Header and letter rows both use this adapter as their click listener; the holder fields
		// keep the latest holder of each kind for the id checks in onClick.
		if (holder instanceof NewNoticeHeaderHolder)
		{
			mNoticeHolder = (NewNoticeHeaderHolder) holder;
			mNoticeHolder.clickItem.setOnClickListener(this);
		}
		else
		{
			mLetterHolder = (GetMyLetterListAdapterHolder) holder;
			mLetterHolder.delete.setOnClickListener(this);
			mLetterHolder.clickItem.setOnClickListener(this);
		}
	}

	/**
	 * 实现点击事件
	 */
	@Override
	public void onClick(View v)
	{
		// Every view given this listener gets an Integer position tag in handleView, which is why
		// this cast holds.
		final int position = (Integer) v.getTag();
		if (position == 0)// 点击了赞与评论
		{
			// The local slot and the dispatcher's comment and favour counts are cleared and the
			// list refreshed, so the badge is gone when the user returns.
			mHeaderNoticeCount[0] = 0;
			Intent intent = new Intent(activity, PraiseAndCommentActivity.class);
			activity.startActivity(intent);
			NoticeDispatcher.NoticeType.Comment.setCount(0);
			NoticeDispatcher.NoticeType.Favour.setCount(0);
			NewNoticeAdapter.this.notifyDataSetChanged();
		}
		else if (position == 1)// 点击了打招呼
		{
			mHeaderNoticeCount[1] = 0;
			Intent intent = new Intent(activity, CareListActivity.class);
			activity.startActivity(intent);
			NoticeDispatcher.NoticeType.Concern.setCount(0);
			NewNoticeAdapter.this.notifyDataSetChanged();
		}
		else
		// 点击了信件列表
		{
			// Captured before the dialog, so the confirm callback empties the conversation the
			// user tapped; the removal index is computed again from the same position when the
			// response arrives.
			final LetterListitem letteritem = mDataList.get(position - mHeaderNoticeCount.length);
			// Tells the delete button from the row body by view id, since both ids are the same in
			// every letter row.
			if (v.getId() == mLetterHolder.delete.getId())// 如果是删除
			{
				DialogHelper.showDialog(activity, new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						DialogHelper.dismissDialog();
						// Cancel still closes the swiped row.
						if (null != mCurrentSwipeItem)
							mCurrentSwipeItem.scrollToPosition(0);
					}
				}, new OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						DialogHelper.dismissDialog();
						if (null != mCurrentSwipeItem)
							mCurrentSwipeItem.scrollToPosition(0);
						// Asks the server to empty the conversation with this letter's sender uid;
						// the row is removed only if the response reports success.
						LetterEmptyRequest letterEmptyRequest = new LetterEmptyRequest(activity.getApplicationContext(),
						        letteritem.profile.uid);
						HttpHelper.getWithFilter(activity, activity, letterEmptyRequest.buildUrl(), new TypeToken<AosResponsor>()
						{
						}, new FutureCallback<AosResponsor>()
						{

							@Override
							public void onCompleted(Exception exception, AosResponsor t)
							{
								if (t != null && t.result)
								{
									Toast.makeText(activity, "删除成功", Toast.LENGTH_SHORT).show();
									mDataList.remove(position - mHeaderNoticeCount.length);
									NewNoticeAdapter.this.notifyDataSetChanged();
								}
								// The loading dialog is dismissed whether or not the request
								// succeeded.
								activity.mLoadingDialog.dismiss();
							}
						}, activity.mLoadingDialog);
					}
				}, "", "您确定要删除么？", "取消", "确定");
			}
			else if (v.getId() == mLetterHolder.clickItem.getId())// 打开信件界面
			{
				((MyLetterActivity) activity).clickedLetterIndex = position - mHeaderNoticeCount.length;
				// Opening a conversation subtracts its unread count from the global letter count,
				// clamped at zero: a global count of 5 with 8 unread gives -3, stored as 0.
				if (letteritem.unread > 0)
				{
					int letterCount = NoticeDispatcher.NoticeType.Letter.getCount() - letteritem.unread;
					NoticeDispatcher.NoticeType.Letter.setCount(letterCount < 0 ? 0 : letterCount);
					letteritem.unread = 0;
					NewNoticeAdapter.this.notifyDataSetChanged();
				}
				Intent intent = new Intent(activity, LetterContentListActivity.class);
				intent.putExtra("profile", letteritem.profile);
				intent.putExtra("sign", 1);
				// Started for a result with request code 0, passing the profile and a sign value
				// of 1 as extras.
				activity.startActivityForResult(intent, 0);
			}
		}
	}

	@Override
	public String getItemType(int position)
	{
		// Positions 0 and 1 are the headers; the returned class name is the key into the
		// class-to-layout map given to the constructor.
		if (position == 0 || position == 1)
		{
			return NewNoticeHeaderHolder.class.getName();
		}
		else
		{
			return GetMyLetterListAdapterHolder.class.getName();
		}
	}

	@Override
	public boolean isItemViewTypePinned(int position)
	{
		// No row is pinned, so the headers scroll with the list.
		return false;
	}
}
