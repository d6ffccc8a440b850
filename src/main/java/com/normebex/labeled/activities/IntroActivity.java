/*
 * Runs a four-slide intro on the AppIntro library, then finishes so the caller's onActivityResult
 * can continue first-start setup. As each slide appears, the navigation bar and the recents-screen
 * task description take that slide's color. The launcher icon for those task descriptions is
 * decoded once in onCreate. Pressing done resets the task description to the main title and
 * primary color before the activity closes.
 */
package com.normebex.labeled.activities;

import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.github.paolorotolo.appintro.AppIntro;
import com.normebex.labeled.R;
import com.normebex.labeled.intro.IntroSlidesFragment;
import com.normebex.labeled.intro.PermissionSlideFragment;
import com.normebex.labeled.intro.SecondSlideFragment;
import com.normebex.labeled.intro.SoundCloudPermissionFragment;

public class IntroActivity extends AppIntro {
    private Bitmap icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instanceof chain in onSlideChanged maps each of these slide types to a color, so a
        // new slide type needs a branch there too.
        addSlide(new PermissionSlideFragment());
        addSlide(new SecondSlideFragment());
        addSlide(new IntroSlidesFragment());
        addSlide(new SoundCloudPermissionFragment());

        showStatusBar(false);
        setBarColor(ContextCompat.getColor(this, R.color.transparent));
        setSeparatorColor(ContextCompat.getColor(this, R.color.transparent));

        setVibrate(false);
        setGoBackLock(true);
        showSkipButton(false);
        showStatusBar(false);

        icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        /* Applying task description here because the last
           page was colored.*/
        setTaskDescription(new ActivityManager.TaskDescription(
                getString(R.string.activity_main_title),
                icon,
                ContextCompat.getColor(this, R.color.colorPrimary)));
        finish();
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);

        if(newFragment != null) {
            // -1 marks no match: an unknown fragment type leaves the bar and the task description
            // unchanged.
            int color = -1;
            if(newFragment instanceof PermissionSlideFragment) {
                color = R.color.black;

            } else if (newFragment instanceof SecondSlideFragment) {
                color = R.color.colorAccentVeryDark;

            } else if (newFragment instanceof IntroSlidesFragment) {
                color = R.color.light_blue_500;

            } else if (newFragment instanceof SoundCloudPermissionFragment) {
                color = R.color.soundCloudOrange;
            }

            if(color != -1) {
                // color holds a resource id; ContextCompat turns it into an actual color value
                // only for the task description.
                setNavBarColor(color);

                setTaskDescription(new ActivityManager.TaskDescription(
                        getString(R.string.activity_intro_title),
                        icon,
                        ContextCompat.getColor(this, color)));
            }
        }
    }
}
