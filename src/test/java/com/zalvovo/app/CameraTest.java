/*
 * Tests the camera screen and the barcode scanner against Robolectric's shadow camera. A shadow of
 * SurfaceView gives every surface one holder with a fixed 320 by 414 frame. Each test opens the
 * home screen through AppDriver and taps a tab by its label. The test then plays the display's
 * part by calling the holder callbacks itself, since nothing lays out real surfaces here. The
 * buttons and icons helpers read the shown ImageViews in tree order, so assertions on menu state
 * depend on the order flash then shutter, or Save then Cancel. The scanner test builds preview
 * frames by hand and feeds them through the camera's preview callback.
 */
package com.zalvovo.app;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.android.compat.ClipboardManagerCompat;
import com.zalvovo.app.fragments.CameraFragment;
import com.zalvovo.app.views.barcode.ZXingScannerView;
import com.zalvovo.app.views.navigation.CustomTabButton;
import com.zalvovo.app.zalvovo_app.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera (E1, with its menu actions G12) and the barcode scanner (E2) on Robolectric's camera. */
@Config(shadows = CameraTest.Display.class)
public class CameraTest extends AppTest {

	/** The device's display: a surface with a size, which Robolectric's surface holder lacks. */
	@Implements(SurfaceView.class)
	public static class Display extends ShadowSurfaceView {
		/**
		 * One holder per shadowed view, so every getHolder call on a view returns the same
		 * instance; surfaces() relies on that when it casts it and reads the callbacks registered
		 * on it.
		 */
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Rect getSurfaceFrame() {
				// Matches the width and height that surfaces() passes to surfaceChanged, so the
				// frame and the reported change agree.
				return new Rect(0, 0, 320, 414);
			}

			@Override
			public Surface getSurface() {
				// A Surface made through its no-argument constructor by reflection, just so
				// callers that ask the holder for one get an object instead of nothing.
				return ReflectionHelpers.callConstructor(Surface.class);
			}
		};

		/**
		 * Every SurfaceView in these tests, the camera preview and the scanner alike, hands out
		 * the holder above.
		 */
		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/**
	 * Set by open, which every test calls first; the helpers below all search this activity's view
	 * tree.
	 */
	private MainFragmentActivity main;

	/** Taps the tab, then the display gives the shown surfaces their size, as it does once they are laid out. */
	private void open(String tab, boolean synced) {
		main = AppDriver.home(synced).get();
		// Every tab whose label matches is clicked; views() walks only VISIBLE views, so a tab
		// inside a hidden container is not reached.
		for (CustomTabButton button : AppDriver.views(main.getWindow().getDecorView(), CustomTabButton.class)) {
			if (tab.equals(ReflectionHelpers.getField(button, "label"))) {
				button.performClick();
			}
		}
		// Idling lets the tapped tab attach its fragment and its views before the surfaces are
		// looked up.
		ShadowLooper.idleMainLooper();
		surfaces(false);
	}

	/** The shown surfaces are made (given their size), or destroyed. */
	private void surfaces(boolean destroyed) {
		for (SurfaceView view : AppDriver.views(main.getWindow().getDecorView(), SurfaceView.class)) {
			// The callback list is copied first, since a callback may add or remove callbacks
			// while it runs, which would break iteration over the live list.
			for (SurfaceHolder.Callback callback : new ArrayList<>(((ShadowSurfaceView.FakeSurfaceHolder) view.getHolder()).getCallbacks())) {
				if (destroyed) {
					callback.surfaceDestroyed(view.getHolder());
				} else {
					// surfaceCreated comes before surfaceChanged, as on a device, so code that
					// opens the camera on creation can size the preview on the change.
					callback.surfaceCreated(view.getHolder());
					callback.surfaceChanged(view.getHolder(), 0, 320, 414);
				}
			}
		}
		// Work that the callbacks posted to the main thread, such as starting the preview, runs
		// here before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	/** The shown buttons: the camera menu (flash, shutter), or Save and Cancel after a shot. */
	private List<ImageView> buttons() {
		List<ImageView> shown = new ArrayList<>();
		for (ImageView view : AppDriver.views(main.getWindow().getDecorView(), ImageView.class)) {
			// isShown checks that every ancestor is visible; the visible rect also drops views
			// that are laid out off screen or clipped away.
			if (view.isShown() && view.getGlobalVisibleRect(new Rect())) {
				shown.add(view);
			}
		}
		return shown;
	}

	private void tap(View button) {
		button.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The fragment of the type among the activity's fragments and theirs. */
	private static <T> T find(FragmentManager manager, Class<T> type) {
		T found = null;
		// A null list is treated as empty and null entries are skipped; the search is depth first,
		// so the first match in fragment order wins.
		for (Fragment fragment : manager.getFragments() == null ? new ArrayList<Fragment>() : manager.getFragments()) {
			if (found == null && fragment != null) {
				found = type.isInstance(fragment) ? type.cast(fragment) : find(fragment.getChildFragmentManager(), type);
			}
		}
		return found;
	}

	private List<Integer> icons() {
		List<Integer> icons = new ArrayList<>();
		for (ImageView button : buttons()) {
			// getCreatedFromResId yields the drawable resource id each icon was loaded from, which
			// lets the assertions compare R.drawable ids.
			icons.add(shadowOf(button.getDrawable()).getCreatedFromResId());
		}
		return icons;
	}

	@Test
	public void flashCyclesAndTheShotIsSavedOrDiscarded() throws Exception {
		open("Camera", true);
		Camera camera = ReflectionHelpers.getField(find(main.getSupportFragmentManager(), CameraFragment.class), "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		// the surface goes and comes back (screen off and on), on a camera that reports no preview sizes
		shadowOf(camera.getParameters()).initSupportedPreviewSizes();
		// Destroying and recreating the surfaces must leave the camera previewing again, even
		// after its parameters lost their preview sizes.
		surfaces(true);
		surfaces(false);
		assertTrue(shadowOf(camera).isPreviewing());
		List<Integer> cameraMenu = Arrays.asList(R.drawable.ic_action_flash_automatic, R.drawable.ic_action_camera);
		assertEquals(cameraMenu, icons());
		// the flash button sits at the top of its column
		assertEquals(0, ((ViewGroup.MarginLayoutParams) buttons().get(0).getLayoutParams()).topMargin);
		int[] flashIcons = { R.drawable.ic_action_flash_off, R.drawable.ic_action_flash_on, R.drawable.ic_action_flash_automatic };
		String[] flashModes = { "off", "on", "auto" };
		// The flash starts at auto; each tap of button 0 moves it one step, so the trace is auto
		// to off, to on, and back to auto, with the icon following.
		for (int i = 0; i < 3; i++) {
			tap(buttons().get(0));
			assertEquals(flashModes[i], camera.getParameters().getFlashMode());
			assertEquals(flashIcons[i], (int) icons().get(0));
		}
		List<Integer> saveOrCancel = Arrays.asList(R.drawable.ic_action_done, R.drawable.ic_action_cancel);
		File pictures = new File(SystemInfo.getRootUrl(), "pictures");

		// Button 1 is the shutter; after a shot the two shown buttons become Save (0) and Cancel
		// (1), so this second tap of index 1 cancels.
		tap(buttons().get(1));
		assertEquals(saveOrCancel, icons());
		tap(buttons().get(1));
		assertEquals(cameraMenu, icons());
		// A cancelled shot must not even create the pictures folder.
		assertFalse(pictures.exists());

		// This time button 0 saves: a toast confirms it and exactly one non-empty JPEG named
		// Picture_ plus 14 digits appears.
		tap(buttons().get(1));
		assertEquals(saveOrCancel, icons());
		tap(buttons().get(0));
		assertEquals(cameraMenu, icons());
		assertEquals("Picture saved", ShadowToast.getTextOfLatestToast());
		String[] saved = pictures.list();
		assertEquals(1, saved.length);
		assertTrue(saved[0], saved[0].matches("Picture_\\d{14}\\.jpg"));
		assertTrue(new File(pictures, saved[0]).length() > 0);

		// storage that takes no picture (a file where the folder goes): the user is told
		AppDriver.delete(pictures);
		// A plain file now takes the folder's name, so saving the next shot has to fail.
		assertTrue(pictures.createNewFile());
		tap(buttons().get(1));
		tap(buttons().get(0));
		assertEquals("Image could not be saved.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCodeInAFrameShowsInADialogAndScanningResumes() throws Exception {
		open("Scan", false);
		ZXingScannerView scanner = AppDriver.views(main.getWindow().getDecorView(), ZXingScannerView.class).get(0);
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Sized as a 4:2:0 preview frame: width times height luma bytes, then half as many again
		// for chroma; all bytes at 255 make a blank white image.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		shadowOf(camera).invokePreviewCallback(frame);
		ShadowLooper.idleMainLooper();
		// A blank frame decodes to nothing, so no dialog opens and the camera stays active.
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(scanner.isCameraActive());

		BitMatrix code = new MultiFormatWriter().encode("zalvovo 42", BarcodeFormat.QR_CODE, 240, 240);
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				// Only the luma plane is written: black where the matrix bit is set, white
				// elsewhere, with the 240 by 240 code placed at column 200, row 100; the preview
				// must therefore be at least 440 wide and 340 high.
				frame[(y + 100) * size.width + x + 200] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		ShadowLooper.idleMainLooper();
		// After a successful decode the scanner stops its camera while the result dialog is up.
		assertFalse(scanner.isCameraActive());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Result:\nzalvovo 42\n\n[Format = QR_CODE]", shadowOf(dialog).getMessage().toString());
		assertEquals("Copy to clipboard", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// Tapping the positive button copies the decoded text, which the clipboard then holds as
		// its first item.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("zalvovo 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// the app reads what another app copied since
		clipboard.setPrimaryClip(ClipData.newPlainText("text", "copied elsewhere"));
		assertEquals("copied elsewhere", ClipboardManagerCompat.getInstance(main).getText().toString());
		assertTrue(ClipboardManagerCompat.getInstance(main).hasText());
		// The camera field is read again because scanning resumes once the dialog is closed, and
		// the field may hold another Camera by then.
		Camera again = ReflectionHelpers.getField(scanner, "camera");
		shadowOf(again).invokePreviewCallback(frame);
		ShadowLooper.idleMainLooper();
		// A second dialog for the same frame shows that decoding went on after the first result.
		assertNotSame(dialog, ShadowDialog.getLatestDialog());
	}
}
