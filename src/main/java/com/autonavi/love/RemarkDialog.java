/*
 * Full-screen editor for the remark of one Feed, passed under "bundle_key_feet", with a text field
 * and a list of earlier remarks. Every way out (back, save, picking an entry, clearing) only sets
 * the remark field and dismisses. onDismiss then compares that field with the feed's stored
 * remark. When they differ it updates the feed's name, sends a remove or edit request, and saves
 * the feed locally. A successful response refreshes the matching entry in FootListFragment's
 * shared static adapter on the UI thread.
 */
package com.autonavi.love;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.autonavi.love.data.Feed;
import com.autonavi.love.db.StayDao;
import com.autonavi.love.f.RemarkHistory;
import com.autonavi.love.f.RemarkHistory.HistoryItem;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.KeyboardUtil;
import com.autonavi.server.aos.request.StayEditCategoryRequest;
import com.autonavi.server.aos.request.StayRemoveRemarkRequest;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;

public class RemarkDialog extends DialogFragment implements View.OnClickListener {
	private RemarkHistory remarkStore;
	private BaseActivity activity;
	/**
	 * Starts as the feed's current remark. onDismiss treats any other value as an edit and "" as a
	 * removal, so paths that should change nothing must leave it untouched.
	 */
	private String remark = "";
	private Feed feed;
	private ListView listView;
	private RemarkAdapter adapter;
	private ArrayList<RemarkHistory.HistoryItem> remarks;
	private EditText remarkInput;
	private Button saveButton;
	private MainActivity mainActivity;

	@Override
	public void onAttach(Activity activity1) {
		super.onAttach(activity1);
		activity = (BaseActivity) activity1;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		feed = args.getParcelable("bundle_key_feet");
		remark = feed.getRemark();
		// Taken from the application's static activity reference rather than the host, and it must
		// be a MainActivity. Its currentUid decides whether the feed is saved to the local
		// database.
		mainActivity = (MainActivity) MyApplication.fragmentActivity;

		Dialog dialog = new Dialog(activity, R.style.FullScreenDialog);
		dialog.setContentView(R.layout.remark_pager);
		TextView tv = ((TextView) dialog.findViewById(R.id.txt_title));
		tv.setText(getString(R.string.remark));
		Button back = (Button) dialog.findViewById(R.id.btn_left);
		back.setOnClickListener(this);
		dialog.findViewById(R.id.btn_right).setVisibility(View.GONE);
		saveButton = (Button) dialog.findViewById(R.id.btn_save);
		saveButton.setOnClickListener(this);
		remarkInput = (EditText) dialog.findViewById(R.id.remark);
		remarkInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Save is enabled once the text is non-empty and differs from the stored remark,
				// and disabled whenever the field is empty; the cursor is kept at the end of the
				// text.
				if (s.length() > 0) {
					if (!s.toString()
							.equals(RemarkDialog.this.remark)) {
						RemarkDialog.this.saveButton
								.setEnabled(true);
					}
					remarkInput.setSelection(s.length());
				} else {
					RemarkDialog.this.saveButton.setEnabled(false);
				}
			}
		});
		// Set after the watcher is attached, so a non-empty remark puts the cursor at its end
		// while Save stays disabled, because the text equals the stored remark.
		remarkInput.setText(remark);

		listView = (ListView) dialog.findViewById(R.id.list_view);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				// A picked entry is used as it is, without trimming, and replaces whatever was
				// typed.
				KeyboardUtil.hideKeyboard(activity, remarkInput);
				HistoryItem item = (HistoryItem) adapter.getItem(index);
				remark = item.keyword;
				dismiss();
			}
		});

		remarkStore = new RemarkHistory(activity);
		// Each stored string is one HistoryItem in JSON, decoded with Gson in stored order. When
		// there is no history, the defaults are added and also saved, so later openings load them
		// from the store.
		String[] historys = remarkStore.loadHistory(null);
		if (historys != null && historys.length > 0) {
			remarks = new ArrayList<RemarkHistory.HistoryItem>(historys.length);
			for (int i = 0; i < historys.length; i++) {
				HistoryItem item = new Gson().fromJson(historys[i],
						new TypeToken<HistoryItem>() {
						}.getType());
				remarks.add(item);
			}
		} else {
			addDefaultRemarks();
		}

		adapter = new RemarkAdapter();
		listView.setAdapter(adapter);

		View btn_cancel = dialog.findViewById(R.id.btn_cancel);
		// Clearing is offered only when there is a remark to remove; with an empty remark the
		// button is disabled and gets no listener.
		if (TextUtils.isEmpty(remark)) {
			btn_cancel.setEnabled(false);
		} else {
			btn_cancel.setOnClickListener(this);
		}
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Leaves remark unchanged, so onDismiss sends nothing; closing with the back key does the
		// same.
		case R.id.btn_left:
			KeyboardUtil.hideKeyboard(activity, remarkInput);
			dismiss();
			break;
		case R.id.btn_save:
			// The input is trimmed before it is taken: "  home " becomes "home". Whitespace-only
			// text does nothing, and the dialog stays open.
			if (remarkInput.getText().toString().trim().length() > 0) {
				remark = remarkInput.getText().toString().trim();
				KeyboardUtil.hideKeyboard(activity, remarkInput);
				dismiss();
			}
			break;
		case R.id.btn_cancel:
			// "" signals removal: onDismiss resets the name to the POI name and sends the remove
			// request.
			remark = "";
			dismiss();
			break;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Runs on every dismissal; a remark equal to the stored one means nothing changed, and all
		// work is skipped.
		if (!feed.getRemark().equals(remark)) {
			if (remark.equals("")) {
				// Without a remark, the feed's name falls back to its POI's name.
				feed.name = feed.poi.name;
				final StayRemoveRemarkRequest request = new StayRemoveRemarkRequest(
						activity, feed.stay_id, MainActivity.ixnoriaUid);
				HttpHelper.get(activity,
						request.buildUrl(),
						new TypeToken<AosResponsor>() {
						},
						new FutureCallback<AosResponsor>() {
							@Override
							public void onCompleted(Exception e,
									AosResponsor result) {
								onResponse(e, result);
							}

							public void onResponse(Exception e,
									AosResponsor result) {
								if (result != null && result.result) {
									refreshFeed();
								}
							}
						});
			} else {
				feed.name = remark;
				// Every accepted non-empty remark, whether typed or picked, is recorded in history
				// before the edit request goes out.
				remarkStore.saveHistory(new HistoryItem(remark), null);
				final StayEditCategoryRequest request = new StayEditCategoryRequest(
						activity.getApplicationContext(), feed.stay_id, -1,
						remark, MainActivity.ixnoriaUid);
				HttpHelper.get(activity,
						request.buildUrl(),
						new TypeToken<AosResponsor>() {
						},
						new FutureCallback<AosResponsor>() {
							@Override
							public void onCompleted(Exception e,
									AosResponsor result) {
								onResponse(e, result);
							}

							public void onResponse(Exception e,
									AosResponsor result) {
								if (result != null && result.result) {
									refreshFeed();
								}
							}
						});
			}
			// The local save happens right after the request is sent, without waiting for its
			// result, and is skipped when no user id is set. The database is opened and closed
			// around this one save.
			if (mainActivity.currentUid != null) {
				StayDao.getInstance().openDatabase();
				StayDao.getInstance().saveFeed(feed,
						mainActivity.currentUid);
				StayDao.getInstance().closeDatabase();
			}
		}
	}

	private void addDefaultRemarks() {
		// May run before remarks exists, so it creates the list. The first item is appended and
		// each later one is inserted at index 0, so items A, B, C, D are shown as D, C, B, A,
		// while the store receives them in the order A, B, C, D.
		if (remarks == null) {
			remarks = new ArrayList<RemarkHistory.HistoryItem>();
		}

		HistoryItem item = new HistoryItem("爽爽的地方");
		remarks.add(item);
		remarkStore.saveHistory(item, null);

		item = new HistoryItem("学校");
		remarks.add(0, item);
		remarkStore.saveHistory(item, null);

		item = new HistoryItem("公司");
		remarks.add(0, item);
		remarkStore.saveHistory(item, null);

		item = new HistoryItem("家");
		remarks.add(0, item);
		remarkStore.saveHistory(item, null);
	}

	class RemarkAdapter extends BaseAdapter {
		/**
		 * Reads activity, so the adapter must be created after onAttach.
		 */
		private LayoutInflater inflater = activity.getLayoutInflater();

		public RemarkAdapter() {
		}

		@Override
		public int getCount() {
			return remarks.size();
		}

		@Override
		public Object getItem(int position) {
			return remarks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Rows are recycled: a row is inflated and its TextView cached in a ViewHolder tag
			// only when convertView is null; otherwise the cached holder is reused.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.remark_history_item,
						parent, false);
				viewHolder = new ViewHolder();
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.title);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			HistoryItem loc = (HistoryItem) getItem(position);
			viewHolder.title.setText(loc.keyword);
			return convertView;
		}
	}

	static class ViewHolder {
		public TextView title;
	}

	public void refreshFeed() {
		// The adapter's list and notifyDataSetChanged must be handled on the UI thread, so this
		// work is posted there from the network callback.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ArrayList<Feed> list = FootListFragment.adapter.feeds;
				for (int i = 0; i < list.size(); i++){
					// Every entry equal to this feed, as Feed.equals decides, is replaced with
					// this instance, so the list shows the updated name.
					if(list.get(i).equals(feed))
						FootListFragment.adapter.feeds.set(i,feed);
				}
				FootListFragment.adapter.notifyDataSetChanged();
			}
		});
	}
}
