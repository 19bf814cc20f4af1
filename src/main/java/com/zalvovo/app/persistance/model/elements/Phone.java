/*
 * Frame holding a title and a phone number read from XML attributes. With no attribute list both
 * stay unset.
 */
package com.zalvovo.app.persistance.model.elements;

import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;

import java.util.Iterator;
import java.util.List;

public class Phone extends AbstractFrame
{
	public String number;

	public Phone(XmlElement xml, AbstractFrame parent)
	{
		super(xml);
		this.parent = parent;
		List<XmlAttribute> listAttributes = xml.attributes;
		if (listAttributes != null)
		{
			Iterator<XmlAttribute> it = listAttributes.iterator();
			while (it.hasNext())
			{
				XmlAttribute frameAttribute = it.next();
				// A repeated attribute overwrites the earlier value, so the last one wins.
				if ("title".equals(frameAttribute.id))
				{
					this.title = frameAttribute.value;
				}
				else if ("number".equals(frameAttribute.id))
				{
					this.number = frameAttribute.value;
				}
			}
		}
	}
}
