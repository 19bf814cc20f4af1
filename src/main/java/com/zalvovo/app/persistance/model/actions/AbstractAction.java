package com.zalvovo.app.persistance.model.actions;

import com.zalvovo.app.ColorUtils;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The abstract implementation of {@link ActionInterface}
 */
public abstract class AbstractAction implements ActionInterface, Cloneable {
	/**
	 * Simple name of the runtime subclass, so log lines show which concrete action wrote them.
	 */
	public final String TAG = getClass().getSimpleName();
	/**
	 * All current actions which will be executed on a specified element
	 */
	protected List<AbstractAction> actions = new ArrayList<AbstractAction>();
	/**
	 * The current action ID
	 */
	public int actionId = -1;
	/**
	 * Some views, like the {@link Metadata}'s header, need an icon to display
	 * on it's layout
	 */
	public String icon = null;
	/**
	 * The text that will be displayed
	 */
	public String title;
	/**
	 * The icon that will be used when selected
	 */
	public String iconSelected;
	/**
	 * Stays 0 when the XML has no iconColor attribute; the same holds for iconColorSelected.
	 */
	public int iconColor;
	public int iconColorSelected;
	/**
	 * The current {@link AbstractFrame}'s parent
	 */
	public AbstractFrame parent;

	public String showAction = null;

	private boolean isParentAction = false;

	private String subMenuName;

	private boolean isActionBarItem = false;

	public AbstractAction() {}

	/**
	 * Attributes and children are each read only when their list is non-null; a null element
	 * leaves every field at its default.
	 */
	public AbstractAction(XmlElement xml) {
		if (xml != null) {
			if (xml.attributes != null) {
				this.title = xml.getAttribute("titleKey", "title-key");
				this.icon = xml.getAttribute("icon");
				this.iconSelected = xml.getAttribute("iconSelected");
				String color = xml.getAttribute("iconColor");
				if (color != null) {
					this.iconColor = ColorUtils.colorFrom(color, 1f);
				}
				color = xml.getAttribute("iconColorSelected");
				if (color != null) {
					this.iconColorSelected = ColorUtils.colorFrom(color, 1f);
				}
				String action = xml.getAttribute("showAction");
				if (action != null) {
					this.showAction = action;
				}
			}
			if (xml.children != null) {
				for (XmlElement xe : xml.children) {
					if ("actions".equals(xe.name)) {
						this.actions.addAll(ActionFactory.createActions(xe, null));
					}
				}
			}
		}
	}

	/**
	 * Adds a {@link List} of actions to be executed on the current
	 * {@link Metadata} object
	 * 
	 * @param actions the actions to be added
	 */
	public void addActions(List<AbstractAction> actions) {
		this.actions.addAll(actions);
	}

	/**
	 * Returns a {@link List} of actions for the current {@link Metadata}
	 * object
	 * 
	 * @return the actions
	 */
	public List<AbstractAction> getActions() {
		// Returns a new list, so callers can modify it without changing this action's own list.
		List<AbstractAction> allActions = new ArrayList<AbstractAction>();
		allActions.addAll(actions);
		// A frame that is its parent's single child also exposes the parent's actions, after its
		// own. This repeats up the chain while each level is a single child. Example: 2 own
		// actions plus 3 on the parent gives 5.
		if (parent != null && this instanceof AbstractFrame && ((AbstractFrame) this).isSingleChild()) {
			allActions.addAll(parent.getActions());
		}
		return allActions;
	}

	@Override
	public void createActions(XmlElement xml, AbstractFrame parent) {
		if (xml != null && xml.children != null) {
			for (XmlElement xe : xml.children) {
				if ("actions".equals(xe.name)) {
					this.actions.addAll(ActionFactory.createActions(xe, parent));
				}
			}
		}
	}

	@Override
	public void addActions(Object xmlOrAction) {
		// Only an action instance is checked for duplicates, using equals; XML input is always
		// turned into new actions.
		if (xmlOrAction instanceof AbstractAction) {
			for (AbstractAction aa : actions) {
				if (aa.equals(xmlOrAction)) {
					return;
				}
			}
		}
		// Passing an existing action also sets its parent to null and gives it a new id through
		// ActionFactory.
		this.actions.addAll(ActionFactory.createActions(xmlOrAction, null));
	}

	public boolean hasActions() {
		if (parent != null && this instanceof AbstractFrame && ((AbstractFrame) this).isSingleChild() && parent.hasActions()) {
			return true;
		}
		return !actions.isEmpty();
	}

	@Override
	public void addParentAction(AbstractAction parentActions) {
		// Duplicates are detected by title, not identity, so two distinct actions with the same
		// title are kept only once; an action without a title matches none.
		for (ActionInterface a : actions) {
			if (parentActions.getTitle() != null && parentActions.getTitle().equals(a.getTitle())) {
				return;
			}
		}
		try {
			// Object.clone copies shallowly, so the clone shares the actions list and parent with
			// the original.
			AbstractAction clone = (AbstractAction) parentActions.clone();
			// The flag lets removeParentActions find the inherited copies again later.
			clone.setParentAction();
			actions.add(clone);
		} catch (CloneNotSupportedException e) {
			// On failure the action is logged and not added.
			CustomLog.e(TAG, e.getMessage());
		}
	}

	@Override
	public void removeParentActions() {
		AbstractAction clone = null;
		// Removing through the iterator avoids a ConcurrentModificationException while looping.
		for (Iterator<AbstractAction> it = actions.iterator(); it.hasNext();) {
			clone = it.next();
			if (clone.isParentAction()) {
				it.remove();
			}
		}
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getIcon() {
		return icon;
	}

	@Override
	public void setIcon(String icon) {
		this.icon = icon;
	}

	@Override
	public String getShowAction() {
		return this.showAction;
	}

	@Override
	public void setShowAction(String action) {
		this.showAction = action;
	}

	@Override
	public int getActionId() {
		return actionId;
	}

	@Override
	public void setId(int id) {
		this.actionId = id;
	}

	@Override
	public boolean isValid(MasterFragment mf, AbstractFrame frameChild) {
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

	@Override
	public void setParentAction() {
		isParentAction = true;
	}

	@Override
	public boolean isParentAction() {
		return isParentAction;
	}

	@Override
	public boolean execute(MasterFragment context, AbstractFrame frameChild) {
		CustomLog.i(TAG, "This method [execute()] should never be called");
		return true;
	}

	@Override
	public boolean isSubMenu() {
		return subMenuName != null;
	}

	@Override
	public void setSubMenuName(String name) {
		subMenuName = name;
	}

	@Override
	public String getSubMenuName() {
		return subMenuName;
	}

	@Override
	public boolean isActionBarItem() {
		// "true" in any letter case for showAction, or the flag set by setActionBarItem, makes
		// this an action bar item.
		return (this.showAction != null && this.showAction.toLowerCase().equals("true")) || this.isActionBarItem;
	}

	@Override
	public void setActionBarItem(boolean actionBar) {
		this.isActionBarItem = actionBar;
	}
}
