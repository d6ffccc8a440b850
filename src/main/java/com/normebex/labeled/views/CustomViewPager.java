/*
 * A ViewPager whose swiping can be turned off, whose height wraps the tallest child when it isn't
 * given an exact height, and whose long smooth scrolls jump most of the way without animation.
 */
package com.normebex.labeled.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CustomViewPager extends ViewPager {
    private boolean touchEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setCurrentItemSmooth(int item) {
        int currentItem = getCurrentItem();

        if (currentItem == item) {
            return;
        }

        // Long jumps first move without animation to two pages from the target and then animate
        // the rest: from 0 to 7 it jumps to 5 and scrolls to 7. Gaps of 2 or less animate
        // directly.
        if (currentItem > item) {
            if (currentItem - item > 2) {
                super.setCurrentItem(item + 2, false);
            }
        } else {
            if (item - currentItem > 2) {
                super.setCurrentItem(item - 2, false);
            }
        }

        super.setCurrentItem(item, true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With touch disabled, neither method claims events, so swipes do nothing.
        return touchEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);

        // Without an exact height, each child is measured with unbounded height, and the tallest
        // sets an exact height for the final pass.
        if (mode == MeasureSpec.UNSPECIFIED || mode == MeasureSpec.AT_MOST) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int height = 0;

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                int childHeight = child.getMeasuredHeight();

                if (childHeight > height) {
                    height = childHeight;
                }
            }

            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchEnabled && super.onTouchEvent(event);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (smoothScroll) {
            setCurrentItemSmooth(item);
        } else {
            super.setCurrentItem(item, false);
        }
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }
}
