/*
 * Shows a full-screen dialog that lists points of interest near the device's current position and
 * lets the user record a manual check-in at one of them. Creating the dialog starts AMap location
 * updates. The first fix with positive latitude and longitude requests nearby POIs over HTTP as a
 * "longitude,latitude" string, then stops the updates. The response fills a filterable adapter,
 * while the full list stays in the pois field so that each keystroke filters from the complete
 * set. Tapping a row parses its coordinates and sends it, with the device position, to the
 * engine's manual check-in, whose callback closes the dialog and reloads the feed.
 */
package com.autonavi.love;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnoria.sdk.model.PoiSource;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.autonavi.love.data.AroundPoi;
import com.autonavi.love.data.Feed;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.KeyboardUtil;
import com.autonavi.server.aos.request.StayAroundRequest;
import com.autonavi.server.aos.responsor.FindAroundResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;

/**
 * 签到页面
 */
public class CheckInFragment extends DialogFragment implements View.OnClickListener,com.ixnoria.sdk.listeners.CallbackListener,AMapLocationListener{

	private MainActivity mainActivity;
	private BaseActivity activity;
	private PoiAdapter poiAdapter;
	private ListView listView;
	private ImageButton clearButton;
	/**
	 * Full list from the last successful search; the adapter's own list is replaced by filter
	 * results, so the filter always reads this field instead.
	 */
	public ArrayList<AroundPoi> pois;
	private TextView emptyHint;
	private EditText searchEdit;
	private Feed feed = new Feed();
	/**
	 * Set in startLocating and released then nulled in onDismiss, onPause, onDestroy and after the
	 * first usable fix; the null checks make repeated releases harmless.
	 */
	public LocationManagerProxy locationManager;
	/**
	 * Device position from the last fix, sent with each check-in next to the chosen POI's own
	 * coordinates.
	 */
	public double latitude;
	public double longitude;
	public LinearLayout progressLayout;
	/**
	 * Created on the thread that builds the fragment and used to delay the success steps of a
	 * check-in.
	 */
	Handler handler = new Handler();
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a BaseActivity, whose mLoadingDialog is shown while a check-in is
		// pending.
		this.activity = (BaseActivity) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Taken from the application-wide field; it supplies ixnoriaService for addPoi and the
		// context for the POI request.
		mainActivity = (MainActivity) MyApplication.fragmentActivity;
		final Dialog dialog = new Dialog(activity, R.style.FullScreenDialog);
		dialog.setContentView(R.layout.check_in_poi_list);
		dialog.findViewById(R.id.btn_left).setOnClickListener(this);
		TextView textView = (TextView) dialog.findViewById(R.id.txt_title);
		textView.setTextColor(getResources().getColor(R.color.delet));
		textView.setText("手动添加");
		// Must be found before startLocating runs at the end of this method, because that call
		// makes it visible.
		progressLayout = (LinearLayout)dialog.findViewById(R.id.progressbar_layout);
		searchEdit = (EditText) dialog.findViewById(R.id.edit_filter);
		searchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The adapter is null until the first search succeeds, so text typed earlier is
				// not applied to the list when it arrives.
				if (poiAdapter != null) {
				    poiAdapter.getFilter().filter(s);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// clearButton is assigned further down, but this runs only on later edits, after
				// the dialog is built.
				if(s.length() > 0){
					clearButton.setVisibility(View.VISIBLE);
				}else{
					clearButton.setVisibility(View.GONE);
				}
			}
		});
		clearButton = (ImageButton)dialog.findViewById(R.id.btn_clear);
		clearButton.setOnClickListener(this);
		listView = (ListView) dialog.findViewById(R.id.list_view);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the adapter holds the filtered list, so take the item from it
				AroundPoi aroundPoi = (AroundPoi) parent.getItemAtPosition(position);
				// The location string is "lng,lat"; "116.39,39.90" gives lng 116.39 and lat 39.90.
				// With no comma, or a null string, the exception is caught, the coordinates keep
				// their previous values and the check-in still goes ahead.
				String location = aroundPoi.location;
				try {
					aroundPoi.lng = Double.valueOf(location.substring(0,
							location.indexOf(",")));
					aroundPoi.lat = Double
							.valueOf(location.substring(location.indexOf(",") + 1,
									location.length()));
			
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				// The loading dialog stays up until onCallback dismisses it.
				activity.mLoadingDialog.show();
				addPoi(aroundPoi);
			}
		});
		startLocating();
		return dialog;
	}
	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {
		System.out.println("kkkkk");
	}
	@Override
	public void onProviderEnabled(String s) {
		System.out.println("kkkkk");
	}
	@Override
	public void onProviderDisabled(String s) {
		System.out.println("kkkkk");
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager.destory();
		}
		locationManager = null;
		super.onDismiss(dialog);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			KeyboardUtil.hideKeyboard(mainActivity, searchEdit);
			this.dismiss();
			break;
		case R.id.btn_clear:
			// Setting empty text refilters with an empty constraint, which matches every POI with
			// a non-null name, and afterTextChanged hides this button.
			searchEdit.setText("");
			break;
		case R.id.add_remark: 
			final String text = searchEdit.getText().toString();
			KeyboardUtil.hideKeyboard(activity, searchEdit);
			this.dismiss();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCallback(com.ixnoria.sdk.model.ServerCallbackType type, Object response) {
		// Only MANUAL_CHECKIN_CALLBACK counts as success; its steps run 2000 ms later on the
		// handler's thread. Every other type is handled as a failure on the UI thread with an
		// error toast.
		if (type == com.ixnoria.sdk.model.ServerCallbackType.MANUAL_CHECKIN_CALLBACK) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					activity.mLoadingDialog.dismiss();
					CheckInFragment.this.dismiss();
					MyDynamicFragment fragment = (MyDynamicFragment) MyApplication.fragmentActivity.getSupportFragmentManager().findFragmentByTag("MyDynamicFragment");
					if (null != fragment)
					     fragment.loadFeed(0L, 0, null);
					Toast.makeText(activity.getApplicationContext(), "操作成功", Toast.LENGTH_LONG).show();
				}
			};
			handler.postDelayed(runnable, 2000L);
		}else{
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.mLoadingDialog.dismiss();
					Toast.makeText(activity.getApplicationContext(), "操作失败，请稍候重试", Toast.LENGTH_LONG).show();					
				}
			});
		}
	}

	/**
	 * 搜索位置周边的POI
	 * @param location 经度,纬度
	 */
	public void searchPois(String location) {
		StayAroundRequest executor = new StayAroundRequest(mainActivity);
		executor.setLocation(location);
		HttpHelper.get(getActivity(), executor.buildUrl(), new TypeToken<FindAroundResponsor>(){}, new FutureCallback<FindAroundResponsor>() {

			@Override
			public void onCompleted(Exception e, FindAroundResponsor result) {
				handleResponse(e, result);
			}

			public void handleResponse(Exception e, FindAroundResponsor result) {
				// On an error or a false result nothing changes: the progress bar stays visible
				// and any earlier list remains.
				if (result != null && result.result) {
					// The adapter and the pois field start out sharing this list. Filtering gives
					// the adapter new lists, so the field keeps the full set.
					poiAdapter = new PoiAdapter(activity, result.pois);
					pois = result.pois;
					listView.setAdapter(poiAdapter);
					poiAdapter.notifyDataSetChanged();
					progressLayout.setVisibility(View.GONE);
				}
			}
			
		});
	}
	/**
	 * 开始定位
	 */
	private void startLocating(){
		// Stays visible until a successful search hides it.
		progressLayout.setVisibility(View.VISIBLE);
		locationManager = LocationManagerProxy.getInstance(activity);
		// Asks for updates every 1000 ms with no minimum distance. onLocationChanged stops them
		// after the first fix that triggers a search, so only one such fix is used.
		locationManager.requestLocationUpdates("lbs", 1000L, 0.0F, this);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager.destory();
		}
		locationManager = null;
	};
	@Override
	public void onDestroy() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager.destory();
		}
		locationManager = null;
		super.onDestroy();
	};

	@Override
	public void onLocationChanged(AMapLocation location) {
		float accuracy = location.getAccuracy();
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		String loc = longitude + "," + latitude;
		// Both values must be positive. A 0,0 fix, or any fix in the southern or western
		// hemisphere, returns early and leaves the updates running.
		if (location.getLatitude() > 0 && location.getLongitude() > 0)
			searchPois(loc);
		else
			return;
		// Stopping here keeps later fixes from starting more searches; only one fix is searched.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager.destory();
		}
		locationManager = null;
	}
	/**
	 * 手动添加一个轨迹点
	 * @param aroundPoi
	 */
	public void addPoi(AroundPoi aroundPoi){
		// Passes the device position and the POI's parsed coordinates, with this fragment as the
		// listener that receives the result in onCallback.
		mainActivity.ixnoriaService.getEngineState().manualCheckin(
				aroundPoi.address, 
				aroundPoi.name, 
				aroundPoi.type,
				PoiSource.ALPOISourceAmap, 
				aroundPoi.id, 
				latitude, 
				longitude, 
				aroundPoi.lat,
				aroundPoi.lng, 
				CheckInFragment.this);
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	private final class PoiAdapter extends BaseAdapter implements Filterable{

		private LayoutInflater mInflater;

		ArrayList<AroundPoi> pois;

		PoiAdapter(Context ctx, ArrayList<AroundPoi> pois) {
			mInflater = LayoutInflater.from(ctx);
			this.pois = pois;
		}

		@Override
		public int getCount() {
			// A null list, as left by filtering with a null constraint, shows zero rows.
			return pois == null ? 0 : pois.size();
		}

		@Override
		public Object getItem(int position) {
			// The position indexes the current, possibly filtered, list, so it matches what the
			// row shows.
			return pois.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows are inflated once and keep their views in a ViewHolder tag, so recycled
			// rows skip findViewById.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.poi_list_item, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.divider = convertView.findViewById(R.id.tt);
				holder.divider.setVisibility(View.GONE);
				holder.addressView = (TextView) convertView.findViewById(R.id.address);
				holder.personNumView = (TextView) convertView.findViewById(R.id.poi_person_num);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			AroundPoi item = (AroundPoi) getItem(position);
			if (item.name != null) {
				holder.nameView.setText(item.name);
			}
			if (item.address != null) {
				holder.addressView.setText(item.address);
			}
			return convertView;
		}

		 @Override
	     public Filter getFilter() {
			 Filter filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults filterResults = new FilterResults();
					ArrayList<AroundPoi> list = new ArrayList<AroundPoi>();
					// With a null constraint, values stays null, so publishResults sets the
					// adapter's list to null and the list empties.
					if (constraint != null) {
						// always filter the complete list loaded by the fragment
						if (CheckInFragment.this.pois != null && CheckInFragment.this.pois.size() > 0) {
							for (AroundPoi poi : CheckInFragment.this.pois) {
								// A case-sensitive substring test: "Cafe" matches "Star Cafe" but
								// not "star cafe"; an empty constraint matches every non-null
								// name.
								if (poi.name != null && poi.name.contains(constraint)) {
									list.add(poi);
								}
							}
						}
						filterResults.values = list;
					}
					return filterResults;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Replaces only the adapter's list; the fragment's full list is untouched, so
					// the next keystroke filters from all results again.
					pois = (ArrayList<AroundPoi>) results.values;
					notifyDataSetChanged();
					// With no hint view the list still updates; only the hint handling is skipped.
					if (emptyHint == null) {
						return;
					}
					if (pois == null || pois.size() == 0) {
						// No matches for empty text hides the hint; no matches for typed text
						// shows a hint built from that text.
						if (TextUtils.isEmpty(constraint)) {
							emptyHint.setVisibility(View.GONE);
						}else {
							emptyHint.setVisibility(View.VISIBLE);
							emptyHint.setText("添加“" + constraint + "”到我的位置");
					   }
					}else {
						emptyHint.setVisibility(View.GONE);
					}
				}
			};
			return filter;
		}

	}

	/**
	 * Caches a row's child views as its tag; icon, divider and personNumView are looked up, but
	 * only the name and address are filled in per item.
	 */
	private final static class ViewHolder {
		ImageView icon;
		TextView nameView;
		TextView addressView;
		TextView personNumView;
		View divider;
	}

}
