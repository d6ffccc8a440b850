/*
 * Cross-fades a Fresco array drawable between its layers: showLayer marks one layer on and the
 * rest off, and the following draw calls move each layer's alpha toward 255 or 0 over the set
 * duration. A small state machine in draw snapshots the current alphas and start time on the first
 * frame, then derives progress from elapsed time and keeps invalidating itself until every layer
 * has arrived. Layer alphas are scaled by the drawable's own alpha, except layer 0, which is
 * always drawn opaque.
 */
package com.normebex.labeled.views;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.facebook.common.internal.Preconditions;

import java.util.Arrays;

public class CrossfadeDrawable extends com.facebook.drawee.drawable.ArrayDrawable {

    private static final int STATE_UNINITIALIZED = 0;
    private static final int STATE_TRANSITIONING = 1;
    private static final int STATE_FINISHED = 2;

    private final Drawable[] layers;

    int[] startAlpha;
    int[] currentAlpha;
    int alpha;
    boolean[] layerOn;

    long startTime;
    int state;
    int duration;

    /**
     * Above zero while a layer's alpha is set during drawing, so an invalidation coming back from
     * that layer is ignored instead of scheduling another frame.
     */
    int drawDepth;

    public CrossfadeDrawable(Drawable[] layers) {
        super(layers);

        Preconditions.checkState(layers.length >= 1, "At least one layer required!");

        this.layers = layers;
        this.startAlpha = new int[layers.length];
        this.currentAlpha = new int[layers.length];
        this.alpha = 255;
        this.layerOn = new boolean[layers.length];
        this.drawDepth = 0;

        reset();
    }

    private void drawLayer(Canvas canvas, Drawable layer, int alpha) {
        if (layer == null || alpha <= 0) {
            return;
        }

        drawDepth++;
        layer.mutate().setAlpha(alpha);
        drawDepth--;

        layer.draw(canvas);
    }

    /**
     * Each layer moves 255 × progress from its start. Example: progress 0.5 takes an on layer from
     * 0 to 127 and an off layer from 255 to 127; values clamp to 0..255, so progress above 1 ends
     * exactly. Returns true only when every on layer is at 255 and every off layer at 0.
     */
    private boolean updateAlphas(float progress) {
        boolean allTransitionsDone = true;

        for (int i = 0; i < layers.length; i++) {
            int dir = layerOn[i] ? 1 : -1;
            currentAlpha[i] = (int) (dir * 0xFF * progress + startAlpha[i]);

            if (currentAlpha[i] < 0) {
                currentAlpha[i] = 0;
            }

            if (currentAlpha[i] > 0xFF) {
                currentAlpha[i] = 0xFF;
            }

            if (layerOn[i] && currentAlpha[i] < 0xFF) {
                allTransitionsDone = false;
            }

            if (!layerOn[i] && currentAlpha[i] > 0) {
                allTransitionsDone = false;
            }
        }

        return allTransitionsDone;
    }

    /**
     * Starts with only layer 0 on and fully opaque, and nothing to animate.
     */
    private void reset() {
        state = STATE_FINISHED;
        Arrays.fill(startAlpha, 0);
        startAlpha[0] = 0xFF;
        Arrays.fill(currentAlpha, 0);
        currentAlpha[0] = 0xFF;
        Arrays.fill(layerOn, false);
        layerOn[0] = true;
    }

    protected long getTime() {
        return SystemClock.uptimeMillis();
    }

    public void setDuration(int duration) {
        this.duration = duration;

        // A running fade restarts from the current alphas with the new duration on the next draw.
        if (state == STATE_TRANSITIONING) {
            state = STATE_UNINITIALIZED;
        }
    }

    /**
     * Starts a fade from wherever the alphas are now, so a call during a fade continues from the
     * current mix; an index outside the layers throws.
     */
    public void showLayer(int layerIndex) {
        state = STATE_UNINITIALIZED;
        Arrays.fill(layerOn, false);
        layerOn[layerIndex] = true;

        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        boolean allTransitionsDone = true;

        switch (state) {
            case STATE_UNINITIALIZED:
                System.arraycopy(currentAlpha, 0, startAlpha, 0, layers.length);
                startTime = getTime();

                // A zero duration finishes in this first frame, so the transitioning branch never
                // runs with duration 0.
                float progress = duration == 0 ? 1f : 0f;
                allTransitionsDone = updateAlphas(progress);

                state = allTransitionsDone ? STATE_FINISHED : STATE_TRANSITIONING;

                break;
            case STATE_TRANSITIONING:
                Preconditions.checkState(duration > 0);

                long elapsed = getTime() - startTime;

                float percent = (float) elapsed / duration;
                allTransitionsDone = updateAlphas(percent);

                state = allTransitionsDone ? STATE_FINISHED : STATE_TRANSITIONING;

                break;
            default:
                break;
        }

        for (int i = 0; i < layers.length; i++) {
            // Example: current alpha 200 with drawable alpha 128 draws at 100.
            int layerAlpha = currentAlpha[i] * alpha / 0xFF;

            if (i == 0) {
                layerAlpha = 255;
            }

            drawLayer(canvas, layers[i], layerAlpha);
        }

        // Schedules the next frame until the fade completes.
        if (!allTransitionsDone) {
            invalidateSelf();
        }
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void invalidateSelf() {
        if (drawDepth == 0) {
            super.invalidateSelf();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }
    }
}
