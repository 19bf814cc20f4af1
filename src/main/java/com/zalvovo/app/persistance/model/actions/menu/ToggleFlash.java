/*
 * Menu entry that shows the ic_action_flash_automatic drawable; subclasses supply what happens
 * when it is tapped.
 */
package com.zalvovo.app.persistance.model.actions.menu;

import android.view.View;

import com.zalvovo.app.fragments.views.MenuFragment;
import com.zalvovo.app.zalvovo_app.R;

public abstract class ToggleFlash implements MenuInterface {
	@Override
	public int getIconResource() {
		return R.drawable.ic_action_flash_automatic;
	}
	
	abstract public void onMenuInterface(MenuFragment master, View v);
}
