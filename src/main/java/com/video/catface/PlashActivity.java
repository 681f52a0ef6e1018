/*
 * Shows the app icon on a full-screen copy of the menu layout for one second, then opens
 * MenuActivity and finishes, so pressing back in the menu does not come back here.
 */
package com.video.catface;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.video.catface.util.FileUtils;

public class PlashActivity extends Activity {
	
	public static int screenWidth;
	public static int screenHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.menu_layout);
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		FrameLayout layoutRoot = findViewById(R.id.layoutRoot);

		// A centered square 0.4 of the screen width on each side, 432 px on a 1080-wide screen.
		final ImageView logo = FileUtils.createCenteredImageView(
				PlashActivity.this, 0,-(int)(screenHeight*0.0), (int)(screenWidth*0.4)
				,(int)( screenWidth *0.4));
		logo.setBackgroundResource(R.drawable.icon_app);
		layoutRoot.addView(logo);

		
		
		// This Handler is created on the main thread, so the Runnable also runs there after the
		// 1000 ms delay.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Intent in = new Intent(PlashActivity.this,MenuActivity.class);
				startActivity(in);
				finish();
			}
		}, 1000);
	}

}
