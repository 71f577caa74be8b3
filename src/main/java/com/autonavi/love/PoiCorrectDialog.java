/*
 * Reads the feed and its INDEX from the arguments, then builds the views in onCreateDialog.
 * onActivityCreated creates the adapter over candidates, fetches the StayManager and requests
 * candidates. The loading flag lets onResume show the loading dialog only if no answer has come
 * yet. Typed text drives the adapter's filter, which searches candidates and shows the add-remark
 * row when nothing matches. A chosen row sends a correction, and its answer rewrites the feed's
 * name, POI and coordinates, then replaces the matching entry in FootListFragment's shared adapter
 * before dismissing.
 */
package com.autonavi.love;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnoria.sdk.model.Place;
import com.ixnoria.sdk.model.Stay2;
import com.ixnoria.sdk.stay.StayManager;
import com.autonavi.love.data.Feed;
import com.autonavi.love.util.KeyboardUtil;

import java.util.ArrayList;

/**
 * Full-screen dialog that lists the candidate places for the feed's stay, filters them by name
 * while typing, and writes the chosen place back into the feed. Both requests answer through
 * onCallback().
 */
public class PoiCorrectDialog extends DialogFragment implements View.OnClickListener, com.ixnoria.sdk.listeners.CallbackListener {
	/**
	 * Cast from the host in onAttach; its mLoadingDialog is shown and dismissed around each
	 * request.
	 */
	private FootListActivity activity;
	/**
	 * Argument key under which the Feed is passed as a Parcelable.
	 */
	public static String feedArgKey = "user_feed";
	public int index;
	private TextView addRemarkView;
	/**
	 * Full candidate list from the last candidates callback; the filter always searches this list,
	 * while adapter.items holds what is shown.
	 */
	private ArrayList<Place> candidates = new ArrayList<Place>();
	private PoiAdapter adapter;
	private ListView listView;
	private Feed feed;
	private EditText filterEdit;
	private ImageButton clearButton;
	private boolean loading = false;
	/**
	 * Assigned in onActivityCreated; row taps call correctStay on it, so no row can be tapped
	 * before it is set.
	 */
	StayManager stayQuery;

	@Override
    public void onAttach(Activity activity){
    	super.onAttach(activity);
    	this.activity = (FootListActivity) activity;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		feed = args.getParcelable(feedArgKey);
		index = args.getInt("INDEX");
		final Dialog dialog = new Dialog(activity, R.style.FullScreenDialog);
		dialog.setContentView(R.layout.poi_list);
		dialog.findViewById(R.id.btn_left).setOnClickListener(this);
		((TextView) dialog.findViewById(R.id.txt_title)).setText("修正位置");
		filterEdit = (EditText) dialog.findViewById(R.id.edit_filter);
		filterEdit.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.GONE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The watcher is attached before onActivityCreated creates the adapter, so early
				// text changes are ignored.
				if (adapter != null) {
					adapter.getFilter().filter(s);
				}
			}
		});
		clearButton = (ImageButton) dialog.findViewById(R.id.btn_clear);
		clearButton.setOnClickListener(this);

		listView = (ListView) dialog.findViewById(R.id.list_view);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the adapter's current (possibly filtered) items, so the
				// place matches the visible row.
				Place place = (Place) adapter.getItem(position);
				// onCallback() dismisses this when the next callback arrives.
				activity.mLoadingDialog.show();
				// The stay id is parsed from the feed and the place id narrowed to int; the answer
				// arrives in onCallback as CORRECT_USERSTAY_WITH_POI_CALLBACK.
				stayQuery.correctStay(Long.valueOf(feed.stay_id),
						Integer.valueOf((int) place.getId()), PoiCorrectDialog.this);
			}
		});
		addRemarkView = (TextView) dialog.findViewById(R.id.add_remark);
		addRemarkView.setOnClickListener(this);

		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new PoiAdapter(activity, candidates);
		listView.setAdapter(adapter);
		stayQuery=com.ixnoria.sdk.core.EngineFacade.getExistingInstance().getEngineState();
		// This flag makes onResume show the loading dialog once. onCallback() clears it, so if the answer
		// arrives first, the dialog is never shown.
		loading = true;
		stayQuery.queryCandidates(Long.valueOf(feed.stay_id),true, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (loading) {
			activity.mLoadingDialog.show();
			loading = false;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_left:
			KeyboardUtil.hideKeyboard(activity, filterEdit);
			dismiss();
			break;
		// Setting empty text fires the watcher, which hides this button and filters with "", which
		// every name contains, so all candidates show again.
		case R.id.btn_clear:
			filterEdit.setText("");
			break;

		default:
			break;

		}

	}

	@Override
	public void onCallback(com.ixnoria.sdk.model.ServerCallbackType type, Object response) {
		// Every callback, of either type, clears the flag and dismisses the loading dialog.
		loading = false;
		activity.mLoadingDialog.dismiss();
		if (type == com.ixnoria.sdk.model.ServerCallbackType.USERSTAY_CANDIDATES_CALLBACK) {
			// The new list replaces the shown items on the UI thread; filter text already typed is
			// not reapplied until the next edit.
			candidates = (ArrayList<Place>) response;
			activity.runOnUiThread(new Runnable() {

				public void run() {
					adapter.items = candidates;
					adapter.notifyDataSetChanged();
				}
			});
		} else if (type == com.ixnoria.sdk.model.ServerCallbackType.CORRECT_USERSTAY_WITH_POI_CALLBACK) {
			Stay2 stay = (Stay2) response;
			Place place = stay.getSelectedPlace();
			// A feed with a remark keeps its display name; only the POI fields change.
			if (TextUtils.isEmpty(feed.getRemark())) {
				feed.name = place.getName();
			}
			feed.poi.name = place.getName();
			// coordinates are integer degrees scaled by 10^6
			feed.lat = place.getLatE6() / Math.pow(10, 6);
			feed.lng = place.getLngE6() / Math.pow(10, 6);
			feed.poi.address = place.getAddress();
			feed.poi.place_id = place.getId();
			feed.biaoji = "";
			activity.runOnUiThread(new Runnable() {

				public void run() {
					// Replaces every entry that equals this feed under Feed.equals in the adapter
					// shared through FootListFragment.
					ArrayList<Feed> feeds = FootListFragment.adapter.feeds;
					for (int i = 0; i < feeds.size(); i++) {
						if (feeds.get(i).equals(feed)) {
							FootListFragment.adapter.feeds.set(i, feed);
						}

					}
					FootListFragment.adapter.notifyDataSetChanged();
				}
			});
			dismiss();
		}

	}

	/**
	 * Its items list is replaced both by the candidates callback and by filter results, and may be
	 * null after a null keyword.
	 */
	private final class PoiAdapter extends BaseAdapter implements Filterable {
		ArrayList<Place> items;
		private LayoutInflater inflater;

		PoiAdapter(Context context, ArrayList<Place> items) {
			inflater = LayoutInflater.from(context);
			this.items = items;
		}

		public int getCount() {
			// Guards against the null items that publishResults stores when performFiltering got a
			// null keyword.
			return items == null ? 0 : items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row and caches its views in a ViewHolder only when there is no recycled
			// view; recycled rows reuse the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.poi_list_item, parent,
						false);
				holder = new ViewHolder();
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.icon);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.name);
				holder.addressView = (TextView) convertView
						.findViewById(R.id.address);
				holder.personNumView = (TextView) convertView
						.findViewById(R.id.poi_person_num);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Place place = (Place) getItem(position);
			if (place.getName() != null) {
				holder.nameView.setText(place.getName());
			}
			if (place.getAddress() != null) {
				holder.addressView.setText(place.getAddress());
			}
			holder.personNumView.setText(place.getUserCount() +"");

			return convertView;
		}

		@Override
		public Filter getFilter() {
			// Android runs performFiltering on a worker thread and publishResults on the UI
			// thread, so only publishResults touches views.
			return new Filter() {

				@Override
				protected void publishResults(CharSequence keyword,
						FilterResults results) {
					PoiAdapter.this.items = (ArrayList<Place>) results.values;
					PoiAdapter.this.notifyDataSetChanged();
					// Example: typing "cafe" with no matching name shows the add-remark row with
					// that keyword; an empty keyword always hides it.
					if ((PoiAdapter.this.items == null || PoiAdapter.this.items.size() == 0)
							&& !TextUtils.isEmpty(keyword)) {
						addRemarkView.setVisibility(View.VISIBLE);
						addRemarkView.setText("添加“" + keyword + "”到我的位置");
					} else {
						addRemarkView.setVisibility(View.GONE);
					}
				}

				@Override
				protected FilterResults performFiltering(CharSequence keyword) {
					FilterResults results = new FilterResults();
					ArrayList<Place> filteredItems = new ArrayList<Place>();
					// Matching is a case-sensitive substring test: "Park" matches "Central Park"
					// but "park" does not.
					if (keyword != null) {
						if (candidates != null && candidates.size() > 0) {
							for (Place item : candidates) {
								if (item.getName().contains(keyword)) {
									filteredItems.add(item);
								}
							}
						}

						results.values = filteredItems;
					}
					return results;
				}
			};
		}

	}

	/**
	 * Holds one row's views so findViewById runs only once per inflated row.
	 */
	static final class ViewHolder {
		ImageView iconView;
		TextView nameView;
		TextView addressView;
		TextView personNumView;

	}

}
