/*
 * Stand-in for libjuce_jni, the native half of iShala (its engine and renderer), which is not
 * here. It plays no sound and draws nothing: it holds the settings that the activity reads and
 * writes and answers from them, creates the main view on launch, and prints one line on Java's
 * System.err for each call that only tells the engine something.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define NAME(method) Java_com_belbevex_ishala_iShala_##method
#define PEER(method) Java_com_belbevex_ishala_iShala_00024ComponentPeerView_##method
#define SURFACE(method) Java_com_belbevex_ishala_iShala_00024NativeSurfaceView_##method

/* one line on System.err, through Java so that a swapped System.err reads it */
static void say (JNIEnv *env, const char *format, ...)
{
    char line[1024];
    va_list args;
    va_start (args, format);
    vsnprintf (line, sizeof line, format, args);
    va_end (args);
    jclass system = (*env)->FindClass (env, "java/lang/System");
    jobject err = (*env)->GetStaticObjectField (env, system, (*env)->GetStaticFieldID (env, system, "err", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID (env, (*env)->GetObjectClass (env, err), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod (env, err, println, (*env)->NewStringUTF (env, line));
}

/* String.valueOf (object), copied into text */
static const char *describe (JNIEnv *env, jobject object, char *text, size_t size)
{
    jclass stringClass = (*env)->FindClass (env, "java/lang/String");
    jmethodID valueOf = (*env)->GetStaticMethodID (env, stringClass, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    jstring s = (jstring) (*env)->CallStaticObjectMethod (env, stringClass, valueOf, object);
    const char *chars = (*env)->GetStringUTFChars (env, s, NULL);
    snprintf (text, size, "%s", chars);
    (*env)->ReleaseStringUTFChars (env, s, chars);
    return text;
}

/* ---- choice lists: items, and the selected row ---- */
typedef struct { const char *items[16]; int selected; } List;

static List cycles = { { "Teentaal", "Jhaptaal", "Ektaal", "Rupak", "Dadra", "Keherwa" } };
static const int cycleBeats[] = { 16, 10, 12, 7, 6, 8 };
static List tempos = { { "Vilambit", "Madhya", "Drut" }, 1 };
static List tunes = { { "Lehra 1", "Lehra 2", "Lehra 3" } };
static List pitches = { { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" } };
static List firstString = { { "Sa", "Re", "Ga", "Ma", "Pa", "Dha", "Ni" }, 4 };
static List secondString = { { "Sa", "Re", "Ga", "Ma", "Pa", "Dha", "Ni" } };
static List ragas = { { "Yaman", "Bhairav", "Bhimpalasi", "Darbari", "Kafi" } };
static List sessions = { { NULL } }; /* no saved sessions yet */
static List tanpuraModels = { { "Male", "Female", "Instrumental" } };
static List tanpuraSpacings = { { "Slow", "Medium", "Fast" }, 1 };
static List samSoundTypes = { { "None", "Bell", "Cymbal" } };
static List mandalFreqs = { { "Low", "Medium", "High" } };
/* in the order of the activity's updateLanguage */
static List languages = { { "English", "Français", "Deutsch", "Nederlands", "Español" } };

static int count (const List *list)
{
    int n = 0;
    while (n < 16 && list->items[n] != NULL)
        ++n;
    return n;
}

static jstring allItems (JNIEnv *env, const List *list)
{
    char text[512] = "";
    for (int i = 0; i < count (list); ++i)
    {
        strcat (text, list->items[i]);
        strcat (text, ";");
    }
    return (*env)->NewStringUTF (env, text);
}

#define ALL(list, getAll) \
    JNIEXPORT jstring JNICALL NAME(getAll) (JNIEnv *env, jobject self) { return allItems (env, &list); }
#define CURRENT(list, get, set) \
    JNIEXPORT jstring JNICALL NAME(get) (JNIEnv *env, jobject self) { return (*env)->NewStringUTF (env, count (&list) > 0 ? list.items[list.selected] : ""); } \
    JNIEXPORT void JNICALL NAME(set) (JNIEnv *env, jobject self, jint row) { if (row >= 0 && row < count (&list)) list.selected = row; }
#define LIST(list, getAll, get, set) ALL(list, getAll) CURRENT(list, get, set)

LIST (cycles, getCycles, getCycle, setCycle)
LIST (tempos, getTempos, getTempo, setTempo)
LIST (tunes, getTunes, getTune, setTune)
LIST (pitches, getPitches, getPitch, setPitch)
LIST (firstString, getSwaras, getFirstString, setFirstString)
CURRENT (secondString, getSecondString, setSecondString)
LIST (ragas, getRagas, getRaga, setRaga)
LIST (sessions, getSessions, getSession, setSession)
LIST (tanpuraModels, getTanpuraModels, getTanpuraModel, setTanpuraModel)
LIST (tanpuraSpacings, getTanpuraSpacings, getTanpuraSpacing, setTanpuraSpacing)
LIST (samSoundTypes, getSamSoundTypes, getSamSoundType, setSamSoundType)
LIST (mandalFreqs, getMandalFreqs, getMandalFreq, setMandalFreq)
LIST (languages, getLanguages, getLanguage, setLanguageID)

JNIEXPORT jint JNICALL NAME(getLanguageID) (JNIEnv *env, jobject self) { return languages.selected; }

/* ---- stored values ---- */
#define VALUE(type, variable, initial, get, set) \
    static type variable = initial; \
    JNIEXPORT type JNICALL NAME(get) (JNIEnv *env, jobject self) { return variable; } \
    JNIEXPORT void JNICALL NAME(set) (JNIEnv *env, jobject self, type value) { variable = value; }

VALUE (jint, reverbWet, 30, getReverbWetParam, setReverbWetParam)
VALUE (jint, reverbDry, 70, getReverbDryParam, setReverbDryParam)
VALUE (jint, latency, 100, getLatency, setLatency)
VALUE (jint, pitchAdjustment, 0, getPitchAdjustment, setPitchAdjustment)
VALUE (jboolean, indianNotation, JNI_TRUE, isIndianNotation, setIndianNotation)

static int bpm = 120;

JNIEXPORT void JNICALL NAME(setBPM) (JNIEnv *env, jobject self, jint value) { bpm = value; }

JNIEXPORT jstring JNICALL NAME(getBPM) (JNIEnv *env, jobject self)
{
    char text[16];
    snprintf (text, sizeof text, "%d", bpm);
    return (*env)->NewStringUTF (env, text);
}

/* ---- mandal: semitone numbers, 12 is the middle sa, -1 an unused string ---- */
#define NUM_MANDAL_NOTES 12
#define TOP_MANDAL_NOTE 47
static int arohaNotes[NUM_MANDAL_NOTES] = { 12, 14, 16, 17, 19, 21, 23, 24, 26, 28, -1, -1 };
static int avarohaNotes[NUM_MANDAL_NOTES] = { 24, 23, 21, 19, 17, 16, 14, 12, 11, 9, -1, -1 };

static int *mandalNotes (jboolean aroha) { return aroha ? arohaNotes : avarohaNotes; }

JNIEXPORT jint JNICALL NAME(getNumMandalNotes) (JNIEnv *env, jobject self, jboolean aroha) { return NUM_MANDAL_NOTES; }

JNIEXPORT jint JNICALL NAME(getMandalNote) (JNIEnv *env, jobject self, jboolean aroha, jint index)
{
    return index >= 0 && index < NUM_MANDAL_NOTES ? mandalNotes (aroha)[index] : -1;
}

JNIEXPORT jint JNICALL NAME(setMandalNote) (JNIEnv *env, jobject self, jboolean aroha, jint index, jint note)
{
    if (index < 0 || index >= NUM_MANDAL_NOTES)
        return -1;
    note = note < -1 ? -1 : note > TOP_MANDAL_NOTE ? TOP_MANDAL_NOTE : note;
    return mandalNotes (aroha)[index] = note;
}

JNIEXPORT jboolean JNICALL NAME(playMandalAroha) (JNIEnv *env, jobject self) { return JNI_TRUE; }

/* ---- playback: the beat moves with time while the engine runs ---- */
static int running;
static double startSeconds;

static double now (void)
{
    struct timespec t;
    clock_gettime (CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static void start (void) { running = 1; startSeconds = now(); }

/* 1 to the cycle's beats while running, else 0 */
static int currentBeat (void)
{
    if (! running)
        return 0;
    long beatsPassed = (long) ((now() - startSeconds) * bpm / 60.0);
    return (int) (beatsPassed % cycleBeats[cycles.selected]) + 1;
}

/* track 0: "beat;stroke"; track 1: "beat;note;komal;tivra", the harmonium playing the ascending
   mandal scale, a note a beat */
JNIEXPORT jstring JNICALL NAME(getBeatCount) (JNIEnv *env, jobject self, jint trackNr)
{
    static const char *bols[] = { "Dha", "Dhin", "Dhin", "Dha", "Dha", "Dhin", "Dhin", "Dha",
                                  "Dha", "Tin", "Tin", "Ta", "Ta", "Dhin", "Dhin", "Dha" };
    static const char *noteNames[] = { "sa", "re", "re", "ga", "ga", "ma", "ma", "pa", "dha", "dha", "ni", "ni" };
    char text[64];
    int beat = currentBeat();
    if (trackNr == 0)
        snprintf (text, sizeof text, "%d;%s", beat, beat == 0 ? "-" : bols[(beat - 1) % 16]);
    else
    {
        int note = beat == 0 ? 12 : arohaNotes[(beat - 1) % NUM_MANDAL_NOTES];
        if (note < 0)
            snprintf (text, sizeof text, "%d;-;0;0", beat);
        else
        {
            int n = note % 12;
            snprintf (text, sizeof text, "%d;%s;%d;%d", beat, noteNames[n], n == 1 || n == 3 || n == 8 || n == 10, n == 6);
        }
    }
    return (*env)->NewStringUTF (env, text);
}

/* ---- launch ---- */
static int screenWidth, screenHeight;
static char appFilePath[1024], appDataPath[1024];

static void keep (JNIEnv *env, jstring value, char *text, size_t size)
{
    if (value == NULL)
    {
        snprintf (text, size, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars (env, value, NULL);
    snprintf (text, size, "%s", chars);
    (*env)->ReleaseStringUTFChars (env, value, chars);
}

JNIEXPORT void JNICALL NAME(setScreenSize) (JNIEnv *env, jobject self, jint width, jint height, jint dpi)
{
    screenWidth = width;
    screenHeight = height;
    say (env, "setScreenSize %d %d %d", width, height, dpi);
}

/* creates the main view, lays it out to the screen size and reports that launching finished */
JNIEXPORT void JNICALL NAME(launchApp) (JNIEnv *env, jobject self, jstring appFile, jstring appDataDir)
{
    keep (env, appFile, appFilePath, sizeof appFilePath);
    keep (env, appDataDir, appDataPath, sizeof appDataPath);
    say (env, "launchApp %s %s", appFilePath, appDataPath);
    start();
    jclass activity = (*env)->GetObjectClass (env, self);
    jobject view = (*env)->CallObjectMethod (env, self,
        (*env)->GetMethodID (env, activity, "createNewView", "(ZJ)Lcom/belbevex/ishala/iShala$ComponentPeerView;"),
        JNI_TRUE, (jlong) 1);
    if ((*env)->ExceptionCheck (env))
        return;
    (*env)->CallVoidMethod (env, view, (*env)->GetMethodID (env, (*env)->GetObjectClass (env, view), "layout", "(IIII)V"),
                            0, 0, screenWidth, screenHeight);
    if ((*env)->ExceptionCheck (env))
        return;
    (*env)->CallVoidMethod (env, self, (*env)->GetMethodID (env, activity, "appFinishedLaunching", "()V"));
}

/* ---- calls that only tell the engine something ---- */
JNIEXPORT void JNICALL NAME(quitApp) (JNIEnv *env, jobject self) { running = 0; say (env, "quitApp"); }
JNIEXPORT void JNICALL NAME(suspendApp) (JNIEnv *env, jobject self) { running = 0; say (env, "suspendApp"); }
JNIEXPORT void JNICALL NAME(resumeApp) (JNIEnv *env, jobject self) { start(); say (env, "resumeApp"); }
JNIEXPORT void JNICALL NAME(stopPlayback) (JNIEnv *env, jobject self) { running = 0; say (env, "stopPlayback"); }
JNIEXPORT void JNICALL NAME(deliverMessage) (JNIEnv *env, jobject self, jlong value) { say (env, "deliverMessage %lld", (long long) value); }

JNIEXPORT void JNICALL NAME(appActivityResult) (JNIEnv *env, jobject self, jint requestCode, jint resultCode, jobject data)
{
    char text[512];
    say (env, "appActivityResult %d %d %s", requestCode, resultCode, describe (env, data, text, sizeof text));
}

JNIEXPORT void JNICALL NAME(appNewIntent) (JNIEnv *env, jobject self, jobject intent)
{
    char text[512];
    say (env, "appNewIntent %s", describe (env, intent, text, sizeof text));
}

JNIEXPORT void JNICALL NAME(androidRuntimePermissionsCallback) (JNIEnv *env, jobject self, jboolean granted, jlong userData)
{
    say (env, "androidRuntimePermissionsCallback %s %lld", granted ? "true" : "false", (long long) userData);
}

JNIEXPORT void JNICALL NAME(alertDismissed) (JNIEnv *env, jobject self, jlong callback, jint alertType)
{
    say (env, "alertDismissed %lld %d", (long long) callback, alertType);
}

JNIEXPORT void JNICALL NAME(playMandalString) (JNIEnv *env, jobject self, jint stringNr, jboolean aroha)
{
    say (env, "playMandalString %d %s", stringNr, aroha ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_belbevex_ishala_iShala_00024JuceThread_runThread (JNIEnv *env, jobject self, jlong host)
{
    say (env, "runThread %lld", (long long) host);
}

/* ---- the peer view's input, paint, focus and size ---- */
JNIEXPORT void JNICALL PEER(viewSizeChanged) (JNIEnv *env, jobject self, jlong host) { say (env, "viewSizeChanged %lld", (long long) host); }
JNIEXPORT void JNICALL PEER(handlePaint) (JNIEnv *env, jobject self, jlong host, jobject canvas, jobject paint) { say (env, "handlePaint %lld", (long long) host); }
JNIEXPORT void JNICALL PEER(handleBackButton) (JNIEnv *env, jobject self, jlong host) { say (env, "handleBackButton %lld", (long long) host); }

JNIEXPORT void JNICALL PEER(focusChanged) (JNIEnv *env, jobject self, jlong host, jboolean hasFocus)
{
    say (env, "focusChanged %lld %s", (long long) host, hasFocus ? "true" : "false");
}

#define MOUSE(method) \
    JNIEXPORT void JNICALL PEER(method) (JNIEnv *env, jobject self, jlong host, jint index, jfloat x, jfloat y, jlong time) \
    { say (env, #method " %lld %d %g %g %lld", (long long) host, index, x, y, (long long) time); }
MOUSE (handleMouseDown)
MOUSE (handleMouseDrag)
MOUSE (handleMouseUp)

#define KEY(method) \
    JNIEXPORT void JNICALL PEER(method) (JNIEnv *env, jobject self, jlong host, jint keycode, jint textchar) \
    { say (env, #method " %lld %d %d", (long long) host, keycode, textchar); }
KEY (handleKeyDown)
KEY (handleKeyUp)

/* ---- the native surface view ---- */
JNIEXPORT void JNICALL SURFACE(surfaceChangedNative) (JNIEnv *env, jobject self, jlong context, jobject holder, jint format, jint width, jint height)
{
    say (env, "surfaceChangedNative %lld %d %d %d", (long long) context, format, width, height);
}

JNIEXPORT void JNICALL SURFACE(surfaceCreatedNative) (JNIEnv *env, jobject self, jlong context, jobject holder) { say (env, "surfaceCreatedNative %lld", (long long) context); }
JNIEXPORT void JNICALL SURFACE(surfaceDestroyedNative) (JNIEnv *env, jobject self, jlong context, jobject holder) { say (env, "surfaceDestroyedNative %lld", (long long) context); }
JNIEXPORT void JNICALL SURFACE(dispatchDrawNative) (JNIEnv *env, jobject self, jlong context, jobject canvas) { say (env, "dispatchDrawNative %lld", (long long) context); }
