/*
 * Downloads a URL to the path AppPaths.getMusicFile gives for filePath on a background thread
 * while a caller-supplied ProgressDialog shows the percentage. The raw AsyncTask callbacks only
 * forward to typed helpers: doInBackground to download, onProgressUpdate to updateProgress,
 * onPostExecute to finishDownload. The flags success, cancelled and completed carry state from the
 * worker to the UI callbacks, and setting cancelled stops the copy and deletes the partial file.
 * On finish a failure toast may appear, the dialog is dismissed and the ImageView is hidden.
 */
package com.video.catface.loadlady;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.video.catface.AppPaths;
import com.video.catface.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageDownloadTask extends AsyncTask {

	ProgressDialog progressDialog;
	String url;
	Context context;
	boolean success = true;
	String filePath;
	boolean cancelled;
	boolean completed;
	ImageView imageView;

	public ImageDownloadTask(Context ct, ImageView image,
			ProgressDialog progress, String url, String filePath) {
		this.progressDialog = progress;
		this.url = url;
		this.context = ct;
		this.filePath = filePath;
		imageView = image;
		AppPaths.createAppDirs(ct);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog.show();
		success = true;
	}

	protected Void download(Void... params) {
		try {
			URL downloadUrl = new URL(url);
			URLConnection connection = downloadUrl.openConnection();
			connection.connect();
			// The length only feeds the percentage; it comes from this connection while the bytes
			// are read from a separate openStream call on the same URL.
			int lenghtOfFile = connection.getContentLength();
			String fname = AppPaths.getMusicFile(filePath);
			// Both streams are closed however the copy ends.
			try (InputStream input = new BufferedInputStream(downloadUrl.openStream(),
					8192);
					OutputStream output = new FileOutputStream(fname)) {

				byte data[] = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// Checked once per chunk of up to 1024 bytes, before that chunk is written; a
					// cancelled copy is then deleted below.
					if (cancelled) {
						break;
					}
					total += count;
					// Percent from bytes so far: 512000 of 1024000 gives 50. A content length of 0
					// makes this long division throw ArithmeticException, which the catch below
					// records as a failure.
					publishProgress(new String[]{""
							+ (int) ((total * 100) / lenghtOfFile)});
					output.write(data, 0, count);
				}
				output.flush();
			}

			if (!cancelled) {
				completed = true;
			}

			if (cancelled) {
				FileUtils.delete(new File(fname));
			}

		} catch (Exception e) {
			Log.e("Error: ", e.getMessage());
			success = false;

			if (!cancelled) {
				completed = true;
			}
		}
		return null;
	}

	protected void updateProgress(String... progress) {
		progressDialog.setProgress(Integer.parseInt(progress[0]));
	}

	protected void finishDownload(Void result) {
		
		if (!success) {
			Toast.makeText(context, "Can't download", Toast.LENGTH_SHORT)
					.show();
		}

		// Dismissal errors are swallowed and the reference is dropped either way, so a later call
		// skips the dismiss.
		try {
			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (final IllegalArgumentException e) {
		} catch (final Exception e) {
		} finally {
			progressDialog = null;
		}

		// Hidden whatever the outcome, success or not.
		imageView.setVisibility(View.INVISIBLE);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return download();
	}

	@Override
	protected void onPostExecute(Object result) {
		finishDownload((Void) result);
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		updateProgress((String[]) values);
	}
	
}
