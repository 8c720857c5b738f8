/*
 * Runs the app's launcher activity under Robolectric as one JUnit test and plays text-encoded user
 * actions against it. Afterwards it prints what the windows and system services show and saves a
 * PNG of the screen. launchLauncherActivity sets up the device in phone(), builds the launch
 * intent and hands each action to apply. Between steps, pass advances both real time and the main
 * looper's clock. step moves the looper, runs scrolls and redraws, initialises speech engines and
 * reports finishing and permission requests, so waits here go through pass. windows, views and
 * find locate targets, touch, gesture and pinch inject finger events, and the print methods report
 * the final state.
 */
package com.zendelix.run;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.method.PasswordTransformationMethod;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonElement;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.zendelix.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowUiAutomation;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's screen for {@link AppLauncher} (not a unit test: surefire skips it): a device online
 * on Wi-Fi, with a camera, motion sensors, GPS and a speech engine; its clock runs in step with
 * real time. Actions, in the system property app.actions, separated by ';' (see README's Start):
 * intent:ACTION|URI|key=value..., tap:X, longtap:X, drag:X>DX,DY, longdrag:X>DX,DY, type:ID=TEXT,
 * submit:ID, back, wait:MS, await:TEXT, grant:PERMISSION, fix:LAT,LON[,ALT], maptap:LAT,LON,
 * maplongtap:LAT,LON, mapdrag:LAT,LON>LAT,LON, maplongdrag:LAT,LON>LAT,LON, mappinch:LAT,LON>FACTOR.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchSession {

    /**
     * Settling time, in both real and looper milliseconds, after each action; it is doubled after
     * launch.
     */
    private static final long SETTLE_MS = 1000;
    /**
     * Upper bound, in real time, for await, which polls every 100 ms.
     */
    private static final long AWAIT_MS = 30_000;

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> controller;
    /**
     * Engines seen so far, in first-seen order. Membership makes onInit(SUCCESS) go out once per
     * instance, and printSystem reads their spoken text.
     */
    private final Set<TextToSpeech> speakers = new LinkedHashSet<>();
    /**
     * The last permission request already printed, compared by identity so each new request object
     * is reported once.
     */
    private PermissionsRequest asked;
    /**
     * The previous GPS location, from which the next one derives speed and bearing.
     */
    private Location lastFix;
    /**
     * Mirrors the activity's isFinishing after each step; the action loop stops once it is true.
     */
    private boolean finished;
    /**
     * Real time at the previous step; the gap to now is how far step moves the looper.
     */
    private long clock = System.currentTimeMillis();
    /**
     * Looper uptime of the last redraw pass, which sets the 100 ms redraw interval.
     */
    private long drawn;
    /**
     * Offscreen bitmap reused for redraws. It is replaced only when a window is larger in either
     * dimension, and its pixels are never read.
     */
    private Bitmap frame;

    @Test
    public void launchLauncherActivity() throws Exception {
        StandInServer.start();
        phone();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        List<String> actions = new ArrayList<>();
        // Blank entries are dropped, so "tap:A;;tap:B;" yields two actions, each trimmed.
        for (String a : System.getProperty("app.actions", "").split(";")) if (!a.trim().isEmpty()) actions.add(a.trim());
        // Only a leading intent: action shapes the launch intent and is removed from the list;
        // substring(7) drops the "intent:" prefix. Later intent: actions go through apply as new
        // intents to the running activity.
        if (!actions.isEmpty() && actions.get(0).startsWith("intent:")) {
            System.out.println("> " + actions.get(0));
            fill(launch, actions.remove(0).substring(7));
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup drives the activity to resumed; visible makes its window shown, so windows() lists
        // it.
        controller = Robolectric.buildActivity(cls, launch).setup().visible();
        pass(2 * SETTLE_MS);
        for (String action : actions) {
            if (finished) break;
            System.out.println("> " + action);
            // An IllegalArgumentException or IllegalStateException is printed and the run moves on
            // to the next action. Causes include an unknown verb, a view not found, a map not
            // ready, or a bad number, since NumberFormatException is an IllegalArgumentException.
            // Any other exception ends the test.
            try {
                apply(action);
            } catch (IllegalArgumentException | IllegalStateException e) {
                System.out.println("  " + e.getMessage());
            }
            // Lets posted work and animations run before the next action is applied.
            pass(SETTLE_MS);
        }
        // Printed only after all actions have run, topmost window first.
        for (View root : windows()) printWindow(root);
        printSystem();
        Bitmap bitmap = screenshot();
        // Uses the path AppLauncher set, or target/screenshot.png; a relative path resolves
        // against the working directory.
        File out = new File(System.getProperty("app.screenshot", "target/screenshot.png")).getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + " -> " + out);
    }

    /** Every window drawn at its place, bottom first; a dialog dims what lies behind it. */
    private static Bitmap screenshot() {
        List<View> windows = windows();
        // The last entry in windows() order is the bottom window, and its size sets the bitmap's.
        View bottom = windows.get(windows.size() - 1);
        Bitmap bitmap = Bitmap.createBitmap(bottom.getWidth(), bottom.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Drawn from the end of the list toward the start, so upper windows cover lower ones. A
        // dimming window first paints black with dimAmount as its alpha over everything already
        // drawn: 0.6 gives 60% black.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View root = windows.get(i);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb(params.dimAmount, 0, 0, 0));
            int[] at = new int[2];
            // Each window is shifted to its screen position, so a centred dialog lands in the
            // middle of the bitmap.
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    /** Online on Wi-Fi, a camera and the motion sensors, in touch mode. */
    private void phone() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Both the older NetworkInfo and the NetworkCapabilities report Wi-Fi with internet, so
        // the app sees it whichever API it asks.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Attached to the active network, so capabilities looked up for getActiveNetwork() return
        // this object.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE,
                Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_PRESSURE}) {
            // These five sensor types are the ones registered with the sensor manager.
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        for (String feature : new String[] {PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_ANY,
                PackageManager.FEATURE_LOCATION_GPS}) {
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        }
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // frames come every 16 ms as the clock passes, instead of each one moving the clock itself
        ShadowChoreographer.setPaused(true);
        // Paired with the paused choreographer, so frame callbacks fall due only as step advances
        // the looper.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    /** ACTION|URI|key=value...: a string extra for each key. */
    private static void fill(Intent intent, String spec) {
        // For "VIEW|geo:1,2|q=hut" this sets action VIEW, data geo:1,2 and extra q=hut. An empty
        // first part clears the action, and a key without "=" gets an empty string.
        String[] parts = spec.split("\\|");
        intent.setAction(parts[0].isEmpty() ? null : parts[0]);
        if (parts.length > 1 && !parts[1].isEmpty()) intent.setData(Uri.parse(parts[1]));
        for (int i = 2; i < parts.length; i++) {
            String[] kv = parts[i].split("=", 2);
            intent.putExtra(kv[0], kv.length > 1 ? kv[1] : "");
        }
    }

    // ---- time: the main looper's clock follows real time, as on a phone

    /** MS pass on the phone: as much real time, and as much of its clock (which runs slower while its main thread is busy). */
    private void pass(long ms) {
        // Both deadlines must pass. A step moves the looper by at most 100 ms, so a busy main
        // thread lets looper time fall behind real time. Example: in pass(1000), a step whose
        // main-thread work took 300 ms advances the looper only 100 ms, and further steps follow
        // until uptime also reaches 1000 ms more.
        long end = System.currentTimeMillis() + ms;
        long clockEnd = SystemClock.uptimeMillis() + ms;
        // do-while runs at least one step, even for wait:0.
        do {
            step();
        } while (System.currentTimeMillis() < end || SystemClock.uptimeMillis() < clockEnd);
    }

    private void step() {
        try {
            // The 5 ms sleep keeps the loop from spinning and lets real time move between steps.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        long now = System.currentTimeMillis();
        // The real time elapsed since the previous step, clamped to 1..100 ms: time always moves,
        // but a long stall jumps timers forward by no more than 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, Math.min(100, now - clock))));
        clock = now;
        // a frame: what moves as it is drawn (a drawer's slide, a smooth scroll) takes its next step
        for (View root : windows()) for (View v : views(root)) v.computeScroll();
        // and, every tenth of a second, the windows that asked to be drawn again are (a cross-fade takes its next step)
        if (SystemClock.uptimeMillis() - drawn >= 100) {
            drawn = SystemClock.uptimeMillis();
            for (View root : windows()) {
                // Clean windows and windows not yet laid out (zero size) are skipped, since a
                // bitmap needs a positive size.
                if (!root.isDirty() || root.getWidth() == 0 || root.getHeight() == 0) continue;
                if (frame == null || frame.getWidth() < root.getWidth() || frame.getHeight() < root.getHeight()) {
                    frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                }
                // Drawing advances draw-time animations; the pixels land in the shared frame and
                // are discarded.
                root.draw(new Canvas(frame));
            }
        }
        // the speech engine starts as a phone's does: it reports itself ready
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // add returns false for an engine already seen, so each instance's init listener is called
        // once; only the newest instance is checked each step.
        if (tts != null && speakers.add(tts)) shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Printed on the step where finishing first turns true.
        if (activity().isFinishing() && !finished) System.out.println("  the activity finishes: the app is closed, no further action reaches it");
        finished = activity().isFinishing();
        PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        // Compared by reference: a new request object is reported even if it asks for the same
        // permissions again.
        if (request != null && request != asked) {
            asked = request;
            System.out.println("  the app asks for " + String.join(", ", request.requestedPermissions));
        }
    }

    private Activity activity() {
        return controller.get();
    }

    // ---- actions

    private void apply(String action) {
        // The verb is the text before the first ":" and the argument everything after it.
        // "type:f=a:b" gives verb type and argument "f=a:b"; an action without ":", such as back,
        // has an empty argument.
        String verb = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
        String arg = action.contains(":") ? action.substring(action.indexOf(':') + 1) : "";
        switch (verb) {
            case "type": {
                String[] kv = arg.split("=", 2);
                // The field is tapped first so it gains focus as under a finger; then its text is
                // replaced and the cursor moved to the end. A key without "=" empties the field.
                EditText field = (EditText) find(kv[0]);
                gesture(centre(field), null, 0);
                pass(300);
                field.setText(kv.length > 1 ? kv[1] : "");
                field.setSelection(field.length());
                return;
            }
            case "submit": {
                TextView field = (TextView) find(arg);
                // The action bits of imeOptions choose what is sent: actionSearch sends
                // IME_ACTION_SEARCH, and a field with none set gets IME_ACTION_DONE.
                int ime = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
                field.onEditorAction(ime == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : ime);
                return;
            }
            case "back":
                // A full key press, down then up, each stamped with the current uptime.
                for (int a : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    long now = SystemClock.uptimeMillis();
                    ShadowUiAutomation.injectInputEvent(new KeyEvent(now, now, a, KeyEvent.KEYCODE_BACK, 0));
                }
                return;
            case "wait": pass(Long.parseLong(arg)); return;
            case "await": {
                // Polls in 100 ms passes until the text appears in a view or a toast, up to
                // AWAIT_MS of real time. A miss is printed rather than thrown, so later actions
                // still run.
                long end = System.currentTimeMillis() + AWAIT_MS;
                while (!shows(arg) && System.currentTimeMillis() < end) pass(100);
                if (!shows(arg)) System.out.println("  \"" + arg + "\" not shown after " + AWAIT_MS / 1000 + " s");
                return;
            }
            // A bare name gets the android.permission. prefix (grant:CAMERA grants
            // android.permission.CAMERA); a name containing a dot is used as given.
            case "grant": grant(arg.contains(".") ? arg : "android.permission." + arg); return;
            case "fix": fix(arg.split(",")); return;
            case "intent": {
                // Handed to the running activity through the controller's newIntent, not started
                // as a new launch.
                Intent intent = new Intent(app, activity().getClass());
                fill(intent, arg);
                controller.newIntent(intent);
                return;
            }
            default:
        }
        // finger gestures: [map][long](tap|drag), mappinch
        boolean map = verb.startsWith("map");
        String kind = map ? verb.substring(3) : verb;
        boolean hold = kind.startsWith("long");
        kind = hold ? kind.substring(4) : kind;
        // A long press holds for the long-press timeout plus 300 ms; a plain tap or drag holds 80
        // ms.
        long holdMs = hold ? ViewConfiguration.getLongPressTimeout() + 300 : 80;
        String[] ends = arg.split(">", 2);
        // && binds tighter than ||, so a tap is accepted with or without ">", while a drag needs
        // both ends. For a tap only the part before any ">" is used.
        if (kind.equals("tap") || kind.equals("drag") && ends.length == 2) {
            PointF from = map ? onMap(ends[0]) : centre(find(ends[0]));
            PointF to = null;
            if (kind.equals("drag")) {
                float density = app.getResources().getDisplayMetrics().density;
                String[] d = ends[1].split(",");
                // On views the drag offset is in dp, scaled by density: at xhdpi (density 2),
                // drag:List>0,-200 moves the finger 400 pixels up from the view's centre.
                to = map ? onMap(ends[1])
                        : new PointF(from.x + Float.parseFloat(d[0]) * density, from.y + Float.parseFloat(d[1]) * density);
            }
            gesture(from, to, holdMs);
            return;
        }
        if (verb.equals("mappinch") && ends.length == 2) {
            pinch(onMap(ends[0]), Float.parseFloat(ends[1]));
            return;
        }
        // Unknown verbs end here, as do drags or pinches missing their ">" part.
        throw new IllegalArgumentException("unknown action " + action);
    }

    /** Granted, and the app's pending request for it answered. */
    private void grant(String permission) {
        // Granted at once; the result callback follows only if the activity's last request
        // includes this permission.
        shadowOf(app).grantPermissions(permission);
        PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        if (request == null || !List.of(request.requestedPermissions).contains(permission)) return;
        int[] results = new int[request.requestedPermissions.length];
        // Each requested permission is checked afresh, so others in the same request that were not
        // granted report denied.
        for (int i = 0; i < results.length; i++) results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
        // Called directly on the activity, answering its request the way the system would.
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** A GPS fix through the location manager; speed and bearing from the previous fix, as a receiver reports them. */
    private void fix(String[] c) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(c[0]));
        fix.setLongitude(Double.parseDouble(c[1]));
        if (c.length > 2) fix.setAltitude(Double.parseDouble(c[2]));
        // Every fix claims 5 m accuracy.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Speed is the distance from the previous fix divided by the elapsed-realtime gap in
        // seconds: 20 m over 10 s gives 2 m/s. The first fix, or one at the same instant, carries
        // no speed or bearing.
        if (lastFix != null && fix.getElapsedRealtimeNanos() > lastFix.getElapsedRealtimeNanos()) {
            fix.setSpeed((float) (lastFix.distanceTo(fix) / ((fix.getElapsedRealtimeNanos() - lastFix.getElapsedRealtimeNanos()) / 1e9)));
            fix.setBearing(lastFix.bearingTo(fix));
        }
        lastFix = fix;
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /** A finger put down at from (screen pixels), held, moved to to (if any) and lifted, through the windows. */
    private void gesture(PointF from, PointF to, long holdMs) {
        // Every event of one gesture shares this down time.
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, from);
        pass(holdMs);
        if (to != null) {
            // The move is split into ten equal steps, 20 ms of both clocks apart, ending exactly
            // on the target.
            for (int i = 1; i <= 10; i++) {
                touch(down, MotionEvent.ACTION_MOVE, new PointF(from.x + (to.x - from.x) * i / 10, from.y + (to.y - from.y) * i / 10));
                pass(20);
            }
        }
        touch(down, MotionEvent.ACTION_UP, to != null ? to : from);
    }

    /** Two fingers about the centre, moved apart (factor above 1) or together, along the diagonal. */
    private void pinch(PointF c, float factor) {
        // The starting half-spread per axis, in pixels: 10 dp when spreading, 10/factor dp when
        // closing, so the smaller spread is always 10 dp. At xhdpi, factor 2 goes from 20 to 40
        // px, and factor 0.5 from 40 to 20 px.
        float from = (factor >= 1 ? 10 : 10 / factor) * app.getResources().getDisplayMetrics().density;
        long down = SystemClock.uptimeMillis();
        // The first finger goes down alone at the upper-left point; the loop's first event adds
        // the second finger at the lower-right.
        touch(down, MotionEvent.ACTION_DOWN, new PointF(c.x - from, c.y - from));
        for (int i = 0; i <= 10; i++) {
            float half = from * (1 + (factor - 1) * i / 10);
            PointF[] at = {new PointF(c.x - half, c.y - half), new PointF(c.x + half, c.y + half)};
            // POINTER_DOWN with index 1 in the pointer-index bits announces the second pointer;
            // every later event moves both.
            touch(down, i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE, at);
            pass(20);
            if (i == 10) {
                // Held 100 ms at the final spread; then pointer 1 lifts, and pointer 0 lifts with
                // ACTION_UP.
                pass(100);
                touch(down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, at);
                touch(down, MotionEvent.ACTION_UP, at[0]);
            }
        }
    }

    /**
     * Builds one MotionEvent with a finger pointer per point, ids 0 upward in order and full
     * pressure. The event time is the current uptime, and the source is the touchscreen.
     */
    private static void touch(long down, int action, PointF... at) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[at.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[at.length];
        for (int i = 0; i < at.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[i].x;
            coords[i].y = at[i].y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        ShadowUiAutomation.injectInputEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.length, ids, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** The centre of the view's shown part on the screen; a view out of sight is scrolled into it first. */
    private PointF centre(View v) {
        Rect shown = new Rect();
        // A view less than half visible in either direction is asked onto the screen with
        // immediate scrolling. After that, any visible part is enough, and its centre is used.
        if (!v.getGlobalVisibleRect(shown) || shown.width() < v.getWidth() / 2 || shown.height() < v.getHeight() / 2) {
            v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
            pass(300);
            if (!v.getGlobalVisibleRect(shown)) throw new IllegalStateException("the view lies out of sight");
        }
        int[] window = new int[2];
        // The visible rectangle is in window coordinates, so the window's screen position is
        // added.
        v.getRootView().getLocationOnScreen(window);
        return new PointF(window[0] + shown.exactCenterX(), window[1] + shown.exactCenterY());
    }

    /** The screen point of LAT,LON on the topmost shown map. */
    private PointF onMap(String latLon) {
        String[] c = latLon.split(",");
        // Takes the first shown MapView in windows() order, searching each window depth-first.
        MapView view = (MapView) windows().stream().flatMap(w -> views(w).stream())
                .filter(v -> v instanceof MapView && v.isShown()).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no map shown"));
        PointF p = mapOf(view).getProjection().toScreenLocation(new LatLng(Double.parseDouble(c[0]), Double.parseDouble(c[1])));
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // A point outside the map's view is reported but still returned, so the gesture may land
        // on other views.
        if (p.x < 0 || p.y < 0 || p.x > view.getWidth() || p.y > view.getHeight()) System.out.println("  " + latLon + " is off the map's view");
        return new PointF(at[0] + p.x, at[1] + p.y);
    }

    /**
     * The callback fills the one-element array only if it runs during getMapAsync; otherwise the
     * map counts as not ready.
     */
    private static MapboxMap mapOf(MapView view) {
        MapboxMap[] map = new MapboxMap[1];
        view.getMapAsync(m -> map[0] = m);
        if (map[0] == null) throw new IllegalStateException("the map is not ready");
        return map[0];
    }

    // ---- windows: the activity's, dialogs, sheets and popups, topmost first

    private static List<View> windows() {
        // WindowManagerGlobal keeps parallel lists of root views and layout params, read here by
        // reflection; one index refers to the same window in both.
        Object global = WindowManagerGlobal.getInstance();
        List<ViewRootImpl> roots = ReflectionHelpers.getField(global, "mRoots");
        List<WindowManager.LayoutParams> params = ReflectionHelpers.getField(global, "mParams");
        List<Integer> order = new ArrayList<>();
        // Keeps only windows whose root view exists and is shown.
        for (int i = 0; i < roots.size(); i++) if (roots.get(i).getView() != null && roots.get(i).getView().isShown()) order.add(i);
        // Sorted by window type, then by index, and the whole order reversed. Higher types come
        // first, and among equal types the most recently added window does. Example: the activity
        // (type 1, index 0) and a dialog (type 2, index 1) give the dialog, then the activity.
        order.sort(Comparator.<Integer>comparingInt(i -> params.get(i).type).thenComparingInt(i -> i).reversed());
        return order.stream().map(i -> roots.get(i).getView()).collect(Collectors.toList());
    }

    /**
     * A pre-order list: the view itself, then each child's subtree in child order.
     */
    private static List<View> views(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(views(g.getChildAt(i)));
        }
        return out;
    }

    /** The shown view of the topmost window holding one whose id name, text, description or tag is the key (the last drawn, on screen if any). */
    private static View find(String key) {
        // Windows are searched topmost first, and the first window with any match wins, even if a
        // lower window holds a match too.
        for (View root : windows()) {
            View match = null;
            for (View v : views(root)) {
                CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
                CharSequence desc = v.getContentDescription();
                // The id entry name must match exactly; text (trimmed), content description and a
                // String tag match ignoring case.
                if (v.isShown() && (key.equals(idName(v)) || text != null && key.equalsIgnoreCase(text.toString().trim())
                        || desc != null && key.equalsIgnoreCase(desc.toString())
                        || v.getTag() instanceof String && key.equalsIgnoreCase((String) v.getTag()))
                        && (match == null || v.getGlobalVisibleRect(new Rect()) || !match.getGlobalVisibleRect(new Rect()))) {
                    // A later match replaces the earlier one unless the later is off screen while
                    // the earlier is on it. With two "OK" buttons, the second scrolled out of
                    // sight, the first is kept.
                    match = v;
                }
            }
            if (match != null) return match;
        }
        throw new IllegalArgumentException("no shown view named " + key);
    }

    /**
     * True if any shown TextView contains the text as a case-sensitive substring, or any toast
     * recorded so far does.
     */
    private boolean shows(String text) {
        for (View root : windows()) {
            for (View v : views(root)) {
                if (v.isShown() && v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
            }
        }
        return shadowOf(app).getShownToasts().stream().anyMatch(t -> toastText(t).contains(text));
    }

    /**
     * The resource entry name, such as search_edit. It is null for a view without an id, or when
     * the lookup throws for an id that is not a resource.
     */
    private static String idName(View v) {
        try {
            return v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    private static void printWindow(View root) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        int[] at = new int[2];
        root.getLocationOnScreen(at);
        // The base application type is the activity, anything below FIRST_SUB_WINDOW is reported
        // as a dialog, and everything from there up as a popup.
        String kind = params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION ? "activity"
                : params.type < WindowManager.LayoutParams.FIRST_SUB_WINDOW ? "dialog" : "popup";
        System.out.println("window (" + kind + ") " + params.getTitle() + " at " + at[0] + "," + at[1] + " " + root.getWidth() + "x" + root.getHeight() + ":");
        for (View v : views(root)) {
            if (!v.isShown()) continue;
            if (v instanceof MapView) printFeatures((MapView) v);
            CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
            // A password field prints one bullet per character instead of its text.
            if (text != null && ((TextView) v).getTransformationMethod() instanceof PasswordTransformationMethod) text = "•".repeat(text.length());
            CharSequence hint = v instanceof EditText ? ((EditText) v).getHint() : null;
            CharSequence desc = v.getContentDescription();
            // Precedence: non-empty text in quotes, else an EditText hint in parentheses, else a
            // clickable view's description in brackets. A view with none of these prints only if
            // it is a toggle.
            String shown = text != null && text.length() > 0 ? "\"" + text.toString().replace('\n', ' ') + "\""
                    : hint != null ? "(" + hint + ")" : desc != null && v.isClickable() ? "[" + desc + "]" : null;
            // Every CompoundButton counts as a toggle, but another Checkable only while it is
            // checked.
            boolean toggle = v instanceof CompoundButton || v instanceof Checkable && ((Checkable) v).isChecked();
            if (shown == null && !toggle) continue;
            String id = idName(v);
            System.out.println(("  " + (id != null ? "#" + id + " " : "") + (shown != null ? shown : "")).stripTrailing()
                    + (toggle ? ((Checkable) v).isChecked() ? " [on]" : " [off]" : "")
                    + (!v.isEnabled() ? " (disabled)" : ""));
        }
    }

    /** The features the map shows in its view, top layer first. */
    private static void printFeatures(MapView view) {
        MapboxMap map;
        try {
            // A map that is not ready, or has no style loaded, prints nothing.
            map = mapOf(view);
        } catch (IllegalStateException e) {
            return;
        }
        if (map.getStyle() == null) return;
        CameraPosition camera = map.getCameraPosition();
        System.out.println(String.format("  map at %.5f,%.5f zoom %.1f", camera.target.getLatitude(), camera.target.getLongitude(), camera.zoom));
        List<Layer> layers = new ArrayList<>(map.getStyle().getLayers());
        // Layers run in reverse style order, so the top layer prints first. Each layer is queried
        // over the whole view on its own, so a feature prints under each layer that renders it.
        for (int i = layers.size() - 1; i >= 0; i--) {
            for (Feature f : map.queryRenderedFeatures(new RectF(0, 0, view.getWidth(), view.getHeight()), layers.get(i).getId())) {
                StringBuilder line = new StringBuilder("  map " + layers.get(i).getId() + ": " + describe(f.geometry()));
                if (f.properties() != null) {
                    for (Map.Entry<String, JsonElement> p : f.properties().entrySet()) {
                        // Only primitive property values print; objects and arrays are skipped.
                        if (p.getValue().isJsonPrimitive()) line.append(' ').append(p.getKey()).append('=').append(p.getValue().getAsString());
                    }
                }
                System.out.println(line);
            }
        }
    }

    private static String describe(Geometry g) {
        if (g instanceof Point) return String.format("Point %.5f,%.5f", ((Point) g).latitude(), ((Point) g).longitude());
        String json = g == null ? "" : g.toJson();
        List<Double> n = new ArrayList<>();
        // Every number in the GeoJSON text is taken in order as longitude/latitude pairs. The
        // first pair is the start, the last pair the end, and half the count is the point count. A
        // LineString [[8.1,47.2],[8.3,47.4]] prints "2 points from 47.20000,8.10000 to
        // 47.40000,8.30000".
        for (Matcher m = Pattern.compile("-?\\d+(\\.\\d+)?([eE]-?\\d+)?").matcher(json); m.find(); ) n.add(Double.parseDouble(m.group()));
        return (g == null ? "none" : g.type()) + (n.size() < 2 ? "" : String.format(" %d points from %.5f,%.5f to %.5f,%.5f",
                n.size() / 2, n.get(1), n.get(0), n.get(n.size() - 1), n.get(n.size() - 2)));
    }

    // ---- what the app hands to the system

    private void printSystem() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Each notification prints its title, its text if any, and its action titles in brackets.
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            StringBuilder line = new StringBuilder("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
            if (n.extras.getCharSequence(Notification.EXTRA_TEXT) != null) line.append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.actions != null) for (Notification.Action a : n.actions) line.append(" [").append(a.title).append(']');
            System.out.println(line);
        }
        for (TextToSpeech tts : speakers) for (String s : shadowOf(tts).getSpokenTextList()) System.out.println("spoken: " + s);
        for (Toast t : shadowOf(app).getShownToasts()) System.out.println("toast: " + toastText(t));
        // The started-activity and started-service queues are emptied as they print, each intent
        // once.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) System.out.println("started activity: " + describe(i));
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) System.out.println("started service: " + describe(i));
        for (View root : windows()) {
            for (View v : views(root)) {
                if (!(v instanceof WebView) || !v.isShown()) continue;
                ShadowWebView web = shadowOf((WebView) v);
                // Shows the last loadUrl, else the base URL of loadDataWithBaseURL, else the MIME
                // type of loadData.
                String url = web.getLastLoadedUrl() != null ? web.getLastLoadedUrl()
                        : web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().baseUrl
                        : web.getLastLoadData() != null ? "data " + web.getLastLoadData().mimeType : "nothing";
                System.out.println("web view " + (idName(v) != null ? "#" + idName(v) + " " : "") + "loaded " + url);
            }
        }
    }

    /**
     * Reads the text field of the toast's shadow by reflection; String.valueOf turns an unset text
     * into "null".
     */
    private static String toastText(Toast toast) {
        Object text = ReflectionHelpers.getField(Shadow.extract(toast), "text");
        return String.valueOf(text);
    }

    /**
     * Gives the short component class name, then the action, data and type if set, then each extra
     * as key=value, with an Intent extra described recursively in parentheses. trim drops the
     * leading space when there is no component.
     */
    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder(intent.getComponent() != null ? intent.getComponent().getShortClassName() : "");
        for (Object part : new Object[] {intent.getAction(), intent.getData(), intent.getType()}) if (part != null) s.append(' ').append(part);
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                s.append(' ').append(key).append('=').append(value instanceof Intent ? "(" + describe((Intent) value) + ")" : value);
            }
        }
        return s.toString().trim();
    }
}
