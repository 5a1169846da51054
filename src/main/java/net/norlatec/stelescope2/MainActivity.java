/*
 * Runs a full-screen viewfinder for the back camera, with a seek bar for zoom, buttons to focus,
 * shoot and hide the controls, and JPEG capture to a telescope folder on external storage.
 * viwestart opens the camera through getCameraInstance, attaches the preview and wires every
 * control. mCameraReadyFlag is shared by the shutter button, the camera key, jpegCallback and
 * onPause, so only one capture runs at a time. The camera is released only in onDestroy, and an
 * incoming call closes the activity.
 */
package net.norlatec.stelescope2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class MainActivity extends Activity {

	private static final String TAG = "minimal.preview.test";
	
	private Preview mPreview;
	private ImageButton mButtonShot;
	private ImageButton mButtonFocus;
	private ImageButton mButtonHide;
	private Camera mCamera;

	/**
	 * Aliases of this, for use inside anonymous listeners where this would mean the listener.
	 */
	private Context mContext = this;
	private Activity mActivity = this;

	/**
	 * True while no capture is pending; it is cleared before takePicture and set again by
	 * jpegCallback or onPause.
	 */
	private boolean mCameraReadyFlag = true;


	SeekBar seekbar ;
	/**
	 * Last seek bar progress, used to scale the optical zoom.
	 */
	int barNum = 0;
	 /**
	  * Extra pixels added to the preview frame's width and height once optical zoom is at its
	  * maximum.
	  */
	 int barNum2 = 0;
	/**
	 * onUserLeaveHint finishes the activity only while this is 0, and viwestart sets it to 0.
	 */
	int fNum = 0; 
	
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {}
	};
	Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {}
	};

	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		// Decodes the JPEG bytes, restarts the preview, then writes the image at quality 100 to
		// the telescope folder when external storage is mounted.
		public void onPictureTaken(byte[] data, Camera camera) {
			Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			Matrix matrix = new Matrix();
			matrix.setRotate(0.0f, bmp.getWidth(), bmp.getHeight());
			Bitmap rotateBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),matrix, false);
			// The preview stops after takePicture, so it is restarted here to keep the viewfinder
			// live, and the camera is ready for the next shot.
			camera.startPreview();
			mCameraReadyFlag = true;
			
			String state = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED.equals(state)) {	
				// The name is the capture time in milliseconds, so a value of 12345 gives
				// "/self_12345.jpg".
				String formatDate = System.currentTimeMillis()+".jpg";
				String fileName = "/self_"+formatDate;
				

				FileOutputStream fout = null;
				try {
					String strExternalStorageState = Environment.getExternalStorageDirectory().getAbsolutePath();
					strExternalStorageState += "/telescope";
					File fileCacheItem=new File(strExternalStorageState);
					// Creates the folder on first use, since FileOutputStream cannot create
					// missing parent directories.
					if(!fileCacheItem.exists()){
						fileCacheItem.mkdir();
					}
					// fileName starts with a slash, so this joins it under the folder.
					fout = new FileOutputStream( strExternalStorageState+fileName );
					boolean saved = rotateBitmap.compress( Bitmap.CompressFormat.JPEG, 100, fout );
					fout.close();
					// The media scan is requested only after a successful compress, so the gallery
					// indexes the new file and no empty one.
					if (saved) {
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/telescope"+ fileName)));
						 Toast.makeText(getApplicationContext(), "saved 'telescope'", Toast.LENGTH_LONG).show();
					}
				}
				catch ( FileNotFoundException e )
				{
					e.printStackTrace();
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			}
		}
	};

	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {
			// On ringing, the preview is hidden and the activity finishes, which releases the
			// camera in onDestroy.
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				mPreview.setVisibility(View.GONE);

				Toast.makeText(mContext, "Calling! This App exit!", Toast.LENGTH_SHORT).show();

				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full screen is set before setContentView so the layout is sized to the whole display;
		// viwestart then needs the inflated views.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		viwestart();
	}

	
	public void viwestart(){
		
		fNum = 0;
		
		mCamera = getCameraInstance();
		// Needs the camera opened on the line above; mCamera can be null if opening failed.
		mPreview = new Preview(this, mCamera, mActivity);

		((FrameLayout) findViewById(R.id.preview)).addView(mPreview);

		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);


		// A one-shot autofocus, fired once 1000 ms after start so the camera is running; it runs
		// only if auto focus is supported.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg){
				if (mCamera != null && !mCamera.equals("") && !mCamera.equals("null")) {
					Parameters p = mCamera.getParameters();
					List<String> focusModes = p.getSupportedFocusModes();
				    if(focusModes!=null){
				        if(focusModes.contains(Parameters.FOCUS_MODE_AUTO)){
				    	    mCamera.autoFocus(null);
				        }
				    }

				}
			}

		};    
		handler.sendEmptyMessageDelayed(0, 1000); 





		seekbar=(SeekBar)findViewById(R.id.seekBar1);

		seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			// Below 50 the optical zoom grows with progress; from 50 on it stays at max and the
			// frame grows instead.
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser){

				barNum = progress;

				if (mCamera != null) {
					Camera.Parameters parameters = mCamera.getParameters();
					int max = parameters.getMaxZoom();
					if(progress <50){
					// Integer division happens before Math.round, so the step is truncated: with
					// max 30 and progress 25, 25*30/50 gives zoom 15.
					parameters.setZoom(Math.round(barNum*max/50));
					}else{
						parameters.setZoom(Math.round(max));	
					}
					mCamera.setParameters(parameters); 
				}
				
				// past the camera's max zoom, enlarge the preview frame instead
				if(progress<50){
				barNum2=0;
				}else{
					// Progress 50 gives 100 extra pixels and 60 gives 1100, added to both display
					// dimensions.
					barNum2=(progress-49)*100;
				}
				int w = getWindowManager().getDefaultDisplay().getWidth() + barNum2 ; 
				int h = getWindowManager().getDefaultDisplay().getHeight() + barNum2 ; 


				// Centering the oversized frame crops its edges equally, which enlarges the middle
				// of the view.
				FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(w,h,Gravity.CENTER);
				((FrameLayout) findViewById(R.id.preview)).setLayoutParams(fl);

			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onStopTrackingTouch(SeekBar seekBar) {

			}

		});





		mButtonShot = (ImageButton) findViewById(R.id.media);

		mButtonShot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The ready flag blocks a second takePicture before jpegCallback has run.
				if (mCamera != null && !mCamera.equals("") && !mCamera.equals("null") && mCameraReadyFlag) {

					mCameraReadyFlag = false;

					mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);

				}
			}
		});


		mButtonFocus = (ImageButton) findViewById(R.id.media2);

		mButtonFocus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (mCamera != null && !mCamera.equals("") && !mCamera.equals("null")) {

					Parameters p = mCamera.getParameters(); 
					List<String> focusModes = p.getSupportedFocusModes();
				    if(focusModes!=null){
				        if(focusModes.contains(Parameters.FOCUS_MODE_AUTO)){
				    	    mCamera.autoFocus(null);
				        }
				    }

				}
			}
		});

		mButtonHide = (ImageButton) findViewById(R.id.media3);

		mButtonHide.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The focus button's visibility decides the toggle for all three controls.
				if (mButtonFocus.isShown()){
					mButtonFocus.setVisibility(View.INVISIBLE);
					mButtonShot.setVisibility(View.INVISIBLE);
					seekbar.setVisibility(View.INVISIBLE);
				}else{
					mButtonFocus.setVisibility(View.VISIBLE);
					mButtonShot.setVisibility(View.VISIBLE);
					seekbar.setVisibility(View.VISIBLE);
				}
			}
		});
	

		
	}
	 
	@Override
	protected void onUserLeaveHint() {
	  super.onUserLeaveHint();
	  // Pressing Home while fNum is 0 closes the activity rather than leaving it in the
	  // background.
	  if(fNum==0){
		  finish();
	  }
	}
	@Override
	public void onPause() {
		super.onPause();
		
		if (mCamera != null) {
			// The preview stops on pause, dropping any shot under way, so the shutter is ready
			// again. The camera itself is released only in onDestroy.
			mCamera.stopPreview();
			mCameraReadyFlag = true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		if (mCamera != null) {
			mCamera.release();
			// Nulling the field makes every later null check skip camera calls.
			mCamera = null;
		}
	}
	    
	public void exit(){
		// Picking a list item opens that app's store page through like; the dialog stays open.
		final CharSequence[] appNames= {"Electric Signboard Pro", "Smart Telescope","Global Currency Converter"};
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setTitle("Exit?");
		alt_bld.setSingleChoiceItems(appNames, -1,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				if(item==0){
					like("net.norlatec.led");
				}else if(item==1){
					like("net.norlatec.stelescope");
				}else if(item==2){
					like("net.norlatec.sycurrency");
				}


			}
		});

		alt_bld.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				// OK is the only path from the Back key that closes the activity.
				finish();
			}
		});

		alt_bld.setNeutralButton("Share", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				nshare();
			}

		});


		alt_bld.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = alt_bld.create();
		alert.show();
	}

	public void like(String exlink){

		Intent intent = new Intent(Intent.ACTION_VIEW );
		// The package name passed in is appended as the store listing id.
		intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+exlink));
		startActivity(intent);
	}
	    
	public void nshare(){
		// Shares a text pointing to this app's own store listing, built from getPackageName.
		String strShare = "'" + getText(R.string.app_name) + "' PlayStore Download" +"\n"+ "https://play.google.com/store/apps/details?id=" + getPackageName();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_EMAIL, "");
		intent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, strShare);

		startActivity(Intent.createChooser(intent, "Share " + getText(R.string.app_name)));

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and opens the exit dialog instead of closing.
		if(keyCode== KeyEvent.KEYCODE_BACK){
			exit();
			return true;
		}else if((keyCode== KeyEvent.KEYCODE_CAMERA||keyCode== KeyEvent.KEYCODE_DPAD_CENTER) && mCamera != null && mCameraReadyFlag){

			// The flag is cleared before autofocus; the picture is taken when focusing ends,
			// whether it succeeded or not.
			mCameraReadyFlag = false;
			mCamera.autoFocus(new AutoFocusCallback() {
				public void onAutoFocus(boolean success, Camera camera) {
					camera.takePicture(shutterCallback, rawCallback, jpegCallback);
				}

			});

		}

		// Reached for all other keys and after the camera key path, so default handling still
		// runs.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Opens the back camera and sets auto antibanding, auto focus and zoom 1. Any exception is
	 * swallowed: null comes back if open failed, or the opened camera with partly set parameters
	 * if a later step threw.
	 */
	public static Camera getCameraInstance() {
		Camera mCamera = null;
		try {
			mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
			
			Parameters p = mCamera.getParameters();
			p.setAntibanding(Parameters.ANTIBANDING_AUTO);
			p.setFocusMode(Parameters.FOCUS_MODE_AUTO);
			p.setZoom(1); 	
			mCamera.setParameters(p);
		} catch (Exception e) {
		}

		return mCamera;
	}
}
