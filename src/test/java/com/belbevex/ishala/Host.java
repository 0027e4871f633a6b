package com.belbevex.ishala;

import android.os.Looper;
import android.view.ViewGroup;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** What the host does after starting the activity: lets the extraction and the first layout run. */
final class Host
{
    static boolean launched (iShala activity)
    {
        ViewGroup content = activity.findViewById (android.R.id.content);
        return content.getChildCount() > 0 && content.getChildAt (0) instanceof iShala.ViewHolder;
    }

    static iShala letRun (iShala activity) throws InterruptedException
    {
        for (int i = 0; i < 1000 && ! launched (activity) && ! activity.isFinishing(); ++i)
        {
            Thread.sleep (10);
            shadowOf (Looper.getMainLooper()).idle();
        }
        shadowOf (Looper.getMainLooper()).idleFor (Duration.ofMillis (100));
        return activity;
    }
}
