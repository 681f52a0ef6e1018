/*
 * Builds the app's full-screen start menu and gets bundled theme files onto storage before use.
 * onCreate lays out a background, a white panel, a top image, three touch buttons and a banner ad,
 * then starts the theme install: directly below API 23, or on API 23 and up only after the storage
 * permission is granted. A granted permission posts message 1001 to handler, which starts
 * ThemeInstallTask if the marker theme file is absent. A refusal shows a Snackbar that re-asks or
 * opens the app settings, and coming back from the settings checks again. The edit button leads
 * through the image picker and a square crop to MainDesignActivity.
 */
package com.video.catface;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.video.catface.util.FileUtils;
import com.video.catface.loadlady.AllBanerActivity;
import com.video.catface.loadlady.AllProductsActivity;

public class MenuActivity extends Activity {

	/**
	 * Static, so they hold whatever the latest onCreate wrote; buildMenuButtons reads them, so it
	 * must run after they are set.
	 */
	public static int screenWidth;
	public static int screenHeight;
	FrameLayout rootLayout;
	FrameLayout menuPanel;
	AdView adView;
	/**
	 * Created by ThemeInstallTask.onPreExecute and set back to null in its onPostExecute;
	 * onDestroy closes it if it is still showing.
	 */
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.menu_layout);
		Display display = getWindowManager().getDefaultDisplay();
		// All later sizes and offsets are fractions of these two pixel values.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		rootLayout = findViewById(R.id.layoutRoot);

		ImageView backgroundImage = FileUtils.createImageView(MenuActivity.this, 0, 0, screenWidth,
				screenHeight);
        Glide.with(MenuActivity.this).load("file:///android_asset/background.jpg").into(backgroundImage);
		rootLayout.addView(backgroundImage);

		// Passes the full screen width and half the screen height as the last two arguments, which
		// is 1080 and 960 on a 1080x1920 display.
		menuPanel = FileUtils.createFrameLayout(MenuActivity.this, 0, (int)(screenWidth*0.0)
				,(int) (screenWidth *1)
				, (int) (screenHeight*0.5));
		menuPanel.setAlpha(1f);
		menuPanel.setBackgroundColor(Color.parseColor("#ffffff"));
		rootLayout.addView(menuPanel);
		
		// The square side is 0.9 of the width (972 px on a 1080-wide screen), and the second
		// offset is minus a quarter of the height (-480 on a 1920-high screen).
		ImageView topImage = FileUtils.createCenteredImageView(MenuActivity.this,
				0, -(int)(screenHeight*0.25),(int) (screenWidth * 0.9)
				,(int) (screenWidth *0.9));
		
		Glide.with(MenuActivity.this).load("file:///android_asset/background_menu_top.jpg").into(topImage);
		rootLayout.addView(topImage);
		
	

		// Called after the images are added, so the buttons come later among the FrameLayout's
		// children and are drawn over them.
		buildMenuButtons();

		// Added last, so it is drawn above every other child, and Gravity.TOP pins it to the top
		// edge.
		adView = new AdView(this,
				AppConfig.bannerPlacementId, AdSize.BANNER_HEIGHT_50);
		LayoutParams adParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		adParams.gravity = Gravity.TOP;
		adView.setLayoutParams(adParams);
		rootLayout.addView(adView);
		adView.loadAd();
		
		// Runtime permissions start at API 23. Below that the permission comes with the install,
		// so only the marker file is checked before copying.
		if(Build.VERSION.SDK_INT >= 23){
			ensureStoragePermission();
		}else if(!FileUtils.fileExists(AppPaths
				.getAniThemeFile(MenuActivity.this, "theme1/d1.pn"))){
			new ThemeInstallTask().execute();
			
		}

	}

	/**
	 * Kept apart from 1000, which is used for both the permission request and the settings screen,
	 * so onActivityResult can tell the pick result from the others.
	 */
	private int pickImageRequestCode = 0x1010;
	
	
	/**
	 * Asks for any image type through a chooser; the pick comes back to onActivityResult under
	 * pickImageRequestCode.
	 */
	public void launchImagePicker(){
        Intent i = new Intent();
		i.setType("image/*");
		i.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(i, "Select Picture"), pickImageRequestCode);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick, or one with no data, does nothing. Only a picked image goes on to a
		// 1:1 crop.
		// Back from the app settings (request 1000), the permission is checked again.
		if (requestCode == 1000) {
			ensureStoragePermission();
		}
		if(requestCode == pickImageRequestCode && resultCode == RESULT_OK && data != null){
			// start cropping activity for pre-acquired image saved on the device
            CropImage.activity(data.getData())
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setAspectRatio(1, 1)
                    .start(MenuActivity.this);

		}
		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
        		            if (resultCode == RESULT_OK) {
	                    			                Uri resultUri = result.getUri();
	                
	                				                // The cropped image's file path, not its URI, goes
	                				                // to MainDesignActivity under the extra key "link".
	                				                Intent editIntent = new Intent(MenuActivity.this, MainDesignActivity.class);
	                				                editIntent.putExtra("link", resultUri.getPath());
	                				                startActivity(editIntent);
	            
            			            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                			                result.getError();
                
            			            }
        		        }
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		// Dismissing a dialog that is still showing when the activity goes away keeps its window
		// from leaking.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}
	
	// message 1001 installs the bundled themes when they are missing
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
			// Checking the marker file here means the copy only starts while that file is missing.
			case 1001:{
				if(!FileUtils.fileExists(AppPaths
						.getAniThemeFile(MenuActivity.this, "theme1/d1.pn"))){
					new ThemeInstallTask().execute();
				}
			}
			break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
	
	/**
	 * The only element, so grantResults[0] in onRequestPermissionsResult is this permission's
	 * answer.
	 */
	private final String[] storagePermissions = {Manifest.permission.
			WRITE_EXTERNAL_STORAGE};
	
	/**
	 * If the permission is already granted, the install starts at once. Otherwise the answer
	 * arrives in onRequestPermissionsResult with code 1000.
	 */
	protected void ensureStoragePermission(){
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.
				WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
			startThemeInstall();
		}else{
			ActivityCompat.requestPermissions(MenuActivity.this,
					storagePermissions, 1000);
		}
	}
	
	/**
	 * Goes through handler instead of calling execute here, so the task is always started from the
	 * handler's main-thread loop, even when this is called from a permission callback.
	 */
	protected void startThemeInstall(){
		Message msg = handler.obtainMessage();
		msg.what = 1001;
		msg.sendToTarget();
	}
	
	
	/**
	 * Android returns true for the rationale check after an earlier plain denial. It returns false
	 * once the user has chosen not to be asked again, and then the only route left is the settings
	 * screen.
	 */
	private void showPermissionPrompt(View view){
		if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			showPermissionRationale(view);
		}else{
			showPermissionSettingsPrompt(view);
		}
	}
	
	/**
	 * An indefinite Snackbar stays until its action is pressed, and the action asks again with
	 * code 1000.
	 */
	private void showPermissionRationale(View view){
		Snackbar.make(view, getString(R.string.permission_info), Snackbar.LENGTH_INDEFINITE)
		.setAction(getString(R.string.permission_ok), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityCompat.requestPermissions(MenuActivity.this,
						storagePermissions, 1000);
			}
		})
		.show();
		
	}
	
	
	/**
	 * Opens this package's details page in the system settings. NO_HISTORY drops that page from
	 * the back stack once it is left, and code 1000 makes onActivityResult check the permission
	 * again on return.
	 */
	private void showPermissionSettingsPrompt(View view){
		Snackbar.make(view, getString(R.string.permission_force), Snackbar.LENGTH_INDEFINITE)
		.setAction(getString(R.string.permission_settings), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri uri = Uri.fromParts(getString(R.string.
						permission_package), getPackageName(), null);
				Intent settingsIntent = new Intent();
				settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				settingsIntent.setData(uri);
				startActivityForResult(settingsIntent,1000);
			}
		})
		.show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty grantResults, as when the request is interrupted, counts as a refusal and leads
		// to the prompt, and so does any request code other than 1000.
		if(requestCode == 1000 && grantResults.length != 0
				&& grantResults[0] != PackageManager.PERMISSION_DENIED){
			startThemeInstall();
		}else{
			showRootPermissionPrompt();
		}
	}
	
	private void showRootPermissionPrompt(){
		showPermissionPrompt(rootLayout);
	}

	/**
	 * super is not called, so this activity stays open and AllProductsActivity opens on top of it.
	 */
	@Override
	public void onBackPressed() {
		startActivity(new Intent(MenuActivity.this, AllProductsActivity.class));
	}


	/**
	 * Each button is a square screenWidth/4 on a side (270 px on a 1080-wide screen). It shows its
	 * pressed drawable on ACTION_DOWN, and on ACTION_UP it restores the normal drawable and acts.
	 */
	public void buildMenuButtons() {

		
		// White shows through wherever the background image and the panel leave the root
		// uncovered.
		rootLayout.setBackgroundColor(Color.parseColor("#ffffff"));
		// video edit
		final ImageView editButton = FileUtils.createCenteredImageView(
				MenuActivity.this, 0,screenHeight/10, screenWidth /4 ,screenWidth /4);
		editButton.setBackgroundResource(R.drawable.icon_video_edit);
		rootLayout.addView(editButton);
		editButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				{
					editButton.setBackgroundResource(R.drawable.icon_video_edit);
                    launchImagePicker();
				}
				break;
				case MotionEvent.ACTION_DOWN:
					editButton.setBackgroundResource(R.drawable.icon_video_edit_press);
					break;

				}
				// Returning true claims the gesture from ACTION_DOWN onward, which is what lets
				// ACTION_UP reach this listener.
				return true;
			}
		});
		// Uses createImageView rather than the centered variant, with an x offset of
		// -screenWidth/5 (-216 on 1080) and a y offset of screenHeight/15 (128 on 1920).
		// photoButton mirrors it at +screenWidth/5.
		final ImageView myVideoButton = FileUtils.createImageView(
				MenuActivity.this,-screenWidth/5, screenHeight/15, screenWidth /4 ,screenWidth /4);
		myVideoButton.setBackgroundResource(R.drawable.icon_my_video);
		rootLayout.addView(myVideoButton);
		
		myVideoButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				{
					myVideoButton.setBackgroundResource(R.drawable.icon_my_video);
					Intent myEffectIntent = new Intent(MenuActivity.this, MyVideoActivity.class);
					startActivity(myEffectIntent);
				}
					break;
				case MotionEvent.ACTION_DOWN:

					myVideoButton.setBackgroundResource(R.drawable.icon_my_video_press);
					break;

				}
				return true;
			}
		});

		final ImageView photoButton = FileUtils.createImageView(
				MenuActivity.this, screenWidth/5, screenHeight/15, screenWidth /4 ,screenWidth /4);
		photoButton.setBackgroundResource(R.drawable.icon_photo_app);
		rootLayout.addView(photoButton);

		photoButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				{
					photoButton.setBackgroundResource(R.drawable.icon_photo_app);
					Intent myEffectIntent = new Intent(MenuActivity.this, AllBanerActivity.class);
					startActivity(myEffectIntent);
				}
					break;
				case MotionEvent.ACTION_DOWN:

					photoButton.setBackgroundResource(R.drawable.icon_photo_app_press);
					break;

				}
				return true;
			}
		});


	}

	/**
	 * onPreExecute shows an indeterminate dialog on the UI thread, and doInBackground copies the
	 * "ani_theme" and "theme_sticker" asset folders into the app's theme directories on a worker
	 * thread. onPostExecute then closes the dialog, even if the copy ended early with an
	 * exception.
	 */
	public class ThemeInstallTask extends
	AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(MenuActivity.this, "Sta", "",
					true);
			progressDialog.show();
			progressDialog.setTitle("Installing...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			AppPaths.createAppDirs(MenuActivity.this);
			try {
				// The marker file is checked again on the worker thread, so when it already exists
				// only the directory setup runs.
				if(!FileUtils.fileExists(AppPaths
						.getAniThemeFile(MenuActivity.this, "theme1/d1.pn"))){
					FileUtils.copyAssetFolder(MenuActivity.this, getAssets(), "ani_theme",
							AppPaths.getAniThemeDirFor(MenuActivity.this));
					FileUtils.copyAssetFolder(MenuActivity.this, getAssets(), "theme_sticker",
							AppPaths.getStickerThemeDir(MenuActivity.this));
				}
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (final IllegalArgumentException e) {
			} catch (final Exception e) {
			} finally {
				// Clearing the shared field means onDestroy skips a dialog that is already gone.
				progressDialog = null;
			}
		}
	}
}
