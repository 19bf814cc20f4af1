/*
 * Base node of the XML-built frame tree; its constructor calls the overridable init hook and then
 * reads common attributes (layout, titles, id, icons and colours, show action, sub menu) from an
 * XmlElement. Frames link upward through parent, and the helpers walk that chain to the nearest
 * Metadata, the topmost frame or a Canvas root, or walk downward through Frame children to find an
 * id. Badge counts come from a JSON string kept in the root Metadata under BADGE_IDS: findId cuts
 * out the subtree for "id_" plus the frame id and getBadgeFromJsonRNew counts entries in it.
 */
package com.zalvovo.app.persistance.model.elements;

import com.zalvovo.app.ColorUtils;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.initialisation.Canvas;
import com.zalvovo.app.initialisation.Layout;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.actions.AbstractAction;
import com.zalvovo.app.utils.StringUtils;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractFrame extends AbstractAction implements Cloneable {
	private static final String STATIC_TAG = AbstractFrame.class.getSimpleName();

	protected static int actionIdCounter = 0;

	public String customTitle;
	public String id;
	/**
	 * Frames use the list layout unless a "layout" attribute or setLayout replaces it.
	 */
	public Layout layout = Layout.LAYOUT_LIST;
	public boolean swipeable = true;
	public boolean visible;

	public AbstractFrame(XmlElement xmlElement) {
		// init runs before any attribute is read, so an override sees the fields still at their
		// defaults.
		init(xmlElement);

		if (xmlElement != null && xmlElement.attributes != null) {
			String layoutString = xmlElement.getAttribute("layout");

			if (layoutString != null) {
				layout = Layout.getLayout(layoutString);
			}

			String title = xmlElement.getAttribute("title");

			if (title != null) {
				setTitle(title);
			}

			// "title", "title-key" and "titleKey" all set the same title and are read in that
			// order, so the last one present wins; title="A" with titleKey="B" gives "B".
			title = xmlElement.getAttribute("title-key");

			if (title != null) {
				setTitle(title);
			}

			String showAction = xmlElement.getAttribute("showAction");

			if (showAction != null) {
				setShowAction(showAction);
			}

			String titleKey = xmlElement.getAttribute("titleKey");

			if (titleKey != null) {
				setTitle(titleKey);
			}

			String id = xmlElement.getAttribute("id");

			if (id != null) {
				this.id = id;
			}

			String icon = xmlElement.getAttribute("icon");

			if (icon != null) {
				this.icon = icon;
			}

			String iconSelected = xmlElement.getAttribute("iconSelected");

			if (iconSelected != null) {
				this.iconSelected = iconSelected;
			}

			String iconColor = xmlElement.getAttribute("iconColor");

			if (iconColor != null) {
				this.iconColor = ColorUtils.colorFrom(iconColor, 1);
			}

			String iconColorSelected = xmlElement.getAttribute("iconColorSelected");

			if (iconColorSelected != null) {
				this.iconColorSelected = ColorUtils.colorFrom(iconColorSelected, 1);
			}

			// The sub menu name is set even when the attribute is absent, so it becomes null in
			// that case.
			String subMenu = xmlElement.getAttribute("subMenu");
			this.setSubMenuName(subMenu);
		}
	}

	public void init(XmlElement xmlElement) {
	}

	public boolean isSingleChild() {
		// True only when the parent is a Frame, not Metadata, whose child list holds exactly one
		// element and that element is this object.
		if (parent != null && !(parent instanceof Metadata)) {
			return parent instanceof Frame && ((Frame) parent).hasChildren() && ((Frame) parent).getChildren().size() == 1 && ((Frame) parent).getChildren().get(0) == this;
		}

		return false;
	}

	public AbstractFrame getSingleChild() {
		return this instanceof Frame ? ((Frame) this).getChildren().get(0) : null;
	}

	public String getIconSelected() {
		return iconSelected;
	}

	@Override
	public String getIcon() {
		return icon;
	}

	public int getIconColor() {
		return iconColor;
	}

	public int getIconSelectedColor() {
		return iconColorSelected;
	}

	/**
	 * A frame without an id has no badge entry and counts 0.
	 */
	public int getBadgeCount() {
		return id == null ? 0 : getBadgeCount(id);
	}

	public int getBadgeCount(final String frameId) {
		// The badge data lives in the nearest Metadata at or above this frame; with none, the
		// count is 0.
		Metadata root = getRootMetadata();

		if (root == null) {
			CustomLog.i(STATIC_TAG, "Metadata not found: " + title);
			return 0;
		}

		String badgesString = root.getMetadataValue(Metadata.Item.BADGE_IDS);
		// The entry is keyed "id_" plus the frame id, e.g. frame "42" is looked up as "id_42".
		JSONObject jsonObject = findId("id_" + frameId, badgesString);
		return getBadgeFromJsonRNew(jsonObject);
	}

	/**
	 * Sums, for every nested JSONObject value, its key count plus the recursive count of its
	 * contents; objects whose "status" is "d" are skipped with their whole subtree, and non-object
	 * values add nothing. Example {"id_5":{"a":{"status":"n"},"b":{"status":"d"}}}: id_5 adds 2,
	 * then a adds 1 and b is skipped, giving 3. The status key itself counts toward an object's
	 * length.
	 */
	public static int getBadgeFromJsonRNew(final JSONObject jsonObject) {
		int newItems = 0;

		try {
			if (jsonObject != null) {
				Iterator<?> keys = jsonObject.keys();

				while (keys.hasNext()) {
					String key = (String) keys.next();

					if (jsonObject.get(key) instanceof JSONObject) {
						if (((JSONObject) (jsonObject.get(key))).has("status")) {
							if (!"d".equals(((JSONObject) (jsonObject.get(key))).get("status"))) {
								newItems = newItems + ((JSONObject) (jsonObject.get(key))).length();

								if (((JSONObject) (jsonObject.get(key))).length() > 0) {
									newItems = newItems + (getBadgeFromJsonRNew((JSONObject) (jsonObject.get(key))));
								}
							}
						} else {
							newItems = newItems + ((JSONObject) (jsonObject.get(key))).length();

							if (((JSONObject) (jsonObject.get(key))).length() > 0) {
								newItems = newItems + (getBadgeFromJsonRNew((JSONObject) (jsonObject.get(key))));
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			// On a JSON error the total gathered so far is returned.
			CustomLog.e(STATIC_TAG, e.getMessage());
		}

		return newItems;
	}

	/**
	 * A null or empty string gives null without parsing; unparseable JSON and any other failure
	 * are logged and also give null.
	 */
	public JSONObject findId(String idOrTag, String json) {
		JSONObject jsonObject = null;

		try {
			if (!StringUtils.isEmpty(json)) {
				jsonObject = findIdRecursively(idOrTag, new JSONObject(json));
			}
		} catch (JSONException e) {
			CustomLog.e(STATIC_TAG, e.getMessage());
		} catch (Exception e) {
			CustomLog.e(STATIC_TAG, "Error in 'findIdRecursively'");
		}

		return jsonObject;
	}

	public JSONObject findId(String idOrTag, JSONObject json) {
		return findIdRecursively(idOrTag, json);
	}

	/**
	 * Depth-first search for a key: a match at this level returns at once as a new object {key:
	 * value}, where the value must be a JSONObject. A match inside a nested object is remembered
	 * but the loop goes on, so a later sibling subtree with its own match replaces it.
	 */
	private JSONObject findIdRecursively(String idOrTag, JSONObject json) {
		JSONObject jo = null;

		try {
			Iterator<?> keys = json.keys();

			while (keys.hasNext()) {
				String key = (String) keys.next();

				if (idOrTag.equals(key)) {
					jo = new JSONObject();
					jo.put(key, json.getJSONObject(key));

					return jo;
				} else if (json.get(key) instanceof JSONObject) {
					JSONObject newJo = findIdRecursively(idOrTag, json.getJSONObject(key));

					if (newJo != null) {
						jo = newJo;
					}
				}
			}

			return jo;
		} catch (JSONException e) {
			// A failure, such as a matched key whose value is not an object, returns whatever
			// match was found before it, or null.
			CustomLog.e(STATIC_TAG, e.getMessage());
		}

		return jo;
	}

	/**
	 * Overridable method voor subclasses.
	 */
	@Override
	public void createActions(XmlElement xmlElement, AbstractFrame parent) {
		// Only child elements named "actions" are turned into actions here.
		if (xmlElement == null || xmlElement.children == null) {
			return;
		}

		for (XmlElement child : xmlElement.children) {
			if ("actions".equals(child.name)) {
				addActions(child);
			}
		}
	}

	public void setLayout(Layout layout) {
		// A null layout is ignored, so the current layout stays.
		if (layout != null) {
			this.layout = layout;
		}
	}

	public Layout getLayout() {
		return layout;
	}

	public Metadata getRootMetadata() {
		// Returns this frame if it is Metadata, otherwise the nearest Metadata ancestor, or null
		// when the chain has none.
		return this instanceof Metadata ? (Metadata) this : (Metadata) getRootParent();
	}

	private AbstractFrame getRootParent() {
		AbstractFrame test = this;

		while (!(test instanceof Metadata) && test != null) {
			test = test.parent;
		}

		return test;
	}

	public AbstractFrame getRoot() {
		return getRoot(parent);
	}

	private AbstractFrame getRoot(AbstractFrame parent) {
		// Recurses up the parent chain and returns the frame whose parent is null; a frame without
		// a parent is its own root.
		return parent != null ? parent.getRoot(parent.parent) : this;
	}

	/**
	 * Geeft het hoogste punt van het canvas.
	 */
	public Canvas getRootCanvas() {
		AbstractFrame root = getRootParentRecursive();
		// The topmost frame counts only if it is a Canvas; otherwise the result is null.
		root = root instanceof Canvas ? root : null;
		return (Canvas) root;
	}

	private AbstractFrame getRootParentRecursive() {
		return getRootParentRecursive(this);
	}

	/**
	 * Deze functie roept zichzelf aan tot de parent null is en dus de root is gevonden.
	 */
	private AbstractFrame getRootParentRecursive(AbstractFrame frame) {
		return frame.parent != null ? getRootParentRecursive(frame.parent) : frame;
	}

	/**
	 * Neemt de huidige frame en kijkt recursief bestaat de target frame.
	 */
	public AbstractFrame findAbstractFrameChildById(String id) {
		AbstractFrame find = this;

		// Pre-order search: this frame is checked first, then each child subtree in order, and the
		// first match is returned. A null id never matches, because a frame whose own id is null
		// is skipped.
		if (this.id == null || !this.id.equals(id)) {
			find = null;

			if (this instanceof Frame && ((Frame) this).hasChildren()) {
				for (AbstractFrame child : ((Frame) this).getChildren()) {
					find = child.findAbstractFrameChildById(id);

					if (find != null) {
						break;
					}
				}
			}
		}

		return find;
	}

	public boolean hasSideActions() {
		// Only Frame instances can have a side; any other frame, or a Frame without one, has no
		// side actions.
		if (!Frame.class.isAssignableFrom(getClass())) {
			return false;
		} else if (((Frame) this).side == null) {
			return false;
		} else {
			return ((Frame) this).side.hasActions();
		}
	}

	@Override
	public String getTitle() {
		// An untitled frame borrows its parent's title when it is that Frame's only child; this
		// repeats up the chain through getTitle.
		if (title == null) {
			if (!(parent instanceof Frame)) {
				return null;
			} else if (((Frame) parent).hasJustOneChild()) {
				return parent.getTitle();
			}
		}

		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	public String getCustomTitle() {
		return customTitle;
	}

	public void setCustomTitle(String customTitle) {
		this.customTitle = customTitle;
	}

	@Override
	public int getActionId() {
		// The numeric action id is kept apart from the String id read from XML; setId writes the
		// numeric one.
		return actionId;
	}

	@Override
	public void setId(int id) {
		this.actionId = id;
	}

	@Override
	public boolean isValid(MasterFragment fragment, AbstractFrame child) {
		// Frames are always valid as actions, whatever the fragment or child.
		return true;
	}

	@Override
	public void setParent(AbstractFrame parent) {
		this.parent = parent;
	}

	@Override
	public AbstractFrame getParent() {
		return parent;
	}
}
