// Stand-in for the ffmpeg library's "ffmpeg not supported here" exception (FFmpegNotSupportedException in the original).
package com.github.hiteshsondhi88.libffmpeg.a;

public class b extends Exception {
    public b(String message) {
        super(message);
    }
}
