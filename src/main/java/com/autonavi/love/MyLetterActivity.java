/*
 * Shows the list of private-message conversations with pull-to-refresh and paging. loadData takes
 * the cached list from LetterListManager and the last saved update time, binds the adapter, and
 * then requests either everything (time 0) or only what changed since that time. loadLetters
 * serves every request. Direction 0 merges newer conversations at the top and replaces any
 * duplicates while keeping their cached body, and direction 1 appends an older page. dataList is
 * the adapter's list, so it is changed in place and each change is followed by
 * notifyDataSetChanged. onDestroy saves the newest update time and the list.
 */
package com.autonavi.love;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.adapter.MyLetterListAdapter;
import com.autonavi.love.data.Letter;
import com.autonavi.love.data.LetterListitem;
import com.autonavi.love.helper.LetterListManager;
import com.autonavi.love.holder.GetMyLetterListAdapterHolder;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.widget.SwipeItem;
import com.autonavi.server.aos.request.LetterListRequest;
import com.autonavi.server.aos.responsor.LetterListResponsor;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PinnedSectionListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;

public class MyLetterActivity extends BaseActivity implements OnClickListener,OnItemClickListener,OnLastItemVisibleListener,OnRefreshListener<PinnedSectionListView>{
	
	public PullToRefreshListView listView;
	public MyLetterListAdapter adapter;
	private Button backButton;
	public SwipeItem swipeItem;
	private BaseActivity activity; 
	
	/**
	 * This is the size of the last page received. Paging continues only after a full page of 30,
	 * so a refresh that returns 12 new items stops paging until another full page arrives.
	 */
	private int dialogCount;
	/**
	 * This is the update_time of the first item of the latest top merge, and onDestroy saves it as
	 * "updateTime".
	 */
	private long lastUpdateTime;
	private static Handler handler = new Handler();
	private ArrayList<LetterListitem> dataList;
	/**
	 * This is an index into dataList, not a list-view position, and onActivityResult uses it to
	 * find the item that was opened.
	 */
	public int selectedPosition;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The list saved in onSaveInstanceState is restored here, before super.onCreate runs.
		if (savedInstanceState!=null) {
			dataList = (ArrayList<LetterListitem>)savedInstanceState.getSerializable("dataList");
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		setContentView(R.layout.activity_my_letter);
		
		listView = (PullToRefreshListView) findViewById(R.id.listview);

		backButton = (Button) findViewById(R.id.btn_left);

		TextView txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText("私信");

		// The field is kept so the anonymous callbacks and the adapter can use this activity as
		// their Context.
		activity = this;
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		listView.setOnRefreshListener(this);
		listView.setOnLastItemVisibleListener(this);
		listView.setOnItemClickListener(this);
		backButton.setOnClickListener(this);
	}

	@Override
	protected void loadData() {
		super.loadData();

		dataList = LetterListManager.getInstance().getCurrentLetters();
		// This requires MyApplication.fragmentActivity to hold a MainActivity, or the cast throws.
		// The saved time defaults to 0 when it is absent.
		lastUpdateTime = ((MainActivity)MyApplication.fragmentActivity).prefs.getLong("updateTime", 0);
		adapter = new MyLetterListAdapter(activity, dataList,R.layout.my_letter_listitem, GetMyLetterListAdapterHolder.class);
		listView.setAdapter(adapter);
		// An empty cache asks from time 0, and a filled cache asks only for changes since the
		// saved time.
		if(dataList.size()==0){//缓存无数据
			loadLetters(0,0,null);
		}else{
			loadLetters(lastUpdateTime,0,null);//直接刷新本地缓存数据
		}
		
	}

	private void loadLetters(long updateTime, final int direction, final PullToRefreshBase<PinnedSectionListView> refreshView) {
		// Only pull-to-refresh calls check the network, and without a network they just stop the
		// spinner. The call is posted so that it runs after the current refresh callback returns.
		if (refreshView!=null&&!HttpHelper.isNetworkAvailable(this, true)) {
			refreshView.post(new Runnable() {
				@Override
				public void run() {
					refreshView.onRefreshComplete();
				}
			});
			
		}else{
			// The request carries the reference time, the direction and a page size of 30, which
			// matches the threshold in onLastItemVisible.
			HttpHelper.getWithDialog(this,new LetterListRequest(getApplicationContext(),updateTime,direction,30).buildUrl(),new TypeToken<LetterListResponsor>() {}, new FutureCallback() {
				@Override
				public void onCompleted(Exception e, Object result) {
					handleResult(e, (LetterListResponsor)result);
				}
				public void handleResult(Exception e, final LetterListResponsor responsor){
					if (responsor!=null&&responsor.result) {
						// Direction 1 is an older page, so it is appended at the end of the list.
						if (direction==1) {
							if (responsor.dialog_list!=null&&responsor.dialog_list.size()!=0) {
								dialogCount = responsor.dialog_list.size();
								dataList.addAll(responsor.dialog_list);
								adapter.notifyDataSetChanged();
							}else{
								Toast.makeText(activity,"没有更多私信了",Toast.LENGTH_SHORT).show();
								// An empty older page resets the count, which stops
								// onLastItemVisible from asking for more.
								dialogCount = 0;
								
							}
						}else{
							if (responsor.dialog_list!=null&&responsor.dialog_list.size()>0) {
								dialogCount = responsor.dialog_list.size();
								new Thread(new Runnable(){
									@Override
									public void run() {
										// The list is changed and the adapter notified on the thread
										// that owns handler, as a ListView needs.
										handler.post(new Runnable() {
											
											@Override
											public void run() {
												// Each incoming conversation that indexOf finds in
												// dataList (matched by equals) is removed there and
												// passes on its cacheLetterBody. For example,
												// [A,B,C] merged with [C',D] gives [C',D,A,B], and
												// C' keeps C's cached body.
												for (int i = 0; i < dialogCount; i++) {
													int currentIndex = dataList.indexOf(responsor.dialog_list.get(i));
													if (currentIndex>-1) {
														responsor.dialog_list.get(i).cacheLetterBody = dataList.remove(currentIndex).cacheLetterBody;
													}
												}
												dataList.addAll(0, responsor.dialog_list);
												if (dialogCount>0) {
													// The first item of the response becomes the
													// reference time for the next startup load.
													lastUpdateTime = responsor.dialog_list.get(0).update_time;
												}
												
												adapter.notifyDataSetChanged();
											}
										});
									}
								}).start();
							}
						}
					}
					// Only pull-to-refresh calls update the label and stop the spinner. This also
					// happens when the request failed or the merge is still waiting on handler.
					if (refreshView!=null) {
						String label = DateUtils.formatDateTime(MyApplication.getInstance(), System.currentTimeMillis(),DateUtils.FORMAT_ABBREV_ALL |DateUtils.FORMAT_SHOW_DATE |DateUtils.FORMAT_SHOW_TIME);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
						refreshView.onRefreshComplete();
						listView.onRefreshComplete();
					}
				}
			},null);
		}
	}

	@Override
	public void onLastItemVisible() {
		// Reaching the end after a full page of 30 requests items older than the last item's
		// update_time.
		if (dialogCount>=30) {
			loadLetters(dataList.get(dataList.size()-1).update_time, 1, null);
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<PinnedSectionListView> refreshView) {
		// A pull-refresh asks for items newer than the top item, or for everything when the list
		// is empty.
		if (dataList.size()>0) {
			loadLetters(dataList.get(0).update_time, 0,refreshView);
		}else{
			loadLetters(0, 0,refreshView);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_left:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List-view positions include one header row before the data, so position 1 maps to
		// dataList index 0.
		LetterListitem item = dataList.get(position-1);
		selectedPosition = position-1;
		// Unread counts are subtracted from the profile fragment and MainActivity badges before
		// the item is zeroed, so each unread count is subtracted only once.
		if (item.unread>0) {
			MyProfileFragment profileFragment = ((MainActivity)MyApplication.fragmentActivity).profileFragment;
			if (profileFragment!=null) {
				profileFragment.letterUnread -= item.unread;
			}
			((MainActivity)MyApplication.fragmentActivity).unreadCard = ((MainActivity)MyApplication.fragmentActivity).unreadCard-item.unread;
			item.unread = 0;
			adapter.notifyDataSetChanged();
		}
		Intent intent = new Intent(this, LetterContentListActivity.class);
		intent.putExtra("profile",item.profile);
		intent.putExtra("sign",1);
		// Request code 0 is the case that onActivityResult handles.
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((MainActivity)MyApplication.fragmentActivity).prefs.edit().putLong("updateTime", lastUpdateTime).commit();
		LetterListManager.getInstance().saveCurrentLetters();
		LetterListManager.getInstance().clearCache();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0:
			if (data!=null) {
				Letter letter = (Letter)data.getParcelableExtra("letter");
				boolean shouldUpdateZIndex = data.getBooleanExtra("update",false);
				// requestFlag defaults to true, so a result without it still updates the item.
				boolean requestFlag = data.getBooleanExtra("requestFlag", true);
				if (requestFlag) {
					LetterListitem letterListitem = dataList.get(selectedPosition);
					// A non-zero create_time clears the cached body and moves the item's time
					// forward. Otherwise the returned body is cached, and an empty body removes
					// the conversation.
					if (letter.create_time!=0) {
						letterListitem.cacheLetterBody = "";
						letterListitem.update_time = letter.create_time;
					}else{
						letterListitem.cacheLetterBody = letter.body;
						if (TextUtils.isEmpty(letterListitem.cacheLetterBody)) {
							dataList.remove(letterListitem);
						}
					}
					letterListitem.letter = letter;
					// When the item was already removed above, this step puts it back at the top.
					if (shouldUpdateZIndex) {
						dataList.remove(letterListitem);
						dataList.add(0, letterListitem);
					}
					adapter.notifyDataSetChanged();
				}
			}
			
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(dataList!=null){
			// Saving the list here lets onCreate restore it after the activity is recreated.
			outState.putSerializable("dataList", dataList);
		}
		
	}
}
