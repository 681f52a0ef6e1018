/*
 * Adapts an array of image URLs to list items, each a fixed itemWidth by itemHeight frame whose
 * picture is requested through an ImageLoader built on the application context. The count is the
 * URL array's length; getItem and getItemId both return the position itself.
 */
package com.video.catface.loadlady;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.video.catface.R;

public class ImageAdapter extends BaseAdapter {


	private String[] imageUrls;
	public ImageLoader imageLoader;
	protected String[] names;

	private Context context;
	int itemWidth;
	int itemHeight;

	/**
	 * Static and replaced by each constructor call, so all adapters inflate through the most
	 * recent context's inflater.
	 */
	private static LayoutInflater inflater = null;

	public ImageAdapter(Context context, String[] imageUrls, String[] names, int itemWidth, int itemHeight) {
		this.context = context;
		this.imageUrls = imageUrls;
		this.itemWidth = itemWidth;
		this.itemHeight = itemHeight;
		this.names = names;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(this.context.getApplicationContext());
	}

	@Override
	public int getCount() {
		return imageUrls.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are; new and reused rows alike are resized and handed
		// this position's URL, so no row keeps an earlier size.
		View vi = convertView;
		if (convertView == null)
			vi = inflater.inflate(R.layout.item_frame, null);

		FrameLayout layoutItem =  vi.findViewById(R.id.layout_item);
		layoutItem.getLayoutParams().width = itemWidth;
		layoutItem.getLayoutParams().height = itemHeight;

		ImageView image = vi.findViewById(R.id.icon);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(itemWidth,
				itemHeight);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		image.setLayoutParams(layoutParams);
		// itemWidth is passed along with the URL and the view; the loading itself is left to
		// imageLoader.
		imageLoader.displayImage(imageUrls[position], image, itemWidth);

		return vi;
	}
}
