package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google map: a marker's image, which is not drawn.
 */
public final class BitmapDescriptor {
}
