/*
 * Frame that reads a path and a height from its element's attributes.
 */
package com.zalvovo.app.persistance.model.elements;

import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;

import java.util.Iterator;
import java.util.List;

public class Media extends Frame
{
	public String path;
	public int height;

	public Media(XmlElement xml, AbstractFrame parent)
	{
		super(xml, parent);
		List<XmlAttribute> listAttributes = xml.attributes;
		Iterator<XmlAttribute> it = listAttributes.iterator();

		while (it.hasNext())
		{
			XmlAttribute attribute = it.next();
			if (("path").equals(attribute.id))
			{
				this.path = attribute.value;
			}
			else if (("height").equals(attribute.id))
			{
				// Integer.valueOf throws on a non-integer height, and without the attribute height
				// stays 0. The attribute list must be non-null.
				this.height = Integer.valueOf(attribute.value);
			}
		}
	}

}
