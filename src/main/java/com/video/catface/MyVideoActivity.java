/*
 * Lists the app's output videos, files whose names contain ".mp4" or ".gif", in a ListView under a
 * title bar showing the output folder. The back icon and the path text in the title bar both close
 * the screen. VideoScanTask reads the folder on a worker thread and hands each match to the UI
 * thread, which puts it at the front of videos and refreshes videoAdapter. Tapping a row opens the
 * file with an outside viewer. onDestroy walks the view tree to release drawables.
 */
package com.video.catface;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.video.catface.adapter.VideoListAdapter;
import com.video.catface.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class MyVideoActivity extends Activity{

	public static int screenWidth;
	public static int screenHeight;
	/**
	 * The list backing videoAdapter. It is cleared in onCreate and reloadVideos and filled in
	 * onProgressUpdate, all on the UI thread.
	 */
	public ArrayList<File> videos = new ArrayList<File>();
	public VideoListAdapter videoAdapter;
	FrameLayout gridContainer;
	FrameLayout titleLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.myvideo_layout);
		
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		videos.clear();
		gridContainer = findViewById(R.id.layout_grid);
		titleLayout = findViewById(R.id.layoutTitle);
		buildTitleBar();
		buildVideoList();
	}
	
	public void buildTitleBar(){
		// Four percent of the height, 76 px on a 1920-high screen after truncation, used for both
		// sides of the back icon.
		int btnWidth = (int)(screenHeight*0.04);
		ImageView back = FileUtils.createIconView(MyVideoActivity.this, (int)(screenWidth*0.03), (int)(screenHeight*0.015), btnWidth, btnWidth);
		back.setBackgroundResource(R.drawable.icon_back);
		titleLayout.addView(back);
		
		final TextView pathText = FileUtils.createTextView(MyVideoActivity.this,(int)(screenWidth*0.09), (int)(screenHeight*0.018), LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		pathText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
		pathText.setTextColor(Color.WHITE);
		pathText.setText(" Video at:"+AppPaths.getOutputDir());
		titleLayout.addView(pathText);
		
		back.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				{
					back.setBackgroundColor(Color.parseColor("#ffffff"));
					finish();
				}
					break;
				case MotionEvent.ACTION_DOWN:
					back.setBackgroundColor(Color.parseColor("#e6f131"));
					break;
				default:
					break;
				}
				return true;
			}
		});
		
		
		pathText.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				{
					pathText.setTextColor(Color.parseColor("#ffffff"));
					finish();
				}
					break;
				case MotionEvent.ACTION_DOWN:
					pathText.setTextColor(Color.parseColor("#e6f131"));
					break;
				default:
					break;
				}
				return true;
			}
		});
	}
	/**
	 * Emptying the list and notifying first removes the old rows before the new scan adds them
	 * back. videoAdapter must already exist, so this must run after buildVideoList.
	 */
	public void reloadVideos() {
		videos.clear();
		videoAdapter.notifyDataSetChanged();
		File folder = new File(AppPaths.getOutputDir());
		new VideoScanTask(folder).execute();
	}
	public void doThing(View v) {
		v.getId();
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseViews(gridContainer);
	}
	/**
	 * Detaches background callbacks and clears ImageView drawables, then recurses into children.
	 * AdapterView subclasses are skipped because their rows belong to the adapter and their
	 * removeAllViews throws.
	 */
	protected void releaseViews(View v) {
		if (v != null) {
			if (v.getBackground() != null)
			{
				v.getBackground().setCallback(null);
			}
			if (v instanceof ImageView) {
				ImageView iv = (ImageView) v;
				iv.setImageDrawable(null);
			}
			if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					releaseViews(((ViewGroup) v).getChildAt(i));
				}
				if (!(v instanceof AbsSpinner) &&
						!(v instanceof AbsListView)) {
					((ViewGroup) v).removeAllViews();
				}
			}
		}
	}
	
	public void buildVideoList(){
		
		 ListView listview = new ListView(this);

         FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                 
                 LayoutParams.WRAP_CONTENT,
                 LayoutParams.WRAP_CONTENT);

         
         lp.width = screenWidth * 1;
// The list takes the height left after subtracting an eighteenth and a fifteenth of the screen:
// 1920 - 106 - 128 = 1686 px on a 1920-high screen, with a top margin of 19 px.
lp.height = screenHeight - screenHeight / 18 - screenHeight / 15;
lp.gravity = Gravity.CENTER;
lp.topMargin =(int) (screenHeight * 0.01);

         listview.setLayoutParams(lp);

         gridContainer.addView(listview);
         File folder = new File(AppPaths.getOutputDir());
         videoAdapter = new VideoListAdapter(this, videos, true);
         listview.setAdapter(videoAdapter);
         listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        		@Override
        		public void onItemClick(AdapterView<?> parent, View v, int position,
        				long id) {
        			try {
        				Intent in = new Intent(Intent.ACTION_VIEW);
        				// A file URI of the video. If no app can view it, the exception is caught
        				// and a toast names the output folder instead.
        				in.setDataAndType(Uri.fromFile(videos.get(position)), "video/*");
        				startActivity(in);
        			} catch (Exception e) {
        				Toast.makeText(MyVideoActivity.this, "Find Video In "	+ AppPaths.getOutputDir(), Toast.LENGTH_SHORT).show();
        			}
        		}
        	});
         
		 // Started only after the adapter is set, since onProgressUpdate calls
		 // notifyDataSetChanged on it.
		 new VideoScanTask(folder).execute();
	}
	/**
	 * The folder comes from the constructor, and the execute arguments are ignored.
	 */
	public class VideoScanTask extends AsyncTask<File, File, Void> {

		File directory;
		
		public VideoScanTask(File directory) {
			this.directory = directory;
		}

		@Override
		protected void onProgressUpdate(File... values) {
			super.onProgressUpdate(values);
			// Each match goes to index 0, so the list ends up in reverse of listFiles order: a.mp4
			// then b.gif becomes b.gif, a.mp4.
			videos.add(0, values[0]);
			videoAdapter.notifyDataSetChanged();
		}

		@Override
		protected Void doInBackground(File... params) {
			// listFiles returns null for a missing folder or a read error, and then nothing is
			// published.
			File[] files = directory.listFiles();
			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					// Checks with contains, not endsWith, so a name such as clip.mp4.tmp is listed
					// too.
					if(files[i].getName().contains(".mp4") || files[i].getName().contains(".gif")) {
						publishProgress(files[i]);
					}
				}
			}
			return null;
		}
	}

}
