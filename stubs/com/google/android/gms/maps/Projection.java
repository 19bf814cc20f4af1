// Stand-in for Google Play services' Projection: converts between LatLng and view pixels (Web Mercator) for one
// camera position and view size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

	/** The latitude where the square Web Mercator world ends. */
	private static final double MAX_LATITUDE = 85.05112878;

	private final LatLng target;
	private final int width;
	private final int height;
	private final double worldSize;

	Projection(CameraPosition camera, int width, int height, float density) {
		target = camera.target;
		this.width = width;
		this.height = height;
		worldSize = worldSize(camera.zoom, density);
	}

	/** Width of the whole world in pixels: 256 dp at zoom 0, doubling with each zoom level. */
	static double worldSize(float zoom, float density) {
		return 256 * density * Math.pow(2, zoom);
	}

	/** Longitude as a fraction of the world's width, from 0 at -180 eastwards. */
	static double x(double longitude) {
		return (longitude + 180) / 360;
	}

	/** Latitude as a fraction of the world's height, from 0 at the northern edge southwards. */
	static double y(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static LatLng latLng(double x, double y) {
		double clampedY = Math.max(0, Math.min(1, y));
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * clampedY)))), x * 360 - 180);
	}

	/** The pixel of the view showing location, on the copy of the world nearest the camera target. */
	public Point toScreenLocation(LatLng location) {
		double dx = x(location.longitude) - x(target.longitude);
		dx -= Math.round(dx);
		double dy = y(location.latitude) - y(target.latitude);
		return new Point((int) Math.round(width / 2.0 + dx * worldSize), (int) Math.round(height / 2.0 + dy * worldSize));
	}

	public LatLng fromScreenLocation(Point point) {
		return latLng(x(target.longitude) + (point.x - width / 2.0) / worldSize,
				y(target.latitude) + (point.y - height / 2.0) / worldSize);
	}

	public VisibleRegion getVisibleRegion() {
		// At most just under the whole world's width, so that west and east stay apart after wrapping.
		double halfWidth = Math.min(width / 2.0 / worldSize, 0.4999999);
		double halfHeight = height / 2.0 / worldSize;
		double centerX = x(target.longitude);
		double centerY = y(target.latitude);
		return new VisibleRegion(new LatLngBounds(latLng(centerX - halfWidth, centerY + halfHeight),
				latLng(centerX + halfWidth, centerY - halfHeight)));
	}
}
