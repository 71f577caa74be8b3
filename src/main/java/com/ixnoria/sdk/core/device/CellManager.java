package com.ixnoria.sdk.core.device;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.ixnoria.sdk.core.ALCoreService;
import com.ixnoria.sdk.core.Config;
import com.ixnoria.sdk.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to retrieve information regarding the cellular network.
 * 
 * Currently it supports CDMA and GSM.
 * 
 */
public class CellManager {

  private static final String TAG = CellManager.class.getSimpleName();
  private static CellManager instance = null;

  private TelephonyManager telephonyManager = null;
  private SignalListener listener = null;
  private Context context = null;
  private JSONObject cellInfo = null;

  /* the cell ID for a GSM network.  */
  private int cellId = 0;

  /* the location area code for a GSM network. */
  private int lac = 0;

  /* the last reported signal strength */
  private int signalStrength = 0;

  /* the base station ID for a CDMA network */
  private int baseStationId = 0;

  /* the network ID for a CDMA network */
  private int networkId = 0;

  /* the system id for a CDMA network */
  private int systemId = 0;

  /* the latitude of the base station transmitter if it is known */
  private double baseLatitude;

  /* the longitude of the base station transmitter if it is known */
  private double baseLongitude;

  private ALCoreService service = null;

  /**
   * Constructor which takes an android service context
   */
  private CellManager (ALCoreService service) {

    // With location disabled, nothing below runs, telephonyManager stays null and refresh does
    // nothing.
    if(!Config.locationEnabled) {
        Logger.logInfo(TAG, "Cell scan not enabled yet");

    }else {
        this.service = service;
        this.context = service.appContext;

        this.telephonyManager = (TelephonyManager) this.context
                .getSystemService(Context.TELEPHONY_SERVICE);
        this.listener = new SignalListener();
        // Configure the listener to look for signal strength. This is what enables the
        // listener to be notified upon signal strength changes.

        if(!Config.wifiOnly) {
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }

        Logger.logInfo(TAG, "ALCellManager init");
    }

 }
  
  public JSONObject getCellInfo() {
	  return cellInfo;
  }

  public static boolean isInstantiated() {

    return (instance != null);
  }

  /**
   * The service argument is used only on the first call; later calls return the existing instance.
   */
  public static CellManager getInstance(ALCoreService service) {

    if (instance == null) {

      instance = new CellManager(service);
    }

    return instance;
  }

  public void refresh() {

	  if(telephonyManager != null){
      Logger.logInfo(TAG, "ALCellManager cell refresh");
		  // Replaced on every refresh. For phone types other than GSM or CDMA it stays an empty
		  // object.
		  cellInfo = new JSONObject();
		  int type = telephonyManager.getPhoneType();
		  if(type == TelephonyManager.PHONE_TYPE_GSM){
			  GsmCellLocation location =
					  (GsmCellLocation)telephonyManager.getCellLocation();
			  // When no location is available, the cellId and lac from the previous refresh are
			  // reported again.
			  if(location != null){
				  cellId = location.getCid();
				  lac = location.getLac();
			  }
			  try {
				  cellInfo.put("cellId", cellId);
				  cellInfo.put("lac", lac);
				  cellInfo.put("strength", signalStrength);
				  cellInfo.put("type", "gsm");
			  } catch (JSONException e) {

          Logger.logError(TAG, "error in ALCellManager.refresh: " + e.getMessage());
			  }
		  }else if(type == TelephonyManager.PHONE_TYPE_CDMA){
			  CdmaCellLocation location =
					  (CdmaCellLocation)telephonyManager.getCellLocation();
			  // As with GSM, earlier CDMA values are reused when the location is null.
			  if(location != null){
				  baseStationId = location.getBaseStationId();
				  networkId = location.getNetworkId();
				  systemId = location.getSystemId();
				  baseLatitude = location.getBaseStationLatitude();
				  baseLongitude = location.getBaseStationLongitude();

			  }

			  try {
				  cellInfo.put("baseStationId", baseStationId);
				  cellInfo.put("networkId", networkId);
				  cellInfo.put("systemId", systemId);
				  cellInfo.put("latitude", baseLatitude);
				  cellInfo.put("longitude", baseLongitude);
				  cellInfo.put("type", "cdma");		       
			  } catch (JSONException e) {
          Logger.logError(TAG, "error in ALCellManager.refresh: " + e.getMessage());
			  }

		  }  

	  }

  }
  /**
   * Requires telephonyManager to be set, which happens only on the location-enabled path. It
   * unregisters before clearing instance, so the next getInstance builds a new manager.
   */
  public void stop(){

	  telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
    instance=null;
  }

  /**
   * Static, so it reaches its manager through instance and writes that manager's signalStrength.
   */
  private static class SignalListener extends PhoneStateListener {

	  public void onSignalStrengthsChanged(SignalStrength signalStrength) {

		  int type = instance.telephonyManager.getPhoneType();
		  if(type == TelephonyManager.PHONE_TYPE_CDMA){
			  instance.signalStrength = signalStrength.getCdmaDbm();

		  }else if(type == TelephonyManager.PHONE_TYPE_GSM){
			  instance.signalStrength = signalStrength.getGsmSignalStrength();

		  }

	  }
  }
}
