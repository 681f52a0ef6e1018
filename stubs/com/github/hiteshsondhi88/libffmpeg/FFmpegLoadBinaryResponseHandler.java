// Stand-in for the ffmpeg library's load-binary handler.
package com.github.hiteshsondhi88.libffmpeg;

/** Called in this order: onStart(), then onSuccess() or onFailure(), then onFinish(). */
public interface FFmpegLoadBinaryResponseHandler {
    void onStart();

    void onSuccess();

    void onFailure();

    void onFinish();
}
