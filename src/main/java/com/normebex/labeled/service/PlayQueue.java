/*
 * Holds the play queue as two parallel lists of entries, a normal order and a shuffled order. Each
 * entry pairs an audio id with a queue id that is unique across all queues. Positions passed in
 * are read against whichever list is active, while inserts and removals are applied to both lists
 * so that they hold the same entries. Shuffling rearranges only the shuffled list around the
 * current entry, and restoring order maps the current entry back to its index in the normal list.
 */
package com.normebex.labeled.service;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PlayQueue {

    //Behaviour:
    //The play queue can internally consist of a the normal list or a shuffled list.
    //For both lists, individual QueueItems are ids of songs and unique positions in the lists.
    //The unique id is needed because songs might come multiple times in the lists.
    //By default, the contents of the lists are identical.

    private boolean shuffled = false;

    /**
     * Static, so queue ids stay unique across every PlayQueue instance and are not reset by clear.
     */
    private static int nextId = 0;
    private static final String TAG = PlayQueue.class.getSimpleName();

    private List<QueueItem> items = new ArrayList<>();
    private List<QueueItem> shuffledItems = new ArrayList<>();

    /**
     * Entries compare by both ids, so the same audio id can appear several times under different
     * queue ids.
     */
    private class QueueItem {
        private int id, queueId;

        private QueueItem(int id, int queueId) {
            this.id = id;
            this.queueId = queueId;
        }

        private int getId() {
            return id;
        }

        private int getQueueId() {
            return queueId;
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof QueueItem) {
                QueueItem compare = (QueueItem) other;
                return compare.getId() == this.id && compare.getQueueId() == this.queueId;
            }

            // Objects that are not entries fall back to identity comparison and never match.
            return super.equals(other);
        }
    }

    /**
     * Linear search that returns the first index holding that queue id, or -1 if none does.
     */
    private static int indexOfQueueId(List<QueueItem> queue, int queueId) {
        for (int i = 0; i < queue.size(); i++) {
            QueueItem item = queue.get(i);
            if (item.getQueueId() == queueId) {
                return i;
            }
        }

        return -1;
    }

    private int generateId() {
        return nextId++;
    }

    private List<QueueItem> currentList() {
        return (shuffled ? shuffledItems : items);
    }

    private boolean isValidIndex(int position) {
        return !isEmpty() && position >= 0 && position < size();
    }

    public int getAudioIdAt(int position) {
        int id = -1;

        if (isValidIndex(position)) {
            QueueItem item = currentList().get(position);
            id = item.getId();
        }

        return id;
    }

    public void clear() {
        items.clear();
        shuffledItems.clear();
    }

    /**
     * Walks the normal list and removes every entry whose audio id is listed, removing the same
     * entry from the shuffled list by equals.
     */
    public void removeAudioIds(List<Integer> ids) {
        Iterator<QueueItem> iterator = items.iterator();

        while (iterator.hasNext()) {
            QueueItem item = iterator.next();
            if (ids.contains(item.getId())) {
                iterator.remove();
                shuffledItems.remove(item);
            }
        }
    }

    /**
     * If queueId is not found, both indices are -1, so new entries go to the front. Every new
     * entry is added at the same index, so ids [a, b] inserted after X end up as X, b, a.
     */
    public void insertAfter(List<Integer> ids, int queueId) {
        int normalPos = indexOfQueueId(items, queueId);
        int originPos = normalPos + 1;

        int shufflePos = indexOfQueueId(shuffledItems, queueId);
        int shuffleOffset = shufflePos + 1;

        for (int id : ids) {
            QueueItem item = new QueueItem(id, generateId());
            items.add(originPos, item);
            shuffledItems.add(shuffleOffset, item);
        }
    }

    public void setAll(int[] audioIds) {
        clear();

        for (int id : audioIds) {
            items.add(new QueueItem(id, generateId()));
        }

        // The shuffled list starts as a copy of the normal order; the shuffled flag is not changed
        // here.
        shuffledItems = new ArrayList<>(items);
    }

    public int getQueueIdAt(int position) {
        int queueId = -1;

        if (isValidIndex(position)) {
            QueueItem item = currentList().get(position);
            queueId = item.getQueueId();
        }

        return queueId;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Reports the normal list's size; a different shuffled size is only logged.
     */
    public int size() {
        int size = items.size();

        if (size != shuffledItems.size()) {
            Log.w(TAG, "Queue size mismatch!");
        }

        return size;
    }

    public QueueItem getItem(int position) {
        if (isValidIndex(position)) {
            return currentList().get(position);
        }

        return null;
    }

    public int indexOfItem(int queueId) {
        List<QueueItem> list = currentList();
        return indexOfQueueId(list, queueId);
    }

    /**
     * Removes the entry at that position from the active list, then removes the same entry from
     * the other list by equals.
     */
    public void removeAt(int position) {
        if (shuffled) {
            QueueItem item = shuffledItems.remove(position);
            items.remove(item);

        } else {
            QueueItem item = items.remove(position);
            shuffledItems.remove(item);
        }
    }

    /**
     * Shuffles, then moves the entry at position to the front, which is why the new position is
     * always 0. An invalid position gives null, so nothing is moved and the fresh shuffle is kept.
     */
    public int shuffleAround(int position) {
        int newPos = 0;

        QueueItem playing = getItem(position);
        Collections.shuffle(shuffledItems);
        if (shuffledItems.remove(playing)) {
            shuffledItems.add(0, playing);
        }
        shuffled = true;

        return newPos;
    }

    //If called while shuffled, returns the play position of the unshuffled list
    public int restoreOrder(int position) {
        // The queue id is read while still shuffled, then looked up in the normal list; an invalid
        // position yields -1.
        int queueId = getQueueIdAt(position);
        shuffled = false;

        return indexOfItem(queueId);
    }
}
