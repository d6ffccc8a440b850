package com.normebex.labeled.core;

import android.content.Context;

import com.normebex.labeled.model.Item;

// Provides items and their ids; subclasses query the actual data.
public abstract class AbstractItemProvider<I extends Item> {
    /**
     * Base for item providers: holds the context and a position range and notifies a single
     * listener when the range changes.
     */
    private Context context;
    private int position;
    private int count;
    private boolean changePending;

    private CursorChangeListener listener;

    public interface CursorChangeListener {
        void onChanged();
    }

    public AbstractItemProvider(Context context, int position) {
        this.changePending = false;
        this.context = context;
        this.position = position;
    }

    /**
     * Stores the range and then notifies the listener, so subclasses must finish requerying before
     * calling this.
     */
    public void setPositionRange(int mPosition, int mCount) {
        this.position = mPosition;
        this.count = mCount;

        if(listener != null) {
            listener.onChanged();
        }
    }

    /**
     * Only one listener is kept; setting another replaces the first.
     */
    public final void setChangeListener(CursorChangeListener listener) {
        this.listener = listener;
    }

    public abstract I getItem(int position);

    public abstract int[] getIds();

    public final Context getContext() {
        return context;
    }

    public int getPosition() {
        return position;
    }
}
