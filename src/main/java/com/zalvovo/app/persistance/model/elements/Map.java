/*
 * Builds a map screen element from XML by collecting markers, a feed, routing and display
 * settings. The first constructor reads a separate element passed as its second argument, taking
 * its url and child nodes, including a locationItem. The second reads the element itself, derives
 * a marker from the lat and lng parameters in its url, and reads the map type, center, height and
 * header flag. Both fill the shared markers list in document order. A repeated feed, routing or
 * locationItem child keeps only the last one.
 */
package com.zalvovo.app.persistance.model.elements;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalvovo.app.App;
import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.initialisation.Canvas;
import com.zalvovo.app.initialisation.Item;
import com.zalvovo.app.initialisation.Layout;
import com.zalvovo.app.map.Feed;
import com.zalvovo.app.map.MarkerOptionsWrapper;
import com.zalvovo.app.map.Routing;
import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.actions.MapTypeAction;
import com.zalvovo.app.utils.MapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Map extends Canvas
{
	public String iconTitle;
	/**
	 * Stays -1 unless the second constructor finds a height attribute.
	 */
	public int height = -1;
	/**
	 * Both anchor coordinates stay -1 unless the second constructor reads a markerAnchor
	 * attribute.
	 */
	public float markerAnchorU = -1;
	public float markerAnchorV = -1;
	/**
	 * In the second constructor the marker derived from the url comes first, ahead of any marker
	 * children.
	 */
	public ArrayList<MarkerOptionsWrapper> markers = new ArrayList<MarkerOptionsWrapper>();
	public MapTypeAction.MapType mapType;
	public LatLng center;
	public Item item;
	public Feed feed;
	public Routing routing;
	public String url;
	public boolean fullscreenEnabled = false;

	/**
	 * The first argument only goes to the superclass. Attributes and children are read from
	 * xmlMasterFragment, and nothing is read when it is null.
	 */
	public Map(XmlElement xml, XmlElement xmlMasterFragment)
	{
		super(xml);
		this.setLayout(Layout.LAYOUT_MAP);
		XmlElement mapXml = xmlMasterFragment;
		if (mapXml != null)
		{
			List<XmlAttribute> listAttributes = mapXml.attributes;
			Iterator<XmlElement> it;

			if (listAttributes != null)
			{
				// Read only when the element has an attribute list; otherwise url stays null.
				url = mapXml.getAttribute("url");
			}
			List<XmlElement> locationItemsEnum = mapXml.children;
			if (locationItemsEnum != null)
			{
				it = locationItemsEnum.iterator();
				while (it.hasNext())
				{
					XmlElement masterFragment = it.next();
					if ("locationItem".equals(masterFragment.name))
					{
						// A repeated locationItem replaces the earlier one. Each Item is given
						// this map as its second argument.
						item = new Item(masterFragment, this);
					}
					else if ("marker".equals(masterFragment.name))
					{
						markers.add(MarkerOptionsWrapperFactory.create(masterFragment));
					}
					else if ("feed".equals(masterFragment.name))
					{
						feed = new Feed(masterFragment);
					}
					else if ("routing".equals(masterFragment.name))
					{
						routing = new Routing(masterFragment);
					}
				}
			}
		}
	}

	public Map(XmlElement xml, AbstractFrame parent)
	{
		super(xml);
		this.setLayout(Layout.LAYOUT_MAP);
		// Unlike the first constructor, this one marks the map as not a canvas and links it to the
		// given parent.
		this.isCanvas = false;
		this.parent = parent;
		if (xml != null)
		{
			List<XmlAttribute> listAttributes = xml.attributes;
			Iterator<XmlElement> it;

			if (listAttributes != null)
			{
				url = xml.getAttribute("url");
				if (url != null)
				{
					// A url that still holds lat=%f or lng=%f placeholders gets no marker here.
					// Otherwise both parameters must be present and numeric, because
					// Double.valueOf throws on a null or non-numeric value and aborts
					// construction.
					if (url.contains("lat=%f") || url.contains("lng=%f"))
					{
						// Do nothing
					}
					else
					{
						LatLng locacation = new LatLng(Double.valueOf(MapUtils.extractUrlParameter(url, "lat")), Double.valueOf(MapUtils.extractUrlParameter(url, "lng")));
						if (locacation != null)
						{
							MarkerOptions marker = new MarkerOptions().position(locacation);
							String value = xml.getAttribute("marker");
							if (value != null)
							{
								// The image path joins the image root and the file name with the
								// platform separator. Marker children instead append their icon
								// directly to the root url.
								String filePath = SystemInfo.getImageRootUrl() + File.separator + value;
								Bitmap b = App.getBitmapResource(filePath);
								// A missing bitmap leaves the default marker icon in place.
								if (b != null)
								{
									BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(b);
									marker.icon(icon);
								}
							}
							value = xml.getAttribute("markerAnchor");
							if (value != null)
							{
								// The parsed anchor is stored in the fields as well as on the
								// marker. Index 0 is the horizontal U value and index 1 the
								// vertical V value.
								float[] anchor = MapUtils.getAnchor(value);
								markerAnchorU = anchor[0];
								markerAnchorV = anchor[1];
								marker.anchor(markerAnchorU, markerAnchorV);
							}
							value = xml.getAttribute("iconTitle");
							if (value != null)
							{
								marker.title(value);
							}
							// This marker gets no id, unlike markers built from marker children.
							MarkerOptionsWrapper markerWrapper = new MarkerOptionsWrapper(null, marker);
							markers.add(markerWrapper);
						}
					}
				}
				// These attributes are read whether or not a url is present.
				String value = xml.getAttribute("mapType");
				if (value != null)
				{
					mapType = MapTypeAction.MapType.getMapType(value);
				}
				value = xml.getAttribute("center");
				if (value != null)
				{
					center = MapUtils.getLatLng(value);
				}
				value = xml.getAttribute("height");
				if (value != null)
				{
					// Integer.parseInt throws NumberFormatException on a non-integer height, which
					// aborts construction.
					height = Integer.parseInt(value);
				}
				value = xml.getAttribute("header");
				if (value != null)
				{
					isHeader = Boolean.parseBoolean(value);
				}
			}
			// Unlike the first constructor, this loop ignores locationItem children.
			List<XmlElement> markersEnum = xml.children;
			if (markersEnum != null)
			{
				it = markersEnum.iterator();
				while (it.hasNext())
				{
					XmlElement masterFragment = it.next();
					if ("marker".equals(masterFragment.name))
					{
						markers.add(MarkerOptionsWrapperFactory.create(masterFragment));
					}
					else if ("feed".equals(masterFragment.name))
					{
						feed = new Feed(masterFragment);
					}
					else if ("routing".equals(masterFragment.name))
					{
						routing = new Routing(masterFragment);
					}
				}
			}
		}
	}
}
