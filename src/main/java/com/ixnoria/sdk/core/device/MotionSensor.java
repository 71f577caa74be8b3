/*
 * Turns raw accelerometer samples into a rolling 20-slot history of motion states and pushes the
 * results into shared controller flags and observer events. onSensorChanged stores every sample in
 * a 600-entry circular buffer. About every 3 seconds it posts detectMove2 to a Handler.
 * detectMove2 reads the samples that arrived since the previous pass, analyzeReadings summarises
 * them, and the resulting state is shifted into history. The whole history is then scored to set
 * flags, possibly trigger network registration through triggerAlarm, and notify observers via
 * updateMovementState. Sensor callbacks and detectMove2 lock on the same instance monitor, so
 * buffer and history updates do not interleave.
 */
package com.ixnoria.sdk.core.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.ixnoria.sdk.core.ALCoreService;
import com.ixnoria.sdk.core.Config;
import com.ixnoria.sdk.core.ControllerFlags;
import com.ixnoria.sdk.core.ObserverHub;
import com.ixnoria.sdk.core.PowerState;
import com.ixnoria.sdk.core.model.CircularBuffer;
import com.ixnoria.sdk.core.model.EventType;
import com.ixnoria.sdk.core.model.SensorReading;
import com.ixnoria.sdk.core.model.TypedEvent;
import com.ixnoria.sdk.logging.Logger;

import java.util.List;
import java.util.Observable;

public class MotionSensor extends Observable implements SensorEventListener
{
	
	private float accelX = 0;
	private float accelY = 0;
	private float accelZ = 0;
	private float magnitude = 0;
	
	private float proximity = 10;
	/**
	 * windowStart is the start of the current 3 s window; 0 means no sample has arrived yet.
	 */
	private long windowStart = 0, firstSampleTime = 0;
	/**
	 * Actual length in ms of the window just closed. detectMove2 uses it to decide how many
	 * history slots the window covers.
	 */
	private long duration = 0;
	// motion state per 3s window, newest last; 3 marks a window without data
	private int[] history = new int[20];
	private int[] backupHistory = new int[20];
	
	/**
	 * Mean acceleration of the previous window. It starts at length 9.8 along z, so the first
	 * window is compared against that vector.
	 */
	private float prevX = 0;
	private float prevY = 0;
	private float prevZ = 9.8f;
	
	private boolean active = true;
	/**
	 * Holds the latest 600 readings. detectMove2 reads only the slice added since its previous
	 * pass.
	 */
	private CircularBuffer<SensorReading> readings = new CircularBuffer<SensorReading>(600);
	private SensorReading reading;
	private SensorManager sensorManager;
	/**
	 * Static, like the two last-state fields below, so its value outlives stop() and a new
	 * instance from getInstance.
	 */
	private static int lastDetectTime = 0;
	/**
	 * Buffer head seen by the previous detectMove2 pass. The next pass starts one position after
	 * it.
	 */
	private int lastIndex = -1;
	
	private static MotionSensor instance = null;
	private static Handler handler;
	
	private ALCoreService alService;
	
	/**
	 * Returns the history newest first, one digit per slot. If no window has closed for more than
	 * half of SENSOR_TIMEOUT, including before the first sample while windowStart is 0, every slot
	 * is reported as 3 instead.
	 */
	public String getHistoryString()
	{
		StringBuilder str = new StringBuilder();
		if (System.currentTimeMillis() - windowStart > Config.SENSOR_TIMEOUT / 2)
		{
			// error, too long
			for (int i = history.length - 1; i >= 0; i--)
			{
				str.append(3);
			}
			// In test mode a stale window re-registers the accelerometer listener and counts an
			// error.
			if (Config.testMode)
			{
				unregisterSensor();
				registerSensor();
				ControllerFlags.incrementErrorCount();
			}
		}
		else
		{
			for (int i = history.length - 1; i >= 0; i--)
			{
				str.append(history[i]);
			}
		}
		return str.toString();
	}
	
	
	private MotionSensor(ALCoreService alService)
	{
		super();
		this.alService = alService;
		active = true;
		registerSensor();
		lastDetectTime = (int) (System.currentTimeMillis() / 1000);
		for (int i = 0; i < history.length; i++)
		{
			history[i] = 3;
			backupHistory[i] = 3;
		}
	}
	
	/**
	 * Creates the instance on first call, subscribes ObserverHub and creates the Handler. An
	 * Android Handler built this way binds to the calling thread's Looper, so detectMove2 later
	 * runs on that thread.
	 */
	public static synchronized MotionSensor getInstance(ALCoreService alService)
	{
		if (instance == null)
		{
			instance = new MotionSensor(alService);
			instance.addObserver(ObserverHub.getInstance());
			handler = new Handler();
		}
		return instance;
	}
	
	public void registerSensor()
	{
		// get hardware sensor
		sensorManager = (SensorManager) alService.appContext.getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(MotionSensor.this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		Logger.logInfo("ALMotionSensor", "Motion sensor registered + | speed=" + SensorManager.SENSOR_DELAY_GAME);
	}
	
	/**
	 * Clearing instance makes the next getInstance build a fresh sensor with a reset history.
	 */
	public void stop()
	{
		unregisterSensor();
		instance = null;
	}
	
	public void unregisterSensor()
	{
		if (sensorManager != null)
		{
			sensorManager.unregisterListener(this);
			sensorManager = null;
		}
	}
	
	private static int detectCount = 0;
	private static int sampleCount = 0;
	
	/**
	 * Closes one window and classifies it. It returns the second-based time of the last walking
	 * detection.
	 */
	public synchronized int detectMove2()
	{
		detectCount++;
		float[] metrics = new float[10];
		int startIndex = lastIndex + 1;
		int lastIndex2 = readings.getHead();
		lastIndex = lastIndex2;
		
		boolean forceStationary = false;
		float sd = analyzeReadings(readings.getRange(startIndex, lastIndex2), metrics);
		// With fewer than two readings, the window is stored as state 3 (no data) and
		// locationReady is cleared.
		if (sd == -1.0f)
		{
			forceStationary = true;
			ControllerFlags.locationReady.set(false);
		}
		// Rounds the window length to whole 3 s slots. For example, 7600 ms gives round(2.53) = 3,
		// so three slots receive this window's state. A short window still fills at least one
		// slot.
		int offset = Math.round(1.0f * duration / 3000);
		if (offset < 1)
		{
			Logger.logError("ALMotionSensor", "offset<1 in detectMove(): " + offset + ", duration=" + duration);
			offset = 1;
		}
		
		// Shifts history left by offset so older states fall off the front and the newest slots
		// sit at the end.
		for (int i = 0; i < history.length - offset; i++)
		{
			history[i] = history[i + offset];
		}
 		
		// analyze 3s window
		int state = 3;
		
		if (forceStationary)
		{
			state = 3;
		}
		else
		{
			// Distance between this window's mean acceleration vector and the previous one.
			float sum = (float) Math.sqrt(0.0f
					+ (metrics[5] - prevX) * (metrics[5] - prevX)
					+ (metrics[6] - prevY) * (metrics[6] - prevY)
					+ (metrics[7] - prevZ) * (metrics[7] - prevZ));
			prevX = metrics[5];
			prevY = metrics[6];
			prevZ = metrics[7];
			// Relative change above 0.3 gives state 4. For example, a move from (0,0,9.8) to
			// (0,3,9.3) is about 3.04 apart, and 3.04 / 9.8 ≈ 0.31.
			if (sum / (metrics[4] + 1e-6f) > 0.3f)
			{
				// mean acceleration vector moved noticeably
				state = 4;
			}
			else
			{
				// Magnitude standard deviation over mean magnitude. For a mean of 9.8, an SD up to
				// 0.196 gives 0, up to 0.98 gives 2, and above that gives 1.
				float diffSum = Math.abs(metrics[0] / (metrics[4] + 1e-6f));
				if (diffSum <= 0.02f)
				{
					state = 0;
				}
				else if (diffSum > 0.02f && diffSum <= 0.1f)
				{
					state = 2;
				}
				else
				{
					state = 1;
				}
			}
		}
		
		for (int i = history.length - 1; i >= (history.length - offset); i--)
		{
			if (i < 0) break;
			history[i] = state;
		}
		
		// score the whole history
		int count3ptsR = 0;
		int countRegster = 0;
		
		int currentTime = (int) (System.currentTimeMillis() / 1000);
		boolean stopped = true;
		
		float walkingPoints = 0;
		int runningPoints = 0;
		float movementScore = 0;
		float detectScore = 0;
		
		// Per-slot scores: 0 adds 1, or 2.25 when GPS is OFF2. State 1 adds 1, 2 adds 4 and one
		// running point, 3 adds 0, and 4 subtracts 7. The walking points per slot are 0 for state
		// 0, 1 for states 1–3, and 0.5 for state 4.
		for (int i = 0; i < history.length; i++)
		{
			if (history[i] == 3)
			{
				count3ptsR++;
			}
			if ((history[i] != 3)
					&& (history[i] != 0))
			{
				stopped = false;
			}
			if (history[i] == 1 || history[i] == 4)
			{
				countRegster += 1;
			}
			else if (history[i] == 2)
			{
				countRegster += 2;
			}
			if (history[i] < 3)
			{
				if (history[i] > 0)
					walkingPoints += 1;
				detectScore += history[i];
				movementScore += history[i];
				if (ALCoreService.getGpsState() == PowerState.OFF2)
				{
					if (history[i] == 0)
					{
						detectScore += 1.25f;
						movementScore += 1.25f;
					}
				}
			}
			else
			{
				walkingPoints += (5 - history[i]) / 2.0f;
				if (history[i] == 4)
				{
					movementScore -= 7;
					detectScore -= 7;
				}
			}
			if (history[i] == 0)
			{
				detectScore += 1;
				movementScore += 1;
			}
			else if (history[i] == 2)
			{
				detectScore += 2;
				movementScore += 2;
				runningPoints++;
			}
		}
		// motionSensing is true only when every slot is 0 or 3.
		ControllerFlags.motionSensing.set(stopped);
		
		int[] state_count = new int[5];
		// Most frequent state among the last five slots. Ties go to the lower state number because
		// the comparison is strict.
		int maxIndex = dominantRecentState(state_count);
		if (maxIndex != lastNotifiedState && maxIndex != 3)
		{
			setChanged();
			Integer changed = Integer.valueOf(maxIndex);
			notifyObservers(new TypedEvent(EventType.MOTION, changed));
			lastNotifiedState = maxIndex;
		}
		
		updateMovementState(maxIndex, alService);
		
		// More than 16 of the 20 slots without data sets syncing, which skips the registration
		// block below.
		if (count3ptsR > 16)
		{
			ControllerFlags.syncing.set(true);
		}
		else
		{
			ControllerFlags.syncing.set(false);
		}
		
		// registered needs a weight of at least 6, where states 1 and 4 count 1 and state 2 counts
		// 2. Three slots of state 2 are enough.
		if (countRegster >= 6)
		{
			ControllerFlags.registered.set(true);
		}
		else
		{
			ControllerFlags.registered.set(false);
		}
		
		if (!ControllerFlags.syncing.get())
		{
			long curtime = System.currentTimeMillis();
			if (ControllerFlags.registered.get())
			{
				if (ALCoreService.getGpsState() == PowerState.OFF)
				{
					triggerAlarm();
				}
			}
			else
			{
				if (ALCoreService.getGpsState() == PowerState.OFF)
				{
					ControllerFlags.recordSample(false);
					if (!Config.sensorEnabled)
					{
						// If no alarm has run for 10 minutes (600000 ms), the network listener is
						// removed and the wifi lock is released.
						if ((curtime - alService.lastRestartTime > 600000L)
								&& alService.isNetworkRegistered())
						{
							alService.clearNetworkListener();
							WifiScanner.getInstance(
									alService.appContext).releaseLock();
						}
					}
				}
			}
		}
		
		// Needs a score of 38, for example ten slots of state 2 (4 × 10 = 40). Twenty slots of
		// state 0 give only 20, unless GPS is OFF2, where they give 45.
		if (movementScore >= 38)
		{
			ControllerFlags.alarmSet.set(true);
		}
		else
		{
			ControllerFlags.alarmSet.set(false);
		}
		int[] historyCount = new int[5];
		for (int i = 0; i < history.length; i++)
		{
			historyCount[history[i]]++;
		}
		// checkinDone also holds when at least one state-2 slot exists and states 0 and 2 together
		// fill 15 or more slots.
		if (detectScore >= 38
				|| (historyCount[2] > 0 && (historyCount[2]
						+ historyCount[0] >= 15)))
		{
			ControllerFlags.checkinDone.set(true);
		}
		else
		{
			ControllerFlags.checkinDone.set(false);
		}
		if (runningPoints > 12)
		{
			if (ALCoreService.getGpsState() == PowerState.OFF)
			{
				triggerAlarm();
			}
			ControllerFlags.controllerActive.set(true);
		}
		else
		{
			ControllerFlags.controllerActive.set(false);
		}
		// Eleven walking points set lastDetectTime to now and clear locationReady. Eleven slots of
		// state 1 or 2 are enough, as are eleven slots of state 3.
		if (walkingPoints >= 11)
		{
			ControllerFlags.locationReady.set(false);
			lastDetectTime = currentTime;
		}
		else
		{
			ControllerFlags.locationReady.set(true);
		}
		
		return lastDetectTime;
	}
	
	/**
	 * Maps the GPS power state and the dominant recent state onto a MOVEMENT event value of 1, 2
	 * or 3. The event is sent and spoken only when the value differs from lastMovementState.
	 */
	private void updateMovementState(int maxIndex, final ALCoreService alService)
	{
		PowerState gpsState = ALCoreService.getGpsState();
		if (gpsState == PowerState.OFF2)
		{
			if (3 != lastMovementState)
			{
				setChanged();
				Integer changed = Integer.valueOf(3);
				notifyObservers(new TypedEvent(EventType.MOVEMENT, changed));
				alService.speak("Fast moving GPS is off2");
				lastMovementState = 3;
			}
		}
		else if (gpsState == PowerState.ON ||
				gpsState == PowerState.ON2 ||
				gpsState == PowerState.WALK)
		{
			if (maxIndex == 2)
			{
				if (2 != lastMovementState)
				{
					setChanged();
					notifyObservers(new TypedEvent(EventType.MOVEMENT,
							Integer.valueOf(2)));
					alService.speak("Fast moving GPS is on");
					lastMovementState = 2;
				}
			}
			else if (maxIndex == 1)
			{
				if (2 != lastMovementState)
				{
					setChanged();
					notifyObservers(new TypedEvent(EventType.MOVEMENT,
							Integer.valueOf(2)));
					alService.speak("Slow moving GPS is on");
					lastMovementState = 2;
				}
			}
			else
			{
				if (1 != lastMovementState)
				{
					setChanged();
					notifyObservers(new TypedEvent(EventType.MOVEMENT,
							Integer.valueOf(1)));
					alService.speak("Not moving GPS is on");
					lastMovementState = 1;
				}
			}
		}
		else if (gpsState == PowerState.WAKEUP)
		{
			// In WAKEUP, state 0 sends nothing and leaves the last value in place.
			if (maxIndex != 0)
			{
				if (2 != lastMovementState)
				{
					setChanged();
					notifyObservers(new TypedEvent(EventType.MOVEMENT,
							Integer.valueOf(2)));
					alService.speak("Slow moving GPS wakeup");
					lastMovementState = 2;
				}
			}
		}
		else
		{
			if (1 != lastMovementState)
			{
				setChanged();
				Integer changed = Integer.valueOf(1);
				notifyObservers(new TypedEvent(EventType.MOVEMENT, changed));
				alService.speak("Not moving GPS else");
				lastMovementState = 1;
			}
		}
	}


	private static int lastNotifiedState = 3;
	private static int lastMovementState = 0;
	
	/**
	 * Counts the last five slots into stateCount, which must have at least five entries because
	 * history values range from 0 to 4.
	 */
	public int dominantRecentState(int[] stateCount)
	{
		int start=history.length - 5;
		for (int i = history.length - 1; i >= start; i--)
			stateCount[history[i]]++;

		int maxIndex = -1;
		int maxCount = 0;
		for (int i = 0; i < 5; i++)
		{
			if (stateCount[i] > maxCount)
			{
				maxCount = stateCount[i];
				maxIndex = i;
			}
		}
		return maxIndex;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
	
	/**
	 * Records a positive sample. When the sensor is disabled, detection is allowed and no listener
	 * is registered, it registers the network listener, runs the controller and stamps
	 * lastRestartTime for the 10-minute release check in detectMove2.
	 */
	private void triggerAlarm()
	{
		ControllerFlags.recordSample(true);
		if (!Config.sensorEnabled
				&& ControllerFlags.shouldDetect()
				&& !alService.isNetworkRegistered())
		{
			alService.registerNetworkListener();
			Logger.logInfo("MotionSensor",
					"turn on alarm by motion");
			alService.runControllerNow();
			alService.lastRestartTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Every accelerometer sample is stored. While active, the first sample at or after 3 s past
	 * windowStart closes the window and queues detectMove2 on the Handler rather than running it
	 * inside the sensor callback.
	 */
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		Sensor mySensor = event.sensor;
		
		synchronized (this)
		{
			if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER)
			{
				long time = System.currentTimeMillis();
				accelX = event.values[0];
				accelY = event.values[1];
				accelZ = event.values[2];
				
				magnitude = (float) Math.sqrt(accelX * accelX + accelY * accelY
						+ accelZ * accelZ);
				reading = new SensorReading(time, accelX, accelY, accelZ,
						magnitude, proximity);
				readings.add(reading);
				if (this.active)
				{
					if (windowStart == 0)
						windowStart = time;
					if (firstSampleTime == 0)
						firstSampleTime = time;
					if (time - windowStart >= 3000)
					{
						duration = time - windowStart;
						windowStart = time;
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									detectMove2();
								}
								catch (Exception ex)
								{
									Logger.logError("ALMotionSensor",
											"Thread of detectMove() has a crash !!!"
													+ ex.getMessage());
								}
							}
						});
					}
				}
			}
			else if (mySensor.getType() == Sensor.TYPE_ORIENTATION)
			{
			}
			else if (mySensor.getType() == Sensor.TYPE_PROXIMITY)
			{
				proximity = (float) event.values[0];
			}
		}
	}
	
	// Fills result with the window statistics and returns the summed squared
	// deviation of the magnitude, or -1 if there are not enough readings.
	private float analyzeReadings(List<SensorReading> readings,
			float[] result)
	{
		// The last reading in the list is left out of the mean and variance loops, so at least two
		// readings are needed to get any data.
		int len = readings.size();
		if (len < 2)
		{
			return -1;
		}
		long timeT0 = readings.get(len - 1).time;
		
		float xAvg = 0;
		float yAvg = 0;
		float zAvg = 0;
		float normDataAvg = 0;
		
		int valid = 0;
		for (int i = len - 2; i >= 0; i--)
		{
			SensorReading t = readings.get(i);
			if (t == null)
			{
				continue;
			}
			long time = t.time;
			int pos = (int) (timeT0 - time);
			xAvg += t.x;
			yAvg += t.y;
			zAvg += t.z;
			normDataAvg += t.magnitude;
			valid++;
			timeT0 = time;
		}
		
		// All readings but the last were null, so no statistics can be formed.
		if (valid == 0)
			return -1;
		xAvg /= valid;
		yAvg /= valid;
		zAvg /= valid;
		normDataAvg /= valid;

		float normSd = 0, xAvgVar = 0, yAvgVar = 0, zAvgVar = 0;
		for (int i = len - 2; i >= 0; i--)
		{
			SensorReading t = readings.get(i);
			if (t == null)
			{
				Logger.logInfo("ALDetector", "reading is null at "
						+ i + "/" + len);
				continue;
			}

			// calculate standard deviation
			xAvgVar += (t.x - xAvg) * (t.x - xAvg);
			yAvgVar += (t.y - yAvg) * (t.y - yAvg);
			zAvgVar += (t.z - zAvg) * (t.z - zAvg);
			float tem = (t.magnitude - normDataAvg);
			normSd += (t.magnitude - normDataAvg) * tem;
		}

		if (normSd < 0)
		{
			Logger.logInfo("ALAnalyzer",
					"sd is NaN in analyzeSensorReadings");
			return -1;
		}
		if (valid == 0)
		{
			Logger.logInfo("ALAnalyzer", "totalW=0 in analyzeSensorReadings");
			return -1;
		}
		// result[0] is the population SD of magnitude, and result[4] to result[7] are the mean
		// magnitude and mean x, y and z. result[1] to result[3] are summed squared deviations, not
		// divided by the count.
		result[0] = (float) Math.sqrt(normSd / valid);
		result[1] = xAvgVar;
		result[2] = yAvgVar;
		result[3] = zAvgVar;
		result[4] = normDataAvg;
		result[5] = xAvg;
		result[6] = yAvg;
		result[7] = zAvg;
		result[8] = 0;
		result[9] = 0;
		// Returns the summed squared deviation of magnitude, which is never -1 here. That keeps -1
		// as the only marker of no data.
		return normSd;
	}
	
}
