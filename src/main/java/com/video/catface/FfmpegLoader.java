/*
 * Keeps one loader. Its first creation fetches the FFmpeg library instance into the static field
 * and starts loading its binary, ignoring every callback and the unsupported-device exception.
 */
package com.video.catface;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegLoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

public class FfmpegLoader {
	public static FFmpeg ffmpeg;
	private static FfmpegLoader instance;

	public static FfmpegLoader getInstance(Context context) {
		if (instance == null) {
			instance = new FfmpegLoader();
			// Only the first getInstance call loads; calling load directly replaces ffmpeg each
			// time.
			load(context);
		}
		return instance;
	}

	public static void load(Context context) {
		ffmpeg = FFmpeg.getInstance(context);
		try {
			ffmpeg.loadBinary(new FFmpegLoadBinaryResponseHandler() {
				@Override
				public void onSuccess() {}

				@Override
				public void onFinish() {}

				@Override
				public void onFailure() {}

				@Override
				public void onStart() {}
			});
		} catch (FFmpegNotSupportedException e) {}
	}
}
