package com.zalvovo.app.persistance.model.elements;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.initialisation.Layout;
import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.utils.web.CustomWebViewClient;
import com.zalvovo.app.utils.web.WebUtil;

import java.util.Iterator;
import java.util.List;

/**
 * Frame that shows a URL in a web view. The URL is resolved on first use and then cached in url.
 */
public class Http extends Web
{
	private String	url;
	private final String	initialUrl;

	public Http(String url)
	{
		this(null, null, url);
	}

	public Http(XmlElement xml, AbstractFrame parent)
	{
		this(xml, parent, null);
	}

	public Http(XmlElement xml, AbstractFrame parent, String url)
	{
		super(xml);
		this.parent = parent;
		setLayout(Layout.LAYOUT_HTTP);
		String tmp = "";
		if (url != null)
		{
			// We already have the URL.
			tmp = url;
		}
		else
		{
			// We retrieve it from the XML object.
			if (xml != null)
			{
				List<XmlAttribute> listAttributes = xml.attributes;
				if (listAttributes != null)
				{
					Iterator<XmlAttribute> it = listAttributes.iterator();
					while (it.hasNext())
					{
						XmlAttribute webAttribute = it.next();
						// If the attribute appears more than once, the last value wins.
						if ("url".equals(webAttribute.id))
						{
							tmp = webAttribute.value;
						}
					}
				}
			}
		}
		// An empty attribute is treated like no attribute: initialUrl stays null.
		if (tmp.equals(""))
		{
			initialUrl = null;
		}
		else
		{
			initialUrl = tmp;
		}
	}

	@Override
	public boolean execute(MasterFragment fragment, AbstractFrame item)
	{
		setUrl();
		// When handleExternalHttpLink takes the link, returning true here keeps Web.execute from
		// opening a web view.
		if (TextUtils.isEmpty(url) || CustomWebViewClient.handleExternalHttpLink(url, fragment))
		{
			// Nothing to show, or the link has been handled outside of the web view.
			return true;
		}
		return super.execute(fragment, item);
	}

	private String retrieveUrl(String url)
	{
		// Only a relative URL (no scheme) is on the server; mailto:, tel:, sms: and external: stay as
		// given, and no URL stays null.
		if (url != null && !URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url) && Uri.parse(url).getScheme() == null)
		{
			url = WebUtil.getScriptPrefix() + url;
			this.url = url;
		}
		return url;
	}

	public String setUrl()
	{
		// Resolved only once; later calls return the cached value.
		if (url == null)
		{
			url = retrieveUrl(initialUrl);
		}
		return url;
	}

	@Override
	public String getContentOrUrl()
	{
		return setUrl();
	}

}
