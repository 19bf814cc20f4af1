/*
 * Reads an sms element's label, receiver and sender attributes and its text content into a frame
 * that ignores layout changes. Any other element name, or an sms element without attributes, is
 * logged as unsupported and leaves all four fields null.
 */
package com.zalvovo.app.persistance.model.elements;

import com.zalvovo.app.initialisation.Layout;
import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.utils.filelog.FileLogger;

import java.util.Iterator;

public class Sms extends AbstractFrame
{
	private String	label;
	private String	receiver;
	private String	sender;
	private String	message;

	public Sms(XmlElement xml, AbstractFrame parent)
	{
		super(xml);
		this.parent = parent;
		if ("sms".equals(xml.name) && (xml.attributes.size() > 0))
		{
			Iterator<XmlAttribute> it = xml.attributes.iterator();
			while (it.hasNext())
			{
				XmlAttribute smsAttribute = it.next();
				if ("label".equals(smsAttribute.id))
				{
					this.label = smsAttribute.value;
				}
				else if ("receiver".equals(smsAttribute.id))
				{
					this.receiver = smsAttribute.value;
				}
				else if ("sender".equals(smsAttribute.id))
				{
					this.sender = smsAttribute.value;
				}
			}
			// The message is the element's character data, not an attribute. It is only taken when
			// the element has attributes.
			this.message = xml.pcData;
		}
		else
		{
			FileLogger.error("Unsupported element " + xml.toString());
		}
	}

	@Override
	public void setLayout(Layout layout)
	{
		// The layout is ignored for SMS frames.
	}

	public String getLabel()
	{
		return label;
	}

	public String getReceiver()
	{
		return receiver;
	}

	public String getMessage()
	{
		return message;
	}

	/**
	 * Returns the label, the same value as getLabel.
	 */
	public String getName()
	{
		return label;
	}

	public String getSender()
	{
		return sender;
	}
}
