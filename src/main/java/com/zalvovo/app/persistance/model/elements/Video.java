/*
 * Media frame with the video layout that exposes the path read by Media as the video path.
 */
package com.zalvovo.app.persistance.model.elements;

import com.zalvovo.app.initialisation.Layout;
import com.zalvovo.app.persistance.model.XmlElement;

public class Video extends Media
{

	public Video(XmlElement xml, AbstractFrame parent)
	{
		super(xml, parent);
		setLayout(Layout.LAYOUT_VIDEO);
	}

	public String getVideoPath()
	{
		return path;
	}

}
