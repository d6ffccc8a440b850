/*
 * Drives a first launch end to end. MainActivity opens the intro for a result, and the intro is
 * built from that same intent. Storage and wake lock are granted before Done, and the result is
 * handed back to the restarted MainActivity. Once the main looper has run, the test reads the
 * label database, the pager page, the library rows and every recorded service start to check the
 * labeling pass.
 */
package com.normebex.labeled.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.normebex.labeled.R;
import com.normebex.labeled.core.LabeledContext;
import com.normebex.labeled.model.Label;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;
import standin.MediaStoreProvider;
import standin.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    @Test
    public void theIntroLeadsToLabelsTheLibraryAndALabelingPass() {
        Phone phone = new Phone(MediaStoreProvider.DEFAULT_LIBRARY);
        // Nothing here clears the first-start flag, so setup() is expected to launch the intro
        // with request code 1.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.IntentForResult opened = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(IntroActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(1, opened.requestCode);
        main.pause().stop();

        // The user grants storage and wake lock on the permission slide, then presses Done.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, opened.intent).setup().get();
        phone.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK);
        intro.onDonePressed(null);
        assertTrue(intro.isFinishing());

        main.restart();
        // The original request intent pairs the result with request code 1; the code and data are
        // the ones the intro set when it finished.
        shadowOf(main.get()).receiveResult(opened.intent, shadowOf(intro).getResultCode(), shadowOf(intro).getResultIntent());
        main.resume();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> titles = new ArrayList<>();
        for (Label label : ((LabeledContext) phone.app).getDatabase().getAllLabels()) {
            titles.add(label.getName());
        }
        List<String> expected = new ArrayList<>(Arrays.asList(main.get().getResources().getStringArray(R.array.labelTitles)));
        // Expected order: every labelTitles entry, followed by the two extra escaped names
        // appended after them.
        expected.addAll(Arrays.asList("\uD83D\uDC9F", "\uD83D\uDE0D"));
        assertEquals(expected, titles);

        VerticalViewPager pager = (VerticalViewPager) main.get().findViewById(R.id.content);
        assertEquals(1, pager.getCurrentItem());
        RecyclerView library = (RecyclerView) main.get().findViewById(R.id.content_labels);
        // Eleven rows, the same count as audio ids 1 to 11 in the labeling request below.
        assertEquals(11, library.getAdapter().getItemCount());

        ArrayList<Integer> labeled = null;
        Intent started;
        // Drains every recorded service start; if several carry playlistsautolabel, the id list of
        // the last one is kept.
        while ((started = shadowOf(phone.app).getNextStartedService()) != null) {
            if ("playlistsautolabel".equals(started.getAction())) {
                labeled = started.getIntegerArrayListExtra("data_audioid_list");
            }
        }
        // Sorted so that only which ids were sent matters, not their order.
        Collections.sort(labeled);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11), labeled);
    }
}
