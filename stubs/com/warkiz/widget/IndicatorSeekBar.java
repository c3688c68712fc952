/*
 * Stand-in for the IndicatorSeekBar library's com.warkiz.widget.IndicatorSeekBar.
 *
 * The library is not served by any package registry this build can reach. This is a small
 * working seek bar with the members the app calls: a value from 0 to max, optional tick marks that
 * a drag snaps to, a track with the passed part in the theme's accent colour, a round thumb, and
 * while the thumb is dragged an indicator above it showing the value through a text format in
 * which "${TICK_TEXT}" stands for the value. Dragging reports to an OnSeekChangeListener; values
 * set from code are kept as given (within 0..max) and not reported. Layout attributes are not
 * read.
 */
package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class IndicatorSeekBar extends View {

    private static final String TICK_TEXT = "${TICK_TEXT}";

    private float max = 100;
    private float progress;
    private int tickCount;
    private String indicatorTextFormat = TICK_TEXT;
    private OnSeekChangeListener listener;
    private boolean dragging;

    private final float density;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bubble = new RectF();

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        int accent = 0xFF3F51B5;
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            accent = value.data;
        }
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(2 * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(accent);
        progressPaint.setStrokeWidth(3 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(13 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMax(float max) {
        this.max = Math.max(0, max);
        progress = clamp(progress);
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = clamp(progress);
        invalidate();
    }

    /** The value, rounded to a whole number. */
    public int getProgress() {
        return Math.round(progress);
    }

    /**
     * Number of tick marks spread evenly from 0 to max, both ends included, that a drag snaps to;
     * below 2, none.
     */
    public void setTickCount(int tickCount) {
        this.tickCount = Math.max(0, tickCount);
        invalidate();
    }

    /** The indicator's text, in which "${TICK_TEXT}" is replaced with the value. */
    public void setIndicatorTextFormat(String format) {
        indicatorTextFormat = format == null ? TICK_TEXT : format;
        invalidate();
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = Math.round(200 * density) + getPaddingLeft() + getPaddingRight();
        int height = Math.round(indicatorHeight() + thumbRadius() * 2)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = thumbRadius();
        float left = trackLeft();
        float right = trackRight();
        float y = getHeight() - getPaddingBottom() - radius;
        float thumbX = xOf(progress);

        canvas.drawLine(left, y, right, y, trackPaint);
        canvas.drawLine(left, y, thumbX, y, progressPaint);
        if (tickCount >= 2) {
            for (int i = 0; i < tickCount; i++) {
                float x = left + (right - left) * i / (tickCount - 1);
                Paint paint = x <= thumbX ? progressPaint : trackPaint;
                canvas.drawCircle(x, y, 2.5f * density, paint);
            }
        }
        canvas.drawCircle(thumbX, y, radius * (dragging ? 1f : 0.75f), progressPaint);

        if (dragging) {
            String text = indicatorTextFormat.replace(TICK_TEXT, String.valueOf(getProgress()));
            float halfWidth = textPaint.measureText(text) / 2 + 8 * density;
            float bottom = y - radius - 4 * density;
            bubble.set(thumbX - halfWidth, bottom - indicatorHeight() + 4 * density,
                    thumbX + halfWidth, bottom);
            canvas.drawRoundRect(bubble, 4 * density, 4 * density, progressPaint);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float baseline = bubble.centerY() - (metrics.ascent + metrics.descent) / 2;
            canvas.drawText(text, thumbX, baseline, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                dragging = true;
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    moveTo(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    moveTo(event.getX());
                    dragging = false;
                    if (listener != null) {
                        listener.onStopTrackingTouch(this);
                    }
                    invalidate();
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        performClick();
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveTo(float x) {
        float width = trackRight() - trackLeft();
        float fraction = width > 0 ? (x - trackLeft()) / width : 0;
        int before = getProgress();
        progress = snap(fraction * max);
        invalidate();
        if (getProgress() != before && listener != null) {
            listener.onSeeking(new SeekParams(getProgress()));
        }
    }

    private float clamp(float value) {
        return Math.max(0, Math.min(value, max));
    }

    /** Clamps a value to 0..max and moves it to the nearest tick when there are ticks. */
    private float snap(float value) {
        float clamped = clamp(value);
        if (tickCount < 2 || max <= 0) {
            return clamped;
        }
        float step = max / (tickCount - 1);
        return Math.round(clamped / step) * step;
    }

    private float xOf(float value) {
        float fraction = max > 0 ? value / max : 0;
        return trackLeft() + (trackRight() - trackLeft()) * fraction;
    }

    private float thumbRadius() {
        return 9 * density;
    }

    private float indicatorHeight() {
        return 28 * density;
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbRadius();
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbRadius();
    }
}
