package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google map: marker images.
 */
public final class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor();
	}
}
