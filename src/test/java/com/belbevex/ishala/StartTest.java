/*
 * Tests the start-up path: on a first start, when no sample data exists under Host.dataPath, the
 * activity shows an extraction screen with progress. Otherwise it launches the app at once. The
 * tests arrange files in the data folder, build the activity with Robolectric, and let Host.show
 * run the rest of its life cycle. Host.launched then tells whether the app went on. Extraction is
 * also checked when cancelled or failing, and launch is checked for what it passes to the engine
 * and for revealing the options menu.
 */
package com.belbevex.ishala;

import android.content.res.Configuration;
import android.view.Menu;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First start, later start, launch. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    private static File file (String name)
    {
        // Resolves a name relative to Host.dataPath, the folder extraction writes to.
        return new File (Host.dataPath(), name);
    }

    private static String text (iShala activity, int id)
    {
        return ((TextView) activity.findViewById (id)).getText().toString();
    }

    @Test
    public void firstStartExtractsTheDataKeepingUserFiles() throws Exception
    {
        // Sets up user files that extraction must keep (.ssp, .dat and the custom mandal file) and
        // old.txt, which it must remove.
        file ("Samples").mkdirs();
        for (String name : new String[] { "mine.ssp", "mine.dat", "iShalaCustomMandal.txt", "old.txt" })
            assertTrue (file (name).createNewFile());

        ActivityController<iShala> controller = Robolectric.buildActivity (iShala.class).create();
        iShala activity = controller.get();
        assertEquals (activity.getString (R.string.text_extract_data_files), text (activity, R.id.statusText));
        assertEquals (activity.getString (R.string.text_button_cancel_extraction), text (activity, R.id.pauseButton));

        // 12500000 of 50000000 bytes gives 25%. The bar counts in units of 256 bytes, truncated:
        // 50000000 / 256 = 195312.5, shown as 195312, and 12500000 / 256 = 48828.125, shown as
        // 48828.
        activity.onDownloadProgress (new DownloadProgressInfo (50000000L, 12500000L, 0, 1f));
        assertEquals ("25%", text (activity, R.id.progressAsPercentage));
        assertEquals ("12500000/50000000", text (activity, R.id.progressAsFraction));
        ProgressBar bar = activity.findViewById (R.id.progressBar);
        assertEquals (195312, bar.getMax());
        assertEquals (48828, bar.getProgress());

        Host.show (controller);
        assertTrue (Host.launched (activity));
        // The extracted entry must have its full expected size, which shows the copy was not cut
        // short.
        assertEquals (352844, file ("Samples/samsound.wav").length());
        for (String name : new String[] { "mine.ssp", "mine.dat", "iShalaCustomMandal.txt" })
            assertTrue (name, file (name).exists());
        assertFalse (file ("old.txt").exists());
    }

    @Test
    public void cancelStopsTheExtractionAndTheAppGoesOn() throws Exception
    {
        List<Runnable> held = new ArrayList<>();
        // Queues the AsyncTask's work instead of running it, so the cancel click comes before
        // extraction starts, and running the held tasks afterwards makes the extraction meet the
        // cancellation.
        ShadowPausedAsyncTask.overrideExecutor (held::add);
        ActivityController<iShala> controller = Robolectric.buildActivity (iShala.class).create();
        iShala activity = controller.get();
        // a turn of the screen keeps the extraction screen
        Configuration landscape = new Configuration (activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange (landscape);
        activity.findViewById (R.id.pauseButton).performClick();
        held.forEach (Runnable::run);
        Host.show (controller);

        assertTrue (Host.launched (activity));
        // the entry is cut after its first chunk and leaves no partial file
        assertFalse (file ("Samples/samsound.wav").exists());
    }

    @Test
    public void anUnreadableZipFailsAndTheButtonFinishes() throws Exception
    {
        // the copy of the bundled zip can't be written where a folder stands
        assertTrue (new File (Host.dataPath(), "../iShalaRes.zip").mkdirs());
        // setup() runs the whole life cycle, so the failure comes from the extraction itself and
        // not from Host.show.
        iShala activity = Robolectric.buildActivity (iShala.class).setup().get();
        Host.idleUntil (() -> text (activity, R.id.statusText).equals (activity.getString (R.string.text_extraction_failed)));

        assertEquals (activity.getString (R.string.text_extraction_failed), text (activity, R.id.statusText));
        Button button = activity.findViewById (R.id.pauseButton);
        // After a failure the button shows the platform's Cancel text, and clicking it finishes
        // the activity instead of launching.
        assertEquals (activity.getString (android.R.string.cancel), button.getText().toString());
        assertFalse (Host.launched (activity));
        button.performClick();
        assertTrue (activity.isFinishing());
    }

    @Test
    public void laterStartGoesStraightToTheApp() throws Exception
    {
        file ("Samples").mkdirs();
        // An empty upper-case SAMSOUND.WAV is enough for the activity to skip extraction.
        assertTrue (file ("Samples/SAMSOUND.WAV").createNewFile());
        ActivityController<iShala> controller = Robolectric.buildActivity (iShala.class).create();

        assertTrue (Host.launched (controller.get()));
        // A null status view shows the extraction layout was never inflated.
        assertEquals (null, controller.get().findViewById (R.id.statusText));
    }

    @Test
    public void launchPassesTheScreenAndRevealsTheMenu() throws Exception
    {
        // Sets the private static revealOptionsMenu to false through reflection, so the menu
        // starts hidden whatever earlier tests left.
        Field reveal = iShala.class.getDeclaredField ("revealOptionsMenu");
        reveal.setAccessible (true);
        reveal.set (null, false);
        ActivityController<iShala> controller = Robolectric.buildActivity (iShala.class).create();
        iShala activity = controller.get();
        Menu before = new RoboMenu (activity);
        activity.onCreateOptionsMenu (before);
        assertEquals (0, before.size());

        // Collects the engine lines written while the activity is shown, so the launch calls and
        // their arguments can be checked as text.
        String lines = Host.engineLines (() -> Host.show (controller));
        iShala.ViewHolder holder = (iShala.ViewHolder) ((android.view.ViewGroup) activity.findViewById (android.R.id.content)).getChildAt (0);
        // The reported screen size must match the holder view's measured width and height.
        assertTrue (lines, lines.contains ("setScreenSize " + holder.getWidth() + " " + holder.getHeight() + " "));
        assertTrue (lines, lines.contains ("launchApp " + activity.getApplicationInfo().publicSourceDir + " " + Host.dataPath()));
        assertEquals (1, holder.getChildCount());
        assertTrue (holder.getChildAt (0) instanceof iShala.ComponentPeerView);
        assertEquals (holder.getWidth(), holder.getChildAt (0).getWidth());

        Menu menu = shadowOf (activity).getOptionsMenu();
        // After launch the menu has four items, where before launch it had none.
        assertEquals (4, menu.size());
        assertEquals (activity.getString (R.string.show_beat_count), menu.getItem (0).getTitle());
        assertEquals (activity.getString (R.string.about), menu.getItem (3).getTitle());
    }
}
