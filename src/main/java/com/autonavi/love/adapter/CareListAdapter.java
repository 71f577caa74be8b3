/*
 * Binds care notification rows in a pinned-section list and handles delete taps. Each row shows
 * the sender's avatar, name and time, plus a face icon chosen by favour_type. A large icon and two
 * captions are chosen by the source of the feed. The same swipe bookkeeping as the card notice
 * list keeps one row open at a time and records it for the delete dialog. Positions stored in view
 * tags tie the clicks back to dataList.
 */
package com.autonavi.love.adapter;

import android.text.TextUtils;
import android.view.View;

import com.autonavi.love.BaseActivity;
import com.autonavi.love.CareListActivity;
import com.autonavi.love.R;
import com.autonavi.love.data.notice.NoticeItem;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.holder.CareListHolder;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.love.widget.SwipeItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CareListAdapter extends
		BaseWithPinnedSectionAdpter<NoticeItem, CareListHolder> implements
		View.OnClickListener {

	private SwipeItem mOldSwipeItem;
	private SwipeItem mCurrentSwipeItem;

	public CareListAdapter(BaseActivity activity, List<NoticeItem> list,
			int layoutResourceId, Class<CareListHolder> holderClass) {
		super(activity, list, layoutResourceId, holderClass);
	}

	@Override
	protected void handleView(CareListHolder holder, final int position) {
		// Both views are hidden on every bind, and nothing in this adapter shows them again.
		holder.routeFrame.setVisibility(View.GONE);
		holder.temperature.setVisibility(View.GONE);
		final SwipeItem swipeItem = holder.swipeitem;
		// a recycled row may still be the one left swiped open
		if (swipeItem == mOldSwipeItem) {
			mOldSwipeItem.scrollToStart();
		}
		swipeItem.addScrollListener(new SwipeItem.OnScrollFinishedListener() {

			@Override
			public void onScrollFinished(int currentItem) {
				// Page 1 means swiped open; the row also goes to the activity's swipeItem field,
				// and any other open row is scrolled back to 0.
				if (currentItem == 1) {
					((CareListActivity) activity).swipeItem = swipeItem;
					mCurrentSwipeItem = swipeItem;
					if (swipeItem != mOldSwipeItem) {
						if (mOldSwipeItem != null) {
							mOldSwipeItem.scrollToPosition(0);
						}
						mOldSwipeItem = swipeItem;
					}
				}
			}
		});
		final NoticeItem item = dataList.get(position);
		// Without an avatar URL no image is loaded, so the view keeps whatever it showed before.
		if (!TextUtils.isEmpty(item.favour.profile.avatar)) {
			ImageLoader.getInstance().displayImage(item.favour.profile.avatar,
					holder.avater);
		}
		holder.name.setText(item.favour.profile.getName());
		holder.time.setText(TimeFormatter.formatTime(item.create_time * 1000L));

		// favour_type 0 to 8 picks face0 to face8; any other value leaves the icon unchanged.
		switch (item.favour.favour_type) {
		case 0:
			holder.icon.setImageResource(R.drawable.face0);
			break;
		case 1:
			holder.icon.setImageResource(R.drawable.face1);
			break;
		case 2:
			holder.icon.setImageResource(R.drawable.face2);
			break;
		case 3:
			holder.icon.setImageResource(R.drawable.face3);
			break;
		case 4:
			holder.icon.setImageResource(R.drawable.face4);
			break;
		case 5:
			holder.icon.setImageResource(R.drawable.face5);
			break;
		case 6:
			holder.icon.setImageResource(R.drawable.face6);
			break;
		case 7:
			holder.icon.setImageResource(R.drawable.face7);
			break;
		case 8:
			holder.icon.setImageResource(R.drawable.face8);
			break;

		default:
			break;
		}

		// Sources 4 and 5 share the weather layout; other sources leave the big icon and captions
		// as they were.
		switch (item.feed.source) {
		case 3:
			holder.bigIcon.setImageResource(R.drawable.xingcheng_dazhaohu);
			holder.bigIconDis.setText("你到达了");
			holder.bigIconDis2.setText(item.feed.stay.poi.name);
			break;
		case 4:
		case 5:
			holder.bigIcon.setImageResource(R.drawable.tianji_dazhaohu);
			holder.bigIconDis.setText("你经历了");
			holder.bigIconDis2.setText(item.feed.weather.weather);
			break;
		case 6:
			holder.bigIcon.setImageResource(R.drawable.kaojin_dazhaohu);
			holder.bigIconDis.setText("你们相距");
			// The distance gets an M suffix, e.g. 250 shows as 250M.
			holder.bigIconDis2.setText(item.feed.distance + "M");

			break;

		default:
			break;
		}

		// Tags are set after binding so onClick can map a tap back to the item's position.
		holder.delete.setTag(position);
		holder.item.setTag(position);
	}

	@Override
	protected void setListener(CareListHolder holder) {
		super.setListener(holder);
		holder.delete.setOnClickListener(this);
		holder.item.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		final int pos = (Integer) v.getTag();
		// Both views share one listener, so the holder's view ids tell them apart.
		if (v.getId() == mHolder.delete.getId()) {
			final NoticeItem noticeItem = dataList.get(pos);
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
					// Unlike the card notice list, the row is removed at once with no exit
					// animation.
					dataList.remove(pos);
					notifyDataSetChanged();

				}
			}, "", "您确定要删除么？", "取消", "确定");
		} else if (v.getId() == mHolder.item.getId()) {
			final NoticeItem noticeItem = dataList.get(pos);
		}

	}
}
