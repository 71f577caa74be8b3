/*
 * Shows one saved place to a guest: the place name, friend name, address, avatar URL and
 * coordinate come from the launching Intent, fill the header and text views, and drive a map with
 * every control and gesture except panning and zoom gestures turned off. The activity forwards its
 * lifecycle callbacks to the MapView, which the map SDK needs in order to render, restore and
 * release its resources. The pin is only placed once the map reports it has loaded, and the camera
 * then flies to the coordinate at zoom 14.
 */
package com.autonavi.love;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class FeedDetailGuestActivity extends BaseActivity implements View.OnClickListener, AMap.OnMapLoadedListener {

    private MapView mapView;
    private AMap aMap;
    private LatLng coord;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_detail_guest);

        Intent intent = getIntent();
        String poiName = intent.getStringExtra("feed_name");
        String friendName = intent.getStringExtra("name");
        intent.getIntExtra("times", 1);
        String address = intent.getStringExtra("address");
        String avatarUrl = intent.getStringExtra("avatar");

        // Kept in a field because it is only used later, in onMapLoaded; it stays null if the
        // Intent carries no "coord" extra.
        coord = intent.getParcelableExtra("coord");

        mapView = (MapView) findViewById(R.id.map);
        // The MapView must get the same saved-state bundle and be created before initMap calls
        // getMap.
        mapView.onCreate(savedInstanceState);

        findViewById(R.id.btn_left).setOnClickListener(this);

        // Only the left (back) button of the shared title bar is used here.
        findViewById(R.id.btn_right).setVisibility(View.GONE);
        TextView tt = (TextView)findViewById(R.id.txt_title);
        tt.setText("位置详情");

        TextView tv = (TextView)findViewById(R.id.poi_name);
        tv.setText(poiName);

        tv = (TextView)findViewById(R.id.friend_name);
        tv.setText(friendName);

        // With a null or empty URL no load is started and the layout's own image stays in place.
        if (!TextUtils.isEmpty(avatarUrl)) {
            ImageView ivAvatar = (ImageView) findViewById(R.id.avatar);
            ImageLoader.getInstance().displayImage(avatarUrl, ivAvatar);
        }

        tv = (TextView)findViewById(R.id.address);
        tv.setText(address);

        initMap();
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
    protected void onSaveInstanceState(Bundle outState) {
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
        // The null check makes initMap run its setup once, so the load listener is never
        // registered twice.
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.setOnMapLoadedListener(this);

            UiSettings uiSettings = aMap.getUiSettings();
            uiSettings.setZoomControlsEnabled(false);
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setCompassEnabled(false);
            uiSettings.setTiltGesturesEnabled(false);
            uiSettings.setRotateGesturesEnabled(false);
            aMap.setMyLocationEnabled(false);

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onMapLoaded() {
        // Anchor (0.5, 0.9) puts the point 90% down the icon, horizontally centred, on the
        // coordinate, so the pin's tip rather than its middle marks the place.
        aMap.addMarker(new MarkerOptions()
                .position(coord)
                .icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.feedetail_custom_loca))
                .anchor(0.5f, 0.9f).perspective(false));
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                coord, 14));

    }

}
