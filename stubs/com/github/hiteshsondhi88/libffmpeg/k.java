// Stand-in for the ffmpeg library's load-binary handler (FFmpegLoadBinaryResponseHandler in the original).
package com.github.hiteshsondhi88.libffmpeg;

/** Called in this order: a() start, then c() success or d() failure, then b() finish. */
public interface k {
    void a();

    void c();

    void d();

    void b();
}
