/*
 * Tests LabelDatabase searches and label marks, with labels and song links set through LabelStore.
 * Searches use a small syntax: a space means AND, a comma means OR, and "!" excludes a label. The
 * reserved words "untagged" and "awaiting" match regardless of case. An unknown or blank query
 * returns null instead of an empty array. The expected results for sort type 1 come from
 * byTitleDescending, which sorts by the media store's titles, independently of the database.
 */
package com.normebex.labeled.database;

import standin.MediaStoreProvider;
import standin.Phone;
import com.normebex.labeled.core.LabelStore;
import com.normebex.labeled.core.LabeledContext;
import com.normebex.labeled.model.Label;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class LabelDatabaseTest {
    private LabeledContext app;
    private LabelStore store;
    private LabelDatabase db;

    @Before
    public void setUp() {
        app = (LabeledContext) new Phone(MediaStoreProvider.DEFAULT_LIBRARY).app;
        store = app.getLabelStore();
        db = app.getDatabase();
    }

    /**
     * Each call adds a non-read-only label and then links the songs to it. The id is read from the
     * Label after addLabel, so adding it must set that id.
     */
    private int label(String title, boolean unlabelable, int... songs) {
        Label label = new Label(title, 0xFF00FF00, false, unlabelable);
        store.addLabel(label);
        store.addSongs(label.getId(), songs);
        return label.getId();
    }

    /** The ids sorted by title from Z to A (sort type 1), as the media store holds them. */
    private int[] byTitleDescending(int... ids) {
        List<Integer> list = new ArrayList<>();
        for (int id : ids) list.add(id);
        MediaStoreQuery songs = app.getMediaStoreQuery();
        // reversed() turns the ascending title comparator into Z to A.
        list.sort(Comparator.comparing((Integer id) -> songs.getSong(id).getTitle()).reversed());
        return list.stream().mapToInt(Integer::intValue).toArray();
    }

    @Test
    public void searchCombinesLabelsAndKeepsTheSortOrder() {
        label("rock", false, 1, 2, 3, 5);
        label("pop", false, 2, 3, 4);

        // With rock {1,2,3,5} and pop {2,3,4}: AND gives {2,3}, OR gives {1..5}, rock !pop gives
        // {1,5}, and !rock pop gives {4}.
        assertArrayEquals(byTitleDescending(2, 3), db.searchAudioIds("rock pop", 1));
        assertArrayEquals(byTitleDescending(1, 2, 3, 4, 5), db.searchAudioIds("rock,pop", 1));
        assertArrayEquals(byTitleDescending(1, 5), db.searchAudioIds("rock !pop", 1));
        assertArrayEquals(byTitleDescending(4), db.searchAudioIds("!rock pop", 1));
        assertNull(db.searchAudioIds("nosuchlabel", 1));
        assertNull(db.searchAudioIds("  ", 1));
    }

    @Test
    public void reservedTitlesListUntaggedAndAwaitingSongs() {
        label("rock", false, 1, 2, 3, 4, 5, 6, 7, 8);
        // Songs 2 and 9 go into the awaiting state; 2 also carries rock, and 9 has no label.
        db.setAutoLabelingState(2, 1);
        db.setAutoLabelingState(9, 1);

        // Song 12 is a ringtone, not music, so it is never listed.
        assertArrayEquals(byTitleDescending(9, 10, 11), db.searchAudioIds("untagged", 1));
        // The awaiting ids are compared as 2 then 9, not through byTitleDescending.
        assertArrayEquals(new int[]{2, 9}, db.searchAudioIds("Awaiting", 1));
        // A song that is being labeled is left out of label results.
        assertArrayEquals(byTitleDescending(1, 3, 4, 5, 6, 7, 8), db.searchAudioIds("rock", 1));

        db.clearAutoLabelingStates();
        // With no song awaiting, the query returns null, just as an unknown label does.
        assertNull(db.searchAudioIds("awaiting", 1));
    }

    @Test
    public void anUnlabelableLabelStaysOffSongs() {
        // calm is unlabelable, so linking songs 1 and 2 to it leaves no link: song 1 keeps only
        // rock, and song 2 has none.
        int calm = label("calm", true, 1, 2);
        int rock = label("rock", false, 1);

        assertArrayEquals(new int[]{rock}, db.getLabelIdsForAudio(1));
        assertEquals(0, db.getLabelIdsForAudio(2).length);
        Label stored = Arrays.stream(db.getAllLabels()).filter(l -> l.getId() == calm).findFirst().get();
        assertEquals(true, stored.isUnlabelable());
    }

    @Test
    public void aNewLabelInheritsNoMarksFromADeletedOne() {
        Label marked = new Label("calm", 1, true, true);
        store.addLabel(marked);
        store.removeLabel(marked.getId());
        int fresh = label("rock", false, 1);

        // The deleted label's id is handed to the next label, so the new label must start without
        // the read-only and unlabelable marks it had.
        assertEquals(marked.getId(), fresh);
        assertArrayEquals(new int[]{fresh}, db.getLabelIdsForAudio(1));
        // rock is the only label left, so it is at index 0.
        Label stored = db.getAllLabels()[0];
        assertEquals(false, stored.isReadonly());
        assertEquals(false, stored.isUnlabelable());
    }
}
