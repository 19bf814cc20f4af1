/*
 * Parses a KML element into a name, a description and a list of placemarks, flagging placemarks
 * that share exact coordinates. The first child of the root is taken as the document. Each
 * Placemark child is built and then compared with the ones already collected, and both members of
 * every matching pair are marked.
 */
package com.zalvovo.app.initialisation.kml;

import com.google.android.gms.maps.model.LatLng;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class Kml {

	public String name;
	public String description;
	/**
	 * Placemarks keep their document order; duplicates are kept and only flagged.
	 */
	public ArrayList<Placemark> placemarks = new ArrayList<Placemark>();

	public Kml(XmlElement kml) {
		if (kml == null || kml.children == null) {
			return;
		}

		// Only the first child is read as the document, and an empty children list makes get(0)
		// throw IndexOutOfBoundsException.
		XmlElement document = kml.children.get(0);
		if (document != null && document.children != null) {
			XmlElement kmlName = document.getXmlElement("name");
			if (kmlName != null) {
				name = kmlName.pcData;
			}

			XmlElement kmlDescription = document.getXmlElement("description");
			if (kmlDescription != null) {
				description = kmlDescription.pcData;
			}

			Placemark singlePlacemark;
			for (XmlElement child : document.children) {
				if ("Placemark".equals(child.name)) {
					singlePlacemark = new Placemark(child);
					// Each new placemark is checked against the earlier ones before it is added,
					// so all placemarks sharing a position end up flagged. For example, three
					// placemarks at one point are all marked once the third is added.
					placemarks.add(areCoordinatesAlreadyUsed(placemarks, singlePlacemark));
				}
			}
		}
	}

	/**
	 * Returns the given placemark, not a boolean, so it can be added inline. Coordinates must be
	 * equal exactly to count; a placemark without coordinates shares none. Cost grows
	 * quadratically with the placemark count.
	 */
	private Placemark areCoordinatesAlreadyUsed(List<Placemark> placemarks, Placemark placemark) {
		if (!CollectionUtils.isEmpty(placemarks)) {
			for (Placemark singlePlacemark : placemarks) {
				if (placemark.coordinates != null && placemark.coordinates.equals(singlePlacemark.coordinates)) {
					placemark.setHasSameCoordinates();
					singlePlacemark.setHasSameCoordinates();
				}
			}
		}

		return placemark;
	}

	private void changeCoordinatesSlightly(Placemark placemark) {
		placemark.coordinates = new LatLng(placemark.coordinates.latitude, placemark.coordinates.longitude + 0.0000001);
	}

}
