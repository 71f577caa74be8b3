/*
 * Reads a starting position for the check-in screen into the latitude and longitude fields. When
 * GPS is enabled it only takes the last cached GPS fix and requests no updates. Otherwise it
 * registers an anonymous listener for network-provider updates that only toasts each fix, and it
 * also takes the last cached network fix. onDestroy unregisters that network listener, which is
 * the only listener this class registers for updates.
 */
package com.autonavi.love;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

public class MyCheckInActivityOld extends BaseActivity implements LocationListener{

    /**
     * These stay at 0.0 when the provider has no cached fix, so a real position at 0,0 looks the
     * same as no fix.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    private SharedPreferences preferences;
    /**
     * This is non-null only while network updates are registered, and onDestroy uses it to decide
     * whether to unregister.
     */
    private LocationListener networkListener;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_in);

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // getLastKnownLocation returns null when GPS has no cached fix, and then the fields keep
        // 0.0.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
        }

        else{
            // The listener is assigned inside the argument list, so the same instance is kept and
            // onDestroy can remove it.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                           1000,
                           0, 
                           networkListener = new LocationListener() {
            
                public void onLocationChanged(Location location) {
                    if (location != null) {
                        Toast.makeText(MyCheckInActivityOld.this, "Location changed : Lat: "
                        + location.getLatitude() + " Lng: "
                        + location.getLongitude(), 
                        Toast.LENGTH_SHORT).show();
                    }
                }
                public void onProviderDisabled(String provider){
                    
                }
                public void onProviderEnabled(String provider){
                    
                }
                public void onStatusChanged(String provider, int status, Bundle extras){

                }
            });
            // The cached fix is read at once because the registered listener only shows a toast
            // and never updates the fields.
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
        }

        
    }

    @Override
    public void onDestroy() {
        if (networkListener != null) {
            // The LocationManager is fetched again because onCreate kept it only in a local
            // variable.
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(networkListener);
            // Clearing the reference means a second onDestroy would not try to remove the listener
            // again.
            networkListener = null;
        }
        super.onDestroy();
    }

    /**
     * This writes each fix under "lastloaction" in the same hyphen-joined form as
     * MyCheckInActivity, but it keeps listening afterwards.
     */
    @Override
    public void onLocationChanged(Location location) {
        float accuracy = location.getAccuracy();
        String str_Latitude= (location.getLatitude())+"";           
        String str_Longitude= (location.getLongitude())+"";
        SharedPreferences.Editor editor = preferences.edit();//存入数据
        editor.putString("lastloaction", str_Latitude+"-"+str_Longitude);
        editor.commit();//提交数据             
        Toast.makeText(MyCheckInActivityOld.this, "获取用经纬度:        "+str_Latitude+"-"+str_Longitude, Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        System.out.println("kkkkk"); 
    }
    
    @Override
    public void onProviderEnabled(String provider) {
        System.out.println("kkkkk"); 
    }
    
    @Override
    public void onProviderDisabled(String provider) {
        System.out.println("kkkkk"); 
    }
}
