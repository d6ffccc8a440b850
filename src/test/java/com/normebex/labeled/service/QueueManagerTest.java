/*
 * Checks QueueManager's play order on the default library: next() returning the new position or
 * -1, repeat and shuffle modes, removals, insertions, an empty queue and the skipping of songs
 * carrying the ignore label. Each test uses the queue setUp builds with -1 as the ignore-label id,
 * except the last, which builds one with a real label id; ids() reads the audio ids back position
 * by position.
 */
package com.normebex.labeled.service;

import com.normebex.labeled.core.LabeledContext;
import com.normebex.labeled.database.LabelDatabase;
import com.normebex.labeled.model.Label;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.MediaStoreProvider;
import standin.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QueueManagerTest {
    private LabeledContext app;
    private QueueManager queue;

    @Before
    public void setUp() {
        app = (LabeledContext) new Phone(MediaStoreProvider.DEFAULT_LIBRARY).app;
        // A fresh Phone before every test keeps labels added by one test out of the next.
        queue = new QueueManager(app.getMediaStoreQuery(), -1);
    }

    private List<Integer> ids() {
        List<Integer> ids = new ArrayList<>();
        // Positions 0 to size() - 1 in play order, which after shuffling is the shuffled order.
        for (int i = 0; i < queue.size(); i++) {
            ids.add(queue.getAudioIdAt(i));
        }
        return ids;
    }

    @Test
    public void theEndOfTheQueueFollowsTheRepeatMode() {
        // Songs 1, 2, 3 starting at position 2, the last one; with repeat mode 0 a skip past the
        // end returns -1 and song 3 stays current, while mode 2 wraps to position 0.
        queue.setQueue(new int[]{1, 2, 3}, 2);
        queue.setRepeatMode(0, false);
        assertEquals(-1, queue.next(true));
        assertEquals(3, queue.getCurrentAudioId());

        queue.setRepeatMode(2, false);
        assertEquals(0, queue.next(false));

        // Repeat one: a finished song (false) plays again; a user's skip (true) moves on and
        // stops after the last.
        queue.setRepeatMode(1, false);
        assertEquals(0, queue.next(false));
        assertEquals(1, queue.next(true));
        queue.setPosition(2, false);
        assertEquals(-1, queue.next(true));
    }

    @Test
    public void shuffleAndRestoreKeepTheCurrentSong() {
        // Song 4 at position 3 is current; turning shuffle on moves it to position 0 and reorders
        // the rest, checked as the same six ids once sorted.
        queue.setQueue(new int[]{1, 2, 3, 4, 5, 6}, 3);
        queue.setShuffleMode(1, false);
        assertEquals(0, queue.getPosition());
        assertEquals(4, queue.getCurrentAudioId());
        List<Integer> shuffled = ids();
        Collections.sort(shuffled);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), shuffled);

        queue.setPosition(2, false);
        int playing = queue.getCurrentAudioId();
        // Turning shuffle off restores 1 to 6 in order and follows the playing song, so song n
        // ends at position n - 1.
        queue.setShuffleMode(0, false);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), ids());
        assertEquals(playing - 1, queue.getPosition());
        assertEquals(playing, queue.getCurrentSong().getId());
    }

    @Test
    public void removalsKeepTheCurrentSongOrMoveToTheNextOrPrevious() {
        queue.setQueue(new int[]{1, 2, 3, 4, 5}, 2);
        // Removing position 0 shifts the current song 3 down one place but keeps it playing.
        queue.removeAt(0, true);
        assertEquals(3, queue.getCurrentAudioId());
        queue.removeAt(1, true); // the current one: the next takes its place
        assertEquals(4, queue.getCurrentAudioId());
        queue.setPosition(2, true);
        // The queue is 2, 4, 5 here; position 2 is song 5, so removing it falls back to song 4.
        queue.removeAt(2, true); // the current and last one: the one before it
        assertEquals(Arrays.asList(2, 4), ids());
        assertEquals(4, queue.getCurrentSong().getId());

        queue.setQueue(new int[]{1, 2, 3, 4, 5}, 4);
        // Current song 5 sits at position 4; removing ids 1 and 3 leaves 2, 4, 5 with 5 still
        // current, then removing 5 falls back to 4, and removing 2 from position 0 moves on to 4.
        queue.removeAudioIds(Arrays.asList(1, 3), true);
        assertEquals(Arrays.asList(2, 4, 5), ids());
        assertEquals(5, queue.getCurrentAudioId());
        queue.removeAudioIds(Arrays.asList(5), true);
        assertEquals(4, queue.getCurrentSong().getId());
        queue.setPosition(0, true);
        queue.removeAudioIds(Arrays.asList(2), true);
        assertEquals(4, queue.getCurrentAudioId());
    }

    @Test
    public void insertedSongsFollowTheCurrentOneAndAnEmptyQueuePlaysNothing() {
        queue.setQueue(new int[]{1, 2, 3}, 1);
        // The batch goes in reversed; the library reverses the selection first, so the user's
        // order is kept.
        queue.insertAfterCurrent(Arrays.asList(7, 8));
        // Current song 2 at position 1 gets 8 then 7 right after it and stays current.
        assertEquals(Arrays.asList(1, 2, 8, 7, 3), ids());
        assertEquals(2, queue.getCurrentSong().getId());

        // An empty queue reports -1 for position, id and next(), and null for the song; with
        // shuffle on, an insert still yields 8, 7.
        queue.setQueue(new int[0], 0);
        assertTrue(queue.isEmpty());
        assertEquals(-1, queue.getPosition());
        assertEquals(-1, queue.getCurrentAudioId());
        assertNull(queue.getCurrentSong());
        assertEquals(-1, queue.next(true));
        queue.setShuffleMode(1, true);
        queue.insertAfterCurrent(Arrays.asList(7, 8));
        assertEquals(Arrays.asList(8, 7), ids());
    }

    @Test
    public void songsWithTheIgnoreLabelAreSkipped() {
        LabelDatabase db = app.getDatabase();
        db.addLabel(new Label("ignore", 0xFF000000, false, false));
        int ignore = db.getLabelIdByTitle("ignore");
        // Songs 2 and 3 carry the ignore label; the queue is rebuilt with its id so the skip
        // applies.
        db.addLabelToAudio(ignore, 2);
        db.addLabelToAudio(ignore, 3);
        queue = new QueueManager(app.getMediaStoreQuery(), ignore);
        queue.setQueue(new int[]{1, 2, 3, 4}, 0);
        // From position 0, next(false) passes over positions 1 and 2 and lands on 3, song 4.
        assertEquals(3, queue.next(false));
        assertEquals(4, queue.getCurrentAudioId());
        queue.setQueue(new int[]{2, 3}, 0); // all ignored, repeat all: the search ends
        // With both songs ignored, next(false) returns position 1 rather than skipping on.
        assertEquals(1, queue.next(false));
    }
}
