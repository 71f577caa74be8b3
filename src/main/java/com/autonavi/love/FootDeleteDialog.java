/*
 * Confirms deletion of one footprint record, read from the arguments together with its list
 * position, and asks the engine to delete the matching stay. The dialog itself is the engine's
 * callback. When the delete-stay callback arrives, it removes the entry from the shared
 * FootListFragment adapter and from the local StayDao store on the UI thread.
 */
package com.autonavi.love;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.ixnoria.sdk.model.ServerCallbackType;
import com.ixnoria.sdk.listeners.CallbackListener;
import com.autonavi.love.db.StayDao;
import com.autonavi.love.data.Feed;

public class FootDeleteDialog extends DialogFragment implements OnClickListener,CallbackListener{

	private FootListActivity footListActivity;
	private Feed feed;
	public int position=0;
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// The host must be a FootListActivity; its loading dialog and fragments are still used
		// after this dialog closes.
		footListActivity=(FootListActivity) activity;
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		
		Bundle arguments=getArguments();		
		feed=arguments.getParcelable("bundle_key_feet");
		// position defaults to 0 when absent. It indexes the adapter's items list, while the feeds
		// list is searched by equals.
		position=arguments.getInt("bundle_key_item_position",0);
		
		
		Dialog dialog=new Dialog(getActivity(),R.style.FloatingDialog);
		dialog.setContentView(R.layout.delete_confirm);
		dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		

		((TextView)dialog.findViewById(R.id.description)).setText("您确认要删除此条记录吗 ?");
		dialog.findViewById(R.id.sub_description).setVisibility(View.GONE);
		((TextView)dialog.findViewById(R.id.cancel)).setOnClickListener(this);
		((TextView)dialog.findViewById(R.id.confirm)).setText("删除");
		((TextView)dialog.findViewById(R.id.confirm)).setOnClickListener(this);
		
		return dialog;
	}
	
	@Override
	public void onClick(View v){
		
		switch(v.getId()){
		
		case R.id.cancel:
			dismiss();
			break;
			
		case R.id.confirm:
			dismiss();
			// Dismissing before showing restarts the loading dialog if it is already visible. It
			// then stays up until the delete callback dismisses it.
			footListActivity.mLoadingDialog.dismiss();
			footListActivity.mLoadingDialog.show();
			// stay_id is boxed to Long, and this dialog is passed as the CallbackListener, so its onCallback(...)
			// method is the one that handles the outcome.
			com.ixnoria.sdk.core.EngineFacade.getExistingInstance().getEngineState().deleteStay(Long.valueOf(feed.stay_id), this);
			break;
		}
		
	}
	
	@Override
	public void onCallback(ServerCallbackType callbackType, Object data){
		// Callbacks of any other type are ignored, so only the delete-stay callback dismisses the
		// loading dialog.
		if (callbackType != null && callbackType.equals(ServerCallbackType.DELETE_USERSTAY_CALLBACK)) {
			if (feed != null) {
				final FootListFragment fragment=(FootListFragment) footListActivity.getSupportFragmentManager().findFragmentByTag("FootListFragment");
				// The list and database changes are posted to the UI thread, where the adapter is
				// notified. Only the first feed equal to the deleted one is removed, and its local
				// record is dropped between opening and closing the database.
				footListActivity.runOnUiThread(new Runnable(){
					public void run(){
						footListActivity.mLoadingDialog.dismiss();
						for(int i=0;i<FootListFragment.adapter.feeds.size();i++){
							if(FootListFragment.adapter.feeds.get(i).equals(feed)){
								FootListFragment.adapter.items.remove(position);
								FootListFragment.adapter.feeds.remove(i);
								footListActivity.detailFragment.pinnedListView.onLoadComplete();
								StayDao.getInstance().openDatabase();
								StayDao.getInstance().deleteFeed(feed.stay_id);
								StayDao.getInstance().closeDatabase();
								break;
							}
						}
						FootListFragment.adapter.notifyDataSetChanged();
					}
				});
				
			}
		}
	}
	
	
}
