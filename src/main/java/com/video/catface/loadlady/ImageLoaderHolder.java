package com.video.catface.loadlady;

import android.content.Context;

/**
 * Holds the one ImageLoader shared by the screens that do not keep their own.
 */
public class ImageLoaderHolder {

	private static ImageLoader imageLoader;

	public static synchronized ImageLoader getImageLoader(Context context) {
		if (imageLoader == null) {
			imageLoader = new ImageLoader(context.getApplicationContext());
		}
		return imageLoader;
	}
}
