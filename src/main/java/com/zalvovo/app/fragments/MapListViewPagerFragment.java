/*
 * Runs placemark searches against a web service and shows the results on a map page and, when the
 * location frame has a table, on a list page. getAbstractFrame reads the frame's feeds, data path
 * and search flag once and, if the canvas has no pages yet, builds a Map page and an optional list
 * Frame, each with an action-bar action that switches to the other. Searches start from the search
 * view, a map long click, the map's initial-draw callback or a location fix, and they converge on
 * executeRequest. executeRequest builds the request URL and runs a CallWebService; its response
 * starts a render AsyncTask that parses KML off the UI thread, and updateFragments then pushes the
 * placemarks into both pages. The fields query, queryLocation, kmlReceived, request and render are
 * shared by these steps, and reset cancels both tasks and clears that state.
 */
package com.zalvovo.app.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.zalvovo.app.App;
import com.zalvovo.app.fragments.views.DialogFragment;
import com.zalvovo.app.initialisation.Canvas;
import com.zalvovo.app.initialisation.Location;
import com.zalvovo.app.initialisation.PropertyParser;
import com.zalvovo.app.initialisation.kml.Kml;
import com.zalvovo.app.initialisation.kml.Placemark;
import com.zalvovo.app.listener.OnDrawInitialState;
import com.zalvovo.app.map.CustomLocation;
import com.zalvovo.app.map.Feed;
import com.zalvovo.app.map.LocationListenerImpl;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.actions.AbstractAction;
import com.zalvovo.app.persistance.model.actions.MapListSwitchAction;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Frame;
import com.zalvovo.app.persistance.model.elements.Map;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.sync.Result;
import com.zalvovo.app.utils.MapUtils;
import com.zalvovo.app.utils.Reflection;
import com.zalvovo.app.utils.StreamUtils;
import com.zalvovo.app.utils.UrlUtils;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.utils.web.WebUtil;
import com.zalvovo.app.views.SearchViewWrapper;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MapListViewPagerFragment extends ViewPagerFragment {

    /**
     * Cached result of getAbstractFrame; once set it is returned directly, so the feeds are copied
     * and the pages are built only once.
     */
    private Location abstractFrame;

    /** sources for feeds, which will be displayed via frames */
    private List<Feed> feeds = new ArrayList<Feed>();


    /** Max Distance for Placemark Search */
    private int maxDistance = 5;

    /** the current web request */
    private WebUtil.CallWebService request;

    /** the data url */
    private String data;

    /** the current render task */
    private AsyncTask<?, ?, ?> render;

    /** whether or not the abstract frame has a search view */
    public boolean hasSearchView = false;

    /** the search view */
    private SearchView searchView;

    /**
     * Set in addSearchViewToMenu when the close view is an ImageView, and cleared with its
     * listener in onDestroyView.
     */
    private ImageView searchCloseBtn;

    private ImageView searchMagIcon;

    /** current query */
    private String query = "";

    /** the last successful query */
    private String lastSuccessfulQuery = " ";

    /** whether or not a kml file has been received */
    private boolean kmlReceived = false;

    /** the location that a query was called with */
    private CustomLocation queryLocation;

    /**
     * Set true after addSearchViewToMenu expands the item; the next collapse then returns without
     * searching. That collapse clears it, and so does each executeRequest.
     */
    private boolean preventOnBackPressedForInit = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called only to trigger the lazy setup in getAbstractFrame, so feeds, data and
        // hasSearchView are filled before the menu or any search uses them.
        getAbstractFrameLocation();
        useTabbar = false;

        setLocationListener(new LocationListenerImpl() {

            @Override
            public void onLocationChanged(android.location.Location location) {
                // A location fix runs the current query at that point, which needs no search text.
                CustomLocation currentLocation = new CustomLocation(location, 120000L);

                Log.i(TAG, "executing request, since location changed with query " + query);

                executeRequest(query, currentLocation);

                // Locating stops after the first fix, so one fix starts at most one request;
                // onResume and executeRequest start it again.
                stopLocating();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // Locating runs only while the fragment is resumed; onPause stops it.
        startLocating();
    }

    @Override
    public void onPause() {
        super.onPause();

        stopLocating();
    }

    @Override
    public void onDestroyView() {

        // The listeners are anonymous classes that hold this fragment, so they are removed and the
        // fields cleared; addSearchViewToMenu sets them again for the next menu.
        if (searchCloseBtn != null) {
            searchCloseBtn.setOnClickListener(null);
            searchCloseBtn = null;
        }
        if (searchMagIcon != null) {
            searchMagIcon.setOnClickListener(null);
            searchMagIcon = null;
        }
        if (searchView != null) {
            searchView.setOnQueryTextListener(null);
            searchView = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Running tasks are cancelled and the pages emptied before the map page's callback is
        // detached.
        reset();

        MapFragment mapFragment = getMapFragment();
        if (mapFragment != null) {
            // Removes the OnDrawInitialState callback that updateFragments installed, since it
            // calls back into this fragment.
            mapFragment.setOnDrawInitialState(null);
        }

        super.onDestroy();
    }

    /**
     * Returns null when getAbstractFrame found no usable frame.
     */
    private Location getAbstractFrameLocation() {
        return (Location) getAbstractFrame();
    }

    @Override
    public AbstractFrame getAbstractFrame() {
        if (this.abstractFrame != null) {
            return this.abstractFrame;
        }

        AbstractFrame aFrame;
        if ((aFrame = super.getAbstractFrame()) instanceof Canvas) {
            this.abstractFrame = (Location) aFrame;

            // fill the attributes
            feeds.addAll(this.abstractFrame.getFeeds());
            data = this.abstractFrame.getData();
            hasSearchView = this.abstractFrame.hasSearch();

            if (!TextUtils.isEmpty(data)) {
                // The data value is a path on the app's host: "/x" becomes protocol + host + "/x".
                // An empty value becomes null, so executeRequest falls back to the feeds.
                data = WebUtil.getValue(WebUtil.Item.PROTOCOL) + WebUtil.getValue(WebUtil.Item.HOST) + data;
            } else {
                data = null;
            }
            // Pages are built only for a canvas with no children, so a canvas that already has
            // pages keeps them unchanged.
            if (((Canvas) aFrame).getChildren().isEmpty()) {

                // The map page has no XML behind it and copies only the fullscreen flag from the
                // location frame.
                Map map = new Map((XmlElement) null, (XmlElement) null);
                ((Canvas) aFrame).getChildren().add(map);

                map.fullscreenEnabled = this.abstractFrame.isFullscreenEnabled();

                if (this.abstractFrame.hasTable()) {

                    // list frame
                    Frame frame = new Frame(this.abstractFrame);
                    // The list Frame gets a new Metadata instance, created through Reflection, as
                    // its parent.
                    frame.parent = Reflection.newInstance(context, Metadata.class);
                    ((Canvas) aFrame).getChildren().add(frame);

                    // map/list switch actions shown in the action bar
                    AbstractAction listAction = new MapListSwitchAction(App.getStringResource(R.string.lbl_list), 1);
                    // The list action carries 1 and the map action carries 0, which are the
                    // positions at which the Frame and the Map were added.
                    listAction.setActionBarItem(true);
                    map.addActions(listAction);

                    AbstractAction action = new MapListSwitchAction(App.getStringResource(R.string.lbl_map), 0);
                    action.setActionBarItem(true);
                    frame.addActions(action);
                }
            }

            return this.abstractFrame;
        } else if (aFrame instanceof Canvas && !((Canvas) aFrame).getChildren().isEmpty()) {
            this.abstractFrame = (Location) aFrame;

            Log.e("MLVPF", "Here it got without the page, aFRame is empy? " + ((Canvas) aFrame).getChildren().isEmpty()
                    + ", this abstract frame present? " + (this.abstractFrame != null));
            return this.abstractFrame;

        } else {
            Toast.makeText(context, "Helloworkdl", Toast.LENGTH_SHORT).show();
            Log.e("MLVPF", "Here it got without the page, aFRame is empty? " + (aFrame instanceof Canvas && ((Canvas) aFrame).getChildren().isEmpty())
                    + ", this abstract frame present? " + (this.abstractFrame != null));
        }

        // Reached when the parent frame is not a Canvas; getAbstractFrameLocation then returns
        // null too.
        return null;

    }

    @Override
    public void reset() {

        // Clears all search state so the next search starts fresh.
        Log.e(TAG, "RESET WAS CALLED");

        if (searchView != null) {
            // Clears the search text without submitting it.
            searchView.setQuery(null, false);
        }

        if (render != null) {
            render.cancel(true);
            render = null;
        }

        if (request != null) {
            // The request is cancelled and its listener detached, so onResponse is no longer wired
            // to this fragment.
            request.cancel(true);
            request.setListener(null);
            request = null;
        }

        // reset the query
        query = "";

        // use the current location as query location
        queryLocation = getCurrentLocation();
        // With query "" and queryLocation at the current position, an empty search within .0005
        // degrees of that spot is treated as a repeat and is not sent. If getCurrentLocation
        // returns null, the next search is never treated as a repeat.
        lastSuccessfulQuery = "";
        kmlReceived = false;

        stopLocating();

        // Returns to the first page, the map, and passes an empty list, which clears the list
        // page's children and draws no placemarks.
        setCurrentFragment(0, true);
        updateFragments(new ArrayList<Placemark>());
    }

    @Override
    protected void prepareOptionsMenu(Menu menu) {
        // Only the active page adds its menu items, so an inactive pager page adds no search item.
        if (isActive()) {
            super.prepareOptionsMenu(menu);

            if (hasSearchView) {
                addSearchViewToMenu(menu);
            }
        }
    }

    /**
     * Reuses one SearchView across menu rebuilds and rewires its listeners each time; it returns
     * the added item, which stays expanded.
     */
    protected MenuItem addSearchViewToMenu(final Menu menu) {
        if (searchView == null) {
            ActionBar actionBar = activity.getSupportActionBar();
            searchView = SearchViewWrapper.getInstance().getSearchView(actionBar);
        }

        ViewGroup parent = (ViewGroup) searchView.getParent();
        if (parent != null) {
            // A view can have only one parent, so it is detached from the previous menu before it
            // becomes this item's action view.
            parent.removeView(searchView);
        }

        // search close button handling
        View searchCloseBtnView = searchView.findViewById(R.id.search_close_btn);

        if (searchCloseBtnView instanceof ImageView) {
            searchCloseBtn = (ImageView) searchCloseBtnView;
            searchCloseBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (searchView != null) {
                        searchView.setQuery("", false);
                        // A null query makes the next onQueryExecute(null, ...) send no query
                        // parameter and skip the same-query check, because that check needs a
                        // non-null query.
                        query = null;
                    }
                }
            });
        }

        // search "magnifying glass" button handling
        View searchMagIconView = searchView.findViewById(R.id.search_mag_icon);
        if (!(searchMagIconView instanceof ImageView)) {
            Log.i(TAG, "Magnifying glass button not found, not registering listener");
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String text) {
                // The search runs at the last query location, or with null, which makes
                // executeRequest use the user's current position.
                onQueryExecute(text, queryLocation != null
                        ? new LatLng(queryLocation.getLatitude(), queryLocation.getLongitude()) : null);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone never starts a search; only a submit does.
                return false;
            }
        });

        // add the searchview to the optionsmenu:
        final MenuItem item = menu.add(0, 0, 0, "SearchView");

        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(item, searchView);
        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            // Returns false on every path, and false from this listener suppresses the collapse,
            // so the search item stays expanded.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {

                if (!isActive()) {
                    // An inactive pager page ignores the collapse.
                    return false;
                }

                // The expand below is followed by one collapse that must not run a query. That
                // collapse is swallowed, and executeRequest also clears the flag.
                if (preventOnBackPressedForInit) {
                    preventOnBackPressedForInit = false;
                    return false;
                }

                Log.i(TAG, "onMenuItemCollapse of saearchView is called.");

                // only for viewpage fragments!!!
                Fragment fragment = getParentFragment();

                // Only when nested in a ViewPagerFragment does a collapse clear the text and run
                // an empty search at the user's current location, which brings back the unfiltered
                // results.
                if (fragment instanceof ViewPagerFragment) {

                    SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
                    searchView.setQuery("", false);

                    CustomLocation currentLocation = MasterFragment.getCurrentLocation();

                    Log.i(TAG, "onMenuItemCollapse returns currentLocation ["
                            + (currentLocation != null ? currentLocation.getLatitude() + "," + currentLocation.getLongitude() : null) + "]");
                    onQueryExecute("", currentLocation != null
                            ? new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()) : null);

                }

                return false;
            }
        });

        // Expands straight away, shows the current query text and then hides the keyboard, so
        // opening the menu shows the search field without starting input.
        MenuItemCompat.expandActionView(item);

        searchView.setQuery(query, false);

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        hideSoftKeyboardDelayed();

        preventOnBackPressedForInit = true;
        return item;
    }

    /**
     * When the pager is not on its first page, Back goes to that page first; otherwise the parent
     * handles it.
     */
    @Override
    public boolean onBackPressed() {
        if (getCurrentViewPagerFragment().getCurrentPosition() != 0) {
            getCurrentViewPagerFragment().setCurrentFragment(0, true);
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    /**
     * Runs right away, not delayed: takes focus from the search view and moves it to the root
     * view. Does nothing before the view exists.
     */
    private void hideSoftKeyboardDelayed() {
        final View view = getView();
        if (view != null) {
            if (searchView != null) {
                searchView.clearFocus();
            }
            view.requestFocus();
        }
    }

    /**
     * Searches at the map's camera target and first stores that point as queryLocation. Without a
     * map or camera it passes null, so the user's current position is used.
     */
    public boolean onQueryExecute(String query) {

        MapFragment mapFragment = getMapFragment();
        if (mapFragment != null) {
            GoogleMap map = mapFragment.getMap();

            if (map != null) {

                CameraPosition position = map.getCameraPosition();
                if (position != null) {

                    queryLocation = MapUtils.getLocation(position.target, true);
                    return onQueryExecute(query, position.target);
                }

            }
        }

        return onQueryExecute(query, null);
    }

    /**
     * Clears kmlReceived so executeRequest's received-result gate lets the search through. A null
     * query reuses the current one.
     */
    public boolean onQueryExecute(String query, LatLng latlng) {

        // a query has been executed
        kmlReceived = false;

        hideSoftKeyboardDelayed();
        return executeRequest(query == null ? this.query : query, MapUtils.getLocation(latlng, true));
    }

    /**
     * The gates run in this order, each returning false: same query at nearly the same place, a
     * result already received, no usable location, or an earlier request still running. Otherwise
     * the request starts and the method returns true; it also returns true when an exception is
     * logged.
     */
    private boolean executeRequest(final String q, final CustomLocation location) {

        // Any search attempt ends the post-expand window, so a later collapse is handled normally.
        preventOnBackPressedForInit = false;

        Log.i(TAG, "in onExecuteRequest: " + (q == null || q.isEmpty() ? "<empty string>" : q) + ", ["
                + (location != null ? location.getLatitude() + "," + location.getLongitude() : null) + "]");

        // if the search location and query is the same, do not query anything:
        if (query != null && q.equals(query) && compareLocation(queryLocation, location, .0005)) {
            this.makeToast(R.string.msg_searchhint, Toast.LENGTH_LONG);
            Log.i(TAG, "not executing search, same query, same location");
            return false;
        }

        // Each response sets this flag; onQueryExecute, onMapLongClick and reset clear it. A
        // location fix that calls here directly is therefore ignored once a result has arrived.
        if (kmlReceived) {
            Log.i(TAG, "not executing search, kmlReceived is true");
            return false;
        }

        try {
            final CustomLocation newLocation;

            if (location == null) {

                // No location given, detect user's current
                newLocation = getCurrentLocation();
                if (newLocation == null || !newLocation.isValid()) {

                    // Waits for a fix: the location listener then calls executeRequest again with
                    // that location.
                    showDialog(new DialogFragment.Builder(DialogFragment.Type.PROGRESS).setMessage(R.string.msg_detectLocation));
                    startLocating();

                    Log.i(TAG, "not executing search, no location found");
                    return false;
                }

                // Removes the location-wait dialog from an earlier attempt.
                DialogFragment.dismissDialog(this);
            } else {
                newLocation = location;
            }

            // If there is no data url available, use any feed that is set.
            String dataUrlString = data;
            if (data == null) {
                // The first feed with a non-empty url wins and gets the same protocol and host
                // prefix as data.
                for (Feed feed : feeds) {
                    if (!TextUtils.isEmpty(feed.url)) {
                        dataUrlString = WebUtil.getValue(WebUtil.Item.PROTOCOL) + WebUtil.getValue(WebUtil.Item.HOST) + feed.url;
                        break;
                    }
                }

                // no feed found, use the default url
                if (dataUrlString == null) {

                    dataUrlString = WebUtil.getDoctorsOfficesUrl();
                }
            }

            if (!TextUtils.isEmpty(q)) {

                String query = q;

                // Plain words are URL-encoded, so "Bahnhof Platz" becomes "Bahnhof+Platz"; text
                // with ? or & is passed unchanged as ready-made parameters.
                if (!q.contains("?") && !q.contains("&")) {
                    if (q == null) {
                        query = "";
                    } else {
                        query = URLEncoder.encode(q, "UTF-8");
                    }
                }

                dataUrlString = UrlUtils.addParameter(dataUrlString, "query", query);
            }

            // lng, lat and maxDistance are each added only when the url does not already carry
            // that parameter (after ? or &), so a search word such as "Platz" leaves them in. Example:
            // "...&lng=8.5&lat=47.3&maxDistance=5".
            dataUrlString = UrlUtils.addKeyValueParameter(dataUrlString, (dataUrlString != null && dataUrlString.matches(".*[?&]lng=.*")) ? "" : "lng="
                    + newLocation.getLongitude(), (dataUrlString != null && dataUrlString.matches(".*[?&]lat=.*")) ? "" : "lat=" + newLocation.getLatitude(),
                    (dataUrlString != null && dataUrlString.matches(".*[?&]maxDistance=.*")) ? "" : "maxDistance=" + maxDistance);

            // A malformed URL throws here and is caught below.
            URL url = new URL(dataUrlString);

            // If the previous query is still running, do not execute any other
            // one.
            if (request == null || request.getStatus() == AsyncTask.Status.FINISHED) {
                request = new WebUtil.CallWebService(activity, url, WebUtil.WebService.callWebServiceForResult) {

                    @Override
                    protected void onPreExecute() {
                        // Runs on the UI thread before the download starts.
                        showDialog(new DialogFragment.Builder(DialogFragment.Type.PROGRESS).setMessage(R.string.msg_loading));
                    }
                }.setListener(new WebUtil.CallWebServiceInterface() {

                    @Override
                    public void onResponse(final Result result) {

                        // map info has been downloaded
                        kmlReceived = true;

                        hideSoftKeyboardDelayed();

                        // On a null result the previous query and location stay, but kmlReceived
                        // is already true, so later searches must go through onQueryExecute, reset
                        // or a long click.
                        if (result == null) {
                            DialogFragment.dismissDialog(MapListViewPagerFragment.this);
                            return;
                        } else {

                            // The query and location are recorded only when a response arrives, so
                            // the repeat check compares against the last answered search.
                            query = q;
                            queryLocation = newLocation;
                        }

                        // Any non-string payload is reported as no placemarks found.
                        if (!(result.result instanceof String)) {
                            DialogFragment.dismissDialog(MapListViewPagerFragment.this);
                            MapListViewPagerFragment.this.makeToast(R.string.msg_noPlacemarksFound, Toast.LENGTH_LONG);
                        } else {
                            // Kept in render so reset can cancel it and onFragmentActive can show
                            // the loading dialog while it runs.
                            render = new AsyncTask<Void, Void, ArrayList<Placemark>>() {

                                @Override
                                protected ArrayList<Placemark> doInBackground(Void... params) {
                                    // A task cancelled before it starts returns null, which
                                    // updateFragments ignores.
                                    if (!isCancelled()) {

                                        // convert string to inputstream
                                        String str = (String) result.result;
                                        InputStream is = StreamUtils.convertStringToStream(str);

                                        if (is == null) {
                                            makeToast(R.string.msg_serverError, Toast.LENGTH_LONG);
                                            return null;
                                        }

                                        XmlElement e = PropertyParser.readStream(is);
                                        Kml kml = new Kml(e);

                                        if (kml.placemarks.isEmpty()) {
                                            makeToast(R.string.msg_noPlacemarksFound, Toast.LENGTH_LONG);
                                        } else {

                                            for (Placemark placemark : kml.placemarks) {
                                                // Result placemarks are marked not swipeable before
                                                // the pages get them.
                                                placemark.swipeable = false;
                                            }

                                            return kml.placemarks;
                                        }
                                    }

                                    // Null covers cancelled, unreadable and empty results; the
                                    // pages then keep their previous placemarks.
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(ArrayList<Placemark> result) {
                                    // Runs on the UI thread with the parsed placemarks, then
                                    // closes the loading dialog.
                                    updateFragments(result);

                                    DialogFragment.dismissDialog(MapListViewPagerFragment.this);
                                }
                            }.execute();
                        }
                    }
                }).setRequestMethod(WebUtil.RequestMethod.GET);
                request.execute();
            } else {
                // A search made while the previous request is still running is dropped, not
                // queued.
                return false;
            }
        } catch (Exception e) {
            // Encoding and URL errors are logged; the method still reports true.
            CustomLog.e(TAG, e.getMessage());
            return true;
        }

        return true;
    }

    /**
     * A missing location never matches, so a search without a known previous location always runs.
     */
    private boolean compareLocation(CustomLocation location1, CustomLocation location2, double diff) {
        if (location1 == null || location2 == null) {
            return false;
        }

        double latitude = Math.abs(location1.getLatitude() - location2.getLatitude());
        double longitude = Math.abs(location1.getLongitude() - location2.getLongitude());

        return latitude < diff && longitude < diff;
    }

    /**
     * Null leaves the pages as they are; an empty list clears them. The map page draws the markers
     * and the list page's Frame children are replaced by them.
     */
    private void updateFragments(ArrayList<Placemark> availableMarkers) {
        if (availableMarkers == null) {
            return;
        }

        ArrayList<MasterFragment> fragments = getFragments();

        for (final MasterFragment fragment : fragments) {
            if (fragment instanceof MapFragment) {
                ((MapFragment) fragment).drawPlacemarks(availableMarkers);

                ((MapFragment) fragment).setInitialState(TextUtils.isEmpty(query));

                // The callback is installed only once per map page. When the map reports it is not
                // in its initial state, the callback runs a search: with query "" it passes null
                // to reuse the empty query; with query "Apotheke" it passes "" and searches
                // without text.
                if (!((MapFragment) fragment).isOnDrawInitialStateSet()) {
                    ((MapFragment) fragment).setOnDrawInitialState(new OnDrawInitialState() {

                        @Override
                        public void onDrawInitialState() {
                            if (!((MapFragment) fragment).getInitialState()) {
                                onQueryExecute("".equals(query) ? null : "");
                            }
                        }
                    });
                }
            } else if (fragment instanceof ListFragment) {
                Frame frame = (Frame) fragment.getAbstractFrame();

                if (frame != null) {
                    ArrayList<AbstractFrame> fragChild = frame.getChildren();
                    if (fragChild != null) {
                        fragChild.clear();
                        fragChild.addAll(availableMarkers);
                    }

                    ((ListFragment) fragment).refresh();
                } else {
                    // A list page without a Frame ends the loop, so pages after it are not
                    // updated.
                    return;
                }
            }
        }
    }

    /**
     * Returns the first map page among the pager's pages, or null if there is none.
     */
    private MapFragment getMapFragment() {
        ArrayList<MasterFragment> fragments = getFragments();

        for (MasterFragment masterFragment : fragments) {
            if (masterFragment instanceof MapFragment) {
                return (MapFragment) masterFragment;
            }
        }

        return null;
    }

    @Override
    public void onFragmentActive() {
        super.onFragmentActive();

        // When this page becomes active while a download or parse is still running, the loading
        // dialog is shown again. Only RUNNING counts; a PENDING task does not.
        if (isTaskRunning(request) || isTaskRunning(render)) {
            showDialog(new DialogFragment.Builder(DialogFragment.Type.PROGRESS).setMessage(R.string.msg_loading));
        }
    }

    @Override
    public void animateTabbarAlpha(float alpha) {
        // Tab bar animation and height come from the enclosing pager; without one the height is 0.
        Fragment parent = getParentFragment();

        if (parent instanceof ViewPagerFragment) {
            ((ViewPagerFragment) parent).animateTabbarAlpha(alpha);
        }

    }

    @Override
    public int getTabbarHeight() {
        return parentFragment instanceof ViewPagerFragment ? parentFragment.getTabbarHeight() : 0;
    }

    private boolean isTaskRunning(AsyncTask<?, ?, ?> task) {
        return task != null && task.getStatus() == AsyncTask.Status.RUNNING;

    }

    public void onMapLongClick(LatLng latLng) {

        // Clears the received-result gate so the long-pressed point is searched with the current
        // query.
        kmlReceived = false;
        lastSuccessfulQuery = " ";

        onQueryExecute(query, latLng);
    }

}
