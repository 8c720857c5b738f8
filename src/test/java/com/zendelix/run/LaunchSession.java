package com.zendelix.run;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zendelix.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's screen for {@link AppLauncher} (not a unit test: surefire skips it). Actions, in
 * the system property app.actions, separated by ';':
 * <ul>
 *   <li>intent:ACTION|URI (first only): start the launcher activity with this intent</li>
 *   <li>tap:X, longtap:X: click / long-click the view whose id name, text or description is X</li>
 *   <li>type:ID=TEXT: put TEXT into the field with id name ID; submit:ID: its IME action</li>
 *   <li>back: the Back key; wait:MS: let MS milliseconds of the main looper pass</li>
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchSession {

    @Test
    public void launchLauncherActivity() throws Exception {
        StandInServer.start();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        List<String> actions = new ArrayList<>();
        for (String a : System.getProperty("app.actions", "").split(";")) if (!a.trim().isEmpty()) actions.add(a.trim());
        if (!actions.isEmpty() && actions.get(0).startsWith("intent:")) {
            String[] parts = actions.remove(0).substring(7).split("\\|", 2);
            launch.setAction(parts[0]);
            if (parts.length > 1) launch.setData(Uri.parse(parts[1]));
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup().visible();
        Activity activity = controller.get();
        idle();
        for (String action : actions) {
            System.out.println("> " + action);
            apply(activity, action);
            idle();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("visible texts:");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("app.screenshot", "target/screenshot.png")).getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + " -> " + out);
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    private static void apply(Activity activity, String action) {
        String verb = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
        String arg = action.contains(":") ? action.substring(action.indexOf(':') + 1) : "";
        View root = activity.getWindow().getDecorView();
        switch (verb) {
            case "tap": find(root, arg).performClick(); break;
            case "longtap": find(root, arg).performLongClick(); break;
            case "type": {
                String[] kv = arg.split("=", 2);
                ((EditText) find(root, kv[0])).setText(kv.length > 1 ? kv[1] : "");
                break;
            }
            case "submit": ((TextView) find(root, arg)).onEditorAction(EditorInfo.IME_ACTION_SEARCH); break;
            case "back": activity.onBackPressed(); break;
            case "wait": ShadowLooper.idleMainLooper(Long.parseLong(arg), java.util.concurrent.TimeUnit.MILLISECONDS); break;
            default: throw new IllegalArgumentException("unknown action " + action);
        }
    }

    /** The shown view whose id name, text or content description is the key (topmost last wins). */
    private static View find(View root, String key) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        View match = null;
        for (View v : views) {
            if (!v.isShown()) continue;
            String id = v.getId() != View.NO_ID ? idName(v) : null;
            CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
            CharSequence desc = v.getContentDescription();
            if (key.equals(id) || (text != null && key.equalsIgnoreCase(text.toString().trim()))
                    || (desc != null && key.equalsIgnoreCase(desc.toString()))) {
                match = v;
            }
        }
        if (match == null) throw new IllegalArgumentException("no shown view named " + key);
        // a label inside a clickable item: click the item
        View v = match;
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        return v.isClickable() ? v : match;
    }

    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    private static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    private static void printTexts(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View v : views) {
            if (!v.isShown()) continue;
            CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
            CharSequence desc = v.getContentDescription();
            if ((text == null || text.length() == 0) && (desc == null || !v.isClickable())) continue;
            String id = v.getId() != View.NO_ID ? idName(v) : null;
            System.out.println("  " + (id != null ? "#" + id + " " : "") + (text != null && text.length() > 0
                    ? "\"" + text.toString().replace('\n', ' ') + "\"" : "[" + desc + "]"));
        }
    }
}
