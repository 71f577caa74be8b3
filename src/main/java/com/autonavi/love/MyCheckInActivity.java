/*
 * Takes one location fix for the check-in screen. onCreate asks for the best enabled provider that
 * fits a fine-accuracy, low-power profile and registers this activity for its updates. The first
 * fix is saved as latitude and longitude text in the private "config" preferences and shown in a
 * toast. The listener is then removed, so one screen saves one reading. onDestroy removes it again
 * for the case where no fix arrived.
 */
package com.autonavi.love;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

public class MyCheckInActivity extends BaseActivity implements LocationListener{

	private LocationManager locationManager;
	private SharedPreferences preferences;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_in);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria(); 
        criteria.setAccuracy(Criteria.ACCURACY_FINE);//设置为最大精度 
        criteria.setAltitudeRequired(false); 
        criteria.setBearingRequired(false); 
        criteria.setCostAllowed(false); 
        criteria.setPowerRequirement(Criteria.POWER_LOW);//设置为低功耗 
        criteria.setSpeedRequired(false); 
        // With enabledOnly set to true this returns null when no provider is enabled, which is why
        // registration below is guarded.
        String provider = locationManager.getBestProvider(criteria, true);
        System.out.println("最好的位置提供者是"+provider);
        preferences = getSharedPreferences("config", MODE_PRIVATE);
        if (provider != null) {
            // The updates come at most every 1000 ms, with no minimum distance between fixes.
            locationManager.requestLocationUpdates(provider, 1000, 0, this);
        }
    }

    @Override
    protected void onDestroy() {
        // This also runs when provider was null and nothing was registered.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }
    
	@Override
	public void onLocationChanged(Location location) {
		float accuracy = location.getAccuracy();
		String str_Latitude= (location.getLatitude())+"";			
		String str_Longitude= (location.getLongitude())+"";
		SharedPreferences.Editor editor = preferences.edit();//存入数据
		// Latitude and longitude are joined with a hyphen, so 39.9 and 116.4 give "39.9-116.4",
		// while a western longitude gives "40.7--74.0".
		editor.putString("lastloaction", str_Latitude+"-"+str_Longitude);
		// commit writes synchronously and its boolean result is ignored.
		editor.commit();//提交数据				
		Toast.makeText(MyCheckInActivity.this, "获取用经纬度:        "+str_Latitude+"-"+str_Longitude, Toast.LENGTH_SHORT).show();
		locationManager.removeUpdates(this);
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
