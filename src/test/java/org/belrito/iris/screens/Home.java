/*
 * Drives a signed-in HomeScreenActivity under Robolectric and works its drawer for the screen
 * tests. start() resets the session, starts the activity signed in, waits for the user profile and
 * then settles, storing the controller that settle() and the tests' lifecycle calls read, so start
 * must run before any other helper. settle() advances the main looper frame by frame so drawer
 * slides finish. The drawer helpers open the drawer, lay out its list and click the row whose
 * adapter position matches an item id, while message() saves a message into the store as if it had
 * been received.
 */
package org.belrito.iris.screens;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;

import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pconnect.connect.android.R;

import org.belrito.iris.AppTestSupport;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.DrawerAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.managers.MessageStore;
import org.belrito.iris.managers.SessionManager;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Starts the home screen signed in and works its drawer as a user does. */
final class Home {

    /**
     * Set by every start() and read by settle() and by the tests' pause, resume and newIntent
     * calls; being static, it always holds the most recently started activity.
     */
    static ActivityController<HomeScreenActivity> controller;

    /** Signed in, with the fast login done and the drawer built. */
    static HomeScreenActivity start() {
        ((IrisApp) AppTestSupport.app()).resetSession();
        controller = AppTestSupport.startSignedIn();
        // A non-null user profile marks the end of the login; only after that does settle let the
        // drawer that was built from it lay out.
        AppTestSupport.idleUntil(() -> SessionManager.getInstance().getUserProfile() != null);
        settle();
        return controller.get();
    }

    /** Runs two seconds of the main looper; Robolectric draws no frames, so the drawer slides here. */
    static void settle() {
        // Runs the work already posted before the frames start, so a slide that this work begins
        // is animated by the loop below.
        AppTestSupport.idle();
        View drawer = controller.get().findViewById(R.id.DrawerLayout);
        // 125 frames of 16 ms advance the clock by 2000 ms, the two seconds; calling computeScroll
        // on each frame lets the DrawerLayout continue its settling scroll as the clock moves.
        for (int frame = 0; frame < 125; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        // Runs whatever the last frames posted, such as callbacks from a slide that has just
        // ended.
        AppTestSupport.idle();
    }

    /** Signed in as start() is, with the configuration the server's administrator set. */
    static HomeScreenActivity start(String configuration) throws Exception {
        // The configuration is put on the server before start, so the login that start waits for
        // reads it.
        AppTestSupport.server().setConfiguration(new JSONObject(configuration));
        return start();
    }

    /** A message that arrived from the server. */
    static MessageBean message(String from, String window, String body) {
        MessageBean message = new MessageBean();
        message.setFrom(from);
        // Addressed to jane.doe, the user the other tests also sign in and leave voicemail for.
        message.setTo("jane.doe");
        message.setWindowId(window);
        message.setBody(body);
        // Saved through the store so the conversation lists can show it; it is returned so tests
        // can open it directly.
        MessageStore.getInstance().saveMessage(message);
        return message;
    }

    static DrawerLayout openDrawer(HomeScreenActivity home) {
        DrawerLayout drawer = home.findViewById(R.id.DrawerLayout);
        // The false flag skips the animation, but settle still runs the looper so the layout and
        // drawer listeners catch up.
        drawer.openDrawer(GravityCompat.START, false);
        settle();
        return drawer;
    }

    /** The drawer row at that position, scrolled into view. */
    static View row(HomeScreenActivity home, int position) {
        RecyclerView list = home.findViewById(R.id.RecyclerView);
        list.scrollToPosition(position);
        // Robolectric runs no layout pass by itself after scrollToPosition, so the list is
        // measured at its current size and laid out in place; only after this can
        // findViewHolderForAdapterPosition see the bound holder.
        list.measure(makeMeasureSpec(list.getWidth(), EXACTLY), makeMeasureSpec(list.getHeight(), EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null when no holder is bound at that position after the layout.
        return holder == null ? null : holder.itemView;
    }

    static int position(HomeScreenActivity home, int id) {
        RecyclerView list = home.findViewById(R.id.RecyclerView);
        // Maps a drawer item id to its adapter position; the cast requires that the list's adapter
        // is a DrawerAdapter.
        return ((DrawerAdapter) list.getAdapter()).getPositionForId(id);
    }

    static void tap(HomeScreenActivity home, int id) {
        openDrawer(home);
        row(home, position(home, id)).performClick();
        settle();
    }

    static String topEntry(HomeScreenActivity home) {
        FragmentManager fm = home.getSupportFragmentManager();
        // Name of the newest back stack entry; with an empty back stack the index is -1 and the
        // call throws.
        return fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
    }
}
