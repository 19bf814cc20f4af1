/*
 * A web frame whose content is raw HTML text rather than a URL, always set to the HTML layout. The
 * text comes from the constructor argument or from the XML element, and getContentOrUrl returns
 * it.
 */
package com.zalvovo.app.persistance.model.elements;

import com.zalvovo.app.initialisation.Layout;
import com.zalvovo.app.persistance.model.XmlElement;

public class Html extends Web {
	private final String content;

	public Html(String content) {
		this(null, null, content);
	}

	public Html(XmlElement xmlElement, AbstractFrame parent) {
		this(xmlElement, parent, null);
	}

	public Html(XmlElement xmlElement, AbstractFrame parent, String content) {
		super(xmlElement);
		setLayout(Layout.LAYOUT_HTML);
		this.parent = parent;
		this.content = parseContent(xmlElement, content);
	}

	@Override
	public String getContentOrUrl() {
		return this.content;
	}

	/**
	 * Order of precedence: the given content, then the "src" attribute, then the element's
	 * character data; with neither content nor XML the result is null.
	 */
	private String parseContent(XmlElement xmlElement, String content) {
		String s = null;

		if (content != null) {
			s = content;
		} else if (xmlElement != null) {
			s = xmlElement.getAttribute("src");

			if (s == null) {
				s = xmlElement.pcData;
			}
		}

		return s;
	}
}
