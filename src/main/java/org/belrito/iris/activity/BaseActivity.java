/*
 * Gives every screen a common base: subclasses call setContentLayout in place of super.onCreate,
 * and the activity holds UI work from runWhenReady until it is resumed. The ready flag is set in
 * onPostResume and cleared in onPause. It decides whether a task runs at once or waits in
 * pendingTasks, which onPostResume drains. Navigator, DrawerController and LayoutState are single
 * objects per activity, handed out by getters. The drawer's reset flag and the landing-page flag
 * pass through onSaveInstanceState and come back in restoreFragments, so they survive the recreate
 * in reloadLayout.
 */
package org.belrito.iris.activity;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pconnect.connect.android.R;

import org.belrito.iris.util.Branding;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.schedulers.Schedulers;

/**
 * Base of the app's activities: layout set-up, work deferred until the screen is resumed,
 * fragment and dialog display, and the drawer and layout state.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Bundle keys shared by onSaveInstanceState and restoreFragments, so the saved and restored
     * flags always match.
     */
    private static final String KEY_RESET_PENDING = "base_reset_pending";
    private static final String KEY_LANDING_PAGE_UPDATED = "base_landing_page_updated";

    /**
     * Bound to the main looper, so a posted task runs on the UI thread whichever thread called
     * runWhenReady.
     */
    private final Handler readyHandler = new Handler(Looper.getMainLooper());
    /**
     * Tasks that arrived while paused; guarded by its own monitor and emptied in onPostResume.
     */
    private final List<Runnable> pendingTasks = new ArrayList<>();
    private final Navigator navigator = new Navigator();
    private final DrawerController drawerController = new DrawerController();
    private final LayoutState layoutState = new LayoutState();
    /**
     * True between onPostResume and onPause.
     */
    private boolean ready;
    /**
     * The one alert showAlert keeps, so the next alert and onDestroy can dismiss it.
     */
    private AlertDialog alertDialog;

    // A new landing page makes the next configuration change rebuild the screen from scratch.
    private final SharedPreferences.OnSharedPreferenceChangeListener landingPageListener = (prefs, key) -> {
        if ("landing_page".equals(key)) {
            layoutState.setLandingPageUpdated(true);
        }
    };

    /**
     * Stands in for super.onCreate in subclasses: creates the activity and sets its layout.
     */
    protected void setContentLayout(int layoutResId, Bundle savedInstanceState) {
        // The framework's onCreate must run before setContentView.
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);
        // The listener is kept in a field because SharedPreferences holds its listeners only
        // weakly, and the same instance is needed for the unregister in onDestroy.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(landingPageListener);
    }

    /**
     * Looks up the views of the layout; root is null for the activity's own layout.
     */
    public void getUiControls(View root) {
    }

    /**
     * Applies the user's contact sort choices; runs on every resume.
     */
    public void applyContactSortSettings() {
    }

    /**
     * Fits the layout to the window (keyboard and system bars). view is the root to fit, or null
     * for the content view. The layout counts as initialized from then on.
     */
    protected void adjustLayoutForView(View view) {
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the layout is refitted
        // rather than covered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View root = view != null ? view : findViewById(android.R.id.content);
        if (root != null) {
            // Asks the system to send the window insets again so the root applies them anew;
            // skipped when no content view is found.
            ViewCompat.requestApplyInsets(root);
        }
        // Set even when no root view was found.
        layoutState.initialized = true;
    }

    /**
     * Fragments come back by themselves with the saved state; the drawer and layout flags saved
     * with them are restored here.
     */
    protected void restoreFragments(Bundle savedInstanceState) {
        // On a first start the bundle is null and both flags keep their current values.
        if (savedInstanceState != null) {
            drawerController.setResetPending(savedInstanceState.getBoolean(KEY_RESET_PENDING, false));
            layoutState.setLandingPageUpdated(savedInstanceState.getBoolean(KEY_LANDING_PAGE_UPDATED, false));
        }
    }

    /**
     * Builds the activity again from its saved state, with the layout for the new configuration.
     */
    public void reloadLayout() {
        // recreate passes through onSaveInstanceState, so the drawer and landing-page flags
        // outlive the rebuild.
        recreate();
    }

    /**
     * Runs the task on the UI thread once the activity is resumed: at once when it is, otherwise
     * at the next resume.
     */
    public void runWhenReady(Runnable task) {
        // The direct path needs both the resumed state and the main thread; a call from another
        // thread always goes through the handler, even while ready.
        if (ready && Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        readyHandler.post(() -> {
            // ready is checked again when the post runs, because the activity may have paused
            // between the post and its turn in the queue; a paused task then waits in
            // pendingTasks.
            if (ready) {
                task.run();
            } else {
                synchronized (pendingTasks) {
                    pendingTasks.add(task);
                }
            }
        });
    }

    public void runInBackground(Runnable task) {
        // Runs on RxJava's io scheduler, off the main thread, so the task must not touch views.
        Schedulers.io().scheduleDirect(task);
    }

    /**
     * Drops a task that runWhenReady still holds.
     */
    public void cancelRunnable(Runnable task) {
        readyHandler.removeCallbacks(task);
        // Removing it from the list covers a task queued while paused; a task that has already run
        // is unaffected.
        synchronized (pendingTasks) {
            pendingTasks.remove(task);
        }
    }

    public void setToolbarColor(int colorResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // colorResId is resolved through Branding before being wrapped; with no action bar
            // nothing happens.
            actionBar.setBackgroundDrawable(new ColorDrawable(Branding.resolveColor(this, colorResId)));
        }
    }

    /**
     * Shows a message with an OK button, replacing the one shown before.
     */
    public void showAlert(String title, String message) {
        // Dismissing first means at most one alert is held and shown at a time.
        dismissAlertDialog();
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public void showInfoDialog(String title, String message) {
        showAlert(title, message);
    }

    public void dismissAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        // Cleared even when the dialog was no longer showing, so the field never points at a stale
        // dialog.
        alertDialog = null;
    }

    public Navigator getNavigator() {
        return navigator;
    }

    /**
     * getFragmentLauncher, getFragmentPresenter and getDialogManager all return the same Navigator
     * as getNavigator.
     */
    public Navigator getFragmentLauncher() {
        return navigator;
    }

    public Navigator getFragmentPresenter() {
        return navigator;
    }

    public Navigator getDialogManager() {
        return navigator;
    }

    public DrawerController getDrawerController() {
        return drawerController;
    }

    public LayoutState getLayoutState() {
        return layoutState;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs in onResume, before onPostResume drains pendingTasks, so queued tasks see the sort
        // settings already applied.
        applyContactSortSettings();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // ready is set before the drain, so a task that calls runWhenReady on the main thread runs
        // at once instead of queuing again.
        ready = true;
        List<Runnable> tasks;
        synchronized (pendingTasks) {
            // A copy is taken under the lock and run outside it, so tasks may call runWhenReady or
            // cancelRunnable without holding pendingTasks.
            tasks = new ArrayList<>(pendingTasks);
            pendingTasks.clear();
        }
        for (Runnable task : tasks) {
            task.run();
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so anything posted from now on waits for the next resume.
        ready = false;
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by restoreFragments under the same keys, defaulting to false.
        outState.putBoolean(KEY_RESET_PENDING, drawerController.isResetPending());
        outState.putBoolean(KEY_LANDING_PAGE_UPDATED, layoutState.isLandingPageUpdated());
    }

    @Override
    protected void onDestroy() {
        // Removes the listener added in setContentLayout and drops posted checks that have not run
        // yet, so they do not reach the destroyed activity.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(landingPageListener);
        readyHandler.removeCallbacksAndMessages(null);
        dismissAlertDialog();
        super.onDestroy();
    }

    /**
     * Shows fragments: dialogs as dialogs, other screens in the content frame with a back stack
     * entry named by the tag.
     */
    public class Navigator {

        /**
         * A DialogFragment is added with no container, so it shows as a dialog and gets no back
         * stack entry. Any other fragment replaces R.id.content_frame, and Back pops it by tag.
         * commitAllowingStateLoss lets a commit after onSaveInstanceState go through instead of
         * throwing, but that transaction is not part of the saved state.
         */
        public void addFragment(Fragment fragment, String tag) {
            FragmentManager fm = getSupportFragmentManager();
            if (fragment instanceof DialogFragment) {
                fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
            } else {
                fm.beginTransaction()
                        .replace(R.id.content_frame, fragment, tag)
                        .addToBackStack(tag)
                        .commitAllowingStateLoss();
            }
        }

        /**
         * show and showFragment do exactly what addFragment does.
         */
        public void show(Fragment fragment, String tag) {
            addFragment(fragment, tag);
        }

        public void showFragment(Fragment fragment, String tag) {
            addFragment(fragment, tag);
        }

        public void showDialog(DialogFragment dialog, FragmentManager fragmentManager, String tag) {
            // The caller picks the fragment manager, for example a fragment's child manager, so
            // the dialog belongs to that host.
            fragmentManager.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
        }
    }

    /**
     * The drawer's state, and a return to the landing page waiting until the drawer is closed.
     */
    public class DrawerController {

        private boolean resetPending;

        public boolean isClosed() {
            DrawerLayout drawerLayout = findViewById(R.id.DrawerLayout);
            // A layout with no DrawerLayout counts as closed; only the START drawer is checked.
            return drawerLayout == null || !drawerLayout.isDrawerOpen(GravityCompat.START);
        }

        public boolean isResetPending() {
            return resetPending;
        }

        public void setResetPending(boolean resetPending) {
            this.resetPending = resetPending;
        }
    }

    /**
     * Whether the layout is set up, and whether the landing page changed since.
     */
    public static class LayoutState {

        /**
         * Written directly by adjustLayoutForView; the class is static, so it holds no reference
         * to the activity.
         */
        private boolean initialized;
        private boolean landingPageUpdated;

        public boolean isInitialized() {
            return initialized;
        }

        public boolean isLandingPageUpdated() {
            return landingPageUpdated;
        }

        public void setLandingPageUpdated(boolean landingPageUpdated) {
            this.landingPageUpdated = landingPageUpdated;
        }
    }
}
