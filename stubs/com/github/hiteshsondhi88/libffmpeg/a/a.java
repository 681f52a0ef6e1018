// Stand-in for the ffmpeg library's "command cannot run" exception (FFmpegCommandAlreadyRunningException in the original).
package com.github.hiteshsondhi88.libffmpeg.a;

public class a extends Exception {
    public a(String message) {
        super(message);
    }
}
