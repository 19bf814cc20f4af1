/*
 * Root app configuration read from XML: app name, family and version attributes in init, then app
 * properties, and a layout taken from a single Sam child. The layout is not kept on this object
 * but in the static AppProperties.navigation. getLayout therefore falls back to LAYOUT_TABS, and
 * setLayout does nothing, while no navigation element has been read.
 */
package com.zalvovo.app.initialisation;

import com.zalvovo.app.App;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.Frame;
import com.zalvovo.app.utils.filelog.CustomLog;

public class AppConfiguration extends Frame {

	private static final String TAG = AppConfiguration.class.getSimpleName();
	public AppProperties appProperties;
	public float version;
	public String appName;
	// No initializer: init runs inside the super constructor, before field initializers.
	public App.AppFamily appFamily;

	public AppConfiguration() {
		super(null, null);
	}

	public AppConfiguration(XmlElement xmlElement) {
		super(xmlElement, null);
		if (xmlElement == null) {
			// With a null element only this log happens; appProperties stays null.
			CustomLog.e(TAG, "xmlElement / children is/are null", Thread.currentThread().getStackTrace());
		} else {
			// This must come before setLayout below, since building the properties is what sets
			// the static navigation that setLayout writes into.
			appProperties = new AppProperties(xmlElement.getXmlElement("app-properties", "appProperties"));

			if (hasJustOneChild()) {
				// children is inherited from Frame; the cast requires the single child to be a
				// Canvas.
				Canvas canvas = ((Canvas) children.get(0));
				if (canvas instanceof Sam) {
					setLayout(((Sam) canvas).layout);
				}
			}
		}
	}

	@Override
	public void init(XmlElement xmlElement) {
		if (xmlElement == null) {
			CustomLog.e(TAG, "xmlElement / children is/are null", Thread.currentThread().getStackTrace());
		} else if (xmlElement.attributes != null) {
			appName = xmlElement.getAttribute("appName");
			String value = xmlElement.getAttribute("appFamily");
			appFamily = App.AppFamily.getAppFamily(value);
			value = xmlElement.getAttribute("version");
			if (value != null) {
				// Example: "2.1" gives 2.1f; a non-numeric value throws NumberFormatException, and
				// a missing one leaves version at 0.
				version = Float.parseFloat(value);
			}
		}
	}

	@Override
	public Layout getLayout() {
		return AppProperties.navigation != null ? AppProperties.navigation.layout : Layout.LAYOUT_TABS;
	}

	@Override
	public void setLayout(Layout layout) {
		if (AppProperties.navigation != null) {
			AppProperties.navigation.layout = layout;
		}
	}
}
