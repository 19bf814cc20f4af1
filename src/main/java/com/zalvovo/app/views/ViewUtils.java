package com.zalvovo.app.views;

import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

public class ViewUtils {

	/**
	 * Get the appropriate name to be displayed within a view.
	 * It may be shortened if the text exceeds the specified width.
	 *
	 * @param name the name
	 * @param viewWidth the view width
	 * @param paint the paint
	 * @return the button name
	 */
	public static String getLabel(String name, int viewWidth, Paint paint) {
		// get the text width
		float width = paint.measureText(name);
		if (width > viewWidth) {
			// search a shorter equivalent text
			// One character is the least kept, so a view too narrow even for the dots gets "..".
			while (name.length() > 1 && paint.measureText(name + "..") > viewWidth) {
				name = name.substring(0, (name.length() / 2)) + name.substring((name.length() / 2) + 1, name.length());
			}
			name = name.substring(0, (name.length() / 2)) + ".." + name.substring((name.length() / 2) + 1, name.length());
		}
		return name;
	}

	/**
	 * Remove the given view from its first parent if it has one, and it is a {@link ViewGroup}.
	 *
	 * @param view the view to remove from its direct parent
	 */
	public static void removeFromParent(View view) {
	  	if (view != null) {
		  	// get the first parent if it has one
		    ViewParent parent = view.getParent();
		    if (parent != null) {
		    	// remove the view from the parent if it is a ViewGroup and the parent of the view
			    removeView(parent, view);
		    }
	   }
	}

	/**
	 * Remove the specified view from the specified viewParent.
	 *
	 * @param viewParent the view parent
	 * @param view the view to remove
	 */
	public static void removeView(ViewParent viewParent, View view) {
	  	// Does nothing if the view has since moved to another parent.
	  	if (viewParent != null && view != null && viewParent instanceof ViewGroup && view.getParent() == viewParent) {
		  	// remove it from the parent
		    ((ViewGroup) viewParent).removeView(view);
		}
	}

	/**
	 * Remove all the views within the specified view if it is a {@link ViewGroup}
	 *
	 * @param view the view
	 */
	public static void removeAllViews(View view) {
		if (view instanceof ViewGroup) {
			// remove all the views within the view
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Recycle the bitmap attached to the {@link ImageView}.
	 *
	 * @param imageView the image view to recycle
	 */
	public static void recycleImageView(ImageView imageView) {
		// The bitmaps must not be shown anywhere else, since drawing a recycled bitmap throws. The
		// image and the background are detached once recycled.
		if (imageView != null) {
			recycleDrawable(imageView.getDrawable());
			imageView.setImageDrawable(null);
			recycleDrawable(imageView.getBackground());
			imageView.setBackgroundDrawable(null);
		}
	}

	/**
	 * Recycle the bitmap in the specified BitmapDrawable, if it holds one.
	 *
	 * @param drawable the drawable to recycle
	 */
	private static void recycleDrawable(Drawable drawable) {
		if (drawable != null) {
			if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
				((BitmapDrawable) drawable).getBitmap().recycle();
			}
		}
	}

	/**
	 * Animate the view alpha.
	 *
	 * @param view the view to animate
	 * @param toAlpha the value to which we want aim
	 */
	public static void animateAlpha(View view, float toAlpha) {
		if (view == null) {
			return;
		}
		// Starts from the view's alpha property. The animation never changes that property, so a
		// second call starts from it, not from the faded look. fillAfter keeps the end state
		// drawn.
		AlphaAnimation animation = new AlphaAnimation(ViewCompat.getAlpha(view), toAlpha);
		animation.setDuration(1500);
		animation.setFillAfter(true);
		view.startAnimation(animation);
	}
}
