/*
 * Walks through the app's first start and prints what a user would see, without asserting
 * anything. It follows the launcher intent and, when the launched activity hands off to another
 * one, fills in and submits the sign-in screen. It then prints the toolbar title, the drawer rows
 * and the landing fragment, and saves a screenshot of the home screen. The NATIVE graphics mode
 * lets the screenshot's Canvas draw real pixels.
 */
package org.belrito.iris;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pconnect.connect.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: does what the phone's launcher and a first-time user do. Run with
 * {@code mvn -B test -Dtest=Launcher}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launcher: starting " + launch.getComponent().getClassName());
        Activity first = start(launch);

        Intent next = shadowOf(app).getNextStartedActivity();
        // A started activity of another class means the launched one handed off, which is taken as
        // the sign-in screen showing. When nothing or the same class follows, the launched
        // activity is kept as the home screen.
        if (next != null && !next.getComponent().getClassName().equals(launch.getComponent().getClassName())) {
            System.out.println("Launcher: no saved account, " + next.getComponent().getShortClassName() + " shows");
            Activity signIn = start(next);
            type(signIn, "server", "https://uc.example.org");
            type(signIn, "username", "jane.doe");
            type(signIn, "password", "secret");
            // Views are found by tag, so this depends on the sign-in layout tagging its fields
            // server, username, password and signin.
            signIn.getWindow().getDecorView().findViewWithTag("signin").performClick();
            // The activity started by the sign-in click replaces first, so the cast below applies
            // to it.
            next = shadowOf(app).getNextStartedActivity();
            first = start(next);
        }
        AppCompatActivity home = (AppCompatActivity) first;
        idle();
        androidx.appcompat.widget.Toolbar toolbar = home.findViewById(R.id.menu_tool_bar);
        // Prints the toolbar's title when one is set, otherwise the activity's own title.
        System.out.println("Toolbar title: " + (toolbar.getTitle() != null ? toolbar.getTitle() : home.getTitle()));
        ((androidx.drawerlayout.widget.DrawerLayout) home.findViewById(R.id.DrawerLayout))
                .openDrawer(androidx.core.view.GravityCompat.START, false);
        idle();
        RecyclerView drawer = home.findViewById(R.id.RecyclerView);
        // The drawer opens without animation and is laid out by hand, 800 pixels wide and up to
        // 4000 high. Until then the RecyclerView has no child rows to read.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        drawer.layout(0, 0, 800, 4000);
        System.out.println("Drawer entries:");
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View row = drawer.getChildAt(i);
            StringBuilder text = new StringBuilder();
            collectText(row, text);
            System.out.println("  - " + text.toString().trim());
        }
        Fragment landing = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The landing fragment is looked for in content_frame first, and in menu_frame when that
        // is empty.
        if (landing == null) {
            landing = home.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        }
        System.out.println("Landing screen: " + (landing == null ? "none" : landing.getClass().getSimpleName()));
        screenshot(home, new File("target/home-screen.png"));
    }

    private static Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() throws InterruptedException {
        // Twenty rounds of 50 ms give background work started by the activity about one second of
        // real time to post back.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    private static void type(Activity activity, String tag, String text) {
        ((TextView) activity.getWindow().getDecorView().findViewWithTag(tag)).setText(text);
    }

    private static void collectText(View view, StringBuilder out) {
        // A visible TextView adds its text and a space; buttons count because they extend
        // TextView. Only the TextView's own visibility is checked, so a visible view inside a
        // hidden group is still collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), out);
            }
        }
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Lays the window out as a 480 by 800 portrait screen, the same size as the bitmap it is
        // drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG ignores the quality argument because the format is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }
}
