/*
 * Deprecated map-with-list screen that extends Map, switches the layout to map-plus-list and keeps
 * the menu's data attribute as its feed.
 */
package com.zalvovo.app.initialisation;

import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.Map;

@Deprecated
public class MapList extends Map {
    private String feed;

    public MapList(XmlElement element, XmlElement menuElement) {
        super(element, menuElement);

        setLayout(Layout.LAYOUT_MAPLIST);

        if (menuElement != null) {
            // The feed name comes from the data attribute, not from a feed attribute.
            feed = menuElement.getAttribute("data");
        }

    }

    public String getFeed() {
        return feed;
    }

}
