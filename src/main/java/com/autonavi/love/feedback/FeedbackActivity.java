/*
 * Shows the user's sent feedback with replies, lets them post new feedback and keeps the list as
 * JSON in app storage. onCreate wires the views and starts LoadTask, which reads and merges the
 * stored lists off the main thread. showFeedbacks then fills the adapter and, when the intent
 * flags a message, fetches notices, merges them in and clears the unread badges. feedbacks and
 * foldStates are parallel lists indexed by position and must change together. onPause cancels a
 * pending load and starts SaveTask when the list changed or a per-user key is in use.
 */
package com.autonavi.love.feedback;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.BaseActivity;
import com.autonavi.love.MainActivity;
import com.autonavi.love.MyApplication;
import com.autonavi.love.MyProfileFragment;
import com.autonavi.love.R;
import com.autonavi.love.data.Feedback;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.FileUtil;
import com.autonavi.love.util.KeyboardUtil;
import com.autonavi.server.aos.request.FeedbackWriteRequest;
import com.autonavi.server.aos.request.NoticeRequest;
import com.autonavi.server.aos.responsor.FeedbackResponsor;
import com.autonavi.server.aos.responsor.FeedbackUnreadResponsor;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;
import java.util.ArrayList;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

	private ListView listView;
	private TextView sendButton;
	private ArrayList<Feedback> feedbacks;
	/**
	 * Per-position fold flags for the adapter: true shows two body lines and hides the reply,
	 * false shows the whole item. It must hold at least as many entries as feedbacks, or getView
	 * fails.
	 */
	private ArrayList<Boolean> foldStates;
	private EditText feedbackInput;
	/**
	 * Set when the list differs from what is on disk (a sent item, a merged notice list or an
	 * absorbed shared file).
	 */
	private boolean dirty;
	private boolean hasMessage = false;
	private LoadTask loadTask;
	private FeedbackAdapter adapter;
	private TextView listTitle;
	/**
	 * File name under getFilesDir() that the list is read from and written to.
	 */
	private String listKey;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		Button backButton = (Button) findViewById(R.id.btn_left);
		backButton.setOnClickListener(this);
		backButton.setVisibility(View.VISIBLE);
		TextView title = (TextView) findViewById(R.id.txt_title);
		title.setText(getString(R.string.i_feedback));
		sendButton = (TextView) findViewById(R.id.btn_right);
		sendButton.setOnClickListener(this);
		// Sending starts disabled; the watcher enables it only while the input has non-whitespace
		// text.
		sendButton.setEnabled(false);
		sendButton.setText("发送");
		View v = getLayoutInflater().inflate(R.layout.feedback_header, null);
		feedbackInput = (EditText) v.findViewById(R.id.edit_feedback);
		feedbackInput.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.getTrimmedLength(s) == 0) {
					sendButton.setEnabled(false);
				} else {
					sendButton.setEnabled(true);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		feedbackInput.requestFocus();
		listTitle = (TextView) v.findViewById(R.id.list_title);
		listView = (ListView) findViewById(R.id.feedback_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemId returns the adapter position, so id indexes feedbacks and foldStates
				// directly, while position also counts the header.
				int pos = (int) id;
				// the header view reports id -1
				if (pos < 0) {
					return;
				}
				// Adding the toggled flag at pos pushes the old one to pos + 1, which the next
				// line removes, so the list length stays the same.
				foldStates.add(pos, !foldStates.get(pos));
				foldStates.remove(pos + 1);
				adapter.notifyDataSetChanged();
			}
		});
		listView.addHeaderView(v);
		feedbacks = new ArrayList<Feedback>();
		adapter = new FeedbackAdapter();
		listView.setAdapter(adapter);
		loadTask = new LoadTask();
		hasMessage = getIntent().getBooleanExtra("has_message", false);
		// With a phone extra, the list lives in a per-user file. The shared "feedback_list" file
		// is merged into it on load and deleted once the merged list is saved.
		String phone = getIntent().getStringExtra("phone");
		if (phone == null){
			listKey = "feedback_list";
		}else{
			listKey = phone+"_feedback_list";
		}
		loadTask.execute(new String[]{listKey});
		// Creating this after execute is still in time: onPostExecute runs on the main thread only
		// after onCreate has returned.
		foldStates = new ArrayList<Boolean>();
	}

	

	@Override
	protected void onPause() {
		super.onPause();
		// After cancelling, onCancelled only dismisses the dialog, so a list that finishes
		// loading after the pause is dropped.
		if (loadTask != null){
			loadTask.cancel(true);
		}
		// A per-user list is always rewritten, because it may have absorbed the shared file, which
		// the save then deletes.
		if (dirty || !listKey.equals("feedback_list")){
			new SaveTask().execute(new ArrayList[]{feedbacks});
		}
	}



	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_left:
			KeyboardUtil.hideKeyboard(getApplicationContext(), feedbackInput);
			finish();
			break;
		case R.id.btn_right:
			final String body = feedbackInput.getText().toString();
			FeedbackWriteRequest request = new FeedbackWriteRequest(getApplicationContext());
			mLoadingDialog.setMessage("正在发送反馈...");
			// Sends the raw input as the "body" parameter; the callback dismisses the dialog
			// before reading the response.
			HttpHelper.getWithParam(this, request.buildUrl(), "body", body,
					new TypeToken<FeedbackResponsor>() {},
					new FutureCallback() {
						@Override
						public void onCompleted(Exception e, Object arg1) {
							handleResponse(e, (FeedbackResponsor) arg1);
						}
						public void handleResponse(Exception e, FeedbackResponsor resp) {
							mLoadingDialog.dismiss();
							if (e != null) {
								e.printStackTrace();
							} else if (resp.result){
								Feedback fb = new Feedback();
								fb.feedback_id = resp.feedback_id;
								fb.body = body;
								fb.reply = "正在努力回复中，请保持网络畅通";
								// A successful send prepends a local entry with a placeholder
								// reply, plus an expanded fold flag at the same index to keep both
								// lists aligned; dirty makes onPause save it.
								feedbacks.add(0, fb);
								foldStates.add(0, false);
								adapter.notifyDataSetChanged();
								dirty = true;
								feedbackInput.setText("");
								feedbackInput.clearFocus();
								Toast.makeText(getApplicationContext(), "反馈发送成功", Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(getApplicationContext(), resp.message, Toast.LENGTH_SHORT).show();
							}
						}
					}, mLoadingDialog);
			break;
		}
		
	}



	static class ViewHolder {
		ImageView icon;
		TextView body;
		TextView replyText;
		ImageView foldIcon;
		View replyLayout;
	}
	
	class FeedbackAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		public FeedbackAdapter(){
			inflater = getLayoutInflater();
		}
		@Override
		public int getCount() {
			return feedbacks == null? 0 : feedbacks.size();
		}

		@Override
		public Object getItem(int pos) {
			return feedbacks.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup p) {
			// A recycled row is reused through its ViewHolder tag, so every field is set on each
			// call and none keeps a previous item's state.
			ViewHolder holder = null;
			if (convertView == null){
				convertView = inflater.inflate(R.layout.feedback_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.body = ((TextView) convertView.findViewById(R.id.body));
				holder.replyText = (TextView)convertView.findViewById(R.id.reply);
				holder.foldIcon = (ImageView)convertView.findViewById(R.id.img_folder);
				holder.replyLayout = (View) convertView.findViewById(R.id.reply_layout);
				convertView.setTag(holder);

			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			Feedback fb = feedbacks.get(position);
			holder.body.setText(fb.body);
			// A reply_time of 0 marks an item without a reply: the reply text is shown as is with
			// the issue icon. Otherwise the text gets the "回复：" prefix, and its first 3
			// characters, exactly that prefix, take the theme colour.
			if (fb.reply_time == 0){
				holder.replyText.setText(fb.reply);
				holder.icon.setImageResource(R.drawable.sugg_issuse);
			}else{
				SpannableString text =new SpannableString("回复：" + fb.reply);
				int fontColor = getResources().getColor(R.color.themecolor);
				int end = 3;
				text.setSpan(new ForegroundColorSpan(fontColor), 0 , end, 18);
				holder.replyText.setText(text);
				holder.icon.setImageResource(R.drawable.sugg_reply);
			}
			// A folded item shows the fold-down icon, at most 2 body lines and no reply; an
			// unfolded one shows up to 99 lines and the reply.
			if (foldStates.get(position)){
				holder.foldIcon.setImageResource(R.drawable.fold_down);
				holder.body.setMaxLines(2);
				holder.replyLayout.setVisibility(View.GONE);
			}else{
				holder.foldIcon.setImageResource(R.drawable.fold_up);
				holder.body.setMaxLines(99);
				holder.replyLayout.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}
	
	class LoadTask extends AsyncTask{

		@Override
		protected Object doInBackground(Object... params) {
			return loadFeedbacks((String[])params);
		}
		
		@Override
		protected void onPreExecute() {
			mLoadingDialog.show();
		}
		
		@Override
		protected void onPostExecute(Object result) {
			showFeedbacks((ArrayList<Feedback>) result);
		}
		
		@Override
		protected void onCancelled() {
			mLoadingDialog.dismiss();
		}
		
		/**
		 * Reads the shared "feedback_list" file first. For the shared key that list is the result,
		 * or null if the file is missing or unreadable. For a per-user key the per-user file's
		 * list is used when present, with the shared entries merged in; otherwise the shared list
		 * is returned.
		 */
		protected ArrayList<Feedback> loadFeedbacks(String...params){
			
			String key = params[0];
			File defaultFileExistenceCheck = new File(getFilesDir(), "feedback_list");
			ArrayList<Feedback> defaultList = null;
			if(defaultFileExistenceCheck.exists()){
				byte[] data = FileUtil.readFile(FeedbackActivity.this, "feedback_list");
				if (data != null) {
					String content = new String(data);
					defaultList = new Gson().fromJson(content, new TypeToken<ArrayList<Feedback>>() {}.getType());
				}
			}
			ArrayList<Feedback> reslist = defaultList;
			
			if (!key.equals("feedback_list")){
				if (defaultFileExistenceCheck.exists()){
					dirty = true;
					// Setting dirty makes onPause write the merged list under the per-user key,
					// and the save then deletes the shared file. If no per-user file exists, the
					// shared list is returned as is and saved under that key.
				}
				File feedbackFile = new File(getFilesDir(), key);
				if (feedbackFile.exists()) {
					byte[] data = FileUtil.readFile(FeedbackActivity.this, key);
					if (data != null) {
						String content = new String(data);
						ArrayList<Feedback> keyList = new Gson().fromJson(content, new TypeToken<ArrayList<Feedback>>() {}.getType());
						if (keyList != null){
							// merge the entries of the default list into the per-user list
							if (defaultList!= null){
								for (int i = 0; i < defaultList.size(); i++){
									boolean contains = false;
									for (int j = 0; j < keyList.size(); j++){
										if (defaultList.get(i).equals(keyList.get(j))){
											keyList.remove(j);
											keyList.add(defaultList.get(i));
											contains = true;
											break;
										}
									}
									if (!contains){
										keyList.add(0, defaultList.get(i));
									}
								}
							}
							reslist = keyList;
						}
					}
				}
			}
			// A cancelled load returns null, and onCancelled then only dismisses the dialog.
			if (isCancelled()){
				return null;
			}
			return reslist;
		}
		
		/**
		 * Runs on the main thread. A null result keeps the empty list from onCreate; each loaded
		 * item gets a folded flag so getView has one flag per row until updateReadState rebuilds
		 * them.
		 */
		protected void showFeedbacks(ArrayList<Feedback> result){
			if (isCancelled()){
				mLoadingDialog.dismiss();
				return;
			}
			if (result != null){
				feedbacks = result;
			}
			if (feedbacks == null) {
				feedbacks = new ArrayList<Feedback>();
			} else {
				for (int i = 0; i < feedbacks.size(); i++){
					foldStates.add(true);
				}
			}
			adapter.notifyDataSetChanged();
			// With a pending message, the notice request (type "1") runs before the read state is
			// updated, and the dialog stays up until it answers.
			if (hasMessage) {
				
				NoticeRequest nr = new NoticeRequest(getApplicationContext());
				nr.setNoticeType("1");
				HttpHelper.get(FeedbackActivity.this, nr.buildUrl(),
						new TypeToken<FeedbackUnreadResponsor>() {}, new FutureCallback() {
							@Override
							public void onCompleted(Exception e, Object arg1) {
								handleUnreadResponse(e, (FeedbackUnreadResponsor) arg1);
							}
							public void handleUnreadResponse(Exception e, FeedbackUnreadResponsor res) {
								// On a network error only the dialog is dismissed; read state and
								// fold flags stay as loaded.
								if (e != null) {
									e.printStackTrace();
									mLoadingDialog.dismiss();
								} else { 
									if (res != null && res.result) { 
										// Clears the profile screen's feedback badge, first taking
										// its count off MainActivity's unreadCard total so the two
										// stay consistent.
										MyProfileFragment mpf = (MyProfileFragment) MyApplication.fragmentActivity.getSupportFragmentManager().findFragmentByTag("ProfileFragment");
										if (mpf != null){
											((MainActivity)MyApplication.fragmentActivity).unreadCard -= mpf.feedbackUnread;
											mpf.feedbackUnread = 0;
											mpf.refreshBadges();
										}
										// Notices come first: local items not contained in
										// notice_list are appended after them, and the combined
										// list replaces feedbacks. foldStates is not resized here;
										// updateReadState below rebuilds it.
										if (res.notice_list != null && res.notice_list.size() != 0){
											for (int i = 0; i < feedbacks.size(); i++){
												if (!res.notice_list.contains(feedbacks.get(i))){
													res.notice_list.add(feedbacks.get(i));
												}
											}
											feedbacks = res.notice_list;
											adapter.notifyDataSetChanged();
											dirty = true;
										}
									}
									updateReadState();
									mLoadingDialog.dismiss();
								}
							}
						});
			}else{
				updateReadState();
				mLoadingDialog.dismiss();
			}
		}
	}
	
	/**
	 * Rebuilds foldStates from each item's isRead before marking every item read, so items unread
	 * until now open expanded and earlier ones stay folded, and a saved list then records them as
	 * read. On an empty list the header title is hidden and foldStates is left as is.
	 */
	private void updateReadState(){
		if (feedbacks.size() == 0){
			listTitle.setVisibility(View.GONE);
		}else{
			listTitle.setVisibility(View.VISIBLE);
			foldStates.clear();
			for (int i = 0; i < feedbacks.size(); i++) {
				foldStates.add(feedbacks.get(i).isRead);
				feedbacks.get(i).isRead = true;
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	class SaveTask extends AsyncTask{
		@Override
		protected Object doInBackground(Object... params) {
			return saveFeedbacks((ArrayList[])params);
		}
		
		/**
		 * Writes nothing for a null or empty list, so in that case the shared file also stays.
		 * Otherwise the list is written as JSON under listKey, and for a per-user key the shared
		 * "feedback_list" file is deleted, completing the move begun in loadFeedbacks.
		 */
		protected Void saveFeedbacks(ArrayList<Feedback>...params){
			ArrayList<Feedback> list = params[0];
			if (list == null || list.size() == 0){
				return null;
			}
			Gson json = new Gson();
			String strJson = json.toJson(list);
			FileUtil.writeFile(getApplicationContext(), listKey, strJson);
			if (!listKey.equals("feedback_list")){
				new File(getFilesDir(), "feedback_list").delete();
			}
			return null;
		}

	}
}
