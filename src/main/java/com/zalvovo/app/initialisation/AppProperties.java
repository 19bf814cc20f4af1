/*
 * Reads the app-properties XML element. Server attributes go straight into static WebUtil fields;
 * child elements become the settings objects held here, and an actions child adds to the action
 * list. navigation and titlebar are static, so each new instance that has those elements replaces
 * them app-wide, and one without them leaves the earlier values.
 */
package com.zalvovo.app.initialisation;

import android.annotation.SuppressLint;

import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.actions.AbstractAction;
import com.zalvovo.app.persistance.model.actions.ActionFactory;
import com.zalvovo.app.utils.web.WebUtil;

import java.util.ArrayList;
import java.util.Locale;

public class AppProperties {

	public static Navigation navigation;
	public static Titlebar titlebar;
	public Background background;
	public Font font;
	public TermsAndConditions termsAndConditions;
	public SplashScreen splashScreen;
	public Login login;
	public ArrayList<AbstractAction> actions = new ArrayList<AbstractAction>();

	@SuppressLint("DefaultLocale")
	public AppProperties(XmlElement xmlElement) {
		if (xmlElement != null) {
			if (xmlElement.attributes != null) {
				String value = xmlElement.getAttribute("environment");
				if (value != null) {
					// Upper-casing with Locale.US makes "staging" look up STAGING whatever the
					// device locale; a name with no matching constant makes valueOf throw
					// IllegalArgumentException.
					WebUtil.Environment environment = WebUtil.Environment.valueOf(value.toUpperCase(Locale.US));
					if (environment != null) {
						WebUtil.environment = environment;
					}
				}
				// Attributes are applied in order, so if "ssl" or "host" appears twice the last
				// one wins.
				for (XmlAttribute xmlAttribute : xmlElement.attributes) {
					if ("ssl".equals(xmlAttribute.id)) {
						WebUtil.useSSL = Boolean.parseBoolean(xmlAttribute.value);
					} else if ("host".equals(xmlAttribute.id)) {
						if (xmlAttribute.value.endsWith("/")) {
							xmlAttribute.value = xmlAttribute.value.substring(0, xmlAttribute.value.length() - 1);
						}
						WebUtil.HOST = xmlAttribute.value;
					}
				}
				// Runs only when attributes exist, after environment, ssl and host have been
				// written.
				WebUtil.uninit();
			}
			if (xmlElement.children != null) {
				// Several spellings are accepted for the same child element.
				XmlElement element = xmlElement.getXmlElement("titlebar", "titleBar");
				if (element != null) {
					titlebar = new Titlebar(element);
				}
				element = xmlElement.getXmlElement("navigation");
				if (element != null) {
					navigation = new Navigation(element);
				}
				element = xmlElement.getXmlElement("background");
				if (element != null) {
					background = new Background(element);
				}
				element = xmlElement.getXmlElement("font");
				if (element != null) {
					font = new Font(element);
				}
				element = xmlElement.getXmlElement("terms-and-conditions", "termsAndConditions");
				if (element != null) {
					termsAndConditions = new TermsAndConditions(element);
				}
				element = xmlElement.getXmlElement("splash-screen", "splashScreen", "splashscreen");
				if (element != null) {
					splashScreen = new SplashScreen(element);
				}
				element = xmlElement.getXmlElement("login");
				if (element != null) {
					login = new Login(element);
				}
				element = xmlElement.getXmlElement("actions");
				if (element != null) {
					// Appended with a null parent frame; the list starts empty and is never
					// cleared here.
					actions.addAll(ActionFactory.createActions(element, null));
				}
			}
		}
	}
}
