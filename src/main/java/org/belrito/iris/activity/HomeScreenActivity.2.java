package org.belrito.iris.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.belrito.android.common.activity.ActivityHooks;
import com.belrito.android.common.data.MessageRef;
import com.belrito.android.logging.AppLog;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.xsilibrary.contacts.XsiContact;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.cisco.uc.PresenceManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.pconnect.connect.android.R;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.adapters.DrawerAdapter;
import org.belrito.iris.analytics.AnalyticsTracker;
import org.belrito.iris.app.AppController;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.connect.ConnectController;
import org.belrito.iris.connect.ui.ChatFragmentBase;
import org.belrito.iris.datamodel.db.ConferenceDetail;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.listeners.ActivityCallbacks;
import org.belrito.iris.listeners.LocationCallback;
import org.belrito.iris.fragments.AddLocationFragment;
import org.belrito.iris.fragments.AnyWhereListFragment;
import org.belrito.iris.fragments.CallFragment;
import org.belrito.iris.fragments.CallForwardSettingsFragment;
import org.belrito.iris.fragments.CheckedFragment;
import org.belrito.iris.fragments.ContactsFragment;
import org.belrito.iris.fragments.ContentFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.RecentCallsFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.helper.BworksNumberHelper;
import org.belrito.iris.helper.CallLauncher;
import org.belrito.iris.helper.ContactConverter;
import org.belrito.iris.helper.GoogleApiHelper;
import org.belrito.iris.helper.IntentRouter;
import org.belrito.iris.helper.NetworkChecker;
import org.belrito.iris.helper.SessionManager;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.messaging.MessageManager;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PasswordUpdater;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener, View.OnClickListener,
        View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityHooks, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, DrawerAdapter.DrawerListener, ActivityCallbacks {

    private BroadcastReceiver callStateReceiver2;
    private BroadcastReceiver networkReceiver;
    private PresenceManager.PresenceNotification presenceNotification;
    private LocationRequest locationRequest = null;
    private List<BroadcastReceiver> registeredReceivers = new ArrayList<>();
    MenuItem menuItem;
    private Intent launchIntent;
    private Status connectionStatus;
    private AppController appController;
    private Handler handler = new Handler();
    private LocationCallback fragmentLoader;

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;

    private ViewGroup contentContainer;
    private GoogleApiClient googleApiClient;
    private NetworkReceiver connectivityReceiver = new NetworkReceiver();
    private boolean active2;

    /**
     * Routes a launch intent. With no launch-type, the action and the recipient list, which may be
     * null, go to ConnectController. With a type but no recipients nothing happens, and only the
     * first recipient is ever used.
     */
    private void handleLaunchIntent(Intent intent) {
        String type = intent.getStringExtra("launch-type");

        List<String> items = intent.getStringArrayListExtra("recipients");
        String action = intent.getStringExtra("launch-action");

        if (TextUtils.isEmpty(type)) {
            ConnectController.getInstance().handleAction(action, items);
        } else if (items != null && items.size() > 0) {
            String recipient = items.get(0);
            if ("number".equalsIgnoreCase(type)) {
                AppLog.debug("DeepLink", "Calling Number thru deep link : number=" + recipient);
                // Spaces are removed before normalising, so "555 0100" and "5550100" dial the same
                // number.
                handleDeepLinkCall(AppUtils.normalizeNumber(recipient.replace(" ", "")));

            } else {
                AppLog.debug("DeepLink", "Calling Room thru deep link : type=" + type + ", recipient=" + recipient);

                ContactRecord contactRecord = ((IrisApp) getApplicationContext()).getDatabase().getContactRecord(recipient);
                String contactNumber = null;
                if (contactRecord != null) {
                    // A "contact" deep link dials the record's number and returns, even if that
                    // number is null, so it never reaches the bridge search or the server lookup.
                    if ("contact".equalsIgnoreCase(type)) {
                        contactNumber = AppUtils.getContactNumber(contactRecord);
                        AppLog.debug("DeepLink", "Calling Number thru deep link : number=" + recipient);
                        handleDeepLinkCall(contactNumber);

                        return;
                    }
                    List<ConferenceDetail> confDetailList = contactRecord.getConferenceDetails();
                    if (confDetailList != null) {
                        for (ConferenceDetail confDetail : confDetailList) {
                            // Only the first conference detail of type 3 is used, and the loop
                            // stops there.
                            if (confDetail.getType() == 3) {
                                contactNumber = SessionManager.getBridgeNumber(confDetail.getBridgeId());
                                AppLog.debug("DeepLink", "Deep link invocation. Found bridge details in DB for " + recipient + "\tBridge: " + contactNumber
                                        + ", roomId: " + confDetail.getRoomId());
                                break;
                            }
                        }
                    }
                }

                // contactNumber only decides whether a server lookup is needed. When the number is
                // known, the call is placed through the contact record, not through this string.
                if (contactNumber == null) {
                    AppUtils.showLoading(this, "");

                    // Look up the contact on the server
                    new Thread(() -> requestContactDetails(recipient, type)).start();
                } else {
                    AnalyticsTracker.getInstance().trackEvent(null);

                    CallLauncher.getInstance().callContact(this, contactRecord, 1);
                }
            }
        }

    }

    /**
     * Runs on a worker thread. If the server has no such contact, the failure is only logged.
     */
    private void requestContactDetails(String recipient, String type) {
        AppLog.debug("DeepLink", "Deep link Requesting contact details for " + recipient);
        SessionManager manager = SessionManager.getInstance();
        XsiContact contact = manager.getContact(recipient);
        if (contact != null) {
            if ("contact".equalsIgnoreCase(type)) {
                final String contactNumber = AppUtils.getContactNumber(ContactConverter.getInstance().toContactRecord(contact));
                runOnUiThread(() -> openContact(contactNumber));
            } else {
                AnalyticsTracker.getInstance().trackEvent(null);
                runOnUiThread(() -> openContactEntry(contact));
            }

        } else {
            AppLog.debug("DeepLink", "Deep link invocation failed for type " + type + " for " + recipient);
        }
    }

    private void openContact(String number) {
        CallLauncher.getInstance().dialNumber(this, number, 1);
    }

    private void openContactEntry(XsiContact contact) {
        CallLauncher.getInstance().callXsiContact(this, contact, 1);

    }

    /* Message Navigation */
    private void loadMessageAsync(final String id) {
        new Thread(() -> loadMessage(id)).start();
    }

    /**
     * Database read off the UI thread. An unknown id is ignored without notice.
     */
    private void loadMessage(String id) {
        IrisApp appController = (IrisApp) getApplication();
        MessageBean bean = appController.getDatabase().getMessage(id);
        if (bean == null) {
            return;
        }

        runOnUiThread(() -> openMessage2(bean));
    }

    private void openMessage2(MessageBean bean) {
        openMessage(bean);
    }

    private void openRecipientChatAsync(final String id, final List<String> participants, final String type) {
        new Thread(() -> resolveRecipientChat(id, type, participants)).start();
    }

    /**
     * Runs on a worker thread and stops at the first match. Order: MessageManager when it is
     * enabled, then the local database, then new placeholder contacts built from the participants.
     * With no match and no participants nothing is opened.
     */
    private void resolveRecipientChat(String id, String type, List participants) {
        IrisApp appController = (IrisApp) getApplication();
        if (AppUtils.isMessageManagerEnabled()) {
            MessageRef ref = MessageManager.getInstance().findMessage(id);
            if (ref != null) {
                MessageBean bean = MessageManager.getInstance().toMessageBean(ref);
                runOnUiThread(() -> openMessageDirect(bean));
                return;
            }
        }
        ArrayList<MessageBean> chatList = appController.getDatabase().getMessages(id, 1, type);
        if (chatList != null && chatList.size() != 0) {
            runOnUiThread(() -> openFirstChatMessage(chatList));
            return;
        }

        if (participants != null && participants.size() != 0) {
            List<XsiContact> list = new ArrayList<>();
            for (String recp : (List<String>) participants) {
                // Each participant id is used as both user id and phone number. The other fields
                // are set to empty strings rather than left unset.
                XsiContact contact = new XsiContact();
                contact.setUserId(recp);
                contact.setPhoneNumber(recp);
                contact.setFirstName("");
                contact.setLastName("");
                contact.setEmail("");
                contact.setDepartment("");
                contact.setMobile("");
                contact.setExtension("");
                list.add(contact);
            }
            runOnUiThread(() -> openChatList(list, type));
        }
    }

    private void openMessageDirect(MessageBean bean) {
        openMessage(bean);
    }

    private void openChatList(List contacts, String type) {
        // Only a type of "chat", in any case, selects 2. Every other type, including null, selects
        // 4.
        startNewChat(false, contacts, "chat".equalsIgnoreCase(type) ? 2 : 4);
        AppUtils.resetChatState();
    }

    private void openFirstChatMessage(ArrayList<MessageBean> list) {
        // The caller only posts this when the list is non-empty, so index 0 exists.
        openMessage(list.get(0));
    }

    private int getPasswordExpiryWarnDays() {
        ConfigDetailsBean configDetailsBean = AppUtils.getCachedConfig();
        if (configDetailsBean != null) {
            // The resource value serves both as the default passed to the cached config and as the
            // value used when no config is cached.
            return configDetailsBean.getPasswordExpiryWarnBeforeDays(getResources().getInteger(
                    R.integer.passwordExpiryWarnBeforeDays));
        } else {
            return getResources().getInteger(R.integer.passwordExpiryWarnBeforeDays);
        }
    }

    private void checkPasswordExpiry() {
        if (!AppUtils.isPasswordCheckEnabled()) {
            return;
        }

        UserProfileData userProfile = SessionManager.getInstance().getUserProfile();
        if (userProfile != null) {
            String days = userProfile.getPasswordExpiresDays();
            if (!TextUtils.isEmpty(days)) {
                long passwordExpiresDays = AppUtils.parseDays(days);

                long passwordExpiryWarnDays = getPasswordExpiryWarnDays();

                AppLog.debug("HomeScreenActivity", "Checking the Password expiry to show the dialog asking the user to update the password. [ExpiryDays:" + days + "]");
                // Inside the warning window (more than 0 and at most the warn days) the dialog is
                // offered. A value of 0 or below sends the user to the update page instead, and
                // anything above the window does nothing.
                if (passwordExpiresDays > 0 && passwordExpiresDays <= passwordExpiryWarnDays) {
                    long signoutTime = AppPreferences.getInstance().getLong(ApiClient.getService().getUserId());
                    long currentTime = System.currentTimeMillis();

                    // Show the dialog at most once a day
                    if (currentTime >= (signoutTime + (24 * 60 * 60 * 1000))) {
                        AppLog.debug("HomeScreenActivity", "Displaying Password Expiry dialog");

                        AppUtils.showPasswordExpiryDialog(this, passwordExpiresDays);
                    }
                } else if (passwordExpiresDays <= 0) {
                    AppLog.debug("HomeScreenActivity", "Launching the Update Password page since the password was already expired.[ExpiryDays:" + days + "]");

                    // Launch Update Password Page.
                    PasswordUpdater.launchUpdate(this);
                }
            }
        } else {
            AppLog.debug("HomeScreenActivity", "User profile Data is null, skipping expiry check");
            // The flag is cleared before signOut, so a pending sign-out runs only once.
            if (AppPreferences.getFlag("connect.app.SIGN_OUT", false)) {
                AppPreferences.setFlag("connect.app.SIGN_OUT", false);
                signOut(false);
            }
        }
    }

    private void checkTokenExpiration() {
        Long tokenExpiry = AppPreferences.getTokenExpiry();
        // A stored value of -1 means no token expiry is known, so the check is skipped.
        if (tokenExpiry != -1) {
            Long tokenExpiration = tokenExpiry * 1000;
            // The stored expiry is in seconds, so it is scaled to milliseconds first. Despite its
            // name, days holds whole hours left, truncated: 72.5 hours gives 72.
            long days = TimeUnit.MILLISECONDS.toHours(tokenExpiration - System.currentTimeMillis());

            AppLog.debug("HomeScreenActivity", "Checking the token expiration to show the dialog asking the user to relogin. [ExpiryDays:" + tokenExpiration + "]");

            // Hours map to days left: (72,96] gives 3, (48,72] gives 2, (24,48] gives 1, and 24 or
            // less, including an already past expiry, gives 0. Above 96 hours diff stays at
            // Integer.MAX_VALUE and no dialog is shown. For example, 50 hours left gives 2.
            int diff = Integer.MAX_VALUE;
            if (days > 72 && days <= 96) {
                diff = 3;
            } else if (days > 48 && days <= 72) {
                diff = 2;
            } else if (days > 24 && days <= 48) {
                diff = 1;
            } else if (days <= 24) {
                diff = 0;
            }

            if (diff <= 3) {
                AppUtils.showTokenExpiryDialog(this, diff);
            }
        }
    }

    public void onConfigDownloaded() {
        handler.post(() -> refreshLandingPage());
    }

    private void refreshLandingPage() {
        AppLog.debug("HomeScreenActivity", "On config download complete");
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        // Runs on the activity's handler. Only a WebViewFragment in the menu frame with a
        // landing-page link that has a URL is refreshed.
        if (!isFragmentMismatched(fragment)) {
            if (fragment instanceof WebViewFragment && getConfigDetails() != null && getConfigDetails().getDeploymentModel() != null) {
                LinkBean.Link landingPageLink = getConfigDetails().getDeploymentModel().getLandingPageLink();
                if (landingPageLink != null && !TextUtils.isEmpty(landingPageLink.getUrl())) {
                    WebViewFragment webViewFragment = (WebViewFragment) fragment;
                    String currentLoadedUrl = webViewFragment.getCurrentUrl();
                    // Reload the landing page.
                    if (landingPageLink.getUrl().equals(currentLoadedUrl)
                            && !TextUtils.isEmpty(webViewFragment.getTitle())) {
                        // Use the old web view and reload with new url
                        webViewFragment.loadLandingPage(getConfigDetails().getDeploymentModel().getLandingPageLink());
                    } else {
                        AppLog.debug("HomeScreenActivity", "Refresh landing page");
                        webViewFragment.setLoading(false);
                        webViewFragment.setLandingPageLink(getConfigDetails().getDeploymentModel().getLandingPageLink());
                        webViewFragment.reload();
                    }
                }
            }
        }
    }

    public void onContentChanged() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // ContentFragment does not trigger the toolbar and menu updates.
        if (fragment != null && !(fragment instanceof ContentFragment))
            onFragmentChanged(fragment);
    }

    public void onFragmentChanged(Fragment fragment) {

        runOnReady(this::invalidateOptionsMenu);

        if (fragment instanceof ChatFragmentBase) {
            toolbar.setVisibility(View.GONE);
        } else {
            updateToolbarVisibility();
        }

        if (fragment instanceof AddLocationFragment || fragment instanceof AnyWhereListFragment
                || fragment instanceof ContactsFragment
                || fragment instanceof CallForwardSettingsFragment
                || fragment instanceof CheckedFragment) {
            TextView saveTextView = (TextView) toolbar.findViewById(R.id.toolbar_cancel);
            saveTextView.setText(R.string.save);
            saveTextView.setVisibility(View.VISIBLE);
            // Measuring with (0, 0) gives the view its natural width before layout has run, so
            // getMeasuredWidth is usable here.
            saveTextView.measure(0, 0);
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            int saveTextWidth = saveTextView.getMeasuredWidth();
            // Space left for the custom title: screen width minus the Save button, the nav icon
            // and a fixed 100 px. For example, 1080 - 150 - 168 - 100 = 662 px.
            int width = size.x - saveTextWidth - getResources().getDimensionPixelSize(R.dimen.toolbar_nav_icon_width) - 100;
            View toolbarCustomLayout = toolbar.findViewById(R.id.customToolbarRoot);
            if (toolbarCustomLayout != null) {
                ViewGroup.LayoutParams lp = toolbarCustomLayout.getLayoutParams();
                lp.width = width;
                toolbarCustomLayout.setLayoutParams(lp);
            }
        } else {
            TextView saveTextView = (TextView) toolbar.findViewById(R.id.toolbar_cancel);
            if (saveTextView != null) {
                saveTextView.setText(R.string.cancel);
                saveTextView.setVisibility(View.GONE);
            }
            View toolbarCustomLayout = toolbar.findViewById(R.id.customToolbarRoot);
            if (toolbarCustomLayout != null) {
                ViewGroup.LayoutParams lp = toolbarCustomLayout.getLayoutParams();
                // Other fragments give the title back its natural width and hide the button,
                // resetting its text to Cancel.
                lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                toolbarCustomLayout.setLayoutParams(lp);
            }
        }

        // Update menu bar
        if (getLandingPageType() == DeploymentModel.TargetType.MESSAGING && fragment instanceof MessagingFragment ||
                getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW && fragment instanceof WebViewFragment ||
                getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS && fragment instanceof RecentCallsFragment ||
                getLandingPageType() == DeploymentModel.TargetType.DIAL_PAD && fragment instanceof DialPadFragment) {
            updateNavigation(true, null, -1);
        }

        // A back stack of one entry means the user is back on the web landing page.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1 && getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW) {
            // View is now popped back to landing page.
            if (fragment instanceof WebViewFragment) {
                WebViewFragment webViewFragment = (WebViewFragment) fragment;
                webViewFragment.setNavigationState(101);
            }
        }

        // In split mode the landing page appears to account for two back stack entries, so a count
        // of 2 is also treated as being back on the landing page.
        if (getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS && (getSupportFragmentManager().getBackStackEntryCount() == 1 || (getSupportFragmentManager().getBackStackEntryCount() == 2 && AppUtils.isSplitMode()))) {
            Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            // updating the callhistory if present in landing page
            if (menuFragment instanceof RecentCallsFragment)
                ((RecentCallsFragment) menuFragment).refreshCalls();
        }

        // Runs last so the call banner's toolbar colour overrides any toolbar changes made above.
        updateCallProgress();
    }

    public void updateCallProgress() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The banner shows during a connected call on tablets, when the content frame is empty, or
        // when the content is not a chat, call or dial pad screen, since those screens are not
        // covered by the banner.
        if (ConnectController.getInstance().isConnected() && (getResources().getBoolean(R.bool.isTablet) || isContentFrameEmpty() || !(fragment instanceof ChatFragmentBase || fragment instanceof CallFragment || fragment instanceof DialPadFragment))) {

            setToolbarColor(R.color.SymbolicRed);
            contentContainer.setVisibility(View.VISIBLE);
        } else {
            ((TextView) contentContainer.findViewById(R.id.callProgressText)).setText("");
            setToolbarColor(R.color.PrimaryBackground);
            contentContainer.setVisibility(View.GONE);

            // The hamburger icon is refreshed 200 ms later, after the toolbar colour change.
            new Handler().postDelayed(() -> updateHamburgerIcon(), 200);
        }
    }

    public void setCallProgressText(final String text) {
        if (contentContainer.getVisibility() == View.VISIBLE)
            ((TextView) contentContainer.findViewById(R.id.callProgressText)).setText(text);
    }

    @Override
    public void onStart() {
        super.onStart();

        // When active2 is set, services start at once and the web landing page is reset. Otherwise
        // startup is posted to the handler with the flag off.
        if (active2) {
            startServices(true);
        } else {
            handler.post(() -> connectAndSync());
        }
    }

    private void connectAndSync() {
        startServices(false);
    }

    private void startServices(boolean flag) {
        // An already connected client is registered right away. Otherwise connect() is called.
        if (googleApiClient != null) {
            if (googleApiClient.isConnected())
                GoogleApiHelper.getInstance().register(googleApiClient);
            else
                googleApiClient.connect();
        }

        // Receiver registration failure is only logged, so the rest of startup still runs.
        try {
            registerGlobalReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception e) {
            AppLog.error("HomeScreenActivity", e.getMessage(), e);
        }
        if (NetworkChecker.getInstance().isOnline(this)) {
            if (AppPreferences.getBoolean("FORCE_MH", false) || AppUtils.isMessageSyncNeeded() || AppUtils.isPresenceSyncNeeded()) {
                // FORCE_MH is cleared before the request is sent, so it forces a single fetch. The
                // response body is not read and failures are ignored.
                AppPreferences.putBoolean("FORCE_MH", false);
                AppLog.debug("HomeScreenActivity", "Request for get messages");
                ApiClient.getService().fetchMessages(AppPreferences.getAccessToken(), new Callback<MessageResponse>() {
                    @Override
                    public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                        if (AppUtils.isPresenceSyncNeeded()) {
                            AppLog.debug("HomeScreenActivity", "Get Presence");
                            refreshServerData();

                            runOnUiThread(() -> refreshContentOnUi());
                        }

                    }

                    private void refreshContentOnUi() {
                        refreshContent(false);

                    }

                    @Override
                    public void onFailure(Call<MessageResponse> call, Throwable t) {
                    }
                });
            }
        }
        // Make sure the preferences instance exists.
        AppPreferences.getInstance();

        // Reset on every start of the services.
        AppPreferences.putLong("BACKGROUND_START_TIME", 0L);
        runOnReady(() -> checkPasswordExpiry());

        // The service is stopped on every start of the services.
        stopService(new Intent(this, IMHeadService.class));

        if (flag && getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);
            if (fragment != null) {
                WebViewFragment webViewFragment = (WebViewFragment) fragment;
                webViewFragment.setNavigationState(100);
            }
        }
    }

    public void onLocationCallback(LocationCallback loader) {
        BworksNumberHelper.ensureReady(this, () -> requestLocationUpdates(loader));
    }

    private void requestLocationUpdates(LocationCallback loader) {
        // Kept so the settings result can report back to the requesting fragment.
        fragmentLoader = loader;
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Interval is 60,000 ms (1 minute). Fastest interval is 3,600,000 ms (1 hour).
        locationRequest.setInterval(60000);
        locationRequest.setFastestInterval(60 * 60 * 1000);
        final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // Asks Play services to show the settings dialog without a "never" choice.
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(locationSettingsResult -> handleLocationSettings(locationSettingsResult));
        if (googleApiClient != null && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    private void handleLocationSettings(LocationSettingsResult locationSettingsResult) {
        connectionStatus = locationSettingsResult.getStatus();

        // Only SUCCESS notifies fragmentLoader, and always with true. On RESOLUTION_REQUIRED and
        // SETTINGS_CHANGE_UNAVAILABLE it is not called here, and other status codes are ignored.
        switch (connectionStatus.getStatusCode()) {
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    AppLog.debug("HomeScreenActivity", "Location::log Requesting for user action to enabled the Device Location service for balanced power accuracy.");
                    // Show the dialog by calling startResolutionForResult().
                    connectionStatus.startResolutionForResult(this, 10010);
                } catch (IntentSender.SendIntentException e) {
                    AppLog.error("HomeScreenActivity", e.getMessage(), e);
                }
                break;
            case LocationSettingsStatusCodes.SUCCESS:
                // All location settings are satisfied. The client can initialize location
                // requests here.
                AppLog.debug("HomeScreenActivity", "Location::log Device Location service is already enabled.");

                if (fragmentLoader != null)
                    fragmentLoader.onLocationEnabled(connectionStatus.getStatusCode() == LocationSettingsStatusCodes.SUCCESS);
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                // Location settings are not satisfied. However, we have no way
                // to fix the
                // settings so we won't show the dialog.
                break;
        }
    }

@Override
    protected void onNewIntent(Intent intent) {
        AppLog.debug("HomeScreenActivity", "onNewIntent called");
        // Any open drawer is closed before the intent is handled.
        drawerLayout.closeDrawers();

        // A logout intent signs out and finishes the activity. Every other intent goes through the
        // app controller, the router and the calling handler, in that order.
        if ("action_logout".equals(intent.getAction())) {
            signOut(false);
            finish();
        } else {
            appController.handleIntent(this, intent);

            IntentRouter.getInstance().route(this, intent);
            handleCallingIntent(intent);
        }
    }

}
