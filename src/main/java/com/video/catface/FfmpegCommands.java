package com.video.catface;

import com.video.catface.zoom.ZoomImageView;

import java.util.ArrayList;

/**
 * Builds the FFmpeg arguments of the video export. Command strings are split on single spaces by
 * the caller, so no path in them may contain a space. Videos are 640x640.
 */
public class FfmpegCommands {

    static final int VIDEO_SIZE = 640;

    /**
     * One command that loops the input image sequence into a video of the given length.
     */
    public static ArrayList<String> buildFrameToVideoArgs(int seconds, String inputPattern, String out) {
        ArrayList<String> cmds = new ArrayList<String>();
        cmds.add("-framerate 1 -loop 1 -i " + inputPattern + " -t " + seconds + " -r 25 -vf scale="
                + VIDEO_SIZE + ":" + VIDEO_SIZE + " -vcodec mpeg4 -q:v 3 -pix_fmt yuv420p " + out);
        return cmds;
    }

    /**
     * One command that draws the selected sticker's d<n>.png frames, looped at its frame time,
     * over the video where the overlay's matrix shows them on screen: the 480 px frame scaled by
     * the overlay's scale, turned by its rotation and centred on its translation, all mapped from
     * the screen width to 640. Null when there is no sticker on the canvas. The secondary overlay
     * never holds a sticker of its own, so only the primary one is drawn.
     */
    public static ArrayList<String> buildOverlayCommands(String video, ZoomImageView primaryOverlay, ZoomImageView secondaryOverlay, String out) {
        if (primaryOverlay == null || GlobalState.selectedItem == null) {
            return null;
        }
        float ratio = (float) VIDEO_SIZE / MenuActivity.screenWidth;
        int size = Math.round(480 * primaryOverlay.getScale() * ratio);
        int centerX = Math.round(primaryOverlay.translation.getX() * ratio);
        int centerY = Math.round(primaryOverlay.translation.getY() * ratio);
        // getRotation gives the clockwise angle the screen draws; ffmpeg's rotate turns clockwise
        // for a positive angle.
        double angle = Math.toRadians(primaryOverlay.getRotation());
        String frames = GlobalState.selectedItem.folder + "/d%d.png";
        ArrayList<String> cmds = new ArrayList<String>();
        cmds.add("-i " + video + " -loop 1 -framerate 1000/" + GlobalState.selectedItem.timeAni + " -i " + frames
                + " -filter_complex [1:v]scale=" + size + ":" + size + ",format=rgba,rotate=" + angle
                + ":c=none:ow=rotw(" + angle + "):oh=roth(" + angle + ")[sticker];[0:v][sticker]overlay=x="
                + centerX + "-overlay_w/2:y=" + centerY + "-overlay_h/2:shortest=1"
                + " -vcodec mpeg4 -q:v 3 -pix_fmt yuv420p " + out);
        return cmds;
    }

    /**
     * Puts the audio under the video, cut to the video's length; a shorter audio is looped.
     */
    public static String[] buildMuxArgs(String video, String audio, String out, long videoMs, long audioMs) {
        ArrayList<String> args = new ArrayList<String>();
        args.add("-i");
        args.add(video);
        if (audioMs < videoMs) {
            args.add("-stream_loop");
            args.add("-1");
        }
        args.add("-i");
        args.add(audio);
        String[] tail = {"-map", "0:v:0", "-map", "1:a:0", "-c:v", "copy", "-c:a", "aac",
                "-t", String.valueOf(videoMs / 1000.0), out};
        for (String arg : tail) {
            args.add(arg);
        }
        return args.toArray(new String[0]);
    }
}
