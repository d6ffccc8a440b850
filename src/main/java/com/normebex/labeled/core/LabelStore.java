/*
 * Keeps every label in memory, keyed by its id, mirrors each change to the label database, and
 * then tells each registered listener. One shared instance is created on first request, and its
 * constructor fills the cache from the database at once. Links between labels and songs are never
 * cached here: addSongs and removeSongs write straight to the database and only notify, so readers
 * must ask the database for them.
 */
package com.normebex.labeled.core;

import android.util.SparseArray;

import com.normebex.labeled.database.LabelDatabase;
import com.normebex.labeled.model.Label;

import java.util.LinkedList;
import java.util.List;

public class LabelStore {
    private static LabelStore instance;

    private LabelDatabase database;
    private SparseArray<Label> labels;
    private List<LabelStoreListener> listeners;

    public interface LabelStoreListener {
        void onLabelAdded(Label label);
        void onLabelUpdated(Label label);
        void onLabelRemoved(int labelId);
        void onSongsChanged(boolean add, int labelId, int[] audioIds);
        void onLabelsLoaded();
    }

    private LabelStore(LabelDatabase database) {
        this.database = database;
        listeners = new LinkedList<>();
        labels = new SparseArray<>();

        load();
    }

    /**
     * Synchronized lazy creation; the database passed on later calls is ignored, and the first one
     * stays bound to the store.
     */
    public static synchronized LabelStore getInstance(LabelDatabase database) {
        if(instance == null) {
            instance = new LabelStore(database);
        }

        return instance;
    }

    /**
     * Drops the label from the cache before deleting it from the database, then tells every
     * listener; an id that is not cached still reaches the database and the listeners.
     */
    public void removeLabel(int id) {
        labels.remove(id);
        database.deleteLabel(id);

        for(LabelStoreListener l : listeners) {
            l.onLabelRemoved(id);
        }
    }

    /**
     * Song assignments are not cached, so only the database and the listeners see this change; the
     * first argument true marks it as an addition.
     */
    public void addSongs(int labelId, int[] audioIds) {
        // update database
        database.addLabelToAudios(labelId, audioIds);

        // update listeners
        for(LabelStoreListener l : listeners) {
            l.onSongsChanged(true, labelId, audioIds);
        }
    }

    public void addLabel(Label label) {
        database.addLabel(label);
        labels.put(label.getId(), label);
        for(LabelStoreListener l : listeners) {
            l.onLabelAdded(label);
        }
    }

    public void addListener(LabelStoreListener listener) {
        listeners.add(listener);
    }

    /**
     * SparseArray keeps its keys sorted, so labels come out in ascending id order, matching
     * getLabelIds index for index.
     */
    public Label[] getLabels() {
        Label[] ret = new Label[labels.size()];
        for(int i = 0; i < ret.length; i++) {
            ret[i] = labels.valueAt(i);
        }
        return ret;
    }

    /**
     * The result has the same length and order as ids; an id missing from the cache leaves null in
     * its slot.
     */
    public Label[] getLabelsByIds(int[] ids) {
        Label[] ret = new Label[ids.length];
        for(int i = 0; i < ret.length; i++) {
            ret[i] = labels.get(ids[i]);
        }
        return ret;
    }

    public void removeSongs(int labelId, int[] audioIds) {
        database.removeLabelFromAudios(labelId, audioIds);

        // update listeners
        for(LabelStoreListener l : listeners) {
            l.onSongsChanged(false, labelId, audioIds);
        }
    }

    public void updateLabel(Label newLabel) {
        labels.put(newLabel.getId(), newLabel);
        database.updateLabel(newLabel);

        for(LabelStoreListener l : listeners) {
            l.onLabelUpdated(newLabel);
        }
    }

    public void removeListener(LabelStoreListener listener) {
        listeners.remove(listener);
    }

    public int[] getLabelIds() {
        int[] ret = new int[labels.size()];
        for(int i = 0; i < ret.length; i++) {
            ret[i] = labels.keyAt(i);
        }
        return ret;
    }

    /**
     * Adds to the cache without clearing it: a label with the same id is replaced, and labels
     * already cached stay. The constructor calls this before any listener can register, so only
     * later calls reach onLabelsLoaded.
     */
    public void load() {
        // get the raw label data from database
        Label[] raw = database.getAllLabels();

        // now put them into the store class
        for(Label label : raw) {
            labels.put(label.getId(), label);
        }

        // notify
        for(LabelStoreListener l : listeners) {
            l.onLabelsLoaded();
        }
    }
}
