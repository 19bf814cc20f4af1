/*
 * Clears a drawing. It runs only inside a DrawingFragment and is offered only while that drawing
 * is not empty.
 */
package com.zalvovo.app.persistance.model.actions;

import com.zalvovo.app.fragments.DrawingFragment;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

/**
 * Its title, id and parent fields shadow the inherited public ones. The overridden accessors use
 * these copies, so the base fields keep their defaults: actionId -1, title null and parent null.
 */
public class ClearDrawing extends AbstractAction {
	private String title;
	private int id;
	private AbstractFrame parent;

	public ClearDrawing(XmlElement xe) {
		if (xe != null) {
			// Only the titleKey or title-key attribute is read. Icons, colours, showAction and
			// nested actions are ignored, because the XML constructor of the base class is not
			// called.
			String title_key = xe.getAttribute("titleKey", "title-key");
			if (title_key != null) {
				this.title = title_key;
			}
		}
	}

	/**
	 * Nested actions are never created or added for this action.
	 */
	@Override
	public void createActions(XmlElement xml, AbstractFrame parent) {}

	@Override
	public void addActions(Object xmlActionsOrListOfActions) {}

	@Override
	public int getActionId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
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
	public boolean execute(MasterFragment mf, AbstractFrame child) {
		if (mf instanceof DrawingFragment) {
			((DrawingFragment) mf).reset();
			return true;
		}
		return false;
	}

	@Override
	public boolean isValid(MasterFragment mf, AbstractFrame child) {
		if (mf instanceof DrawingFragment) {
			// Any other fragment type gives false, which hides the action.
			return !((DrawingFragment) mf).isEmpty();
		}
		return false;
	}

	@Override
	public void setParent(AbstractFrame parent) {
		this.parent = parent;
	}

	@Override
	public AbstractFrame getParent() {
		return this.parent;
	}
}
