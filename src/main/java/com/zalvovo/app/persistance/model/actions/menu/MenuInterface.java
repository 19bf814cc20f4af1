/*
 * Contract for a menu entry: the drawable it shows and the handler called with the menu fragment
 * and tapped view.
 */
package com.zalvovo.app.persistance.model.actions.menu;

import android.view.View;

import com.zalvovo.app.fragments.views.MenuFragment;

public interface MenuInterface {
	public int getIconResource();

	public void onMenuInterface(MenuFragment master, View v);
}
