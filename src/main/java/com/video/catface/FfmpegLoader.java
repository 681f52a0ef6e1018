package com.video.catface;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.a.b;
import com.github.hiteshsondhi88.libffmpeg.e;

/**
 * Holds one shared instance; load runs only when the first instance is created.
 */
public class FfmpegLoader {
	public static e ffmpeg;
	private static FfmpegLoader instance;

	public static FfmpegLoader getInstance(Context context) {
		if (instance == null) {
			instance = new FfmpegLoader();
			load(context);
		}
		return instance;
	}

	public static void load(Context context) {
		ffmpeg = e.a(context);
		try {
			ffmpeg.a(new com.github.hiteshsondhi88.libffmpeg.k() {
				@Override
				public void c() {}

				@Override
				public void b() {}

				@Override
				public void d() {}

				@Override
				public void a() {}
			});
		} catch (b e) {}
	}
}
