package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google map: a marker's image, by resource id.
 */
public final class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
