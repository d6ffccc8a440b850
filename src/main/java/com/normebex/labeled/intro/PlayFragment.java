/*
 * Shows the play queue as a swipeable pager of cover pages, with play/pause, shuffle, repeat, a
 * circular seek bar and a close mode that removes the displayed item from the queue. Once
 * setAudioService supplies the service, playbackListener is registered, and service callbacks
 * drive selectItem and updateControls. PlayPagerAdapter reads the queue from the QueueManager on
 * demand. The pager may show a page other than the playing one, so many actions compare
 * viewPager.getCurrentItem() with the queue position. A ProgressUpdater polls the playback
 * position between onResume and onPause. The browsed page (stored as a queue id) and closeMode
 * survive recreation through the saved state bundle.
 */
package com.normebex.labeled.intro;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.devadvance.circularseekbar.CircularSeekBar;
import com.facebook.drawee.view.SimpleDraweeView;
import com.normebex.labeled.R;
import com.normebex.labeled.activities.MainActivity;
import com.normebex.labeled.model.AudioItem;
import com.normebex.labeled.service.AudioService;
import com.normebex.labeled.service.PlayQueue;
import com.normebex.labeled.service.PlaybackController;
import com.normebex.labeled.service.QueueManager;
import com.normebex.labeled.util.ToastHelper;
import com.normebex.labeled.views.CustomViewPager;

import eu.davidea.flipview.FlipView;

public class PlayFragment extends LabeledFragment
{
    private final static String TAG = LabeledFragment.class.getCanonicalName();

    private ProgressUpdater progressUpdater;
    private PlayPagerAdapter pagerAdapter;
    private ToastHelper toaster;

    private ViewGroup rootView;
    private CustomViewPager viewPager;
    private View closeHolder;
    private View playHolder;
    private ImageView playButton;
    private ImageView shuffleButton;
    private ImageView repeatButton;
    private CircularSeekBar seekBar;
    private FlipView flipView;

    /**
     * Queue id, not index, of the page being browsed when the fragment paused, or -1 to follow the
     * playing position; refreshQueue resolves it with positionOfQueueId so it still finds the item
     * after the queue is reordered.
     */
    private int lastViewPagerUid = -1;
    /**
     * Queue id of the page shown when shuffle was tapped, or -1; the next position callback uses
     * it to keep that item on screen at its new index after reshuffling.
     */
    private int pendingShuffleUid = -1;
    /**
     * Last scroll state reported by the pager; previousPage and nextPage ignore taps unless this
     * is idle.
     */
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;
    /**
     * True while close mode is active, which hides shuffle/repeat and shows the flip view's close
     * side.
     */
    private boolean closeMode;

    /**
     * Hosting activity, set in onAttach and cleared in onDetach, so it can be null between those
     * calls.
     */
    private PlayFragmentListener listener;

    /**
     * Registered in setAudioService and removed in onAudioServiceRemoved; every callback refreshes
     * part of the controls.
     */
    private AudioService.PlaybackListener playbackListener = new AudioService.PlaybackListener()
    {
        @Override
        public void onPlaybackCompleted()
        {
            updateControls();
        }

        @Override
        public void onStateChanged(int state)
        {
            updateControls();
        }

        @Override
        public void onPositionChanged(int dur, int pos, boolean sync)
        {
            // A shuffle toggle is pending, so the pager follows the previously shown item rather
            // than the playing position.
            if (pendingShuffleUid >= 0)
            {
                AudioService audioService = getAudioService();
                if (audioService != null)
                {
                    // Looked up by queue id because shuffling changed the item's index.
                    int newPosition = audioService.getQueueManager().positionOfQueueId(pendingShuffleUid);
                    if (newPosition != -1)
                    {
                        selectItem(newPosition, false);
                    }
                    else
                    {
                        Log.v(TAG, "shuffleLastViewPagerUId could not be found in queue.");
                    }
                }
                // Cleared whether or not the id was found, so later position updates take the
                // normal path.
                pendingShuffleUid = -1;
            }
            else
            {
                // A synced update jumps without animation; otherwise the pager animates to the new
                // position.
                selectItem(pos, !sync);
            }
        }

        @Override
        public void onShuffleChanged(int shuffle, boolean newQueue)
        {
            // No toast when the change came with a new queue; only a toggle on the existing queue
            // is announced.
            if (!newQueue)
            {
                // 1 = shuffle on
                if(shuffle == 1)
                {
                    toaster.show(getContext(), getString(R.string.toast_shuffle_enabled));
                }
                else
                {
                    toaster.show(getContext(), getString(R.string.toast_shuffle_disabled));
                }
            }

            updateControls();
        }

        @Override
        public void onQueueChanged(PlayQueue queue)
        {
            // Makes the adapter call getItemPosition for each live cover, so pages whose index now
            // holds a different audio are rebuilt.
            pagerAdapter.notifyDataSetChanged();
            updateControls();
        }

        @Override
        public void onRepeatChanged(int repeat, boolean newQueue)
        {
            if (!newQueue)
            {
                // 0 = no repeat, 2 = repeat queue, otherwise repeat single
                if(repeat == 0)
                {
                    toaster.show(getContext(), getString(R.string.toast_repeat_disabled));
                }
                else if(repeat == 2)
                {
                    toaster.show(getContext(), getString(R.string.toast_repeat_queue));
                }
                else
                {
                    toaster.show(getContext(), getString(R.string.toast_repeat_single));
                }
            }

            // Only the repeat icon is refreshed here, not the whole control set.
            updateRepeatIcon(repeat);
        }
    };

    /**
     * True from the start to the end of a seek-bar drag; updateProgress skips updates meanwhile so
     * polling does not move the thumb under the finger.
     */
    private boolean userSeeking = false;

    /**
     * Mode 0 shows no-repeat, 2 repeat-queue, 1 repeat-one; any other value leaves the icon as it
     * was.
     */
    private void updateRepeatIcon(int repeat)
    {
        if (repeat == 0)
        {
            repeatButton.setImageResource(R.drawable.ic_no_repeat_white);
        }
        else if (repeat == 2)
        {
            repeatButton.setImageResource(R.drawable.ic_repeat_white);
        }
        else if (repeat == 1)
        {
            repeatButton.setImageResource(R.drawable.ic_repeat_one_white);
        }
    }

    /**
     * Called both by the 50 ms poll and by updateControls; the pressed check also covers touches
     * that have not yet reported a tracking start.
     */
    private void updateProgress(int dur, int pos)
    {
        if (!userSeeking && !seekBar.isPressed())
        {
            seekBar.setMax(dur);
            seekBar.setProgress(pos);
        }
    }

    /**
     * Moves the pager to index n, refreshes the controls against the new page, then reports the
     * audio at n to the listener. For example, with item 3 playing and the pager on 3, the play
     * button shows pause; after selectItem(4) it shows play, because the displayed page is no
     * longer the playing one.
     */
    private void selectItem(int n, boolean anim)
    {
        viewPager.setCurrentItem(n, anim);
        updateControls();

        AudioService audioService = getAudioService();
        if (audioService != null)
        {
            QueueManager queueManager = audioService.getQueueManager();
            if (!queueManager.isEmpty())
            {
                if (listener != null)
                {
                    // n must be a valid queue index, since the audio id is read at that index.
                    AudioItem item = queueManager.loadSong(queueManager.getAudioIdAt(n));
                    listener.onCurrentAudioChanged(item);
                }
            }
        }
    }

    private void updatePlayIcon(boolean playing)
    {
        if (playing)
        {
            playButton.setImageResource(R.drawable.ic_pause_white);
        }
        else
        {
            playButton.setImageResource(R.drawable.ic_play_white);
        }
    }

    private void updateShuffleIcon(boolean shuffle)
    {
        if (shuffle)
        {
            shuffleButton.setImageResource(R.drawable.ic_shuffle_white);
        }
        else
        {
            shuffleButton.setImageResource(R.drawable.ic_no_shuffle_white);
        }
    }

    /**
     * Leaving close mode fades shuffle and repeat back in. Entering it is allowed only when there
     * is no service or more than one queued item, so a one-item queue never enters close mode.
     * Visibility is set in onAnimationEnd because an AlphaAnimation without fill-after returns the
     * view to full opacity when it ends.
     */
    private void toggleCloseMode()
    {
        if (closeMode)
        {
            // Fade from transparent to opaque over 100 ms; the flip view switches back to its
            // normal side at once.
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(100L);
            anim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    repeatButton.setVisibility(View.VISIBLE);
                    shuffleButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });
            repeatButton.startAnimation(anim);
            shuffleButton.startAnimation(anim);
            flipView.flip(false);
            closeMode = false;
        }
        else
        {
            AudioService audioService = getAudioService();
            if (audioService == null || audioService.getQueueManager().size() > 1)
            {
                // Fade out over 100 ms; the buttons become invisible only when the fade ends.
                AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(100L);
                anim.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        repeatButton.setVisibility(View.INVISIBLE);
                        shuffleButton.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }
                });
                repeatButton.startAnimation(anim);
                shuffleButton.startAnimation(anim);
                flipView.flip(true);
                closeMode = true;
            }
        }
    }

    /**
     * One CoverFragment per queue index. Every method dereferences getAudioService() directly, so
     * the adapter relies on a service being present; refreshQueue attaches it only after checking
     * that.
     */
    private class PlayPagerAdapter extends FragmentStatePagerAdapter
    {
        public PlayPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            QueueManager queueManager = getAudioService().getQueueManager();
            AudioItem item = queueManager.loadSong(queueManager.getAudioIdAt(position));

            // The cover data is copied into arguments so the page can render without the service,
            // including when the framework recreates it from saved state.
            Bundle args = new Bundle();
            args.putInt("queue_pos", position);
            args.putInt("audio_id", item.getId());
            args.putLong("album_id", item.getAlbumId());
            args.putString("audio_title", item.getTitle());
            args.putString("audio_artist", item.getArtist());

            CoverFragment fragment = new CoverFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount()
        {
            return getAudioService().getQueueManager().size();
        }

        /**
         * Returns POSITION_NONE when the cover's stored index is out of range or now holds a
         * different audio id. Example: queue [A,B,C], remove B; the cover at index 1 still holds
         * B's id but sees C there, and the cover at index 2 is out of range for size 2, so both
         * are rebuilt, while A is kept.
         */
        @Override
        public int getItemPosition(Object object)
        {
            QueueManager queueManager = getAudioService().getQueueManager();

            CoverFragment fragment = (CoverFragment) object;
            int queuePos = fragment.getQueuePos();
            if (queuePos < 0 || queuePos >= queueManager.size() ||
                    queueManager.getAudioIdAt(queuePos) != fragment.getAudioId())
            {
                return POSITION_NONE;
            }
            return POSITION_UNCHANGED;
        }
    }

    /**
     * Static nested fragment that can be re-instantiated by the framework; all its display data
     * comes from the arguments set in getItem.
     */
    public static class CoverFragment extends Fragment
    {
        private int queuePos;
        private int audioId;
        private long albumId;
        private String title;
        private String artist;

        private GestureDetector gestureDetector;

        public int getAudioId()
        {
            return audioId;
        }

        public int getQueuePos()
        {
            return queuePos;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Gestures are detected on the cover image only; the title, artist and side holders
            // are not fed to this detector.
            gestureDetector = new GestureDetector(getContext(), new GestureListener());
            queuePos = getArguments().getInt("queue_pos");
            audioId = getArguments().getInt("audio_id");
            albumId = getArguments().getLong("album_id");
            title = getArguments().getString("audio_title");
            artist = getArguments().getString("audio_artist");
        }

        private class GestureListener extends GestureDetector.SimpleOnGestureListener
        {
            /**
             * Returning true on down keeps the detector receiving the rest of the gesture, which
             * long press and double tap need.
             */
            @Override
            public boolean onDown(MotionEvent e)
            {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent)
            {
                // Assumes the host activity is a MainActivity; it is null when the fragment is
                // detached.
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null)
                {
                    activity.showLabelPage(audioId);
                }
            }

            @Override
            public boolean onDoubleTap(MotionEvent event)
            {
                // Parent is the PlayFragment because covers are created through its child fragment
                // manager.
                PlayFragment fragment = (PlayFragment) getParentFragment();
                if (fragment != null)
                {
                    fragment.toggleCloseMode();
                }
                return true;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            ViewGroup containerView = (ViewGroup) inflater.inflate(R.layout.item_cover, container, false);

            SimpleDraweeView cover = (SimpleDraweeView) containerView.findViewById(R.id.cover);
            TextView titleView = (TextView) containerView.findViewById(R.id.title);
            TextView artistView = (TextView) containerView.findViewById(R.id.artist);

            titleView.setText(title);
            artistView.setText(artist);

            ViewCompat.setElevation(cover, 10.0f);
            // Album art is addressed by appending the album id to the media store's album-art
            // content URI and loaded through a Fresco controller.
            Uri art = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
            cover.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                    .setUri(art)
                    .build());
            // Every touch on the cover is passed to the gesture detector and consumed, so it does
            // not reach views below it.
            cover.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent event)
                {
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });

            // Captured once when the view is built; taps on the left and right holders step the
            // pager one page.
            final PlayFragment parent = (PlayFragment) getParentFragment();

            View leftHolder = containerView.findViewById(R.id.left);
            leftHolder.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    parent.previousPage();
                }
            });

            View rightHolder = containerView.findViewById(R.id.right);
            rightHolder.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    parent.nextPage();
                }
            });

            return containerView;
        }
    }

    /**
     * Implemented by the host activity to learn which audio the pager currently shows.
     */
    public interface PlayFragmentListener 
    {
        void onCurrentAudioChanged(AudioItem item);
    }

    public PlayFragment()
    {

    }

    /**
     * Polls the playback position every 50 ms on the Handler created in its constructor, which
     * binds to the calling thread's looper; the running flag keeps start from posting the task
     * twice.
     */
    private class ProgressUpdater
    {
        private Handler handler;
        private Runnable updateTask;
        private boolean running;

        public ProgressUpdater()
        {
            handler = new Handler();
            updateTask = new Runnable()
            {
                @Override
                public void run()
                {
                    AudioService audioService = getAudioService();
                    if(audioService != null)
                    {
                        QueueManager queueManager = audioService.getQueueManager();
                        if(!queueManager.isEmpty())
                        {
                            PlaybackController controller = audioService.getController();
                            // Duration comes from the queue's current song and position from the
                            // controller.
                            int dur = queueManager.getCurrentSong().getDuration();
                            int pos = controller.getPosition();
                            updateProgress(dur, pos);
                        }
                    }

                    // Reschedules itself only while running; stop clears the flag and removes any
                    // pending post, ending the loop.
                    if(running)
                    {
                        handler.postDelayed(this, 50L);
                    }
                }
            };
        }

        public void start()
        {
            if(!running)
            {
                running = true;
                handler.postDelayed(updateTask, 50L);
            }
        }

        public void stop()
        {
            if(running)
            {
                running = false;
                handler.removeCallbacks(updateTask);
            }
        }
    }

    /**
     * No work is needed here when the page's visibility changes.
     */
    @Override
    public void onPageVisibilityChanged(boolean visible)
    {
    }

    @Override
    public void onAudioServiceRemoved(AudioService audioService)
    {
        super.onAudioServiceRemoved(audioService);

        // Unregisters the same listener instance added in setAudioService.
        audioService.removeListener(playbackListener);
    }

    @Override
    public void setAudioService(AudioService audioService)
    {
        super.setAudioService(audioService);

        // Registers for callbacks and then tries to attach the queue; refreshQueue returns early
        // if the view does not exist yet, and onCreateView calls it again later.
        audioService.addListener(playbackListener);
        refreshQueue();
    }

    /**
     * Back first leaves close mode, then returns the pager to the playing item; false means
     * nothing was consumed and the caller should handle back.
     */
    public boolean onBackPressed(boolean caller)
    {
        if (closeMode)
        {
            toggleCloseMode();
            return true;
        }
        else
        {
            // Check for ViewPager position and change it if necessary
            AudioService service = getAudioService();
            if (service != null)
            {
                int pos = service.getQueueManager().getPosition();
                if (pos != viewPager.getCurrentItem())
                {
                    viewPager.setCurrentItem(pos, true);
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Touch on the pager is disabled until it reports idle again, where onPageScrollStateChanged
     * re-enables it; index 0 has no previous page.
     */
    public void previousPage()
    {
        // Only while the pager is idle
        if (scrollState == ViewPager.SCROLL_STATE_IDLE)
        {
            int current = viewPager.getCurrentItem();
            if (current - 1 >= 0)
            {
                viewPager.setTouchEnabled(false);
                selectItem(current - 1, true);
            }
        }
    }

    public void nextPage()
    {
        // Only while the pager is idle
        if (scrollState == ViewPager.SCROLL_STATE_IDLE)
        {
            int current = viewPager.getCurrentItem();
            // The last index has no next page.
            if ((current + 1) < getAudioService().getQueueManager().size())
            {
                viewPager.setTouchEnabled(false);
                selectItem(current + 1, true);
            }
        }
    }

    public int getSeekProgress()
    {
        // Returns 0 before the view, and so the seek bar, exists.
        return seekBar == null ? 0 : seekBar.getProgress();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The host context must implement PlayFragmentListener; otherwise attaching throws.
        if(context instanceof PlayFragmentListener)
        {
            listener = (PlayFragmentListener) context;
        }
        else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Refreshes play, shuffle, repeat and progress from the service; with no service or an empty
     * queue nothing changes.
     */
    private void updateControls()
    {
        AudioService audioService = getAudioService();
        if(audioService != null)
        {
            QueueManager queueManager = audioService.getQueueManager();
            PlaybackController playbackController = audioService.getController();

            if (!queueManager.isEmpty())
            {
                AudioItem item = queueManager.getCurrentSong();
                int dur = item.getDuration();
                int pos = playbackController.getPosition();
                // Pause is shown only when the displayed page is the playing item and playback is
                // running; browsing another page shows play, which the play button then uses to
                // start that page.
                boolean playing = viewPager.getCurrentItem() == getAudioService().getQueueManager().getPosition()
                        && playbackController.isPlaying();
                updatePlayIcon(playing);
                updateShuffleIcon(queueManager.getShuffleMode() == 1);
                updateRepeatIcon(queueManager.getRepeatMode());
                updateProgress(dur, pos);
            }
        }
    }

    /**
     * Needs both the view and the service; setAudioService and onCreateView both call it, so
     * whichever happens last does the work.
     */
    private void refreshQueue()
    {
        if(rootView != null && getAudioService() != null)
        {
            final QueueManager queueManager = getAudioService().getQueueManager();

            // Set the adapter if it isn't attached yet
            if (viewPager.getAdapter() == null)
            {
                // The adapter is attached once and reused on later calls.
                viewPager.setAdapter(pagerAdapter);
            }

            // Selection is deferred to a later message-loop turn, after the current call returns.
            new Handler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    // With no saved page the pager animates to the playing item; otherwise it
                    // jumps to the saved queue id, or to the playing item if that id is no longer
                    // queued.
                    if (lastViewPagerUid == -1)
                    {
                        selectItem(queueManager.getPosition(), true);
                    }
                    else
                    {
                        // Fallback if last page doesn't exist anymore
                        int newPos = queueManager.positionOfQueueId(lastViewPagerUid);
                        selectItem(newPos == -1 ? queueManager.getPosition() : newPos, false);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The child fragment manager makes covers child fragments, which their getParentFragment
        // calls rely on.
        pagerAdapter = new PlayPagerAdapter(getChildFragmentManager());
        toaster = new ToastHelper();

        // Restores the browsed queue id and close mode saved in onSaveInstanceState.
        if(savedInstanceState != null)
        {
            lastViewPagerUid = savedInstanceState.getInt("last_viewpager_uid");
            closeMode = savedInstanceState.getBoolean("close_mode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_play, container, false);

        viewPager = (CustomViewPager) rootView.findViewById(R.id.viewpager);
        playButton = (ImageView) rootView.findViewById(R.id.play);
        shuffleButton = (ImageView) rootView.findViewById(R.id.shuffle);
        repeatButton = (ImageView) rootView.findViewById(R.id.repeat);
        seekBar = (CircularSeekBar) rootView.findViewById(R.id.seekbar);
        flipView = (FlipView) rootView.findViewById(R.id.flip);
        closeHolder = rootView.findViewById(R.id.close_holder);
        playHolder = rootView.findViewById(R.id.play_holder);

        // Created here so its Handler binds to the thread creating the view.
        progressUpdater = new ProgressUpdater();

        // If the pager shows the playing item the button toggles pause/play; otherwise it starts
        // playback at the displayed index.
        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AudioService audioService = getAudioService();
                if (audioService != null)
                {
                    QueueManager queueManager = audioService.getQueueManager();
                    if(viewPager.getCurrentItem() == queueManager.getPosition())
                    {
                        PlaybackController controller = audioService.getController();
                        if(controller.isPlaying())
                        {
                            audioService.pause();
                        }
                        else
                        {
                            audioService.play();
                        }
                    }
                    else
                    {
                        audioService.playAt(viewPager.getCurrentItem(), true);
                    }
                }
            }
        });

        // Long press scrolls the pager back to the playing item; returns false when the queue is
        // empty or the position lies outside the adapter's count.
        playButton.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                AudioService audioService = getAudioService();
                if (audioService != null)
                {
                    QueueManager queueManager = audioService.getQueueManager();
                    if (!queueManager.isEmpty())
                    {
                        int playPos = queueManager.getPosition();
                        if (playPos < 0 || playPos >= pagerAdapter.getCount())
                        {
                            Log.w(TAG, "Current queue item not present in ViewPager.");
                            return false;
                        }
                        viewPager.setCurrentItem(playPos, true);
                        return true;
                    }
                }
                return false;
            }
        });

        shuffleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AudioService audioService = getAudioService();
                if (audioService != null)
                {
                    QueueManager queueManager = audioService.getQueueManager();
                    // The shown page's queue id is recorded before toggling so onPositionChanged
                    // can keep that item on screen after reordering.
                    pendingShuffleUid = queueManager.getQueueIdAt(viewPager.getCurrentItem());
                    // Mode 0 turns shuffle on (1); any other mode turns it off (0).
                    boolean enable = queueManager.getShuffleMode() == 0;
                    if(enable)
                    {
                        queueManager.setShuffleMode(1, false);
                    }
                    else
                    {
                        queueManager.setShuffleMode(0, false);
                    }
                }
            }
        });

        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                AudioService audioService = getAudioService();
                if (audioService != null)
                {
                    QueueManager queueManager = audioService.getQueueManager();
                    // Cycle: none -> queue -> single -> none
                    int state = -1;
                    // Worked cycle: 0 becomes 2, 2 becomes 1, 1 becomes 0; the listener then
                    // updates the icon.
                    switch (queueManager.getRepeatMode())
                    {
                        case 0:
                            state = 2;
                            break;

                        case 1:
                            state = 0;
                            break;

                        case 2:
                            state = 1;
                            break;
                    }
                    queueManager.setRepeatMode(state, false);
                }
            }
        });

        // Removes the displayed page's item from the queue while in close mode.
        closeHolder.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AudioService audioService = getAudioService();
                if (audioService != null)
                {
                    QueueManager queueManager = audioService.getQueueManager();
                    PlaybackController playbackController = audioService.getController();

                    int currentViewPagerItem = viewPager.getCurrentItem();
                    // The position before removal is kept to compare against the displayed index
                    // afterwards.
                    int oldPos = queueManager.getPosition();
                    if (queueManager.size() <= 1) {
                        // Only one item left: leave close mode instead of removing it
                        toggleCloseMode();
                    }
                    else {

                        // Pause playback if the removed item is the playing one
                        boolean reload = false;
                        boolean playing = false;
                        // When removing the playing item that is not stopped, playback pauses and
                        // its playing state is remembered so it can resume on the item that takes
                        // its place.
                        if (currentViewPagerItem == queueManager.getPosition() && !playbackController.isStopped()) {
                            reload = true;
                            playing = playbackController.isPlaying();
                            audioService.pause();
                        }

                        queueManager.removeAt(currentViewPagerItem, true);

                        // Keep the pager on the same index after the removal
                        if (!(currentViewPagerItem == oldPos || currentViewPagerItem == queueManager.getPosition()) && currentViewPagerItem < queueManager.size()) {
                            viewPager.setCurrentItem(currentViewPagerItem, false);
                        }

                        // The new current audio is loaded, the controller reset and the seek bar
                        // zeroed, so the replacement item starts from the beginning.
                        if (reload) {
                            playbackController.load(queueManager.getCurrentAudioId());
                            playbackController.reset();
                            seekBar.setProgress(0);
                        }
                        if (playing) {
                            audioService.play();
                        }

                        // Once one item remains, close mode is left because no further removal is
                        // allowed.
                        if (queueManager.size() <= 1) {
                            toggleCloseMode();
                        }
                    }
                }
            }
        });

        // Keeps up to five pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(5);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            // Reports the audio at the displayed pager index, then refreshes the controls.
            private void notifyAudioChanged()
            {
                AudioService audioService = getAudioService();
                if (audioService != null)
                {
                    QueueManager queueManager = audioService.getQueueManager();
                    AudioItem currentItem = queueManager.loadSong(queueManager.getAudioIdAt(viewPager.getCurrentItem()));
                    if (listener != null)
                    {
                        listener.onCurrentAudioChanged(currentItem);
                    }
                }
                updateControls();
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                scrollState = state;
                // Idle again: allow touch input
                if (state == ViewPager.SCROLL_STATE_IDLE)
                {
                    viewPager.setTouchEnabled(true);
                }
            }

            // Runs on every scroll frame, so the listener and play icon follow the page during a
            // drag.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                notifyAudioChanged();
            }

            @Override
            public void onPageSelected(int position)
            {
                notifyAudioChanged();
            }
        });

        seekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener()
        {
            // Latest progress reported by the bar; applied only when the drag ends.
            int seekPosition;

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {
                userSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                // Clearing the flag first lets polling resume once the seek has been issued.
                userSeeking = false;
                AudioService audioService = getAudioService();
                if (audioService != null) {
                    PlaybackController controller = audioService.getController();
                    // A seek position at or beyond the controller's duration is ignored.
                    if (seekPosition < controller.getDuration()) {
                        audioService.getController().seekTo(seekPosition);
                    }
                }
            }

            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser)
            {
                seekPosition = progress;
            }
        });

        // Restored close mode is applied without animation: buttons hidden directly and the flip
        // view set silently.
        if (closeMode)
        {
            repeatButton.setVisibility(View.INVISIBLE);
            shuffleButton.setVisibility(View.INVISIBLE);
            flipView.flipSilently(true);
        }

        // Covers the case where the service was set before this view existed.
        refreshQueue();

        return rootView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Dropped so no callbacks reach a detached host.
        listener = null;
    }

    /**
     * Saves the browsed page's queue id only when it differs from the playing position; -1 makes
     * the next refresh follow playback. Polling stops until onResume.
     */
    @Override
    public void onPause()
    {
        // Set last viewpager item to resume later
        AudioService audioService = getAudioService();
        if(audioService != null)
        {
            QueueManager queueManager = audioService.getQueueManager();

            if(viewPager.getCurrentItem() != queueManager.getPosition())
            {
                lastViewPagerUid = queueManager.getQueueIdAt(viewPager.getCurrentItem());
            }
            else
            {
                lastViewPagerUid = -1;
            }
        }
        else
        {
            lastViewPagerUid = -1;
        }

        progressUpdater.stop();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // Restarts the 50 ms polling stopped in onPause.
        progressUpdater.start();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the fragment is recreated.
        outState.putInt("last_viewpager_uid", lastViewPagerUid);
        outState.putBoolean("close_mode", closeMode);
    }
}
