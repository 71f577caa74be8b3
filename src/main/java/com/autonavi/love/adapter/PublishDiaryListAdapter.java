/*
 * Lists the user's published diary entries with content, place name and creation time, each with a
 * delete button. Deleting first asks for confirmation, then shows the loading dialog and sends a
 * delete request with the memo id. On success the entry is removed from the adapter's list and
 * from memolist, and memolist is handed to the publishing activity as its memos.
 */
package com.autonavi.love.adapter;

import android.view.View;
import android.view.View.OnClickListener;

import com.autonavi.love.BaseActivity;
import com.autonavi.love.PublishDiaryActivity;
import com.autonavi.love.data.Memo;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.server.aos.request.MemoDelRequest;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 发布页面的adapte
 */
public class PublishDiaryListAdapter extends BaseAdpter<Memo, DiaryViewHolder> implements OnClickListener
{
	private PublishDiaryActivity publishDiaryActivity;
	/**
	 * A separate list filled from dataList at construction, so later changes to one list do not
	 * reach the other; the delete callback keeps both in step.
	 */
	public ArrayList<Memo> memolist = new ArrayList<Memo>();
	/**
	 * The last holder given a listener; its delete button id marks delete clicks, since every row
	 * shares the layout.
	 */
	private DiaryViewHolder holder;

	public PublishDiaryListAdapter(BaseActivity activity, List<Memo> dataList, int layout)
	{
		super(activity, dataList, layout, DiaryViewHolder.class);
		publishDiaryActivity = (PublishDiaryActivity) activity;
		memolist.addAll(dataList);
	}

	@Override
	protected void handleView(DiaryViewHolder holder, int position)
	{
		Memo item = dataList.get(position);
		holder.Content.setText(item.content);
		holder.Stay.setText(item.poi.name);
		// create_time is in seconds and is widened to long before multiplying by 1000, which
		// avoids int overflow.
		holder.Time.setText(TimeFormatter.formatTime(((long) item.create_time) * 1000));
		holder.Btndel.setTag(position);
	}

	@Override
	protected void setListener(DiaryViewHolder holder)
	{
		super.setListener(holder);
		holder.Btndel.setOnClickListener(this);
		this.holder = holder;
	}

	@Override
	public void onClick(final View v)
	{
		if (v.getId() == holder.Btndel.getId())
		{
			DialogHelper.showDialog(publishDiaryActivity, new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					DialogHelper.dismissDialog();
				}
			}, new OnClickListener()
			{

				@Override
				public void onClick(View confirmView)
				{
					DialogHelper.dismissDialog();
					activity.mLoadingDialog.show();

					// The position is read from the tapped button at confirm time; the same index
					// is used for dataList and, when in range, for memolist.
					final int position = (Integer) v.getTag();
					Memo memo = dataList.get(position);
					MemoDelRequest delrequest = new MemoDelRequest(publishDiaryActivity, memo.memo_id);
					HttpHelper.getWithDialog(activity, delrequest.buildUrl(), new TypeToken<AosResponsor>()
					{
					}, new FutureCallback<AosResponsor>()
					{

						@Override
						public void onCompleted(Exception arg0, AosResponsor t)
						{
							// Dismissed before the result is checked; on failure both lists stay
							// unchanged.
							activity.mLoadingDialog.dismiss();
							if (t != null && t.result)
							{
								dataList.remove(position);
								if (memolist.size() > 0 && position <= memolist.size() - 1)
								{
									memolist.remove(position);
								}
								publishDiaryActivity.memos = memolist;
								notifyDataSetChanged();
							}
						}
					}, null);
				}
			}, "", "您确定要删除这篇日记么", "取消", "确定");
		}
	}
}
