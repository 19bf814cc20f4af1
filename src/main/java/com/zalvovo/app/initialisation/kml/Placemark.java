/*
 * Builds one map placemark from a KML Placemark element: its title, an icon file path, a LatLng
 * position and its extended data strings. It is an HTTP page item whose url comes from an explicit
 * url or from the description. It acts as a cluster item through getPosition. Kml sets its
 * shared-coordinates flag after comparing positions.
 */
package com.zalvovo.app.initialisation.kml;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.zalvovo.app.App;
import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.initialisation.Layout;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.HttpAlfTicket;
import com.zalvovo.app.utils.FileUtils;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.utils.web.WebUtil;

import java.io.File;
import java.util.ArrayList;

public class Placemark extends HttpAlfTicket implements ClusterItem {

	public ArrayList<String> data = new ArrayList<String>();
	/**
	 * Set only through setHasSameCoordinates, which Kml calls when another placemark has the exact
	 * same position.
	 */
	private boolean hasSameCoordinates = false;

	public LatLng coordinates;

	public Placemark(String url) {
		this(null, url);
	}

	public Placemark(XmlElement placemark) {
		this(placemark, null);
	}

	public Placemark(XmlElement placemark, String url) {
		// The url is resolved in a static call because it has to be ready before the superclass
		// constructor runs; an explicit url wins over the description.
		super(placemark, null, getPlacemarkUrl(placemark, url));
		setLayout(Layout.LAYOUT_HTTP);

		// An instance made from a url alone stops here with no title, icon or position.
		if (placemark == null || placemark.children == null) {
			return;
		}

		XmlElement placemarkName = placemark.getXmlElement("name");
		if (placemarkName != null) {
			title = placemarkName.pcData;
		}

		XmlElement styleElement = placemark.getXmlElement("Style");
		if (styleElement != null) {
			XmlElement iconStyleElement = styleElement.getXmlElement("IconStyle");
			if (iconStyleElement != null) {
				XmlElement iconElement = iconStyleElement.getXmlElement("Icon");
				if (iconElement != null) {
					XmlElement hrefElement = iconElement.getXmlElement("href");
					if (hrefElement != null) {
						String id = hrefElement.pcData;
						// The href text is used as an icon id for a local file lookup or a
						// download, not fetched as a web address.
						icon = getIcon(id);
					}
				}
			}
		}

		XmlElement pointElement = placemark.getXmlElement("Point");
		if (pointElement != null) {
			XmlElement coordinatesElement = pointElement.getXmlElement("coordinates");
			if (coordinatesElement != null) {
				String coordinatesValue = coordinatesElement.pcData;
				if (coordinatesValue != null && coordinatesValue.contains(",")) {
					// KML coordinates are given as "longitude,latitude[,altitude]"
					String[] coordinatesParts = coordinatesValue.split(",");
					try {
						double longitude = Double.parseDouble(coordinatesParts[0]);
						double latitude = Double.parseDouble(coordinatesParts[1]);
						coordinates = new LatLng(latitude, longitude);
					} catch (NumberFormatException e) {
						CustomLog.e("Placemark", e.getMessage());
					}
				}
			}
		}

		XmlElement extendedDataElement = placemark.getXmlElement("ExtendedData");
		if (extendedDataElement != null) {
			XmlElement dataElement = extendedDataElement.getXmlElement("Data");
			if (dataElement != null) {
				// Only the Data element that getXmlElement returns is read, and its children's
				// non-null text is collected in order.
				if (dataElement.children != null) {
					for (XmlElement child : dataElement.children) {
						if (child.pcData != null) {
							data.add(child.pcData);
						}
					}
				}
			}
		}
	}

	public static String getPlacemarkUrl(XmlElement placemark, String url) {
		if (url != null) {
			return url;
		}

		String result = null;
		if (placemark.children != null) {
			XmlElement placemarkDescription = placemark.getXmlElement("description");
			if (placemarkDescription != null) {
				// The description text is added after the protocol and host, so it is expected to
				// be a path on the configured server.
				String initialUrl = WebUtil.getValue(WebUtil.Item.PROTOCOL) + WebUtil.getValue(WebUtil.Item.HOST);
				result = initialUrl + placemarkDescription.pcData;
			}
		}

		return result;
	}

	/**
	 * Returns the absolute path of a file already found locally by id. Otherwise it creates a .png
	 * file under the image root, downloads into it and returns its path. Any exception is logged
	 * and the result stays null, as it does for an empty id.
	 */
	private String getIcon(String id) {
		String result = null;
		if (!TextUtils.isEmpty(id)) {
			File iconFile = FileUtils.fileById(id, "");
			if (iconFile != null) {
				result = iconFile.getAbsolutePath();
			} else {
				try {
					iconFile = FileUtils.newFile(SystemInfo.getImageRootUrl(), id, ".png");
					FileUtils.downloadFile(id, iconFile, App.getInstance());
					result = iconFile.getAbsolutePath();
				} catch (Exception e) {
					CustomLog.e(TAG, e.getMessage());
				}
			}
		}
		return result;
	}

	public void setHasSameCoordinates() {
		hasSameCoordinates = true;
	}

	public boolean hasSameCoordinates() {
		return hasSameCoordinates;
	}

	/**
	 * May return null when the element had no coordinates or they failed to parse.
	 */
	@Override
	public LatLng getPosition() {
		return coordinates;
	}
}
