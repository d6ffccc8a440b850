/*
 * Extends the MaterialSearchBar with fading show, hide and toggle, and funnels its events into one
 * Callback. A confirmed search and every text change both call onQueryChanged, and clicks on the
 * menu added through inflateMenu go to onMenuItemClick. The hidden flag tracks the last requested
 * state and starts as visible.
 */
package com.normebex.labeled.views;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class SearchBarWrapper extends com.mancj.materialsearchbar.MaterialSearchBar {

    /**
     * Receives all events; when unset they are dropped and menu clicks count as not handled.
     */
    public interface Callback {

        void onQueryChanged();

        boolean onMenuItemClick(MenuItem menuItem);
    }

    private boolean hidden = false;

    private Callback callback;

    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    /**
     * Each constructor runs setUp, so the fades and listeners exist before any show or hide.
     */
    public SearchBarWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);

        setUp();
    }

    public SearchBarWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setUp();
    }

    private void setUp() {
        fadeInAnimation = new AlphaAnimation(0f, 1f);
        fadeInAnimation.setDuration(300);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible as the fade starts, so the fade is seen even when the bar was
                // invisible.
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        fadeOutAnimation = new AlphaAnimation(1f, 0f);
        fadeOutAnimation.setDuration(300);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Set invisible when the fade ends, since the alpha animation alone would leave
                // the bar showing afterwards; INVISIBLE keeps its layout space.
                setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        setOnSearchActionListener(new OnSearchActionListener() {
            @Override
            public void onSearchStateChanged(boolean enabled) { }

            @Override
            public void onSearchConfirmed(CharSequence text) {
                if (callback != null) {
                    callback.onQueryChanged();
                }
            }

            @Override
            public void onButtonClicked(int buttonCode) { }
        });
        addTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (callback != null) {
                    callback.onQueryChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    @Override
    public void inflateMenu(int resId) {
        super.inflateMenu(resId);

        // Set after super inflates the menu, so the listener goes on the menu just built.
        getMenu().setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return callback != null && callback.onMenuItemClick(menuItem);
            }
        });
    }

    public void hide(boolean animated) {
        if (animated) {
            startAnimation(fadeOutAnimation);
        } else {
            setVisibility(INVISIBLE);
        }

        // The flag is set while the bar is hidden, so toggle shows it next.
        hidden = true;
    }

    /**
     * hidden is cleared as the fade starts, not when it ends, so a toggle during the fade hides
     * the bar again.
     */
    public void show(boolean animated) {
        if (animated) {
            startAnimation(fadeInAnimation);
        } else {
            setVisibility(VISIBLE);
        }

        hidden = false;
    }

    public void toggle(boolean animated) {
        if (hidden) {
            show(animated);
        } else {
            hide(animated);
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
