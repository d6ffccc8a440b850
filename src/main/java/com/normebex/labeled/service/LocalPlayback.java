/*
 * Plays one MediaStore audio track at a time, by id, through a single MediaPlayer, and keeps a
 * PlaybackStateCompat state, an audio-focus level and an optional headphones-unplugged receiver.
 * The caller queues an id with load, then calls startPlayback. That either resumes the paused
 * player on the same track, or resets the player, sets its source and prepares it asynchronously;
 * onPrepared then seeks and starts. Focus changes arrive in onAudioFocusChange and are applied by
 * updateVolume, which pauses, ducks, restores volume or resumes playback. Every state change goes
 * through setState, which reports it to the callback.
 */
package com.normebex.labeled.service;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import java.io.IOException;

public class LocalPlayback implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, PlaybackController {

    private final static String TAG = LocalPlayback.class.getSimpleName();

    private AudioService service;

    private AudioManager audioManager;
    private MediaPlayer mediaPlayer;
    /**
     * Holds a PlaybackStateCompat constant; isPlaying counts both PLAYING and BUFFERING, so a
     * track still preparing is treated as active.
     */
    private int state;
    // 0: no focus, 1: ducking, 2: focus held
    private int audioFocus;
    /**
     * Milliseconds to resume from: saved by pause, set to 0 on completion or reset, and applied by
     * onPrepared or by a focus regain.
     */
    private int pausedPosition = 0;
    /**
     * Set when focus is lost without the option to duck while playing, so the next focus gain
     * restarts playback.
     */
    private boolean resumeOnFocus;
    private IntentFilter noisyFilter;
    private boolean noisyReceiverRegistered;
    /**
     * playingId is the track the player last held and queuedId is the one to play; -1 means none,
     * and isNewTrack is true exactly when they differ.
     */
    private int playingId = -1;
    private int queuedId = -1;

    private ControllerCallback callback;

    public LocalPlayback(AudioService audioService) {
        service = audioService;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);

        state = PlaybackStateCompat.STATE_STOPPED;
        audioFocus = 0;

        noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        noisyReceiverRegistered = false;
    }

    @Override
    public void seekTo(int msec) {
        pausedPosition = msec;
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(msec);
        }
    }

    @Override
    public void setCallback(ControllerCallback cb) {
        callback = cb;
    }

    @Override
    public boolean startPlayback() {
        if (queuedId >= 0) {
            requestFocus();
            registerNoisyReceiver();

            // Resumes in place only when paused on the same track with a live player; any other
            // case rebuilds the source, for example after load picked a new id or onError dropped
            // the player.
            if (isPaused() && !isNewTrack() && mediaPlayer != null) {
                updateVolume();
                mediaPlayer.start();
                setState(PlaybackStateCompat.STATE_PLAYING);
            } else {
                setState(PlaybackStateCompat.STATE_BUFFERING);
                prepareMediaPlayer();
                // Set again here because an existing player only gets reset() in
                // prepareMediaPlayer, not the setup a new one receives.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                try {
                    Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    Uri fullUri = ContentUris.withAppendedId(audioUri, queuedId);
                    mediaPlayer.setDataSource(service, fullUri);

                } catch (IOException e) {
                    Log.e(TAG, "Exception while preparing audio.", e);
                    return false;
                }

                // Preparation finishes asynchronously; onPrepared starts the player only while the
                // state is still BUFFERING.
                mediaPlayer.prepareAsync();
            }

            return true;
        }

        return false;
    }

    @Override
    public void pause() {
        // Also runs for BUFFERING: the state becomes PAUSED, so when preparation finishes,
        // onPrepared leaves the player unstarted.
        if (isPlaying()) {
            unregisterNoisyReceiver();

            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                // Marks the queued track as the one held, so a later startPlayback resumes it
                // instead of reloading it.
                playingId = queuedId;
                pausedPosition = mediaPlayer.getCurrentPosition();
                mediaPlayer.pause();
            }

            setState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    @Override
    public void load(int id) {
        queuedId = id;
        // Only the first load sets playingId; later loads leave it alone, so isNewTrack reports
        // the change until onPrepared syncs the two.
        if (playingId == -1) {
            playingId = queuedId;
        }
    }

    @Override
    public void release() {
        unregisterNoisyReceiver();
        releasePlayer(true);
        setState(PlaybackStateCompat.STATE_STOPPED);
    }

    private void releasePlayer(boolean forceStop) {
        // Pausing first stores the current position before the player is dropped. With forceStop
        // false, only focus is given up.
        if (forceStop && mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                pause();
            }

            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        releaseFocus();
    }

    private void setState(int playbackState) {
        state = playbackState;

        if (callback != null) {
            callback.onStateChanged(playbackState);
        }
    }

    private void requestFocus() {
        int result = audioFocus;

        // Asks only when no focus is held, so no request is made while ducking (1). A denied
        // request leaves the value at 0.
        if (result == 0) {
            result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocus = 2;
            }
        }
    }

    private void releaseFocus() {
        int result = audioFocus;

        // Only full focus is abandoned; a ducked level stays as it is.
        if (result == 2) {
            result = audioManager.abandonAudioFocus(this);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocus = 0;
            }
        }
    }

    private void prepareMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            // The partial wake lock keeps the CPU running during playback while the screen is off.
            mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // Register Callbacks
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        } else {
            // An existing player returns to the idle state so setDataSource can be called on it
            // again.
            mediaPlayer.reset();
        }
    }

    private void updateVolume() {
        // Example: a transient loss while playing sets focus to 0 and resumeOnFocus in
        // onAudioFocusChange, so this pauses and stores the position; a later gain sets focus to
        // 2, restores full volume and, with the flag set, seeks back and starts.
        if (audioFocus == 0) {
            if (isPlaying()) {
                pause();
            }
        } else {
            if (mediaPlayer != null) {
                if (audioFocus == 1) {
                    mediaPlayer.setVolume(0.2f, 0.2f);
                } else {
                    mediaPlayer.setVolume(1f, 1f);
                }
            }

            if (resumeOnFocus) {
                if (mediaPlayer != null && !isPlaying()) {
                    registerNoisyReceiver();

                    seekTo(pausedPosition);
                    mediaPlayer.start();
                    setState(PlaybackStateCompat.STATE_PLAYING);
                }

                // Cleared even when nothing was restarted, so one focus loss resumes at most once.
                resumeOnFocus = false;
            }
        }
    }

    private void registerNoisyReceiver() {
        // The flag stops the receiver from being registered twice, since playback can start from
        // several paths.
        if (!noisyReceiverRegistered) {
            noisyReceiverRegistered = true;
            service.registerReceiver(noisyReceiver, noisyFilter);
        }
    }

    private void unregisterNoisyReceiver() {
        if (noisyReceiverRegistered) {
            noisyReceiverRegistered = false;
            try {
                service.unregisterReceiver(noisyReceiver);
            } catch (Exception e) {
                Log.w(TAG, "Unable to unregister noisy receiver.");
            }
        }
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Goes through the service's pause rather than this class's, and only while
                // playing or buffering.
                if (isPlaying()) {
                    service.pause();
                }
            }
        }
    };

    private boolean isNewTrack() {
        return queuedId != playingId;
    }

    @Override
    public boolean isPlaying() {
        return state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING;
    }

    @Override
    public boolean isStopped() {
        return state == PlaybackStateCompat.STATE_STOPPED;
    }

    @Override
    public int getDuration() {
        int duration = 0;

        if (mediaPlayer != null) {
            int playerDuration = mediaPlayer.getDuration();
            if (playerDuration >= 0) {
                duration = playerDuration;
            }
        }

        return duration;
    }

    @Override
    public int getPosition() {
        int position = pausedPosition;

        if (mediaPlayer != null) {
            // While paused on the same track the saved position is returned; when a different
            // track is queued, the player's position is read instead.
            if (state == PlaybackStateCompat.STATE_PLAYING) {
                position = mediaPlayer.getCurrentPosition();
            } else {
                if (queuedId != playingId) {
                    position = mediaPlayer.getCurrentPosition();
                }
            }
        }

        return position;
    }

    @Override
    public void reset() {
        seekTo(0);
    }

    @Override
    public int getState() {
        return state;
    }

    public boolean isPaused() {
        return state == PlaybackStateCompat.STATE_PAUSED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                audioFocus = 2;
                break;

            default:
                // Every change other than a gain lands here: ducking sets level 1, any other loss
                // sets 0 and marks playback for resuming if it was active.
                boolean canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;

                audioFocus = canDuck ? 1 : 0;

                if (isPlaying() && !canDuck) {
                    resumeOnFocus = true;
                }

                break;
        }

        updateVolume();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The player is paused rather than stopped, so it stays prepared and the position resets
        // to 0 for the next start. After an error there is no player left to pause.
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        setState(PlaybackStateCompat.STATE_PAUSED);
        pausedPosition = 0;

        if (callback != null) {
            callback.onCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The player is released, so the next start prepares a new one. Returning false also fires
        // onCompletion.
        mp.release();
        mediaPlayer = null;
        Log.e(TAG, "A MediaPlayer error has occurred. "
                + "\n 'what': \n "
                + String.valueOf(what)
                + " \n 'extra': \n"
                + String.valueOf(extra));

        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        updateVolume();

        // A new track starts from 0 (reset also clears pausedPosition); the same track resumes
        // from the saved position.
        if (isNewTrack()) {
                reset();
        } else {
            seekTo(pausedPosition);
        }

        playingId = queuedId;

        // A pause or a loss of focus while the track prepared leaves it paused.
        if (state == PlaybackStateCompat.STATE_BUFFERING) {
            mp.start();
            setState(PlaybackStateCompat.STATE_PLAYING);
        }
    }
}
