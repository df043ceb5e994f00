package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.logging.AppLog;
import com.belrito.android.common.activity.ActivityHooks;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.pconnect.connect.android.R;

import java.util.ArrayList;

import org.belrito.iris.adapters.DrawerAdapter;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.datamodel.NotificationItem;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.interfaces.ActivityCallbacks;
import org.belrito.iris.fragments.AddLocationFragment;
import org.belrito.iris.fragments.AnyWhereFragment;
import org.belrito.iris.fragments.AnyWhereListFragment;
import org.belrito.iris.fragments.AnyWhereSettingsFragment;
import org.belrito.iris.fragments.AutoConfigBwksFragment;
import org.belrito.iris.fragments.CallControlSettingsFragment;
import org.belrito.iris.fragments.CallForwardRingFragment;
import org.belrito.iris.fragments.CallForwardSettingsFragment;
import org.belrito.iris.fragments.CallFromFragment;
import org.belrito.iris.fragments.CheckedFragment;
import org.belrito.iris.fragments.ContentFragment;
import org.belrito.iris.fragments.DialingServiceFragment;
import org.belrito.iris.fragments.GroupMemberFragment;
import org.belrito.iris.fragments.HubFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.PhoneNumberFragment;
import org.belrito.iris.fragments.WebCallSettingsFragment;
import org.belrito.iris.managers.BworksHelper;
import org.belrito.iris.managers.BworksNumberHelper;
import org.belrito.iris.managers.GoogleApiHelper;
import org.belrito.iris.managers.SessionManager;
import org.belrito.iris.messaging.MessageManager;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;

/**
 * Activity for Home Screen of the Application.
 *
 */
public class HomeScreenActivity extends BaseActivity implements View.OnClickListener, SearchView.OnQueryTextListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, DrawerAdapter.DrawerListener, ActivityCallbacks, ActivityHooks, MenuItem.OnMenuItemClickListener, View.OnLongClickListener {

    private static final String TAG = "HomeScreenActivity";
    private static final String PHONE_NUMBER_FRAGMENT = "PhoneNumberFragment";
    public static final String AUTO_CONFIG_FRAGMENT = "AutoConfigBwkSFragment";
    private Dialog activeDialog;
    private View containerView;
    private RelativeLayout mainLayout;
    private TextView labelView;
    MenuItem menuItem;
    private GoogleApiClient googleApiClient;
    private DrawerAdapter menuAdapter;
    private SlidingLayer slidingLayer;
    private String pendingKey;
    private Toolbar toolbar;
    private AccessibilityManager mAccessibilityManager;
    private boolean backNavigationShown = false;
    private long lastBackPressTime = 0;
    private Intent mucJoinIntent;

    public void showGroupMembers(ArrayList<ContactRecord> list, FragmentManager fragmentManager) {
        AppLog.e(TAG, "Launching Group Member from Member List");

        // The members are handed over through a setter rather than the arguments Bundle.
        Fragment currentFragment = new GroupMemberFragment();
        ((GroupMemberFragment) currentFragment).setMembers(list);
        FragmentTransaction transaction;
        if (fragmentManager == null) {
            transaction =
                    getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        // All the screen launchers share one pattern. A null manager means the activity's own
        // manager; a non-null one lets the screen open inside a nested host such as a dialog. The
        // four animations are enter, exit, pop enter and pop exit. The same tag names both the
        // fragment and the back stack entry, so a pop by name finds it. Committing with state loss
        // lets the switch happen after the state is saved, at the cost of the change being dropped
        // if the activity is later restored.
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, currentFragment, GroupMemberFragment.TAG);
        transaction.addToBackStack(GroupMemberFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void showHubScreen(FragmentManager fragmentManager) {
        AppLog.e(TAG, "Launching Hub Screen");
        Fragment currentFragment = new HubFragment();

        FragmentTransaction transaction;
        if (fragmentManager == null) {
            transaction =
                    getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, currentFragment, HubFragment.TAG);
        transaction.addToBackStack(HubFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void showScfNotificationScreen(FragmentManager fragmentManager) {
        AppLog.e(TAG, "Launching SCF Notification Screen");
        // Passes an empty string along with the manager.
        MessageManager.getInstance().showScfNotifications("", fragmentManager);

    }

    public void showDialingServiceScreen(FragmentManager fragmentManager) {
        AppLog.e(TAG, "Launching Dialing Service Screen");
        Fragment currentFragment = new DialingServiceFragment();

        FragmentTransaction transaction;
        if (fragmentManager == null) {
            transaction =
                    getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, currentFragment, DialingServiceFragment.TAG);
        transaction.addToBackStack(DialingServiceFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void showMeetingScreen(FragmentManager fragmentManager) {
        AppLog.e(TAG, "Launching Meeting Screen");
        Fragment currentFragment = new CheckedFragment();

        FragmentTransaction transaction;
        if (fragmentManager == null) {
            transaction =
                    getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, currentFragment, CheckedFragment.TAG);
        transaction.addToBackStack(CheckedFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void showCallFromScreen(FragmentManager fragmentManager) {
        AppLog.e(TAG, "Launching CallFrom Screen");
        Fragment currentFragment = new CallFromFragment();

        FragmentTransaction transaction;
        if (fragmentManager == null) {
            transaction =
                    getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // This screen uses a literal tag instead of a class constant. Any lookup or back stack pop
        // must use the same literal.
        transaction.replace(R.id.content_frame, currentFragment, "CallFromFragment");
        transaction.addToBackStack("CallFromFragment");
        transaction.commitAllowingStateLoss();
    }

    public void showAnyWhereScreen(FragmentManager fragmentManager) {
        AppLog.e(TAG, "Launching AnyWhere Screen");
        Fragment currentFragment = new AnyWhereFragment();

        FragmentTransaction transaction;
        if (fragmentManager == null) {
            transaction =
                    getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, currentFragment, AnyWhereFragment.TAG);
        transaction.addToBackStack(AnyWhereFragment.TAG);
        transaction.commitAllowingStateLoss();
    }


    /**
     * Clears any pending join intent before showing the default screen. Tablets open it inside the
     * common dialog, keyed by fragment id 2005. Phones push the settings screen into the
     * activity's own fragment manager with empty arguments.
     */
    public void showDefaultScreen() {
        mucJoinIntent = null;
        Bundle bundle = new Bundle();
        if (getResources().getBoolean(R.bool.isTablet)) {
            bundle.putInt("fragmentId", 2005);
            showCommonDialog(bundle);
        } else {
            showAnyWhereSettingsScreen(bundle, null);
        }
    }

    /**
     * Same null-manager fallback as the other screens, but the chosen manager is kept so it can
     * also be searched for an existing instance.
     */
    public void showAnyWhereSettingsScreen(Bundle arguments, FragmentManager fragManager) {
        AppLog.e(TAG, "Launching AnyWhere Screen");
        FragmentManager fragmentManager;
        FragmentTransaction transaction;
        if (fragManager == null) {
            fragmentManager = getSupportFragmentManager();
            transaction =
                    getSupportFragmentManager().beginTransaction();
        } else {
            fragmentManager = fragManager;
            transaction = fragManager.beginTransaction();
        }

        // Reuses an existing settings fragment found by tag. In that case the new arguments are
        // ignored and no back stack entry is added, so reopening the screen does not stack a
        // second copy. Only a newly created fragment gets the arguments and a back stack entry.
        Fragment currentFragment = fragmentManager.findFragmentByTag(AnyWhereSettingsFragment.TAG);
        if (currentFragment == null) {
            currentFragment = new AnyWhereSettingsFragment();
            currentFragment.setArguments(arguments);
            transaction.addToBackStack(AnyWhereSettingsFragment.TAG);
        }

        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, currentFragment, AnyWhereSettingsFragment.TAG);

        transaction.commitAllowingStateLoss();
    }

    public void showAnyWhereListScreen(FragmentManager fragmentManager) {
        AppLog.e(TAG, "Launching AnyWhere Screen");
        Fragment currentFragment = new AnyWhereListFragment();

        FragmentTransaction transaction;
        if (fragmentManager == null) {
            transaction =
                    getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, currentFragment, AnyWhereListFragment.TAG);
        transaction.addToBackStack(AnyWhereListFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void showSearchableListScreen(FragmentManager fragmentManager) {
        Fragment currentFragment = new ContentFragment();

        FragmentTransaction transaction;
        if (fragmentManager == null) {
            transaction =
                    getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, currentFragment, ContentFragment.TAG);
        transaction.addToBackStack(ContentFragment.TAG);
        transaction.commitAllowingStateLoss();
    }


    public void showArgumentScreen(Bundle arguments, FragmentManager fragmentManager) {
        Fragment currentFragment = new CallControlSettingsFragment();
        currentFragment.setArguments(arguments);

        FragmentTransaction transaction;
        if (fragmentManager == null) {
            transaction =
                    getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, currentFragment, CallControlSettingsFragment.TAG);
        transaction.addToBackStack(CallControlSettingsFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void showCallForwardSettings(int callFwdId, FragmentManager fragmentManager) {
        AppLog.e(TAG, "Launching Call Forward Settings Screen");
        Fragment currentFragment = new CallForwardSettingsFragment();
        Bundle bundle = new Bundle();
        // The forward id travels under the key "call_fwd_id". The ring screen below reads the same
        // key.
        bundle.putInt("call_fwd_id", callFwdId);
        currentFragment.setArguments(bundle);

        FragmentTransaction transaction;
        if (fragmentManager == null) {
            transaction =
                    getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, currentFragment, CallForwardSettingsFragment.TAG);
        transaction.addToBackStack(CallForwardSettingsFragment.TAG);
        transaction.commitAllowingStateLoss();
        // Of the screens shown here, only the call forward settings screen also hides messaging
        // for accessibility.
        hideMessagingForAccessibility();
    }

    public void showCallForwardRing(int objId, FragmentManager fragmentManager) {
        AppLog.e(TAG, "Launching Call Forward Ring Screen");
        Fragment currentFragment = new CallForwardRingFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("call_fwd_id", objId);
        currentFragment.setArguments(bundle);

        FragmentTransaction transaction;
        if (fragmentManager == null) {
            transaction =
                    getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, currentFragment, CallForwardRingFragment.TAG);
        transaction.addToBackStack(CallForwardRingFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void showAddLocationScreen(String telephoneNumber, FragmentManager fragmentManager) {
        AppLog.e(TAG, "Launching Add Location Screen");
        Fragment currentFragment = new AddLocationFragment();
        Bundle din = new Bundle();
        // The number travels under the key "telephonenumber".
        din.putString("telephonenumber", telephoneNumber);
        currentFragment.setArguments(din);

        FragmentTransaction transaction;
        if (fragmentManager == null) {
            transaction =
                    getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, currentFragment, AddLocationFragment.TAG);
        transaction.addToBackStack(AddLocationFragment.TAG);
        transaction.commitAllowingStateLoss();
    }


    public void showCallSettingsScreen(FragmentManager fragmentManager) {
        AppLog.e(TAG, "Launching CallSettings Fragment");
        Fragment currentFragment = new WebCallSettingsFragment();

        FragmentTransaction transaction;
        if (fragmentManager == null) {
            transaction =
                    getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, currentFragment, WebCallSettingsFragment.TAG);
        transaction.addToBackStack(WebCallSettingsFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void showAutoConfigBwksScreen(boolean isLogin) {
        AppLog.e(TAG, "Launching Auto config bwks Screen");
        Fragment currentFragment = new AutoConfigBwksFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("onLogin", isLogin);
        currentFragment.setArguments(bundle);

        FragmentTransaction transaction;
        transaction =
                getSupportFragmentManager().beginTransaction();
        // Added without a container id, so it is not placed in content_frame and not put on the
        // back stack. The public tag lets other code find it by tag.
        transaction.add(currentFragment, AUTO_CONFIG_FRAGMENT);
        transaction.commitAllowingStateLoss();
    }

    public void showPhoneNumberScreen() {
        AppLog.e(TAG, "Launching phone number screen");
        Fragment currentFragment = new PhoneNumberFragment();

        FragmentTransaction transaction;
        transaction =
                getSupportFragmentManager().beginTransaction();
        // Added without a container or back stack entry, like the auto config fragment.
        transaction.add(currentFragment, PHONE_NUMBER_FRAGMENT);
        transaction.commitAllowingStateLoss();
    }

    private void promptForPhoneNumber() {
        String phoneNumber = AppPreferences.getPhoneNumber(null);
        // Prompts only when no number is stored and the user has not skipped the step. If the
        // config is missing or has the phone number feature off, the upgrade check runs instead.
        // When a number already exists or was skipped, neither the screen nor the upgrade check
        // runs here.
        if (TextUtils.isEmpty(phoneNumber) && !AppUtils.isPhoneNumberSkipped()) {
            ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
            if (configDetailsBean != null && configDetailsBean.isPhoneNumberEnabled()) {
                showPhoneNumberScreen();
            } else {
                checkForUpgrade();
                AppLog.d("AutomaticUpdateCheck", "From - no phonenumber enabled");
            }

        }
    }

    private void handleLaunchIntent(Bundle savedInstanceState) {
        if (getIntent().getBooleanExtra("launch_login", false)) {
            // The launch_bwks flag is acted on only at first creation, not when the activity is
            // recreated from saved state. The else branch treats any other value as a number
            // already registered.
            if (savedInstanceState == null && getIntent().hasExtra("launch_bwks")) {
                String flag = getIntent().getStringExtra("launch_bwks");
                //After handling the launch_bwks flag removing it.
                getIntent().removeExtra("launch_bwks");
                if ("auto_config_bwks_number".equals(flag)) {
                    showAutoConfigBwksScreen(true);
                } else if ("phone_number".equals(flag)) {
                    showPhoneNumberScreen();
                } else {
                    //Phone number already added to bwks.
                    String phoneNumber = AppPreferences.getPhoneNumber(null);
                    // The stored number is given to call settings before registration is retried
                    // and the config is refreshed.
                    CallSettings.getInstance().setOwnPhoneNumber(phoneNumber);
                    BworksHelper.getInstance().retryRegistration();
                    BworksNumberHelper.update(this);
                    AppLog.d("AutomaticUpdateCheck", "From - login - number already added to bwks");
                    BworksHelper.getInstance().refreshConfig();

                    checkForUpgrade();
                }
            }

            // Runs for every launch_login start, including recreation from saved state.
            handleIntent(getIntent());
        } else {
            // Without launch_login, the only start-up step is the phone number prompt.
            promptForPhoneNumber();
        }
    }


    @Override
    public void onConnected(Bundle bundle) {
        AppLog.e(TAG, "Google API Client On Connected");
        // The client is given to the shared helper only once it has connected.
        GoogleApiHelper.getInstance().setClient(googleApiClient);
    }

    @Override
    public void onConnectionSuspended(int i) {
        AppLog.e(TAG, "Google API Client On Suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        AppLog.e(TAG, "Google API Client On Failed");
        // A dialog is not shown on an activity that is already finishing. getErrorDialog returns
        // null when the error has no user-resolvable dialog, hence the check below. Request code 0
        // is passed.
        if (!isFinishing()) {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            Dialog googleAPIDialog = googleApiAvailability.getErrorDialog(this, connectionResult.getErrorCode(), 0);
            if (googleAPIDialog != null) {
                googleAPIDialog.show();
            }
        }
    }

    /**
     * A cached profile is used straight away. Otherwise the profile is loaded asynchronously and
     * the header is updated from the result callback.
     */
    public void loadUserAvatar() {
        UserProfileData userProfile = SessionManager.getInstance().getUserProfile();
        if (userProfile != null) {
            updateNameDisplay(userProfile);
        } else {
            SessionManager.getInstance().loadUserProfile(true)
                    .b(io.reactivex.h.a_2.b())
                    .a(io.reactivex.a.b.a_2.a())
                    .a(result -> onUserProfileLoaded(result), error -> logAvatarLoadError(error));
        }
    }
    /**
     * A load that yields no profile leaves both the session and the header unchanged.
     */
    private void onUserProfileLoaded(AppUtils.Result<UserProfileData> userProfileResult) throws Exception {
        UserProfileData userProfile = userProfileResult.getValue();
        if (userProfile != null) {
            SessionManager.getInstance().setUserProfile(userProfile);
            updateNameDisplay(userProfile);
        }
    }

    private static void logAvatarLoadError(Throwable error) throws Exception {
        AppLog.logException("HomeScreenActivity", "Error while reload avatar", error);
    }

    /**
     * The name is set only when both first and last name are non-empty. The avatar is loaded
     * either way. Any exception from the header is logged rather than thrown.
     */
    private void updateNameDisplay(UserProfileData userProfile) {
        if (userProfile != null) {
            try {
                if (!TextUtils.isEmpty(userProfile.getFirstName()) && !TextUtils.isEmpty(userProfile.getLastName())) {
                    // Eastern order joins last and first name with no separator: "Li" + "Wei"
                    // gives "LiWei". Otherwise the result is "Wei Li" or "Li, Wei", depending on
                    // showFirstNameFirst.
                    if (AppUtils.isEasternNameOrder(userProfile.getFirstName(), userProfile.getLastName())) {
                        menuAdapter.getProfileHeader().setUserName(userProfile.getLastName() + userProfile.getFirstName());
                    } else {
                        if (AppUtils.showFirstNameFirst) {
                            menuAdapter.getProfileHeader().setUserName(userProfile.getFirstName() + " " + userProfile.getLastName());
                        } else {
                            menuAdapter.getProfileHeader().setUserName(userProfile.getLastName() + ", " + userProfile.getFirstName());
                        }
                    }
                }
                menuAdapter.getProfileHeader().loadAvatar(getApplicationContext());
            } catch (Exception ex) {
                AppLog.logException(TAG, ex.getMessage(), ex);
            }
        }
    }


    /**
     * The query is stored in pendingKey even when no fragment takes it. Managers are tried in
     * order: common dialog child, split view child, then the activity. The menu frame is checked
     * only when the content frame holds neither searchable type.
     */
    private void applySearchQuery(String newText) {
        pendingKey = newText;

        FragmentManager fragmentManager = getCommonDialogChildManager();
        if (fragmentManager == null) {
            fragmentManager = getSplitViewChildManager();
        }
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
        if (fragment instanceof ContentFragment) {
            ((ContentFragment) fragment).setSearchQuery(newText);
        } else if (fragment instanceof MessagingFragment) {
            ((MessagingFragment) fragment).setSearchQuery(newText);
        } else {
            fragment = fragmentManager.findFragmentById(R.id.menu_frame);
            if (fragment instanceof MessagingFragment) {
                ((MessagingFragment) fragment).setSearchQuery(newText);
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        applySearchQuery(query);
        // Returning true marks the submit as handled, so SearchView does not run its default
        // search action.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        applySearchQuery(newText);

        // This lookup skips the split view manager. onSearchTextChanged therefore reaches a
        // ContentFragment only in the common dialog or the activity's own content frame.
        FragmentManager fragmentManager = getCommonDialogChildManager();
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
        if (fragment instanceof ContentFragment) {
            ((ContentFragment) fragment).onSearchTextChanged(newText);
        }
        return true;
    }

    public void resetDisplay() {
        AppUtils.reset();
    }

    @Override
    public void onNotificationChanged(final NotificationItem mNotificationItem) {
        // The callback may come from any thread, and the snackbar touches views, so the work is
        // posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNotificationSnackbar(mNotificationItem);
            }
        });
    }

    private void showNotificationSnackbar(NotificationItem mNotificationItem) {
        AppLog.e(TAG, "Opening the Notification in the Snackbar");
        // A non-null item opens the layer if it is closed and shows the item. Null closes the
        // layer if it is open and restores the hamburger icon.
        if (mNotificationItem != null) {
            if (!slidingLayer.isOpened()) {
                toggleSlidingLayerOnUiThread();
            }
            updateNotification(mNotificationItem);
        } else {
            if (slidingLayer.isOpened()) {
                toggleSlidingLayerOnUiThread();
            }
            updateHamburgerIcon();
        }

    }

    public void refreshOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshContent();
            }
        });

    }

    private void refreshContent() {
        refreshPresence();
    }

    /**
     * Both refresh entry points end in a presence refresh on the UI thread.
     */
    public void refresh() {
        refreshOnUiThread();
    }

    /**
     * show is inverted for updateNavigation: showing back navigation means hiding the menu icon.
     */
    public void setBackNavigation(boolean show, View.OnClickListener listener, int iconResId) {
        backNavigationShown = show;
        updateNavigation(!backNavigationShown, listener, iconResId);
    }

    /**
     * In menu mode the listener is not applied; only the hamburger icon is updated.
     */
    public void updateNavigation(boolean showMenu, View.OnClickListener listener, int iconResId) {
        if (showMenu) {
            updateHamburgerIcon();
        } else {
            // -1 means no icon, which clears the navigation icon. The listener is still set in
            // both cases.
            if (iconResId != -1) {
                Drawable navigationIcon = AppUtils.getTintedDrawable(iconResId, R.color.ContentBackground);
                toolbar.setNavigationIcon(navigationIcon);
            } else {
                toolbar.setNavigationIcon(null);
            }
            toolbar.setNavigationOnClickListener(listener);
        }
        // Toolbar visibility is recomputed after every navigation change, in either mode.
        updateToolbarVisibility();
    }
}
