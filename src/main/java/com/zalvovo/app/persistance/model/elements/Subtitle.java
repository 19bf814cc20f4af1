/*
 * Reads a subtitle line from XML. The text comes from the element's character data, and the color
 * and alpha come from its attributes.
 */
package com.zalvovo.app.persistance.model.elements;

import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;

import java.util.Iterator;

public class Subtitle
{
	public String color;
	/**
	 * Stays 0 when no alpha attribute is given. Float.valueOf throws on a non-numeric value.
	 */
	public float alpha;
	public String subtitle;

	public Subtitle(XmlElement subtitleLink)
	{
		Iterator<XmlAttribute> iterator;
		if (subtitleLink.attributes != null)
		{
			iterator = subtitleLink.attributes.iterator();
			XmlAttribute attribute;
			while (iterator.hasNext())
			{
				attribute = iterator.next();
				if (("color").equals(attribute.id))
				{
					this.color = attribute.value;
				}
				else if (("alpha").equals(attribute.id))
				{
					this.alpha = Float.valueOf(attribute.value);
				}
			}
		}
		subtitle = subtitleLink.pcData;
	}

}
