package com.video.catface;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.video.catface.util.FileUtils;
import com.video.catface.d.CircularProgressView;

import java.io.File;
import java.util.ArrayList;

/**
 * DownloadTask's download of an archive to the temp data dir as <link>.sr, for an animated
 * theme: on the UI thread it unzips it into the animated theme dir under <link>, writes infor.ts
 * and removes the item from the list.
 */
public class ThemeDownloadTask extends DownloadTask {
    String link;
    String infoPath;
    private ArrayList<AniThemeItem> aniItems;

    public ThemeDownloadTask(Context context, ArrayList<AniThemeItem> _items, int _position, ImageView _frame, Dialog _progressDialog, CircularProgressView _progressView, String _infoPath, String _link) {
        super(context, null, _position, _progressDialog, _progressView, AppPaths.getCreativeMusicFile(_link, "theme.zip"), _link);
        link = _link;
        infoPath = _infoPath;
        aniItems = _items;
    }

    @Override
    protected void onPostExecute(Void result) {
        String outputFile = AppPaths.getTempDataDir() + "/" + link + ".sr";
        if (success == true && downloaded == true) {
            try {
                // The archive holds the theme's files at its root, so it is unpacked into the
                // theme's own folder.
                FileUtils.unzip(outputFile, AppPaths.getAniThemeDirFor(context) + "/" + link);
                FileUtils.delete(new File(outputFile));
                AniThemeItem item = aniItems.get(position);
                // Stored as one colon-separated line: name:fps:timeAni:frameCount:duration.
                String imfor = link + ":" + (int) item.fps + ":" + (int) item.timeAni + ":" + (int) item.frameCount + ":" + (int) item.duration;
                FileUtils.delete(new File(infoPath));
                FileUtils.writeInfo(context, infoPath, imfor);
            } catch (Exception e) {
                Log.e("xx", "" + e.getMessage());
                // The theme is not installed: shown as a failure, and the item stays in the list.
                success = false;
            }
        }
        if (success == true && downloaded == true) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (position < aniItems.size()) {
                        aniItems.remove(position);
                    }
                    ThemeAniActivity.adapter.notifyDataSetChanged();
                }
            });
            if (DownloadDialogs.statusText != null) {
                DownloadDialogs.statusText.setText("OK Completed");
            }
        }
        if (success == false) {
            Toast.makeText(context, "Can't download", Toast.LENGTH_SHORT).show();
            FileUtils.delete(new File(outputFile));
        }
    }
}
