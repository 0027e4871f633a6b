/*
 * Checks the dialogs the activity opens from its menu and from showItemsMenu: help, about, the
 * beat count, mandal tuning and the playing board. Each test starts an activity through Host,
 * opens a dialog, finds it with Host.latestDialog and reads its views by id. Engine settings that
 * a test changes through Host.engine are put back in finally blocks, so later tests start from
 * language 0, note 12 and tempo 120. Work the dialogs post runs when the main looper is idled, and
 * Host.idleUntil waits until a view shows the expected state.
 */
package com.belbevex.ishala;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Beat count, help, about, mandal tuning and playing. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest
{
    /**
     * Gives the text of the TextView with that id under parent.
     */
    private static String text (View parent, int id)
    {
        return ((TextView) parent.findViewById (id)).getText().toString();
    }

    /**
     * Searches the dialog's decor view, which holds its whole layout.
     */
    private static String text (Dialog dialog, int id)
    {
        return text (dialog.getWindow().getDecorView(), id);
    }

    /**
     * True when the TextView paints with the underline flag, as the komal notes do below.
     */
    private static boolean underlined (View parent, int id)
    {
        return (((TextView) parent.findViewById (id)).getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0;
    }

    @Test
    public void helpOpensThePageOfTheCurrentLanguage() throws Exception
    {
        iShala activity = Host.start().get();
        // Language ids 0 to 4 pick these pages in order from the app's assets.
        String[] pages = { "help.html", "help_fr.html", "help_de.html", "help_nl.html", "help_es.html" };
        try
        {
            for (int language = 0; language < pages.length; ++language)
            {
                Host.engine (activity, "setLanguageID", language);
                // Menu item 0 opens the help dialog, whose web view loads the page for the
                // language set just before.
                shadowOf (activity).clickMenuItem (0);
                WebView page = Host.latestDialog().findViewById (R.id.help_text);
                assertEquals ("file:///android_asset/" + pages[language], shadowOf (page).getLastLoadedUrl());
            }
        }
        finally
        {
            // Put back even when an assertion fails, so later tests see language 0.
            Host.engine (activity, "setLanguageID", 0);
        }
    }

    @Test
    public void aboutLinksOpenTheBrowser() throws Exception
    {
        iShala activity = Host.start().get();
        // Menu item 1 opens the about dialog, and each link there starts a view intent for its
        // address.
        shadowOf (activity).clickMenuItem (1);
        Dialog about = Host.latestDialog();
        about.findViewById (R.id.about_url).performClick();
        Intent site = shadowOf (activity).getNextStartedActivity();
        assertEquals (Intent.ACTION_VIEW, site.getAction());
        assertEquals ("http://www.vendor.example", site.getDataString());
        about.findViewById (R.id.about_fb_url).performClick();
        assertEquals ("http://www.facebook.com/vendorpage", shadowOf (activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void beatCountFollowsTheEngineWhileOpen() throws Exception
    {
        iShala activity = Host.start().get();
        try
        {
            // The first harmonium note is set to 13 and playback stopped, so the beat count dialog
            // from menu item 3 starts by showing dashes.
            Host.engine (activity, "setBPM", 10);
            Host.engine (activity, "setMandalNote", true, 0, 13);
            Host.engine (activity, "stopPlayback");
            shadowOf (activity).clickMenuItem (3);
            Dialog dialog = Host.latestDialog();
            View tivra = dialog.findViewById (R.id.harmoniumTivraLabel);
            Host.idleUntil (() -> text (dialog, R.id.tablaCountLabel).equals ("-"));
            assertEquals ("-", text (dialog, R.id.tablaCountLabel));
            assertEquals ("-", text (dialog, R.id.harmoniumCountLabel));

            // Once resumed, the counts reach 1, and note 13 shows as re, underlined, with the
            // tivra mark hidden.
            Host.engine (activity, "resumeApp");
            Host.idleUntil (() -> text (dialog, R.id.harmoniumCountLabel).equals ("1"));
            assertEquals ("1", text (dialog, R.id.tablaCountLabel));
            assertEquals ("Dha", text (dialog, R.id.tablaStrokeLabel));
            assertEquals ("re", text (dialog, R.id.harmoniumStrokeLabel));
            assertTrue (underlined (dialog.getWindow().getDecorView(), R.id.harmoniumStrokeLabel));
            assertEquals (View.GONE, tivra.getVisibility());

            // A note change to 18 while the dialog is open is picked up: ma with the tivra mark
            // and no underline.
            Host.engine (activity, "setMandalNote", true, 0, 18);
            Host.idleUntil (() -> tivra.getVisibility() == View.VISIBLE);
            assertEquals ("ma", text (dialog, R.id.harmoniumStrokeLabel));
            assertFalse (underlined (dialog.getWindow().getDecorView(), R.id.harmoniumStrokeLabel));
            dialog.dismiss();

            // tasks run one after another, so a second one refreshes only once the first has ended
            Host.engine (activity, "stopPlayback");
            shadowOf (activity).clickMenuItem (3);
            // A new dialog opened after stopping must show dashes again.
            Dialog again = Host.latestDialog();
            Host.idleUntil (() -> text (again, R.id.tablaCountLabel).equals ("-"));
            assertEquals ("-", text (again, R.id.tablaCountLabel));
            again.dismiss();
        }
        finally
        {
            // Restores the default note and tempo for later tests.
            Host.engine (activity, "setMandalNote", true, 0, 12);
            Host.engine (activity, "setBPM", 120);
        }
    }

    @Test
    public void mandalCellsStepTheNoteAndShowWhatTheEngineKept() throws Exception
    {
        iShala activity = Host.start().get();
        try
        {
            Host.engine (activity, "setMandalNote", true, 0, 17);
            // With the first aroha note at 17, the first cell shows ma, and the headings follow
            // the notation the engine reports.
            activity.showItemsMenu ("MandalTuning");
            Dialog dialog = Host.latestDialog();
            boolean indian = (Boolean) Host.engine (activity, "isIndianNotation");
            View aroha = dialog.findViewById (R.id.mandal_aroha);
            View avaroha = dialog.findViewById (R.id.mandal_avaroha);
            assertEquals (activity.getString (indian ? R.string.aroha : R.string.ascending_scale), text (aroha, R.id.mandal_scale_type));
            assertEquals (activity.getString (indian ? R.string.avaroha : R.string.descending_scale), text (avaroha, R.id.mandal_scale_type));
            // The aroha and avaroha rows each hold twelve cells.
            assertEquals (12, ((ViewGroup) aroha.findViewById (R.id.mandal_notes)).getChildCount());
            assertEquals (12, ((ViewGroup) avaroha.findViewById (R.id.mandal_notes)).getChildCount());

            View cell = ((ViewGroup) aroha.findViewById (R.id.mandal_notes)).getChildAt (0);
            View tivra = cell.findViewById (R.id.mandalcelltivraview);
            assertEquals ("ma", text (cell, R.id.mandalcellnoteview));
            // button, then the caption and marks it leaves: name, octave, komal, tivra
            Object[][] steps = { { R.id.forwardButton, "ma", "", false, true }, { R.id.fforwardButton, "ma", " (+1)", false, true },
                { R.id.rewindButton, "ma", " (+1)", false, false }, { R.id.rewindButton, "ga", " (+1)", false, false },
                { R.id.rewindButton, "ga", " (+1)", true, false }, { R.id.frewindButton, "ga", "", true, false },
                { R.id.frewindButton, "ga", " (-1)", true, false }, { R.id.frewindButton, "-", "", false, false } };
            // Forward turns ma into tivra ma, and fast forward raises the octave to +1. Each
            // rewind steps back one note: tivra ma, then ma, then ga, then komal ga. Each fast
            // rewind lowers the octave by one until the note falls out of range, when the cell
            // shows a dash and the engine keeps -1.
            for (Object[] step : steps)
            {
                cell.findViewById ((Integer) step[0]).performClick();
                assertEquals (step[1], text (cell, R.id.mandalcellnoteview));
                assertEquals (step[2], text (cell, R.id.mandalcelloctaveview));
                assertEquals (step[3], underlined (cell, R.id.mandalcellnoteview));
                assertEquals (step[4], tivra.getVisibility() == View.VISIBLE);
            }
            assertEquals (-1, Host.engine (activity, "getMandalNote", true, 0));
        }
        finally
        {
            Host.engine (activity, "setMandalNote", true, 0, 12);
        }
    }

    @Test
    public void theBoardPlaysEachStringCrossedOnce() throws Exception
    {
        iShala activity = Host.start().get();
        // The board is read only after 100 ms of looper time, so it has been laid out and has a
        // height.
        activity.showItemsMenu ("MandalPlaying");
        shadowOf (Looper.getMainLooper()).idleFor (Duration.ofMillis (100));
        View board = ((ViewGroup) Host.latestDialog().findViewById (R.id.mandal_playing_view)).getChildAt (0);
        // ten strings in use, the last two unused
        float row = (board.getHeight() - 130f - 70f) / 10;
        float[][] touches = { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 0 }, { MotionEvent.ACTION_MOVE, 1 },
            { MotionEvent.ACTION_MOVE, 2 }, { MotionEvent.ACTION_MOVE, -1 }, { MotionEvent.ACTION_MOVE, 2 }, { MotionEvent.ACTION_DOWN, 9 } };
        // Only playMandalString lines are kept. The first touch plays string 0, moving within it
        // plays nothing, and moving to 1 and then 2 plays each once. Leaving the strings and
        // coming back to 2 plays it again, and a new touch on 9 plays 9.
        String played = Host.engineLines ("playMandalString", () -> {
            for (float[] touch : touches)
            {
                // Index i maps to a y that is 0.6 of the way into row i, and -1 maps to y 50,
                // above the first string.
                float y = touch[1] < 0 ? 50 : 130 + row * (touch[1] + 0.6f);
                board.dispatchTouchEvent (MotionEvent.obtain (0, 0, (int) touch[0], 100, y, 0));
            }
        });
        assertEquals ("playMandalString 0 true\nplayMandalString 1 true\nplayMandalString 2 true\n"
                      + "playMandalString 2 true\nplayMandalString 9 true\n", played);
    }
}
