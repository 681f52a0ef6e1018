/*
 * Collects static helpers shared across the screens: file existence, deletion and copying, with
 * assets and zip entries going through one stream copy; media duration and Uri-to-path lookup;
 * bitmap decoding, scaling, saving and capture; and factories that build views with
 * FrameLayout.LayoutParams. Most view factories go through place, which turns a left and top pair
 * into margins on whichever edges the gravity anchors to, and the rest hand off to MediaUtils.
 * Several public methods only forward to another one here or in MediaUtils, so callers using
 * different names reach the same code. Nothing here keeps state, and the five gravity constants
 * are the only fields.
 */
package com.video.catface.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.video.catface.R;
import com.video.catface.widget.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File, bitmap and media helpers, and the factories of the views that the screens place in
 * FrameLayouts by margins and gravity.
 */
public class FileUtils {

    /**
     * Gravity pairs fed to place. Only TOP_RIGHT and RIGHT_MIDDLE carry Gravity.RIGHT, so only
     * views built with them get their left argument as a right margin. None carries
     * Gravity.BOTTOM, so with these constants the top argument always ends up as a top margin.
     */
    private static final int TOP_LEFT = Gravity.TOP | Gravity.LEFT;
    private static final int TOP_CENTER = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    private static final int TOP_RIGHT = Gravity.TOP | Gravity.RIGHT;
    private static final int LEFT_MIDDLE = Gravity.LEFT | Gravity.CENTER_VERTICAL;
    private static final int RIGHT_MIDDLE = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

    /* ============================================================
     * Files
     * ============================================================ */

    public static boolean fileExists(String path) {
        // A null path gives false instead of reaching new File(null), which would throw a
        // NullPointerException.
        return path != null && new File(path).exists();
    }

    /**
     * Forwards to fileExists, so it gives the same result, null included.
     */
    public static boolean exists(String path) {
        return fileExists(path);
    }

    public static boolean deleteFile(File file) {
        // A missing file gives false without calling MediaUtils.deleteRecursive; otherwise the
        // result is whatever that call returns.
        return file.exists() && MediaUtils.deleteRecursive(file);
    }

    public static boolean delete(File file) {
        // Forwards to deleteFile.
        return deleteFile(file);
    }

    /**
     * A timestamp name such as 20261216_194823_123, unique per millisecond.
     */
    public static String createFileName() {
        // The SimpleDateFormat is built on each call, so concurrent callers never share an
        // instance of this non-thread-safe class; Locale.US keeps the digits ASCII whatever the
        // device locale.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    public static void writeInfo(Context context, String path, String text) throws IOException {
        // Creates any missing parent folders first, so a path inside a new folder can be written;
        // the path must have a parent for getParentFile to return one.
        new File(path).getParentFile().mkdirs();
        // Overwrites an existing file and writes the text as UTF-8; try-with-resources closes the
        // stream even when write fails, and the IOException goes to the caller.
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Copies every file and folder below assetPath into destDir.
     */
    public static boolean copyAssetFolder(Context context, AssetManager assets, String assetPath, String destDir) throws IOException {
        // destDir is created before listing, so an asset folder with no entries still produces an
        // empty folder.
        new File(destDir).mkdirs();
        // AssetManager.list returns names without the assetPath prefix, so child is rebuilt as
        // assetPath/name.
        for (String name : assets.list(assetPath)) {
            String child = assetPath + "/" + name;
            String[] grandChildren = assets.list(child);
            // An entry that lists children is treated as a folder and copied by recursion into
            // destDir/name, while one with a null or empty listing is opened as a file. Example:
            // assetPath "a" holding "b/c.png" recurses once into "a/b" and writes destDir/b/c.png.
            if (grandChildren != null && grandChildren.length > 0) {
                copyAssetFolder(context, assets, child, destDir + "/" + name);
            } else {
                // Each asset stream is closed here once copied, since copy closes only its output.
                try (InputStream in = assets.open(child)) {
                    copy(in, new File(destDir, name));
                }
            }
        }
        // Failures surface as IOException, so true only means the whole walk finished.
        return true;
    }

    public static void unzip(String zipPath, String destDir) throws IOException {
        // Entry names are resolved against destDir, so the archive's folder layout is kept under
        // it.
        File dest = new File(destDir);
        try (ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(zipPath))) {
            ZipEntry entry;
            // getNextEntry also closes the previous entry, so each turn of the loop reads only the
            // current entry's bytes.
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(dest, entry.getName());
                // Folder entries only create the folder. File entries are copied, and copy creates
                // their parents, so archives with no folder entries still unpack.
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // copy reads until read returns -1, which ZipInputStream gives at the end of
                    // the current entry rather than of the archive. copy must leave the zip stream
                    // open, or the next getNextEntry would fail.
                    copy(zip, out);
                }
            }
        }
    }

    /**
     * Shared by the asset and zip paths: it creates the parent folders, overwrites the output, and
     * leaves the input open for the caller to close.
     */
    private static void copy(InputStream in, File out) throws IOException {
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // Reads in 8 KB chunks. It writes the count that read returned, not the buffer length,
            // so a short last read adds no stale bytes.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
        }
    }

    /**
     * The file path behind a file or media store Uri; null when it has none.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        // A file Uri already holds the path, so no content resolver lookup is needed.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Any other Uri is queried for the MediaStore DATA column, and the first column of the
        // first row is taken as the path.
        String[] projection = {MediaStore.MediaColumns.DATA};
        // Try-with-resources accepts a null cursor, and the null check comes before any use.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        // Reached when the query returns no cursor or no rows.
        return null;
    }

    /**
     * Forwards the path to getMediaDuration.
     */
    public static long getAudioDuration(Context context, String path) {
        return getMediaDuration(path);
    }

    /**
     * Duration in ms as the media retriever reads it; 0 when unknown.
     */
    public static long getMediaDuration(String path) {
        // A new retriever is made on each call and released in finally, whatever the outcome.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // METADATA_KEY_DURATION is a string of milliseconds. A missing value gives 0, and a
            // non-numeric one throws NumberFormatException, which the catch below also turns into
            // 0.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (Exception e) {
            // Any failure, from a bad path in setDataSource to parsing, also gives 0, so callers
            // cannot tell unknown from empty media.
            return 0;
        } finally {
            // release has its own catch, so an exception there cannot replace the value already
            // chosen by return.
            try {
                retriever.release();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /* ============================================================
     * Bitmaps
     * ============================================================ */

    public static void recycleBitmap(Bitmap bitmap) {
        // Null or already recycled bitmaps are left alone, so a second call on the same bitmap
        // does nothing.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Forwards to recycleBitmap.
     */
    public static void recycle(Bitmap bitmap) {
        recycleBitmap(bitmap);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // The filter flag is always true, so scaling uses bilinear smoothing.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap loadBitmap(String path) {
        // Full-size decode with default options; it returns null when the file cannot be decoded.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps both sides at least reqSize.
     */
    public static Bitmap decodeSampled(File file, int reqSize) {
        // The first decode pass only measures the file.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixel memory
        // is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sample = 1;
        // Example: a 1000x800 file with reqSize 200. Halving to 500x400 and then 250x200 keeps
        // both sides at least 200, so sample goes 1, 2, 4. At 8 the width would be 125, so the
        // loop stops and the decode uses 4, giving 250x200. With reqSize of at least 1, a file
        // whose bounds cannot be read keeps sample at 1, and the second decode returns null.
        while (options.outWidth / (sample * 2) >= reqSize && options.outHeight / (sample * 2) >= reqSize) {
            sample *= 2;
        }
        // The same options object is reused for the real decode, so the flag must be turned back
        // off or no bitmap would come back.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /**
     * JPEG, quality 100.
     */
    public static String saveBitmapTo(Bitmap bitmap, String dir, String name) {
        // Returns whatever MediaUtils.saveBitmap returns.
        return MediaUtils.saveBitmap(bitmap, dir, name);
    }

    /**
     * PNG, so transparency is kept. A missing bitmap (a listing entry that is no frame) writes
     * nothing and gives "".
     */
    public static String writeBitmap(Bitmap bitmap, String dir, String name) {
        if (bitmap == null) {
            return "";
        }
        File file = new File(dir, name);
        // Creates dir when it does not exist yet.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // The written path is returned when the stream opened. An IOException gives the same
            // empty result as a null bitmap.
            return file.getPath();
        } catch (IOException e) {
            return "";
        }
    }

    public static Bitmap captureView(View view) {
        // The bitmap takes the view's current size, so the view must already be laid out; a zero
        // width or height makes createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /* ============================================================
     * Views: left and top are margins from the edges that the gravity names (left becomes the
     * right margin for right-aligned views, top the bottom margin for bottom-aligned ones).
     * ============================================================ */

    private static <T extends View> T place(T view, int left, int top, int width, int height, int gravity) {
        // Width and height may be exact pixels or LayoutParams constants such as WRAP_CONTENT, as
        // createHeader passes for its title.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = gravity;
        // Only the horizontal bits are compared. Example: TOP_RIGHT with left 10 and top 20 gives
        // rightMargin 10 and topMargin 20. TOP_CENTER with the same numbers gives leftMargin 10,
        // which offsets the centred view by 10.
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
            params.rightMargin = left;
        } else {
            params.leftMargin = left;
        }
        // The top argument is handled the same way. With CENTER_VERTICAL, as in LEFT_MIDDLE, top
        // stays a top margin and offsets the vertically centred view.
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            params.bottomMargin = top;
        } else {
            params.topMargin = top;
        }
        // The margins and gravity take effect when the parent is a FrameLayout, whose params these
        // are.
        view.setLayoutParams(params);
        return view;
    }

    /**
     * These five ImageView factories pass the same arguments to MediaUtils.createImageView; only
     * their names differ.
     */
    public static ImageView createImageView(Context context, int left, int top, int width, int height) {
        return MediaUtils.createImageView(context, left, top, width, height);
    }

    public static ImageView createCenteredImageView(Context context, int left, int top, int width, int height) {
        return MediaUtils.createImageView(context, left, top, width, height);
    }

    public static ImageView createImage(Context context, int left, int top, int width, int height) {
        return MediaUtils.createImageView(context, left, top, width, height);
    }

    public static ImageView createThumbnailView(Context context, int left, int top, int width, int height) {
        return MediaUtils.createImageView(context, left, top, width, height);
    }

    public static ImageView createSoundToggle(Context context, int left, int top, int width, int height) {
        return MediaUtils.createImageView(context, left, top, width, height);
    }

    public static TextView createLabel(Context context, int left, int top, int width, int height) {
        // Gravity.CENTER centres both ways, so left and top become offsets from the centred
        // position.
        return place(new TextView(context), left, top, width, height, Gravity.CENTER);
    }

    /**
     * These three FrameLayout factories forward to MediaUtils.createFrameLayout; their second
     * argument is named bottom, unlike the top of the place-based factories.
     */
    public static FrameLayout createFrameLayout(Context context, int left, int bottom, int width, int height) {
        return MediaUtils.createFrameLayout(context, left, bottom, width, height);
    }

    public static FrameLayout createFrame(Context context, int left, int bottom, int width, int height) {
        return MediaUtils.createFrameLayout(context, left, bottom, width, height);
    }

    public static FrameLayout createBottomBar(Context context, int left, int bottom, int width, int height) {
        return MediaUtils.createFrameLayout(context, left, bottom, width, height);
    }

    /**
     * createFullFrame, createItemFrame and createTabEffect build identical top-left frames.
     * createTabTheme and createTabMusic differ only in centring or right-aligning theirs.
     */
    public static FrameLayout createFullFrame(Context context, int left, int top, int width, int height) {
        return place(new FrameLayout(context), left, top, width, height, TOP_LEFT);
    }

    public static FrameLayout createItemFrame(Context context, int left, int top, int width, int height) {
        return place(new FrameLayout(context), left, top, width, height, TOP_LEFT);
    }

    public static FrameLayout createTabEffect(Context context, int left, int top, int width, int height) {
        return place(new FrameLayout(context), left, top, width, height, TOP_LEFT);
    }

    public static FrameLayout createTabTheme(Context context, int left, int top, int width, int height) {
        return place(new FrameLayout(context), left, top, width, height, TOP_CENTER);
    }

    /**
     * With TOP_RIGHT, left becomes the distance from the parent's right edge.
     */
    public static FrameLayout createTabMusic(Context context, int left, int top, int width, int height) {
        return place(new FrameLayout(context), left, top, width, height, TOP_RIGHT);
    }

    public static ImageView createIconView(Context context, int left, int top, int width, int height) {
        return place(new ImageView(context), left, top, width, height, TOP_LEFT);
    }

    public static TextView createTextView(Context context, int left, int top, int width, int height) {
        return place(new TextView(context), left, top, width, height, TOP_LEFT);
    }

    /**
     * Item icon and label are both top-centred, so inside a tile they share a vertical axis and
     * top sets how far down each sits. Example from MusicLoader with a screenHeight of 1000: a 130
     * px icon at the top and the label starting at 140.
     */
    public static ImageView createItemIcon(Context context, int left, int top, int width, int height) {
        return place(new ImageView(context), left, top, width, height, TOP_CENTER);
    }

    public static TextView createItemLabel(Context context, int left, int top, int width, int height) {
        return place(new TextView(context), left, top, width, height, TOP_CENTER);
    }

    /**
     * LEFT_MIDDLE centres the view vertically, with left as its gap from the parent's left edge.
     */
    public static ImageView createTopIcon(Context context, int left, int top, int width, int height) {
        return place(new ImageView(context), left, top, width, height, LEFT_MIDDLE);
    }

    public static ImageView createBackButton(Context context, int left, int top, int width, int height) {
        return place(new ImageView(context), left, top, width, height, LEFT_MIDDLE);
    }

    public static ImageView createBinButton(Context context, int left, int top, int width, int height) {
        return place(new ImageView(context), left, top, width, height, TOP_LEFT);
    }

    public static TextView createCountLabel(Context context, int left, int top, int width, int height) {
        return place(new TextView(context), left, top, width, height, TOP_LEFT);
    }

    public static TextView createTitleTextView(Context context, int left, int top, int width, int height) {
        return place(new TextView(context), left, top, width, height, LEFT_MIDDLE);
    }

    /**
     * RIGHT_MIDDLE centres the view vertically, with left turned into its gap from the parent's
     * right edge.
     */
    public static ImageView createSaveIcon(Context context, int left, int top, int width, int height) {
        return place(new ImageView(context), left, top, width, height, RIGHT_MIDDLE);
    }


    public static TextView createStatusTextView(Context context, int left, int top, int width, int height) {
        return place(new TextView(context), left, top, width, height, RIGHT_MIDDLE);
    }

    public static ImageView createNextButton(Context context, int left, int top, int width, int height) {
        return place(new ImageView(context), left, top, width, height, TOP_RIGHT);
    }

    /**
     * The dark top bar of the store and save screens: a back button that finishes the activity,
     * then the title.
     */
    public static FrameLayout createHeader(final Activity activity, int width, int height, String title) {
        // The header itself sits at the parent's top-left with the given exact size.
        FrameLayout header = place(new FrameLayout(activity), 0, 0, width, height, TOP_LEFT);
        header.setBackgroundColor(Color.parseColor("#282828"));
        // The back button is a square 70% of the header height, placed 3% of the width in from the
        // left and centred vertically. Example: a width of 1000 and a height of 100 give a 70 px
        // button from x 30 to x 100.
        ImageView back = place(new ImageView(activity), (int) (width * 0.03), 0, (int) (height * 0.7), (int) (height * 0.7), LEFT_MIDDLE);
        back.setImageResource(R.drawable.icon_back);
        // Tapping it finishes the activity that was passed in, so the header must be built with
        // the activity it should close.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        header.addView(back);
        // The title starts at 5% of the width plus the full header height, past the button's right
        // edge at 3% of the width plus 70% of the height; with a width of 1000 and a height of 100
        // it starts at x 150.
        TextView text = place(new TextView(activity), (int) (width * 0.05) + height, 0,
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, LEFT_MIDDLE);
        text.setText(title);
        text.setTextColor(Color.WHITE);
        header.addView(text);
        return header;
    }

    public static LinearLayout createSelectedStrip(Context context, int left, int top, int width, int height) {
        // A horizontal LinearLayout, so added children line up left to right; the strip itself is
        // placed with FrameLayout params like the other factories.
        LinearLayout strip = place(new LinearLayout(context), left, top, width, height, TOP_LEFT);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        return strip;
    }
}
