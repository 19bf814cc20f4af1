/*
 * Builds Android views in code and holds references to the child views of one list row. A row
 * built by createView has a badge image on the left, a hidden arrow on the right and a text
 * container between them, tagged so callers can find each child. A ViewHolder is stored as the tag
 * of a row view, and getView clears its image and text fields before the row is reused for another
 * item. Other static helpers build lists, empty labels, separators, window boxes, badge drawables,
 * a login form and text views, or move views between parents.
 */
package com.zalvovo.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvovo.app.App;
import com.zalvovo.app.ColorUtils;
import com.zalvovo.app.initialisation.Background;
import com.zalvovo.app.initialisation.Font;
import com.zalvovo.app.initialisation.Item;
import com.zalvovo.app.initialisation.Login;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.zalvovo_app.R;

/**
 * Every view field is public and set by whoever builds the row, so any of them may be null;
 * getView only touches the ones that are set.
 */
public class ViewHolder {

	private static final String TAG = ViewHolder.class.getSimpleName();
	/**
	 * These tag strings are put on the badge, arrow and text children in createView, so a row's
	 * children can be found by tag as well as by their generated ids.
	 */
	public static final String BADGE_IMAGE_VIEW = "badgeImageView";
	public static final String ARROW_IMAGE_VIEW = "arrowImageView";
	public static final String TEXT_VIEW = "textView";

	public View layout;
	public ImageView icon;
	public FrameLayout badgeLayout;
	public TextView topLine;
	public TextView centerLine;
	public TextView bottomLine;
	public ImageView arrow;

	public ImageView arrowImageView;
	public BadgeImageView badgeImageView;


	public ImageButton pause;
	public ImageButton play;
	public SeekBar seekBar;
	public LinearLayout listViewItem_textFrame;
	public TextView textView;
	public RelativeLayout.LayoutParams paramsTextView;

	/**
	 * Precondition: the tag of convertView must be a ViewHolder, or the cast throws; a null tag
	 * fails at the first field access. Images and texts are nulled and the badge children removed
	 * so that a recycled row shows nothing from its previous item. The arrow is left as it was,
	 * unlike in the two-argument overload.
	 */
	public static ViewHolder getView(View convertView) {
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		if (viewHolder.icon != null)
			viewHolder.icon.setImageBitmap(null);
		if (viewHolder.topLine != null)
			viewHolder.topLine.setText(null);
		if (viewHolder.centerLine != null)
			viewHolder.centerLine.setText(null);
		if (viewHolder.bottomLine != null)
			viewHolder.bottomLine.setText(null);
		if (viewHolder.badgeLayout != null)
			viewHolder.badgeLayout.removeAllViews();

		return viewHolder;
	}

	/**
	 * Works like the one-argument getView, but also clears the arrow bitmap.
	 */
	public static ViewHolder getView(View convertView, AbstractFrame child) {
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();

		if (child instanceof Metadata)
		 {
		 }
		if (viewHolder.icon != null)
			viewHolder.icon.setImageBitmap(null);
		if (viewHolder.topLine != null)
			viewHolder.topLine.setText(null);
		if (viewHolder.centerLine != null)
			viewHolder.centerLine.setText(null);
		if (viewHolder.bottomLine != null)
			viewHolder.bottomLine.setText(null);
		if (viewHolder.arrow != null)
			viewHolder.arrow.setImageBitmap(null);
		if (viewHolder.badgeLayout != null)
			viewHolder.badgeLayout.removeAllViews();

		return viewHolder;
	}

	/**
	 * Create a {@link RelativeLayout}.
	 *
	 * @param context
	 * @param layoutParams
	 * @return a new {@link RelativeLayout}
	 */
	public static RelativeLayout getRelativeLayout(Context context, ViewGroup.LayoutParams layoutParams) {
		RelativeLayout layout = new RelativeLayout(context);
		layout.setLayoutParams(layoutParams);
		return layout;
	}

	/**
	 * Create a {@link ListView}.
	 *
	 * @param context
	 * @param layoutParams
	 * @return a new {@link ListView}
	 */
	public static ListView getListView(Context context, ViewGroup.LayoutParams layoutParams) {
		ListView listView = new ListView(context);
		// The framework id android.R.id.list is the one list-hosting framework classes look up to
		// find their list.
		listView.setId(android.R.id.list);
		listView.setLayoutParams(layoutParams);
		listView.setDividerHeight(1);
		listView.setVerticalFadingEdgeEnabled(false);
		// A fully transparent cache color hint stops the list from painting a solid color behind
		// its rows while scrolling, so the parent background stays visible.
		listView.setCacheColorHint(Color.parseColor("#00000000"));
		return listView;
	}

	/**
	 * Builds the row view for an item: the row of {@link #createView}, without an arrow image.
	 * Subclasses build their own rows.
	 */
	public View getListView(Item item, Context context, AbsListView.LayoutParams params) {
		return createView(context, params, null);
	}

	/**
	 * Create an empty {@link TextView}.
	 *
	 * @param context
	 * @param layoutParams
	 * @return a new {@link TextView}
	 */
	public static TextView getEmptyTextView(Context context, ViewGroup.LayoutParams layoutParams) {
		TextView emptyTextView = new TextView(context);
		// With android.R.id.empty, list hosts that look up this id can show the label while the
		// list has no items.
		emptyTextView.setId(android.R.id.empty);
		emptyTextView.setLayoutParams(layoutParams);
		emptyTextView.setPadding(App.densitised(6), App.densitised(18), App.densitised(6), 0);
		emptyTextView.setText(App.getStringResource(R.string.lbl_emptyListview));
		emptyTextView.setTextColor(Color.BLACK);
		return emptyTextView;
	}

	/**
	 * Create a {@link View} to be used as a separator.
	 *
	 * @param context
	 * @param color
	 * @param layoutParams
	 * @return a new {@link View}
	 */
	public static View getSeparator(Context context, int color, ViewGroup.LayoutParams layoutParams) {
		View view = new View(context);
		// With null layoutParams, the view gets default params from whichever parent it is later
		// added to.
		if (layoutParams != null)
			view.setLayoutParams(layoutParams);
		view.setBackgroundColor(color);
		return view;
	}

	/**
	 * Does nothing when either argument is null. The view is detached first because addView throws
	 * if the child already has a parent. The view is appended as the last child of targetView.
	 */
	public static void reparentView(View viewToMove, ViewGroup targetView) {
		if (viewToMove == null || targetView == null)
			return;
		ViewGroup parent = (ViewGroup) viewToMove.getParent();
		if (parent != null)
			parent.removeView(viewToMove);
		targetView.addView(viewToMove);
	}

	public static void replaceView(View newView, ViewGroup viewContainer, int index) {
		// Index must be below the child count: with 3 children, index 3 returns at once and
		// nothing changes.
		if (newView == null || viewContainer == null || viewContainer.getChildCount() <= index)
			return;
		viewContainer.removeViewAt(index);
		// newView is detached only after the old child is gone, and addView would throw if it
		// still had a parent.
		if (newView.getParent() != null) {
			((ViewGroup) newView.getParent()).removeView(newView);
		}
		viewContainer.addView(newView, index);
	}

	/**
	 * Does nothing unless viewToReplace sits in a ViewGroup. If both views are ViewGroups, only
	 * the children move across and neither view changes place; with no children, nothing happens.
	 * Otherwise viewToReplace is removed and viewToReplaceWith is appended at the end of the
	 * container, not at the old position.
	 */
	public static void replaceView(View viewToReplace, View viewToReplaceWith) {
		if (viewToReplace == null || viewToReplaceWith == null)
			return;
		if (viewToReplace.getParent() instanceof  ViewGroup) {
			ViewGroup viewContainer = (ViewGroup) viewToReplace.getParent();
			if (viewToReplace instanceof ViewGroup && viewToReplaceWith instanceof ViewGroup) {
				if (((ViewGroup) viewToReplace).getChildCount() > 0) {
					// move every child over, always taking the current first one
					while (((ViewGroup) viewToReplace).getChildCount() > 0) {
						// Index 0 is read on every pass because each removal shifts the remaining
						// children down; this keeps their order in the new parent.
						View tmp = ((ViewGroup) viewToReplace).getChildAt(0);
						((ViewGroup) viewToReplace).removeView(tmp);
						((ViewGroup) viewToReplaceWith).addView(tmp);
					}
				}
			} else {
				viewContainer.removeView(viewToReplace);
				// viewToReplaceWith must not already have a parent, or addView throws.
				viewContainer.addView(viewToReplaceWith);
			}
		}
	}

	/**
	 * Get shapeDrawable representing the badge of the main pin.
	 *
	 * @param size
	 * @param color
	 * @return a shapeDrawable representing the badge of the main pin
	 */
	public static Drawable getBadge(int size, int color) {
		// The oval reports size by size as its intrinsic dimensions. The SRC_ATOP filter paints
		// the color only where the oval has pixels, so the shape keeps its outline.
		ShapeDrawable circle = new ShapeDrawable(new OvalShape());
		circle.setIntrinsicHeight(size);
		circle.setIntrinsicWidth(size);
		circle.setShaderFactory( new ShapeDrawable.ShaderFactory()
		{
			@Override
			public Shader resize(int width, int height)
			{
				return null;
			}
		});
		circle.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		return circle;
	}

	/**
	 * Create a bitmap badge.
	 *
	 * @param size
	 * @param color
	 * @return a bitmap badge
	 */
	public static Drawable createBadge(int size, int color, int dummy) {
		// Create a new image bitmap and attach a brand new canvas to it
		Bitmap tempBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		// The new ARGB_8888 bitmap starts fully transparent, so everything outside the drawn
		// circles stays see-through.
		Canvas tempCanvas = new Canvas(tempBitmap);

		// Draw the shadow circle
		int radius = size - 3;
		// Worked example for size 30: both values are 27. The gray arc spans 0 to 180 degrees, the
		// lower half in Android's clockwise angles, inside (1,0,27,27). The white circle in
		// (0,0,26,26) sits one pixel up and left of it, so a gray rim shows at the bottom. The
		// colored circle in (2,2,27,27) is drawn on top of both.
		int diameter = size - 3;
		Paint shadow=new Paint();
		shadow.setAntiAlias(true);
		shadow.setColor(Color.GRAY);
		tempCanvas.drawArc(new RectF(1f,0f,diameter,radius), 0f, 180f,false, shadow);

		// Draw the background circle
		Paint backgroundCircle = new Paint();
		backgroundCircle.setAntiAlias(true);
		backgroundCircle.setColor(Color.WHITE);
		tempCanvas.drawArc(new RectF(0f, 0f, diameter - 1, radius - 1), 0f, 360f, false, backgroundCircle);

		// Draw the color circle
		Paint innerCircle = new Paint();
		innerCircle.setAntiAlias(true);
		if (color != Color.WHITE)  {
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			// Quartering the HSV value gives the same hue, much darker. For example, V 1.0 becomes
			// 0.25, so the circle shades from the given color at the top to a dark version at the
			// bottom.
			hsv[2] /= 4; // value component
			int colorEnd = Color.HSVToColor(hsv);
			LinearGradient gradient =
					new LinearGradient(radius / 2, 0, radius / 2, diameter, color, colorEnd, Shader.TileMode.CLAMP);
			innerCircle.setShader(gradient);
		} else {
			// A white input would not show against the white background circle, so a fixed pair of
			// colors is used for the gradient instead.
			LinearGradient gradient = new LinearGradient(radius / 2, 0, radius / 2, diameter, Color.parseColor("#822B97"), Color.parseColor("#580B6A"), Shader.TileMode.CLAMP);
			innerCircle.setShader(gradient);
		}
		tempCanvas.drawArc(new RectF(2f, 2f, diameter, radius), 0f, 360f, false, innerCircle);

		// Return the badge
		return new BitmapDrawable(tempBitmap);
	}

	/**
	 * Create a {@link View} to be used as a window box.
	 *
	 * @param context
	 * @param layoutParams
	 * @return a new window box {@link View}
	 */
	public static LinearLayout getWindowBox(Context context, ViewGroup.LayoutParams layoutParams) {
		// Passes 0 as the color, which the three-argument version replaces with its default fill.
		return getWindowBox(context, layoutParams, 0);
	}

	public static LinearLayout getWindowBox(Context context, ViewGroup.LayoutParams layoutParams, int color) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Padding, corner radius and stroke width are raw pixel values, not scaled with
		// App.densitised the way other helpers here are.
		layout.setPadding(12, 12, 12, 12);
		layout.setLayoutParams(layoutParams);
		GradientDrawable drawable = new GradientDrawable();
		drawable.setCornerRadius(18);
		// A color of 0 selects the default fill from ColorUtils.colorFrom("FFFFFF", 0.8f), so
		// fully transparent black cannot be chosen as a fill.
		drawable.setColor(color == 0 ? ColorUtils.colorFrom("FFFFFF", 0.8f) : color);
		drawable.setStroke(1, Color.GRAY);
		App.applyBackground(layout, drawable);
		return layout;
	}

	/**
	 * upArrow may be null, as getListView passes. The arrow stays GONE until a caller makes it
	 * visible.
	 */
	public static View createView(Context context, AbsListView.LayoutParams layoutParams, Bitmap upArrow) {
		RelativeLayout relativeLayout = new RelativeLayout(context);
		relativeLayout.setLayoutParams(layoutParams);

		BadgeImageView imageView = new BadgeImageView(context);
		// Generated ids are needed because the RIGHT_OF and LEFT_OF rules of the text container
		// refer to the badge and arrow by id.
		imageView.setId(App.generateViewId());
		imageView.setTag(BADGE_IMAGE_VIEW);
		RelativeLayout.LayoutParams paramsBadgeImageView = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		paramsBadgeImageView.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		paramsBadgeImageView.addRule(RelativeLayout.CENTER_VERTICAL);
		imageView.setLayoutParams(paramsBadgeImageView);
		imageView.setPadding(App.densitised(5), 0, 0, 0);
		relativeLayout.addView(imageView);

		ImageView arrow = new ImageView(context);
		arrow.setId(App.generateViewId());
		arrow.setTag(ARROW_IMAGE_VIEW);
		arrow.setImageBitmap(upArrow);
		RelativeLayout.LayoutParams paramsArrow = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		paramsArrow.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		arrow.setLayoutParams(paramsArrow);
		arrow.setPadding(0, 0, App.densitised(5), 0);
		arrow.setVisibility(View.GONE);
		relativeLayout.addView(arrow, paramsArrow);

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setId(App.generateViewId());
		RelativeLayout.LayoutParams paramsTextView = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// These two rules stretch the text container between the badge and the arrow, not across
		// the whole row.
		paramsTextView.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
		paramsTextView.addRule(RelativeLayout.LEFT_OF, arrow.getId());
		relativeLayout.addView(linearLayout, paramsTextView);

		TextView textView = new TextView(context);
		textView.setId(App.generateViewId());
		textView.setTag(TEXT_VIEW);
		LinearLayout.LayoutParams paramsLinearLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Gravity CENTER_VERTICAL centers the text vertically inside its container, which fills
		// the row height.
		paramsLinearLayout.gravity = Gravity.CENTER_VERTICAL;
		textView.setLayoutParams(paramsLinearLayout);
		textView.setPadding(App.densitised(10), 0, 0, 0);
		linearLayout.addView(textView);
		relativeLayout.setBackgroundColor(ColorUtils.colorFrom("FFF", 0.7f));
		return relativeLayout;
	}

	/**
	 * Holds row child references for metadata rows. Its fields are package-private and no code
	 * here fills them.
	 */
	public static class MetadataViewHolder {
		ImageView arrowImageView;
		BadgeImageView badgeImageView;
		TextView textView;
		RelativeLayout textViewLayout;
	}

	/**
	 * Create a {@link View} to be used as the login view.
	 *
	 * @param context
	 * @param layoutParams
	 * @param login
	 * @return a new {@link View}
	 */
	public static View createLoginView(Context context, FrameLayout.LayoutParams layoutParams, Login login) {
		// With a null login, only the padded, empty layout is returned. The login's background is
		// applied only when it has one.
		RelativeLayout layout = new RelativeLayout(context);
		// Padding is: left, top, right, bottom
		layout.setPadding(App.densitised(10), App.densitised(10), App.densitised(10), App.densitised(10));
		layout.setLayoutParams(layoutParams);
		if (login != null) {
			if (login.background != null) {
				App.applyBackground(layout, login.background.getBackgroundWithAlpha());
			}
			EditText username = new EditText(context);
			username.setId(App.generateViewId());
			// The email address variation asks the keyboard for an email-style layout.
			username.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			username.setHint(R.string.lbl_username);
			username.setSingleLine();
			RelativeLayout.LayoutParams usernameParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The username field has no rules, so it sits at the top; the password field, the
			// toggle and its label are placed below it by id.
			layout.addView(username, usernameParams);
			final EditText password = new EditText(context);
			password.setId(App.generateViewId());
			// The password starts masked, both by the transformation method and by the password
			// input variation.
			password.setTransformationMethod(new PasswordTransformationMethod());
			password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			password.setHint(R.string.lbl_password);
			password.setSingleLine();
			RelativeLayout.LayoutParams passwordParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			passwordParams.addRule(RelativeLayout.BELOW, username.getId());
			layout.addView(password, passwordParams);
			RadioButton passwordTransformation = new RadioButton(context);
			passwordTransformation.setId(App.generateViewId());
			passwordTransformation.setButtonDrawable(R.drawable.checkbox_button_style);
			passwordTransformation.setChecked(false);
			passwordTransformation.setOnClickListener(new RadioButton.OnClickListener() {
				// The listener keeps its own state, starting from false. A RadioButton turns
				// itself on when clicked but never off, so each click flips this flag and then
				// sets the button's checked state to match. While the flag is true, the
				// transformation is removed and the password shows as plain text.
				private boolean isChecked = passwordTransformation.isChecked();
				@Override
				public void onClick(View view) {
					isChecked = !isChecked;
					password.setTransformationMethod(isChecked ? null : new PasswordTransformationMethod());
					RadioButton button = (RadioButton) view;
					button.setChecked(isChecked);
				}
			});
			RelativeLayout.LayoutParams checkBoxTransformationParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			checkBoxTransformationParams.addRule(RelativeLayout.BELOW, password.getId());
			layout.addView(passwordTransformation, checkBoxTransformationParams);
			// With no font or background passed, the label gets black text, and its layout params
			// come from the addView call below.
			TextView passwordTransformationLabel = ViewHolder.createTextView(context, null, null, null);
			passwordTransformationLabel.setText("DiSpLaY PaSsWoRd");
			RelativeLayout.LayoutParams transformationLabelParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			transformationLabelParams.addRule(RelativeLayout.BELOW, password.getId());
			transformationLabelParams.addRule(RelativeLayout.RIGHT_OF, passwordTransformation.getId());
			layout.addView(passwordTransformationLabel, transformationLabelParams);

		}

		return layout;
	}

	/**
	 * Create a {@link TextView}.
	 *
	 * @param context
	 * @param layoutParams
	 * @param font
	 * @param background
	 * @return a new created {@link TextView}
	 */
	public static TextView createTextView(Context context, ViewGroup.LayoutParams layoutParams, Font font, Background background) {
		ItalicTextView textView = new ItalicTextView(context);
		if (font != null) {
			textView.setTextColor(font.getColor());
			// The font size is read as density-independent pixels. Passing a null typeface to
			// setTypeface applies the font's style to the default typeface.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font.getSize());
			textView.setTypeface(null, font.getStyle());
		} else {
			// Without a font, only the color is set; size and typeface stay at the widget
			// defaults.
			textView.setTextColor(Color.BLACK);
		}
		if (background != null) {
			App.applyBackground(textView, background.getBackgroundWithAlpha());
		}
		// Null layoutParams are skipped, so a caller can instead pass params when it adds the
		// view, as createLoginView does.
		if (layoutParams != null) {
			textView.setLayoutParams(layoutParams);
		}
		return textView;
	}
}
