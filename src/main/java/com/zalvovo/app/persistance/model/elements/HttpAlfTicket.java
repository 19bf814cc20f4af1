/*
 * Abstract Http subtype that adds nothing and passes all three constructor arguments through
 * unchanged.
 */
package com.zalvovo.app.persistance.model.elements;

import com.zalvovo.app.persistance.model.XmlElement;

public abstract class HttpAlfTicket extends Http
{

	public HttpAlfTicket(XmlElement xml, AbstractFrame parent, String url)
	{
		super(xml, parent, url);
	}

}
