/*
 * Sizes one camera preview child to the chosen preview aspect ratio and drives a Camera through
 * the surface lifecycle. setCamera triggers a layout pass. onMeasure then caches the camera's
 * supported preview and picture size lists and picks the largest exact 4:3 size within 1920×1920
 * for each. onLayout centres the first child, letterboxed to that ratio. The surface callbacks
 * bind the camera when the surface appears, apply focus and sizes and start preview on each
 * change, and stop preview on destruction.
 */
package com.video.catface;

import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
    private final String tag = "Preview";
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    Size previewSize;
    Size pictureSize;
    List<Size> supportedPreviewSizes;
    List<Size> supportedPictureSizes;
    Camera camera;
    /**
     * Set when the first surface change configures and starts the preview; nothing here clears it.
     */
    boolean previewStarted;

    MainCameraAcitivty activity;

    CameraPreview(MainCameraAcitivty _activity, SurfaceView _surfaceView) {
        super(_activity);
        activity = _activity;
        surfaceView = _surfaceView;
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // The push-buffers type is what camera preview surfaces needed on old Android releases;
        // newer releases set it themselves.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public SurfaceHolder getHolder(){
        return surfaceHolder;
    }

    public void setCamera(Camera _camera) {
        camera = _camera;
        if (camera != null) {
            // A null camera skips the layout pass, since onMeasure only reads sizes when a camera
            // is set.
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        // The supported lists are fetched once per view and reused; the chosen sizes below are
        // recomputed on every measure and stay null when no 4:3 size fits.
        if (camera != null && supportedPreviewSizes == null) {
            supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
        }
        if (camera != null && supportedPictureSizes == null) {
            supportedPictureSizes = camera.getParameters().getSupportedPictureSizes();
        }
        if (supportedPreviewSizes != null && camera != null) {
            previewSize = findPreviewSize(1920, 1920, camera.getParameters());
        }
        if (camera != null && supportedPictureSizes != null) {
            pictureSize = findPictureSize(1920, 1920, camera.getParameters());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed && getChildCount() > 0) {
            final View child = getChildAt(0);

            final int width = r - l;
            final int height = b - t;

            int previewWidth = width;
            int previewHeight = height;

            // Without a chosen preview size the view's own size sets the ratio, so the child fills
            // the view.
            if (previewSize != null) {
                previewWidth = previewSize.width;
                previewHeight = previewSize.height;
            }

            // Compares aspect ratios by cross-multiplying: a 1080×1920 view with a 1920×1440
            // preview gives 1,555,200 against 3,686,400, so the else branch runs, the child height
            // becomes 1440*1080/1920 = 810, and it spans 555 to 1365, centred vertically.
            if (width * previewHeight > height * previewWidth) {
                final int scaledChildWidth = previewWidth * height / previewHeight;
                child.layout((width - scaledChildWidth) / 2, 0,
                        (width + scaledChildWidth) / 2, height);
            } else {
                final int scaledChildHeight = previewHeight * width / previewWidth;
                child.layout(0, (height - scaledChildHeight) / 2,
                        width, (height + scaledChildHeight) / 2);

            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera != null) {
                // Only binds the surface; preview starts later in surfaceChanged, once the sizes
                // are set.
                camera.setPreviewDisplay(holder);
            }

        } catch (IOException exception) {
            Log.e(tag, "IOException caused by setPreviewDisplay()", exception);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera != null) {
			previewStarted = true;
            Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();

            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            // Checked after auto, so continuous-picture wins whenever the camera supports both.
            if (focusModes
                    .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            // onMeasure has already picked the sizes; without an exact 4:3 size within 1920 the
            // camera keeps its current one.
            if (previewSize == null) previewSize = parameters.getPreviewSize();
            if (pictureSize == null) pictureSize = parameters.getPictureSize();
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            camera.setParameters(parameters);
			// The activity gets the final preview size after the parameters are committed and
			// before startPreview.
			activity.applyPreviewSize(previewSize);
            camera.startPreview();
        }
    }

    // largest 4:3 preview size that fits within the given bounds
    private Size findPreviewSize(final int width, final int height, Camera.Parameters parameters) {
        Size optimalSize = null;

        List<Size> sizes = supportedPreviewSizes;

        // Keeps the largest-area candidate; on equal area the first one listed stays, because only
        // a strictly larger area replaces it.
        for (Size size : sizes) {
            if (size.width > width || size.height > height) {
                continue;
            }

            float ratio = (float) size.height / size.width;
            float rRatio = (float) size.width / size.height;

            // The ratio is tested both ways so portrait and landscape sizes pass: 640×480 gives
            // width/height 1.3333334f, equal to the constant, while 1920×1080 gives 1.7777778f and
            // is skipped.
            if (ratio != 1.33333334f && rRatio != 1.33333334f) {
                continue;
            }

            if (optimalSize != null) {
                int compareSize = optimalSize.width * optimalSize.height;
                int curSize = size.width * size.height;

                if (curSize <= compareSize)
                    continue;
            }

            optimalSize = size;
        }

        return optimalSize;
    }

    // largest 4:3 picture size that fits within the given bounds
    private Size findPictureSize(final int width, final int height, Camera.Parameters parameters) {
        Size optimalSize = null;

        List<Size> sizes = supportedPictureSizes;

        // Same selection as findPreviewSize, run over the supported picture sizes.
        for (Size size : sizes) {
            if (size.width > width || size.height > height) {
                continue;
            }

            float ratio = (float) size.height / size.width;
            float rRatio = (float) size.width / size.height;

            if (ratio != 1.33333334f && rRatio != 1.33333334f) {
                continue;
            }

            if (optimalSize != null) {
                int compareSize = optimalSize.width * optimalSize.height;
                int curSize = size.width * size.height;

                if (curSize <= compareSize)
                    continue;
            }

            optimalSize = size;
        }

        return optimalSize;
    }
}
