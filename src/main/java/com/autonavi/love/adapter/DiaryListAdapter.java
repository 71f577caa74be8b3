/*
 * Binds diary memos into list rows and deletes a memo after the user confirms. handleView fills a
 * row's text, place and time, and tags the delete button with the row position. setListener sends
 * that button's clicks to onClick. onClick shows a confirm dialog; on confirm it requests deletion
 * of the memo at the tagged position and removes it from dataList only when the response reports
 * success.
 */
package com.autonavi.love.adapter;

import android.view.View;

import com.autonavi.love.BaseActivity;
import com.autonavi.love.data.Memo;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.TimeFormatter;
import com.autonavi.server.aos.request.MemoDelRequest;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import java.util.List;

public class DiaryListAdapter extends BaseWithPinnedSectionAdpter<Memo, DiaryViewHolder> implements
		View.OnClickListener {
	/**
	 * Last holder passed to setListener, used only to compare the clicked view's id with the
	 * delete button's id.
	 */
	private DiaryViewHolder holder;
	public DiaryListAdapter(BaseActivity activity,
			List<Memo> dataList, int resource) {
		super(activity, dataList, resource, DiaryViewHolder.class);
		
	}
	

	@Override
	protected void handleView(final DiaryViewHolder holder, int pos) {
		Memo data = dataList.get(pos);
		holder.Content.setText(data.content);
		holder.Stay.setText(data.poi.name);
		// create_time is in seconds; multiplying by the long 1000L avoids int overflow, e.g.
		// 1,400,000,000 seconds becomes 1,400,000,000,000 ms.
		holder.Time.setText(TimeFormatter.formatTime(data.create_time*1000L));
		
		holder.Btndel.setTag(pos);
	}
	
	@Override
	protected void setListener(DiaryViewHolder holder) {
		super.setListener(holder);
		holder.Btndel.setOnClickListener(this);
		this.holder = holder;
		
		
	}

	@Override
	public void onClick(final View v) {
		if(v.getId() == holder.Btndel.getId()){
			DialogHelper.showDialog(activity, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DialogHelper.dismissDialog();
					
				}
			}, new View.OnClickListener() {
				
				@Override
				public void onClick(View button) {
					DialogHelper.dismissDialog();
					
					// Shown before the request and dismissed in onCompleted whatever the outcome.
					activity.mLoadingDialog.show();
					// the position is tagged on the clicked delete button, not on the dialog button
					final int position = (Integer) v.getTag();
					
					Memo memo = dataList.get(position);
					
					MemoDelRequest request = new MemoDelRequest(activity, memo.memo_id);
					
					HttpHelper.getWithDialog(activity, request.buildUrl(), new TypeToken<AosResponsor>(){},  
							new FutureCallback<AosResponsor>() {

								@Override
								public void onCompleted(Exception arg0,
										AosResponsor arg1) {
									activity.mLoadingDialog.dismiss();
									// On a failed request or a false result the row stays in the
									// list.
									if(arg1 != null && arg1.result){
										dataList.remove(position);
										notifyDataSetChanged();
									}
								}
							}, null);
					
					
				}
			}, "", "您确定要删除这篇日记么","取消", "确定"); 
			
		}
		
	}

}
