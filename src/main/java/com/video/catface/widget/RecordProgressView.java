/*
 * Tracks elapsed recording time by adding up SystemClock.uptimeMillis differences while in START,
 * and draws it as a bar filled from the left. setCurrentState starts or stops the tick runnable on
 * the main looper. Both the tick and a pause fold the time since lastTime into elapsed, capped at
 * MAX_TIME.
 */
package com.video.catface.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

/**
 * Recording progress bar: while started it fills over 25 s, sends message 2 (arg1 = elapsed ms) to
 * the handler every 100 ms for the timer text, and at 25 s sends message 4 and stops. PAUSE stops
 * the filling and keeps the filled part.
 */
public class RecordProgressView extends View {

    public enum ProgressState {
        START, PAUSE
    }

    private static final int MAX_TIME = 25000; // In ms
    private static final int TICK_TIME = 100;

    private final Handler handler;
    private final Handler ticker = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint();
    private ProgressState currentState = ProgressState.PAUSE;
    private long elapsed = 0;
    /**
     * Uptime of the last fold into elapsed; it only has meaning while in START.
     */
    private long lastTime;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            addElapsed();
            invalidate();
            handler.sendMessage(handler.obtainMessage(2, (int) elapsed, 0));
            if (elapsed >= MAX_TIME) {
                currentState = ProgressState.PAUSE;
                handler.sendEmptyMessage(4);
            } else {
                ticker.postDelayed(this, TICK_TIME);
            }
        }
    };

    public RecordProgressView(Context context, Handler handler) {
        super(context);
        this.handler = handler;
        paint.setColor(Color.parseColor("#cf7318"));
    }

    /**
     * Setting the current state again is ignored, so a second START cannot post a second tick.
     */
    public void setCurrentState(ProgressState state) {
        if (state == currentState) {
            return;
        }
        currentState = state;
        if (state == ProgressState.START) {
            lastTime = SystemClock.uptimeMillis();
            ticker.postDelayed(tick, TICK_TIME);
        } else {
            ticker.removeCallbacks(tick);
            addElapsed();
            invalidate();
        }
    }

    private void addElapsed() {
        long now = SystemClock.uptimeMillis();
        // Example: elapsed 24950 with 100 ms since lastTime gives min(25000, 25050) = 25000.
        // Nothing resets elapsed, so a START after the end fills no further and sends message 4
        // again on the first tick.
        elapsed = Math.min(MAX_TIME, elapsed + now - lastTime);
        lastTime = now;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a width of 500 and elapsed 12500 fill 250 px.
        canvas.drawRect(0, 0, getWidth() * elapsed / (float) MAX_TIME, getHeight(), paint);
    }
}
