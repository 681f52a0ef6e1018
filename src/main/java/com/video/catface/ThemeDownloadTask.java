package com.video.catface;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.video.catface.util.FileUtils;
import com.video.catface.d.CircularProgressView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads an animated theme's archive to the temp data dir as <link>.sr, then on the UI thread
 * unzips it into the animated theme dir under <link>, writes infor.ts and removes the item from
 * the list.
 */
public class ThemeDownloadTask extends AsyncTask<Void, String, Void> {
    Dialog progressDialog;
    CircularProgressView progressView;
    ImageView frame;
    String url;
    Context context;
    String link;
    String infoPath;
    boolean success = true;
    boolean cancelled, downloaded;
    int position;
    private ArrayList<AniThemeItem> items;

    public ThemeDownloadTask(Context context, ArrayList<AniThemeItem> _items, int _position, ImageView _frame, Dialog _progressDialog, CircularProgressView _progressView, String _infoPath, String _link) {
        progressDialog = _progressDialog;
        progressView = _progressView;
        frame = _frame;
        this.context = context;
        link = _link;
        infoPath = _infoPath;
        url = AppPaths.getCreativeMusicFile(_link, "theme.zip");
        AppPaths.createAppDirs(context);
        cancelled = false;
        downloaded = false;
        position = _position;
        items = _items;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    /**
     * The flag stops the read loop at its next check, and cancel(true) interrupts the thread; a
     * cancelled AsyncTask gets onCancelled, not onPostExecute.
     */
    public void cancelDownload() {
        cancelled = true;
        ThemeDownloadTask.this.cancel(true);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.show();
        success = true;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            url = url.replace(" ", "%20");
            URL url2 = new URL(url);
            URLConnection conexion = url2.openConnection();
            conexion.connect();
            int lenghtOfFile = conexion.getContentLength();
            InputStream input = new BufferedInputStream(url2.openStream(), 8192);
            AppPaths.createAppDirs(context);
            String outputFile = AppPaths.getTempDataDir() + "/" + link + ".sr";
            OutputStream output = new FileOutputStream(outputFile);
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1 && !cancelled) {
                total += count;
                publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                output.write(data, 0, count);
            }
            if (cancelled == false) {
                downloaded = true;
            }
            output.flush();
            output.close();
            input.close();
            if (cancelled == true) {
                FileUtils.delete(new File(outputFile));
            }
        } catch (Exception e) {
            Log.e("Error: ", "" + e.getMessage());
            success = false;
            if (cancelled == false) {
                downloaded = true;
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        progressView.setProgress(Integer.parseInt(progress[0]));
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            if (success == true && downloaded == true) {
                String outputFile = AppPaths.getTempDataDir() + "/" + link + ".sr";
                // The archive holds the theme's files at its root, so it is unpacked into the
                // theme's own folder.
                String themeDir = AppPaths.getAniThemeDirFor(context) + "/" + link;
                FileUtils.unzip(outputFile, themeDir);
                FileUtils.delete(new File(outputFile));
                AniThemeItem item = items.get(position);
                // Stored as one colon-separated line: name:fps:timeAni:frameCount:duration.
                String imfor = link + ":" + (int) item.fps + ":" + (int) item.timeAni + ":" + (int) item.frameCount + ":" + (int) item.duration;
                FileUtils.delete(new File(infoPath));
                FileUtils.writeInfo(context, infoPath, imfor);
            }
        } catch (Exception e) {
            Log.e("xx", "" + e.getMessage());
        }
        if (success == true && downloaded == true) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (position < items.size()) {
                        items.remove(position);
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
            String outputFile = AppPaths.getTempDataDir() + "/" + link + ".sr";
            FileUtils.delete(new File(outputFile));
        }
    }
}
