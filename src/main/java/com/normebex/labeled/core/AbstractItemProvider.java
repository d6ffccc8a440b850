package com.normebex.labeled.core;

import android.content.Context;

import com.normebex.labeled.model.Item;

// Provides items and their ids; subclasses query the actual data.
public abstract class AbstractItemProvider<I extends Item> {
    /**
     * Base for item providers: holds the context, a sort order and a search mode, and notifies a
     * single listener when they change.
     */
    private Context context;
    private int sortOrder;
    private int searchMode;
    private boolean changePending;

    private CursorChangeListener listener;

    public interface CursorChangeListener {
        void onChanged();
    }

    public AbstractItemProvider(Context context, int sortOrder) {
        this.changePending = false;
        this.context = context;
        this.sortOrder = sortOrder;
    }

    /**
     * Stores both values and then notifies the listener, so subclasses must finish requerying before
     * calling this.
     */
    public void setSortOrder(int sortOrder, int searchMode) {
        this.sortOrder = sortOrder;
        this.searchMode = searchMode;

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

    public int getSortOrder() {
        return sortOrder;
    }
}
