/*
 * Downloads one theme archive in the background, installs it and updates the theme list. The file
 * is copied to the temp directory as themeId.sr, and percent strings feed the circular progress
 * view. cancelDownload sets a flag the copy loop checks and cancels the task. When both success
 * and downloaded hold, the archive is unzipped into the sticker theme directory, its info file is
 * rewritten and the item at position is removed from the shared list. Otherwise a toast is shown
 * and the temp files are deleted.
 */
package com.video.catface;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.video.catface.util.FileUtils;
import com.video.catface.d.CircularProgressView;
import com.video.catface.e.ThemeItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DownloadTask extends AsyncTask<Void, String, Void> {
    Dialog progressDialog;
    CircularProgressView progressView;
    String url;
    Context context;
    String themeId;
    boolean success = true;
    /**
     * cancelled is written by cancelDownload on the UI thread and read by the copy loop;
     * downloaded marks that the task finished without cancellation.
     */
    boolean cancelled, downloaded;
    int position;
    private ArrayList<ThemeItem> items;

    public DownloadTask(Context context, ArrayList<ThemeItem> _items, int _position, Dialog _progressDialog, CircularProgressView _progressView, String _url, String _themeId) {
        progressDialog = _progressDialog;
        progressView = _progressView;
        url = _url;
        this.context = context;
        themeId = _themeId;
        AppPaths.createAppDirs(context);
        cancelled = false;
        downloaded = false;
        position = _position;
        items = _items;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void cancelDownload() {
        cancelled = true;
        // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so none of the
        // install or cleanup there runs for a cancelled task.
        DownloadTask.this.cancel(true);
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
            // Only spaces are escaped before the URL is built.
            url = url.replace(" ", "%20");
            URL downloadUrl = new URL(url);
            URLConnection conexion = downloadUrl.openConnection();
            conexion.connect();
            // This connection supplies only the content length, which is -1 when the server sends
            // none; the bytes come from the separate stream opened below.
            int lenghtOfFile = conexion.getContentLength();
            AppPaths.createAppDirs(context);
            String outputFile = AppPaths.getTempDataDir() + "/" + themeId + ".sr";
            // Both streams are closed however the copy ends.
            try (InputStream input = new BufferedInputStream(downloadUrl.openStream(), 8192);
                    OutputStream output = new FileOutputStream(outputFile)) {
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                // The flag is checked after each read, so a cancel stops the copy after at most
                // one more chunk.
                while ((count = input.read(data)) != -1 && !cancelled) {
                    total += count;
                    // Percent done as a string, e.g. 512000 of 1024000 bytes gives "50"; total is
                    // a long so total * 100 cannot overflow int. Without a length (-1) no percent
                    // is known.
                    if (lenghtOfFile > 0) {
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    }
                    output.write(data, 0, count);
                }
                if (cancelled == false) {
                    downloaded = true;
                }
                output.flush();
            }
            // A cancelled copy leaves a partial file, which is removed here.
            if (cancelled == true) {
                FileUtils.delete(new File(outputFile));
            }
        } catch (Exception e) {
            Log.e("Error: ", e.getMessage());
            success = false;
            // Marked as downloaded so isDownloaded reports the task as finished, while success
            // false sends onPostExecute down the failure path.
            if (cancelled == false) {
                downloaded = true;
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        // Each progress string is a whole percent produced in doInBackground.
        progressView.setProgress(Integer.parseInt(progress[0]));
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            if (success == true && downloaded == true) {
                String outputFile = AppPaths.getTempDataDir() + "/" + themeId + ".sr";
                FileUtils.unzip(outputFile, AppPaths.getStickerThemeDir(context));
                FileUtils.delete(new File(outputFile));
                ThemeItem item = items.get(position);
                // The info record joins five fields with colons in this fixed order: name, fps,
                // timeAni, frameCount, duration.
                String imfor = item.name+":"+item.fps+":"+item.timeAni+":"+item.frameCount+":"+item.duration;
                String pathToFile = AppPaths.getStickerThemeDir(context)+"/"+item.folder+"/infor.ts";
                FileUtils.delete(new File(pathToFile));
                FileUtils.writeInfo(context, pathToFile, imfor);
            }
        } catch (Exception e) {
            Log.e("xx", e.getMessage());
            // The theme is not installed: shown as a failure, and the item stays in the list.
            success = false;
        }
        if (success == true && downloaded == true) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The bounds check keeps the removal from throwing if the list has already
                    // shrunk.
                    if(position < items.size()) {
                        items.remove(position);
                    }
                    ThemeDownloadActivity.themeAdapter.notifyDataSetChanged();
                }
            });
            // statusText is static and may be null when no download dialog has set it.
            if(DownloadDialogs.statusText != null){
                DownloadDialogs.statusText.setText("OK Completed");
            }
        }
        if (success == false) {
            Toast.makeText(context, "Can't download", Toast.LENGTH_SHORT).show();
            String outputFile = AppPaths.getTempDataDir() + "/" + themeId + ".sr";
            FileUtils.delete(new File(outputFile));
            // Also removes the same temp path without the .sr extension.
            outputFile = AppPaths.getTempDataDir() + "/" + themeId;
            FileUtils.delete(new File(outputFile));
        }
    }
}
