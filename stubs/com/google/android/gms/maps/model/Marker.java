package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google map: a marker put on it.
 */
public final class Marker {

	private final String title;
	private final LatLng position;

	public Marker(String title, LatLng position) {
		this.title = title;
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public LatLng getPosition() {
		return position;
	}
}
