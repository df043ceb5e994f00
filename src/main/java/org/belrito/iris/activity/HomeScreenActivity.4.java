package org.belrito.iris.activity;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.logging.AppLog;
import com.belrito.android.common.activity.ActivityHooks;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.support.ServerCapabilities;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.cisco.uc.PresenceManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.pconnect.connect.android.R;
import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.adapters.DrawerAdapter;
import org.belrito.iris.analytics.AnalyticsTracker;
import org.belrito.iris.callbacks.ActivityCallbacks;
import org.belrito.iris.controller.AppController;
import org.belrito.iris.fragments.CallFragment;
import org.belrito.iris.fragments.ChatHostFragment;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.fragments.ContactsFragment;
import org.belrito.iris.fragments.ContentFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.HubFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.RecentCallsFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.managers.BworksHelper;
import org.belrito.iris.managers.IntentRouter;
import org.belrito.iris.managers.NetworkChecker;
import org.belrito.iris.managers.SessionManager;
import org.belrito.iris.managers.SyncManager;
import org.belrito.iris.messaging.MessageManager;
import org.belrito.iris.util.Analytics;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityHooks,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        DrawerAdapter.DrawerListener, ActivityCallbacks {

    private DrawerLayout drawerLayout;
    private ViewGroup contentContainer;
    private Toolbar toolbar;
    private Toolbar menuToolBar;

    private boolean backNavigationShown = false;
    /**
     * active2 is set in onPause and cleared by the next onResume, so it is true only while the
     * activity is paused after having resumed at least once. Back-stack popping and
     * deferred-intent handling are skipped while it is true.
     */
    private boolean active2, backStackChangeSuppressed;

    private ClipboardManager.OnPrimaryClipChangedListener clipChangeListener;

    MenuItem menuItem;

    private String currentPage = null;

    private NetworkReceiver connectivityReceiver = new NetworkReceiver();

    private SettingsObserver contactsObserver;
    private View rootView;
    private TextView callRoomIdText;
    private Intent launchIntent;
    private RelativeLayout bannerLayout;

    private Handler handler = new Handler();
    private boolean activityResumed = false;

    private List<BroadcastReceiver> registeredReceivers = new ArrayList<>();

    /**
     * Intent waiting for processing once the app is up and running.
     */
    private Intent deferredIntent;

    /**
     * Missed-call intent processed on the next resume.
     */
    private Intent lastIntent;

    private PresenceManager.PresenceNotification presenceNotification;

    private Intent mucJoinIntent;

    private BroadcastReceiver callStateReceiver;

    private BroadcastReceiver presenceReceiver;

    private BroadcastReceiver networkReceiver;

    private BroadcastReceiver dataRestrictReceiver;
    private BroadcastReceiver callStateReceiver2;

    private Runnable deferredTask;

    /**
     * Sets up the Search View widget to the Action Bar with the search suggestion
     */
    public void setupSearchView(Menu menu) {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        final MenuItem menuSearchItem = menu.findItem(R.id.action_search);

        AppUtils.tintDrawable(menuSearchItem.getIcon(),  R.color.ContentBackground);
        AppUtils.tintDrawableResource(R.drawable.action_top_nav_arrow,  R.color.ContentBackground);

        MenuItemCompat.setContentDescription(menuSearchItem, getString(R.string.ctd_searchButton));

        menuSearchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                AppLog.info("HomeScreenActivity", "Setting visibility of FAB button to invisible based on search option expansion");
                SearchView searchView = (SearchView) item.getActionView();
                searchView.setOnQueryTextListener(HomeScreenActivity.this);

                // The fragment is looked up first in the dialog child manager, then in the split
                // view child manager, then in the activity manager.
                FragmentManager fragmentManager = getCommonDialogChildManager();
                if (fragmentManager == null) {
                    fragmentManager = getSplitViewChildManager();
                }
                if (fragmentManager == null) {
                    fragmentManager = getSupportFragmentManager();
                }
                Fragment fragment = fragmentManager.findFragmentById(R.id.menu_frame);
                if (fragment instanceof MessagingFragment) {
                    ((MessagingFragment) fragment).setFabVisible(false);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                AppLog.info("HomeScreenActivity", "Setting visibility of FAB button to visible based on search option expansion");
                FragmentManager fragmentManager = getCommonDialogChildManager();
                if (fragmentManager == null) {
                    fragmentManager = getSplitViewChildManager();
                }
                if (fragmentManager == null) {
                    fragmentManager = getSupportFragmentManager();
                }
                Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);

                if (fragment instanceof ContentFragment) {
                    navigateBack(getResources().getBoolean(R.bool.isTablet));
                } else if (fragment instanceof MessagingFragment) {
                    ((MessagingFragment) fragment).setFabVisible(true);
                    // Posted so the toolbar collapses after this collapse callback has returned
                    // rather than from inside it.
                    new Handler().post(() -> collapseContentToolbar());
                }

                Fragment secondaryFragment = fragmentManager.findFragmentById(R.id.menu_frame);

                if (secondaryFragment instanceof MessagingFragment) {
                    ((MessagingFragment) secondaryFragment).setFabVisible(true);
                    updateNavigation(false, (View.OnClickListener) null, -1);
                    new Handler().post(() -> collapseMenuToolbar());
                }
                return true;
            }

            private void collapseContentToolbar() {
                toolbar.collapseActionView();
            }

            private void collapseMenuToolbar() {
                menuToolBar.collapseActionView();
                menuToolBar.findViewById(R.id.toolbar_cancel).setVisibility(View.GONE);
            }
        });

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                FragmentManager fragmentManager = getCommonDialogChildManager();
                if (fragmentManager == null) {
                    fragmentManager = getSupportFragmentManager();
                }
                Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);

                if ((fragment instanceof ContentFragment)) {
                    ((ContentFragment) fragment).onSearchFocusChanged(hasFocus);
                }

            }
        });

        // Get the search view and set the searchable configuration
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // The query field is shown in full rather than as a bare icon when the item expands.
        searchView.setIconifiedByDefault(false);

        menuItem = menu.findItem(R.id.action_search);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The search item is looked up again on every menu preparation, so back handling collapses
        // the item of the current menu. It is null until a menu exists.
        menuItem = menu.findItem(R.id.action_search);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While back navigation is shown, no option item is handled here.
        if (backNavigationShown) {
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The split view dialog takes back presses before the drawer, the search view or the back
        // stack. On non-large screens its content is reset before it is dismissed.
        SplitViewFragment spf = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
        if (spf != null && spf.isAdded()) {
            if (!AppUtils.isLargeScreen())
                spf.resetContent();
            spf.dismiss();
            return;
        }

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {

            AppLog.info("HomeScreenActivity", "Closing the Navigation Drawer");
            drawerLayout.closeDrawer(GravityCompat.START);

        } else if (menuItem != null && menuItem.isActionViewExpanded()) {

            AppLog.info("HomeScreenActivity", "Closing the Expanded SearchView");
            menuItem.collapseActionView();

        } else {
            FragmentManager fragManager = getSupportFragmentManager();
            Fragment primaryFragment = fragManager.findFragmentById(R.id.menu_frame);
            // On the landing page, back sends the task to the background instead of finishing the
            // activity. For other landing fragment types it falls through to the default handling.
            if (isContentFrameEmpty()) { // hit back on landing page
                if (primaryFragment instanceof MessagingFragment
                        || primaryFragment instanceof WebViewFragment
                        || primaryFragment instanceof RecentCallsFragment
                        || primaryFragment instanceof DialPadFragment) {
                    if (primaryFragment instanceof WebViewFragment) {
                        // skip browser back navigation in home page
                        if (((WebViewFragment) primaryFragment).handleBackNavigation()) {
                            AppLog.debug("HomeScreenActivity", "handel landing web page back navigation");
                            return;
                        }
                    }
                    AppLog.info("HomeScreenActivity", " Move the task containing this activity to the back of the activity stack");
                    moveTaskToBack(true);
                    return;
                }
            } else {
                Fragment fragmentById = fragManager.findFragmentById(R.id.content_frame);

                if (fragmentById != null) {
                    if (fragmentById instanceof ChatHostFragment) {
                        if (primaryFragment instanceof MessagingFragment) {
                            ((MessagingFragment) primaryFragment).onDetailClosed(true);
                        }
                    } else if (fragmentById instanceof HubFragment || fragmentById instanceof ContactsFragment) {
                        if (primaryFragment instanceof RecentCallsFragment) {

                            RecentCallsFragment rcf = (RecentCallsFragment) primaryFragment;
                            rcf.clearSelection();
                            rcf.onDetailClosed(true);
                        }
                    } else if (fragmentById instanceof CallFragment) {
                        // Call and conference screens consume back themselves and never reach the
                        // default handling. The chat and detail cases only notify the list and
                        // then still pop.
                        CallFragment cf = (CallFragment) fragmentById;
                        cf.handleBackPressed();
                        return;
                    } else if (fragmentById instanceof ConferenceParticipantsFragment) {
                        ConferenceParticipantsFragment ce = (ConferenceParticipantsFragment) fragmentById;
                        ce.handleBackPressed();
                        return;
                    }
                }

            }

            super.onBackPressed();
        }
    }

    private static void clearCachedSettings() {
        Analytics.record(SessionManager.getInstance().getSettings());
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Resume UI updates.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (AppUtils.isPresenceEnabled()) {
            // This listener is added on every resume and removed in onPause; both only happen when
            // presence is enabled.
            MessageManager.getInstance().addPresenceListener(presenceNotification);
            refresh();
        }

        if ("action_voice_call".equalsIgnoreCase(getIntent().getAction())) {
            activityResumed = true;
            AppLog.debug("AutomaticUpdateCheck", "From - onResume()");
        }

        // Resume after an earlier pause; the first resume takes the else branch and defers its
        // setup instead.
        if (active2) {
            active2 = false;
            // No upgrade check runs when the activity was launched to place a voice call.
            if (!"action_voice_call".equalsIgnoreCase(getIntent().getAction())) {
                checkForUpgrade();
                AppLog.debug("AutomaticUpdateCheck", "From - onResume()");
            }

            if (isContentFrameEmpty()) {
                refreshNavigation(true, null, -1);
            }

            AppController.getInstance().resumeSession();

            if (AppController.isInitialized())
                AppController.getInstance().getActivityHelper(this).onResume();

            SyncManager.getInstance().refresh();
            // A call screen left visible after its call ended is closed when the activity comes
            // back.
            Fragment contentFragment = getSupportFragmentManager().findFragmentByTag(CallFragment.TAG);
            if (contentFragment != null && contentFragment.isVisible()) {
                if (!AppController.getInstance().hasActiveCall()) {
                    navigateBack(false);
                }
            }
            if (getLaunchState().isResetPending()) {
                resetToLandingPage();
            }

            if (AppUtils.isServerDataRefreshNeeded()) {
                this.refreshServerData();
            }

            // The missed-call intent is handled once and then dropped.
            if (lastIntent != null) {
                AppLog.debug("HomeScreenActivity", "Process mMissedCallIntent");
                AppController.getInstance().getActivityHelper(this).handleIntent(lastIntent);
                lastIntent = null;
            }
            scheduleDelayedCheck();
        } else {
            // On the first resume the setup is posted so it runs after onResume and the rest of
            // the resume pass have returned.
            handler.post(() -> finishResumeSetup());
        }

        // The offline banner is refreshed on every resume, not only when connectivity changes.
        if (NetworkChecker.getInstance().isConnected(this)) {
            bannerLayout.setVisibility(View.GONE);
        } else {
            bannerLayout.setVisibility(View.VISIBLE);
        }
    }

    private void finishResumeSetup() {
        // This runs from a posted task, so the activity may already be finishing by then.
        if (isFinishing()) {
            return;
        }

        if (AppController.isInitialized()) {
            if (AppController.getInstance().hasCallSettings()) {
                CallSettings cs = CallSettings.getInstance();
                cs.getOutgoingCallOption();
            }
            AppController.getInstance().getActivityHelper(this).onResume();
        }

        AppController.getInstance().attach(this);

        // let UI complete an initial layout first
        scheduleUiLoadedCallback();
    }

    /**
     * After UI get loaded.
     */
    private void scheduleUiLoadedCallback() {
        // View.post runs the callback only after the root view is attached, so it runs after the
        // first layout pass.
        rootView.post(() -> onUiLoaded());
    }

    /**
     * Once the UI changes have been completed, perform a few additional actions
     * to finish loading
     */
    private void onUiLoaded() {

        AppLog.debug("HomeScreenActivity", "After UI get loaded");
        if (AppUtils.isServerDataRefreshNeeded()) {
            this.refreshServerData();
        }
        startPullCall(true);
        doFastLogin2(this);
    }

    /**
     * Disable UI updates.
     */
    @Override
    protected void onPause() {
        // Presence and the helper are paused before super.onPause, and the intent router is reset
        // after it.
        if (AppUtils.isPresenceEnabled()) {
            MessageManager.getInstance().removePresenceListener(presenceNotification);
        }
        if (AppController.isInitialized()) {
            AppController.getInstance().getActivityHelper(this).onPause();
        }
        super.onPause();
        IntentRouter intentRouter = IntentRouter.getInstance();
        intentRouter.reset();
        active2 = true;
    }

    /**
     * finish Resume Setup.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        handler.post(() -> onPostResumeWork());
    }

    /**
     * finish Resume Setup work.
     */
    private void onPostResumeWork() {
        // Posted from onPostResume, so the activity may have started finishing before this runs.
        if (isFinishing()) {
            return;
        }

        if (AppController.isInitialized()) {
            AppController.getInstance().getActivityHelper(this).onPostResume();
        }
        Call911Manager.checkEmergencyCalling(this);
        checkTokenExpiration();
        Intent intent = deferredIntent;
        // The stored intent is not cleared here, so it is handled again on every post-resume while
        // it stays set. A clone is passed so handling cannot change the stored copy. The check is
        // skipped if a pause slipped in before this posted task ran.
        if (intent != null && !active2) {
            handleIntent((Intent) intent.clone());
        }
    }

    /**
     * Clean-up activity.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The receiver may not be registered at this point. A failure is only logged, so stop
        // handling still continues.
        try {
            unregisterGlobalReceiver(connectivityReceiver);
        } catch (Exception e) {
            AppLog.error("HomeScreenActivity", e.getMessage(), e);
        }
        AppUtils.onAppBackground();

        AppPreferences.ensureLoaded();
        // The wall-clock time in milliseconds when the app went to the background.
        AppPreferences.putLong("BACKGROUND_START_TIME", System.currentTimeMillis());

    }

    /**
     * Clean-up activity.
     */
    @Override
    protected void onDestroy() {
        AppLog.debug("HomeScreenActivity", "HomeScreenActivity onDestroy Started");

        if (AppController.isInitialized()) {
            // The controller is told about the destroy before super.onDestroy runs.
            AppController.getInstance().onActivityDestroyed(backStackChangeSuppressed);
        }

        super.onDestroy();
        cancelRunnable(deferredTask);

        AppLog.debug("HomeScreenActivity", "HomeScreenActivity onDestroy Completed");
        // A failure to unregister the observers is logged and does not stop the receivers below
        // from being unregistered.
        try {
            if (ServerCapabilities.canObserveContacts()) {
                this.getContentResolver().unregisterContentObserver(contactsObserver);
            }

            BworksHelper.getInstance().unregisterObserver(contactsObserver);
        } catch (Exception e) {
            AppLog.error("HomeScreenActivity", "Error while unregister observer", e);
        }

        unregisterLocalReceiver(presenceReceiver);
        unregisterLocalReceiver(callStateReceiver);
        unregisterLocalReceiver(callStateReceiver2);
        unregisterLocalReceiver(networkReceiver);
        unregisterGlobalReceiver(dataRestrictReceiver);
        unregisterGlobalReceiver(connectivityReceiver);

        // The listener is only removed when one was set.
        if (clipChangeListener != null) {
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.removePrimaryClipChangedListener(clipChangeListener);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        UcConfiguration conf = CallController.getInstance().getUCConfiguration();
        // The meeting invite menu appears only for the More tile. Its copy-link entry appears only
        // when a guest join URL is set.
        if (conf.isMeetingInviteEnabled()
                // if context menu is being triggered from More tile
                && v.getId() == R.id.shortcut_more_layout) {
            inflater.inflate(R.menu.send_meeting_invite_menu, menu);
            String guestUrl = conf.getGuestJoinUrl();
            if (!TextUtils.isEmpty(guestUrl)) {
                menu.findItem(R.id.copyGuestJoinLink).setVisible(true);
            } else {
                menu.findItem(R.id.copyGuestJoinLink).setVisible(false);
            }
        }

        if (v.getId() == R.id.callRoomId || v instanceof WebView || v.getId() == R.id.slider) {
            inflater.inflate(R.menu.dialing_service_menu, menu);
        }

        // A calling number comes only from the slider tag. When one is present, each item carries
        // it as an intent extra so the click handler can read it.
        String callingNumber = null;
        if (v.getId() == R.id.slider) {
            callingNumber = (String) v.getTag(R.id.data);
        }
        final int size = menu.size();
        // This covers every item in the menu, including any added by super, not only the ones
        // inflated here.
        for (int i = 0; i < size; i++) {
            menu.getItem(i).setOnMenuItemClickListener(this);

            if (!TextUtils.isEmpty(callingNumber)) {
                Intent intent = new Intent();
                intent.putExtra("callingNumber", callingNumber);
                menu.getItem(i).setIntent(intent);
            }

        }

    }

    /**
     * The flag is passed straight through as FAB visibility, so true shows the button.
     */
    public void updateMenuFragment(boolean disable) {
        FragmentManager fragmentManager = getSplitViewChildManager();
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        Fragment fragment = fragmentManager.findFragmentById(R.id.menu_frame);
        if (fragment instanceof MessagingFragment) {
            ((MessagingFragment) fragment).setFabVisible(disable);
        }
    }

    public void openDefault() {
        openMessages((Bundle) null, (FragmentManager) null);
    }


    public void openMessages(Bundle args, FragmentManager fragManager) {
        if (args == null)
            args = new Bundle();

        // With messaging as the landing page, a back stack already topped by the messages list is
        // emptied first.
        if (getLandingPageType() == DeploymentModel.TargetType.MESSAGING) {
            popBackStackToTag(MessagingFragment.TAG);
        }

        // A fragmentId of -1 means no id was supplied. On tablets without a messaging landing
        // page, that case opens in the split view instead.
        if (getLandingPageType() != DeploymentModel.TargetType.MESSAGING
                && getResources().getBoolean(R.bool.isTablet) && args.getInt("fragmentId", -1) == -1) {
            args.putInt("fragmentId", 2008);
            showSplitView(args);
            return;
        }

        if (fragManager == null) {
            fragManager = getSupportFragmentManager();
        }
        FragmentTransaction ft = fragManager.beginTransaction();
        int containerId = R.id.content_frame;

        // In the landing or explicit-id case the list replaces the menu frame with no animation.
        // Otherwise it slides into the content frame.
        if (getLandingPageType() == DeploymentModel.TargetType.MESSAGING || args.getInt("fragmentId", -1) != -1) {
            resetDisplay();
            containerId = R.id.menu_frame;
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        } else {
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
                    R.anim.slide_out_right);
        }

        currentPage = "Conversation Summary";
        Fragment convListFragment = fragManager.findFragmentByTag(MessagingFragment.TAG);
        // Only a new fragment is pushed on the back stack. A found fragment keeps its instance,
        // and its arguments are replaced in place only when it already had a bundle.
        if ((convListFragment) == null) {

            AppLog.debug("HomeScreenActivity", "MessagesFragment not found");
            convListFragment = new MessagingFragment();
            convListFragment.setArguments(args);
            ft.addToBackStack(MessagingFragment.TAG);
        } else {
            AppLog.debug("HomeScreenActivity", "MessagesFragment found");
            if (convListFragment.getArguments() != null) {
                convListFragment.getArguments().clear();
                convListFragment.getArguments().putAll(args);
            }
        }
        ft.replace(containerId, convListFragment, MessagingFragment.TAG);

        AnalyticsTracker.getInstance().trackScreen(currentPage);
        // Allowing state loss lets the commit proceed after state was saved, but the change may
        // not survive a restore.
        ft.commitAllowingStateLoss();

        invalidateOptionsMenu();
    }


    private void showPrimaryWebFragment(boolean forceRefresh) {
        popBackStackToTag(WebViewFragment.TAG);
        // On tablets the web page takes the whole screen, so the content pane and its toolbar are
        // hidden.
        if (getResources().getBoolean(R.bool.isTablet)) {
            findViewById(R.id.content_frame).setVisibility(View.GONE);
            findViewById(R.id.content_tool_bar).setVisibility(View.GONE);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);

        // pop all fragments
        if (!active2) {
            while (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStackImmediate();
            }
        }

        Fragment webFragment = fragmentManager.findFragmentByTag(WebViewFragment.TAG);
        if ((webFragment) == null) {
            AppLog.debug("HomeScreenActivity", "PrimaryWebFragment not found");
            webFragment = new WebViewFragment();
            LinkBean.Link link = null;
            // Without a loaded deployment model, the URL saved under landing_page_url is used,
            // falling back to about:blank.
            if (getConfigDetails() != null && getConfigDetails().getDeploymentModel() != null) {
                link = getConfigDetails().getDeploymentModel().getLandingPageLink();
            } else {
                AppLog.debug("HomeScreenActivity", "Config not loadded sending blank");
                link = new LinkBean.Link();
                link.setUrl(AppPreferences.getString("landing_page_url", "about:blank"));
            }

            ((WebViewFragment) webFragment).setLink(link);
            ((WebViewFragment) webFragment).setForceRefresh(forceRefresh);
            // Link and force-refresh are applied only to a new fragment. An existing web fragment
            // is reused as it is.
            ft.addToBackStack(WebViewFragment.TAG);
        } else {
            AppLog.debug("HomeScreenActivity", "PrimaryWebFragment found");
        }
        ft.replace(R.id.menu_frame, webFragment, WebViewFragment.TAG);
        ft.commitAllowingStateLoss();
        invalidateOptionsMenu();
    }

    /**
     * Pops the whole back stack when the menu frame already shows the fragment
     * with the given tag.
     */
    private void popBackStackToTag(String tag) {
        if (!active2) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            // The tag match ignores case. When the menu frame already shows that tag, the whole
            // stack is popped, not only down to that entry.
            if (fragment != null && !TextUtils.isEmpty(fragment.getTag()) && fragment.getTag().equalsIgnoreCase(tag)) {
                // popBackStackImmediate pops synchronously, so the count shrinks on each pass and
                // the loop ends.
                while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStackImmediate();
                }
            }
        }
    }

    public void showSplitView(Bundle bundle) {
        SplitViewFragment fragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
        // An open split view only gets new arguments. If the fragment exists but its dialog is not
        // showing, a new one is added under the same tag that onBackPressed looks up.
        if (fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing()) {
            fragment.updateArguments(bundle);
        } else {
            AppLog.info("HomeScreenActivity", "Launching SplitViewFragment");
            SplitViewFragment spf = new SplitViewFragment();
            spf.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(spf, "SplitViewFragment");
            fragmentTransaction.commitAllowingStateLoss();
        }
    }
}
