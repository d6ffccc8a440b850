/*
 * Exercises the dialogs that add, remove and edit labels, driven through a LibraryPage that
 * selects library rows, presses context buttons, clicks chips and renders a view tree as text with
 * each chip in brackets. openAddDialog() gives songs 11 and 9 their starting labels and opens the
 * add dialog on both; each step idles the page so the database and the open dialogs catch up. One
 * test checks the editor's title messages, and a native-graphics test compares the pixels of two
 * chips laid out in different parents.
 */
package com.normebex.labeled.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normebex.labeled.R;
import com.normebex.labeled.intro.LibraryPage;
import com.normebex.labeled.model.Label;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApplyLabelsDialogTest {
    /** Glasshouse (11, rock and jazz) and Orbital Drift (9, jazz) selected, the add dialog open. */
    private static Dialog openAddDialog(LibraryPage page) {
        // addSongs takes a label id, then song ids: label 3 goes on song 11, label 5 on songs 11
        // and 9.
        page.app.getLabelStore().addSongs(3, new int[]{11});
        page.app.getLabelStore().addSongs(5, new int[]{11, 9});
        // A long press starts the selection with row 0 and a click adds row 2; context button 2
        // opens the add dialog.
        page.row(0).performLongClick();
        page.row(2).performClick();
        page.contextButton(2);
        return LibraryPage.dialog();
    }

    /**
     * Searches all labels by name; null means no label has it, as after a delete.
     */
    private static Label label(LibraryPage page, String title) {
        for (Label label : page.app.getDatabase().getAllLabels()) {
            if (label.getName().equals(title)) {
                return label;
            }
        }
        return null;
    }

    /**
     * Clicks a MaterialDialog action button, then idles so the effects of its callback are
     * visible.
     */
    private static void press(Dialog dialog, DialogAction button, LibraryPage page) {
        ((MaterialDialog) dialog).getActionButton(button).performClick();
        page.idle();
    }

    @Test
    public void labelsAreAppliedCreatedEditedDeletedAndRemoved() {
        LibraryPage page = new LibraryPage();
        Dialog dialog = openAddDialog(page);
        // The add dialog lists labels not yet on every selected song, so label 5, on both, is
        // missing while label 3, on song 11 alone, shows; "+" comes last.
        assertEquals("Add labels | [ignore] [long] [rock] [pop] [electronic] [classical] [\uD83D\uDC9F] [\uD83D\uDE0D] [+] OK |",
                LibraryPage.text(dialog.getWindow().getDecorView()).trim());

        LibraryPage.chip(dialog.getWindow().getDecorView(), "pop").performClick();
        page.idle();
        // Clicking pop, label 4, adds it to both songs, and once it is on both its chip leaves the
        // dialog.
        assertArrayEquals(new int[]{3, 4, 5}, page.app.getDatabase().getLabelIdsForAudio(11));
        assertArrayEquals(new int[]{4, 5}, page.app.getDatabase().getLabelIdsForAudio(9));
        assertNull(LibraryPage.chip(dialog.getWindow().getDecorView(), "pop"));

        // "+": a new label, shown before "+"
        LibraryPage.chip(dialog.getWindow().getDecorView(), "+").performClick();
        // The editor is the newest dialog; saving a valid title closes it.
        page.idle();
        Dialog editor = LibraryPage.dialog();
        ((EditText) editor.findViewById(R.id.title)).setText("ambient");
        press(editor, DialogAction.POSITIVE, page);
        assertFalse(editor.isShowing());
        assertTrue(LibraryPage.text(dialog.getWindow().getDecorView()).contains("[\uD83D\uDE0D] [ambient] [+]"));

        // A long press edits title and colour
        int rockColor = label(page, "rock").getColor();
        LibraryPage.chip(dialog.getWindow().getDecorView(), "rock").performLongClick();
        page.idle();
        editor = LibraryPage.dialog();
        // The colour circle opens a picker; moving its seek bar to 200 and confirming changes the
        // colour the renamed label keeps.
        editor.findViewById(R.id.circle).performClick();
        page.idle();
        AlertDialog picker = (AlertDialog) LibraryPage.dialog();
        LibraryPage.find(picker.getWindow().getDecorView(), SeekBar.class).setProgress(200);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page.idle();
        ((EditText) editor.findViewById(R.id.title)).setText("stone");
        press(editor, DialogAction.POSITIVE, page);
        assertNotEquals(rockColor, label(page, "stone").getColor());
        // The assertion message is the row's text; row 0, song 11, shows the renamed chip.
        assertTrue(page.rows().get(0), page.rows().get(0).contains("[stone] [pop] [jazz]"));

        // Delete takes the label off every song
        LibraryPage.chip(dialog.getWindow().getDecorView(), "stone").performLongClick();
        page.idle();
        // The editor's negative button deletes the label: it is gone from the database, song 11
        // keeps only 4 and 5, and the open add dialog drops its chip.
        press(LibraryPage.dialog(), DialogAction.NEGATIVE, page);
        assertNull(label(page, "stone"));
        assertArrayEquals(new int[]{4, 5}, page.app.getDatabase().getLabelIdsForAudio(11));
        assertNull(LibraryPage.chip(dialog.getWindow().getDecorView(), "stone"));

        // OK closes the dialog for good: a later rename reaches none of its chips
        View electronic = LibraryPage.chip(dialog.getWindow().getDecorView(), "electronic");
        // The chip view is kept before OK; after a rename through the label store it still shows
        // the old title, so a closed dialog receives no updates.
        press(dialog, DialogAction.POSITIVE, page);
        Label renamed = label(page, "electronic");
        renamed.setName("techno");
        page.app.getLabelStore().updateLabel(renamed);
        assertNotNull(LibraryPage.chip(electronic, "electronic"));

        // The remove dialog offers the labels on any selected song and closes when none is left
        page.contextButton(3);
        // Context button 3 opens the remove dialog, listing pop and jazz, the labels carried by a
        // selected song.
        dialog = LibraryPage.dialog();
        assertEquals("Remove labels | [pop] [jazz] OK |", LibraryPage.text(dialog.getWindow().getDecorView()).trim());
        LibraryPage.chip(dialog.getWindow().getDecorView(), "pop").performClick();
        LibraryPage.chip(dialog.getWindow().getDecorView(), "jazz").performClick();
        page.idle();
        // Removing both takes them off both songs, leaving no labels, and the dialog closes
        // itself.
        assertFalse(dialog.isShowing());
        assertEquals(0, page.app.getDatabase().getLabelIdsForAudio(11).length + page.app.getDatabase().getLabelIdsForAudio(9).length);
    }

    @Test
    public void aTitleGetsTheFirstMessageItFailsAndIsNotSaved() {
        LibraryPage page = new LibraryPage();
        LibraryPage.chip(openAddDialog(page).getWindow().getDecorView(), "+").performClick();
        page.idle();
        Dialog editor = LibraryPage.dialog();
        EditText title = (EditText) editor.findViewById(R.id.title);
        // Each expected text is the first rule the title breaks: "a b!" reports spaces before
        // punctuation, the 27-character comma title reports the comma before its length, 21
        // letters is too long, and "ROCK" clashes with "rock" despite case.
        String[][] cases = {
                {"  ", "Enter a title"},
                {"a b!", "No spaces"},
                {"a,bcdefghijklmnopqrstuvwxyz", "No commas, quotes or exclamation marks"},
                {"it's", "No commas, quotes or exclamation marks"},
                {"abcdefghijklmnopqrstu", "The title is too long"},
                {"ROCK", "A label with this title exists"},
                {"Awaiting", "This title is reserved"},
                {"\u2026", "This title is reserved"},
        };
        int labels = page.app.getDatabase().getAllLabels().length;
        for (String[] c : cases) {
            title.setText(c[0]);
            // The old error is cleared so each case reads only the message this save sets.
            title.setError(null);
            press(editor, DialogAction.POSITIVE, page);
            assertEquals(c[0], c[1], String.valueOf(title.getError()));
            // A failing title keeps the editor open and, as checked after the loop, adds no label.
            assertTrue(editor.isShowing());
        }
        assertEquals(labels, page.app.getDatabase().getAllLabels().length);
    }

    /** A chip inflated without a title, at its parent's corner, draws as one set in from it below a top padding. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aChipDrawsAlikeWhereverItSits() {
        Context context = RuntimeEnvironment.getApplication();
        // The first chip is built in code and put alone in a bare FrameLayout; the second comes
        // from the frame_label layout, and the padding call gives that chip itself 3 px of top
        // padding.
        FrameLayout corner = new FrameLayout(context);
        corner.addView(new ColoredLabelView(context, Robolectric.buildAttributeSet().build()));
        ViewGroup frame = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.frame_label, null);
        frame.getChildAt(0).setPadding(0, 3, 0, 0);
        Bitmap[] drawn = new Bitmap[2];
        for (int i = 0; i < 2; i++) {
            ViewGroup parent = i == 0 ? corner : frame;
            ColoredLabelView label = (ColoredLabelView) parent.getChildAt(0);
            // Laid out once before colour and title are set, then again, as a row does with chips
            // already on screen.
            layOut(parent);
            // renamed once laid out, as a row's chips are
            label.setColor(Color.BLUE);
            label.setTitle("rock");
            layOut(parent);
            // Each chip is drawn into a bitmap of its own size.
            drawn[i] = Bitmap.createBitmap(label.getWidth(), label.getHeight(), Bitmap.Config.ARGB_8888);
            label.draw(new Canvas(drawn[i]));
        }
        // The padded drawing, cropped from y = 3 to the first one's size, must equal the first
        // pixel for pixel.
        assertTrue(drawn[0].sameAs(Bitmap.createBitmap(drawn[1], 0, 3, drawn[0].getWidth(), drawn[0].getHeight())));
    }

    private static void layOut(View view) {
        // A measure spec of 0 is UNSPECIFIED, so the view takes the size it wants; it is then
        // placed at the origin.
        view.measure(0, 0);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}
