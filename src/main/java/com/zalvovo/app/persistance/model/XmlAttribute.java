/*
 * Plain name and value pair that XmlElement keeps in its attribute list.
 */
package com.zalvovo.app.persistance.model;

public class XmlAttribute 
{
	public String id;
	public String value;
}
