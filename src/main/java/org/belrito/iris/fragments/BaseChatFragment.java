/*
 * Gives chat screens shared toolbar and menu behaviour on top of StateAwareFragment. onResume
 * calls initActionBar. On tablets, initActionBar builds a click callback and passes the activity
 * toolbar to the setupToolbar and configureToolbar hooks; on every device it then hands the back
 * arrow to the two navigation hooks, and all four hooks do nothing here. onPrepareOptionsMenu
 * hides each menu item whose id is missing from getActionMenuIds. setActive passes its flag on to
 * onNetworkStateChanged after the base class handles it.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.pconnect.connect.android.R;

import org.belrito.iris.activity.BaseActivity;

/**
 * Base of the conversation and web call settings screens. It sets up the toolbar and the back
 * navigation through hooks the screens override, keeps only the screen's action items in the
 * options menu, and hands the network state the activity reports through setActive on to
 * onNetworkStateChanged.
 */
public abstract class BaseChatFragment extends StateAwareFragment {

    /**
     * How the toolbar handed to setupToolbar is used.
     */
    public enum ToolbarStyle {
        /** The screen fills the toolbar's menu itself instead of using the activity options menu. */
        STANDALONE
    }

    /**
     * Fills a toolbar for configureToolbar.
     */
    public static class ToolbarConfigurator {

        /**
         * Replaces the toolbar's items with those of the menu resource and routes their clicks to
         * the listener.
         */
        public void setMenu(Toolbar toolbar, int menuResId, Toolbar.OnMenuItemClickListener listener) {
            // Cleared first so a repeated setup does not stack the items twice.
            toolbar.getMenu().clear();
            toolbar.inflateMenu(menuResId);
            toolbar.setOnMenuItemClickListener(listener);
        }

        public void setNavigationIcon(Toolbar toolbar, int iconResId, View.OnClickListener listener) {
            toolbar.setNavigationIcon(iconResId);
            // Without a listener the one set by the navigation hooks stays.
            if (listener != null) {
                toolbar.setNavigationOnClickListener(listener);
            }
        }
    }

    @Override
    public void setActive(boolean active) {
        // super runs first; the same flag is then passed on as the network state.
        super.setActive(active);
        onNetworkStateChanged(active);
    }

    /**
     * Called with true when the network is connected and false otherwise.
     */
    public void onNetworkStateChanged(boolean available) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Other screens change the toolbar and the back navigation, so they are set again each
        // time this screen comes back.
        initActionBar();
    }

    /**
     * Sets up the activity toolbar for this screen. On phones the activity options menu carries
     * the screen's items; on tablets the screen fills the toolbar menu itself.
     */
    protected void initActionBar() {
        final Activity activity = getActivity();
        // A fragment not attached to an activity has nothing to set up.
        if (activity == null) {
            return;
        }
        Toolbar toolbar = activity.findViewById(R.id.content_tool_bar);
        // Phones skip the toolbar hooks and rely on the activity options menu, which
        // onPrepareOptionsMenu filters.
        if (toolbar != null && getResources().getBoolean(R.bool.isTablet)) {
            // Items the screen does not handle go on to the activity, as the action bar would
            // send them.
            Toolbar.OnMenuItemClickListener callback = item -> handleMenuItem(item)
                    || activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            // setupToolbar runs before configureToolbar, and both get the same callback; only
            // configureToolbar also gets a ToolbarConfigurator.
            setupToolbar(toolbar, ToolbarStyle.STANDALONE, callback);
            configureToolbar(toolbar, new ToolbarConfigurator(), callback);
        }
        // Back goes to the activity's onBackPressed; both navigation hooks receive this listener
        // with the same arrow icon.
        View.OnClickListener back = v -> activity.onBackPressed();
        setupNavigation(true, R.drawable.action_top_nav_arrow, back);
        setNavigationVisible(true, R.drawable.action_top_nav_arrow, back);
    }

    protected void setupToolbar(Toolbar toolbar, ToolbarStyle style, Toolbar.OnMenuItemClickListener listener) {
    }

    protected void configureToolbar(Toolbar toolbar, ToolbarConfigurator configurator, Toolbar.OnMenuItemClickListener callback) {
    }

    protected void setupNavigation(boolean nav, int iconId, View.OnClickListener clickListener) {
    }

    protected void setNavigationVisible(boolean visible, int toolbarIconResId, View.OnClickListener listener) {
    }

    /**
     * Handles a click on an item of a toolbar filled by the screen. Returns true when handled.
     */
    protected boolean handleMenuItem(MenuItem menuItem) {
        // Returning false by default sends every toolbar click on to the activity.
        return false;
    }

    /**
     * The menu items this screen keeps; onPrepareOptionsMenu hides every other item, and the
     * screen then shows the ones it needs.
     */
    public int[] getActionMenuIds() {
        // Empty by default, so a screen that does not override this has every options item hidden.
        return new int[0];
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        int[] actionIds = getActionMenuIds();
        // Items are only hidden, never shown. With kept ids {A} and items A and B, B is hidden and
        // A keeps whatever visibility it had. Each item is checked by a linear scan of the kept
        // ids.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            boolean kept = false;
            for (int id : actionIds) {
                if (id == item.getItemId()) {
                    kept = true;
                    break;
                }
            }
            if (!kept) {
                item.setVisible(false);
            }
        }
    }

    /**
     * Writes the title and subtitle into a toolbar's toolbar_title and toolbar_subtitle views.
     * A null toolbar means the activity toolbar. An empty subtitle hides the subtitle view.
     */
    protected void setToolbarTitle(CharSequence title, CharSequence subtitle, View.OnClickListener titleListener,
                                   View.OnClickListener subtitleListener, Toolbar toolbar) {
        // A null toolbar falls back to the activity toolbar; with no activity, or no such view,
        // nothing is written.
        if (toolbar == null && getActivity() != null) {
            toolbar = getActivity().findViewById(R.id.content_tool_bar);
        }
        if (toolbar == null) {
            return;
        }
        TextView titleView = toolbar.findViewById(R.id.toolbar_title);
        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
            // A null listener clears any earlier click handler on the title.
            titleView.setOnClickListener(titleListener);
        }
        TextView subtitleView = toolbar.findViewById(R.id.toolbar_subtitle);
        if (subtitleView != null) {
            subtitleView.setText(subtitle);
            // An empty or null subtitle sets the view GONE so it takes no space; any other text
            // makes it VISIBLE.
            subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
            subtitleView.setOnClickListener(subtitleListener);
        }
    }

    public Context getHostContext() {
        // Null once the fragment is detached.
        return getActivity();
    }

    public BaseActivity getBaseActivity() {
        // Throws ClassCastException if the host is not a BaseActivity; a missing host gives null.
        return (BaseActivity) getActivity();
    }

    /**
     * Runs the task on the main thread; nothing runs once the screen has left its activity.
     */
    public void runOnUiThread(Runnable task) {
        Activity activity = getActivity();
        // The activity is checked when the task is posted, not when it runs.
        if (activity != null) {
            activity.runOnUiThread(task);
        }
    }
}
