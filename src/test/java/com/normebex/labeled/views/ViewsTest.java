/*
 * Two Robolectric tests for views: one presses a context-bar button with raw touch events and
 * moves the main looper's clock forward, and the other measures a square layout under a fixed
 * width and a looser height limit.
 */
package com.normebex.labeled.views;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.normebex.labeled.R;
import com.normebex.labeled.intro.LibraryPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The views that no screen's test covers: the context bar's buttons and the square layout. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    @Test
    public void holdingAContextButtonShowsItsLabelThoughTheFingerMoves() {
        LibraryPage page = new LibraryPage();
        // A long click on the first row brings up the context bar, and its third child's image is
        // the button under test.
        page.row(0).performLongClick();
        page.idle();
        View icon = page.contextBar.getChildAt(2).findViewById(R.id.image);
        long now = SystemClock.uptimeMillis();
        // A press at (5,5) is followed 20 ms later by a one-pixel move, so the label has to appear
        // even though the finger drifted after the press.
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 6, 6, 0));
        // Moving the main looper's clock on one second passes the platform's long-press timeout,
        // which is when the label toast is posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Add labels", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSquareLayoutAndItsChildTakeTheWidth() {
        SquareLayout square = new SquareLayout(RuntimeEnvironment.getApplication());
        View child = new View(square.getContext());
        square.addView(child, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The width is exactly 120 and the height at most 300, so a square takes the width and
        // both sides come out as 120. The AndState getters also show that no too-small state bit
        // is set.
        square.measure(MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals("120x120 120x120", square.getMeasuredWidthAndState() + "x" + square.getMeasuredHeightAndState()
                + " " + child.getMeasuredWidth() + "x" + child.getMeasuredHeight());
    }
}
