package com.fenvetec.raiseaudiobookplayer.launcher_widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round seek bar. A full circle is the track; the progress arc runs clockwise from 12 o'clock,
 * so it reads like a clock face, and the thumb sits at its end. A touch or drag anywhere on the
 * view moves the progress to the angle of the finger around the centre. Example: max 3,600,000
 * (one hour) and a touch at 3 o'clock gives 900,000.
 */
public class SeekArc extends View {

    /**
     * Canvas angles start at 3 o'clock, so 12 o'clock is -90 degrees.
     */
    private static final int START_ANGLE = -90;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private Drawable thumb;

    private int max = 100;
    private int progress = 0;

    private OnSeekArcChangeListener onSeekArcChangeListener;

    public interface OnSeekArcChangeListener {

        /**
         * Called on every change of progress, from a touch (fromUser true) or from setProgress and
         * setMax (fromUser false).
         */
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    public SeekArc(Context context) {
        this(context, null);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(Color.GRAY);
        arcPaint.setStrokeWidth(2);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.DKGRAY);
        progressPaint.setStrokeWidth(4);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener onSeekArcChangeListener) {
        this.onSeekArcChangeListener = onSeekArcChangeListener;
    }

    /**
     * @param arcWidth Width of the track circle in pixels.
     */
    public void setArcWidth(int arcWidth) {
        arcPaint.setStrokeWidth(arcWidth);
        invalidate();
    }

    /**
     * @param progressWidth Width of the progress arc in pixels.
     */
    public void setProgressWidth(int progressWidth) {
        progressPaint.setStrokeWidth(progressWidth);
        invalidate();
    }

    public void setArcColor(int color) {
        arcPaint.setColor(color);
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    /**
     * The thumb is drawn at its intrinsic size, centred on the end of the progress arc.
     */
    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
        invalidate();
    }

    /**
     * A max of 0 (nothing to play yet) draws no progress and makes every touch 0. Progress above
     * the new max is lowered to it.
     */
    public void setMax(int max) {
        this.max = Math.max(max, 0);
        if (progress > this.max) updateProgress(this.max, false);
        invalidate();
    }

    /**
     * Values outside 0..max are clamped.
     */
    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    private void updateProgress(int newProgress, boolean fromUser) {
        newProgress = Math.max(0, Math.min(newProgress, max));
        if (newProgress == progress) return;
        progress = newProgress;
        if (onSeekArcChangeListener != null) {
            onSeekArcChangeListener.onProgressChanged(this, progress, fromUser);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateArcRect();
        canvas.drawOval(arcRect, arcPaint);

        float sweep = max > 0 ? 360f * progress / max : 0;
        canvas.drawArc(arcRect, START_ANGLE, sweep, false, progressPaint);

        if (thumb != null) {
            double thumbAngle = Math.toRadians(START_ANGLE + sweep);
            int thumbX = Math.round(arcRect.centerX() + arcRect.width() / 2 * (float) Math.cos(thumbAngle));
            int thumbY = Math.round(arcRect.centerY() + arcRect.height() / 2 * (float) Math.sin(thumbAngle));
            int halfWidth = thumb.getIntrinsicWidth() / 2;
            int halfHeight = thumb.getIntrinsicHeight() / 2;
            thumb.setBounds(thumbX - halfWidth, thumbY - halfHeight, thumbX + halfWidth, thumbY + halfHeight);
            thumb.draw(canvas);
        }
    }

    /**
     * The largest circle inside the padding, moved inwards so the strokes and the thumb are not
     * cut off at the edges.
     */
    private void updateArcRect() {
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float centerX = getPaddingLeft() + contentWidth / 2f;
        float centerY = getPaddingTop() + contentHeight / 2f;

        float inset = Math.max(arcPaint.getStrokeWidth(), progressPaint.getStrokeWidth()) / 2;
        if (thumb != null) {
            inset = Math.max(inset, Math.max(thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight()) / 2f);
        }
        float radius = Math.max(0, Math.min(contentWidth, contentHeight) / 2f - inset);
        arcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                if (onSeekArcChangeListener != null) onSeekArcChangeListener.onStartTrackingTouch(this);
                updateOnTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateOnTouch(event);
                return true;
            case MotionEvent.ACTION_UP:
                updateOnTouch(event);
                stopTracking();
                return true;
            case MotionEvent.ACTION_CANCEL:
                stopTracking();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void stopTracking() {
        setPressed(false);
        if (onSeekArcChangeListener != null) onSeekArcChangeListener.onStopTrackingTouch(this);
    }

    /**
     * Angle of the touch clockwise from 12 o'clock, as a share of max. Passing 12 o'clock jumps
     * between max and 0.
     */
    private void updateOnTouch(MotionEvent event) {
        updateArcRect();
        double dx = event.getX() - arcRect.centerX();
        double dy = event.getY() - arcRect.centerY();
        double angle = Math.toDegrees(Math.atan2(dx, -dy));
        if (angle < 0) angle += 360;
        updateProgress((int) Math.round(angle / 360 * max), true);
    }
}
