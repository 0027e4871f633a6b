/*
 * Tests the app's choice lists and its settings dialog by finding their views and clicking them as
 * a user would. The helpers work from the view tree. rows walks a list dialog down to its buttons,
 * highlighted keeps the buttons whose background matches HIGHLIGHT, and choose clicks one row of
 * the newest dialog, which Host.latestDialog supplies. Each test starts its own activity through
 * Host.start. A choice is checked by reopening its list and seeing that exactly the chosen row is
 * highlighted.
 */
package com.belbevex.ishala;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, language, choice lists. */
@RunWith(RobolectricTestRunner.class)
public class ListsAndSettingsTest
{
    /**
     * Background colour that marks a list's current item; highlighted compares every row's colour
     * with it exactly.
     */
    private static final int HIGHLIGHT = -5471614;

    /**
     * Returns the row buttons of a list dialog in display order, or an empty list when the table
     * has no children.
     */
    private static List<Button> rows (Dialog dialog)
    {
        ViewGroup content = dialog.findViewById (android.R.id.content);
        // Expects the content view's first child to hold the TableLayout as its own first child; a
        // different list layout makes this cast or lookup fail.
        TableLayout table = (TableLayout) ((ViewGroup) content.getChildAt (0)).getChildAt (0);
        List<Button> rows = new ArrayList<>();
        // Takes every second table child, starting at 0, and skips the children in between; each
        // row it takes must have a Button as child 0.
        for (int i = 0; i < table.getChildCount(); i += 2)
            rows.add ((Button) ((ViewGroup) table.getChildAt (i)).getChildAt (0));
        return rows;
    }

    /**
     * Collects the texts of the highlighted rows, so a correct list gives a one-element result.
     */
    private static List<String> highlighted (Dialog dialog)
    {
        List<String> items = new ArrayList<>();
        // Every row's background must be a ColorDrawable, or the cast throws ClassCastException.
        for (Button row : rows (dialog))
            if (((ColorDrawable) row.getBackground()).getColor() == HIGHLIGHT)
                items.add (row.getText().toString());
        return items;
    }

    private static String title (Dialog dialog)
    {
        return ((TextView) dialog.findViewById (android.R.id.title)).getText().toString();
    }

    private static Dialog openSettings (iShala activity)
    {
        // Clicks options menu item 2, which opens settings; the assertion on its title in
        // settingsReachTheEngine confirms the newest dialog is the settings dialog.
        shadowOf (activity).clickMenuItem (2);
        return Host.latestDialog();
    }

    /**
     * Clicks the given row of the newest dialog and asserts that the click closes that list.
     */
    private static Dialog choose (iShala activity, int row)
    {
        Dialog list = Host.latestDialog();
        rows (list).get (row).performClick();
        assertFalse (list.isShowing());
        return list;
    }

    @Test
    public void listsHighlightTheCurrentItemAndARowSetsIt() throws Exception
    {
        iShala activity = Host.start().get();
        // Pairs each list name given to showItemsMenu with the string resource expected as the
        // dialog title.
        Object[][] lists = { { "Cycles", R.string.cycles }, { "Ragas", R.string.ragas }, { "Tunes", R.string.tunes },
            { "Tempos", R.string.tempos }, { "Pitches", R.string.pitches }, { "First String", R.string.first_string },
            { "Second String", R.string.second_string }, { "MandalFreqs", R.string.mandal_freq },
            { "BPM", R.string.bpm }, { "Tanpura Models", R.string.tanpura_models }, { "Tanpura Spacing", R.string.tanpura_spacings },
            { "Language", R.string.language }, { "Bell on Sam", R.string.bell_on_sam } };
        for (Object[] list : lists)
        {
            activity.showItemsMenu ((String) list[0]);
            Dialog dialog = Host.latestDialog();
            assertTrue (dialog.isShowing());
            assertEquals (activity.getString ((Integer) list[1]), title (dialog));
            // Passes the list name as the failure message, so a list with no current item or
            // several highlighted rows is named in the report.
            assertEquals ((String) list[0], 1, highlighted (dialog).size());
            dialog.dismiss();
        }

        // no saved sessions: the list opens empty and its scroll after layout has no row to find
        activity.showItemsMenu ("Sessions");
        shadowOf (Looper.getMainLooper()).idle();
        assertTrue (Host.latestDialog().isShowing());
        assertEquals (activity.getString (R.string.sessions), title (Host.latestDialog()));
        assertTrue (rows (Host.latestDialog()).isEmpty());

        // the tanpura lists also open from the main screen, before any settings dialog
        for (String list : new String[] { "Ragas", "Cycles", "Second String", "Bell on Sam", "Tanpura Models", "Tanpura Spacing" })
        {
            activity.showItemsMenu (list);
            // The row's text is read before the click, because reopening builds a new dialog that
            // should highlight only this row.
            String third = rows (Host.latestDialog()).get (2).getText().toString();
            choose (activity, 2);
            activity.showItemsMenu (list);
            assertEquals (List.of (third), highlighted (Host.latestDialog()));
        }

        // The lower-case name opens the BPM list, which is reopened below as "BPM".
        activity.showItemsMenu ("bpm");
        List<Button> bpm = rows (Host.latestDialog());
        // 44 rows run from 10 to 440; with a step of 10 these are exactly 44 values, so row 5 is
        // 10 + 5 × 10 = 60, as checked below.
        assertEquals (44, bpm.size());
        assertEquals ("10", bpm.get (0).getText().toString());
        assertEquals ("440", bpm.get (43).getText().toString());
        choose (activity, 5);
        activity.showItemsMenu ("BPM");
        assertEquals (List.of ("60"), highlighted (Host.latestDialog()));
    }

    @Test
    public void menuOpensTheOptionsMenuAndAnUnknownListOpensNothing() throws Exception
    {
        iShala activity = Host.start().get();
        Dialog before = Host.latestDialog();
        // Counts the root views of all open windows, because the options menu is a window but not
        // a Dialog that Host.latestDialog would return.
        int windows = WindowManagerGlobal.getInstance().getViewRootNames().length;
        activity.showItemsMenu ("menu");
        assertSame (before, Host.latestDialog());
        assertEquals (windows + 1, WindowManagerGlobal.getInstance().getViewRootNames().length);
        try
        {
            // An unknown name may throw Resources.NotFoundException or do nothing; both are
            // accepted, as long as no dialog or window is added.
            activity.showItemsMenu ("Nonsense");
        }
        catch (android.content.res.Resources.NotFoundException expected) {}
        assertSame (before, Host.latestDialog());
        assertEquals (windows + 1, WindowManagerGlobal.getInstance().getViewRootNames().length);
    }

    @Test
    public void settingsReachTheEngine() throws Exception
    {
        iShala activity = Host.start().get();
        Dialog settings = openSettings (activity);
        assertEquals (activity.getString (R.string.settings) + "...", title (settings));
        Button minus = settings.findViewById (R.id.pitchAdjMinus);
        Button plus = settings.findViewById (R.id.pitchAdjPlus);
        TextView pitch = settings.findViewById (R.id.pitchAdjText);
        // The start value is not fixed, so 201 presses reach the lower limit of -100 from any
        // value up to 100. One press up then gives -99, and 200 more presses pass 100 by one,
        // which shows the upper limit holds.
        for (int i = 0; i < 201; ++i)
            minus.performClick();
        assertEquals ("-100", pitch.getText().toString());
        plus.performClick();
        assertEquals ("-99", pitch.getText().toString());
        for (int i = 0; i < 200; ++i)
            plus.performClick();
        assertEquals ("100", pitch.getText().toString());

        ((SeekBar) settings.findViewById (R.id.reverbWetSlider)).setProgress (42);
        ((SeekBar) settings.findViewById (R.id.reverbDrySlider)).setProgress (17);
        ToggleButton notation = settings.findViewById (R.id.notationButton);
        boolean indian = ! notation.isChecked();
        notation.performClick();
        EditText latency = settings.findViewById (R.id.latencyTxt);
        // "250" is a number and is kept, while "fast" is not; the reopened dialog at 177 still
        // shows "250".
        latency.setText ("250");
        latency.setText ("fast");

        // Turning keep-awake on holds a wake lock at once; the reopened dialog shows it checked,
        // and a second click releases the lock.
        ToggleButton awake = settings.findViewById (R.id.keepAwakeButton);
        awake.performClick();
        assertTrue (ShadowPowerManager.getLatestWakeLock().isHeld());
        settings.dismiss();

        // A new settings dialog must read its values back, so each assertion below shows that a
        // change made above was stored.
        settings = openSettings (activity);
        assertEquals ("100", ((TextView) settings.findViewById (R.id.pitchAdjText)).getText().toString());
        assertEquals (42, ((SeekBar) settings.findViewById (R.id.reverbWetSlider)).getProgress());
        assertEquals (17, ((SeekBar) settings.findViewById (R.id.reverbDrySlider)).getProgress());
        assertEquals (indian, ((ToggleButton) settings.findViewById (R.id.notationButton)).isChecked());
        assertEquals ("250", ((EditText) settings.findViewById (R.id.latencyTxt)).getText().toString());
        awake = settings.findViewById (R.id.keepAwakeButton);
        assertTrue (awake.isChecked());
        awake.performClick();
        assertFalse (ShadowPowerManager.getLatestWakeLock().isHeld());

        for (int id : new int[] { R.id.tanpuraModelButton, R.id.tanpuraSpacingButton })
        {
            Button button = settings.findViewById (id);
            // The tanpura model and spacing buttons open their list on top of settings, while
            // settings stays open; choosing row 1 writes that row's text onto the button.
            button.performClick();
            Dialog list = Host.latestDialog();
            assertNotSame (settings, list);
            String second = rows (list).get (1).getText().toString();
            choose (activity, 1);
            assertEquals (second, button.getText().toString());
            assertTrue (settings.isShowing());
        }
    }

    @Test
    public void aLanguageSwitchesTheLocaleAndTheMenu() throws Exception
    {
        iShala activity = Host.start().get();
        Dialog settings = openSettings (activity);
        Button language = settings.findViewById (R.id.languageButton);
        language.performClick();
        // The language list, unlike the tanpura lists, closes settings before it opens.
        assertFalse (settings.isShowing());
        try
        {
            // Row 1 is French; choosing it changes the JVM's default Locale and, after the looper
            // runs, the options menu titles.
            choose (activity, 1);
            assertEquals ("Français", language.getText().toString());
            assertEquals ("fr", Locale.getDefault().getLanguage());
            shadowOf (android.os.Looper.getMainLooper()).idle();
            assertEquals ("Réglages", shadowOf (activity).getOptionsMenu().getItem (1).getTitle().toString());
        }
        finally
        {
            // Restores language ID 0 through Host.engine, even when an assertion fails, so the
            // locale change does not carry into later tests.
            Host.engine (activity, "setLanguageID", 0);
        }
    }
}
