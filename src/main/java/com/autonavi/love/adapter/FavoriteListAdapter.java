/*
 * Shows favorite places as swipeable rows. A row's icon opens a note editor for that place, and
 * its delete button cancels the favorite after confirmation. handleView binds name, address and an
 * icon chosen by whether a memo exists, and tags the icon, delete and item views with the row
 * position. It also registers a scroll listener that closes the previously opened row when another
 * opens. onClick reads the position from the tag; onResume writes a pending memo text back into
 * the row recorded in currentPos.
 */
package com.autonavi.love.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.autonavi.love.BaseActivity;
import com.autonavi.love.FavoriteListActivity;
import com.autonavi.love.MainActivity;
import com.autonavi.love.MyApplication;
import com.autonavi.love.MyProfileFragment;
import com.autonavi.love.PublicDiscussActivity;
import com.autonavi.love.R;
import com.autonavi.love.data.Zfavorite;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.holder.FavoriteListHolader;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.AppHelper;
import com.autonavi.love.widget.SwipeItem;
import com.autonavi.server.aos.request.FavoriteCancelRequest;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import java.util.List;

public class FavoriteListAdapter extends BaseWithPinnedSectionAdpter<Zfavorite, FavoriteListHolader> implements View.OnClickListener {
	
	/**
	 * Row whose memo icon was last tapped while it had no memo; onResume uses it as the index into
	 * dataList.
	 */
	public int currentPos = -1;
	
/**
 * Row last swiped to the open state; the delete dialog scrolls it closed on either button.
 */
private SwipeItem mCurrentSwipeItem;
/**
 * Row currently recorded as open, so it can be closed when a different row opens.
 */
private SwipeItem mOldSwipeItem;

	public FavoriteListAdapter(BaseActivity activity,
			List<Zfavorite> dataList, int resource, Class<FavoriteListHolader> viewHolderClass) {
		super(activity, dataList, resource, viewHolderClass);
	}

	@Override
	protected void handleView(FavoriteListHolader holader, int position) {
		Zfavorite data = dataList.get(position);
		final SwipeItem swipeItem = holader.swipeitem;
		// Rows are recycled, so a view now bound to new data that was the open row is scrolled
		// back to start and does not appear open.
		if (swipeItem == mOldSwipeItem) {
            mOldSwipeItem.scrollToStart();
         }
         swipeItem.addScrollListener(new SwipeItem.OnScrollFinishedListener() {
            @Override
            public void onScrollFinished(int currentItem) {
               final int initialItem = 1;
               // Item 1 counts as open. Example: with A open (mOldSwipeItem = A), opening B
               // scrolls A to 0 and sets mOldSwipeItem to B.
               if (currentItem == initialItem) {
                  ((FavoriteListActivity)activity).swipeItem = swipeItem;
                  mCurrentSwipeItem = swipeItem;
                  if (swipeItem != mOldSwipeItem) {
                     if (mOldSwipeItem != null) {
                        // Close active swipe element if the user swipe open an item that is not the currently swiped one
                        mOldSwipeItem.scrollToPosition(0);
                     }
                     mOldSwipeItem = swipeItem;
                  }
               }
            }
         });
		
		holader.stayName.setText(data.poi.name);
		holader.stayAddr.setText(data.poi.address);
		// isEmpty treats null and "" alike, so both show the gray icon.
		if(TextUtils.isEmpty(data.favorite_memo)){
			holader.icon.setImageResource(R.drawable.diary_gray);
		}else{
			holader.icon.setImageResource(R.drawable.gangbi_blue);
		}
		
		// All three views carry the same position, so onClick can read it whichever view was
		// tapped.
		holader.delete.setTag(position);
		holader.clickItem.setTag(position);
		holader.icon.setTag(position);
	}
	
	@Override
	protected void setListener(FavoriteListHolader holader) {
		super.setListener(holader);
		holader.delete.setOnClickListener(this);
		holader.clickItem.setOnClickListener(this);
		holader.icon.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		final int pos = (Integer) v.getTag();
		// Views inflated from one layout share ids across rows, so comparing with mHolder's views
		// tells which kind of view was tapped, not which row.
		if(v.getId() == ((FavoriteListHolader) mHolder).icon.getId()){
			Zfavorite data = dataList.get(pos);
			// Only this branch sets currentPos, and it passes an empty note with from-type "9";
			// the other branch passes the existing note.
			if(TextUtils.isEmpty(data.favorite_memo)){
				currentPos = pos;
				Intent intent =  new Intent(activity, PublicDiscussActivity.class);
				intent.putExtra("bundle_key_post_type", 0);
				intent.putExtra("bundle_key_placeId", data.poi.place_id);
				intent.putExtra("bundle_key_place_name", ""+data.poi.name);
				intent.putExtra("bundle_key_placeId_address", ""+data.poi.address);
				intent.putExtra("bundle_key_beizhu", "");
				intent.putExtra("public_discuss_from_type", "9");
				activity.startActivity(intent);
			}else{
				Intent intent =  new Intent(activity, PublicDiscussActivity.class);
				intent.putExtra("bundle_key_post_type", 0);
				intent.putExtra("bundle_key_placeId", data.poi.place_id);
				intent.putExtra("bundle_key_place_name", ""+data.poi.name);
				intent.putExtra("bundle_key_placeId_address", ""+data.poi.address);
				intent.putExtra("bundle_key_beizhu", data.favorite_memo);
				activity.startActivity(intent);
			}
			
		}else if(v.getId() == ((FavoriteListHolader) mHolder).delete.getId()){
			// data and pos are captured now; the request callback removes by pos after the dialog
			// closes.
			final Zfavorite data = dataList.get(pos);
			DialogHelper.showDialog(activity, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DialogHelper.dismissDialog();
					if(mCurrentSwipeItem != null){
						mCurrentSwipeItem.scrollToPosition(0);
					}
				}
			}, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DialogHelper.dismissDialog();
					if(mCurrentSwipeItem != null){
						mCurrentSwipeItem.scrollToPosition(0);
					}
					FavoriteCancelRequest request = new FavoriteCancelRequest(activity.getApplicationContext(), ""+data.poi.place_id);
					HttpHelper.getWithDialog(activity, request.buildUrl(), new TypeToken<AosResponsor>(){},
							new FutureCallback<AosResponsor>() {
						
						@Override
						public void onCompleted(Exception arg0, AosResponsor arg1) {
							// On success the row is removed, the activity's total count is updated
							// and the list refreshes; the loading dialog is dismissed in every
							// case.
							if(arg1 != null && arg1.result){
								Toast.makeText(activity, "删除成功", Toast.LENGTH_SHORT).show();
								MyProfileFragment profileFragment = ((MainActivity)MyApplication.fragmentActivity).profileFragment;
								dataList.remove(pos);
								((FavoriteListActivity)activity).setTotalCount(dataList.size());
								notifyDataSetChanged();
							}
							activity.mLoadingDialog.dismiss();
						}
					}, activity.mLoadingDialog);
					
				}
			}, "", "您确定要删除么？","取消", "确定");
		}else if(v.getId() == ((FavoriteListHolader) mHolder).clickItem.getId()){
		}
	}
	
	public void onResume() {
		// An empty or null pendingText leaves the list unchanged.
		if(!TextUtils.isEmpty(AppHelper.pendingText)){
			// Set by a save from this row's memo icon tap (currentPos); taken once, so a later
			// list does not write it into a row of its own.
			dataList.get(currentPos).favorite_memo = AppHelper.pendingText;
			AppHelper.pendingText = "";
			notifyDataSetChanged();
		}
	}

}
