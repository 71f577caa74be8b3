/*
 * Sends place events as broadcasts that share one action string. Each carries an
 * ALPLACE_EVENT_TYPE extra naming an arrival, a departure or a system-settings notice, and is sent
 * through the CoreEngine singleton's context. The class itself is a lazily created singleton.
 */
package com.ixnoria.sdk.core.model;

import android.content.Intent;

import com.ixnoria.sdk.core.CoreEngine;

public class PlaceEventBroadcaster {

	// Local data members
	private long lastEventTime;
	private static PlaceEventBroadcaster instance = null;

	private PlaceEventBroadcaster() {
		
		this.lastEventTime = 0;
	}

	public static PlaceEventBroadcaster getInstance() {

		if(instance == null) {
			instance = new PlaceEventBroadcaster();
		}
		return instance;
	}

	public void sendArrival() {
		
		Intent intent = new Intent("com.ixnoria.sdk.api.IXNORIA_PLACE_EVENTS");
		intent.putExtra("ALPLACE_EVENT_TYPE", "ALPLACE_EVENT_TYPE_ARRIVAL");
		// setPackage limits delivery to receivers in the app's own package.
		intent.setPackage(CoreEngine.getInstance().getContext().getPackageName());
		CoreEngine.getInstance().getContext()
				.sendBroadcast(intent);
	}


	public void sendDeparture() {
		
		Intent intent = new Intent("com.ixnoria.sdk.api.IXNORIA_PLACE_EVENTS");
		intent.putExtra("ALPLACE_EVENT_TYPE", "ALPLACE_EVENT_TYPE_DEPARTURE");
		intent.setPackage(CoreEngine.getInstance().getContext().getPackageName());
		CoreEngine.getInstance().getContext()
				.sendBroadcast(intent);
	}
	
	public void notifySystemLbs(String p) {

		// Both settings notices share one event type. The value travels in systemSettingsLBS here
		// and in systemSettingsWifi below, so receivers tell them apart by which extra is present.
		Intent intent = new Intent("com.ixnoria.sdk.api.IXNORIA_PLACE_EVENTS");
		intent.putExtra("ALPLACE_EVENT_TYPE", "ALPLACE_EVENT_SYSTEM_SETTINGS_NOTIFY");
		intent.putExtra("systemSettingsLBS", p);
		CoreEngine.getInstance().getContext()
				.sendBroadcast(intent);
	}

	public void notifySystemWifi(String p) {

		Intent intent = new Intent("com.ixnoria.sdk.api.IXNORIA_PLACE_EVENTS");
		intent.putExtra("ALPLACE_EVENT_TYPE", "ALPLACE_EVENT_SYSTEM_SETTINGS_NOTIFY");
		intent.putExtra("systemSettingsWifi", p);
		CoreEngine.getInstance().getContext()
				.sendBroadcast(intent);
	}

}
