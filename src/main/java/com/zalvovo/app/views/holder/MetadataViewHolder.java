/*
 * Builds a list row as a RelativeLayout with a badge image on one side, an optional arrow image on
 * the other side, and a text container between them that holds an italic text view. Each
 * getListView call creates a new view tree and points the public fields at its children, so
 * callers read those fields after the call to fill in content. An item with a non-negative height
 * fixes the row's height.
 */
package com.zalvovo.app.views.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalvovo.app.App;
import com.zalvovo.app.initialisation.Item;
import com.zalvovo.app.views.BadgeImageView;
import com.zalvovo.app.views.ItalicTextView;
import com.zalvovo.app.views.ViewHolder;

public class MetadataViewHolder extends ViewHolder {

    public RelativeLayout convertView;
    public BadgeImageView badgeImageView;
    public ImageView arrowImageView;
    public RelativeLayout textViewLayout;
    public ItalicTextView textView;

    public RelativeLayout.LayoutParams paramsTextView;

    /**
     * Margin in dp, converted by App.densitised, placed on the side of the badge that faces the
     * content.
     */
    private int marginBetweenBadgeAndContent;

    @Override
    public View getListView(Item item, Context context, AbsListView.LayoutParams params) {
        convertView = new RelativeLayout(context);

        // Adds 5 dp, scaled by App.densitised, to each side on top of whatever padding the layout
        // already has.
        final int padding = App.densitised(5);
        convertView.setPadding(convertView.getPaddingLeft() + padding, convertView.getPaddingTop() + padding, convertView.getPaddingRight() + padding, convertView.getPaddingBottom() + padding);

        convertView.setLayoutParams(params);

        // Chooses the badge side. With true the badge aligns to the parent's left with its margin
        // on the right, and an arrow is added on the right. With false the badge would align right
        // and no arrow is created.
        boolean alignBadgeImageViewLeft = true;

        RelativeLayout.LayoutParams paramsBadgeImageView = new RelativeLayout.LayoutParams(App.densitised(100), ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsBadgeImageView.addRule(alignBadgeImageViewLeft ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
        paramsBadgeImageView.addRule(RelativeLayout.CENTER_VERTICAL);
        if (alignBadgeImageViewLeft)
            paramsBadgeImageView.rightMargin = App.densitised(marginBetweenBadgeAndContent);
        else
            paramsBadgeImageView.leftMargin = App.densitised(marginBetweenBadgeAndContent);
        badgeImageView = new BadgeImageView(context);
        convertView.addView(badgeImageView, paramsBadgeImageView);

        // The arrow gets a generated id because the text container below anchors LEFT_OF it.
        if (alignBadgeImageViewLeft) {
            RelativeLayout.LayoutParams paramsArrowImageView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            paramsArrowImageView.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            paramsArrowImageView.addRule(RelativeLayout.CENTER_VERTICAL);

            arrowImageView = new ImageView(context);
            arrowImageView.setId(App.generateViewId());

            convertView.addView(arrowImageView, paramsArrowImageView);
        }

        RelativeLayout.LayoutParams paramsTextViewLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsTextViewLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        paramsTextViewLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Stretches the container from the top to the bottom of the row and starts it beside the
        // badge, on the side away from the parent edge the badge is aligned to.
        paramsTextViewLayout.addRule(alignBadgeImageViewLeft ? RelativeLayout.RIGHT_OF : RelativeLayout.LEFT_OF, badgeImageView.getId());
        // Without an arrow, ALIGN_PARENT_LEFT is switched on.
        paramsTextViewLayout.addRule(arrowImageView != null ? RelativeLayout.LEFT_OF : RelativeLayout.ALIGN_PARENT_LEFT, arrowImageView != null ? arrowImageView.getId() : RelativeLayout.TRUE);

        // A generated id lets other views in the row anchor to the container.
        textViewLayout = new RelativeLayout(context);
        textViewLayout.setId(App.generateViewId());

        convertView.addView(textViewLayout, paramsTextViewLayout);

        paramsTextView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        textView = new ItalicTextView(context);
        // The 3 dp bottom padding keeps the text off the container's lower edge.
        textView.setPadding(0, 0, 0, App.densitised(3));

        textViewLayout.addView(textView, paramsTextView);

        // A negative item height keeps the height from the params passed in. Zero or more replaces
        // it, so 120 makes the row 120 pixels tall.
        if (item != null) {
            if (item.getHeight() >= 0)
                convertView.getLayoutParams().height = item.getHeight();
        }

        return convertView;
    }

}
