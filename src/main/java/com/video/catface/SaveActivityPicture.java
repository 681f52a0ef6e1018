package com.video.catface;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Shows the exported picture whose path is the "linksave" extra, with a back button and the path.
 */
public class SaveActivityPicture extends Activity {
    String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        path = getIntent().getStringExtra("linksave");

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        int headerHeight = (int) (screenHeight * 0.07);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        FrameLayout header = new FrameLayout(this);
        header.setBackgroundColor(Color.parseColor("#282828"));
        root.addView(header, new FrameLayout.LayoutParams(screenWidth, headerHeight));

        ImageView back = new ImageView(this);
        back.setImageResource(R.drawable.icon_back);
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams((int) (headerHeight * 0.7), (int) (headerHeight * 0.7));
        backParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        backParams.leftMargin = (int) (screenWidth * 0.03);
        header.addView(back, backParams);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView pathText = new TextView(this);
        pathText.setText(path);
        pathText.setTextColor(Color.WHITE);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        textParams.leftMargin = (int) (screenWidth * 0.05) + headerHeight;
        header.addView(pathText, textParams);

        ImageView picture = new ImageView(this);
        picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams pictureParams = new FrameLayout.LayoutParams(screenWidth, screenHeight - headerHeight);
        pictureParams.topMargin = headerHeight;
        root.addView(picture, pictureParams);

        setContentView(root);
        Glide.with(this).load(new File(path)).into(picture);
    }
}
