/*
 * Publishes the current track and playback state to a MediaSessionCompat and routes the session's
 * commands back to AudioService. updateMetadataWithArt fetches the album cover through the Fresco
 * pipeline with a blur postprocessor, but only when the lockscreen-covers preference is on. It
 * then calls updateMetadata, which sets the metadata, the playback state and the command callback,
 * and activates the session. updatePlaybackState refreshes only the state and position. Both reuse
 * one state builder that carries the supported actions set in the constructor. release deactivates
 * the session and releases it.
 */
package com.normebex.labeled.service;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.normebex.labeled.R;
import com.normebex.labeled.model.AudioItem;

public class PlaybackSessionController {
    @SuppressWarnings("SpellCheckingInspection")
    private final static Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
    private AudioService service;
    private SharedPreferences preferences;
    private jp.wasabeef.fresco.processors.BlurPostprocessor blurPostprocessor;

    private MediaSessionCompat mediaSession;
    private PlaybackStateCompat.Builder playbackStateBuilder;

    public PlaybackSessionController(AudioService service) {
        this.service = service;

        preferences = PreferenceManager.getDefaultSharedPreferences(service);
        blurPostprocessor = new jp.wasabeef.fresco.processors.BlurPostprocessor(service.getApplicationContext(), 10);

        // The receiver component and broadcast PendingIntent give the session a media-button
        // receiver for platforms that deliver buttons by broadcast.
        ComponentName mbrName = new ComponentName(service.getPackageName(), AudioNoisyReceiver.class.getName());
        PendingIntent mbrIntent = PendingIntent.getBroadcast(service, 0, new Intent(Intent.ACTION_MEDIA_BUTTON), PendingIntent.FLAG_UPDATE_CURRENT);

        mediaSession = new MediaSessionCompat(service.getApplicationContext(), "Labeled", mbrName, mbrIntent);
        // These flags let the session receive media buttons and transport commands, which reach
        // the callback set in updateMetadata.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // While the session is active, volume keys adjust the local music stream.
        mediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);

        // One builder is reused by both state updates, so these actions are advertised with every
        // state.
        playbackStateBuilder = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_STOP);
    }

    /**
     * Called only after the cover load ends or when covers are off, so albumArt may be null; then
     * both the art bitmap and its URI are left out.
     */
    private void updateMetadata(AudioItem audio, Bitmap albumArt) {
        PlaybackController controller = service.getController();

        MediaMetadataCompat.Builder metaDataBuilder = new MediaMetadataCompat.Builder()
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, audio.getDuration())
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(audio.getId()))
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, audio.getTitle());

        if (audio.getArtist() != null) {
            metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, audio.getArtist());
        }
        if (audio.getAlbum() != null) {
            metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, audio.getAlbum());
        }
        if (albumArt != null) {
            metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, albumArt);
        }

        if (albumArt != null) {
            Uri finalUri = ContentUris.withAppendedId(albumArtUri, audio.getAlbumId());
            metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, finalUri.toString());
        }

        MediaMetadataCompat metaData = metaDataBuilder.build();

        // The position is read from the controller at this moment with speed 1, so session clients
        // can advance it themselves while the state is playing.
        PlaybackStateCompat playbackState = playbackStateBuilder
                .setState(controller.getState(), controller.getPosition(), 1)
                .build();

        mediaSession.setMetadata(metaData);
        mediaSession.setPlaybackState(playbackState);
        // A new callback replaces the previous one on every metadata update; each command is
        // forwarded to the service or its queue manager.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onSetRepeatMode(int repeatMode) {
                super.onSetRepeatMode(repeatMode);

                int mode;

                // Maps NONE, ONE and ALL to 0, 1 and 2; any other mode gives -1 and is ignored.
                switch (repeatMode) {
                    case PlaybackStateCompat.REPEAT_MODE_NONE:
                        mode = 0;
                        break;

                    case PlaybackStateCompat.REPEAT_MODE_ONE:
                        mode = 1;
                        break;

                    case PlaybackStateCompat.REPEAT_MODE_ALL:
                        mode = 2;
                        break;

                    default:
                        mode = -1;
                        break;
                }

                if (mode != -1) {
                    service.getQueueManager().setRepeatMode(mode, true);
                }
            }

            @Override
            public void onSetShuffleModeEnabled(boolean shuffle) {
                super.onSetShuffleModeEnabled(shuffle);

                int mode;

                // Shuffle on maps to 1 and off maps to 0.
                if (shuffle) {
                    mode = 1;
                } else {
                    mode = 0;
                }

                service.getQueueManager().setShuffleMode(mode, true);
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                super.onMediaButtonEvent(mediaButtonEvent);

                String intentAction = mediaButtonEvent.getAction();

                // Only a key-down of play/pause or the headset hook is handled, by toggling
                // playback, and consumed; key-ups and other keys return false.
                if (intentAction.equals(Intent.ACTION_MEDIA_BUTTON)) {
                    KeyEvent event = (KeyEvent) mediaButtonEvent.getExtras().get(Intent.EXTRA_KEY_EVENT);

                    // An intent without a key event is reported as not handled.
                    if (event == null) {
                        return false;
                    }

                    boolean startedKeyDown = event.getAction() == KeyEvent.ACTION_DOWN;

                    if (startedKeyDown) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                                || event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {

                            service.togglePlayback();
                            return true;
                        }
                    }
                }

                return false;
            }

            @Override
            public void onPlay() {
                super.onPlay();
                // Play toggles rather than starts, the same as the play/pause button path.
                service.togglePlayback();
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
                // The session gives a long in milliseconds; it is narrowed to int for the
                // controller.
                service.getController().seekTo((int) pos);
            }

            @Override
            public void onPause() {
                super.onPause();
                service.pause();
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();

                // Moves the queue and plays the new current item, or pauses when there is none.
                service.next(true);
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();

                // The queue moves back first so that play starts the previous item.
                service.getQueueManager().previous(false);
                service.play();
            }

            @Override
            public void onStop() {
                super.onStop();
                // As the notification's stop: ends the service only when no activity is bound.
                service.startService(new Intent(service, AudioService.class).setAction(MediaNotification.ACTION_STOP));
            }
        });
        // Activated here, so the session goes live with the first metadata rather than at
        // construction.
        mediaSession.setActive(true);
    }

    /**
     * Refreshes state and position only, leaving metadata and the callback as they were.
     */
    public void updatePlaybackState() {
        PlaybackController controller = service.getController();

        PlaybackStateCompat playbackState = playbackStateBuilder
                .setState(controller.getState(), controller.getPosition(), 1)
                .build();

        mediaSession.setPlaybackState(playbackState);
    }

    public void updateMetadataWithArt(final AudioItem audio) {
        final Uri uri = ContentUris.withAppendedId(albumArtUri, audio.getAlbumId());

        // Cover loading depends on this preference, whose default comes from a boolean resource;
        // with it off the metadata is published without art.
        boolean showCovers = preferences.getBoolean(service.getString(R.string.preference_enable_lockscreen_covers_key), service.getResources().getBoolean(R.bool.default_enable_lockscreen_covers));

        if (showCovers) {
            ImagePipeline pipeline = Fresco.getImagePipeline();
            ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
            builder.setAutoRotateEnabled(true);
            builder.setPostprocessor(blurPostprocessor);
            ImageRequest imageRequest = builder.build();

            final DataSource dataSource = pipeline.fetchDecodedImage(imageRequest, R.id.context);

            BaseBitmapDataSubscriber subscriber = new BaseBitmapDataSubscriber() {
                @Override
                public void onNewResultImpl(Bitmap bitmap) {
                    // Intermediate results are ignored; only the final one updates metadata and
                    // closes the source.
                    if (dataSource.isFinished()) {
                        // The bitmap is copied, because the pipeline may recycle the one it passes
                        // in once this callback returns; without one the metadata has no art.
                        Bitmap artBitmap = bitmap == null ? null : Bitmap.createBitmap(bitmap);
                        updateMetadata(audio, artBitmap);
                        dataSource.close();
                    }
                }

                @Override
                public void onFailureImpl(DataSource dataSource) {
                    if (dataSource != null) {
                        dataSource.close();
                    }

                    // A failed load still publishes the text metadata and state, without art.
                    updateMetadata(audio, null);
                }
            };

            // Callbacks run on the UI thread, immediately when already on it, so updateMetadata
            // touches the session from that thread.
            dataSource.subscribe(subscriber, com.facebook.common.executors.UiThreadImmediateExecutorService.getInstance());
        } else {
            updateMetadata(audio, null);
        }
    }

    public MediaSessionCompat.Token getSessionToken() {
        // Clients bind to this session with this token.
        return mediaSession.getSessionToken();
    }

    public void release() {
        mediaSession.setActive(false);
        mediaSession.release();
    }
}
