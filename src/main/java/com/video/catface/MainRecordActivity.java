/*
 * Records one video clip at a time with the legacy Android Camera and MediaRecorder APIs, inside a
 * full-screen activity whose controls are built in code. onCreate builds the views and then opens
 * the camera on a background task. When that task finishes, it installs a PreviewSurface, whose
 * surface callbacks configure the camera, prepare the recorder and start the preview. Each press
 * of the capture button prepares a fresh MP4 and starts recording, or stops the take in progress.
 * A Handler moves timer and progress updates through message codes 2, 3 and 4. Camera, recorder,
 * parameter and readiness fields are shared state that the async task, the surface callbacks and
 * the UI listeners read and replace in turn.
 */
package com.video.catface;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.video.catface.widget.MediaUtils;
import com.video.catface.widget.RecordProgressView;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class MainRecordActivity extends Activity {
	private PreviewSurface preview;
	private Button captureButton;
	private RecordProgressView progressView;
	private MediaRecorder recorder;
	private Camera recordCamera;
	private Camera previewCamera;
	/**
	 * Holds one preview frame for addCallbackBuffer; configureCamera sizes it from the chosen
	 * video size.
	 */
	private byte[] previewBuffer;
	private Handler handler;
	private long now;
	private long lastTick;
	private TextView timerText;
	/**
	 *
	 * onPause 不是结束程序。
	 * 按home返回打桌面也会被调用。
	 * 再点击程序，onStart后支持onResume
	 **/


	Button cancelButton;
	FrameLayout rootLayout;
	FrameLayout controlBar;

	int maxPreviewWidth;
	int maxPreviewHeight;
	private String outputPath;
	boolean started = false;
	boolean flashOn = false;
	Button flashButton = null;
	Button switchCameraButton = null;
	/**
	 * Tracks whether the camera preview is running, so startPreview, stopPreview and pausePreview
	 * call the camera only when the state actually changes.
	 */
	private boolean previewing = false;

	private int videoWidth = 640;
	private int screenWidth = 0;
	private int videoHeight = 480;
	private int screenHeight = 0;
	volatile boolean running = true;
	/**
	 * One shared Parameters object taken from the camera in the PreviewSurface constructor; the
	 * flash, preview-size, frame-rate and focus edits all go into it and take effect only when
	 * setParameters pushes it to recordCamera.
	 */
	Camera.Parameters cameraParams = null;
	/**
	 * Index of the camera chosen by openCameraDevice for the current facing; it stays -1 when no
	 * index was found, and then the default camera is opened.
	 */
	int cameraId = -1;
	/**
	 * The value -1 tells configureCamera to pick a size itself; any other value is an index into
	 * the sorted size list, clamped to its end.
	 */
	int sizeIndex = -1; // Camera Config
	int facing = Camera.CameraInfo.CAMERA_FACING_BACK; //Face is back camera
	FrameLayout previewContainer = null;
	long segmentStart = 0;

	long segmentElapsed = 0;

	long totalElapsed = 0;
	long elapsed = 0;

	private int frameRate = 30;

	private int videoBitRate = 3000;

	/**
	 * Passed to MediaRecorder.setMaxDuration; the message 2 handler also stops updating the timer
	 * text once elapsed passes it.
	 */
	private int maxDuration = 25000; // In ms

	private boolean keepAlive = false;

	/**
	 * Marks a new take as recording and zeroes both elapsed counters, using the current wall-clock
	 * time as the segment start.
	 */
	private void startSegment() {
		segmentStart = System.currentTimeMillis();
		recording = true;
		segmentElapsed = 0;
		totalElapsed = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_record);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		initHandler();
		initViews();

		// Opening is asynchronous: the preview, cameraReady and, through the surface callbacks,
		// recorderReady are set only after this method returns.
		openCamera();

	}
	private void initViews() {
		rootLayout = findViewById(R.id.layoutRoot);
		rootLayout.setBackgroundColor(Color.parseColor("#171b1d"));
		FrameLayout topBar = new FrameLayout(this);
		// The top bar takes 5% of the screen height, for example 96 px on a 1920 px screen; the
		// progress view below uses the same figure as its top margin so that it sits directly
		// under the bar.
		FrameLayout.LayoutParams topBarParams = new FrameLayout.LayoutParams(screenWidth, (int) (screenHeight * 0.05));
		topBarParams.gravity = Gravity.TOP;
		topBar.setBackgroundColor(Color.parseColor("#171b1d"));
		topBar.setLayoutParams(topBarParams);
		rootLayout.addView(topBar);

		progressView = new RecordProgressView(this, handler);
		FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(screenWidth, 20);
		progressParams.gravity = Gravity.TOP;
		progressParams.topMargin = (int) (screenHeight * 0.05);
		progressView.setLayoutParams(progressParams);
		rootLayout.addView(progressView);


		timerText = new TextView(this);
		FrameLayout.LayoutParams timerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 70);
		timerText.setTextColor(Color.parseColor("#ffffff"));
		timerText.setClickable(false);
		timerText.setFocusable(false);
		timerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		timerParams.gravity = Gravity.CENTER;
		timerText.setLayoutParams(timerParams);
		timerText.setText("Maximum 25s");
		topBar.addView(timerText);


		controlBar = new FrameLayout(this);
		FrameLayout.LayoutParams controlBarParams = new FrameLayout.LayoutParams(screenWidth, (int) (screenHeight * 0.15));
		controlBarParams.gravity = Gravity.BOTTOM;
		controlBar.setLayoutParams(controlBarParams);
		rootLayout.addView(controlBar);


		captureButton = new Button(this);
		// The capture button is a square 12% of the screen height on each side, for example 230 px
		// on a 1920 px screen, centred in a control bar 15% of the height tall (288 px).
		FrameLayout.LayoutParams captureParams = new FrameLayout.LayoutParams((int) (screenHeight * 0.12), (int) (screenHeight * 0.12));
		captureParams.gravity = Gravity.CENTER;
		captureButton.setLayoutParams(captureParams);
		captureButton.setBackgroundResource(R.drawable.icon_capture);
		controlBar.addView(captureButton);
		captureButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Until both the camera and the recorder report ready, the touch is left
				// unconsumed, so a press during camera setup or a camera switch does nothing.
				if(!cameraReady||!recorderReady){
					return false;
				}else{
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// each press toggles between starting and stopping the recording
							if(!recording){
								try {
									cancelButton.setVisibility(View.INVISIBLE);
									// Once the camera is unlocked, MediaRecorder can use it.
									// start() only works on a recorder that prepareRecorder has
									// already configured.
									// A take that stopped left it reset; this prepare replaces
									// that take's file.
									recorder.reset();
									prepareRecorder(preview.getHolder().getSurface());
									recordCamera.unlock();
									recorder.start();
									captureButton.setBackgroundResource(R.drawable.icon_capture_press);
									// Message 3 with no delay goes to the handler created on the
									// main thread, so it runs just after this touch callback
									// returns and switches the progress bar to START.
									handler.sendEmptyMessageDelayed(3,0);
									recording = true;
								} catch (Exception e) {
									Log.d("xx","ssss");
								}
							}else if (recorder != null) {
								// The same stop sequence as message 4 in the handler.
								stopRecording();
							}
							break;
						default:

							break;
					}
					return true;
				}
			}
		});

		cancelButton = new Button(this);
		FrameLayout.LayoutParams cancelParams = new FrameLayout.LayoutParams((int) (screenWidth * 0.04), (int) (screenWidth * 0.04));
		cancelButton.setBackgroundResource(R.drawable.icon_cancel);
		cancelParams.leftMargin = (int) (screenWidth * 0.05);
		cancelParams.gravity = Gravity.LEFT|Gravity.CENTER;
		cancelButton.setLayoutParams(cancelParams);
		topBar.addView(cancelButton);

		cancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onCancel();
			}
		});
		flashButton = new Button(this);
		// Integer arithmetic runs left to right: on a 1080 px wide screen the flash button is 60
		// px wide and 60*31/19 = 97 px tall, and it is shifted a third of the screen width left of
		// centre.
		FrameLayout.LayoutParams flashButtonParams = new FrameLayout.LayoutParams(screenWidth/18, screenWidth/18*31/19);
		flashButtonParams.gravity = Gravity.CENTER;
		flashButtonParams.leftMargin = -screenWidth/3;
		flashButton.setLayoutParams(flashButtonParams);
		controlBar.addView(flashButton);
		flashButton.setBackgroundResource(R.drawable.btn_recorder_flashlight);
		flashButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PackageManager pm = getPackageManager();
				// Toggling needs both a flash on the device and a fully set-up camera, because it
				// writes into cameraParams and pushes them to recordCamera.
				if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && cameraReady && recorderReady) {
					if (flashOn) {
						flashOn = false;
						flashButton.setSelected(false);
						cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					} else {
						flashOn = true;
						flashButton.setSelected(true);
						cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					}
					// The torch state goes to the camera at once; flashOn is also read by
					// openCamera to restore torch mode after a switch back to the back camera.
					recordCamera.setParameters(cameraParams);
				}
			}
		});
		//camera switch
		switchCameraButton = new Button(this);
		switchCameraButton.setBackgroundResource(R.drawable.btn_recorder_frontcamera);
		FrameLayout.LayoutParams swBtParams = new FrameLayout.LayoutParams(screenWidth/10, screenWidth/10*33/46);
		switchCameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A switch is refused mid-take or during setup, since it releases the recorder and
				// reopens the camera.
				if (recording || !cameraReady || !recorderReady) {
					return;
				}
				facing = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
				// With the recorder released and recorderReady cleared, the new PreviewSurface's
				// surfaceChanged builds and prepares a fresh recorder for the new camera.
				recorder.release();
				recorder = null;
				recorderReady = false;
				openCamera();
				// The flash control is hidden for the front camera;
				// openCamera reapplies torch mode to the back camera once it is open.
				if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					flashButton.setVisibility(View.GONE);
				} else {
					flashButton.setVisibility(View.VISIBLE);
				}

			}
		});
		swBtParams.gravity = Gravity.CENTER;
		swBtParams.leftMargin = screenWidth/3;
		switchCameraButton.setLayoutParams(swBtParams);
		controlBar.addView(switchCameraButton);
		// The switch button appears only on devices that report a front-facing camera.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
			switchCameraButton.setVisibility(View.VISIBLE);
		} else {
			switchCameraButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		// super is never called, so Back does nothing when no take is running; during a take it
		// asks before leaving.
		if (recording) {
			showExitDialog();
		}
	}
	public void showExitDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_show_music);

		// The dialog is 90% of the screen width and a third of that tall, for example 972 by 324
		// px on a 1080 px screen; its top strip and both bottom halves are each 20% of that
		// height.
		dialog.getWindow().setLayout((int) (screenWidth * 0.9), (int) (screenWidth * 0.9 / 3));
		int dWidth = (int) (screenWidth * 0.9);
		int dHeight = (int) (screenWidth * 0.9 / 3);
		FrameLayout dialogRoot = dialog.findViewById(R.id.layout_root_dialog);

		dialogRoot.setBackgroundColor(Color.parseColor("#ffffff"));

		FrameLayout topLayout = new FrameLayout(this);
		FrameLayout.LayoutParams topLayoutParams = new FrameLayout.LayoutParams(dWidth, (int) (dHeight * 0.2));

		topLayoutParams.gravity = Gravity.TOP;
		topLayout.setLayoutParams(topLayoutParams);
		topLayout.setBackgroundColor(Color.parseColor("#ece8ed"));

		dialogRoot.addView(topLayout);
		TextView dialogTitle = new TextView(this);
		FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleParams.gravity = Gravity.LEFT|Gravity.CENTER;
		titleParams.leftMargin = (int) (dWidth * 0.05);
		dialogTitle.setLayoutParams(titleParams);
		dialogTitle.setText("Exit without save?");
		dialogTitle.setTextColor(Color.parseColor("#484747"));
		dialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		dialogRoot.addView(dialogTitle);


		final FrameLayout bottomLayoutCancel = new FrameLayout(this);
		FrameLayout.LayoutParams bottowCancelParams = new FrameLayout.LayoutParams(dWidth / 2, (int) (dHeight * 0.2));
		bottowCancelParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
		bottomLayoutCancel.setLayoutParams(bottowCancelParams);
		bottomLayoutCancel.setBackgroundColor(Color.parseColor("#ece8ed"));
		ImageView cancelIcon = MediaUtils.createImageView(this, 0, 0, (int) (dHeight * 0.18), (int) (dHeight * 0.18));
		cancelIcon.setBackgroundResource(R.drawable.icon_cancel);
		dialogRoot.addView(bottomLayoutCancel);
		bottomLayoutCancel.addView(cancelIcon);
		bottomLayoutCancel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						bottomLayoutCancel.setBackgroundColor(Color.parseColor("#faedfc"));
						break;
					case MotionEvent.ACTION_UP:
						bottomLayoutCancel.setBackgroundColor(Color.parseColor("#ffffff"));
						dialog.dismiss();
						break;


				}
				return true;
			}
		});

		final FrameLayout bottomLayoutOK = new FrameLayout(this);
		FrameLayout.LayoutParams bottowOkParams = new FrameLayout.LayoutParams(dWidth / 2, (int) (dHeight * 0.2));
		bottowOkParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		bottomLayoutOK.setLayoutParams(bottowOkParams);

		ImageView okIcon = MediaUtils.createImageView(this, 0, 0, (int) (dHeight * 0.18), (int) (dHeight * 0.18));
		okIcon.setBackgroundResource(R.drawable.icon_ok);
		dialogRoot.addView(bottomLayoutOK);
		bottomLayoutOK.addView(okIcon);
		bottomLayoutOK.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						bottomLayoutOK.setBackgroundColor(Color.parseColor("#faedfc"));
						break;
					case MotionEvent.ACTION_UP:
						bottomLayoutOK.setBackgroundColor(Color.parseColor("#ffffff"));
						dialog.dismiss();
						// Confirming the exit releases the cameras and closes the activity without
						// keeping the take.
						recordCamera.release();
						previewCamera.release();
						recordCamera = null;
						previewCamera = null;
						finish();
						break;
				}
				return true;
			}
		});


		dialog.show();
	}

	@Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // With keepAlive left false, any pause, including going to the home screen as the note
        // above says, finishes the activity, so the camera is never kept across a resume.
        if(!keepAlive){
            finish();
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			started = false;
			running = false;

			// The progress bar is paused before the cameras are torn down; any exception from this
			// block only clears previewCamera.
			resetProgress();

			// The preview camera is stopped and released only while a PreviewSurface still exists;
			// the reference fields are cleared in either case.
			if (preview != null) {
				preview.stopPreview();

				if (previewCamera != null) {
					previewCamera.stopPreview();
					previewCamera.setPreviewCallback(null);
					previewCamera.release();
				}
				previewCamera = null;
			}
		} catch (Exception e) {
			previewCamera = null;
		}

		recordCamera = null;
		preview = null;
	}

	private boolean recording = false;
	/**
	 * Opens the camera for the current facing off the main thread, then rebuilds the preview area
	 * on the main thread; if the open fails, the activity finishes.
	 */
	private void openCamera() {
		new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				boolean succ = openCameraDevice();
				// Readiness is cleared here and set again only at the end of onPostExecute, once
				// the new preview and parameters are in place.
				cameraReady = false;
				return succ;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if(result && previewCamera!=null) {
					// On a camera switch, the old preview container is emptied and removed before
					// a new one is added at index 0, behind the top bar and the controls.
					if (previewContainer != null && previewContainer.getChildCount() > 0) {
						previewContainer.removeAllViews();
						rootLayout.removeView(previewContainer);
					}
					previewContainer = new FrameLayout(MainRecordActivity.this);
					// The container is 4:3 in portrait, for example 1080 by 1440 px, matching the
					// height PreviewSurface.onMeasure gives a 640x480 video size.
					FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(screenWidth, screenWidth * 4 / 3);
					containerParams.gravity = Gravity.TOP;
					containerParams.topMargin = (int) (screenHeight * 0.05);
					previewContainer.setBackgroundColor(Color.WHITE);
					previewContainer.setLayoutParams(containerParams);
					rootLayout.addView(previewContainer, 0);

					previewContainer.setBackgroundColor(Color.BLUE);
					// The PreviewSurface constructor stores this camera in recordCamera and reads
					// cameraParams from it, which configureCamera on the next line relies on.
					preview = new PreviewSurface(MainRecordActivity.this, previewCamera);
					configureCamera();
					FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(screenWidth, screenWidth * 4 / 3);
					previewContainer.addView(preview, previewParams);
					bottomBar = MediaUtils.createFrameLayout(MainRecordActivity.this, 0, 0, screenWidth, screenWidth / 3);
					bottomBar.setBackgroundColor(Color.parseColor("#1c1c1c"));

					previewContainer.addView(bottomBar);
					if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						flashButton.setVisibility(View.GONE);
					}else{
						flashButton.setVisibility(View.VISIBLE);
						// A torch left on before switching to the front camera is applied again
						// when the back camera reopens.
						if (flashOn) {
							cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							recordCamera.setParameters(cameraParams);
						}
					}
					cameraReady = true;
				}else{
					finish();
				}
			}
		}.execute("start");
	}
	boolean cameraReady = false;

	/**
	 * Returns false on any exception from opening the camera. Before opening, it stops the preview
	 * and releases the camera held in recordCamera, so the old device is closed before the new one
	 * is opened.
	 */
	private boolean openCameraDevice() {
		boolean succ = true;
		try {
			// Camera enumeration is available only above FROYO; on older releases cameraId keeps
			// its value.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				int numberOfCameras = Camera.getNumberOfCameras();
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

				for (int i = 0; i < numberOfCameras; i++) {
					Camera.getCameraInfo(i, cameraInfo);
					// The loop does not break, so with several cameras of the same facing the
					// highest index wins.
					if (cameraInfo.facing == facing) {
						cameraId = i;
					}
				}
			}
			pausePreview();
			if(recordCamera!=null) {
				recordCamera.release();
			}
			if (cameraId >= 0) {
				previewCamera = Camera.open(cameraId);
			}else{
				// With no usable index, the no-argument open returns the first back-facing camera.
				previewCamera = Camera.open();
			}
		}catch(Exception e){
			succ = false;
		}
		return succ;
	}

	boolean recorderReady = false;
	int displayRotation = 0;

	/**
	 * Clears the temp output directory, creates the app directories again and configures a
	 * recorder that writes basicvideo.mp4 there. The recorder is created or reused as needed. Any
	 * configuration failure is logged and leaves recorderReady false, which blocks the capture,
	 * flash and switch buttons.
	 */
	private void prepareRecorder(Surface previewSurface) throws IOException {
		MediaUtils.deleteRecursive(new File(AppPaths.getOutputTempDir()));
		AppPaths.createAppDirs(MainRecordActivity.this);
		outputPath = AppPaths.getOutputTempFile("basicvideo.mp4");
		try {
			if (recordCamera == null) {
				recordCamera = Camera.open();
			}
			recordCamera.unlock();
			if (recorder == null) {
				recorder = new MediaRecorder();
			}
			recorder.setCamera(recordCamera);
			// MediaRecorder needs this order: sources before the output format, then the encoders,
			// bit rate, limits, file and size, and prepare last.
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// videoBitRate is in kbit/s: 3000 * 1000 = 3,000,000 bits per second.
			recorder.setVideoEncodingBitRate(videoBitRate * 1000);//视频码率
			recorder.setMaxDuration(maxDuration);
			if (facing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
				recorder.setOrientationHint(displayRotation);
			} else {
				// The front camera's hint is three times the display rotation, for example 90 * 3
				// = 270 degrees, while the back camera uses the rotation itself.
				recorder.setOrientationHint(displayRotation * 3);
			}
			recorder.setOutputFile(outputPath);
			recorder.setVideoSize(videoWidth, videoHeight);
			recorder.prepare();
            recorderReady = true;
		} catch (Exception ex) {
            Log.d("DD", String.valueOf(ex.getMessage()));
            recorderReady = false;
		}
	}

	private void onCancel() {
		showExitDialog();
	}

	/**
	 * Ends a recording, from the capture button or at the 25 s limit: the progress bar pauses,
	 * the preview stops and the take's file stays until the next press prepares the recorder.
	 */
	private void stopRecording() {
		try {
			// stop() throws when too little data has been captured. The error is swallowed; the
			// next take's reset() returns the recorder to its idle state in either case.
			recorder.stop();
			recorder.reset();
		} catch (Exception e) {
		}
		recording = false;
		progressView.setCurrentState(RecordProgressView.ProgressState.PAUSE);
		recordCamera.stopPreview();
		cancelButton.setVisibility(View.VISIBLE);
		captureButton.setBackgroundResource(R.drawable.icon_capture);
	}

	/**
	 * Only stops a running preview on recordCamera, keeping the previewing flag in step with
	 * PreviewSurface.
	 */
	public void pausePreview() {
		if (previewing && recordCamera != null) {

			previewing = false;
			recordCamera.stopPreview();
		}
	}

	/**
	 * Picks the preview and video size, sizes the frame buffer, sets the frame rate, display
	 * rotation and focus mode, and pushes cameraParams to the camera. Without a camera it finishes
	 * the activity instead.
	 */
	private void configureCamera() {
		if (recordCamera == null) {
			finish();
		} else {
			List<Camera.Size> sizes = MediaUtils.getPreviewSizes(recordCamera);
			Camera.Size selectedSize = null;
			if (sizes != null && sizes.size() > 0) {
				Collections.sort(sizes, new MediaUtils.CameraSizeComparator());
				boolean foundPreferredSize = false;
				// Automatic choice prefers exactly 640x480; maxPreviewWidth and maxPreviewHeight
				// are taken from the last entry of the sorted list.
				if (sizeIndex == -1) {
					// 640x480
					for (int i = 0; i < sizes.size(); i++) {
						Camera.Size s = sizes.get(i);
						if (s != null) {
							if (s.width == 640 && s.height == 480) {
								foundPreferredSize = true;
								selectedSize = s;
								break;
							}
						}
					}
					maxPreviewWidth = sizes.get(sizes.size() - 1).width;
					maxPreviewHeight = sizes.get(sizes.size() - 1).height;
					if (!foundPreferredSize) {
						// Without 640x480, the middle entry is used, for example index 3 of 7
						// sizes.
						int index = sizes.size() / 2;
						if (index >= sizes.size())
							index = sizes.size() - 1;
						selectedSize = sizes.get(index);
					}
				} else {
					if (sizeIndex >= sizes.size()) {
						sizeIndex = sizes.size() - 1;
					}
					selectedSize = sizes.get(sizeIndex);
				}

				if (selectedSize != null) {
					videoWidth = selectedSize.width;
					videoHeight = selectedSize.height;
					cameraParams.setPreviewSize(videoWidth, videoHeight);
				}
			}

			// 12 bits per pixel, the size of a YUV 4:2:0 preview frame: 640 * 480 * 3 / 2 = 460800
			// bytes.
			previewBuffer = new byte[videoWidth * videoHeight * 3 / 2];

			recordCamera.addCallbackBuffer(previewBuffer);
			cameraParams.setPreviewFrameRate(frameRate);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				// The same rotation is used for the on-screen preview and, through
				// prepareRecorder, for the recording's orientation hint.
				displayRotation = MediaUtils.getCameraOrientation(this, cameraId);
				recordCamera.setDisplayOrientation(displayRotation);
				List<String> supportedFocusModes = cameraParams.getSupportedFocusModes();
				if (supportedFocusModes != null) {
					Log.i("video", Build.MODEL);
					// The listed device models get continuous-picture focus when supported; the
					// rest prefer continuous-video, then fixed focus.
					if ((Build.MODEL.startsWith("GT-I950") || Build.MODEL.endsWith("SCH-I959") || Build.MODEL.endsWith("MEIZU MX3"))
							&& supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
						cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					} else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
						cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
					} else {
						cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
					}
				}
			} else {
				// Before the orientation helper can be used, portrait preview is assumed with a
				// fixed 90 degree rotation.
				recordCamera.setDisplayOrientation(90);
				displayRotation = 90;
			}
			recordCamera.setParameters(cameraParams);
		}
	}

	private void resetProgress() {
		progressView.setCurrentState(RecordProgressView.ProgressState.PAUSE);
	}

	/**
	 * Builds the main-thread handler shared with RecordProgressView. Message 2 updates the timer
	 * text, 3 marks the start of recording and 4 ends the take.
	 */
	private void initHandler() {

		handler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				long millis;

				switch (msg.what) {
					// arg1 carries elapsed milliseconds, for example 12340 shown as 12.3 followed
					// by a line separator from %n.
					case 2:
						elapsed = msg.arg1;
						millis = elapsed;

						if(elapsed<=maxDuration) {
							timerText.setText(String.format("%.1f%n", millis / 1000.0f));
						}
						break;

					case 3:
						// Whichever branch runs, the message marks the take as started, switches
						// the progress bar to START and clears the timer text.
						if (!recording) {
							startSegment();
						} else {
							now = System.currentTimeMillis();

							segmentElapsed = now - lastTick - (long) (1.0 / frameRate) * 1000;
							totalElapsed += segmentElapsed;

						}
						started = true;
						recording = true;
						progressView.setCurrentState(RecordProgressView.ProgressState.START);
						timerText.setText("");
						break;

					case 4:
						stopRecording();
						break;

					default:
						break;
				}

			}
	    };
	}


    /*
        Capture Preview View
     */

	class PreviewSurface extends SurfaceView implements SurfaceHolder.Callback {
		private SurfaceHolder holder;

		/**
		 * Takes over the given camera as recordCamera, caches its parameters and registers for
		 * surface callbacks. SURFACE_TYPE_PUSH_BUFFERS is required on older releases for camera
		 * preview surfaces.
		 */
		public PreviewSurface(Context context, Camera camera) {
			super(context);

			recordCamera = camera;
			cameraParams = recordCamera.getParameters();

			holder = getHolder();
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// The preview must be stopped before a new display surface is attached; if attaching
			// fails, the camera is released and cleared.
			try {
				stopPreview();
				recordCamera.setPreviewDisplay(holder);
			} catch (IOException e) {
				recordCamera.release();
				recordCamera = null;
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			try {
				// The surface can change size while previewing; the preview is stopped first so
				// that the camera can be reconfigured.
				if (previewing) {
					recordCamera.stopPreview();
				}
				// After a camera switch recorderReady is false, so the recorder is rebuilt here
				// for the new camera.
				if(!recorderReady) {
					prepareRecorder(holder.getSurface());
				}

				// prepareRecorder unlocked the camera for MediaRecorder; locking takes it back so
				// this process can set parameters and start the preview.
				recordCamera.lock();
				configureCamera();
				startPreview();
				// Any failure in this sequence is swallowed, leaving whatever state was reached;
				// the readiness flags then decide whether the buttons respond.
				recordCamera.autoFocus(null);
				recordCamera.reconnect();
			} catch (Exception e) {
				e.getMessage();
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Errors during release, for example when recorder is already null, are ignored as the
			// surface goes away.
			try {
				releaseCamera();
			} catch (RuntimeException e) {
			}
		}

		/**
		 * The recorder is reset and released before the camera it was using; both fields are then
		 * cleared so that later code opens or creates new ones.
		 */
		private void releaseCamera() {
			recorder.reset();   // clear recorder configuration
			recorder.release(); // release the recorder object
			holder.addCallback(null);
			recordCamera.setPreviewCallback(null);
			recordCamera.release();
			recorder = null;
			recordCamera = null;
		}

		/**
		 * Starts the preview only when a camera exists and the preview is not running already.
		 */
		public void startPreview() {
			if (!previewing && recordCamera != null) {
				previewing = true;
				recordCamera.startPreview();
			}
		}

		public void stopPreview() {
			if (previewing && recordCamera != null) {
				previewing = false;
				recordCamera.stopPreview();
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
			final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
			// Height follows the video aspect ratio in portrait: a 1080 px width with 640x480
			// gives 1080 * 640 / 480 = 1440 px.
			setMeasuredDimension(width, (int) (((float) videoWidth / videoHeight) * width));
		}
	}

	/**
	 * Dark strip added at the top of each new preview container by openCamera, a third of the
	 * screen width tall.
	 */
	private FrameLayout bottomBar;
}
