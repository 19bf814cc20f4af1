/*
 * Shows a configured map in a fullscreen fragment. It draws the default markers and center,
 * clusters placemarks handed to it, follows the device location, and requests and draws a route to
 * a chosen destination. Setup runs in order: onCreate reads the Map given to setAbstractFrame and
 * starts location updates, then onActivityCreated wires the GoogleMap to a ClusterManager and
 * draws the initial state. A route runs from a long press through the route dialog to drawRoute,
 * which either waits for a location fix or sends a web request answered in onResponse. Tapping a
 * cluster whose items share one position opens ClusterWindow, whose pins open PlacemarkWindow.
 */
package com.zalvovo.app.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.zalvovo.app.App;
import com.zalvovo.app.OnItemClick;
import com.zalvovo.app.android.compat.ViewTreeObserverCompat;
import com.zalvovo.app.fragments.interfaces.TouchableFragment;
import com.zalvovo.app.fragments.views.DialogFragment;
import com.zalvovo.app.fragments.views.WindowFragment;
import com.zalvovo.app.initialisation.kml.Placemark;
import com.zalvovo.app.listener.OnDrawInitialState;
import com.zalvovo.app.map.CustomLocation;
import com.zalvovo.app.map.MarkerOptionsWrapper;
import com.zalvovo.app.persistance.model.actions.MapTypeAction;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Map;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.utils.JSONUtils;
import com.zalvovo.app.utils.MapUtils;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.utils.web.WebUtil;
import com.zalvovo.app.views.ViewHolder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a touchable fragment and as the listener of its own route web requests, whose answers
 * arrive in onResponse.
 */
public class MapFragment extends FullscreenFragment implements TouchableFragment,
		WebUtil.CallWebServiceInterface {

	/**
	 * Callback for components registered through registerLocationListener; each one receives every
	 * location fix the fragment handles while it has a GoogleMap.
	 */
	public interface LocationListenerInterface {
		void onLocationChanged(CustomLocation location);
	}

	/**
	 * Configuration given through setAbstractFrame. onCreate and onActivityCreated read it, so it
	 * has to be set before they run.
	 */
	protected Map map;

	protected GoogleMap googleMap;

	/**
	 * Point the initial camera centers on. It is copied from the configuration in
	 * onActivityCreated, and while it is set the first location fix does not move the camera.
	 */
	private LatLng center;

	/**
	 * Holds the placemarks drawn by drawPlacemarks. It also receives camera changes and marker
	 * clicks, so clusters are rebuilt as the zoom changes.
	 */
	protected ClusterManager<Placemark> clusterManager;

	/** LocationListeners that want to be informed about location updates */
	private ArrayList<LocationListenerInterface> locationListeners;

	/**
	 * Default route destination. It is the only configured marker when exactly one exists, or the
	 * marker last picked by a long press.
	 */
	private MarkerOptions targetMarkerOptions;
	/**
	 * Route line last drawn by onResponse, kept so a later failed route can remove it.
	 */
	private Polyline currentPolyline;
	private boolean trafficEnabled = false;
	/**
	 * Configured markers that drawCustomizedInitialState puts back each time the initial state is
	 * redrawn.
	 */
	private ArrayList<MarkerOptionsWrapper> defaultMarkers = new ArrayList<MarkerOptionsWrapper>();

	/**
	 * Size of the fragment's view, recorded once after the first layout pass. It is 0 before that
	 * pass, and ClusterWindow derives its largest circle radius from it.
	 */
	private int measuredHeight;
	private int measuredWidth;

	/**
	 * Not read anywhere in this class; onDestroy sets it to null.
	 */
	public String url;

	/**
	 * Set while a route waits for a valid location. The location callback then calls drawRoute
	 * again once a fix arrives.
	 */
	private boolean routeTask = false;
	/**
	 * Gates startLocating, stopLocating and the my-location layer. drawRoute sets it to true when
	 * it must find the device.
	 */
	public boolean locateCurrentPosition = true;
	/**
	 * Becomes true once the camera has been moved to the device, a placemark set or a route. After
	 * that, later location fixes leave the camera alone.
	 */
	public boolean initialCameraUpdate = false;
	/**
	 * Passed to setLocationRequestInterval each time the location client is initialised.
	 */
	private long locationRequestInterval = 20000;

	/**
	 * Travel mode picked in the route dialog. It stays null until the user picks one, and
	 * drawRoute passes it to MapUtils.createRequest as it is.
	 */
	private MapUtils.RouteMode routeMode = null;
	/**
	 * True from the first drawRoute call until the route dialog is cancelled. While it is set,
	 * reactivating the fragment keeps the route on screen instead of redrawing the initial state.
	 */
	private boolean routeViewActive = false;
	/**
	 * Set by drawPlacemarks once it shows markers. While it is set, reactivation does not redraw
	 * the initial state over them.
	 */
	public boolean placemarkActive = false;
	/**
	 * Adds 40 to the info box's bottom margin (before density scaling) when set. The shown code
	 * never sets it.
	 */
	private boolean useFullScreen = false;

	/**
	 * Told which travel mode the user picked in the route dialog, after the route request has
	 * started.
	 */
	private interface OnRouteModeChangedListener {
		void onRouteModeChanged(MapUtils.RouteMode routeMode);
	}
	
	/**
	 * Zoom used whenever the camera centers on a single point: the device, the center, one marker
	 * or one placemark.
	 */
	private int zoomLevel = 15;

	/**
	 * MarkerOptions for the placemarks drawn last. Long-press hit testing, showMarker matching and
	 * the placemark camera bounds all use this list.
	 */
	protected ArrayList<MarkerOptions> markers = new ArrayList<MarkerOptions>();

	/**
	 * View tag that marks the route info box, so removeInfoWindow can find it again.
	 */
	private static final String INFO_WINDOW = "infoWindow";

	/**
	 * Told each time the initial state is drawn, before the map is cleared.
	 */
	private OnDrawInitialState listener;
	/**
	 * True after the initial state is drawn. False once a route is requested or its info box is
	 * shown.
	 */
	private boolean initialState = true;
	
	public void setOnDrawInitialState(OnDrawInitialState listener) {
		
		this.listener = listener;
	}
	
	public boolean isOnDrawInitialStateSet() {
		
		return listener != null;
	}
	
	/**
	 * Needs map already set by setAbstractFrame. Without it, no default markers or route target
	 * are taken.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts location updates early. The callback ignores fixes until onActivityCreated has
		// obtained the GoogleMap.
		initializeLocationClient();
		
		if (map != null) {

			setFullscreenEnabled(map.fullscreenEnabled);
			
			/** Draw initial markers */
			if (!map.markers.isEmpty()) {

				// A single configured marker becomes the default route destination. With two or
				// more, no target is set until a long press picks one.
				if (map.markers.size() == 1) {

					this.targetMarkerOptions = map.markers.get(0).getMarker();
				}

				this.defaultMarkers.addAll(map.markers);
			}
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		final ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
		App.applyBackground(view, null);
		
		// A transparent layer over the whole view, added on top of what the superclass creates.
		final FrameLayout layout = new FrameLayout(context);
		layout.setBackgroundColor(Color.TRANSPARENT);
		view.addView(layout, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Records the measured size once, then removes itself so later layouts do not overwrite
		// it.
		ViewTreeObserverCompat.getInstance(view).addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					measuredHeight = getView().getMeasuredHeight();
					measuredWidth = getView().getMeasuredWidth();
					ViewTreeObserverCompat.getInstance(view)
							.removeOnGlobalLayoutListener(this);
				}
			});
		return view;
	}

	/**
	 * The circular picker of a cluster whose items all share one position: a pin for each item around
	 * it, and a tap on a pin opens its bubble.
	 */
	public static class ClusterWindow extends WindowFragment {

		/**
		 * The owning map fragment, used for its size, its GoogleMap and its child fragment
		 * manager.
		 */
		private final MapFragment mapFragment;
		private final Cluster<Placemark> cluster;

		public ClusterWindow(MapFragment mapFragment, Cluster<Placemark> cluster) {
			super(mapFragment);
			this.mapFragment = mapFragment;
			this.cluster = cluster;
			// The circle must fit the shorter side of the map view. Half of that side, minus one
			// marker size, keeps the pins inside it. Example: measured 1080 by 1920 with
			// markerWidth 60 gives 540 - 60 = 480.
			maxRadius = mapFragment.measuredWidth > mapFragment.measuredHeight ? (mapFragment.measuredHeight / 2) - markerHeight : (mapFragment.measuredWidth / 2) - (markerWidth);
		}
		                	   
		                	   /**
		                	    * Root view from the superclass, kept so onDestroyView can detach
		                	    * the pins and their click listeners.
		                	    */
		                	   FrameLayout parentLayout;
		                	   
		                	   int markerWidth = App.densitised(30);
		                	   int markerHeight = App.densitised(38);
		                	   
		                	   /**
		                	    * Smallest radius: one and a half marker widths, in integer
		                	    * arithmetic, so small clusters do not crowd together.
		                	    */
		                	   final double minRadius = (markerWidth * 3) / 2;
		                	   final double maxRadius;
		                	   
		                	   /**
		                	    * Grows the circle in proportion to the number of items, then
		                	    * clamps it between minRadius and maxRadius.
		                	    */
		                	   private double getRadius(int clusterSize) {
		                		   
		                		   // Items beyond 50 are counted as 50, so very large clusters get
		                		   // the largest radius.
		                		   int max = 50; // considered as maximum cluster size
		                		   if (clusterSize > max) clusterSize = max;
		                		   
		                		   // Example with maxRadius 480 and minRadius 90: 10 items give
		                		   // 480 / 50 * 10 = 96, times 1.5 = 144, which stays. 50 items
		                		   // give 720, which is clamped to 480.
		                		   double radius = (maxRadius / max) * clusterSize;
		                		   
		                		   radius = radius * 1.5;
		                		   
			                	   if (radius < minRadius) radius = minRadius;
			                	   else if (radius > maxRadius) radius = maxRadius;
			                	   
			                	   return radius;
		                	   }
		                	   
		                       @Override
		                       public View onCreateView(LayoutInflater inflater, ViewGroup container,
		                                                Bundle savedInstanceState) {
		                    	   
		                           parentLayout = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);
		                           
		                           int count = cluster.getSize();
		                           
									final double radius = getRadius(count);
		                   
		                           final FrameLayout frame = new FrameLayout(context);
		                           // The frame is one diameter plus one marker wide and high, so a
		                           // pin placed at the far edge of the circle still fits.
		                           FrameLayout.LayoutParams paramsFrame = new FrameLayout.LayoutParams((int) (radius * 2) + markerWidth, (int) (radius * 2) + markerHeight, Gravity.CENTER);
		                           // Lifts the circle by three quarters of a marker height above
		                           // the view's center.
		                           paramsFrame.bottomMargin = (markerHeight * 3) / 4;
		                           frame.setLayoutParams(paramsFrame);

		                           // Spreads the pins evenly: 4 items give steps of 90 degrees,
		                           // starting at angle 0 on the right.
		                           double step = 2.0 * Math.PI / count;
		                           double angle = 0.0;
		                           
		                           Iterator<Placemark> it = cluster.getItems().iterator();
		                           while (it.hasNext()) {
		                        	   
		                        	   final Placemark placemark = it.next();

		                        	   ImageView marker = new ImageView(context);
		                        	   marker.setImageResource(R.drawable.maps_pin_);
		                        	   marker.setOnClickListener(new View.OnClickListener() {

		   								@Override
		   								public void onClick(final View view) {
		   			                           WindowFragment f = new PlacemarkWindow(mapFragment, placemark, view, markerWidth);
		   			                           f.setTag("imageMarkerInfoWindow");
		   			                           f.show();
		   								}
		   								
		   							});
		                        	   
		                        	   FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(markerWidth, markerHeight);
		                        	   // The margins put each pin's top-left corner on a circle
		                        	   // centered at (radius, radius). Example: radius 144 at
		                        	   // angle 0 gives left 288 and top 144.
		                        	   params.leftMargin = (int) (radius + (radius * Math.cos(angle)));
		                        	   params.topMargin = (int) (radius + (radius * Math.sin(angle)));
		                        	   angle += step;
		                        	   frame.addView(marker, params);
		                           }

		   			            parentLayout.addView(frame);
		                           setView(parentLayout, false);
		                           return parentLayout;
		                       }
		                       
	                         /**
	                          * Removes the click listeners and child views before the superclass
	                          * tears the window down.
	                          */
	                         @Override
	                         public void onDestroyView() {
	                             if (parentLayout != null) {
	                                 View frame = parentLayout.getChildAt(0);
	                                 if (frame instanceof ViewGroup) {
	                                 	
	                                 	frame.setOnClickListener(null);
	                                    for (int i = 0; i < ((ViewGroup) frame).getChildCount(); i++) {
	                                 	   View imageView = ((ViewGroup) frame).getChildAt(i);
	                                 	   if (imageView instanceof ImageView) {
	                                 		   imageView.setOnClickListener(null);
	                                 	   }
	                                    }
	                                    ((ViewGroup) frame).removeAllViews();
	                                 }
	                                 parentLayout.removeAllViews();
	                             }
	                             
	                             super.onDestroyView();
	                         }
		                       
	                         @Override
	                         public void onDestroy() {
		                   		super.onDestroy();
		                   	}
							
	}

	/**
	 * The bubble of a pin in the circular picker, above the tapped pin; a tap on it opens the placemark.
	 */
	public static class PlacemarkWindow extends WindowFragment {

		private final MapFragment mapFragment;
		private final Placemark placemark;
		private final View view;
		private final int markerWidth;

		public PlacemarkWindow(MapFragment mapFragment, Placemark placemark, View view, int markerWidth) {
			super(mapFragment);
			this.mapFragment = mapFragment;
			this.placemark = placemark;
			this.view = view;
			this.markerWidth = markerWidth;
		}

		   			                               /**
		   			                                * Places the placemark's bubble just above the
		   			                                * tapped pin and horizontally centered on it.
		   			                                */
		   			                               @Override
		   			                               public View onCreateView(LayoutInflater inflater, ViewGroup container,
		   			                                                        Bundle savedInstanceState) {
		   			                                   FrameLayout layout = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);
		   			                                   // Tapping the bubble closes it and the circular
		   			                                   // picker found by the "clusterInfoWindow" tag, then
		   			                                   // opens the placemark through showMarker.
		   			                                   layout.setOnClickListener(new View.OnClickListener() {

		   			  									@Override
		   			  									public void onClick(View v) {
		   			  										   dismiss();
		   			   			                        	   Fragment picker = mapFragment.getChildFragmentManager().findFragmentByTag("clusterInfoWindow");
		   			   			                        	   if (picker != null) ((WindowFragment) picker).dismiss();
		   			   			                        	   
		   			  									    // MapUtils.createMarker builds the Marker that
		   			  									    // showMarker matches by position and snippet against
		   			  									    // the markers list.
		   			  									    mapFragment.showMarker(MapUtils.createMarker(placemark, mapFragment.googleMap));
		   			  									}
		   			                                   });
		   			                                   final LinearLayout frame = (LinearLayout) WindowFragment.InfoWindow.getInfoWindow(MapUtils.createMarkerOptions(placemark), mapFragment);
		   			                                   layout.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		   	
		   			                                   FrameLayout.LayoutParams paramsWindow = (FrameLayout.LayoutParams) frame.getLayoutParams();
		   			                                   // The pin sits inside the circle frame, so its
		   			                                   // position in the window is its own offset plus the
		   			                                   // frame's offset.
		   			                                   paramsWindow.topMargin = view.getTop() + ((View) view.getParent()).getTop();
		   			                                   paramsWindow.leftMargin = view.getLeft() + ((View) view.getParent()).getLeft();
		   			                                   
		   			                                	// Measuring with unspecified specs gives the
		   			                                	// bubble's natural size before it is laid out.
		   			                                	frame.measure(0, 0);
		   												int height = frame.getMeasuredHeight();
		   												int width = frame.getMeasuredWidth();
		   												
		   			                                   // Moves the bubble up by its own height so its
		   			                                   // bottom edge meets the pin's top.
		   			                                   paramsWindow.topMargin -= height;
		   			                                   // Centers the bubble over the pin. Example: pin at
		   			                                   // left 300, bubble width 180, markerWidth 60 gives
		   			                                   // 300 - 90 + 30 = 240.
		   			                                   paramsWindow.leftMargin = paramsWindow.leftMargin - (width / 2) + markerWidth / 2;
		   			                                   
		   			                                   return layout;
		   			                               }
	}

	/**
	 * Does nothing if getMap returns null; all the listeners and the initial drawing depend on a
	 * GoogleMap.
	 */
	@SuppressWarnings({ "deprecation", "unchecked" })
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		googleMap = getMap();

		if (googleMap != null) {
			
			googleMap.getUiSettings().setMapToolbarEnabled(false);
			
			// The cluster manager receives camera changes so it can recluster on zoom.
			clusterManager = new ClusterManager<Placemark>(context, googleMap) {
			};

			googleMap.setOnCameraChangeListener(clusterManager);

			// A tap on a cluster zooms in one level when its items lie at different positions.
			// When they all share one position, it centers there and shows them in ClusterWindow.
			clusterManager
					.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<Placemark>() {
						@Override
						public boolean onClusterClick(
								final Cluster<Placemark> cluster) {
							
							// Collects the items seen so far. Since the loop breaks at the first
							// differing position, all collected items share the first item's
							// position.
							List<Placemark> placemarks = new ArrayList<Placemark>();
							
							boolean differentLocation = false;
							// The first item is added without any check, so a cluster of one item
							// counts as a single location.
							outer: for (Placemark placemark : cluster.getItems()) {
								for (Placemark p : placemarks) {
									if (!p.getPosition().equals(placemark.getPosition())) {
										differentLocation = true;
										break outer;
									}
								}
								placemarks.add(placemark);
							}
							if (differentLocation) {
								
								// Zoom in on the cluster
								animateCamera(CameraUpdateFactory.newLatLngZoom(cluster.getPosition(), googleMap.getCameraPosition().zoom + 1));
								
								return true;
								
							} else {
								
								// Moves the camera without animation so the picker opens over the
								// cluster's position.
								moveCamera(CameraUpdateFactory.newLatLng(cluster.getPosition()));

							}

		                   // All items share one position: show them in a circle around it
		                   WindowFragment f = new ClusterWindow(MapFragment.this, cluster);
			                f.setTag("clusterInfoWindow");
			                f.show();
							
							return true;
						}
					});

			clusterManager
					.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<Placemark>() {
						@Override
						public boolean onClusterItemClick(
								Placemark placemark) {
							
							// Remembered for the info window code before the default handling
							// (centering the marker and opening its info window) runs on return
							// false.
							WindowFragment.InfoWindow.lastClickedMarker = MapUtils.createMarkerOptions(placemark);
							
							// Allow default behavior to occur
							return false;
						
						}
					});

			clusterManager
					.setOnClusterInfoWindowClickListener(new ClusterManager.OnClusterInfoWindowClickListener<Placemark>() {
						@Override
						public void onClusterInfoWindowClick(
								Cluster<Placemark> cluster) {
							System.out.println();
						}
					});

			clusterManager
					.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<Placemark>() {
						@Override
						public void onClusterItemInfoWindowClick(
								final Placemark placemark) {
							System.out.println();
						}
					});

			// Marker clicks go through the cluster manager, which dispatches them to the cluster
			// and item listeners above.
			googleMap.setOnMarkerClickListener(clusterManager);

			// In debug builds only, a "Center" marker shows the configured center if it is already
			// known at this point.
			if (this.center != null && App.isDebugging()) {
				addMarker(new MarkerOptions().position(center).title("Center"));
			}

			// A long press uses the closest placemark marker as the route destination, but only
			// within 0.005 degrees in both latitude and longitude. A parent pager with a search
			// view takes over the long press first.
			setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
				@Override
				public void onMapLongClick(LatLng latLng) {
					
					MarkerOptions marker = MapUtils.getClosestMarker(latLng, markers);
					
					if (parentFragment instanceof MapListViewPagerFragment) {
						
						MapListViewPagerFragment mlv = (MapListViewPagerFragment) parentFragment;
						if (mlv.hasSearchView) {
							
							((MapListViewPagerFragment) parentFragment).onMapLongClick(latLng);
							return;
						}
					}
					
					// Example: a marker at 48.100, 11.500 matches a press at 48.103, 11.504,
					// because both differences are under 0.005.
					if (marker != null
							&& Math.abs(marker.getPosition().latitude
									- latLng.latitude) < 0.005
							&& Math.abs(marker.getPosition().longitude
									- latLng.longitude) < 0.005) {
						
						targetMarkerOptions = marker;
						
						showRouteDialog(null, marker.getPosition());
					}
				}
			});

			// The map's adapter is the cluster manager's MarkerManager, which hands each marker to
			// the adapter of the collection it belongs to.
			setInfoWindowAdapter(clusterManager.getMarkerManager());
			
			// The info window adapter has to be set separately for the marker collection
			clusterManager.getMarkerCollection().setOnInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
				@Override
				public View getInfoWindow(Marker m) {
					return WindowFragment.InfoWindow.getInfoWindow(MapUtils.createMarkerOptions(m), MapFragment.this);
				}
				
				@Override
				public View getInfoContents(final Marker m) {
					return null;
				}
			});

			// Tapping an info window opens the placemark that matches the marker's position and
			// snippet.
			setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(final Marker m) {
					showMarker(m);
				}
			});

			if (locateCurrentPosition) {
				googleMap.setMyLocationEnabled(true);
			}

			// This check holds whenever map is non-null, so the configured map type, the center
			// and the initial drawing apply only once a Map was set.
			if (this.map instanceof com.zalvovo.app.persistance.model.elements.Map) {

				if (map.mapType != null) {
					googleMap.setMapType(map.mapType.getMapType());
				}

				this.center = map.center;
				
				drawInitialState(true);

			}

			// Only in fullscreen mode: shifts the view with id 1 up by the tab bar height and the
			// view with id 2 down by the action bar height.
			repositionView(1, 0, 0, 0,
					getTabbarHeight());
			repositionView(2, 0, activity.getActionBarHeight(), 0, 0);

		}

	}

	protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
		googleMap.setOnMarkerClickListener(listener);
	}

	protected void setOnMapLongClickListener(final GoogleMap.OnMapLongClickListener listener) {
		googleMap.setOnMapLongClickListener(listener);
	}

	protected void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter infoWindowAdapter) {
		googleMap.setInfoWindowAdapter(infoWindowAdapter);
	}

	protected void setOnInfoWindowClickListener(final GoogleMap.OnInfoWindowClickListener listener) {
		googleMap.setOnInfoWindowClickListener(listener);
	}

	/**
	 * Removes the map listeners and shapes, and nulls the collections and references. Afterwards
	 * the wrapper methods below do nothing because googleMap is null.
	 */
	@Override
	public void onDestroy() {
		setOnDrawInitialState(null);

		if (this.googleMap != null) {
			this.googleMap.setMyLocationEnabled(false);
			this.googleMap.setOnCameraChangeListener(null);
			this.googleMap.setOnMapLongClickListener(null);
			this.googleMap.setInfoWindowAdapter(null);
			this.googleMap.setOnInfoWindowClickListener(null);
			this.googleMap.clear();
			this.googleMap = null;
		}
		if (this.locationListeners != null) {
			this.locationListeners.clear();
			this.locationListeners = null;
		}
		this.targetMarkerOptions = null;
		this.center = null;
		this.currentPolyline = null;
		if (this.defaultMarkers != null) {
			this.defaultMarkers.clear();
			this.defaultMarkers = null;
		}
		this.listener = null;
		this.map = null;
		if (this.markers != null) {
			this.markers.clear();
			this.markers = null;	
		}
		this.url = null;
		super.onDestroy();
	}

	@Override
	public AbstractFrame getAbstractFrame() {
		return map;
	}

	/**
	 * Any frame type other than Map is only logged, which leaves map unchanged.
	 */
	@Override
	public void setAbstractFrame(AbstractFrame abstractFrame) {

		if (abstractFrame instanceof Map) {
			this.map = (Map) abstractFrame;
		} else {
			CustomLog.e(TAG, "AbstractFrame not instance of Map");
		}
	}

	/**
	 * Registers the location callback, applies the request interval and gating flag, and starts
	 * updates. onCreate and onFragmentActive both call it.
	 */
	private void initializeLocationClient() {
		
		setLocationListener(new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (googleMap != null) {
					CustomLocation currentLocation = new CustomLocation(
							location, 120000L);
					// Only the first usable fix moves the camera. It is skipped when a route
					// target exists or a configured center takes precedence.
					if (!initialCameraUpdate && targetMarkerOptions == null) {
						LatLng currentLatLng = new LatLng(
								currentLocation.getLatitude(),
								currentLocation.getLongitude());
						if (center == null) {
							CameraUpdate cameraUpdate = CameraUpdateFactory
									.newLatLngZoom(currentLatLng, zoomLevel);
							animateCamera(cameraUpdate);
							initialCameraUpdate = true;
						}
					}
					// A route that waited for a location is retried now. The retry uses
					// targetMarkerOptions, not a destination passed to the first call.
					if (routeTask) {
						drawRoute();
					}
					// A fix that arrives while the fragment is inactive stops further updates.
					if (!isActive())
						stopLocating();

					// Registered listeners hear about the fix only while a GoogleMap exists.
					informLocationListener(currentLocation);
				}
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				CustomLog.i(TAG, "LocationListener: Provider " + provider
						+ " status changed.");
			}

			@Override
			public void onProviderEnabled(String provider) {
				CustomLog.i(TAG, "LocationListener: Provider " + provider
						+ " enabled.");
			}

			@Override
			public void onProviderDisabled(String provider) {
				CustomLog.i(TAG, "LocationListener: Provider " + provider
						+ " disabled.");
			}
		});

		setLocationRequestInterval(locationRequestInterval);
		setLocateMyLocation(locateCurrentPosition);
		startLocating();
	}

	/**
	 * Both overrides respect locateCurrentPosition, so no location requests run when locating is
	 * off.
	 */
	@Override
	protected void startLocating() {
		if (locateCurrentPosition)
			super.startLocating();
	}

	@Override
	protected void stopLocating() {
		if (locateCurrentPosition)
			super.stopLocating();
	}

	public boolean getInitialState() {
		
		return this.initialState;
	}
	
	public void setInitialState(boolean value) {
		
		this.initialState = value;
	}
	
	/**
	 * Resets to the configured view: it notifies the listener, clears every marker, polyline and
	 * shape from the map, then redraws the defaults.
	 */
	public void drawInitialState(boolean animateCamera) {
		setInitialState(true);
		
		if (this.googleMap != null) {
			if (listener != null) {
				listener.onDrawInitialState();
			}
			googleMap.clear();
			drawCustomizedInitialState(animateCamera);
		}
	}
	
	/**
	 * Camera choice: with one marker away from the center, it fits both with 100 px padding. With
	 * one marker at the center or no center, it zooms to the marker. With several markers, it fits
	 * all of them. With no markers, it zooms to the center if there is one.
	 */
	protected void drawCustomizedInitialState(boolean animateCamera) {
		
		if (!this.defaultMarkers.isEmpty()) {
			
			ArrayList<LatLng> positions = new ArrayList<LatLng>();
			
			CameraUpdate cameraUpdate;
			
			for (MarkerOptionsWrapper item : this.defaultMarkers) {
				// Only the configured markers are drawn again; placemarks and routes removed by
				// the clear stay gone.
				googleMap.addMarker(item.getMarker());
				positions.add(item.getMarker().getPosition());
			}
			
			if (positions.size() == 1) {
				
				if (center != null && !center.equals(positions.get(0))) {
					
					cameraUpdate = newLatLngBounds(MapUtils.getBounds(positions, center), App.densitised(100));
				
				} else {
				
					cameraUpdate = CameraUpdateFactory.newLatLngZoom(positions.get(0), zoomLevel);
				}
				
			} else {
				
				// newLatLngBounds returns null before the view has a width, and animateCamera then
				// skips the move.
				cameraUpdate = newLatLngBounds(MapUtils.getBounds(positions, center), App.densitised(100));
			}
			
			
			animateCamera(cameraUpdate);
			
		} else if (center != null) {
			animateCamera(CameraUpdateFactory.newLatLngZoom(center, zoomLevel));
		}
		
	}
	
	/**
	 * Shows distance and duration from the route JSON in a box at the bottom center. Any earlier
	 * box is removed first so only one exists.
	 */
	public void drawInfoWindow(final JSONObject json) throws JSONException {
		removeInfoWindow();

		if (getView() instanceof FrameLayout) {

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			// Bottom margin of 10 scaled by density, or 50 when useFullScreen is set.
			int i = useFullScreen ? 40 : 0;
			params.bottomMargin = App.densitised(i + 10);

			LinearLayout window = ViewHolder.getWindowBox(context, params);
			window.setTag(INFO_WINDOW);
			TextView text = new TextView(activity);
			text.setTextColor(Color.BLACK);
			text.setText(App.getStringResource(R.string.lbl_distance) + ": "
					+ MapUtils.getDistanceText(json) + "\n"
					+ App.getStringResource(R.string.lbl_duration) + ": "
					+ MapUtils.getDurationText(json));
			window.addView(text);

			((FrameLayout) getView()).addView(window);
			setInitialState(false);
		}
	}

	public void removeInfoWindow() {

		if (getView() instanceof FrameLayout) {
			View viewToRemove = getView().findViewWithTag(INFO_WINDOW);
			if (viewToRemove != null) {
				((FrameLayout) getView()).removeView(viewToRemove);
			}
		}
	}

	public void drawRoute() {
		drawRoute(null);
	}

	/**
	 * The route runs to destination, or to targetMarkerOptions when none is given. Without either,
	 * it shows a toast and cancels any pending retry.
	 */
	public void drawRoute(LatLng destination) {

		if (destination == null) {
			if (targetMarkerOptions == null) {
				Toast.makeText(activity,
						App.getStringResource(R.string.msg_locationNotFound),
						Toast.LENGTH_SHORT).show();
				routeTask = false;
				return;
			} else {
				destination = targetMarkerOptions.getPosition();
			}
		}

		// Marks a route as active from here on, even if the request later fails, so reactivation
		// keeps the current view.
		routeViewActive = true;

		try {
			CustomLocation myCurrentLocation = getCurrentLocation();

			DialogFragment.Builder builder = new DialogFragment.Builder(
					DialogFragment.Type.PROGRESS);
			
			// Without a valid fix, it asks for one and leaves routeTask set, so the location
			// callback calls drawRoute again.
			if (myCurrentLocation == null || !myCurrentLocation.isValid()) {
				builder.setMessage(R.string.msg_detectLocation);
				// locateCurrentPosition is forced on here, otherwise the gated startLocating would
				// do nothing.
				routeTask = true;
				locateCurrentPosition = true;
				startLocating();
			} else {
				
				builder.setMessage(R.string.msg_calculateRoute);
				
				routeTask = false;
				
				/**
				 * Stop location requests
				 */
				stopLocating();
				
				// Location updates stop before the request goes out, so no retry starts while the
				// answer is pending. The answer arrives in onResponse.
				URL url = MapUtils.createRequest(myCurrentLocation,	destination, routeMode);
				
				new WebUtil.CallWebService(activity, url, WebUtil.WebService.callWebServiceForResult)	
					.setListener(this)
					.setRequestMethod(WebUtil.RequestMethod.GET)
					.execute();
				
				setInitialState(false);
			}

			// Shows the progress dialog in both branches; onResponse dismisses it.
			showDialog(builder);
		} catch (MalformedURLException e) {
			CustomLog.e(TAG, e.getMessage());
		}
	}

	/**
	 * Draws the route from the JSON answer once its status is "OK". A null result or a missing
	 * location draws nothing but still closes the dialog.
	 */
	@Override
	public void onResponse(com.zalvovo.app.sync.Result result) {

		// drawRoute shows the progress dialog after sending the request: an answer that comes
		// first runs the dialog's pending transaction, so that the dismissal below finds it.
		if (isAdded())
			getChildFragmentManager().executePendingTransactions();
		try {
			CustomLocation myCurrentLocation = getCurrentLocation();
			if (result != null && result.result != null
					&& myCurrentLocation != null) {
				final JSONObject json = new JSONObject((String) result.result);
				// On success, the map is cleared and only the info box, the target marker and
				// later the route line are shown.
				if (json != null && json.has("status")
						&& json.get("status").equals("OK") && googleMap != null) {
					googleMap.clear();
					drawInfoWindow(json);
					this.initialCameraUpdate = true;
					googleMap.setMyLocationEnabled(true);
					if (targetMarkerOptions != null)
						googleMap.addMarker(targetMarkerOptions);
					// The route line is drawn only when the animation to the route bounds (50 px
					// padding) finishes. If the animation is cancelled, no line appears.
					animateCamera(CameraUpdateFactory.newLatLngBounds(
							MapUtils.getBounds(json), App.densitised(50)),
							new GoogleMap.CancelableCallback() {

								// Decodes the encoded polyline from the JSON into points and draws
								// them as one blue line.
								@Override
								public void onFinish() {
									try {
										List<LatLng> polylines = MapUtils.decodePoly(MapUtils.getPolyline(json));

										PolylineOptions route = new PolylineOptions();
										
										for (LatLng polyline : polylines) {
											route.add(polyline);
										}
										
										currentPolyline = googleMap.addPolyline(route
												.color(Color.BLUE)
												.width(App.densitised(3)));
									} catch (JSONException e) {
										CustomLog.e(TAG, e.getMessage());
									}
								}

								@Override
								public void onCancel() {
								}
							});
				} else {
					Toast.makeText(activity,
							App.getStringResource(R.string.msg_noRoute),
							Toast.LENGTH_LONG).show();
					// A failed route also removes any earlier route line and info box, so no stale
					// route stays on screen.
					if (currentPolyline != null)
						currentPolyline.remove();
					removeInfoWindow();
				}
			}

			DialogFragment.dismissDialog(this);
		} catch (JSONException e) {
			CustomLog.e(TAG, e.getMessage());
			// A reply that is no route JSON closes the dialog and says so, as a failed route does.
			Toast.makeText(activity,
					App.getStringResource(R.string.msg_noRoute),
					Toast.LENGTH_LONG).show();
			DialogFragment.dismissDialog(this);
		}
	}

	/**
	 * A radio list of the map types with the current type pre-checked. Picking one closes the
	 * dialog and applies it only while the device is online.
	 */
	public void showMapTypeDialog() {

		final Dialog dialog = new Dialog(activity);
		dialog.setTitle(App.getStringResource(R.string.lbl_mapstyle));

		LinearLayout dialogContent = new LinearLayout(activity);
		dialogContent.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		dialogContent.setOrientation(LinearLayout.VERTICAL);
		final RadioGroup mapTypes = new RadioGroup(activity);
		int padding = 25;
		mapTypes.setPadding(padding, 0, padding, 0);
		dialogContent.addView(mapTypes);

		// RadioGroup uses -1 for no selection, so the ids count up from 1.
		int id = 1;
		for (MapTypeAction.MapType mapType : MapTypeAction.MapType.values()) {
			RadioButton mapTypeButton = new RadioButton(activity);
			mapTypeButton.setText(mapType.getLabel());
			mapTypeButton.setTag(mapType);
			mapTypeButton.setId(id++);
			// Checking happens before the listener is attached, so it does not fire
			// onCheckedChanged.
			mapTypeButton.setChecked(googleMap.getMapType() == mapType
					.getMapType());
			mapTypes.addView(mapTypeButton);
		}

		mapTypes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int id) {
				dialog.dismiss();
				if (id != -1 && WebUtil.checkInternetConnectivity(activity)) {
					MapTypeAction.MapType mapType = (MapTypeAction.MapType) group
							.findViewById(id).getTag();
					googleMap.setMapType(mapType.getMapType());
				}
			}
		});

		dialog.setContentView(dialogContent);

		dialog.show();

		// The separator is added after show() at the top of the content. Its width is set to the
		// measured width of the content.
		View separator = new View(activity);
		separator.setBackgroundColor(Color.WHITE);
		dialogContent.addView(separator, 0);
		dialogContent.measure(0, 0);
		int dialogWidth = dialogContent.getMeasuredWidth();
		separator.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth,
				App.densitised(1)));
	}

	/**
	 * A radio list of travel modes with none pre-checked. Picking one stores routeMode, starts
	 * drawRoute to destination, closes the dialog and informs listener.
	 */
	public void showRouteDialog(final OnRouteModeChangedListener listener,
			final LatLng destination) {

		final Dialog dialog = new Dialog(activity);
		dialog.setTitle(App.getStringResource(R.string.lbl_route));

		LinearLayout dialogContent = new LinearLayout(activity);
		dialogContent.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		dialogContent.setOrientation(LinearLayout.VERTICAL);
		int padding = 25;
		final RadioGroup routeTypes = new RadioGroup(activity);
		routeTypes.setPadding(padding, 0, padding, 0);
		dialogContent.addView(routeTypes);

		int id = 1;
		for (MapUtils.RouteMode routeMode : MapUtils.RouteMode.getValues()) {
			RadioButton mapTypeButton = new RadioButton(activity);
			mapTypeButton.setText(routeMode.getLabel());
			mapTypeButton.setTag(routeMode);
			mapTypeButton.setId(id++);
			routeTypes.addView(mapTypeButton);
		}

		routeTypes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int id) {

				if (id != -1) {
					MapFragment.this.routeMode = (MapUtils.RouteMode) group
							.findViewById(id).getTag();
					drawRoute(destination);
					dialog.dismiss();
					if (listener != null) {
						listener.onRouteModeChanged(MapFragment.this.routeMode);
					}
				}
			}
		});

		// Cancelling the dialog while a route is active returns the map to its initial state and
		// clears routeViewActive.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface thisDialog) {
				if (routeViewActive) {
					routeViewActive = false;
					drawInitialState(true);
				}
			}
		});

		dialog.setContentView(dialogContent);

		dialog.show();

		View separator = new View(activity);
		separator.setBackgroundColor(Color.WHITE);
		dialogContent.addView(separator, 0);
		dialogContent.measure(0, 0);
		int dialogWidth = dialogContent.getMeasuredWidth();
		separator.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth, App.densitised(1)));
	}

   
	@Override
	public void refresh() {
	}
	
	/**
	 * Builds and registers a new location callback, re-enables the my-location layer and redraws
	 * the defaults unless a route or placemarks are shown. Locating starts only while online.
	 */
	@Override
	public void onFragmentActive() {
		super.onFragmentActive();

		initializeLocationClient();

		if (this.googleMap != null) {

			if (locateCurrentPosition) {
				googleMap.setMyLocationEnabled(true);
			}
			// Only draw the initial state if neither a route nor placemarks are shown
			if (!routeViewActive && !placemarkActive) {
				drawInitialState(true);
			}
		}

		if (WebUtil.checkInternetConnectivity(activity)) {
			startLocating();

		}
	}	

	/**
	 * Stops location updates and hides the my-location dot while the fragment is inactive.
	 */
	@Override
	public void onFragmentInactive() {
		super.onFragmentInactive();

		stopLocating();
		if (googleMap != null && locateCurrentPosition) {
			googleMap.setMyLocationEnabled(false);
		}
	}

	/**
	 * Adds the given offsets to the margins of the view with this id, and makes the view visible.
	 * It does nothing outside fullscreen mode or when the view or its margin params are missing.
	 */
	private void repositionView(int id, int left, int top, int right,
			final int bottom) {
		if (isFullscreenEnabled()) {
			View controls = getView().findViewById(id);
			if (controls != null) {
				controls.setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams params = controls.getLayoutParams();
				if (params instanceof ViewGroup.MarginLayoutParams) {
					((ViewGroup.MarginLayoutParams) params).leftMargin += left;
					((ViewGroup.MarginLayoutParams) params).topMargin += top;
					((ViewGroup.MarginLayoutParams) params).rightMargin += right;
					((ViewGroup.MarginLayoutParams) params).bottomMargin += bottom;
				}
			}
		}
	}

	public void toggleTraffic() {
		setTrafficEnabled(!this.trafficEnabled);
	}

	/**
	 * The flag changes only when a map exists, so toggling without a map leaves trafficEnabled as
	 * it was.
	 */
	private void setTrafficEnabled(boolean enabled) {
		if (googleMap != null) {
			googleMap.setTrafficEnabled(this.trafficEnabled = enabled);
		}
	}

	/**
	 * This function is used to draw the specified {@link Placemark}s on the map
	 */
	public void drawPlacemarks(final ArrayList<Placemark> placemarks) {

		// Replaces the map content with the placemarks as clusters and frames them. With a null or
		// empty list the map is cleared, but the cluster items and markers stay as they are.
		if (googleMap != null) {			
			
			googleMap.clear();
			
			if (placemarks != null && !placemarks.isEmpty()) {
				
				clusterManager.clearItems();
				
				markers.clear();
				
				MarkerOptions marker = null;
				for (Placemark placemark : placemarks) {
					marker = drawPlacemark(placemark);
					if (marker != null) {
						this.markers.add(marker);
					}
				}
				
				// Renders the items added by drawPlacemark; adding items alone does not draw them.
				clusterManager.cluster();
				
				if (!this.markers.isEmpty()) {
					
					CameraUpdate cameraUpdate ;
					
					// One placemark gets a zoom-level view of its position. Several are fitted
					// with 50 px padding.
					if (this.markers.size() ==  1){
						
						cameraUpdate = CameraUpdateFactory.newLatLngZoom(this.markers.get(0).getPosition(), zoomLevel);
						
					} else {
						
						cameraUpdate = CameraUpdateFactory.newLatLngBounds(MapUtils.getBounds(this.markers), App.densitised(50));
						
					}

					animateCamera(cameraUpdate);
	
					initialCameraUpdate = true;
					
					// Keeps reactivation from drawing the initial state over the placemarks.
					placemarkActive = true;

				}
			}
		}
	}
	

	/**
	 * This function is used to draw the specified {@link Placemark} on the map
	 * 
	 * @param placemark - The {@link Placemark} to be drawn
	 */
	protected MarkerOptions drawPlacemark(final Placemark placemark) { 
		
		// Returns null and adds nothing to the cluster manager when the placemark or its
		// coordinates are missing.
		MarkerOptions markerOptions = null;
		
		if (placemark != null && placemark.coordinates != null) { 

			markerOptions = new MarkerOptions();
			markerOptions.position(placemark.coordinates);
			markerOptions.title(placemark.getTitle());
			try {
				// The snippet carries url, icon and the placemark's data lines as JSON. showMarker
				// later reads the url back from it.
				JSONObject snippetAsJson = new JSONObject();
				snippetAsJson.put("url", placemark.getContentOrUrl());
				snippetAsJson.put("icon", placemark.icon);
				JSONArray snippet = new JSONArray();
				for (String data : placemark.data) {
					snippet.put(data);
				}
				snippetAsJson.put("snippet", snippet);
				markerOptions.snippet(snippetAsJson.toString());
			} catch (JSONException e) {
				CustomLog.e(TAG, e.getMessage());
			}
			
			// Add the marker to the cluster manager.
			clusterManager.addItem(placemark);
		}
		return markerOptions;		
	}

	 /**
	  * Finds the stored MarkerOptions that match the tapped marker and opens its placemark through
	  * OnItemClick, rebuilt from the url and title.
	  */
	 protected void showMarker(final Marker m) {

		 LatLng position = m.getPosition();

		 // Matches by exact position and, when the marker has one, by snippet, which tells
		 // several markers on one position apart. Snippets that are empty or not JSON are ignored.
		 for (MarkerOptions marker : markers) {
			 if (position.equals(marker.getPosition()) && (m.getSnippet() == null || m.getSnippet().equals(marker.getSnippet()))) {
				 String snippet = marker.getSnippet();
				 if (!TextUtils.isEmpty(snippet) && JSONUtils.mayBeJSON(snippet)) {

					 try {
						 JSONObject snippetAsJson = new JSONObject(snippet);
						 Placemark placemark = new Placemark(snippetAsJson.getString("url"));
						 placemark.title = marker.getTitle();
						 OnItemClick.getInstance().onItemClicked(placemark, this, null, true);

					 } catch (Exception e) {
						 CustomLog.e(TAG, e.getMessage());
					 }
				 }
				 // Only the first matching entry is handled, even when its snippet cannot be used.
				 break;
			 }
		 }
	 }

	@Override
	public boolean isMapFragment() {
		return true;
	}

	@Override
	public float getWidthDivider() {
		return 6;
	}

	@Override
	public void setSwipeableAreaWidth(final float widthToDivideBy) {
	}

	/**
	 * Register listener that want to be informed about location updates.
	 */
	public void registerLocationListener(
			LocationListenerInterface locationListener) {
		// The list is created on first registration. A listener registered twice is called twice.
		if (locationListeners == null) {
			this.locationListeners = new ArrayList<LocationListenerInterface>();
		}
		this.locationListeners.add(locationListener);
	}

	/**
	 * Unregister listener that want to be informed about location updates.
	 */
	public void unregisterLocationListener(
			LocationListenerInterface locationListener) {
		if (this.locationListeners != null) {
			this.locationListeners.remove(locationListener);
		}
	}

	/**
	 * Called from the location callback for each handled fix, in registration order.
	 */
	private void informLocationListener(final CustomLocation location) {

		if (this.locationListeners != null) {
			for (final LocationListenerInterface locationListener : this.locationListeners) {
				locationListener.onLocationChanged(location);
			}
		}
	}

	// ------------------------------------------------------
	// Wrapper around GoogleMap functions. Will only perform action if googleMap
	// is defined.
	// ------------------------------------------------------
	private void animateCamera(final CameraUpdate update,
			final GoogleMap.CancelableCallback callback) {

		// Ignores calls made without a map or with a null update, such as the one newLatLngBounds
		// returns before layout.
		if (googleMap != null && update != null)
			googleMap.animateCamera(update, callback);
	}

	private void animateCamera(final CameraUpdate update) {
		animateCamera(update, null);
	}

	private void moveCamera(final CameraUpdate update) {

		if (googleMap != null && update != null)
			googleMap.moveCamera(update);
	}

	private void addMarker(final MarkerOptions marker) {
		if (googleMap != null)
			googleMap.addMarker(marker);
	}

	/**
	 * The two-argument bounds update needs a map view that has been laid out, so it returns null
	 * until the view has a width.
	 */
	private CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		
		View view = getView();
		if (view != null && view.getWidth() > 0) {
			return CameraUpdateFactory.newLatLngBounds(bounds, padding);
		} else {
			return null;
		}
	}


}
