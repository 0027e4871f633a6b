/*
 * Drives an iShala activity under Robolectric and checks which calls pass between the activity and
 * the engine: lifecycle, permissions, posted messages, dialogs, peer views, HTTP streams, threads,
 * device services and the font cache. Each check compares the lines the engine side prints on
 * System.err, which Host captures while one step runs. A loopback HTTP server on its own thread
 * gives the HTTP streams real redirects, headers and bodies to handle. Work the activity posts to
 * the main thread runs only when the test idles the main looper, so steps idle before their output
 * is read.
 */
package com.belbevex.ishala;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the engine and the activity tell each other. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest
{
    /**
     * Runs every task already queued on the main looper, and posted work reaches the engine only
     * when it does.
     */
    private static void idle()
    {
        shadowOf (Looper.getMainLooper()).idle();
    }

    @Test
    public void lifecycleReachesTheEngine() throws Exception
    {
        ActivityController<iShala> controller = Host.start();
        iShala activity = controller.get();
        // Each lifecycle step runs inside engineLines, so only the lines that step causes are
        // checked: pause must reach the engine as suspendApp and resume as resumeApp.
        assertTrue (Host.engineLines (controller::pause).contains ("suspendApp"));
        assertTrue (Host.engineLines (controller::resume).contains ("resumeApp"));

        TelephonyManager phone = activity.getSystemService (TelephonyManager.class);
        // A ringing call stops playback, and the return to idle must not send stopPlayback again.
        assertTrue (Host.engineLines (() -> shadowOf (phone).setCallState (TelephonyManager.CALL_STATE_RINGING, "5550100")).contains ("stopPlayback"));
        assertFalse (Host.engineLines (() -> shadowOf (phone).setCallState (TelephonyManager.CALL_STATE_IDLE, "")).contains ("stopPlayback"));

        ViewGroup content = activity.findViewById (android.R.id.content);
        ViewGroup holder = (ViewGroup) content.getChildAt (0);
        // The holder is detached first, so finding the same object back at index 0 after the
        // change shows the activity reattached its existing holder rather than building a new one.
        content.removeAllViews();
        Configuration landscape = new Configuration (activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange (landscape);
        // The same instance means the configuration change was handled in place and the activity
        // was not recreated.
        assertSame (activity, controller.get());
        assertSame (holder, content.getChildAt (0));

        // The wake lock is acquired here so the check after destroy shows that destroy released
        // it, not that it was never held.
        ShadowPowerManager.getLatestWakeLock().acquire();
        assertTrue (Host.engineLines (() -> controller.pause().stop().destroy()).contains ("quitApp"));
        assertFalse (ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void permissionsAreCheckedAndTheAnswerReachesTheEngine() throws Exception
    {
        iShala activity = Host.start().get();
        // Code 4 is declared in the manifest and code 1 is not; code 3 is read external storage
        // and code 1 is record audio, as the grant and the request below show.
        assertTrue (activity.isPermissionDeclaredInManifest (4));
        assertFalse (activity.isPermissionDeclaredInManifest (1));
        assertFalse (activity.isPermissionGranted (3));
        shadowOf (activity.getApplication()).grantPermissions ("android.permission.READ_EXTERNAL_STORAGE");
        assertTrue (activity.isPermissionGranted (3));
        // An already granted permission is answered at once, with true and the engine's request id
        // 77, without asking the platform.
        assertTrue (Host.engineLines (() -> activity.requestRuntimePermission (3, 77)).contains ("androidRuntimePermissionsCallback true 77"));

        // An ungranted permission goes to the platform with request code 1, so no callback reaches
        // the engine yet, and the engine's id 88 is kept for the answer.
        assertFalse (Host.engineLines (() -> activity.requestRuntimePermission (1, 88)).contains ("androidRuntimePermissionsCallback"));
        assertEquals (1, shadowOf (activity).getLastRequestedPermission().requestCode);
        assertEquals ("android.permission.RECORD_AUDIO", shadowOf (activity).getLastRequestedPermission().requestedPermissions[0]);
        // while one request is open, the platform answers another at once with no result
        assertEquals ("androidRuntimePermissionsCallback false 99\n", Host.engineLines (() -> activity.requestRuntimePermission (2, 99)));
        // The first platform answer closes the open request and reaches the engine as true with id
        // 88. The second answer, with the same request code, finds nothing open and prints
        // nothing.
        String lines = Host.engineLines (() -> {
            activity.onRequestPermissionsResult (1, new String[] { "android.permission.RECORD_AUDIO" }, new int[] { PackageManager.PERMISSION_GRANTED });
            activity.onRequestPermissionsResult (1, new String[] { "android.permission.RECORD_AUDIO" }, new int[] { PackageManager.PERMISSION_DENIED });
        });
        assertEquals ("androidRuntimePermissionsCallback true 88\n", lines);
    }

    @Test
    public void postedMessagesAreDeliveredOnTheUiThread() throws Exception
    {
        iShala activity = Host.start().get();
        // postMessage runs on a plain thread. Joining that thread inside the step shows nothing is
        // delivered on it, and the message arrives only once the main looper runs.
        Thread poster = new Thread (() -> activity.postMessage (5));
        assertFalse (Host.engineLines (() -> { poster.start(); poster.join(); }).contains ("deliverMessage"));
        assertEquals ("deliverMessage 5\n", Host.engineLines (BridgeTest::idle));
    }

    @Test
    public void messageBoxesPassTheirButtonToTheEngine() throws Exception
    {
        iShala activity = Host.start().get();
        // box, button, code the engine receives
        Object[][] presses = { { 0, DialogInterface.BUTTON_POSITIVE, 0 }, { 0, null, 0 },
            { 1, DialogInterface.BUTTON_POSITIVE, 1 }, { 1, DialogInterface.BUTTON_NEGATIVE, 0 },
            { 2, DialogInterface.BUTTON_POSITIVE, 1 }, { 2, DialogInterface.BUTTON_NEGATIVE, 2 }, { 2, DialogInterface.BUTTON_NEUTRAL, 0 } };
        // A plain box reports 0 whether confirmed or cancelled. An ok-cancel box gives 1 for ok
        // and 0 for cancel, and a yes-no-cancel box gives 1, 2 and 0 for positive, negative and
        // neutral. The 7 passed to each box comes back as the first number.
        for (Object[] press : presses)
        {
            switch ((Integer) press[0])
            {
                case 0: activity.showMessageBox ("Title", "Message", 7); break;
                case 1: activity.showOkCancelBox ("Title", "Message", 7); break;
                default: activity.showYesNoCancelBox ("Title", "Message", 7); break;
            }
            AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
            // Only alertDismissed lines are kept. A null button cancels the box instead of
            // clicking, and the looper is idled inside the step so a dismissal posted to the main
            // thread is still captured.
            String lines = Host.engineLines ("alertDismissed", () -> {
                if (press[1] == null)
                    box.cancel();
                else
                    box.getButton ((Integer) press[1]).performClick();
                idle();
            });
            assertEquals ("alertDismissed 7 " + press[2] + "\n", lines);
        }
    }

    /** answers each request on 127.0.0.1 by its path */
    private static final class Server implements AutoCloseable
    {
        /**
         * Port 0 lets the system pick a free port on the loopback address, which url reads back;
         * the backlog is 50.
         */
        final ServerSocket socket = new ServerSocket (0, 50, InetAddress.getByName ("127.0.0.1"));
        /**
         * Counts accepted connections. Every reply closes its connection, so this equals the
         * number of requests, which the redirect check compares.
         */
        final AtomicInteger requests = new AtomicInteger();

        Server() throws IOException
        {
            // Serving runs on a daemon thread, so a thread blocked in accept does not keep the
            // test JVM alive after the tests end.
            Thread thread = new Thread (this::serve);
            thread.setDaemon (true);
            thread.start();
        }

        String url (String path)
        {
            return "http://127.0.0.1:" + socket.getLocalPort() + path;
        }

        /**
         * Answers one connection at a time until close. Closing the socket makes accept throw, the
         * catch swallows the exception, and the loop test then ends the thread.
         */
        private void serve()
        {
            while (! socket.isClosed())
                try (Socket connection = socket.accept())
                {
                    requests.incrementAndGet();
                    // ISO-8859-1 maps each byte to one char, so the body length in chars equals
                    // Content-Length in bytes, and the reply's content.length() is its byte count.
                    BufferedReader in = new BufferedReader (new InputStreamReader (connection.getInputStream(), StandardCharsets.ISO_8859_1));
                    // request[0] is the method and request[1] is the path that picks the reply.
                    String[] request = in.readLine().split (" ");
                    Map<String, String> headers = new HashMap<>();
                    // Headers are read up to the blank line and split at the first colon. Names
                    // are lowercased so the lookups below ignore case, and values are trimmed.
                    for (String line = in.readLine(); ! line.isEmpty(); line = in.readLine())
                        headers.put (line.substring (0, line.indexOf (':')).toLowerCase(), line.substring (line.indexOf (':') + 1).trim());
                    char[] body = new char[Integer.parseInt (headers.getOrDefault ("content-length", "0"))];
                    // read may return fewer chars than asked, so it repeats until the whole body
                    // is in.
                    for (int done = 0; done < body.length; )
                        done += in.read (body, done, body.length - done);
                    String status = "200 OK", extra = "", content = "";
                    // /hello replies with an extra header and a five-byte body, and /echo returns
                    // the method, the body and the X-Extra header. /again redirects to /moved,
                    // which redirects to /hello. Any other path gets 404 with the body gone.
                    switch (request[1])
                    {
                        case "/hello": extra = "X-Test: yes\r\n"; content = "hello"; break;
                        case "/echo": content = request[0] + " " + new String (body) + " " + headers.get ("x-extra"); break;
                        case "/moved": status = "302 Found"; extra = "Location: /hello\r\n"; break;
                        case "/again": status = "307 Temporary Redirect"; extra = "Location: /moved\r\n"; break;
                        default: status = "404 Not Found"; content = "gone"; break;
                    }
                    // Connection: close makes each request open a new connection, so requests
                    // counts every redirect hop.
                    connection.getOutputStream().write (("HTTP/1.1 " + status + "\r\n" + extra + "Content-Length: " + content.length()
                                                         + "\r\nConnection: close\r\n\r\n" + content).getBytes (StandardCharsets.ISO_8859_1));
                }
                catch (IOException | RuntimeException e) {}
        }

        @Override
        public void close() throws IOException
        {
            // Closing the socket also stops serve, because its accept fails and the loop then sees
            // the socket closed.
            socket.close();
        }
    }

    /**
     * Reads once into a 100-byte buffer, which is enough for the short replies here. A negative
     * count at the end of the stream gives an empty string.
     */
    private static String body (iShala.HTTPStream stream)
    {
        byte[] buffer = new byte[100];
        int length = stream.read (buffer, buffer.length);
        return length < 0 ? "" : new String (buffer, 0, length, StandardCharsets.ISO_8859_1);
    }

    /**
     * Reads the stream's private connection field by reflection, so the test can inspect the
     * timeout set on it before any connect.
     */
    private static HttpURLConnection connection (iShala.HTTPStream stream) throws Exception
    {
        Field connection = iShala.HTTPStream.class.getDeclaredField ("connection");
        connection.setAccessible (true);
        return (HttpURLConnection) connection.get (stream);
    }

    @Test
    public void httpStreamsConnectFollowRedirectsAndRead() throws Exception
    {
        try (Server server = new Server())
        {
            // status is a one-slot array and headers a buffer, and the stream fills both when it
            // connects.
            int[] status = new int[1];
            StringBuffer headers = new StringBuffer();
            // The arguments, as used here, are address, post flag, post data, request headers,
            // timeout, status out, response headers out, redirect limit and method. /moved
            // redirects to /hello within the limit of 5, so the status, headers and length are
            // those of the final reply.
            iShala.HTTPStream stream = iShala.createHTTPStream (server.url ("/moved"), false, null, "", 0, status, headers, 5, "GET");
            assertTrue (stream.connect());
            assertEquals (200, status[0]);
            // Response headers are joined with newline endings, and the redirect's Location is not
            // among them.
            assertTrue (headers.toString(), headers.toString().contains ("X-Test: yes\n"));
            assertFalse (headers.toString().contains ("Location"));
            // The total length is the final reply's Content-Length, 5 for hello, and read gives -1
            // after the body.
            assertEquals (5, stream.getTotalLength());
            assertEquals ("hello", body (stream));
            assertEquals (-1, stream.read (new byte[10], 10));
            // After release the stream cannot connect again.
            stream.release();
            assertFalse (stream.connect());

            // A POST with body abc and a header block that holds invalid lines still succeeds. The
            // X-Extra line reaches the server, which echoes POST abc one.
            stream = iShala.createHTTPStream (server.url ("/echo"), true, "abc".getBytes(), "X-Extra: one\nnot a header\n:none\n", -1, status, new StringBuffer(), 0, "POST");
            assertTrue (stream.connect());
            assertEquals ("POST abc one", body (stream));

            // With a limit of 1, /again is followed once to /moved, and the 302 from /moved is
            // returned as it is: two requests in all.
            int before = server.requests.get();
            stream = iShala.createHTTPStream (server.url ("/again"), false, null, "", 1000, status, new StringBuffer(), 1, "GET");
            assertTrue (stream.connect());
            assertEquals (302, status[0]);
            assertEquals (2, server.requests.get() - before);

            // A 404 still counts as connected, and its body can be read.
            stream = iShala.createHTTPStream (server.url ("/missing"), false, null, "", 1000, status, new StringBuffer(), 0, "GET");
            assertTrue (stream.connect());
            assertEquals (404, status[0]);
            assertEquals ("gone", body (stream));

            // Each pair is the timeout given and the one expected: 0 becomes 30000, -1 becomes 0,
            // which HttpURLConnection takes as no limit, and 1000 is kept. The timeout is set at
            // creation, before any connect.
            for (int[] timeout : new int[][] { { 0, 30000 }, { -1, 0 }, { 1000, 1000 } })
                assertEquals (timeout[1], connection (iShala.createHTTPStream (server.url ("/hello"), false, null, "", timeout[0], status, new StringBuffer(), 0, "GET")).getConnectTimeout());
            // An address that cannot be parsed makes createHTTPStream return null.
            assertNull (iShala.createHTTPStream ("no address", false, null, "", 0, status, new StringBuffer(), 0, "GET"));
        }
    }

    /**
     * Builds an event with one pointer per x, y pair, pointer ids equal to their indexes, down
     * time 0 and event time 33, which is why each mouse line ends in 33.
     */
    private static MotionEvent touch (int action, float... xy)
    {
        int pointers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; ++i)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain (0, 33, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void peerViewsHandTheirInputToTheEngineUntilDeleted() throws Exception
    {
        iShala activity = Host.start().get();
        // The view gets handle 9, which opens every line it sends, and it is attached when
        // created.
        iShala.ComponentPeerView view = activity.createNewView (false, 9);
        assertNotNull (view.getParent());
        Host.Step events = () -> {
            // Each run widens the layout by 100, from 0 to 100 and then to 200, so a size change
            // would be reported on every run if the view still forwarded.
            view.layout (0, 0, 100 + view.getWidth(), 50);
            view.dispatchTouchEvent (touch (MotionEvent.ACTION_DOWN, 10, 20));
            // Pointer index 1 goes in the action's index bits, so pointer 1 goes down at 30, 40
            // while pointer 0 stays down. A move reports both pointers, and pointer up reports
            // only pointer 1.
            view.dispatchTouchEvent (touch (MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
            view.dispatchTouchEvent (touch (MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
            view.dispatchTouchEvent (touch (MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 11, 21, 31, 41));
            view.dispatchTouchEvent (touch (MotionEvent.ACTION_UP, 11, 21));
            // Key A arrives as key code 29 with char 97. onKeyMultiple with a character string
            // sends that string's code point, 233, as both key code and char.
            view.onKeyDown (KeyEvent.KEYCODE_A, new KeyEvent (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
            view.onKeyUp (KeyEvent.KEYCODE_A, new KeyEvent (KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
            view.onKeyMultiple (KeyEvent.KEYCODE_UNKNOWN, 1, new KeyEvent (0, "é", 0, 0));
            view.onFocusChange (view, false);
            view.draw (new Canvas (Bitmap.createBitmap (10, 10, Bitmap.Config.ARGB_8888)));
        };
        // The expected order is the size change from layout, then touches, keys, focus and paint.
        assertEquals ("viewSizeChanged 9\nhandleMouseDown 9 0 10 20 33\nhandleMouseDown 9 1 30 40 33\n"
                      + "handleMouseDrag 9 0 11 21 33\nhandleMouseDrag 9 1 31 41 33\nhandleMouseUp 9 1 31 41 33\nhandleMouseUp 9 0 11 21 33\n"
                      + "handleKeyDown 9 29 97\nhandleKeyUp 9 29 97\nhandleKeyDown 9 233 233\nfocusChanged 9 false\nhandlePaint 9\n",
                      Host.engineLines (events));

        // Once deleted, the view is detached and the same events no longer reach the engine,
        // layout included.
        activity.deleteView (view);
        assertNull (view.getParent());
        assertEquals ("", Host.engineLines (events));

        // The surface view has handle 5, and surfaceChanged passes format 1 and size 10 by 20
        // through unchanged.
        iShala.NativeSurfaceView surface = activity.createNativeSurfaceView (5);
        view.addView (surface);
        assertEquals ("surfaceChangedNative 5 1 10 20\n", Host.engineLines (() -> surface.surfaceChanged (surface.getHolder(), 1, 10, 20)));
        activity.deleteNativeSurfaceView (surface);
        assertNull (surface.getParent());

        Canvas canvas = new Canvas (Bitmap.createBitmap (100, 100, Bitmap.Config.ARGB_8888));
        // Excluding the left 60 columns of a 100 by 100 canvas leaves clip bounds from x 60 to
        // 100.
        activity.excludeClipRegion (canvas, 0, 0, 60, 100);
        assertEquals (new Rect (60, 0, 100, 100), canvas.getClipBounds());
    }

    @Test
    public void glyphsAreRenderedWithTheirBounds() throws Exception
    {
        iShala activity = Host.start().get();
        Paint paint = new Paint();
        paint.setTextSize (40);
        Rect bounds = new Rect();
        // renderGlyph fills bounds and returns the pixels. The top is negative because the glyph
        // rises above the baseline, and more than 50 inked pixels among the first width times
        // height entries shows the letter was drawn.
        int[] pixels = activity.renderGlyph ('H', paint, new Matrix(), bounds);
        assertTrue (bounds.toShortString(), bounds.width() > 20 && bounds.height() > 20 && bounds.top < 0);
        int inked = 0;
        for (int i = 0; i < bounds.width() * bounds.height(); ++i)
            if (pixels[i] != 0)
                ++inked;
        assertTrue (inked > 50);
    }

    @Test
    public void threadsRunTheEngineBody() throws Exception
    {
        iShala activity = Host.start().get();
        // The thread carries the engine's id 42 and passes it to runThread when started. Start and
        // join run inside the step so that line is captured.
        Thread thread = activity.createNewThread (42, "engine thread", 0);
        assertEquals ("runThread 42\n", Host.engineLines (() -> { thread.start(); thread.join(); }));
        // setCurrentThreadPriority returns 10 when given 10.
        assertEquals (10, activity.setCurrentThreadPriority (10));
    }

    @Test
    public void deviceServicesAnswer() throws Exception
    {
        iShala activity = Host.start().get();
        // Clipboard text set through the activity reads back unchanged.
        activity.setClipboardContent ("raga");
        assertEquals ("raga", activity.getClipboardContent());

        activity.setScreenSaver (true);
        assertTrue (activity.getScreenSaver());
        // Turning the screen saver off sets keep-screen-on and creates the private keepAliveTimer.
        // Turning it on again clears the flag and drops the timer.
        activity.setScreenSaver (false);
        assertFalse (activity.getScreenSaver());
        assertTrue ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Field keepAlive = iShala.class.getDeclaredField ("keepAliveTimer");
        keepAlive.setAccessible (true);
        assertNotNull (keepAlive.get (activity));
        activity.setScreenSaver (true);
        assertTrue ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
        assertNull (keepAlive.get (activity));

        // launchURL starts an activity whose intent data is the given address.
        activity.launchURL ("http://127.0.0.1/page");
        assertEquals ("http://127.0.0.1/page", shadowOf (activity).getNextStartedActivity().getDataString());
        // hasSystemFeature follows the package manager: a feature set there is reported, and one
        // never set is not.
        shadowOf (activity.getPackageManager()).setSystemFeature (PackageManager.FEATURE_AUDIO_LOW_LATENCY, true);
        assertTrue (activity.hasSystemFeature (PackageManager.FEATURE_AUDIO_LOW_LATENCY));
        assertFalse (activity.hasSystemFeature (PackageManager.FEATURE_MIDI));
    }

    @Test
    public void fontBytesShareOneCacheFileUntilDestroy() throws Exception
    {
        ActivityController<iShala> controller = Host.start();
        iShala activity = controller.get();
        byte[] font = { 1, 2, 3 };
        // Equal contents in different arrays share one cache file, and new contents add a second,
        // so three calls leave two files.
        activity.getTypeFaceFromByteArray (font);
        activity.getTypeFaceFromByteArray (font.clone());
        activity.getTypeFaceFromByteArray (new byte[] { 4, 5, 6 });
        File[] cached = activity.getCacheDir().listFiles ((folder, name) -> name.startsWith ("bindata_"));
        assertEquals (2, cached.length);
        // The file name is bindata_ followed by the hex MD5 of the bytes, built with the
        // activity's own bytesToHex.
        assertTrue (new File (activity.getCacheDir(), "bindata_" + iShala.bytesToHex (MessageDigest.getInstance ("MD5").digest (font))).exists());
        // A font asset that does not exist gives null.
        assertNull (activity.getTypeFaceFromAsset ("none.ttf"));

        // Destroying the activity deletes every bindata_ file.
        controller.pause().stop().destroy();
        assertEquals (0, activity.getCacheDir().listFiles ((folder, name) -> name.startsWith ("bindata_")).length);
    }
}
