/*
 * Helpers that put a Robolectric run into the state of a freshly started app and then drive the
 * home screen. newProcess empties process-wide singletons by reflection, saveAccount writes the
 * account to the default shared preferences, and start builds HomeScreenActivity and runs the main
 * looper. Tests call newProcess, directly or through startSignedIn, before anything else, because
 * stale singletons from an earlier test's application would otherwise be reused. idle and
 * idleUntil give work posted from background threads a chance to reach the main looper.
 */
package org.belrito.iris;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.umslibrary.UmsClient;
import com.belrito.android.xsilibrary.XsiSession;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.PasswordUpdater;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Starts the app the way the launcher does, for tests.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Saves the account that the sign-in screen would save. */
    public static void saveAccount(String server, String user, String password) {
        // commit writes synchronously, so the values are stored before the activity started next
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("server", server).putString("username", user).putString("password", password).commit();
    }

    /** The launcher's intent for the MAIN/LAUNCHER activity. */
    public static Intent launchIntent() {
        // PackageManager returns null here when the package has no launcher activity.
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** Saves an account and starts the home screen, then waits until the session is up. */
    public static ActivityController<HomeScreenActivity> startSignedIn() {
        newProcess();
        saveAccount("https://uc.example.org", "jane.doe", "secret");
        // start only idles the looper for a fixed time; callers that need the session wait for it
        // with idleUntil.
        return start(launchIntent());
    }

    /**
     * Each test's application stands for a new process: no fast login has run, no receiver is registered, the
     * branding has no cache dir yet. Call it before a test's first use of AppPreferences. The messaging
     * server's stand-in is new for each test's application only, so what a test set on it before the start stays.
     */
    public static void newProcess() {
        PasswordUpdater.fastLoginStarted.set(false);
        Branding.cacheDir = null;
        clear(LocalBroadcastManager.class, "mInstance");
        clear(AppPreferences.class, "instance");
        server();
    }

    /**
     * The messaging server's stand-in, as its administrator or another user reaches it. The XSI
     * stand-in's server state (XsiSession's static setters) is new with it: call this (or newProcess)
     * before setting that state.
     */
    public static UmsClient server() {
        UmsClient server = UmsClient.getInstance(app());
        // The singleton keeps the application it was built with. A different application means the
        // singleton is left over from an earlier test, so it and the XSI server state are dropped
        // and rebuilt. Within one test the same instance comes back, with whatever the test set on
        // it.
        if (read(UmsClient.class, "context", server) != app()) {
            clear(UmsClient.class, "instance");
            XsiSession.resetServer();
            server = UmsClient.getInstance(app());
        }
        return server;
    }

    private static Object read(Class<?> type, String name, Object target) {
        try {
            // getDeclaredField sees only fields declared by that class itself, not inherited ones.
            // A missing field fails the test through the AssertionError.
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void clear(Class<?> type, String name) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // A null target works only for static fields; the next getInstance then builds a new
            // singleton.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static ActivityController<HomeScreenActivity> start(Intent intent) {
        ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** Runs the main looper while background work finishes. */
    public static void idle() {
        // Ten rounds of 20 ms give background threads about 200 ms of real time to post their
        // results. The final idle runs what the last round posted.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, failing after five seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        // The condition is checked before each round, so a condition that already holds returns at
        // once without idling.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            ShadowLooper.idleMainLooper();
            sleep(20);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so it is not lost.
            Thread.currentThread().interrupt();
        }
    }
}
