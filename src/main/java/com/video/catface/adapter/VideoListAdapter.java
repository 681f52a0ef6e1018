/*
 * Shows saved videos as list rows, each with a Glide thumbnail of the file, its name, and share
 * and delete icons. Each of the two icon touch listeners is a single instance shared by every row.
 * On release, a listener climbs from the icon to its row and then to the ListView to learn which
 * position was touched. Share sends the file through the system chooser; delete opens a
 * confirmation dialog built in code that removes the file and calls MyVideoActivity.reloadVideos.
 * Widths and heights are fractions of MyVideoActivity.screenWidth.
 */
package com.video.catface.adapter;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.video.catface.MyVideoActivity;
import com.video.catface.R;
import com.video.catface.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class VideoListAdapter extends BaseAdapter {
	private MyVideoActivity activity;
	/**
	 * The adapter only reads this list; deleting a file here does not remove its entry.
	 */
	private final ArrayList<File> videoFiles;
	private LayoutInflater inflater;
	AssetManager assets;
	boolean editMode;
	/**
	 * Overwritten on every getView call, so it refers only to the most recently built row; each
	 * row also keeps its own holder as its tag.
	 */
	VideoViewHolder holder = null;

	public VideoListAdapter(MyVideoActivity activity,
			ArrayList<File> videoFiles, boolean editMode) {

		this.activity = activity;
		this.editMode = editMode;
		this.videoFiles = videoFiles;
		assets = this.activity.getAssets();
		inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return videoFiles.size();
	}

	@Override
	public Object getItem(int location) {
		return videoFiles.get(location);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		holder = null;
		// Inflating against parent without attaching lets the row get layout parameters suited to
		// the list, and since convertView is ignored every call builds a new row.
		View view = LayoutInflater.from(activity).inflate(R.layout.my_item_list, parent, false);

		holder = new VideoViewHolder();
		holder.thumbnail = view.findViewById(R.id.grid_image);
		holder.nameText = view.findViewById(R.id.grid_text);
		holder.deleteIcon = view.findViewById(R.id.icon_delete);
		holder.shareIcon = view.findViewById(R.id.icon_share);

		// With screenWidth 1080 the name is 442 pixels wide and each icon is 54 by 54.
		holder.nameText.getLayoutParams().width = (int) (MyVideoActivity.screenWidth * 0.41);

		holder.thumbnail.getLayoutParams().width = (int) (MyVideoActivity.screenWidth * 0.15);
		holder.thumbnail.getLayoutParams().height = (int) (MyVideoActivity.screenWidth * 0.15);
		
		holder.deleteIcon.getLayoutParams().width = (int) (MyVideoActivity.screenWidth * 0.05);
		holder.deleteIcon.getLayoutParams().height = (int) (MyVideoActivity.screenWidth * 0.05);
		
		holder.deleteIcon.getLayoutParams().width = (int) (MyVideoActivity.screenWidth * 0.05);
		holder.deleteIcon.getLayoutParams().height = (int) (MyVideoActivity.screenWidth * 0.05);
		

		holder.nameText.setText(videoFiles.get(position).getName());
		holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		view.setTag(holder);

		// Glide decodes the thumbnail from the local video file itself.
		Glide.with(activity).load(Uri.fromFile(new File(videoFiles.get(position).getPath())))
				.into(holder.thumbnail);
		
		holder.shareIcon.setOnTouchListener(shareTouchListener);
		
		holder.deleteIcon.setOnTouchListener(deleteTouchListener);

		return view;
	}
	
	
	/**
	 * Highlights the delete icon while it is pressed and, on release, asks for confirmation for
	 * the row it belongs to.
	 */
	private OnTouchListener deleteTouchListener = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:{
				view.setBackgroundColor(Color.parseColor("#e6f131"));
				break;
			}
			case MotionEvent.ACTION_UP:{
				view.setBackgroundColor(Color.TRANSPARENT);	
				view.setBackgroundResource(R.drawable.icon_delete);
				
				// the icon's parent is the list row; look up its position in the ListView
				View parentView = (View)view.getParent();
				// This cast holds only while the icon sits directly in the row root and the row
				// sits directly in the ListView; any extra wrapper view breaks it.
				int i=( (ListView) parentView.getParent()).getPositionForView((parentView));
				showDeleteConfirm(i);
				break;
			}
			}
			// Returning true for ACTION_DOWN is what lets this view receive the later ACTION_UP;
			// it also consumes the touch, so no click listener on the icon would fire.
			return true;
		}
	};
	

	private OnTouchListener shareTouchListener = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:{
				view.setBackgroundResource(R.drawable.icon_share_cirle_press);
				break;
			}
			case MotionEvent.ACTION_UP:{
				view.setBackgroundResource(R.drawable.icon_share_cirle);		

				
				// Uses the same position lookup as the delete listener, so the same row structure
				// is required.
				View parentView = (View)view.getParent();
				int i=( (ListView) parentView.getParent()).getPositionForView((parentView));
				
				// The chooser lets the user pick the receiving app; the file goes as a file URI in
				// EXTRA_STREAM under the generic video MIME type.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("video/*");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						"Here is the share content body");
				shareIntent.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(new File(videoFiles.get(i)
								.getPath())));
				activity
						.startActivity(Intent.createChooser(shareIntent, "Share via"));
				break;
			}
			}
			return true;
		}
	};
	
	/**
	 * position is captured when the dialog opens, and whatever file sits at that index in
	 * videoFiles when OK is released is the one deleted.
	 */
	public void showDeleteConfirm(final int position){
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.custom_show_music);
		// The window is 90% of the screen width wide and a third of that tall, so for screenWidth
		// 1080 it is 972 by 324.
		dialog.getWindow().setLayout((int)(MyVideoActivity.screenWidth*0.9),(int)(MyVideoActivity.screenWidth*0.9/3));
		
		
		int dialogWidth= (int)(MyVideoActivity.screenWidth*0.9);
		int dialogHeight=(int)(MyVideoActivity.screenWidth*0.9/3);
		
		
		
		FrameLayout rootDialogLayout = dialog.findViewById(R.id.layout_root_dialog);

		LayoutParams params = new LayoutParams(dialogWidth, dialogHeight);
		rootDialogLayout.setBackgroundColor(Color.parseColor("#ffffff"));
		
		FrameLayout topLayout = new FrameLayout(activity);
		// The grey top strip and both buttons are a fifth of the dialog height, 64 pixels here,
		// and the buttons split the width into two 486-pixel halves at the bottom corners.
		LayoutParams paramsTop=new LayoutParams(dialogWidth, (int)(dialogHeight*0.2));
		paramsTop.gravity=Gravity.TOP;
		topLayout.setLayoutParams(paramsTop);
		topLayout.setBackgroundColor(Color.parseColor("#ece8ed"));
		rootDialogLayout.addView(topLayout);
		
		
		final TextView dialogText=new TextView(activity);
		FrameLayout.LayoutParams paramsTextDialog=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsTextDialog.gravity=Gravity.LEFT|Gravity.CENTER;
		paramsTextDialog.leftMargin=(int)(dialogWidth*0.05);
		dialogText.setLayoutParams(paramsTextDialog);
		dialogText.setText("Delete selected video?");
		dialogText.setTextColor(Color.parseColor("#484747"));
		
		dialogText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		
		rootDialogLayout.addView(dialogText);
		
		final FrameLayout cancelLayout=new FrameLayout(activity);
		FrameLayout.LayoutParams paramsLeft=new FrameLayout.LayoutParams(dialogWidth/2, (int)(dialogHeight*0.2));
		paramsLeft.gravity=Gravity.LEFT|Gravity.BOTTOM;
		cancelLayout.setLayoutParams(paramsLeft);
		
		rootDialogLayout.addView(cancelLayout);
		
		
		// Icons are 18% of the dialog height, 58 pixels for a 324-pixel dialog, and the image is
		// set as the background rather than as the image source.
		ImageView cancelIcon=FileUtils.createIconView(activity, 0, 0, (int)(dialogHeight*0.18),(int)(dialogHeight*0.18));
		cancelIcon.setBackgroundResource(R.drawable.icon_cancel);
		cancelLayout.addView(cancelIcon);
	
		
		// Cancel only closes the dialog; nothing is deleted.
		cancelLayout.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:{
					cancelLayout.setBackgroundColor(Color.parseColor("#e6f131"));
					break;
				}
				case MotionEvent.ACTION_UP:{
					cancelLayout.setBackgroundColor(Color.parseColor("#ffffff"));
					dialog.dismiss();
					
					break;
				}
				}
				
				return true;
			}
		});
		final FrameLayout okLayout=new FrameLayout(activity);
		FrameLayout.LayoutParams paramsRight=new FrameLayout.LayoutParams(dialogWidth/2, (int)(dialogHeight*0.2));
		paramsRight.gravity=Gravity.RIGHT|Gravity.BOTTOM;
		okLayout.setLayoutParams(paramsRight);		
		rootDialogLayout.addView(okLayout);
		
		
		ImageView okIcon=FileUtils.createIconView(activity, 0, 0, (int)(dialogHeight*0.18),(int)(dialogHeight*0.18));
		okIcon.setBackgroundResource(R.drawable.icon_ok);
		okLayout.addView(okIcon);
		
		okLayout.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:{
					okLayout.setBackgroundColor(Color.parseColor("#e6f131"));
					break;
				}
				case MotionEvent.ACTION_UP:{
					okLayout.setBackgroundColor(Color.parseColor("#ffffff"));
					// The dialog closes first, then the file is removed, and only after that does
					// the activity's reloadVideos run.
					dialog.dismiss();
					FileUtils.deleteFile(new File(videoFiles.get(position)
							.getPath()));
					activity.reloadVideos();
					break;
				}	
				}
				
				return true;
			}
		});
		
		dialog.show();
	}

	/**
	 * Groups one row's four views so getView can size and fill them together.
	 */
	protected class VideoViewHolder {
		public ImageView thumbnail, deleteIcon, shareIcon;
		public TextView nameText;

	}

}
