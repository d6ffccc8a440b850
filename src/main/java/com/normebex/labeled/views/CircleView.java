/*
 * Draws a filled, anti-aliased circle centred in a square view, red until setColor builds a new
 * paint, redraws and re-lays out.
 */
package com.normebex.labeled.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.normebex.labeled.R;

public class CircleView extends View {
    private int color;
    private Paint paint;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        color = ContextCompat.getColor(context, R.color.Red);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setAntiAlias(true);
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is the smaller half-size minus 10 px, so a 120 by 120 view gets centre (60,
        // 60) and radius 50.
        int halfX = getMeasuredWidth() / 2;
        int halfY = getMeasuredHeight() / 2;

        int circleRadius = halfX;
        if (halfX > halfY) {
            circleRadius = halfY;
            circleRadius -= 10;
        } else {
            circleRadius -= 10;
        }

        canvas.drawCircle(halfX, halfY, circleRadius, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is forced square at the smaller offered size: an offer of 200 by 120 becomes
        // 120 by 120.
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int desiredSize = Math.min(measureWidth, measureHeight);

        setMeasuredDimension(desiredSize, desiredSize);
    }

    public void setColor(int color) {
        this.color = color;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setAntiAlias(true);
        invalidate();
        requestLayout();
    }
}
