/*
 * Builds a camera overlay on a RelativeLayout. A vertical column of icon buttons sits in the
 * top-right corner, one per menu action, and a capture button sits centred near the bottom. Each
 * button forwards its click to its MenuInterface along with this fragment and the tapped view, so
 * the actions decide what a tap does. The actions are fixed at construction, and the buttons are
 * rebuilt from them each time onCreateView runs.
 */
package com.zalvovo.app.fragments.views;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalvovo.app.App;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.actions.menu.MenuInterface;

public class CameraMenuFragment
  extends MenuFragment
{
  /**
   * Actions for the side column, in display order.
   */
  private MenuInterface[] menuActions;
  /**
   * Action behind the capture button. onCreateView reads its icon without a null check, so it has
   * to be set.
   */
  private MenuInterface takePictureAction;
  
  public CameraMenuFragment(MasterFragment parentFragment, MenuInterface takePictureAction, MenuInterface... menuActions)
  {
    super(parentFragment);
    this.takePictureAction = takePictureAction;
    // The array is kept by reference, so a caller that passes an array and later changes it
    // affects the next onCreateView.
    this.menuActions = menuActions;
  }
  
  @Override
  @SuppressLint({"NewApi"})
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The base class receives null instead of the container, and its returned view is ignored.
    super.onCreateView(inflater, null, savedInstanceState);
    RelativeLayout frame = new RelativeLayout(context);
    RelativeLayout.LayoutParams paramsButtonsRight = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    // Adding the action bar height to the top margin starts the column 10dp below the bar.
    paramsButtonsRight.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    paramsButtonsRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    paramsButtonsRight.topMargin = (activity.getActionBarHeight() + App.densitised(10.0F));
    paramsButtonsRight.rightMargin = App.densitised(10.0F);
    LinearLayout buttonsRight = new LinearLayout(context);
    // The buttons stack in the order of menuActions.
    buttonsRight.setOrientation(LinearLayout.VERTICAL);
    frame.addView(buttonsRight, paramsButtonsRight);
    // With no varargs the array is empty, and only the capture button is shown.
    // Final loop variable so each anonymous listener captures its own action, not the last one in
    // the loop.
    for (final MenuInterface menuAction : menuActions)
    {
      ImageView button = new ImageView(context);
      button.setPadding(App.densitised(5.0F), App.densitised(5.0F), App.densitised(5.0F), App.densitised(5.0F));
      button.setImageResource(menuAction.getIconResource());
      // At 0.8 alpha the icons are slightly transparent over whatever lies beneath the overlay.
      button.setAlpha(0.8F);
      button.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          menuAction.onMenuInterface(CameraMenuFragment.this, v);
        }
      });
      buttonsRight.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    RelativeLayout.LayoutParams paramsButtonTakePicture = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    // The 60dp bottom margin lifts the button off the edge.
    paramsButtonTakePicture.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    // With ALIGN_PARENT_BOTTOM also set, the vertical position comes from the bottom alignment, so
    // CENTER_IN_PARENT only centres the button horizontally.
    paramsButtonTakePicture.addRule(RelativeLayout.CENTER_IN_PARENT);
    paramsButtonTakePicture.bottomMargin = App.densitised(60.0F);
    ImageView buttonTakePicture = new ImageView(context);
    buttonTakePicture.setImageResource(takePictureAction.getIconResource());
    buttonTakePicture.setAlpha(0.8F);
    buttonTakePicture.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        takePictureAction.onMenuInterface(CameraMenuFragment.this, v);
      }
    });
    frame.addView(buttonTakePicture, paramsButtonTakePicture);
    return frame;
  }
}
