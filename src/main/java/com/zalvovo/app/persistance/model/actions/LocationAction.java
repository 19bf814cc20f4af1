/*
 * Sends a map query, optionally extended with centre coordinates, to a MapListViewPagerFragment.
 * In any other fragment it does nothing and returns false.
 */
package com.zalvovo.app.persistance.model.actions;

import com.google.android.gms.maps.model.LatLng;
import com.zalvovo.app.fragments.MapListViewPagerFragment;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.utils.MapUtils;

public class LocationAction extends AbstractAction {

	private LatLng center;
	private String query;

	public LocationAction(XmlElement xml) {
		super(xml);
		if (xml != null) {
			this.query = xml.getAttribute("query");
			String center = xml.getAttribute("center");
			if (center != null) {
				this.center = MapUtils.getLatLng(center);
				if (this.center != null) {
					// Coordinates are appended only when the center attribute parses to a LatLng.
					// For example, 1.5 and 2.0 add "&lat=1.5&lng=2.0".
					this.query += "&lat=" + this.center.latitude + "&lng=" + this.center.longitude;
				}
			}
		}
	}

	@Override
	public boolean execute(MasterFragment context, AbstractFrame frameChild) {
		if (context instanceof MapListViewPagerFragment) {
			((MapListViewPagerFragment) context).onQueryExecute(this.query);
			return true;
		}
		return false;
	}
}
