/*
 * Drives the auto-labeling service under Robolectric the way the app starts it: through the
 * settings start preference, the main activity's chosen-ids callback, or a direct "autolabel"
 * intent, then reads each song's labels back from the label database. Each test builds its own
 * Phone and grants permissions first. label() sends the start intent; until() polls a condition
 * while waking the service from its wait on the "soundcloudLock" monitor and idling the phone;
 * finish() uses until() to wait for the pass to end. SoundCloud tests run a local SoundCloud
 * object that records queries and answers with a chosen status, and steer a pass through its
 * notification's actions.
 */
package com.normebex.labeled.service;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normebex.labeled.R;
import com.normebex.labeled.activities.MainActivity;
import com.normebex.labeled.activities.SettingsActivity;
import com.normebex.labeled.core.LabeledContext;
import com.normebex.labeled.database.LabelDatabase;
import com.normebex.labeled.database.MediaStoreQuery;
import com.normebex.labeled.model.Label;
import com.normebex.labeled.views.ColoredLabelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.MediaStoreProvider;
import standin.Phone;
import standin.SoundCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs each test on a simulated Android framework, so the service, activities, toasts
 * and wake locks are shadows whose state the assertions read.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoLabelingServiceTest {
    /**
     * Songs without genres: 1 "Harbor Lights" by Mira Vale, 2 "Long Way Round" by Kit Arden,
     * 3 "REC 0042" and 4 "AUD-0043" by Mira Vale; 5 "Slow Honey" of genre R&B.
     */
    private static final File UNTAGGED = new File("stubs/media/untagged.json");

    @Test
    public void startLabelingInSettingsLabelsByGenresLengthAndPlaylists() {
        // Both permissions are granted before the settings screen is built and the pass starts.
        Phone phone = new Phone(MediaStoreProvider.DEFAULT_LIBRARY);
        phone.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings fragment sits in content_frame, and the start preference is found by its
        // key string resource rather than a literal.
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                settings.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        Preference start = fragment.getPreferenceScreen().findPreference(settings.getString(R.string.preference_autolabeling_start_key));
        // The click starts the pass and idle() delivers it; the next four checks catch the pass
        // while it runs: the preference is disabled, song ids wait in the database's queue and the
        // wake lock is held.
        start.performClick();
        phone.idle();
        assertFalse(start.isEnabled());
        assertTrue(AutoLabelingService.isRunning());
        assertTrue(db(phone).getAutoLabelingAudioIds().length > 0);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        finish(phone);
        // labels() returns sorted names, so each expected list is alphabetical, not the order the
        // labels were applied in.
        assertEquals(Arrays.asList("RoadTrip", "Rock"), labels(phone, 1));
        assertEquals(Arrays.asList("Pop", "Rock"), labels(phone, 3));
        assertEquals(Arrays.asList("Hip-Hop"), labels(phone, 6));
        // A genre label the pass creates gets a colour from the app's resources; Hip-Hop is
        // expected in red_600.
        assertEquals(ContextCompat.getColor(phone.app, R.color.red_600), labelNamed(phone, "Hip-Hop").getColor());
        assertEquals(Arrays.asList("LateNight", "Soul"), labels(phone, 7));
        // Song 9 gets its genre labels, RoadTrip and "long"; song 10 gets nothing.
        assertEquals(Arrays.asList("Dance", "Electronic", "RoadTrip", "long"), labels(phone, 9));
        assertEquals(Collections.emptyList(), labels(phone, 10));
        // Once done, the database queue is empty, the preference is enabled again, the wake lock
        // is released and the foreground notification is gone.
        assertEquals(0, db(phone).getAutoLabelingAudioIds().length);
        assertTrue(start.isEnabled());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(phone.service(AutoLabelingService.class)).isForegroundStopped());
    }

    @Test
    public void theAutoLabelActionShowsItsSongsAwaitingInTheLibraryUntilTheyAreDone() {
        Phone phone = new Phone(MediaStoreProvider.DEFAULT_LIBRARY);
        phone.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK);
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit()
                .putBoolean(phone.app.getString(R.string.preference_first_start), false).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets the library list fill before rows are looked up by title.
        phone.idle();
        RecyclerView library = (RecyclerView) main.findViewById(R.id.content_labels);

        // What the selection's "Label automatically" hands on: songs 9 and 8.
        main.onAudioIdsChosen(new int[]{9, 8}, false);
        phone.idle();
        // Songs 9 and 8 show their progress part while queued; song 11 was not chosen and shows
        // none.
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.GONE), progress(library, 9, 8, 11));
        assertEquals(2, db(phone).getAutoLabelingState(9)); // awaiting (8 goes first)

        finish(phone);
        // After the pass every progress part is hidden, row 9 shows its new "long" chip and song
        // 11 stays unlabeled.
        assertEquals(Arrays.asList(View.GONE, View.GONE, View.GONE), progress(library, 9, 8, 11));
        assertTrue(chips(library, 9).contains("long"));
        assertEquals(Collections.emptyList(), labels(phone, 11));
    }

    @Test
    public void existingLabelsAreFoundAsWholeWordsInTitlesAndArtistsAndRAndBStaysWhole() {
        // These songs carry no genres for songs 1 to 4, so only words of titles and artists can
        // match the four labels added first.
        Phone phone = new Phone(UNTAGGED);
        phone.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK);
        addLabels(phone, "Mira", "Round", "Light", "long");
        label(phone, 1, 2, 3, 4, 5);
        finish(phone);
        // Song 1 matches its artist's first word but not "Light" inside "Lights"; song 2 matches
        // "Round" only; songs 3 and 4 match nothing; song 5 gets its genre as one label, "R&B",
        // not split at the ampersand.
        assertEquals(Arrays.asList("Mira"), labels(phone, 1));
        assertEquals(Arrays.asList("Round"), labels(phone, 2));
        assertEquals(Collections.emptyList(), labels(phone, 3));
        assertEquals(Collections.emptyList(), labels(phone, 4));
        assertEquals(Arrays.asList("R&B"), labels(phone, 5));
    }

    @Test
    public void aBatchOfSongsAlreadyQueuedLetsThePassEnd() throws Exception {
        Phone phone = new Phone(UNTAGGED);
        phone.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK);
        // The first start queues song 5; the loop then waits for its state to reach 1 before the
        // same id is sent again.
        label(phone, 5);
        while (db(phone).getAutoLabelingState(5) != 1) { // song 5 is being labeled
            Thread.sleep(1);
        }
        label(phone, 5); // nothing new: the genres are looked up for no song at the end
        finish(phone);
        // The second start brings no new work, and the pass still ends with song 5 labeled by its
        // genre.
        assertEquals(Arrays.asList("R&B"), labels(phone, 5));
    }

    @Test
    public void soundCloudGenreAndTagWordsApplyExistingLabels() throws Exception {
        Phone phone = new Phone(UNTAGGED);
        phone.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        addLabels(phone, "pop", "synth", "dreamy", "jazz", "folk", "acoustic");
        // SoundCloud is switched on through its preference before the pass starts.
        soundCloud(phone, true);
        // Try-with-resources closes the local SoundCloud object even when an assertion fails.
        try (SoundCloud api = SoundCloud.start(SoundCloud.CATALOGUE)) {
            label(phone, 1, 2, 3, 4);
            finish(phone);
            // Queries are sorted before comparing, so the order the songs were handled in doesn't
            // matter; each query reads "artist - title", and only songs 1 and 2 are queried.
            Collections.sort(api.queries);
            assertEquals(Arrays.asList("Kit Arden - Long Way Round", "Mira Vale - Harbor Lights"), api.queries);
        }
        // Genre and tag words from the catalogue apply only labels that already exist: three to
        // song 1 and "jazz" to song 2.
        assertEquals(Arrays.asList("dreamy", "pop", "synth"), labels(phone, 1));
        assertEquals(Arrays.asList("jazz"), labels(phone, 2));
        // A pass without errors leaves the SoundCloud preference on.
        assertTrue(soundCloud(phone));
    }

    @Test
    public void soundCloudErrorsBackOffThenTurnSoundCloudOffOrPauseThePass() throws Exception {
        Phone phone = new Phone(UNTAGGED);
        phone.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        addLabels(phone, "jazz");
        try (SoundCloud api = SoundCloud.start(SoundCloud.CATALOGUE)) {
            // Client errors: three back-offs, the fourth in a row turns SoundCloud off.
            assertPassTurnsSoundCloudOff(phone, api, 429, 4, R.string.auto_labeling_soundcloud_error_api_disabling);
            // Refused authorization turns it off at once (the one request is tried three times).
            assertPassTurnsSoundCloudOff(phone, api, 401, 3, R.string.auto_labeling_soundcloud_error_api_disabling);
            // Other errors: three back-offs, the fourth turns it off.
            assertPassTurnsSoundCloudOff(phone, api, 418, 4, R.string.auto_labeling_soundcloud_error_unknown_disabling);

            // Server errors: three back-offs, the fourth pauses the pass; SoundCloud stays on.
            api.queries.clear();
            // Every request now gets 503 until answerWith(200) below.
            api.answerWith(503);
            soundCloud(phone, true);
            label(phone, 2, 1); // the service takes the ids last first: song 1, then song 2
            String paused = phone.app.getString(R.string.auto_labeling_soundcloud_error_internal_paused);
            // waitFor polls the notification text until it shows the paused message; by then four
            // requests were made.
            waitFor(phone, paused);
            assertEquals(4, api.queries.size());
            assertEquals(paused, ShadowToast.getTextOfLatestToast());
            api.answerWith(200);
            // Resume is a notification action; with 200 answers the pass finishes, SoundCloud
            // stays on and one more request brings the total to five.
            press(phone, R.string.auto_labeling_button_resume);
            finish(phone);
            assertTrue(soundCloud(phone));
            assertEquals(5, api.queries.size());
        }
        // Song 2 gets "jazz" once the server answers again.
        assertEquals(Arrays.asList("jazz"), labels(phone, 2));
    }

    @Test
    public void offlineThePassPausesAndTheNotificationPausesResumesAndStops() throws Exception {
        Phone phone = new Phone(UNTAGGED);
        phone.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        addLabels(phone, "pop", "jazz");
        soundCloud(phone, true);
        // The current network info is kept so it can be restored after the offline part.
        ConnectivityManager network = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = network.getActiveNetworkInfo();
        try (SoundCloud api = SoundCloud.start(SoundCloud.CATALOGUE)) {
            // A null active network makes the device look offline before the pass starts.
            shadowOf(network).setActiveNetworkInfo(null);
            label(phone, 2, 1);
            // The paused text is formatted with 2; the notification then offers Resume and Stop in
            // that order, and the wake lock is released while paused.
            waitFor(phone, phone.app.getString(R.string.auto_labeling_no_internet_connection_paused, 2));
            assertEquals(actions(phone, R.string.auto_labeling_button_resume, R.string.auto_labeling_button_stop), actions(phone));
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

            // With the network back, Resume lets song 1 get "pop" and takes the wake lock again.
            shadowOf(network).setActiveNetworkInfo(up);
            press(phone, R.string.auto_labeling_button_resume);
            until(phone, () -> !labels(phone, 1).isEmpty());
            assertEquals(Arrays.asList("pop"), labels(phone, 1));
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

            // Pause gives the same two actions and releases the lock; Stop then ends the pass.
            press(phone, R.string.auto_labeling_button_pause);
            assertEquals(actions(phone, R.string.auto_labeling_button_resume, R.string.auto_labeling_button_stop), actions(phone));
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
            press(phone, R.string.auto_labeling_button_stop);
            finish(phone);
        }
        // Stopping clears the database queue and the foreground notification.
        assertEquals(0, db(phone).getAutoLabelingAudioIds().length);
        assertTrue(shadowOf(phone.service(AutoLabelingService.class)).isForegroundStopped());
    }

    /** The visibility of the "in progress" part of the library rows of these songs. */
    private static List<Integer> progress(RecyclerView library, int... ids) {
        List<Integer> shown = new ArrayList<>();
        for (int id : ids) {
            // row() throws when a song's row isn't attached, so every id asked for must be on
            // screen.
            shown.add(row(library, id).findViewById(R.id.progress_layout).getVisibility());
        }
        return shown;
    }

    /**
     * Titles of the chips a song's row shows; isShown() is false when the chip or any ancestor is
     * not visible, so hidden chips are left out.
     */
    private static List<String> chips(RecyclerView library, int id) {
        List<String> titles = new ArrayList<>();
        ViewGroup labels = (ViewGroup) row(library, id).findViewById(R.id.labels);
        for (int i = 0; i < labels.getChildCount(); i++) {
            ColoredLabelView chip = (ColoredLabelView) labels.getChildAt(i).findViewById(R.id.label);
            if (chip.isShown()) {
                titles.add(chip.getTitle());
            }
        }
        return titles;
    }

    /**
     * Finds a song's row by matching its media-store title with each row's title text; only the
     * RecyclerView's attached children are searched, and with two equal titles the first attached
     * match wins.
     */
    private static View row(RecyclerView library, int id) {
        String title = MediaStoreQuery.getInstance(library.getContext()).getSong(id).getTitle();
        for (int i = 0; i < library.getChildCount(); i++) {
            View row = library.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + title);
    }

    /**
     * Clearing the recorded queries and toasts first makes the request count and latest toast
     * belong to this pass alone; SoundCloud is switched on again because the previous call leaves
     * it off. Songs 1 and 2 are sent, and the pass must end with the expected number of requests,
     * SoundCloud off and the given message toasted.
     */
    private static void assertPassTurnsSoundCloudOff(Phone phone, SoundCloud api, int status, int requests, int message) {
        api.queries.clear();
        ShadowToast.reset();
        api.answerWith(status);
        soundCloud(phone, true);
        label(phone, 1, 2);
        finish(phone);
        assertEquals("requests for " + status, requests, api.queries.size());
        assertFalse(soundCloud(phone));
        assertEquals(phone.app.getString(message), ShadowToast.getTextOfLatestToast());
    }

    /** What the app sends for a selection: the "autolabel" start with the song ids. */
    private static void label(Phone phone, Integer... ids) {
        // The "autolabel" action and the "data_audioid_list" extra carry the start and its ids;
        // the ids go in as an ArrayList of Integer, the type putIntegerArrayListExtra takes.
        Intent intent = new Intent(phone.app, AutoLabelingService.class).setAction("autolabel");
        intent.putIntegerArrayListExtra("data_audioid_list", new ArrayList<>(Arrays.asList(ids)));
        // idle() runs the main looper so the start command is handled before the caller goes on.
        phone.app.startService(intent);
        phone.idle();
    }

    /** Runs the pass to its end (the service has stopped its foreground notification). */
    private static void finish(Phone phone) {
        // Both must hold before the loop stops; the final idle() runs whatever the main looper
        // still has queued.
        until(phone, () -> !AutoLabelingService.isRunning()
                && shadowOf(phone.service(AutoLabelingService.class)).isForegroundStopped());
        phone.idle();
    }

    private static void waitFor(Phone phone, String notification) {
        until(phone, () -> notification.equals(text(phone)));
    }

    /**
     * Lets the phone run until the condition holds (at most a minute). The phone lets the waits
     * between songs pass at once (after a SoundCloud error the service waits 30 s) by waking the
     * service from its wait.
     */
    private static void until(Phone phone, BooleanSupplier condition) {
        // The condition is checked before each wake-up, so a condition that already holds returns
        // at once; after 60000 ms the test fails with "timed out".
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            endWait(phone);
            phone.idle();
        }
    }

    private static void endWait(Phone phone) {
        try {
            // The field is private, so it is read by reflection from the running service instance,
            // with setAccessible lifting the access check.
            Field field = AutoLabelingService.class.getDeclaredField("soundcloudLock");
            field.setAccessible(true);
            Object lock = field.get(phone.service(AutoLabelingService.class));
            // notifyAll() must run while holding the same monitor or it throws
            // IllegalMonitorStateException; the short sleep gives the woken thread time to run
            // before the next check.
            synchronized (lock) {
                lock.notifyAll();
            }
            Thread.sleep(20);
        } catch (ReflectiveOperationException | InterruptedException e) {
            // Reflection and interrupt failures are rethrown unchecked so until() needs no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    private static Notification notification(Phone phone) {
        // The latest notification passed to startForeground, or null before there is one.
        return shadowOf(phone.service(AutoLabelingService.class)).getLastForegroundNotification();
    }

    private static String text(Phone phone) {
        Notification notification = notification(phone);
        // A missing notification gives null so waitFor keeps polling; a null text would become the
        // string "null".
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static List<String> actions(Phone phone) {
        List<String> titles = new ArrayList<>();
        // Titles in the notification's order, so comparisons check order as well as content.
        for (Notification.Action action : notification(phone).actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    /**
     * Resolves string resources in the given order, to compare with actions(phone).
     */
    private static List<String> actions(Phone phone, int... titles) {
        List<String> strings = new ArrayList<>();
        for (int title : titles) {
            strings.add(phone.app.getString(title));
        }
        return strings;
    }

    /** Taps the notification's action with this title. */
    private static void press(Phone phone, int title) throws PendingIntent.CanceledException {
        for (Notification.Action action : notification(phone).actions) {
            if (action.title.toString().equals(phone.app.getString(title))) {
                // Sends the action's PendingIntent as a tap would, then idles so the service
                // handles it.
                action.actionIntent.send();
                phone.idle();
                return;
            }
        }
        throw new AssertionError("no action " + phone.app.getString(title));
    }

    private static void soundCloud(Phone phone, boolean on) {
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so the next read sees the new value.
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit()
                .putBoolean(phone.app.getString(R.string.preference_autolabeling_soundcloud_key), on).apply();
    }

    private static boolean soundCloud(Phone phone) {
        // Reads false when the preference was never written.
        return PreferenceManager.getDefaultSharedPreferences(phone.app)
                .getBoolean(phone.app.getString(R.string.preference_autolabeling_soundcloud_key), false);
    }

    /**
     * Adds labels through the label store with one fixed colour and both flags false, so title and
     * tag matching has existing labels to apply.
     */
    private static void addLabels(Phone phone, String... titles) {
        for (String title : titles) {
            ((LabeledContext) phone.app).getLabelStore().addLabel(new Label(title, 0xFF3949AB, false, false));
        }
    }

    private static LabelDatabase db(Phone phone) {
        return ((LabeledContext) phone.app).getDatabase();
    }

    private static Label labelNamed(Phone phone, String title) {
        // Finds the label's id by title, then its position among all labels; an unknown title
        // gives index -1 and an ArrayIndexOutOfBoundsException.
        return db(phone).getAllLabels()[indexOf(db(phone).getAllLabels(), db(phone).getLabelIdByTitle(title))];
    }

    private static int indexOf(Label[] labels, int id) {
        // Linear search by id; returns -1 when no label has it.
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /** The names of a song's labels, sorted. */
    private static List<String> labels(Phone phone, int audioId) {
        // All labels are read once, so each of the song's label ids maps to its name without a
        // query per id.
        Label[] all = db(phone).getAllLabels();
        List<String> names = new ArrayList<>();
        for (int id : db(phone).getLabelIdsForAudio(audioId)) {
            names.add(all[indexOf(all, id)].getName());
        }
        Collections.sort(names);
        return names;
    }
}
