/*
 * A full-screen dialog edits the remark on a feed passed in the arguments, using a text box and a
 * history list. The history comes from stored JSON strings, or from four default entries that are
 * also saved. Save, cancel and history taps only set the remark field and dismiss the dialog.
 * onDismiss then compares the field with the feed's remark and acts only on a change: an empty
 * value sends a remove request, and any other value is saved to history and sent as an edit.
 * Either way the feed is stored through StayDao. A successful server reply pushes the feed to the
 * host, which is cast to BbsDynamicActivity.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.autonavi.love.db.StayDao;
import com.autonavi.love.data.Feed;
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

public class RemarkDialog2 extends DialogFragment implements View.OnClickListener {
	/**
	 * Set in onAttach; used as the context, and cast to BbsDynamicActivity when refreshing.
	 */
	private BaseActivity activity;
	private Feed feed;
	private EditText remarkEditText;
	private Button saveButton;
	/**
	 * The pending result that onDismiss compares with the feed: an empty string means remove the
	 * remark, and any other value becomes the new remark.
	 */
	private String remark = "";
	private ListView historyList;
	private RemarkHistoryAdapter historyAdapter;
	private RemarkHistory remarkStore;
	private ArrayList<HistoryItem> history;
	private MainActivity mainActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (BaseActivity) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The feed must be in the arguments under this key; otherwise the next line throws.
		feed = getArguments().getParcelable("bundle_key_feet");
		remark = feed.getRemark();
		// Taken from a static application field; onDismiss reads its currentUid.
		mainActivity = (MainActivity)MyApplication.fragmentActivity;
		
		Dialog dialog = new Dialog(activity, R.style.FullScreenDialog);
		dialog.setContentView(R.layout.remark_pager);
		
		((TextView)dialog.findViewById(R.id.txt_title)).setText(getString(R.string.remark));
		((Button)dialog.findViewById(R.id.btn_left)).setOnClickListener(this);
		dialog.findViewById(R.id.btn_right).setVisibility(View.GONE);
		saveButton = (Button) dialog.findViewById(R.id.btn_save);
		saveButton.setOnClickListener(this);
		remarkEditText = (EditText) dialog.findViewById(R.id.remark);
		remarkEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence chars, int start, int before, int after) {
			}

			@Override
			public void onTextChanged(CharSequence chars, int start, int before, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Empty text disables save. Text that differs from the remark enables it. Text
				// equal to the remark leaves save as it was. The setText below also passes through
				// here.
				if(editable.length() > 0) {
					if (!editable.toString().equals(remark)) {
						saveButton.setEnabled(true);						
					}
					// Keeps the cursor at the end, including after the initial setText.
					remarkEditText.setSelection(editable.length());				
				} else {
					saveButton.setEnabled(false);
				}
			}
		});
		remarkEditText.setText(remark);
		historyList = (ListView) dialog.findViewById(R.id.list_view);
		historyList.setItemsCanFocus(false);
		historyList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking a history entry takes its keyword as the remark; onDismiss does the
				// saving.
				KeyboardUtil.hideKeyboard(activity, remarkEditText);
				HistoryItem item = (HistoryItem) historyAdapter.getItem(position);
				remark = item.keyword;
				dismiss();
			}
		});
		
		remarkStore = new RemarkHistory(activity);
		// Each stored string is Gson JSON for one HistoryItem; a null or empty result seeds the
		// defaults instead.
		String[] remarks = remarkStore.loadHistory(null);
		if (remarks != null && remarks.length > 0) {
			history = new ArrayList<HistoryItem>(remarks.length);
			for (int i = 0; i < remarks.length; i++) {
				HistoryItem item = new Gson().fromJson(remarks[i], new TypeToken<HistoryItem>() {}.getType());
				history.add(item);
			}
		} else {
			addDefaultRemarks();
		}
		historyAdapter = new RemarkHistoryAdapter();
		historyList.setAdapter(historyAdapter);
		
		View btnCancel = dialog.findViewById(R.id.btn_cancel);
		// Removing a remark makes sense only when one exists, so cancel gets no listener
		// otherwise.
		if(TextUtils.isEmpty(remark)) {
			btnCancel.setEnabled(false);
		} else {
			btnCancel.setOnClickListener(this);
		}
		
		return dialog;
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Back leaves the remark unchanged, so unsaved typing is discarded and onDismiss does
		// nothing.
		case R.id.btn_left:
			KeyboardUtil.hideKeyboard(activity, remarkEditText);
			dismiss();
			break;

		case R.id.btn_save:
			// Whitespace-only input is ignored and the dialog stays open; "  gym " is saved as
			// "gym".
			if (remarkEditText.getText().toString().trim().length() > 0) {
				remark = remarkEditText.getText().toString().trim();
				KeyboardUtil.hideKeyboard(activity, remarkEditText);
				dismiss();
			}
			break;
		case R.id.btn_cancel:
			remark = "";
			dismiss();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Nothing is sent or stored when the value is unchanged.
		if(!feed.getRemark().equals(remark)) {
			if(remark.equals("")) {
				// With no remark, the shown name falls back to the POI name.
				feed.name = feed.poi.name;
				StayRemoveRemarkRequest removeRequestDto = new StayRemoveRemarkRequest(activity, feed.stay_id, MainActivity.ixnoriaUid);
				HttpHelper.get(activity, removeRequestDto.buildUrl(), new TypeToken<AosResponsor>() {
				}, new FutureCallback() {
					@Override
					public void onCompleted(Exception e, Object result) {
						handleResponse(e, (AosResponsor) result);
					}

					public void handleResponse(Exception e, AosResponsor result) {
						// Only a non-null, successful reply refreshes the host; a failure does
						// nothing further.
						if(result!=null && result.result) {
							refreshDynamicFeed();
						}
					}
				});
			} else {
				feed.name = remark;
				// The new remark goes into history before the request is sent, whatever its
				// outcome.
				remarkStore.saveHistory(new HistoryItem(remark), null);
				StayEditCategoryRequest editRequestDto = new StayEditCategoryRequest(activity.getApplicationContext(), feed.stay_id, -1, remark, MainActivity.ixnoriaUid);
				HttpHelper.get(activity, editRequestDto.buildUrl(), new TypeToken<AosResponsor>() {
				}, new FutureCallback() {
					@Override
					public void onCompleted(Exception e, Object result) {
						handleResponse(e, (AosResponsor) result);
					}

					public void handleResponse(Exception e, AosResponsor result) {
						if(result!=null && result.result) {
							refreshDynamicFeed();
						}
					}
				});
			}
			// The local copy is written right away, without waiting for the server; the database
			// is opened and closed around the single save.
			StayDao.getInstance().openDatabase();
			StayDao.getInstance().saveFeed(feed, mainActivity.currentUid);
			StayDao.getInstance().closeDatabase();
		}
	}
	
	/**
	 * The first item is appended and each later one is inserted at index 0, so the list ends in
	 * reverse order of addition. Each item is also stored, so the next dialog loads them from the
	 * store.
	 */
	private void addDefaultRemarks() {
		if (history == null) {
			history = new ArrayList<HistoryItem>();
		}
		HistoryItem item = new HistoryItem("爽爽的地方");
		history.add(item);
		remarkStore.saveHistory(item, null);
		item = new HistoryItem("学校");
		history.add(0, item);
		remarkStore.saveHistory(item, null);
		item = new HistoryItem("公司");
		history.add(0, item);
		remarkStore.saveHistory(item, null);
		item = new HistoryItem("家");
		history.add(0, item);
		remarkStore.saveHistory(item, null);
	}
	
	public void refreshDynamicFeed() {
		// The network callback may arrive off the UI thread, so the view update is posted to it.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				((BbsDynamicActivity)activity).stayInfo = feed;
				((BbsDynamicActivity)activity).updateViews();
				dismiss();
			}
		});
	}
	
	/**
	 * Reads the dialog's history list directly; onCreateDialog fills it before creating this
	 * adapter, so it is never null here.
	 */
	class RemarkHistoryAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public RemarkHistoryAdapter() {
			this.inflater = activity.getLayoutInflater();
		}

		@Override
		public int getCount() {
			return history.size();
		}

		@Override
		public Object getItem(int position) {
			return history.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HistoryItemHolder holder;

			if (convertView == null) {
				// The holder caches the title view so recycled rows only get their text reset.
				convertView = inflater.inflate(R.layout.remark_history_item, parent, false);
				holder = new HistoryItemHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(holder);
			} else {
				holder = (HistoryItemHolder) convertView.getTag();
			}

			HistoryItem item = (HistoryItem) getItem(position);
			holder.titleView.setText(item.keyword);

			return convertView;
		}
	}

	static class HistoryItemHolder {
		public TextView titleView;
	}
}
