/*
 * Shows one exported picture below a header with the back button and the picture's path. The path
 * comes from the "linksave" extra, a different key than SaveActivity reads.
 */
package com.video.catface;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.video.catface.util.FileUtils;

import java.io.File;

/**
 * Shows the exported picture whose path is the "linksave" extra, with a back button and the path.
 */
public class SaveActivityPicture extends Activity {
    String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        path = getIntent().getStringExtra("linksave");

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        int headerHeight = (int) (screenHeight * 0.07);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        root.addView(FileUtils.createHeader(this, screenWidth, headerHeight, path));

        ImageView picture = new ImageView(this);
        // Scales the picture to fit the area below the header while keeping its aspect ratio,
        // centred in that area.
        picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams pictureParams = new FrameLayout.LayoutParams(screenWidth, screenHeight - headerHeight);
        pictureParams.topMargin = headerHeight;
        root.addView(picture, pictureParams);

        setContentView(root);
        // Glide loads and decodes the file asynchronously, so the view appears empty until the
        // image arrives.
        Glide.with(this).load(new File(path)).into(picture);
    }
}
