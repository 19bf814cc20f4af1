/*
 * Maps an XmlElement's name to a frame type and builds the matching AbstractFrame subclass,
 * passing along the parent frame. Unknown names, null elements and content frames placed outside
 * Metadata all yield null, which callers such as Frame skip.
 */
package com.zalvovo.app.persistance.model.elements;

import android.annotation.SuppressLint;

import com.zalvovo.app.initialisation.CanvasFactory;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.utils.Reflection;

import java.util.Locale;

public class AbstractFrameFactory {
	private static final String TAG = AbstractFrameFactory.class.getSimpleName();

	public static AbstractFrame createAbstractFrame(XmlElement xmlElement, AbstractFrame parent) {
		AbstractFrame frame = null;

		if (xmlElement != null) {
			FrameType type = FrameType.getType(xmlElement.name);

			if (type != null) {
				switch (type) {
				// "sam" and "content" frames are only built directly under Metadata, through a
				// constructor taking (XmlElement, Metadata); under any other parent the result is
				// null.
				case SAM:
				case CONTENT:
					if (parent instanceof Metadata) {
						frame = Reflection.newInstance(null, SamContent.class, new Class<?>[] { XmlElement.class, Metadata.class }, new Object[] { xmlElement, parent });
					}

					break;
				case FRAME:
					frame = new Frame(xmlElement, parent);
					break;
				case VIDEO:
					frame = new Video(xmlElement, parent);
					break;
				case MEDIA:
					frame = new Media(xmlElement, parent);
					break;
				case HTML:
					frame = new Html(xmlElement, parent);
					break;
				case SYNC:
					// Sync and Canvas frames are created without the parent argument.
					frame = new Sync(xmlElement);
					break;
				case CANVAS:
					frame = CanvasFactory.createCanvas(xmlElement);
					break;
				case PHONE:
					frame = new Phone(xmlElement, parent);
					break;
				case SMS:
					frame = new Sms(xmlElement, parent);
					break;
				case MAP:
					frame = new Map(xmlElement, parent);
					break;
				case HTTP:
					frame = new Http(xmlElement, parent);
					break;
				default:
					break;
				}
			}
		}

		return frame;
	}

	public static enum FrameType {
		CANVAS, CONTENT, FRAME, HTML, HTTP, MAP, MEDIA, PHONE, SAM, SMS, SYNC, VIDEO;

		@SuppressLint("DefaultLocale")
		public static FrameType getType(String string) {
			for (FrameType type : FrameType.values()) {
				if (type.name().toLowerCase(Locale.ROOT).equals(string)) {
					return type;
				}
			}

			return null;
		}
	}
}
