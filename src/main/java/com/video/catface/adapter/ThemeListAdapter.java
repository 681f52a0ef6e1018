/*
 * Lists downloadable themes, one full-width row per ThemeItem with an icon, a name and a
 * "Download" label, all built in code on top of item_list_frame. Tapping a row opens a progress
 * dialog and starts a DownloadTask for that theme's folder. Dismissing the dialog decides the
 * outcome: the task is either cancelled and the theme's temporary folder deleted, or the shared
 * themeAdapter in ThemeDownloadActivity is refreshed. Sizes come from MenuActivity's static screen
 * dimensions, which must be set before any row is drawn.
 */
package com.video.catface.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.video.catface.AppPaths;
import com.video.catface.DownloadDialogs;
import com.video.catface.DownloadTask;
import com.video.catface.MenuActivity;
import com.video.catface.R;
import com.video.catface.ThemeDownloadActivity;
import com.video.catface.loadlady.ImageLoader;
import com.video.catface.e.ThemeItem;
import com.video.catface.util.FileUtils;
import com.video.catface.d.CircularProgressView;

import java.io.File;
import java.util.ArrayList;

public class ThemeListAdapter extends BaseAdapter {

	private Context context;

	/**
	 * The inflater of this adapter's own context, released with the adapter.
	 */
	private LayoutInflater layoutInflater = null;

	ArrayList<ThemeItem> themes;
	public ImageLoader loader;
	public ThemeListAdapter(Context context, ArrayList<ThemeItem> themes) {
		super();
		this.context = context;
		this.themes = themes;

		layoutInflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The image loader is built on the application context, not on the context passed in.
		loader = new ImageLoader(this.context.getApplicationContext());
	}

	@Override
	public int getCount() {
		return themes.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position rather than the ThemeItem, so callers index themes
		// themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is ignored, so the icon and text
		// views added below never pile up on a reused row.
		convertView = layoutInflater.inflate(R.layout.item_list_frame, null);
		FrameLayout item_root = convertView.findViewById(R.id.layout_item_root);
		
		item_root.getLayoutParams().width = MenuActivity.screenWidth;
		// Rows are a tenth of the screen height: with screenHeight 1920 the row is 192 pixels tall
		// and the black icon square is 192 by 192.
		item_root.getLayoutParams().height = (int)(MenuActivity.screenHeight*0.1);
		
		FrameLayout iconLayout = FileUtils.createFrameLayout(context, 0, 0,(int) (MenuActivity.screenHeight*0.1), (int)(MenuActivity.screenHeight*0.1));
		iconLayout.setBackgroundColor(Color.BLACK);
		item_root.addView(iconLayout);
		ImageView imgView_icon = FileUtils.createThumbnailView(context, 0, 0, (int) (MenuActivity.screenHeight*0.1),(int)  (MenuActivity.screenHeight*0.1));
		iconLayout.addView(imgView_icon);
		
		TextView txt_name = FileUtils.createTitleTextView(context, (int)(MenuActivity.screenHeight*0.12), 0, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		txt_name.setTextAppearance(context,android.R.style.TextAppearance_Medium);
		txt_name.setTextColor(Color.BLACK);
		item_root.addView(txt_name);
		TextView txt_desc = FileUtils.createStatusTextView(context, (int)(MenuActivity.screenHeight*0.03), 0, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		txt_desc.setTextAppearance(context, android.R.style.TextAppearance_Small);
		txt_desc.setTextColor(Color.parseColor("#1fb5ac"));
		item_root.addView(txt_desc);
		txt_name.setText(themes.get(position).name);
		Glide.with(context).load(themes.get(position).getIconPath()).into(imgView_icon);
			txt_desc.setText("Download");
			item_root.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CircularProgressView progress = new CircularProgressView(context);
					// The dialog is 90% of the screen width wide and two thirds of that tall, so
					// for screenWidth 1080 it is 972 by 648.
					Dialog downloadDialog = DownloadDialogs.createDownloadDialog(context, progress, (int)(MenuActivity.screenWidth*0.9), (int)(MenuActivity.screenWidth*0.9*3/4.5));
					downloadDialog.show();
					// Progress is reset before the task starts, so the ring opens empty.
					progress.setProgress(0f);	
					// The same folder name selects both the download uri and, on cancel, the
					// temporary directory that gets deleted.
					String uri = AppPaths.getCatVideoThemeFile(themes.get(position).folder);
					final DownloadTask downloadTask =new DownloadTask(context, themes, position, downloadDialog, progress, uri, themes.get(position).folder);
					downloadTask.execute();
					downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							// closing the dialog before the download finished cancels it and removes the partial file
							if(!downloadTask.isDownloaded()){
								downloadTask.cancelDownload();
								Toast.makeText(context, "Download is canceled", Toast.LENGTH_SHORT).show();
								FileUtils.deleteFile(new File(AppPaths.getTempDataDir()+"/"+themes.get(position).folder));
								
							}else{
								// On completion the refresh goes through the adapter held
								// statically by ThemeDownloadActivity rather than through this
								// instance.
								ThemeDownloadActivity.themeAdapter.notifyDataSetChanged();
							}
							
						}
					});
				}
			});
		return convertView;
	}
}
