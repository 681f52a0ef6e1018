// Stand-in for the ffmpeg library's command handler (FFmpegExecuteResponseHandler in the original).
package com.github.hiteshsondhi88.libffmpeg;

/**
 * Called on the main thread in this order: a() start, b(line) for each output line, then
 * a(output) on exit 0 or c(output) otherwise, then b() finish.
 */
public interface d {
    void a();

    void b(String line);

    void a(String output);

    void c(String output);

    void b();
}
