/*
 * Contract for the playback engine that AudioService drives: load a song id, start, pause, seek or
 * reset, and report completion and state changes through the callback set with setCallback.
 */
package com.normebex.labeled.service;

public interface PlaybackController {
    void load(int songId);
    void pause();
    void release();

    void setCallback(ControllerCallback callback);

    int getPosition();
    int getDuration();
    void reset();

    int getState();
    boolean startPlayback();
    boolean isPlaying();
    boolean isStopped();

    void seekTo(int position);

    interface ControllerCallback {
        void onCompletion();
        void onStateChanged(int state);
    }
}
