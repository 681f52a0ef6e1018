package com.video.catface;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * Full-screen camera preview: a SurfaceView inside a CameraPreview. The screen is kept in
 * landscape, since CameraPreview lays the surface out at the camera's landscape preview ratio.
 * The camera is opened in onResume and released in onPause.
 */
public class MainCameraAcitivty extends Activity {
    private FrameLayout rootLayout;
    private CameraPreview preview;
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);
        SurfaceView surfaceView = new SurfaceView(this);
        preview = new CameraPreview(this, surfaceView);
        preview.addView(surfaceView);
        rootLayout.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(rootLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        preview.setCamera(camera);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The preview drops the camera first, so its surfaceDestroyed does not touch a
            // released camera.
            preview.setCamera(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Called by CameraPreview once it has chosen the preview size: the preview becomes the largest
     * box of that ratio that fits the screen, centred.
     */
    public void applyPreviewSize(Camera.Size size) {
        int width = rootLayout.getWidth();
        int height = width * size.height / size.width;
        if (height > rootLayout.getHeight()) {
            height = rootLayout.getHeight();
            width = height * size.width / size.height;
        }
        preview.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
    }
}
