package com.zalvovo.app.utils;

import android.support.v4.app.FragmentManager;

public class FragmentManagerUtils
{
    private FragmentManagerUtils()
    {
        //Not used
    }


    /**
     * False for a null manager, as a fragment that is not attached has none.
     */
    public static boolean containsFragment(FragmentManager fragmentManager, String tag)
    {
        return fragmentManager != null && fragmentManager.findFragmentByTag(tag) != null;
    }
}
