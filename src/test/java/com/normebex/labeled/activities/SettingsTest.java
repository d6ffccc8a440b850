/*
 * Robolectric tests that drive the settings screen the way a user reaches it, by opening it from
 * the library's menu, tapping its rows and checking what lands in the shared preferences, the
 * database, dialogs, toasts, snackbars and started intents. openSettings sets up the library
 * screen and hands over to settings. tap finds a row by its preference key, waitWhile polls
 * background work until it ends, and opened and snackbar read back what the screen did. Each test
 * builds its own Phone first, because every helper reads the phone field.
 */
package com.normebex.labeled.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.nbsp.materialfilepicker.ui.FilePickerActivity;
import com.normebex.labeled.R;
import com.normebex.labeled.core.LabelStore;
import com.normebex.labeled.core.LabeledContext;
import com.normebex.labeled.database.DatabaseExporter;
import com.normebex.labeled.database.LabelDatabase;
import com.normebex.labeled.model.Label;
import com.normebex.labeled.service.AutoLabelingService;
import com.normebex.labeled.views.SearchBarWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.BillingService;
import standin.MediaStoreProvider;
import standin.Phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Single-entry result arrays, sized for onRequestPermissionsResult calls that answer one
     * requested permission.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED}, DENIED = {PackageManager.PERMISSION_DENIED};
    /**
     * Assigned as the first step of every test; the helpers use it for the application, grants and
     * idling.
     */
    private Phone phone;

    /** A later start (storage and wake lock granted): the user opens settings from the library's menu. */
    private ActivityController<SettingsActivity> openSettings() {
        // Both permissions are granted before MainActivity is built, so the library screen comes
        // up without asking for them.
        phone.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK);
        // Stores false under the first-start key, so the library screen runs as a later start
        // rather than a first one.
        prefs().edit().putBoolean(phone.app.getString(R.string.preference_first_start), false).apply();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        phone.idle();
        ((SearchBarWrapper) main.get().findViewById(R.id.search)).getMenu().getMenu().performIdentifierAction(R.id.action_settings, 0);
        // The menu action starts settings for a result; the assert pins its request code at 42.
        ShadowActivity.IntentForResult opened = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(42, opened.requestCode);
        main.pause(); // as the host does: the library pauses, settings comes up, the library stops
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, opened.intent).setup();
        main.stop();
        phone.idle();
        // Clears the queued started intents, so later opened() checks only see intents that
        // settings itself starts.
        shadowOf(phone.app).clearNextStartedActivities();
        return settings;
    }

    /** The default preferences file, as the services read it. */
    private SharedPreferences prefs() {
        // Uses the framework PreferenceManager, not the support one, to read the default file.
        return android.preference.PreferenceManager.getDefaultSharedPreferences(phone.app);
    }

    /** A tap on the settings row of the preference with this key. */
    private Preference tap(SettingsActivity settings, int key) {
        // The preference list is taken as the first child of the content frame, so this depends on
        // that layout.
        ListView list = (ListView) ((ViewGroup) settings.findViewById(R.id.content_frame)).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference preference = (Preference) list.getAdapter().getItem(i);
            // Rows are matched by comparing the resolved key string with each preference's key;
            // the first match is clicked with position and id both set to i.
            if (settings.getString(key).equals(preference.getKey())) {
                list.performItemClick(null, i, i);
                return preference;
            }
        }
        // A missing row fails the test with the key text in the message, rather than returning
        // null.
        throw new AssertionError("no row " + settings.getString(key));
    }

    /** Waits while a worker (labeling pass, backup, import) is busy, then lets its last callbacks land. */
    private void waitWhile(BooleanSupplier busy) throws InterruptedException {
        // Polls at most 600 times, 100 ms apart, so a worker gets about 60 seconds; phone.idle()
        // between polls lets its main-thread callbacks run.
        for (int i = 0; i < 600 && busy.getAsBoolean(); i++) {
            Thread.sleep(100);
            phone.idle();
        }
        // Fails if the worker is still busy after the limit.
        assertFalse(busy.getAsBoolean());
        // The extra 300 ms and idle let the callbacks posted as the worker finished (dismissing
        // the dialog, showing a toast) land before the caller checks them.
        Thread.sleep(300);
        phone.idle();
    }

    /** Something on the phone (a store app, a browser) opens this link. */
    private void installViewerFor(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.viewer";
        info.activityInfo.name = "com.example.viewer.ViewActivity";
        // Only an ACTION_VIEW intent with exactly this URI resolves to the fake viewer, so links
        // nothing was installed for stay unresolved.
        shadowOf(phone.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    /**
     * Returns "action data" for the next intent started from settings, or null if none was
     * started; each call takes one intent off the queue.
     */
    private String opened(SettingsActivity settings) {
        Intent intent = shadowOf(settings).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void startLabelingRunsAPassOverAllSongsAndStaysOffUntilItEnds() throws Exception {
        phone = new Phone(MediaStoreProvider.DEFAULT_LIBRARY);
        SettingsActivity settings = openSettings().get();
        Preference start = tap(settings, R.string.preference_autolabeling_start_key);
        ArrayList<Integer> ids = null;
        for (Intent started : shadowOf(phone.app).getAllStartedServices()) {
            // Scans every started service and keeps the id list from the last one with this
            // action; the list is sorted next because the check does not depend on order.
            if ("playlistsautolabel".equals(started.getAction())) ids = started.getIntegerArrayListExtra("data_audioid_list");
        }
        Collections.sort(ids);
        // The default library holds eleven songs, ids 1 to 11, and the pass gets all of them.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11), ids);
        phone.idle();
        assertTrue(AutoLabelingService.isRunning());
        // The start row stays disabled while the service runs and is enabled again once waitWhile
        // sees it stop.
        assertFalse(start.isEnabled());
        waitWhile(AutoLabelingService::isRunning);
        assertTrue(start.isEnabled());
    }

    @Test
    public void theSoundCloudSwitchAsksForPermissionsAndOnlyTheNoticesOkTurnsItOn() {
        phone = new Phone(MediaStoreProvider.DEFAULT_LIBRARY);
        ActivityController<SettingsActivity> controller = openSettings();
        SettingsActivity settings = controller.get();
        String key = settings.getString(R.string.preference_autolabeling_soundcloud_key);
        CheckBoxPreference soundcloud = (CheckBoxPreference) tap(settings, R.string.preference_autolabeling_soundcloud_key);
        phone.idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(settings).getLastRequestedPermission();
        // The first tap, before network access is granted, asks for both network permissions with
        // request code 3.
        assertEquals(3, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE}, asked.requestedPermissions);
        // The grant is recorded on the phone before the result is delivered, so any later
        // permission check by the screen finds them held.
        phone.grant(asked.requestedPermissions);
        settings.onRequestPermissionsResult(3, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        phone.idle();
        MaterialDialog notice = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.dialog_notice_soundcloud), notice.getContentView().getText().toString());
        // Dismissing the notice with its negative button must leave both the checkbox and the
        // stored flag off.
        notice.getActionButton(DialogAction.NEGATIVE).performClick();
        // The pause and resume check that the state also holds after the screen is brought back.
        controller.pause().resume();
        assertFalse(soundcloud.isChecked() || prefs().getBoolean(key, false));

        // Granted now: the notice comes straight away, and only its OK turns the switch on.
        tap(settings, R.string.preference_autolabeling_soundcloud_key);
        phone.idle();
        // With permissions held, the tap shows the notice at once and the switch is still off
        // until the notice is answered.
        assertFalse(soundcloud.isChecked());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        controller.pause().resume();
        assertTrue(soundcloud.isChecked() && prefs().getBoolean(key, false));
        tap(settings, R.string.preference_autolabeling_soundcloud_key);
        // The default of true means the key must really be stored as false, not just absent.
        assertFalse(soundcloud.isChecked() || prefs().getBoolean(key, true));
    }

    @Test
    public void theLibraryEntriesSaveWhatTheAppReads() {
        phone = new Phone(MediaStoreProvider.DEFAULT_LIBRARY);
        SettingsActivity settings = openSettings().get();
        tap(settings, R.string.preference_default_sort_key);
        phone.idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first choice in the sort dialog is the title ascending entry; picking it stores the
        // sort_title_asc string.
        assertEquals("Title A to Z", choices.getAdapter().getItem(0).toString());
        choices.performItemClick(null, 0, 0);
        // These two checkbox taps flip both rows to off.
        tap(settings, R.string.preference_hide_entries_with_few_items_key);
        tap(settings, R.string.preference_enable_lockscreen_covers_key);
        assertEquals(settings.getString(R.string.sort_title_asc), prefs().getString(settings.getString(R.string.preference_default_sort_key), null));
        // Reading with a default of true makes a missing key fail the assert.
        assertFalse(prefs().getBoolean(settings.getString(R.string.preference_hide_entries_with_few_items_key), true));
        assertFalse(prefs().getBoolean(settings.getString(R.string.preference_enable_lockscreen_covers_key), true));

        // The next start sorts the library by title.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        phone.idle();
        View first = ((RecyclerView) main.findViewById(R.id.content_labels)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Cornerstore Kings", ((TextView) first.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void backupAsksForWritePermissionThenWritesATimestampedFile() throws Exception {
        phone = new Phone(MediaStoreProvider.DEFAULT_LIBRARY);
        SettingsActivity settings = openSettings().get();
        File folder = new File(Environment.getExternalStorageDirectory(), "Labeled");
        tap(settings, R.string.preference_database_backup_key);
        // Without write permission the first tap only requests it, with code 25, and starts no
        // export.
        ShadowActivity.PermissionsRequest asked = shadowOf(settings).getLastRequestedPermission();
        assertEquals(25, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        assertNull(settings.getProgressDialog());

        phone.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(settings, R.string.preference_database_backup_key);
        // After the grant, a second tap starts the export and shows a progress dialog with the
        // exporting title.
        ProgressDialog progress = settings.getProgressDialog();
        assertEquals(settings.getString(R.string.db_io_dialog_title_exporting), shadowOf(progress).getTitle());
        assertTrue(progress.isShowing());
        // The screen clears its progress dialog reference when the export ends, which is what the
        // wait polls.
        waitWhile(() -> settings.getProgressDialog() != null);
        assertFalse(progress.isShowing());
        assertEquals(settings.getString(R.string.db_io_toast_exporting_success), ShadowToast.getTextOfLatestToast());
        String[] files = folder.list();
        // Exactly one file is written into the Labeled folder, named DB_EXPORT_ followed by
        // fourteen digits and .labeled.
        assertEquals(1, files.length);
        assertTrue(files[0], files[0].matches("DB_EXPORT_\\d{14}\\.labeled"));
    }

    @Test
    public void importPicksALabeledFileAndMergesLabelsByTitleAndSongsByFileName() throws Exception {
        phone = new Phone(MediaStoreProvider.DEFAULT_LIBRARY);
        LabeledContext app = (LabeledContext) phone.app;
        LabelStore store = app.getLabelStore();
        Label rock = new Label("rock", 0xFF112233, false, false);
        store.addLabel(rock);
        // Before the backup, rock holds songs 1 and 9.
        store.addSongs(rock.getId(), new int[]{1, 9});
        DatabaseExporter.exportDatabase(app);
        // An empty text file next to the backup checks that the picker lists only .labeled files.
        new FileWriter(new File(Environment.getExternalStorageDirectory(), "Labeled/notes.txt")).close();
        // Since the backup: rock is off its songs, a new label came.
        store.removeSongs(rock.getId(), new int[]{1, 9});
        store.addLabel(new Label("calm", 0xFF445566, false, false));

        SettingsActivity settings = openSettings().get();
        tap(settings, R.string.preference_database_import_key);
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(123, picker.requestCode);
        // The picker is run as a real activity from the intent settings started with request code
        // 123.
        FilePickerActivity pick = Robolectric.buildActivity(FilePickerActivity.class, picker.intent).setup().get();
        // The file list is found by position in the picker's layout: the second child of the first
        // child of the content view.
        ListView files = (ListView) ((ViewGroup) ((ViewGroup) pick.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals(1, files.getAdapter().getCount());
        assertTrue(files.getAdapter().getItem(0).toString().matches("DB_EXPORT_\\d{14}\\.labeled"));
        files.performItemClick(null, 0, 0);
        // The picker's own result code and intent are handed back to settings as the activity
        // result.
        shadowOf(settings).receiveResult(picker.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        assertEquals(settings.getString(R.string.db_io_dialog_title_importing), shadowOf(settings.getProgressDialog()).getTitle());
        waitWhile(() -> settings.getProgressDialog() != null);

        assertEquals(settings.getString(R.string.db_io_toast_importing_success), ShadowToast.getTextOfLatestToast());
        LabelDatabase db = app.getDatabase();
        // Two labels remain, rock and calm: rock from the backup is matched to the existing one
        // instead of added again.
        assertEquals(2, db.getAllLabels().length);
        // Songs 1 and 9 are back on rock under its existing id.
        assertArrayEquals(new int[]{rock.getId()}, db.getLabelIdsForAudio(1));
        assertArrayEquals(new int[]{rock.getId()}, db.getLabelIdsForAudio(9));
    }

    @Test
    public void licensesListEveryLibraryWithItsLink() {
        phone = new Phone(MediaStoreProvider.DEFAULT_LIBRARY);
        SettingsActivity settings = openSettings().get();
        String[] titles = settings.getResources().getStringArray(R.array.library_titles);
        String[] repos = settings.getResources().getStringArray(R.array.library_repos);
        // A viewer is installed only for the second repository link, so only that row's link can
        // open.
        installViewerFor(repos[1]);
        tap(settings, R.string.preference_licenses_key);
        phone.idle();
        ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.content);
        // The dialog has one row per entry in library_titles, in the same order as the titles and
        // repos arrays.
        assertEquals(titles.length, content.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) content.getChildAt(i).findViewById(R.id.library_title)).getText().toString());
            // Each link is shown wrapped in parentheses.
            assertEquals("(" + repos[i] + ")", ((TextView) content.getChildAt(i).findViewById(R.id.library_url)).getText().toString());
        }
        // Clicking the second row's link starts ACTION_VIEW with that repository URL.
        content.getChildAt(1).findViewById(R.id.library_url).performClick();
        assertEquals(Intent.ACTION_VIEW + " " + repos[1], opened(settings));
    }

    @Test
    public void aboutShowsThePackageVersionAndTheWebsite() throws Exception {
        phone = new Phone(MediaStoreProvider.DEFAULT_LIBRARY);
        SettingsActivity settings = openSettings().get();
        installViewerFor(settings.getString(R.string.app_website_url));
        tap(settings, R.string.preference_about_key);
        phone.idle();
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        String version = phone.app.getPackageManager().getPackageInfo(phone.app.getPackageName(), 0).versionName;
        // The version line is the dialog_about_version text, a space and the versionName from the
        // package manager.
        assertEquals(settings.getString(R.string.dialog_about_version) + " " + version,
                ((TextView) about.findViewById(R.id.versionView)).getText().toString());
        // The negative button opens the website URL configured in app_website_url.
        about.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        phone.idle();
        assertEquals(Intent.ACTION_VIEW + " " + settings.getString(R.string.app_website_url), opened(settings));
    }

    @Test
    public void rateOpensTheStoreOnlyWhenSomethingCanOpenIt() {
        phone = new Phone(MediaStoreProvider.DEFAULT_LIBRARY);
        SettingsActivity settings = openSettings().get();
        // The store link is the playstore_app_prefix string followed by the package name.
        String store = settings.getString(R.string.playstore_app_prefix) + settings.getPackageName();
        tap(settings, R.string.preference_rate_key);
        // With nothing able to open the link, the tap starts no activity.
        assertNull(opened(settings));
        installViewerFor(store);
        tap(settings, R.string.preference_rate_key);
        assertEquals(Intent.ACTION_VIEW + " " + store, opened(settings));
    }

    @Test
    public void donatingBuysNothingFromTheUnpaidStoreAndThanksOnlyForAReportedPurchase() {
        phone = new Phone(MediaStoreProvider.DEFAULT_LIBRARY);
        BillingService billing = BillingService.install(phone.app);
        // The billing permission is granted and BillingService.install runs before settings opens.
        phone.grant(phone.app.getString(R.string.android_billing_permission));
        ActivityController<SettingsActivity> first = openSettings();
        tap(first.get(), R.string.preference_donate_key);
        phone.idle();
        // The first tap starts no activity and shows no dialog; the only trace is the log line
        // under the SettingsActivity tag.
        assertNull(opened(first.get()));
        assertNull(ShadowDialog.getLatestDialog());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SettingsActivity")) {
            logged |= item.msg.equals("Could not launch donation intent.");
        }
        assertTrue(logged);
        // The first screen is destroyed so the second one is set up after the purchase is
        // reported.
        first.pause().stop().destroy();

        // The store reports the purchase: the next settings screen knows it.
        billing.reportPurchase(phone.app.getString(R.string.donation_purchase_id));
        // Built directly, without the menu intent, so it starts after reportPurchase and can find
        // the purchase.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        phone.idle();
        tap(settings, R.string.preference_donate_key);
        phone.idle();
        MaterialDialog thanks = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The tap now shows the already-donated text instead of trying to buy.
        assertEquals(settings.getString(R.string.dialog_text_donation_already_donated), thanks.getContentView().getText().toString());
    }

    // The rules

    @Test
    public void aBackupImportedThroughSettingsKeepsReadOnlyAndLabelableMarks() throws Exception {
        phone = new Phone(MediaStoreProvider.DEFAULT_LIBRARY);
        LabeledContext app = (LabeledContext) phone.app;
        // Label's last two flags: the asserts below expect this label to be the read-only one and
        // calm to be the labelable one.
        Label long_ = new Label(app.getString(R.string.label_title_long), 0xFF43A047, true, false);
        app.getLabelStore().addLabel(long_);
        app.getLabelStore().addLabel(new Label("calm", 0xFF445566, false, true));
        app.getLabelStore().addSongs(long_.getId(), new int[]{9});
        phone.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SettingsActivity> first = openSettings();
        tap(first.get(), R.string.preference_database_backup_key);
        // The backup is written through settings so that the import below reads a file made by the
        // app.
        waitWhile(() -> first.get().getProgressDialog() != null);
        first.pause().stop().destroy();

        // On a new phone (no labels) the backup is imported.
        app.deleteDatabase("labeled");
        Phone.forgetSingletons();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings, R.string.preference_database_import_key);
        // The folder holds one file, the backup just written, so index 0 is it.
        File backup = new File(Environment.getExternalStorageDirectory(), "Labeled").listFiles()[0];
        // The picker is skipped: its result is sent straight back with the file path under
        // result_file_path.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent,
                SettingsActivity.RESULT_OK, new Intent().putExtra("result_file_path", backup.getAbsolutePath()));
        waitWhile(() -> settings.getProgressDialog() != null);

        LabelDatabase db = app.getDatabase();
        // Ids are looked up by title because the restored labels get new rows in an empty
        // database.
        int restoredLong = db.getLabelIdByTitle(long_.getName());
        // Only the long label is read-only after import, and only calm is labelable.
        assertArrayEquals(new int[]{restoredLong}, db.getReadOnlyLabelIds());
        assertArrayEquals(new int[]{db.getLabelIdByTitle("calm")}, db.getLabelableIds());
        // Song 9 is back on the restored long label.
        assertArrayEquals(new int[]{restoredLong}, db.getLabelIdsForAudio(9));
    }

    @Test
    public void importIsRefusedWhileLabelingAndABrokenFileGivesTheErrorToast() throws Exception {
        phone = new Phone(MediaStoreProvider.DEFAULT_LIBRARY);
        SettingsActivity settings = openSettings().get();
        tap(settings, R.string.preference_autolabeling_start_key);
        phone.idle();
        // While the labeling pass runs, the import tap only shows the unable-to-import toast and
        // starts no picker.
        tap(settings, R.string.preference_database_import_key);
        assertEquals(settings.getString(R.string.db_io_toast_unable_to_import), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings).getNextStartedActivityForResult());
        // The pass has to end before the second import attempt, which would be refused again
        // otherwise.
        waitWhile(AutoLabelingService::isRunning);

        File broken = new File(settings.getCacheDir(), "broken.labeled");
        try (FileWriter out = new FileWriter(broken)) {
            out.write("not a backup");
        }
        tap(settings, R.string.preference_database_import_key);
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent,
                SettingsActivity.RESULT_OK, new Intent().putExtra("result_file_path", broken.getAbsolutePath()));
        waitWhile(() -> settings.getProgressDialog() != null);
        // The error toast begins with the importing-error text; startsWith is used because more
        // text may follow it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(settings.getString(R.string.db_io_toast_importing_error)));
    }

    @Test
    public void refusedPermissionsPointToTheAppSettingsOnlyWhenAndroidNoLongerAsks() {
        phone = new Phone(MediaStoreProvider.DEFAULT_LIBRARY);
        SettingsActivity settings = openSettings().get();
        String denied = settings.getString(R.string.permission_response_access_denied_permanently);
        String[] read = {Manifest.permission.READ_EXTERNAL_STORAGE};
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        String[] internet = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE};

        // A refusal that Android will ask about again stays silent.
        shadowOf(phone.app.getPackageManager()).setShouldShowRequestPermissionRationale(read[0], true);
        settings.onRequestPermissionsResult(24, read, DENIED);
        assertNull(snackbar(settings));
        shadowOf(phone.app.getPackageManager()).setShouldShowRequestPermissionRationale(read[0], false);
        // The same refusal with no rationale shows the permanently-denied snackbar.
        settings.onRequestPermissionsResult(24, read, DENIED);
        assertEquals(denied, snackbar(settings));
        // Code 25, the write request, gets the same message.
        settings.onRequestPermissionsResult(25, write, DENIED);
        assertEquals(denied, snackbar(settings));
        settings.onRequestPermissionsResult(25, write, GRANTED);
        assertNull(snackbar(settings));
        // For code 3 one refused permission is enough for the network message, and the notice
        // dialog is not shown.
        settings.onRequestPermissionsResult(3, internet, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(settings.getString(R.string.permission_response_internet_denied_permanently), snackbar(settings));
        assertNull(ShadowDialog.getLatestDialog());
        // With both network permissions granted, no snackbar appears and the notice dialog opens.
        settings.onRequestPermissionsResult(3, internet, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertNull(snackbar(settings));
        assertTrue(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
    }

    /** The text of the snackbar on screen, if any; then it times out. */
    private String snackbar(SettingsActivity settings) {
        // Idling first lets a snackbar posted by the last call appear before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        TextView shown = (TextView) settings.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        // A view that is absent or hidden counts as no snackbar.
        String text = shown == null || !shown.isShown() ? null : shown.getText().toString();
        // Advancing five seconds lets the snackbar time out, so the next check cannot read an old
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return text;
    }
}
