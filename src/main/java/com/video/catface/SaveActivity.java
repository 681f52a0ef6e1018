/*
 * Shows one exported file full width, under a header with the back button and the file's path. The
 * KEY_TYPE extra picks how it is shown: 1 loads it as a gif into an ImageView, and any other value
 * plays it in a VideoView.
 */
package com.video.catface;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.video.catface.util.FileUtils;

import java.io.File;

/**
 * Shows the exported file: KEY_LINK_VIDEO is its path, KEY_TYPE 0 plays it as a video and 1 shows
 * it as an animated gif. A header holds the back button and the path.
 */
public class SaveActivity extends Activity {
    String path;
    int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        path = getIntent().getStringExtra("KEY_LINK_VIDEO");
        // A missing extra falls back to 0, so the file is played as a video.
        type = getIntent().getIntExtra("KEY_TYPE", 0);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        int headerHeight = (int) (screenHeight * 0.07);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        root.addView(FileUtils.createHeader(this, screenWidth, headerHeight, path));

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(screenWidth, screenWidth);
        contentParams.gravity = Gravity.CENTER_HORIZONTAL;
        // Centres the square in the area below the header: a 1080 x 1920 screen gives a header of
        // 134 and a margin of 134 + (1920 - 134 - 1080) / 2 = 487.
        contentParams.topMargin = headerHeight + (screenHeight - headerHeight - screenWidth) / 2;

        if (type == 1) {
            ImageView gifView = new ImageView(this);
            root.addView(gifView, contentParams);
            setContentView(root);
            Glide.with(this).load(new File(path)).into(gifView);
        } else {
            VideoView videoView = new VideoView(this);
            root.addView(videoView, contentParams);
            setContentView(root);
            videoView.setVideoPath(path);
            // A start before the video is prepared is held by VideoView until playback can begin.
            videoView.start();
        }
    }
}
