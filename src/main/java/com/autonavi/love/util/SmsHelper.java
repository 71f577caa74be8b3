/*
 * Opens the SMS app with the recipient and body already filled in, but only when the SIM state is
 * READY. An unknown or absent SIM shows a toast, and any other state does nothing.
 */
package com.autonavi.love.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.autonavi.love.R;

public class SmsHelper {

	public static void sendSmsWithBody(Activity activity, String mobile, String body) {
		int simState = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getSimState();
		if (simState == TelephonyManager.SIM_STATE_UNKNOWN) {
			Toast.makeText(activity, R.string.msg_message_unknow, Toast.LENGTH_SHORT).show();
		} else if (simState == TelephonyManager.SIM_STATE_ABSENT) {
			Toast.makeText(activity, R.string.tel_message_absent, Toast.LENGTH_SHORT).show();
		} else if (simState == TelephonyManager.SIM_STATE_READY) {
			Uri uri = Uri.parse("smsto:"+mobile);
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
			// The smsto: URI carries the number, and the sms_body extra fills in the message text.
			it.putExtra("sms_body", body);
			activity.startActivity(it);
		}
	}

}
