package com.zendelix.run;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app from a plain main: JUnitCore runs {@link LaunchSession} under Robolectric, which
 * starts the stand-in server, launches the manifest's launcher activity, applies the user input
 * given as arguments, prints the visible texts and writes a PNG of the window.
 *
 * <pre>
 *   mvn -q test-compile exec:exec@run-app -Dapp.actions="tap:Search;type:search_edit=Hut;submit:search_edit"
 * </pre>
 * Arguments: [png path] [actions separated by ';'], see {@link LaunchSession}.
 */
public final class AppLauncher {
    private AppLauncher() {}

    public static void main(String[] args) {
        if (args.length > 0 && !args[0].isEmpty()) System.setProperty("app.screenshot", args[0]);
        if (args.length > 1) System.setProperty("app.actions", args[1]);
        // windows get the size and place they ask for (a dialog in the middle), as on a phone
        System.setProperty("robolectric.windowManager.useRequestedSize", "true");
        Result result = new JUnitCore().run(Request.aClass(LaunchSession.class));
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.out.println("launch " + (result.wasSuccessful() ? "OK" : "FAILED") + " in " + result.getRunTime() + " ms");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
