/*
 * Gives the app one clipboard interface for reading and writing text across platform versions.
 * getInstance checks SDK_INT and returns either a wrapper around the old
 * android.text.ClipboardManager or one around android.content.ClipboardManager, and callers only
 * see the ClipboardManager interface. The newer wrapper writes plain-text ClipData and also
 * records the last text it set in a static field that all of its instances share.
 */
package com.zalvovo.app.android.compat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;

/**
 * Clipboard access which picks the clipboard API available on the running platform.
 */
public class ClipboardManagerCompat
{
	public interface ClipboardManager
	{
		public void setText(CharSequence text);

		public CharSequence getText();

		public boolean hasText();
	}

	private static class DeprecatedClipboardManager implements ClipboardManager
	{
		private android.text.ClipboardManager mClipboardManager;

		public DeprecatedClipboardManager(Context aContext)
		{
			mClipboardManager = (android.text.ClipboardManager) aContext
				.getSystemService(Context.CLIPBOARD_SERVICE);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void setText(CharSequence text)
		{
			mClipboardManager.setText(text);
		}

		@SuppressWarnings("deprecation")
		@Override
		public CharSequence getText()
		{
			return mClipboardManager.getText();
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean hasText()
		{
			return mClipboardManager.hasText();
		}

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static class HoneycombClipboardManager implements ClipboardManager
	{
		private android.content.ClipboardManager mClipboardManager;
		/**
		 * Static, so every HoneycombClipboardManager shares one last-set text.
		 */
		private static CharSequence mText = new String();

		@SuppressLint("NewApi")
		public HoneycombClipboardManager(Context aContext)
		{
			mClipboardManager =
				(android.content.ClipboardManager) aContext
					.getSystemService(Context.CLIPBOARD_SERVICE);
		}

		@Override
		public void setText(CharSequence text)
		{
			// A null text is ignored here, so the clipboard keeps its previous content, while the
			// pre-Honeycomb wrapper passes null straight to the platform.
			if (text != null)
			{
				synchronized (mText)
				{
					mText = text;
					// newPlainText takes a label as its first argument and sets the plain-text
					// MIME type itself; the new clip replaces whatever the system clipboard held.
					mClipboardManager.setPrimaryClip(ClipData.newPlainText("text/plain", mText));
				}
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public CharSequence getText()
		{
			// Whatever the system clipboard currently holds, also when another app copied it.
			synchronized (mText)
			{
				return mClipboardManager.getText();
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean hasText()
		{
			synchronized (mText)
			{
				// Reports whether the system clipboard holds text, not whether setText was called
				// through this wrapper.
				return mClipboardManager.hasText();
			}
		}
	}

	/**
	 * Each call builds a new wrapper bound to the clipboard service of the given context.
	 */
	public static ClipboardManager getInstance(Context aContext)
	{
		// android.content.ClipboardManager and ClipData first appear in Honeycomb.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? new DeprecatedClipboardManager(aContext)
			: new HoneycombClipboardManager(aContext);
	}
}
