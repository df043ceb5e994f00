package org.belrito.iris.activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.ActivityCallback;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.xsilibrary.model.MyRoomInfo;
import com.cisco.uc.PresenceManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.pconnect.connect.android.R;

import java.util.ArrayList;

import org.belrito.iris.adapters.MenuAdapter;
import org.belrito.iris.analytics.AnalyticsTracker;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.controller.AppController;
import org.belrito.iris.database.DatabaseHelper;
import org.belrito.iris.datamodel.MenuEntry;
import org.belrito.iris.fragments.AboutFragment;
import org.belrito.iris.fragments.CallForwardFragment;
import org.belrito.iris.fragments.CallSettingsFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.FavoritesFragment;
import org.belrito.iris.fragments.GroupsFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.PersonalAssistantFragment;
import org.belrito.iris.fragments.PreferencesFragment;
import org.belrito.iris.fragments.SupportLinksFragment;
import org.belrito.iris.fragments.UpdatePasswordFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.http.RequestManager;
import org.belrito.iris.listeners.HomeScreenListener;
import org.belrito.iris.managers.BworksHelper;
import org.belrito.iris.managers.CallHistoryManager;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.managers.ConferenceManager;
import org.belrito.iris.managers.ContactsManager;
import org.belrito.iris.managers.GoogleApiHelper;
import org.belrito.iris.managers.IntentRouter;
import org.belrito.iris.managers.MeetingManager;
import org.belrito.iris.managers.MyRoomManager;
import org.belrito.iris.managers.NetworkChecker;
import org.belrito.iris.managers.PresenceSubscriptionManager;
import org.belrito.iris.managers.SessionManager;
import org.belrito.iris.messaging.MessageManager;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.FileCache;
import org.belrito.iris.util.ImageCache;
import org.belrito.iris.util.SystemNotificationQuery;
import org.belrito.iris.voicemail.VoicemailFragment;

/**
 * Main screen. It hosts the navigation drawer, the toolbar and the content fragments, and it
 * handles menu, click, long-click and search callbacks. It also owns the broadcast receivers that
 * cleanUpData unregisters at sign-out.
 */
public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener,
        View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, MenuAdapter.MenuClickListener, HomeScreenListener {
    private Status connectionStatus;
    /**
     * The shown code only ever sets this to true.
     */
    private boolean signingOut;
    private boolean backStackChangeSuppressed;
    private String currentPage = null;
    /**
     * A Handler built with no arguments binds to the looper of the constructing thread. This
     * activity is constructed on the main thread, so posted tasks run there.
     */
    private Handler handler = new Handler();
    private BroadcastReceiver networkReceiver;
    private BroadcastReceiver presenceReceiver;
    private PresenceManager.PresenceNotification presenceNotification;
    private BroadcastReceiver dataRestrictReceiver;
    private BroadcastReceiver callStateReceiver;
    private BroadcastReceiver callStateReceiver2;
    private Runnable deferredTask;
    private ArrayList<MenuEntry> menuItems;
    private MenuAdapter menuAdapter;
    private RelativeLayout bannerLayout;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;


    /**
     * The search action item. An expanded search view is collapsed on navigation in
     * launchFragment.
     */
    MenuItem menuItem;

    /**
     * Shows the calls list. On tablets it may instead redirect to the conversations dialog and
     * return without any transaction.
     */
    public void showCallsFragment(Bundle bundle, FragmentManager fm) {

        popBackStackToTag(CallsFragment.TAG);
        resetDisplay();
        // getInt and setArguments below need a bundle, so a null one is replaced with an empty
        // one.
        if (bundle == null) {
            bundle = new Bundle();
        }

        // On tablets the conversations screen is shown instead, unless recent calls is the landing page
        if (getLandingPageType() != DeploymentModel.TargetType.RECENT_CALLS
                && this.getResources().getBoolean(R.bool.isTablet) &&
                bundle.getInt("fragmentId", -1) == -1) {
            bundle.putInt("fragmentId", 2004);
            showCommonDialog(bundle);
            return;

        }

        // A null manager falls back to the activity's own FragmentManager.
        if (fm == null) {
            fm = getSupportFragmentManager();
        }
        FragmentTransaction transaction = fm.beginTransaction();

        currentPage = "Conversation Summary";
        AnalyticsTracker.getInstance().trackScreen(currentPage);
        int frameLayoutId = R.id.content_frame;

        // When recent calls is the landing page, the list goes into menu_frame with no transition.
        // Otherwise it goes into content_frame with slide animations.
        if (getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS) {
            resetDisplay();
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            frameLayoutId = R.id.menu_frame;
        } else {

            transaction.setCustomAnimations(R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);
        }
        // An existing CallsFragment is reused as it is. The bundle passed in is applied only to a
        // newly created instance, so a reused fragment keeps its earlier arguments.
        Fragment f = fm.findFragmentByTag(CallsFragment.TAG);
        if (f == null) {
            Logger.debug("HomeScreenActivity", "CallsFragment not found");
            f = new CallsFragment();
            f.setArguments(bundle);
        } else {
            Logger.debug("HomeScreenActivity", "CallsFragment found");
        }

        // The entry is named by the tag, so it can later be found and popped by that tag.
        transaction.addToBackStack(CallsFragment.TAG);
        transaction.replace(frameLayoutId, f, CallsFragment.TAG);

        // commitAllowingStateLoss does not throw if the activity state has already been saved. In
        // that case the change can be lost if the activity is restored.
        transaction.commitAllowingStateLoss();

        // The options menu is rebuilt so the toolbar matches the new screen.
        invalidateOptionsMenu();


    }

    /**
     * selectedItem picks the drawer action. position is an index into menuItems and is read only
     * by the direct-link case, where it must be in range. If fm is null, the activity's manager is
     * used with slide animations and back-stack trimming. A caller-supplied fm gets neither.
     */
    public void launchFragment(int position, int selectedItem, FragmentManager fm, View v) {
        Logger.info("HomeScreenActivity", "Launching Support Links fragment");
        FragmentTransaction transaction;
        if (fm == null) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);

            Fragment fragment = getSupportFragmentManager().findFragmentById(
                    R.id.content_frame);

            // When the directory is not showing, the back stack is trimmed before the new entry is
            // added. The limit is 1 entry, or 2 on a two-pane layout. This trimming happens only
            // when no FragmentManager was passed in.
            if (!(fragment instanceof DirectoryFragment)) {
                int backStackCap = 1;
                if (AppUtils.isTwoPaneLayout()) {
                    backStackCap = 2;
                }
                // popBackStackImmediate pops synchronously, so the count drops on every pass. The
                // asynchronous popBackStack would leave the count unchanged until later, and this
                // loop would never end. For example, with 4 entries on a single-pane layout, 3
                // pops run and 1 entry is left.
                while (getSupportFragmentManager().getBackStackEntryCount() > backStackCap) {
                    getSupportFragmentManager().popBackStackImmediate();
                }
            }

        } else {
            transaction = fm.beginTransaction();
        }
        String tag = null;
        switch (selectedItem) {

            // 1001 and 1010 return before the commit. The transaction begun above is dropped, and
            // these items navigate through their own methods.
            case 1001:
                Logger.info("HomeScreenActivity", "Launching Messages fragment");
                openDefault();
                return;

            case 1002:
                Logger.info("HomeScreenActivity", "Launching Call My Room fragment");
                if (CallManager.getInstance().isVideoCallingEnabled()) {
                    // This shows the context menu once, anchored to the view. Unregistering
                    // afterwards keeps the view from also opening it on long press.
                    registerForContextMenu(v);
                    openContextMenu(v);
                    unregisterForContextMenu(v);
                } else {
                    MyRoomInfo myRoomNumber = MyRoomManager.getInstance().getMyRoom();
                    CallManager.getInstance().callMyRoom(this, myRoomNumber, 1);
                }
                break;

            case 1005:
                Logger.info("HomeScreenActivity", "Launching Favories fragment");
                transaction.replace(R.id.content_frame, new FavoritesFragment(),
                        FavoritesFragment.TAG);
                tag = FavoritesFragment.TAG;
                hideMessagingForAccessibility();
                break;


            case 1006:
                Logger.info("HomeScreenActivity", "Launching Groups fragment");
                transaction.replace(R.id.content_frame, new GroupsFragment(),
                        GroupsFragment.TAG);
                tag = GroupsFragment.TAG;
                hideMessagingForAccessibility();
                break;

            case 1007:
                Logger.info("HomeScreenActivity", "Launching Directory fragment");
                transaction.replace(R.id.content_frame, new DirectoryFragment(),
                        DirectoryFragment.TAG);
                tag = DirectoryFragment.TAG;
                hideMessagingForAccessibility();
                break;
            case 1009:
                Logger.info("HomeScreenActivity", "Launching DialPad fragment");
                transaction.replace(R.id.content_frame, new DialPadFragment(),
                        DialPadFragment.TAG);
                tag = DialPadFragment.TAG;
                hideMessagingForAccessibility();
                break;
            case 1010:
                Logger.info("HomeScreenActivity", "Launching Call History fragment");
                showCallsFragment(null, null);
                hideMessagingForAccessibility();
                return;
            case 1034:
                Logger.info("HomeScreenActivity", "Launching Call Settings fragment");
                transaction.replace(R.id.content_frame, new CallSettingsFragment(),
                        CallSettingsFragment.TAG);
                tag = DirectoryFragment.TAG;
                break;

            case 1025:
                Logger.info("HomeScreenActivity", "Clicked on voice mail option");
                if (AppController.getInstance().isVisualVoicemailEnabled()) {
                    transaction.replace(R.id.content_frame, new VoicemailFragment(),
                            VoicemailFragment.TAG);
                    tag = VoicemailFragment.TAG;

                } else if (AppController.isInitialized()) {
                    String voiceMailNumber = AppController.getInstance().getVoicemailNumber();
                    CallManager.getInstance().call(this, voiceMailNumber,
                            1);
                }
                hideMessagingForAccessibility();
                break;

            case 1013:
                Logger.info("HomeScreenActivity", "Launching Call Forward fragment");
                CallForwardFragment fragment = new CallForwardFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("call_fwd_id", 201);
                fragment.setArguments(bundle);

                transaction.replace(R.id.content_frame, fragment,
                        CallForwardFragment.TAG);
                tag = CallForwardFragment.TAG;

                break;
            case 1014:
                Logger.info("HomeScreenActivity", "Launching Personal Assistant fragment");
                transaction.replace(R.id.content_frame, new PersonalAssistantFragment(),
                        PersonalAssistantFragment.TAG);
                tag = PersonalAssistantFragment.TAG;

                break;

            case 1015:
                Logger.info("HomeScreenActivity", "Launching Preferences fragment");
                transaction.replace(R.id.content_frame, new PreferencesFragment(), PreferencesFragment.TAG);
                tag = PreferencesFragment.TAG;
                hideMessagingForAccessibility();
                break;

            case 1021:
                Logger.info("HomeScreenActivity", "Clicked on Signout option");
                BworksHelper.getInstance().confirmSignOut(this);
                break;

            case 1029:
                Logger.info("HomeScreenActivity", "Clicked on call pull option");
                startPullCall(false);
                break;

            case 1018:
                Logger.info("HomeScreenActivity", "Launching Support Links fragment");
                ConfigDetailsBean configDetailsBean = getConfigDetails();
                // Without config details nothing is replaced and no tag is set, so no back-stack
                // entry is added.
                if (configDetailsBean != null) {
                    LinkBean linkBean = configDetailsBean.getLinkBean();
                    // Direct links open the selected entry's link instead of the links list
                    if (linkBean != null && linkBean.getType().equals("direct")) {
                        // The selected entry's own link is used, so position has to match the
                        // order of menuItems.
                        LinkBean.Link link = menuItems.get(position).getLink();
                        if (link != null && link.getUrl() != null) {
                            // A target of "main", compared ignoring case, opens the link inside
                            // the app. A missing or different target goes through
                            // loadContactAndOpenLink.
                            if (link.getTarget() != null
                                    && link.getTarget().equalsIgnoreCase("main")) {
                                launchWebLinkFragment(link);
                            } else {
                                loadContactAndOpenLink(link, true, true);
                            }
                        }
                        return;
                    }
                    transaction.replace(R.id.content_frame, new SupportLinksFragment(), SupportLinksFragment.TAG);
                    tag = SupportLinksFragment.TAG;
                }


                break;
            case 1019:
                Logger.info("HomeScreenActivity", "Launching About fragment");
                AboutFragment fragment1 = new AboutFragment();
                getFragmentLauncher().show(
                        fragment1, AboutFragment.TAG);

                tag = AboutFragment.TAG;

                break;

            case 1020:
                Logger.info("HomeScreenActivity", "Launching Help WebPage");
                AppUtils.openHelpPage();

                break;
            case 1017:
                Logger.info("HomeScreenActivity", "Launching Update Password fragment");
                showUpdatePasswordFragment();
                break;

            case 1031:
                showOptionalScreenIfAllowed();
                break;
            case 1032:
                // The drawer is closed before the profile opens, so the profile is not covered by
                // it.
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                showUserProfile();
                break;

            case 1033:
                showAfScreen();
                break;


            default:
                break;
        }
        // Only cases that set a tag add a back-stack entry. Calls, dialogs and other actions reach
        // the commit with nothing added to the transaction.
        if (tag != null) {
            transaction.addToBackStack(tag);
        }
        // Every navigation that reaches the commit collapses an expanded search action view.
        if (menuItem != null && menuItem.isActionViewExpanded()) {
            menuItem.collapseActionView();
        }


        transaction.commitAllowingStateLoss();
    }

    public void showUpdatePasswordFragment() {
        UpdatePasswordFragment fragment = new UpdatePasswordFragment();
        getFragmentLauncher().show(fragment, UpdatePasswordFragment.TAG);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.toolbar_cancel:
                navigateBack(false);
                break;

            case R.id.cancel:
                toggleSlidingLayerOnUiThread();
                break;
            // Both panels close the sliding layer before opening notifications. The result comes
            // back under request code 10020.
            case R.id.notificationPanel:
            case R.id.more:
                toggleSlidingLayerOnUiThread();
                startActivityForResult(new Intent(HomeScreenActivity.this, SystemNotificationsActivity.class),
                        10020);
                break;
            case R.id.sliderNotificationPanel:
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }

                startActivityForResult(new Intent(HomeScreenActivity.this, SystemNotificationsActivity.class),
                        10020);
                break;
            // Offline taps on the presence area are ignored without any message.
            case R.id.presence_container:
                if (NetworkChecker.getInstance().isNetworkAvailable(this)) {
                    showOptionalScreenIfAllowed();
                }
                break;
            case R.id.callRoomId:
                drawerLayout.closeDrawers();
                refreshHttpState();
                if (CallManager.getInstance().isVideoCallingEnabled()) {
                    registerForContextMenu(v);
                    openContextMenu(v);
                    unregisterForContextMenu(v);
                } else {
                    MyRoomInfo myRoomNumber = MyRoomManager.getInstance().getMyRoom();
                    CallManager.getInstance().callMyRoom(this, myRoomNumber, 1);
                }
                break;
            case R.id.joinRoomId:
                drawerLayout.closeDrawers();
                refreshHttpState();
                joinRoomFromSideMenu();
                break;

            case R.id.shortcut_more_layout:
                Logger.debug("HomeScreenActivity", "Onclick of More");
                drawerLayout.closeDrawers();

                registerForContextMenu(v);
                openContextMenu(v);
                unregisterForContextMenu(v);


                break;
            case R.id.call_progress_bar:
                if (AppController.getInstance().hasActiveCall()) {
                    AppController.getInstance().showActiveCall();
                }
                break;
            case R.id.slider_header:
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                showUserProfile();
                break;
            case R.id.shortcut_pull_call_layout:
                drawerLayout.closeDrawers();
                startPullCall(false);
                break;
            default:
                break;


        }
    }

    /**
     * Every step runs inside one try block. An exception stops all the steps after it and is only
     * logged, so later managers and caches would stay uncleared.
     */
    public void cleanUpData() {
        Logger.debug("HomeScreenActivity", "HomeScreenActivity cleanUpData Started");

        try {

            // menuItems is cleared only when an adapter exists, and presence is refreshed
            // afterwards.
            if (menuAdapter != null && menuItems != null) {
                menuItems.clear();
                refreshPresence();
            }
            MessagingFragment fragment = (MessagingFragment) getSupportFragmentManager()
                    .findFragmentByTag(MessagingFragment.TAG);
            if (fragment != null) {
                fragment.onStop();
            }
            // A WebView has to be created on the UI thread. When this is called from another
            // thread, the work is posted and can run after the steps below.
            runOnUiThread(
                    this::clearWebViewCache
            );

            ImageCache.getInstance().clear();
            clearCookies();
            AppUtils.clearSessionData();
            AppUtils.clearAppData(this);

            SessionManager.getInstance().clearSession(true);


            unregisterLocalReceiver(presenceReceiver);
            unregisterLocalReceiver(callStateReceiver);
            unregisterLocalReceiver(callStateReceiver2);
            unregisterLocalReceiver(networkReceiver);
            unregisterGlobalReceiver(dataRestrictReceiver);
            RequestManager.cancelAll();
            MyRoomManager.getInstance().clear();
            CallManager.getInstance().clear();
            ConferenceManager.getInstance().clear();
            ContactsManager.getInstance().clear();
            NetworkChecker.getInstance().clear();
            GoogleApiHelper.getInstance().disconnect();
            CallHistoryManager.getInstance().clear();
            PresenceSubscriptionManager.getInstance().clear();
            ApiClient.getInstance().clear();
            DatabaseHelper.getInstance(this).clearAll();
            FileCache.clear();
            MeetingManager.getInstance().clear();
            IntentRouter.release();
            // This cast assumes the application context is an IrisApp. A mismatch throws here and
            // ends the cleanup through the catch below.
            IrisApp irisApp = (IrisApp) this.getApplicationContext();
            irisApp.setLoggedIn(false);
            irisApp.getCallService().stop();
            irisApp.resetSession();
            AppPreferences.putBoolean("app_loggedout", true);

            RequestManager.reset();
            CallSettings.clear();
        } catch (Exception ex) {
            Logger.error("HomeScreenActivity", ex.getMessage(), ex);

        }
        Logger.debug("HomeScreenActivity", "HomeScreenActivity cleanUpData Completed");
    }

    /**
     * The WebView cache is shared by the whole application, so clearing it through a throwaway
     * instance clears it for every WebView. The true argument also deletes disk files.
     */
    private void clearWebViewCache() {
        WebView webView = new WebView(HomeScreenActivity.this);
        webView.clearCache(true);
    }

    private void clearCookies() {
        try {
            // From API 22 on, cookies are removed asynchronously and flushed to storage. Older
            // releases go through CookieSyncManager instead. Any exception is logged and not
            // rethrown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                Logger.debug("HomeScreenActivity", "clear cookies above lollipop");
                // No callback is passed, so nothing waits for the asynchronous removal before
                // flush.
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                Logger.debug("HomeScreenActivity", "clear cookies below lollipop");
                CookieSyncManager cookieSyncMngr = CookieSyncManager
                        .createInstance(this);
                cookieSyncMngr.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }
        } catch (Exception e) {
            Logger.error("HomeScreenActivity",
                    "Error while clearing cookies", e);
        }
    }

    private void resetAppState() {
        IrisApp app = (IrisApp) getApplication();
        app.setAppState(0);
    }

    public boolean isSigningOut() {
        return signingOut;
    }

    private void cancelNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * signingOut is set first so that isSigningOut is true for the whole sequence. The push token
     * is cleared in every case. Stored credentials are cleared only when sign-out is not due to a
     * registration failure and remember-password is off. The login screen is launched last, after
     * the sign-out broadcast.
     */
    public void signOut(boolean gcmRegFailure) {
        signingOut = true;
        Logger.debug("HomeScreenActivity", "Signing out...");
        SessionManager.getInstance().setState(1);
        AppPreferences.remove("landing_page_url");
        AppPreferences.remove("landing_page_url_params");
        AppPreferences.removeFlag("RECOMENDED_UPDATE_IGNORED");
        cancelNotifications();
        AppPreferences.putBoolean("autoLogin", false);
        AnalyticsTracker.getInstance().reset();

        resetAppState();

        AppPreferences.putString("KEY_GCM_TOKEN", null);

        if (!gcmRegFailure) {
            // With remember-password on, credentials are kept so the login screen can fill them
            // in.
            if (!AppPreferences.getBoolean("rememberPwd", false)) {
                AppPreferences preferences = AppPreferences.getInstance();
                preferences.clearCredentials();
                IrisApp app = (IrisApp) getApplicationContext();
                app.getUserPreferences().clearCredentials();
            }
        }

        // When the controller was never initialized, shutdown is skipped.
        if (AppController.isInitialized()) {
            AppController.getInstance().shutdown();
        }
        if (AppUtils.isMessagingEnabled()) {
            MessageManager.getInstance().logout();
        }
        // The router is cleared before the API client signs out and the login screen starts.
        IntentRouter.getInstance().clear();
        ApiClient.getInstance().signOut(this);
        AppUtils.sendLocalBroadcast(this, "notification_signout");
        AppUtils.launchLogin(this, true);

    }

    /**
     * An empty or missing callingNumber extra makes voice and video calls go to the user's room
     * instead. The method always returns true, so every item counts as handled, including unknown
     * ones.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        String callingNumber = null;
        Intent intent = item.getIntent();
        if (intent != null && intent.hasExtra("callingNumber")) {
            callingNumber = intent.getStringExtra("callingNumber");
        }
        switch (item.getItemId()) {
            case R.id.emailMyRoomInvitation:
                Logger.debug("HomeScreenActivity", "Onclick of Email My Room Invitation");
                String myRoomInvitation = IntentRouter.getInstance()
                        .getMyRoomInvitation();
                // An empty or null invitation shows a toast instead of opening the email composer.
                if (!TextUtils.isEmpty(myRoomInvitation)) {
                    AppUtils.sendEmail(this, String.format(getString(R.string.myroom_invitation_subject),
                            getString(R.string.app_full_name)), myRoomInvitation, null, null);
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.copyMyRoomInvitation:
                Logger.debug("HomeScreenActivity", "Onclick of Copy My Room Invitation");
                myRoomInvitation = IntentRouter.getInstance().getMyRoomInvitation();

                if (!TextUtils.isEmpty(myRoomInvitation)) {
                    AppUtils.copyToClipboard(this, myRoomInvitation);
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.copyGuestJoinLink:
                Logger.debug("HomeScreenActivity", "Onclick of Copy Guest Join Link");
                String guestJoinLink = IntentRouter.getInstance()
                        .getGuestJoinLink();
                if (!TextUtils.isEmpty(guestJoinLink)) {
                    AppUtils.copyToClipboard(this, guestJoinLink);
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.voice_call:
                Logger.debug("HomeScreenActivity", "Establishing voice call");
                if (!TextUtils.isEmpty(callingNumber)) {
                    CallManager.getInstance().call(this, callingNumber,
                            1);
                } else {
                    MyRoomInfo myRoomNumber = MyRoomManager.getInstance().getMyRoom();
                    CallManager.getInstance().callMyRoom(this, myRoomNumber, 1);
                }
                break;
            case R.id.video_call:
                Logger.debug("HomeScreenActivity", "Establishing video call");
                if (!TextUtils.isEmpty(callingNumber)) {
                    CallManager.getInstance().call(this, callingNumber,
                            2);
                } else {
                    MyRoomInfo myRoomNumber = MyRoomManager.getInstance().getMyRoom();
                    CallManager.getInstance().callMyRoom(this, myRoomNumber, 2);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Only the two room views start a call on long press. Other views return false, so normal
     * long-click handling goes on.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.shortcut_call_room_layout || v.getId() == R.id.callRoomId) {
            drawerLayout.closeDrawers();
            MyRoomInfo myRoomNumber = MyRoomManager.getInstance().getMyRoom();
            CallManager.getInstance().callMyRoom(this, myRoomNumber, 4097);
            return true;
        }
        return false;
    }

    /**
     * The notification query runs immediately. deferredTask is posted to run 20000 ms (20 s) later
     * on the main thread.
     */
    public void scheduleDelayedCheck() {
        SystemNotificationQuery deferredSystemNotificationQuery = new SystemNotificationQuery(HomeScreenActivity.this);
        deferredSystemNotificationQuery.execute();
        handler.postDelayed(deferredTask, 20000L);
    }
}
