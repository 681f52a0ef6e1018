package com.video.catface;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.video.catface.adapter.ThemeListAdapter;
import com.video.catface.e.ThemeItem;
import com.video.catface.e.ThemeLoadTask;
import com.video.catface.util.FileUtils;

import java.util.ArrayList;

/**
 * Sticker store: a header with a back button over the list of stickers the server offers and
 * this device does not hold yet. Tapping one downloads it (see ThemeListAdapter).
 */
public class ThemeDownloadActivity extends Activity {
    /**
     * Static so the download and load tasks can refresh the list.
     */
    public static ThemeListAdapter themeAdapter;
    ArrayList<ThemeItem> items = new ArrayList<ThemeItem>();
    ListView listView;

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

        root.addView(FileUtils.createHeader(this, screenWidth, headerHeight, "Sticker Store"));

        listView = new ListView(this);
        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(screenWidth, screenHeight - headerHeight);
        listParams.topMargin = headerHeight;
        root.addView(listView, listParams);

        setContentView(root);

        themeAdapter = new ThemeListAdapter(this, items);
        listView.setAdapter(themeAdapter);
        // ThemeLoadTask shows the list once it has items.
        listView.setVisibility(View.INVISIBLE);
        new ThemeLoadTask(this, items, listView, true).execute(new String[0]);
    }
}
