package org.belrito.iris.screens;

import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.pconnect.connect.android.R;

import org.belrito.iris.AppTestSupport;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.DrawerAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.managers.ConfigManager;
import org.belrito.iris.managers.SessionManager;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Starts the home screen signed in and works its drawer as a user does. */
final class Home {

    static ActivityController<HomeScreenActivity> controller;

    private Home() {
    }

    /** Signed in, with the fast login done and the drawer built. */
    static HomeScreenActivity start() {
        ((IrisApp) AppTestSupport.app()).resetSession();
        controller = AppTestSupport.startSignedIn();
        HomeScreenActivity home = controller.get();
        AppTestSupport.idleUntil(() -> SessionManager.getInstance().getUserProfile() != null);
        settle();
        return home;
    }

    /**
     * Runs the main looper, timers of up to two seconds included. Robolectric draws no frames, so
     * the drawer's slide is driven here as drawing would.
     */
    static void settle() {
        AppTestSupport.idle();
        View drawer = controller.get().findViewById(R.id.DrawerLayout);
        for (int frame = 0; frame < 125; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        AppTestSupport.idle();
    }

    /** The server sends a new configuration; the home screen rebuilds its drawer. */
    static void config(HomeScreenActivity home, String json) throws Exception {
        ConfigManager.saveConfig(new ConfigDetailsBean(new JSONObject(json)));
        home.updateSliderMenu();
        settle();
    }

    static DrawerLayout openDrawer(HomeScreenActivity home) {
        DrawerLayout drawer = home.findViewById(R.id.DrawerLayout);
        drawer.openDrawer(GravityCompat.START, false);
        settle();
        return drawer;
    }

    /** The drawer row at that position, scrolled into view; null when there is none. */
    static View row(HomeScreenActivity home, int position) {
        RecyclerView list = home.findViewById(R.id.RecyclerView);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    static int position(HomeScreenActivity home, int id) {
        RecyclerView list = home.findViewById(R.id.RecyclerView);
        return ((DrawerAdapter) list.getAdapter()).getPositionForId(id);
    }

    /** Opens the drawer and taps the entry with that id. */
    static void tap(HomeScreenActivity home, int id) {
        openDrawer(home);
        row(home, position(home, id)).performClick();
        settle();
    }

    static String topEntry(HomeScreenActivity home) {
        FragmentManager fm = home.getSupportFragmentManager();
        return fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
    }
}
