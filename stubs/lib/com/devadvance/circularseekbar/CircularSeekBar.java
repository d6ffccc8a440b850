// Stand-in for CircularSeekBar (com.devadvance.circularseekbar, not served here): a round seek bar
// drawn as a circle track, a progress arc from the top clockwise and a thumb; dragging along the
// ring changes the progress. Only the members the app calls.
package com.devadvance.circularseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class CircularSeekBar extends View {

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

        void onStopTrackingTouch(CircularSeekBar seekBar);

        void onStartTrackingTouch(CircularSeekBar seekBar);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();

    private float strokeWidth;
    private float thumbRadius;
    /** How far from the ring a touch may land and still grab it. */
    private float touchTolerance;

    private int max = 100;
    private int progress = 0;
    private OnCircularSeekBarChangeListener listener;

    public CircularSeekBar(Context context) {
        super(context);
        init();
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void init() {
        strokeWidth = dp(4);
        thumbRadius = dp(7);
        touchTolerance = dp(24);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(Color.argb(90, 255, 255, 255));

        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.WHITE);

        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float radius = Math.min(w, h) / 2f - thumbRadius;
        ringBounds.set(w / 2f - radius, h / 2f - radius, w / 2f + radius, h / 2f + radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float sweep = max > 0 ? 360f * progress / max : 0f;
        canvas.drawOval(ringBounds, trackPaint);
        // 0 is at the top (-90 degrees on the canvas), growing clockwise.
        canvas.drawArc(ringBounds, -90f, sweep, false, progressPaint);

        double angle = Math.toRadians(sweep - 90f);
        float radius = ringBounds.width() / 2f;
        canvas.drawCircle((float) (ringBounds.centerX() + radius * Math.cos(angle)),
                (float) (ringBounds.centerY() + radius * Math.sin(angle)), thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - ringBounds.centerX();
        float dy = event.getY() - ringBounds.centerY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only touches on the ring grab it; the middle stays free for the views below.
                float distance = (float) Math.hypot(dx, dy);
                if (Math.abs(distance - ringBounds.width() / 2f) > touchTolerance) {
                    return false;
                }
                setPressed(true);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                setProgressFromTouch(dx, dy);
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgressFromTouch(dx, dy);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * The angle of the touch, clockwise from the top, picks the same share of max.
     */
    private void setProgressFromTouch(float dx, float dy) {
        double degrees = Math.toDegrees(Math.atan2(dx, -dy));
        if (degrees < 0) {
            degrees += 360;
        }
        setProgress((int) Math.round(degrees / 360d * max), true);
    }

    private void setProgress(int progress, boolean fromUser) {
        if (this.progress != progress) {
            this.progress = progress;
            if (listener != null) {
                listener.onProgressChanged(this, progress, fromUser);
            }
            invalidate();
        }
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    public int getProgress() {
        return progress;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        this.listener = listener;
    }
}
