/*
 * Sets a Google map to one of four map types, chosen by a MapType value passed in at construction
 * together with the map. The type's label becomes the action title. The nested enum pairs each
 * GoogleMap type constant with a localized label and can look up a type from a loosely matching
 * name.
 */
package com.zalvovo.app.persistance.model.actions;

import android.annotation.SuppressLint;

import com.google.android.gms.maps.GoogleMap;
import com.zalvovo.app.App;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.utils.web.WebUtil;

import java.util.Locale;

public class MapTypeAction extends AbstractAction {
    private static final String TAG = MapTypeAction.class.getSimpleName();
    private MapType mapType;
    private GoogleMap googleMap;

    public MapTypeAction (MapType mapType, GoogleMap googleMap) {
        this.mapType = mapType;
        this.googleMap = googleMap;
        setTitle (mapType.getLabel());

        ActionFactory.createActions(this, parent);
    }

    @Override
    public void addActions (Object obj) {
        CustomLog.e (TAG, "Method not implemented.");
    }

    @Override
    public void createActions (XmlElement pXml, AbstractFrame pParent) {
        CustomLog.e (TAG, "Method not implemented.");
    }

    @Override
    public boolean execute (MasterFragment masterFragment, AbstractFrame abstractFrame) {
        boolean status = false;

        // The map type changes only when there is a fragment, internet connectivity and a map;
        // otherwise false is returned.
        if (masterFragment != null && WebUtil.checkInternetConnectivity (masterFragment.activity)) {
            if (googleMap != null) {
                googleMap.setMapType (mapType.getMapType());
                status = true;
            }
        }

        return status;
    }

    @Override
    public boolean isValid (MasterFragment zalvovoListFragment, AbstractFrame abstractFrame) {
        return true;
    }

    public enum MapType {
        /**
         * Labels are resolved once, when the enum class is first initialised.
         */
        MAP_TYPE_HYBRID (GoogleMap.MAP_TYPE_HYBRID, App.getStringResource(R.string.lbl_hybrid)),
        MAP_TYPE_NORMAL (GoogleMap.MAP_TYPE_NORMAL, App.getStringResource(R.string.lbl_standard)),
        MAP_TYPE_SATELLITE (GoogleMap.MAP_TYPE_SATELLITE, App.getStringResource(R.string.lbl_satellite)),
        MAP_TYPE_TERRAIN (GoogleMap.MAP_TYPE_TERRAIN, App.getStringResource(R.string.lbl_terrain));

        private int mapType;
        private String label;

        MapType (int mapType, String label) {
            this.mapType = mapType;
            this.label = label;
        }

        /**
         * Returns the first constant whose lower-cased name contains the given text, else
         * MAP_TYPE_NORMAL. Example: "satellite" matches MAP_TYPE_SATELLITE, while "map" matches
         * MAP_TYPE_HYBRID, because every name contains it and HYBRID comes first.
         */
        @SuppressLint ("DefaultLocale")
        public static MapType getMapType (String name) {
			MapType result = MAP_TYPE_NORMAL;
			for (MapType mapType : MapType.values()) {
				// Locale.US keeps the lower-casing of the constant names independent of the device
				// locale. The argument itself is not lower-cased, so "Terrain" matches nothing and
				// yields NORMAL.
				if (mapType.name().toLowerCase(Locale.US).contains(name)) {
					result = mapType;
					break;
				}
			}

            return result;
        }

        public int getMapType() {
            return mapType;
        }

        public String getLabel() {
            return label;
        }
    }
}
