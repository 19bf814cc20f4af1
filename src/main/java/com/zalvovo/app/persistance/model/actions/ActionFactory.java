package com.zalvovo.app.persistance.model.actions;

import android.util.SparseArray;

import com.zalvovo.app.App;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.utils.Reflection;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.util.ArrayList;

/**
 * Builds actions from XML and registers every one of them under a process-wide id.
 */
public abstract class ActionFactory {

	public static final String TAG = AbstractMetadataAction.class.getSimpleName();

	/**
	 * Keeps every action ever set up, keyed by its id; nothing shown removes entries.
	 */
	protected static SparseArray<ActionInterface> actionsMap = new SparseArray<ActionInterface>();

	public int actionId;

	public boolean visible;

	public String title;

	/**
	 * Shared by all factory calls and never reset, so ids keep growing for the process lifetime.
	 */
	protected static int actionIdCounter = 0;

	/**
	 * Creates a list of actions to be executed
	 * 
	 * @param xmlOrAction an {@link XmlElement} whose children describe actions, or a single {@link AbstractAction}
	 * @param parent the parent the created actions are associated with
	 * @return the created actions
	 */
	public static ArrayList<AbstractAction> createActions(Object xmlOrAction, AbstractFrame parent) {
		ArrayList<AbstractAction> actions = new ArrayList<AbstractAction>();
		// Any other input, including null, yields an empty list.
		if (xmlOrAction instanceof XmlElement) {
			XmlElement xe = (XmlElement) xmlOrAction;
			if (xe.children != null) {
				AbstractAction action;
				for (XmlElement xe_ : xe.children) {
					action = initAction(xe_, parent);
					if (action == null) {
						// A child that cannot be built is logged and skipped, so the rest still
						// load.
						CustomLog.e(TAG, "Unable to initialize action: " + xe_.toString());
						continue;
					}
					setupAction(action, actions, parent);
				}
			}
		} else if (xmlOrAction instanceof AbstractAction) {
			setupAction((AbstractAction) xmlOrAction, actions, parent);
		}
		return actions;
	}

	/**
	 * Instantiates the action class registered for the element's name, trying
	 * the (XmlElement, AbstractFrame) constructor first and the (XmlElement)
	 * constructor otherwise
	 * 
	 * @param xe the element describing the action
	 * @param parent the parent passed to the constructor
	 * @return the action, or null if it could not be instantiated
	 */
	private static AbstractAction initAction(XmlElement xe, AbstractFrame parent) {
		Action mapInstance = Reflection.newInstance(null, Action.class);
		Class<?> cls = mapInstance.getActionClass(xe.name);
		AbstractAction action = Reflection.newInstance(App.getInstance(),
						cls,
						new Class[]{XmlElement.class, AbstractFrame.class},
						new Object[]{xe, parent});
		if (action == null) {
			// Reached only when the two-argument attempt yields null.
			action = Reflection.newInstance(App.getInstance(), cls, XmlElement.class, xe);
		}
		return action;
	}

	/**
	 * Prepares the {@link AbstractAction} provided for running by associating
	 * it with a parent {@link AbstractFrame}, an unique actionId counter, enters it
	 * into a collection
	 * 
	 * @param action An {@link AbstractAction} to be run
	 * @param actions the list the action is added to
	 * @param parent An associated parent
	 */
	private static void setupAction(AbstractAction action, ArrayList<AbstractAction> actions, AbstractFrame parent) {
		if (action != null) {
			action.setParent(parent);
			// Example: three actions from one element get ids 0, 1 and 2, and the next call
			// continues at 3.
			action.setId(actionIdCounter++);
			actionsMap.put(action.getActionId(), action);
			actions.add(action);
		}
	}

	/**
	 * Getter method for all actions
	 * 
	 * @return An {@link java.util.ArrayList} The actions map
	 */
	public ArrayList<ActionInterface> getActions() {
		ArrayList<ActionInterface> actions = new ArrayList<ActionInterface>();
		// SparseArray iterates in ascending key order, so the result is ordered by action id.
		for (int i = 0; i < actionsMap.size(); i++) {
			actions.add(actionsMap.valueAt(i));
		}
		return actions;
	}

	/**
	 * Getter method for {@link AbstractAction} by id
	 * 
	 * @param actionId An action id assigned to an {@link AbstractAction}
	 * @return An {@link ActionInterface} The mapped {@link AbstractAction}
	 */
	public ActionInterface getActionById(int actionId) {
		return actionsMap.get(actionId);
	}

	/**
	 * Getter for action id
	 * 
	 * @return An int The action id
	 */
	public int getId() {
		return actionId;
	}

	/**
	 * Getter for action's title
	 * 
	 * @return A String The action's title
	 */
	public String getTitle() {
		return title;
	}
}
