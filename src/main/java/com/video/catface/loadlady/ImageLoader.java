package com.video.catface.loadlady;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.video.catface.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a picture from a URL or a local file in an ImageView. Pictures are decoded in the
 * background, sampled down to about the required size, and kept in a memory cache; downloaded
 * files are also kept in a file cache under the app's cache dir.
 */
public class ImageLoader {

	private final LruCache<String, Bitmap> memoryCache;
	/** The last address asked for each view, so a recycled view does not get an older picture. */
	private final Map<ImageView, String> imageViews =
			Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final File cacheDir;
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
		memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	/**
	 * Sets the picture of urlOrLocalPath (an http URL, or a file path) on imageView, decoded to
	 * about requiredSize pixels wide.
	 */
	public void displayImage(final String urlOrLocalPath, final ImageView imageView, final int requiredSize) {
		imageViews.put(imageView, urlOrLocalPath);
		Bitmap cached = memoryCache.get(urlOrLocalPath);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		executor.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(urlOrLocalPath, requiredSize);
				if (bitmap == null) {
					return;
				}
				memoryCache.put(urlOrLocalPath, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (urlOrLocalPath.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String urlOrLocalPath, int requiredSize) {
		if (!urlOrLocalPath.startsWith("http")) {
			return FileUtils.decodeSampled(new File(urlOrLocalPath), requiredSize);
		}
		File file = new File(cacheDir, String.valueOf(urlOrLocalPath.hashCode()));
		if (file.exists()) {
			Bitmap bitmap = FileUtils.decodeSampled(file, requiredSize);
			if (bitmap != null) {
				return bitmap;
			}
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urlOrLocalPath).openConnection();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.close();
			in.close();
			connection.disconnect();
			return FileUtils.decodeSampled(file, requiredSize);
		} catch (Exception e) {
			Log.e("ImageLoader", "Can't load " + urlOrLocalPath, e);
			file.delete();
			return null;
		}
	}
}
