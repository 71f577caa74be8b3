/*
 * Shows a map of a user's footprints and adds a FootListFragment to the screen. onCreate reads the
 * user id and name extras, creates the MapView with the saved state and configures the map. It
 * then adds the list fragment to the back stack. The activity acts as the map's location source
 * and keeps the listener the map hands it. The back key walks the fragment back stack before
 * closing the activity.
 */
package com.autonavi.love;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.autonavi.love.util.AppHelper;

/**
 * 我的足迹
 */
public class CheckInActivity extends BaseActivity implements
		View.OnClickListener, AMap.OnMapLoadedListener, LocationSource {

	public String userId = "";

	public String userName = "";

	public MapView mapView;

	public AMap map;

	public UiSettings uiSettings;

	public LatLng position;

	public OnLocationChangedListener locationListener;

	public ViewGroup.LayoutParams mapLayoutParams;

	public FootListFragment listFragment;

	/**
	 * Shows msg.obj as a long toast when what is 1 and ignores other codes and empty text. obj is
	 * cast before the switch, so it must be a String or null.
	 */
	public Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {

			String mode = (String) msg.obj;

			switch (msg.what) {

			case 1:
				if (!TextUtils.isEmpty(mode))
					Toast.makeText(MyApplication.getInstance(), mode,
							Toast.LENGTH_LONG).show();
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// A missing extra leaves the field as an empty string instead of null.
		userId = intent.getStringExtra("bundle_key_user_id") != null ? intent
				.getStringExtra("bundle_key_user_id") : "";
		userName = intent.getStringExtra("bundle_key_user_name") != null ? intent
				.getStringExtra("bundle_key_user_name") : "";

		setContentView(R.layout.foot_list_activity);

		mapView = (MapView) findViewById(R.id.map);
		mapView.setBackgroundColor(Color.TRANSPARENT);
		mapView.onCreate(savedInstanceState);

		mapLayoutParams = mapView.getLayoutParams();

		setupMap();
		listFragment = new FootListFragment();
		showFragment(listFragment, "FootListFragment");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lifecycle calls are forwarded so the MapView resumes, pauses and is destroyed in step
		// with the activity.
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	/**
	 * Turns off the zoom buttons, location button, compass, tilt and rotation. It gives the
	 * my-location marker a custom icon and a white ring 4 dp wide, converted to pixels. The style
	 * and the location source are set before my-location is enabled, so the map can call activate.
	 */
	private void setupMap() {
		map = mapView.getMap();

		uiSettings = map.getUiSettings();
		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setMyLocationButtonEnabled(false);
		uiSettings.setCompassEnabled(false);
		uiSettings.setTiltGesturesEnabled(false);
		uiSettings.setRotateGesturesEnabled(false);
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.map_gps));
		// Both colors are ARGB white: the stroke alpha 0xC2 is 194 of 255 and the fill alpha 0x8F
		// is 143 of 255.
		myLocationStyle.strokeColor(0xC2FFFFFF);
		myLocationStyle.radiusFillColor(0x8FFFFFFF);
		myLocationStyle.strokeWidth(AppHelper.dpToPx(this
				.getApplicationContext(), 4));

		map.setMyLocationStyle(myLocationStyle);
		map.setLocationSource(this);
		map.setMyLocationEnabled(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	/**
	 * 拦截返回按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		android.support.v4.app.FragmentManager fmr = this
				.getSupportFragmentManager();
		// With two or more entries, back pops one and the activity stays open; with one or none it
		// pops and finishes. After onCreate the list fragment is the only entry, so the first back
		// press closes the activity. Back returns true, and other keys go to super.
		int size = fmr.getBackStackEntryCount();
		boolean returnValue = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (size > 1) {
				fmr.popBackStack();
				System.out.println("size   >" + size);

			} else {
				System.out.println("size  +++ >" + size);
				fmr.popBackStack();
				this.finish();
			}
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}

	@Override
	public void onMapLoaded() {
		// Anchor (0.5, 0.9) puts the point just above the icon's bottom center on position, and
		// the camera then animates there at zoom 14.
		map.addMarker(new MarkerOptions()
				.position(position)
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.feedetail_custom_loca))
				.anchor(0.5f, 0.9f).perspective(false));

		map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 14f));
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		locationListener = listener;
	}

	@Override
	public void deactivate() {
		locationListener = null;
	}

	public void showFragment(Fragment fragment, String tag) {
		Fragment f = this.getSupportFragmentManager().findFragmentByTag(tag);
		FragmentTransaction ft = this.getSupportFragmentManager()
				.beginTransaction();
		// A fragment already registered under the tag is only shown again. A new one is added to
		// content_frame_datail with a back-stack entry, which onKeyDown counts.
		if (f != null) {
			ft.show(f).commitAllowingStateLoss();
		} else {
			ft.add(R.id.content_frame_datail, fragment, tag);
			ft.addToBackStack(null);
			ft.commitAllowingStateLoss();
		}
	}
}
