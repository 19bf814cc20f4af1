/*
 * A Frame built from XML and a parent that adds nothing of its own.
 */
package com.zalvovo.app.persistance.model.elements;

import com.zalvovo.app.persistance.model.XmlElement;

public class Selection extends Frame
{
	public Selection(XmlElement xml, AbstractFrame parent)
	{
		super(xml, parent);
	}

}
