/*
 * Decides the GPS power state each time the watchdog calls checkAndSwitch, moving the service
 * among OFF, OFF2, ON, ON2, WALK and WAKEUP, and ending an expired HOT period. It reads recent
 * location samples from the service's data store and turns each run of three samples into a speed
 * sample. From these it takes the share of time spent at or above 1.0, then combines that share
 * with an accuracy check, the last fix speed and the ControllerFlags values to pick a transition.
 * Counters on the instance carry evidence between calls, so some decisions need several
 * consecutive checks. Each path records its outcome through StateCodec.addState and commit before
 * it returns.
 */
package com.ixnoria.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.ixnoria.sdk.core.model.LatLngE6;
import com.ixnoria.sdk.core.model.LocationSample;
import com.ixnoria.sdk.core.model.SpeedSample;
import com.ixnoria.sdk.core.model.StateCodec;
import com.ixnoria.sdk.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class GpsController {
	private static final String TAG = GpsController.class.getSimpleName();

	protected ALCoreService service;
	protected Context context;
	protected RawDataStore dataStore;
	protected LocationManager locationManager;

	protected SharedPreferences prefs;

	/* Shared variables in GpsController */
	protected int noDataCount = 0;
	/**
	 * Counts ON checks whose speed ratio is between 0 and 0.1. The first three such checks only
	 * postpone shutdown, and the fourth shuts GPS off. The count is reset only when a check starts
	 * in OFF.
	 */
	protected int offPostponeCount = 0;
	/**
	 * Counts consecutive ON/ON2 checks that have locationReady or wifiEntrance set. Once it
	 * reaches 6, the next such check shuts GPS down. It drops to 0 whenever both flags are clear.
	 */
	protected int idleCount = 0;
	/**
	 * Written only at the end of checkAndSwitch, so it holds the state of the last check that made
	 * no transition.
	 */
	protected PowerState lastState = PowerState.ON;
	/**
	 * Static, so it is shared by every instance; each isCentroidMoved call overwrites it.
	 */
	private static LatLngE6 lastCentroid;
	/**
	 * Counts consecutive checks of any state with locationReady, controllerActive and syncing all
	 * false; any other combination resets it to 0.
	 */
	private int walkCandidateCount = 0;

	/**
	 * Caches the context, data store and location manager references once; later replacements on
	 * the service are not seen here.
	 */
	public GpsController(ALCoreService service) {
		this.context = service.appContext;
		this.service = service;
		this.dataStore = service.getDataStore();
		this.locationManager = service.getLocationManager();

		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);

	}

	// speed of the provider's last known location, or -1 if it is stale or inaccurate
	private float getSpeedFor(String provider) {
		// Freshness is judged by whether the service's last off time falls within
		// Config.recentWindowMs of now, not by the fix's own timestamp. The fix must also be
		// accurate to under 50 m. A missing fix also leaves -1.
		float speed = -1;
		Location loc = service.getLastKnownLocation(provider);
		if (loc != null) {
			long currentTime = service.getLastOffTime();
			long now = System.currentTimeMillis();
			float accThreshold = (float) 50.0;
			float a = loc.getAccuracy();
			if (now - currentTime < Config.recentWindowMs && a < accThreshold) {
				speed = loc.getSpeed();
				Logger.logInfo(TAG, "Current speed: " + speed
						+ ", time@" + currentTime + "/" + now + ", a=" + a);
			} else {
				Logger.logInfo(TAG, "Current speed timestamp expired");
			}
		}
		return speed;
	}

	/**
	 * Runs one watchdog step. It resets or updates counters, gathers speed and accuracy evidence
	 * for the ON-family states, tries the walk shortcut, then applies the branch for the current
	 * state. Each branch either sets a new power state and returns, or records a stay and falls
	 * through to the final commit.
	 */
	public void checkAndSwitch() {
		Logger.logInfo(TAG, "[autocheckin] [checkAndSwitch] watchdog.");
		PowerState currentGpsState = ALCoreService.getGpsState();
		// The state used for every decision below was read before this call, so any change this
		// call makes is not seen until the next check.
		service.turnOffGpsWhenNotNeeded();

		long now = System.currentTimeMillis();

		// Entering a check in OFF clears all three counters, so each ON or WAKEUP period starts
		// its evidence from zero.
		if (currentGpsState == PowerState.OFF) {
			noDataCount = 0;
			offPostponeCount = 0;
			idleCount = 0;
		}

		// An expired HOT period is ended here and nothing else runs; a HOT state that has not
		// expired falls through every branch to the final commit.
		if (currentGpsState == PowerState.HOT) {
			long offTimeInUtc = service.getHotGpsEndTime();
			if (now > offTimeInUtc) {
				Logger.logInfo(
						TAG,
						String.format(
								"[autocheckin] [checkAndSwitch] hotGps watch dog, time to removeHotGps. (offTimeInUtc=%d)",
								offTimeInUtc));
				Logger.logInfo(TAG, "force stop GPS hot time");
				service.sendHotGpsOff();
				return;
			}
		}

		float s = 0;
		PowerState gpsState = currentGpsState;

		// allow more time for a GPS fix while location is not ready and a fix is pending
		long gpsFixTimeoutInterval;

		// The fix timeout is doubled to 6 minutes only while a fix is still pending and the
		// location is not ready.
		if (ControllerFlags.locationReady.get() == false
				&& ControllerFlags.gpsFixPending.get() == true) {
			gpsFixTimeoutInterval = 6 * 60 * 1000;
		} else {
			gpsFixTimeoutInterval = 3 * 60 * 1000;
		}

		float checkSpeed = 0;
		float roundedCheckSpeed = 0;
		float watchDogD = 0;
		int highSpeedTime = 0;
		int totalTime = 0;

		// Speed and accuracy evidence is gathered only for these four states. In OFF2 and OFF the
		// ratio, stats and watchDogD stay at 0.
		if (gpsState == PowerState.ON || gpsState == PowerState.ON2
				|| gpsState == PowerState.WALK || gpsState == PowerState.WAKEUP) {
			// With onCount at 2 or more, the state goes straight to OFF2 and skips all other
			// evidence.
			if (ControllerFlags.onCount >= 2) {
				Logger.logInfo(TAG, "go driving directly");
				service.setPowerState(PowerState.OFF2, false);
				StateCodec.addState(gpsState, 1, 16);
				StateCodec.commit();
				return;
			}
			// compute speed ratio
			int timeSpan = 600;
			ArrayList<LocationSample> buffer = dataStore.getRecentEntries(
					timeSpan, true);
			java.util.HashMap<String, Integer> stats = new java.util.HashMap<String, Integer>();
			checkSpeed = computeSpeedRatio((float) 1.0, buffer, service, stats);
			// Rounding is for the log lines only; for example, 0.12345 becomes 0.123.
			roundedCheckSpeed = (float) (Math.round(1000.0 * checkSpeed) / 1000.0);

			// computeSpeedRatio always fills both keys, even on its -1 path, so these lookups do
			// not meet a missing entry.
			highSpeedTime = stats.get("highSpeedTime").intValue();
			totalTime = stats.get("totalTime").intValue();

			// A negative ratio means no usable speed samples. Every such check adds one to
			// noDataCount, and ON/ON2 and WAKEUP act on it once it passes 10.
			if (checkSpeed < 0 && gpsState != PowerState.OFF) {
				noDataCount++;
				Logger.logInfo(TAG, "no data... count=" + noDataCount
						+ ", gpsState=" + gpsState);
			}

			// check accuracy data point
			int watchDogT = 240;
			// When the 240 s weighted average is a number, it is replaced by the accuracy of the
			// last GPS fix if the last wakeup was within Config.baseIntervalMs, and by -1
			// otherwise.
			watchDogD = averageWeightedRatio(watchDogT, dataStore);

			if (!Float.isNaN(watchDogD)) {
				Location loc = service.getLastKnownLocation(LocationManager.GPS_PROVIDER);

				// only the GPS accuracy from the time GPS is on is of interest
				if (loc != null && (now - service.getLastWakeupTime()) <= Config.baseIntervalMs) {
					watchDogD = loc.getAccuracy();
				} else {
					watchDogD = -1;
				}
			}
			Logger.logInfo(TAG, "GPS average accuracy: "
					+ watchDogD
					+ "m in the past "
					+ watchDogT
					+ " seconds");
		}

		if (ControllerFlags.locationReady.get() == false
				&& ControllerFlags.controllerActive.get() == false
				&& ControllerFlags.syncing.get() == false) {
			walkCandidateCount++;
			// Greater than 6 means the seventh consecutive qualifying check. The count keeps
			// rising in other states, so a state entering ON/ON2/WAKEUP with a high count switches
			// to WALK at once.
			if (walkCandidateCount > 6
					&& (gpsState == PowerState.ON || gpsState == PowerState.ON2 ||
					gpsState == PowerState.WAKEUP)) {
				Logger.logInfo(TAG, "go walking directly");
				service.setPowerState(PowerState.WALK, false);
				StateCodec.addState(gpsState, 32, 32);
				StateCodec.commit();
				return;
			}
		} else {
			walkCandidateCount = 0;
			// Once any of the three flags is set again, WALK returns to ON on the same check.
			if (gpsState == PowerState.WALK) {
				Logger.logInfo(TAG, "walking back to on");
				service.setPowerState(PowerState.ON, false);
				StateCodec.addState(gpsState, 32, 1);
				StateCodec.commit();
				return;
			}
		}

		Logger.logInfo(TAG, "Checking ... [CURRENT GPS STATE]" + gpsState);
		if (gpsState == PowerState.OFF2) {
			boolean isOff2 = false;

			// OFF2 is left for ON when no alarm is set or motion sensing is active. Setting the
			// wakeup time restarts the one-minute, 90-second and fix timeouts for the new ON
			// period.
			if (ControllerFlags.alarmSet.get() == false
					|| ControllerFlags.motionSensing.get() == true) {
				StateCodec.addState(gpsState, 512, 0);
				isOff2 = true;
			}

			if (isOff2 == true) {
				Logger.logInfo(TAG, "Off2 ==> On, s=" + s);
				service.setPowerState(PowerState.ON, false);
				Logger.logInfo(TAG,
						"Not move smoothly, GPS back to work.");
				StateCodec.addState(gpsState, 0, 1);
				StateCodec.commit();

				service.setLastWakeupTime(now);
				return;
			} else {
				Logger.logInfo(TAG, "Stay in off2, s=" + s);
				StateCodec.addState(gpsState, 0, 8);
			}
		} else if (gpsState == PowerState.ON || gpsState == PowerState.ON2) {
			long lastWakeUpTime = service.getLastWakeupTime();
			long lastSampleTime = service.getLastSampleTime();

			// time passed since the last wakeup
			boolean isOffGreaterOneMin = (now - lastWakeUpTime) > 60 * 1000;
			boolean isOffGreaterOneAndHalfMin = (now - lastWakeUpTime) > 90 * 1000;
			boolean isNoCallback = (now - lastWakeUpTime) > gpsFixTimeoutInterval;

			float abSpeed = getSpeedFor(LocationManager.GPS_PROVIDER);

			boolean speedTurnOff2 = false;
			boolean isSyncing = ControllerFlags.syncing.get();
			// Syncing blocks the OFF2 move, but the same speed still sets keepOnBySpeed below.
			if (abSpeed > 5 && isSyncing == false) {
				StateCodec.addState(gpsState, 1, 0);
				speedTurnOff2 = true;
			}

			// True only within the first minute, at a speed between 0 and 5, with the last sample
			// at least Config.baseIntervalMs old.
			boolean isSteadySpeed = isOffGreaterOneMin == false
					&& abSpeed > 0
					&& abSpeed < 5
					&& (now - lastSampleTime) >= Config.baseIntervalMs;

			boolean keepOnBySpeed = false;
			// Keep-on is checked before the ON to ON2 rule, so that rule only fires for speeds
			// above 0 and below 2.
			if (abSpeed >= 2) {
				keepOnBySpeed = true;
				StateCodec.addState(gpsState, 1, 0);
			}

			boolean noDataShutdown = false;
			boolean checkspeedShutdown = false;
			boolean offPostponed = false;
			boolean idleShutdown = false;

			// no data at all
			if (noDataCount > 10) {
				noDataShutdown = true;
				StateCodec.addState(gpsState, 2, 0);
				noDataCount = 0;
			}

			// check for accuracy
			if (Float.isNaN(watchDogD) == false && watchDogD > 0) {
				if (watchDogD > 45) { // GPS information accuracy is too low.
					StateCodec.addState(gpsState, 4, 0);
				}
			}

			// check for inactive
			if (checkSpeed >= 0 && checkSpeed <= (float) 0.1) {
				if (offPostponeCount < 3) {
					offPostponeCount++;
					StateCodec.addState(gpsState, 8, 0);
					offPostponed = true;
				} else {
					checkspeedShutdown = true;
					StateCodec.addState(gpsState, 8, 0);
				}
			}

			boolean locationReady = ControllerFlags.locationReady.get();
			boolean wifiEntrance = ControllerFlags.wifiEntrance.get();

			// Example: with idleCount already at 6, this check sets idleShutdown. Otherwise the
			// count grows by one, so shutdown comes on the seventh consecutive check with a flag
			// set.
			if (locationReady == true || wifiEntrance == true) {
				if (idleCount >= 6) {
					idleShutdown = true;
					StateCodec.addState(gpsState, 32, 0);
					StateCodec.addState(gpsState, 16, 0);
				} else {
					idleCount++;
				}
			} else {
				idleCount = 0;
			}

			if (speedTurnOff2 == true) {
				Logger.logInfo(TAG, "On ==> Off2, s=" + abSpeed);

				service.setPowerState(PowerState.OFF2, false);
				Logger.logInfo(TAG, "Move smoothly, GPS take a break.");

				StateCodec.addState(gpsState, 0, 16);
				StateCodec.commit();
				return;
			} else if (isNoCallback) {
				StateCodec.addState(gpsState, 1024, 2);
				StateCodec.commit();
				service.setPowerState(PowerState.OFF, false);
				Logger.logInfo(TAG, "GPS no callback. Terminate GPS.");
				return;
			} else if (isOffGreaterOneAndHalfMin) {
				StateCodec.addState(gpsState, 4096, 2);
				StateCodec.commit();
				service.setPowerState(PowerState.OFF, false);
				Logger.logInfo(TAG, "GPS timeout. Turn off GPS.");
				return;
			} else if (keepOnBySpeed) {
				StateCodec.addState(gpsState, 0, 8);
				StateCodec.commit();
				return;
			} else if (noDataShutdown == true) {
				service.setPowerState(PowerState.OFF, false);
				Logger.logInfo(TAG, "No GPS data. Shut down GPS.");
				Logger.logInfo(TAG, "[ON]=>[Off] No Data count: " + noDataCount);

				StateCodec.addState(gpsState, 0, 2);
				StateCodec.commit();
				return;
			} else {
				// The postpone and speed-ratio shutdown apply only in ON; in ON2 the counter still
				// grows but is ignored.
				if (gpsState == PowerState.ON) {
					if (offPostponed) {
						Logger.logInfo(TAG, "[ON]=>[Off]checkSpeed ratio="
								+ checkSpeed + "|offPostponeCount="
								+ offPostponeCount);
						StateCodec.addState(gpsState, 0, 8);
						StateCodec.commit();

						return;
					} else if (checkspeedShutdown) {
						service.setPowerState(PowerState.OFF, false);
						Logger.logInfo(TAG, "Speed ratio terminate GPS");
						Logger.logInfo(TAG, "[ON]=>[Off]checkSpeed ratio="
								+ checkSpeed + "|offPostponeCount="
								+ offPostponeCount);
						StateCodec.addState(gpsState, 0, 2);
						StateCodec.commit();

						return;
					}
				}

				if (idleShutdown) {
					service.setPowerState(PowerState.OFF, false);
					Logger.logInfo(TAG, "Wifi and sensor Shutdown GPS");
					Logger.logInfo(TAG, "[ON]Wifi and sensor shutdown GPS");
					StateCodec.addState(gpsState, 0, 2);
					StateCodec.commit();
					return;
				} else if (gpsState == PowerState.ON2 && isOffGreaterOneMin) {
					StateCodec.addState(gpsState, 1024, 1);
					StateCodec.commit();
					service.setPowerState(PowerState.ON, false);
					Logger.logInfo(TAG, "GPS back to on from on2.");
					return;
				} else if (gpsState == PowerState.ON && isSteadySpeed) {
					StateCodec.addState(gpsState, 1024, 32);
					StateCodec.commit();

					service.setPowerState(PowerState.ON2, false);
					Logger.logInfo(TAG, "GPS goes to on2.");
					return;
				} else {
					// good to continue
					StateCodec.addState(gpsState, 0, 8);
				}
			}
		} else if (gpsState == PowerState.OFF) {
			// Seconds since the last state change, capped at 600. This becomes the window for the
			// centroid check, so at most the last 10 minutes of samples are used.
			int recentTime = (int) (System.currentTimeMillis() / 1000);
			int lastStateChangeTime = (int) (service.getLastStateChangeTime() / 1000);
			int timeAfterOff = recentTime - lastStateChangeTime;
			if (timeAfterOff > 10 * 60) {
				timeAfterOff = 10 * 60;
			}

			SharedPreferences.Editor editor = prefs.edit();
			boolean wifiExit = ControllerFlags.wifiExit.get();
			boolean locationReady = ControllerFlags.locationReady.get();

			// Setting forcewake_time 2 minutes ahead is done only on this wakeup and the two
			// POI-based wakeups below (which use 2.5 minutes), not on the other wakeup paths.
			if (wifiExit == true && locationReady == false) {
				service.setPowerState(PowerState.WAKEUP, false);

				editor.putLong("forcewake_time",
						System.currentTimeMillis() + 2 * 60 * 1000);
				editor.commit();

				Logger.logInfo(TAG,
						"Wifi decreased and detect motion, Wake up GPS");
				Logger.logInfo(TAG, "[OFF]=>[Wake]Wifi decreased and detect motion");
				StateCodec.addState(gpsState, 16, 4);
				StateCodec.addState(gpsState, 32, 4);
				StateCodec.commit();
				return;
			}

			boolean poiVisited = ControllerFlags.poiVisited.get();
			boolean uploadPending = ControllerFlags.uploadPending.get();

			// Both flags are read and cleared on every OFF check that gets this far, whether or
			// not a wakeup follows, so each event is acted on at most once.
			ControllerFlags.poiVisited.set(false);
			ControllerFlags.uploadPending.set(false);

			if (poiVisited == true && locationReady == false) {
				service.setPowerState(PowerState.WAKEUP, false);
				editor.putLong("forcewake_time",
						System.currentTimeMillis() + 2 * 60 * 1000 + 30 * 1000);
				editor.commit();
				Logger.logInfo(TAG,
						"New network location and detect motion, wake up GPS.");
				Logger.logInfo(TAG,
						"[OFF]=>[Wake]Network Loc Changed and detect motion");
				StateCodec.addState(gpsState, 32, 4);
				StateCodec.addState(gpsState, 128, 4);
				StateCodec.commit();
				return;
			} else if (poiVisited == true && wifiExit == true) {
				service.setPowerState(PowerState.WAKEUP, false);
				editor.putLong("forcewake_time",
						System.currentTimeMillis() + 2 * 60 * 1000 + 30 * 1000);
				editor.commit();
				Logger.logInfo(TAG,
						"New network location and wifi decreased, wake up GPS.");
				Logger.logInfo(TAG,
						"[OFF]=>[Wake]Network Loc Changed and wifi decreased");
				StateCodec.addState(gpsState, 16, 4);
				StateCodec.addState(gpsState, 128, 4);
				StateCodec.commit();
				return;
			} else {
				// The centroid test runs only when lastEventType is not 5, and it needs a move of
				// more than 500 m.
				if (ControllerFlags.lastEventType != 5) {
					boolean changeCentroidAndMove = isCentroidMoved(
							timeAfterOff, 500);

					if (changeCentroidAndMove == true && locationReady == false) {
						service.setPowerState(PowerState.WAKEUP, false);
						Logger.logInfo(TAG,
								"Centroid moved and detect motion, wake up GPS");
						Logger.logInfo(TAG,
								"[OFF]=>[Wake]Centroid moved and detect motion");
						StateCodec.addState(gpsState, 32, 4);
						StateCodec.addState(gpsState, 64, 4);
						StateCodec.commit();
						return;
					} else if (changeCentroidAndMove == true
							&& wifiExit == true) {
						service.setPowerState(PowerState.WAKEUP, false);
						Logger.logInfo(TAG,
								"Centroid moved and Wifi decreased, wake up GPS");
						Logger.logInfo(TAG,
								"[OFF]=>[Wake]Centroid moved and wifi decreased.");
						StateCodec.addState(gpsState, 16, 4);
						StateCodec.addState(gpsState, 64, 4);
						StateCodec.commit();

						return;
					}
				}

				// This and the upload rule are reached only when no earlier wakeup condition
				// fired.
				if (ControllerFlags.alarmSet.get() == true && poiVisited == true) {
					service.setPowerState(PowerState.WAKEUP, false);
					Logger.logInfo(TAG,
							"Smooth driving and new network location, wake up GPS");
					Logger.logInfo(
							TAG,
							"[OFF]=>[Wake] Detect smooth driving and new network location");
					StateCodec.addState(gpsState, 512, 4);
					StateCodec.addState(gpsState, 128, 4);
					StateCodec.commit();

					return;
				}

				if (uploadPending == true && locationReady == false) {
					service.setPowerState(PowerState.WAKEUP, false);
					Logger.logInfo(TAG,
							"New cell id and detect motion, wake up GPS");
					Logger.logInfo(TAG,
							"[OFF]=>[Wake] new cell id and detect motion");
					StateCodec.addState(gpsState, 512, 4);
					StateCodec.addState(gpsState, 2048, 4);
					StateCodec.commit();
					return;
				}

				// good to continue
				StateCodec.addState(gpsState, 0, 8);
			}
		} else if (gpsState == PowerState.WAKEUP) {
			// Evaluates the last-fix speed, the speed ratio, no-data and speed over 5 first. It
			// then acts in this order: fix timeout, the wifi and location shutdown, OFF2, the
			// speed-based move to ON2, the ratio-based move to ON2, the ratio shutdown and the
			// no-data shutdown.
			boolean wakeUp2On = false;
			boolean noDataShutdown = false;
			boolean speedShutdown = false;
			boolean speedTurnOn = false;
			boolean speedTurnOff2 = false;
			float currentSpeed = -1;

			Location loc = service.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			if (loc != null) {
				long lastWakeupTime = service.getLastWakeupTime();
				float accuracyThreshold = (float) 36;
				float a = loc.getAccuracy();

				// Requires the last wakeup to be within Config.recentWindowMs and the fix to be
				// accurate to under 36 m, which is stricter than the 50 m used by getSpeedFor.
				if (lastWakeupTime > System.currentTimeMillis()
						- Config.recentWindowMs && a < accuracyThreshold) {
					currentSpeed = loc.getSpeed();

					// The value kept through setAccuracyThreshold is raised to any higher current
					// speed, so it holds the highest speed read so far. Once that value is 2 or
					// more, the next step is ON2.
					if (currentSpeed > service.getAccuracyThreshold()) {
						service.setAccuracyThreshold(currentSpeed);
					}

					if (service.getAccuracyThreshold() >= 2) {
						StateCodec.addState(gpsState, 1, 0);

						wakeUp2On = true;

					}
				} else {
					Logger.logInfo(TAG, "Current speed timestamp expired");
				}
			}

			// check for accuracy
			if (Float.isNaN(watchDogD) == false && watchDogD > 0) {
				if (watchDogD > 45) { // GPS information accuracy is too low.
					StateCodec.addState(gpsState, 4, 0);
				} else if (watchDogD < 15) {
					StateCodec.addState(gpsState, 4, 0);
				}
			}

			// The ratio bands are at least 0.3 to turn on, and 0 to 0.1 to shut down. Between
			// them, or when the ratio is negative, only the no-data count can act.
			if (checkSpeed >= 0.3F) {
				Logger.logInfo(TAG, "Wakeup Checking... ratio: " + roundedCheckSpeed
						+ ", " + highSpeedTime + "/" + totalTime
						+ ". Turning on GPS...");
				Logger.logInfo(TAG, "[WAKE]=>[On] high speed ratio: " + checkSpeed);
				StateCodec.addState(gpsState, 8, 0);
				speedTurnOn = true;
			} else if (checkSpeed <= 0.1F && checkSpeed >= 0) {
				Logger.logInfo(TAG, "Speed Checking... ratio: " + roundedCheckSpeed
						+ ", " + highSpeedTime + "/" + totalTime
						+ ". Shut down GPS... [WAKE]=>[Off] high speed ratio: "
						+ checkSpeed);
				StateCodec.addState(gpsState, 8, 0);
				speedShutdown = true;
			} else if (noDataCount > 10) {
				Logger.logInfo(TAG, "No GPS data. Shut down GPS. [ON]=>[Off] No Data count: " + noDataCount);
				noDataCount = 0;
				StateCodec.addState(gpsState, 2, 0);
				noDataShutdown = true;
			}

			// a speed above 5 m/s moves the GPS to OFF2 state unless syncing
			boolean isSyncing = ControllerFlags.syncing.get();
			if (currentSpeed > 5 && isSyncing == false) {
				StateCodec.addState(gpsState, 1, 0);
				speedTurnOff2 = true;
			}

			long lastWakeupTime = service.getLastWakeupTime();
			boolean isNoCallback = now - lastWakeupTime > gpsFixTimeoutInterval;

			boolean wifiEntrance = ControllerFlags.wifiEntrance.get();
			boolean poiVisited = ControllerFlags.poiVisited.get();
			boolean locationReady = ControllerFlags.locationReady.get();

			if (isNoCallback) { // time out for wake
				StateCodec.addState(gpsState, 1024, 2);
				service.setPowerState(PowerState.OFF, false);
				Logger.logInfo(TAG, "GPS no callback. Shutdown GPS.");
				StateCodec.commit();
				return;
			} else if (wifiEntrance == true && poiVisited == false && locationReady == true) {
				service.setPowerState(PowerState.OFF, false);
				Logger.logInfo(TAG, "Wifi, network location and motion Shutdown GPS");
				Logger.logInfo(TAG, "[Wakeup]Wifi, network location and motion shut down GPS.");
				StateCodec.addState(gpsState, 16, 0);
				StateCodec.addState(gpsState, 128, 0);
				StateCodec.addState(gpsState, 32, 0);
				StateCodec.addState(gpsState, 0, 2);
				StateCodec.commit();
				return;
			} else if (speedTurnOff2 == true) {
				Logger.logInfo(TAG, "Wakeup ==> Off2, s=" + currentSpeed);
				service.setPowerState(PowerState.OFF2, false);
				Logger.logInfo(TAG, "Fast enough. Enter driving mode.");
				StateCodec.addState(gpsState, 0, 16);
				StateCodec.commit();
				return;
			} else if (wakeUp2On == true) { // leaves wake state
				service.setPowerState(PowerState.ON2, false);
				Logger.logInfo(TAG, "High current speed. Turning GPS on...");
				Logger.logInfo(TAG, "[WAKE]=>[On]current speed: "
						+ service.getAccuracyThreshold() + "m/s");
				StateCodec.addState(gpsState, 0, 32);
				StateCodec.commit();
				return;
			} else if (speedTurnOn == true) {
				service.setPowerState(PowerState.ON2, false);
				Logger.logInfo(TAG, "Speed ratio turn GPS on.");
				StateCodec.addState(gpsState, 0, 32);
				StateCodec.commit();
				return;
			} else if (speedShutdown == true) {
				service.setPowerState(PowerState.OFF, false);
				Logger.logInfo(TAG, "Speed ratio shut down GPS.");
				StateCodec.addState(gpsState, 0, 2);
				StateCodec.commit();
				return;
			} else if (noDataShutdown == true) {
				service.setPowerState(PowerState.OFF, false);
				Logger.logInfo(TAG, "No GPS data. Shut down GPS.");
				StateCodec.addState(gpsState, 0, 2);
				StateCodec.commit();
				return;
			} else {
				// keep wake state
				StateCodec.addState(gpsState, 0, 8);
			}
		}

		// Reached only by paths that keep the current state (including an unexpired HOT state),
		// which are the only ones that update lastState.
		StateCodec.commit();
		lastState = gpsState;
	}

	/**
	 * Compares the newest sample in the last time seconds against the centroid of those same
	 * samples. It returns true only when the distance is more than d metres and under 100 km. For
	 * example, a newest point 800 m from the centroid with d = 500 counts as moved.
	 */
	private boolean isCentroidMoved(int time, int d) {
		ArrayList<LocationSample> recentEntries = dataStore
				.getRecentEntries(time, false);
		lastCentroid = computeCentroid(recentEntries);
		LocationSample lastPoint = findLastPoint(recentEntries);

		if (lastCentroid == null) {
			Logger.logInfo(TAG, "Centriod is null when checking centroid in GPS OFF");
			return false;
		}

		if (lastPoint == null) {
			Logger.logInfo(TAG, "Last point is null when checking centroid in GPS OFF");
			return false;
		}
		
		// Find distance between centroid and latest position
		float[] results = new float[5];
		// A zero latitude or longitude on either point disables the test instead of measuring from
		// 0,0.
		if (lastPoint.getLatE6() == 0 || lastPoint.getLngE6() == 0) {
			return false;
		}
		if (lastCentroid.getLatE6() == 0 || lastCentroid.getLngE6() == 0) {
			return false;
		}
		Location.distanceBetween(lastPoint.getLatE6() / 1.0E6,
				lastPoint.getLngE6() / 1.0E6, lastCentroid.getLatE6() / 1.0E6,
				lastCentroid.getLngE6() / 1.0E6, results);
		float distance = results[0];
		if (distance > d && distance < 100000.0f) {
			Logger.logInfo(TAG, "centroid moved " + (int) distance + "m");
			return true;
		}

		return false;
	}

	/**
	 * Returns -1 and stores zero stats when no speed samples can be built. This lets callers tell
	 * no data apart from a true ratio of 0.
	 */
	private float computeSpeedRatio(
			float threshold,
			java.util.ArrayList<LocationSample> bufferList,
			ALCoreService service, java.util.HashMap<String, Integer> stats) {
		java.util.ArrayList<SpeedSample> speedList = selectSpeedSamples(
				bufferList, service);
		if (speedList.size() == 0) {
			Logger.logInfo("ALAnalyzer",
					"speed list is empty. buffer row list: "
							+ bufferList.toString());
			stats.put("highSpeedTime", new Integer(0));
			stats.put("totalTime", new Integer(0));
			return -1;
		}

		return computeHighSpeedRatio(speedList, threshold, stats);
	}

	private LatLngE6 computeCentroid(List<LocationSample> rowList) {
		long latTotal = 0;
		long lngTotal = 0;
		int cnt = 0;

		ListIterator<LocationSample> it = rowList.listIterator();
		while (it.hasNext()) {
			LocationSample row = it.next();
			// Sums are kept in long because E6 coordinates reach about 180,000,000, and a few
			// dozen of them would overflow an int.
			latTotal = latTotal + (long) row.getLatE6();
			lngTotal = lngTotal + (long) row.getLngE6();
			cnt++;
		}

		// Returns null on an empty list; isCentroidMoved treats that as not moved.
		if (cnt == 0) {
			return null;
		}

		latTotal = Math.round(latTotal / cnt * 1.0f);
		lngTotal = Math.round(lngTotal / cnt * 1.0f);

		return new LatLngE6((int) latTotal, (int) lngTotal);
	}

	/**
	 * Time-weighted share of samples at or above the threshold. For example, with threshold 1.0
	 * and samples (0.5, 10 s), (2.0, 30 s) and (50, 20 s), the 50 is skipped, giving 30/40 = 0.75.
	 * The stats map receives both totals before the method returns.
	 */
	private float computeHighSpeedRatio(
			java.util.ArrayList<SpeedSample> speedList, float threshold,
			java.util.HashMap<String, Integer> stats) {

		int totalTime = 0;

		/* time (seconds) spent in speed higher than threashold */
		int highSpeedTime = 0;
		java.util.ListIterator<SpeedSample> it = speedList.listIterator();
		while (it.hasNext()) {
			SpeedSample speed = it.next();

			// Speeds above 45 are left out of both totals.
			if (speed.speed > 45) {
				continue;
			}

			// Negative speeds are only logged and still count; a negative one at or above the
			// threshold is not possible, so it adds only to the total.
			if (speed.speed < 0) {
				Logger.logInfo("computeHighSpeedRatio", "Error: negative speed: " + speed.speed);
			}

			if (speed.speed >= threshold) {
				highSpeedTime += speed.duration;
			}
			totalTime += speed.duration;
		}

		stats.put("highSpeedTime", new Integer(highSpeedTime));
		stats.put("totalTime", new Integer(totalTime));
		// Returns -1 when every sample was skipped or had zero duration.
		if (totalTime > 0) {
			return (highSpeedTime * 1.0f / totalTime);
		}

		Logger.logInfo("ALAnalyzer", "total time is 0. Speed list: "
				+ speedList.toString());

		return -1.0f;
	}
	
	private java.util.ArrayList<SpeedSample> selectSpeedSamples(
			java.util.ArrayList<LocationSample> buffer, ALCoreService service) {
		if (buffer.size() > 9) {
			return buildSpeedSamples(buffer, service);
		} else {
			return buildSpeedSamples(buffer, service);
		}
	}

	private float averageWeightedRatio(int timeSpan, RawDataStore datastore) {
		java.util.ArrayList<LocationSample> rows = datastore.getRecentEntries(timeSpan, true);
		return computeWeightedRatio(rows);
	}

	/**
	 * Averages accuracy over time, walking from the newest row back. Each usable row is weighted
	 * by the gap up to the next newer usable row, with the newest row measured to now. Rows below
	 * WAKEUP and rows with zero or negative accuracy are skipped without moving the time marker.
	 * An empty or null list yields 0.
	 */
	private float computeWeightedRatio(java.util.ArrayList<LocationSample> rows) {
		int this_time = (int) (System.currentTimeMillis() / 1000);
		int cumulative_time = 0;
		float cumulative_accuracy = 0;

		if (rows == null || rows.size() == 0) {
			return cumulative_accuracy;
		}

		int i = rows.size() - 1;

		while (i >= 0) {
			LocationSample row = rows.get(i);
			PowerState onState = row.getGpsState();
			// only rows logged in WAKEUP or a higher state count
			if (onState.getCode() < PowerState.WAKEUP.getCode()) {
				i = i - 1;
				continue;
			}

			int last_time = row.getLogTime();
			int accuracyE3 = row.getAccuracyE3();

			// The stored value is scaled by 1e-2 to get metres. For example, 1500 becomes 15 m.
			if (accuracyE3 > 0) {
				float accuracy_m = accuracyE3 * 1e-2f;
				cumulative_time = cumulative_time + (this_time - last_time);
				cumulative_accuracy = cumulative_accuracy
						+ (this_time - last_time) * accuracy_m;
				this_time = last_time;
			}
			i = i - 1;

		}

		if (cumulative_time > 0) {
			cumulative_accuracy = cumulative_accuracy / cumulative_time;
		}

		return cumulative_accuracy;
	}

	/**
	 * Makes one speed sample for each window of three consecutive rows a, b and c, so n rows give
	 * at most n-2 samples. Rows must be in ascending log time, or negative gaps give negative
	 * speeds.
	 */
	private java.util.ArrayList<SpeedSample> buildSpeedSamples(
			java.util.ArrayList<LocationSample> bufferRows, ALCoreService service) {
		int len = bufferRows.size();
		java.util.ArrayList<SpeedSample> speedSampleList = new java.util.ArrayList<SpeedSample>();
		float[] results = new float[5];

		int i;
		for (i = 0; i < len - 2; i++) {
			LocationSample a = bufferRows.get(i);
			LocationSample b = bufferRows.get(i + 1);
			LocationSample c = bufferRows.get(i + 2);

			/* distance between a and c */
			Location.distanceBetween((double) a.getLatE6() / 1E6, a.getLngE6()
					/ 1E6, c.getLatE6() / 1E6, c.getLngE6() / 1E6, results);
			float d = results[0];

			/* distance between a and b */
			Location.distanceBetween((double) a.getLatE6() / 1E6, a.getLngE6()
					/ 1E6, b.getLatE6() / 1E6, b.getLngE6() / 1E6, results);
			float ab = results[0];

			/* distance between b and c */
			Location.distanceBetween((double) b.getLatE6() / 1E6, b.getLngE6()
					/ 1E6, c.getLatE6() / 1E6, c.getLngE6() / 1E6, results);
			float bc = results[0];

			float speed;
			int speedTime;

			// When the path through b is at least twice the straight a-to-c distance, b is treated
			// as a jitter point and the straight line is used. For example, with ab = 50, bc = 50,
			// d = 20 and 20 s, the speed is 1.0. A straight path with ab = 30, bc = 30 and 10 s
			// legs instead averages the two legs to (3 + 3)/2 = 3.0.
			if (ab + bc >= 2 * d) {
				int dt = c.getLogTime() - a.getLogTime();

				if (dt == 0) {
					continue;
				}

				speed = d / dt;
				speedTime = Math.round((a.getLogTime() + c.getLogTime()) / 2);
			} else {
				int dt1 = b.getLogTime() - a.getLogTime();
				int dt2 = c.getLogTime() - b.getLogTime();

				if (dt1 == 0 && dt2 == 0) {
					continue;
				}

				// When one leg has zero time, only half of the other leg's speed is used, since
				// the other half of the average is missing.
				if (dt1 == 0) {
					speed = bc / dt2 / 2;
				} else if (dt2 == 0) {
					speed = ab / dt1 / 2;
				} else {
					speed = bc / dt2 / 2 + ab / dt1 / 2;
				}

				speedTime = b.getLogTime();
			}

			// A negative speed stops the whole build; the samples collected so far are still
			// returned.
			if (speed < 0) {
				Logger.logInfo("ALAnaylzer", "Error: speed less than 0! speed="
						+ speed);
				break;
			}

			// Each sample covers half the a-to-c span in whole seconds; for example, a span of 20
			// s gives 10 s.
			int speedDuration = Math.round((c.getLogTime() - a.getLogTime()) / 2);

			speedSampleList.add(new SpeedSample(speed, speedTime,
					speedDuration));
		}

		return speedSampleList;
	}

	/**
	 * Returns the row with the largest log time, keeping the first one on ties. An empty list
	 * returns a new LocationSample instead of null.
	 */
	private LocationSample findLastPoint(ArrayList<LocationSample> list) {
		LocationSample lastPoint = new LocationSample();

		int maxT = -1;
		int maxIdx = -1;
		int i = 0;
		while (i < list.size()) {
			LocationSample l = list.get(i);
			int time = l.getLogTime();
			if (time > maxT) {
				maxT = time;
				maxIdx = i;
			}

			i++;
		}

		if (maxIdx >= 0) {
			lastPoint = list.get(maxIdx);
		}

		return lastPoint;
	}
}
