/*
 * Shows either a spinner progress dialog or an alert built from the Builder's title, message,
 * custom view and button labels, reporting alert button presses and the back key to a
 * DialogListener. Each instance is registered in a fragment manager under a tag, which falls back
 * to the message and then to the class-name TAG. The static isShowing and dismissDialog helpers
 * look dialogs up by that tag in an activity's manager or a parent fragment's child manager. The
 * show methods skip a visible duplicate, dismiss a lingering one, and add the dialog only while
 * the activity is in the foreground.
 */
package com.zalvovo.app.fragments.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;

import com.zalvovo.app.App;
import com.zalvovo.app.activities.MasterFragmentActivity;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.util.List;

public class DialogFragment
  extends android.support.v4.app.DialogFragment
{
  /**
   * Fallback tag used wherever the instance tag is null.
   */
  private static final String TAG = DialogFragment.class.getSimpleName();
  private String message;
  private String negativButtonLabel;
  private String neutralButtonLabel;
  private String positivButtonLabel;
  private String tag;
  private String title;
  private View view;
  /**
   * Stays PROGRESS for an instance made with the no-argument constructor.
   */
  private Type type = Type.PROGRESS;
  private DialogListener listener;
  
  /**
   * The framework recreates fragments through a no-argument constructor; such an instance has none
   * of the Builder's values, so it shows a progress dialog with a null tag.
   */
  public DialogFragment() {}
  
  private DialogFragment(Builder builder)
  {
    type = builder.type;
    title = builder.title;
    message = builder.message;
    listener = builder.listener;
    positivButtonLabel = builder.positivButtonLabel;
    negativButtonLabel = builder.negativButtonLabel;
    neutralButtonLabel = builder.neutralButtonLabel;
    view = builder.view;
    // Without an explicit tag the message doubles as the tag. Two dialogs with the same message
    // then count as one in isShowing and dismissDialog.
    tag = builder.tag != null ? builder.tag : builder.message;
  }
  
  private AlertDialog create()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    if (view != null) {
      builder.setView(view);
    }
    builder.setTitle(title);
    builder.setMessage(message);
    // An alert with neither a positive nor a negative label gets OK and Cancel; setting only one
    // shows just that one. The defaults are written back to the fields, so they persist for later
    // create calls.
    if ((positivButtonLabel == null) && (negativButtonLabel == null))
    {
      positivButtonLabel = App.getStringResource(android.R.string.ok);
      negativButtonLabel = App.getStringResource(android.R.string.cancel);
    }
    if (positivButtonLabel != null) {
      builder.setPositiveButton(positivButtonLabel, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          if (listener != null) {
            listener.onAccept();
          }
          // The listener is called before the dismiss, so it runs while the dialog is still
          // attached.
          dialog.dismiss();
        }
      });
    }
    if (negativButtonLabel != null) {
      builder.setNegativeButton(negativButtonLabel, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          if (listener != null) {
            listener.onCancelOrDismiss();
          }
          dialog.dismiss();
        }
      });
    }
    if (neutralButtonLabel != null) {
      builder.setNeutralButton(neutralButtonLabel, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          if (listener != null) {
            listener.onCancelOrDismiss();
          }
          dialog.dismiss();
        }
      });
    }
    return builder.create();
  }
  
  private String getDialogTag()
  {
    return tag;
  }
  
  public static boolean isShowing(FragmentActivity activity, String tag)
  {
    if (activity == null) {
      return false;
    }
    return isShowing(activity.getSupportFragmentManager(), tag);
  }
  
  /**
   * A fragment found under the tag but not visible counts as not showing. A null tag is looked up
   * as TAG.
   */
  public static boolean isShowing(FragmentManager fragmentManager, String tag)
  {
    if (fragmentManager != null)
    {
      Fragment fragment = fragmentManager.findFragmentByTag(tag == null ? TAG : tag);
      if (fragment != null) {
        return fragment.isVisible();
      }
    }
    return false;
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Dialog dialog;
    // ALERT has no case of its own and takes the default branch.
    switch (type)
    {
    default: 
      dialog = create();
      dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
      {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
          boolean handled = false;
          // Back key pressed
          if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
          {
            if (listener != null) {
              listener.onCancelOrDismiss();
            }
            dialog.dismiss();
            handled = true;
          }
          return handled;
        }
      });
      // The framework will not cancel on back or outside touch. Back reaches the key listener
      // above, which reports onCancelOrDismiss before dismissing. Only ACTION_DOWN of
      // KEYCODE_BACK is handled, so the key-up is not acted on again.
      setCancelable(false);
      break;
    case PROGRESS: 
      // Back cancels the dialog, but a touch outside does not.
      dialog = new ProgressDialog(getActivity());
      ((ProgressDialog)dialog).setProgressStyle(ProgressDialog.STYLE_SPINNER);
      ((ProgressDialog)dialog).setMessage(App.getStringResource(message));
      setCancelable(true);
      dialog.setCanceledOnTouchOutside(false);
      break;
    }
    return dialog;
  }
  
  @Override
  public void onDestroy()
  {
    // The anonymous key listener holds a reference to this fragment; clearing it on destroy
    // detaches it from the dialog.
    Dialog dialog = getDialog();
    if (dialog != null) {
      dialog.setOnKeyListener(null);
    }
    super.onDestroy();
  }
  
  /**
   * Synchronized on this instance only, so two different instances with the same tag are not kept
   * apart by it.
   */
  public synchronized void show(MasterFragment parentFragment)
  {
    if (parentFragment == null) {
      return;
    }
    FragmentManager fragmentManager = parentFragment.getChildFragmentManager();
    // A visible dialog under this tag is left in place and no second one is added.
    if (isShowing(fragmentManager, tag)) {
      return;
    }
    // Anything still registered under the tag but not visible is dismissed before the new
    // transaction adds this one.
    dismissDialog(fragmentManager, tag);
    FragmentActivity activity = parentFragment.getActivity();
    if (activity == null) {
      return;
    }
    try
    {
      // The cast expects a MasterFragmentActivity. A failed cast or any exception while showing is
      // caught and logged, so the call returns without a dialog. In the background nothing is
      // shown and nothing is logged.
      if (((MasterFragmentActivity)activity).getState().inForeground()) {
        show(fragmentManager.beginTransaction(), tag != null ? tag : TAG);
      }
    }
    catch (Exception e)
    {
      CustomLog.e(TAG + ".showDialog()", e.getMessage());
    }
  }
  
  /**
   * Same flow as the parent-fragment variant, but in the activity's support fragment manager; a
   * null activity is logged rather than silently ignored.
   */
  public synchronized void show(FragmentActivity activity)
  {
    if (activity == null)
    {
      CustomLog.e(TAG, "Unable to show dialog: activity == null");
      return;
    }
    if (isShowing(activity, tag)) {
      return;
    }
    dismissDialog(activity, tag);
    FragmentManager fragmentManager = activity.getSupportFragmentManager();
    try
    {
      if (((MasterFragmentActivity)activity).getState().inForeground()) {
        show(fragmentManager.beginTransaction(), tag != null ? tag : TAG);
      }
    }
    catch (Exception e)
    {
      CustomLog.e(TAG + ".showDialog()", e.getMessage());
    }
  }
  
  /**
   * Dismisses every DialogFragment whose parent is the given fragment, each by its own tag. The
   * child manager is used, and the parent's own manager is the fallback when that is null.
   */
  public static void dismissDialog(MasterFragment parentFragment)
  {
    if (parentFragment == null) {
      return;
    }
    FragmentManager fragmentManager = parentFragment.getChildFragmentManager();
    if (fragmentManager == null)
    {
      fragmentManager = parentFragment.getFragmentManager();
      if (fragmentManager == null)
      {
        CustomLog.e(TAG, "Unable to dismiss dialog: fragmentManager is null");
        return;
      }
    }
    List<Fragment> fragments = fragmentManager.getFragments();
    if (fragments == null)
    {
      CustomLog.e(TAG, "Unable to dismiss dialog: fragmentManager doesn't provide fragments");
      return;
    }
    for (Fragment fragment : fragments) {
      if ((fragment instanceof DialogFragment) && (fragment.getParentFragment() == parentFragment)) {
        // A dialog whose tag is null is looked up as TAG.
        dismissDialog(fragmentManager, ((DialogFragment)fragment).getDialogTag());
      }
    }
  }
  
  public static void dismissDialog(MasterFragment parentFragment, String tag)
  {
    if (parentFragment != null) {
      dismissDialog(parentFragment.getChildFragmentManager(), tag);
    }
  }
  
  /**
   * The int is a string resource id, resolved to its text and used as the tag.
   */
  public static void dismissDialog(FragmentActivity activity, int tag)
  {
    dismissDialog(activity, App.getStringResource(tag));
  }
  
  public static void dismissDialog(FragmentActivity activity, String tag)
  {
    if (activity != null) {
      dismissDialog(activity.getSupportFragmentManager(), tag);
    }
  }
  
  @SuppressLint("Recycle")
  private static synchronized void dismissDialog(FragmentManager fragmentManager, String tag)
  {
    // Only a DialogFragment is dismissed; another fragment type under the same tag is left alone.
    // dismissAllowingStateLoss also works after the activity has saved its state.
    Fragment prev = fragmentManager.findFragmentByTag(tag == null ? TAG : tag);
    if (prev instanceof DialogFragment)
    {
      fragmentManager.beginTransaction().remove(prev);
      ((DialogFragment)prev).dismissAllowingStateLoss();
    }
  }
  
  /**
   * Collects the settings. Labels, titles and messages pass through App.getStringResource when
   * set, while the tag and the custom view are stored as given.
   */
  public static class Builder
  {
    private DialogFragment.DialogListener listener;
    private String message;
    private String negativButtonLabel;
    private String neutralButtonLabel;
    private String positivButtonLabel;
    private String tag;
    private String title;
    private final DialogFragment.Type type;
    private View view;
    
    public Builder(DialogFragment.Type type)
    {
      this.type = type;
    }
    
    public DialogFragment build()
    {
      // Each build returns a new fragment with the Builder's current values, sharing the same
      // custom view object.
      DialogFragment dialogFragment = new DialogFragment(this);
      return dialogFragment;
    }
    
    public Builder setCustomView(View view)
    {
      this.view = view;
      return this;
    }
    
    public Builder setListener(DialogFragment.DialogListener listener)
    {
      this.listener = listener;
      return this;
    }
    
    public Builder setMessage(int resourceId)
    {
      message = App.getStringResource(resourceId);
      return this;
    }
    
    public Builder setMessage(String message)
    {
      this.message = App.getStringResource(message);
      return this;
    }
    
    /**
     * Several message strings go through App.getStringResources into the single message field.
     */
    public Builder setMessage(String... messages)
    {
      message = App.getStringResources(messages);
      return this;
    }
    
    public Builder setNeutralButtonLabel(String neutralButtonLabel)
    {
      this.neutralButtonLabel = App.getStringResource(neutralButtonLabel);
      return this;
    }
    
    public Builder setNegativeButtonLabel(String negativeButtonLabel)
    {
      negativButtonLabel = App.getStringResource(negativeButtonLabel);
      return this;
    }
    
    public Builder setNegativeButtonLabel(int negativeButtonLabel)
    {
      negativButtonLabel = App.getStringResource(negativeButtonLabel);
      return this;
    }
    
    public Builder setNeutralButtonLabel(int neutralButtonLabel)
    {
      this.neutralButtonLabel = App.getStringResource(neutralButtonLabel);
      return this;
    }
    
    public Builder setPositiveButtonLabel(String positiveButtonLabel)
    {
      positivButtonLabel = App.getStringResource(positiveButtonLabel);
      return this;
    }
    
    public Builder setPositiveButtonLabel(int positiveButtonLabel)
    {
      positivButtonLabel = App.getStringResource(positiveButtonLabel);
      return this;
    }
    
    public Builder setTag(String tag)
    {
      this.tag = tag;
      return this;
    }
    
    public Builder setTitle(int resourceId)
    {
      title = App.getStringResource(resourceId);
      return this;
    }
    
    public Builder setTitle(String title)
    {
      this.title = App.getStringResource(title);
      return this;
    }
  }
  
  /**
   * onAccept comes from the positive button. onCancelOrDismiss comes from the negative and neutral
   * buttons and from the back key in an alert.
   */
  public interface DialogListener
  {
    void onAccept();
    
    void onCancelOrDismiss();
    
    void onNeutral();
  }
  
  /**
   * Every callback does nothing, so a subclass overrides only the ones it uses.
   */
  public static class DialogListenerImpl
    implements DialogFragment.DialogListener
  {
    @Override
    public void onAccept() {}
    
    @Override
    public void onCancelOrDismiss() {}
    
    @Override
    public void onNeutral() {}
  }
  
  /**
   * ALERT selects the button dialog in onCreateDialog and PROGRESS the spinner.
   */
  public enum Type
  {
    ALERT,  PROGRESS;
  }
}
