// Stand-in for Google Play services' GoogleMap: holds the app's map state and answers from it, renders nothing.
// Its view is an empty surface; a tap or long press on it reaches the app's listeners as on a real map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;
	/** Touch area of a marker in dp: no icon is drawn, so every marker is as large as the default pin. */
	private static final int MARKER_WIDTH = 24;
	private static final int MARKER_HEIGHT = 40;

	final FrameLayout view;
	private final UiSettings uiSettings = new UiSettings();
	/** The markers in the order added (the last one lies on top), with the options they were made from. */
	private final Map<Marker, MarkerOptions> markers = new LinkedHashMap<Marker, MarkerOptions>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean trafficEnabled;
	private boolean myLocationEnabled;
	private InfoWindowAdapter infoWindowAdapter;
	private OnCameraChangeListener onCameraChangeListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMapLongClickListener onMapLongClickListener;
	/** The marker whose info window is open, and the part of the view that window covers. */
	private Marker infoWindowMarker;
	private final Rect infoWindowArea = new Rect();

	GoogleMap(Context context) {
		final GestureDetector gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				tap((int) e.getX(), (int) e.getY());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (onMapLongClickListener != null) {
					onMapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(new Point((int) e.getX(), (int) e.getY())));
				}
			}
		});
		view = new FrameLayout(context) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				return gestures.onTouchEvent(event);
			}
		};
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers.keySet());
		markers.put(marker, options);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, polylines);
		polylines.add(polyline);
		return polyline;
	}

	/** Removes every marker and line. */
	public void clear() {
		markers.clear();
		polylines.clear();
		infoWindowMarker = null;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
	}

	public void moveCamera(CameraUpdate update) {
		animateCamera(update, null);
	}

	/** Moves at once: the camera listener hears of the new position, then the callback that the move finished. */
	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		CameraPosition position = update.apply(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
		camera = CameraPosition.fromLatLngZoom(position.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)));
		if (onCameraChangeListener != null) {
			onCameraChangeListener.onCameraChange(camera);
		}
		if (callback != null) {
			callback.onFinish();
		}
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		onMapLongClickListener = listener;
	}

	/**
	 * A tap on the open info window clicks it. A tap on a marker clicks the topmost one there; unless the marker
	 * click listener consumes it, the camera centres on the marker and its info window opens. Any other tap
	 * closes the info window.
	 */
	private void tap(int x, int y) {
		if (infoWindowMarker != null && markers.containsKey(infoWindowMarker) && infoWindowArea.contains(x, y)) {
			if (onInfoWindowClickListener != null) {
				onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
			}
			return;
		}
		infoWindowMarker = null;
		List<Marker> topFirst = new ArrayList<Marker>(markers.keySet());
		for (int i = topFirst.size() - 1; i >= 0; i--) {
			Marker marker = topFirst.get(i);
			if (markerArea(marker).contains(x, y)) {
				if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
					moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
					openInfoWindow(marker);
				}
				return;
			}
		}
	}

	private Rect markerArea(Marker marker) {
		MarkerOptions options = markers.get(marker);
		Point point = getProjection().toScreenLocation(marker.getPosition());
		float density = view.getResources().getDisplayMetrics().density;
		int width = Math.round(MARKER_WIDTH * density);
		int height = Math.round(MARKER_HEIGHT * density);
		int left = point.x - Math.round(options.getAnchorU() * width);
		int top = point.y - Math.round(options.getAnchorV() * height);
		return new Rect(left, top, left + width, top + height);
	}

	/** The adapter's window, else its contents, else a default window with title and snippet; none without a title. */
	private void openInfoWindow(Marker marker) {
		View window = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				window = infoWindowAdapter.getInfoContents(marker);
			}
		}
		if (window == null && marker.getTitle() != null) {
			TextView text = new TextView(view.getContext());
			text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
			window = text;
		}
		if (window != null) {
			// The window stands centred above the marker's icon.
			window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			Rect icon = markerArea(marker);
			int left = icon.centerX() - window.getMeasuredWidth() / 2;
			infoWindowArea.set(left, icon.top - window.getMeasuredHeight(), left + window.getMeasuredWidth(), icon.top);
			infoWindowMarker = marker;
		}
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}
}
