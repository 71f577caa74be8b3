/*
 * Runs once when the process starts and sets up state that other classes can reach through static
 * fields. It configures the shared ImageLoader with memory and disk caching, stores the default
 * SharedPreferences, and creates the EngineFacade bound to the AMAP_CLUSTER domain. getInstance
 * returns null until onCreate has assigned instance.
 */
package com.autonavi.love;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.ixnoria.sdk.core.EngineFacade;
import com.autonavi.love.login.PhoneActivity;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

    public EngineFacade ixnoria;
    private static MyApplication instance;

    public static Activity activity;
    public static FragmentActivity fragmentActivity;
    public static ProfileActivity profileActivity;
    public static PhoneActivity phoneActivity;
    public static BaseActivity baseActivity;

    public static List<Activity> activityStack = new ArrayList<Activity>();

    public static SharedPreferences sharedPreferences;

    public static boolean active = false;

    @Override 
    public void onCreate() { 
        super.onCreate(); 
        instance=this;
        // RGB_565 uses two bytes per pixel instead of four, which halves bitmap memory but drops
        // the alpha channel.
        DisplayImageOptions d = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565) .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())  
        .defaultDisplayImageOptions(d)  
        .memoryCache(new WeakMemoryCache()) 
        .build();
        
        // ImageLoader must be initialised before any display call, and Application.onCreate runs
        // before any activity is created.
        ImageLoader.getInstance().init(config);  
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        ixnoria = EngineFacade.getInstance(this);
		ixnoria.setDomain(EngineFacade.ServerDomain.AMAP_CLUSTER);
    } 

    public static MyApplication getInstance(){
        return instance;
    } 
}
