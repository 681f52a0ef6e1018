/*
 * Supplies square tiles for an image picker grid: Glide loads each ImageEntry's path
 * center-cropped, showing a placeholder until the image arrives. Views are recycled through an
 * ImageViewHolder kept as the view's tag. The tile frame, not the image itself, is sized to
 * itemSize, which setItemSize can change before a redraw.
 */
package com.video.catface.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.video.catface.R;
import com.video.catface.e.ImageEntry;

import java.util.ArrayList;

public class ImageSelectAdapter extends BaseAdapter {
	Context context;
	protected LayoutInflater inflater;
	ArrayList<ImageEntry> images;
	int itemSize;

	private static class ImageViewHolder {
		public ImageView image;
		public FrameLayout itemLayout;
	}

	public ImageSelectAdapter(Context context,
			ArrayList<ImageEntry> images, int itemSize) {
		this.itemSize = itemSize;
		this.images = images;
		inflater = LayoutInflater.from(context);
		this.context = context;
	}

	public ImageEntry getImage(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return getImage(position);
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grid_view_item_image_select,
					null);
			holder = new ImageViewHolder();
			holder.image = (ImageView) convertView
					.findViewById(R.id.image_view_image_select);
			holder.itemLayout = convertView.findViewById(R.id.layoutItem);
			convertView.setTag(holder);
		} else {
			holder = (ImageViewHolder) convertView.getTag();
		}
			// Sizing runs for both fresh and recycled views, so a reused tile picks up any size
			// set through setItemSize.
			holder.itemLayout.getLayoutParams().width = itemSize;
			holder.itemLayout.getLayoutParams().height = itemSize;
			// Glide's into() replaces any earlier request on the same ImageView, so a recycled
			// tile does not finish loading the image of its previous position.
			Glide.with(context).load(images.get(position).path)
		    .placeholder(R.drawable.image_placeholder).centerCrop().into(holder.image);
		
		return convertView;
	}

	public void setItemSize(int itemSize) {
		this.itemSize = itemSize;
	}

	/**
	 * Nulls the list and context, so getCount or getView called afterwards would dereference null.
	 */
	public void release() {
		images = null;
		context = null;
	}
}
