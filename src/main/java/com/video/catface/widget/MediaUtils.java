/*
 * Static helpers for camera preview and image work. They crop a bitmap to a square, mirror it,
 * turn display rotation and sensor orientation into preview degrees, and build positioned views.
 * They also save JPEGs, create folders under external storage, delete file trees, and order
 * preview sizes.
 */
package com.video.catface.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Comparator;
import java.util.List;

public class MediaUtils {
    static int counter = 0;

    /**
     * Landscape and square sources are centre-cropped. Portrait sources are cut range * height
     * from the top. Example: 1280x720 gives x = 640 - 360 = 280 and a 720x720 crop. Example:
     * 720x1280 with range 0.1 gives a 720x720 crop from y = 128. A range above (1280 - 720) / 1280
     * = 0.4375 runs past the bottom, and createBitmap throws.
     */
    public static Bitmap cropSquare(Bitmap src, float range) {
        float top = src.getHeight() * range;
        Bitmap dest;
        if (src.getWidth() >= src.getHeight()) {
            dest = Bitmap.createBitmap(
                    src,
                    src.getWidth() / 2 - src.getHeight() / 2,
                    0,
                    src.getHeight(),
                    src.getHeight()
            );
        } else {
            dest = Bitmap.createBitmap(
                    src,
                    0,
                    (int) top,
                    src.getWidth(),
                    src.getWidth()
            );
        }
        return dest;
    }

    public static int getDisplayRotation(android.app.Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        // An unrecognised rotation value falls back to 0.
        return 0;
    }

    public static int getCameraOrientation(android.app.Activity activity, int cameraId) {
        // On FROYO and older, no orientation is computed and 0 is returned.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            Camera.CameraInfo info =
                    new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);

            int degrees = getDisplayRotation(activity);
            int result;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Example: a front sensor at 270 with the display at 90 gives (270 + 90) % 360 =
                // 0, and the mirror step keeps 0.
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                // Example: a back sensor at 90 gives 90 with the display at 0, and 0 with the
                // display at 90.
                result = (info.orientation - degrees + 360) % 360;
            }
            return result;
        } else {
            return 0;
        }
    }

    public static ImageView createImageView(Context context, int left, int top, int width, int height) {
        ImageView view = new ImageView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        params.gravity= Gravity.CENTER;
        view.setLayoutParams(params);
        return view;
    }

    public static FrameLayout createFrameLayout(Context context, int left, int bottom, int width, int height) {
        FrameLayout layout = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.bottomMargin = bottom;
        params.gravity = Gravity.BOTTOM;
        layout.setLayoutParams(params);
        return layout;
    }

    public static Bitmap flipHorizontal(Bitmap src) {
        Matrix matrix = new Matrix();
        // A negative x scale mirrors across the vertical axis. createBitmap returns a same-sized
        // result, filtered because of the final true.
        matrix.preScale(-1.0f, 1.0f);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * createDirectory resolves path under external storage, while the file itself is opened at
     * path as given.
     */
    public static String saveBitmap(Bitmap bmp,String path, String fileName) {
        createDirectory(path);
        File f;
        String result = "";
        new File(path).mkdir();
        f = new File(path+"/"+fileName);
        try (FileOutputStream fOut = new FileOutputStream(f)) {
            // Always JPEG at quality 100, whatever extension fileName has.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
            result = f.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The full file path on success, or "" if any step threw.
        return result;
    }

    /**
     * Deletes children depth-first and returns false at the first child that cannot be deleted,
     * leaving the rest in place.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        boolean result = false;
        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {
                result = deleteRecursive(new File(fileOrDirectory,
                        children[i]));
                if (!result)
                    return result;
            }
        }
        // Reached only once every child is gone, because File.delete fails on a non-empty
        // directory.
        result = fileOrDirectory.delete();
        return result;
    }

    /**
     * appName is resolved relative to the external storage root. Returns true when the folder
     * already exists or mkdirs creates it.
     */
    public static boolean createDirectory(String appName) {
        boolean result = true;
        File WritePath = new File(Environment.getExternalStorageDirectory(),
                appName);
        if (!WritePath.exists()) {
            if (!WritePath.mkdirs()) {
                Log.e("TravellerLog :: ",
                        "Problem creating Image folder");
                result = false;
            }
        }
        return result;
    }

    public static class CameraSizeComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            return compareSizes(lhs, rhs);
        }

        public int compareSizes(Camera.Size lhs, Camera.Size rhs) {
            // orders by height first, then by width
            if (lhs.height != rhs.height)
                return lhs.height - rhs.height;
            // Ascending by height, then width. For example, 640x480 sorts before 1280x480.
            return lhs.width - rhs.width;
        }
    }

    public static List<Camera.Size> getPreviewSizes(Camera camera) {
        Camera.Parameters p = camera.getParameters();
        // The list can be ordered with CameraSizeComparator through Collections.sort.
        return p.getSupportedPreviewSizes();
    }

}
