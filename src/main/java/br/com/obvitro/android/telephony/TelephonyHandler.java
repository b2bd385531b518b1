/*
 * Returns the device identifier that TelephonyManager reports for the given context's telephony
 * service.
 */
package br.com.obvitro.android.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyHandler {

	/* Telephony Service */

	public static String getPhoneImei(Context iContext) {
		TelephonyManager phoneMngr = (TelephonyManager) iContext.getSystemService(Context.TELEPHONY_SERVICE);
		return phoneMngr.getDeviceId();
	}
}
