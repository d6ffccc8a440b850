/*
 * Runs a background pass that labels the device's audio items. Intents sent to onStartCommand
 * pause, resume or stop the pass, or queue audio IDs; the "playlistsautolabel" action also turns
 * MediaStore playlists into labels first. Queued IDs are handled by a single LabelingThread. For
 * each ID it applies MediaStore genre labels to the whole queue when new IDs have arrived, may ask
 * SoundCloud for the track's genre and tags, and matches existing label names against the title
 * and artist. The worker, Volley callbacks and intent handlers share a set of flags, coordinated
 * through three monitor objects: pauseLock, labelLock and soundcloudLock. Progress appears in one
 * reused foreground notification, and bound clients reach the service through LocalBinder and
 * receive LabelingListener callbacks.
 */
package com.normebex.labeled.service;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.normebex.labeled.R;
import com.normebex.labeled.activities.MainActivity;
import com.normebex.labeled.core.LabeledContext;
import com.normebex.labeled.database.LabelDatabase;
import com.normebex.labeled.database.MediaStoreQuery;
import com.normebex.labeled.model.AudioItem;
import com.normebex.labeled.model.Label;
import com.normebex.labeled.util.ColorUtils;
import com.normebex.labeled.util.DisplayFormatter;
import com.normebex.labeled.util.IntArrayUtils;
import com.normebex.labeled.util.NetworkUtils;
import com.normebex.labeled.util.ToastHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The worker reference and the stop flag are static, so isRunning() can report on the pass without
 * a service instance; every other flag lives on the instance and is reset at the start of each
 * run.
 */
public class AutoLabelingService extends Service {
    private static final String TAG = AutoLabelingService.class.getCanonicalName();

    /**
     * Assigned when enqueueAudioIds creates the thread and again inside run(); only stopLabeling
     * sets it back to null, and the intent branches and isRunning test it.
     */
    private static LabelingThread labelingThread;
    /**
     * Checked before each step of the worker loop; the "stop" intent and stopLabeling set it, and
     * run() clears it at the start of a pass.
     */
    private static boolean stopRequested = false;

    private PowerManager.WakeLock wakeLock;
    private LabelDatabase labelDatabase;
    private MediaStoreQuery audioRepository;

    /**
     * IDs that labelByGenres found in at least one genre; these items skip the SoundCloud request
     * and get the short 400 ms gap instead of the request delay.
     */
    private HashSet<Integer> genreLabeledIds;
    /**
     * Maps each genre ID to its name, with the lowercase "hip hop" spellings merged; loaded only
     * while null, so it is kept across passes.
     */
    private static HashMap<Integer, String> genreNames;

    /**
     * Number of IDs removed from the queue in this pass; together with the queue size it sets the
     * paused progress bar, e.g. 3 done and 7 pending gives 3 of 10.
     */
    private int processedCount = 0;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * The work queue. enqueueAudioIds skips IDs already present, and the worker removes an ID only
     * once advanceReady allows it to move on.
     */
    private LinkedBlockingQueue<Integer> pendingAudioIds;
    /**
     * Set by pauseLabeling and cleared under pauseLock by resumeLabeling; while it is true the
     * worker blocks on pauseLock at the end of the current item.
     */
    private boolean paused;

    /**
     * Copy-on-write, so listeners can be added or removed from the UI thread while the worker or a
     * Volley callback is iterating over them.
     */
    private List<LabelingListener> listeners = new CopyOnWriteArrayList<LabelingListener>();

    private final Object pauseLock = new Object();

    /**
     * True while a SoundCloud request is in flight; labelFromSoundCloud waits on labelLock only
     * while it is set, and each callback clears it under that lock so an early reply cannot be
     * missed.
     */
    private boolean waitingForLabel = false;
    private final Object labelLock = new Object();

    /**
     * Set by enqueueAudioIds and cleared at the end of labelByGenres, so the worker reruns the
     * genre pass before its next item whenever a new batch has been queued.
     */
    private boolean audioLabelsPending = false;
    private final IBinder binder = new LocalBinder();

    /**
     * Guards the timed wait between items; the "stop" intent notifies it to end the wait early.
     */
    private final Object soundcloudLock = new Object();
    private boolean soundcloudWaiting = false;
    /**
     * Counts consecutive failed SoundCloud requests; in the error handler, a value above 2 (the
     * fourth failure in a row) triggers disabling or pausing. It is reset on success and whenever
     * no request is sent.
     */
    private byte soundcloudErrorCount = 0;
    /**
     * Set by any error response. It stretches the gap before the next item from 1.5 s to 30 s and
     * keeps the delay text from replacing the error text. A successful response clears it.
     */
    private boolean soundcloudBackedOff = false;
    /**
     * The worker removes the current ID and moves on only when this is true; error responses and
     * the no-connection pause set it false, so the same ID is tried again.
     */
    private boolean advanceReady = true;
    /**
     * Marks a pause caused by a missing connection; a "resume" then leaves the notification text
     * unchanged.
     */
    private boolean noInternetPaused = false;

    private ToastHelper toastPresenter;

    private Handler mainHandler;
    private SharedPreferences preferences;

    @Override
    public void onCreate() {
        // Requires the application object to be a LabeledContext, which supplies the shared
        // database and MediaStore query objects.
        super.onCreate();

        // Created on the main thread in onCreate, so toasts posted through it from the worker run
        // on the main looper.
        mainHandler = new Handler();
        labelDatabase = ((LabeledContext) getApplicationContext()).getDatabase();
        audioRepository = ((LabeledContext) getApplicationContext()).getMediaStoreQuery();
        genreLabeledIds = new HashSet<Integer>();
        pendingAudioIds = new LinkedBlockingQueue<Integer>();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        toastPresenter = new ToastHelper();

        // One builder is reused by every startForeground call below; only its text, progress bar
        // and action buttons change.
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setAutoCancel(false)
                .setProgress(0, 0, true)
                .setContentTitle(getString(R.string.auto_labeling_title))
                .setSmallIcon(R.drawable.ic_notification);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // These flags bring an existing MainActivity task to the front instead of stacking a new
        // activity instance.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, 22, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingNotificationIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an action are ignored; each branch below is chosen by the action string
        // alone.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("pause")) {
                if (!paused) {
                    pauseLabeling();
                    // A pause shows how many IDs are still queued.
                    startForeground(345, notificationBuilder.setContentText(getString(R.string.auto_labeling_paused, pendingAudioIds.size())).build());
                }
            } else if (intent.getAction().equals("resume")) {
                // Resume only has an effect while a pass exists and is paused.
                if (labelingThread != null && paused) {
                    resumeLabeling();

                    // After a no-connection pause, the earlier notification text is kept instead
                    // of "resuming shortly".
                    if (!noInternetPaused) {
                        startForeground(345, notificationBuilder.setContentText(getString(R.string.auto_labeling_resuming_shortly)).build());
                    }
                }
            } else if (intent.getAction().equals("stop")) {
                if (labelingThread != null) {
                    // Stop labeling thread
                    stopRequested = true;

                    // Clear state
                    labelDatabase.clearAutoLabelingStates();

                    // Listeners re-read data because the per-item labeling states have just been
                    // cleared.
                    for (LabelingListener listener : listeners) {
                        listener.onDataChanged();
                    }

                    // Each notify releases the worker from one of its waits, so it sees
                    // stopRequested at once; the pause wait has no timeout and would otherwise
                    // block forever.
                    if (soundcloudWaiting) {
                        synchronized (soundcloudLock) {
                            soundcloudLock.notify();
                        }
                    }

                    if (waitingForLabel) {
                        synchronized (labelLock) {
                            labelLock.notify();
                        }
                    }

                    if (paused) {
                        synchronized (pauseLock) {
                            pauseLock.notify();
                        }
                    }
                }
            } else if (intent.getAction().equals("playlistsautolabel")) {
                // The playlist pass only runs when no pass is active. Playlist members are linked
                // if they are among the IDs of this intent.
                if (labelingThread == null) {
                    // Reacquires any wake lock and switches the notification to the pause buttons
                    // before the playlist scan starts.
                    resumeLabeling();

                    labelPlaylists(intent);

                    // The IDs are queued only after playlist labels exist, and this starts the
                    // worker.
                    enqueueAudioIds(intent);
                }
            } else if (intent.getAction().equals("autolabel")) {
                // Queuing more IDs also wakes a paused pass; while a pass is running, the new IDs
                // join the shared queue.
                if (labelingThread != null && paused) {
                    resumeLabeling();
                }

                showPauseNotification();

                enqueueAudioIds(intent);
            }
        }

        // The system will not recreate the service on its own after it is killed; a new pass needs
        // a new intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent incomingIntent) {
        return binder;
    }

    private class LabelingThread extends Thread {
        /**
         * Resets every per-pass flag first, because the service instance and its fields outlive
         * earlier passes.
         */
        @Override
        public void run() {
            labelingThread = this;
            stopRequested = false;
            waitingForLabel = false;
            processedCount = 0;
            paused = false;
            soundcloudErrorCount = 0;
            soundcloudBackedOff = false;
            advanceReady = true;
            soundcloudWaiting = false;

            noInternetPaused = false;

            // Without read access to storage the pass ends at once through stopLabeling, which
            // clears the queue.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                stopLabeling();
            } else {
                // Save thread active state
                SharedPreferences.Editor editor = preferences.edit();
                // The preference stays true while a pass runs; stopLabeling writes false.
                editor.putBoolean(getString(R.string.preference_autolabeling_active), true);
                editor.apply();

                // The wake lock is created only once per pass (stopLabeling sets it to null), and
                // pauseLabeling releases it without discarding it. PARTIAL keeps the CPU running
                // while the screen is off.
                if (wakeLock == null) {
                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AutoLabeling");
                }

                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }

                if (genreNames == null) {
                    loadGenres();
                }

                // Genre results from an earlier pass are dropped so the SoundCloud skip decision
                // only uses this pass's genre matches.
                genreLabeledIds.clear();

                Iterator<Integer> iterator = pendingAudioIds.iterator();
                // Takes the first queued ID; this relies on enqueueAudioIds starting the thread
                // only after it has added IDs.
                int audioId = iterator.next();

                // -1 is the end-of-queue marker set below when the iterator runs out.
                while ((audioId != -1) && !stopRequested) {
                    // Permission is checked again for every item because it can be revoked during
                    // the pass.
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        stopLabeling();
                        return;
                    }

                    // The genre pass covers the whole queue, so a newly queued batch gets genre
                    // labels before any of its items decides whether to call SoundCloud.
                    if (audioLabelsPending) {
                        labelByGenres();
                    }

                    // The item's title must be non-null here, because it is read with startsWith
                    // just below.
                    AudioItem item = audioRepository.getSong(audioId);

                    // Update labeling state in database
                    labelDatabase.setAutoLabelingState(audioId, 1);

                    // Listeners are told this ID is now in progress (state 1); it goes back to 0
                    // when the item is finished.
                    for (LabelingListener listener : listeners) {
                        listener.onAudioStateChanged(audioId);
                    }

                    // Items whose titles begin with "REC" or "AUD" are not labeled
                    if (item.getTitle().startsWith("REC") || item.getTitle().startsWith("AUD")) {
                        // These items get only a short sleep and no labeling at all.
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Label from SoundCloud
                        if (!stopRequested) {
                            labelFromSoundCloud(audioId, item);
                        }

                        // Wait before the next labeling process (SoundCloud)
                        if (!stopRequested) {
                            // No request was sent for this item, so only a 400 ms gap is needed.
                            if (!isSoundCloudEnabled() || genreLabeledIds.contains(audioId)) {
                                try {
                                    synchronized (soundcloudLock) {
                                        soundcloudWaiting = true;
                                        soundcloudLock.wait(400);
                                        soundcloudWaiting = false;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // While backed off, the error text from the callback stays in
                                // place instead of the delay text.
                                if (!paused && !soundcloudBackedOff) {
                                    startForeground(345, notificationBuilder.setContentText(getString(R.string.auto_labeling_soundcloud_request_delay, pendingAudioIds.size())).build());
                                }

                                try {
                                    // The delay is skipped while paused; the pause wait below
                                    // takes over.
                                    if (!paused) {
                                        synchronized (soundcloudLock) {
                                            soundcloudWaiting = true;
                                            // Rate limit between requests: 1.5 s normally, 30 s
                                            // after an error. A stop notify ends either wait
                                            // early.
                                            soundcloudLock.wait(soundcloudBackedOff ? 30000 : 1500);
                                            soundcloudWaiting = false;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // The paused check and the wait happen under the same lock that resumeLabeling
                    // uses to clear the flag and notify, so a resume between the check and the
                    // wait cannot be lost.
                    synchronized (pauseLock) {
                        if (paused && !stopRequested) {
                            try {
                                pauseLock.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                    // Update progress in database
                    if (advanceReady) {
                        // Reached only when advanceReady is true; after an error or a
                        // no-connection pause the loop runs again with the same audioId.
                        labelDatabase.setAutoLabelingState(audioId, 0);

                        for (LabelingListener listener : listeners) {
                            listener.onAudioStateChanged(audioId);
                        }

                        // Remove ID
                        iterator.remove();

                        // Get next id without suspending current thread
                        if (iterator.hasNext()) {
                            // iterator.remove() has just dropped the finished ID, and the next one
                            // comes from the same iterator.
                            audioId = iterator.next();
                        } else {
                            // Marks the end of the queue and ends the loop.
                            audioId = -1;
                        }

                        processedCount++;
                    }
                }

                // Covers IDs queued during the last item before stopLabeling clears the queue.
                if (audioLabelsPending) {
                    labelByGenres();
                }

                // A normal finish uses the same cleanup as a stop request.
                stopLabeling();
            }
        }
    }

    /**
     * Works in three stages: it may start an asynchronous SoundCloud request, then matches every
     * label name against the title and artist, and finally blocks until the request's callback
     * signals on labelLock. Through advanceReady it tells the worker whether to move past this
     * item.
     */
    private void labelFromSoundCloud(final int audioId, final AudioItem item) {
        // Items already labeled from a genre never reach the network.
        boolean newAudioItem = !genreLabeledIds.contains(audioId);

        if (isSoundCloudEnabled() && newAudioItem) {
            // Both network permissions are needed. If either is missing, SoundCloud is switched
            // off in the saved preference and only local matching runs.
            boolean permissionsGranted = android.support.v4.content.ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_DENIED;
            permissionsGranted = permissionsGranted && android.support.v4.content.ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.INTERNET) != PackageManager.PERMISSION_DENIED;

            if (!permissionsGranted) {
                showStatusMessage(getString(R.string.auto_labeling_internet_denied), Toast.LENGTH_LONG);
                setSoundCloudEnabled(false);
                noInternetPaused = false;
            } else if (NetworkUtils.getConnectionType(getBaseContext()) == 0) {
                advanceReady = false;
                noInternetPaused = true;

                pauseLabeling();

                startForeground(345, notificationBuilder.setContentText(getString(R.string.auto_labeling_no_internet_connection_paused, pendingAudioIds.size())).build());

                showStatusMessage(getString(R.string.auto_labeling_no_internet_service_paused), Toast.LENGTH_SHORT);
            } else {
                noInternetPaused = false;

                if (!paused) {
                    startForeground(345, notificationBuilder.setContentText(getString(R.string.auto_labeling_fetching_data_soundcloud, pendingAudioIds.size())).build());
                }

                String query = null;

                // Populate query for SoundCloud
                try {
                    String artist = item.getArtist();
                    String title = item.getTitle();

                    // An artist of "<unknown>" is handled as missing.
                    boolean artistPatternExists = artist != null && !artist.equals("<unknown>");

                    // Query examples: the title "Band - Song" is used as is; the title "Song" with
                    // artist "Band" becomes "Band - Song"; a title with no dash and no usable
                    // artist gives null, and no request is sent.
                    if (title.contains("-")) {
                        query = title;
                    } else if (artistPatternExists) {
                        query = artist + " - " + title;
                    }

                    if (query != null) {
                        query = URLEncoder.encode(query, "utf-8");
                    }
                } catch (Exception e) {
                    query = null;
                }

                // 5 s timeout, up to 2 retries, and a backoff multiplier of 1.0, so each retry
                // keeps the 5 s timeout.
                com.android.volley.DefaultRetryPolicy retryPolicy = new com.android.volley.DefaultRetryPolicy(5000, 2, 1.0f);

                // No query means no request, so the item counts as done and the error count is
                // reset.
                if (query == null) {
                    waitingForLabel = false;
                    advanceReady = true;
                    soundcloudErrorCount = 0;
                    noInternetPaused = false;

                    if (!paused) {
                        startForeground(345, notificationBuilder.setContentText(getString(R.string.auto_labeling_processing_audio, pendingAudioIds.size())).build());
                    }
                } else {
                    try {
                        // Set before the request is queued, so the wait at the end of this method
                        // blocks until a callback clears it.
                        waitingForLabel = true;

                        // Each request gets a new Volley queue.
                        RequestQueue requestQueue = Volley.newRequestQueue(this);

                        // limit=1 asks for a single track; the query is already URL-encoded.
                        String url = "http://api.soundcloud.com/tracks.json?client_id=YOUR_SOUNDCLOUD_CLIENT_ID&q=" + query + "&limit=1";

                        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    List<String> labelTags = new ArrayList<String>();

                                    // Walk through tracks
                                    JSONArray tracks = new JSONArray(response);
                                    // The loop body runs at most once (p < 1), so only the first
                                    // returned track is used; endWalking only stops it early.
                                    boolean endWalking = true;

                                    for (int p = 0; p < 1 && endWalking; p++) {
                                        JSONObject track = tracks.getJSONObject(p);

                                        // Check title
                                        if (track.getString("title").trim().equalsIgnoreCase(item.getTitle())) {
                                            endWalking = false;
                                        }

                                        // Genre words become candidates as they are: slashes
                                        // become spaces, the lowercase hip hop spellings merge,
                                        // and the result is split on spaces. For example, "hip
                                        // hop/rap" gives "hip-hop" and "rap".
                                        String genreTags = track.getString("genre").replace("/", " ");
                                        genreTags = genreTags.replace("hip hop", "hip-hop");
                                        genreTags = genreTags.replace("hiphop", "hip-hop");

                                        if (genreTags.contains(" ")) {
                                            Collections.addAll(labelTags, genreTags.split(" "));
                                        } else {
                                            labelTags.add(genreTags);
                                        }

                                        String tagsGatheredFromTag = track.getString("tag_list").replace("/", " ");
                                        tagsGatheredFromTag = tagsGatheredFromTag.replace("hip hop", "hip-hop");
                                        tagsGatheredFromTag = tagsGatheredFromTag.replace("hiphop", "hip-hop");

                                        // Words from tag_list are kept only if a label with that
                                        // sanitized title already exists.
                                        if (tagsGatheredFromTag.contains(" ")) {
                                            for (String tagFromTag : tagsGatheredFromTag.split(" ")) {
                                                int labelId = labelDatabase.getLabelIdByTitle(DisplayFormatter.sanitizeTitle(getBaseContext(), tagFromTag));

                                                if (labelId != -1) {
                                                    labelTags.add(tagFromTag);
                                                }
                                            }
                                        } else {
                                            int labelId = labelDatabase.getLabelIdByTitle(DisplayFormatter.sanitizeTitle(getBaseContext(), tagsGatheredFromTag));

                                            if (labelId != -1) {
                                                labelTags.add(tagsGatheredFromTag);
                                            }
                                        }

                                        if (labelTags.size() >= 1) {
                                            endWalking = false;
                                        }
                                    }

                                    // Label audio item with tags
                                    for (String fetchedTag : labelTags) {
                                        fetchedTag = DisplayFormatter.sanitizeTitle(getBaseContext(), fetchedTag);

                                        if (!fetchedTag.isEmpty()) {
                                            int labelId = labelDatabase.getLabelIdByTitle(fetchedTag);

                                            if (labelId != -1) {
                                                labelDatabase.addLabelToAudio(labelId, audioId);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // A parse failure drops the tags but still reaches the finally
                                    // block, so the worker is released and the item counts as
                                    // done.
                                    e.getMessage();
                                } finally {
                                    // Any response, even one that cannot be parsed, ends backoff
                                    // and lets the worker move on.
                                    advanceReady = true;
                                    soundcloudBackedOff = false;
                                    soundcloudErrorCount = 0;

                                    // Clearing the flag inside the lock lets the worker skip its
                                    // wait if this callback runs before the worker gets there.
                                    synchronized (labelLock) {
                                        labelLock.notify();

                                        waitingForLabel = false;
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Error handling with backoff protocol for throttling

                                advanceReady = false;

                                int status = 666; // Fallback when no network response is available

                                if (error != null && error.networkResponse != null) {
                                    status = error.networkResponse.statusCode; // Specific HTTP status
                                }

                                String errorMessage;

                                // 400/404/406/422/429 back off and switch SoundCloud off on the
                                // fourth failure in a row. 401/403 switch it off at once.
                                // 500/503/504 back off and pause the pass on the fourth. Any other
                                // status, including no response at all, backs off and then
                                // switches it off.
                                switch (status) {
                                    case 400:
                                    case 404:
                                    case 406:
                                    case 422:
                                    case 429:
                                        soundcloudBackedOff = true;

                                        if (soundcloudErrorCount > 2) {
                                            errorMessage = getString(R.string.auto_labeling_soundcloud_error_api_disabling);

                                            showStatusMessage(errorMessage, Toast.LENGTH_LONG);
                                            setSoundCloudEnabled(false);

                                            advanceReady = true;
                                            soundcloudErrorCount = 0;
                                        } else {
                                            errorMessage = getString(R.string.auto_labeling_soundcloud_error_api_waiting, soundcloudErrorCount + 1);
                                        }

                                        break;

                                    case 403:
                                    case 401:
                                        errorMessage = getString(R.string.auto_labeling_soundcloud_error_api_disabling);

                                        showStatusMessage(errorMessage, Toast.LENGTH_LONG);
                                        setSoundCloudEnabled(false);

                                        advanceReady = true;
                                        soundcloudErrorCount = 0;

                                        break;

                                    case 500:
                                    case 503:
                                    case 504:
                                        soundcloudBackedOff = true;

                                        if (soundcloudErrorCount > 2) {
                                            // The item is dropped rather than retried, even though
                                            // the pass pauses.
                                            advanceReady = true;

                                            errorMessage = getString(R.string.auto_labeling_soundcloud_error_internal_paused);

                                            showStatusMessage(errorMessage, Toast.LENGTH_SHORT);
                                            pauseLabeling();

                                            soundcloudErrorCount = 0;
                                        } else {
                                            errorMessage = getString(R.string.auto_labeling_soundcloud_error_internal_waiting, soundcloudErrorCount + 1);
                                        }

                                        break;

                                    default:
                                        soundcloudBackedOff = true;

                                        if (soundcloudErrorCount > 2) {
                                            errorMessage = getString(R.string.auto_labeling_soundcloud_error_unknown_disabling);

                                            showStatusMessage(errorMessage, Toast.LENGTH_LONG);
                                            setSoundCloudEnabled(false);

                                            advanceReady = true;
                                        } else {
                                            errorMessage = getString(R.string.auto_labeling_soundcloud_error_unknown_waiting, soundcloudErrorCount + 1);
                                        }
                                }

                                // Incremented after the switch, so the messages above show
                                // count+1, e.g. attempt 1 on the first failure.
                                soundcloudErrorCount++;

                                // Errors replace the notification text even while paused.
                                startForeground(345, notificationBuilder.setContentText(errorMessage).build());

                                // Continue execution
                                synchronized (labelLock) {
                                    labelLock.notify();

                                    waitingForLabel = false;
                                }
                            }
                        });

                        stringRequest.setRetryPolicy(retryPolicy);
                        requestQueue.add(stringRequest);
                    } catch (Exception e) {
                        Log.e(TAG, "Auto-labeling failed!", e);

                        if (waitingForLabel) {
                            synchronized (labelLock) {
                                labelLock.notify();
                            }

                            waitingForLabel = false;
                        }
                    }
                }
            }
        } else {
            // SoundCloud is off or the item was labeled from a genre, so the item counts as done
            // with no request.
            waitingForLabel = false;
            advanceReady = true;
            soundcloudErrorCount = 0;
            noInternetPaused = false;

            if (!paused) {
                startForeground(345, notificationBuilder.setContentText(getString(R.string.auto_labeling_processing_audio, pendingAudioIds.size())).build());
            }
        }

        // Local matching runs for every item, whatever happened with SoundCloud.
        List<Label> labels = Arrays.asList(((LabeledContext) getApplicationContext()).getLabelStore().getLabels());

        for (Label label : labels) {
            String labelTitle = label.getName();

            // The "long", "untagged" and "ignore" labels are never applied by name matching.
            if (!labelTitle.equalsIgnoreCase(getResources().getString(R.string.label_title_long)) &&
                    !labelTitle.equalsIgnoreCase(getResources().getString(R.string.label_title_untagged)) &&
                    !labelTitle.equalsIgnoreCase(getResources().getString(R.string.label_title_ignore))) {

                boolean titleEvaluation, artistEvaluation;

                // Case-insensitive whole-token match of the literal label name, bounded by the
                // start or end of the text, a space, a parenthesis, a bracket or a hyphen. For
                // example, "Live" matches "Song (Live)" and "Live - Song" but not "Olive Tree".
                Pattern stringPattern = Pattern.compile("(?i)(^|[ (\\[-])" + Pattern.quote(labelTitle) + "([ )\\]-]|$)");

                titleEvaluation = item.getTitle() != null && stringPattern.matcher(item.getTitle()).find();
                artistEvaluation = item.getArtist() != null && stringPattern.matcher(item.getArtist()).find();

                if (titleEvaluation || artistEvaluation) {
                    // Add label
                    labelDatabase.addLabelToAudio(label.getId(), audioId);
                }
            }

            // Allow service to respond
            try {
                // A 1 ms pause per label keeps this loop from holding the CPU without a break.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Untimed wait for the SoundCloud callback; a "stop" intent notifies labelLock to release
        // it.
        synchronized (labelLock) {
            if (waitingForLabel) {
                try {
                    labelLock.wait();
                } catch (InterruptedException e) {
                }

                waitingForLabel = false;
            }
        }
    }

    /**
     * Reads the IDs from the "data_audioid_list" extra; an empty list changes nothing except
     * setting the genre flag.
     */
    private void enqueueAudioIds(Intent incomingIntent) {
        audioLabelsPending = true;

        ArrayList<Integer> audioIds = incomingIntent.getIntegerArrayListExtra("data_audioid_list");

        if (audioIds.size() > 0) {
            // The whole batch is marked in the database before queuing, duplicates included.
            labelDatabase.markAutoLabeled(IntArrayUtils.toArray(audioIds));

            // Walks the list from last to first, so [3, 7, 9] is queued as 9, 7, 3; IDs already
            // waiting are not added twice.
            for (int index = audioIds.size() - 1; index >= 0; index--) {
                int id = audioIds.get(index);

                if (!pendingAudioIds.contains(id)) {
                    pendingAudioIds.add(id);
                }
            }

            for (LabelingListener listener : listeners) {
                listener.onDataChanged();
            }

            // Start new labeling thread if neccessary
            if (labelingThread == null) {
                labelingThread = new LabelingThread();
                labelingThread.start();
            }
        }
    }

    private void showStatusMessage(final String message, final int duration) {
        // Toasts must be shown on the main thread, and this method is called from the worker and
        // from Volley callbacks.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                toastPresenter.show(getBaseContext(), message, duration);
            }
        });
    }

    /**
     * Find-or-create by sanitized title, then link the label to the audio item; this relies on
     * addLabel assigning the new label's ID.
     */
    private void assignLabel(String stringTitle, int color, int audioId) {
        stringTitle = DisplayFormatter.sanitizeTitle(getBaseContext(), stringTitle);
        int labelId = labelDatabase.getLabelIdByTitle(stringTitle);

        if (labelId == -1) {
            Label label = new Label(stringTitle, color, false, false);

            labelDatabase.addLabel(label);
            labelId = label.getId();
        }

        labelDatabase.addLabelToAudio(labelId, audioId);
    }

    /**
     * True from thread creation until stopLabeling runs, including while the pass is paused.
     */
    public static boolean isRunning() {
        return (labelingThread != null);
    }

    /**
     * Creates one label per MediaStore playlist, using the sanitized playlist name and a random
     * color. It then links the label to those playlist members that the intent asks to label.
     */
    private void labelPlaylists(Intent incomingIntent) {
        // Each step updates the same foreground notification, which also keeps the service in the
        // foreground during the scan.
        startForeground(345, notificationBuilder.setContentText(getString(R.string.auto_labeling_creating_labels_from_playlists)).build());

        String[] projection = {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
        Cursor searchCursor = getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projection, null, null, null);

        if (searchCursor != null) {
            if (searchCursor.getCount() > 0) {
                startForeground(345, notificationBuilder.setContentText(getString(R.string.auto_labeling_found_playlists, searchCursor.getCount())).build());

                searchCursor.moveToFirst();

                while (!searchCursor.isAfterLast()) {
                    Integer playlistId = searchCursor.getInt(0);
                    String playlistTitle = DisplayFormatter.sanitizeTitle(getBaseContext(), searchCursor.getString(1));

                    startForeground(345, notificationBuilder.setContentText(getString(R.string.auto_labeling_adding_playlist, playlistTitle)).build());

                    // Query label
                    int labelId = labelDatabase.getLabelIdByTitle(playlistTitle);

                    // A playlist whose sanitized title is empty gets no new label.
                    if (labelId == -1 && !playlistTitle.isEmpty()) {
                        // Create new label
                        Label label = new Label(playlistTitle, ColorUtils.randomColor(), false, false);

                        labelDatabase.addLabel(label);
                        labelId = label.getId();
                    }

                    String[] audioProjection = {MediaStore.Audio.Playlists.Members.AUDIO_ID};
                    Cursor audioCursor = getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), audioProjection, null, null, null);

                    List<Integer> audioIds = new ArrayList<Integer>();

                    if (audioCursor != null) {
                        if (audioCursor.getCount() > 0) {
                            audioCursor.moveToFirst();

                            while (!audioCursor.isAfterLast()) {
                                int audioId = audioCursor.getInt(0);

                                // Only members listed in the intent's ID extra are linked; other
                                // songs in the playlist are left alone.
                                if (incomingIntent.getIntegerArrayListExtra("data_audioid_list").contains(audioId)) {
                                    audioIds.add(audioId);
                                }

                                audioCursor.moveToNext();
                            }
                        }

                        audioCursor.close();
                    }

                    labelDatabase.addLabelToAudios(labelId, IntArrayUtils.toArray(audioIds));

                    searchCursor.moveToNext();
                }
            }

            searchCursor.close();
        }

        for (LabelingListener listener : listeners) {
            listener.onDataChanged();
        }
    }

    private boolean isSoundCloudEnabled() {
        // If the preference has never been saved, the default comes from resources.
        boolean defValue = getResources().getBoolean(R.bool.default_autolabeling_soundcloud);

        return preferences.getBoolean(getString(R.string.preference_autolabeling_soundcloud_key), defValue);
    }

    /**
     * The value is saved, so SoundCloud stays off after an error shuts it down, across passes,
     * until the preference is set again.
     */
    private void setSoundCloudEnabled(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(getString(R.string.preference_autolabeling_soundcloud_key), value);
        editor.apply();

        // Notify listeners
        for (LabelingListener listener : listeners) {
            listener.onDataChanged();
        }
    }

    /**
     * Called on the worker thread at the end of a pass. Clearing labelingThread first makes
     * isRunning false at once and lets the next queuing intent start a new thread.
     */
    private void stopLabeling() {
        // Mark end of thread
        stopRequested = true;
        labelingThread = null;

        // Mark end of auto-labeling
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(getString(R.string.preference_autolabeling_active), false);
        editor.apply();

        // Restore database and UI
        labelDatabase.clearAutoLabelingStates();

        for (LabelingListener listener : listeners) {
            listener.onDataChanged();
        }

        // Unprocessed IDs are dropped; a later pass must queue them again.
        pendingAudioIds.clear();

        for (LabelingListener listener : listeners) {
            listener.onLabelingFinished();
        }

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        wakeLock = null;

        // Removes the notification along with the foreground state.
        stopForeground(true);
    }

    private void pauseLabeling() {
        // The notification switches to Resume and Stop buttons and a fixed progress bar.
        showResumeNotification();

        paused = true;

        // The lock object is kept, so resumeLabeling can reacquire it.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private void resumeLabeling() {
        // Only a lock held by a running pass is reacquired; none exists before the first run.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        if (paused) {
            // Clears the flag and notifies under pauseLock, matching the worker's check-and-wait.
            synchronized (pauseLock) {
                paused = false;
                pauseLock.notify();
            }
        }

        showPauseNotification();
    }

    private void showResumeNotification() {
        // Fixed progress: items done out of done plus queued.
        notificationBuilder.setProgress(processedCount + pendingAudioIds.size(), processedCount, false);

        // Old buttons are removed before new ones are added, so the two notification modes never
        // mix their actions.
        notificationBuilder.mActions.clear();

        Intent resumeIntent = new Intent(this, AutoLabelingService.class);
        resumeIntent.setAction("resume");

        Intent stopServiceNotificationIntent = new Intent(this, AutoLabelingService.class);
        stopServiceNotificationIntent.setAction("stop");

        // Both service intents share request code 0 but have different actions, so they resolve to
        // separate PendingIntents.
        notificationBuilder.addAction(R.drawable.ic_play_white, getString(R.string.auto_labeling_button_resume), PendingIntent.getService(this, 0, resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(R.drawable.ic_close_white, getString(R.string.auto_labeling_button_stop), PendingIntent.getService(this, 0, stopServiceNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private void showPauseNotification() {
        // Indeterminate progress while labeling runs, with Pause and back-to-app buttons.
        notificationBuilder.setProgress(0, 0, true);

        notificationBuilder.mActions.clear();

        Intent pauseIntent = new Intent(this, AutoLabelingService.class);
        pauseIntent.setAction("pause");

        Intent returnIntent = new Intent(this, MainActivity.class);
        returnIntent.setAction(Intent.ACTION_MAIN);
        returnIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        returnIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        PendingIntent pendingReturnIntent = PendingIntent.getActivity(this, 22, returnIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.addAction(R.drawable.ic_pause_white, getString(R.string.auto_labeling_button_pause), PendingIntent.getService(this, 0, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(R.drawable.ic_back_white, getString(R.string.auto_labeling_button_toapp), pendingReturnIntent);
    }

    /**
     * Called from the worker only while the static map is null, so the genre table is read once
     * per process.
     */
    private void loadGenres() {
        startForeground(345, notificationBuilder.setContentText(getString(R.string.auto_labeling_indexing_genres)).build());

        genreNames = new HashMap<>();

        String[] projection = {MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME};
        Cursor cursor = getApplication().getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, projection, null, null, null);

        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String genreTitle = cursor.getString(1);
                // Only the lowercase spellings are merged here; labelByGenres handles mixed-case
                // variants itself.
                genreTitle = genreTitle.replace("hip hop", "hip-hop");
                genreTitle = genreTitle.replace("hiphop", "hip-hop");

                genreNames.put(cursor.getInt(0), genreTitle);
                cursor.moveToNext();
            }
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Labels the pending items from their MediaStore genres, then adds the "long" label to music
     * longer than 8 minutes. Every item found in some genre is recorded in genreLabeledIds.
     */
    private void labelByGenres() {
        // Show genre processing progress
        String genresProgressText = getResources().getQuantityString(R.plurals.auto_labeling_processing_genres, genreNames.size(), genreNames.size());
        startForeground(345, notificationBuilder.setContentText(genresProgressText).build());

        // Build the list of pending IDs for the selection
        Iterator<Integer> idIterator = pendingAudioIds.iterator();
        // Builds an SQL list such as "(12, 15, 40)" from the queued IDs, used by both queries
        // below.
        String availableAudioIds = "(";

        while (idIterator.hasNext()) {
            availableAudioIds = availableAudioIds + idIterator.next();

            if (idIterator.hasNext()) {
                availableAudioIds = availableAudioIds + ", ";
            }
        }
        availableAudioIds = availableAudioIds + ")";

        Uri songUri;
        Set<Integer> genreIds = genreNames.keySet();

        // Iterate through genre IDs to get song IDs
        for (int genreId : genreIds) {
            String genreTitle = genreNames.get(genreId);

            songUri = Uri.parse(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI + "/" + genreId + "/members");

            String[] projection = new String[]{MediaStore.Audio.Media._ID};

            // The selection limits each genre's members to IDs that are still queued.
            Cursor cursor = getApplication().getContentResolver().query(songUri, projection, MediaStore.Audio.Media._ID + " in " + availableAudioIds, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        int audioId = cursor.getInt(0);

                        // Check genre title
                        if (genreTitle.equalsIgnoreCase("R&B")) {
                            assignLabel("R&B", ColorUtils.randomColor(), audioId);
                        } else if (genreTitle.equalsIgnoreCase("HipHop") || genreTitle.equalsIgnoreCase("Hip-Hop") || genreTitle.equalsIgnoreCase("Hip Hop") || genreTitle.equalsIgnoreCase("Hip") || genreTitle.equalsIgnoreCase("Hop")) {
                            assignLabel("Hip-Hop", android.support.v4.content.ContextCompat.getColor(getBaseContext(), R.color.red_600), audioId);
                        } else {
                            String tags[] = genreTitle.split(",|;|/|&|_| ");

                            for (String tagTitle : tags) {
                                if (tagTitle.length() > 2) {
                                    assignLabel(tagTitle, ColorUtils.randomColor(), audioId);
                                }
                            }
                        }

                        // Recorded even when no part was long enough to become a label, so the
                        // item still skips SoundCloud.
                        genreLabeledIds.add(audioId);
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
        }

        // Label long audio
        startForeground(345, notificationBuilder.setContentText(getString(R.string.auto_labeling_applying_labels_from_audio_length)).build());

        String labelString = getResources().getString(R.string.label_title_long);
        int labelId = labelDatabase.getLabelIdByTitle(labelString);

        // The "long" label is created green the first time it is needed.
        if (labelId == -1) {
            Label label = new Label(labelString, android.support.v4.content.ContextCompat.getColor(getApplicationContext(), R.color.green_600), false, false);

            labelDatabase.addLabel(label);

            labelId = label.getId();
        }

        Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Selects music longer than 8 minutes (480000 ms) among the queued IDs.
        String selectString = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media.DURATION + " > " + String.valueOf(TimeUnit.MINUTES.toMillis(8)) + " AND " + MediaStore.Audio.Media._ID + " in " + availableAudioIds;
        String[] projection = new String[]{MediaStore.Audio.Media._ID};

        Cursor cursor = getContentResolver().query(audioUri, projection, selectString, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int audioId = cursor.getInt(0);

                    labelDatabase.addLabelToAudio(labelId, audioId);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        for (LabelingListener listener : listeners) {
            listener.onDataChanged();
        }

        // Cleared last, so new IDs queued while this pass was running trigger another genre pass.
        audioLabelsPending = false;
    }

    public void addListener(LabelingListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LabelingListener listener) {
        listeners.remove(listener);
    }

    /**
     * Gives bound clients direct access to this service instance, so they can register listeners.
     */
    public class LocalBinder extends Binder {
        public AutoLabelingService getService() {
            return AutoLabelingService.this;
        }
    }

    /**
     * Callbacks run on whichever thread made the change, often the worker thread, so listeners
     * that update views need to post to the main thread.
     */
    public interface LabelingListener {
        void onDataChanged();

        void onAudioStateChanged(int audioId);

        void onLabelingFinished();
    }
}
