package com.video.catface.loadlady;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;

import com.video.catface.AppConfig;
import com.video.catface.AppPaths;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fetches the banner list into the static banners cache, then fills AllBanerActivity's grid and
 * hides the loading frame. On a server error the loading frame is hidden and the grid stays empty.
 */
public class BannerLoader extends AsyncTask<String, String, String> {

	/** Entries with the keys name, baner (the image file name) and link (a store package). */
	public static ArrayList<HashMap<String, String>> banners;

	JsonParser jsonParser = new JsonParser();
	ArrayList<HashMap<String, String>> loaded;
	Activity activity;
	FrameLayout loadingFrame;
	boolean showResults;
	ImageAdapter adapter;

	public BannerLoader(Activity activity, FrameLayout loadingFrame, boolean showResults, ImageAdapter adapter) {
		this.activity = activity;
		this.loadingFrame = loadingFrame;
		this.showResults = showResults;
		this.adapter = adapter;
	}

	@Override
	protected String doInBackground(String... args) {
		loaded = jsonParser.requestList(AppPaths.getAllBannersUrl(), "baners", "name", "baner", "link");
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		// The list is published here, on the UI thread, so the grid's click handler never sees it
		// half filled.
		if (banners == null) {
			banners = new ArrayList<HashMap<String, String>>();
		}
		banners.addAll(loaded);

		AllBanerActivity.gridView.setVisibility(View.VISIBLE);
		loadingFrame.setVisibility(View.INVISIBLE);
		loadingFrame.clearAnimation();

		if (showResults && banners.size() != 0) {
			adapter = createAdapter(activity);
			AllBanerActivity.gridView.setAdapter(adapter);
		}
	}

	/** The list's adapter over the cached banners: each row shows the banner's image and name. */
	static ImageAdapter createAdapter(Activity activity) {
		String[] imageUrls = new String[banners.size()];
		String[] names = new String[banners.size()];
		for (int i = 0; i < banners.size(); i++) {
			// The image URL is the server base plus the file name stored under "baner".
			imageUrls[i] = AppConfig.serverUrl + "/public_html/android_ads/image/baner/"
					+ banners.get(i).get("baner");
			names[i] = banners.get(i).get("name");
		}
		// Row height is width / 1.226. A width of 1080 gives 880.
		return new ImageAdapter(activity, imageUrls, names, AllBanerActivity.screenWidth,
				(int) (AllBanerActivity.screenWidth / 1.226));
	}
}
