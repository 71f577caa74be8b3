/*
 * Lets the user pick a different place for a stay taken from a Dynamic passed in the arguments,
 * then writes the choice into the locally cached Feed and pushes the new name to the screen that
 * opened the dialog. onCreateDialog reads the stay id from the Dynamic, loads the cached Feed or
 * starts an empty one, and wires the views. onActivityCreated then builds the adapter and asks the
 * stay service for candidate places. Every server reply arrives in onCallback, which either fills
 * the list or, after a pick, rewrites the Feed and refreshes the caller chosen by fromType. Typing
 * narrows the list by name, and when nothing matches, the typed text can be sent as a new name for
 * the stay.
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
import android.widget.Toast;

import com.ixnoria.sdk.model.Place;
import com.ixnoria.sdk.model.Stay2;
import com.ixnoria.sdk.stay.StayManager;
import com.autonavi.love.data.Dynamic;
import com.autonavi.love.data.Feed;
import com.autonavi.love.data.Poi;
import com.autonavi.love.data.Stay;
import com.autonavi.love.db.StayDao;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.KeyboardUtil;
import com.autonavi.server.aos.request.StayAddNameRequest;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class DynamicPoiCorrectDialog extends DialogFragment implements View.OnClickListener, com.ixnoria.sdk.listeners.CallbackListener{
	
	private BaseActivity baseActivity;
	
	private ListView listView;
	private TextView addRemarkView;
	private EditText filterEdit;
	private PoiListAdapter adapter;
	/**
	 * Full candidate list from the server; the filter always searches this list, while
	 * adapter.items holds only the subset on screen.
	 */
	private ArrayList<Place> candidates = new ArrayList<Place>();
	private ImageButton clearButton;
	private Feed feed;//修改的动态
	
	public int modifyPosition;//修改动态的位置,用来设置poi名称
	/**
	 * Picks which screen onCallback refreshes after a correction: "2", "0" and "4" each select
	 * one, and any other value refreshes none of them.
	 */
	public String fromType = "";
	public CardRouteDynamicActivity cardRouteActivity;

	public long stayId;
	StayManager stayService;
	private MainActivity mainActivity;
	
	//动态传过来的数据
	public Dynamic dynamic;
	 
	/**
	 * Set just before the candidate query so that onResume, which runs after onActivityCreated,
	 * shows the loading dialog once; onCallback clears it, so a reply that lands before onResume
	 * means the dialog is never shown.
	 */
	private boolean loading = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host must be a BaseActivity, otherwise this cast throws; it supplies the loading
		// dialog and the UI thread used later.
		baseActivity = (BaseActivity) activity;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		MobclickAgent.onEvent(mainActivity, "100029");
		
		mainActivity = (MainActivity) MyApplication.fragmentActivity;
		
        Dialog dialog = new Dialog(baseActivity, R.style.FullScreenDialog );
		dialog.setContentView(R.layout.poi_list);
		
        // Arguments are required: without them, or without a Dynamic carrying a stay, the lines
        // below throw NullPointerException.
        Bundle bundle = getArguments();
        modifyPosition = bundle.getInt("TAG_MODIFY_POSITION");
        fromType = bundle.getString("from_type");
        dynamic = (Dynamic)bundle.getParcelable("bundle_key_dynamic");
        stayId = dynamic.stay.stay_id;

		StayDao.getInstance().openDatabase();
		// The cache key is the stay id as text (42 becomes "42"); the Feed stays in memory and is
		// edited later in onCallback.
		feed = StayDao.getInstance().loadFeed(stayId + "");
		StayDao.getInstance().closeDatabase();
		
		//如果没有缓存
		if(feed == null){
			// A fresh Feed lets onCallback fill in fields without first checking for a missing
			// cache entry.
			feed = new Feed();
		}
		
		dialog.findViewById(R.id.btn_left).setOnClickListener(this);
		
		TextView title = (TextView)dialog.findViewById(R.id.txt_title);
		title.setText("修正位置");
		
		filterEdit = (EditText)dialog.findViewById(R.id.edit_filter);
		filterEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(adapter!=null){
					// Each keystroke reruns the filter over the full candidate list; before
					// onActivityCreated the adapter is null, so changes are ignored.
					adapter.getFilter().filter(s);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(s.length()>0){
					clearButton.setVisibility(View.VISIBLE);
				}else{
					clearButton.setVisibility(View.GONE);
				}
			}
		});
		
		clearButton = (ImageButton)dialog.findViewById(R.id.btn_clear);
		clearButton.setOnClickListener(this);
		
		listView = (ListView)dialog.findViewById(R.id.list_view); 
		// The position indexes adapter.items, the filtered list, so the pick matches the row the
		// user sees.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Place place = (Place)adapter.getItem(position);
				baseActivity.mLoadingDialog.show();
				// The (int) cast keeps only the low 32 bits of the long from getId(). The answer
				// arrives in onCallback() with CORRECT_USERSTAY_WITH_POI_CALLBACK.
				stayService.correctStay(Long.valueOf(stayId), Integer.valueOf((int)place.getId()), DynamicPoiCorrectDialog.this);
			}
		});
		addRemarkView = (TextView)dialog.findViewById(R.id.add_remark);
		addRemarkView.setOnClickListener(this);
		return dialog;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter starts on the same, still empty, candidates list; onCallback swaps in the
		// server list later.
		adapter = new PoiListAdapter(baseActivity, candidates);
		listView.setAdapter(adapter);
		
		// getExistingInstance assumes the engine was created before this dialog opens.
		stayService = com.ixnoria.sdk.core.EngineFacade.getExistingInstance().getEngineState();
		// Asks for candidates; the reply arrives in onCallback() with USERSTAY_CANDIDATES_CALLBACK.
		loading = true;
		stayService.queryCandidates(Long.valueOf(stayId), true, DynamicPoiCorrectDialog.this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(loading){
			baseActivity.mLoadingDialog.show();
			loading = false;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			KeyboardUtil.hideKeyboard(mainActivity, filterEdit);
			dismiss();
			break;
		case R.id.btn_clear:
			filterEdit.setText("");
			break;
		case R.id.add_remark:
			// The remark is the raw filter text, the same text shown in the add-remark row.
			String remark = filterEdit.getText().toString();
			

			StayAddNameRequest request = new StayAddNameRequest(baseActivity, stayId, remark, MainActivity.ixnoriaUid);
			TypeToken<AosResponsor> tToken = new TypeToken<AosResponsor>(){
			};
			// The request runs asynchronously and the dialog closes without waiting, so the local
			// Feed is not changed on this path.
			HttpHelper.get(baseActivity, request.buildUrl(), tToken, new com.koushikdutta.async.future.FutureCallback(){
				@Override
				public void onCompleted(Exception e, Object result) {
					handleResponse(e, (AosResponsor) result);
				}
				// the response is not used
				public void handleResponse(Exception e, AosResponsor responsor) {
				}
			});
			KeyboardUtil.hideKeyboard(baseActivity, filterEdit);
			dismiss();
			break;

		default:
			break;
		}
	}

	@Override
	public void onCallback(com.ixnoria.sdk.model.ServerCallbackType type, Object data) {
		// Every reply, whatever its type, clears the loading flag and hides the loading dialog
		// before it is handled.
		this.loading = false;
		baseActivity.mLoadingDialog.dismiss();
		if (type == com.ixnoria.sdk.model.ServerCallbackType.USERSTAY_CANDIDATES_CALLBACK)
		{
			// Replacing the field makes later filtering search the new list; the adapter picks it
			// up only when the posted runnable runs on the UI thread.
			candidates = (ArrayList<Place>) data;
			baseActivity.runOnUiThread(new Runnable() {
				public void run() {
					adapter.items = candidates;
					adapter.notifyDataSetChanged();
				}
			});
		}else if (type == com.ixnoria.sdk.model.ServerCallbackType.CORRECT_USERSTAY_WITH_POI_CALLBACK){
			Stay2 stay = (Stay2)data;
			Place place = stay.getSelectedPlace();
			// The feed name follows the place only while the user has no remark, so a name the
			// user typed is kept.
			if(feed!=null && TextUtils.isEmpty(feed.getRemark())){
				feed.name = place.getName();
			}
			if(feed.poi == null){
				feed.poi = new Poi();
			}
			feed.poi.name = place.getName();
			// Coordinates arrive as degrees times one million; a latE6 of 39915000 becomes 39.915.
			feed.lat = place.getLatE6()/Math.pow(10, 6);
			feed.lng = place.getLngE6()/Math.pow(10, 6);
			feed.poi.address = place.getAddress();
			feed.poi.place_id = place.getId();
			feed.biaoji = "";
			feed.stay_id = stay.getId();
			baseActivity.runOnUiThread(new Runnable() {
				public void run() {
					StayDao.getInstance().openDatabase();
					// Deleting before saving replaces the cached row for this stay, keyed by the
					// id returned with the corrected stay.
					StayDao.getInstance().deleteFeed(feed.stay_id);
					StayDao.getInstance().saveFeed(feed, mainActivity.currentUid);
					StayDao.getInstance().closeDatabase();
					//刷新
					if(fromType != null && "2".equals(fromType)){//"我"
						MyDynamicFragment myDynamicFragment = 
							(MyDynamicFragment) baseActivity.getSupportFragmentManager().findFragmentByTag("MyDynamicFragment");
						if(myDynamicFragment != null){
							myDynamicFragment.setPoiName(feed.poi.name, modifyPosition);
						}
					}else if(fromType != null && "0".equals(fromType)){
						DynamicFeedFragment dynamicFeedFragment = 
								(DynamicFeedFragment) baseActivity.getSupportFragmentManager().findFragmentByTag("NewDynamicFragment");
						if(dynamicFeedFragment != null){
							dynamicFeedFragment.updatePoiName(feed.poi.name, modifyPosition);
						}
					}else if(fromType != null && "4".equals(fromType)){//动态详情页面
						// For this caller the host itself is cast to CardRouteDynamicActivity; the
						// place fields of its Dynamic at modifyPosition are copied from the feed,
						// is_favorite is reset and the list is redrawn.
						cardRouteActivity = (CardRouteDynamicActivity)baseActivity;
						Stay stay = cardRouteActivity.dynamics.get(modifyPosition).stay;
						stay.poi.name = feed.poi.name;
						stay.poi.lat = feed.lat;
						stay.poi.lng = feed.lng;
						stay.poi.address = feed.poi.address;
						stay.poi.place_id = feed.poi.place_id;
						stay.stay_id = feed.stay_id;
						stay.is_favorite = false;
						cardRouteActivity.dynamics.get(modifyPosition).stay = stay;
						cardRouteActivity.adapter.notifyDataSetChanged();
					}
					
					// Whatever the caller, a detail fragment with this tag on the main activity is
					// popped off the back stack.
					FeedDetailFragment fragment = (FeedDetailFragment) mainActivity.getSupportFragmentManager().findFragmentByTag("FootOneDetailDialogFragment");
					if(fragment != null){
						mainActivity.getSupportFragmentManager().popBackStack();
					}
					KeyboardUtil.hideKeyboard(baseActivity, filterEdit);
					dismiss();
				}
			});
		}else{
			// Any other reply type is treated as a failure and shown as a toast.
			baseActivity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(baseActivity.getApplicationContext(), "操作失败，请稍候重试", Toast.LENGTH_LONG).show();
				}
			});
		}
		
	}

	/**
	 * Shows candidate rows; its filter builds a new list from the dialog's candidates and decides
	 * whether the add-remark row appears.
	 */
	private final class PoiListAdapter extends BaseAdapter implements Filterable {

		private LayoutInflater inflater;
		ArrayList<Place> items;
		PoiListAdapter(Context context, ArrayList<Place> items) {
			this.inflater = LayoutInflater.from(context);
			this.items = items;
		}
		@Override
		public int getCount() {
			// items becomes null when the filter ran with a null constraint, which shows an empty
			// list.
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new row caches its child views in a ViewHolder tag, and a
			// reused row reads them back.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.poi_list_item, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.address = (TextView) convertView.findViewById(R.id.address);
				holder.personNum = (TextView) convertView.findViewById(R.id.poi_person_num);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Place place = (Place)getItem(position);
			if (place.getName() != null) {
				holder.name.setText(place.getName());
			}
			if (place.getAddress() != null) {
				holder.address.setText(place.getAddress());
			}
			holder.personNum.setText(place.getUserCount()+"");

			return convertView;
		}

		@Override
		public Filter getFilter() {
			Filter filter = new Filter() {

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					ArrayList<Place> newItems = new ArrayList<Place>();
					// Matching is a case-sensitive substring test on the name; empty text matches
					// every name, so clearing the box restores the full list.
					if(constraint!=null){
						if(candidates!=null && candidates.size()>0){
							for(Place place : candidates){
								if (place.getName().contains(constraint)) {
									newItems.add(place);
								}
							}
						}
						results.values = newItems;
					}
					return results;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					items = (ArrayList<Place>) results.values;
					notifyDataSetChanged();
					// The add-remark row appears only when nothing matches and text was typed;
					// typing "abc" with no candidate name containing it shows the row with "abc".
					if((items==null || items.size()==0) && !TextUtils.isEmpty(constraint)){
						addRemarkView.setVisibility(View.VISIBLE);
						addRemarkView.setText("添加“"+constraint+"”到我的位置");
					}else{
						addRemarkView.setVisibility(View.GONE);
					}
				}
			};
			return filter;
		}
	}

	/**
	 * Holds a row's child views so getView does not search for them again on recycled rows.
	 */
	static final class ViewHolder {
		ImageView icon;
		TextView name;
		TextView address;
		TextView personNum;
		
	}
}
