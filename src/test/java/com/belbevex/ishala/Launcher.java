/*
 * Runs the activity once and prints what it shows: the status text right after create, then, after
 * Host.show, each view down the chain of first children with its size, and finally the options
 * menu titles.
 */
package com.belbevex.ishala;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric does the host's part that Android does on a device (it creates and shows
 * the activity), lets the extraction and the first layout run, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    @Test
    public void start() throws Exception
    {
        ActivityController<iShala> controller = Robolectric.buildActivity (iShala.class).create();
        iShala activity = controller.get();
        // Read before show, so this is the text shown while start-up work is still to run.
        System.out.println ("screen: " + ((TextView) activity.findViewById (R.id.statusText)).getText());
        Host.show (controller);
        ViewGroup content = activity.findViewById (android.R.id.content);
        // Follows the first child at each level and stops at a view that is not a ViewGroup or has
        // no children.
        for (View view = content.getChildAt (0); view != null; view = view instanceof ViewGroup ? ((ViewGroup) view).getChildAt (0) : null)
            System.out.println ("screen: " + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight());
        Menu menu = shadowOf (activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); ++i)
            System.out.println ("menu: " + menu.getItem (i).getTitle());
    }
}
