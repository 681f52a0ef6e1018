package com.video.catface;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.video.catface.d.CircularProgressView;

/**
 * The progress dialog the theme downloads show: a white panel with the progress ring in the
 * centre and a status line under it.
 */
public class DownloadDialogs {
    /**
     * Status line of the dialog made last; the download tasks set it to "OK Completed".
     */
    public static TextView statusText;

    public static Dialog createDownloadDialog(Context context, CircularProgressView progressView, int width, int height) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.WHITE);

        int size = (int) (height * 0.5);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(size, size);
        progressParams.gravity = Gravity.CENTER;
        root.addView(progressView, progressParams);

        statusText = new TextView(context);
        statusText.setText("Downloading...");
        statusText.setTextColor(Color.BLACK);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        textParams.bottomMargin = (int) (height * 0.08);
        root.addView(statusText, textParams);

        dialog.setContentView(root, new ViewGroup.LayoutParams(width, height));
        // a plain background without the default one's insets, so the whole panel fits the window
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.getWindow().setLayout(width, height);
        return dialog;
    }
}
