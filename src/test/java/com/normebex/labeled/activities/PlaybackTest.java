/*
 * Plays the app the way a user would, on Robolectric with native graphics, so icons, covers and
 * backgrounds can be drawn and compared pixel by pixel. Each test starts through firstStart or
 * openedAgain, which fill the phone, main and play fields every other helper reads, so one of them
 * must run first. Touches go through dispatchTouchEvent, and time passes through idle, which also
 * draws the window. waitFor polls for work that finishes later. Notifications and the media
 * session are reached through the shadow NotificationManager and PhoneMediaSessions, by way of the
 * session token.
 */
package com.normebex.labeled.activities;

import android.Manifest;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.devadvance.circularseekbar.CircularSeekBar;
import com.normebex.labeled.R;
import com.normebex.labeled.core.LabeledContext;
import com.normebex.labeled.database.LabelDatabase;
import com.normebex.labeled.intro.PlayFragment;
import com.normebex.labeled.model.Label;
import com.normebex.labeled.service.AudioService;
import com.normebex.labeled.service.AutoLabelingService;
import com.normebex.labeled.service.QueueManager;
import com.normebex.labeled.views.SearchBarWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;
import standin.MediaStoreProvider;
import standin.Phone;
import standin.PhoneMediaSessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback, queue editing and the controls outside the app, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {
    /**
     * Support-library state codes, compared with what the service's controller reports.
     */
    private static final int PLAYING = PlaybackStateCompat.STATE_PLAYING;
    private static final int PAUSED = PlaybackStateCompat.STATE_PAUSED;

    /**
     * Set by firstStart or openedAgain; play is looked up by findPlayPage and stays null if no
     * PlayFragment is attached.
     */
    private Phone phone;
    private ActivityController<MainActivity> main;
    private PlayFragment play;

    @Test
    public void tappingTheSecondRowPlaysItOnThePlayPage() throws IOException {
        firstStart();
        RecyclerView library = (RecyclerView) main.get().findViewById(R.id.content_labels);
        // The title of row 1 is read before the click, so the play page can be checked against it.
        String title = text(row(1), R.id.title);
        row(1).performClick();
        idle();

        AudioService service = phone.service(AudioService.class);
        QueueManager queue = service.getQueueManager();
        assertEquals(PLAYING, service.getController().getState());
        // The queue holds the whole library in row order, checked for the first four rows, and
        // starts at the tapped row.
        assertEquals(library.getAdapter().getItemCount(), queue.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(text(row(i), R.id.title), queue.loadSong(queue.getAudioIdAt(i)).getTitle());
        }
        assertEquals(1, queue.getPosition());

        showPlayPage();
        assertEquals(title, text(cover(), R.id.title));
        assertTrue(shows(R.id.play, R.drawable.ic_pause_white));
        // The art colour is the top-left pixel of the album image. The cover loads asynchronously,
        // so the test polls until the cover's centre pixel matches, then expects the window
        // background to carry the same colour.
        int art = artColour(queue.getCurrentAudioId());
        waitFor(() -> centre(cover().findViewById(R.id.cover)) == art);
        assertEquals(art, centre(cover().findViewById(R.id.cover)));
        assertEquals(art, centre(main.get().findViewById(R.id.background)));

        CircularSeekBar ring = (CircularSeekBar) play.getView().findViewById(R.id.seekbar);
        int position = ring.getProgress();
        // Ring progress is in milliseconds: 10 s of looper time moves it by 10000, within 100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(131000, ring.getMax());
        assertEquals(position + 10000, ring.getProgress(), 100);
    }

    @Test
    public void backFromSettingsOverTheLibraryRowsPlayAndCoversPageAgain() {
        firstStart();
        ((SearchBarWrapper) main.get().findViewById(R.id.search)).getMenu().getMenu().performIdentifierAction(R.id.action_settings, 0);
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        main.pause(); // as the host does: the library pauses, settings comes up, the library stops
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup();
        main.stop();
        idle();
        settings.pause(); // back
        // On back, the library restarts and resumes before settings stops and is destroyed.
        main.restart().resume();
        settings.stop().destroy();
        idle();

        // The title of row 2: after row 1 starts playing, one tap on the right area must show the
        // next cover while playback continues.
        String next = text(row(2), R.id.title);
        row(1).performClick();
        idle();
        showPlayPage();
        tap(R.id.right);
        assertEquals(PLAYING, phone.service(AudioService.class).getController().getState());
        assertEquals(next, text(cover(), R.id.title));
    }

    @Test
    public void thePlayPageControlsAndTheEndOfASong() throws IOException {
        openedAgain(9); // Orbital Drift, the third row, carries the ignore label
        row(1).performClick(); // Untitled Demo 3
        idle();
        showPlayPage();
        AudioService service = phone.service(AudioService.class);
        QueueManager queue = service.getQueueManager();
        // Repeat starts in queue mode, shown by the plain repeat icon.
        assertTrue(shows(R.id.repeat, R.drawable.ic_repeat_white));

        // Play toggles between pause and play, and its icon follows the state.
        click(R.id.play);
        assertEquals(PAUSED, service.getController().getState());
        assertTrue(shows(R.id.play, R.drawable.ic_play_white));
        click(R.id.play);
        assertEquals(PLAYING, service.getController().getState());

        // The tap areas browse the covers; play shows "play" away from the playing one.
        tap(R.id.right);
        assertEquals("Orbital Drift (Extended Mix)", text(cover(), R.id.title));
        assertEquals("Kessler Dunes", text(cover(), R.id.artist));
        assertTrue(shows(R.id.play, R.drawable.ic_play_white));
        tap(R.id.left);
        assertEquals("Untitled Demo 3", text(cover(), R.id.title));
        tap(R.id.right);
        // A long press on play returns the pager to the playing cover, whose icon shows pause
        // again.
        play.getView().findViewById(R.id.play).performLongClick();
        idle();
        assertEquals("Untitled Demo 3", text(cover(), R.id.title));
        assertTrue(shows(R.id.play, R.drawable.ic_pause_white));

        // Half a turn asks for half the song; the expected 65500 is half of 131000, within 2000
        // either way.
        dragRing(0.5);
        assertEquals(65500, ((CircularSeekBar) play.getView().findViewById(R.id.seekbar)).getProgress(), 2000);

        // Shuffle moves the playing song, audio id 10, to position 0; turning shuffle off puts it
        // back at position 1.
        click(R.id.shuffle);
        assertEquals(getString(R.string.toast_shuffle_enabled), ShadowToast.getTextOfLatestToast());
        assertTrue(shows(R.id.shuffle, R.drawable.ic_shuffle_white));
        assertEquals(0, queue.getPosition());
        assertEquals(10, queue.getCurrentAudioId());
        click(R.id.shuffle);
        assertEquals(getString(R.string.toast_shuffle_disabled), ShadowToast.getTextOfLatestToast());
        assertEquals(1, queue.getPosition());

        // Each click steps the repeat mode from queue to single to none and back to queue,
        // checking the toast and icon at every step.
        int[][] cycle = {{R.string.toast_repeat_single, R.drawable.ic_repeat_one_white},
                {R.string.toast_repeat_disabled, R.drawable.ic_no_repeat_white},
                {R.string.toast_repeat_queue, R.drawable.ic_repeat_white}};
        for (int[] step : cycle) {
            click(R.id.repeat);
            assertEquals(getString(step[0]), ShadowToast.getTextOfLatestToast());
            assertTrue(shows(R.id.repeat, step[1]));
        }

        // Repeat all: the next song, skipping the ignored one; the background follows.
        int before = centre(main.get().findViewById(R.id.background));
        // From position 1, position 2 holds the ignored song, so repeat-all moves on to position
        // 3, audio id 8. The background must then change to that song's art.
        endOfSong();
        assertEquals(8, queue.getCurrentAudioId());
        assertEquals(PLAYING, service.getController().getState());
        int art = artColour(8);
        waitFor(() -> centre(main.get().findViewById(R.id.background)) == art);
        assertEquals(art, centre(main.get().findViewById(R.id.background)));
        assertTrue(art != before);

        // Repeat single restarts the same entry: position 3 again, less than 5 s in.
        click(R.id.repeat); // one: the song again
        endOfSong();
        assertEquals(3, queue.getPosition());
        assertEquals(PLAYING, service.getController().getState());
        assertTrue(service.getController().getPosition() < 5000);

        // Repeat none on the last entry: playback stops there.
        for (int i = 3; i < 10; i++) {
            tap(R.id.right);
        }
        click(R.id.play);
        assertEquals(10, queue.getPosition());
        // The cycle goes from single to none, so the end of the last song pauses there.
        click(R.id.repeat);
        endOfSong();
        assertEquals(10, queue.getPosition());
        assertEquals(PAUSED, service.getController().getState());
        assertTrue(shows(R.id.play, R.drawable.ic_play_white));

        // Back in queue mode, the end of the last entry wraps to position 0 and playback
        // continues.
        click(R.id.repeat); // all: from the last to the first
        click(R.id.play);
        endOfSong();
        assertEquals(0, queue.getPosition());
        assertEquals(PLAYING, service.getController().getState());
    }

    @Test
    public void coversOpenTheLibraryAndCloseModeRemovesEntries() {
        openedAgain();
        RecyclerView library = (RecyclerView) main.get().findViewById(R.id.content_labels);
        VerticalViewPager content = (VerticalViewPager) main.get().findViewById(R.id.content);
        row(1).performClick();
        idle();
        showPlayPage();
        AudioService service = phone.service(AudioService.class);
        QueueManager queue = service.getQueueManager();

        // Eight right taps go from cover 1 to cover 9. A long press on its art then switches to
        // library page 1, scrolled so that row 9, with the same title, is visible.
        for (int i = 1; i < 9; i++) {
            tap(R.id.right);
        }
        String title = text(cover(), R.id.title);
        longPress(cover().findViewById(R.id.cover));
        assertEquals(1, content.getCurrentItem());
        LinearLayoutManager rows = (LinearLayoutManager) library.getLayoutManager();
        assertTrue(rows.findFirstVisibleItemPosition() > 0);
        assertTrue(rows.findLastVisibleItemPosition() >= 9);
        assertEquals(title, text(row(9), R.id.title));

        showPlayPage();
        play.getView().findViewById(R.id.play).performLongClick();
        idle();
        // Back on the playing cover, a double tap enters close mode: shuffle and repeat hide and
        // the close button shows until back leaves the mode.
        doubleTap(cover().findViewById(R.id.cover));
        assertEquals(View.INVISIBLE, play.getView().findViewById(R.id.shuffle).getVisibility());
        assertEquals(View.INVISIBLE, play.getView().findViewById(R.id.repeat).getVisibility());
        assertTrue(play.getView().findViewById(R.id.close_holder).isShown());
        main.get().onBackPressed();
        idle();
        assertEquals(View.VISIBLE, play.getView().findViewById(R.id.shuffle).getVisibility());
        assertFalse(play.getView().findViewById(R.id.close_holder).isShown());

        doubleTap(cover().findViewById(R.id.cover));
        // Closing the playing entry drops the queue from 11 to 10 and plays the next one, audio id
        // 9, which carries no ignore label in this test.
        click(R.id.close_holder); // the playing entry: the next one plays
        assertEquals(10, queue.size());
        assertEquals(9, queue.getCurrentAudioId());
        assertEquals(PLAYING, service.getController().getState());
        assertEquals("Orbital Drift (Extended Mix)", text(cover(), R.id.title));
        // Closing entries until one is left ends close mode without back: repeat returns and close
        // hides.
        while (queue.size() > 1) {
            click(R.id.close_holder);
        }
        assertEquals(View.VISIBLE, play.getView().findViewById(R.id.repeat).getVisibility());
        assertFalse(play.getView().findViewById(R.id.close_holder).isShown());
    }

    @Test
    public void theNotificationShowsTheSongAndItsActionsReachTheService() throws Exception {
        openedAgain();
        row(5).performClick(); // Cornerstore Kings by MC Brixel
        idle();
        AudioService service = phone.service(AudioService.class);
        QueueManager queue = service.getQueueManager();
        main.pause(); // the user leaves the app while it plays
        idle();

        // The notification is read again after each action, since its buttons change with the
        // playback state.
        Notification shown = notification();
        assertEquals("Cornerstore Kings", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("MC Brixel", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Its accent colour is the top-left pixel of the album art of audio id 6.
        assertEquals(artColour(6), shown.color);
        // Action indexes used by press: 0 is previous, 1 is play or pause, 2 is next.
        assertActions(shown, R.string.media_previous, R.string.media_pause, R.string.media_next);

        press(shown, 1);
        assertEquals(PAUSED, service.getController().getState());
        assertActions(notification(), R.string.media_previous, R.string.media_play, R.string.media_next);
        press(notification(), 1);
        assertEquals(PLAYING, service.getController().getState());
        queue.setRepeatMode(1, true); // repeat one: next still moves on
        press(notification(), 2);
        assertEquals(6, queue.getPosition());
        press(notification(), 0);
        assertEquals(5, queue.getPosition());
        // At position 10, the last entry, the next action is dropped.
        while (queue.getPosition() < 10) {
            press(notification(), 2);
        }
        assertActions(notification(), R.string.media_previous, R.string.media_pause);

        // Swiping it away stops: only a pause while the app is open, the end of the service once not.
        Notification last = notification();
        main.resume();
        idle();
        // The delete intent is what swiping the notification away fires.
        last.deleteIntent.send();
        idle();
        assertEquals(PAUSED, service.getController().getState());
        assertFalse(shadowOf(service).isStoppedBySelf());
        main.pause();
        idle();
        notification().deleteIntent.send();
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theMediaSessionAndTheHeadsetControlPlayback() throws Exception {
        openedAgain();
        row(5).performClick();
        idle();
        AudioService service = phone.service(AudioService.class);
        QueueManager queue = service.getQueueManager();
        main.pause();
        idle();
        // The session token is carried in the notification's extras; PhoneMediaSessions resolves
        // it to the session's metadata, callback and playback state.
        MediaSession.Token token = notification().extras.getParcelable(Notification.EXTRA_MEDIA_SESSION);

        // The lock screen: title, artist, album, duration and the (blurred) cover.
        waitFor(() -> PhoneMediaSessions.metadata(token) != null);
        MediaMetadata shown = PhoneMediaSessions.metadata(token);
        assertEquals("Cornerstore Kings", shown.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("MC Brixel", shown.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals("Block Theory", shown.getString(MediaMetadata.METADATA_KEY_ALBUM));
        assertEquals(173000, shown.getLong(MediaMetadata.METADATA_KEY_DURATION));
        assertNotNull(shown.getBitmap(MediaMetadata.METADATA_KEY_ART));

        MediaSession.Callback buttons = PhoneMediaSessions.callback(token);
        buttons.onPause();
        idle();
        assertEquals(PAUSED, PhoneMediaSessions.state(token).getState());
        buttons.onPlay();
        // Seeks 60 s into the song; the controller's position must match within 2 s.
        buttons.onSeekTo(60000);
        idle();
        assertEquals(60000, service.getController().getPosition(), 2000);
        buttons.onSkipToNext();
        idle();
        assertEquals(6, queue.getPosition());
        buttons.onSkipToPrevious();
        idle();
        assertEquals(5, queue.getPosition());
        assertEquals(PLAYING, service.getController().getState());

        // headsetPlayPause sends a key down and a key up; each pair must toggle playback only
        // once.
        headsetPlayPause(buttons);
        assertEquals(PAUSED, service.getController().getState());
        headsetPlayPause(buttons);
        assertEquals(PLAYING, service.getController().getState());
        // The becoming-noisy broadcast, which the platform sends when audio output leaves a
        // headset, pauses playback.
        phone.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertEquals(PAUSED, service.getController().getState());
        buttons.onSkipToNext();
        buttons.onPause(); // while the next song prepares: it stays paused
        idle();
        assertEquals(PAUSED, service.getController().getState());

        // Repeat and shuffle reach the session as the support library sends them.
        buttons.onCustomAction("android.support.v4.media.session.action.SET_SHUFFLE_MODE_ENABLED",
                extra("android.support.v4.media.session.action.ARGUMENT_SHUFFLE_MODE_ENABLED", true));
        assertEquals(1, queue.getShuffleMode());
        buttons.onCustomAction("android.support.v4.media.session.action.SET_SHUFFLE_MODE_ENABLED",
                extra("android.support.v4.media.session.action.ARGUMENT_SHUFFLE_MODE_ENABLED", false));
        assertEquals(0, queue.getShuffleMode());
        Bundle none = new Bundle();
        none.putInt("android.support.v4.media.session.action.ARGUMENT_REPEAT_MODE", PlaybackStateCompat.REPEAT_MODE_NONE);
        buttons.onCustomAction("android.support.v4.media.session.action.SET_REPEAT_MODE", none);
        assertEquals(0, queue.getRepeatMode());

        // Without lock-screen covers the metadata comes without art; next on the last entry
        // with repeat off pauses there.
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit()
                .putBoolean(getString(R.string.preference_enable_lockscreen_covers_key), false).commit();
        while (queue.getPosition() < 10) {
            buttons.onSkipToNext();
            idle();
        }
        assertEquals("Neon Harbor", PhoneMediaSessions.metadata(token).getString(MediaMetadata.METADATA_KEY_TITLE));
        assertNull(PhoneMediaSessions.metadata(token).getBitmap(MediaMetadata.METADATA_KEY_ART));
        // With repeat none, next on position 10 keeps the position and pauses playback.
        buttons.onSkipToNext();
        idle();
        assertEquals(10, queue.getPosition());
        assertEquals(PAUSED, service.getController().getState());

        // Stop: a pause while the app is open, the end of the service once not.
        buttons.onPlay();
        main.resume();
        idle();
        buttons.onStop();
        idle();
        assertEquals(PAUSED, service.getController().getState());
        assertFalse(shadowOf(service).isStoppedBySelf());
        main.pause();
        idle();
        buttons.onStop();
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    // ---------------- the user's steps ----------------

    /** The start of the README: intro, permissions, Done, labeling pass, the library. */
    private void firstStart() {
        // Same flow as FirstStartTest: MainActivity opens the intro, permissions are granted
        // before Done, and the result is delivered to the restarted activity.
        phone = new Phone(MediaStoreProvider.DEFAULT_LIBRARY);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.IntentForResult opened = shadowOf(main.get()).getNextStartedActivityForResult();
        main.pause().stop();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, opened.intent).setup().get();
        phone.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK);
        intro.onDonePressed(null);
        main.restart();
        shadowOf(main.get()).receiveResult(opened.intent, shadowOf(intro).getResultCode(), shadowOf(intro).getResultIntent());
        main.resume();
        idle();
        // The labeling pass may still be running, so the test waits for it to stop before any
        // library row is read.
        waitFor(() -> !AutoLabelingService.isRunning());
        findPlayPage();
    }

    /** The app opened again after its first start; the songs given carry the ignore label. */
    private void openedAgain(int... ignored) {
        phone = new Phone(MediaStoreProvider.DEFAULT_LIBRARY);
        LabelDatabase labels = ((LabeledContext) phone.app).getDatabase();
        // The ignore label is added before the first-start flag is cleared. Each given audio id is
        // tagged with it through a lookup of the label's id by its title.
        labels.addLabel(new Label(getString(R.string.label_title_ignore), 0xFF607D8B, false, false));
        for (int id : ignored) {
            labels.addLabelToAudio(labels.getLabelIdByTitle(getString(R.string.label_title_ignore)), id);
        }
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit()
                .putBoolean(getString(R.string.preference_first_start), false).commit();
        // A second Phone over the same library is created after these writes, storage is granted,
        // and the activity is built on it.
        phone = new Phone(MediaStoreProvider.DEFAULT_LIBRARY);
        phone.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        findPlayPage();
    }

    private void findPlayPage() {
        // If several PlayFragments are attached, the last one found wins.
        for (Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PlayFragment) {
                play = (PlayFragment) fragment;
            }
        }
    }

    /** Time passes; as on a phone, frames are drawn (scrolling views move on while drawn). */
    private void idle() {
        // Each round runs pending looper work and draws the whole window into an offscreen bitmap;
        // the closing idle runs whatever the last draw posted.
        for (int i = 0; i < 2; i++) {
            phone.idle();
            View root = main.get().getWindow().getDecorView();
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        phone.idle();
    }

    private void waitFor(BooleanSupplier condition) {
        // A 30 s real-time deadline in nanoseconds; real 50 ms sleeps let background threads
        // progress between idles. A timeout or an interrupt just returns, so the caller's next
        // assertion is what fails.
        long end = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            idle();
        }
    }

    private View row(int index) {
        RecyclerView library = (RecyclerView) main.get().findViewById(R.id.content_labels);
        // Scrolling and drawing first makes the view holder exist; without them
        // findViewHolderForAdapterPosition returns null for a row off screen.
        library.scrollToPosition(index);
        idle();
        return library.findViewHolderForAdapterPosition(index).itemView;
    }

    private void showPlayPage() {
        ((VerticalViewPager) main.get().findViewById(R.id.content)).setCurrentItem(0, false);
        idle();
    }

    /** The view of the cover the play page shows. */
    private View cover() {
        ViewPager pager = (ViewPager) play.getView().findViewById(R.id.viewpager);
        for (Fragment fragment : play.getChildFragmentManager().getFragments()) {
            // The shown cover is the child fragment whose queue position equals the pager's
            // current item; the method returns null if none is attached.
            if (fragment instanceof PlayFragment.CoverFragment
                    && ((PlayFragment.CoverFragment) fragment).getQueuePos() == pager.getCurrentItem()) {
                return fragment.getView();
            }
        }
        return null;
    }

    private void click(int id) {
        play.getView().findViewById(id).performClick();
        idle();
    }

    /** A finger on an area of the shown cover: a touch handed to the window at its place on screen. */
    private void tap(int id) {
        View area = cover().findViewById(id);
        int[] at = new int[2];
        // The area's window position plus half its size gives its centre. The events go to the
        // activity so they pass through the whole view tree, with down and up 50 ms apart.
        area.getLocationInWindow(at);
        float x = at[0] + area.getWidth() / 2f;
        float y = at[1] + area.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        main.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        main.get().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private void touch(View view, long time, int action) {
        // Always at (20, 20) in the view's own coordinates, with the down time equal to the event
        // time.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 20, 20, 0));
    }

    private void doubleTap(View view) {
        // Two taps, each with down and up 50 ms apart; the second starts 100 ms after the first
        // lifts, inside the platform's default 300 ms double-tap window.
        long now = SystemClock.uptimeMillis();
        touch(view, now, MotionEvent.ACTION_DOWN);
        touch(view, now + 50, MotionEvent.ACTION_UP);
        touch(view, now + 150, MotionEvent.ACTION_DOWN);
        touch(view, now + 200, MotionEvent.ACTION_UP);
        idle();
    }

    private void longPress(View view) {
        long now = SystemClock.uptimeMillis();
        touch(view, now, MotionEvent.ACTION_DOWN);
        // One second of looper time with the finger down passes the long-press timeout before the
        // up arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(view, now + 1000, MotionEvent.ACTION_UP);
        idle();
    }

    /** Drags the progress ring's thumb to this share of a turn, clockwise from the top. */
    private void dragRing(double turn) {
        View ring = play.getView().findViewById(R.id.seekbar);
        // The thumb track sits 8 px inside the edge. Sin gives x and minus cos gives y because
        // screen y grows downward, so turn 0 is the top and 0.5 the bottom centre.
        float radius = ring.getWidth() / 2f - 8;
        float x = (float) (ring.getWidth() / 2f + radius * Math.sin(2 * Math.PI * turn));
        float y = (float) (ring.getHeight() / 2f - radius * Math.cos(2 * Math.PI * turn));
        long now = SystemClock.uptimeMillis();
        ring.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ring.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Drags the ring close to the end and lets the song finish. */
    private void endOfSong() {
        // 0.995 of a turn leaves half a percent of the song; for a 131000 ms song that is 655 ms,
        // well inside the 3 s of looper time that follow.
        dragRing(0.995);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        idle();
    }

    private boolean shows(int id, int drawable) {
        // newDrawable copies the icon, so setting its bounds for the 48 px render leaves the
        // ImageView's own drawable unchanged; both renders are then compared pixel by pixel.
        Drawable shown = ((ImageView) play.getView().findViewById(id)).getDrawable().getConstantState().newDrawable();
        return pixels(shown).sameAs(pixels(main.get().getDrawable(drawable)));
    }

    private static Bitmap pixels(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 48, 48);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int centre(View view) {
        // Draws the view at its own size and returns its centre pixel, the colour a user sees in
        // the middle.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /** The colour of the album art of a song, as the media store serves it. */
    private int artColour(int audioId) throws IOException {
        ContentResolver resolver = phone.app.getContentResolver();
        long album;
        // The song's album id comes from its media store row. The album art URI is built from that
        // id, and the top-left pixel of the decoded image is the colour the tests compare.
        try (Cursor c = resolver.query(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId),
                new String[]{MediaStore.Audio.Media.ALBUM_ID}, null, null, null)) {
            c.moveToFirst();
            album = c.getLong(0);
        }
        Uri art = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), album);
        try (InputStream in = resolver.openInputStream(art)) {
            return BitmapFactory.decodeStream(in).getPixel(0, 0);
        }
    }

    private Notification notification() {
        // The service's notification is the one with id 1.
        return shadowOf(phone.app.getSystemService(android.app.NotificationManager.class)).getNotification(1);
    }

    private void assertActions(Notification notification, int... titles) {
        // The count is checked first, then each title in order, so an extra or missing button
        // fails.
        assertEquals(titles.length, notification.actions.length);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(getString(titles[i]), notification.actions[i].title.toString());
        }
    }

    private void press(Notification notification, int action) throws Exception {
        // Sends the action's PendingIntent, as tapping the button would.
        notification.actions[action].actionIntent.send();
        idle();
    }

    private void headsetPlayPause(MediaSession.Callback buttons) {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            buttons.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        }
        idle();
    }

    /**
     * A custom-action argument bundle holding one boolean.
     */
    private static Bundle extra(String key, boolean value) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(key, value);
        return bundle;
    }

    private String getString(int id) {
        // Reads through the app context, so phone must be set before any call.
        return phone.app.getString(id);
    }
}
