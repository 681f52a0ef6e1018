package com.video.catface.loadlady;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.video.catface.AppConfig;
import com.video.catface.AppPaths;
import com.video.catface.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fetches the ad list into the static ads cache, then fills AllProductsActivity's grid and hides
 * the loading frame. On a server error the loading frame is hidden and the grid stays hidden.
 */
public class AdsLoader extends AsyncTask<String, String, String> {

	/** Entries with the keys name, image (the icon file name) and link (a store package). */
	public static ArrayList<HashMap<String, String>> ads;

	JsonParser jsonParser = new JsonParser();
	ArrayList<HashMap<String, String>> loaded;
	Activity activity;
	GridView gridView;
	FrameLayout loadingFrame;
	boolean showResults;
	GridAdapter adapter;

	public AdsLoader(Activity activity, GridView gridView, FrameLayout loadingFrame, boolean showResults, GridAdapter adapter) {
		this.activity = activity;
		this.gridView = gridView;
		this.loadingFrame = loadingFrame;
		this.showResults = showResults;
		this.adapter = adapter;
	}

	@Override
	protected String doInBackground(String... args) {
		loaded = jsonParser.requestList(AppPaths.getAllAdsUrl(), "ads", "name", "image", "link");
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		if (ads == null) {
			ads = new ArrayList<HashMap<String, String>>();
		}
		ads.addAll(loaded);

		loadingFrame.setVisibility(View.INVISIBLE);
		loadingFrame.findViewById(R.id.load_icon).clearAnimation();

		if (showResults && ads.size() != 0) {
			gridView.setVisibility(View.VISIBLE);
			adapter = createAdapter(activity);
			gridView.setAdapter(adapter);
		}
	}

	/** The grid's adapter over the cached ads: each cell shows the ad's icon and name. */
	static GridAdapter createAdapter(Activity activity) {
		String[] imageUrls = new String[ads.size()];
		String[] names = new String[ads.size()];
		for (int i = 0; i < ads.size(); i++) {
			imageUrls[i] = AppConfig.serverUrl + "/public_html/android_ads/image/icon/"
					+ ads.get(i).get("image");
			names[i] = ads.get(i).get("name");
		}
		// Cells are 32% of the width, with height 1.31 times that. A width of 1080 gives 345 x
		// 452 px.
		return new GridAdapter(activity, imageUrls, names,
				(int) (AllProductsActivity.screenWidth * 0.32), (int) (AllProductsActivity.screenWidth * 0.32 * 1.31));
	}
}
