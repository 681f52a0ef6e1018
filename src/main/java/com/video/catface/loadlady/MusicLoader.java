package com.video.catface.loadlady;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.video.catface.AppPaths;
import com.video.catface.MainDesignActivity;
import com.video.catface.MenuActivity;
import com.video.catface.util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fetches the server's track list and adds a tile per track to the editor's music row. A track
 * not yet in the music folder carries a download mark; tapping it downloads the track with a
 * progress dialog and then plays it. A downloaded track plays at once.
 */
public class MusicLoader extends AsyncTask<String, String, String> {

	JsonParser jsonParser = new JsonParser();
	ArrayList<String> names = new ArrayList<String>();
	MainDesignActivity activity;
	LinearLayout destRow;
	boolean showResults;

	public MusicLoader(MainDesignActivity activity, LinearLayout destRow, boolean showResults) {
		this.activity = activity;
		this.destRow = destRow;
		this.showResults = showResults;
	}

	@Override
	protected String doInBackground(String... args) {
		// With no response no tile is added.
		for (HashMap<String, String> track : jsonParser.requestList(AppPaths.getMusicListUrl(), "musics", "name")) {
			names.add(track.get("name"));
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		if (showResults) {
			for (int i = 0; i < names.size(); i++) {
				addTrackItem(names.get(i));
			}
		}
	}

	/**
	 * A tile built like MainDesignActivity.addMusicItem, plus the download mark.
	 */
	void addTrackItem(final String name) {
		final String musicFile = AppPaths.getMusicFile(name);

		final FrameLayout frameTheme = FileUtils.createItemFrame(
				activity, 0, 0,
				(int) (MenuActivity.screenHeight * 0.15), (int) (MenuActivity.screenHeight * 0.19)
		);

		ImageView btnTheme = FileUtils.createItemIcon(activity, 0, 0,
				(int) (MenuActivity.screenHeight * 0.13),
				(int) (MenuActivity.screenHeight * 0.13));

		// Titles are cut to 8 characters as loadMusicFiles cuts file names.
		String title = name;
		if (title.length() >= 9) {
			title = title.substring(0, 8);
		}
		TextView textEffect = FileUtils.createItemLabel(activity, 0,
				(int) (MenuActivity.screenHeight * 0.14),
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		textEffect.setTextAppearance(activity, android.R.style.TextAppearance_Small);
		textEffect.setTextColor(Color.WHITE);
		textEffect.setText(title);
		frameTheme.addView(textEffect);

		Glide.with(activity.getApplicationContext())
				.load(Uri.parse("file:///android_asset/icon_music_theme.png"))
				.into(btnTheme);
		frameTheme.addView(btnTheme);

		// A small mark in the tile's top right corner while the track is not downloaded;
		// ImageDownloadTask hides it when its download ends.
		final ImageView downloadMark = new ImageView(activity);
		FrameLayout.LayoutParams markParams = new FrameLayout.LayoutParams(
				(int) (MenuActivity.screenHeight * 0.04), (int) (MenuActivity.screenHeight * 0.04));
		markParams.gravity = Gravity.TOP | Gravity.RIGHT;
		downloadMark.setLayoutParams(markParams);
		Glide.with(activity.getApplicationContext())
				.load(Uri.parse("file:///android_asset/icon_download.png"))
				.into(downloadMark);
		if (FileUtils.fileExists(musicFile)) {
			downloadMark.setVisibility(View.INVISIBLE);
		}
		frameTheme.addView(downloadMark);

		destRow.addView(frameTheme);
		activity.registerMusicFrame(frameTheme);

		btnTheme.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (FileUtils.fileExists(musicFile)) {
					activity.playMusic(frameTheme, musicFile);
					return;
				}
				ProgressDialog dialog = new ProgressDialog(activity);
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setMessage("Downloading " + name);
				dialog.setMax(100);
				new ImageDownloadTask(activity, downloadMark, dialog,
						AppPaths.getMusicDownloadUrl(name), name) {
					@Override
					protected void onPostExecute(Object result) {
						super.onPostExecute(result);
						if (success && FileUtils.fileExists(musicFile)) {
							activity.playMusic(frameTheme, musicFile);
						}
					}
				}.execute();
			}
		});
	}
}
