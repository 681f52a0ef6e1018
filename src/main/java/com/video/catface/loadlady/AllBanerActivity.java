/*
 * Shows a full-screen, single-column grid of banner images under a dark header with a title and a
 * back icon. onCreate sizes every view from the display's pixel size, then setupGrid finds and
 * configures the grid. Banners are cached in the static list BannerLoader.banners: when it is null
 * or empty, a fresh list is assigned and a BannerLoader task is started with the loading frame;
 * otherwise an adapter is built straight from the cache. Tapping a row opens the Play Store page
 * whose app id is the "link" value of the matching banner entry.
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

public class AllBanerActivity  extends Activity {

	/**
	 * Static, so each onCreate overwrites the grid reference and screen size shared by every
	 * instance of this class.
	 */
	public static GridView gridView;
	public static int screenWidth;
	public static int screenHeight;

	FrameLayout loadingFrame;
	ImageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.all_products);

		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		// The loading area spans the full width and 84% of the height, just below the 6% header:
		// on a 1920 px tall display it is 1612 px tall at a top margin of 115 px.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(screenWidth,
				(int)(screenHeight * 0.84));
		layoutParams.topMargin = (int)(screenHeight * 0.06);
		layoutParams.leftMargin = 0;


		FrameLayout frameALL = findViewById(R.id.frameRoot);
		// Pins the root frame to the display's pixel size, the same base from which every child's
		// percentage is computed.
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


		ImageView buttonBack = new ImageView(this);
		buttonBack.setBackgroundResource(R.drawable.icon_back);
		// The back icon is a square 6% of the screen width (64 px on a 1080 px wide display after
		// truncation), vertically centred at the header's left edge.
		FrameLayout.LayoutParams backButtonLayoutParams = new FrameLayout.LayoutParams(
				(int) (screenWidth * 0.06), (int) (screenWidth * 0.06));
		backButtonLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		buttonBack.setLayoutParams(backButtonLayoutParams);
		frameHeader.addView(buttonBack);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});


		loadingFrame = findViewById(R.id.frame_loading);
		loadingFrame.setLayoutParams(layoutParams);
		ImageView loadingIcon = findViewById(R.id.load_icon);
		loadingIcon.getLayoutParams().width = (int) (screenWidth * 0.3);
		loadingIcon.getLayoutParams().height = (int) (screenWidth * 0.3);
		// Pivot type 1 (the value of RESTART, equal to RELATIVE_TO_SELF) with 0.5f, 0.5f spins the
		// icon about its centre, one full turn every 2000 ms without end.
		Animation rotate = new RotateAnimation(0.0f, 360.0f,
				RotateAnimation.RESTART, 0.5f, RotateAnimation.RESTART, 0.5f);
		rotate.setDuration(2000);
		rotate.setRepeatCount(Animation.INFINITE);
		loadingIcon.setAnimation(rotate);


		// Must run before the branch below, which reads the static gridView that setupGrid
		// assigns.
		setupGrid();

		// Null and empty are treated alike: either starts a new load with a fresh empty list in
		// BannerLoader.banners.
		if (BannerLoader.banners == null || BannerLoader.banners.size() == 0) {
			BannerLoader.banners = new ArrayList<>();
			new BannerLoader(this, loadingFrame, true,adapter).execute(new String[0]);
			gridView.setVisibility(View.VISIBLE);
		}
		else {
			gridView.setVisibility(View.VISIBLE);
			loadingFrame.setVisibility(View.INVISIBLE);
			loadingFrame.clearAnimation();

			// Cache hit: the loading frame is hidden and its animation cleared before the adapter
			// is built from the cached banners.
			adapter = BannerLoader.createAdapter(this);
			gridView.setAdapter(adapter);
		}
	}


	/**
	 * Lays the grid out as one full-width column from the bottom of the header to the bottom of
	 * the display (6% + 94%).
	 */
	public void setupGrid(){
		gridView = findViewById(R.id.grid);

		gridView.setBackgroundColor(Color.parseColor("#000000"));
		// Padding is 1/120 of the height and row spacing 1/100, in integer division: 16 px and 19
		// px on a 1920 px display.
		gridView.setPadding(0,screenHeight/120,0,screenHeight/120);
		FrameLayout.LayoutParams gridLayoutParams = new FrameLayout.LayoutParams(
				screenWidth * 1, (int) (screenHeight * 0.94));
		gridLayoutParams.topMargin = (int)(screenHeight * 0.06);
		gridView.setLayoutParams(gridLayoutParams);
		gridView.setNumColumns(1);
		gridView.setVerticalSpacing(screenHeight / 100);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position indexes BannerLoader.banners in the same order as the adapter's arrays
				// built in BannerLoader.createAdapter.
				if (BannerLoader.banners != null && BannerLoader.banners.size() != 0) {
					String link = null;
					try {
						// A missing entry at this position, or no app able to open the URL, throws
						// inside the try and shows a toast instead.
						link = "https://play.google.com/store/apps/details?id=" + BannerLoader.banners.get(position).get("link");
						Intent goToMarket = new Intent(Intent.ACTION_VIEW)
								.setData(Uri.parse(link));
						startActivity(goToMarket);
					} catch (Exception e) {
						Toast.makeText(AllBanerActivity.this, "Can't open Google Play",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

}
