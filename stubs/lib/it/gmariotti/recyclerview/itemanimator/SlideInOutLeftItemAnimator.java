// Stand-in for RecyclerViewItemAnimators' SlideInOutLeftItemAnimator (it.gmariotti, not served here):
// added items slide in from the left edge of the list, removed items slide out to it, moved items
// glide to their new place.
package it.gmariotti.recyclerview.itemanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Item animations are queued as Slide records in pending by the animate calls, and
 * runPendingAnimations starts them all at once on each view's ViewPropertyAnimator. Each Slide
 * then moves to running until finish runs: when its animation ends, or when endAnimation or
 * endAnimations cut it short. The done flag lets finish run only once, and finish resets the
 * view's translation and alpha. It then reports the matching finished event, and it signals that
 * all animations are done once both lists are empty.
 */
public class SlideInOutLeftItemAnimator extends SimpleItemAnimator {

    private static final int ADD = 0;
    private static final int REMOVE = 1;
    private static final int MOVE = 2;
    private static final int CHANGE = 3;

    private final RecyclerView recyclerView;
    private final List<Slide> pending = new ArrayList<>();
    private final List<Slide> running = new ArrayList<>();

    public SlideInOutLeftItemAnimator(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // A changed item keeps its holder, so a change animates at most as a move.
        setSupportsChangeAnimations(false);
    }

    /**
     * One item travelling from its present translation to the target; the view is reset and the
     * animator told when it ends or is cut short.
     */
    private class Slide extends AnimatorListenerAdapter {
        final RecyclerView.ViewHolder holder;
        final int kind;
        boolean done;

        Slide(RecyclerView.ViewHolder holder, int kind) {
            this.holder = holder;
            this.kind = kind;
        }

        void start() {
            View view = holder.itemView;
            running.add(this);
            long duration;
            if (kind == ADD) {
                dispatchAddStarting(holder);
                duration = getAddDuration();
            } else if (kind == REMOVE) {
                dispatchRemoveStarting(holder);
                duration = getRemoveDuration();
            } else if (kind == MOVE) {
                dispatchMoveStarting(holder);
                duration = getMoveDuration();
            } else {
                dispatchChangeStarting(holder, true);
                duration = getChangeDuration();
            }
            float targetX = kind == REMOVE ? -recyclerView.getWidth() : 0f;
            view.animate().translationX(targetX).translationY(0f).alpha(kind == REMOVE ? 0f : 1f)
                    .setDuration(duration).setListener(this).start();
        }

        void finish() {
            if (done) {
                return;
            }
            done = true;
            View view = holder.itemView;
            view.animate().setListener(null);
            view.setTranslationX(0f);
            view.setTranslationY(0f);
            view.setAlpha(1f);
            pending.remove(this);
            running.remove(this);
            if (kind == ADD) {
                dispatchAddFinished(holder);
            } else if (kind == REMOVE) {
                dispatchRemoveFinished(holder);
            } else if (kind == MOVE) {
                dispatchMoveFinished(holder);
            } else {
                dispatchChangeFinished(holder, true);
            }
            if (!isRunning()) {
                dispatchAnimationsFinished();
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            finish();
        }
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        holder.itemView.setTranslationX(-recyclerView.getWidth());
        holder.itemView.setAlpha(0f);
        pending.add(new Slide(holder, ADD));
        return true;
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        pending.add(new Slide(holder, REMOVE));
        return true;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        return glide(holder, MOVE, fromX, fromY, toX, toY);
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
                                 int fromLeft, int fromTop, int toLeft, int toTop) {
        if (oldHolder != newHolder) {
            // Only reached for holders the list could not reuse: the old one leaves at once and
            // the new one takes its place.
            dispatchChangeFinished(oldHolder, true);
            if (newHolder != null) {
                dispatchChangeFinished(newHolder, false);
            }
            return false;
        }
        return glide(oldHolder, CHANGE, fromLeft, fromTop, toLeft, toTop);
    }

    /**
     * The view is put back where it was drawn before the layout and glides to its new place.
     */
    private boolean glide(RecyclerView.ViewHolder holder, int kind, int fromX, int fromY, int toX, int toY) {
        View view = holder.itemView;
        fromX += (int) view.getTranslationX();
        fromY += (int) view.getTranslationY();
        endAnimation(holder);
        if (fromX == toX && fromY == toY) {
            if (kind == MOVE) {
                dispatchMoveFinished(holder);
            } else {
                dispatchChangeFinished(holder, true);
            }
            return false;
        }
        view.setTranslationX(fromX - toX);
        view.setTranslationY(fromY - toY);
        pending.add(new Slide(holder, kind));
        return true;
    }

    @Override
    public void runPendingAnimations() {
        List<Slide> starting = new ArrayList<>(pending);
        pending.clear();
        for (Slide slide : starting) {
            slide.start();
        }
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        item.itemView.animate().cancel();
        for (Slide slide : new ArrayList<>(pending)) {
            if (slide.holder == item) {
                slide.finish();
            }
        }
        for (Slide slide : new ArrayList<>(running)) {
            if (slide.holder == item) {
                slide.finish();
            }
        }
    }

    @Override
    public void endAnimations() {
        List<Slide> all = new ArrayList<>(pending);
        all.addAll(running);
        for (Slide slide : all) {
            slide.holder.itemView.animate().cancel();
            slide.finish();
        }
    }

    @Override
    public boolean isRunning() {
        return !pending.isEmpty() || !running.isEmpty();
    }
}
