/*
 * Drives MainActivity through Robolectric as the launcher would start it, then checks camera
 * setup, preview orientation, timed and manual focus, zoom, shutter saving, control toggling, the
 * back-key dialog, ringing and the lifecycle. Each test begins from launch(), which seeds
 * back-camera info with a 90-degree sensor and pulls the activity's own camera out by reflection
 * so its Robolectric shadow can be inspected. createSurface stands in for the system creating
 * Preview's surface, and timed behaviour is advanced by idling the main looper.
 */
package net.norlatec.stelescope2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The launcher entry resolved in launch, checked to point at MainActivity.
	 */
	private ResolveInfo entry;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	/**
	 * The activity's own camera, not a fresh one; null when opening it failed.
	 */
	private Camera camera;

	@Before
	public void launch() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.orientation = 90;
		// Must be registered before setup: Preview reads it when its surface is created, and its
		// orientation of 90 is the base for every orientation expectation below.
		ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
		// Opened as Android's launcher opens the app: through its MAIN/LAUNCHER entry.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Resolving through the launcher filter ties the tests to the manifest's real entry point.
		entry = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
		// setup runs create, start, postCreate, resume and visible, leaving the activity ready for
		// input as after a launch.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		// Read by field name, so renaming mCamera in MainActivity breaks every test.
		camera = ReflectionHelpers.getField(activity, "mCamera");
	}

	private SurfaceHolder createSurface() {
		// Preview is taken to be the first child of the preview frame; the cast fails otherwise.
		Preview preview = (Preview) ((FrameLayout) activity.findViewById(R.id.preview)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// The fake holder never calls surfaceCreated by itself, so each registered callback,
		// Preview among them, is called by hand as the system would when the surface appears.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return holder;
	}

	private File[] shots() {
		// listFiles gives null when the folder is missing or is a plain file, which the tests use
		// to assert that nothing was saved.
		return new File(Environment.getExternalStorageDirectory(), "telescope").listFiles();
	}

	@Test
	public void launchOpensBackCameraAndShowsPreview() {
		assertEquals(MainActivity.class.getName(), entry.activityInfo.name);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		Camera.Parameters p = camera.getParameters();
		assertEquals(Camera.Parameters.ANTIBANDING_AUTO, p.getAntibanding());
		assertEquals("auto", p.getFocusMode());
		assertEquals(1, p.getZoom());
		// Setup alone doesn't start the preview; it starts only once a surface exists.
		assertFalse(shadowOf(camera).isPreviewing());
		SurfaceHolder holder = createSurface();
		assertSame(holder, shadowOf(camera).getPreviewDisplay());
		// Screen rotation 0 leaves the sensor's angle as it is: (90 - 0 + 360) % 360 = 90.
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		assertTrue(shadowOf(camera).isPreviewing());
	}

	@Test
	public void previewTurnsAgainstScreenRotation() {
		Display display = activity.getWindowManager().getDefaultDisplay();
		// Must be set before the surface is created, because Preview reads the rotation only in
		// surfaceCreated.
		shadowOf(display).setRotation(Surface.ROTATION_270);
		createSurface();
		assertEquals(180, shadowOf(camera).getDisplayOrientation());
	}

	@Test
	public void focusesOnceAboutOneSecondAfterSetup() {
		// Idling 900 ms and then 100 more brackets the delay: no focus before 1000 ms, one request
		// at it.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
		assertFalse(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
	}

	@Test
	public void zoomBarZoomsUpToMaxThenGrowsFrame() {
		// A maximum zoom of 30 puts the limit at progress 50: 49 still gives zoom 29 with the
		// frame at display width, while 50 gives 30 and grows the frame by 100 in width and
		// height.
		camera.getParameters().set("max-zoom", 30);
		camera.getParameters().set("zoom-supported", "true");
		SeekBar bar = activity.findViewById(R.id.seekBar1);
		View frame = activity.findViewById(R.id.preview);
		Display display = activity.getWindowManager().getDefaultDisplay();
		bar.setProgress(49);
		assertEquals(29, camera.getParameters().getZoom());
		assertEquals(display.getWidth(), frame.getLayoutParams().width);
		bar.setProgress(50);
		assertEquals(30, camera.getParameters().getZoom());
		assertEquals(display.getWidth() + 100, frame.getLayoutParams().width);
		assertEquals(display.getHeight() + 100, frame.getLayoutParams().height);
	}

	@Test
	public void shutterSavesJpegOnlyWhenStorageMounted() throws Exception {
		activity.findViewById(R.id.media).performClick();
		// Storage is not yet set to mounted, so no folder is made and no toast is shown.
		assertNull(shots());
		assertNull(ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A file where the folder should be: the shot can't be written, so nothing claims it was.
		File blocker = new File(Environment.getExternalStorageDirectory(), "telescope");
		// createNewFile is true only if the file is new, proving the blocker is really in place.
		assertTrue(blocker.createNewFile());
		activity.findViewById(R.id.media).performClick();
		assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
		assertNull(ShadowToast.getTextOfLatestToast());
		// Removing the blocker lets the next click create the folder.
		assertTrue(blocker.delete());

		activity.findViewById(R.id.media).performClick();
		File[] shots = shots();
		assertEquals(1, shots.length);
		// Shots are named self_ followed by digits and .jpg.
		assertTrue(shots[0].getName().matches("self_\\d+\\.jpg"));
		byte[] jpeg = Files.readAllBytes(shots[0].toPath());
		// FF D8 is the JPEG start-of-image marker, so picture bytes were written, not an empty
		// file.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		// The saved path is handed to the media scanner as a broadcast.
		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(shots[0].getAbsolutePath(), scan.getData().getPath());
		assertEquals("saved 'telescope'", ShadowToast.getTextOfLatestToast());
		// The preview runs again after the picture is taken.
		assertTrue(shadowOf(camera).isPreviewing());
	}

	@Test
	public void focusButtonFocusesOnlyWhenAutoListed() {
		// Supported modes without "auto" make the focus button do nothing.
		shadowOf(camera.getParameters()).setSupportedFocusModes("fixed");
		activity.findViewById(R.id.media2).performClick();
		assertFalse(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(camera.getParameters()).setSupportedFocusModes("auto", "fixed");
		activity.findViewById(R.id.media2).performClick();
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
	}

	@Test
	public void toggleHidesAndShowsControls() {
		int[] controls = {R.id.media, R.id.media2, R.id.seekBar1};
		// media3 flips the other three controls between INVISIBLE and VISIBLE; INVISIBLE keeps
		// their space in the layout.
		activity.findViewById(R.id.media3).performClick();
		for (int id : controls) {
			assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
		}
		activity.findViewById(R.id.media3).performClick();
		for (int id : controls) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
	}

	@Test
	public void cameraKeyFocusesThenShootsEvenIfFocusFails() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		// A shot is under way until its JPEG comes: the shutter waits for it.
		activity.findViewById(R.id.media).performClick();
		assertNull(shots());
		// A failed focus (false) still completes the shot, writing exactly one file.
		shadowOf(camera).invokeAutoFocusCallback(false, camera);
		assertEquals(1, shots().length);

		// A pause drops the shot under way; after it the shutter shoots again.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		controller.pause().resume();
		activity.findViewById(R.id.media).performClick();
		// The preview is still running after the shot dropped by the pause.
		assertTrue(shadowOf(camera).isPreviewing());
	}

	// Another app holds the camera, so opening it fails.
	@Implements(Camera.class)
	public static class HeldCamera extends ShadowCamera {
		@Implementation
		protected static Camera open(int cameraId) {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = HeldCamera.class)
	public void withoutCameraZoomBarAndCameraKeyDoNoHarm() {
		// launch already ran with the failing open, so the reflected field is null.
		assertNull(camera);
		((SeekBar) activity.findViewById(R.id.seekBar1)).setProgress(50);
		// The frame still grows by 100 at progress 50 even with no camera to zoom.
		assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth() + 100,
				activity.findViewById(R.id.preview).getLayoutParams().width);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
	}

	private AlertDialog pressBack() {
		// A full press, down then up; the back key must open the dialog instead of finishing the
		// activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	// The dialog hands a button's click to its listener through the main looper.
	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void backKeyDialog() {
		AlertDialog dialog = pressBack();
		String[] apps = {"net.norlatec.led", "net.norlatec.stelescope", "net.norlatec.sycurrency"};
		for (int i = 0; i < apps.length; i++) {
			// Each list item opens the store page for the package at the same index, and the
			// dialog stays open after each.
			shadowOf(dialog.getListView()).performItemClick(i);
			Intent store = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("https://play.google.com/store/apps/details?id=" + apps[i], store.getDataString());
		}
		assertTrue(dialog.isShowing());

		// Neutral shares this app's own listing through a chooser wrapping an ACTION_SEND.
		press(dialog, DialogInterface.BUTTON_NEUTRAL);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=net.norlatec.stelescope2"));

		dialog = pressBack();
		// Negative only closes the dialog; positive, on a fresh dialog, finishes the activity.
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		press(pressBack(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void ringingHidesPreviewAndFinishes() {
		TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
		// Setting the ringing state reaches the activity's call listener at once, which hides
		// Preview, shows a toast and finishes.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		View preview = ((FrameLayout) activity.findViewById(R.id.preview)).getChildAt(0);
		assertEquals(View.GONE, preview.getVisibility());
		assertEquals("Calling! This App exit!", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingPausingDestroying() {
		createSurface();
		// Leaving the app already finishes the activity, yet pause and destroy still run their own
		// steps.
		controller.userLeaving();
		assertTrue(activity.isFinishing());
		controller.pause();
		// Pause stops the preview but keeps the camera; only destroy releases it.
		assertFalse(shadowOf(camera).isPreviewing());
		assertFalse(shadowOf(camera).isReleased());
		controller.stop().destroy();
		assertTrue(shadowOf(camera).isReleased());
		// Once destroyed, neither the delayed focus nor a ring reaches the app.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(activity.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
