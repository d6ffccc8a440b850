/*
 * Runs a backup through DatabaseExporter and a restore through DatabaseLoader, and checks that a
 * file with an unsupported version is refused. The restore goes into a fresh database that already
 * holds labels, so it merges rather than replaces. A restored label whose title matches an
 * existing one, ignoring case, takes over the existing label and its id instead of adding another.
 * The restored marks and song links then attach to that existing label.
 */
package com.normebex.labeled.database;

import android.content.ContentUris;
import android.os.Environment;
import android.provider.MediaStore;

import standin.MediaStoreProvider;
import standin.Phone;
import com.normebex.labeled.R;
import com.normebex.labeled.core.LabeledContext;
import com.normebex.labeled.model.Label;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    @Test
    public void aBackupRestoresLabelsMarksAndSongsIntoAFreshDatabase() throws Exception {
        LabeledContext app = (LabeledContext) new Phone(MediaStoreProvider.DEFAULT_LIBRARY).app;
        // The booleans are the read-only and unlabelable marks, in that order: rock is read-only
        // and calm is unlabelable.
        Label rock = new Label("rock", 0xFF112233, true, false);
        Label calm = new Label("calm", 0xFF445566, false, true);
        app.getLabelStore().addLabel(rock);
        app.getLabelStore().addLabel(calm);
        app.getLabelStore().addSongs(rock.getId(), new int[]{1, 4, 9});
        // Another app deletes song 4: the media store forgets it, the label database keeps its link.
        app.getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 4), null, null);

        DatabaseExporter.exportDatabase(app);
        File[] backups = new File(Environment.getExternalStorageDirectory(), "Labeled").listFiles();
        assertEquals(1, backups.length);
        // The export lands in a Labeled folder on external storage, named DB_EXPORT_ plus fourteen
        // digits and a .labeled extension.
        assertTrue(backups[0].getName().matches("DB_EXPORT_\\d{14}\\.labeled"));

        // A new phone: the database is gone; a label of the same title already exists there.
        app.deleteDatabase("labeled");
        Phone.forgetSingletons();
        LabelDatabase db = app.getDatabase();
        db.addLabel(new Label("other", 1, false, false));
        db.addLabel(new Label("Rock", 2, false, false));
        // The lookup by lower-case "rock" finds the label stored as "Rock", so the title match
        // ignores case.
        int existingRock = db.getLabelIdByTitle("rock");

        DatabaseLoader.loadDatabase(app, backups[0].getAbsolutePath());

        int restoredCalm = db.getLabelIdByTitle("calm");
        // Three labels means "other", "Rock" and the restored "calm": the restored rock was merged
        // into "Rock" and did not become a fourth label.
        assertEquals(3, db.getAllLabels().length);
        // Rock's read-only mark now sits on the label that existed before the restore.
        assertArrayEquals(new int[]{existingRock}, db.getReadOnlyLabelIds());
        assertArrayEquals(new int[]{restoredCalm}, db.getLabelableIds());
        // Songs 1 and 9 are linked to the existing label; song 2 never had a label, so it stays
        // empty.
        assertArrayEquals(new int[]{existingRock}, db.getLabelIdsForAudio(1));
        assertArrayEquals(new int[]{existingRock}, db.getLabelIdsForAudio(9));
        assertEquals(0, db.getLabelIdsForAudio(2).length);
    }

    @Test
    public void aFileOfAnotherVersionIsRefused() throws Exception {
        LabeledContext app = (LabeledContext) new Phone(MediaStoreProvider.DEFAULT_LIBRARY).app;
        File file = new File(app.getCacheDir(), "other.labeled");
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
            // The leading int is 2, the version this test expects to be refused; the ints after it
            // stay unread once the version is rejected.
            out.writeInt(2);
            out.writeInt(1);
            out.writeInt(2);
            out.writeInt(0);
        }
        try {
            DatabaseLoader.loadDatabase(app, file.getAbsolutePath());
            fail("a version 2 file was read");
        } catch (Exception e) {
            assertEquals(app.getString(R.string.db_io_error_protocol_not_supported), e.getMessage());
        }
    }
}
