/*
 * The decoding state lives in the camera, hasSurface and previewing fields. startPreview runs only
 * once a camera is open and the surface exists, so startCamera and surfaceCreated may come in
 * either order. Each preview is armed for a single frame. onPreviewFrame rotates that frame when
 * the display is turned a quarter, decodes it, and then either re-arms for the next frame or
 * releases the camera before calling the handler. Focus is continuous where supported; otherwise
 * autoFocusRunnable and autoFocusCallback repost each other every AUTO_FOCUS_INTERVAL until
 * removeCallbacks stops them.
 */
package com.zalvovo.app.views.barcode;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Camera preview that decodes barcodes in its frames with ZXing. Frames are taken one at a time
 * until one decodes; the camera is then stopped and the result handed to the ResultHandler, and
 * startCamera resumes scanning.
 */
public class ZXingScannerView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Called from onPreviewFrame after the camera has been released, so an implementation can call
     * startCamera to scan again.
     */
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private static final String TAG = ZXingScannerView.class.getSimpleName();
    /**
     * Milliseconds between the end of one auto-focus pass and the start of the next, and the delay
     * before a retry when autoFocus throws.
     */
    private static final long AUTO_FOCUS_INTERVAL = 1000L;

    /**
     * Every format MultiFormatReader decodes on its own.
     */
    public static final List<BarcodeFormat> ALL_FORMATS = Collections.unmodifiableList(Arrays.asList(
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.QR_CODE,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.AZTEC, BarcodeFormat.PDF_417, BarcodeFormat.MAXICODE));

    private final SurfaceView preview;
    /**
     * One reader serves every frame: setFormats replaces its hints, and it is reset after each
     * decode attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private ResultHandler resultHandler;
    private Camera camera;
    /**
     * Set in startCamera; it rotates the preview and also decides whether frames must be turned
     * before decoding.
     */
    private int displayOrientation;
    private boolean hasSurface;
    /**
     * True only between a successful camera.startPreview and stopCamera or surfaceDestroyed; it
     * keeps startPreview from running twice and gates the auto-focus loop.
     */
    private boolean previewing;
    private boolean flash;
    /**
     * When false, no auto-focus passes run, even while the camera is in FOCUS_MODE_AUTO.
     */
    private boolean autoFocus = true;

    /**
     * Starts one focus pass only while a camera is previewing with autoFocus on. A callback that
     * reposts after stopCamera therefore does nothing, because camera is null by then.
     */
    private final Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            if (camera != null && previewing && autoFocus) {
                try {
                    camera.autoFocus(autoFocusCallback);
                } catch (RuntimeException e) {
                    // camera.autoFocus can throw a RuntimeException, for example in a bad camera
                    // state; the pass is retried one interval later instead of ending the loop.
                    postDelayed(this, AUTO_FOCUS_INTERVAL);
                }
            }
        }
    };

    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Reposts whether or not focus succeeded, which keeps the loop going until
            // removeCallbacks cancels it.
            postDelayed(autoFocusRunnable, AUTO_FOCUS_INTERVAL);
        }
    };

    public ZXingScannerView(Context context) {
        super(context);
        preview = new SurfaceView(context);
        preview.getHolder().addCallback(this);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Until setFormats is called again, every format is allowed.
        setFormats(ALL_FORMATS);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void setFormats(List<BarcodeFormat> formats) {
        // POSSIBLE_FORMATS limits which decoders MultiFormatReader tries. Each call replaces the
        // whole hint map, so earlier hints are dropped.
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);
    }

    /**
     * Opens the first back-facing camera (else camera 0). The preview starts as soon as the
     * surface exists. If the camera cannot be opened it stays inactive.
     */
    public void startCamera() {
        // Already open: a repeated call neither reopens the camera nor recomputes the orientation.
        if (camera != null)
            return;
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop counts down, so the last match wins and the lowest-numbered back camera is
        // chosen. For example, with cameras 0 front, 1 back and 2 back, i=2 sets 2, then i=1 sets
        // 1, giving 1. With no back camera the id stays 0.
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                cameraId = i;
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            // camera stays null, so isCameraActive reports false and the other methods skip camera
            // work.
            CustomLog.e(TAG, e);
            return;
        }
        // Reloaded because the loop left info holding camera 0's data, not the chosen camera's.
        Camera.getCameraInfo(cameraId, info);
        // getRotation yields a Surface.ROTATION_ constant from 0 to 3, so multiplying by 90 gives
        // 0, 90, 180 or 270 degrees.
        int degrees = 90 * ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        // A front camera is mirrored, so its sum is negated. Examples with the display at rotation
        // 0: a back sensor at 90 gives (90-0+360)%360=90, and a front sensor at 270 gives
        // (360-270)%360=90. A back sensor at 90 with the display at rotation 90 gives 0.
        displayOrientation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360
                : (info.orientation - degrees + 360) % 360;
        // Does nothing until surfaceCreated has set hasSurface; the preview then starts there.
        startPreview();
    }

    public void stopCamera() {
        // Pending focus passes are cancelled first, so none runs against a released camera.
        removeCallbacks(autoFocusRunnable);
        if (camera != null) {
            // Clears the armed frame request so no frame arrives for the camera being released.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        previewing = false;
    }

    public boolean isCameraActive() {
        return camera != null;
    }

    public void setFlash(boolean flash) {
        // Stored even with no camera, so the next startPreview applies it through applyParameters.
        this.flash = flash;
        if (camera != null)
            applyParameters();
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
        if (camera != null)
            applyParameters();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If startCamera ran before the surface existed, the preview starts here.
        hasSurface = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open; only the preview stops, and the next surfaceCreated restarts it.
        hasSurface = false;
        removeCallbacks(autoFocusRunnable);
        if (camera != null)
            camera.stopPreview();
        previewing = false;
    }

    private void startPreview() {
        if (camera == null || !hasSurface || previewing)
            return;
        try {
            // The display must be attached before startPreview, and setPreviewDisplay can throw an
            // IOException, which the catch below logs.
            camera.setPreviewDisplay(preview.getHolder());
            camera.setDisplayOrientation(displayOrientation);
            camera.startPreview();
            // Set before applyParameters, because that method starts the auto-focus loop only
            // while previewing is true.
            previewing = true;
            applyParameters();
            // A one-shot callback delivers just the next frame, so frames do not pile up while one
            // is being decoded; onPreviewFrame re-arms it.
            camera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            // If the failure came before previewing was set, that flag stays false and a later
            // surfaceCreated tries again.
            CustomLog.e(TAG, e);
        }
    }

    /**
     * Torch on or off, and continuous focus where the camera has it, otherwise an auto-focus pass
     * every AUTO_FOCUS_INTERVAL while the preview runs. Modes the camera lacks are left as they are.
     */
    private void applyParameters() {
        // Requires an open camera; each caller checks that camera is not null first.
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        String flashMode = flash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        if (flashModes != null && flashModes.contains(flashMode))
            parameters.setFlashMode(flashMode);
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous focus is used only when autoFocus is on. With it off, the camera is still put
        // in FOCUS_MODE_AUTO if supported, but the runnable then does no passes.
        boolean continuous = autoFocus && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        if (continuous)
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(parameters);
        // Any pending pass is dropped before deciding again, so repeated calls never run two loops
        // at once.
        removeCallbacks(autoFocusRunnable);
        // Reads the focus mode back from the parameters, so the loop runs only if FOCUS_MODE_AUTO
        // was really set.
        if (previewing && !continuous && Camera.Parameters.FOCUS_MODE_AUTO.equals(parameters.getFocusMode()))
            post(autoFocusRunnable);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Ignores frames that arrive after stopCamera or that carry no buffer.
        if (this.camera == null || data == null)
            return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        // Only 90 or 270 degrees swaps the axes; at 0 or 180 the frame is decoded as it came.
        if (displayOrientation % 180 != 0) {
            // The frame comes in sensor orientation; turn its luminance plane to the screen's so that
            // 1D barcodes held upright on a portrait screen are read across.
            byte[] rotated = new byte[width * height];
            // Copies only the first width*height bytes, the luminance plane, turned a quarter
            // clockwise: source (x, y) goes to row x, column height-1-y of an image height pixels
            // wide. For example, with width 4 and height 2, pixel (0,0) lands at index
            // 0*2+2-1-0=1, the top-right cell.
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    rotated[x * height + height - 1 - y] = data[y * width + x];
            data = rotated;
            width = size.height;
            height = size.width;
        }
        Result result = null;
        try {
            // Decodes the whole frame with no crop and no inversion, using the hints from
            // setFormats.
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
        } catch (ReaderException e) {
            // No barcode in this frame.
        } finally {
            // Runs whether or not decoding threw, so no decoder state carries over into the next
            // frame.
            reader.reset();
        }
        if (result == null) {
            camera.setOneShotPreviewCallback(this);
        } else {
            // The camera is released before the handler runs, so a startCamera call from inside
            // the handler opens it again instead of returning early.
            stopCamera();
            if (resultHandler != null)
                resultHandler.handleResult(result);
        }
    }
}
