/*
 * Shows the camera's live image on this view's surface: the constructor registers the view as its
 * holder's callback, so once the surface exists surfaceCreated attaches the camera, sets its
 * display orientation and starts the preview.
 */
package net.norlatec.stelescope2;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The viewfinder: shows the camera's live image on its surface, upright for the screen's rotation.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {

	private Camera mCamera;
	private Activity mActivity;

	public Preview(Context context, Camera camera, Activity activity) {
		super(context);
		mCamera = camera;
		mActivity = activity;
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Without a camera the surface stays blank.
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The back camera's sensor angle less the screen's rotation turns the image upright.
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
		// getRotation gives 0 to 3, so ROTATION_270 (3) yields 270; with a sensor at 90 that makes
		// (90 - 270 + 360) % 360 = 180.
		int degrees = mActivity.getWindowManager().getDefaultDisplay().getRotation() * 90;
		mCamera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
		mCamera.startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
