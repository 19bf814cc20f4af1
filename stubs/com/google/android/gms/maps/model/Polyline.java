// Stand-in for Google Play services' Polyline: a line on the stand-in map, made by GoogleMap.addPolyline.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Polyline {

	private final Collection<Polyline> map;
	final PolylineOptions options;

	/** options describes the line; map is the map's collection of lines, which remove() leaves. */
	public Polyline(PolylineOptions options, Collection<Polyline> map) {
		this.options = options;
		this.map = map;
	}

	public void remove() {
		map.remove(this);
	}
}
