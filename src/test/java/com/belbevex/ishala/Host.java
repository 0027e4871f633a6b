/*
 * Starts the iShala activity as Android would, waits for its start-up work, and gives tests two
 * views of the engine: the lines it prints on System.err while a step runs, and direct calls to
 * the activity's private methods by reflection. start builds and creates an activity and passes it
 * to show. show drives the rest of the lifecycle in order and then calls letRun, which idles the
 * main looper until the holder view is in place or the activity finishes. idleUntil polls and
 * never fails on its own, so callers assert after it.
 */
package com.belbevex.ishala;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What the host does after starting the activity, and what the tests read of the engine. */
final class Host
{
    /**
     * A step may throw checked exceptions, such as the InterruptedException from join, and they
     * pass out of engineLines.
     */
    interface Step { void run() throws Exception; }

    static boolean launched (iShala activity)
    {
        ViewGroup content = activity.findViewById (android.R.id.content);
        // The activity counts as launched once the content's first child is its ViewHolder.
        return content.getChildCount() > 0 && content.getChildAt (0) instanceof iShala.ViewHolder;
    }

    /** lets the extraction and the first layout run */
    static void letRun (iShala activity) throws InterruptedException
    {
        // Finishing also ends the wait, so an activity that finishes instead does not hold the
        // test for the full time. The extra 100 ms of looper time lets the first layout and
        // delayed posts run.
        idleUntil (() -> launched (activity) || activity.isFinishing());
        shadowOf (Looper.getMainLooper()).idleFor (Duration.ofMillis (100));
    }

    /** the rest of the start for an activity already created, then the extraction and first layout */
    static ActivityController<iShala> show (ActivityController<iShala> controller) throws InterruptedException
    {
        // Follows, after create, the lifecycle order Android uses.
        controller.start().postCreate (null).resume().visible();
        letRun (controller.get());
        return controller;
    }

    static ActivityController<iShala> start() throws InterruptedException
    {
        return show (Robolectric.buildActivity (iShala.class).create());
    }

    static void idleUntil (BooleanSupplier condition) throws InterruptedException
    {
        // Runs at most 500 rounds of a 10 ms sleep plus a looper idle, about five seconds, and
        // returns quietly when time runs out.
        for (int i = 0; i < 500 && ! condition.getAsBoolean(); ++i)
        {
            Thread.sleep (10);
            shadowOf (Looper.getMainLooper()).idle();
        }
    }

    static String dataPath()
    {
        return RuntimeEnvironment.getApplication().getApplicationInfo().dataDir + File.separator + "iShala";
    }

    /** what reached the engine (its lines on System.err) while the step ran */
    static String engineLines (Step step) throws Exception
    {
        PrintStream err = System.err;
        ByteArrayOutputStream lines = new ByteArrayOutputStream();
        // The stream flushes on every line. Lines printed by any thread during the step are
        // captured, and the old stream is put back in finally even when the step throws.
        System.setErr (new PrintStream (lines, true));
        try
        {
            step.run();
        }
        finally
        {
            System.setErr (err);
        }
        return lines.toString();
    }

    /** the engine's lines that start with the prefix */
    static String engineLines (String prefix, Step step) throws Exception
    {
        StringBuilder lines = new StringBuilder();
        // Each kept line ends in a newline, and with no match the result is empty.
        for (String line : engineLines (step).split ("\n"))
            if (line.startsWith (prefix))
                lines.append (line).append ('\n');
        return lines.toString();
    }

    /** calls one of the activity's natives, as the engine's own side would */
    static Object engine (iShala activity, String name, Object... args) throws Exception
    {
        // Matches on name and argument count only. With several matches, the first one
        // getDeclaredMethods lists is used, and a wrong argument type fails inside invoke.
        for (Method m : iShala.class.getDeclaredMethods())
            if (m.getName().equals (name) && m.getParameterCount() == args.length)
            {
                m.setAccessible (true);
                return m.invoke (activity, args);
            }
        throw new NoSuchMethodException (name);
    }

    static Dialog latestDialog()
    {
        return ShadowDialog.getLatestDialog();
    }
}
