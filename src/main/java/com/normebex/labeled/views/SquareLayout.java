/*
 * Lays out a FrameLayout as a square whose side follows its own measured width, or its height when
 * the matchDimension attribute asks for it, by measuring twice.
 */
package com.normebex.labeled.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.normebex.labeled.R;

public class SquareLayout extends FrameLayout {

    /**
     * readAttributes sets it from matchDimension: "width" keeps width, any other value picks
     * height, and an absent attribute leaves the default.
     */
    private boolean matchWidth = true; //[true=width; false: height]

    /**
     * Without attributes the square follows the width.
     */
    public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs, 0, 0);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(context, attrs, defStyleAttr, 0);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        readAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SquareLayout, defStyleAttr, defStyleRes);
        try {
            String dimension = attributes.getString(R.styleable.SquareLayout_matchDimension);

            if (dimension != null) {
                matchWidth = dimension.equals("width");
            }
        } finally {
            // Recycled in finally so the array is returned even if reading throws.
            attributes.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This first pass only finds the natural size of the chosen side. Example: measured 300 by
        // 500 with matchWidth gives both sides exactly 300.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The chosen side's measured size is passed as an exact spec for both sides, so the square
        // and its children follow whichever side was chosen.
        int dimension = MeasureSpec.makeMeasureSpec(matchWidth ? getMeasuredWidth() : getMeasuredHeight(), MeasureSpec.EXACTLY);
        super.onMeasure(dimension, dimension);
    }
}
