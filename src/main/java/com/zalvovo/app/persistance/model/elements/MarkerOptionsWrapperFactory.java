package com.zalvovo.app.persistance.model.elements;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalvovo.app.App;
import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.map.MarkerOptionsWrapper;
import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.utils.MapUtils;

import java.util.List;

/**
 * Builds map markers from their XML description.
 */
public class MarkerOptionsWrapperFactory
{

	/**
	 * A static factory method to create a marker wrapper from an XML object describing it.
	 * 
	 * @param xml The XML object describing the marker.
	 * @return The wrapped MarkerOptions, or null if the XML is null or has no valid position.
	 */
	public static MarkerOptionsWrapper create(XmlElement xml)
	{
		MarkerOptionsWrapper markerWrapper = null;
		if (xml != null)
		{
			MarkerOptions marker = new MarkerOptions();
			String id = null;
			List<XmlAttribute> listAttributes = xml.attributes;
			// An element with no attribute list still yields a wrapper, with no id and default
			// MarkerOptions.
			if (listAttributes != null)
			{
				String value = xml.getAttribute("id");
				if (value != null)
				{
					id = value;
				}
				value = xml.getAttribute("position");
				// No position, or one MapUtils cannot parse, gives null rather than a marker
				// without a position.
				if (value == null)
					return markerWrapper;
				LatLng latLng = MapUtils.getLatLng(value);
				if (latLng == null)
					return markerWrapper;
				marker.position(latLng);
				value = xml.getAttribute("anchor");
				if (value != null)
				{
					float[] anchor = MapUtils.getAnchor(value);
					marker.anchor(anchor[0], anchor[1]);
				}
				value = xml.getAttribute("title");
				if (value != null)
				{
					marker.title(value);
				}
				value = xml.getAttribute("snippet");
				if (value != null)
				{
					marker.snippet(value);
				}
				value = xml.getAttribute("icon");
				if (value != null)
				{
					// The root URL and the value are joined directly, with no separator added.
					String filePath = SystemInfo.getRootUrl() + value;
					Bitmap b = App.getBitmapResource(filePath);
					// An icon that cannot be loaded leaves the default marker icon.
					if (b != null)
					{
						BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(b);
						marker.icon(icon);
					}
				}
				value = xml.getAttribute("draggable");
				if (value != null)
				{
					// Only "true", in any case, enables dragging; other values keep the default.
					boolean draggable = Boolean.parseBoolean(value);
					if (draggable)
					{
						marker.draggable(true);
					}
				}
			}
			markerWrapper = new MarkerOptionsWrapper(id, marker);
		}
		return markerWrapper;
	}
}
