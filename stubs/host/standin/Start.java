/*
 * The start: runs the app under Robolectric the way a phone and its user would, for a first start.
 * It makes the phone (media store from stubs/media/library.json, the app's services), starts
 * MainActivity from the launcher, follows the intro it opens (grants storage and wake lock on the
 * permission slide, goes through the slides, presses Done), hands the intro's result back, waits
 * for the labeling pass, and prints the text of each screen on the way. The last screen is saved
 * as target/start.png. Run it with the README's start command.
 */
package standin;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.normebex.labeled.activities.IntroActivity;
import com.normebex.labeled.activities.MainActivity;
import com.normebex.labeled.service.AutoLabelingService;
import com.normebex.labeled.views.ColoredLabelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private Phone phone;

    @Test
    public void firstStart() throws IOException {
        phone = new Phone(MediaStoreProvider.DEFAULT_LIBRARY);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        phone.idle();
        ShadowActivity.IntentForResult opened = shadowOf(main.get()).getNextStartedActivityForResult();
        System.out.println("MainActivity opened " + opened.intent.getComponent().getShortClassName()
                + " with request code " + opened.requestCode);
        main.pause().stop();

        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class, opened.intent).setup();
        IntroActivity introActivity = intro.get();
        View next = introActivity.findViewById(com.github.paolorotolo.appintro.R.id.next);
        for (int slide = 1; slide <= 4; slide++) {
            phone.idle();
            print("Intro, slide " + slide, introActivity);
            if (slide < 4) {
                next.performClick();
            }
            ShadowActivity.PermissionsRequest asked = shadowOf(introActivity).getLastRequestedPermission();
            if (slide == 1 && asked != null) {
                System.out.println("The slide asks for " + Arrays.toString(asked.requestedPermissions) + ": granted");
                phone.answerPermissions(introActivity, true, false);
                next.performClick();
            }
        }
        introActivity.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        phone.idle();
        System.out.println("Done pressed; the intro " + (introActivity.isFinishing() ? "closed" : "stayed open")
                + " with result " + shadowOf(introActivity).getResultCode());
        intro.pause().stop().destroy();

        // Back on MainActivity: as on a phone, onRestart and onStart, the result, then onResume.
        main.restart();
        shadowOf(main.get()).receiveResult(opened.intent, shadowOf(introActivity).getResultCode(),
                shadowOf(introActivity).getResultIntent());
        main.resume();
        phone.idle();
        waitForLabeling();
        print("Main screen", main.get());
        screenshot(main.get(), "target/start.png");
    }

    private void waitForLabeling() {
        long end = System.nanoTime() + 60_000_000_000L;
        phone.idle();
        // The pass's main-thread work runs only at each idle() here, about every 100 ms of wall
        // time, while a phone's looper runs it at once. After 60 s the wait gives up even if the
        // pass is still running.
        while (AutoLabelingService.isRunning() && System.nanoTime() < end) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            phone.idle();
        }
        System.out.println("Labeling pass " + (AutoLabelingService.isRunning() ? "still running" : "done"));
    }

    /** Prints the text the user sees: every shown text view of the activity and its dialogs. */
    private static void print(String title, Activity activity) {
        // A phone draws frames all the time, and scrolling views move on while they are drawn.
        frame(activity);
        frame(activity);
        StringBuilder out = new StringBuilder("== " + title + " (" + activity.getClass().getSimpleName() + ")\n");
        collect(activity.getWindow().getDecorView(), out);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                out.append("-- dialog\n");
                collect(dialog.getWindow().getDecorView(), out);
            }
        }
        System.out.print(out);
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof ColoredLabelView) {
            out.append("  (").append(((ColoredLabelView) view).getTitle()).append(")\n");
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText() : "[" + text.getHint() + "]";
            if (shown != null && shown.length() > 0) {
                out.append("  ").append(shown.toString().replace('\n', ' ')).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private static Bitmap frame(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void screenshot(Activity activity, String path) throws IOException {
        try (FileOutputStream file = new FileOutputStream(path)) {
            frame(activity).compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("Screenshot: " + path);
    }
}
