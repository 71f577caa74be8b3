/*
 * Shows the conversation with one friend, passed in the intent extra "profile", as a
 * pull-to-refresh list of letters. loadData builds the adapter over the shared letters list and
 * requests the first page. loadLetters fetches pages of up to 30 letters, reverses each page and
 * either appends it or puts it at the front. A pull asks for letters older than the first entry,
 * tapping any item asks for letters newer than the last entry, and the send button shows a local
 * letter at once and updates its state when the server answers. lastPageSize is written by
 * loadLetters and read by onRefresh, and it decides whether a pull goes to the network.
 */
package com.autonavi.love;

import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.adapter.LetterContentListAdapter;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.Letter;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.server.aos.request.LetterDialogRequest;
import com.autonavi.server.aos.request.LetterSendRequest;
import com.autonavi.server.aos.responsor.LetterInfoListResponsor;
import com.autonavi.server.aos.responsor.LetterInfoResponsor;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PinnedSectionListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LetterContentList2Activity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener<PinnedSectionListView> {

	private PullToRefreshListView listView;
	private BaseActivity activity;
	private Button backButton;
	private Button sendButton;
	private EditText inputEdit;
	private LetterContentListAdapter adapter;
	private List<Letter> letters;
	private Friendship friend;
	private static Handler handler = new Handler();
	private TextView titleView;
	/**
	 * Size of the latest non-empty first or older page. A pull asks for older letters only while this reached the
	 * page size of 30. An empty page leaves it unchanged.
	 */
	private int lastPageSize ;

	@Override
	protected void initViews() {
		super.initViews();
		setContentView(R.layout.activity_letter2_content_list);
		listView = (PullToRefreshListView) findViewById(R.id.listview);

		backButton = (Button) findViewById(R.id.btn_left);
		titleView = (TextView) findViewById(R.id.txt_title);
		sendButton = (Button) findViewById(R.id.bt_input);
		inputEdit = (EditText) findViewById(R.id.et_content);

		activity = this;
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		backButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(this);
	}

	@Override
	protected void loadData() {
		super.loadData();
		// friend must be set first, because the title, the adapter and every request below read
		// it.
		friend = (Friendship) this.getIntent().getParcelableExtra("profile");

		titleView.setText("我与" + friend.getName() + "的对话");

		letters = new ArrayList<Letter>();
		// Maps each holder class name to its row layout, one for the left side and one for the
		// right.
		Map<String, Integer> adapterMap = new HashMap<String, Integer>();
		adapterMap.put("com.autonavi.love.holder.LetterContentListAdpterLeftHolder",
				R.layout.letter_content_left);
		adapterMap.put("com.autonavi.love.holder.LetterContentListAdpterRightHolder",
				R.layout.letter_content_right);

		if (adapter == null) {
			adapter = new LetterContentListAdapter(this, letters, adapterMap, friend,
					FriendshipManager.getInstance().getCurrentFriend());
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		
		// Initial page: time 0 and direction 0 with no refresh view, so the offline shortcut in
		// loadLetters does not apply and lastPageSize is set from the result.
		loadLetters(0,0,null);

	}

	// 加载会话内容：direction为0时追加到末尾，否则插到开头
	private void loadLetters(final long statetimesec, final int direction, final PullToRefreshBase<PinnedSectionListView> refreshView) {
		
		// Asks for at most 30 letters relative to statetimesec, which is 0 or a create_time taken
		// from the list, in the given direction.
		LetterDialogRequest request = new LetterDialogRequest(getApplicationContext(),
				friend.uid, statetimesec, direction, 30);
		
		// Only a pull (refreshView set) is cut short when offline. Its completion is posted to the
		// view rather than called inside this callback.
		if (refreshView!=null && !HttpHelper.isNetworkAvailable(LetterContentList2Activity.this, true)) {//如果没有网络
			refreshView.post(new Runnable() {
				@Override
				public void run() {
					refreshView.onRefreshComplete();
				}
			});			
			return;
		}
		
		HttpHelper.getWithDialog(LetterContentList2Activity.this, request.buildUrl(),
				new TypeToken<LetterInfoListResponsor>() {
				}, new FutureCallback<LetterInfoListResponsor>() {

					@Override
					public void onCompleted(Exception exception,
							LetterInfoListResponsor response) {
						handleResponse(exception, response);

					}

					public void handleResponse(Exception exception,
							LetterInfoListResponsor response) {

						if (response != null && response.result) {
							if ((response.letter_list != null)
									&& (response.letter_list.size() > 0)) {
								// Newer pages (direction 0 after a start time) leave lastPageSize
								// alone. Example: the first page returns 30, so lastPageSize is 30
								// and a pull fetches older letters; if that page returns 12,
								// lastPageSize becomes 12 and the next pull only completes.
								if (direction != 0 || statetimesec == 0) {
									lastPageSize = response.letter_list.size();
								}
								ArrayList<Letter> newList = response.letter_list;
								// Each page is reversed in place before it is merged, in both
								// directions.
								Collections.reverse(newList);
								if (direction==0) {									
									letters.addAll(newList);
								} else {
									letters.addAll(0,newList);									
								}
							
								adapter.notifyDataSetChanged();	
							}
						}
						
						// Runs even when the request failed or the page was empty, so a started
						// pull is always completed and stamped.
						if(refreshView!=null){
							String label = DateUtils.formatDateTime(
									MyApplication.getInstance(),
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);

							// 显示最后更新的时间
							refreshView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(label);							
							refreshView.onRefreshComplete();
							listView.onRefreshComplete();
						}

					}

				}, null);
	}//end 加载会话内容

	@Override
	protected void onResume() {
		super.onResume();
		// ADJUST_RESIZE shrinks the window when the keyboard opens, so the input bar stays above
		// it.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.bt_input:
			String msg = inputEdit.getText().toString();
			if (!"".equals(msg)) {
				final Letter newLetter = new Letter();
				// The local letter gets a create_time in seconds, the same unit onRefresh and
				// onItemClick pass back to loadLetters, and type 1 until the server answers.
				newLetter.create_time = System.currentTimeMillis() / 1000;
				newLetter.sender_uid = FriendshipManager.getInstance()
						.getCurrentFriend().uid;
				newLetter.body = inputEdit.getText().toString();
				newLetter.type = 1;
				letters.add(newLetter);
				adapter.notifyDataSetChanged();

				// The box is cleared once the letter is shown; msg still holds the text for the
				// request.
				inputEdit.setText("");
				LetterSendRequest request = new LetterSendRequest(getApplicationContext(),
						friend.uid, msg);
				HttpHelper.getWithDialog(LetterContentList2Activity.this,
						request.buildUrl(),
						new TypeToken<LetterInfoResponsor>() {
						}, new FutureCallback<LetterInfoResponsor>() {

							@Override
							public void onCompleted(Exception exception,
									LetterInfoResponsor response) {
								handleResponse(exception, response);
							}

							public void handleResponse(Exception exception,
									LetterInfoResponsor response) {

								// The same newLetter object already in letters is changed, so its
								// row updates in place: type 0 with the server's letter_id on
								// success, type 2 plus a toast on failure or a null response.
								if (response != null && response.result) {
									Letter letter = response.letter;
									newLetter.letter_id = letter.letter_id;
									newLetter.type = 0;
									adapter.notifyDataSetChanged();
								} else {
									newLetter.type = 2;
									Toast.makeText(activity, "发送失败",
											Toast.LENGTH_SHORT).show();
									adapter.notifyDataSetChanged();
								}

							}
						}, null);
			}

			break;

		case R.id.btn_left:
			LetterContentList2Activity.this.finish();
			break;
		}
	}

	@Override
	public void onRefresh(final PullToRefreshBase<PinnedSectionListView> refreshView) {
    	// Pulls reach the network only while the last first or older page was full; otherwise the
    	// pull is finished through a posted runnable.
    	if(lastPageSize>=30){	    	
			loadLetters(letters.get(0).create_time, 1,refreshView);
    	} else {
			refreshView.post(new Runnable() {
				@Override
				public void run() {
					refreshView.onRefreshComplete();
				}
			});
    	}	    	
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Any item tap fetches letters newer than the last entry's create_time and appends them.
		// No refresh view is passed, so no pull state is touched.
		loadLetters(letters.get(letters.size()-1).create_time, 0,null);
	}
}
