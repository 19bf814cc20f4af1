/*
 * Contract that every action implements. It covers identity (id, title, icon), nested actions
 * built from XML, a link to a parent frame, actions copied from a parent and later removed, the
 * isValid visibility check, and execution against a fragment and a frame.
 */
package com.zalvovo.app.persistance.model.actions;

import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

public interface ActionInterface {
	abstract void createActions(XmlElement xml, AbstractFrame parent);

	void addActions(Object xmlActionsOrListOfActions);

	int getActionId();

	void setId(int id);

	String getTitle();

	void setTitle(String title);

	String getIcon();

	void setIcon(String icon);

	void setShowAction(String action);

	String getShowAction();

	public boolean execute(MasterFragment mf, AbstractFrame child);

	void setParent(AbstractFrame parent);

	AbstractFrame getParent();

	void setParentAction();

	boolean isParentAction();

	boolean isValid(MasterFragment mf, AbstractFrame frameChild);

	/**
	 * Works with removeParentActions. In AbstractAction, copies added here are marked as parent
	 * actions so that they can be removed together later.
	 */
	void addParentAction(AbstractAction action);

	void removeParentActions();

	boolean isSubMenu();

	void setSubMenuName(String name);

	String getSubMenuName();

	boolean isActionBarItem();

	void setActionBarItem(boolean actionBar);
}
