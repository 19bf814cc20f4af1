/*
 * A Frame for one screen built from its XML element. A navigationItem child holds the tab title
 * and icons; for any other child, the first nested "actions" element becomes this canvas's
 * actions. While isCanvas is true, as it is by default, the title and icon getters read the
 * navigation item instead of Frame, and fall back to null, grey or black when no item exists.
 * hasChildren always reports true.
 */
package com.zalvovo.app.initialisation;

import com.zalvovo.app.App;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.actions.ActionFactory;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Frame;
import com.zalvovo.app.utils.CollectionUtils;

public abstract class Canvas extends Frame {

	public Item item;
	public boolean isCanvas = true;
	public NavigationItem navigationItem;

	public Canvas(XmlElement xmlElement) {
		this(xmlElement, null);
	}

	public Canvas(XmlElement xmlElement, AbstractFrame parent) {
		super(xmlElement, parent);
		if (xmlElement != null) {
			if (xmlElement.children != null) {
				for (XmlElement element : xmlElement.children) {
					// If several navigationItem children exist, the last one read is kept.
					if ("navigationItem".equals(element.name)) {
						navigationItem = new NavigationItem(element);
					} else {
						// Only direct grandchildren are searched, and only the first "actions"
						// among them per child.
						if (!CollectionUtils.isEmpty(element.children)) {
							for (XmlElement elem : element.children) {
								if ("actions".equals(elem.name)) {
									addActions(ActionFactory.createActions(elem, this));
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void setTitle(String title) {
		// With isCanvas true the Frame title is left unchanged and only the navigation item's key
		// is set; with no item the title is dropped.
		if (!isCanvas) {
			super.setTitle(title);
		}
		if (navigationItem != null) {
			navigationItem.titleKey = App.getStringResource(title);
		}
	}

	@Override
	public String getTitle() {
		// Not a canvas: Frame's title; a canvas: the navigation item's resolved key, or null
		// without an item.
		return !isCanvas ? super.getTitle() : (navigationItem != null) ? App.getStringResource(navigationItem.titleKey) : null;
	}

	@Override
	public String getIcon() {
		return !isCanvas ? super.getIcon() : (navigationItem != null) ? navigationItem.icon : null;
	}

	@Override
	public String getIconSelected() {
		return !isCanvas ? super.getIconSelected() : (navigationItem != null) ? navigationItem.iconSelected : null;
	}

	@Override
	public int getIconColor() {
		if (!isCanvas) {
			return super.getIconColor();
		}
		// Defaults to grey for the normal icon and black for the selected one when no navigation
		// item exists.
		return (navigationItem != null) ? navigationItem.iconColor : android.graphics.Color.GRAY;
	}

	@Override
	public int getIconSelectedColor() {
		if (!isCanvas) {
			return super.getIconSelectedColor();
		}
		return (navigationItem != null) ? navigationItem.iconSelectedColor : android.graphics.Color.BLACK;
	}

	@Override
	public boolean hasChildren() {
		return true;
	}
}
