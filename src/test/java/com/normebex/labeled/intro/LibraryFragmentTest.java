/*
 * Drives the library screen through LibraryPage. It covers how rows look, the sort menu, label
 * search, searching by title, album and artist, and the context-bar actions on selected rows:
 * queue, share, labeling automatically, setting a ringtone, and delete. Rows are compared as the
 * text LibraryPage collects from the views. titles() keeps only the part before each row's first "
 * | ", which is the title.
 */
package com.normebex.labeled.intro;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.normebex.labeled.R;
import com.normebex.labeled.core.LabelStore;
import com.normebex.labeled.service.AudioService;
import com.normebex.labeled.service.QueueManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentTest {
    private static List<String> titles(LibraryPage page) {
        List<String> titles = new ArrayList<>();
        for (String row : page.rows()) {
            // Every row starts with a non-empty title followed by " | ", so indexOf never returns
            // -1 here.
            titles.add(row.substring(0, row.indexOf(" | ")));
        }
        return titles;
    }

    @Test
    public void rowsShowTheirSongAndTheMenuSorts() {
        LibraryPage page = new LibraryPage("title_asc");
        LabelStore store = page.app.getLabelStore();
        for (int label = 1; label <= 9; label++) {
            // Labels 1 to 9 all go on song 11 (Glasshouse), and label 3, rock, also goes on song 1
            // (Neon Harbor).
            store.addSongs(label, new int[]{11});
        }
        store.addSongs(3, new int[]{1});

        List<String> rows = page.rows();
        assertEquals(11, rows.size());
        // A row reads: title, artist, label chips, then duration; a song without labels has no
        // chips.
        assertEquals("Cornerstore Kings | MC Brixel | 2:53 |", rows.get(0));
        // Nine labels show as seven chips followed by an ellipsis chip.
        assertEquals("Glasshouse | Amara Quell | [ignore] [long] [rock] [pop] [jazz] [electronic] [classical] [\u2026] 3:39 |", rows.get(2));
        assertEquals("Neon Harbor | The Velvet Lanterns | [rock] 3:34 |", rows.get(4));
        assertEquals("Untitled Demo 3 | Unknown | 2:11 |", rows.get(9));

        // With title_asc as the default, the first tap reverses the order to Z to A (Velour
        // first), and the second tap restores it. Each sort type behaves the same way.
        page.searchMenu(R.id.action_sort_title);
        assertEquals("Velour", titles(page).get(0));
        page.searchMenu(R.id.action_sort_title);
        assertEquals("Cornerstore Kings", titles(page).get(0));
        page.searchMenu(R.id.action_sort_date);
        assertEquals("Glasshouse", titles(page).get(0));
        page.searchMenu(R.id.action_sort_date);
        assertEquals("Neon Harbor", titles(page).get(0));
        // The first duration tap puts Orbital Drift first, at 562000 ms, which is 9:22; the second
        // puts Untitled Demo 3, at 2:11, first.
        page.searchMenu(R.id.action_sort_duration);
        assertEquals("Orbital Drift (Extended Mix)", titles(page).get(0));
        page.searchMenu(R.id.action_sort_duration);
        assertEquals("Untitled Demo 3", titles(page).get(0));
        List<String> before = titles(page);
        page.searchMenu(R.id.action_sort_shuffle);
        List<String> shuffled = titles(page);
        // The shuffled order is random, so only the set of songs is compared, by sorting both
        // lists.
        Collections.sort(before);
        Collections.sort(shuffled);
        assertEquals(before, shuffled);
    }

    @Test
    public void labelQueriesAndSearchModesFilterTheList() {
        LibraryPage page = new LibraryPage();
        page.app.getLabelStore().addSongs(3, new int[]{1, 2, 3});
        page.app.getLabelStore().addSongs(4, new int[]{3, 4});
        List<String> hints = Arrays.asList(page.main.getResources().getStringArray(R.array.hints_labels));

        // Each entry is a query followed by the titles expected, in display order. Songs 1 to 4
        // carry rock or pop, so untagged lists the other seven of the eleven.
        String[][] queries = {
                {"rock pop", "Rock the Tidewater"},
                {"rock,pop", "Salt and Static", "Rock the Tidewater", "Paper Comets", "Neon Harbor"},
                {"rock !pop", "Paper Comets", "Neon Harbor"},
                {"untagged", "Glasshouse", "Untitled Demo 3", "Orbital Drift (Extended Mix)", "Midnight Jazz Cartography",
                        "Velour", "Cornerstore Kings", "Ember Lines"},
        };
        for (String[] query : queries) {
            // The hint is cleared first, so the check below proves that this search set a label
            // hint again.
            page.bar.setHint("");
            page.search(query[0]);
            assertEquals(query[0], Arrays.asList(query).subList(1, query.length), titles(page));
            assertTrue(hints.contains(page.hint().toString()));
        }
        // Songs 6 and 7 become awaiting. Their display order is not asserted, so the titles are
        // sorted before comparing.
        page.app.getDatabase().markAutoLabeled(new int[]{6, 7});
        page.search("awaiting");
        List<String> awaiting = titles(page);
        Collections.sort(awaiting);
        assertEquals(Arrays.asList("Cornerstore Kings", "Velour"), awaiting);
        // A blank query does not filter, so all eleven songs show.
        page.search(" ");
        assertEquals(11, page.rows().size());

        page.searchMenu(R.id.action_search_title);
        assertEquals("Search titles", page.hint());
        // The lower-case "jazz" matches "Midnight Jazz Cartography", so title search here ignores
        // case.
        page.search("jazz");
        assertEquals(Arrays.asList("Midnight Jazz Cartography | Otis Fernwell Trio | 5:12 |"), page.rows());

        page.searchMenu(R.id.action_search_album);
        assertEquals("Search albums", page.hint());
        // An empty album query lists four album rows, each with its cover showing.
        page.search("");
        List<String> rows = page.rows();
        assertEquals(4, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains(" | Lights Over Quay | "));
        assertEquals(View.VISIBLE, page.row(0).findViewById(R.id.cover).getVisibility());

        page.searchMenu(R.id.action_search_artist);
        assertEquals("Search artists", page.hint());
        page.search("Amara");
        // Amara Quell's songs are hidden while hide_entries_with_few_items applies; setting it to
        // false lets the same search show her two songs.
        assertEquals(0, page.rows().size());
        android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(page.app).edit()
                .putBoolean("hide_entries_with_few_items", false).commit();
        page.search("Amara");
        assertEquals(Arrays.asList("Glasshouse", "Velour"), titles(page));

        // The first back press clears the query but stays in artist mode. The second returns to
        // label search with the full list, and the activity keeps running.
        page.main.onBackPressed();
        assertEquals("", page.bar.getText());
        assertEquals("Search artists", page.hint());
        page.main.onBackPressed();
        page.idle();
        assertTrue(hints.contains(page.hint().toString()));
        assertEquals(11, page.rows().size());
        assertFalse(page.main.isFinishing());
    }

    @Test
    public void selectedRowsAreQueuedSharedLabeledMadeRingtoneAndDeleted() {
        LibraryPage page = new LibraryPage();
        QueueManager queue = page.phone.service(AudioService.class).getQueueManager();
        page.app.getLabelStore().addSongs(3, new int[]{10, 11});

        // A long click starts selection, swapping the search bar for the context bar. Clicks on
        // rows 1, 0 and 1 then select row 1, deselect row 0 and deselect row 1. The empty
        // selection ends the mode and swaps the bars back.
        page.row(0).performLongClick();
        page.idle();
        assertEquals(View.INVISIBLE, page.bar.getVisibility());
        assertEquals(View.VISIBLE, page.contextBar.getVisibility());
        assertEquals("More", page.contextBar.getChildAt(0).findViewById(R.id.image).getContentDescription());
        page.row(1).performClick();
        page.row(0).performClick();
        page.row(1).performClick();
        page.idle();
        assertEquals(View.VISIBLE, page.bar.getVisibility());
        assertEquals(View.INVISIBLE, page.contextBar.getVisibility());

        // Play next: after the current song (the first of the queue, id 11)
        page.row(3).performLongClick();
        // Rows 3 and 5 hold songs 8 and 6. They enter the queue after song 11 in that order, ahead
        // of song 10.
        page.row(5).performClick();
        page.contextButton(1);
        assertEquals(Arrays.asList(11, 8, 6, 10), Arrays.asList(queue.getAudioIdAt(0), queue.getAudioIdAt(1), queue.getAudioIdAt(2), queue.getAudioIdAt(3)));
        assertEquals("Plays next", ShadowToast.getTextOfLatestToast());

        page.row(1).performLongClick();
        page.row(2).performClick();
        // With rows 1 and 2 selected, the menu lacks "Set as ringtone", which does appear for the
        // single row selected below.
        assertEquals(Arrays.asList("Share", "Label automatically", "Delete"), page.overflow("Share"));
        // Share opens a chooser whose wrapped intent carries the songs' content URIs in row order:
        // 10, then 9.
        Intent send = shadowOf(page.main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList(Uri.parse("content://media/external/audio/media/10"), Uri.parse("content://media/external/audio/media/9")),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        page.controller.pause().stop(); // the chooser covers the library, then the user comes back
        page.idle();
        page.controller.restart().resume();
        page.phone.idle();

        page.row(4).performLongClick();
        assertEquals(Arrays.asList("Share", "Label automatically", "Set as ringtone", "Delete"), page.overflow("Label automatically"));
        Intent labeling = shadowOf(page.phone.app).getNextStartedService();
        assertEquals("autolabel", labeling.getAction());
        // Row 4 is song 7, so the autolabel service is started for that one id.
        assertEquals(Arrays.asList(7), labeling.getIntegerArrayListExtra("data_audioid_list"));

        // Modifying system settings is not allowed yet: a snackbar points to the settings
        AppOpsManager appOps = (AppOpsManager) page.app.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings operation set to errored, the ringtone action only shows a
        // snackbar. Once the operation is allowed and the audio permission granted, the same
        // action sets song 7 as the default ringtone.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), page.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        page.row(4).performLongClick();
        page.overflow("Set as ringtone");
        assertTrue(LibraryPage.text(page.main.getWindow().getDecorView()).contains("Setting a ringtone needs access to system settings"));
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), page.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        page.phone.grant(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        page.overflow("Set as ringtone");
        assertEquals(Uri.parse("content://media/external/audio/media/7"), RingtoneManager.getActualDefaultRingtoneUri(page.app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Ringtone set", ShadowToast.getTextOfLatestToast());

        // Delete the current song and the next
        page.phone.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The path is read before the delete, because getSong returns null for a removed song.
        File file = new File(page.app.getMediaStoreQuery().getSongPath(11));
        page.row(0).performLongClick();
        page.row(1).performClick();
        page.overflow("Delete");
        ((AlertDialog) LibraryPage.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page.idle();
        assertFalse(file.exists());
        // Deleting songs 11 and 10 removes the file, its label links and its media store entry.
        // Nine rows remain, led by Orbital Drift, and no queue entry is 10 or above.
        assertEquals(0, page.app.getDatabase().getLabelIdsForAudio(11).length);
        assertEquals(null, page.app.getMediaStoreQuery().getSong(10));
        assertEquals("Orbital Drift (Extended Mix)", titles(page).get(0));
        assertEquals(9, page.rows().size());
        for (int i = 0; i < queue.size(); i++) {
            assertTrue(queue.getAudioIdAt(i) < 10);
        }
        // The delete also ends the selection, so the search bar is back.
        assertEquals(View.VISIBLE, page.bar.getVisibility());
    }
}
