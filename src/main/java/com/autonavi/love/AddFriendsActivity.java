/*
 * Builds an add-friends screen that merges the phone's address book with server-side friend
 * recommendations and offers a search panel over both. The base class's onCreate calls loadData
 * after initViews. loadData turns the synced contacts into Friendship entries and then requests
 * recommendations. The response callback copies contact names onto recommendations and prunes
 * phone entries that are already friends or already recommended, on a worker thread. It then posts
 * back to the main thread to create or refresh the list adapter. The search panel is shown and
 * hidden by toggling layout visibility, and its adapter is built lazily from the recommendations
 * plus the pruned phone list.
 */
package com.autonavi.love;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.autonavi.love.adapter.AddFriendsListAdapter;
import com.autonavi.love.adapter.AddFriendsSearchAdapter;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.holder.AddFriendsListAdapterHolder;
import com.autonavi.love.holder.AddFriendsListAdapterPinnedHolder;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.ContactSync;
import com.autonavi.love.util.ContactSync.ContactEntry;
import com.autonavi.love.util.PhoneValidator;
import com.autonavi.server.aos.request.ContactRegisterContactsRequest;
import com.autonavi.server.aos.responsor.OptionFriendsResponsor;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AddFriendsActivity extends BaseActivity implements
		View.OnClickListener, AddFriendsSearchAdapter.EmptyAdapterListener {
	/**
	 * Bound to the looper of the thread that loads this class; the worker thread uses it to post
	 * the adapter update back to the UI.
	 */
	private static Handler mMainHandler = new Handler();
	private Button mBackButton;
	private PullToRefreshListView mListView;
	private AddFriendsListAdapter mAdapter;
	private AddFriendsSearchAdapter mSearchAdapter;

	/**
	 * Server recommendations; stays null when the request fails, returns null or reports a false
	 * result.
	 */
	private List<Friendship> mContacts;
	private List<ContactEntry> mPhoneContacts;
	private List<Friendship> mExistingFriends;
	/**
	 * Contacts converted to Friendship entries; the worker thread removes entries from it before
	 * it reaches the list adapter.
	 */
	private List<Friendship> mPhoneFriends;

	/**
	 * List the search adapter shows; replaced by a new list each time the panel opens and cleared
	 * on cancel.
	 */
	private List<Friendship> mSearchResults;
	private BaseActivity mActivity;
	private RelativeLayout mContactTitle;
	private RelativeLayout mEditLayout;
	private EditText mSearchEdit;
	private ListView mSearchListView;
	private LinearLayout mSearchLayout;
	private InputMethodManager mInputMethodManager;

	private LinearLayout mFrameLayout;

	@Override
	protected void initViews() {
		super.initViews();
		setContentView(R.layout.activity_add_friends);
		((TextView) findViewById(R.id.txt_title)).setText("添加好友");
		mBackButton = (Button) findViewById(R.id.btn_left);
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		mListView.setPullToRefreshEnabled(false);
		mActivity = this;
		mContactTitle = (RelativeLayout) findViewById(R.id.contact_title);
		mEditLayout = (RelativeLayout) findViewById(R.id.edit_layout);
		mFrameLayout = (LinearLayout) findViewById(R.id.ll_addfriend_frame);
		mEditLayout.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_cancel)).setOnClickListener(this);
		mSearchListView = (ListView) findViewById(R.id.listview_search);
		mSearchLayout = (LinearLayout) findViewById(R.id.ll_search);
		mSearchLayout.setOnClickListener(this);
		mSearchEdit = (EditText) findViewById(R.id.serach_edit_filter);
		mSearchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// An empty query clears the results and refreshes instead of filtering, so the
				// search list goes blank.
				if (mSearchEdit.getText().length() == 0) {
					if(mSearchResults != null)
						mSearchResults.clear();
					if(mSearchAdapter != null)
						mSearchAdapter.refreshData(mSearchResults);
					
				} else {
					if (mSearchAdapter != null) {
						mSearchAdapter.getFilter().filter(s);
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		mBackButton.setOnClickListener(this);
	}

	@Override
	protected void loadData() {
		super.loadData();
		mPhoneContacts = ContactSync.getInstance().getContacts();
		mExistingFriends = ContactSync.getInstance().getFriends();
		// Created only once, but the loop below appends on every loadData call.
		if(mPhoneFriends == null)
			mPhoneFriends = new ArrayList<Friendship>();
		for(ContactEntry entry : mPhoneContacts){
			Friendship friendship = new Friendship(entry.getName(), entry.getNumber());
			mPhoneFriends.add(friendship);
		}
		loadFriendSuggestions();
	}

	private void loadFriendSuggestions() {
		// The loading dialog is passed along; cancelling it cancels this activity's Ion requests
		// through BaseActivity.
		HttpHelper.getWithDialog(this, new ContactRegisterContactsRequest(getApplicationContext()).buildUrl(),
				new TypeToken<OptionFriendsResponsor>() {
				}, new FutureCallback() {

					@Override
					public void onCompleted(Exception e, Object result) {
						handleResponse(e, (OptionFriendsResponsor) result);
					}

					public void handleResponse(Exception e,
							OptionFriendsResponsor responsor) {
						// The dialog is dismissed whether or not the request succeeded; on failure
						// or a null response the phone contacts are listed without recommendations.
						mLoadingDialog.dismiss();
						if (responsor != null
								&& responsor.result == true) {
							mContacts = responsor.contactList;
						}
							// The nested matching loops run off the UI thread, and only the
							// adapter work is posted back.
							new Thread(new Runnable() {

								@Override
								public void run() {
									// Each recommendation takes the name of a local contact with
									// exactly the same number; if several contacts share it, the
									// last match wins.
									if(mContacts != null){
										for(int i=0; i < mContacts.size(); i++){
											for(int j=0; j < mPhoneContacts.size(); j++){
												if(mContacts.get(i).profile.phone_number.equals(mPhoneContacts.get(j).getNumber())){
													mContacts.get(i).profile.contactName = mPhoneContacts.get(j).getName();
												}
											}
										}
									}
									// Drop phone contacts that are already friends or already recommended
									if(mExistingFriends != null){
										if(mPhoneFriends != null){
											Iterator<Friendship> phoneItera =  mPhoneFriends.iterator();
											while (phoneItera.hasNext()) {
												boolean haveId = false;
												Friendship friendship = phoneItera.next();
												// A phone entry whose number equals an existing
												// friend's is removed and skips the recommendation
												// check; otherwise it is removed if a recommendation
												// has that number. Example: contacts A(111), B(222),
												// C(333), a friend with 111 and a recommendation
												// with 222 leave only C.
												Iterator<Friendship> itera = mExistingFriends.iterator(); 
												while(itera.hasNext()){
													Friendship existFriend = itera.next();
													if(existFriend.phone_number.equals(friendship.phone_number)){
														phoneItera.remove();
														haveId = true;
														break;
													}
												}
												if(mContacts != null && !haveId){
													Iterator<Friendship> recommendItera =  mContacts.iterator();
													while(recommendItera.hasNext()){
														Friendship recommend = recommendItera.next();
														if(recommend.profile.phone_number.equals(friendship.phone_number)){
															phoneItera.remove();
															break;
														}
														
													}
												}
											}
										}
									}

									// Adapter creation and notifyDataSetChanged must happen on the
									// main thread, hence the post.
									mMainHandler.post(new Runnable() {

										@Override
										public void run() {
											if (mAdapter == null) {
												// Maps holder class names to their layouts: plain
												// rows use add_friend_item, pinned rows
												// add_friends_item_pinned.
												Map<String, Integer> map = new HashMap<String, Integer>();
												map.put(AddFriendsListAdapterHolder.class
														.getName(),
														R.layout.add_friend_item);
												map.put(AddFriendsListAdapterPinnedHolder.class
														.getName(),
														R.layout.add_friends_item_pinned);
												mAdapter = new AddFriendsListAdapter(
														mActivity, mPhoneFriends,
														mContacts, map);
												mListView.setAdapter(mAdapter);
											} else {
												// Later runs only notify, relying on the adapter
												// still holding the same list objects that were
												// pruned in place.
												mAdapter.notifyDataSetChanged();
											}
										}

									});
								}

							}).start();

					}
				}, mLoadingDialog);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_layout:
			showSearchView();
			break;
		case R.id.ll_search:
		case R.id.tv_cancel:
			// Tapping the search panel and tapping cancel both close search: results cleared,
			// title and edit bar restored, text emptied, keyboard hidden.
			mSearchResults.clear();
			mContactTitle.setVisibility(View.VISIBLE);
			mEditLayout.setVisibility(View.VISIBLE);
			mSearchEdit.setText("");
			if (mInputMethodManager.isActive())
				mInputMethodManager.hideSoftInputFromWindow(
						mSearchEdit.getWindowToken(), 0);
			mSearchLayout.setVisibility(View.GONE);
			
			if(mSearchAdapter != null)
				mSearchAdapter.refreshData(mSearchResults);
			break;
		case R.id.btn_left:
			finish();
			break;
		default:
			break;
		}
	}

	private void showSearchView() {
		mSearchLayout.setVisibility(View.VISIBLE);
		mContactTitle.setVisibility(View.GONE);
		mEditLayout.setVisibility(View.INVISIBLE);
		mSearchEdit.requestFocus();
		mSearchEdit.setText("");
		mInputMethodManager.showSoftInput(mSearchEdit,
				InputMethodManager.SHOW_FORCED);

		// A fresh list on every open; refreshData later hands the current list to the adapter.
		mSearchResults = new ArrayList<Friendship>();

		if (mSearchAdapter == null) {
			// The search source is a one-time snapshot, recommendations first and then the pruned
			// phone entries, taken when the panel first opens.
			List<Friendship> friendships = new ArrayList<Friendship>();
			if (mContacts != null)
				friendships.addAll(mContacts);
			friendships.addAll(mPhoneFriends);
			mSearchAdapter = new AddFriendsSearchAdapter(this,
					mSearchResults, friendships , R.layout.add_friend_item,
					AddFriendsListAdapterHolder.class, this);
			mSearchListView.setAdapter(mSearchAdapter);
		}
	}

	@Override
	protected boolean handleBackPressed() {
		boolean result = false;
		// Returning true consumes the back key, so it closes the search panel instead of finishing
		// the activity.
		if (mSearchLayout.getVisibility() == View.VISIBLE) {
			mSearchLayout.setVisibility(View.GONE);
			mContactTitle.setVisibility(View.VISIBLE);
			mEditLayout.setVisibility(View.VISIBLE);
			result = true;
		}
		return result;
	}

	@Override
	public void empterAdapter() {
		// Text that is not a valid phone number leaves the results untouched; a valid one becomes
		// an entry whose name and number are both the typed text.
		if (PhoneValidator.isValidPhone(mSearchEdit.getText().toString())) {
			if (mSearchResults != null) {
				Friendship friendship = new Friendship();
				friendship.name = mSearchEdit.getText().toString();
				friendship.phone_number = mSearchEdit.getText().toString();
				mSearchResults.add(friendship);
			}
			if(mSearchAdapter != null)
				mSearchAdapter.refreshData(mSearchResults);
		}
		
	}
	
	/**
	 * Hides the keyboard only when the input method reports itself active.
	 */
	public void hideKeyboard(){
		if (mInputMethodManager.isActive())
			mInputMethodManager.hideSoftInputFromWindow(
					mSearchEdit.getWindowToken(), 0);
	}
}
