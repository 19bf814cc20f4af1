/*
 * Shows a view as a child fragment over its parent fragment's view and removes itself when its
 * frame is tapped. show adds it through the parent's child fragment manager under its tag, or
 * re-shows it if hidden. hide and dismiss look it up again by that tag, so the tag must not change
 * between these calls. setView has to run before the view is created: an embedded view is wrapped
 * in the tap-to-dismiss frame, a non-embedded one is returned as is. The nested InfoWindow builds
 * map marker info bubbles from a marker's title and snippet.
 */
package com.zalvovo.app.fragments.views;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.MarkerOptions;
import com.zalvovo.app.App;
import com.zalvovo.app.activities.MasterFragmentActivity;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.utils.JSONUtils;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.views.ViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class WindowFragment extends MasterFragment {

	/**
	 * The initializer runs before the constructor body, which then replaces this with
	 * getFragmentTag(); it is the key show adds under and hide and dismiss search for.
	 */
	private String tag = WindowFragment.class.getSimpleName();
	private FrameLayout layout;
	private View view;
	private boolean embed = false;

	/**
	 * parentFragment is inherited and owns the child fragment manager used for all transactions;
	 * if it is null, show, hide and dismiss do nothing.
	 */
	public WindowFragment(MasterFragment parentFragment) {
		this.parentFragment = parentFragment;
		setTag(getFragmentTag());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, null, savedInstanceState);

		layout = new FrameLayout(context);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WindowFragment.this.dismiss();
			}
		});
		// With no view set, the empty tap-to-dismiss frame itself is returned.
		if (this.view != null) {
			if (embed) {
				// An embedded view shown before still sits in the frame of that time.
				ViewUtils.removeFromParent(view);
				layout.addView(view);
			} else {
				// A non-embedded view is returned directly, so the frame built above is not shown
				// and tapping does not dismiss.
				return view;
			}
		}
		return layout;
	}

	@Override
	public void onDestroyView() {
		// Clearing the listener and detaching the frame drops it; the next onCreateView builds a
		// fresh one.
		if (layout != null) {
			layout.setOnClickListener(null);
			ViewUtils.removeFromParent(layout);
			layout = null;
		}
		super.onDestroyView();
	}

	/**
	 * Only read in onCreateView, so a change takes effect the next time the view is created.
	 */
	public void setView(View view, boolean embed) {
		this.view = view;
		this.embed = embed;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Returns the inherited TAG, so a subclass overriding this changes the key used for adding and
	 * finding it.
	 */
	@Override
	public String getFragmentTag() {
		return TAG;
	}

	public void show() {
		if (parentFragment != null) {
			// The cast requires the parent's activity to be a MasterFragmentActivity; any other
			// activity type throws ClassCastException.
			MasterFragmentActivity activity = (MasterFragmentActivity) parentFragment.getActivity();
			if (activity != null) {
				MasterFragmentActivity.ActivityState activityState = activity.getState();
				// Acts only while the activity state ranks below PAUSED and this fragment is not
				// already visible.
				if (activityState.getStateAsInt() < MasterFragmentActivity.ActivityState.PAUSED.getStateAsInt() && !isVisible()) {
					if (!isHidden()) {
						// A fragment already registered under the same tag is removed first, so a
						// repeat show does not stack a second copy.
						dismiss();
					}
					FragmentManager fragmentManager = parentFragment.getChildFragmentManager();
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					// Not hidden means it is added fresh into the parent's view, which needs an
					// id; hidden means it was added before and only needs showing.
					if (!isHidden()) {
						transaction.add(parentFragment.getView().getId(), this, tag);
					} else {
						transaction.show(this);
					}
					// commit is asynchronous, so isVisible and isHidden reflect the change only
					// after the transaction runs.
					transaction.commit();
				}
			}
		}
	}

	public void hide() {
		if (parentFragment != null) {
			FragmentManager fragmentManager = parentFragment.getChildFragmentManager();
			// The lookup is by tag, so it acts on whichever fragment holds that tag, which need
			// not be this instance.
			Fragment fragment = fragmentManager.findFragmentByTag(tag);
			if (fragment != null) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				// Hiding keeps the fragment in the manager, so the next show takes the show branch
				// instead of adding.
				transaction.hide(fragment);
				transaction.commit();
			}
		}
	}

	public void dismiss() {
		if (parentFragment != null) {
			FragmentManager fragmentManager = parentFragment.getChildFragmentManager();
			Fragment fragment = fragmentManager.findFragmentByTag(tag);
			if (fragment != null) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.remove(fragment);
				transaction.commit();
			}
		}
	}

	/**
	 * Searches the activity's own fragment manager, so fragments added as children of a parent
	 * fragment are not found here.
	 */
	public static void dismiss(FragmentActivity activity, String tag) {
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment != null) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.remove(fragment);
			transaction.commit();
		}
	}

	@Override
	public void refresh() {}

	@Override
	public boolean isActive() {
		// Uses the framework's parent, not the parentFragment field; a detached fragment or a
		// non-MasterFragment parent counts as inactive.
		Fragment parentFragment = getParentFragment();
		if (parentFragment instanceof MasterFragment) {
			return ((MasterFragment) parentFragment).isActive();
		}
		return false;
	}

	public static class InfoWindow {
		/**
		 * One-shot override: when set, the next getInfoWindow call uses it instead of its argument
		 * and clears it.
		 */
		public static MarkerOptions lastClickedMarker;
		private static final String TAG = InfoWindow.class.getSimpleName();

		@SuppressLint("InflateParams")
		public static View getInfoWindow(MarkerOptions marker, MasterFragment fragment) {
			if (lastClickedMarker != null) {
				marker = lastClickedMarker;
				lastClickedMarker = null;
			}
			LinearLayout view = (LinearLayout) LayoutInflater.from(fragment.context).inflate(R.layout.custom_info_window, null);
			Drawable drawable = fragment.context.getResources().getDrawable(R.drawable.custom_transparent_white_info_bubble);
			App.applyBackground(view, drawable);
			String title = marker.getTitle();
			String snippetAsString = marker.getSnippet();
			// TextUtils.isEmpty is true for both null and "", so either counts as missing.
			if (TextUtils.isEmpty(title) && TextUtils.isEmpty(snippetAsString)) {
				fragment.makeToast(R.string.msg_noInformationAvailable, Toast.LENGTH_SHORT);
				view = null;
			} else {
				String info = null;
				TextView titleTV = (TextView) view.findViewById(R.id.title);
				if (!TextUtils.isEmpty(title)) {
					titleTV.setText(title.trim());
					titleTV.setSingleLine(false);
					titleTV.setTextColor(Color.BLACK);
					titleTV.setTypeface(null, Typeface.BOLD);
				}
				if (!TextUtils.isEmpty(snippetAsString)) {
					// A JSON-looking snippet supplies its text lines and an optional icon badge;
					// any other snippet is split at commas.
					if (JSONUtils.mayBeJSON(snippetAsString)) {
						info = handleSnippetAsJson(snippetAsString);
						Bitmap image = getIconFromSnippetAsJson(snippetAsString);
						if (image != null) {
							ImageView badge = (ImageView) view.findViewById(R.id.badge);
							badge.setImageBitmap(image);
							badge.setMaxWidth(App.densitised(50f));
							// The cast requires the badge to sit inside a LinearLayout; the
							// gravity is changed on the existing params object.
							LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) badge.getLayoutParams();
							lp.gravity = Gravity.CENTER_VERTICAL;
						}
					} else {
						info = handleSnippet(snippetAsString);
					}
				}
				TextView snippetTV = (TextView) view.findViewById(R.id.snippet);
				// No text left, for example after a JSON parse failure returned null, hides the
				// snippet view entirely.
				if (!TextUtils.isEmpty(info)) {
					snippetTV.setSingleLine(false);
					snippetTV.setText(info.trim());
					snippetTV.setTextColor(Color.BLACK);
				} else {
					snippetTV.setVisibility(TextView.GONE);
				}
			}
			return view;
		}

		/**
		 * Example: {"snippet":["Open","9-17"]} gives "Open\n9-17"; an empty array gives "", and a
		 * missing key or bad JSON is logged and gives null.
		 */
		private static String handleSnippetAsJson(String snippetAsString) {
			String info = null;
			JSONObject snippetAsJson;
			try {
				snippetAsJson = new JSONObject(snippetAsString);
				JSONArray snippetJson = snippetAsJson.getJSONArray("snippet");
				info = "";
				if (snippetJson != null) {
					for (int i = 0; i < snippetJson.length(); i++) {
						String line = snippetJson.getString(i);
						// A newline goes between lines but not after the last one.
						info += line + (i != (snippetJson.length() - 1) ? "\n" : "");
					}
				}
			} catch (Exception e) {
				CustomLog.e(TAG, e.getMessage());
				info = null;
			}
			return info;
		}

		/**
		 * Parses the snippet again on its own; no "icon" key or a parse error yields null and so
		 * no badge.
		 */
		private static Bitmap getIconFromSnippetAsJson(String snippet) {
			Bitmap icon = null;
			try {
				final JSONObject snippetAsJson = new JSONObject(snippet);
				if (snippetAsJson.has("icon")) {
					String iconAsString = snippetAsJson.getString("icon");
					icon = App.getBitmapResource(iconAsString);
				}
			} catch (Exception e) {
				CustomLog.e(TAG, e.getMessage());
			}
			return icon;
		}

		/**
		 * Example: "a, b ,c" gives "a\nb\nc"; split drops trailing empty parts, so "a,b," gives
		 * "a\nb". Without a comma the text is returned untrimmed; the caller trims it.
		 */
		private static String handleSnippet(String snippetAsString) {
			String info = snippetAsString;
			if (snippetAsString.contains(",")) {
				String[] snippet = snippetAsString.split(",");
				info = "";
				for (int i = 0; i < snippet.length; i++) {
					info += snippet[i].trim() + (i != (snippet.length - 1) ? "\n" : "");
				}
			}
			return info;
		}
	}
}
