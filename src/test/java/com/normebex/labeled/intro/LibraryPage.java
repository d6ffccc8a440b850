/*
 * Builds the library screen as it looks after a first start, then acts on it as a user would.
 * MainActivity starts the intro for a result and is paused and stopped. The intro finishes once
 * permissions are granted, and its result is delivered to the restarted activity before it
 * resumes. Most helpers idle the main looper before reading or after acting, so posted work such
 * as adapter updates and popups has run. Other helpers read rows as text, type into the search
 * bar, press menu entries and context buttons, and search view trees.
 */
package com.normebex.labeled.intro;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.normebex.labeled.R;
import com.normebex.labeled.activities.IntroActivity;
import com.normebex.labeled.activities.MainActivity;
import com.normebex.labeled.core.LabeledContext;
import com.normebex.labeled.views.ColoredLabelView;
import com.normebex.labeled.views.SearchBarWrapper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.MediaStoreProvider;
import standin.Phone;

import static org.robolectric.Shadows.shadowOf;

/** The library page after a first start through the intro, and what a user does on it. */
public class LibraryPage {
    /**
     * Field initializers run before the constructor body, so app already exists when the default
     * sort preference is written.
     */
    public final Phone phone = new Phone(MediaStoreProvider.DEFAULT_LIBRARY);
    public final LabeledContext app = (LabeledContext) phone.app;
    public final ActivityController<MainActivity> controller;
    public final MainActivity main;
    public final RecyclerView list;
    public final SearchBarWrapper bar;
    public final RecyclerView contextBar;

    public LibraryPage() {
        this(null);
    }

    /**
     * Runs the first start on a screen tall enough for every row; the labeling pass it asks for is
     * not run, so the songs have no labels. A default sort, if given, is set beforehand.
     */
    public LibraryPage(String defaultSort) {
        // rows() and row() read only the RecyclerView's laid-out children, so the tall screen is
        // what gets all eleven rows laid out.
        RuntimeEnvironment.setQualifiers("h2000dp");
        if (defaultSort != null) {
            // The preference is committed before the activity is built, so it is in place when
            // MainActivity starts.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("default_sort", defaultSort).commit();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity's first setup starts the intro for a result; the request is kept so the
        // intro's result can be fed back.
        ShadowActivity.IntentForResult opened = shadowOf(controller.get()).getNextStartedActivityForResult();
        controller.pause().stop();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, opened.intent).setup().get();
        phone.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK);
        intro.onDonePressed(null);
        // Restart, then receive the result, then resume: the order in which an activity gets a
        // result back.
        controller.restart();
        shadowOf(controller.get()).receiveResult(opened.intent, shadowOf(intro).getResultCode(), shadowOf(intro).getResultIntent());
        controller.resume();
        idle();
        // Each call takes one queued service start without running it, so the loop empties the
        // queue; this is why the songs start with no labels.
        while (shadowOf(phone.app).getNextStartedService() != null) {
            // the first labeling pass is left out
        }
        main = controller.get();
        list = (RecyclerView) main.findViewById(R.id.content_labels);
        bar = (SearchBarWrapper) main.findViewById(R.id.search);
        contextBar = (RecyclerView) main.findViewById(R.id.context);
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows as shown: title, artist (album), chips in brackets, duration. */
    public List<String> rows() {
        idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // trim drops the trailing space that collect leaves after the last item.
            rows.add(text(list.getChildAt(i)).trim());
        }
        return rows;
    }

    public View row(int index) {
        idle();
        return list.getChildAt(index);
    }

    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    /**
     * Walks the tree depth-first and skips any subtree that is not VISIBLE. A label view is
     * written as "[title] " and a non-empty TextView as its text plus " | ". For example,
     * "Cornerstore Kings | MC Brixel | 2:53 | " trims to the row the tests expect.
     */
    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ColoredLabelView) {
            out.append('[').append(((ColoredLabelView) view).getTitle()).append("] ");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    public void search(String query) {
        bar.setText(query);
        idle();
    }

    public CharSequence hint() {
        // The hint is read from the first EditText inside the search bar.
        return find(bar, android.widget.EditText.class).getHint();
    }

    /** An entry of the search bar's menu, as the popup's click hands it on. */
    public void searchMenu(int itemId) {
        // The entry is triggered through the bar's popup menu, so no popup has to be shown on
        // screen.
        bar.getMenu().getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** A finger on a context bar button: 0 overflow, 1 add to queue, 2 add labels, 3 remove labels. */
    public void contextButton(int position) {
        idle();
        View icon = contextBar.getChildAt(position).findViewById(R.id.image);
        // DOWN then UP, 50 ms apart, at a point inside the icon, makes a tap rather than a long
        // press.
        long now = SystemClock.uptimeMillis();
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    /** The titles in the overflow popup, clicking the one named (null: none). */
    public List<String> overflow(String click) {
        contextButton(0);
        // getWindowViews is a hidden method, so it is called by reflection. The last window is the
        // newest one: the popup contextButton(0) just opened.
        List<View> windows = ReflectionHelpers.callInstanceMethod(WindowManagerGlobal.getInstance(), "getWindowViews");
        ListView items = find(windows.get(windows.size() - 1), ListView.class);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            String title = ((MenuItem) items.getAdapter().getItem(i)).getTitle().toString();
            titles.add(title);
            if (title.equals(click)) {
                // Clicking does not stop the loop, so the titles returned are the full menu.
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
            }
        }
        idle();
        return titles;
    }

    public static Dialog dialog() {
        // Returns the most recently created dialog, such as the delete confirmation.
        return ShadowDialog.getLatestDialog();
    }

    /** The label chip with this title in a view tree (its clickable frame). */
    public static View chip(View root, String title) {
        if (root instanceof ColoredLabelView && title.equals(((ColoredLabelView) root).getTitle())) {
            // Returns the label view's parent, not the label view itself; the result is null when
            // no chip has this title.
            return (View) root.getParent();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = chip(((ViewGroup) root).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static <T> T find(View root, Class<T> type) {
        // The search is depth-first and includes the root itself. It returns the first match, or
        // null when nothing matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
