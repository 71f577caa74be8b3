/*
 * Binds card notification rows in a list and handles the taps on them. handleView fills each row
 * from its NoticeItem: avatar, name, time, and a description built as HTML. The card name in that
 * description is highlighted in colour, and the wording is chosen by notice_type, noticeCategory
 * and cardID. Each row's position is kept in the tags of its clickable views so the shared onClick
 * can look up the item. A swipe listener keeps at most one row swiped open, and that open row is
 * the one the delete dialog scrolls back and animates out.
 */
package com.autonavi.love.adapter;

import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.autonavi.love.BaseActivity;
import com.autonavi.love.CardNewNoticeActivity;
import com.autonavi.love.ProfileActivity;
import com.autonavi.love.R;
import com.autonavi.love.data.notice.NoticeItem;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.holder.CardNoticeHolder;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.love.widget.SwipeItem;
import com.autonavi.server.aos.request.FriendDealRequest;
import com.autonavi.server.aos.responsor.InvitationDealResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CardNoticeAdapter extends BaseAdpter<NoticeItem, CardNoticeHolder>
		implements View.OnClickListener {
	/**
	 * The row left swiped open most recently; a new row opening scrolls this one back to 0.
	 */
	private SwipeItem mOldSwipeItem;
	/**
	 * The row whose swipe last finished open; the delete dialog closes and animates this view.
	 */
	private SwipeItem mCurrentSwipeItem;

	public CardNoticeAdapter(BaseActivity activity, List<NoticeItem> list,
			int layoutResourceId, Class<CardNoticeHolder> holderClass) {
		super(activity, list, layoutResourceId, holderClass);
	}

	@Override
	protected void handleView(final CardNoticeHolder holder, final int position) {
		final NoticeItem item = dataList.get(position);
		final SwipeItem swipeItem = holder.swipeitem;
		// Position tags let the single onClick listener find the NoticeItem in dataList.
		holder.clickItem.setTag(position);

		// a recycled row may still be the one left swiped open
		if (swipeItem == mOldSwipeItem) {
			mOldSwipeItem.scrollToStart();
		}
		swipeItem.addScrollListener(new SwipeItem.OnScrollFinishedListener() {

			@Override
			public void onScrollFinished(int currentItem) {
				// Page 1 means the row finished swiped open; the row is also handed to the
				// activity's swipeItem field.
				if (currentItem == 1) {
					((CardNewNoticeActivity) activity).swipeItem = swipeItem;
					mCurrentSwipeItem = swipeItem;
					// Opening a different row closes the previous one first, so two rows are never
					// left open at once.
					if (swipeItem != mOldSwipeItem) {
						if (mOldSwipeItem != null) {
							mOldSwipeItem.scrollToPosition(0);
						}
						mOldSwipeItem = swipeItem;
					}
				}
			}
		});

		// Both status views start hidden on every bind so a recycled row does not keep them; only
		// notice_type 2 shows one of them.
		holder.agreedOther.setVisibility(View.GONE);
		holder.waitOther.setVisibility(View.GONE);

		holder.btnOperate.setTag(position);
		holder.delete.setTag(position);

		if (!TextUtils.isEmpty(item.getProfile().avatar)) {
			ImageLoader.getInstance().displayImage(item.getProfile().avatar,
					holder.avatar);
		}
		holder.name.setText(item.getProfile().getName());
		// create_time is in seconds; the long literal makes the multiply long, e.g. 1,500,000,000
		// s becomes 1,500,000,000,000 ms without int overflow.
		holder.time.setText(TimeFormatter.formatTime(item.create_time * 1000L));
		Spanned result;
		String temp = "";
		// Only types 3, 2, 17 and 18 set cardDescribe; any other type leaves the text already in
		// the view.
		switch (item.notice_type) {
		case 3:
			// noticeCategory 0 gives the received-acceptance text, and any other value the
			// sent-and-waiting text.
			if (item.noticeCategory == 0) {
				temp = "接受了你的<font color='#f7616f'>【"
						+ activity.getString(R.string.card_name_xingcheng)
						+ "】</font>卡牌申请。";
				result = Html.fromHtml(temp);
				holder.cardDescribe.setText(result);
			} else {
				temp = "<font color='#f7616f'>【"
						+ activity.getString(R.string.card_name_xingcheng)
						+ "】</font>卡牌申请已发出，";
				result = Html.fromHtml(temp + "\n等待对方接受...");
				holder.cardDescribe.setText(result);
			}
			break;
		// Both branches show the same text; noticeCategory only picks the status view, waitOther
		// for 0 and agreedOther for anything else.
		case 2:
			if (item.noticeCategory == 0) {
				temp = "使用了<font color='#f7616f'>【"
						+ activity.getString(R.string.card_name_xingcheng)
						+ "】</font>卡牌，";
				result = Html.fromHtml(temp + "\n请求与你行程共享");
				holder.cardDescribe.setText(result);
				holder.waitOther.setVisibility(View.VISIBLE);
			} else {
				temp = "使用了<font color='#f7616f'>【"
						+ activity.getString(R.string.card_name_xingcheng)
						+ "】</font>卡牌，";
				result = Html.fromHtml(temp + "\n请求与你行程共享");
				holder.cardDescribe.setText(result);
				holder.agreedOther.setVisibility(View.VISIBLE);
			}
			break;
		case 17:
			// cardID 1 to 4 picks the card name; any other id leaves temp empty so only the suffix
			// is shown.
			switch (item.cardID) {
			case 3:
				temp = "邀请你一起开启<font color='#f7616f'>【"
						+ activity.getString(R.string.card_name_xingcheng)
						+ "】</font>卡牌，";
				break;

			case 2:
				temp = "邀请你一起开启<font color='#f7616f'>【"
						+ activity.getString(R.string.card_name_tianqi)
						+ "】</font>卡牌，";
				break;

			case 1:
				temp = "邀请你一起开启<font color='#f7616f'>【"
						+ activity.getString(R.string.card_name_kaojin)
						+ "】</font>卡牌，";
				break;

			case 4:
				temp = "邀请你一起开启<font color='#f7616f'>【"
						+ activity.getString(R.string.card_name_yuanfen)
						+ "】</font>卡牌，";
				break;
			}
			result = Html.fromHtml(temp + "\n给个面子吧~");
			holder.cardDescribe.setText(result);
			break;
		case 18:
			switch (item.cardID) {
			case 3:
				temp = "和你共同使用了<font color='#f7616f'>【"
						+ activity.getString(R.string.card_name_xingcheng)
						+ "】</font>卡牌。";
				break;

			case 2:
				temp = "和你共同使用了<font color='#f7616f'>【"
						+ activity.getString(R.string.card_name_tianqi)
						+ "】</font>卡牌。";
				break;

			case 1:
				temp = "和你共同使用了<font color='#f7616f'>【"
						+ activity.getString(R.string.card_name_kaojin)
						+ "】</font>卡牌。";
				break;

			case 4:
				temp = "和你共同使用了<font color='#f7616f'>【"
						+ activity.getString(R.string.card_name_yuanfen)
						+ "】</font>卡牌。";
				break;
			}
			result = Html.fromHtml(temp);
			holder.cardDescribe.setText(result);
			break;

		default:
			break;
		}
	}

	@Override
	protected void setListener(CardNoticeHolder holder) {
		super.setListener(holder);
		// Listeners go on the holder views once, so the adapter itself receives every click and
		// tells them apart by view id.
		mHolder.delete.setOnClickListener(this);
		mHolder.btnOperate.setOnClickListener(this);
		mHolder.clickItem.setOnClickListener(this);
	}

	@Override
	public void onClick(final View v) {
		final int position = (Integer) v.getTag();
		final NoticeItem noticeItem = dataList.get(position);
		// Every row inflates the same layout, so comparing ids tells which kind of view was
		// tapped, not which row.
		if (v.getId() == mHolder.clickItem.getId()) {
			Intent intent = new Intent(activity, ProfileActivity.class);
			intent.putExtra("friendship", noticeItem.getProfile());
			activity.startActivity(intent);
		} else if (v.getId() == mHolder.btnOperate.getId()) {
			// The status views are looked up inside the tapped button v itself, so they must be
			// its children.
			final TextView wait = (TextView) v
					.findViewById(R.id.request_stetus_wait);
			final TextView agree = (TextView) v
					.findViewById(R.id.request_stetus_agreed);

			FriendDealRequest agreeOtherRequest = new FriendDealRequest(
					activity, noticeItem.invite_id);
			// Sends the deal request for invite_id while the activity's loading dialog is shown.
			HttpHelper.getWithDialog(activity, agreeOtherRequest.buildUrl(),
					new TypeToken<InvitationDealResponsor>() {
					}, new FutureCallback<InvitationDealResponsor>() {
						@Override
						public void onCompleted(Exception e,
								InvitationDealResponsor result) {
							// A true result and an error code of 12 are handled the same way: the
							// item is marked handled (noticeCategory 1) and the waiting label is
							// swapped for the agreed label.
							if (result != null && result.result) {
								noticeItem.noticeCategory = 1;
								wait.setVisibility(View.GONE);
								agree.setVisibility(View.VISIBLE);
							} else {
								if (result != null && result.code == 12) {
									noticeItem.noticeCategory = 1;
									wait.setVisibility(View.GONE);
									agree.setVisibility(View.VISIBLE);
								}
							}
							// The dialog is dismissed on every outcome, including a null result.
							activity.mLoadingDialog.dismiss();
						}
					}, activity.mLoadingDialog);

		} else if (v.getId() == mHolder.delete.getId()) {
			// The first listener is for cancel and the second for confirm; both close the open row
			// before doing anything else.
			DialogHelper.showDialog(activity, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DialogHelper.dismissDialog();
					if (mCurrentSwipeItem != null) {
						mCurrentSwipeItem.scrollToPosition(0);
					}
				}
			}, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DialogHelper.dismissDialog();
					if (mCurrentSwipeItem != null) {
						mCurrentSwipeItem.scrollToPosition(0);
					}
					// The row is removed only once the exit animation ends, using the position
					// captured when the delete was tapped.
					Animation animationOut = AnimationUtils.loadAnimation(
							activity, R.anim.listitem_out);
					animationOut.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							dataList.remove(position);
							notifyDataSetChanged();
						}
					});
					mCurrentSwipeItem.startAnimation(animationOut);
				}
			}, "", "您确定要删除么？", "取消", "确定");
		}
	}
}
