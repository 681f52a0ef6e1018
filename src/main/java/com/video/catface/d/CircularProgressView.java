/*
 * Draws a square ring progress indicator. It paints a faint full circle as the track and an arc of
 * the same colour over it, swept clockwise from the top in proportion to progress over max.
 * Measuring forces the view square and insets the oval by half the stroke. setProgress stores the
 * value and asks for a redraw.
 */
package com.video.catface.d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class CircularProgressView extends View {
    private RectF bounds;
    private Paint trackPaint;
    private Paint progressPaint;
    private float strokeWidth = 4;
    private float progress = 0;
    private int min = 0;
    private int max = 100;
    /**
     * Canvas angles start at three o'clock and grow clockwise, so -90 starts the arc at twelve
     * o'clock.
     */
    private int startAngle = -90;
    private int progressColor = Color.parseColor("#1cf2cc");

    public CircularProgressView(Context context) {
        super(context);

        initPaints(context);
    }

    private void initPaints(Context context) {

        bounds = new RectF();

        strokeWidth = 4;
        progress = 0;
        min = 0;
        max = 100;

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The track uses the progress colour at 30% of its own alpha, so it shows as a dim ring
        // under the arc.
        trackPaint.setColor(withAlpha(progressColor, 0.3f));
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
    }

    private int withAlpha(int color, float alpha) {
        // Scales only the alpha channel and keeps RGB. For example, an opaque colour gives 255 *
        // 0.3 = 76.5, which rounds to 77.
        int a = Math.round(Color.alpha(color) * alpha);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(a, r, g, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minw = getSuggestedMinimumWidth();
        int w = getDefaultSize(minw, widthMeasureSpec);
        int minh = getSuggestedMinimumHeight();
        int h = getDefaultSize(minh, heightMeasureSpec);

        // Takes the smaller side so the ring stays circular.
        int size = Math.min(w, h);
        setMeasuredDimension(size, size);

        // The stroke is centred on the oval's edge, so a half-stroke inset keeps it inside the
        // view. With a stroke of 4 and size 100, the bounds run from 2 to 98.
        bounds.set(strokeWidth / 2, strokeWidth / 2, size - strokeWidth / 2, size - strokeWidth / 2);
    }

    public void setProgress(float progress) {
        this.progress = progress;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawOval(bounds, trackPaint);

        // Only max divides progress. For example, progress 25 with max 100 sweeps 90 degrees.
        float angle = 360 * progress / max;
        canvas.drawArc(bounds, startAngle, angle, false, progressPaint);
    }
}
