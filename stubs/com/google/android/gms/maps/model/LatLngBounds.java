// Stand-in for Google Play services' LatLngBounds: a latitude/longitude rectangle, which may cross the antimeridian.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public boolean contains(LatLng point) {
		return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
				&& containsLongitude(southwest.longitude, northeast.longitude, point.longitude);
	}

	/** West above east means the range crosses the antimeridian. */
	static boolean containsLongitude(double west, double east, double longitude) {
		return west <= east ? west <= longitude && longitude <= east : longitude >= west || longitude <= east;
	}

	/** Grows the smallest rectangle around the included points, crossing the antimeridian where that is narrower. */
	public static final class Builder {

		private double south = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY;
		private double west = Double.NaN;
		private double east = Double.NaN;

		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			double longitude = point.longitude;
			if (Double.isNaN(west)) {
				west = longitude;
				east = longitude;
			} else if (!containsLongitude(west, east, longitude)) {
				// Extend towards the side that needs the shorter step.
				if ((west - longitude + 360) % 360 < (longitude - east + 360) % 360) {
					west = longitude;
				} else {
					east = longitude;
				}
			}
			return this;
		}

		public LatLngBounds build() {
			if (Double.isNaN(west)) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
