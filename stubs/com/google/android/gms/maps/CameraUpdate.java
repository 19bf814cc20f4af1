// Stand-in for Google Play services' CameraUpdate: a camera move that GoogleMap.moveCamera/animateCamera applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	/** Either a target (with a zoom, or NaN to keep the current one) or bounds to fit with padding. */
	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	/** The camera after this update, given the current one and the map view's size in pixels. */
	CameraPosition apply(CameraPosition current, int width, int height, float density) {
		if (bounds == null) {
			return CameraPosition.fromLatLngZoom(target, Float.isNaN(zoom) ? current.zoom : zoom);
		}
		if (width == 0 || height == 0) {
			throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
		}
		double west = Projection.x(bounds.southwest.longitude);
		double spanX = Projection.x(bounds.northeast.longitude) - west;
		if (spanX < 0) {
			spanX += 1; // the bounds cross the antimeridian
		}
		double south = Projection.y(bounds.southwest.latitude);
		double north = Projection.y(bounds.northeast.latitude);
		double worldSize = Math.min((width - 2 * padding) / spanX, (height - 2 * padding) / (south - north));
		float fitZoom = (float) (Math.log(worldSize / Projection.worldSize(0, density)) / Math.log(2));
		return CameraPosition.fromLatLngZoom(Projection.latLng(west + spanX / 2, (south + north) / 2), fitZoom);
	}
}
