/*
 * Draws a bitmap through a matrix rebuilt on each frame from a translation, a rotation and a
 * scale, and changes those three with touch gestures read through a two-slot PointerTracker. One
 * finger pans the image; two fingers scale it by the change in their distance and turn it by the
 * change in their angle. The first draw places the image so its top-left sits at the view's
 * origin, scaled to MenuActivity.screenWidth. The public flags dragging and touchEnabled expose
 * gesture state, and touchEnabled also blocks bitmap replacement while a finger is down.
 */
package com.video.catface.zoom;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.video.catface.MenuActivity;
import com.video.catface.util.FileUtils;

public class ZoomImageView extends ImageView implements View.OnTouchListener {

    public Matrix matrix = new Matrix();
    private Bitmap bitmap;
    private Uri streamUri;

    /**
     * Two slots, so only pointer ids 0 and 1 are tracked.
     */
    private PointerTracker pointerTracker = new PointerTracker(2);
    /**
     * Screen position of the bitmap's centre, since onDraw moves that centre to the origin before
     * rotating and scaling.
     */
    public Vector2D translation = new Vector2D();
    private float scale = 1.f;
    private float rotationRadians = 0.f;
    private boolean centered = false;
    private int bitmapWidth = 0;
    private int bitmapHeight = 0;

    private Vector2D currentPoint0 = null;
    private Vector2D currentPoint1 = null;
    private Vector2D previousPoint0 = null;
    private Vector2D previousPoint1 = null;
    public float initialScale = 1f;
    Paint strokePaint;
    Paint bitmapPaint;
    Activity activity;
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(20, 20);
    float[] matrixValues = new float[9];
    public boolean dragging = false;
    boolean initialized;
    public boolean touchEnabled;

    public ZoomImageView(Activity activity, Bitmap bitmap) {
        super(activity);
        this.activity = activity;


        if (bitmap != null) {

            this.bitmap = bitmap;

            if (!initialized) {
                // The cast binds to screenWidth, so this is float division: 1080 / 540 gives 2.0.
                // initialized is false in a new instance, so a constructor given a bitmap always
                // takes this branch.
                scale = (float) MenuActivity.screenWidth / bitmap.getWidth();
                initialScale = (float) MenuActivity.screenWidth / bitmap.getWidth();
                initialized = true;
            }


            if (bitmap != null) {
                bitmapWidth = bitmap.getWidth();
                bitmapHeight = bitmap.getHeight();
            }
        }
        setOnTouchListener(this);
        bitmapPaint = new Paint();
        touchEnabled = true;

    }


    /**
     * Afterwards matrix and translation are null, so the view must not be drawn again; touch
     * errors are absorbed by onTouch's catch.
     */
    public void release() {
        FileUtils.recycle(bitmap);
        streamUri = null;
        matrix = null;
        pointerTracker = null;
        translation = null;
        strokePaint = null;
        bitmapPaint = null;
    }


    public void setStreamBitmap(Uri path){
        streamUri = path;
    }

    public Uri getStream(){
        return streamUri;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Ignored for null and while a gesture is in progress (touchEnabled is false from ACTION_DOWN
     * to ACTION_UP or ACTION_CANCEL). Once a scale has been set, a new bitmap keeps the current
     * scale, rotation and position.
     */
    public void setBitmap(Bitmap bitmap) {

        if (touchEnabled && bitmap != null) {

            this.bitmap = bitmap;

            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
            if (!initialized) {
                scale = (float) MenuActivity.screenWidth / bitmap.getWidth();
                initialScale = (float) MenuActivity.screenWidth / bitmap.getWidth();
                initialized = true;
                centered = false;
            }

        }
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!centered) {
            // Half the scaled size puts the top-left corner at (0, 0) when unrotated: a 540 x 720
            // bitmap at scale 2 gets translation (540, 720) and covers 1080 x 1440 px.
            translation.setXY((bitmapWidth * scale) / 2, (bitmapHeight * scale) / 2);
            centered = true;
        }

        matrix.reset();
        // Moving the centre to the origin first makes rotation and scale happen about the bitmap's
        // centre; the last translate then places that centre.
        matrix.postTranslate(-bitmapWidth / 2.f, -bitmapHeight / 2.f);
        // rotationRadians accumulates radians from Vector2D.angleBetween and is converted only
        // here.
        matrix.postRotate(toDegrees(rotationRadians), 0, 0);
        matrix.postScale(scale, scale);
        matrix.postTranslate(translation.getX(), translation.getY());

        if(bitmap != null && !bitmap.isRecycled()){

            canvas.drawBitmap(bitmap, matrix, bitmapPaint);

        }
    }

    @Override
    public Matrix getMatrix() {
        return matrix;
    }

    public float getScale() {
        return scale;
    }

    private static float toDegrees(float radians) {
        return (float) (radians * 180. / Math.PI);
    }

    @Override
    public float getRotation() {
        float[] values = new float[9];
        matrix.getValues(values);
        // Read back from the first matrix column (scale * sin, scale * cos) and rounded to whole
        // degrees, clockwise on screen as postRotate turns. The common scale factor cancels
        // inside atan2.
        return Math.round(Math.atan2(values[3], values[0]) * (180 / Math.PI));
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {

        try {
            // Reset on every event so they hold only this event's points.
            currentPoint0 = currentPoint1 = previousPoint0 = previousPoint1 = null;
            pointerTracker.update(event);

            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                dragging = true;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchEnabled = false;
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                dragging = false;
                touchEnabled = true;
            }

            // One finger: pan by how far it moved since the previous event.
            if (pointerTracker.countPointers() == 1) {
                // The one pointer left may be the second finger, in slot 1.
                int slot = pointerTracker.hasPointer(0) ? 0 : 1;
                currentPoint0 = pointerTracker.getCurrentPoint(slot);
                previousPoint0 = pointerTracker.getPreviousPoint(slot);
                translation.add(pointerTracker.getPointerDelta(slot));

            } else if (pointerTracker.countPointers() == 2) {

                currentPoint0 = pointerTracker.getCurrentPoint(0);
                previousPoint0 = pointerTracker.getPreviousPoint(0);
                currentPoint1 = pointerTracker.getCurrentPoint(1);
                previousPoint1 = pointerTracker.getPreviousPoint(1);

                Vector2D currentVector = pointerTracker.getCurrentVector(0, 1);
                Vector2D previousVector = pointerTracker.getPreviousVector(0, 1);

                float currentLength = currentVector.length();
                float previousLength = previousVector.length();


                // Skips the ratio when both previous points coincide; pinching from 200 px apart
                // to 250 px multiplies scale by 1.25.
                if (previousLength != 0) {
                    scale *= currentLength / previousLength;
                }

                dragging = true;


                // angleBetween(current, previous) is the previous angle minus the current one, so
                // subtracting it adds the fingers' turn; two-finger gestures do not pan.
                rotationRadians -= Vector2D.angleBetween(currentVector, previousVector);
            }

            invalidate();
        } catch (Throwable e) {

        }
        // Returning true consumes every event, ACTION_DOWN included, so the view keeps receiving
        // the rest of the gesture; any error during an event is swallowed above.
        return true;
    }
}
