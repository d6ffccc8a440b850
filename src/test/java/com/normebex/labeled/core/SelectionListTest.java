/*
 * Checks that a SongSelection over a MediaSongCursor follows the provider's data. With no ids set,
 * it lists the whole library. With ids set, it lists only those songs, in the order given. After a
 * song is deleted and the cursor is sorted again, the selection keeps only the ids that still
 * exist. The listener records each change notification, and three are expected by the end.
 */
package com.normebex.labeled.core;

import android.provider.MediaStore;

import com.normebex.labeled.model.AudioItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.MediaStoreProvider;
import standin.Phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SelectionListTest {
    @Test
    public void selectedIdsFollowTheProvider() {
        Phone phone = new Phone(MediaStoreProvider.DEFAULT_LIBRARY);
        MediaSongCursor songs = new MediaSongCursor(phone.app, 0, 0);
        final List<String> changes = new ArrayList<>();
        SongSelection selection = new SongSelection(songs, new SelectionList.SelectionChangeListener() {
            @Override
            public void onChanged() {
                changes.add("changed");
            }
        });
        assertEquals(11, selection.getSize());
        assertEquals("Cornerstore Kings", selection.getItem(0).getTitle());

        // The order given is kept rather than re-sorted: item 0 is song 9, and indexOf(4) is 2
        // because 4 is third in the array.
        selection.setSelectedIds(new int[]{9, 1, 4});
        AudioItem item = selection.getItem(0);
        assertEquals("Orbital Drift (Extended Mix)", item.getTitle());
        assertEquals(562000, item.getDuration());
        assertEquals(2, selection.indexOf(4));

        // Song 1 leaves the media store; the provider is queried again sorted by date, newest first
        phone.app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id = 1", null);
        songs.setSortOrder(3, 0);
        // Id 1 is no longer in the store, so it drops out; 9 and 4 keep their relative order, and
        // item 1 is now song 4.
        assertArrayEquals(new int[]{9, 4}, selection.getSelectedIds());
        assertEquals("Salt and Static", selection.getItem(1).getTitle());
        assertEquals(-1, selection.indexOf(1));

        // Null clears the selection, so all songs show again: ten after the deletion, in the date
        // order just set.
        selection.setSelectedIds(null);
        assertEquals(10, selection.getSize());
        assertEquals("Glasshouse", selection.getItem(0).getTitle());
        assertEquals(3, changes.size());
    }
}
