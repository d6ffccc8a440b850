/*
 * Shows a horizontal strip of four action icons in a RecyclerView and turns taps on them into
 * action ids for one OnActionListener. Each icon's touch listener forwards the touch, shifted to
 * screen coordinates, to an anchor view whose accent ripple gives the feedback, then feeds a
 * GestureDetector that reports single taps. A tap on action 3 instead builds a PopupMenu from the
 * menu arrays, filtered by the mode given to setSelectionMode, and its clicks go to the same
 * listener. show, hide and toggle change the strip's visibility, optionally fading it, and show
 * installs a fresh adapter each time.
 */
package com.normebex.labeled.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.normebex.labeled.R;
import com.normebex.labeled.util.ToastHelper;

public class ContextActionMenu {

    public interface OnActionListener {
        boolean onActionSelected(int actionId);
    }

    private Context context;

    private ToastHelper toastHelper;

    /**
     * Strip of action icons; show and hide change its visibility, and release detaches its layout
     * manager and adapter.
     */
    private RecyclerView list;
    /**
     * Gets the ripple background and a copy of every icon touch, so the feedback is drawn on it
     * rather than on the icon.
     */
    private View anchor;

    /**
     * Stays null until action 3 is first tapped; each such tap replaces it with a new popup
     * anchored on the tapped icon.
     */
    private PopupMenu popupMenu;

    /**
     * May be null: taps are then dropped and popup clicks report not handled.
     */
    private OnActionListener listener;

    /**
     * Accent-coloured ripple with no content or mask, whose hotspot each icon touch moves to that
     * icon.
     */
    private RippleDrawable ripple;

    /**
     * Both fades last 300 ms; their listeners set the strip's visibility, since an alpha animation
     * by itself leaves the visibility as it was.
     */
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    /**
     * True while the bar is hidden, as it starts: hide sets it and show clears it, and toggle shows
     * when it is true.
     */
    private boolean hidden = true;
    /**
     * 1 means a single selection and anything above 1 a multiple one; for 0 or below rebuildMenu
     * adds no item.
     */
    private int selectionMode = 1;

    /**
     * actionIds, actionIcons and actionLabels are parallel, indexed by adapter position: position
     * 0 is the overflow action 3 with the more icon, position 3 is action 0.
     */
    private static final int[] actionIds = new int[] {
            3,
            2,
            1,
            0
    };

    private static final int[] actionIcons = new int[] {
            R.drawable.ic_more_vert_white,
            R.drawable.ic_queue_white,
            R.drawable.ic_playlist_add_white,
            R.drawable.ic_playlist_remove_white
    };

    private static final int[] actionLabels = new int[] {
            R.string.action_context_settings,
            R.string.action_context_add_to_queue,
            R.string.action_context_add_labels,
            R.string.action_context_remove_labels
    };

    /**
     * singleSelectVisible and multiSelectVisible are read by rebuildMenu by popup position, not
     * adapter position; with several items selected the third popup entry, id 6, is left out.
     */
    private static final boolean[] singleSelectVisible = new boolean[] {
            true,
            true,
            true,
            true
    };

    private static final boolean[] multiSelectVisible = new boolean[] {
            true,
            true,
            false,
            true
    };

    /**
     * menuIds and menuLabels are parallel, and ids 4 to 7 do not overlap action ids 0 to 3, so one
     * listener can tell popup items from icon actions.
     */
    private static final int[] menuIds = new int[] {
            4,
            5,
            6,
            7
    };

    private static final int[] menuLabels = new int[] {
            R.string.action_context_share,
            R.string.action_context_autolabel,
            R.string.action_context_ringtone,
            R.string.action_context_delete
    };

    public ContextActionMenu(Context context, View anchor, RecyclerView list, ToastHelper toastHelper) {
        this.context = context;
        this.toastHelper = toastHelper;
        this.list = list;
        this.anchor = anchor;

        // Set as the anchor's background so forwarded touches draw the ripple there.
        ripple = new RippleDrawable(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent)), null, null);
        anchor.setBackground(ripple);

        fadeInAnimation = new AlphaAnimation(0f, 1f);
        fadeInAnimation.setDuration(300);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ContextActionMenu.this.list.setVisibility(View.VISIBLE);
                // The adapter, wrapped in AlphaAnimatorAdapter, is set as the fade starts, so
                // every animated show rebinds all four icons.
                ContextActionMenu.this.list.setAdapter(new it.gmariotti.recyclerview.adapter.AlphaAnimatorAdapter<>(new ItemAdapter(), ContextActionMenu.this.list));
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
                // Hidden only once the fade ends; INVISIBLE keeps the strip's space in the layout.
                ContextActionMenu.this.list.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        this.list.setItemAnimator(new it.gmariotti.recyclerview.itemanimator.SlideInOutLeftItemAnimator(this.list));
        // Horizontal with reverseLayout true, so adapter position 0, the overflow action, is
        // placed at the end of the row.
        this.list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true));
        this.list.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * Refills the popup from scratch with the entries the current mode allows and routes its
     * clicks to the listener; before any popup exists it does nothing, and the popup built on a
     * tap calls it again.
     */
    private void rebuildMenu() {
        if (popupMenu != null) {
            popupMenu.getMenu().clear();

            for (int i = 0; i < menuIds.length; i++) {
                // Example: with selectionMode 2, i = 2 fails both tests, so share, autolabel and
                // delete (ids 4, 5, 7) are added, each with its index as order.
                if ((selectionMode == 1 && singleSelectVisible[i]) ||
                    (selectionMode > 1 && multiSelectVisible[i])) {
                    popupMenu.getMenu().add(Menu.NONE, menuIds[i], i, context.getString(menuLabels[i]));
                }
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // The listener's result tells the popup whether the click was handled.
                    return listener != null && listener.onActionSelected(menuItem.getItemId());
                }
            });
        }
    }

    /**
     * Detaches the strip's layout manager and adapter; the anchor, listener and popup are left as
     * they are.
     */
    public void release() {
        list.setLayoutManager(null);
        list.setAdapter(null);
    }

    /**
     * The mode is kept for later popups and, if a popup already exists, applied to its items at
     * once.
     */
    public void setSelectionMode(int selectionMode) {
        this.selectionMode = selectionMode;

        rebuildMenu();
    }

    public void setOnActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the strip shown at once, before any fade finishes; each call sets a new adapter,
     * through the fade's start when animated.
     */
    public void show(boolean animated) {
        if (animated) {
            list.startAnimation(fadeInAnimation);
        } else {
            list.setVisibility(View.VISIBLE);
            list.setAdapter(new ItemAdapter());
        }

        hidden = false;
    }

    /**
     * The adapter stays attached, so a following show replaces it rather than starting empty.
     */
    public void hide(boolean animated)
    {
        if (animated) {
            list.startAnimation(fadeOutAnimation);
        } else {
            list.setVisibility(View.INVISIBLE);
        }

        hidden = true;
    }

    /**
     * Relies on the hidden flag, which changes when a fade starts rather than when it ends.
     */
    public void toggle(boolean animated) {
        if (hidden) {
            show(animated);
        } else {
            hide(animated);
        }
    }

    /**
     * Always four items, one per action, all of one view type.
     */
    private class ItemAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return actionIds.length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItem(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createItem only builds ItemViewHolders.
            bindItem((ItemViewHolder) holder, position);
        }

        public ItemViewHolder createItem(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.frame_context_item, parent, false);

            return new ItemViewHolder(view);
        }

        /**
         * Example: position 1 gives the queue icon, the add-to-queue label and action id 2.
         */
        public void bindItem(ItemViewHolder viewHolder, int position) {
            viewHolder.setIcon(actionIcons[position]);
            viewHolder.bindLabel(context.getString(actionLabels[position]));
            viewHolder.setupTouch(actionIds[position]);
        }
    }

    /**
     * Holds one icon and its gesture detector; the listeners set at bind time capture the action
     * id and label, so a rebind replaces them.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private GestureDetector gestureDetector;

        public ItemViewHolder(View itemView) {
            super(itemView);

            // With SingleTapListener the detector answers true only for the up of a single tap.
            gestureDetector = new GestureDetector(itemView.getContext().getApplicationContext(), new SingleTapListener());
            icon = (ImageView) itemView.findViewById(R.id.image);
        }

        public void setIcon(int resId) {
            icon.setImageResource(resId);
        }

        /**
         * A long press shows the label as a toast, and the same text is the icon's content
         * description.
         */
        public void bindLabel(String label) {
            icon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    toastHelper.show(view.getContext(), label);
                    return true;
                }
            });
            icon.setContentDescription(label);
        }

        /**
         * Touches are not consumed, so the icon's own handling, including its long click, still
         * runs.
         */
        public void setupTouch(final int actionId) {
            icon.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // The anchor is clickable only while the forwarded event passes through its
                    // onTouchEvent, which needs it clickable to draw pressed state and the ripple,
                    // so it reacts to icon touches but not to touches of its own.
                    anchor.setClickable(true);

                    int[] iconLocation = new int[2];
                    icon.getLocationOnScreen(iconLocation);
                    float x = iconLocation[0], y = iconLocation[1];

                    // The event is shifted by the icon's screen position so the ripple shows over
                    // the icon inside the anchor, then shifted back for the icon's own handling.
                    event.offsetLocation(x, y);
                    ripple.setHotspot(x, y);

                    anchor.onTouchEvent(event);
                    anchor.setClickable(false);
                    // The shift is undone before the detector sees the event, so all events it
                    // compares stay in the icon's coordinates.
                    event.offsetLocation(-x, -y);

                    // True only for the up of a single tap, so an action fires once per tap and
                    // not on down or move.
                    if (gestureDetector.onTouchEvent(event)) {
                        // the settings action (3) opens the overflow popup menu instead
                        if (actionId != 3) {
                            if (listener != null) {
                                listener.onActionSelected(actionId);
                            }
                        } else {
                            // A new popup on each tap of action 3, filled by rebuildMenu with the
                            // current mode before it is shown.
                            popupMenu = new PopupMenu(context, icon);
                            rebuildMenu();
                            popupMenu.show();
                        }
                    }

                    return false;
                }
            });
        }

        /**
         * Every other callback keeps the default false, so the detector reports nothing but taps.
         */
        private class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        }
    }
}
