/*
 * Hosts a map above a fragment area for a user's footprints. onCreate copies the user name,
 * Dynamic, type, user id, source and Feed from the Intent into public fields, so other code
 * holding the activity can read them. If a Dynamic is present, its sender's name replaces the name
 * extra. A source of "2" loads a FootListFragment; any other source shows a
 * FootGuestDetailFragment. The activity also acts as the map's location source, keeping the
 * listener the SDK gives it. The back key unwinds the fragment stack, and setMapHeight lets
 * callers resize the map.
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
import android.widget.RelativeLayout;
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
import com.autonavi.love.data.Dynamic;
import com.autonavi.love.data.Feed;
import com.autonavi.love.util.AppHelper;

public class FootListActivity extends BaseActivity implements View.OnClickListener, AMap.OnMapLoadedListener, LocationSource {

    public Feed feed;

    public AMap aMap;
    public MapView mapView;
    public LatLng targetLatLng;
    public UiSettings uiSettings;
    public Dynamic dynamic;
    public int type;
    public String userId = "";
    public String userName = "";
    public String fromSource = "";// 动态来源
    public ViewGroup.LayoutParams mapLayoutParams;
    public LocationSource.OnLocationChangedListener locationListener;
    public FootListFragment detailFragment;
    /**
     * Runs on the main thread. A message with what 1 and a non-empty String in obj shows a long
     * toast through the application context; every other what is ignored.
     */
    public Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            String info = (String) msg.obj;

            switch (msg.what) {
                case 1:
                    if (!TextUtils.isEmpty(info)) {
                        Toast.makeText(MyApplication.getInstance(), info, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Falls back to an empty string when the extra is missing, so userName is never null at
        // this point.
        userName = intent.getStringExtra("bundle_key_user_name") != null ? intent
                .getStringExtra("bundle_key_user_name") : "";

        dynamic = intent.getParcelableExtra("bundle_key_dynamic");

        if (null != dynamic) {
            userName = dynamic.from_user.getName();
        }

        // Defaults to 2 when the launching Intent sets no "type".
        type = intent.getIntExtra("type", 2);
        userId = intent.getStringExtra("profile_uid");
        // 动态来源
        fromSource = intent.getStringExtra("bundle_key_from");
        feed = intent.getParcelableExtra("bundle_key_feet");

        setContentView(R.layout.foot_list_activity);

        mapView = (MapView) findViewById(R.id.map);
        mapView.setBackgroundColor(Color.TRANSPARENT);
        mapView.onCreate(savedInstanceState);
        // The original layout params are kept so that setMapHeight can change the height in place.
        mapLayoutParams = mapView.getLayoutParams();
        initMap();

        // Calling equals on the literal means a missing source extra (null) simply takes the else
        // branch.
        if ("2".equals(fromSource)) {
            // In this branch the id from "bundle_key_user_id" overrides the one read from
            // "profile_uid" above.
            userId = intent.getStringExtra("bundle_key_user_id");
            detailFragment = new FootListFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame_datail, detailFragment, "FootOneDetailFragment");
            // Adding this first fragment to the back stack gives a stack of one entry, which
            // onKeyDown uses to tell when to finish.
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        } else {
            showFragment(new FootGuestDetailFragment(), "FootOneDetailFragment");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    // 初始化地图
    private void initMap() {
        aMap = mapView.getMap();

        uiSettings = aMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);

        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_gps));// 设置小蓝点的图标
        myLocationStyle.strokeColor(0xc2ffffff);
        myLocationStyle.radiusFillColor(0x8fffffff);
        // The 4 dp stroke width is converted to pixels for the current screen density.
        myLocationStyle.strokeWidth(AppHelper.dpToPx(getApplicationContext(), 4));
        aMap.setMyLocationStyle(myLocationStyle);
        // Registering this activity as source before enabling my-location lets the SDK call
        // activate with its listener.
        aMap.setLocationSource(this);
        aMap.setMyLocationEnabled(true);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();

        switch (vId) {

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean intercepted = false;
        int backStackSize = getSupportFragmentManager().getBackStackEntryCount();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With two or more entries only the top fragment is popped. With one entry (the state
            // right after onCreate) or none, the stack is popped and the activity finishes, so the
            // first back press closes it. All other keys go to the default handling.
            if (backStackSize > 1) {
                getSupportFragmentManager().popBackStack();
                System.out.println("size   >" + backStackSize);
            } else {
                System.out.println("size  +++ >" + backStackSize);

                getSupportFragmentManager().popBackStack();
                finish();
            }
            intercepted = true;
        } else {
            intercepted = super.onKeyDown(keyCode, event);
        }
        return intercepted;
    }

    @Override
    public void onMapLoaded() {
        aMap.addMarker(new MarkerOptions()
                .position(targetLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.feedetail_custom_loca))
                .anchor(0.5f, 0.9f).perspective(false));
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(targetLatLng, 14));
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        // The listener is held only between activate and deactivate; deactivate sets it back to
        // null.
        locationListener = listener;
    }

    @Override
    public void deactivate() {
        locationListener = null;
    }

    public void showFragment(Fragment target, String tag) {
        // If a fragment with this tag already exists it is only shown and target is discarded;
        // otherwise target is added and gets its own back-stack entry.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (null != fragment) {
            ft.show(fragment).commitAllowingStateLoss();
        } else {
            ft.add(R.id.content_frame_datail, target, tag);
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * 设置地图高度，单位dp；负数时铺满父布局
     */
    public void setMapHeight(int height) {
        // A negative height replaces the stored params with RelativeLayout params that match the
        // parent in both directions, and later calls then adjust these new params. For example,
        // setMapHeight(200) sets the height to 200 dp converted to pixels, and setMapHeight(-1)
        // fills the parent.
        if (height < 0) {
            mapLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            mapLayoutParams.height = AppHelper.dpToPx(this, (float) height);
        }
        mapView.setLayoutParams(mapLayoutParams);
    }
}
