/*
 * Keeps the device battery level in one shared field. The constructor reads it once from the
 * sticky ACTION_BATTERY_CHANGED broadcast and registers an inner receiver at the same time. Later
 * battery broadcasts overwrite the field with a percentage. getLevel returns the stored value and
 * reads again only while it is negative.
 */
package com.ixnoria.sdk.core.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Monitors battery status
 */
public class BatteryMonitor {

  private static final String TAG = BatteryMonitor.class.getSimpleName();

  private Context context;
  private Intent batteryIntent;
  private int level;
  private BatteryReceiver receiver;

  private class BatteryReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {

      // Get the android battery level
      String action = intent.getAction();

      if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
        int curLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Converts the level to a percent of scale. For example, level 45 with scale 50 gives 0.9,
        // which rounds to 90.
        float fraction = ((float) curLevel) / scale;
        level = Math.round(fraction * 100);
      }
    }
  }

  /**
   * Constructor which takes an android application context
   */
  public BatteryMonitor(Context context) {

    // -1 marks the level as unknown, and getLevel retries the read for as long as it stays
    // negative.
    this.level = -1;
    this.context = context;
    this.receiver = new BatteryReceiver();
    this.level = readBatteryLevel();
  }

  /**
   * Returns the current battery level of the device
   */
  public int getLevel() {

    if (level < 0) {
      level = readBatteryLevel();
    }

    return level;
  }

  private int readBatteryLevel() {

    int batLevel = -1;

    try {

      IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
      // registerReceiver subscribes the receiver to later battery changes and returns the last
      // sticky battery intent, or null if there is none. The value read here is the raw
      // EXTRA_LEVEL, not a percentage of scale.
      batteryIntent = context.registerReceiver(receiver, ifilter);

      if (batteryIntent != null) {
        batLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
      }

    } catch (Exception e) {
      // level stays unknown (-1)
    }

    return batLevel;
  }

}
