/*
 * Reads an XML stream into an XmlElement tree using a pull parser, and returns the document's
 * top-level element, or null on empty input or any error. getTree recurses once per start tag, so
 * each call consumes its element's attributes, text and children up to the matching end tag.
 */
package com.zalvovo.app.initialisation;

import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PropertyParser {

	private static final String TAG = XmlElement.class.getSimpleName();

	public static XmlElement readStream(InputStream iStream) {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();

			if (iStream != null) {
				// The stream is always decoded as UTF-8, whatever the XML declaration says.
				Reader reader = new InputStreamReader(iStream, "UTF-8");
				parser.setInput(reader);
				// At START_DOCUMENT this builds a synthetic root with no name, whose first child
				// is the real document element.
				XmlElement root = getTree(parser);
				iStream.close();
				// A document with no elements leaves the root without children, so null is
				// returned.
				if (root.children != null && root.children.size() > 0) {
					return root.children.get(0);
				}
			}
		} catch (Exception e) {
			CustomLog.e(TAG, e);
		}
		return null;
	}

	private static XmlElement getTree(XmlPullParser parser) throws IOException, XmlPullParserException {
		int event = parser.getEventType();
		// The attributes are read from the parser's current event, before the loop advances past
		// it.
		XmlElement currentElement = new XmlElement(parser.getDepth(), parser.getName());
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			XmlAttribute attribute = new XmlAttribute();
			attribute.id = parser.getAttributeName(i);
			attribute.value = parser.getAttributeValue(i);
			currentElement.appendAttribute(attribute);
		}

		// This stops at this element's own END_TAG, because nested start tags are consumed whole
		// by the recursive call.
		while (event != XmlPullParser.END_TAG && event != XmlPullParser.END_DOCUMENT) {
			event = parser.next();

			switch (event) {
				case XmlPullParser.START_TAG:
					currentElement.addXMLElement(getTree(parser));
					break;
				case XmlPullParser.TEXT:
					// Text events are passed one by one to addText, including whitespace between
					// tags.
					currentElement.addText(parser.getText());
					break;
			}
		}
		return currentElement;
	}

}
