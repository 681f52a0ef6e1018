/*
 * Shows a grid of app ads framed by a dark title header and a red bottom bar with Exit, RATE and
 * Back labels, all sized as fractions of the display's pixel size. The grid starts hidden behind a
 * spinning loading frame. If the static AdsLoader.ads cache is null or empty, a fresh list is
 * assigned and an AdsLoader task is started with the grid and loading frame; otherwise a
 * GridAdapter is built from the cache and the grid shown at once. Tapping an item opens the Play
 * Store page for the app id under "link" in the matching ad entry.
 */
package com.video.catface.loadlady;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.video.catface.R;

import java.util.ArrayList;

public class AllProductsActivity extends Activity {

	public static int screenWidth;
	public static int screenHeight;
	GridView gridView;
	FrameLayout loadingFrame;
	GridAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.all_products);

		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		gridView = findViewById(R.id.grid);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position indexes AdsLoader.ads in the same order as the arrays that
				// AdsLoader.createAdapter passes to the adapter.
				if (AdsLoader.ads != null && AdsLoader.ads.size() != 0) {
					String link = null;
					try {
						// An index beyond the list, or no app able to handle the view intent, is
						// caught here and reported with a toast.
						link = "https://play.google.com/store/apps/details?id=" + AdsLoader.ads.get(position).get("link");
						Intent goToMarket = new Intent(Intent.ACTION_VIEW)
								.setData(Uri.parse(link));
						startActivity(goToMarket);
					} catch (Exception e) {
						Toast.makeText(AllProductsActivity.this, "Can't open Google Play",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// Full width, 84% tall, starting at 6%; with the 6% header and the 10% bottom bar the
		// three fill the height, e.g. 120 + 1680 + 200 px on a 2000 px display.
		FrameLayout.LayoutParams gridLayoutParams = new FrameLayout.LayoutParams(
				screenWidth, (int) (screenHeight * 0.84));
		gridLayoutParams.topMargin = (int)(screenHeight * 0.06);
		gridLayoutParams.leftMargin = 0;
		gridView.setLayoutParams(gridLayoutParams);
		// Row and column gaps both use 1% of the height, so they match on any screen.
		gridView.setVerticalSpacing((int) (screenHeight * 0.01));
		gridView.setHorizontalSpacing((int) (screenHeight * 0.01));

		FrameLayout frameALL = findViewById(R.id.frameRoot);
		// Pins the root frame to the display's pixel size, the base every percentage here is taken
		// from.
		frameALL.getLayoutParams().height = screenHeight;
		frameALL.getLayoutParams().width = screenWidth;


		FrameLayout frameHeader = new FrameLayout(this);
		FrameLayout.LayoutParams headerLayoutParams = new FrameLayout.LayoutParams(screenWidth,
				(int)(screenHeight * 0.06));
		headerLayoutParams.topMargin = (int)(screenHeight * 0.00);
		headerLayoutParams.leftMargin = 0;
		frameHeader.setLayoutParams(headerLayoutParams);
		frameHeader.setBackgroundColor(Color.parseColor("#282828"));
		frameALL.addView(frameHeader);

		FrameLayout.LayoutParams titleLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		titleLayoutParams.gravity = Gravity.CENTER;
		TextView headerTitle = new TextView(this);
		headerTitle.setText("PIXEL CRAFT LAB");
		headerTitle.setTextAppearance(this, android.R.style.TextAppearance_Large);
		headerTitle.setLayoutParams(titleLayoutParams);
		headerTitle.setTextColor(Color.WHITE);
		frameHeader.addView(headerTitle);


		// Hidden here; within this method only the cache branch at the end makes it visible again.
		gridView.setVisibility(View.INVISIBLE);
		loadingFrame = findViewById(R.id.frame_loading);
		// The loading frame shares the grid's LayoutParams object, so it covers exactly the grid's
		// area, and a later change to that object moves both.
		loadingFrame.setLayoutParams(gridLayoutParams);
		ImageView loadingIcon = findViewById(R.id.load_icon);
		loadingIcon.getLayoutParams().width = (int) (screenWidth * 0.3);
		loadingIcon.getLayoutParams().height = (int) (screenWidth * 0.3);
		// Two turns every 4000 ms is the same 180 degrees per second as one turn in 2000 ms; pivot
		// type 1 (RESTART's value, equal to RELATIVE_TO_SELF) puts the pivot at the icon's centre.
		Animation rotate = new RotateAnimation(0.0f, 720.0f,
				RotateAnimation.RESTART, 0.5f, RotateAnimation.RESTART, 0.5f);
		rotate.setDuration(4000);
		rotate.setRepeatCount(Animation.INFINITE);
		loadingIcon.setAnimation(rotate);


		FrameLayout frame = new FrameLayout(this);
		// A bar 10% of the height with BOTTOM gravity, holding Exit at the left with a margin of
		// 10% of the width, RATE centred, and Back at the right with the same margin.
		FrameLayout.LayoutParams bottomBarLayoutParams = new FrameLayout.LayoutParams(
				screenWidth, (int) (screenHeight * 0.10));
		bottomBarLayoutParams.topMargin = (int)(screenHeight * 0.88);
		bottomBarLayoutParams.leftMargin = 0;
		bottomBarLayoutParams.gravity = Gravity.BOTTOM;
		frame.setLayoutParams(bottomBarLayoutParams);
		frame.setBackgroundColor(Color.parseColor("#ef5959"));
		frameALL.addView(frame);



		TextView exitLabel = new TextView(this);
		FrameLayout.LayoutParams exitLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		exitLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		exitLayoutParams.leftMargin = (int)(screenWidth  * 0.10);
		exitLabel.setText("Exit");
		exitLabel.setLayoutParams(exitLayoutParams);
		exitLabel.setTextAppearance(this, android.R.style.TextAppearance_Large);
		exitLabel.setTextColor(Color.WHITE);
		frame.addView(exitLabel);

		TextView rateLabel = new TextView(this);
		FrameLayout.LayoutParams rateLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		rateLayoutParams.gravity = Gravity.CENTER;
		rateLabel.setText("RATE");
		rateLabel.setLayoutParams(rateLayoutParams);
		rateLabel.setTextAppearance(this, android.R.style.TextAppearance_Large);
		rateLabel.setTextColor(Color.WHITE);
		frame.addView(rateLabel);


		TextView backLabel = new TextView(this);
		FrameLayout.LayoutParams backLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		backLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		backLayoutParams.rightMargin = (int)(screenWidth * 0.10);
		backLabel.setText("Back");
		backLabel.setLayoutParams(backLayoutParams);
		backLabel.setTextAppearance(this, android.R.style.TextAppearance_Large);
		backLabel.setTextColor(Color.WHITE);
		frame.addView(backLabel);



		backLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back finishes only this activity.
				finish();
			}
		});

		exitLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finishAffinity also finishes the activities below this one in the task that
				// share its affinity.
				finishAffinity();
			}
		});

		rateLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String link = null;
				// Opens the Play Store page for this app's own package id.
				link = "https://play.google.com/store/apps/details?id=" + getPackageName();
				Intent goToMarket = new Intent(Intent.ACTION_VIEW)
						.setData(Uri.parse(link));
				startActivity(goToMarket);
			}
		});


		if (AdsLoader.ads == null || AdsLoader.ads.size() == 0) {
			AdsLoader.ads = new ArrayList<>();
			// The task receives the grid and loading frame it is meant to reveal, plus the adapter
			// field as it stands.
			new AdsLoader(this, gridView, loadingFrame, true,adapter).execute(new String[0]);
		}
		else {
			// Cache hit: reveal the grid, hide the loading frame and stop the spinner before
			// binding a GridAdapter built from the cached ads.
			gridView.setVisibility(View.VISIBLE);
			loadingFrame.setVisibility(View.INVISIBLE);
			loadingIcon.clearAnimation();

			adapter = AdsLoader.createAdapter(this);
			gridView.setAdapter(adapter);

		}

	}

}
