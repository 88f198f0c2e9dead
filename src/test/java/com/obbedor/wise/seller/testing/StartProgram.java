package com.obbedor.wise.seller.testing;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackendServer;

/**
 * Starts the program here: the back-end stand-in on 127.0.0.1:8765, then the launcher activity
 * that the manifest names, under Robolectric (which plays the Android host).
 * Run: mvn -B -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=com.obbedor.wise.seller.testing.StartProgram
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    public static void main(String[] args) {
        // Set before the run so Robolectric reads it during its setup.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(StartProgram.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        BackendServer server = new BackendServer(BackendServer.DEFAULT_PORT);
        server.start();
        try {
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
            // The launch intent names its activity only by class name, so the class is loaded
            // here; asSubclass throws ClassCastException if it is not an Activity.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
            System.out.println("back-end stand-in on 127.0.0.1:" + BackendServer.DEFAULT_PORT
                    + "; launcher open: " + screen.getClass().getName());
        } finally {
            // Stopping here frees the port even when opening the screen throws.
            server.stop();
        }
    }
}
