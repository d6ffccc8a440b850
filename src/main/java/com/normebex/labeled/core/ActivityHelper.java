package com.normebex.labeled.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.support.v4.content.ContextCompat;

import com.normebex.labeled.R;

/**
 * Per-activity setup shared by the app's screens: the volume keys and the recents entry.
 */
public class ActivityHelper {
    /**
     * The screen being set up. The helper keeps a reference to it.
     */
    private Activity activity;

    public ActivityHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Decodes the launcher bitmap again on every call. setTaskDescription and TaskDescription
     * exist only from API 21.
     */
    public void setup() {
        // The hardware volume keys change the music volume while the activity is shown.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Recents entry with the main title, launcher icon and primary color, the same values the
        // intro restores when it is done.
        Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher);
        activity.setTaskDescription(new ActivityManager.TaskDescription(
                activity.getString(R.string.activity_main_title),
                icon,
                ContextCompat.getColor(activity, R.color.colorPrimary)));
    }
}
