/*
 * Bound Android service that owns playback. onCreate builds a media session helper, a
 * notification, a local playback controller and a queue manager, then wires callbacks so that
 * controller state changes and queue changes refresh the session and notification and are passed
 * on to the registered PlaybackListeners. Requests arrive either from bound clients calling play,
 * next, previous and similar methods, or from notification buttons delivered as intents to
 * onStartCommand. Playback always reads its track from the queue manager's current audio id.
 * Whether a client is bound decides if a stop request or an unbind releases everything or only
 * pauses.
 */
package com.normebex.labeled.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.media.session.PlaybackStateCompat;

import com.normebex.labeled.R;
import com.normebex.labeled.core.LabeledContext;
import com.normebex.labeled.database.MediaStoreQuery;
import com.normebex.labeled.model.AudioItem;

import java.util.ArrayList;
import java.util.List;

public class AudioService extends Service {

    /**
     * Events are passed to every registered listener; the byUser flags say whether a change came
     * from a user action or from automatic advance.
     */
    public interface PlaybackListener {
        void onStateChanged(int playState);
        void onPlaybackCompleted();

        void onPositionChanged(int oldPosition, int newPosition, boolean byUser);
        void onQueueChanged(PlayQueue queue);
        void onRepeatChanged(int repeatMode, boolean byUser);
        void onShuffleChanged(int shuffleMode, boolean byUser);
    }

    private PlaybackSessionController sessionHelper;
    private MediaNotification notification;

    private PlaybackController controller;
    private QueueManager queueManager;

    /**
     * Same-process binder: clients get the service instance itself and call its public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public AudioService getService() {
            return AudioService.this;
        }
    }
    private final IBinder binder = new LocalBinder();
    /**
     * Listeners are notified in registration order; adding the same listener twice makes it
     * receive each event twice.
     */
    private List<PlaybackListener> listeners = new ArrayList<>();

    /**
     * Set by release so that any later release call, for example from onDestroy after a stop, does
     * nothing.
     */
    private boolean stopped = false;
    /**
     * True while a client is bound; ACTION_STOP and onUnbind use it to choose between releasing
     * the service and only pausing or showing the notification.
     */
    private boolean bound = false;

    /**
     * Must run before attachQueue, because attachQueue already calls controller.load.
     */
    private void attachController(PlaybackController controller) {
        this.controller = controller;

        // Completion first tells the listeners, then advances with byUser false, so repeat-one mode
        // replays the same track instead of moving on.
        controller.setCallback(new PlaybackController.ControllerCallback() {
            @Override
            public void onCompletion() {
                for (PlaybackListener listener : listeners) {
                    listener.onPlaybackCompleted();
                }

                next(false);
            }

            @Override
            public void onStateChanged(int state) {
                // Each state change is pushed to the media session and refreshes the notification
                // before listeners hear of it.
                sessionHelper.updatePlaybackState();
                notification.showNotification();
                for (PlaybackListener listener : listeners) {
                    listener.onStateChanged(state);
                }
            }
        });
    }

    /**
     * Loads the queue's current audio id into the controller and starts it; session metadata with
     * artwork is updated only when startPlayback reports success and the queue has a current song.
     */
    public void play() {
        controller.load(queueManager.getCurrentAudioId());
        if (controller.startPlayback()) {
            AudioItem song = queueManager.getCurrentSong();
            if (song != null) {
                sessionHelper.updateMetadataWithArt(song);
            }
        }
    }

    /**
     * The queue moves first so that play loads the new track; reset clears the controller's
     * previous track before that load.
     */
    public void playAt(int position, boolean byUser) {
        queueManager.setPosition(position, byUser);
        controller.reset();
        play();
    }

    public void addListener(PlaybackListener l) {
        listeners.add(l);
    }

    /**
     * Replaces the queue and loads its current track without starting it, then routes queue
     * events: position and queue changes refresh the notification, while repeat and shuffle
     * changes go only to listeners.
     */
    public void attachQueue(QueueManager queue) {
        queueManager = queue;
        controller.load(queueManager.getCurrentAudioId());

        queue.setListener(new QueueManager.QueueListener() {
            @Override
            public void onPositionChanged(int oldPosition, int newPosition, boolean byUser) {
                notification.showNotification();

                for (PlaybackListener listener : listeners) {
                    listener.onPositionChanged(oldPosition, newPosition, byUser);
                }
            }

            @Override
            public void onRepeatChanged(int repeatMode, boolean byUser) {
                for (PlaybackListener listener : listeners) {
                    listener.onRepeatChanged(repeatMode, byUser);
                }
            }

            @Override
            public void onQueueChanged(PlayQueue queue, int newQueuePosition) {
                notification.showNotification();

                for (PlaybackListener listener : listeners) {
                    listener.onQueueChanged(queue);
                }
            }

            @Override
            public void onShuffleChanged(int shuffleMode, boolean byUser) {
                for (PlaybackListener listener : listeners) {
                    listener.onShuffleChanged(shuffleMode, byUser);
                }
            }
        });
    }

    /**
     * QueueManager.next returns -1 when nothing follows (empty queue, end of list in repeat-none,
     * or a user skip at the end in repeat-one); playback then pauses instead of loading a track.
     */
    public void next(boolean byUser) {
        int newPos = queueManager.next(byUser);

        if (newPos != -1) {
            play();

        } else {
            pause();
        }
    }

    public void togglePlayback() {
        if (controller.isPlaying()) {
            pause();

        }  else {
            play();
        }
    }

    public void removeListener(PlaybackListener l) {
        listeners.remove(l);
    }

    /**
     * At position 0 the queue position stays 0, so playAt restarts the current track from the
     * beginning.
     */
    public void previous(boolean byUser) {
        int newPos = queueManager.previous(byUser);
        playAt(newPos, byUser);
    }

    public void pause() {
        controller.pause();
    }

    public void release() {
        if (!stopped) {
            stopped = true;

            sessionHelper.release();
            controller.release();
            notification.dismiss();
            stopSelf();
        }
    }

    public QueueManager getQueueManager() {
        return queueManager;
    }

    public PlaybackController getController() {
        return controller;
    }

    /**
     * Removes only the notification; the session and controller stay alive.
     */
    public void releaseSession() {
        notification.dismiss();
    }

    //Methods of service class
    @Override
    public IBinder onBind(Intent intent) {
        // onRebind sets the same flag, since onUnbind returns true.
        bound = true;
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The ignore label's id is looked up by its localized title and handed to the queue
        // manager, which skips tracks carrying that label when advancing.
        LabeledContext app = (LabeledContext) getApplicationContext();
        MediaStoreQuery db = app.getMediaStoreQuery();
        String ignoreLabel = app.getString(R.string.label_title_ignore);
        int ignoreLabelId = app.getDatabase().getLabelIdByTitle(ignoreLabel);

        // The session helper must exist before the notification, which needs its token.
        sessionHelper = new PlaybackSessionController(this);
        notification = new MediaNotification(this, sessionHelper.getSessionToken());

        attachController(new LocalPlayback(this));
        attachQueue(new QueueManager(db, ignoreLabelId));
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents and intents without an action are ignored; actions are matched
        // case-insensitively.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();

            if (action.equalsIgnoreCase(MediaNotification.ACTION_PLAY)) {
                play();

            } else if (action.equalsIgnoreCase(MediaNotification.ACTION_PAUSE)) {
                pause();

            } else if (action.equalsIgnoreCase(MediaNotification.ACTION_TOGGLE_PLAY)) {
                togglePlayback();

            } else if (action.equalsIgnoreCase(MediaNotification.ACTION_PREVIOUS)) {
                previous(false);

            } else if (action.equalsIgnoreCase(MediaNotification.ACTION_NEXT)) {
                    // Notification next is treated as a user action, so in repeat-one mode it
                    // moves on to the next track.
                    next(true);

            } else if (action.equalsIgnoreCase(MediaNotification.ACTION_STOP)) {
                //if the activity is not dead, we shouldn't stop the service for it => just pause
                if (!bound) {
                    release();
                } else {
                    pause();
                }
            }
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it unless new
        // start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Guards against running the teardown twice for one binding.
        if (bound) {
            bound = false;

            // A stopped controller is released at once on unbind; any other state keeps the service
            // alive and makes the notification visible.
            if (controller.getState() == PlaybackStateCompat.STATE_STOPPED) {
                release();
            } else {
                notification.showActive();
            }
        }

        return true; //true to use onRebind()
    }
}
