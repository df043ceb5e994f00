package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.account.SignOutHelper;
import com.belrito.android.common.activity.ActivityHooks;
import com.belrito.android.common.config.FeatureConfig;
import com.belrito.android.logging.AppLog;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.XsiSession;
import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.pconnect.connect.android.R;

import io.reactivex.n;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.belrito.iris.adapters.DrawerAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.app.LoginController;
import org.belrito.iris.core.AppController;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.datamodel.MenuEntry;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.listeners.ActivityCallbacks;
import org.belrito.iris.listeners.LocationCallback;
import org.belrito.iris.managers.ContactsObservable;
import org.belrito.iris.managers.DataSaverChecker;
import org.belrito.iris.managers.IntentRouter;
import org.belrito.iris.managers.SessionManager;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PasswordUpdater;
import org.belrito.iris.util.RootChecker;

/**
 * Main screen after login. It sets up the drawer and toolbars, routes launch and deep-link
 * intents, and listens for sign-out, data saver, do-not-disturb, push message and error
 * broadcasts.
 */
public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityHooks,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DrawerAdapter.DrawerListener, ActivityCallbacks {

    private Dialog dialog;
    private View mainView;
    private RelativeLayout mainLayout;
    private AccessibilityManager accessibilityManager;
    private TextView headerTextView;
    private TextView nameTextView;
    private TextView statusTextView;
    private RelativeLayout headerLayout;
    private ImageView headerImageView;
    private LoginController appController;
    private ClipboardManager.OnPrimaryClipChangedListener clipChangeListener;
    private boolean active;
    private Intent launchIntent;
    private Intent deferredIntent;
    private Intent savedIntent;
    MenuItem menuItem;
    private Timer timer;
    private Toolbar toolbar;
    private Toolbar navigationToolbar;
    private RecyclerView drawerList;
    private DrawerAdapter drawerAdapter;
    private DrawerLayout drawerLayout;
    private ArrayList<MenuEntry> menuEntries;
    private GoogleApiClient googleApiClient;
    private SlidingLayer slidingLayer;
    private String currentTag;
    private TextView badgeTextView;
    private TextView labelTextView;
    private View.OnClickListener navigationClickListener;
    private Status resolutionStatus;
    private boolean resolvingError;
    private ScreenController screenController;
    private boolean active2;
    private LocationCallback locationCallback;
    private Drawable defaultNavigationIcon;
    private SettingsObserver contactsObserver;
    private ViewGroup container;
    private NetworkReceiver connectivityReceiver = new NetworkReceiver();
    private boolean backNavigationShown = false;
    private String currentPage = null;
    private LocationRequest locationRequest = null;
    private Handler handler = new Handler();
    private long lastBackPressTime = 0L;
    private boolean activityResumed = false;
    private List<BroadcastReceiver> localReceivers = new ArrayList<>();
    private int currentFragmentId = 0;
    private PresenceManager.PresenceNotification presenceNotification = presence -> onPresence(presence);
    private Intent mucJoinIntent = null;

    private BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as disabled and clears the call entry subtitle.
            boolean dndEnabled = intent.getBooleanExtra("donotdisturb_value", false);
            AppPreferences.saveBoolean("donotdisturb", dndEnabled);
            // This entry only serves as a lookup key. indexOf finds the stored entry through
            // MenuEntry.equals.
            MenuEntry callEntry = new MenuEntry(HomeScreenActivity.this.getResources()
                    .getInteger(R.integer.menu_call_type_id), 0, 0);
            int index = HomeScreenActivity.this.menuEntries.indexOf(callEntry);
            if (index != -1) {
                MenuEntry entry = HomeScreenActivity.this.menuEntries.get(index);
                if (entry != null) {
                    entry.setSubtitle(dndEnabled ? R.string.dnd_enabled : 0);
                }
            }
            // The drawer is refreshed even when no call entry exists.
            HomeScreenActivity.this.refreshDrawerMenu();
        }
    };

    private BroadcastReceiver presenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle message = intent.getBundleExtra("message");
            String type = message.getString("type");
            if ("NewText".equals(type)) {
                AppLog.d("HomeScreenActivity", "[GCM] App will do the updating of all the messages");
                // The count icon replaces the drawer icon only when the target is not messaging
                // and messages are not on screen. Messages are refreshed in every case.
                if (HomeScreenActivity.this.getTargetType() != DeploymentModel.TargetType.MESSAGING
                        && !HomeScreenActivity.this.isMessagingShown()) {
                    AppLog.e("HomeScreenActivity", "Updating the Messages Hamburger Icon on new message received.");
                    LayerDrawable countIcon = (LayerDrawable) ContextCompat.getDrawable(HomeScreenActivity.this,
                            R.drawable.drawer_with_vm_count);
                    if (countIcon != null) {
                        AppUtils.tintDrawable(countIcon.getDrawable(0), R.color.PrimaryText);
                    }
                    // Falls back to the default icon when the count drawable cannot be loaded.
                    HomeScreenActivity.this.navigationToolbar.setNavigationIcon(countIcon == null
                            ? HomeScreenActivity.this.defaultNavigationIcon : countIcon);
                }
                ApiClient.getInstance().refreshMessages();
            } else if ("SelfPresence".equals(type)) {
                AppLog.d("HomeScreenActivity", "[GCM] App will do the updating of user presence");
                HomeScreenActivity.this.refreshPresence();
            } else if ("MucInvite".equals(type)) {
                AppLog.d("HomeScreenActivity", "[GCM] App will display dialog for MUC Invite");
                IntentRouter.getInstance().showMucInvite(HomeScreenActivity.this);
            } else if ("GcJoin".equalsIgnoreCase(type) || "MUC_JOIN_REQUEST".equals(type)) {
                AppLog.d("HomeScreenActivity", "[GCM] App will display dialog for MUC GC Join");
                IntentRouter.getInstance().onGroupChatJoin();
                HomeScreenActivity.this.refreshGroupChats();
            } else if ("MUC_JOIN_ACCEPTED".equals(type)) {
                AppLog.d("HomeScreenActivity", "App will display dialog for MUC Access Request");
                Bundle data = message.getBundle("data");
                IntentRouter.getInstance().showJoinAccepted(data);
            } else if ("MUC_JOIN_REJECTED".equals(type)) {
                AppLog.d("HomeScreenActivity", "App will display dialog for MUC Access Rejected");
                IntentRouter.getInstance().showJoinRejected(HomeScreenActivity.this);
            }
        }
    };

    private BroadcastReceiver signOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                AppLog.d("HomeScreenActivity", action);
                // The isFinishing guard stops an activity that is already closing from signing out
                // a second time.
                if ("connect.app.SIGN_OUT".equalsIgnoreCase(action) && !HomeScreenActivity.this.isFinishing()) {
                    // The stored sign-out flag is reset before signing out.
                    AppPreferences.saveBoolean("connect.app.SIGN_OUT", false);
                    SignOutHelper.getInstance().setSignOutReason(1);
                    HomeScreenActivity.this.signOut(false);
                } else if ("connect.app.SIGN_OUT_ON_ACCOUNTDISABLED".equalsIgnoreCase(action)
                        && !HomeScreenActivity.this.isFinishing()) {
                    SignOutHelper.getInstance().setSignOutReason(2);
                    HomeScreenActivity.this.signOut(false);
                }
            }
        }
    };

    private BroadcastReceiver dataRestrictReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                AppLog.d("HomeScreenActivity", action);
                if (action.equalsIgnoreCase("android.net.conn.RESTRICT_BACKGROUND_CHANGED")) {
                    DataSaverChecker.check(HomeScreenActivity.this);
                }
            }
        }
    };

    private BroadcastReceiver callStateReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String errorMessage = intent.getStringExtra("error_message");
            AppUtils.showAlertDialog(HomeScreenActivity.this, HomeScreenActivity.this.getString(R.string.error),
                    errorMessage, HomeScreenActivity.this.getString(R.string.ok), null,
                    (dialogInterface, which) -> onErrorDialogClick(dialogInterface, which));
        }

        private void onErrorDialogClick(DialogInterface dialogInterface, int which) {
            // Only the positive button logs out. Dismissing the dialog any other way leaves the
            // session as it is.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                ApiClient.getInstance().logout(HomeScreenActivity.this);
                AppPreferences.putBoolean("autoLogin", false);
            }
        }
    };

    private Runnable clearSettingsRunnable = () -> clearCachedSettings();

    private void onPresence(Presence presence) {
        refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Start time for the elapsed-time logs, passed on to onLaunchChecked so the asynchronous
        // path measures from the same point.
        long startTime = System.currentTimeMillis();
        AppLog.d("HomeScreenActivity", "=============== Starting Homescreen activity " + System.currentTimeMillis());
        Log.d("======== ", "HomeScreenActivity onCreate" + (System.currentTimeMillis() - startTime));
        super.setContentLayout(R.layout.activity_home, savedInstanceState);

        AppLog.d("HomeScreenActivity", "onCreate");

        // The root check runs only on a fresh launch. A recreated activity with saved state skips
        // it.
        if (savedInstanceState == null
                && getResources().getBoolean(R.bool.should_prevent_running_on_rooted_device)
                && RootChecker.isDeviceRooted()) {
            Toast.makeText(this, getString(R.string.application_not_compatible_with_rooted_devices),
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        appController = ((IrisApp) getApplicationContext()).getLoginController();
        // A logout launch signs out and finishes before any layout or receiver is set up.
        if ("action_logout".equals(getIntent().getAction())) {
            signOut(false);
            finish();
            return;
        }
        getUiControls(null);
        // Without the launch_login extra, setup waits for the asynchronous session check. With it,
        // setup runs at once and the intent is handled immediately.
        if (!getIntent().hasExtra("launch_login")) {
            n.create(emitter -> checkAutoLogin(emitter))
                    .subscribeOn(io.reactivex.h.a_2.a()).observeOn(io.reactivex.a.b.a_2.a())
                    .subscribe(result -> onLaunchChecked(savedInstanceState, startTime, result));
        } else {
            AtomicBoolean atomicRegisterContentObserver = PasswordUpdater.fastLoginStarted;
            // Only the first caller in the process flips this shared flag from false to true, so
            // only one activity instance ever attempts the fast login. Later instances get false
            // here.
            boolean atomicBounded = atomicRegisterContentObserver.compareAndSet(false, true);
            // The contacts observer and session work in onSessionReady run only when restoring
            // from saved state or when this instance claimed the fast-login flag.
            boolean lRegisterContentObserver = savedInstanceState != null || atomicBounded;
            AppLog.d("HomeScreenActivity", "lDoFastLogin = " + atomicBounded + " lRegisterContentObserver = " + lRegisterContentObserver);
            initObservers();
            initLayout();
            adjustLayoutForView(null);
            registerReceivers(savedInstanceState, lRegisterContentObserver, atomicBounded);
            scheduleDelayedCheck();
            handleIntent(getIntent());
            Log.d("======== ", "HomeScreenActivity onCreate" + (System.currentTimeMillis() - startTime));
        }
    }

    private void checkAutoLogin(io.reactivex.p emitter) throws Exception {
        // initServices runs only when a session can start. onLaunchChecked casts its result to
        // Boolean, so only Boolean values may be passed.
        if (!appController.canStartSession(this, getIntent())) {
            emitter.a(Boolean.valueOf(false));
        } else {
            ((IrisApp) getApplicationContext()).initServices();
            emitter.a(Boolean.valueOf(true));
        }
        emitter.a();
    }

    private void onLaunchChecked(Bundle savedInstanceState, long startTime, Object result) throws Exception {
        // On false nothing beyond getUiControls is set up. Receivers, observers and layout stay
        // uninitialised.
        if ((Boolean) result) {
            AtomicBoolean atomicRegisterContentObserver = PasswordUpdater.fastLoginStarted;
            boolean atomicBounded = atomicRegisterContentObserver.compareAndSet(false, true);
            boolean lRegisterContentObserver = savedInstanceState != null || atomicBounded;
            AppLog.d("HomeScreenActivity", "lDoFastLogin = " + atomicBounded + " lRegisterContentObserver = " + lRegisterContentObserver);
            initObservers();
            initLayout();
            adjustLayoutForView(null);
            registerReceivers(savedInstanceState, lRegisterContentObserver, atomicBounded);
            appController.onSessionStarted(this, getIntent());
            Log.d("======== ", "HomeScreenActivity onCreate" + (System.currentTimeMillis() - startTime));
        }
    }

    private void initObservers() {
        appController.init();
        AppController.getInstance().register(this);
        IntentRouter.getInstance().register(this);
        // Register for clipboard change listener
        if (clipChangeListener == null) {
            clipChangeListener = () -> showContentCopied();
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).addPrimaryClipChangedListener(clipChangeListener);
        }
    }

    private void showContentCopied() {
        Toast.makeText(this, getString(R.string.content_copied), Toast.LENGTH_SHORT).show();
    }

    private void registerReceivers(Bundle savedInstanceState, boolean lRegisterContentObserver, boolean lDoFastLogin) {
        AppLog.d("HomeScreenActivity", "HomeScreenActivity onCreate()");
        // The same receiver is registered under two filters so it receives both sign-out actions.
        registerLocalReceiver(signOutReceiver, new IntentFilter("connect.app.SIGN_OUT"));
        registerLocalReceiver(signOutReceiver, new IntentFilter("connect.app.SIGN_OUT_ON_ACCOUNTDISABLED"));
        registerGlobalReceiver(dataRestrictReceiver, new IntentFilter("android.net.conn.RESTRICT_BACKGROUND_CHANGED"));
        // The sign-out and data saver receivers are registered before this check, so they stay
        // registered even when setup stops here.
        if (isFinishing()) {
            return;
        }
        contactsObserver = new SettingsObserver(new Handler());
        Intent launchIntent = getIntent();
        if (launchIntent != null && "action_voice_call".equalsIgnoreCase(launchIntent.getAction())) {
            handleCallingIntent(launchIntent);
        } else if (launchIntent.hasExtra("mucgcjoin")) {
            mucJoinIntent = launchIntent;
        }
        if (AppUtils.isAlwaysFinishActivitiesEnabled(this)) {
            AppLog.e("HomeScreenActivity", "Developer option with Always finish activity is enabled");
            // With that developer option on, the back stack is popped until exactly one entry
            // remains.
            while (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                getSupportFragmentManager().popBackStackImmediate();
            }
        }
        appController.getSession()
                .subscribeOn(io.reactivex.h.a_2.b())
                .observeOn(io.reactivex.a.b.a_2.a())
                .subscribe(session -> onSessionReady(lRegisterContentObserver, lDoFastLogin, session),
                        e -> onSessionError(e));

        restoreFragments(savedInstanceState);
        registerLocalReceiver(callStateReceiver, new IntentFilter(getString(R.string.call_fwd_donotdisturb)));
        registerLocalReceiver(presenceReceiver, new IntentFilter(getString(R.string.gcm_broadcast_event_name)));
        buildGoogleApiClient();
        registerLocalReceiver(callStateReceiver2, new IntentFilter(getString(R.string.ucaas_error)));
        // A voice call intent was already handled before the session subscription. This covers
        // every other action, so each intent reaches handleCallingIntent once.
        if (launchIntent != null && !"action_voice_call".equalsIgnoreCase(launchIntent.getAction())) {
            handleCallingIntent(launchIntent);
        }
        IntentRouter.getInstance().handleIntent(this, launchIntent);
        accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);

        if (FeatureConfig.isContactSyncEnabled()) {
            // Register for contacts sync.
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
        }

        // Posting runs the settings intent after the current message, once the rest of setup has
        // finished.
        handler.post(() -> handleIntentDeferred());
    }

    private void onSessionReady(boolean lRegisterContentObserver, boolean lDoFastLogin, XsiSession session) throws Exception {
        SessionManager.getInstance().setSession(session);
        ((IrisApp) getApplicationContext()).setSessionReady(true);
        if (lRegisterContentObserver) {
            ContactsObservable.getInstance().registerObserver(contactsObserver);
            AppLog.e("HomeScreenActivity", "HomeScreenActivity.onCreate called after kill");
            if (lDoFastLogin) {
                AppLog.d("HomeScreenActivity", "Trying fast login in HomeScreenActivity");
                if (hasLaunchExtras()) {
                    AppUtils.setDeepLinkData(this, "");
                }
                // Without saved credentials LOGIN_STATUS is set to 101. onFastLoginError checks
                // for that same value.
                if (AppUtils.hasSavedCredentials()) {
                    doFastLogin2(session);
                } else {
                    AppPreferences.putInt("LOGIN_STATUS", 101);
                }
            } else {
                AppLog.e("HomeScreenActivity", "Started reinitializing the UMS");
                // Runs on its own thread so reinitialisation does not block the thread that
                // delivered the session.
                new Thread(() -> reinitUms()).start();
            }
        }
    }

    private static void reinitUms() {
        ApiClient.getInstance().reinitialize();
    }

    /**
     * Any session error ends here. Local data is cleaned and login is shown before this activity
     * finishes.
     */
    private void onSessionError(Throwable error) throws Exception {
        AppLog.e("HomeScreenActivity", "Either username or password is empty,so launching the LoginActivity");
        cleanUpData();
        SignOutHelper.getInstance().launchLogin(this);
        finish();
    }

    private void handleIntentDeferred() {
        handleSettingIntent(getIntent());
    }

    /**
     * True for the same launch extras handleIntent acts on: a message id, the message launch
     * action, a number or contact launch type, or the voicemail action with voicemail enabled.
     */
    private boolean hasLaunchExtras() {
        if (!TextUtils.isEmpty(getIntent().getStringExtra("msgId"))) {
            return true;
        }

        final String launchType = getIntent().getStringExtra("launch-type");
        final String launchAction = getIntent().getStringExtra("launch-action");

        if (!TextUtils.isEmpty(launchAction) && "message".equalsIgnoreCase(launchAction)) {
            return true;
        } else if (!TextUtils.isEmpty(launchType) && ("number".equalsIgnoreCase(launchType) ||
                "contact".equalsIgnoreCase(launchType))) {
            return true;
        } else return "action_voicemail".equalsIgnoreCase(getIntent().getAction())
                && AppController.getInstance().isVoicemailEnabled();
    }

    private void doFastLogin2(XsiSession session) {
        AppLog.d("HomeScreenActivity", "Inside doFastLogin( )");
        appController.fastLogin(this, session)
                .b(io.reactivex.h.a_2.a())
                .a(io.reactivex.a.b.a_2.a())
                .a((io.reactivex.c.g<Boolean>) aBoolean -> onFastLoginSuccess(aBoolean),
                        throwable -> onFastLoginError(throwable));
    }

    private void onFastLoginSuccess(Boolean aBoolean) throws Exception {
        AppLog.e("HomeScreenActivity", "FastLogin Success");
        SessionManager.getInstance().setLoginState(5);
        onLoginComplete();
    }

    private void onFastLoginError(Throwable errorMessage) throws Exception {
        if (AppUtils.hasSavedCredentials()) {
            // A failed fast login sends the user back to login only when credentials are saved and
            // LOGIN_STATUS is not 101.
            if (AppPreferences.getInt("LOGIN_STATUS", -1) != 101) {
                SessionManager.getInstance().setLoginState(6);
                cleanUpData();
                PasswordUpdater.launchLogin(this);
                finish();
            }
        }
    }

    private void onLoginComplete() {
        // runOnUiThread runs the work immediately when already on the UI thread and posts it
        // otherwise.
        runOnUiThread(() -> onUiReady());
        AppLog.d("AutomaticUpdateCheck", "From - fastLogin success");
        checkForUpgrade();
        // One hour, which is 3,600,000 ms.
        AppController.getInstance().setUpdateCheckInterval(TimeUnit.HOURS.toMillis(1L));
        scheduleDelayedCheck();
        runInBackground(() -> checkPasswordExpiry());
    }

    private void onUiReady() {
        refreshRecentCalls();
        onConfigDownloaded();
        if (AppUtils.isSliderMenuEnabled()) {
            updateSliderMenu();
        }
        DataSaverChecker.check(this);
    }

    public void scheduleDeepLink() {
        handler.post(() -> processLaunchIntent());
    }

    private void processLaunchIntent() {
        Intent intent = getIntent();
        if (intent != null && "action_voicemail".equalsIgnoreCase(intent.getAction())
                && AppController.getInstance().isVoicemailEnabled()) {
            showVoiceMail();
        }
        // Prefers an intent stored earlier by handleIntent over the activity's own intent.
        final Intent launchIntent = this.launchIntent != null ? this.launchIntent : getIntent();
        handleIntent(launchIntent);
    }

    public void handleIntent(Intent intent) {
        if (intent == null) return;

        // While navigation is postponed, each new intent replaces the previous deferred one. Only
        // the latest survives.
        if (active2) {
            // Navigation is postponed; the intent is kept until it can be handled.
            deferredIntent = intent;
            return;
        } else {
            deferredIntent = null;
        }

        final String msgId = intent.getStringExtra("msgId");
        // A message id takes precedence over every other launch extra.
        if (!TextUtils.isEmpty(msgId)) {
            AppLog.e("DeepLink", "Launching the ChatWindowFragment by using Message Id");
            loadMessageAsync(msgId);
        } else {
            final ArrayList<String> callees = intent.getStringArrayListExtra("recipients");
            final String oContactId = intent.getStringExtra("launch-type");
            final String launchAction = intent.getStringExtra("launch-action");
            // A message launch is dropped when messaging is disabled or no threadId is given.
            // launchIntent is left unchanged in that case.
            if ("message".equalsIgnoreCase(launchAction)) {
                if (AppUtils.isMessagingEnabled()) {
                    final String threadId = intent.getStringExtra("threadId");
                    if (threadId != null) {
                        AppLog.e("DeepLink", "Launching the ChatWindowFragment by using Thread Id");
                        openChatThread(threadId, callees, oContactId);
                    }
                }
            } else if (!active && AppUtils.getCurrentUser() == null) {
                if (intent.hasExtra("launch-action")) {
                    launchIntent = intent;
                }
            } else {
                handleLaunchIntent(intent);
                // Cleared after handling so processLaunchIntent does not replay the same intent.
                launchIntent = null;
            }
        }
    }

}
