/*
 * Shows a fullscreen barcode scanner and reports each decoded result in an alert dialog.
 * onCreateView builds the ZXingScannerView, restores flash, autofocus and selected format indices
 * from the saved bundle, registers this fragment as the result handler and applies the format list
 * through setupFormats. The camera is started from onResume, from onFragmentActive and after the
 * result dialog closes. It is stopped from onPause and, through runOnUiThread, from
 * onFragmentInactive. startCamera checks isActive() and isCameraActive(), so the many callers
 * never start a second session.
 */
package com.zalvovo.app.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zalvovo.app.android.compat.ClipboardManagerCompat;
import com.zalvovo.app.fragments.views.DialogFragment;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.views.barcode.ZXingScannerView;

import java.util.ArrayList;
import java.util.List;

public class ZXINGFragment extends FullscreenFragment implements ZXingScannerView.ResultHandler
{
    /**
     * Bundle keys read in onCreateView for the flash flag, the autofocus flag and the list of
     * selected indices into ZXingScannerView.ALL_FORMATS.
     */
    private static final String FLASH_STATE = "FLASH_STATE";
    private static final String AUTO_FOCUS_STATE = "AUTO_FOCUS_STATE";
    private static final String SELECTED_FORMATS = "SELECTED_FORMATS";

    private ZXingScannerView mScannerView;
    private boolean mFlash;
    private boolean mAutoFocus;
    /**
     * Indices into ZXingScannerView.ALL_FORMATS. Null or empty means every format, and
     * setupFormats then replaces it with the full index list.
     */
    private ArrayList<Integer> mSelectedIndices;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        mScannerView = new ZXingScannerView(context);

        if(savedInstanceState != null) {
            mFlash = savedInstanceState.getBoolean(FLASH_STATE, false);
            // Autofocus defaults to on and flash to off, both when the bundle lacks the key and
            // when there is no bundle at all.
            mAutoFocus = savedInstanceState.getBoolean(AUTO_FOCUS_STATE, true);
            mSelectedIndices = savedInstanceState.getIntegerArrayList(SELECTED_FORMATS);
        } else {
            mFlash = false;
            mAutoFocus = true;
            mSelectedIndices = null;
        }

        mScannerView.setResultHandler(this);
        // Runs after mScannerView exists, so the chosen formats reach the view and not just the
        // index list.
        setupFormats();

        return mScannerView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        if(view != null)
        {
            view.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Back key events that reach this view are reported as handled by returning
                    // true. Every other key returns false and goes on to normal handling.
                    if( keyCode == KeyEvent.KEYCODE_BACK )
                    {
                        System.out.println();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        startCamera();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        stopCamera();
    }

    @Override
    public void onDestroyView()
    {
        if(mScannerView != null)
            mScannerView.setResultHandler(null);

        View view = getView();
        if(view != null)
            view.setOnKeyListener(null);

        super.onDestroyView();
    }

    private void startCamera()
    {
        // Starts only while isActive() holds and the camera is not already running. A repeated
        // call from resume, activation or the dialog callbacks therefore does nothing.
        if(isActive() && mScannerView != null && ! mScannerView.isCameraActive())
        {
            mScannerView.startCamera();
            // Flash and autofocus are applied after startCamera, so every newly opened camera gets
            // the stored settings again.
            mScannerView.setFlash(mFlash);
            mScannerView.setAutoFocus(mAutoFocus);
        }
    }

    private void stopCamera()
    {
        if(mScannerView != null)
            mScannerView.stopCamera();
    }

    public void setupFormats()
    {
        List<BarcodeFormat> formats = new ArrayList<>();
        if(mSelectedIndices == null || mSelectedIndices.isEmpty())
        {
            mSelectedIndices = new ArrayList<>();
            // Example: with five entries in ALL_FORMATS this fills 0, 1, 2, 3, 4, so every format
            // is scanned.
            for(int i = 0; i < ZXingScannerView.ALL_FORMATS.size(); i++)
                mSelectedIndices.add(i);
        }

        for(int index : mSelectedIndices)
            formats.add(ZXingScannerView.ALL_FORMATS.get(index));

        if(mScannerView != null)
            mScannerView.setFormats(formats);
    }

    @Override
    public void refresh() { }

    @Override
    public void handleResult(Result rawResult)
    {
        // Resource ids for the result and format labels are joined as decimal strings with the
        // literal pieces, then passed to setMessage in that order.
        showDialog(
                new DialogFragment.Builder(DialogFragment.Type.ALERT)
                        .setTitle(R.string.msg_barcodeDetected)
                        .setMessage(
                                R.string.msg_barcodeResult + "",
                                ":\n" + rawResult.getText() + "\n\n[",
                                R.string.msg_barcodeFormat + "",
                                " = " + rawResult.getBarcodeFormat().toString() + "]"
                        )
                        .setPositiveButtonLabel("Copy to clipboard")
                        .setNegativeButtonLabel(R.string.lbl_cancel)
                        .setListener(new DialogFragment.DialogListenerImpl()
                        {
                            @Override
                            public void onCancelOrDismiss()
                            {
                                // Closing the dialog by cancel or dismiss reopens the camera.
                                // startCamera skips this if the camera is still active.
                                startCamera();
                            }

                            @Override
                            public void onAccept()
                            {
                                // Copies the decoded text, then reopens the camera just like the
                                // cancel path.
                                ClipboardManagerCompat.ClipboardManager clipboardManager = ClipboardManagerCompat.getInstance(context);
                                clipboardManager.setText(rawResult.getText());
                                startCamera();
                            }
                        })
        );
    }

    @Override
    public void onFragmentActive()
    {
        super.onFragmentActive();
        startCamera();
    }

    @Override
    public void onFragmentInactive()
    {
        super.onFragmentInactive();
        if(activity != null)
        {
            // The stop is posted through runOnUiThread, and it is skipped entirely when activity
            // is null.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    stopCamera();
                }
            });
        }
    }
}
