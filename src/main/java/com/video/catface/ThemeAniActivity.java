package com.video.catface;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.video.catface.util.FileUtils;

import java.util.ArrayList;

/**
 * Animated theme store: a header with a back button over a grid of the themes the server offers
 * and this device does not hold yet. Tapping one downloads it (see ItemAdapter).
 */
public class ThemeAniActivity extends Activity {
    /**
     * Static so ThemeListTask and ThemeDownloadTask can refresh the grid.
     */
    public static ItemAdapter adapter;
    ArrayList<AniThemeItem> items = new ArrayList<AniThemeItem>();
    GridView gridView;
    FrameLayout loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        int headerHeight = (int) (screenHeight * 0.07);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);

        root.addView(FileUtils.createHeader(this, screenWidth, headerHeight, "Theme Store"));

        // Three cells a row, each a square of 30% of the screen width.
        int spacing = (int) (screenWidth * 0.025);
        int itemWidth = (int) (screenWidth * 0.3);
        int itemHeight = itemWidth;

        FrameLayout.LayoutParams gridParams = new FrameLayout.LayoutParams(screenWidth, screenHeight - headerHeight);
        gridParams.topMargin = headerHeight;

        gridView = new GridView(this);
        gridView.setNumColumns(3);
        gridView.setColumnWidth(itemWidth);
        gridView.setStretchMode(GridView.STRETCH_SPACING);
        gridView.setHorizontalSpacing(spacing);
        gridView.setVerticalSpacing(spacing);
        gridView.setPadding(spacing, spacing, spacing, spacing);
        root.addView(gridView, gridParams);

        loadingView = new FrameLayout(this);
        ProgressBar spinner = new ProgressBar(this);
        FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        spinnerParams.gravity = Gravity.CENTER;
        loadingView.addView(spinner, spinnerParams);
        root.addView(loadingView, new FrameLayout.LayoutParams(gridParams));

        setContentView(root);

        adapter = new ItemAdapter(this, items, itemWidth, itemHeight);
        gridView.setAdapter(adapter);
        // ThemeListTask hides the loading view when done and shows the grid once it has items.
        gridView.setVisibility(View.INVISIBLE);
        new ThemeListTask(this, items, gridView, loadingView, true).execute();
    }
}
