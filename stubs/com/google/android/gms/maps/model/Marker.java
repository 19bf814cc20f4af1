// Stand-in for Google Play services' Marker: a marker on the stand-in map, made by GoogleMap.addMarker.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

	private final Collection<Marker> map;
	private LatLng position;
	private final String title;
	private final String snippet;

	/** Takes the values of options; map is the map's collection of markers, which remove() leaves. */
	public Marker(MarkerOptions options, Collection<Marker> map) {
		this.map = map;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void remove() {
		map.remove(this);
	}
}
