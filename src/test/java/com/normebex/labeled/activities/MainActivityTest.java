/*
 * Covers MainActivity for a user who already went through the intro. The tests check adopting a
 * queue left in the static sharedPlaylist and the storage-permission snackbars after a refusal and
 * after don't ask again. They also check surviving rotation without a second intro, and the dialog
 * shown when the library is empty. returningUser writes the first-start flag before any activity
 * exists, and permission answers are fed back through Phone.
 */
package com.normebex.labeled.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.normebex.labeled.R;
import com.normebex.labeled.database.MediaStoreQuery;
import com.normebex.labeled.service.AudioService;
import com.normebex.labeled.service.QueueManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;
import standin.MediaStoreProvider;
import standin.Phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The pair MainActivity requests together, in this order, checked against the recorded
     * request.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK};

    /** A phone whose user went through the intro earlier, so MainActivity opens without it. */
    private static Phone returningUser(java.io.File library) {
        Phone phone = new Phone(library);
        // commit() writes synchronously, so the flag is stored before the test builds the
        // activity.
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit()
                .putBoolean(phone.app.getString(R.string.preference_first_start), false).commit();
        return phone;
    }

    private static TextView snackbarAction(MainActivity main) {
        // Returns null when no snackbar is showing, which several assertions rely on.
        return (TextView) main.findViewById(android.support.design.R.id.snackbar_action);
    }

    @Test
    public void aNewServiceTakesOverTheQueueOfAnEarlierWindow() {
        Phone phone = returningUser(MediaStoreProvider.DEFAULT_LIBRARY);
        phone.grant(STORAGE);
        // A static queue from an earlier window holds ids 3 and 4 at position 1, so its current id
        // is 4. The service that the new activity starts must report that id.
        MainActivity.sharedPlaylist = new QueueManager(MediaStoreQuery.getInstance(phone.app), -1);
        MainActivity.sharedPlaylist.setQueue(new int[]{3, 4}, 1);
        Robolectric.buildActivity(MainActivity.class).setup();
        phone.idle();
        assertEquals(4, phone.service(AudioService.class).getQueueManager().getCurrentAudioId());
    }

    @Test
    public void aRefusalOffersGrantWhichAsksAgainAndAGrantFadesTheLibraryIn() {
        Phone phone = returningUser(MediaStoreProvider.DEFAULT_LIBRARY);
        // No permission is granted, so setup() asks for STORAGE at once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(STORAGE, asked.requestedPermissions);

        // A plain refusal offers grant rather than settings and keeps the placeholder visible.
        phone.answerPermissions(main, false, false);
        phone.idle();
        assertEquals(main.getString(R.string.permission_grant), snackbarAction(main).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.placeholder).getVisibility());

        snackbarAction(main).performClick();
        // A new request object shows that the grant action asked again rather than reusing the
        // first request.
        assertNotSame(asked, shadowOf(main).getLastRequestedPermission());
        phone.answerPermissions(main, true, false);
        VerticalViewPager pager = (VerticalViewPager) main.findViewById(R.id.content);
        // Straight after the grant the pager sits at alpha 0; only idling runs its fade to 1.
        // After that the placeholder is gone and the library holds 11 rows.
        assertEquals(0f, pager.getAlpha(), 0f);
        phone.idle();
        assertEquals(1f, pager.getAlpha(), 0f);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.placeholder).getVisibility());
        assertNull(snackbarAction(main));
        RecyclerView library = (RecyclerView) main.findViewById(R.id.content_labels);
        assertEquals(11, library.getAdapter().getItemCount());
    }

    @Test
    public void afterDontAskAgainTheSnackbarOpensSettingsAndReturningWithPermissionShowsTheLibrary() {
        Phone phone = returningUser(MediaStoreProvider.DEFAULT_LIBRARY);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Refused with the second flag set, so the snackbar offers settings instead of grant.
        phone.answerPermissions(main, false, true);
        phone.idle();
        assertEquals(main.getString(R.string.permission_settings), snackbarAction(main).getText().toString());

        snackbarAction(main).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The app-details screen is addressed with a package: URI built from the package name.
        assertEquals("package:" + main.getPackageName(), settings.getDataString());

        // The user allows storage in the app's settings and comes back.
        phone.idle();
        // Leaving for settings stops the activity, and the grant happens while it is stopped.
        // Restart and resume must therefore recheck the permission, clear the snackbar and show
        // page 1.
        controller.pause().stop();
        phone.grant(STORAGE);
        controller.restart().resume();
        phone.idle();
        assertNull(snackbarAction(main));
        VerticalViewPager pager = (VerticalViewPager) main.findViewById(R.id.content);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aRotationKeepsThePagerAndDoesNotReopenTheIntro() {
        Phone phone = new Phone(MediaStoreProvider.DEFAULT_LIBRARY);
        // No first-start flag is written here, so the intro opens for a result.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.IntentForResult opened = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(IntroActivity.class.getName(), opened.intent.getComponent().getClassName());
        main.pause().stop();

        // Rotated while the intro is open: no second intro.
        main.recreate();
        // A recreated activity must not start the intro again while the first one is still open.
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
        main.pause().stop();
        phone.grant(STORAGE);
        main.restart();
        // The intro's result arrives as cancelled and without data, with storage granted in the
        // meantime.
        shadowOf(main.get()).receiveResult(opened.intent, android.app.Activity.RESULT_CANCELED, null);
        main.resume();
        // The main thread runs; the labeling pass the intro asked for is not started here.
        shadowOf(Looper.getMainLooper()).idle();

        // Rotated on the player page: the pager stays there, with one fragment per page.
        VerticalViewPager pager = (VerticalViewPager) main.get().findViewById(R.id.content);
        // Page 0 is chosen before recreating, so the check afterwards shows the page was restored
        // rather than reset to page 1.
        pager.setCurrentItem(0);
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
        pager = (VerticalViewPager) main.get().findViewById(R.id.content);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(0, pager.getCurrentItem());
        // Two fragments, one per pager page; recreating must not add a second set.
        assertEquals(2, main.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void withNoMusicTheHelloDialogEndsTheActivity() {
        // A phone built with a null library, which this test treats as holding no music.
        Phone phone = returningUser(null);
        phone.grant(STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        phone.idle();

        AlertDialog hello = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(hello.isShowing());
        assertEquals(main.getString(R.string.no_audio_to_display),
                ((TextView) hello.findViewById(android.R.id.message)).getText().toString());
        // The dialog's positive button finishes the activity once the looper has run.
        hello.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.idle();
        assertTrue(main.isFinishing());
    }
}
