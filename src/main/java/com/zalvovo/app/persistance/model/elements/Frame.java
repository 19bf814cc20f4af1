/*
 * A frame that can hold child frames, actions, a side panel and a background, built from an
 * XmlElement. The constructor reads flag and style attributes, then sends each child element
 * either to AbstractFrameFactory (frame types), to the action list ("actions") or to a Background.
 * Badge counts and backgrounds fall back along the tree: a frame without its own badge count sums
 * its children's counts, and one without a background uses its parent Frame's.
 */
package com.zalvovo.app.persistance.model.elements;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.zalvovo.app.ColorUtils;
import com.zalvovo.app.initialisation.Background;
import com.zalvovo.app.initialisation.Side;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.actions.ActionFactory;

import java.util.ArrayList;

public class Frame extends AbstractFrame {
	protected ArrayList<AbstractFrame> children;
	private Background background;

	public Side side;

	public boolean isHeader = false;
	public boolean isFooter = false;

	public String type;
	public ArrayList<Subtitle> subtitles;

	public String arrowIcon;
	public String textColor;

	public String emptyText;
	public String selection;

	public Frame(XmlElement xmlElement, AbstractFrame parent) {
		super(xmlElement);
		// parent is assigned only after the base constructor has run, so that constructor sees no
		// parent.
		this.parent = parent;

		// Without XML the frame has no child list; getChildren creates an empty one on first use.
		if (xmlElement == null) {
			return;
		}

		if (xmlElement.attributes != null) {
			this.arrowIcon = xmlElement.getAttribute("arrowIcon");
			this.textColor = xmlElement.getAttribute("textColor");
			this.type = xmlElement.getAttribute("type");

			String header = xmlElement.getAttribute("header");

			if (header != null) {
				// Boolean.parseBoolean gives true only for "true" in any letter case; any other
				// value sets the flag false.
				this.isHeader = Boolean.parseBoolean(header);
			}

			String footer = xmlElement.getAttribute("footer");

			if (footer != null) {
				this.isFooter = Boolean.parseBoolean(footer);
			}

			String swipeable = xmlElement.getAttribute("swipeable");

			if (swipeable != null) {
				this.swipeable = Boolean.parseBoolean(swipeable);
			}
		}

		if (xmlElement.children == null) {
			return;
		}

		children = new ArrayList<>();
		subtitles = new ArrayList<Subtitle>();

		for (XmlElement child : xmlElement.children) {
			// An element whose name is a frame type becomes a child only if the factory builds
			// one, e.g. a "content" element here gives null and is dropped.
			if (AbstractFrameFactory.FrameType.getType(child.name) != null) {
				AbstractFrame frameChild = AbstractFrameFactory.createAbstractFrame(child, this);

				if (frameChild != null) {
					children.add(frameChild);
				}
			}

			else if ("actions".equals(child.name)) {
				addActions(ActionFactory.createActions(child, this));
			}

			else if ("background".equals(child.name)) {
				this.background = new Background(child);
			}
		}

		XmlElement sideXml = xmlElement.getXmlElement("side");

		if (sideXml != null) {
			side = new Side(sideXml, this);
		}

		// The background is built again from getXmlElement("background"), replacing any set in the
		// loop above.
		XmlElement backgroundXml = xmlElement.getXmlElement("background");

		if (backgroundXml != null) {
			this.background = new Background(backgroundXml);
		}
	}
	
	public Frame(AbstractFrame parent) {
		this(null, parent);
	}

	public boolean hasParent() {
		return parent != null;
	}

	@Override
	public Frame getParent() {
		return (Frame) parent;
	}

	public boolean hasChildren() {
		return children != null && !children.isEmpty();
	}

	public boolean hasJustOneChild() {
		return children != null && children.size() == 1;
	}

	public int indexOf(AbstractFrame child) {
		return child != null && hasChildren() ? children.indexOf(child) : -1;
	}

	@Override
	public int getBadgeCount() {
		// The frame's own badge count is used first; children are summed only when it is 0 or
		// less. Example: id with count 3 gives 3; no id and children counting 1 and 2 gives 3.
		int sum = 0;

		if (!TextUtils.isEmpty(id)) {
			sum = sum + super.getBadgeCount();
		}

		if (sum <= 0) {
			ArrayList<AbstractFrame> children = getChildren();

			if (children != null && !children.isEmpty()) {
				for (AbstractFrame child : children) {
					sum = sum + child.getBadgeCount();
				}
			}
		}

		return sum;
	}

	public ArrayList<AbstractFrame> getChildren() {
		if (children == null) {
			children = new ArrayList<AbstractFrame>();
		}

		return children;
	}

	public Drawable getBackground() {
		// Without its own background the frame takes the nearest one up the chain of Frame
		// parents, or null.
		return background != null ? background.getBackgroundWithAlpha() : parent instanceof Frame ? ((Frame) parent).getBackground() : null;
	}

	public void setBackground(Background background) {
		this.background = background;
	}

	public String[] getSubtitlesAsArray() {
		// Always returns a fresh array of the subtitles' texts, which is empty when there are none.
		String[] texts = new String[subtitles == null ? 0 : subtitles.size()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = subtitles.get(i).subtitle;
		}
		return texts;
	}

	public int getTextColor() {
		// A frame without a textColor attribute draws in black.
		return textColor == null ? Color.BLACK : ColorUtils.colorFrom(textColor, 1);
	}
}
