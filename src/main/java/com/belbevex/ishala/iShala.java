/*
 * Hosts a native audio application in one full-screen activity and supplies the Java services its
 * native library calls. When Samples/samsound.wav is missing from the data folder, it first copies
 * a bundled zip asset to internal storage and extracts its entries on a progress screen. After
 * that, or straight away, proceedWithApp installs a ViewHolder whose first layout launches the
 * native side. Native code then adds views, receives touch, key and lifecycle events, and opens
 * menus whose items arrive as semicolon-separated strings and whose choices return as row indexes.
 * Other members give native code permissions, alerts, threads, glyph rendering, fonts and
 * cancellable HTTP streams.
 */
package com.belbevex.ishala;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class iShala extends Activity
{
    /**
     * Only BeatCountTask reads these. It then resizes its dialog to the full display, so that
     * later size is the one the dialog keeps.
     */
    protected int screenWidth = 0;
    protected int screenHeight = 0;
    /**
     * Permission IDs shared with native code. getAndroidPermissionName maps each to a platform
     * permission name, and the same numbers serve as permission request codes and as keys of
     * permissionCallbackPtrMap.
     */
    private static final int JUCE_PERMISSIONS_RECORD_AUDIO = 1;
    private static final int JUCE_PERMISSIONS_BLUETOOTH_MIDI = 2;
    private static final int JUCE_PERMISSIONS_READ_EXTERNAL_STORAGE = 3;
    private static final int JUCE_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 4;
    static final boolean CHROME_BUILD = true;
    /**
     * Maps a permission ID to the native callback pointer waiting for the user's answer. Only one
     * pointer per ID is held, so a second request for the same ID before the answer replaces the
     * first. The map is created in proceedWithApp, so requestRuntimePermission and
     * onRequestPermissionsResult depend on that having run.
     */
    private Map<Integer, Long> permissionCallbackPtrMap; 
    private iShala.ViewHolder viewHolder;
    /**
     * Created while the activity is constructed on the main thread, so every postMessage runs
     * deliverMessage on the main looper.
     */
    private Handler messageHandler = new Handler();
    private MidiDeviceManager midiDeviceManager = null;
    private BluetoothManager bluetoothManager = null;
    /**
     * Full wake lock created in onCreate but acquired only by the keep-awake toggle in the
     * settings dialog; onDestroy releases it if it is still held.
     */
    private PowerManager.WakeLock wl;
    /**
     * Static, so they outlive activity recreation within one process. v20AssetsReady is reset and
     * recomputed on each onCreate. dataPath is the folder for extracted samples and user files,
     * and it is handed to launchApp.
     */
    private static boolean v20AssetsReady;
    private static String dataPath;
    private ToggleButton mForceAwake;
    private ToggleButton mIndianNotation;
    private TextView mStatusText;
    private TextView mAverageSpeed;
    private TextView mTimeRemaining;
    private Button mPauseButton;
    private Button mWiFiSettingsButton;
    private int mState;
    private ProgressBar mPB;
    private TextView mProgressFraction;
    private TextView mProgressPercent;
    private View mDashboard;
    private View mCellMessage;
    private boolean mStatePaused;
    /**
     * Set by the cancel button during extraction and polled after each chunk written, which makes
     * the extraction loop stop.
     */
    private boolean mCancelValidation;
    private Button mLanguage;
    private Button mTanpuraModel;
    private Button mTanpuraSpacing; 
    private Timer keepAliveTimer;
    private boolean isScreenSaverEnabled;
    private Button mPitchAdjMinus;
    private Button mPitchAdjPlus;
    private Button mPitchAdjText;
    private EditText mLatency;
    private SeekBar mReverbWetBar;
    private SeekBar mReverbDryBar;
    /**
     * Reusable pixel buffer for renderGlyph. It only ever grows, so callers read just the first
     * width × height ints.
     */
    private int[] cachedRenderArray = new int[256];
    /**
     * Menu keys passed to showItemsMenu and handleCustomMenuSelection. Both compare them
     * case-insensitively, so callers may use any case.
     */
    private static final String RAGAS = "Ragas";
    private static final String TUNES = "Tunes";
    private static final String TEMPOS = "Tempos";
    private static final String PITCHES = "Pitches";
    private static final String FIRST_STRING = "First String";
    private static final String SECOND_STRING = "Second String";
    private static final String CYCLES = "Cycles";
    private static final String BPM = "BPM";
    private static final String LANGUAGE = "Language";
    private static final String SESSIONS = "Sessions";    
    private static final String MANDAL_FREQ = "MandalFreqs";    
    private static final String MANDAL_TUNING = "MandalTuning";    
    private static final String MANDAL_PLAYING = "MandalPlaying";    
    private static final String MENU = "Menu";    
    private static final String TANPURA_MODELS = "Tanpura Models";
    private static final String TANPURA_SPACING = "Tanpura Spacing";
    private static final String BELL_ON_SAM = "Bell on Sam";
    /**
     * Raw map from an MD5 hex key to the cache File holding those bytes. getDataCacheFile fills
     * it, and clearDataCache deletes the files it points to.
     */
    private final Map dataCache = new HashMap();
    
    /**
     * Loads the native library when the class is first initialised, before any native method of
     * the class can be called.
     */
    static
    {
        System.loadLibrary ("juce_jni");
    }

    public iShala()
    {
    }
    
	/**
	 * Dialog IDs accepted by createDialog; any other ID makes it return null.
	 */
	private static final int DIALOG_HELP = 0;
    private static final int DIALOG_ABOUT = 1;
    private static final int DIALOG_PREFERENCES = 2;
    private static final int DIALOG_BPM = 3;
    private static final int DIALOG_BEAT_COUNT = 4;
    private static final int DIALOG_MANDAL_TUNING = 5;
    private static final int DIALOG_MANDAL_PLAYING = 6;
    
    /**
     * Options menu item IDs added by onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private static final int MENU_HELP = 0;
    private static final int MENU_ABOUT = 1;
    private static final int MENU_PREFERENCES = 2;
    private static final int MENU_BEAT_COUNT = 3;
    
    /**
     * Kept as fields so onDestroy can unregister the same listener. Both stay null until
     * proceedWithApp runs.
     */
    PhoneStateListener mPhoneStateListener;
    TelephonyManager mTelephonyManager;

    /**
     * Scans the package's requested permissions for the name the ID maps to. Returns false, after
     * logging, when the package has no permission list, when the name is absent, or when the
     * package lookup fails.
     */
    public boolean isPermissionDeclaredInManifest (int permissionID)
    {
        String permissionToCheck = getAndroidPermissionName (permissionID);

        try
        {
            PackageInfo info = getPackageManager().getPackageInfo (getApplicationContext().getPackageName(), PackageManager.GET_PERMISSIONS);

            // requestedPermissions is null when the manifest requests no permissions at all, hence
            // this check.
            if (info.requestedPermissions != null)
                for (String permission : info.requestedPermissions)
                    if (permission.equals (permissionToCheck))
                        return true;
        }
        catch (PackageManager.NameNotFoundException e)   { Log.d ("JUCE", "isPermissionDeclaredInManifest: PackageManager.NameNotFoundException = " + e.toString()); }
        
        Log.d ("JUCE", "isPermissionDeclaredInManifest: could not find requested permission " + permissionToCheck);
        return false;
    }
    
    /**
     * Maps a permission ID to its platform name; the Bluetooth MIDI ID maps to coarse location. An
     * unknown ID returns an empty string, because the assert only fires when assertions are
     * enabled.
     */
    private static String getAndroidPermissionName (int permissionID)
    {
        String permissionName = new String();
        
        switch (permissionID)
        {
            case JUCE_PERMISSIONS_RECORD_AUDIO:                 permissionName = "android.permission.RECORD_AUDIO";                 break;   
            case JUCE_PERMISSIONS_BLUETOOTH_MIDI:               permissionName = "android.permission.ACCESS_COARSE_LOCATION";       break;   
            case JUCE_PERMISSIONS_READ_EXTERNAL_STORAGE:        permissionName = "android.permission.READ_EXTERNAL_STORAGE";        break;
            case JUCE_PERMISSIONS_WRITE_EXTERNAL_STORAGE:       permissionName = "android.permission.WRITE_EXTERNAL_STORAGE";       break;

            default: 
                assert (false); // unknown permission ID!
                break;
        }
        
        return permissionName;
    }
    
    /**
     * Implemented natively. It receives the grant result together with the pointer that
     * requestRuntimePermission was given.
     */
    private native void androidRuntimePermissionsCallback (boolean permissionWasGranted, long userData);
    
    /**
     * Checks the current grant state without prompting the user.
     */
    public boolean isPermissionGranted (int permissionID)
    {
        return getApplicationContext().checkCallingOrSelfPermission (getAndroidPermissionName (permissionID)) == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Answers at once with true when the permission is already granted. Otherwise the pointer is
     * stored under the ID and the system prompt is requested, and onRequestPermissionsResult
     * delivers the answer later. When requestPermissionsCompat finds no requestPermissions method,
     * no prompt appears and the stored pointer stays in the map unanswered.
     */
    public void requestRuntimePermission (int permissionID, long ptrToCallback)
    {
        String key = getAndroidPermissionName (permissionID);
        if (getApplicationContext().checkCallingOrSelfPermission (key) != PackageManager.PERMISSION_GRANTED)
        {
            permissionCallbackPtrMap.put (permissionID, ptrToCallback);
            requestPermissionsCompat (new String[] { key }, permissionID);
        }
        else
        {
           androidRuntimePermissionsCallback (true, ptrToCallback); 
        }
    }

    /**
     * Uses only the first grant result; an empty result array, as when the prompt is interrupted,
     * counts as denied. Removing the entry means each stored pointer is answered once, and results
     * for IDs without a stored pointer are ignored.
     */
    @Override
    public void onRequestPermissionsResult (int permissionID, String[] permissions, int[] grantResults)
    {
        boolean permissionsGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        Long ptrToCallback = permissionCallbackPtrMap.remove (permissionID);

        if (ptrToCallback != null)
            androidRuntimePermissionsCallback (permissionsGranted, ptrToCallback);
    }

    /**
     * No MIDI or Bluetooth support is provided: both getters return null.
     */
    public MidiDeviceManager getAndroidMidiDeviceManager()
    {
        return null;
    }
    
    public BluetoothManager getAndroidBluetoothManager()
    {
        return null; 
    }
    
// ======================== Activity lifecycle  ========================================================================

    private void setState(int state)
    {
        if (mState != state)
        {
            mState = state;
        }
    }


    /**
     * Flips the pause flag and shows the resume or pause label to match. This is the pause
     * button's first action; validateXAPKZipFiles replaces it with cancellation.
     */
    private void setButtonPausedState(boolean paused)
    {
        mStatePaused = paused;
        int stringResourceID = paused ? R.string.text_button_resume : R.string.text_button_pause;
        mPauseButton.setText (stringResourceID);
    }
  
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
    	// English is forced first so everything loaded during start-up uses it;
    	// appFinishedLaunching later applies the stored language through updateLanguage.
    	android.content.res.Configuration config = new android.content.res.Configuration();
    	Locale en = new Locale ("en");
    	Locale.setDefault (en);
    	config.locale = en;
    	getBaseContext().getResources().updateConfiguration (config, getBaseContext().getResources().getDisplayMetrics());
        try
        {
            // Reflection clears the platform's cached permanent-menu-key flag so the overflow menu
            // button appears even on devices with a hardware menu key. Any failure is swallowed
            // and the default behaviour stays.
            ViewConfiguration cf = ViewConfiguration.get (this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null)
            {
                menuKeyField.setAccessible (true);
                menuKeyField.setBoolean (cf, false);
            }
        }
        catch (Exception ex) { }  
        getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,   
        		             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The lock is only created here; it is acquired from the settings dialog.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Tag");
        v20AssetsReady = false;

        // Prefers the app's external files folder when external storage is mounted writable,
        // otherwise the internal data directory. Either way the data lives in an iShala subfolder,
        // created below if missing.
        if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) 
        {
            dataPath = getExternalFilesDir(null).getAbsolutePath();
        	dataPath += File.separator + "iShala";
	    }
        else
	    {	
	        dataPath = getApplicationInfo().dataDir + File.separator + "iShala";
        }
        
        File newfolder = new File (dataPath);
        if (!newfolder.exists())
            newfolder.mkdir ();

        // samsound.wav inside Samples marks a finished extraction. Without it the extraction
        // screen runs first; with it the app starts straight away.
        File v20SamplesFolder = new File (dataPath + File.separator + "Samples");
        if (v20SamplesFolder.exists())
        {         
            File[] files = v20SamplesFolder.listFiles();
	        for (File f : files)
	        {
	            if (f.getName().equalsIgnoreCase("samsound.wav"))
	            {
	                v20AssetsReady = true;
	                break;
	            }
	        }
        }
        
        // super.onCreate runs after the storage checks but before any content view is set; each
        // branch below sets one.
        super.onCreate (savedInstanceState);
        if (!v20AssetsReady)
        {
            // initializeUIFields must come first, because the extraction task's onPreExecute uses
            // the dashboard views it looks up.
            initializeUIFields ();
            validateXAPKZipFiles();
        }
        else
        {
            proceedWithApp();
        }
    }
    
    /**
     * Installs the ViewHolder, whose first layout launches native code, then listens for incoming
     * calls, routes hardware volume keys to the music stream and creates the permission callback
     * map. It runs from onCreate or from the extraction task's onPostExecute, in both cases on the
     * UI thread.
     */
    private void proceedWithApp ()
    {
        viewHolder = new ViewHolder (this);
        this.setContentView (this.viewHolder);
        mPhoneStateListener = new PhoneStateListener() 
        {
            @Override
            public void onCallStateChanged (int state, String incomingNumber) 
            {
                // Only the ringing state acts: playback stops as soon as a call comes in, and
                // other call states are passed on untouched.
                if (state == TelephonyManager.CALL_STATE_RINGING) 
                    stopPlayback();
                
                super.onCallStateChanged (state, incomingNumber);
            }
        };
        
        mTelephonyManager = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
        mTelephonyManager.listen (mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        setVolumeControlStream (AudioManager.STREAM_MUSIC);
        permissionCallbackPtrMap = new HashMap<Integer, Long>();
    }
    
    /**
     * Releases the wake lock, unregisters the call listener, stops the keep-alive timer and shuts
     * down native code before the base class, then deletes the cached font files. The call
     * listener is unregistered only when proceedWithApp ran, since mTelephonyManager stays null
     * otherwise.
     */
    @Override
    protected void onDestroy ()
    {
        if (wl.isHeld())
        {
            wl.release();
        }
        if (mTelephonyManager != null)
            mTelephonyManager.listen (mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (keepAliveTimer != null)
            keepAliveTimer.cancel();
        quitApp();
        super.onDestroy();
        clearDataCache();
    }

    /**
     * Native code is told to suspend before the activity is paused.
     */
    @Override
    protected void onPause()
    {
        suspendApp();
        try
        {
            Thread.sleep (1000);
        }
        catch (InterruptedException e) {}
        
        super.onPause();
    }

    /**
     * Native code resumes only after the framework has resumed the activity.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        resumeApp();
    }
    
    @Override
    public void onConfigurationChanged (final android.content.res.Configuration cfg)
    {
        super.onConfigurationChanged (cfg);
        // Re-attaches the native view holder as the content view after a configuration change.
        // During the first-start extraction there is none yet, and the extraction screen stays.
        if (this.viewHolder != null)
            this.setContentView (this.viewHolder);
    }
    
    /**
     * Passes the installed APK path and the data folder to native code; it is invoked once, from
     * ViewHolder's first layout.
     */
    private void callAppLauncher() 
    {
        launchApp(getApplicationInfo().publicSourceDir, dataPath);
    }
    
    // C++ native function
    private native void launchApp (String appFile, String appDataDir);
    private native void quitApp();
    private native void resumeApp();
    private native void suspendApp(); 

    // C++ callback
    public native void deliverMessage (long value);
    /**
     * Native receivers for activity results and new intents, fed by onActivityResult and
     * onNewIntent.
     */
    private native void appActivityResult (int requestCode, int resultCode, Intent data);
    
    private native void appNewIntent (Intent new_intent);
    
    /**
     * Each of these two checks compares the storage state to one platform constant. Any other
     * state, such as unmounted, gives false from both.
     */
    private static boolean isExternalStorageReadOnly() 
    {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals (extStorageState)) 
        {
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageAvailable() 
    {
    	String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals (extStorageState))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Native settings interface. Plural getters return all choices as one semicolon-separated
     * string, singular getters return the current choice's display text, and setters take a row
     * index into that list. setBPM differs: handleCustomMenuSelection passes it the tempo value
     * itself.
     */
    private native String getCycles();
    private native String getCycle();
    private native void setCycle (int index);
    private native String getTempos();
    private native String getTempo();
    private native void setTune (int index);
    private native void setTempo (int index);
    private native String getBPM();
    private native void setBPM (int index);
    private native String getTunes();
    private native String getTune();
    private native String getPitches();
    private native String getPitch();
    private native void setPitch (int index);
    private native String getFirstString();
    private native void setFirstString (int index);
    private native String getSwaras();
    private native String getSecondString();
    private native void setSecondString (int index);
    private native String getRagas();
    private native String getRaga();
    private native void setRaga (int index);
    private native String getSessions();
    private native String getSession();
    private native void setSession (int index);
    private native String getTanpuraModels();
    private native String getTanpuraModel();
    private native void setTanpuraModel (int index);    
    private native String getTanpuraSpacings();
    private native String getTanpuraSpacing();
    private native void setTanpuraSpacing (int index);    
    /**
     * Returns semicolon-separated fields starting with beat number and stroke. For the harmonium
     * track, BeatCountTask also reads komal and tivra flags as the third and fourth fields.
     */
    private native String getBeatCount(int trackNr);

    /**
     * Mandal notes are semitone numbers per string, kept separately for the ascending (aroha true)
     * and descending lists; a negative value marks an unused string. setMandalNote returns a note,
     * which changeNote then displays.
     */
    private native int getMandalNote (boolean aroha, int index);
    private native int setMandalNote (boolean aroha, int index, int semitoneChange);
    private native int getNumMandalNotes (boolean aroha);

    /**
     * playMandalAroha picks which list the playing board shows; playMandalString sounds one string
     * of that list.
     */
    private native boolean playMandalAroha();
    private native void playMandalString (int stringNr, boolean aroha);
    
    /**
     * Language IDs use the same numbering as updateLanguage and the help pages in createDialog.
     */
    private native String getLanguages();
    private native String getLanguage();
    private native void setLanguageID (int langId);
    private native int getLanguageID();

    private native String getSamSoundTypes();
    private native String getSamSoundType();
    private native void setSamSoundType (int index);
    
    /**
     * Reverb parameters are the settings sliders' progress values, passed through unchanged.
     */
    private native int getReverbWetParam();
    private native void setReverbWetParam (int value);
    
    private native int getReverbDryParam();
    private native void setReverbDryParam (int value);
    
    /**
     * Latency in milliseconds, written whenever the settings field parses as an integer.
     */
    private native int getLatency();
    private native void setLatency (int latencyMS);
    
    private native String getMandalFreqs();    
    private native String getMandalFreq();    
    private native void setMandalFreq (int index);
    
    /**
     * Pitch adjustment in cents; the settings buttons keep it within -100 to 100.
     */
    private native int getPitchAdjustment();
    private native void setPitchAdjustment (int cents);

    private native boolean isIndianNotation();
    private native void setIndianNotation (boolean indian);
    
    private native void stopPlayback();
    
    /**
     * Opens a menu by key: the general key opens the options menu, the two mandal keys open their
     * dialogs, and any other key builds a list dialog. The comparison ignores case.
     */
    public final void showItemsMenu (String menuType) 
    {
    	if (menuType.equalsIgnoreCase(MENU))
    		openOptionsMenu();
    	else if (menuType.equalsIgnoreCase(MANDAL_TUNING))
    		createDialog (DIALOG_MANDAL_TUNING).show();
    	else if (menuType.equalsIgnoreCase(MANDAL_PLAYING))
    		createDialog (DIALOG_MANDAL_PLAYING).show();
    	else
            showCustomMenu (menuType);
    }
    
    /**
     * Builds a full-screen list dialog for one setting. The list and the current item come from
     * native getters picked by the title. Each token becomes a button tagged with its row index; a
     * tap sends that index through handleCustomMenuSelection and closes the dialog. The current
     * item is shaded and scrolled into view after layout.
     */
    private void showCustomMenu (String title) 
    {
        String items = "";
        String currentItem = "";
        int titleID = 0;
        Dialog dialog = new Dialog (this);
        dialog.getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,   
        		                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (title.equalsIgnoreCase(CYCLES))
        {
            titleID = R.string.cycles;
            items = getCycles();
            currentItem = getCycle();
        }
        else if (title.equalsIgnoreCase(RAGAS))
        {
            titleID = R.string.ragas;
            items = getRagas();
            currentItem = getRaga();
        }
        else if (title.equalsIgnoreCase(TUNES))
        {
            titleID = R.string.tunes;
            items = getTunes();
            currentItem = getTune();
        }
        else if (title.equalsIgnoreCase(TEMPOS))
        {
            titleID = R.string.tempos;
            items = getTempos();
            currentItem = getTempo();
        }
        else if (title.equalsIgnoreCase(PITCHES))
        {
            titleID = R.string.pitches;
            items = getPitches();
            currentItem = getPitch();
        }
        else if (title.equalsIgnoreCase(FIRST_STRING))
        {
            titleID = R.string.first_string;
            items = getSwaras();
            currentItem = getFirstString();
        }
        else if (title.equalsIgnoreCase(SESSIONS))
        {
            titleID = R.string.sessions;
            items = getSessions();
            currentItem = getSession();
        }
        else if (title.equalsIgnoreCase(MANDAL_FREQ))
        {
            titleID = R.string.mandal_freq;
            items = getMandalFreqs();
            currentItem = getMandalFreq();
        }
        else if (title.equalsIgnoreCase(BPM))
        {
            // Tempo choices are built here rather than read from native code: i from 1 to 44 gives
            // '10;20;…;440;', 44 rows. handleCustomMenuSelection turns row r back into (r + 1) ×
            // 10, so row 11 sends 120.
            titleID = R.string.bpm;
            int i;
            for (i = 1; i < 45; ++i)
               items += "" + i * 10 + ";";

            currentItem = getBPM();
        }
        else if (title.equalsIgnoreCase(SECOND_STRING))
        {
            titleID = R.string.second_string;
            items = getSwaras();
            currentItem = getSecondString();
        }
        else if (title.equalsIgnoreCase(TANPURA_MODELS))
        {
            titleID = R.string.tanpura_models;
            items = getTanpuraModels();
            currentItem = getTanpuraModel();
        }
        else if (title.equalsIgnoreCase(TANPURA_SPACING))
        {
            titleID = R.string.tanpura_spacings;
            items = getTanpuraSpacings();
            currentItem = getTanpuraSpacing();
        }
        else if (title.equalsIgnoreCase(LANGUAGE))
        {
            titleID = R.string.language;
            items = getLanguages();
            currentItem = getLanguage();
        }
        else if (title.equalsIgnoreCase(BELL_ON_SAM))
        {
            titleID = R.string.bell_on_sam;
            items = getSamSoundTypes();
            currentItem = getSamSoundType();
        }
        
        // StringTokenizer drops empty fields, so row indexes line up with native positions only
        // when the native list has no empty entries. An unknown title leaves items empty and
        // yields no rows.
        StringTokenizer tokenizer = new StringTokenizer (items, ";");
        int j = 0;
        int selectedIndex = 0;
        TableLayout tableLayout = new TableLayout(this);
        tableLayout.setBackgroundColor(Color.LTGRAY);
        while (tokenizer.hasMoreElements())
        {
            String token = tokenizer.nextToken();
            TableRow tr = new TableRow(this);
            Button btn = new Button(this);
            btn.setBackgroundColor(Color.WHITE);
            btn.setTextColor(Color.BLACK);
            btn.setText(token);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            // The tag carries the row index to the click handler, which reads it back from the
            // clicked view.
            btn.setTag(new Integer(j));
            btn.setLayoutParams(new TableRow.LayoutParams (0, TableRow.LayoutParams.WRAP_CONTENT, 1));
            btn.setHighlightColor(Color.RED);
            btn.setOnClickListener(new OnClickListener() 
            {
                @Override
                public void onClick(View view) 
                {
                    btn.setBackgroundColor(Color.LTGRAY); 
                    btn.invalidate();
                    int selectedRow = (Integer) view.getTag();
                    handleCustomMenuSelection (title, selectedRow);
                    dialog.dismiss();
                }
            }
            );
            // the current item is recognised by its displayed text
            if(currentItem.equalsIgnoreCase(token))
            {
                btn.setBackgroundColor (COLOR_FADED_BROWN); 
                // If several rows share the current text, the last one wins; with no match the
                // selection stays at row 0.
                selectedIndex = j;
            }
            // Each row is followed by a one-pixel separator added to the table itself, which is
            // why the scroll code halves the child count.
            View separator = new View(this);
            separator.setBackgroundColor(Color.LTGRAY);
            separator.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1));
            tr.addView(btn);
            tableLayout.addView(tr);
            tableLayout.addView(separator);
            j++;
        }
        final ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Color.LTGRAY);
        final int selIndex = selectedIndex;
        sv.addView(tableLayout);
        // Scrolling is posted so it runs after the table has been measured; before layout
        // getHeight would still be 0.
        sv.post(new Runnable() 
        {
            @Override
            public void run() 
            {
              int numRows = tableLayout.getChildCount() / 2;
              // Each row is followed by a separator view, so half the children are rows. With 20
              // rows in a 2000 px table, each row (separator included) is 100 px. selIndex 5 then
              // scrolls to 400, leaving one row above the selection. For selIndex 0 the offset is
              // -100, which ScrollView.scrollTo clamps to 0. An empty list has no row to scroll to.
              if (numRows == 0)
                  return;
              int yOffset = (selIndex - 1) * tableLayout.getHeight() / numRows;
              sv.scrollTo(0, yOffset);
            }
        });
        dialog.setContentView(sv);
        dialog.setTitle (getResources().getText (titleID));
        // The title styling relies on the platform dialog's title view and on its divider, looked
        // up by the system id name titleDivider.
        TextView dialogTitle = (TextView) dialog.findViewById (android.R.id.title);
        dialogTitle.setGravity (Gravity.CENTER);
        dialogTitle.setBackgroundColor (iShala.COLOR_LIGHT_BROWN);
        dialogTitle.setTextColor (Color.WHITE);
        int titleDividerId = Resources.getSystem().getIdentifier ("titleDivider", "id", "android");
        View titleDivider = dialog.findViewById (titleDividerId);
        titleDivider.setBackgroundColor (iShala.COLOR_LIGHT_BROWN);
        // Sizes the window to the whole display after the content is set, so the list fills the
        // screen.
        dialog.getWindow().setLayout (getCurrentWidth(), getCurrentHeight());
        dialog.show();
    }
 
    /**
     * Applies a row index from a list dialog to the matching native setter and returns false for
     * an unknown key. The tanpura and language cases also refresh the settings dialog buttons when
     * those exist.
     */
    private boolean handleCustomMenuSelection (String menuType, int selectedRow)
    {
        if (menuType.equalsIgnoreCase (CYCLES))
            setCycle (selectedRow);
        else if (menuType.equalsIgnoreCase (RAGAS))
            setRaga (selectedRow);
        else if (menuType.equalsIgnoreCase (TUNES))
            setTune (selectedRow);
        else if (menuType.equalsIgnoreCase (TEMPOS))
            setTempo (selectedRow);
        else if (menuType.equalsIgnoreCase (PITCHES))
            setPitch (selectedRow);
        else if (menuType.equalsIgnoreCase (FIRST_STRING))
            setFirstString (selectedRow);
        else if (menuType.equalsIgnoreCase (SESSIONS))
            setSession (selectedRow);
        else if (menuType.equalsIgnoreCase (MANDAL_FREQ))
            setMandalFreq (selectedRow);
        else if (menuType.equalsIgnoreCase (BPM))
            setBPM ((selectedRow + 1) * 10);
        else if (menuType.equalsIgnoreCase (SECOND_STRING))
            setSecondString (selectedRow);
        else if (menuType.equalsIgnoreCase (TANPURA_MODELS))
        {
            setTanpuraModel (selectedRow);
            // mTanpuraModel, mTanpuraSpacing and mLanguage are set only when the preferences
            // dialog is built. Before that there is no button to refresh.
            if (mTanpuraModel != null)
                mTanpuraModel.setText (getTanpuraModel());
            
        }
        else if (menuType.equalsIgnoreCase (TANPURA_SPACING))
        {
        	setTanpuraSpacing (selectedRow);
        	if (mTanpuraSpacing != null)
        	    mTanpuraSpacing.setText (getTanpuraSpacing());
        }
        else if (menuType.equalsIgnoreCase (LANGUAGE))
        {
            // updateLanguage reads the ID just set, so the setter must come first;
            // invalidateOptionsMenu then rebuilds the menu titles in the new locale.
            setLanguageID (selectedRow);
            updateLanguage();
            invalidateOptionsMenu();
            if (mLanguage != null)
                mLanguage.setText (getLanguage());
        }
        else if (menuType.equalsIgnoreCase (BELL_ON_SAM))
            setSamSoundType (selectedRow);
        else 
            return false;
        return true;
    }
    
    
    /**
     * Opens the address in whichever activity handles ACTION_VIEW; with no such activity
     * startActivity throws.
     */
    public final void launchURL (String url)
    {
        Intent i = new Intent (Intent.ACTION_VIEW);
        i.setData (Uri.parse (url));
        startActivity (i);
    }
 
    /**
     * Builds a locale from the stored language ID, makes it the default and updates the base
     * resources, so later getText calls return strings in that language.
     */
    private void updateLanguage ()
    {
    	Locale li = null;
        String langCode ="en";
        // IDs 1 to 4 give French, German, Dutch and Spanish, and any other value gives English.
        // The help pages in createDialog use the same numbering, so the two switches must stay in
        // sync.
        switch (getLanguageID())
        {
            case 1:
                langCode = "fr";
                break;
                
            case 2:
                langCode = "de";
                break;
                
            case 3:
                langCode = "nl";
                break;
                
            case 4:
                langCode = "es";
                break;
        }
    	li = new Locale (langCode);
    	Locale.setDefault (li);
    	android.content.res.Configuration config = new android.content.res.Configuration();
    	config.locale = li;
    	getBaseContext().getResources().updateConfiguration (config, getBaseContext().getResources().getDisplayMetrics()); 
    }
 
    /**
     * Static, so the options menu stays filled after the activity is recreated in the same
     * process.
     */
    private static boolean revealOptionsMenu = false;
    
    /**
     * Applies the stored language, then sets the flag and rebuilds the menu, so the four options
     * appear only from this point on.
     */
    void appFinishedLaunching()
    {
        updateLanguage();
        revealOptionsMenu = true;
        invalidateOptionsMenu();
    }
    
    /**
     * Adds the items only after appFinishedLaunching; until then the menu is empty.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) 
    {
        if (revealOptionsMenu)
        {
            menu.add (0, MENU_BEAT_COUNT, 0, R.string.show_beat_count).setIcon (android.R.drawable.ic_menu_day);
            menu.add (0, MENU_PREFERENCES, 0, R.string.settings).setIcon (android.R.drawable.ic_menu_preferences);
            menu.add (0, MENU_HELP, 0, R.string.help).setIcon (android.R.drawable.ic_menu_help);
            menu.add (0, MENU_ABOUT, 0, R.string.about).setIcon (android.R.drawable.ic_menu_info_details);
        }
        return super.onCreateOptionsMenu (menu);
    }
    
    /**
     * Help, about and settings show dialogs; the beat-count item starts a BeatCountTask that shows
     * and refreshes its own dialog. Unknown items return false so the framework can handle them.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) 
    {
        boolean rc = true;
        switch (item.getItemId()) 
        {
            case MENU_HELP:
                createDialog (DIALOG_HELP).show();
                break;

            case MENU_ABOUT:
                createDialog (DIALOG_ABOUT).show();
                break;

            case MENU_PREFERENCES:
                createDialog (DIALOG_PREFERENCES).show();
                break;
                
            case MENU_BEAT_COUNT:
                BeatCountTask beatCountTask = new BeatCountTask(this);
                beatCountTask.execute();
                break;
                
            default: 
                rc = false;
                break;
        }
        return rc;
    }

    /**
     * Builds one of the full-screen dialogs by ID and returns it unshown, so callers call show.
     * Unknown IDs return null.
     */
    protected Dialog createDialog (int id) 
    {
        Dialog dialog = new Dialog (this);
        dialog.getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
                			         WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The no-title feature must be requested before setContentView, which runs below for every
        // ID; the playing board draws its own header.
        if (id == DIALOG_MANDAL_PLAYING)
            dialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
        else
        {
            // Other dialogs restyle the platform title view and its divider, found by the system
            // id name titleDivider.
            TextView dialogTitle = (TextView) dialog.findViewById (android.R.id.title);
            dialogTitle.setGravity (Gravity.CENTER);
            dialogTitle.setBackgroundColor (iShala.COLOR_LIGHT_BROWN);
            dialogTitle.setTextColor (Color.WHITE);
            int titleDividerId = Resources.getSystem().getIdentifier ("titleDivider", "id", "android");
            View titleDivider = dialog.findViewById (titleDividerId);
            titleDivider.setBackgroundColor (iShala.COLOR_LIGHT_BROWN);
        }
        switch (id) 
        {
	        // Help pages are loaded from app assets by language ID, with the same numbering as
	        // updateLanguage; any other ID shows the English page.
	        case DIALOG_HELP:
	            dialog.setContentView (R.layout.help);
	            dialog.setTitle (getResources().getText(R.string.help) + "...");
	            WebView text = (WebView) dialog.findViewById (R.id.help_text);
	            text.setBackgroundColor(Color.WHITE);
	            switch (getLanguageID())
	            {
	            	case 1:
	                    text.loadUrl ("file:///android_asset/help_fr.html");
	            		break;
	            	case 2:
	                    text.loadUrl ("file:///android_asset/help_de.html");
	            		break;
	            	case 3:
	                    text.loadUrl ("file:///android_asset/help_nl.html");
	            		break;
	            	case 4:
	                    text.loadUrl ("file:///android_asset/help_es.html");
	            		break;
	            	default:
 	                    text.loadUrl ("file:///android_asset/help.html");
	            	}
	            break;
	
	        // Each link view opens a fixed web address in a browser through ACTION_VIEW.
	        case DIALOG_ABOUT:
	            dialog.setContentView (R.layout.about);
	            dialog.setTitle (getResources().getText(R.string.about) + "...");
	            TextView aboutURL = (TextView)dialog.findViewById (R.id.about_url);
	            aboutURL.setOnClickListener(
	            new OnClickListener() 
	            {
	                public void onClick(View v) 
	                {
	                	 String url = "http://www.vendor.example";
	                	 Intent i = new Intent(Intent.ACTION_VIEW);
	                	 i.setData(Uri.parse(url));
	                	 startActivity(i);
	                }
	            });
	            TextView aboutFbURL = (TextView)dialog.findViewById (R.id.about_fb_url);
	            aboutFbURL.setOnClickListener(
	            new OnClickListener() 
	            {
	                public void onClick(View v) 
	                {
	                	 String url = "http://www.facebook.com/vendorpage";
	                	 Intent i = new Intent(Intent.ACTION_VIEW);
	                	 i.setData(Uri.parse(url));
	                	 startActivity(i);
	                }
	            });
	            break;
	
	        // Builds the settings dialog. Every control writes straight to native code on change,
	        // so there is no save step. The fields keep the views so handleCustomMenuSelection can
	        // refresh the language and tanpura buttons after a list choice.
	        case DIALOG_PREFERENCES:
	            dialog.setContentView (R.layout.settings);
	            dialog.setTitle (getResources().getText(R.string.settings) + "...");
	 	        mPitchAdjText = (Button)dialog.findViewById (R.id.pitchAdjText);
	 	        mPitchAdjText.setText ("" + getPitchAdjustment());
	 	        mPitchAdjMinus = (Button)dialog.findViewById (R.id.pitchAdjMinus);
	 	        mPitchAdjMinus.setOnClickListener(new View.OnClickListener() 
	 	        {	
	 	            @Override
	 	            public void onClick(View v) 
	 	            {
	 	                // Reads the native value on each tap instead of a local copy, so a change
	 	                // made elsewhere is kept. At -100 a further tap stays at -100, and the
	 	                // plus button likewise stops at 100.
	 	                int currentPitch = getPitchAdjustment();
	 	                --currentPitch;
	 	                if (currentPitch < -100)
	 	                	currentPitch = -100;
	 	            	setPitchAdjustment (currentPitch);
	 		            mPitchAdjText.setText ("" + currentPitch);
	 	            }
	 	        });
	 	        mPitchAdjPlus = (Button)dialog.findViewById (R.id.pitchAdjPlus);
	 	        mPitchAdjPlus.setOnClickListener(new View.OnClickListener() 
	 	        {	
	 	            @Override
	 	            public void onClick(View v) 
	 	            {
	 	                int currentPitch = getPitchAdjustment();
	 	                ++currentPitch;
	 	                if (currentPitch > 100)
	 	                	currentPitch = 100;
	 	            	setPitchAdjustment (currentPitch);
	 		            mPitchAdjText.setText ("" + currentPitch);
	 	            }
	 	        });
	 	        
	 	        // Progress is set before the listener is attached, so loading the current value
	 	        // does not write it back to native code.
	 	        mReverbWetBar = (SeekBar) dialog.findViewById (R.id.reverbWetSlider);
	 	        mReverbWetBar.setProgress (getReverbWetParam());
	 	        mReverbWetBar.getProgressDrawable().setColorFilter (iShala.COLOR_ORANGE, PorterDuff.Mode.SRC_IN);
	 	        mReverbWetBar.getThumb().setColorFilter (iShala.COLOR_ORANGE, PorterDuff.Mode.SRC_IN);
	 	        mReverbWetBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
	 	        {          
	 	            public void onStopTrackingTouch (SeekBar seekBar) 
	 	            {
	 	                
	 	            }
	 	            
	 	            public void onStartTrackingTouch (SeekBar seekBar) {}
	 	            
	 	            @Override
	 	            public void onProgressChanged (SeekBar seekBar, int progress,
	 	                    boolean fromUser) 
	 	            {
	 		            setReverbWetParam (progress);
	 	            }
	 	        });
	 	        
	 	        mReverbDryBar = (SeekBar) dialog.findViewById (R.id.reverbDrySlider);
	 	        mReverbDryBar.setProgress (getReverbDryParam());
	 	        mReverbDryBar.getProgressDrawable().setColorFilter (iShala.COLOR_ORANGE, PorterDuff.Mode.SRC_IN);
	 	        mReverbDryBar.getThumb().setColorFilter (iShala.COLOR_ORANGE, PorterDuff.Mode.SRC_IN);
	 	        mReverbDryBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
	 	        {          
	 	            public void onStopTrackingTouch (SeekBar seekBar) 
	 	            {
	 	                
	 	            }
	 	            
	 	            public void onStartTrackingTouch (SeekBar seekBar) {}
	 	            
	 	            @Override
	 	            public void onProgressChanged (SeekBar seekBar, int progress,
	 	                                           boolean fromUser) 
	 	            {
	 		            setReverbDryParam (progress);
	 	            }
	 	        });
	 	        
	 	        // The notation toggle writes its checked state to native code on each click;
	 	        // loadMandalNotes reads the same setting for its labels.
	 	        boolean indianNotation = isIndianNotation();
	 	        mIndianNotation = (ToggleButton) dialog.findViewById (R.id.notationButton);
	 	        mIndianNotation.setChecked (indianNotation);
	 	        mIndianNotation.setOnClickListener (new OnClickListener() 
	 	        {
	 	            @Override
	 	            public void onClick (View v) 
	 	            {
	 	               ToggleButton button = (ToggleButton) v;
	 	               setIndianNotation (button.isChecked());
	 	            }
	 	        });
	 	        
	 	        // Checked while the wake lock is held. Checking acquires the full wake lock, which
	 	        // keeps the screen on, and unchecking releases it.
	 	        mForceAwake = (ToggleButton) dialog.findViewById (R.id.keepAwakeButton);
	 	        mForceAwake.setChecked (wl.isHeld());
	 	        mForceAwake.setOnClickListener (new OnClickListener() 
	 	        {
	 	            @Override
	 	            public void onClick (View v) 
	 	            {
	 	            	ToggleButton button = (ToggleButton) v;
	 	                if (button.isChecked())
	 	                    wl.acquire();
	 	                else
	 	                    wl.release();
	 	            }
	 	        });
	            
	 	        mLatency = (EditText)dialog.findViewById (R.id.latencyTxt);
	 	        mLatency.setHighlightColor (iShala.COLOR_ORANGE);
	 	        mLatency.setText (getLatency() + "" );
	            // Each edit parses the whole text; text that is empty or not an integer is ignored
	            // and the native latency stays unchanged. Typing 25 sends 2 and then 25.
	            mLatency.addTextChangedListener (new TextWatcher() 
	            {
	                @Override
	                public void afterTextChanged (Editable input) 
	                {
	                	String latency = input.toString();
	                	
	                	try
	                	{
	                		int latInt = Integer.parseInt (latency);
	                		setLatency (latInt);
	                	}
	                	catch (Exception e)
	                	{
	                		
	                	}
	                }

	                @Override
	                public void beforeTextChanged(CharSequence s, int start, int count, int after)
	                {

	                }

	                @Override
	                public void onTextChanged(CharSequence s, int start, int before, int count) 
	                {

	                }
	            });
 
	            mLanguage = (Button) dialog.findViewById (R.id.languageButton);
 	            mLanguage.setText (getLanguage());
 	            // The settings dialog is dismissed after the language list opens, because a
 	            // language change alters its texts; the tanpura buttons leave it open and are
 	            // refreshed instead.
 	            mLanguage.setOnClickListener (new OnClickListener() 
	 	        {
	 	            @Override
	 	            public void onClick (View v) 
	 	            {
	 	            	showItemsMenu (LANGUAGE);
	 	                dialog.dismiss();
	 	            }
	 	        });
 	            
	            // The tanpura model and spacing buttons open list dialogs over the settings
	            // dialog; handleCustomMenuSelection updates their labels after a choice.
	            mTanpuraModel = (Button) dialog.findViewById (R.id.tanpuraModelButton);
	            mTanpuraModel.setText (getTanpuraModel());
 	            mTanpuraModel.setOnClickListener (new OnClickListener() 
	 	        {
	 	            @Override
	 	            public void onClick (View v) 
	 	            {
	 	                showItemsMenu (TANPURA_MODELS);
	 	            }
	 	        });

	            mTanpuraSpacing = (Button) dialog.findViewById (R.id.tanpuraSpacingButton);
	            mTanpuraSpacing.setText (getTanpuraSpacing());
 	            mTanpuraSpacing.setOnClickListener (new OnClickListener() 
	 	        {
	 	            @Override
	 	            public void onClick (View v) 
	 	            {
	 	                showItemsMenu (TANPURA_SPACING);
	 	            }
	 	        });
	            break;
	        
            // Fills the ascending and descending sections of the tuning dialog with one editable
            // cell per note.
            case DIALOG_MANDAL_TUNING:
                dialog.setContentView (R.layout.mandal_tuning);
                dialog.setTitle (getResources().getText (R.string.mandal_tuning));
                loadMandalNotes (dialog, true /* aroha */);
                loadMandalNotes (dialog, false /* aroha */);
                break;
                
	        case DIALOG_MANDAL_PLAYING:
                // Native code picks the list to play. The loop below trims trailing strings with a
                // negative note but keeps at least one: with 13 strings whose last two are
                // negative, the board gets 11 rows.
                boolean aroha = playMandalAroha();
                dialog.setContentView (R.layout.mandal_playing);
                int numStrings;
                // skip trailing unused strings
                for (numStrings = getNumMandalNotes (aroha); 
                     numStrings > 1 && getMandalNote (aroha, numStrings - 1) < 0;
                     --numStrings)
                    ;
                LinearLayout layout = (LinearLayout) dialog.findViewById (R.id.mandal_playing_view);
                final iShala.SwarmandalBoard board = new iShala.SwarmandalBoard (this, aroha, numStrings);
                board.setLayoutParams (new LinearLayout.LayoutParams(getCurrentWidth(), getCurrentHeight()));
                layout.addView (board);
	            break;

            default:
                return null;
        }
        // Every dialog built here fills the display.
        dialog.getWindow().setLayout (getCurrentWidth(), getCurrentHeight());
        return dialog;
	}

    /**
     * Returns the full display width; getCurrentHeight below does the same for the height.
     */
    private int getCurrentWidth()
    {
        WindowManager w = (WindowManager) getSystemService (Activity.WINDOW_SERVICE);
        int width;
        int height;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
        {
            width = w.getDefaultDisplay().getWidth();
            height = w.getDefaultDisplay().getHeight();
        }
        else
        {
            Point point = new Point();
            w.getDefaultDisplay().getSize (point);
            width = point.x;
            height = point.y;
        }
        return width;
    }

    private int getCurrentHeight()
    {
        WindowManager w = (WindowManager) getSystemService (Activity.WINDOW_SERVICE);
        int width;
        int height;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
        {
            width = w.getDefaultDisplay().getWidth();
            height = w.getDefaultDisplay().getHeight();
        }
        else
        {
            Point point = new Point();
            w.getDefaultDisplay().getSize (point);
            width = point.x;
            height = point.y;
        }
        return height;
    }

    /**
     * Resolves the theme's action bar size attribute, reads it as a pixel dimension and multiplies
     * it by the display density.
     */
    private int getActionBarHeight()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics (metrics);
        TypedValue tv = new TypedValue();
        getApplicationContext().getTheme().resolveAttribute (android.R.attr.actionBarSize, tv, true);
        int actionBarHeight = (int)( getResources().getDimensionPixelSize (tv.resourceId) * metrics.density );
        return actionBarHeight;
    }
    
    /**
     * Reads the note count for one list, labels the section with Indian or Western scale names by
     * the notation setting, and inflates one cell per note. Each cell's inner view is tagged with
     * the list flag and note index, and its four buttons are tagged with the cell, so a click
     * handler can find its note without captured variables.
     */
    private void loadMandalNotes (Dialog dialog, boolean aroha)
    {
        int numNotes = getNumMandalNotes (aroha);
        LinearLayout section = (LinearLayout) dialog.findViewById (aroha ? R.id.mandal_aroha : R.id.mandal_avaroha);
        TextView scaleType = (TextView) section.findViewById (R.id.mandal_scale_type);
        if (isIndianNotation())
            scaleType.setText (getResources().getText (aroha ? R.string.aroha : R.string.avaroha));
        else
            scaleType.setText (getResources().getText (aroha ? R.string.ascending_scale : R.string.descending_scale));
        
        LinearLayout mandalLayout = (LinearLayout) section.findViewById (R.id.mandal_notes);
        for (int i = 0; i < numNotes; ++i)
        {
            final RelativeLayout cellLayout = (RelativeLayout) getLayoutInflater().
                                                 inflate (R.layout.mandal_scale_cell, null);
            LinearLayout cellTextView = (LinearLayout) cellLayout.findViewById (R.id.mandalcellview);
            cellTextView.setTag (R.id.cell_aroha_tag, new Boolean (aroha));
            cellTextView.setTag (R.id.cell_index_tag, new Integer (i));
            fillCellCaption (cellLayout, getMandalNote (aroha, i));
            // The outer buttons move by an octave (12 semitones), the inner ones by one semitone.
            ImageButton frewindButton = (ImageButton) cellLayout.findViewById (R.id.frewindButton);
            frewindButton.setTag (cellLayout);
            frewindButton.setOnClickListener (new OnClickListener() 
            {
                @Override
                public void onClick (View v) 
                {
                    RelativeLayout layout = (RelativeLayout) v.getTag();
                    changeNote (layout, -12);
                }
            });
            ImageButton fforwardButton = (ImageButton) cellLayout.findViewById (R.id.fforwardButton);
            fforwardButton.setTag (cellLayout);
            fforwardButton.setOnClickListener (new OnClickListener() 
            {
                @Override
                public void onClick (View v) 
                {
                    RelativeLayout layout = (RelativeLayout) v.getTag();
                    changeNote (layout, 12);
                }
            });
            ImageButton rewindButton = (ImageButton) cellLayout.findViewById (R.id.rewindButton);
            rewindButton.setTag (cellLayout);
            rewindButton.setOnClickListener (new OnClickListener() 
            {
                @Override
                public void onClick (View v) 
                {
                    RelativeLayout layout = (RelativeLayout) v.getTag();
                    changeNote (layout, -1);
                }
            });
            ImageButton forwardButton = (ImageButton) cellLayout.findViewById (R.id.forwardButton);
            forwardButton.setTag (cellLayout);
            forwardButton.setOnClickListener (new OnClickListener() 
            {
                @Override
                public void onClick (View v) 
                {
                    RelativeLayout layout = (RelativeLayout) v.getTag();
                    changeNote (layout, 1);
                }
            });
            mandalLayout.addView (cellLayout);
        }
    }
    
    /**
     * Recovers the list and index from the cell's tags, asks native code to store the current note
     * plus the step, and shows the value native code returns rather than the requested one.
     * Stepping 12 from note 19 requests 31.
     */
    private void changeNote (RelativeLayout view, int step)
    {
        LinearLayout cellTextView = (LinearLayout) view.findViewById (R.id.mandalcellview);
        boolean aroha = ((Boolean)cellTextView.getTag (R.id.cell_aroha_tag)).booleanValue();
        int index = ((Integer)cellTextView.getTag (R.id.cell_index_tag)).intValue();
        int note = getMandalNote (aroha, index);
        int newnote = setMandalNote (aroha, index, note + step);
        fillCellCaption (view, newnote);
    }
    
    /**
     * Splits getNoteName's four fields: the name, the octave marker written into both the normal
     * and the tivra octave views, the komal flag shown as underline, and the tivra flag that
     * toggles the tivra view. Setting the linear-text flag replaces an earlier underline, since
     * setPaintFlags sets all flags at once.
     */
    private void fillCellCaption (RelativeLayout v, int note)
    {
        TextView noteView = (TextView) v.findViewById (R.id.mandalcellnoteview);
        TextView octaveView = (TextView) v.findViewById (R.id.mandalcelloctaveview);
        TextView tivraOctaveView = (TextView) v.findViewById (R.id.mandalcelltivraoctave);
        LinearLayout tivraView = (LinearLayout) v.findViewById (R.id.mandalcelltivraview);
        String [] tokens = getNoteName (note).split(";");
        String noteName = tokens[0];
        String octave = tokens[1].toLowerCase();
        String komal = tokens[2];
        String tivra = tokens[3];
        octaveView.setText (octave);
        tivraOctaveView.setText (octave);
        noteView.setText (noteName);
        if(komal.equalsIgnoreCase("1"))
        	noteView.setPaintFlags (Paint.UNDERLINE_TEXT_FLAG);
        else
        	noteView.setPaintFlags (Paint.LINEAR_TEXT_FLAG);
        
        tivraView.setVisibility (tivra.equalsIgnoreCase("1") ? View.VISIBLE : View.INVISIBLE);
    }
    
    // returns "name;octave;komal;tivra;"
    private String getNoteName (int noteNr)
    {
    	// -1 marks an unused string and gives a dash with no octave marker and neither flag. Other
    	// values are expected to be 0 or more: the note is noteNr modulo 12 and the octave noteNr
    	// divided by 12.
    	if (noteNr == -1)
    		return "-;;0;0;";
        String [] notesArray = {"sa", "re", "re", "ga", "ga", "ma", "ma", "pa", "dha", "dha", "ni", "ni"};
        int note = noteNr % 12;
        String noteName = notesArray[note];
        // Pitch classes 1, 3, 8 and 10 are komal and 6 is tivra, matching the repeated names in
        // the array.
        int komal = note == 1 || note == 3 || note == 8 || note == 10 ? 1: 0; 
        int tivra = note == 6 ? 1: 0; 
        // Octave 1 is the middle one and gets no marker. 18 gives tivra ma with no marker, 25
        // gives komal re with ' (+1)', and 5 gives ma with ' (-1)'. With an empty marker split
        // still yields four fields, because it drops only trailing empty strings.
        int octave = noteNr / 12;
        String octaveInfo = "";
        if (octave > 1)
            octaveInfo = " (+" + (octave - 1) + ")";
        else if (octave < 1)
            octaveInfo = " (-1)";
        return noteName + ";" + octaveInfo + ";" + komal + ";" + tivra + ";";
    }
    
    /**
     * Splits a semicolon list into an array sized by countTokens; empty fields are skipped, so
     * 'a;;b;' gives two entries.
     */
    private CharSequence [] parseValues (String values)
    {
        StringTokenizer tokenizer = new StringTokenizer (values, ";");
        CharSequence [] seq = new String [tokenizer.countTokens()];
        int j = 0;
        while (tokenizer.hasMoreElements())
        {
            String token = tokenizer.nextToken();
            seq[j] = token;
            j++;
        }
        return seq;
    }
    
    /**
     * Always reports the expansion data as delivered.
     */
    boolean expansionFilesDelivered ()
    {
        return true;
    }
    
    /**
     * Shows a live beat display. The constructor builds the dialog, onPreExecute shows it on the
     * UI thread, doInBackground posts a refresh every 10 ms while the dialog is showing, and
     * onPostExecute closes it if it is still open. The user closing the dialog is what ends the
     * loop.
     */
    private class BeatCountTask extends AsyncTask<Void, Void, Void>
    {
        private Dialog dialog;
        private TextView tablaCount;
        private TextView tablaStroke;
        private TextView harmoniumCount;
        private TextView harmoniumStroke;
        private TextView harmoniumTivra;
        private Handler myHandler;
        /**
         * Paint flags of the harmonium label as inflated, so the komal underline can be added and
         * removed without losing the other flags.
         */
        private int defaultTextStyle; 
        
        public BeatCountTask (iShala activity) 
        {
            dialog = new Dialog (activity);
            dialog.getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,   
        	        		             WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.setContentView (R.layout.beat_count);
            TextView dialogTitle = (TextView) dialog.findViewById (android.R.id.title);
            dialogTitle.setGravity (Gravity.CENTER);
            dialogTitle.setBackgroundColor (iShala.COLOR_LIGHT_BROWN);
            dialogTitle.setTextColor (Color.WHITE);
            int titleDividerId = Resources.getSystem().getIdentifier ("titleDivider", "id", "android");
            View titleDivider = dialog.findViewById (titleDividerId);
            titleDivider.setBackgroundColor (iShala.COLOR_LIGHT_BROWN);
            dialog.setTitle (getResources().getText(R.string.beat_count) + "...");
            // Sized first to screenWidth and screenHeight, then again below to the display size,
            // which is the size kept.
            dialog.getWindow().setLayout (screenWidth, screenHeight);
            tablaCount = (TextView) dialog.findViewById (R.id.tablaCountLabel);
            tablaStroke = (TextView) dialog.findViewById (R.id.tablaStrokeLabel);
            harmoniumCount = (TextView) dialog.findViewById (R.id.harmoniumCountLabel);
            harmoniumStroke = (TextView) dialog.findViewById (R.id.harmoniumStrokeLabel);
            harmoniumTivra = (TextView) dialog.findViewById (R.id.harmoniumTivraLabel);
            defaultTextStyle = harmoniumStroke.getPaintFlags();
            WindowManager w = (WindowManager) getSystemService (Activity.WINDOW_SERVICE);
            int width;
            int height;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
            {
                width = w.getDefaultDisplay().getWidth();
                height = w.getDefaultDisplay().getHeight();
            }
            else
            {
                Point point = new Point();
                w.getDefaultDisplay().getSize (point);
                width = point.x;
                height = point.y;
            }
            dialog.getWindow().setLayout (width, height);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Created here because onPreExecute runs on the UI thread, so runnables posted from
            // the background loop update the views on that thread.
            myHandler = new Handler();
            harmoniumTivra.setVisibility (View.GONE);
            dialog.show();
        }
        
        @Override
        protected void onPostExecute (Void result)
        {
            if (dialog.isShowing())
            {
                harmoniumTivra.setVisibility (View.GONE);
                dialog.dismiss();
            }
        }

        @Override
        protected Void doInBackground(Void... params) 
        {
            try 
            {
                // Each pass posts a runnable and sleeps 10 ms, about 100 refreshes a second. The
                // runnables read both tracks when they run, so the values shown are current at run
                // time, not at posting time.
                while (dialog.isShowing())
                {
                    myHandler.post (new Runnable() 
                    {
                        @Override
                        public void run()
                        {
                            String countT = getBeatCount(0);
                            String countH = getBeatCount(1);
                            String[] tokensT = countT.split(";");
                            String beatNrT = tokensT[0];
                            String strokeT = tokensT[1];
                            String[] tokensH = countH.split(";");
                            String beatNrH = tokensH[0];
                            String strokeH = tokensH[1].toLowerCase();
                            String komalH = tokensH[2];
                            String tivraH = tokensH[3];
                            // A beat number of 0 is shown as a dash, for both tracks.
                            tablaCount.setText (beatNrT.equalsIgnoreCase ("0") ? "-" : beatNrT);
                            tablaStroke.setText (strokeT);
                            harmoniumCount.setText (beatNrH.equalsIgnoreCase ("0") ? "-" : beatNrH);
                            harmoniumStroke.setText (strokeH);
                            if(komalH.equalsIgnoreCase("1"))
                            	harmoniumStroke.setPaintFlags (defaultTextStyle | Paint.UNDERLINE_TEXT_FLAG);
                            else
                            	harmoniumStroke.setPaintFlags (defaultTextStyle);
                            harmoniumTivra.setVisibility (tivraH.equalsIgnoreCase("1") ? View.VISIBLE : View.GONE);
                        }
                    }
                    );
                    Thread.sleep(10);
                }
            } 
            catch (InterruptedException e) 
            {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Returns the first field of a track's beat count, with 0 shown as a dash.
         */
        private String getBeatInfo (int trackNr)
        {
            String count = getBeatCount(trackNr);
            String[] tokens = count.split(";");
            String beatNr = tokens[0];
            return (beatNr.equalsIgnoreCase ("0") ? "-" : beatNr);
        }
    }
    
//============================= Downloading  =================================
    void validateXAPKZipFiles()
    {
        // Runs the first-start extraction in an AsyncTask. It copies the bundled zip asset to the
        // internal data directory, clears the data folder except user files, then extracts every
        // zip entry into the data folder while publishing progress. On success onPostExecute shows
        // completion and calls proceedWithApp; on failure the button finishes the activity.
        AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>()
        {
        	// Totals shared between doInBackground and the progress maths. averageVerifySpeed is
        	// in bytes per millisecond, and 0 means no sample yet.
        	long totalUncompressedLength = 0;
        	float averageVerifySpeed = 0;
            @Override
            protected void onPreExecute() 
            {
                // Turns the pause button into a cancel button whose click sets mCancelValidation.
                iShala.this.mDashboard.setVisibility (View.VISIBLE);
                iShala.this.mCellMessage.setVisibility (View.GONE);
                iShala.this.mStatusText.setText (R.string.text_extract_data_files);
                iShala.this.mPauseButton.setOnClickListener (new OnClickListener() 
                {
                    @Override
                    public void onClick (View view) 
                    {
                        iShala.this.mCancelValidation = true;
                    }
                });
                iShala.this.mPauseButton.setText (R.string.text_button_cancel_extraction);
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground (Object... params) 
            {
                // The whole copy-and-extract sequence runs once for each entry of xAPKS.
                for (XAPKFile xf : xAPKS) 
                {
                    InputStream is = null;
                    OutputStream os = null;
                    String fileName = "";
                    try 
                    {
                        is = getAssets().open("ishaladata.zip");
                        fileName = getApplicationInfo().dataDir + "/iShalaRes.zip";
                        File outputFile = new File(fileName);
                        os = new FileOutputStream(outputFile);
                        // Copies the asset in 1024-byte chunks until read returns -1. An
                        // IOException here is only printed; opening the copied zip below then
                        // decides the result.
                        byte[] buffer = new byte[1024];
                        int length;

                        while ((length = is.read(buffer)) != -1)
                        {
                            os.write (buffer, 0, length);
                        }
                        System.out.println("Done!");
                    } 
                    catch (IOException e) 
                    {
            		     e.printStackTrace();
                    } 
                    finally 
                    {
                        if (is != null)
                        {
                            try
                            {
                                is.close();
                            } 
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        if (os != null)
                        {
                            try 
                            {
                                os.close();
                            }
                            catch (IOException e) 
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Deletes the Samples folder's files and the folder itself, so the marker file
                    // is gone until extraction finishes again.
                    String samplesPath = dataPath + File.separator + "Samples";
                    File samplesFolder = new File (samplesPath);
                    if (samplesFolder.exists())
                    {
            	         File[] files = samplesFolder.listFiles();
            	         for (File f : files)
			                 f.delete ();
                         samplesFolder.delete ();
                    }

                    // keep user data, remove everything else
                    File basesFolder = new File (dataPath);
                    if (basesFolder.exists())
                    {
                        for (File c : basesFolder.listFiles())
                        {
                            String name = c.getName();
                            // Files ending in .ssp or .dat and the custom mandal file are kept.
                            // Deleting a folder that still holds files fails and leaves it in
                            // place.
                            if (name.endsWith (".ssp") || name.endsWith (".dat") || name.equalsIgnoreCase("iShalaCustomMandal.txt"))
                                continue;
                            c.delete ();
                        }
                    }
                    
                    samplesFolder.mkdir ();
                    ZipResourceFile zrf;
                    
                    // Copy buffer of 0x40000 bytes (262,144), which also sets the
                    // BufferedOutputStream size. An entry of 600,000 bytes is copied as 262,144 +
                    // 262,144 + 75,712.
                    byte[] buf = new byte[0x40000];

                    try 
                    {
                        zrf = new ZipResourceFile (fileName);
                        ZipResourceFile.ZipEntryRO[] entries = zrf.getAllEntries();
                        
                        int entryNr = 0;
                        // Uncompressed sizes are summed first so progress has a fixed total.
                        // Entries whose target file already exists are skipped and their size is
                        // subtracted, so progress jumps forward over them.
                        for (ZipResourceFile.ZipEntryRO entry : entries)
                        	totalUncompressedLength += entry.mUncompressedLength;
                        long totalBytesRemaining = totalUncompressedLength;

                        for (ZipResourceFile.ZipEntryRO entry : entries)
                        {
                            ++entryNr;
                            // Entry names are joined to the data folder, so an entry named
                            // Samples/x.wav lands in the folder recreated above.
                            String innerFileName = dataPath + File.separator + entry.mFileName;
                            File innerFile = new File (innerFileName);
                            if (innerFile.exists())
                            {
                            	totalBytesRemaining -= entry.mUncompressedLength;
                                Log.d ("DEBUG", "The Entry already exists!, skipping...");
                                continue;
                            }
            
                            long length = entry.mUncompressedLength;
                            DataInputStream entryStream = null;

                            FileOutputStream fos = new FileOutputStream (innerFile);
                            BufferedOutputStream bos = new BufferedOutputStream (fos, buf.length);
                            try 
                            {
                                entryStream = new DataInputStream (zrf.getInputStream (entry.mFileName));
                                long startTime = SystemClock.uptimeMillis();
                                while (length > 0) 
                                {
                                    int seek = (int) (length > buf.length ? buf.length : length);
                                    // readFully blocks until exactly seek bytes arrive or throws
                                    // at the end of the stream, so a truncated entry ends in
                                    // IOException and a false result.
                                    entryStream.readFully (buf, 0, seek);
                                    length -= seek;
                                    bos.write (buf, 0, seek);
                                    
                                    long currentTime = SystemClock.uptimeMillis();
                                    long timePassed = currentTime - startTime;
                                    totalBytesRemaining -= seek;
                                    // A speed sample is taken only when at least a millisecond has
                                    // passed since the last chunk. A chunk of 262,144 bytes in 200
                                    // ms is about 1,311 bytes/ms; with a previous average of 1,000
                                    // the new average is 0.005 × 1,311 + 0.995 × 1,000, about
                                    // 1,001.6.
                                    if (timePassed > 0)
                                    {
                                        float currentSpeedSample = (float)seek / timePassed;
                                        if (0 != averageVerifySpeed) 
                                        {
                                        	averageVerifySpeed = SMOOTHING_FACTOR * currentSpeedSample + (1 - SMOOTHING_FACTOR) * averageVerifySpeed;
                                        }
                                        else 
                                        {
                                        	averageVerifySpeed = currentSpeedSample;
                                        }
                                        // Remaining time in milliseconds: 5,000,000 bytes left at
                                        // 1,000 bytes/ms gives 5,000 ms. onDownloadProgress shows
                                        // only the byte counts.
                                        long timeRemaining = (long)(totalBytesRemaining / averageVerifySpeed); 
                                        publishProgress (new DownloadProgressInfo (totalUncompressedLength, 
                                        						                   totalUncompressedLength - totalBytesRemaining,
                                        						                   timeRemaining,
                                        						                   averageVerifySpeed));
                                    }
                                    // startTime advances with every chunk, so each speed sample
                                    // covers one chunk only.
                                    startTime = currentTime;
                                    // The cancel flag is checked after each chunk; returning from
                                    // inside the try still runs the finally block below.
                                    if (mCancelValidation) return true;
                                }
                            } 
                            finally 
                            {
                                if (null != entryStream) 
                                {
                                	entryStream.close();
                                }
                                // A cancelled or failed copy leaves no partial file behind.
                                bos.close();
                                if (length > 0)
                                    innerFile.delete();
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        return false;
                    }
                }
                return true;
            }
            
            // Runs on the UI thread and hands the newest progress value to onDownloadProgress.
            @Override
            protected void onProgressUpdate (DownloadProgressInfo... values) 
            {
                onDownloadProgress (values[0]);
                super.onProgressUpdate (values);
            }

            @Override
            protected void onPostExecute (Boolean result) 
            {
                // false comes only from an IOException while opening or reading the zip.
                if (result)
                {
                     iShala.this.mDashboard.setVisibility (View.VISIBLE);
                     iShala.this.mCellMessage.setVisibility (View.GONE);
                     iShala.this.mStatusText.setText (R.string.text_extraction_complete);
                     iShala.this.mPauseButton.setVisibility (View.GONE);
                     // proceedWithApp replaces the extraction screen with the ViewHolder, which
                     // starts native code.
                     proceedWithApp();
                } 
                else 
                {
                    iShala.this.mDashboard.setVisibility (View.VISIBLE);
                    iShala.this.mCellMessage.setVisibility (View.GONE);
                    iShala.this.mStatusText.setText (R.string.text_extraction_failed);
                    // On failure the button is repurposed to finish the activity.
                    mPauseButton.setOnClickListener (new OnClickListener() 
                    {
                        @Override
                        public void onClick (View view) {
                            finish();
                        }
                    });
                    iShala.this.mPauseButton.setText (android.R.string.cancel);
                }
                super.onPostExecute (result);
            }
        };

        validationTask.execute (new Object());
    }
    
    private void initializeDownloadUI()
    {
        initializeUIFields();
    }

    /**
     * Describes one expansion file by main flag, version and size; the extraction loop runs once
     * per element of xAPKS.
     */
    private static class XAPKFile
    {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;

        XAPKFile (boolean isMain, int fileVersion, long fileSize)
        {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }
    
    private static final String LOG_TAG = "Downloader Service";

    /**
     * Weight of each new speed sample in the moving average; a small value makes the estimate
     * change slowly.
     */
    private static final float SMOOTHING_FACTOR = 0.005f;
    
    
    private static final XAPKFile[] xAPKS = 
    {    
        new XAPKFile ( true,
                       23,
                       21042180L )
    };

    /**
     * Shows the extraction layout and caches its views for the extraction task and
     * onDownloadProgress, so it must run before validateXAPKZipFiles. The cellular and Wi-Fi
     * buttons only hide the message or open the system Wi-Fi screen.
     */
    private void initializeUIFields()
    {
    	setContentView (R.layout.main);
        mPB = (ProgressBar) findViewById (R.id.progressBar);
        mPB.getProgressDrawable().setColorFilter (iShala.COLOR_ORANGE, PorterDuff.Mode.SRC_IN);
        mStatusText = (TextView) findViewById (R.id.statusText);
        mProgressFraction = (TextView) findViewById (R.id.progressAsFraction);
        mProgressPercent = (TextView) findViewById (R.id.progressAsPercentage);
        mAverageSpeed = (TextView) findViewById (R.id.progressAverageSpeed);
        mTimeRemaining = (TextView) findViewById (R.id.progressTimeRemaining);
        mDashboard = findViewById (R.id.downloaderDashboard);
        mCellMessage = findViewById (R.id.approveCellular);
        mPauseButton = (Button) findViewById (R.id.pauseButton);
        mWiFiSettingsButton = (Button) findViewById (R.id.wifiSettingsButton);

        mPauseButton.setOnClickListener (new OnClickListener() 
        {
            @Override
            public void onClick (View view) 
            {
                setButtonPausedState (!mStatePaused);
            }
        });

        mWiFiSettingsButton.setOnClickListener (new OnClickListener() 
        {

            @Override
            public void onClick (View v) 
            {
                startActivity (new Intent (Settings.ACTION_WIFI_SETTINGS));
            }
        });

        Button resumeOnCell = (Button) findViewById (R.id.resumeOverCellular);
        resumeOnCell.setOnClickListener (new OnClickListener()
        {
            @Override
            public void onClick (View view) 
            {
                mCellMessage.setVisibility (View.GONE);
            }
        });
    }
    
    @Override
    public void onBackPressed() 
    {
        super.onBackPressed();
    }
    
    /**
     * Hides the action bar by finding getActionBar and hide through reflection; any lookup or call
     * failure leaves the bar as it is.
     */
    private void hideActionBar()
    { 
        Method getActionBarMethod = null;
        try
        {
            getActionBarMethod = getClass().getMethod ("getActionBar");
            if (getActionBarMethod == null)
                return;
        } 
        catch (SecurityException e) 
        {
        	return;
        } 
        catch (NoSuchMethodException e) 
        {
    		return;
        }
        Object actionBar = null;
        try 
        {
        	actionBar = getActionBarMethod.invoke (this);
            if (actionBar == null)
            	return;
        } 
        catch (IllegalAccessException e) 
        {
        	return;
        }
        catch (IllegalArgumentException e) 
        {
        	return;
        }
        catch (InvocationTargetException e) 
        {
        	return;
        }
        Method actionBarHideMethod;
        try 
        {
            actionBarHideMethod = actionBar.getClass().getMethod("hide");
            if (actionBarHideMethod == null)
            	return;
        } 
        catch (SecurityException e) 
        {
            return;
        } 
        catch (NoSuchMethodException e) 
        {
            return;
        }
        try 
        {
            actionBarHideMethod.invoke(actionBar);
        } catch (IllegalAccessException e) {
            // ignore
        } catch (IllegalArgumentException e) {
            // ignore
        } catch (InvocationTargetException e) {
            // ignore
        }
    }
        
    /**
     * Both counts are scaled down by 256 with >> 8 so they fit the progress bar's int range:
     * 21,000,000 bytes become a maximum of 82,031. The percentage uses the full long values, so
     * 10,500,000 of 21,000,000 gives 50%.
     */
    public void onDownloadProgress (DownloadProgressInfo progress)
    {  
        mPB.setMax ((int) (progress.mOverallTotal >> 8));
        mPB.setProgress ((int) (progress.mOverallProgress >> 8));
        mProgressPercent.setText (Long.toString (progress.mOverallProgress * 100 / progress.mOverallTotal) + "%");
        mProgressFraction.setText (progress.mOverallProgress + "/" + progress.mOverallTotal);
    }
//============================= End of: Downloading  =================================
   
    
    private final class MessageCallback implements Runnable
    {
        /**
         * Carries one value to deliverMessage when the handler runs it.
         */
        public MessageCallback (long value)     { this.value = value; }

        public final void run()                 { deliverMessage (value); }

        private long value;
    }

    /**
     * Handler.post accepts calls from any thread; each value reaches deliverMessage later on the
     * main thread, in posting order.
     */
    public final void postMessage (long value)
    {
        messageHandler.post (new MessageCallback (value));
    }

    /**
     * Calls requestPermissions through reflection so the class still runs where that method is
     * absent; there nothing is requested and no result arrives.
     */
    void requestPermissionsCompat (String[] permissions, int requestCode)
    {
        Method requestPermissionsMethod = null;
        try
        {
            requestPermissionsMethod = getClass().getMethod ("requestPermissions", String[].class, int.class);
            if (requestPermissionsMethod == null)
                return;
        }
        catch (SecurityException e)
        {
            return;
        }
        catch (NoSuchMethodException e)
        {
            return;
        }
        try
        {
            requestPermissionsMethod.invoke (this, permissions, requestCode);
        }
        catch (IllegalAccessException e)
        {
            // ignore
        }
        catch (IllegalArgumentException e)
        {
            // ignore
        }
        catch (InvocationTargetException e)
        {
            // ignore
        }
    }
    
    /**
     * Root content view that holds the native peer views. Its onLayout does not position children;
     * it reports the current size and density to native code and, on the first layout, also
     * launches the native app, so setScreenSize always precedes launchApp.
     */
    final class ViewHolder extends ViewGroup
    {
        private boolean isFirstResize = true;
        
        public ViewHolder (Context context)
        {
            super (context);

            setDescendantFocusability (FOCUS_AFTER_DESCENDANTS);
            setFocusable (false);
        }

        @Override
        protected final void onLayout (boolean changed, int left, int top, int right, int bottom)
        {
            setScreenSize (getWidth(), getHeight(), getDPI());
            
            if(isFirstResize)
            {
                isFirstResize = false;
                callAppLauncher();
            }
        }

        private final int getDPI()
        {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics (dm);        
            return dm.densityDpi;
        }        
    }
    
    private native void setScreenSize (int width, int height, int screenDPI);

    /**
     * Scans one file into the media store: the constructor connects, onMediaScannerConnected
     * starts the scan, and onScanCompleted disconnects.
     */
    private final class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient
    {
        private MediaScannerConnection msc;
        private String file;

        public SingleMediaScanner (Context context, String filename)
        {
            file = filename;
            msc = new MediaScannerConnection (context, this);
            msc.connect();
        }

        @Override
        public void onMediaScannerConnected()
        {
            msc.scanFile (file, null);
        }

        @Override
        public void onScanCompleted (String path, Uri uri)
        {
            msc.disconnect();
        }
    }

    public final void scanFile (String filename)
    {
        // Events are sent when this object is created and it then connects...
        new iShala.SingleMediaScanner (this, filename);
    }

    /**
     * Hands every activity result to native code; the base implementation is not called.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        appActivityResult (requestCode, resultCode, data);
    }
    
	/**
	 * setIntent makes getIntent return the new intent before native code is told about it.
	 */
	@Override
    protected void onNewIntent (Intent intent)
    {
		super.onNewIntent (intent);
		setIntent (intent);
        appNewIntent (intent);
	}

    /**
     * Creates a native-backed view and adds it to viewHolder, so it needs proceedWithApp to have
     * run.
     */
    public final ComponentPeerView createNewView (boolean opaque, long host)
    {
        ComponentPeerView v = new ComponentPeerView (this, opaque, host);
        viewHolder.addView (v);
        return v;
    }

    /**
     * Clearing host first makes the view ignore any draw, touch, key, focus or size callback that
     * arrives during removal or later.
     */
    public final void deleteView (ComponentPeerView v)
    {
        v.host = 0;
        ViewGroup group = (ViewGroup) v.getParent();

        if (group != null)
            group.removeView (v);
    }

    public final void deleteNativeSurfaceView (NativeSurfaceView v)
    {
        ViewGroup group = (ViewGroup) v.getParent();

        if (group != null)
            group.removeView (v);
    }

    /**
     * DIFFERENCE removes the rectangle from the current clip, so later drawing skips that area.
     */
    public final void excludeClipRegion (Canvas canvas, float left, float top, float right, float bottom)
    {
        canvas.clipRect (left, top, right, bottom, Region.Op.DIFFERENCE);
    }

    /**
     * enabled means the screen may sleep: the keep-screen-on flag is cleared and the timer
     * stopped. Disabling adds the flag and starts a timer that injects an unknown key every 2,000
     * ms after a 2,000 ms delay. Repeating the current state does nothing.
     */
    public final void setScreenSaver (boolean enabled)
    {
        if (isScreenSaverEnabled != enabled)
        {
            isScreenSaverEnabled = enabled;
            if (keepAliveTimer != null)
            {
                keepAliveTimer.cancel();
                keepAliveTimer = null;
            }
            if (enabled)
            {
                getWindow().clearFlags (android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else
            {
                getWindow().addFlags (android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                keepAliveTimer = new Timer();
                keepAliveTimer.scheduleAtFixedRate(new TimerTask()
                {
                    public void run()
                    {
                        Instrumentation instrumentation = new Instrumentation();
                        try
                        {
                            // sendKeyDownUpSync must not run on the main thread, so the timer
                            // thread does it. Any exception is swallowed and that tick is skipped.
                            instrumentation.sendKeyDownUpSync (KeyEvent.KEYCODE_UNKNOWN);
                        }
                        catch (Exception e) {}
                    }
                },
                2000, 2000);
            }
        }
    }
    
    public final boolean getScreenSaver()
    {
        return isScreenSaverEnabled;
    }

    /**
     * Uses the text-only clipboard manager; an empty clipboard returns an empty string rather than
     * null.
     */
    public final String getClipboardContent()
    {
        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService (CLIPBOARD_SERVICE);
        CharSequence text = clipboard.getText();
        return text == null ? "" : text.toString();
    }

    public final void setClipboardContent (String newText)
    {
        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService (CLIPBOARD_SERVICE);
        clipboard.setText (newText);
    }
    
    /**
     * alertType reports the choice: 0 for dismissal or Cancel, 1 for OK or Yes, 2 for No.
     */
    public native void alertDismissed (long callback, int alertType);

    /**
     * The OK button dismisses rather than cancels, so the cancel listener, which handles the back
     * key, does not report a second time.
     */
    public final void showMessageBox (String title, String message, final long callback)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder (this);
        builder.setTitle (title)
               .setMessage (message)
               .setCancelable (true)
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                   public void onCancel (DialogInterface dialog)
                   {
                	   alertDismissed (callback, 0);
                   }
               })
               .setPositiveButton("OK", new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       dialog.dismiss();
                       alertDismissed (callback, 0);
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Both buttons cancel the dialog and report 1 for OK or 0 for Cancel. No cancel listener is
     * set, so closing with the back key reports nothing.
     */
    public final void showOkCancelBox (String title, String message, final long callback)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder (this);
        builder.setTitle (title)
               .setMessage (message)
               .setCancelable (true)
               .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                   public void onClick (DialogInterface dialog, int id)
                   {
                       dialog.cancel();
                       alertDismissed (callback, 1);
                   }
                })
                .setNegativeButton ("Cancel", new DialogInterface.OnClickListener()
               {
                   public void onClick (final DialogInterface dialog, final int id)
                   {
                       dialog.cancel();
                       alertDismissed (callback, 0);
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Yes reports 1, No 2 and Cancel 0; as in showOkCancelBox, closing with the back key reports
     * nothing.
     */
    public final void showYesNoCancelBox (String title, String message, final long callback)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder (this);
        builder.setTitle (title)
               .setMessage (message)
               .setCancelable (true)
               .setPositiveButton("Yes", new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       dialog.cancel();
                       alertDismissed (callback, 1);
                   }
               })
               .setNegativeButton("No", new DialogInterface.OnClickListener()
               {
                   public void onClick (DialogInterface dialog, int id)
                   {
                       dialog.cancel();
                       alertDismissed (callback, 2);
                   }
               })
               .setNeutralButton ("Cancel", new DialogInterface.OnClickListener()
               {
                   public void onClick (DialogInterface dialog, int id)
                   {
                       dialog.cancel();
                       alertDismissed (callback, 0);
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }

    //==============================================================================
    public final class ComponentPeerView  extends ViewGroup implements View.OnFocusChangeListener
    {
        /**
         * A view drawn and driven by native code through host, a native pointer; while host is 0
         * every callback does nothing. setWillNotDraw(false) is needed because a ViewGroup skips
         * onDraw by default.
         */
        public ComponentPeerView (Context context, boolean opaque_, long host)
        {
            super (context);
            this.host = host;
            setWillNotDraw (false);
            opaque = opaque_;
            
            // Focusable in touch mode so a tap can give it key focus for keyboard input.
            setFocusable (true);
            setFocusableInTouchMode (true);
            setOnFocusChangeListener (this);
            
            // swaps the red and blue channels
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.set(new float[] {
              0.0f, 0.0f, 1.0f, 0.0f, 0.0f,  
              0.0f, 1.0f, 0.0f, 0.0f, 0.0f,  
              1.0f, 0.0f, 0.0f, 0.0f, 0.0f,  
              0.0f, 0.0f, 0.0f, 1.0f, 0.0f   
            });
            paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        }

        public void setViewName (java.lang.String newName)  {}
        /**
         * Calls setSystemUiVisibility through reflection; any failure is ignored.
         */
        public void setSystemUiVisibilityCompat(final int visibility)
        {
            Method systemUIVisibilityMethod = null;
            try
            {
                systemUIVisibilityMethod = this.getClass().getMethod ("setSystemUiVisibility", new Class[] {int.class});
                if (systemUIVisibilityMethod == null)
                    return;
            } 
            catch (SecurityException e) 
            {
                return;
            } 
            catch (NoSuchMethodException e) 
            {
                return;
            }
            try 
            {
            	systemUIVisibilityMethod.invoke (this, visibility);
            }
            catch (IllegalAccessException e) 
            {
                // ignore
            } 
            catch (IllegalArgumentException e) 
            {
                // ignore
            } 
            catch (InvocationTargetException e) 
            {
                // ignore
            }
        }
        public boolean isVisible()                    { return getVisibility() == VISIBLE; }
        public void setVisible (boolean b)            { setVisibility (b ? VISIBLE : INVISIBLE); }
        /**
         * Reports every point as inside, leaving hit testing to native code.
         */
        public boolean containsPoint (int x, int y)   { return true; }

        @Override
        public void onDraw (Canvas canvas)
        {
            // The paint with the red and blue swap is handed to native drawing.
            if (host != 0)
                handlePaint (host, canvas, paint);
        }

        @Override public boolean isOpaque()           { return opaque; }

        /**
         * Maps pointer actions to native mouse calls keyed by pointer id. DOWN and UP use the
         * first pointer and CANCEL is reported as an up. MOVE reports every active pointer.
         * POINTER_DOWN and POINTER_UP take the pointer index from the action's high bits, so
         * action 0x0105 is a pointer down for index 1.
         */
        @Override
        public boolean onTouchEvent (MotionEvent event)
        {
            if (host == 0)
                return false;

            final int action = event.getAction();
            final long time = event.getEventTime();
            int index;

            switch (action & MotionEvent.ACTION_MASK) 
            {
            case MotionEvent.ACTION_DOWN:
                handleMouseDown (host, event.getPointerId (0), event.getX(), event.getY(), time);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handleMouseUp (host, event.getPointerId (0), event.getX(), event.getY(), time);
                return true;
            case MotionEvent.ACTION_MOVE: 
            {
                int n = event.getPointerCount();
                
                for (index = 0; index < n; ++index)
                    handleMouseDrag (host, event.getPointerId (index), event.getX (index), event.getY (index), time);
            }
            return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                handleMouseDown (host, event.getPointerId(index), event.getX (index), event.getY (index), time);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                handleMouseUp (host, event.getPointerId(index), event.getX (index), event.getY (index), time);
                return true;
            }
            return false;
        }

        /**
         * A non-empty type shows the soft keyboard and selects the input method with that ID; an
         * empty string hides it.
         */
        public void showKeyboard (String type)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService (INPUT_METHOD_SERVICE);
            
            if (imm != null)
            {
                if (type.length() > 0)
                {
                    imm.showSoftInput (this, InputMethodManager.SHOW_IMPLICIT);
                    imm.setInputMethod (getWindowToken(), type);
                }
                else
                {
                    imm.hideSoftInputFromWindow (getWindowToken(), 0);
                }
            }
        }

        /**
         * Volume and menu keys get default handling so the system still acts on them; back, on its
         * first press only, goes to the activity's back handling; other keys go to native code
         * with their Unicode character. Returning true marks the key as consumed.
         */
        @Override
        public boolean onKeyDown (int keyCode, KeyEvent event)
        {
            if (host == 0)
                return false;

            switch (keyCode)
            {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_MENU:
                    return super.onKeyDown (keyCode, event);

                case KeyEvent.KEYCODE_BACK:
                    if (event.getRepeatCount() == 0)
                        onBackPressed();

                    break;

                default:
                    handleKeyDown (host, keyCode, event.getUnicodeChar());
                    break;
            }

            return true;
        }
        
        @Override
        public boolean onKeyUp (int keyCode, KeyEvent event)
        {
            if (host == 0)
                return false;

            handleKeyUp (host, keyCode, event.getUnicodeChar());
            return true;
        }
        
        /**
         * Multi-character events arrive with KEYCODE_UNKNOWN. Only the first code point is sent,
         * as both key code and character, so 'é' is sent as 233.
         */
        @Override
        public boolean onKeyMultiple (int keyCode, int repeatCount, KeyEvent event)
        {
            if (host == 0)
                return false;
            
            if (keyCode == KeyEvent.KEYCODE_UNKNOWN && event.getAction() == KeyEvent.ACTION_MULTIPLE)
            {
                if (event.getCharacters() != null)
                {
                    final int utf8Char = event.getCharacters().codePointAt (0);
                    handleKeyDown (host, utf8Char, utf8Char);
                    return true;
                }
                return false;
            }
            return super.onKeyMultiple (keyCode, repeatCount, event);
        }
        
        /**
         * TYPE_NULL makes the input method send plain key events instead of composing text, and
         * the key handlers above forward those events to native code.
         */
        @Override
        public InputConnection onCreateInputConnection (EditorInfo outAttrs)
        {
          outAttrs.actionLabel = "";
          outAttrs.hintText = "";
          outAttrs.initialCapsMode = 0;
          outAttrs.initialSelStart = -1;
          outAttrs.initialSelEnd = -1;
          outAttrs.label = "";
          outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE;
          outAttrs.inputType = InputType.TYPE_NULL;
          return new BaseInputConnection (this, false);
        }
        
        /**
         * Returns before calling super while detached; otherwise native code is told after the
         * size has changed.
         */
        @Override
        protected void onSizeChanged (int w, int h, int oldw, int oldh)
        {
            if (host == 0)
                return;
            super.onSizeChanged (w, h, oldw, oldh);
            viewSizeChanged (host);
        }

        @Override
        protected void onLayout (boolean changed, int left, int top, int right, int bottom)
        {
            // Make sure any subviews do not intercept the mouse events - they will always be 
            // alongside the GL view, and we dont need them to actually contain any points.
            final int numSubViews = getChildCount();
            for (int i = numSubViews; --i >= 0;)
            {
                final View v = getChildAt (i);
                requestTransparentRegion (v);
            }
        }

        /**
         * Reports focus changes of this view only, and only while attached to native code.
         */
        public void onFocusChange (View v, boolean hasFocus)
        {
            if (host != 0 && v == this)
                focusChanged (host, hasFocus);
        }
        private Paint paint = new Paint();
        /**
         * Native peer pointer; 0 after deleteView.
         */
        private long host;
        private boolean opaque;
        //==============================================================================
        private native void viewSizeChanged (long host);
        private native void handlePaint (long host, Canvas canvas, Paint paint);
        private native void handleMouseDown (long host, int index, float x, float y, long time);
        private native void handleMouseDrag (long host, int index, float x, float y, long time);
        private native void handleMouseUp (long host, int index, float x, float y, long time);
        private native void handleKeyDown (long host, int keycode, int textchar);
        private native void handleKeyUp (long host, int keycode, int textchar);
        private native void handleBackButton (long host);
        private native void focusChanged (long host, boolean hasFocus);
    }

    //==============================================================================
    public NativeSurfaceView createNativeSurfaceView (long nativeSurface)
       { return new NativeSurfaceView (this, nativeSurface); }
    
    //==============================================================================
    public static class NativeSurfaceView extends SurfaceView implements SurfaceHolder.Callback
    {
        /**
         * Returns null when there is no holder.
         */
        public Surface getNativeSurface()
        {
            Surface retval = null;
            SurfaceHolder holder = getHolder();
            if (holder != null)
                retval = holder.getSurface();
            return retval;
        }

        // These are called immediately after the surface is shown, and may be called multiple times
        // as it is shown/hidden/resized.
        public void surfaceChanged (SurfaceHolder holder, int format, int width, int height)
        {
            surfaceChangedNative (nativeContext, holder, format, width, height);
        }

        // Called immediately after the surface is first created. Implementations of this should start up whatever rendering code
        // they desire. Note that only one thread can ever draw into a Surface, so you should not draw into the Surface here
        // if your normal rendering will be in another thread.
        public void surfaceCreated (SurfaceHolder holder)
        {
            surfaceCreatedNative (nativeContext, holder);
        }

        // Called when we lose the surface
        public void surfaceDestroyed (SurfaceHolder holder)
        {
            surfaceDestroyedNative (nativeContext, holder);
        }

        //==============================================================================
        NativeSurfaceView (Context context, long nativeContextptr)
        {
            super (context);
            nativeContext = nativeContextptr;
        }

        //==============================================================================
        @Override
        protected void dispatchDraw (Canvas canvas)
        {
            // Children draw first, then native code draws over them on the same canvas.
            super.dispatchDraw (canvas);

            dispatchDrawNative (nativeContext, canvas);
        }
        
        /**
         * The holder callback is registered on attach and removed on detach, so native code gets
         * surface events only while the view is in a window.
         */
        @Override
        protected void onAttachedToWindow()
        {
            super.onAttachedToWindow();         
            getHolder().addCallback (this);
        }

        @Override
        protected void onDetachedFromWindow()
        {
            super.onDetachedFromWindow();            
            getHolder().removeCallback (this);
        }
        
        //==============================================================================
        private native void surfaceChangedNative (long nativeContextptr, SurfaceHolder holder, int format, int width, int height);
        private native void surfaceCreatedNative (long nativeContextptr, SurfaceHolder holder);
        private native void surfaceDestroyedNative (long nativeContextptr, SurfaceHolder holder);

        private native void dispatchDrawNative (long nativeContextptr, Canvas canvas);
        
        /**
         * Native pointer passed back with every surface and draw callback.
         */
        private long nativeContext = 0;
    }

    //==============================================================================
    public final int[] renderGlyph (char glyph, Paint paint, Matrix matrix, Rect bounds)
    {
        // Draws one character into an ARGB bitmap and returns its pixels. The outline is taken at
        // the origin, its bounds mapped by matrix and rounded outward, then widened one pixel left
        // and right, with a height of at least 1. Rounded bounds (2, -10, 8, 1) become (1, -10, 9,
        // 1): an 8 × 11 bitmap, 88 ints. The matrix and bounds passed in are changed, and bounds
        // tells the caller the bitmap's size and place.
        Path p = new Path();
        paint.getTextPath (String.valueOf (glyph), 0, 1, 0.0f, 0.0f, p);

        RectF boundsF = new RectF();
        p.computeBounds (boundsF, true);
        matrix.mapRect (boundsF);

        boundsF.roundOut (bounds);
        bounds.left--;
        bounds.right++;

        final int w = bounds.width();
        final int h = Math.max (1, bounds.height());

        Bitmap bm = Bitmap.createBitmap (w, h, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas (bm);
        // Shifting by the bounds' top-left corner puts the glyph's corner at the bitmap origin.
        matrix.postTranslate (-bounds.left, -bounds.top);
        c.setMatrix (matrix);
        c.drawPath (p, paint);

        final int sizeNeeded = w * h;
        // The returned array is shared and overwritten by the next call. It can be longer than w ×
        // h, and only the first w × h ints, row by row, are this glyph.
        if (cachedRenderArray.length < sizeNeeded)
            cachedRenderArray = new int [sizeNeeded];

        bm.getPixels (cachedRenderArray, 0, w, 0, 0, w, h);
        bm.recycle();
        return cachedRenderArray;
    }

    //==============================================================================
    private static class JuceThread extends Thread
    {
        /**
         * Thread whose body is native code for host. stackSize goes to the Thread constructor as
         * the requested stack size; no thread group or runnable is given.
         */
        public JuceThread (long host, String name, long stackSize)
        {
            super (null, null, name, stackSize);
            this.host = host;
        }

        @Override
        public void run()
        {
            runThread (host);
        }

        private native void runThread (long host);
        private long host;
    }

    /**
     * Returns the thread unstarted; the caller starts it.
     */
    public final Thread createNewThread (long host, String name, long stackSize)
    {
        return new JuceThread (host, name, stackSize);
    }

    /**
     * Applies the priority to the calling thread and returns the priority read back, which shows
     * what the system accepted.
     */
    public final int setCurrentThreadPriority (int priority) 
    {
        android.os.Process.setThreadPriority (android.os.Process.myTid(), priority);
        return android.os.Process.getThreadPriority (android.os.Process.myTid());
    }
    
    public final boolean hasSystemFeature (String property)
    {
        return getPackageManager().hasSystemFeature (property);
    }

    /**
     * Calls a getProperty method on the audio service through reflection and returns its result,
     * or null when the service or the method is missing or the call fails.
     */
    public final String audioManagerGetProperty (String property)
    {
        Object obj = getSystemService (Context.AUDIO_SERVICE);
        String prop = null;
        Method m = null;
        if (obj == null)
            return null;
        try
        {
            m = obj.getClass().getMethod ("getProperty", String.class);
            if (m == null)
                return null;
        } 
        catch (SecurityException e) 
        {
            return null;
        } 
        catch (NoSuchMethodException e) 
        {
            return null;
        }
        try
        {
            prop = (String)m.invoke(obj, property);
        }
        catch (IllegalAccessException e)
        {
        }
        catch (IllegalArgumentException e)
        {
        }
        catch (InvocationTargetException e)
        {
        }
        return prop;
    }

    public final int getAndroidSDKVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Reads the default locale, which onCreate and updateLanguage set to the app's chosen
     * language, so the result follows that choice rather than the system setting.
     */
    public static final String getLocaleValue (boolean isRegion)
    {
        Locale defaultLocale = Locale.getDefault();
        return isRegion ? defaultLocale.getCountry() : defaultLocale.getLanguage();
    }

    /**
     * Public external folders by type; getDocumentsFolder returns the system data directory
     * instead.
     */
    private static final String getFileLocation (String type)
    {
        return Environment.getExternalStoragePublicDirectory (type).getAbsolutePath();
    }

    public static final String getDocumentsFolder()   { return Environment.getDataDirectory().getAbsolutePath(); }
    public static final String getPicturesFolder()    { return getFileLocation (Environment.DIRECTORY_PICTURES); }
    public static final String getMusicFolder()       { return getFileLocation (Environment.DIRECTORY_MUSIC); }
    public static final String getMoviesFolder()      { return getFileLocation (Environment.DIRECTORY_MOVIES); }
    public static final String getDownloadsFolder()   { return getFileLocation (Environment.DIRECTORY_DOWNLOADS); }

    /**
     * Any failure, including a missing asset, returns null.
     */
    public final Typeface getTypeFaceFromAsset (String assetName)
    {
        try
        {
            return Typeface.createFromAsset (getResources().getAssets(), assetName);
        }
        catch (Throwable e) {}

        return null;
    }

    /**
     * Font bytes are written to a cache file first, because Typeface loads from a file; identical
     * bytes reuse the same file. Failures are logged and return null.
     */
    public final Typeface getTypeFaceFromByteArray (byte[] data)
    {
        try
        {
            File temp = getDataCacheFile(data);
            if (temp != null)
            {
                return Typeface.createFromFile (temp);
            }
        }
        catch (Exception e)
        {
            Log.e ("JUCE", e.toString());
        }

        return null;
    }

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Two hex digits per byte, high nibble first. Masking with 0xFF turns negative bytes positive,
     * so byte -1 becomes 255, 'FF'; {0x0A, 0xFF} gives '0AFF'.
     */
    public static String bytesToHex (byte[] bytes) 
    {
        char[] hexChars = new char [bytes.length * 2];
        for (int j = 0; j < bytes.length; ++j) 
        {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v / 0x10];
            hexChars[j * 2 + 1] = hexArray [v & 0xF];
        }
        return new String (hexChars);
    }

    // writes the data to a cache file named after its MD5 hash and returns that file
    private final synchronized File getDataCacheFile (byte[] data)
    {
        // Synchronized so two threads with the same bytes do not write one file at once. The key
        // is the 32-character hex MD5 of the data. A hit returns the known file; a miss deletes
        // any leftover file of that name, writes the bytes and records the file. The map entry is
        // added only after a complete write, so a failed write returns null and is tried again
        // next time.
        try
        {
            File file;
            MessageDigest md = MessageDigest.getInstance ("MD5");
            md.update (data);
            final String key = bytesToHex (md.digest());
        
            if (dataCache.containsKey (key))
            {
                file = (File)dataCache.get(key);
            }
            else
            {
                file = new File (getCacheDir(), "bindata_" + key);
                file.delete();
                FileOutputStream os = new FileOutputStream(file);
                os.write (data, 0, data.length);
                os.close();
                dataCache.put (key, file);
            }
            return file;
        }
        catch (Throwable e)
        {
        }
        return null;
    }

    /**
     * Deletes every cached file; it runs from onDestroy. The map keeps its entries.
     */
    private final void clearDataCache()
    {
        Iterator it = dataCache.values().iterator();
        while (it.hasNext()) 
        {
            File file = (File) it.next();
            file.delete();
        }
    }

    
    /**
     * Wraps one HTTP request. The constructor only creates the connection; connect sends it,
     * follows redirects by hand, fills the status and header outputs and opens the body stream;
     * read pulls bytes; release cancels from any thread. createStreamLock guards the connection
     * and stream, createFutureLock guards the pending stream future, and hasBeenCancelled blocks
     * new work after release.
     */
    public static class HTTPStream
    {
        /**
         * statusCodeToUse is a one-element array used as an output; its first slot receives each
         * response code. responseHeadersToUse receives the response header lines.
         */
        public HTTPStream (String address, boolean isPostToUse, byte[] postDataToUse,
                           String headersToUse, int timeOutMsToUse,
                           int [] statusCodeToUse, StringBuffer responseHeadersToUse,
                           int numRedirectsToFollowToUse, String httpRequestCmdToUse)
            throws IOException
        {
            isPost = isPostToUse;
            postData = postDataToUse;
            headers = headersToUse;
            timeOutMs = timeOutMsToUse;
            statusCode = statusCodeToUse;
            responseHeaders = responseHeadersToUse;
            totalLength = -1;
            numRedirectsToFollow = numRedirectsToFollowToUse;
            httpRequestCmd = httpRequestCmdToUse;

            connection = createConnection (address, isPost, postData, headers, timeOutMs, httpRequestCmd);
        }

        /**
         * Redirects are disabled so connect can count and follow them. headers is split on
         * newlines and each line at its first colon: 'Range: bytes=0-100' sets Range to the text
         * after the colon. Lines without a colon, with one at the start, or with nothing after it
         * are skipped. A POST body is written here, which opens the connection. Any failure,
         * including a null headers string, disconnects and throws IOException.
         */
        private final HttpURLConnection createConnection (String address, boolean isPost, byte[] postData,
                                                          String headers, int timeOutMs, String httpReqCmd)
            throws IOException
        {
            URL url = new URL (address);
            HttpURLConnection newConnection = (HttpURLConnection)url.openConnection();

            try
            {
                newConnection.setInstanceFollowRedirects (false);
                newConnection.setConnectTimeout (timeOutMs);
                newConnection.setReadTimeout (timeOutMs);

                // headers - if not empty, this string is appended onto the headers that are used for
                // the request. it must therefore be a valid set of HTML header directives, separated
                // by newlines.
                //
                // So, for example if you want to specify a subset of the Range of bytes to
                // retrieve from the file you could pass: range: bytes=0-100\n
                String[] headerLines = headers.split("\\n");
                for (int i = 0; i < headerLines.length; ++i)
                {
                    int pos = headerLines[i].indexOf (":");
                    if (pos > 0 && pos < headerLines[i].length())
                    {
                        String field = headerLines[i].substring (0, pos);
                        String value = headerLines[i].substring (pos + 1);
                        if (value.length() > 0)
                            newConnection.setRequestProperty (field, value);
                    }
                }

                newConnection.setRequestMethod (httpReqCmd);
                if (isPost)
                {
                    newConnection.setDoOutput (true);
                    if (postData != null)
                    {                
                        OutputStream out = newConnection.getOutputStream();
                        out.write (postData);
                        out.flush();
                    }
                }
                return newConnection;
            }
            catch (Throwable e)
            {
                newConnection.disconnect();
            }

            throw new IOException ("Connection error");
        }

        /**
         * Opens the body or error stream on the executor so a blocking open can be interrupted
         * when release cancels the future. Returns null after release, or when the wait is
         * interrupted or cancelled; an exception from the open arrives as ExecutionException.
         */
        private final InputStream getCancellableStream (final boolean isInput) throws ExecutionException
        {
            synchronized (createFutureLock)
            {
                if (hasBeenCancelled.get())
                {
                    return null;
                }

                streamFuture = executor.submit (new Callable<BufferedInputStream>()
                                 {
                                     public BufferedInputStream call() throws IOException
                                     {
                                         return new BufferedInputStream (isInput ? connection.getInputStream()
                                                                                 : connection.getErrorStream());
                                     }
                                 });
            }

            InputStream retStream = null;
            try
            {
                retStream = streamFuture.get();
            }
            catch (InterruptedException e) {}
            catch (CancellationException e) {}

            return retStream;
        }

        /**
         * Each doConnect counts toward the limit, so numRedirectsToFollow 0 returns the first
         * response unchanged and 1 follows at most one redirect. Only 301, 302, 303 and 307 are
         * followed; a missing Location, or one resolving to the current address, stops with the
         * current response.
         */
        public final boolean connect()
        {
            int numFollowedRedirects = 0;

            while (true)
            {
                boolean result = doConnect();

                if (!result)
                    return false;

                ++numFollowedRedirects;
                if (numFollowedRedirects > numRedirectsToFollow)
                {
                    return result;
                }
                int status = statusCode [0];
                if (status != 301 /* http 1.1: permanent redirect */
                    && status != 302  /* http 1.1: temporary redirect */
                    && status != 303 /* http 1.1: 'get other resource' redirect */
                    && status != 307 /* http 1.1: temporary redirect, same method */)
                {
                    return result;
                }
            
                // The header name matches in any case. Without a Location header, the current
                // response is returned as is.
                String newLocation = this.connection.getHeaderField ("Location");
            
                if (newLocation == null)
                {
                    return result;
                }
                String currentLocation = this.connection.getURL().toString();
                try
                {
                    // Location may be relative; resolving it against the current address lets a
                    // path-only location keep the current scheme and host.
                    URL baseUrl = new URL (currentLocation);
                    URL newUrl = new URL(baseUrl, newLocation);
                    String transformedNewLocation = newUrl.toString();
                    if (transformedNewLocation.equals (currentLocation))
                        return result;

                    // Headers from the redirect response are cleared so the output holds only the
                    // final response's headers.
                    responseHeaders.delete (0, responseHeaders.length());

                    // The swap happens under the stream lock after the cancellation check, so
                    // release cannot run between that check and the new connection.
                    synchronized (createStreamLock)
                    {
                        if (hasBeenCancelled.get())
                            return false;

                        this.connection.disconnect();
                
                        try
                        {
                            this.connection = createConnection (transformedNewLocation,
                                                           this.isPost, this.postData, this.headers, this.timeOutMs, this.httpRequestCmd);
                        }
                        catch (Throwable e)
                        {
                            return false;
                        }
                    }
                }
                catch (Throwable e)
                {
                    return false;
                }
            }
        }

        /**
         * Runs under createStreamLock. The first open tries the body stream; an ExecutionException
         * with a status below 400 is a failure and disconnects, while 400 or more falls through.
         * The stream is then opened again, the error stream for 400 and above and the body stream
         * otherwise. Finally each header with a non-null name is appended, and Content-Length sets
         * totalLength.
         */
        private final boolean doConnect()
        {
            synchronized (createStreamLock)
            {
                if (hasBeenCancelled.get())
                {
                    return false;
                }
                try
                {
                    try
                    {
                        inputStream = getCancellableStream (true);
                    }
                    catch (ExecutionException e)
                    {
                        if (connection.getResponseCode() < 400)
                        {
                            statusCode [0] = connection.getResponseCode();
                            connection.disconnect();
                            return false;
                        }
                    }
                    finally
                    {
                        statusCode [0] = connection.getResponseCode();
                    }
                
                    try
                    {
                        if (statusCode[0] >= 400)
                            inputStream = getCancellableStream (false);
                        else
                            inputStream = getCancellableStream (true);
                    }
                    catch (ExecutionException e) {}

                    Map<String, List<String>> map = connection.getHeaderFields(); 

                    for (Map.Entry<String, List<String>> entry : map.entrySet())     
                        if (entry.getKey() != null && entry.getValue() != null) 
                        {
                            // Written as "Key: v1,v2\n". The null key is skipped.
                            responseHeaders.append (entry.getKey() + ": " + TextUtils.join (",", entry.getValue()) + "\n");

                            // Matched in any case. totalLength stays -1 when the header is
                            // missing.
                            if (entry.getKey().compareToIgnoreCase ("Content-Length") == 0)
                                totalLength = Integer.decode (entry.getValue().get (0));
                        }
                }
                catch (IOException e)
                {
                    return false;
                }
                return true;
            }
        }

        /**
         * Captures the current connection, stream and future first, then marks the stream
         * cancelled and drops the connection under the lock so no new work starts. The disconnect
         * runs on a new thread, so the caller is not held up by a transfer in progress.
         */
        public final void release()
        {
            DisconnectionRunnable disconnectionObject = new DisconnectionRunnable (connection, inputStream, createStreamLock, createFutureLock, streamFuture);
            synchronized (createStreamLock)
            {
                hasBeenCancelled.set (true);
                connection = null;
            }
            
            Thread disconnectionThread = new Thread (disconnectionObject);
            disconnectionThread.start();
        }

        /**
         * Returns what the stream read: 0 when no stream is open or on IOException, -1 at end of
         * stream. position grows only by positive counts. Holding createStreamLock keeps the
         * disconnection thread from closing the stream during a read.
         */
        public final int read (byte[] buffer, int numBytes)
        {
            int bytesRead = 0;

            try
            {
                synchronized (createStreamLock)
                {
                    if (inputStream != null)
                        bytesRead = inputStream.read (buffer, 0, numBytes);
                }
            }
            catch (IOException e) {}

            if (bytesRead > 0)
            {
                position  += bytesRead;
            }
            return bytesRead;
        }

        public final long getPosition()     { return position; }
        public final long getTotalLength()  { return totalLength; }
        /**
         * setPosition always refuses and isExhausted always reports false.
         */
        public final boolean setPosition (long newPos) { return false; }
        public final boolean isExhausted()  { return false; }

        private boolean isPost;
        private byte [] postData;
        private String headers;
        private int timeOutMs;
        private int[] statusCode;
        private StringBuffer responseHeaders;
        /**
         * -1 until a Content-Length header is seen.
         */
        private int totalLength;
        private int numRedirectsToFollow;
        String httpRequestCmd;
        private InputStream inputStream;
        private HttpURLConnection connection;
        Future<BufferedInputStream> streamFuture;

        private long position;
        private final ReentrantLock createStreamLock = new ReentrantLock();
        private final Object createFutureLock = new Object();
        private AtomicBoolean hasBeenCancelled = new AtomicBoolean();
        private final ExecutorService executor = Executors.newCachedThreadPool (Executors.defaultThreadFactory());


        static class DisconnectionRunnable implements Runnable
        {
            public DisconnectionRunnable (HttpURLConnection theConnection, InputStream theInputStream,
                                          ReentrantLock theCreateStreamLock, Object theCreateFutureLock,
                                          Future<BufferedInputStream> theStreamFuture)
            {
                connectionToDisconnect = theConnection;
                inputStream = theInputStream;
                createStreamLock = theCreateStreamLock;
                createFutureLock = theCreateFutureLock;
                streamFuture = theStreamFuture;
            }

            /**
             * If the lock is free it disconnects at once. If doConnect or read holds it, the
             * pending stream future is cancelled with interrupt to wake a blocked open, and then
             * it waits for the lock. Disconnecting and closing happen under the lock, which
             * finally releases.
             */
            public void run()
            {
                try
                {
                    if (!createStreamLock.tryLock())
                    {
                        synchronized (createFutureLock)
                        {
                            if (streamFuture != null)
                                streamFuture.cancel (true);
                        }

                        createStreamLock.lock();
                    }

                    if (connectionToDisconnect != null)
                        connectionToDisconnect.disconnect();

                    if (inputStream != null)
                        inputStream.close();
                }
                catch (IOException e) {}
                finally
                {
                    createStreamLock.unlock();
                }
            }

            private HttpURLConnection connectionToDisconnect;
            private InputStream inputStream;
            private ReentrantLock createStreamLock;
            private Object createFutureLock;
            Future<BufferedInputStream> streamFuture;
        }
    }

    /**
     * A negative timeout becomes 0, which HttpURLConnection treats as no timeout; 0 becomes 30,000
     * ms; other values pass through. Any construction failure returns null.
     */
    public static final HTTPStream createHTTPStream (String address, boolean isPostToUse, byte[] postDataToUse,
            String headersToUse, int timeOutMsToUse, int [] statusCodeToUse, StringBuffer responseHeadersToUse,
            int numRedirectsToFollowToUse, String httpRequestCmdToUse)
    {
        if (timeOutMsToUse < 0)
        {
            timeOutMsToUse = 0;
        }
        else if (timeOutMsToUse == 0)
        {
        	timeOutMsToUse = 1000 * 30;
        }

        HTTPStream httpStream = null;

        try
        {
            httpStream = new HTTPStream (address, isPostToUse, postDataToUse, headersToUse, timeOutMsToUse,
                                         statusCodeToUse, responseHeadersToUse, numRedirectsToFollowToUse, httpRequestCmdToUse);
        }
        catch (Throwable e) {}

        return httpStream;
    }
    //==============================================================================
    public class MidiDeviceManager 
    {
        /**
         * Reports no MIDI devices and opens no ports; each method returns an empty or null result.
         */
        public String[] getJuceAndroidMidiInputDevices() 
        {
            return new String[0];
        }

        public String[] getJuceAndroidMidiOutputDevices() 
        {
            return new String[0];
        }

        public JuceMidiPort openMidiInputPortWithJuceIndex (int index, long callback) 
        {
            return null;
        }

        public JuceMidiPort openMidiOutputPortWithJuceIndex (int index) 
        {
            return null;
        }

        public String getInputPortNameForJuceIndex (int index) 
        {
            return "";
        }

        public String getOutputPortNameForJuceIndex (int index) 
        {
            return "";
        }
    }

    //==============================================================================
    public class BluetoothManager 
    {
        /**
         * Reports no Bluetooth MIDI devices: an address's readable name is the address itself, its
         * status is 0 and pairing fails.
         */
        BluetoothManager()
        {
        }

        public String[] getMidiBluetoothAddresses() 
        {
            return new String[0];
        }

        public String getHumanReadableStringForBluetoothAddress (String address) 
        {
            return address;
        }

        public int getBluetoothDeviceStatus (String address) 
        {
            return 0;
        }

        public void startStopScan (final boolean shouldStart) {}
        
        public boolean pairBluetoothMidiDevice (String address) 
        {
            return false;
        }

        public void unpairBluetoothMidiDevice (String address)
        {
        }
    }
    
    //==============================================================================
    public interface JuceMidiPort 
    {
        void sendMidi (byte[] msg, int offset, int count) ;
        void start();
        void stop();
        void close();
        boolean isInputPort();
    }

 // ----------------------------------------------------------------------------
    public class SwarmandalBoard extends View 
    {
        /**
         * Draws one horizontal line per mandal string between fixed margins and plays a string
         * when a touch moves onto it. Rows share the height left after the 130 px top and 70 px
         * bottom margins; until onSizeChanged runs, the row height is 10.
         */
        public SwarmandalBoard (Context context, boolean aroha, int numStrings)
        {
            super (context);
            mParent = (iShala) context;
            mAroha = aroha;
            mNumStrings = numStrings;
            mRowHeight = 10f;
            mCurrentString = -1;
            touchListener = new  OnTouchListener()
            {
                @Override
                public boolean onTouch (View v, MotionEvent event)
                {
                    // Touches in the margins clear the selection silently. Inside, the row is (y −
                    // top − rowHeight/2) / rowHeight truncated toward zero: with 100 px rows, y =
                    // 305 gives 1.25, string 1. String 0 therefore covers the first row and a
                    // half, and no touch in the strip reaches past the last string.
                    if (event.getY() <= mTopMargin || event.getY() >= getHeight() - mBottomMargin)
                        stringSelected (-1);
                    else
                    {
                        float value = event.getY() - mTopMargin;
                        stringSelected ((int) ((value - mRowHeight / 2) / mRowHeight));
                     }
                    return true;
                }
            };
            setOnTouchListener (touchListener);
        }

        /**
         * Plays only when the touched string changes, so dragging across strings plays each once
         * and holding still plays nothing more; -1 only redraws, without sound.
         */
        private boolean stringSelected (int stringNr) 
        {    
            if (stringNr != mCurrentString) 
            {
                mCurrentString = stringNr;
                if (stringNr >= 0)
                {
                    playMandalString (stringNr, mAroha);
                }
                invalidate();
            }
            
            return true;
        }
        
        @Override
        public void onSizeChanged (int w, int h, int oldw, int oldh) 
        {
            super.onSizeChanged (w, h, oldw, oldh);
            // A height of 1,000 px leaves 800 px; with 8 strings each row is 100 px.
            float avlHeight = h - mTopMargin - mBottomMargin;
            mRowHeight = avlHeight / mNumStrings;
            invalidate();
        }

        /**
         * Draws a black disc in the centre, a 100 px header with the title centred on y 50, then a
         * line with end dots at the centre of each row whose note is not negative, orange for the
         * selected string.
         */
        @Override
        public void onDraw (Canvas canvas)
        {
            Paint p = new Paint();
            Paint tp = new Paint();
            p.setColor (Color.BLACK);
            canvas.drawCircle (getWidth() / 2, getHeight() / 2, Math.min (getWidth(), getHeight()) / 4, p);
            p.setColor (iShala.COLOR_LIGHT_BROWN);
            canvas.drawRect (0, 0, getWidth(), 100, p);
            tp.setColor (Color.WHITE);
            tp.setTextAlign (Paint.Align.CENTER);
            tp.setTextSize (40f);
            int xPos = (canvas.getWidth() / 2);   
            // Subtracting half of ascent plus descent centres the text vertically on y 50.
            int yPos = (int)(50 - ((tp.descent() + tp.ascent()) / 2)) ;               
            canvas.drawText ("" + mParent.getResources().getText (R.string.swarmandal) + 
                           " (" + mParent.getResources().getText (mAroha ? R.string.aroha : R.string.avaroha) + ")", xPos, yPos, tp);
            for (int i = 0; i < mNumStrings; ++i)
            {
                if (mParent.getMandalNote (mAroha , i) >= 0)
                {
                    p.setColor (i == mCurrentString ? iShala.COLOR_ORANGE : Color.WHITE);
                    float y = mTopMargin + mRowHeight * (i + 0.5f);
                    canvas.drawLine (mSideMargin, y, getWidth() - 2 * mSideMargin, y, p);
                    canvas.drawCircle (mSideMargin, y, 4, p);
                    canvas.drawCircle (getWidth() - 2 * mSideMargin, y, 4, p);
                }
            }
        }
        
        // ----------------------------------------------------------------------------
        private final float mSideMargin = 30f;
        private final float mTopMargin = 130f;
        private final float mBottomMargin = 70f;
        private iShala mParent;
        private boolean mAroha;
        private int mNumStrings;
        private float mRowHeight;
        private int mCurrentString;
        private OnTouchListener touchListener;
    }
    /**
     * Colours shared by dialog titles, dividers, highlights, sliders and the board.
     */
    private static int COLOR_LIGHT_BROWN = 0xFF452E2E;
    private static int COLOR_FADED_BROWN = 0xFFAC8282;
    private static int COLOR_ORANGE = 0xFFFF8000;
}//iShala class
