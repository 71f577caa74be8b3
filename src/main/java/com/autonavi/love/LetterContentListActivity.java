/*
 * Runs a one-to-one letter conversation on an XListView: a pull at the top fetches older letters,
 * load-more at the bottom fetches newer ones, and sending shows a local letter that the server
 * reply then marks as sent or failed. Text typed but not sent is kept as a draft in MainActivity's
 * SharedPreferences under "letter_unsend_cache" plus the friend's uid. loadData restores the
 * draft, and saveAndExit saves or removes it. An optional feed from the intent goes out with the
 * first letter sent only. On exit the screen either returns a result intent to its caller, when
 * the "sign" extra is 1, or updates the matching LetterListManager entry.
 */
package com.autonavi.love;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.adapter.LetterContentListAdapter;
import com.autonavi.love.data.Dynamic;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.Letter;
import com.autonavi.love.data.LetterListitem;
import com.autonavi.love.dialog.LoadingDialog;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.helper.LetterListManager;
import com.autonavi.love.holder.LetterContentListAdpterLeftHolder;
import com.autonavi.love.holder.LetterContentListAdpterRightHolder;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.ui.XListView;
import com.autonavi.server.aos.request.LetterDialogRequest;
import com.autonavi.server.aos.request.LetterSendRequest;
import com.autonavi.server.aos.responsor.LetterInfoListResponsor;
import com.autonavi.server.aos.responsor.LetterInfoResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LetterContentListActivity extends BaseActivity implements
		View.OnClickListener,XListView.XListViewListener {

	private BaseActivity activity;
	private XListView listView;
	private Button backButton;
	private Button sendButton;
	private EditText inputEdit;
	private LetterContentListAdapter adapter;
	private List<Letter> letters;
	private Friendship friend;
	private static Handler handler = new Handler();
	private TextView titleView;
	private int lastPageSize;
	private int signFlag;//为1时退出时把结果返回给调用方

	private String unsentCache; //缓存的未发送的私信内容
	private ImageView faceButton;
	private PopupWindow facePopup;
	private View faceView;
	/**
	 * Set when a typed letter is sent, and returned as "update" when the screen exits with an
	 * empty box.
	 */
	private boolean letterSent = false;
	/**
	 * Outcome of the latest page request, returned as "requestFlag" when the screen exits with no
	 * letters.
	 */
	private boolean requestSucceeded = false;
	private Dynamic feed;

	@Override
	protected void initViews() {
		super.initViews();
		setContentView(R.layout.activity_letter_content_list);
		listView = (XListView) findViewById(R.id.listview);
		faceButton = (ImageView) findViewById(R.id.iv_send_face);

		// Any layout pass of the face button, such as the keyboard resizing the window, dismisses
		// an open face popup.
		faceButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (facePopup != null && facePopup.isShowing()) {
					facePopup.dismiss();
				}

			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {

			}

			@Override
			public void onScroll(AbsListView absListView, int i, int i2, int i3) {

			}
		});

		listView.setPullRefreshEnable(true);

		backButton = (Button) findViewById(R.id.btn_left);
		titleView = (TextView) findViewById(R.id.txt_title);
		sendButton = (Button) findViewById(R.id.bt_input);
        //置灰
		sendButton.setBackgroundResource(R.drawable.button_border_gray_bg);
		sendButton.setTextColor(getResources().getColor(R.color.fasong_gray));
		// The send button starts disabled. The watcher below enables it and turns it green once
		// the box holds a character, and greys it again when the box is emptied.
		sendButton.setEnabled(false);
		inputEdit = (EditText) findViewById(R.id.et_content);
		inputEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					sendButton.setEnabled(true);
					sendButton.setTextColor(getResources().getColor(
							R.color.fasong_white));
					sendButton
							.setBackgroundResource(R.drawable.button_green_bg);
				} else {
					sendButton.setEnabled(false);
					sendButton.setTextColor(getResources().getColor(
							R.color.fasong_gray));
					sendButton
							.setBackgroundResource(R.drawable.button_border_gray_bg);
				}
			}
		});

		activity = this;
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		backButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		listView.setXListViewListener(this);
		faceButton.setOnClickListener(this);
	}

	@Override
	protected void loadData() {
		super.loadData();
		friend = (Friendship) this.getIntent().getParcelableExtra("profile");
		feed = (Dynamic) this.getIntent().getParcelableExtra("feed");
		// A missing profile falls back to an empty Friendship, so later reads of friend for the
		// draft key, title and requests do not meet null.
		if (friend == null)
			friend = new Friendship();
		SharedPreferences prefs = ((MainActivity)MyApplication.fragmentActivity).prefs;
		// Restores this friend's draft and puts the cursor at its end. unsentCache keeps the
		// loaded value so saveAndExit can tell whether the draft changed.
		unsentCache = prefs.getString("letter_unsend_cache" + friend.uid,"");
		if (!TextUtils.isEmpty(unsentCache)) {
			inputEdit.setText(unsentCache);
			inputEdit.setSelection(unsentCache.length());
		}
		// Only the value 1 makes saveAndExit return a result; the default is 0.
		signFlag = this.getIntent().getIntExtra("sign", 0);
		titleView.setText(friend.getName());

		letters = new ArrayList<Letter>();
		Map<String, Integer> adapterMap = new HashMap<String, Integer>();
		adapterMap.put(LetterContentListAdpterLeftHolder.class.getName(),
				R.layout.letter_content_left);
		adapterMap.put(LetterContentListAdpterRightHolder.class.getName(),
				R.layout.letter_content_right);

		if (adapter == null) {
			adapter = new LetterContentListAdapter(this, letters, adapterMap,
					friend, FriendshipManager.getInstance().getCurrentFriend());
			listView.setAdapter(adapter);
			if (letters.size() > 0) {
				listView.setSelection(letters.size() - 1);
			}
		} else {
			adapter.notifyDataSetChanged();
		}

		// First page: time 0 shows the loading dialog and, not being a newer load, sets
		// lastPageSize and whether pull-refresh is enabled.
		loadLetters(0, 0);

	}

	// 加载会话内容，较早的私信倒序后插到开头，较新的私信追加到末尾
	private void loadLetters(long statetimesec, int direction) {

		// Pages hold at most 30 letters. statetimesec is a letter's create_time in seconds, or 0
		// for the latest page.
		LetterDialogRequest request = new LetterDialogRequest(getApplicationContext(),
				friend.uid, statetimesec, direction, 30);

		// Offline: stops both list indicators and records a failed request; the request below is
		// still sent.
		if (!HttpHelper.isNetworkAvailable(MyApplication.getInstance(), true)) {
			listView.stopLoadMore();
			listView.stopRefresh();
			listView.setRefreshTime("刚刚");

			requestSucceeded = false;
		}
		LoadingDialog loadingDialog = null;
		// Only the first load passes mLoadingDialog to HttpHelper; later loads pass null.
		if (statetimesec == 0) {
			loadingDialog = mLoadingDialog;
		}
		// Only a load-more after a known letter counts as newer. The first page (time 0) and pulls
		// (direction 1) take the other branch.
		final boolean loadingNewer = statetimesec != 0 && direction == 0;

		HttpHelper.getWithDialog(LetterContentListActivity.this, request.buildUrl(),
				new TypeToken<LetterInfoListResponsor>() {
				}, new FutureCallback<LetterInfoListResponsor>() {

					@Override
					public void onCompleted(Exception exception,
							LetterInfoListResponsor response) {
						handleResponse(exception, response);

					}

					public void handleResponse(Exception exception,
							LetterInfoListResponsor response) {
						// mLoadingDialog is dismissed after every response, whichever dialog was
						// passed in.
						if(mLoadingDialog != null) {
							mLoadingDialog.dismiss();
						}
						if (response != null && response.result) {
							requestSucceeded = true;
							if ((response.letter_list != null)
									&& (response.letter_list.size() > 0)) {
								ArrayList<Letter> newList = response.letter_list;
								// Newer letters are reversed and appended; lastPageSize and
								// pull-refresh stay as they are.
								if (loadingNewer) {
									Collections.reverse(newList);
									letters.addAll(newList);
									adapter.notifyDataSetChanged();
								} else {
								lastPageSize = response.letter_list.size();

								// A page under 30 turns pull-refresh off, and a full page keeps it
								// on. Example: a first page of 30 keeps the pull; an older page of
								// 8 then disables it.
								if(lastPageSize<30){//已经到0
									listView.setPullRefreshEnable(false);
								}else{									
									listView.setPullRefreshEnable(true);
								}
								
								Collections.reverse(newList);
								letters.addAll(0, newList);

								adapter.notifyDataSetChanged();
								// After prepending, selects index newList.size(), where the former
								// first letter now sits in letters, so the view does not jump to
								// the top. Example: 30 older letters move the old first letter
								// from 0 to 30.
								listView.setSelection(newList.size());
								}
							}
						}
						else {
							requestSucceeded = false;
						}

						// Both indicators stop on every outcome, including errors and empty pages.
						listView.stopLoadMore();
						listView.stopRefresh();
						listView.setRefreshTime("刚刚");

					}

				}, loadingDialog);
	}// end 加载会话内容

	@Override
	protected void onResume() {
		super.onResume();
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.bt_input:
			String msg = inputEdit.getText().toString();
			// Over 300 characters: a toast, and the text stays in the box unsent.
			if(msg.length() > 300) {
				Toast.makeText(activity, "文字过长", Toast.LENGTH_SHORT).show();
				return;
			}
			if (!"".equals(msg)) {
				letterSent = true;
				sendLetter(msg);
				inputEdit.setText("");
			}

			break;
		case R.id.iv_send_face:
			showFacePopup(v);
			break;
		case R.id.btn_left:
			saveAndExit();
			break;
		// Face ids map row by row to 1 to 8: face11 to face14 give 1 to 4, and face21 to face24
		// give 5 to 8.
		case R.id.face11:
			sendFace(1);
			break;
		case R.id.face12:
			sendFace(2);
			break;
		case R.id.face13:
			sendFace(3);
			break;
		case R.id.face14:
			sendFace(4);
			break;
		case R.id.face21:
			sendFace(5);
			break;
		case R.id.face22:
			sendFace(6);
			break;
		case R.id.face23:
			sendFace(7);
			break;
		case R.id.face24:
			sendFace(8);
			break;
		default:
			break;
		}
	}

	private void sendLetter(String msg) {
		final Letter sentLetter = new Letter();
		// The local letter is shown at once with type 1 and a create_time in seconds, and the list
		// scrolls to it.
		sentLetter.create_time = System.currentTimeMillis() / 1000;
		sentLetter.sender_uid = FriendshipManager.getInstance()
				.getCurrentFriend().uid;
		sentLetter.body = msg;

		sentLetter.type = 1;
		sentLetter.feed = feed; //把动态一起带过去

		letters.add(sentLetter);
		adapter.notifyDataSetChanged();
		if (letters.size() > 0) {
			listView.setSelection(letters.size() - 1);
		}
		// The feed id goes with this request, or 0 when there is none. feed is then cleared, so
		// later letters carry neither the feed object nor its id.
		long feedId = feed!=null?feed.feed_id:0;
		feed = null;//动态只随第一条私信发送
		LetterSendRequest request = new LetterSendRequest(getApplicationContext(),
				friend.uid, msg, feedId);
		// Sent as a form post with request.params, unlike page loads, which go through
		// getWithDialog.
		HttpHelper.postForm(LetterContentListActivity.this,
				request.buildUrl(), request.params,
				new TypeToken<LetterInfoResponsor>() {
				}, new FutureCallback<LetterInfoResponsor>() {

					@Override
					public void onCompleted(Exception exception,
							LetterInfoResponsor response) {
						handleResponse(exception, response);
					}

					public void handleResponse(Exception exception,
							LetterInfoResponsor response) {

						// The reply updates the same sentLetter object held in letters: type 0
						// plus the server's letter_id on success, type 2 and a toast on failure or
						// a null response.
						if (response != null && response.result) {
							Letter letter = response.letter;
                            if(sentLetter!=null) {
								sentLetter.letter_id = letter.letter_id;
								sentLetter.type = 0;
							}
							adapter.notifyDataSetChanged();
						} else {
							if(sentLetter!=null) {
								sentLetter.type = 2;
							}
							Toast.makeText(activity, "发送失败",
									Toast.LENGTH_SHORT).show();
							adapter.notifyDataSetChanged();
						}

					}
				}, null);
	}

	private void sendFace(int i) {
		// The analytics event id is "100019" followed by the index, so face 3 logs "1000193".
		MobclickAgent.onEvent(this, "100019"+i);
		String msg = "";
		switch (i) {
		case 1:
			msg = "[坏笑]";
			break;
		case 2:
			msg = "[开心]";
			break;
		case 3:
			msg = "[有趣]";
			break;
		case 4:
			msg = "[羡慕]";
			break;
		case 5:
			msg = "[赞]";
			break;
		case 6:
			msg = "[尴尬]";
			break;
		case 7:
			msg = "[惊讶]";
			break;
		case 8:
			msg = "[难过]";
			break;
		default:
			break;
		}

		// Sends the bracketed tag as an ordinary letter, then closes the popup.
		sendLetter(msg);
		if (facePopup != null && facePopup.isShowing()) {
			facePopup.dismiss();
		}
	}

	private void showFacePopup(View v) {
		LayoutInflater inflater = LayoutInflater.from(this);
		// The popup view and window are built once and reused; the face click listeners are set
		// again on every call.
		if (faceView == null)
			faceView = inflater.inflate(R.layout.popupt_dynamic_sixin, null);
		// measure(0, 0) passes unspecified specs, so the measured size is the layout's natural
		// size, which becomes the popup's fixed width and height.
		faceView.measure(0, 0);
		if (facePopup == null)
			facePopup = new PopupWindow(faceView, faceView.getMeasuredWidth(),
					faceView.getMeasuredHeight());

		((ImageView) faceView.findViewById(R.id.face11))
				.setOnClickListener(this);
		((ImageView) faceView.findViewById(R.id.face12))
				.setOnClickListener(this);
		((ImageView) faceView.findViewById(R.id.face13))
				.setOnClickListener(this);
		((ImageView) faceView.findViewById(R.id.face14))
				.setOnClickListener(this);
		((ImageView) faceView.findViewById(R.id.face21))
				.setOnClickListener(this);
		((ImageView) faceView.findViewById(R.id.face22))
				.setOnClickListener(this);
		((ImageView) faceView.findViewById(R.id.face23))
				.setOnClickListener(this);
		((ImageView) faceView.findViewById(R.id.face24))
				.setOnClickListener(this);

		facePopup.setFocusable(true);
		facePopup.setOutsideTouchable(true);
		// Focusable and outside-touchable together with a background drawable let a tap outside
		// close the popup.
		facePopup.setBackgroundDrawable(new BitmapDrawable());

		// 角头的位置
		ImageView ivAngle = (ImageView) faceView.findViewById(R.id.iv_pop_hand);

		int[] location = new int[2];
		v.getLocationOnScreen(location);
		// itemWidthCenter is the button's horizontal centre on screen and half is half the popup
		// width. The arrow's left padding depends on whether half fits left of that centre.
		// Example: a 60-pixel button at x 600 gives centre 630; with a 300-pixel popup, half is
		// 150 and fits, so the padding is 210.
		int itemWidthCenter = v.getWidth() / 2 + location[0];
		int half = facePopup.getWidth() / 2;
		if (half <= itemWidthCenter) {// 点击触发View，在窗口中出现的位置足够放下此弹窗
			ivAngle.setPadding(half + v.getWidth(), 0, 0, 0);// 角头的位置
		} else {// 偏向左边
			ivAngle.setPadding(location[0] + v.getWidth(), 0, 0, 0);
		}
		// Centres the popup horizontally over the button, with its bottom edge at the button's
		// top. With the numbers above, it opens at x 480.
		facePopup.showAtLocation(v, Gravity.NO_GRAVITY, location[0]
				+ v.getWidth() / 2 - facePopup.getWidth() / 2, location[1]
				- facePopup.getHeight());
	}

	private void saveAndExit() {
		String input = inputEdit.getText().toString();
		// A non-empty box is saved as this friend's draft before either exit path.
		if (!TextUtils.isEmpty(input)) {
			SharedPreferences prefs = ((MainActivity)MyApplication.fragmentActivity).prefs;
			prefs.edit().putString("letter_unsend_cache" + friend.uid, input).commit();

			if (signFlag == 1) {
				Intent it = new Intent();
				Letter letter = new Letter(input);
				it.putExtra("letter", letter);
				  // update is true only when the draft differs from the one loaded in loadData,
				  // and only then does the returned letter get the current time.
				  if (!input.equals(unsentCache)) {
					  it.putExtra("update", true);
					  letter.create_time = System.currentTimeMillis() / 1000;
				  }else{
					  it.putExtra("update", false);
				  }
				this.setResult(1, it);
			} else {
				// With no caller expecting a result, the draft is added to LetterListManager with
				// cacheLetterBody set.
				Letter letter = new Letter(input);
				LetterListitem item = new LetterListitem(friend, letter);
				item.cacheLetterBody = input;
				LetterListManager.getInstance().addLetter(item);
			}
		} else {
			// An emptied box removes the stored draft if one was loaded.
			if (!TextUtils.isEmpty(unsentCache)) {
				SharedPreferences prefs = ((MainActivity)MyApplication.fragmentActivity).prefs;
				if (prefs.contains("letter_unsend_cache" + friend.uid)) {
					prefs.edit()
							.remove("letter_unsend_cache" + friend.uid).commit();
				}
			}
			if (signFlag == 1) {
				Intent it = new Intent();
				// The caller gets the last letter in the list, or an empty Letter plus requestFlag
				// when nothing loaded. update reports whether a typed letter was sent.
				if (letters.size() > 0) {
					Letter lastLetter = letters.get(letters.size() - 1);
					it.putExtra("letter", lastLetter);
				} else {
					it.putExtra("letter", new Letter(""));
					it.putExtra("requestFlag", requestSucceeded);
				}
				it.putExtra("update", letterSent);
				this.setResult(1, it);
			}else if(letters.size()<=0){
				LetterListitem item = new LetterListitem(friend, null);
				if(LetterListManager.getInstance().containsLetter(item)){
					LetterListManager.getInstance()
							.removeCurrentLetter(item);
				}
			}
		}
		this.finish();
	}

	@Override
	protected boolean handleBackPressed() {
		// The first back press only closes an open face popup. Both branches return true.
		if (facePopup != null && facePopup.isShowing()) {
			facePopup.dismiss();
		} else {
			saveAndExit();
		}
		return true;
	}

	@Override
	public void onRefresh() {
		// Older letters are fetched only when the last first or older page held exactly 30;
		// otherwise the pull stops at once.
		if (lastPageSize == 30) {
			if (letters.size() > 0) {
				loadLetters(letters.get(0).create_time, 1);
			}
		} else {
			listView.stopRefresh();
			listView.setRefreshTime("刚刚");
		}
	}

	@Override
	public void onLoadMore() {
		// Fetches letters newer than the last entry; with an empty list the footer just stops.
		if (letters.size() > 0) {
			loadLetters(letters.get(letters.size() - 1).create_time, 0);
		} else {
			listView.stopLoadMore();
		}
	}
}
