/*
 * Exercises the intro's four slides under Robolectric. The permission slide blocks the next button
 * until storage and wake lock are granted. The demo slide has its own cover player, and the
 * SoundCloud checkbox requests network access and writes a preference. Every test first calls
 * openIntroAt, which fills the phone and intro fields the other helpers read and walks the pager
 * forward with the next button.
 */
package com.normebex.labeled.activities;

import android.Manifest;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.devadvance.circularseekbar.CircularSeekBar;
import com.normebex.labeled.R;
import com.normebex.labeled.intro.IntroSlidesFragment;
import com.normebex.labeled.intro.PermissionSlideFragment;
import com.normebex.labeled.intro.SecondSlideFragment;
import com.normebex.labeled.intro.SoundCloudPermissionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.davidea.flipview.FlipView;
import standin.MediaStoreProvider;
import standin.Phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    /**
     * Both fields are set only by openIntroAt, so every test must call it before using
     * snackbarAction or phone.
     */
    private Phone phone;
    private IntroActivity intro;

    /** Opens the intro; with storage already granted, the next button walks to the given slide. */
    private void openIntroAt(int slide, String... granted) {
        phone = new Phone(MediaStoreProvider.DEFAULT_LIBRARY);
        // Permissions are granted before the activity is built, so its first permission check
        // already sees them.
        phone.grant(granted);
        intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // One click moves one slide; with slide 3 the loop clicks three times and ends on index 3.
        // Each click is followed by idle, so posted work runs before the next click.
        for (int i = 0; i < slide; i++) {
            intro.findViewById(com.github.paolorotolo.appintro.R.id.next).performClick();
            phone.idle();
        }
    }

    private String snackbarAction() {
        TextView action = (TextView) intro.findViewById(android.support.design.R.id.snackbar_action);
        // Returns null when no snackbar action view exists in the window, which the tests read as
        // no snackbar shown.
        return action == null ? null : action.getText().toString();
    }

    @Test
    public void thePermissionSlideHoldsTheUserUntilGrantedThenTheSlidesFollowInOrder() {
        openIntroAt(0);
        View next = intro.findViewById(com.github.paolorotolo.appintro.R.id.next);

        // A refusal keeps the user on the slide; after "don't ask again" the snackbar leads to settings.
        next.performClick();
        // The first next press requests storage and wake lock together, in this order.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK},
                shadowOf(intro).getLastRequestedPermission().requestedPermissions);
        // A plain refusal: pressing next again keeps the user on slide 0 and shows no snackbar
        // action.
        phone.answerPermissions(intro, false, false);
        next.performClick();
        phone.idle();
        assertEquals(0, intro.getPager().getCurrentItem());
        assertNull(snackbarAction());
        // A refusal with the second flag set is the case the comment above calls don't ask again;
        // only this one offers the settings action.
        phone.answerPermissions(intro, false, true);
        phone.idle();
        assertEquals(0, intro.getPager().getCurrentItem());
        assertEquals(intro.getString(R.string.permission_settings), snackbarAction());

        next.performClick();
        // The third request is answered with a grant, which clears the snackbar and lets the walk
        // begin.
        phone.answerPermissions(intro, true, false);
        phone.idle();
        assertNull(snackbarAction());
        List<Class<?>> shown = new ArrayList<>();
        // For each of slides 0 to 3, the pager index must equal the loop counter before next is
        // pressed, so a skipped or repeated slide fails here.
        for (int slide = 0; slide < 4; slide++) {
            assertEquals(slide, intro.getPager().getCurrentItem());
            shown.add(intro.getSlides().get(slide).getClass());
            if (slide == 1) {
                // The description on slide 1 must be visible and hold some text.
                View description = intro.getSlides().get(1).getView().findViewById(R.id.description);
                assertTrue(description.isShown() && ((TextView) description).getText().length() > 0);
            }
            next.performClick();
            phone.idle();
        }
        assertEquals(Arrays.<Class<?>>asList(PermissionSlideFragment.class, SecondSlideFragment.class,
                IntroSlidesFragment.class, SoundCloudPermissionFragment.class), shown);

        // With storage granted and the SoundCloud box left untouched, Done finishes the intro.
        intro.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void theDemoSlidesCoversPlayCloseAndProgressRun() {
        // Storage is granted up front, so two next presses pass the permission slide and land on
        // the demo slide at index 2.
        openIntroAt(2, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK);
        IntroSlidesFragment demo = (IntroSlidesFragment) intro.getSlides().get(2);
        ViewPager covers = (ViewPager) demo.getView().findViewById(R.id.view_pager);
        ImageView play = (ImageView) demo.getView().findViewById(R.id.play);
        FlipView flip = (FlipView) demo.getView().findViewById(R.id.flip);
        CircularSeekBar progress = (CircularSeekBar) demo.getView().findViewById(R.id.seekbar);
        // The demo has ten covers and starts on index 4, with progress already above zero.
        assertEquals(10, covers.getAdapter().getCount());
        assertEquals(4, covers.getCurrentItem());
        assertTrue(progress.getProgress() > 0);

        // Play on the shown cover plays it from the start.
        play.performClick();
        // Play restarts the shown cover: progress goes back to 0, and the icon is checked by the
        // resource it was created from.
        assertEquals(0, progress.getProgress());
        assertEquals(R.drawable.ic_pause_white, shadowOf(play.getDrawable()).getCreatedFromResId());

        // A double tap on the cover flips the button to close, which skips to the next cover.
        View cover = null;
        for (Fragment page : demo.getChildFragmentManager().getFragments()) {
            // Only the page whose user-visible hint is set is the shown cover; neighbouring pages
            // can be attached at the same time.
            if (page != null && page.getUserVisibleHint()) {
                cover = page.getView().findViewById(R.id.content);
            }
        }
        long now = SystemClock.uptimeMillis();
        // Taps come at now and now+100 ms, each lifted 20 ms later, all sharing one down time; the
        // 80 ms gap between them falls inside a double-tap window.
        for (long tap : new long[]{now, now + 100}) {
            cover.dispatchTouchEvent(MotionEvent.obtain(now, tap, MotionEvent.ACTION_DOWN, 10, 10, 0));
            cover.dispatchTouchEvent(MotionEvent.obtain(now, tap + 20, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        phone.idle();
        // Child 1 of the flip view is the close side that the double tap turns to.
        assertEquals(1, flip.getDisplayedChild());
        demo.getView().findViewById(R.id.close_holder).performClick();
        // Close moved the covers from index 4 to index 5.
        assertEquals(5, covers.getCurrentItem());

        // A full ring of progress (700 ticks of 50 ms) moves on to the next cover.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(36));
        assertEquals(6, covers.getCurrentItem());
    }

    @Test
    public void withTheNetworkGrantedAnUntickedBoxKeepsSoundCloudOff() {
        openIntroAt(3, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
        // getBoolean defaults to true here, so false proves the slide wrote false even though the
        // network permissions were already granted.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(phone.app)
                .getBoolean(intro.getString(R.string.preference_autolabeling_soundcloud_key), true));
    }

    @Test
    public void theSoundCloudCheckboxAsksForNetworkAndStoresTheChoice() {
        // Only storage is granted, so ticking SoundCloud must ask for network access.
        openIntroAt(3, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK);
        View done = intro.findViewById(com.github.paolorotolo.appintro.R.id.done);
        String key = intro.getString(R.string.preference_autolabeling_soundcloud_key);

        intro.findViewById(R.id.checkboxSoundCloud).performClick();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET},
                shadowOf(intro).getLastRequestedPermission().requestedPermissions);
        // Refused with the second flag set: the preference is written as false and the snackbar
        // offers settings.
        phone.answerPermissions(intro, false, true);
        phone.idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(phone.app).getBoolean(key, true));
        assertEquals(intro.getString(R.string.permission_settings), snackbarAction());

        // Checked but refused: Done holds the user and asks again.
        done.performClick();
        assertFalse(intro.isFinishing());
        // The renewed request is answered with a grant. getBoolean defaults to false here, so true
        // shows the value was written, and a second Done then finishes the intro.
        phone.answerPermissions(intro, true, false);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(phone.app).getBoolean(key, false));
        done.performClick();
        assertTrue(intro.isFinishing());
    }
}
