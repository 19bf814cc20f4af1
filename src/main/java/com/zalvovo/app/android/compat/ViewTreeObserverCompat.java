/*
 * Hides the rename of ViewTreeObserver's listener-removal method behind one interface. getInstance
 * asks App.availableInAPI about Jelly Bean and returns either a wrapper that calls
 * removeOnGlobalLayoutListener or one that calls the older removeGlobalOnLayoutListener. Adding a
 * listener goes to the same platform method in both wrappers.
 */
package com.zalvovo.app.android.compat;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;

import com.zalvovo.app.App;

/**
 * Wrapper for the changes of the method removeGlobalOnLayoutListener in
 * ViewTreeObserver which was renamed in API 16.
 */
public class ViewTreeObserverCompat
{
	public interface ViewTreeObserver
	{
		void removeOnGlobalLayoutListener(OnGlobalLayoutListener victim);

		void addOnGlobalLayoutListener(OnGlobalLayoutListener victim);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static class JellyBeanViewTreeObserver implements ViewTreeObserver
	{
		private android.view.ViewTreeObserver viewTreeObserver;

		public JellyBeanViewTreeObserver(View aView)
		{
			// The observer is fetched once, at construction. Android can give a view a new
			// observer later, so create the wrapper close to where it is used.
			viewTreeObserver = aView.getViewTreeObserver();
		}

		@Override
		public void removeOnGlobalLayoutListener(OnGlobalLayoutListener victim)
		{
			viewTreeObserver.removeOnGlobalLayoutListener(victim);

		}

		@Override
		public void addOnGlobalLayoutListener(OnGlobalLayoutListener victim)
		{
			viewTreeObserver.addOnGlobalLayoutListener(victim);
		}
	}

	/** It is for all API. */
	@SuppressWarnings("deprecation")
	public static class DeprecatedViewTreeObserver implements ViewTreeObserver
	{
		private android.view.ViewTreeObserver viewTreeObserver;

		public DeprecatedViewTreeObserver(View aView)
		{
			viewTreeObserver = aView.getViewTreeObserver();
		}

		/** {@inheritDoc} */
		@Override
		public void removeOnGlobalLayoutListener(OnGlobalLayoutListener victim)
		{
			viewTreeObserver.removeGlobalOnLayoutListener(victim);
		}

		/** {@inheritDoc} */
		@Override
		public void addOnGlobalLayoutListener(OnGlobalLayoutListener victim)
		{
			viewTreeObserver.addOnGlobalLayoutListener(victim);
		}

	}

	/** Instantiate ViewTreeObserver. */
	public static ViewTreeObserver getInstance(View aView)
	{
		// Each call fetches the view's current observer into a new wrapper.
		return App.availableInAPI(Build.VERSION_CODES.JELLY_BEAN) ? new JellyBeanViewTreeObserver(
			aView) : new DeprecatedViewTreeObserver(aView);
	}
}
