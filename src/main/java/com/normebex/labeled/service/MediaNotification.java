/*
 * Builds and posts the single media-style playback notification for AudioService, reading the
 * current song from the queue manager and the play state from the controller. Its buttons are
 * PendingIntents that send the ACTION_* strings back to AudioService.onStartCommand, and swiping
 * it away sends ACTION_STOP. Nothing is shown until showActive is called. After that,
 * showNotification rebuilds only when the playing flag, the availability of the next button or the
 * song id has changed. While playing it holds the service in the foreground; otherwise it is
 * posted as a normal, dismissible notification.
 */
package com.normebex.labeled.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.normebex.labeled.R;
import com.normebex.labeled.activities.MainActivity;
import com.normebex.labeled.model.AudioItem;

public class MediaNotification {
    /**
     * Intent actions shared with AudioService.onStartCommand, which compares them
     * case-insensitively.
     */
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_STOP = "action_stop";
    public static final String ACTION_PREVIOUS = "action_previous";
    public static final String ACTION_NEXT = "action_next";
    public static final String ACTION_TOGGLE_PLAY = "action_toggle_play";

    /**
     * Every post and cancel uses this one id, so each update replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String TAG = MediaNotification.class.getSimpleName();

    private NotificationManager notificationManager;

    private android.support.v4.media.session.MediaSessionCompat.Token sessionToken;
    private Bitmap defaultArt;

    /**
     * Starts hidden, so state changes before showActive post nothing.
     */
    private boolean hidden = true;
    /**
     * Cache of the last posted button flags and song id; -1 forces the next show to rebuild.
     */
    private int lastButtonFlags = -1;
    private int lastAudioId = -1;
    private AudioService service;

    public MediaNotification(AudioService service, android.support.v4.media.session.MediaSessionCompat.Token sessionToken) {
        this.service = service;
        this.sessionToken = sessionToken;

        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any notifications this app left posted, so a new service starts with none.
        notificationManager.cancelAll();
    }

    /**
     * Each button is a service PendingIntent; all share request code NOTIFICATION_ID but carry
     * different actions, which keeps them distinct PendingIntents.
     */
    private NotificationCompat.Action buildAction(int icon, String title, String action) {
        Context context = service.getApplicationContext();

        Intent intent = new Intent(context, AudioService.class);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getService(context, NOTIFICATION_ID, intent, 0);
        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }

    /**
     * Resets the cache so that a later showActive rebuilds instead of matching stale values;
     * stopForeground(true) also removes the foreground notification.
     */
    public void dismiss() {
        hidden = true;
        lastAudioId = -1;
        lastButtonFlags = -1;

        service.stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public void showActive() {
        hidden = false;
        showNotification();
    }

    /**
     * Does nothing while hidden; AudioService calls it on every state, position and queue change.
     */
    public void showNotification() {
        if (hidden) {
            return;
        }

        Context context = service.getApplicationContext();

        PlaybackController playback = service.getController();
        QueueManager queue = service.getQueueManager();
        AudioItem audioItem = queue.getCurrentSong();

        // A missing song, an id of -1 or an empty queue hides the notification instead of showing
        // stale data.
        if (audioItem == null || audioItem.getId() == -1 || queue.isEmpty()) {
            dismiss();
            Log.w(TAG, "Audio data was null.");
            return;
        }

        //flags: 1 = playing, 2 = next button, 4 = previous button
        int buttonFlags = (playback.isPlaying() ? 1 : 0);
        //the previous button is shown on the first position as well
        buttonFlags |= 4;
        // Example: playing and not at the last position gives 1|4|2 = 7; paused at the last
        // position gives 4.
        if (!queue.isLastPosition())  buttonFlags |= 2;

        //no update needed
        if (buttonFlags == lastButtonFlags && audioItem.getId() == lastAudioId) {
            return;
        }

        lastButtonFlags = buttonFlags;
        lastAudioId = audioItem.getId();

        // Album art is read from the media store's album-art content URI using the song's album
        // id; any failure falls back to defaultArt.
        Uri artworkUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), audioItem.getAlbumId());
        Bitmap artwork;
        try {
            artwork = MediaStore.Images.Media.getBitmap(service.getContentResolver(), artworkUri);
            if (artwork == null) {
                artwork = defaultArt;
            }
        } catch (Exception ex) {
            artwork = defaultArt;
        }

        String title = audioItem.getTitle();
        String text;
        // The subtitle prefers the artist, then the album, then an empty string.
        if (audioItem.getArtist() != null) {
            text = audioItem.getArtist();
        } else if (audioItem.getAlbum() != null){
            text = audioItem.getAlbum();
        } else {
            text = "";
        }

        //Makes the notification always open the MainWindow on top of any other activities
        Intent contentActivity = new Intent(context, MainActivity.class);
        contentActivity.setAction(Intent.ACTION_MAIN); //just opens the app => main activity
        contentActivity.addCategory(Intent.CATEGORY_LAUNCHER);
        contentActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 22, contentActivity, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent deleteIntent = new Intent(service, AudioService.class);
        deleteIntent.setAction(MediaNotification.ACTION_STOP);
        // Swipe-to-dismiss sends ACTION_STOP through its own request code.
        PendingIntent stopIntent = PendingIntent.getService(service, NOTIFICATION_ID + 1, deleteIntent, 0);

        int color = android.support.v4.content.ContextCompat.getColor(context, R.color.colorPrimary);
        // The accent color comes from the artwork palette, trying vibrant, light vibrant, dark
        // vibrant, muted and light muted in turn and ending at the primary color; without artwork
        // a separate fallback color is used.
        if (artwork != defaultArt) {
            android.support.v7.graphics.Palette p = android.support.v7.graphics.Palette.from(artwork).maximumColorCount(16).generate();
            color = p.getVibrantColor(p.getLightVibrantColor(p.getDarkVibrantColor(p.getMutedColor(p.getLightMutedColor(color)))));
        } else {
            color = android.support.v4.content.ContextCompat.getColor(context, R.color.notification_fallback);
        }

        android.support.v7.app.NotificationCompat.Builder build = new android.support.v7.app.NotificationCompat.Builder(context);
        build
                .setSmallIcon(R.drawable.ic_notification)
                .setShowWhen(false)
                .setAutoCancel(false)
                .setContentIntent(contentIntent)
                .setDeleteIntent(stopIntent)
                .setColor(color)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(title)
                .setContentText(text)
                .setLargeIcon(artwork);

        // Counts the added actions so that the compact view can list them all.
        int neededButtons = 0;

        // Add previous button
        if ((buttonFlags & 4) == 4) {
            build.addAction(buildAction(R.drawable.ic_skip_previous_white, service.getString(R.string.media_previous), ACTION_PREVIOUS));
            neededButtons++;
        }

        // Add play/pause button
        if ((buttonFlags & 1) == 1) {
            build.addAction(buildAction(R.drawable.ic_pause_white, service.getString(R.string.media_pause), ACTION_PAUSE));
            neededButtons++;
        } else {
            build.addAction(buildAction(R.drawable.ic_play_white, service.getString(R.string.media_play), ACTION_PLAY));
            neededButtons++;
        }

        // Add next button
        if ((buttonFlags & 2) == 2) {
            build.addAction(buildAction(R.drawable.ic_skip_next_white, service.getString(R.string.media_next), ACTION_NEXT));
            neededButtons++;
        }

        //build the media style notification
        boolean active = playback.isPlaying();
        // Indices 0 to n-1 show every added action in the compact view, which is three at most
        // here.
        int[] indices = new int[neededButtons];
        for (int i = 0; i < neededButtons; i++) {
            indices[i] = i;
        }

        android.support.v7.app.NotificationCompat.MediaStyle mediaStyle = new android.support.v7.app.NotificationCompat.MediaStyle(build);
        mediaStyle.setShowActionsInCompactView(indices);
        mediaStyle.setShowCancelButton(true);
        mediaStyle.setMediaSession(sessionToken);
        build.setStyle(mediaStyle);

        // Ongoing only while playing, so a paused notification can be swiped away.
        build.setOngoing(active);

        Notification n = build.build();

        // Playing promotes the service to the foreground with this notification; when paused it is
        // posted normally and the service leaves the foreground without removing it.
        if (active) {
            service.startForeground(NOTIFICATION_ID, n);

        } else {
            notificationManager.notify(NOTIFICATION_ID, n);
            service.stopForeground(false);
        }
    }
}
