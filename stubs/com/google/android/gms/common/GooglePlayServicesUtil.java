package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services, which are not rebuilt here. ActivityMap asks it only when its
 * map could not be made, and ignores the answer.
 */
public class GooglePlayServicesUtil {

	/** The answer for "services available". */
	public static final int SUCCESS = 0;

	public static int isGooglePlayServicesAvailable(Context context) {
		return SUCCESS;
	}
}
