package com.normebex.labeled.service;

import android.util.Log;

import com.normebex.labeled.database.MediaStoreQuery;
import com.normebex.labeled.model.AudioItem;

import java.util.List;

/**
 * Tracks the play position in a PlayQueue and applies the repeat, shuffle and ignore-label rules.
 */
public class QueueManager {
    public interface QueueListener {
        void onShuffleChanged(int mode, boolean byUser);
        void onQueueChanged(PlayQueue queue, int newQueuePosition);
        void onPositionChanged(int oldPosition, int newPosition, boolean byUser);
        void onRepeatChanged(int mode, boolean byUser);
    }

    private PlayQueue queue;
    private MediaStoreQuery library;
    private QueueListener listener;
    private AudioItem currentSong;
    /**
     * Index into the queue's current order, shuffled or not; -1 after setting an empty queue.
     */
    private int position = 0;
    private int repeatMode;
    private int shuffleMode;

    private static final String TAG = QueueManager.class.getSimpleName();
    
    private int ignoredId = -1;
    private int ignoredSkips = 0;

    private void refreshCurrent() {
        currentSong = loadSong(getCurrentAudioId());
    }
    
    public QueueManager(MediaStoreQuery db, int ignoredId) {
        this.ignoredId = ignoredId;
        this.library = db;
        queue = new PlayQueue();
        // Starts with repeat mode 2 (repeat all) and shuffle mode 0.
        repeatMode = 2;
        shuffleMode = 0;

        refreshCurrent();
    }

    public int getCurrentQueueId() {
        return queue.getQueueIdAt(position);
    }

    public int getAudioIdAt(int position) {
        return queue.getAudioIdAt(position);
    }

    /**
     * Tries to move to the next possible position. Returns -1 if no next position is available
     * and the new position otherwise.
     * @param byUser origin of change
     * @return the new position or -1 if no next position is available
     */
    public int next(boolean byUser) {
        int oldPos = getPosition();
        int newPos = -1;

        boolean foundNext = false;

        if (isEmpty()) {
            if (listener != null) {
                listener.onPositionChanged(oldPos, newPos, byUser);
            }
            return newPos;
        }

        switch (repeatMode) {
            case 0: //repeat none
                if (position + 1 < queue.size()) {
                    setPosition(position + 1, byUser);
                    foundNext = true;
                }
                break;

            case 2: //repeat all
                if (position + 1 < queue.size()) {
                    setPosition(position + 1, byUser);
                    foundNext = true;

                } else {
                    foundNext = true;
                    setPosition(0, byUser);
                }
                break;

            case 1: //repeat one
                // In repeat-one mode, a user skip (byUser true) moves on and stops at the end,
                // while automatic advance keeps the same position.
                if (byUser) {
                    if (position + 1 < queue.size()) {
                        setPosition(position + 1, byUser);
                        foundNext = true;
                    }

                } else {
                    foundNext = true;
                }
                break;

            // Unknown modes keep the position and count it as found.
            default:
                foundNext = true;
                break;
        }

        if (foundNext) {
            //Check if we have to ignore the track
            boolean isIgnored = false;
            if (getCurrentSong() != null) {
                for (int label : getCurrentSong().getLabelIds()) {
                    // A track with the ignore label triggers another advance, at most once for
                    // every entry of the queue, so a queue of ignored tracks ends the search.
                    if (label == this.ignoredId) {
                        isIgnored = true;
                    }
                }
            }

            if (isIgnored && ignoredSkips < size()) {
                //search for a new "next"
                ignoredSkips++;
                next(byUser);
                ignoredSkips--;
            }

            // Read after the recursive call, so the result is wherever the skipping stopped.
            newPos = position;
        }

        return newPos;

        //NOTE: Tracks with the ignore tag do count towards the next/prev queue!
    }

    public int getPosition() {
        return position;
    }

    //prev functionalities only in normal queue mode, not when shuffling songs
    public int previous(boolean byUser) {
        if (getPosition() > 0) {
            setPosition(getPosition() - 1, byUser);
        }

        return getPosition();
    }

    /**
     * Sets the position of the internal queue.
     */
    public void setPosition(int position, boolean byUser) {
        // Out-of-range positions are logged and ignored, so listeners are not notified and
        // position keeps its old value.
        if (position < 0 || position >= queue.size()) {
            Log.e(TAG, "Attempted setting invalid queue pos.");
            return;
        }

        int old = this.position;
        this.position = position;
        refreshCurrent();

        if (listener != null) {
            listener.onPositionChanged(old, position, byUser);
        }
    }

    public int getQueueIdAt(int position) {
        return queue.getQueueIdAt(position);
    }

    public void setRepeatMode(int repeatMode, boolean byUser) {
        if (this.repeatMode != repeatMode) {
            this.repeatMode = repeatMode;

            if (listener != null) {
                listener.onRepeatChanged(repeatMode, byUser);
            }
        }
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public int getCurrentAudioId() {
        return queue.getAudioIdAt(position);
    }

    public AudioItem loadSong(int audioId) {
        if (audioId != -1) {
            return library.getSong(audioId);
        }

        return null;
    }

    public void setShuffleMode(int shuffleMode, boolean byUser) {
        if (this.shuffleMode != shuffleMode) {
            this.shuffleMode = shuffleMode;

            int newPos = -1;

            switch (shuffleMode) {
                case 0:
                    //notify queue that it needs to reorder
                        newPos = queue.restoreOrder(position);

                    break;
                case 1:
                    //tell queue to shuffle
                    newPos = queue.shuffleAround(position);
                    break;
            }

            if (listener != null) {
                //notify that queue has changed
                listener.onQueueChanged(queue, newPos);
            }

            // Listeners learn of the new order before the position change, so the new index
            // already refers to it.
            setPosition(newPos, byUser);

            if (listener != null) {
                listener.onShuffleChanged(shuffleMode, byUser);
            }
        }
    }

    public AudioItem getCurrentSong() {
        // A null current song is looked up again on each call; this may repeat the library query.
        if (currentSong == null) {
            refreshCurrent();
        }

        return currentSong;
    }

    public int size() {
        return queue.size();
    }

    public boolean isLastPosition() {
        // True on an empty queue too: position 0 is at least size - 1, which is -1.
        return getPosition() >= size() - 1;
    }

    public boolean isFirstPosition() {
        return getPosition() <= 0;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public int getShuffleMode() {
        return shuffleMode;
    }

    public void insertAfterCurrent(List<Integer> audioIds) {
        // New ids follow the current entry in both orders; the position index stays the same, so
        // the current song is reloaded.
        queue.insertAfter(audioIds, getCurrentQueueId());
        refreshCurrent();

        if (listener != null) {
            listener.onQueueChanged(queue, position);
        }
    }

    public void removeAudioIds(List<Integer> audioIds, boolean byUser) {
        //find the future song the user will play with this removal
        int newPosition = -1;

        //keep align between both lists
        boolean playChanged = false;
        int correction = 0; //correct the position in the queue
        // Counts removed entries before the current one; the current entry itself only shifts when
        // it is removed and the last one.
        for (int i = 0; i <= position; i++) {
            if (i == position) {
                //we need special treatment at the pos where the change happens
                if (isLastPosition() && audioIds.contains(queue.getAudioIdAt(i))) {
                    correction++;
                    playChanged = true;
                }

            } else {
                int qID = queue.getAudioIdAt(i);
                if (audioIds.contains(qID)) {
                    correction++;
                    playChanged = true;
                }
            }
        }

        // Example: position 3 with entries 0 and 2 removed gives a correction of 2, so the new
        // position is 1.
        position -= correction;
        newPosition = position;

        queue.removeAudioIds(audioIds);
        refreshCurrent();

        if (listener != null) {
            listener.onQueueChanged(queue, newPosition);
            if (playChanged) {
                listener.onPositionChanged(-1, newPosition, byUser);
            }
        }
    }

    public void setListener(QueueListener listener) {
        this.listener = listener;
    }

    public void removeAt(int position, boolean byUser) {
        int newPosition = -1;
        boolean playChanged = false;

        //calculate the future play position
        if (position < this.position) {
            newPosition = this.position - 1;
            playChanged = true;

        } else if (position == this.position && isLastPosition()) { //-1 not removed at the end
            newPosition = this.position - 1;
            playChanged = true;

        } else {
            //nothing, the current song will keep playing
            newPosition = this.position;
        }

        queue.removeAt(position);
        this.position = newPosition;
        refreshCurrent();

        if (listener != null) {
            listener.onQueueChanged(queue, newPosition);
            if (playChanged) {
                listener.onPositionChanged(-1, newPosition, byUser);
            }
        }
    }

    public void setQueue(int[] audioIds, int position) {
        if (audioIds.length == 0) {
            Log.w(TAG, "audioIds of zero elements!");
        }

        int newPosition = position;

        //currPos = -1 if there were no elements
        if (audioIds.length <= 0) {
            newPosition = -1;
        }

        this.position = newPosition;
        queue.setAll(audioIds);
        refreshCurrent();

        if (listener != null) {
            listener.onQueueChanged(queue, newPosition);
        }
    }

    public int positionOfQueueId(int queueId) {
        return queue.indexOfItem(queueId);
    }
}
