package com.zalvovo.app.persistance.model.elements;

import android.os.Bundle;
import android.text.TextUtils;

import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.WebViewFragment;
import com.zalvovo.app.persistance.model.XmlElement;

/**
 * Base for frames shown in a WebViewFragment; subclasses supply the content or URL.
 */
public abstract class Web extends AbstractFrame
{

	public Web(XmlElement xml)
	{
		super(xml);
	}

	@Override
	public boolean execute(MasterFragment master, AbstractFrame item)
	{
		if (master != null)
		{
			// Only with content is the web view moved to the root parent; otherwise it opens under
			// the given master.
			if (!TextUtils.isEmpty(getContentOrUrl()))
			{
				// Attach the web view to the root parent fragment, if there is one.
				MasterFragment rootParent = master.getRootParentFragment();
				if (rootParent != null)
				{
					master = rootParent;
				}
			}
			final MasterFragment webViewFragment = new MenuWebViewFragment();
			webViewFragment.setAbstractFrame(this);
			webViewFragment.setActive(true);
			webViewFragment.previousFragment = master;
			webViewFragment.parentFragment = master;
			((MainFragmentActivity) master.activity).replaceFragment(master, webViewFragment);
			return true;
		}
		// Returned only when master is null.
		return false;
	}

	public abstract String getContentOrUrl();

	/**
	 * Once the activity exists, the options menu is enabled and rebuilt. A public static class, as
	 * the fragment manager accepts no other.
	 */
	public static class MenuWebViewFragment extends WebViewFragment
	{
		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);
			setHasOptionsMenu(true);
			setMenuVisibility(true);
			activity.supportInvalidateOptionsMenu();
		}
	}
}
