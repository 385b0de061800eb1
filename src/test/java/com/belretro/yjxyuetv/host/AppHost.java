/*
 * Runs the app under Robolectric as a device would. launch starts the server process and the
 * launcher activity, and every later call runs through step. step moves the main looper up to the
 * real time that has passed, then handles the activities and services started and finished,
 * refreshes the running-task list, plays the visible VideoViews and prints what has newly
 * appeared. The host keeps its own activity stack, with the last entry in front, along with
 * callers and request codes for results and the running services by class name. key, text and the
 * login helpers drive the UI, while static helpers reach the server, the network state, the server
 * data and package signatures. The most recent host is the current one, and it receives the keys
 * the app injects.
 */
package com.belretro.yjxyuetv.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app under Robolectric, and no more: starts the replacement server
 * (stubs/server), launches the launcher activity, follows the activities the app starts and finishes
 * and the services it starts and stops, delivers remote-control keys, keeps the main looper running in
 * step with real time, and tells what is on screen (a line per screen, dialog and toast, a PNG per step).
 * The start command (Start) and the tests drive the app through it.
 */
public class AppHost {
    /**
     * Maps the remote-control key names to Android key codes; key() and run() accept only these
     * names, and the LinkedHashMap keeps them in the listed order.
     */
    public static final Map<String, Integer> KEYS = new LinkedHashMap<>();
    static {
        KEYS.put("OK", KeyEvent.KEYCODE_DPAD_CENTER);
        KEYS.put("LEFT", KeyEvent.KEYCODE_DPAD_LEFT);
        KEYS.put("RIGHT", KeyEvent.KEYCODE_DPAD_RIGHT);
        KEYS.put("UP", KeyEvent.KEYCODE_DPAD_UP);
        KEYS.put("DOWN", KeyEvent.KEYCODE_DPAD_DOWN);
        KEYS.put("MENU", KeyEvent.KEYCODE_MENU);
        KEYS.put("BACK", KeyEvent.KEYCODE_BACK);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity stack in start order: the last entry is in front, and the first is the task's
     * base.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Who started each activity, and (next) with which request code, so that a finished activity's
     * result can go back to its caller.
     */
    private final Map<Activity, Activity> startedBy = new HashMap<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    /**
     * Running services by class name, one controller for each service, as the system keeps one
     * instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> systemIntents = new ArrayList<>();
    /**
     * Dialogs already printed, so that each one prints only once.
     */
    private final Set<Dialog> dialogsSeen = new HashSet<>();
    private final File screens;
    /**
     * Real start time and looper clock start: step keeps the looper clock's gain since clockStart
     * equal to the real time passed since realStart.
     */
    private long realStart = realNow();
    private long clockStart = SystemClock.uptimeMillis();
    /**
     * The activity last reported, the number of toasts already printed, and the screenshot counter
     * used in file names.
     */
    private Activity shown;
    private int toastsSeen;
    private int shots;

    private AppHost(File screens) {
        this.screens = screens;
    }

    /** Starts the replacement server and the app's launcher activity, as Android starts an app. */
    public static AppHost launch(File screens) {
        // Every launch resets the server's data, even when its process is already running.
        startServer();
        keepProcessExitToHost();
        // the device's media framework: tells the players how long a file plays
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(playTime(pathOf(source)), 0));
        // a TV has no touch screen: its windows are out of touch mode, and the remote control moves the focus
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        AppHost host = new AppHost(screens);
        // Applies again the network state the connectivity manager already reports, so a
        // network(false) before launch holds and the sticky broadcast is in place.
        network(host.app.getSystemService(android.net.ConnectivityManager.class).getActiveNetworkInfo() != null);
        // Makes this host the one that receives the keys the app injects.
        deliverInjectedKeys(host);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        // Resolves the manifest's launcher activity and names it explicitly, the way startActivity
        // names every intent it runs.
        ResolveInfo launcher = host.app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // No caller and request code -1, so no result goes back.
        host.startActivity(main, null, -1);
        // the app's time runs from here: the host's own start (loading classes, say) is not the app's
        host.realStart = realNow();
        host.clockStart = SystemClock.uptimeMillis();
        // A first pump of 100 ms lets the launcher activity's posted work run.
        host.pump(100);
        return host;
    }

    /**
     * The app ends its process with System.exit; here that would end the JVM of the host and the tests,
     * so the exit is refused to the app's code, which then goes on as a process that has ended: no
     * activity is left, and the host stops.
     */
    @SuppressWarnings("removal")
    private static void keepProcessExitToHost() {
        // Installed once per JVM; later launches find the guard already in place.
        if (!(System.getSecurityManager() instanceof ExitGuard)) {
            System.setSecurityManager(new ExitGuard());
        }
    }

    /**
     * A security manager that refuses System.exit only while a frame of the app's own packages is
     * on the stack; exits from the host's package or from outside com.belretro go through.
     */
    @SuppressWarnings("removal")
    static class ExitGuard extends SecurityManager {
        @Override
        public void checkExit(int status) {
            for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                // A frame under com.belretro but outside the host's package means the app asked
                // for the exit, and the SecurityException stops System.exit there.
                if (frame.getClassName().startsWith("com.belretro.") && !frame.getClassName().startsWith(AppHost.class.getPackage().getName())) {
                    System.out.println("exit: the app ended its process (" + status + ")");
                    throw new SecurityException("exit");
                }
            }
        }

        /**
         * Allows every other check, so installing the guard changes nothing but exits.
         */
        @Override
        public void checkPermission(java.security.Permission perm) {
        }
    }

    /**
     * The server process, shared by all the hosts in this JVM.
     */
    private static Process server;

    /**
     * The replacement server runs in a process of its own, as a real server would (Robolectric's
     * security providers would get in its way here), with fresh data for every launch. It ends with
     * this JVM: it stops when the pipe to its standard input closes.
     */
    static synchronized void startServer() {
        // A new process is started only when none is running; before that, it waits until port 80
        // is free, in case an earlier server is still shutting down.
        if (server == null || !server.isAlive()) {
            waitForServer(false);
            try {
                // Runs the server class with this JVM's java binary and class path, passing the
                // keystore and data directory properties; the server's output is merged into this
                // process's output.
                server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                        "-cp", System.getProperty("java.class.path"),
                        "-Dstubs.keystore=" + System.getProperty("stubs.keystore"),
                        "-Dstubs.dir=" + System.getProperty("stubs.dir"),
                        "com.belretro.stubserver.StubServer")
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
            } catch (java.io.IOException e) {
                throw new IllegalStateException("replacement server", e);
            }
            // Returns once port 80 takes connections, or throws after 20 seconds.
            waitForServer(true);
        }
        // Resets to the sample data when data is null, otherwise to the file that data() wrote.
        server("/admin/reset", data == null ? "" : "file=" + data);
    }

    /** Waits until the server's port takes connections (up), or until it no longer does (down). */
    private static void waitForServer(boolean up) {
        // Polls every 100 ms for at most 20 seconds of real time.
        long end = realNow() + 20000;
        while (realNow() < end) {
            // A connection that succeeds means the port is up; a refused one means it is down.
            try (java.net.Socket s = new java.net.Socket("localhost", 80)) {
                if (up) {
                    return;
                }
            } catch (java.io.IOException e) {
                if (!up) {
                    return;
                }
            }
            sleep(100);
        }
        throw new IllegalStateException("port 80 is " + (up ? "not up" : "still taken"));
    }

    /** A call of the family side or of the admin of the replacement server: POSTs the form, gives the answer. */
    public static String server(String path, String form) {
        try {
            // Always a POST to localhost port 80, because output is enabled; the form is sent as
            // UTF-8.
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://localhost" + path).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes("UTF-8"));
            // Error statuses (400 and above) still return their body, read from the error stream.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            return new String(in.readAllBytes(), "UTF-8");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(path, e);
        }
    }

    static long realNow() {
        return Instant.now().toEpochMilli();
    }

    /** Playing time of a media file: a WAV file by its header, anything else ten seconds. */
    static int playTime(String path) {
        File f = new File(path);
        if (f.isFile()) {
            try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
                byte[] h = new byte[32];
                in.readFully(h);
                if (new String(h, 0, 4, "US-ASCII").equals("RIFF")) {
                    // Bytes 28 to 31 of the header hold the little-endian byte rate.
                    int byteRate = (h[28] & 0xff) | (h[29] & 0xff) << 8 | (h[30] & 0xff) << 16 | (h[31] & 0xff) << 24;
                    // Data bytes (the length less the 44-byte header) divided by bytes per second:
                    // 24044 bytes at 8000 bytes a second play 3000 ms. Math.max keeps a zero rate
                    // from dividing by zero.
                    return (int) ((f.length() - 44) * 1000 / Math.max(1, byteRate));
                }
            } catch (Exception e) {
                // not a readable WAV file
            }
        }
        // Missing, short, unreadable or non-RIFF files all play ten seconds.
        return 10000;
    }

    // ---- the main looper, in step with real time ----

    /** Runs the app for ms milliseconds of real time. */
    public void pump(long ms) {
        long end = realNow() + ms;
        // The do-while loop runs at least one step, even for ms of 0.
        do {
            step();
            sleep(10);
        } while (realNow() < end);
    }

    /** Runs the app until an activity of that type is in front; it, or null when the time is up. */
    public <T extends Activity> T waitFor(Class<T> screen, long timeoutMs) {
        // Reuses the condition form, then checks again, so a timeout gives null rather than an
        // activity of another type.
        waitFor(() -> screen.isInstance(top()), timeoutMs);
        return screen.isInstance(top()) ? screen.cast(top()) : null;
    }

    /** Runs the app until the condition holds or the time is up; true when it holds. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = realNow() + timeoutMs;
        while (realNow() < end) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(10);
        }
        // One last check after the time is up, so a condition met during the final sleep still
        // counts.
        return condition.getAsBoolean();
    }

    private void step() {
        // How far the looper clock lags behind real time since launch. For example, 5000 ms of
        // real time against 4900 ms of uptime gained gives 100, and the looper idles 100 ms
        // forward. When a test has moved the clock ahead, behind is not positive, and idle() runs
        // only the tasks already due.
        long behind = clockStart + realNow() - realStart - SystemClock.uptimeMillis();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        if (behind > 0) {
            looper.idleFor(Duration.ofMillis(behind));
        } else {
            looper.idle();
        }
        // The system's parts run after the looper, so starts and finishes that were just posted
        // are handled in the same step.
        follow();
        tasks();
        playVideos();
        report();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    // ---- activities and services, as the system runs them ----

    private void follow() {
        ShadowActivity.IntentForResult started;
        // Each start recorded by the shadow application is taken once, and getNextStartedActivity
        // drains the same start from the plain list so both queues stay in step; the activity in
        // front counts as the caller.
        while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
            shadowOf(app).getNextStartedActivity();
            startActivity(started.intent, top(), started.requestCode);
        }
        // Iterates over a copy, because finished controllers are removed inside the loop.
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            Activity a = c.get();
            if (a.isFinishing()) {
                boolean wasTop = a == top();
                activities.remove(c);
                // Only the front activity's finish changes the screen: it is paused, its result
                // goes back, and the one below resumes. Finished activities lower in the stack are
                // just stopped and destroyed.
                if (wasTop) {
                    c.pause();
                    Activity caller = startedBy.remove(a);
                    Integer request = requestCodes.remove(a);
                    // A result goes back only for a request code of 0 or more and a caller still
                    // on the stack, as with startActivityForResult.
                    if (caller != null && request != null && request >= 0 && activities.contains(controllerOf(caller))) {
                        ShadowActivity shadow = shadowOf(a);
                        shadowOf(caller).receiveResult(a.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
                    }
                    if (!activities.isEmpty()) {
                        // The new front activity runs restart, resume and postResume, coming back
                        // from the stopped state.
                        activities.get(activities.size() - 1).restart().resume().postResume();
                    }
                }
                c.stop().destroy();
            }
        }
        Intent service;
        // A repeated start of a running service reuses its controller and only delivers a new
        // command.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            startService(service);
        }
        // A stop for a service that is not running is ignored.
        while ((service = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = services.remove(service.getComponent().getClassName());
            if (c != null) {
                c.destroy();
            }
        }
        // Services that stopped themselves are destroyed too; the loop runs over a copy because
        // the map changes.
        for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                services.remove(e.getKey()).destroy();
            }
        }
    }

    /**
     * A linear search of the stack, giving null once the activity has been removed.
     */
    private ActivityController<? extends Activity> controllerOf(Activity a) {
        for (ActivityController<? extends Activity> c : activities) {
            if (c.get() == a) {
                return c;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent, Activity caller, int requestCode) {
        // Implicit intents are resolved by the app's package manager; one that does not resolve
        // belongs to the system or to another app, and is only recorded and printed.
        if (intent.getComponent() == null) {
            ResolveInfo own = app.getPackageManager().resolveActivity(intent, 0);
            if (own == null) {
                // an activity of the system or of another app (the installer, say): told, not run
                systemIntents.add(intent);
                System.out.println("intent: " + intent);
                return;
            }
            intent.setClassName(own.activityInfo.packageName, own.activityInfo.name);
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName(), true, app.getClassLoader());
            // The activity in front is paused before the new one is built, and stopped after the
            // new one's setup, in Android's order.
            Activity below = top();
            if (below != null) {
                controllerOf(below).pause();
            }
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
            activities.add(c);
            // Only starts with a caller get result bookkeeping; the launch from the launcher has
            // none.
            if (caller != null) {
                startedBy.put(c.get(), caller);
                requestCodes.put(c.get(), requestCode);
            }
            // setup runs the create, start, postCreate, resume and visible steps, so the new
            // activity is in front at once.
            c.setup();
            // The activity below is stopped only while it is still on the stack; controllerOf
            // gives null once it has gone.
            if (below != null && activities.contains(controllerOf(below))) {
                controllerOf(below).stop();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity for " + intent, e);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = services.get(name);
        try {
            if (c == null) {
                // On the first start, the service class is loaded with the app's class loader,
                // built with the intent and created once.
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name, true, app.getClassLoader()), intent);
                services.put(name, c);
                c.create();
            }
            // Every start delivers onStartCommand with flags 0 and start id 1.
            c.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no service for " + intent, e);
        }
    }

    /** The intents for activities outside the app (the installer, say), in the order started. */
    public List<Intent> systemIntents() {
        return systemIntents;
    }

    /** The activity in front, or null when the app has none left. */
    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** The dialog in front, or null. */
    public Dialog dialog() {
        // ShadowDialog keeps every dialog shown, in order; the newest one still showing is the one
        // in front.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /**
     * The running instance of that service, or null when it was never started or has been stopped
     * and destroyed.
     */
    public Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> c = services.get(type.getName());
        return c == null ? null : c.get();
    }

    // ---- what is on screen ----

    private void report() {
        Activity a = top();
        // Prints only when the activity in front changes.
        if (a != shown) {
            shown = a;
            System.out.println("screen: " + (a == null ? "(none: the app has ended)" : a.getClass().getSimpleName()));
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Set.add returns false for a dialog already printed.
            if (d.isShowing() && dialogsSeen.add(d)) {
                System.out.println("dialog: " + d.getClass().getSimpleName() + " " + texts(d.getWindow().getDecorView()));
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // toastsSeen moves past every toast printed, so each toast prints once.
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            View v = toasts.get(toastsSeen).getView();
            // A toast without a view is a plain text toast, so its text is taken from the latest
            // toast.
            String text = v == null ? ShadowToast.getTextOfLatestToast() : texts(v).toString();
            System.out.println("toast: " + text);
        }
    }

    /** The texts a view tree shows. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out; the order is a depth-first walk, with parents before their
        // children.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Writes a PNG of the front screen, with the dialog in front drawn over it. */
    public File screenshot(String step) {
        Activity a = top();
        if (a == null) {
            return null;
        }
        View decor = a.getWindow().getDecorView();
        // At least 1 by 1, so createBitmap still works before layout.
        int w = Math.max(1, decor.getWidth()), h = Math.max(1, decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A black background wherever the window draws nothing.
        canvas.drawColor(Color.BLACK);
        decor.draw(canvas);
        Dialog d = dialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            // The dialog is centred horizontally and placed vertically by its window gravity: at
            // the bottom, at the top, or centred otherwise. For example, a 400 px dialog on a 1080
            // px centred screen gets a top of 340.
            int gravity = d.getWindow().getAttributes().gravity & Gravity.VERTICAL_GRAVITY_MASK;
            int top = gravity == Gravity.BOTTOM ? h - dv.getHeight() : gravity == Gravity.TOP ? 0 : (h - dv.getHeight()) / 2;
            canvas.save();
            canvas.translate((w - dv.getWidth()) / 2f, top);
            dv.draw(canvas);
            canvas.restore();
        }
        screens.mkdirs();
        // Numbered names such as 001-MainActivity-start.png keep the shots in order within the
        // folder.
        File file = new File(screens, String.format("%03d-%s-%s.png", ++shots, a.getClass().getSimpleName(), step));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.out.println("png: " + file.getPath());
        return file;
    }

    // ---- the remote control ----

    /**
     * Presses a key of the remote control (a name of KEYS): down and up go into the input queue of the
     * window in front, as the system delivers them, so focus moves, dialogs and BACK work as on a TV.
     */
    public void key(String name) {
        // A name outside KEYS gives null, and unboxing it throws.
        int code = KEYS.get(name);
        Dialog d = dialog();
        // A showing dialog takes the keys before the activity under it; with no activity left, the
        // key goes nowhere.
        View window = d != null ? d.getWindow().getDecorView() : top() == null ? null : top().getWindow().getDecorView();
        if (window != null) {
            android.view.ViewRootImpl root = window.getViewRootImpl();
            // Keys reach only a focused window, so the front window is given the focus first, with
            // a step to let the change settle.
            if (!window.hasWindowFocus()) {
                // the window in front has the input focus
                root.windowFocusChanged(true);
                step();
            }
            long now = SystemClock.uptimeMillis();
            // Down and up go through the view root like real input, and both share the down time
            // as Android's key events do. The step between them lets the down's handlers run
            // before the up arrives.
            root.dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
            step();
            root.dispatchInputEvent(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        }
        // A final step runs what the key posted, so callers can check the state right after key().
        step();
    }

    /** Types text into the focused field of the window in front; false when no field has the focus. */
    public boolean text(String text) {
        Dialog d = dialog();
        // Only the focused view of the front window counts.
        View focus = d != null ? d.getWindow().getDecorView().findFocus()
                : top() == null ? null : top().getWindow().getDecorView().findFocus();
        if (!(focus instanceof EditText)) {
            return false;
        }
        // as typed: the cursor ends behind the text
        ((EditText) focus).setText(text);
        ((EditText) focus).setSelection(text.length());
        step();
        return true;
    }

    // ---- ways through the app that the tests share ----

    /** From the launch: past the first-run guide (three pages, when shown) to the login menu. */
    public Activity toLoginMenu() {
        // The first start shows the guide, while later starts go straight to the login menu.
        waitFor(() -> top() instanceof com.belretro.yjxyuetv.activity.GuideActivity
                || top() instanceof com.belretro.yjxyuetv.activity.LoginActivity, 15000);
        Activity guide = top() instanceof com.belretro.yjxyuetv.activity.GuideActivity ? top() : null;
        // At most three RIGHTs, stopping as soon as the guide is no longer in front.
        for (int i = 0; i < 3 && guide != null && top() == guide; i++) {
            key("RIGHT");
            pump(300);
        }
        return waitFor(com.belretro.yjxyuetv.activity.LoginActivity.class, 5000);
    }

    /** From the launch: the login menu, its demo login (two RIGHTs, OK), and the main screen. */
    public Activity loginDemo() {
        toLoginMenu();
        // From the first item of the login menu, two RIGHTs reach the demo login.
        key("RIGHT");
        pump(500);
        key("RIGHT");
        pump(500);
        key("OK");
        // Up to 30 seconds, since the login goes through the server before the main screen starts.
        return waitFor(com.belretro.yjxyuetv.activity.MainActivity.class, 30000);
    }

    /** From the launch: the login menu, the account login with that account and password, and the main screen. */
    public Activity login(String account, String password) {
        toLoginMenu();
        // One RIGHT reaches the account login.
        key("RIGHT");
        pump(500);
        key("OK");
        waitFor(com.belretro.yjxyuetv.activity.AccountLoginActity.class, 5000);
        // Each DOWN moves the focus into the next field before its text is typed, and the last
        // DOWN reaches the button that OK presses.
        key("DOWN");
        text(account);
        key("DOWN");
        text(password);
        key("DOWN");
        key("OK");
        return waitFor(com.belretro.yjxyuetv.activity.MainActivity.class, 30000);
    }

    /** The system's list of running tasks (ActivityManager.getRunningTasks): the app's one task while it has activities. */
    private void tasks() {
        // Refreshed at every step: one task whose base is the first activity on the stack and
        // whose top is the front one, or no task when the app has no activity.
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        if (top() != null) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.baseActivity = activities.get(0).get().getComponentName();
            task.topActivity = top().getComponentName();
            tasks.add(task);
        }
        shadowOf((ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setTasks(tasks);
    }

    /**
     * Reads the remote control from a stream, a key a line (OK, LEFT, RIGHT, UP, DOWN, MENU, BACK),
     * "wait N" to let N seconds pass, any other line as text for the focused field; a PNG after each.
     * Ends at the end of the stream, or when the app has no activity left.
     */
    public void run(InputStream in) {
        // A distinct String object: the loop tells the end marker by identity (==), so an input
        // line with the same text is not taken for it.
        String end = new String("end of input");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // A daemon thread reads the stream, so a blocking read never holds up the main loop or the
        // JVM's exit.
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                for (String line; (line = r.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(end);
        }, "remote-control");
        reader.setDaemon(true);
        reader.start();
        screenshot("start");
        // The loop ends at the end marker, or when no activity is left because the app has ended.
        while (top() != null) {
            String line = lines.poll();
            if (line == null) {
                // While no line is waiting, the app keeps running in 50 ms slices.
                pump(50);
                continue;
            }
            if (line == end) {
                break;
            }
            line = line.trim();
            if (KEYS.containsKey(line)) {
                System.out.println("key: " + line);
                key(line);
                // A second after each key lets the screen settle before the PNG is taken.
                pump(1000);
                screenshot(line);
            } else if (line.matches("wait \\d+")) {
                // For example, "wait 5" runs the app for 5000 ms.
                pump(1000L * Integer.parseInt(line.substring(5)));
                screenshot("wait");
            } else if (!line.isEmpty()) {
                System.out.println(text(line) ? "text: " + line : "text: no field has the focus");
                pump(300);
                screenshot("text");
            }
        }
    }

    // ---- the device's network ----

    /**
     * The device's network, as the system keeps it: online (connected) or offline, told to the app as
     * Android does, with the sticky CONNECTIVITY_ACTION broadcast (receivers get it when they register).
     * Called before launch, the app starts in that state; launch keeps the state it finds.
     */
    public static void network(boolean online) {
        Application app = RuntimeEnvironment.getApplication();
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        // Online means a connected ethernet network; offline means no active network at all.
        shadowOf(cm).setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_ETHERNET, 0,
                true, android.net.NetworkInfo.State.CONNECTED) : null);
        // The broadcast is sticky, so receivers that register later still get the current state.
        app.sendStickyBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
    }

    // ---- the server's data ----

    private static File data;

    /**
     * Edits the server's sample data in place; any exception it throws makes data() fail.
     */
    public interface DataChange {
        void change(org.json.JSONObject sample) throws Exception;
    }

    /**
     * From the next launch on, the server loads a changed copy of its data (stubs/data copied to
     * target/data-NAME, its sample.json edited by change); a null change goes back to the sample data.
     */
    public static void data(String name, DataChange change) {
        // A null change clears the data file so the next reset loads the sample data; the name is
        // not used in that case.
        if (change == null) {
            data = null;
            return;
        }
        try {
            java.nio.file.Path from = new File(System.getProperty("stubs.dir"), "data").toPath();
            java.nio.file.Path to = new File("target/data-" + name).getAbsoluteFile().toPath();
            // Copies the whole data tree, creating directories as they are met and replacing files
            // left by an earlier copy with the same name.
            try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(from)) {
                for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) walk::iterator) {
                    java.nio.file.Path target = to.resolve(from.relativize(p).toString());
                    if (java.nio.file.Files.isDirectory(p)) {
                        java.nio.file.Files.createDirectories(target);
                    } else {
                        java.nio.file.Files.copy(p, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            java.nio.file.Path json = to.resolve("sample.json");
            org.json.JSONObject sample = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(json), "UTF-8"));
            change.change(sample);
            java.nio.file.Files.write(json, sample.toString().getBytes("UTF-8"));
            // The server loads this file at the next launch's reset.
            data = json.toFile();
        } catch (Exception e) {
            throw new IllegalStateException("server data " + name, e);
        }
    }

    // ---- the package manager's signatures ----

    /**
     * Robolectric's package manager reads no signatures (neither of the installed app nor from a package
     * archive); the host plays that part: the installed app is signed, and the package archive at that
     * path reads as this app's package, signed alike, or (signedAlike false) by someone else.
     */
    public static void packageArchive(String path, boolean signedAlike) {
        Application app = RuntimeEnvironment.getApplication();
        // Only equality matters for these one-byte signatures: the app's own, and a different one
        // for an archive signed by someone else.
        android.content.pm.Signature ours = new android.content.pm.Signature(new byte[] {1});
        android.content.pm.PackageInfo archive = new android.content.pm.PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new android.content.pm.Signature[] {signedAlike ? ours : new android.content.pm.Signature(new byte[] {2})};
        // The installed package's own info gets the app's signature.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new android.content.pm.Signature[] {ours};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(path, archive);
    }

    // ---- the device's media decoder ----

    /** The path or URI a player was given: the data source keeps it in a field of its own. */
    static String pathOf(org.robolectric.shadows.util.DataSource source) {
        try {
            // Reads the private dataSource field by reflection; if the field is not there, the
            // source's toString is used instead.
            java.lang.reflect.Field f = source.getClass().getDeclaredField("dataSource");
            f.setAccessible(true);
            return (String) f.get(source);
        } catch (ReflectiveOperationException e) {
            return source.toString();
        }
    }

    /**
     * Play time summed for each VideoView; the weak keys drop the views of destroyed screens.
     */
    private final Map<android.widget.VideoView, long[]> videosPlayed = new java.util.WeakHashMap<>();
    private long videosChecked = realNow();

    /**
     * Plays the VideoViews of the screen in front as the device's decoder would: once a video has
     * played for its play time, it stops and tells its completion listener.
     */
    private void playVideos() {
        // elapsed is the real time since the previous call, and it is added to every video playing
        // now.
        long elapsed = realNow() - videosChecked;
        videosChecked += elapsed;
        Activity a = top();
        List<android.widget.VideoView> videos = new ArrayList<>();
        if (a != null) {
            findVideos(a.getWindow().getDecorView(), videos);
        }
        for (android.widget.VideoView v : videos) {
            org.robolectric.shadows.ShadowVideoView shadow = shadowOf(v);
            // A one-element array, so the counter created in the lambda can be updated in place.
            long[] played = videosPlayed.computeIfAbsent(v, k -> new long[1]);
            String source = shadow.getVideoPath() != null ? shadow.getVideoPath() : shadow.getVideoURIString();
            // Only time spent playing adds up: a ten-second video stops once its playing steps sum
            // to 10000 ms.
            if (v.isPlaying() && (played[0] += elapsed) >= playTime(source)) {
                // Reset so that a replay in the same view starts again from zero.
                played[0] = 0;
                v.pause();
                if (shadow.getOnCompletionListener() != null) {
                    // The completion listener is told with a null MediaPlayer.
                    shadow.getOnCompletionListener().onCompletion(null);
                }
            }
        }
    }

    private static void findVideos(View v, List<android.widget.VideoView> out) {
        if (v instanceof android.widget.VideoView) {
            // A VideoView's own children are not searched.
            out.add((android.widget.VideoView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                findVideos(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    // ---- keys that the app injects ----

    private static AppHost current;

    /**
     * The system's input manager: key events that the app injects (Instrumentation.sendKeyDownUpSync, from a
     * worker thread) go into the input queue of the window in front, as the remote control's keys do.
     */
    private static void deliverInjectedKeys(AppHost host) {
        // Static, because the proxy below lives in the process-wide input manager and must reach
        // the latest host.
        current = host;
        Object global = android.hardware.input.InputManagerGlobal.getInstance();
        Object system = org.robolectric.util.ReflectionHelpers.getField(global, "mIm");
        // The proxy is installed only once; later launches only change current.
        if (!(java.lang.reflect.Proxy.isProxyClass(system.getClass()) && java.lang.reflect.Proxy.getInvocationHandler(system) instanceof InjectedKeys)) {
            org.robolectric.util.ReflectionHelpers.setField(global, "mIm", java.lang.reflect.Proxy.newProxyInstance(system.getClass().getClassLoader(),
                    system.getClass().getInterfaces(), new InjectedKeys(system)));
        }
    }

    private static class InjectedKeys implements java.lang.reflect.InvocationHandler {
        private final Object system;

        InjectedKeys(Object system) {
            this.system = system;
        }

        @Override
        public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable {
            // Only injected key events are taken over: they are posted to the main looper for the
            // front window (a dialog first), and the call reports success at once. Every other
            // call goes to the real input manager.
            if (method.getName().startsWith("injectInputEvent") && args[0] instanceof KeyEvent) {
                KeyEvent event = (KeyEvent) args[0];
                // Posting moves the dispatch from the app's worker thread to the main looper,
                // where the next step runs it.
                new android.os.Handler(Looper.getMainLooper()).post(() -> {
                    Dialog d = current.dialog();
                    Activity a = current.top();
                    View window = d != null ? d.getWindow().getDecorView() : a == null ? null : a.getWindow().getDecorView();
                    if (window != null) {
                        window.getViewRootImpl().dispatchInputEvent(event);
                    }
                });
                return true;
            }
            try {
                return method.invoke(system, args);
            } catch (java.lang.reflect.InvocationTargetException e) {
                // Unwraps the reflection wrapper, so callers see the original exception.
                throw e.getCause();
            }
        }
    }
}
