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

import com.video.catface.AppConfig;
import com.video.catface.R;

import java.util.ArrayList;

/**
 * Grid of ads from the static AdsLoader.ads cache, with a header and a bottom bar offering Exit,
 * RATE and Back.
 */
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

		gridView = (GridView) findViewById(R.id.grid);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position indexes AdsLoader.ads in the same order as the s2/s3 arrays passed to
				// the adapter.
				if (AdsLoader.ads != null && AdsLoader.ads.size() != 0) {
					String link = null;
					try {
						link = "https://play.google.com/store/apps/details?id=" + AdsLoader.ads.get(position).get("link");
						Intent goToMarket = null;
						goToMarket = new Intent(Intent.ACTION_VIEW)
								.setData(Uri.parse(link));
						startActivity(goToMarket);
					} catch (Exception e) {
						Toast.makeText(AllProductsActivity.this, "Can't open Google Play",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// The grid is 84% of the screen height, starting below the 6% header. With 1920 that is
		// 1612 px from y=115.
		FrameLayout.LayoutParams menuControlLayoutParams = new FrameLayout.LayoutParams(
				screenWidth, (int) (screenHeight * 0.84));
		menuControlLayoutParams.topMargin = (int)(screenHeight * 0.06);
		menuControlLayoutParams.leftMargin = 0;
		gridView.setLayoutParams(menuControlLayoutParams);
		gridView.setVerticalSpacing((int) (screenHeight * 0.01));
		gridView.setHorizontalSpacing((int) (screenHeight * 0.01));

		FrameLayout frameALL = (FrameLayout) findViewById(R.id.frameRoot);
		frameALL.getLayoutParams().height = screenHeight;
		frameALL.getLayoutParams().width = screenWidth;


		FrameLayout frameHeader = new FrameLayout(this);
		FrameLayout.LayoutParams menuControlLayoutParams2 = new FrameLayout.LayoutParams(screenWidth,
				(int)(screenHeight * 0.06));
		menuControlLayoutParams2.topMargin = (int)(screenHeight * 0.00);
		menuControlLayoutParams2.leftMargin = 0;
		frameHeader.setLayoutParams(menuControlLayoutParams2);
		frameHeader.setBackgroundColor(Color.parseColor("#282828"));
		frameALL.addView(frameHeader);

		FrameLayout.LayoutParams backLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		backLP.gravity = Gravity.CENTER;
		TextView headerTitle = new TextView(this);
		headerTitle.setText("PIXEL CRAFT LAB");
		headerTitle.setTextAppearance(this, android.R.style.TextAppearance_Large);
		headerTitle.setLayoutParams(backLP);
		headerTitle.setTextColor(Color.WHITE);
		frameHeader.addView(headerTitle);


		// The grid stays hidden while loading. The loader receives gridView along with the loading
		// frame.
		gridView.setVisibility(View.INVISIBLE);
		loadingFrame = (FrameLayout) findViewById(R.id.frame_loading);
		// Sharing the grid's layout params makes the spinner occupy exactly the grid's area.
		loadingFrame.setLayoutParams(menuControlLayoutParams);
		ImageView loadingIcon = (ImageView) findViewById(R.id.load_icon);
		loadingIcon.getLayoutParams().width = (int) (screenWidth * 0.3);
		loadingIcon.getLayoutParams().height = (int) (screenWidth * 0.3);
		// Two turns per 4000 ms matches the 360° per 2000 ms spinner in AllBanerActivity.
		Animation rotate2 = new RotateAnimation(0.0f, 720.0f,
				RotateAnimation.RESTART, 0.5f, RotateAnimation.RESTART, 0.5f);
		rotate2.setDuration(4000);
		rotate2.setRepeatCount(Animation.INFINITE);
		loadingIcon.setAnimation(rotate2);


		FrameLayout frame = new FrameLayout(this);
		FrameLayout.LayoutParams menuControlLayoutParams4 = new FrameLayout.LayoutParams(
				screenWidth, (int) (screenHeight * 0.10));
		// The bar sits at 88% of the height and is 10% tall. With 1920 it runs from y=1689 to
		// 1881.
		menuControlLayoutParams4.topMargin = (int)(screenHeight * 0.88);
		menuControlLayoutParams4.leftMargin = 0;
		menuControlLayoutParams4.gravity = Gravity.BOTTOM;
		frame.setLayoutParams(menuControlLayoutParams4);
		frame.setBackgroundColor(Color.parseColor("#ef5959"));
		frameALL.addView(frame);



		TextView exitLabel = new TextView(this);
		FrameLayout.LayoutParams backLP4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		backLP4.gravity = Gravity.CENTER_VERTICAL;
		backLP4.leftMargin = (int)(screenWidth  * 0.10);
		exitLabel.setText("Exit");
		exitLabel.setLayoutParams(backLP4);
		exitLabel.setTextAppearance(this, android.R.style.TextAppearance_Large);
		exitLabel.setTextColor(Color.WHITE);
		frame.addView(exitLabel);

		TextView rateLabel = new TextView(this);
		FrameLayout.LayoutParams backLP5 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		backLP5.gravity = Gravity.CENTER;
		rateLabel.setText("RATE");
		rateLabel.setLayoutParams(backLP5);
		rateLabel.setTextAppearance(this, android.R.style.TextAppearance_Large);
		rateLabel.setTextColor(Color.WHITE);
		frame.addView(rateLabel);


		TextView backLabel = new TextView(this);
		FrameLayout.LayoutParams backLP6 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		backLP6.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		backLP6.rightMargin = (int)(screenWidth * 0.10);
		backLabel.setText("Back");
		backLabel.setLayoutParams(backLP6);
		backLabel.setTextAppearance(this, android.R.style.TextAppearance_Large);
		backLabel.setTextColor(Color.WHITE);
		frame.addView(backLabel);



		backLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		exitLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes this activity and the activities below it in the task that share its
				// affinity.
				finishAffinity();
			}
		});

		rateLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String link = null;
				// Opens the store page for this app's own package, not for an ad.
				link = "https://play.google.com/store/apps/details?id=" + getPackageName();
				Intent goToMarket = null;
				goToMarket = new Intent(Intent.ACTION_VIEW)
						.setData(Uri.parse(link));
				startActivity(goToMarket);
			}
		});


		// Ads are cached statically. They are fetched only when the cache is empty and otherwise
		// shown at once, with the spinner stopped.
		if (AdsLoader.ads == null || AdsLoader.ads.size() == 0) {
			AdsLoader.ads = new ArrayList<>();
			AdsLoader list = new AdsLoader(this, gridView, loadingFrame, true,adapter);
			list.execute(new String[0]);
		}
		else {
			gridView.setVisibility(View.VISIBLE);
			loadingFrame.setVisibility(View.INVISIBLE);
			loadingIcon.clearAnimation();

			String[] s2 = new String[AdsLoader.ads.size()];
			String[] s3 = new String[AdsLoader.ads.size()];
			for (int n2 = 0; n2 < AdsLoader.ads.size(); n2++) {
				s2[n2] = AppConfig.serverUrl + "/public_html/android_ads/image/icon/"
						+ AdsLoader.ads.get(n2).get("image");
				s3[n2] = AdsLoader.ads.get(n2).get("name");
			}
			// Cells are 32% of the width, with height 1.31 times that. A width of 1080 gives 345 x
			// 452 px.
			adapter = new GridAdapter(this, s2,s3,
					(int) (screenWidth * 0.32), (int)(screenWidth * 0.32 * 1.31));
			gridView.setAdapter(adapter);

		}

	}

}
