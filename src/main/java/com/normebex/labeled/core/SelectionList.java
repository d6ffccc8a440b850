package com.normebex.labeled.core;

import com.normebex.labeled.model.Item;
import com.normebex.labeled.util.IntArrayUtils;

import java.util.ArrayList;

// A list that provides item ids on which an action like adding labels can be applied.
// The listener is notified when the selection or the provider's items change.
public class SelectionList<I extends Item, P extends AbstractItemProvider<I>> {
    /**
     * Marks the next provider change as self-caused so it is not passed on; nothing in this class
     * sets it to true.
     */
    private boolean ignoreChange = false;
    private SelectionChangeListener listener;

    /**
     * allIds mirrors the provider order; selectedIds is always a subset in any order.
     */
    private int[] allIds;
    private int[] selectedIds;
    private P provider;

    @SuppressWarnings("unused")
    public interface SelectionChangeListener {
        void onChanged();
    }

    public SelectionList(final P provider, SelectionChangeListener listener) {
        this.listener = listener;
        this.provider = provider;

        this.allIds = provider.getIds();
        // At the start every id is selected; the clone keeps the two arrays independent.
        this.selectedIds = allIds.clone();

        // set the provider listener
        provider.setChangeListener(new AbstractItemProvider.CursorChangeListener() {
            @Override
            public void onChanged() {
                // update selection accordingly
                SelectionList.this.allIds = provider.getIds();

                // check for overlap between the selected ids and the newly
                // retrieved ids. Old ids like removed songs shall be removed.
                ArrayList<Integer> list = new ArrayList<>();
                for(int id : SelectionList.this.selectedIds) {
                    if(IntArrayUtils.contains(SelectionList.this.allIds, id)) {
                        list.add(id);
                    }
                }

                SelectionList.this.selectedIds = IntArrayUtils.toArray(list);

                // if we made the modification, ignore this event
                if(!SelectionList.this.ignoreChange) {
                    if(SelectionList.this.listener != null) {
                        SelectionList.this.listener.onChanged();
                    }
                } else {
                    // The flag is reset after swallowing one event, so only one notification is
                    // skipped.
                    ignoreChange = false;
                }
            }
        });
    }

    public int getSize() {
        return selectedIds == null ? 0 : selectedIds.length;
    }

    public I getItem(int index) {
        // The index counts within the selection. It is mapped to the id, then to the provider
        // position; an id missing from allIds gives -1.
        return provider.getItem(IntArrayUtils.indexOf(allIds, selectedIds[index]));
    }

    public void setSelectedIds(int[] selectedIds) {
        // Null means select everything again. A non-null array is stored without copying, so later
        // changes by the caller show through.
        if(selectedIds == null) {
            this.selectedIds = allIds.clone();
        } else {
            this.selectedIds = selectedIds;
        }

        if(listener != null) {
            listener.onChanged();
        }
    }

    public int indexOf(int id) {
        return IntArrayUtils.indexOf(selectedIds, id);
    }

    public int[] getSelectedIds() {
        // Returns the internal array; callers must not modify it.
        return selectedIds;
    }
}
