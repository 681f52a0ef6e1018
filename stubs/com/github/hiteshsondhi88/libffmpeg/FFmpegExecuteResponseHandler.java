// Stand-in for the ffmpeg library's command handler.
package com.github.hiteshsondhi88.libffmpeg;

/**
 * Called on the main thread in this order: onStart(), onProgress(line) for each output line, then
 * onSuccess(output) on exit 0 or onFailure(output) otherwise, then onFinish().
 */
public interface FFmpegExecuteResponseHandler {
    void onStart();

    void onProgress(String line);

    void onSuccess(String output);

    void onFailure(String output);

    void onFinish();
}
