package org.belrito.iris.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.account.SignOutHelper;
import com.belrito.android.common.activity.ActivityHooks;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.data.MessageRef;
import com.belrito.android.common.navigation.LoginLauncher;
import com.belrito.android.common.support.ServerCapabilities;
import com.belrito.android.logging.AppLog;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.XsiSession;
import com.belrito.android.xsilibrary.conference.ConferenceParticipant;
import com.belrito.android.xsilibrary.core.PullCall;
import com.belrito.android.xsilibrary.core.PullCallResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.model.Contact;
import com.belrito.android.xsilibrary.model.ContactInfo;
import com.belrito.android.xsilibrary.model.MyRoomInfo;
import com.belrito.android.xsilibrary.model.XsiContact;
import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.pconnect.connect.android.R;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.adapters.DrawerAdapter;
import org.belrito.iris.analytics.AnalyticsTracker;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.app.LoginController;
import org.belrito.iris.calls.CallController;
import org.belrito.iris.connect.ConnectController;
import org.belrito.iris.controller.AppController;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.customviews.SquaredLinearLayoutManager;
import org.belrito.iris.database.DatabaseHelper;
import org.belrito.iris.datamodel.MenuEntry;
import org.belrito.iris.datamodel.NotificationItem;
import org.belrito.iris.datamodel.db.ConferenceDetail;
import org.belrito.iris.datamodel.db.ContactDatabase;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.GroupData;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.AboutFragment;
import org.belrito.iris.fragments.AddLocationFragment;
import org.belrito.iris.fragments.AnyWhereFragment;
import org.belrito.iris.fragments.AnyWhereListFragment;
import org.belrito.iris.fragments.AnyWhereSettingsFragment;
import org.belrito.iris.fragments.AutoConfigBwksFragment;
import org.belrito.iris.fragments.BaseDialogFragment;
import org.belrito.iris.fragments.CallControlSettingsFragment;
import org.belrito.iris.fragments.CallForwardFragment;
import org.belrito.iris.fragments.CallForwardRingFragment;
import org.belrito.iris.fragments.CallForwardSettingsFragment;
import org.belrito.iris.fragments.CallFragment;
import org.belrito.iris.fragments.CallFromFragment;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.ChatFragment;
import org.belrito.iris.fragments.ChatHostFragment;
import org.belrito.iris.fragments.CheckedFragment;
import org.belrito.iris.fragments.CommonDialogFragment;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.fragments.ContactDetailDialogFragment;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.ContactsFragment;
import org.belrito.iris.fragments.ContentFragment;
import org.belrito.iris.fragments.DialPadDialogFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.DialingServiceFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.ExtraScreenFragment;
import org.belrito.iris.fragments.FavoritesFragment;
import org.belrito.iris.fragments.GroupMemberFragment;
import org.belrito.iris.fragments.GroupsFragment;
import org.belrito.iris.fragments.HubFragment;
import org.belrito.iris.fragments.InCallContactsFragment;
import org.belrito.iris.fragments.LinkViewFragment;
import org.belrito.iris.fragments.MessageDetailsFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.NativeContactDetailsFragment;
import org.belrito.iris.fragments.OptionalScreenFragment;
import org.belrito.iris.fragments.ParticipantsFragment;
import org.belrito.iris.fragments.PersonalAssistantFragment;
import org.belrito.iris.fragments.PhoneNumberFragment;
import org.belrito.iris.fragments.PreferencesFragment;
import org.belrito.iris.fragments.RecentCallsFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.StateAwareFragment;
import org.belrito.iris.fragments.StateAwareListFragment;
import org.belrito.iris.fragments.StateAwarePagerFragment;
import org.belrito.iris.fragments.SupportLinksFragment;
import org.belrito.iris.fragments.UpdatePasswordFragment;
import org.belrito.iris.fragments.WebCallSettingsFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.http.HttpConnection;
import org.belrito.iris.http.RequestManager;
import org.belrito.iris.listeners.ActivityCallbacks;
import org.belrito.iris.listeners.LocationCallback;
import org.belrito.iris.managers.BworksHelper;
import org.belrito.iris.managers.BworksNumberHelper;
import org.belrito.iris.managers.CallHistoryManager;
import org.belrito.iris.managers.CallLauncher;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.managers.CallStateManager;
import org.belrito.iris.managers.ChatRoomManager;
import org.belrito.iris.managers.ConferenceManager;
import org.belrito.iris.managers.ConfigManager;
import org.belrito.iris.managers.ContactConverter;
import org.belrito.iris.managers.ContactManager;
import org.belrito.iris.managers.ContactSyncManager;
import org.belrito.iris.managers.ContactsManager;
import org.belrito.iris.managers.ContactsObservable;
import org.belrito.iris.managers.DataSaverChecker;
import org.belrito.iris.managers.GoogleApiHelper;
import org.belrito.iris.managers.IntentRouter;
import org.belrito.iris.managers.MeetingManager;
import org.belrito.iris.managers.MessageCounter;
import org.belrito.iris.managers.MessageStore;
import org.belrito.iris.managers.MyRoomManager;
import org.belrito.iris.managers.NetworkChecker;
import org.belrito.iris.managers.NotificationStore;
import org.belrito.iris.managers.PresenceSubscriptionManager;
import org.belrito.iris.managers.ReconnectManager;
import org.belrito.iris.managers.RoomManager;
import org.belrito.iris.managers.SessionManager;
import org.belrito.iris.managers.SyncManager;
import org.belrito.iris.managers.UserProfileManager;
import org.belrito.iris.messaging.MessageManager;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.ui.RefreshableFragment;
import org.belrito.iris.ui.dialogs.CallFragmentBase;
import org.belrito.iris.util.Analytics;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.FeatureConfig;
import org.belrito.iris.util.FileCache;
import org.belrito.iris.util.ImageCache;
import org.belrito.iris.util.PasswordUpdater;
import org.belrito.iris.util.RootChecker;
import org.belrito.iris.util.SystemNotificationQuery;
import org.belrito.iris.util.UserFeatures;
import org.belrito.iris.util.Utils;
import org.belrito.iris.voicemail.VoicemailFragment;
import org.belrito.iris.widget.CallFeatureWidgetProvider;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Main screen after login. It sets up the drawer and toolbars, routes launch and deep-link
 * intents, and listens for sign-out, data saver, do-not-disturb, push message and error
 * broadcasts.
 *
 * Main screen. It hosts the navigation drawer, the toolbar and the content fragments, and it
 * handles menu, click, long-click and search callbacks. It also owns the broadcast receivers that
 * cleanUpData unregisters at sign-out.
 *
 * Home screen with a side menu that navigates between the app's sections. It
 * also opens the chat and contact profile screens.
 *
 * Activity for Home Screen of the Application.
 *
 * Home screen holding a menu frame and a content frame, with a common dialog that can host
 * fragments such as the dial pad on tablets.
 */
public class HomeScreenActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityHooks,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DrawerAdapter.DrawerListener, ActivityCallbacks {

    private static final String TAG = "HomeScreenActivity";
    public static final String CHAT_TYPE = "chat_type";
    /**
     * Tag under which showPhoneNumberScreen adds PhoneNumberFragment; onUiReady looks this tag up
     * so the phone number prompt is not added a second time while one is already present.
     */
    private static final String PHONE_NUMBER_FRAGMENT = "PhoneNumberFragment";
    /**
     * Tag for the AutoConfigBwksFragment that showAutoConfigBwksScreen adds without a container
     * view, so it has no place in the menu or content frame and no back stack entry.
     */
    public static final String AUTO_CONFIG_FRAGMENT = "AutoConfigBwkSFragment";

    /**
     * Read and written only through getDialog and setDialog in this class; nothing here assigns it
     * otherwise.
     */
    private Dialog dialog;
    private View mainView;
    private RelativeLayout mainLayout;
    private AccessibilityManager accessibilityManager;
    private TextView nameTextView;
    private TextView statusTextView;
    private RelativeLayout headerLayout;
    private ImageView headerImageView;
    private LoginController loginController;
    private ClipboardManager.OnPrimaryClipChangedListener clipChangeListener;
    /**
     * Set to true by SettingsObserver when the call-settings completion URI arrives. Until then
     * handleIntent parks launch actions in launchIntent whenever no current user exists, so a deep
     * link waits for the settings to be in place.
     */
    private boolean callSettingsCompleted;
    /**
     * Deep-link intent parked by handleIntent before call settings complete. processLaunchIntent
     * and the SettingsObserver completion replay it in preference to getIntent; handleIntent
     * clears it after a successful hand-off and the observer clears it in its finally block, so it
     * is used at most once.
     */
    private Intent launchIntent;

    /**
     * Intent waiting for processing once the app is up and running.
     */
    private Intent deferredIntent;
    private Intent savedIntent;

    /**
     * The search action item, reassigned by every setupSearchView and onPrepareOptionsMenu call,
     * so back handling, launchFragment and the chat screen can collapse an expanded search before
     * moving on.
     */
    MenuItem menuItem;
    private Toolbar toolbar;
    // The drawer layout
    private DrawerLayout drawerLayout;
    /**
     * Built once by buildGoogleApiClient with the location API; startServices connects it on each
     * start or, when it is already connected, hands it to GoogleApiHelper.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Bottom notification panel configured in initSlidingLayer; toggleSlidingLayer opens or closes
     * it with animation, and showNotificationSnackbar decides which.
     */
    private SlidingLayer slidingLayer;
    private String currentTag;
    private TextView labelTextView;
    private boolean resolvingError;
    /**
     * paused is set in onPause and cleared by the next onResume, so it is true only while the
     * activity is paused after having resumed at least once. Back-stack popping and
     * deferred-intent handling are skipped while it is true.
     */
    // while set, the back stack listener ignores back stack changes
    private boolean paused, backStackChangeSuppressed;
    /**
     * Created in registerReceivers and shared by the contacts provider, ContactsObservable and
     * BworksHelper; it reacts to call-settings completion, contact changes and vCard or room-list
     * update URIs, and onDestroy unregisters it from all of them.
     */
    private SettingsObserver contactsObserver;
    private ViewGroup container;
    /**
     * Registered in startServices on every start and unregistered in onStop, so connectivity
     * changes are followed only while the activity is visible; onDestroy also tries to remove it.
     */
    private NetworkReceiver connectivityReceiver = new NetworkReceiver();
    /**
     * Set by setBackNavigation. While true, onOptionsItemSelected returns false without passing
     * the item to the superclass, so toolbar items do nothing while a back arrow is shown.
     */
    private boolean backNavigationShown = false;
    /**
     * Screen name sent to AnalyticsTracker when openMessages, showCallsFragment or showDialPad
     * runs; it holds the last tracked name and is not read anywhere else here.
     */
    private String currentPage = null;
    private LocationRequest locationRequest = null;
    /**
     * Main-thread handler used to post deferred startup steps, the settings recording that
     * scheduleDelayedCheck delays by 20 seconds, and the server refresh one second after a call
     * ends.
     */
    private Handler handler = new Handler();
    /**
     * Time of the last presence request sent by fetchPresence. It is compared with the caller's
     * wait time to throttle repeated requests; 0 means no request has been sent yet, which always
     * lets the first one through.
     */
    private long lastPresenceFetchTime = 0L;
    /**
     * Set in onResume when the activity was started for a voice call; onCallEnded then runs the
     * upgrade check once and clears it, since onResume skipped that check for such launches.
     */
    private boolean activityResumed = false;

    /**
     * Collects the registered broadcast receivers.
     * Holds receivers from both the local and global helpers. The unregister helpers act only on
     * receivers listed here.
     */
    private List<BroadcastReceiver> receivers = new ArrayList<>();
    private int currentFragmentId = 0;
    /**
     * Added to MessageManager in onResume and removed in onPause while presence is enabled, so
     * presence updates only redraw the drawer while the activity is in the foreground.
     */
    private PresenceManager.PresenceNotification presenceNotification = presence -> onPresence(presence);
    /**
     * Launch intent carrying the mucgcjoin extra, held by registerReceivers until onSessionReady
     * can hand it to IntentRouter through handleMucJoinIntent; showDefaultScreen drops it.
     */
    private Intent mucJoinIntent = null;
    private BroadcastReceiver networkReceiver;
    /**
     * Last location settings status, kept so the RESOLUTION_REQUIRED branch of
     * handleLocationSettings can start the system resolution dialog from it.
     */
    private Status connectionStatus;
    /**
     * Callback from the latest onLocationCallback request. It hears about an already satisfied
     * setting from handleLocationSettings and about the user's answer to the resolution dialog
     * from onActivityResult.
     */
    private LocationCallback locationCallback;
    /**
     * The call progress bar; updateCallProgress shows it with the call text in red while a call is
     * connected and hides and empties it otherwise. Clicking it reopens the active call.
     */
    private ViewGroup contentContainer;
    /**
     * Toolbar above the menu frame. It carries the hamburger or badge icon chosen by
     * updateHamburgerIcon and its own copy of the search item for the landing page.
     */
    private Toolbar menuToolBar;

    /**
     * Missed-call intent processed on the next resume.
     */
    private Intent lastIntent;
    /**
     * SwitchListener attached to the drawer adapter when the adapter is first built;
     * onDrawerItemClick uses it to flip the VoIP entry when that row is tapped.
     */
    private SwitchListener adapterListener;
    /**
     * Navigation click on menuToolBar, created once in setupDrawerAndListeners and reused after
     * layout reloads; it toggles the drawer.
     */
    private View.OnClickListener clickListener;
    /**
     * Network error bar, shown when onResume or NetworkReceiver find no connection and hidden
     * again on reconnect.
     */
    private RelativeLayout bannerLayout;
    /**
     * The drawer panel. Besides its width on tablets, it serves as a post target for work that
     * must wait for layout and as the anchor view for the deep-link call context menu, whose
     * number travels in its tag.
     */
    private View rootView;
    // recycler view for drawer
    private RecyclerView recyclerView;
    /**
     * Created by the first updateSliderMenu and attached in setupMainScreen; many refresh methods
     * check it for null because presence, push and network updates can arrive before that has run.
     */
    private DrawerAdapter menuAdapter;
    /**
     * Drawer button for calling the personal room; updateRoomButtons decides its visibility and
     * label, and clicks and long clicks come back to this activity.
     */
    private TextView callRoomIdText;
    private Drawable hamburgerIcon;
    /**
     * Drawer button that joins or leaves the user's room; updateRoomButtons switches its text
     * between join and leave.
     */
    private TextView headerText;
    /**
     * Notification count label in the sliding layer, filled by displayNotification from
     * NotificationStore's count.
     */
    private TextView badgeView;
    private TextView notificationText;
    private ImageView cancelImage;
    /**
     * Container of the two room buttons; updateRoomButtons hides it when both buttons are gone.
     */
    private RelativeLayout emptyStateLayout;
    /**
     * Placeholder text for the empty content pane, set by updateEmptyMessage from the landing page
     * type and blank for landing pages other than messaging and recent calls.
     */
    private TextView emptyMessageView;

    //Contains Items for menu
    private ArrayList<MenuEntry> menuItems;
    /**
     * Set to true by signOut and exposed through isSigningOut; nothing in this class sets it back.
     */
    private boolean signingOut;
    private ViewGroup rootLayout;
    private BroadcastReceiver statusReceiver;
    private BroadcastReceiver updateReceiver;

    /**
     * Latest search text from applySearchQuery; openMessageWithOptions passes it as queryString so
     * an opened conversation knows what was being searched.
     */
    private String pendingKey;
    private View containerView;
    private TextView labelView;

    /**
     * Non-null while a login token request is in flight. startAwaitLoginToken allows a new request
     * only when it is null; the token answer, the error and the 20 second timeout all cancel and
     * clear it.
     */
    private Timer loginTokenTimer;

    /**
     * Handles the do-not-disturb broadcast: stores the new flag, sets or clears the DND subtitle
     * on the drawer's call entry and redraws the drawer. Nothing else changes when the call entry
     * is not in the menu.
     */
    private BroadcastReceiver dndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean dndEnabled = intent.getBooleanExtra("donotdisturb_value", false);
            AppPreferences.saveBoolean("donotdisturb", dndEnabled);
            // A probe entry built from the call type id alone is used with indexOf to find the
            // real drawer entry, whose subtitle is then changed in place.
            MenuEntry callEntry = new MenuEntry(HomeScreenActivity.this.getResources()
                    .getInteger(R.integer.menu_call_type_id), 0, 0);
            int index = HomeScreenActivity.this.menuItems.indexOf(callEntry);
            if (index != -1) {
                MenuEntry entry = HomeScreenActivity.this.menuItems.get(index);
                if (entry != null) {
                    entry.setSubtitle(dndEnabled ? R.string.dnd_enabled : 0);
                }
            }
            HomeScreenActivity.this.refreshPresence();
        }
    };

    /**
     * Dispatches push payloads by their type string: NewText refreshes messages and may put a
     * badge on the menu icon, SelfPresence refreshes presence and recent calls, and the MUC types
     * show invite, join, accepted or rejected dialogs through IntentRouter. Any other type is
     * ignored.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The payload is the message bundle extra; its type string selects the branch below,
            // and only the MUC_JOIN_ACCEPTED branch reads its nested data bundle.
            Bundle message = intent.getBundleExtra("message");
            String type = message.getString("type");
            if ("NewText".equals(type)) {
                AppLog.d("HomeScreenActivity", "[GCM] App will do the updating of all the messages");
                // The badge icon is set only when messages are neither the landing page nor on
                // screen, because there the new text is already visible to the user.
                if (HomeScreenActivity.this.getLandingPageType() != DeploymentModel.TargetType.MESSAGING
                        && !HomeScreenActivity.this.isMessagingShown()) {
                    AppLog.e("HomeScreenActivity", "Updating the Messages Hamburger Icon on new message received.");
                    // Layer 0 of the badge drawable gets the same tint as the plain icon; if the
                    // drawable cannot be loaded, the plain hamburger icon is set instead.
                    LayerDrawable countIcon = (LayerDrawable) ContextCompat.getDrawable(HomeScreenActivity.this,
                            R.drawable.drawer_with_vm_count);
                    if (countIcon != null) {
                        AppUtils.tintDrawable(countIcon.getDrawable(0), R.color.PrimaryText);
                    }
                    HomeScreenActivity.this.menuToolBar.setNavigationIcon(countIcon == null
                            ? HomeScreenActivity.this.hamburgerIcon : countIcon);
                }
                ApiClient.getInstance().refreshMessages();
            } else if ("SelfPresence".equals(type)) {
                AppLog.d("HomeScreenActivity", "[GCM] App will do the updating of user presence");
                HomeScreenActivity.this.refreshServerData();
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

    /**
     * Reacts to the three actions registered together in registerReceivers. The two sign-out
     * actions record different reasons with SignOutHelper and sign out, but only while the
     * activity is not finishing; the notification action only updates the notification and the
     * widget.
     */
    private BroadcastReceiver signOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                AppLog.d("HomeScreenActivity", action);
                if ("connect.app.SIGN_OUT".equalsIgnoreCase(action) && !HomeScreenActivity.this.isFinishing()) {
                    AppPreferences.saveBoolean("connect.app.SIGN_OUT", false);
                    // The reason set here differs from the account-disabled branch below, so
                    // SignOutHelper can tell the two sign-outs apart.
                    SignOutHelper.getInstance().setSignOutReason(1);
                    HomeScreenActivity.this.signOut(false);
                } else if ("connect.app.SIGN_OUT_ON_ACCOUNTDISABLED".equalsIgnoreCase(action)
                        && !HomeScreenActivity.this.isFinishing()) {
                    SignOutHelper.getInstance().setSignOutReason(2);
                    HomeScreenActivity.this.signOut(false);
                } else if ("notification_signout".equalsIgnoreCase(action)) {
                    // Signed out: the call control notification goes and the widget shows signed out.
                    AppUtils.showNotification(context, "notification_signout");
                    AppUtils.updateWidget(2, CallFeatureWidgetProvider.class);
                }
            }
        }
    };

    /**
     * Re-runs the data saver check each time the system reports that the background data
     * restriction changed; it is registered with the global helper because this is a system
     * broadcast, not a local one.
     */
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

    /**
     * Shows server errors sent under the ucaas_error action in an alert whose OK button logs out
     * and turns auto login off.
     */
    private BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String errorMessage = intent.getStringExtra("error_message");
            AppUtils.showAlertDialog(HomeScreenActivity.this, HomeScreenActivity.this.getString(R.string.error),
                    errorMessage, HomeScreenActivity.this.getString(R.string.ok), null,
                    (dialogInterface, which) -> onErrorDialogClick(dialogInterface, which));
        }

        // Only the positive button logs out; closing the dialog any other way leaves the session
        // running.
        private void onErrorDialogClick(DialogInterface dialogInterface, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                ApiClient.getInstance().logout(HomeScreenActivity.this);
                AppPreferences.putBoolean("autoLogin", false);
            }
        }
    };

    /**
     * Records the session settings to Analytics; scheduleDelayedCheck posts it 20 seconds later
     * and onDestroy cancels it through cancelRunnable.
     */
    private Runnable deferredTask = () -> recordSettings();

    /**
     * Presence updates only trigger a drawer redraw on the UI thread; the Presence value itself is
     * not read.
     */
    private void onPresence(Presence presence) {
        refresh();
    }

    /**
     * Two start paths share most steps: an ordinary launch asks on an io thread whether a session
     * can start, and a launch_login intent builds the screen at once. A rooted device, when the
     * resource forbids it, or a logout action finishes the activity before either path.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        long startTime = System.currentTimeMillis();
        AppLog.d("HomeScreenActivity", "=============== Starting Homescreen activity " + System.currentTimeMillis());
        Log.d("======== ", "HomeScreenActivity onCreate" + (System.currentTimeMillis() - startTime));
        super.setContentLayout(R.layout.activity_home, savedInstanceState);

        AppLog.d("HomeScreenActivity", "onCreate");

        // The root check runs only on a first creation, so an activity recreated from saved state
        // is not closed by it.
        if (savedInstanceState == null
                && getResources().getBoolean(R.bool.should_prevent_running_on_rooted_device)
                && RootChecker.isDeviceRooted()) {
            Toast.makeText(this, getString(R.string.application_not_compatible_with_rooted_devices),
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        loginController = ((IrisApp) getApplicationContext()).getLoginController();
        // A logout action signs out and finishes before any view is looked up or any receiver
        // registered.
        if ("action_logout".equals(getIntent().getAction())) {
            signOut(false);
            finish();
            return;
        }
        // Views are looked up before either path, because setupHomeScreen, initObservers and the
        // receivers all use the toolbars and drawer fields.
        getUiControls(null);
        if (!getIntent().hasExtra("launch_login")) {
            // canStartSession and initServices run on an io thread; onLaunchChecked then builds
            // the UI on the main thread, and only when the check emitted true.
            Observable.create(emitter -> checkAutoLogin(emitter))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> onLaunchChecked(savedInstanceState, startTime, result));
        } else {
            // compareAndSet lets exactly one creation in the process claim fast login; later
            // creations, and onUiLoaded, find it already true and skip it.
            boolean fastLogin = PasswordUpdater.fastLoginStarted.compareAndSet(false, true);
            // The content observer and fast login part of onSessionReady runs for a recreated
            // activity or for the instance that claimed fast login.
            boolean registerContentObserver = savedInstanceState != null || fastLogin;
            AppLog.d("HomeScreenActivity", "lDoFastLogin = " + fastLogin + " lRegisterContentObserver = " + registerContentObserver);
            initObservers();
            // On recreation the decor view is passed, which makes setupHomeScreen skip adding a
            // landing fragment, since the fragment manager restores the existing ones.
            setupHomeScreen(savedInstanceState != null ? getWindow().getDecorView() : null);
            adjustLayoutForView(null);
            registerReceivers(savedInstanceState, registerContentObserver, fastLogin);
            scheduleDelayedCheck();
            handleIntent(getIntent());
            Log.d("======== ", "HomeScreenActivity onCreate" + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Emits false when no session can start, or true after initializing the app services, and
     * completes in both cases; only the first value matters to onLaunchChecked.
     */
    private void checkAutoLogin(ObservableEmitter<Object> emitter) throws Exception {
        if (!loginController.canStartSession(this, getIntent())) {
            emitter.onNext(false);
        } else {
            ((IrisApp) getApplicationContext()).initServices();
            emitter.onNext(true);
        }
        emitter.onComplete();
    }

    /**
     * Mirrors the launch_login branch of onCreate but ends with onSessionStarted instead of
     * scheduleDelayedCheck and handleIntent. When the check emitted false nothing is built here
     * and the activity stays as getUiControls left it.
     */
    private void onLaunchChecked(Bundle savedInstanceState, long startTime, Object result) throws Exception {
        if ((Boolean) result) {
            boolean fastLogin = PasswordUpdater.fastLoginStarted.compareAndSet(false, true);
            boolean registerContentObserver = savedInstanceState != null || fastLogin;
            AppLog.d("HomeScreenActivity", "lDoFastLogin = " + fastLogin + " lRegisterContentObserver = " + registerContentObserver);
            initObservers();
            setupHomeScreen(savedInstanceState != null ? getWindow().getDecorView() : null);
            adjustLayoutForView(null);
            registerReceivers(savedInstanceState, registerContentObserver, fastLogin);
            loginController.onSessionStarted(this, getIntent());
            Log.d("======== ", "HomeScreenActivity onCreate" + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Initializes the login controller, repaints the menu toolbar and call banner, registers this
     * activity with AppController and IntentRouter, and adds a clipboard listener that toasts on
     * copy. The null check keeps a repeated call from adding a second listener; onDestroy removes
     * it.
     */
    private void initObservers() {
        loginController.init();
        applyToolbarColors();
        AppController.getInstance().register(this);
        IntentRouter.getInstance().register(this);
        // Register for clipboard change listener
        if (clipChangeListener == null) {
            clipChangeListener = () -> showContentCopied();
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).addPrimaryClipChangedListener(clipChangeListener);
        }
    }

    /** The toolbars take the colours of the branding applied since getUiControls coloured them. */
    private void applyToolbarColors() {
        menuToolBar.setBackgroundColor(Branding.resolveColor(this, R.color.PrimaryBackground));
        updateCallProgress();
    }

    private void showContentCopied() {
        Toast.makeText(this, getString(R.string.content_copied), Toast.LENGTH_SHORT).show();
    }

    /**
     * Registers receivers and observers, subscribes to the session and handles the launch intent.
     * The isFinishing return sits after the sign-out and data-saver receivers, so those two are
     * registered even for an activity that is already closing.
     */
    private void registerReceivers(Bundle savedInstanceState, boolean registerContentObserver, boolean fastLogin) {
        AppLog.d("HomeScreenActivity", "HomeScreenActivity onCreate()");
        // The receiver is registered once, under one filter holding the sign-out actions, because
        // registerLocalReceiver drops an earlier registration of the same receiver.
        IntentFilter signOutFilter = new IntentFilter("connect.app.SIGN_OUT");
        signOutFilter.addAction("connect.app.SIGN_OUT_ON_ACCOUNTDISABLED");
        signOutFilter.addAction("notification_signout");
        registerLocalReceiver(signOutReceiver, signOutFilter);
        registerGlobalReceiver(dataRestrictReceiver, new IntentFilter("android.net.conn.RESTRICT_BACKGROUND_CHANGED"));
        if (isFinishing()) {
            return;
        }
        contactsObserver = new SettingsObserver(new Handler());
        Intent launchIntent = getIntent();
        // A voice-call launch goes to the calling handler right away, before the session
        // subscription; any other launch is handed to it further down, after the remaining
        // receivers. A mucgcjoin launch is only stored here for onSessionReady.
        if (launchIntent != null && "action_voice_call".equalsIgnoreCase(launchIntent.getAction())) {
            handleCallingIntent(launchIntent);
        } else if (launchIntent.hasExtra("mucgcjoin")) {
            mucJoinIntent = launchIntent;
        }
        // With the developer option that finishes every activity on leave enabled, the back stack
        // is popped down to a single entry before anything else is added.
        if (AppUtils.isAlwaysFinishActivitiesEnabled(this)) {
            AppLog.e("HomeScreenActivity", "Developer option with Always finish activity is enabled");
            while (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                getSupportFragmentManager().popBackStackImmediate();
            }
        }
        // The session arrives on the main thread; onSessionReady stores it and continues startup,
        // while any error clears data and sends the user back to the login screen.
        loginController.getSession()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(session -> onSessionReady(registerContentObserver, fastLogin, session),
                        e -> onSessionError(e));

        restoreFragments(savedInstanceState);
        registerLocalReceiver(dndReceiver, new IntentFilter(getString(R.string.call_fwd_donotdisturb)));
        registerLocalReceiver(pushReceiver, new IntentFilter(getString(R.string.gcm_broadcast_event_name)));
        buildGoogleApiClient();
        registerLocalReceiver(errorReceiver, new IntentFilter(getString(R.string.ucaas_error)));
        if (launchIntent != null && !"action_voice_call".equalsIgnoreCase(launchIntent.getAction())) {
            handleCallingIntent(launchIntent);
        }
        // IntentRouter sees the launch intent after the calling handler, so both get a chance at
        // it.
        IntentRouter.getInstance().handleIntent(this, launchIntent);
        accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);

        // With contact sync on, the system contacts provider reports changes to contactsObserver,
        // including changes under descendant URIs because of the true flag.
        if (FeatureConfig.isContactSyncEnabled()) {
            // Register for contacts sync.
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
        }

        // Settings intents are handled in a later main-thread message, after onCreate and the rest
        // of this method have returned.
        handler.post(() -> handleIntentDeferred());
    }

    /**
     * Stores the session, marks it ready and replays a pending MUC join. With
     * registerContentObserver set it also watches contacts, then either tries fast login, when
     * this instance claimed it, or reinitializes the UMS client on a new thread.
     */
    private void onSessionReady(boolean registerContentObserver, boolean fastLogin, XsiSession session) throws Exception {
        SessionManager.getInstance().setSession(session);
        ((IrisApp) getApplicationContext()).setSessionReady(true);
        restartPendingIntent();
        if (registerContentObserver) {
            ContactsObservable.getInstance().registerObserver(contactsObserver);
            AppLog.e("HomeScreenActivity", "HomeScreenActivity.onCreate called after kill");
            if (fastLogin) {
                AppLog.d("HomeScreenActivity", "Trying fast login in HomeScreenActivity");
                if (hasLaunchExtras()) {
                    // When the launch carried deep-link extras, as hasLaunchExtras reports, the
                    // stored deep-link data is reset before fast login starts.
                    AppUtils.setDeepLinkData(this, "");
                }
                // Without saved credentials fast login cannot run; LOGIN_STATUS 101 is stored
                // instead, the value NetworkReceiver and onFastLoginError look for.
                if (AppUtils.hasSavedCredentials()) {
                    doFastLogin(session);
                } else {
                    AppPreferences.putInt("LOGIN_STATUS", 101);
                }
            } else {
                AppLog.e("HomeScreenActivity", "Started reinitializing the UMS");
                new Thread(() -> reinitUms()).start();
            }
        }
    }

    /**
     * Runs on its own thread from onSessionReady, so the reinitialization never blocks the main
     * thread.
     */
    private static void reinitUms() {
        ApiClient.getInstance().reinitialize();
    }

    /**
     * Any error from the session stream clears all data and returns to the login screen; the
     * throwable itself is not inspected.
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
     * True when the launch intent carries a message id, a message launch action, a number or
     * contact launch type, or a voicemail action while voicemail is enabled. For example
     * launch-type "Contact" returns true, because the comparison ignores case.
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

    /**
     * Runs the fast login on an io thread and reports on the main thread; success finishes login
     * setup, and failure may send the user back to login.
     */
    private void doFastLogin(XsiSession session) {
        AppLog.d("HomeScreenActivity", "Inside doFastLogin( )");
        loginController.fastLogin(this, session)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(success -> onFastLoginSuccess(success),
                        throwable -> onFastLoginError(throwable));
    }

    private void onFastLoginSuccess(Boolean success) throws Exception {
        AppLog.e("HomeScreenActivity", "FastLogin Success");
        SessionManager.getInstance().setLoginState(5);
        onLoginComplete();
    }

    /**
     * Returns to the login screen only when credentials are saved and LOGIN_STATUS is not 101;
     * with 101 nothing happens here, and NetworkReceiver retries fast login once the network comes
     * back.
     */
    private void onFastLoginError(Throwable error) throws Exception {
        if (AppUtils.hasSavedCredentials()) {
            if (AppPreferences.getInt("LOGIN_STATUS", -1) != 101) {
                SessionManager.getInstance().setLoginState(6);
                cleanUpData();
                PasswordUpdater.launchLogin(this);
                finish();
            }
        }
    }

    /**
     * Completion of fast login: the UI refresh runs on the main thread, followed by an upgrade
     * check, an update check interval, the delayed notification query and a background password
     * expiry check.
     */
    private void onLoginComplete() {
        runOnUiThread(() -> onUiReady());
        AppLog.d("AutomaticUpdateCheck", "From - fastLogin success");
        checkForUpgrade();
        // TimeUnit.HOURS.toMillis(1L) is 3,600,000 ms, so the update check interval is set to one
        // hour.
        AppController.getInstance().setUpdateCheckInterval(TimeUnit.HOURS.toMillis(1L));
        scheduleDelayedCheck();
        runInBackground(() -> checkPasswordExpiry());
    }

    /**
     * Runs on the main thread after fast login: repaints toolbars, reloads recent calls and the
     * landing page, prompts for a phone number, rebuilds the slider menu when enabled and
     * refreshes the voicemail badge, data saver check and widget.
     */
    private void onUiReady() {
        applyToolbarColors();
        refreshRecentCalls();
        onConfigDownloaded();
        // With the session's configuration in, every start prompts for a missing phone number once.
        if (getSupportFragmentManager().findFragmentByTag(PHONE_NUMBER_FRAGMENT) == null) {
            promptForPhoneNumber();
        }
        if (AppUtils.isSliderMenuEnabled()) {
            updateSliderMenu();
        }
        refreshVoicemailCount();
        DataSaverChecker.check(this);
        updateXsiWidget(this);
        // The user's own contact is kept for the links' placeholders.
        runInBackground(() -> SessionManager.getInstance().getContact(ContactConverter.getInstance().getCurrentId()));
    }

    public void scheduleDeepLink() {
        handler.post(() -> processLaunchIntent());
    }

    /**
     * Opens voicemail for a voicemail launch when voicemail is enabled, then handles the parked
     * launchIntent if there is one, otherwise the activity's own intent.
     */
    private void processLaunchIntent() {
        Intent intent = getIntent();
        if (intent != null && "action_voicemail".equalsIgnoreCase(intent.getAction())
                && AppController.getInstance().isVoicemailEnabled()) {
            showVoiceMail();
        }
        final Intent launchIntent = this.launchIntent != null ? this.launchIntent : getIntent();
        handleIntent(launchIntent);
    }

    /**
     * Routes a launch intent. While paused it is only kept in deferredIntent for onPostResumeWork;
     * a message id opens that message; a message action opens its thread; other intents run at
     * once unless call settings are incomplete and no user exists, in which case the intent may be
     * parked in launchIntent.
     */
    public void handleIntent(Intent intent) {
        if (intent == null) return;

        if (paused) {
            // Navigation is postponed; the intent is kept until it can be handled.
            deferredIntent = intent;
            return;
        } else {
            deferredIntent = null;
        }

        final String msgId = intent.getStringExtra("msgId");
        if (!TextUtils.isEmpty(msgId)) {
            AppLog.e("DeepLink", "Launching the ChatWindowFragment by using Message Id");
            loadMessageAsync(msgId);
        } else {
            final ArrayList<String> callees = intent.getStringArrayListExtra("recipients");
            final String launchType = intent.getStringExtra("launch-type");
            final String launchAction = intent.getStringExtra("launch-action");
            if ("message".equalsIgnoreCase(launchAction)) {
                if (AppUtils.isMessagingEnabled()) {
                    final String threadId = intent.getStringExtra("threadId");
                    if (threadId != null) {
                        AppLog.e("DeepLink", "Launching the ChatWindowFragment by using Thread Id");
                        openRecipientChatAsync(threadId, callees, launchType);
                    }
                }
            } else if (!callSettingsCompleted && AppUtils.getCurrentUser() == null) {
                // Before call settings complete and with no current user, only an intent carrying
                // a launch-action is kept; the SettingsObserver completion replays it later.
                if (intent.hasExtra("launch-action")) {
                    launchIntent = intent;
                }
            } else {
                // launchIntent is cleared only after a hand-off, so a later processLaunchIntent
                // falls back to getIntent rather than repeating the same deep link.
                handleLaunchIntent(intent);
                launchIntent = null;
            }
        }
    }

    /**
     * With no launch-type the action goes to ConnectController with all recipients. Otherwise only
     * the first recipient is used: a number is normalized and dialed; a contact or room is looked
     * up locally and, failing that, on the server. Example: type "number" with recipient "+1 555
     * 0100" loses its spaces, giving "+15550100", before normalizing.
     */
    private void handleLaunchIntent(Intent intent) {
        String type = intent.getStringExtra("launch-type");

        List<String> items = intent.getStringArrayListExtra("recipients");
        String action = intent.getStringExtra("launch-action");

        if (TextUtils.isEmpty(type)) {
            ConnectController.getInstance().handleAction(action, items);
        } else if (items != null && items.size() > 0) {
            // Only the first recipient is acted on; any further recipients in the list are ignored
            // here.
            String recipient = items.get(0);
            if ("number".equalsIgnoreCase(type)) {
                AppLog.debug("DeepLink", "Calling Number thru deep link : number=" + recipient);
                handleDeepLinkCall(AppUtils.normalizeNumber(recipient.replace(" ", "")));

            } else {
                AppLog.debug("DeepLink", "Calling Room thru deep link : type=" + type + ", recipient=" + recipient);

                // The local contact database is tried first; a contact type dials that contact's
                // number at once, while other types look for a conference detail of type 3 and
                // turn its bridge id into a number.
                ContactRecord contactRecord = ((IrisApp) getApplicationContext()).getDatabase().getContactRecord(recipient);
                String contactNumber = null;
                if (contactRecord != null) {
                    if ("contact".equalsIgnoreCase(type)) {
                        contactNumber = AppUtils.getContactNumber(contactRecord);
                        AppLog.debug("DeepLink", "Calling Number thru deep link : number=" + recipient);
                        handleDeepLinkCall(contactNumber);

                        return;
                    }
                    List<ConferenceDetail> confDetailList = contactRecord.getConferenceDetails();
                    if (confDetailList != null) {
                        // The loop stops at the first conference detail of type 3, so later ones
                        // are not considered.
                        for (ConferenceDetail confDetail : confDetailList) {
                            if (confDetail.getType() == 3) {
                                contactNumber = SessionManager.getBridgeNumber(confDetail.getBridgeId());
                                AppLog.debug("DeepLink", "Deep link invocation. Found bridge details in DB for " + recipient + "\tBridge: " + contactNumber
                                        + ", roomId: " + confDetail.getRoomId());
                                break;
                            }
                        }
                    }
                }

                // No number found locally: a loading indicator is shown and the lookup moves to a
                // worker thread; requestContactDetails hides the indicator again.
                if (contactNumber == null) {
                    AppUtils.showLoading(this, "");

                    // Look up the contact on the server
                    new Thread(() -> requestContactDetails(recipient, type)).start();
                } else {
                    AnalyticsTracker.getInstance().trackEvent(null);

                    // With a bridge number found, the call goes through callContact with the whole
                    // contact record rather than with the number itself.
                    CallLauncher.getInstance().callContact(this, contactRecord, 1);
                }
            }
        }

    }

    /**
     * Runs on a worker thread. The loading shown for the lookup goes once the server answers; if it
     * has no such contact, the failure is only logged.
     */
    private void requestContactDetails(String recipient, String type) {
        AppLog.debug("DeepLink", "Deep link Requesting contact details for " + recipient);
        SessionManager manager = SessionManager.getInstance();
        XsiContact contact = manager.getContact(recipient);
        // The progress is hidden before the result is checked, so it also goes away when the
        // server knows no such contact.
        AppUtils.hideProgress();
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

    /**
     * Dials the number found for a contact deep link, using the same call type as the other
     * deep-link dials.
     */
    private void openContact(String number) {
        CallLauncher.getInstance().dialNumber(this, number, 1);
    }

    private void openContactEntry(XsiContact contact) {
        CallLauncher.getInstance().callXsiContact(this, contact, 1);

    }

    /* Message Navigation */
    private void loadMessageAsync(final String id) {
        // The database read runs on a plain thread; loadMessage switches back to the UI thread to
        // open the chat and does nothing when the id is unknown.
        new Thread(() -> loadMessage(id)).start();
    }

    private void loadMessage(String id) {
        IrisApp app = (IrisApp) getApplication();
        MessageBean bean = app.getDatabase().getMessage(id);
        if (bean == null) {
            return;
        }

        runOnUiThread(() -> openMessage(bean));
    }

    private void openRecipientChatAsync(final String id, final List<String> participants, final String type) {
        new Thread(() -> resolveRecipientChat(id, type, participants)).start();
    }

    /**
     * Finds a chat for a thread id in three steps: MessageManager when it is enabled, then the
     * stored messages of that thread and type, and last a new chat built from the recipient ids.
     * With no match and no recipients nothing opens.
     */
    private void resolveRecipientChat(String id, String type, List<String> participants) {
        IrisApp app = (IrisApp) getApplication();
        if (AppUtils.isMessageManagerEnabled()) {
            MessageRef ref = MessageManager.getInstance().findMessage(id);
            if (ref != null) {
                MessageBean bean = MessageManager.getInstance().toMessageBean(ref);
                runOnUiThread(() -> openMessage(bean));
                return;
            }
        }
        ArrayList<MessageBean> chatList = app.getDatabase().getMessages(id, 1, type);
        if (chatList != null && chatList.size() != 0) {
            runOnUiThread(() -> openFirstChatMessage(chatList));
            return;
        }

        // Each recipient becomes a placeholder XsiContact whose user id and phone number are both
        // the raw recipient string, with the other text fields set empty.
        if (participants != null && participants.size() != 0) {
            List<XsiContact> list = new ArrayList<>();
            for (String participant : participants) {
                XsiContact contact = new XsiContact();
                contact.setUserId(participant);
                contact.setPhoneNumber(participant);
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

    /**
     * Type "chat", in any case, opens a one-to-one chat as type 2; anything else becomes type 4,
     * which startGroupChatWithShareText treats as a group conversation with every member.
     */
    public void openChatList(List contacts, String type) {
        startNewChat(false, contacts, "chat".equalsIgnoreCase(type) ? 2 : 4);
        AppUtils.resetChatState();
    }

    private void openFirstChatMessage(ArrayList<MessageBean> list) {
        openMessage(list.get(0));
    }

    /**
     * Takes the warn window from the cached server config, with the resource value as its default,
     * and uses the resource value alone when no config is cached.
     */
    private int getPasswordExpiryWarnDays() {
        ConfigDetailsBean configDetailsBean = AppUtils.getCachedConfig();
        if (configDetailsBean != null) {
            return configDetailsBean.getPasswordExpiryWarnBeforeDays(getResources().getInteger(
                    R.integer.passwordExpiryWarnBeforeDays));
        } else {
            return getResources().getInteger(R.integer.passwordExpiryWarnBeforeDays);
        }
    }

    /**
     * Within the warn window, for example 3 days left with a 7 day window, a dialog is shown at
     * most once a day; at 0 days or fewer the update password screen opens. Without a profile it
     * only acts on a pending sign-out flag.
     */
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
                if (passwordExpiresDays > 0 && passwordExpiresDays <= passwordExpiryWarnDays) {
                    // The last dialog time is stored under the user id as key; the dialog is
                    // skipped until 24 hours, 86,400,000 ms, have passed since that time.
                    long signoutTime = AppPreferences.getInstance().getLong(ApiClient.getService().getUserId());
                    long currentTime = System.currentTimeMillis();

                    // Show the dialog at most once a day
                    if (currentTime >= (signoutTime + (24 * 60 * 60 * 1000))) {
                        AppLog.debug("HomeScreenActivity", "Displaying Password Expiry dialog");

                        AppUtils.showPasswordExpiryDialog(this, passwordExpiresDays);
                    }
                } else if (passwordExpiresDays <= 0) {
                    // Zero or negative days means the password has already expired, so the update
                    // screen opens instead of a warning.
                    AppLog.debug("HomeScreenActivity", "Launching the Update Password page since the password was already expired.[ExpiryDays:" + days + "]");

                    // Launch Update Password Page.
                    PasswordUpdater.launchUpdate(this);
                }
            }
        } else {
            AppLog.debug("HomeScreenActivity", "User profile Data is null, skipping expiry check");
            if (AppPreferences.getFlag("connect.app.SIGN_OUT", false)) {
                AppPreferences.setFlag("connect.app.SIGN_OUT", false);
                signOut(false);
            }
        }
    }

    /**
     * Warns about login token expiry from the stored expiry; when that value is -1 the method does
     * nothing.
     */
    private void checkTokenExpiration() {
        Long tokenExpiry = AppPreferences.getTokenExpiry();
        if (tokenExpiry != -1) {
            Long tokenExpiration = tokenExpiry * 1000;
            // The stored expiry is in seconds, so it is scaled to milliseconds first. hours holds
            // the whole hours left, truncated: 72.5 hours gives 72.
            long hours = TimeUnit.MILLISECONDS.toHours(tokenExpiration - System.currentTimeMillis());

            AppLog.debug("HomeScreenActivity", "Checking the token expiration to show the dialog asking the user to relogin. [ExpiryDays:" + tokenExpiration + "]");

            // Hours map to days left: (72,96] gives 3, (48,72] gives 2, (24,48] gives 1, and 24 or
            // less, including an already past expiry, gives 0. Above 96 hours daysLeft stays at
            // Integer.MAX_VALUE and no dialog is shown. For example, 50 hours left gives 2.
            int daysLeft = Integer.MAX_VALUE;
            if (hours > 72 && hours <= 96) {
                daysLeft = 3;
            } else if (hours > 48 && hours <= 72) {
                daysLeft = 2;
            } else if (hours > 24 && hours <= 48) {
                daysLeft = 1;
            } else if (hours <= 24) {
                daysLeft = 0;
            }

            // Integer.MAX_VALUE fails this test, so only the four bands above reach the dialog;
            // for example 100 hours left shows nothing.
            if (daysLeft <= 3) {
                AppUtils.showTokenExpiryDialog(this, daysLeft);
            }
        }
    }

    /**
     * Posted so the landing page refresh runs after the current main-thread work, whichever thread
     * reported the config.
     */
    public void onConfigDownloaded() {
        handler.post(() -> refreshLandingPage());
    }

    /**
     * If the menu frame holds the wrong landing fragment, isFragmentMismatched resets it or marks
     * a reset, and nothing else happens. Otherwise a web landing page is refreshed: the same URL
     * with a loaded title reuses loadLandingPage, and any other state gets the new link and a full
     * reload.
     */
    private void refreshLandingPage() {
        AppLog.debug("HomeScreenActivity", "On config download complete");
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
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
        // ContentFragment does not trigger the toolbar and menu updates. setContentView also calls
        // this, before getUiControls has looked up the toolbar and the call banner.
        if (fragment != null && !(fragment instanceof ContentFragment) && toolbar != null
                && contentContainer != null)
            onFragmentChanged(fragment);
    }

    /**
     * Adjusts toolbar, navigation icon and call banner for a fragment that has just become
     * current. Call screens hide the content toolbar; editing screens get a Save button and a
     * narrower custom toolbar area to leave room for it; other screens get Cancel hidden and a
     * wrap-content area.
     */
    public void onFragmentChanged(Fragment fragment) {

        runWhenReady(this::invalidateOptionsMenu);

        if (fragment instanceof CallFragmentBase) {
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
            saveTextView.measure(0, 0);
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            int saveTextWidth = saveTextView.getMeasuredWidth();
            // Width left for the custom toolbar is the screen width minus the Save text, the nav
            // icon width and a further 100 px. For example 1080 - 150 - 144 - 100 gives 686 px.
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
                lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                toolbarCustomLayout.setLayoutParams(lp);
            }
        }

        // Update menu bar
        if (getLandingPageType() == DeploymentModel.TargetType.MESSAGING && fragment instanceof MessagingFragment ||
                getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW && fragment instanceof WebViewFragment ||
                getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS && fragment instanceof RecentCallsFragment ||
                getLandingPageType() == DeploymentModel.TargetType.DIAL_PAD && fragment instanceof DialPadFragment) {
            // The hamburger icon comes back only when the given fragment matches the landing page
            // type, so detail screens keep whatever navigation they set.
            updateNavigation(true, null, -1);
        }

        if (getSupportFragmentManager().getBackStackEntryCount() == 1 && getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW) {
            // View is now popped back to landing page.
            if (fragment instanceof WebViewFragment) {
                WebViewFragment webViewFragment = (WebViewFragment) fragment;
                webViewFragment.setNavigationState(101);
            }
        }

        // In split mode the landing page plus one detail entry still counts as the root, so the
        // recent calls list refreshes at two entries as well as at one.
        if (getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS && (getSupportFragmentManager().getBackStackEntryCount() == 1 || (getSupportFragmentManager().getBackStackEntryCount() == 2 && AppUtils.isSplitMode()))) {
            Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            // updating the callhistory if present in landing page
            if (menuFragment instanceof RecentCallsFragment)
                ((RecentCallsFragment) menuFragment).refreshCalls();
        }

        updateCallProgress();
    }

    /**
     * Shows the red call banner while connected; tablets always show it, phones only when the
     * content frame is empty or holds something other than a call or dial pad screen. Otherwise
     * the banner is emptied and hidden, and the hamburger icon is refreshed 200 ms later.
     */
    public void updateCallProgress() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (ConnectController.getInstance().isConnected() && (getResources().getBoolean(R.bool.isTablet) || isContentFrameEmpty() || !(fragment instanceof CallFragmentBase || fragment instanceof CallFragment || fragment instanceof DialPadFragment))) {

            setToolbarColor(R.color.SymbolicRed);
            contentContainer.setVisibility(View.VISIBLE);
            setCallProgressText(CallController.getInstance().getProgressText(this));
        } else {
            ((TextView) contentContainer.findViewById(R.id.callProgressText)).setText("");
            setToolbarColor(R.color.PrimaryBackground);
            contentContainer.setVisibility(View.GONE);

            new Handler().postDelayed(() -> updateHamburgerIcon(), 200);
        }
    }

    /**
     * Ignored while the banner is hidden, so a progress update arriving after the call ended does
     * not fill a hidden bar.
     */
    public void setCallProgressText(final String text) {
        if (contentContainer.getVisibility() == View.VISIBLE)
            ((TextView) contentContainer.findViewById(R.id.callProgressText)).setText(text);
    }

    @Override
    public void onStart() {
        super.onStart();

        // When paused is set, services start at once and the web landing page is reset. Otherwise
        // startup is posted to the handler with the flag off.
        if (paused) {
            startServices(true);
        } else {
            handler.post(() -> connectAndSync());
        }
    }

    private void connectAndSync() {
        startServices(false);
    }

    /**
     * Connects Google APIs, registers the connectivity receiver, fetches messages when a sync is
     * forced or due, resets the background start time and stops the chat head service. restarted
     * is true on a return from the background, where a web landing page is given navigation state
     * 100.
     */
    private void startServices(boolean restarted) {
        if (googleApiClient != null) {
            if (googleApiClient.isConnected())
                GoogleApiHelper.getInstance().register(googleApiClient);
            else
                googleApiClient.connect();
        }

        try {
            // registerGlobalReceiver unregisters an earlier copy first, so repeated onStart calls
            // keep a single registration of the connectivity receiver.
            registerGlobalReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception e) {
            AppLog.error("HomeScreenActivity", e.getMessage(), e);
        }
        if (NetworkChecker.getInstance().isOnline(this)) {
            // FORCE_MH is cleared as soon as it triggers a fetch, whether the fetch then succeeds
            // or fails.
            if (AppPreferences.getBoolean("FORCE_MH", false) || AppUtils.isMessageSyncNeeded() || AppUtils.isPresenceSyncNeeded()) {
                AppPreferences.putBoolean("FORCE_MH", false);
                AppLog.debug("HomeScreenActivity", "Request for get messages");
                ApiClient.getService().fetchMessages(AppPreferences.getAccessToken(), new Callback<MessageResponse>() {
                    @Override
                    public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                        // Once messages arrive, presence and the content pane refresh only when a
                        // presence sync is still needed; a failed fetch does nothing.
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

        // onStop writes the current time to BACKGROUND_START_TIME, and each start resets it to 0.
        AppPreferences.putLong("BACKGROUND_START_TIME", 0L);
        runWhenReady(() -> checkPasswordExpiry());

        // The chat head service is stopped whenever the activity starts.
        stopService(new Intent(this, IMHeadService.class));

        if (restarted && getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);
            if (fragment != null) {
                WebViewFragment webViewFragment = (WebViewFragment) fragment;
                webViewFragment.setNavigationState(100);
            }
        }
    }

    /**
     * BworksNumberHelper decides when the location request may run; the callback passed in is
     * stored by requestLocationUpdates so both the settings check and onActivityResult can reach
     * it.
     */
    public void onLocationCallback(LocationCallback callback) {
        BworksNumberHelper.ensureReady(this, () -> requestLocationUpdates(callback));
    }

    /**
     * Builds a balanced-power location request with a 60,000 ms interval (one minute) and a
     * fastest interval of 3,600,000 ms (one hour), then asks the settings API whether the device
     * settings satisfy it.
     */
    private void requestLocationUpdates(LocationCallback callback) {
        locationCallback = callback;
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(60000);
        locationRequest.setFastestInterval(60 * 60 * 1000);
        final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        // The settings check is issued on googleApiClient before the connect call below, and its
        // answer comes back in handleLocationSettings.
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(locationSettingsResult -> handleLocationSettings(locationSettingsResult));
        if (googleApiClient != null && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    private void handleLocationSettings(LocationSettingsResult locationSettingsResult) {
        connectionStatus = locationSettingsResult.getStatus();

        // Only SUCCESS notifies locationCallback, and always with true. On RESOLUTION_REQUIRED and
        // SETTINGS_CHANGE_UNAVAILABLE it is not called here, and other status codes are ignored.
        switch (connectionStatus.getStatusCode()) {
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Request code 10010 is matched in onActivityResult, which reports an accepted
                // resolution to locationCallback.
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

                if (locationCallback != null)
                    locationCallback.onLocationEnabled(connectionStatus.getStatusCode() == LocationSettingsStatusCodes.SUCCESS);
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                // Location settings are not satisfied. However, we have no way
                // to fix the
                // settings so we won't show the dialog.
                break;
        }
    }

/**
 * A new intent closes the drawer first. A logout action signs out and finishes; anything else goes
 * through the login controller, IntentRouter and the calling handler in that order. setIntent is
 * not called, so getIntent still returns the intent that started the activity.
 */
@Override
    protected void onNewIntent(Intent intent) {
        AppLog.debug("HomeScreenActivity", "onNewIntent called");
        drawerLayout.closeDrawers();

        if ("action_logout".equals(intent.getAction())) {
            signOut(false);
            finish();
        } else {
            loginController.handleIntent(this, intent);

            IntentRouter.getInstance().handleIntent(this, intent);
            handleCallingIntent(intent);
        }
    }

	/**
	 * Voicemail actions open voicemail once a session exists; other intents go to the calling
	 * module when calling is enabled. Every intent then reaches handleSettingIntent, null
	 * included, except a missed-calls intent parked while paused.
	 */
	private void handleCallingIntent(Intent intent) {
		AppLog.d(TAG, "Handel calling module intent");
		if (intent != null) {
			boolean missedCalls = "action_missed_calls".equalsIgnoreCase(intent.getAction());

			if ("action_voicemail".equalsIgnoreCase(intent.getAction()) && AppController.getInstance().isVoicemailEnabled()) {
				if (SessionManager.getInstance().getActiveSession() != null) {
					runWhenReady(this::showVoiceMail);
				}
			} else if (AppController.isCallingEnabled()) {
				// A missed-calls intent that arrives while paused is set is stored in lastIntent
				// and returns early, so neither the calling module nor handleSettingIntent sees it
				// now.
				if (missedCalls && paused) {
					lastIntent = intent;
					return;
				}
				AppController.getInstance().getCallingModule(this).handleIntent(intent);
			}
		}
		handleSettingIntent(intent);
	}

	/**
	 * synchronized together with the null check builds the client at most once per activity
	 * instance.
	 */
	protected synchronized void buildGoogleApiClient() {
        if(googleApiClient == null) {
            AppLog.e(TAG, "Building Google API Client for GCM");
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

	/**
	 * Rebuilds menuItems in place from the leftslidemenu array, then adds web links and the
	 * voicemail and pull call entries. The same list object is kept because the adapter was built
	 * on it; the first call builds the adapter, later calls post a redraw.
	 */
	public void updateSliderMenu() {
		AppLog.d(TAG, "update slider menu");

		if (menuItems == null) {
			menuItems = new ArrayList<>();
		} else {
			menuItems.clear();
		}

		menuItems.addAll(loadSliderItems(this, R.array.leftslidemenu));
		addWebLinks();
		addVoicemailMenu();
		addPullCallMenu();
		if (menuAdapter == null) {
			menuAdapter = new DrawerAdapter(this, menuItems, this);
			menuAdapter.setOnClickListener(this);
			if (!AppUtils.isLongClickDisabled()) {
				menuAdapter.setOnLongClickListener(this);
			}
			adapterListener = new SwitchListener();
			menuAdapter.setSwitchListener(adapterListener);
		} else {
			// A later rebuild only posts a redraw on the drawer view, so the adapter sees the new
			// list after the current message finishes.
			rootView.post(HomeScreenActivity.this::refreshSliderMenuLater);
		}
	}

	private void refreshSliderMenuLater() {
		refreshPresence();
	}

	/**
	 * Reacts to the dial pad setting: updates the dial pad entry's enabled state, refreshes a
	 * recent-calls landing page, and closes an empty dial pad, as a tablet dialog or a phone back
	 * stack entry. Nothing runs when the dial pad display is off or the adapter is not built yet.
	 */
	public void refreshMenuState() {
		if (isDialpadEnabled() && menuAdapter != null) {
			if (getLandingPageType() != DeploymentModel.TargetType.DIAL_PAD) {
				MenuEntry dialpad = loadSliderItem(this, R.array.menu_dialpad);

				//Handle the dialpad enable or disable case here
				if (menuItems != null && menuItems.contains(dialpad)) {
					// The freshly loaded probe entry itself, now carrying the enabled state,
					// replaces the old entry at the same index.
					dialpad.setEnabled(!AppController.getInstance().isDialpadDisabled());
					menuItems.set(menuItems.indexOf(dialpad), dialpad);
					refreshPresence();
				}
			}

			if (getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS) {
				RecentCallsFragment fragment = (RecentCallsFragment) getSupportFragmentManager()
						.findFragmentByTag(RecentCallsFragment.TAG);
				if (fragment != null) {
					fragment.refresh();
				}
			}

			Fragment dialpadFragment = null;
			if (getResources().getBoolean(R.bool.isTablet)) {
				FragmentManager childManager = getCommonDialogChildManager();
				if (childManager != null) {
					dialpadFragment = childManager.findFragmentByTag(DialPadFragment.TAG);
				}
			} else {
				dialpadFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			}
			if (dialpadFragment != null && dialpadFragment instanceof DialPadFragment) {
				DialPadFragment dialPad = (DialPadFragment) dialpadFragment;

				// Only a dial pad with no digits typed is closed, so a number being entered is
				// kept.
				if (dialPad.getDigitCount() == 0) {
					if (getResources().getBoolean(R.bool.isTablet)) {
						dismissCommonDialog();
					} else {
						// The dial pad's own back stack entry is popped too, not just the entries
						// above it.
						getSupportFragmentManager().popBackStack(DialPadFragment.TAG,
								FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}
				}
			}

		}
	}

    /**
     * Defaults to shown until a config is loaded.
     */
    public boolean isDialpadEnabled() {
        ConfigDetailsBean configBean = getConfigDetails();
        return configBean != null ? configBean.isDialpadDisplayEnabled() : true;
    }

	/**
	 * Removes the entry loaded from the given array resource when it is in the menu and redraws;
	 * when it is absent the menu is left untouched and not redrawn.
	 */
	private void removeMenuItem(int itemResource, boolean setLocalStateAlso) {
		MenuEntry toBeRemoved = loadSliderItem(this, itemResource);
		if (menuItems != null && menuItems.contains(toBeRemoved)) {
			menuItems.remove(toBeRemoved);
			refreshPresence();
		}
	}

    /**
     * Adds the entry just before the entry loaded from before; if that anchor is not in the menu
     * the entry is not added, but the drawer still redraws. An entry already present is left
     * alone, and the VoIP entry starts unchecked.
     */
    private void insertMenuItemBefore(int itemResource, int before) {
        MenuEntry entry = loadSliderItem(this, itemResource);

        if(!menuItems.contains(entry)) {
            if (itemResource == R.array.menu_usevoip) {
                entry.setChecked(false);
            }

            MenuEntry dialpad = loadSliderItem(this, before);
            int index = menuItems.indexOf(dialpad);

            if (index != -1) {
                menuItems.add(index, entry);
            }

            refreshPresence();
        }
    }

    public void refreshFragmentData() {
        CallControlSettingsFragment fragment = ((CallControlSettingsFragment) getSupportFragmentManager().findFragmentByTag(CallControlSettingsFragment.TAG));
        if (fragment !=  null) {
            fragment.refreshData();
        }
    }

    /**
     * Looks up the layout's views and applies brand colors. It runs again after every
     * setContentView in onConfigurationChanged, so the view fields follow the current layout.
     */
    @Override
    public void getUiControls(View root) {
        drawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
        menuToolBar = (Toolbar) findViewById(R.id.menu_tool_bar);
        toolbar = (Toolbar) findViewById(R.id.content_tool_bar);
        bannerLayout = (RelativeLayout) findViewById(R.id.network_error_bar);
        rootView = findViewById(R.id.slider);
        recyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        contentContainer = (ViewGroup) findViewById(R.id.call_progress_bar);
        hamburgerIcon = ContextCompat.getDrawable(this, R.drawable.action_menu);
        AppUtils.tintDrawable(hamburgerIcon, R.color.PrimaryText);
        menuToolBar.setBackgroundColor(Branding.resolveColor(this, R.color.PrimaryBackground));
        menuToolBar.setNavigationIcon(hamburgerIcon);
        // The landing page's search sits on the menu toolbar, as the content toolbar is hidden
        // while the content frame is empty.
        menuToolBar.inflateMenu(R.menu.main_menu);
        setupSearchView(menuToolBar.getMenu());

        toolbar.setBackgroundColor(Branding.resolveColor(this, R.color.PrimaryBackground));
        // The content toolbar becomes the action bar, so onCreateOptionsMenu inflates main_menu
        // into it; the menu toolbar carries its own copy inflated above.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        callRoomIdText = (TextView) findViewById(R.id.callRoomId);
        callRoomIdText.setOnClickListener(this);
        callRoomIdText.setTextColor(Branding.resolveColor(this, R.color.TertiaryBackground));

        headerText = (TextView) findViewById(R.id.joinRoomId);
        headerText.setOnClickListener(this);
        headerText.setTextColor(Branding.resolveColor(this, R.color.TertiaryBackground));

        emptyStateLayout = (RelativeLayout) findViewById(R.id.rooms_layout_root);
        emptyMessageView = (TextView) findViewById(R.id.no_item_selected);
        emptyMessageView.setTextColor(Branding.resolveColor(this, R.color.DimmedText));
        emptyMessageView.setBackgroundColor(Branding.resolveColor(this, R.color.ContentBackground));
    }

	/**
	 * With root null the landing fragment is created according to getLandingPageType; with a root,
	 * as on recreation or rotation, existing fragments are kept. Then the empty-pane text is set,
	 * the drawer is sized on tablets and the drawer and listeners are wired.
	 */
	private void setupHomeScreen(View root) {
		if (root == null) {

			if (getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW) {
				showPrimaryWebFragment(false);
			} else if (getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS) {
				showCallsFragment(null, null);
			} else if (getLandingPageType() == DeploymentModel.TargetType.DIAL_PAD) {
				showDialPad(null, null);
			} else {
				openDefault();
			}
		}
        updateEmptyMessage();
		if (getResources().getBoolean(R.bool.isTablet)) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Size the slider relative to the screen width
            ViewGroup.LayoutParams params = rootView.getLayoutParams();

			// Drawer widths: a third of the screen in landscape; in portrait 60% below 600 px, 50%
			// up to 800 px and 43% above. For example a 1200 px portrait screen gives 516 px.
			if (AppUtils.isLandscape()) {
				params.width = displayMetrics.widthPixels / 3;
			} else if (displayMetrics.widthPixels < 600) {
                params.width = (int) (displayMetrics.widthPixels*0.6);
            } else if (displayMetrics.widthPixels <= 800) {
                params.width = (int) (displayMetrics.widthPixels*0.5);
            } else {
                params.width = (int) (displayMetrics.widthPixels*0.43);
            }
            rootView.setLayoutParams(params);
        }

        setupDrawerAndListeners();
    }

    /**
     * Wires the drawer list, the call banner click, the main setup posted for later, HTTP polling,
     * drawer open and close behavior, the navigation button, the overflow tint and the
     * notification layer.
     */
    private void setupDrawerAndListeners() {

		recyclerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

		// NotificationStore starts calling onNotificationChanged only one second after setup.
		handler.postDelayed(this::registerCallbacks, 1000L);
		recyclerView.setLayoutManager(new SquaredLinearLayoutManager(this));
        contentContainer.setOnClickListener(this);

        postMainSetup();

        if (!AppUtils.isHttpPollingDisabled()) {
            refreshHttpState();
        }

		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(@NonNull View drawerView) {
				try {
					if (menuAdapter != null) {
						// Opening the drawer sets the session timeout to 360,000 ms, six minutes,
						// hides the keyboard and refreshes the header, presence, room buttons and
						// avatar.
						AppController.getInstance().setSessionTimeout(360000L);
						hideKeyboard();
						if (NotificationStore.getInstance().getCount() > 0) {
							// The header shows the most recent notification, taken as the last
							// item of the store's list.
							menuAdapter.getHeader().setNotificationVisibility(View.VISIBLE);
							NotificationItem lastItem = NotificationStore.getInstance().getNotifications()
									.get(NotificationStore.getInstance().getNotifications().size() - 1);
							menuAdapter.getHeader().showNotification(getApplicationContext(), lastItem);
						} else {
							menuAdapter.getHeader().setNotificationVisibility(View.GONE);
						}
                        // Presence is fetched again only if more than 10 seconds have passed since
                        // the last request, and without reloading the page.
                        fetchPresence(10000L, false);  // fetch presence on opening the drawer

                        if (!AppUtils.isHttpPollingDisabled()) {
                            refreshHttpState();
                        }
                        dismissAlertDialog();
                        updateRoomButtons();
                        refreshPresence();
                        loadUserAvatar();
                    }
                } catch (Exception e) {
                    AppLog.exception(TAG, e.getMessage(), e);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Closing the drawer on a web landing page with an empty content pane refreshes
                // that page, and the menu list scrolls back to the top.
                if (isContentFrameEmpty() && HomeScreenActivity.this.getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW) {
                    Fragment webViewFragment = getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);
                    if (webViewFragment != null) {
                        ((WebViewFragment) webViewFragment).refreshPage();
                    }
                }

                if (recyclerView.getLayoutManager() != null) {
                    recyclerView.getLayoutManager().scrollToPosition(0);
                }

            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        updateNavigation(true, null, -1);

        if (clickListener == null) {
            clickListener = HomeScreenActivity.this::toggleDrawer;
        }


        menuToolBar.setNavigationOnClickListener(clickListener);

        tintOverflowButton();
        initSlidingLayer();
    }

    private void registerCallbacks() {
        NotificationStore.getInstance().addListener(this);
    }

	private void toggleDrawer(View view) {
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {
			drawerLayout.openDrawer(GravityCompat.START);
		}
	}

    /**
     * Decides, on tablets, which menu ids open inside the common dialog instead of through
     * launchFragment. The listed ids always do, 1025 only with voicemail enabled and 1018 only for
     * a links config of a type other than direct; every other id returns false.
     */
    private boolean shouldShowMenuItem(int fragmentId) {
        // These item ids are always shown
        if (fragmentId == 1005 || fragmentId == 1006 || fragmentId == 1007 ||
                fragmentId == 1009 || fragmentId == 1013 || fragmentId == 1014
                || fragmentId == 1015 || fragmentId == 1034) {
            return true;
        } else if (fragmentId == 1025 && AppController.getInstance().isVoicemailEnabled()) {
            return true;
        }
        ConfigDetailsBean configDetailsBean = getConfigDetails();
        if (configDetailsBean != null) {
            LinkBean linkBean = configDetailsBean.getLinkBean();
            // A direct links config is excluded because launchFragment then opens the tapped link
            // itself rather than a links screen.
            if (fragmentId == 1018 && linkBean != null && !linkBean.getType().equals("direct")) {
                return true;
            }

            return false;
        }

        return false;
    }

    private void refreshHttpState() {
        ApiClient.getInstance().startPolling();
    }

    public void clearHttpCallback() {
        ApiClient.getInstance().setCallback(null);
    }

    /**
     * Pins the notification layer to the bottom of the screen, full width and layer_height tall,
     * and sends its cancel, panel and More clicks to onClick.
     */
    private void initSlidingLayer() {
        slidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer);
        slidingLayer.setStickTo(SlidingLayer.STICK_TO_BOTTOM);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) slidingLayer
                .getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = getResources().getDimensionPixelSize(R.dimen.layer_height);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        slidingLayer.setLayoutParams(params);

        cancelImage = (ImageView) findViewById(R.id.cancel);
        Drawable drawable = cancelImage.getDrawable();
        if (drawable != null) {
            // mutate gives this image its own drawable state, so the tint does not spread to other
            // users of the same drawable resource.
            AppUtils.tintDrawable(drawable.mutate(), R.color.TertiaryContentText);
        }
        cancelImage.setOnClickListener(this);
        findViewById(R.id.notificationPanel).setOnClickListener(this);

        notificationText = (TextView) findViewById(R.id.notification);
        badgeView = (TextView) findViewById(R.id.notificationCount);
        TextView more = (TextView) findViewById(R.id.more);
        more.setOnClickListener(this);
        more.getPaint().setUnderlineText(true);

    }

    /**
     * Shows the item's text, the store's count as a badge when above zero, and the cancel image
     * for the two item types listed below; then updates the drawer header and the menu icon.
     */
    public void displayNotification(NotificationItem item) {
        notificationText.setText(item.getMessage());

        if (NotificationStore.getInstance().getCount() > 0) {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setText(String.format(getString(R.string.notification_count),
                    NotificationStore.getInstance().getCount()));
        } else {
            badgeView.setVisibility(View.GONE);
        }

        // The cancel image is shown only for item types 1012 and 1018.
        if (item.getType() != 1012 && item.getType() != 1018) {
            cancelImage.setVisibility(View.GONE);
        } else {
            cancelImage.setVisibility(View.VISIBLE);
        }
        notifyMenuNotification(item);
        updateHamburgerIcon();
    }

    /**
     * Counts the non-null fragments currently added to the activity's fragment manager, whatever
     * frame or dialog holds them.
     */
    private int countFragments() {
        int visibleFragments = 0;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                visibleFragments += 1;
            }
        }
        return visibleFragments;
    }

    /**
     * Root means one back stack entry, a single added fragment or an empty content pane; with
     * content present, a chat host under a messaging landing page, or call history or messaging
     * under a recent-calls landing page, also counts.
     */
    private boolean isOnRootScreen() {
        DeploymentModel.TargetType type = getLandingPageType();
        Fragment first = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (getSupportFragmentManager().getBackStackEntryCount() == 1 ||
                countFragments() == 1 || isContentFrameEmpty()) {
            return true;
        } else if (first != null) {
            if (type == DeploymentModel.TargetType.MESSAGING && first instanceof ChatHostFragment) {
                return true;
            } else if (type == DeploymentModel.TargetType.RECENT_CALLS && (first instanceof CallHistoryFragment || first instanceof MessagingFragment)) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * On the root screen only, picks a badge icon in priority order: notifications, voicemail
     * count, unread messages on a web landing page, pending voicemail; otherwise the plain icon.
     * Off the root screen the navigation icon is left as it is.
     */
    private void updateHamburgerIcon() {
        if (isOnRootScreen()) {
            LayerDrawable hamburgerDrawable = null;
            if (NotificationStore.getInstance().getCount() > 0) {
                AppLog.e(TAG, "Updating the Hamburger Icon");
                hamburgerDrawable = (LayerDrawable) ContextCompat.getDrawable(this,
                        R.drawable.drawer_with_notification);
                if (hamburgerDrawable != null) {
                    // Layer indices follow the layer drawable resource; each layer gets its own
                    // color.
                    AppUtils.tintDrawable(hamburgerDrawable.getDrawable(3), R.color.AppNotification);
                    AppUtils.tintDrawable(hamburgerDrawable.getDrawable(1), R.color.PrimaryBackground);
                    AppUtils.tintDrawable(hamburgerDrawable.getDrawable(0), R.color.PrimaryText);
                }
            } else if (AppController.getInstance().getVoicemailCount() > 0) {
                AppLog.e(TAG, "Updating the VM Hamburger Icon");
                hamburgerDrawable = (LayerDrawable) ContextCompat.getDrawable(this,
                        R.drawable.drawer_with_vm_count);

                if (hamburgerDrawable != null) {
                    AppUtils.tintDrawable(hamburgerDrawable.getDrawable(0), R.color.PrimaryText);
                }
            } else if (getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW && AppUtils.isMessagingEnabled()
                    && MessageCounter.getInstance().getUnreadCount() > 0) {
                AppLog.e(TAG, "Updating the Messages Hamburger Icon");
                hamburgerDrawable = (LayerDrawable) ContextCompat.getDrawable(this,
                        R.drawable.drawer_with_vm_count);

                if (hamburgerDrawable != null) {
                    AppUtils.tintDrawable(hamburgerDrawable.getDrawable(0), R.color.PrimaryText);
                }
            } else if (AppController.getInstance().getPendingVoicemailCount() > 0) {
                AppLog.e(TAG, "Updating the VM Hamburger Icon");
                hamburgerDrawable = (LayerDrawable) ContextCompat.getDrawable(this,
                        R.drawable.drawer_with_vm_count);

                if (hamburgerDrawable != null) {
                    AppUtils.tintDrawable(hamburgerDrawable.getDrawable(0), R.color.PrimaryText);
                }
            } else if (hamburgerIcon == null) {
                hamburgerIcon = ContextCompat.getDrawable(this, R.drawable.action_menu);
                AppUtils.tintDrawable(hamburgerIcon, R.color.PrimaryText);
            }

            menuToolBar.setNavigationIcon(hamburgerDrawable != null ? hamburgerDrawable : hamburgerIcon);
            menuToolBar.setNavigationContentDescription(R.string.side_menu_icon);
        }
    }
	public void notifyMenuNotification(NotificationItem item) {
		if (menuAdapter.getHeader() != null) {
			menuAdapter.getHeader().showNotification(this, item);
		}
	}

	public void toggleNotificationLayer() {
		runOnUiThread(this::toggleSlidingLayer);
	}

	private void toggleSlidingLayer() {
		if (slidingLayer.isOpened()) {
			slidingLayer.closeLayer(true);
		} else {
			slidingLayer.openLayer(true);
		}
	}

	/**
	 * With no saved sort choice the shared static flags go back to their defaults; otherwise both
	 * are read, each defaulting to true.
	 */
	@Override
	public void applyContactSortSettings() {
		if (AppPreferences.getBoolean("contactDisplaySortSettings", false)) {
			AppUtils.displayFirstNameFirst = AppPreferences.getBoolean("displayFirstNameFirst", true);
			AppUtils.sortByFirstName = AppPreferences.getBoolean("sortByFirstName", true);
		} else {
			AppUtils.resetContactSortSettings();
		}
	}

	/**
	 * The hardware Menu key is swallowed on key down; onKeyUp opens the overflow menu instead.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		setupSearchView(menu);
		return true;
	}

    /**
     * Sets up the Search View widget to the Action Bar with the search suggestion
     */
    public void setupSearchView(Menu menu) {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        final MenuItem menuSearchItem = menu.findItem(R.id.action_search);

        AppUtils.tintDrawable(menuSearchItem.getIcon(),  R.color.ContentBackground);
        AppUtils.tintDrawableResource(R.drawable.action_top_nav_arrow,  R.color.ContentBackground);

        MenuItemCompat.setContentDescription(menuSearchItem, getString(R.string.ctd_searchButton));

        // On expand the query listener is attached and the FAB of a messaging list in the menu
        // frame hides; on collapse the FAB comes back, a search results screen is closed and the
        // toolbars collapse in the next message.
        menuSearchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                AppLog.info("HomeScreenActivity", "Setting visibility of FAB button to invisible based on search option expansion");
                SearchView searchView = (SearchView) item.getActionView();
                searchView.setOnQueryTextListener(HomeScreenActivity.this);

                // Fragment managers are tried in order: the common dialog's, the split view's,
                // then the activity's own.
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
                    // A search results screen is closed on collapse; on tablets the back step
                    // happens inside the common dialog.
                    navigateBack(getResources().getBoolean(R.bool.isTablet));
                } else if (fragment instanceof MessagingFragment) {
                    ((MessagingFragment) fragment).setFabVisible(true);
                    new Handler().post(() -> collapseContentToolbar());
                }

                Fragment secondaryFragment = fragmentManager.findFragmentById(R.id.menu_frame);

                if (secondaryFragment instanceof MessagingFragment) {
                    ((MessagingFragment) secondaryFragment).setFabVisible(true);
                    updateNavigation(false, null, -1);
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

        searchView.setIconifiedByDefault(false);

        // menuItem ends up pointing at the search item of whichever menu was set up last.
        menuItem = menu.findItem(R.id.action_search);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menuItem = menu.findItem(R.id.action_search);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (backNavigationShown) {
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back closes, in order: a split view dialog, the open drawer, an expanded search. On the
     * landing page it lets a web page go back or moves the task to the background instead of
     * finishing; in a detail screen it tells the landing list the detail closed. Call and
     * conference screens handle back themselves.
     */
    @Override
    public void onBackPressed() {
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
                    // moveTaskToBack leaves the activity alive in the background, so returning to
                    // the app resumes it instead of creating it again.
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
                        ((CallFragment) fragmentById).handleBackPressed();
                        return;
                    } else if (fragmentById instanceof ConferenceParticipantsFragment) {
                        ((ConferenceParticipantsFragment) fragmentById).handleBackPressed();
                        return;
                    }
                }

            }

            super.onBackPressed();
        }
    }

    private static void recordSettings() {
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
        // A first resume only posts finishResumeSetup. A resume after a pause also checks
        // upgrades, resumes the session, pops a call screen with no active call, applies a pending
        // landing page reset, replays a parked missed-calls intent and reschedules the delayed
        // check. The network banner is updated either way.
        super.onResume();

        if (AppUtils.isPresenceEnabled()) {
            MessageManager.getInstance().addPresenceListener(presenceNotification);
            refresh();
        }

        if ("action_voice_call".equalsIgnoreCase(getIntent().getAction())) {
            activityResumed = true;
            AppLog.debug("AutomaticUpdateCheck", "From - onResume()");
        }

        if (paused) {
            paused = false;
            // A voice-call launch skips the upgrade check here; onCallEnded runs it once the call
            // is over.
            if (!"action_voice_call".equalsIgnoreCase(getIntent().getAction())) {
                checkForUpgrade();
                AppLog.debug("AutomaticUpdateCheck", "From - onResume()");
            }

            if (isContentFrameEmpty()) {
                updateNavigation(true, null, -1);
            }

            AppController.getInstance().resumeSession();

            if (AppController.isInitialized())
                AppController.getInstance().getActivityHelper(this).onResume();

            SyncManager.getInstance().refresh();
            Fragment contentFragment = getSupportFragmentManager().findFragmentByTag(CallFragment.TAG);
            if (contentFragment != null && contentFragment.isVisible()) {
                // A call screen still visible with no active call behind it is popped.
                if (!AppController.getInstance().hasActiveCall()) {
                    navigateBack(false);
                }
            }
            // A landing page reset marked while the drawer was open is carried out now.
            if (getDrawerController().isResetPending()) {
                resetToLandingPage();
            }

            if (AppUtils.isServerDataRefreshNeeded()) {
                this.refreshServerData();
            }

            // A missed-calls intent parked by handleCallingIntent while paused is handed to the
            // activity helper now and then dropped.
            if (lastIntent != null) {
                AppLog.debug("HomeScreenActivity", "Process mMissedCallIntent");
                AppController.getInstance().getActivityHelper(this).handleIntent(lastIntent);
                lastIntent = null;
            }
            scheduleDelayedCheck();
        } else {
            handler.post(() -> finishResumeSetup());
        }

        if (NetworkChecker.getInstance().isConnected(this)) {
            bannerLayout.setVisibility(View.GONE);
        } else {
            bannerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs after the first resume: reads the outgoing call option when call settings exist,
     * resumes the activity helper, attaches to AppController and then waits for one layout pass.
     */
    private void finishResumeSetup() {
        if (isFinishing()) {
            return;
        }

        if (AppController.isInitialized()) {
            if (AppController.getInstance().hasCallSettings()) {
                CallSettings.getInstance().getOutgoingCallOption();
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
        // true only updates the pull call menu entry and never dials.
        startPullCall(true);
        // Only with a stored session, and only if no instance has claimed the one fast login of
        // the process yet.
        if (SessionManager.getInstance().getActiveSession() != null
                && PasswordUpdater.fastLoginStarted.compareAndSet(false, true)) {
            doFastLogin(SessionManager.getInstance().getActiveSession());
        }
    }

    /**
     * Disable UI updates.
     */
    @Override
    protected void onPause() {
        // Presence stops reaching the drawer, the activity helper is paused and IntentRouter is
        // reset before paused is set.
        if (AppUtils.isPresenceEnabled()) {
            MessageManager.getInstance().removePresenceListener(presenceNotification);
        }
        if (AppController.isInitialized()) {
            AppController.getInstance().getActivityHelper(this).onPause();
        }
        super.onPause();
        IntentRouter.getInstance().reset();
        // From here on handleIntent parks intents in deferredIntent and back-stack popping in
        // popBackStackToTag and showPrimaryWebFragment is skipped.
        paused = true;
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
        // Runs after resume finishes: emergency calling check, token expiry dialog, and replay of
        // an intent parked while paused.
        if (isFinishing()) {
            return;
        }

        if (AppController.isInitialized()) {
            AppController.getInstance().getActivityHelper(this).onPostResume();
        }
        Call911Manager.checkEmergencyCalling(this);
        checkTokenExpiration();
        // The parked intent is cloned before handling; handleIntent clears deferredIntent and may
        // keep its argument in launchIntent.
        Intent intent = deferredIntent;
        if (intent != null && !paused) {
            handleIntent((Intent) intent.clone());
        }
    }

    /**
     * Clean-up activity.
     */
    @Override
    protected void onStop() {
        // Unregisters connectivity, reports the app as in background and records the background
        // start time that startServices resets on the next start.
        super.onStop();
        try {
            unregisterGlobalReceiver(connectivityReceiver);
        } catch (Exception e) {
            AppLog.error("HomeScreenActivity", e.getMessage(), e);
        }
        AppUtils.onAppBackground();

        AppPreferences.ensureLoaded();
        AppPreferences.putLong("BACKGROUND_START_TIME", System.currentTimeMillis());

    }

    /**
     * Clean-up activity.
     */
    @Override
    protected void onDestroy() {
        AppLog.debug("HomeScreenActivity", "HomeScreenActivity onDestroy Started");

        if (AppController.isInitialized()) {
            // backStackChangeSuppressed is passed on to AppController when the activity is
            // destroyed.
            AppController.getInstance().onActivityDestroyed(backStackChangeSuppressed);
        }

        super.onDestroy();
        cancelRunnable(deferredTask);

        AppLog.debug("HomeScreenActivity", "HomeScreenActivity onDestroy Completed");
        try {
            if (ServerCapabilities.canObserveContacts()) {
                this.getContentResolver().unregisterContentObserver(contactsObserver);
            }

            BworksHelper.getInstance().unregisterObserver(contactsObserver);
        } catch (Exception e) {
            AppLog.error("HomeScreenActivity", "Error while unregister observer", e);
        }

        // Each unregister helper acts only on receivers still in the receivers list, so receivers
        // already removed by cleanUpData or onStop are skipped.
        unregisterLocalReceiver(pushReceiver);
        unregisterLocalReceiver(dndReceiver);
        unregisterLocalReceiver(errorReceiver);
        unregisterLocalReceiver(networkReceiver);
        unregisterGlobalReceiver(dataRestrictReceiver);
        unregisterGlobalReceiver(connectivityReceiver);

        if (clipChangeListener != null) {
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.removePrimaryClipChangedListener(clipChangeListener);
        }
    }

    /**
     * Builds the menu for three kinds of anchor: the More tile gets meeting invite items, the call
     * room button, web views and the drawer get dialing items, and the drawer anchor's tagged
     * number is put on every item as a callingNumber extra for onMenuItemClick.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        UcConfiguration conf = CallController.getInstance().getUCConfiguration();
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

        String callingNumber = null;
        if (v.getId() == R.id.slider) {
            // Only the drawer anchor carries a number, set by showDeepLinkContextMenu.
            callingNumber = (String) v.getTag(R.id.data);
        }
        final int size = menu.size();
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
     * The flag goes straight to setFabVisible, so true shows the FAB of a messaging list in the
     * menu frame.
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
        openMessages(null, null);
    }


    /**
     * Shows the messaging list. As the landing page it goes into the menu frame after clearing the
     * stack; on a tablet with another landing page and no fragmentId it opens in a split view with
     * fragmentId 2008 instead; otherwise it slides into the content frame. An existing list is
     * reused with its arguments replaced.
     */
    public void openMessages(Bundle args, FragmentManager fragManager) {
        if (args == null)
            args = new Bundle();

        if (getLandingPageType() == DeploymentModel.TargetType.MESSAGING) {
            popBackStackToTag(MessagingFragment.TAG);
        }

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

        // A fragmentId argument, set by the split view path, also places the list in the menu
        // frame without animation.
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
        if (convListFragment == null) {

            AppLog.debug("HomeScreenActivity", "MessagesFragment not found");
            convListFragment = new MessagingFragment();
            convListFragment.setArguments(args);
            // Only a new fragment pushes a back stack entry; a reused one is just replaced into
            // its frame.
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
        ft.commitAllowingStateLoss();

        invalidateOptionsMenu();
    }


    /**
     * Shows the web landing page in the menu frame, clearing the whole stack unless paused.
     * Without a config it loads the stored landing page URL, or about:blank. On tablets the
     * content pane and its toolbar are hidden.
     */
    private void showPrimaryWebFragment(boolean forceRefresh) {
        popBackStackToTag(WebViewFragment.TAG);
        if (getResources().getBoolean(R.bool.isTablet)) {
            findViewById(R.id.content_frame).setVisibility(View.GONE);
            findViewById(R.id.content_tool_bar).setVisibility(View.GONE);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);

        // pop all fragments
        if (!paused) {
            // Back stack popping happens only when not paused, as popBackStackImmediate is not
            // allowed after the state is saved.
            while (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStackImmediate();
            }
        }

        Fragment webFragment = fragmentManager.findFragmentByTag(WebViewFragment.TAG);
        if (webFragment == null) {
            AppLog.debug("HomeScreenActivity", "PrimaryWebFragment not found");
            webFragment = new WebViewFragment();
            LinkBean.Link link = null;
            if (getConfigDetails() != null && getConfigDetails().getDeploymentModel() != null) {
                link = getConfigDetails().getDeploymentModel().getLandingPageLink();
            } else {
                AppLog.debug("HomeScreenActivity", "Config not loadded sending blank");
                link = new LinkBean.Link();
                link.setUrl(AppPreferences.getString("landing_page_url", "about:blank"));
            }

            ((WebViewFragment) webFragment).setLink(link);
            ((WebViewFragment) webFragment).setForceRefresh(forceRefresh);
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
        if (!paused) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            if (fragment != null && !TextUtils.isEmpty(fragment.getTag()) && fragment.getTag().equalsIgnoreCase(tag)) {
                while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStackImmediate();
                }
            }
        }
    }

    /**
     * A split view that is showing gets the new arguments; otherwise a new one is added without a
     * container, as a dialog fragment.
     */
    public void showSplitView(Bundle bundle) {
        SplitViewFragment fragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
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

    /**
     * Like openMessages for recent calls: tablets with another landing page open it in the common
     * dialog with fragmentId 2004, the recent-calls landing page goes into the menu frame, and
     * otherwise it slides into the content frame. Unlike openMessages it pushes a back stack entry
     * even for a reused fragment.
     */
    public void showCallsFragment(Bundle bundle, FragmentManager fm) {

        popBackStackToTag(RecentCallsFragment.TAG);
        resetDisplay();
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

        if (fm == null) {
            fm = getSupportFragmentManager();
        }
        FragmentTransaction transaction = fm.beginTransaction();

        // The screen is tracked under the same conversation summary name that openMessages uses.
        currentPage = "Conversation Summary";
        AnalyticsTracker.getInstance().trackScreen(currentPage);
        int frameLayoutId = R.id.content_frame;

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
        Fragment f = fm.findFragmentByTag(RecentCallsFragment.TAG);
        if (f == null) {
            AppLog.debug("HomeScreenActivity", "CallsFragment not found");
            f = new RecentCallsFragment();
            f.setArguments(bundle);
        } else {
            AppLog.debug("HomeScreenActivity", "CallsFragment found");
        }

        transaction.addToBackStack(RecentCallsFragment.TAG);
        transaction.replace(frameLayoutId, f, RecentCallsFragment.TAG);

        transaction.commitAllowingStateLoss();

        invalidateOptionsMenu();


    }

    /**
     * Opens the screen for a drawer or deep-link id. With no fragment manager it trims the
     * activity back stack first unless a directory is showing, and builds a sliding transaction;
     * each case then replaces the content frame and names the entry, or does its own work.
     */
    public void launchFragment(int position, int selectedItem, FragmentManager fm, View v) {
        AppLog.info("HomeScreenActivity", "Launching Support Links fragment");
        FragmentTransaction transaction;
        if (fm == null) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);

            Fragment fragment = getSupportFragmentManager().findFragmentById(
                    R.id.content_frame);

            if (!(fragment instanceof DirectoryFragment)) {
                int backStackCap = 1;
                if (AppUtils.isTwoPaneLayout()) {
                    backStackCap = 2;
                }
                // Example: in a single pane layout with three entries, two pops leave the landing
                // entry; two-pane layouts keep two entries.
                while (getSupportFragmentManager().getBackStackEntryCount() > backStackCap) {
                    getSupportFragmentManager().popBackStackImmediate();
                }
            }

        } else {
            transaction = fm.beginTransaction();
        }
        String tag = null;
        switch (selectedItem) {

            case 1001:
                AppLog.info("HomeScreenActivity", "Launching Messages fragment");
                // openDefault builds its own transaction, so the one begun here is never
                // committed.
                openDefault();
                return;

            case 1002:
                AppLog.info("HomeScreenActivity", "Launching Call My Room fragment");
                // With video calling a context menu is opened on the tapped view; otherwise the
                // personal room is called at once.
                if (CallManager.getInstance().isVideoCallingEnabled()) {
                    registerForContextMenu(v);
                    openContextMenu(v);
                    unregisterForContextMenu(v);
                } else {
                    MyRoomInfo myRoom = MyRoomManager.getInstance().getMyRoom();
                    CallManager.getInstance().callMyRoom(this, myRoom, 1);
                }
                break;

            case 1005:
                AppLog.info("HomeScreenActivity", "Launching Favories fragment");
                transaction.replace(R.id.content_frame, new FavoritesFragment(),
                        FavoritesFragment.TAG);
                tag = FavoritesFragment.TAG;
                hideMessagingForAccessibility();
                break;


            case 1006:
                AppLog.info("HomeScreenActivity", "Launching Groups fragment");
                transaction.replace(R.id.content_frame, new GroupsFragment(),
                        GroupsFragment.TAG);
                tag = GroupsFragment.TAG;
                hideMessagingForAccessibility();
                break;

            case 1007:
                AppLog.info("HomeScreenActivity", "Launching Directory fragment");
                transaction.replace(R.id.content_frame, new DirectoryFragment(),
                        DirectoryFragment.TAG);
                tag = DirectoryFragment.TAG;
                hideMessagingForAccessibility();
                break;
            case 1009:
                AppLog.info("HomeScreenActivity", "Launching DialPad fragment");
                transaction.replace(R.id.content_frame, new DialPadFragment(),
                        DialPadFragment.TAG);
                tag = DialPadFragment.TAG;
                hideMessagingForAccessibility();
                break;
            case 1010:
                AppLog.info("HomeScreenActivity", "Launching Call History fragment");
                showCallsFragment(null, null);
                hideMessagingForAccessibility();
                return;
            case 1034:
                AppLog.info("HomeScreenActivity", "Launching Call Settings fragment");
                transaction.replace(R.id.content_frame, new WebCallSettingsFragment(),
                        WebCallSettingsFragment.TAG);
                tag = WebCallSettingsFragment.TAG;
                break;

            case 1025:
                AppLog.info("HomeScreenActivity", "Clicked on voice mail option");
                // Visual voicemail opens the voicemail screen; otherwise, once AppController is
                // up, the voicemail number is dialed.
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
                AppLog.info("HomeScreenActivity", "Launching Call Forward fragment");
                CallForwardFragment fragment = new CallForwardFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("call_fwd_id", 201);
                fragment.setArguments(bundle);

                transaction.replace(R.id.content_frame, fragment,
                        CallForwardFragment.TAG);
                tag = CallForwardFragment.TAG;

                break;
            case 1014:
                AppLog.info("HomeScreenActivity", "Launching Personal Assistant fragment");
                transaction.replace(R.id.content_frame, new PersonalAssistantFragment(),
                        PersonalAssistantFragment.TAG);
                tag = PersonalAssistantFragment.TAG;

                break;

            case 1015:
                AppLog.info("HomeScreenActivity", "Launching Preferences fragment");
                transaction.replace(R.id.content_frame, new PreferencesFragment(), PreferencesFragment.TAG);
                tag = PreferencesFragment.TAG;
                hideMessagingForAccessibility();
                break;

            case 1021:
                AppLog.info("HomeScreenActivity", "Clicked on Signout option");
                BworksHelper.getInstance().confirmSignOut(this);
                break;

            case 1029:
                AppLog.info("HomeScreenActivity", "Clicked on call pull option");
                startPullCall(false);
                break;

            case 1018:
                AppLog.info("HomeScreenActivity", "Launching Support Links fragment");
                ConfigDetailsBean configDetailsBean = getConfigDetails();
                if (configDetailsBean != null) {
                    LinkBean linkBean = configDetailsBean.getLinkBean();
                    // Direct links open the selected entry's link instead of the links list
                    if (linkBean != null && linkBean.getType().equals("direct")) {
                        // position indexes menuItems, so the direct link comes from the tapped
                        // entry. A deep link passes -1 here, but handleDeepLink opens direct links
                        // itself and only sends 1018 for other link types.
                        LinkBean.Link link = menuItems.get(position).getLink();
                        if (link != null && link.getUrl() != null) {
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
                AppLog.info("HomeScreenActivity", "Launching About fragment");
                getFragmentLauncher().show(
                        new AboutFragment(), AboutFragment.TAG);

                tag = AboutFragment.TAG;

                break;

            case 1020:
                AppLog.info("HomeScreenActivity", "Launching Help WebPage");
                AppUtils.openHelpPage();

                break;
            case 1017:
                AppLog.info("HomeScreenActivity", "Launching Update Password fragment");
                showUpdatePasswordFragment();
                break;

            case 1031:
                showOptionalScreenIfAllowed();
                break;
            case 1032:
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                showUserProfile();
                break;

            case 1033:
                showExtraScreen();
                break;


            default:
                break;
        }
        // Cases that set a tag get a back stack entry under it; cases without one commit a
        // transaction with no entry.
        if (tag != null) {
            transaction.addToBackStack(tag);
        }
        if (menuItem != null && menuItem.isActionViewExpanded()) {
            menuItem.collapseActionView();
        }


        transaction.commitAllowingStateLoss();
    }

    public void showUpdatePasswordFragment() {
        UpdatePasswordFragment fragment = new UpdatePasswordFragment();
        getFragmentLauncher().show(fragment, UpdatePasswordFragment.TAG);
    }

    /**
     * Routes clicks from the toolbar, the notification layer, the drawer header, the room buttons,
     * the More and pull call shortcuts and the call banner.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.toolbar_cancel:
                navigateBack(false);
                break;

            case R.id.cancel:
                toggleNotificationLayer();
                break;
            case R.id.notificationPanel:
            case R.id.more:
                toggleNotificationLayer();
                // Request code 10020 comes back in onActivityResult, where a returned id of 1012
                // opens the default screen.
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
            case R.id.presence_container:
                // The presence screen opens only when a network is available.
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
                    MyRoomInfo myRoom = MyRoomManager.getInstance().getMyRoom();
                    CallManager.getInstance().callMyRoom(this, myRoom, 1);
                }
                break;
            case R.id.joinRoomId:
                drawerLayout.closeDrawers();
                refreshHttpState();
                joinRoomFromSideMenu();
                break;

            case R.id.shortcut_more_layout:
                AppLog.debug("HomeScreenActivity", "Onclick of More");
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
     * Tears down what the signed-in session left: drawer items, web cache and cookies, app data,
     * receivers, pending requests, manager caches, the database and the call service. Everything
     * runs in one try block, so an exception skips the remaining steps and is only logged.
     */
    public void cleanUpData() {
        AppLog.debug("HomeScreenActivity", "HomeScreenActivity cleanUpData Started");

        try {

            if (menuAdapter != null && menuItems != null) {
                menuItems.clear();
                refreshPresence();
            }
            MessagingFragment fragment = (MessagingFragment) getSupportFragmentManager()
                    .findFragmentByTag(MessagingFragment.TAG);
            if (fragment != null) {
                fragment.onStop();
            }
            runOnUiThread(
                    this::clearWebViewCache
            );

            ImageCache.getInstance().clear();
            clearCookies();
            AppUtils.clearSessionData();
            AppUtils.clearAppData(this);

            SessionManager.getInstance().clearSession(true);


            unregisterLocalReceiver(pushReceiver);
            unregisterLocalReceiver(dndReceiver);
            unregisterLocalReceiver(errorReceiver);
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
            IrisApp irisApp = (IrisApp) this.getApplicationContext();
            irisApp.setLoggedIn(false);
            irisApp.getCallService().stop();
            irisApp.resetSession();
            AppPreferences.putBoolean("app_loggedout", true);

            RequestManager.reset();
            CallSettings.clear();
        } catch (Exception ex) {
            AppLog.error("HomeScreenActivity", ex.getMessage(), ex);

        }
        AppLog.debug("HomeScreenActivity", "HomeScreenActivity cleanUpData Completed");
    }

    /**
     * The WebView resource cache is per application, so clearing it through a throwaway WebView
     * affects every web view; that WebView has to be created on the UI thread.
     */
    private void clearWebViewCache() {
        WebView webView = new WebView(HomeScreenActivity.this);
        webView.clearCache(true);
    }

    /**
     * From API 22 the asynchronous removeAllCookies plus flush is used; older releases remove
     * cookies through CookieSyncManager and sync afterwards.
     */
    private void clearCookies() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                AppLog.debug("HomeScreenActivity", "clear cookies above lollipop");
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                AppLog.debug("HomeScreenActivity", "clear cookies below lollipop");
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
            AppLog.error("HomeScreenActivity",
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
     * Marks signing out, clears landing page and update prefs, notifications, auto login and the
     * push token, and resets app state. Credentials stay when remember password is set, and also
     * when gcmRegFailure is true. Then calling and messaging shut down, the API signs out,
     * notification_signout is broadcast and login opens.
     */
    public void signOut(boolean gcmRegFailure) {
        signingOut = true;
        AppLog.debug("HomeScreenActivity", "Signing out...");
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
            if (!AppPreferences.getBoolean("rememberPwd", false)) {
                AppPreferences preferences = AppPreferences.getInstance();
                preferences.clearCredentials();
                IrisApp app = (IrisApp) getApplicationContext();
                app.getUserPreferences().clearCredentials();
            }
        }

        if (AppController.isInitialized()) {
            AppController.getInstance().shutdown();
        }
        if (AppUtils.isMessagingEnabled()) {
            MessageManager.getInstance().logout();
        }
        IntentRouter.getInstance().clear();
        ApiClient.getInstance().signOut(this);
        // signOutReceiver turns this broadcast into the signed-out notification and widget state.
        AppUtils.sendLocalBroadcast(this, "notification_signout");
        AppUtils.launchLogin(this, true);

    }

    /**
     * Handles items from onCreateContextMenu. A callingNumber extra, present only for the drawer
     * anchor, makes voice and video calls go to that number; without it they call the personal
     * room. The result is true for every item.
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
                AppLog.debug("HomeScreenActivity", "Onclick of Email My Room Invitation");
                String myRoomInvitation = IntentRouter.getInstance()
                        .getMyRoomInvitation();
                if (!TextUtils.isEmpty(myRoomInvitation)) {
                    AppUtils.sendEmail(this, String.format(getString(R.string.myroom_invitation_subject),
                            getString(R.string.app_full_name)), myRoomInvitation, null, null);
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.copyMyRoomInvitation:
                AppLog.debug("HomeScreenActivity", "Onclick of Copy My Room Invitation");
                myRoomInvitation = IntentRouter.getInstance().getMyRoomInvitation();

                if (!TextUtils.isEmpty(myRoomInvitation)) {
                    AppUtils.copyToClipboard(this, myRoomInvitation);
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.copyGuestJoinLink:
                AppLog.debug("HomeScreenActivity", "Onclick of Copy Guest Join Link");
                String guestJoinLink = IntentRouter.getInstance()
                        .getGuestJoinLink();
                if (!TextUtils.isEmpty(guestJoinLink)) {
                    AppUtils.copyToClipboard(this, guestJoinLink);
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.voice_call:
                AppLog.debug("HomeScreenActivity", "Establishing voice call");
                // The voice item calls with type 1 and the video item below with type 2, to either
                // the number or the room.
                if (!TextUtils.isEmpty(callingNumber)) {
                    CallManager.getInstance().call(this, callingNumber,
                            1);
                } else {
                    MyRoomInfo myRoom = MyRoomManager.getInstance().getMyRoom();
                    CallManager.getInstance().callMyRoom(this, myRoom, 1);
                }
                break;
            case R.id.video_call:
                AppLog.debug("HomeScreenActivity", "Establishing video call");
                if (!TextUtils.isEmpty(callingNumber)) {
                    CallManager.getInstance().call(this, callingNumber,
                            2);
                } else {
                    MyRoomInfo myRoom = MyRoomManager.getInstance().getMyRoom();
                    CallManager.getInstance().callMyRoom(this, myRoom, 2);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Long-pressing the room shortcut or room button calls the personal room straight away with
     * mode 4097, with no context menu.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.shortcut_call_room_layout || v.getId() == R.id.callRoomId) {
            drawerLayout.closeDrawers();
            MyRoomInfo myRoom = MyRoomManager.getInstance().getMyRoom();
            CallManager.getInstance().callMyRoom(this, myRoom, 4097);
            return true;
        }
        return false;
    }

    /**
     * Queries system notifications now and posts the settings recording 20 seconds later; each
     * call posts another copy, and onDestroy cancels it through cancelRunnable.
     */
    public void scheduleDelayedCheck() {
        new SystemNotificationQuery(HomeScreenActivity.this).execute();
        handler.postDelayed(deferredTask, 20000L);
    }

    public void postMainSetup() {
        handler.post(() -> setupMainScreen());

    }

    /**
     * Runs one message after setupDrawerAndListeners: builds and attaches the drawer adapter,
     * starts the hourly periodic refresh, restores the menu icon and adds the back stack listener
     * that keeps toolbars and the landing list in step.
     */
    private void setupMainScreen() {

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            updateRoomButtons();
        }

        updateSliderMenu();

        recyclerView.setAdapter(menuAdapter);

        AppController.getInstance().startPeriodicRefresh(TimeUnit.HOURS.toMillis(1));

        updateNavigation(true, this, -1);

        getSupportFragmentManager()
                .addOnBackStackChangedListener(
                        new FragmentManager.OnBackStackChangedListener() {

                            public void onBackStackChanged() {

                                if (!backStackChangeSuppressed) {

                                    Fragment f = getSupportFragmentManager()
                                            .findFragmentById(
                                                    R.id.content_frame);

                                    // With an empty content pane the landing fragment in the menu
                                    // frame is treated as the current fragment.
                                    if (isContentFrameEmpty()) {
                                        Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
                                        onFragmentChanged(menuFragment);
                                    } else {
                                        onFragmentChanged(f);

                                        setTitleTextSize(toolbar.findViewById(R.id.toolbar_subtitle), toolbar.findViewById(R.id.toolbar_title));
                                    }

                                    AppLog.d(TAG, "onBackStackChange " + f);

                                    // refresh the menu after the pending fragment transactions have run
                                    handler.post(() -> refreshMenu());
                                }
                            }

                            private void refreshMenu() {

                                refreshCurrentMenu();
                            }


                        });

    }


    /**
     * Builds drawer entries from a typed array of per-item arrays. Each kept entry may then be
     * dropped by feature checks; group headers with no remaining members are removed, and a blank
     * entry is added at index 0. An exception returns whatever was built so far.
     */
    private ArrayList<MenuEntry> loadSliderItems(Context context, int id) {

        final Resources resources = context.getResources();
        TypedArray a = resources.obtainTypedArray(id);
        ArrayList<MenuEntry> sliderItems = new ArrayList<MenuEntry>();

        try {

            HashMap<Integer, ArrayList<MenuEntry>> actionHints = new HashMap<Integer, ArrayList<MenuEntry>>();

            for (int i = 0; i < a.length(); i++) {
                TypedValue value = new TypedValue();
                a.getValue(i, value);
                MenuEntry entry = loadSliderItem(context, value.resourceId);

                // with a landing page, the menu items up to the landing page's own entry are skipped
                if (AppUtils.isLandingPageEnabled()) {
                    int landingPageEntryId = getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW
                            ? R.integer.menu_divider_id_2
                            : getLandingPageType() == DeploymentModel.TargetType.DIAL_PAD
                            ? R.integer.menu_dialpad_id
                            : R.integer.menu_call_history_id;
                    // Example: if the landing entry id were 10, entries 1 to 10 other than
                    // directory, dial pad and the second divider would be left out and 11 onward
                    // kept.
                    if (entry.getActionId() <= resources
                            .getInteger(landingPageEntryId)
                            && entry.getActionId() != resources
                            .getInteger(R.integer.menu_directory_id)
                            && entry.getActionId() != resources
                            .getInteger(R.integer.menu_dialpad_id)
                            && entry.getActionId() != resources
                            .getInteger(R.integer.menu_divider_id_2)) {

                        continue;
                    }
                }
                // Entries are added first and then removed by the checks below, so the group
                // bookkeeping further down can test membership with contains.
                sliderItems.add(entry);

                if (entry.getActionId() == getResources().getInteger(
                        R.integer.menu_favorites_id)
                        && !UserFeatures.getInstance().isContactGroupsEnabled()) {

                    sliderItems.remove(entry);
                } else if (entry.getActionId() == getResources().getInteger(
                        R.integer.menu_groups_id)
                        && !UserFeatures.getInstance().isContactGroupsEnabled()) {
                    sliderItems.remove(entry);
                } else if (entry.getActionId() == getResources().getInteger(
                        R.integer.menu_use_voip)) {

                    if (!AppUtils.isVoipEnabled()) {

                        AppLog.d(TAG,
                                "VOIP not enabled, removing VOIP option from side menu");
                        sliderItems.remove(entry);

                    } else {
                        boolean enableVoIp = false;

                        ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
                        if (configDetailsBean != null) {
                            // The VoIP switch stays only when config allows VoIP calling without
                            // making it the only calling mode.
                            if (!configDetailsBean.isOnlyVoIPCallingModeSupported() && configDetailsBean.isCallVoipEnabled()) {
                                enableVoIp = true;
                            }
                        }

                        if (!enableVoIp) {
                            AppLog.d(TAG, "VOIP is the only dialing options, So removed the use-voip UI");
                            sliderItems.remove(entry);
                        }


                        // The switch is checked only when VoIP is available and the outgoing call
                        // option is 3.
                        if (AppController.getInstance().isVoipAvailable() && CallSettings.getInstance().getOutgoingCallOption() == 3) {
                            enableVoIp = true;
                        } else {
                            enableVoIp = false;
                        }
                        AppLog.d(TAG, "Outgoing Call Option :" + enableVoIp);
                        entry.setChecked(enableVoIp);
                    }
                } else if (entry.getActionId() == getResources().getInteger(
                        R.integer.menu_dialpad_id)) {

                    if (AppController.getInstance().isDialpadRestricted() || !isDialpadEnabled() || getLandingPageType() == DeploymentModel.TargetType.DIAL_PAD) {

                        sliderItems.remove(entry);
                    }

                } else if (entry.getActionId() == getResources().getInteger(
                        R.integer.menu_voicemail)) {

                    if (AppUtils.isVoicemailEnabled()) {

                    } else {
                        sliderItems.remove(entry);
                    }
                } else if (entry.getActionId() == getResources().getInteger(
                        R.integer.menu_message_id)
                        || entry.getActionId() == getResources().getInteger(
                        (R.integer.menu_divider_id_1))) {

                    if (AppUtils.isMessagingEnabled() && getLandingPageType() != DeploymentModel.TargetType.MESSAGING) {

                    } else {
                        sliderItems.remove(entry);
                    }
                } else if (entry.getActionId() == resources
                        .getInteger(R.integer.menu_call_history_id)) {

                    if (getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS || !AppUtils.isCallHistoryEnabled()) {
                        sliderItems.remove(entry);
                    }
                } else if (entry.getActionId() == resources.getInteger(R.integer.menu_help_id)) {

                    if (TextUtils.isEmpty(getString(R.string.helpURL))) {
                        sliderItems.remove(entry);
                    }
                }

                // Group ids map to their remaining members; a group seen only with removed members
                // maps to an empty list, which removes its header below.
                if (entry.getGroupId() != 0) {
                    ArrayList<MenuEntry> actions = actionHints.get(entry.getGroupId());
                    if (actions == null) {
                        actions = new ArrayList<MenuEntry>();
                        if (sliderItems.contains(entry)) {

                            actions.add(entry);
                        }
                        actionHints.put(entry.getGroupId(), actions);
                    } else {
                        if (sliderItems.contains(entry)) {
                            actions.add(entry);
                        }
                    }
                }
            }
            Set<Integer> actionHeaders = actionHints.keySet();

            for (Integer integer : actionHeaders) {
                ArrayList<MenuEntry> arrayList = actionHints.get(integer);
                if (arrayList == null || arrayList.size() == 0) {

                    // there are no menu entries for this group header
                    // we won't display this group header
                    sliderItems.remove(new MenuEntry(integer, 0, 0));
                }
            }

            // empty entry at the top of the list
            sliderItems.add(0, new MenuEntry(0, 0, 0));

        } catch (Exception e) {
            AppLog.logException(TAG, "Exception while getting slider items", e);
        } finally {
            a.recycle();
        }

        return sliderItems;

    }

    /**
     * Reads one entry from a typed array: action id, string and drawable at positions given by
     * integer resources, an action hint when there are more than three values and a group id when
     * more than four. On failure the partly built entry, or null, is returned.
     */
    private MenuEntry loadSliderItem(Context context, int id) {
        final Resources resources = context.getResources();

        TypedArray a = resources.obtainTypedArray(id);

        MenuEntry item = null;
        try {
            item = new MenuEntry(a.getInt(
                    resources.getInteger(R.integer.actionId), 0), a
                    .getResourceId(resources.getInteger(R.integer.string), 0),
                    a.getResourceId(resources.getInteger(R.integer.drawable), 0));
            if (a.length() > 3) {
                item.setActionHint(a.getResourceId(
                        resources.getInteger(R.integer.actionHint), 0));
            }
            if (a.length() > 4) {
                // The group id slot holds a reference to an integer resource, which is resolved
                // here to its value.
                item.setGroupId(resources.getInteger(a.getResourceId(
                        resources.getInteger(R.integer.groupId), 0)));
            }

        } catch (Exception e) {
            AppLog.logException(TAG, "Exception while getting slider items", e);
        } finally {
            a.recycle();
        }

        return item;
    }


    /**
     * Show the fragment responsible for handling 1->1 and chat conversations
     */
    public void showConversationScreen(Bundle bundle, FragmentManager fm) {
        // On tablets without a messaging landing page the chat goes to the split view: a new split
        // view, or one showing the list, gets fragmentId 2008 with the chat bundle as details; one
        // showing something else gets fragmentId 2009 unless the bundle already names one.
        if (getResources().getBoolean(R.bool.isTablet) && getLandingPageType() != DeploymentModel.TargetType.MESSAGING) {
            SplitViewFragment f = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
            if (f == null || f.isShowing(MessagingFragment.TAG)) {
                Bundle splitArgs = new Bundle();

                splitArgs.putBundle("details", bundle);
                splitArgs.putInt("fragmentId", 2008);
                showSplitView(splitArgs);
                return;
            } else if (bundle.getInt("fragmentId", -1) == -1) {
                bundle.putInt("fragmentId", 2009);
                showSplitView(bundle);
                return;
            }
        }
        if (fm == null) {
            fm = getSupportFragmentManager();
        }
        MessagingFragment messagingFragment = (MessagingFragment) fm.findFragmentByTag(MessagingFragment.TAG);

        if (messagingFragment != null) {
            messagingFragment.setConversationOpened(true);
        }
        // Any earlier chat and the entries above it are popped, so only one chat host is on the
        // stack.
        fm.popBackStack(ChatHostFragment.TAG,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Collapse the action view in case it's expanded
        if (menuItem != null && menuItem.isActionViewExpanded()) {
            menuItem.collapseActionView();
        }
        menuToolBar.collapseActionView();

        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);

        ChatHostFragment chatFragment = new ChatHostFragment();
        chatFragment.setArguments(bundle);
        // On phones every entry other than the landing page and the messaging list is popped
        // first.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            clearBackStackExceptCurrent();

        }
        ft.replace(R.id.content_frame, chatFragment,
                ChatHostFragment.TAG);
        ft.addToBackStack(ChatHostFragment.TAG);
        ft.commitAllowingStateLoss();
        // remove_view is set by openMessageWithOptions on tablets; the common dialog is then
        // closed so the chat is not hidden behind it.
        if (getResources().getBoolean(R.bool.isTablet) && bundle.getBoolean("remove_view", false)) {
            CommonDialogFragment commonDialog = (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
            if (commonDialog != null) {
                commonDialog.dismiss();
            }
        }
    }

    /**
     * Called by ChatFragment.onDestroy. Counterpart of showConversationScreen: the conversation
     * list is told that no conversation is open any more.
     */
    public void onChatClosed() {
        MessagingFragment messagingFragment = (MessagingFragment) getSupportFragmentManager()
                .findFragmentByTag(MessagingFragment.TAG);
        if (messagingFragment != null) {
            messagingFragment.setConversationOpened(false);
        }
    }


    /**
     * Pops every back stack entry except the one of the landing page fragment
     * and the one of the messaging fragment.
     */
    public void clearBackStackExceptCurrent() {

        String entryName = null;
        DeploymentModel.TargetType type = getLandingPageType();
        switch (type) {
            case MESSAGING:
                entryName = MessagingFragment.TAG;
                break;
            case RECENT_CALLS:
                entryName = RecentCallsFragment.TAG;
                break;
            case DIAL_PAD:
                entryName = DialPadFragment.TAG;
                break;
            case WEB_VIEW:
                entryName = WebViewFragment.TAG;
                break;
        }


        // popBackStack only queues the pops, so the count and indexes read in this loop are those
        // from before any of them runs.
        for (int i = 0; i < getSupportFragmentManager()
                .getBackStackEntryCount(); i++) {
            FragmentManager.BackStackEntry entry = getSupportFragmentManager()
                    .getBackStackEntryAt(i);

            if (!entry.getName().equalsIgnoreCase(entryName) && !entry.getName().equalsIgnoreCase(MessagingFragment.TAG)) {
                // If not landing page, reset back stack
                getSupportFragmentManager().popBackStack(entry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }

    }

    public void openMessage(MessageBean m) {
        openMessageWithOptions(m, false, 0);
    }

    public void openMessageWithLaunchMode(MessageBean m, int launchMode) {
        openMessageWithOptions(m, false, launchMode);
    }

    /**
     * Packs the message, the last search text, the tablet remove_view flag, the launch mode and an
     * optional join action into the bundle that the chat host reads.
     */
    public void openMessageWithOptions(MessageBean m, boolean join, int launchMode) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("message", m);

        bundle.putString("queryString", pendingKey);
        bundle.putBoolean("remove_view", getResources().getBoolean(R.bool.isTablet));
        bundle.putInt("launch_mode", launchMode);
        if (join) bundle.putString("actionString", "join");
        showConversationScreen(bundle, null);

    }

    /**
     * ChatFragment reads a MessageBean and runs inside a ChatHostFragment, so the chat is opened
     * as openMessage opens one, with an outgoing message to the members that is not stored.
     * Type 2 is the one-to-one chat with the first member; other types are a new conversation
     * window with every member. The shared text has no place in ChatFragment and is not carried.
     */
    public void startGroupChatWithShareText(boolean fromFAB, List<?> members,
                                            int chatType, String sharedText) {

        ArrayList<String> ids = new ArrayList<String>();
        ArrayList<JID> jids = new ArrayList<JID>();
        List<GroupMember> memberList = new ArrayList<>();
        if (members != null && members.size() > 0) {
            for (Object member : members) {
                // Deep links pass XsiContact placeholders; ChatFragment passes ContactRecords.
                ids.add(member instanceof XsiContact ? ContactConverter.getInstance()
                        .toContactRecord((XsiContact) member).getUserId() : ((ContactRecord) member).getUserId());
                // Each id is also wrapped as a JID and a GroupMember, which only group chats use.
                jids.add(new JID(ids.get(ids.size() - 1)));
                memberList.add(new GroupMember(ids.get(ids.size() - 1)));
            }
        }
        MessageBean message = new MessageBean();
        message.setBody("");
        message.setFrom(ApiClient.getInstance().getUserId());
        // With no members the recipient, contact id and window id are all null.
        message.setTo(ids.isEmpty() ? null : ids.get(0));
        message.setContactId(message.getTo());
        message.setWindowId(message.getTo());
        message.setType(chatType == 2 ? "chat" : "groupalias");
        if (chatType != 2) {
            message.setMembers(jids);
            message.setMemberList(memberList);
            // A group chat gets a random window id, so it opens as a new conversation rather than
            // an existing one.
            message.setWindowId(UUID.randomUUID().toString());
        }
        message.setLang(AppUtils.getLanguage());
        message.setCreatedTs(System.currentTimeMillis());
        message.setIsSender(true);
        openMessage(message);
    }

    public void startConversation(boolean fromFAB, int chatType, String conversationId) {

        // Opened as openMessage opens a chat: the stored conversation is looked up by its id on a
        // worker thread. Type 2 is "chat"; any other type searches with no type, as openChatList
        // maps it back.
        openRecipientChatAsync(conversationId, null, chatType == 2 ? "chat" : null);
    }

    public void startNewChat(boolean fromFAB, List<?> members, int chatType) {
        AppLog.e(TAG, "Launching new chat window without share text");

        toolbar.collapseActionView();
        startGroupChatWithShareText(fromFAB, members, chatType, null);
    }

    /**
     * Opens the current user's contact screen, keyed by the IMP id or, when that is empty, by the
     * user id. Without a current user nothing happens.
     */
    public void showUserProfile() {
        if (SessionManager.getInstance().getCurrentUser() != null) {

            AppLog.e(TAG, "Launching User Profile Screen");
            ContactsFragment contactProfileUser = new ContactsFragment();
            Bundle args = new Bundle();
            String impId = SessionManager.getInstance()
                    .getCurrentUser().getImpId();
            if (TextUtils.isEmpty(impId)) {
                impId = SessionManager.getInstance().getCurrentUser()
                        .getUserId();
            }
            args.putString("contactId", impId);
            contactProfileUser.setArguments(args);

            getNavigator().addFragment(contactProfileUser, ContactsFragment.TAG);
        }

    }

    private void showOptionalScreenIfAllowed() {
        if (AppUtils.isOptionalScreenAllowed()) {
            OptionalScreenFragment optionalFrag = new OptionalScreenFragment();
            getNavigator().addFragment(optionalFrag, OptionalScreenFragment.TAG);
        }
    }

    private void showExtraScreen() {
        ExtraScreenFragment extraFrag = new ExtraScreenFragment();
        getNavigator().addFragment(extraFrag, ExtraScreenFragment.TAG);
    }

    /**
     * The user's own contact goes to showUserProfile. Others open as a content-pane profile,
     * through the common dialog with fragmentId 2010 unless recent calls is the landing page, or,
     * without contentView, as a detail dialog.
     */
    public void openContactDetails(Bundle args) {
        if (args != null) {
            String value = ApiClient.getInstance().getSelfContactId();
            if (value.equalsIgnoreCase(args.getString("contactId"))) {
                showUserProfile();
                return;
            } else {
                args.putBoolean("nativeContact", false);
                if (args.getBoolean("contentView", false)) {
                    if (getLandingPageType() != DeploymentModel.TargetType.RECENT_CALLS) {
                        args.putInt("fragmentId", 2010);
                        showCommonDialog(args);
                    } else {
                        showContactProfile(args, null);
                    }
                } else {
                    showContactDetailDialog(args);
                }

            }
        }

    }

    public void openNativeContactDetails(Bundle args) {
        AppLog.e(TAG, "Launching Contact Profile Screen");
        if (args != null) {
            args.putBoolean("nativeContact", true);
            if (args.getBoolean("contentView", false)) {
                if (getLandingPageType() != DeploymentModel.TargetType.RECENT_CALLS) {
                    args.putInt("fragmentId", 2011);
                    showCommonDialog(args);
                } else {
                    showNativeContactDetails(args, null);
                }
            } else {
                showContactDetailDialog(args);
            }
        }

    }


    private void showContactDetailDialog(Bundle args) {
        AppLog.e(TAG, "Launching Contact Profile Screen");


        ContactDetailDialogFragment contactDetailDialog = new ContactDetailDialogFragment();
        contactDetailDialog.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(contactDetailDialog, "ContactDetailDialogFragment");
        ft.commitAllowingStateLoss();
    }

    /**
     * Pops any earlier profile or native details screen first, so only one contact screen is on
     * the stack, then slides in the new one. A null bundle does nothing.
     */
    public void showContactProfile(Bundle args, FragmentManager manager) {
        if (args != null) {
            if (manager == null) {
                manager = getSupportFragmentManager();
            }
            manager.popBackStack(ContactProfileFragment.TAG,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);

            manager.popBackStack(NativeContactDetailsFragment.TAG,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);

            AppLog.e(TAG, "Launching Contact Profile Screen");

            ContactProfileFragment contactProfileFrag = new ContactProfileFragment();
            contactProfileFrag.setArguments(args);

            FragmentTransaction ft = manager
                    .beginTransaction();
            // slide in from the right
            ft.setCustomAnimations(R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);
            ft.replace(R.id.content_frame, contactProfileFrag, ContactProfileFragment.TAG);
            ft.addToBackStack(ContactProfileFragment.TAG);
            ft.commitAllowingStateLoss();
        }

    }


    public void showNativeContactDetails(Bundle args, FragmentManager manager) {
        if (manager == null) {
            manager = getSupportFragmentManager();
        }
        manager.popBackStack(NativeContactDetailsFragment.TAG,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);

        manager.popBackStack(ContactProfileFragment.TAG,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        AppLog.e(TAG, "Launching Contact Details Screen for Native contacts");
        NativeContactDetailsFragment nativeContactDetailsFragment = new NativeContactDetailsFragment();
        nativeContactDetailsFragment.setArguments(args);

        FragmentTransaction ft = manager
                .beginTransaction();
        // slide in from the right
        ft.setCustomAnimations(R.anim.slide_in_right,
                R.anim.slide_out_left,
                R.anim.slide_in_left,
                R.anim.slide_out_right);
        ft.replace(R.id.content_frame, nativeContactDetailsFragment, NativeContactDetailsFragment.TAG);
        ft.addToBackStack(NativeContactDetailsFragment.TAG);
        ft.commitAllowingStateLoss();

    }


    /**
     * If a common dialog is already showing it is dismissed and this method runs again with the
     * same arguments; otherwise a new CommonDialogFragment is added with them, without a
     * container.
     */
    public void showCommonDialog(Bundle args) {

        CommonDialogFragment commonDialogFragment = (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        if (commonDialogFragment != null && commonDialogFragment.getDialog() != null && commonDialogFragment.getDialog().isShowing()) {
            if (commonDialogFragment.getDialog() != null && commonDialogFragment.getDialog().isShowing()) {
                commonDialogFragment.getDialog().dismiss();
                showCommonDialog(args);
            } else {
                commonDialogFragment.updateContent(args);
            }
        } else {
            AppLog.e(TAG, "Launching MainDialogFragment");
            commonDialogFragment = new CommonDialogFragment();
            commonDialogFragment.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(commonDialogFragment, "CommonDialogFragment");
            ft.commitAllowingStateLoss();
        }


    }

    public void dismissCommonDialog() {
        CommonDialogFragment commonDialogFragment = (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        if (commonDialogFragment != null) {
            commonDialogFragment.dismiss();
        }
    }

    /**
     * Null when no common dialog exists, so callers fall back to the split view's or the
     * activity's manager.
     */
    public FragmentManager getCommonDialogChildManager() {
        CommonDialogFragment commonDialogFragment = (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        FragmentManager childFragmentManager = null;
        if (commonDialogFragment != null) {
            childFragmentManager = commonDialogFragment.getChildFragmentManager();
        }
        return childFragmentManager;
    }

    /**
     * Returns a manager only on tablets without a messaging landing page, and only after a split
     * view has been added.
     */
    private FragmentManager getSplitViewChildManager() {
        if (getLandingPageType() != DeploymentModel.TargetType.MESSAGING && getResources().getBoolean(R.bool.isTablet)) {
            SplitViewFragment f = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");

            if (f != null) {
                return f.getChildFragmentManager();
            }

        }

        return null;
    }


    /**
     * With a caller's fragment manager the transaction has no slide animation; with the activity's
     * it slides in from the right.
     */
    public void openGroupMember(FragmentManager fm, GroupData groupData) {
        AppLog.e(TAG, "Launching Group Member from group data");

        GroupMemberFragment groupMemberFragment = new GroupMemberFragment();
        groupMemberFragment.setGroup(groupData);

        FragmentTransaction ft;
        if (fm == null) {
            ft = getSupportFragmentManager()
                    .beginTransaction();
            // slide in from the right
            ft.setCustomAnimations(R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);
        } else {
            ft = fm.beginTransaction();
        }

        ft.replace(R.id.content_frame, groupMemberFragment, GroupMemberFragment.TAG);


        ft.addToBackStack(GroupMemberFragment.TAG);
        ft.commitAllowingStateLoss();
    }

    public void showGroupMembers(ArrayList<ContactRecord> list, FragmentManager fragmentManager) {
        AppLog.e(TAG, "Launching Group Member from Member List");

        GroupMemberFragment currentFragment = new GroupMemberFragment();
        currentFragment.setMembers(list);
        FragmentTransaction transaction;
        if (fragmentManager == null) {
            transaction =
                    getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, currentFragment, GroupMemberFragment.TAG);
        transaction.addToBackStack(GroupMemberFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Same pattern as the other screen launchers here: replace the content frame, push an entry
     * named by the tag, and commit allowing state loss so it also works after the state is saved.
     */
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

    /**
     * Delegates to MessageManager with the given fragment manager and an empty first argument.
     */
    public void showScfNotificationScreen(FragmentManager fragmentManager) {
        AppLog.e(TAG, "Launching SCF Notification Screen");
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
     * Drops a pending MUC join, then opens Anywhere settings: in the common dialog with fragmentId
     * 2005 on tablets, in the content frame otherwise.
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
     * An existing settings fragment is reused, in which case no new back stack entry is pushed and
     * its original arguments stay.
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
        hideMessagingForAccessibility();
    }

    public void showCallForwardRing(int callFwdId, FragmentManager fragmentManager) {
        AppLog.e(TAG, "Launching Call Forward Ring Screen");
        Fragment currentFragment = new CallForwardRingFragment();
        Bundle bundle = new Bundle();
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
        transaction.replace(R.id.content_frame, currentFragment, CallForwardRingFragment.TAG);
        transaction.addToBackStack(CallForwardRingFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void showAddLocationScreen(String telephoneNumber, FragmentManager fragmentManager) {
        AppLog.e(TAG, "Launching Add Location Screen");
        Fragment currentFragment = new AddLocationFragment();
        Bundle bundle = new Bundle();
        bundle.putString("telephonenumber", telephoneNumber);
        currentFragment.setArguments(bundle);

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

    /**
     * onLogin tells the auto config screen whether it was opened as part of login.
     */
    public void showAutoConfigBwksScreen(boolean isLogin) {
        AppLog.e(TAG, "Launching Auto config bwks Screen");
        Fragment currentFragment = new AutoConfigBwksFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("onLogin", isLogin);
        currentFragment.setArguments(bundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(currentFragment, AUTO_CONFIG_FRAGMENT);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Added without a container under PHONE_NUMBER_FRAGMENT, the tag onUiReady checks.
     */
    public void showPhoneNumberScreen() {
        AppLog.e(TAG, "Launching phone number screen");
        Fragment currentFragment = new PhoneNumberFragment();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(currentFragment, PHONE_NUMBER_FRAGMENT);
        transaction.commitAllowingStateLoss();
    }

    /**
     * With no stored phone number and no skip, config decides: the phone number screen, or an
     * upgrade check when that screen is disabled or no config is loaded. With a number already
     * stored nothing happens.
     */
    private void promptForPhoneNumber() {
        String phoneNumber = AppPreferences.getPhoneNumber(null);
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

    /**
     * Handles a launch_login intent: on first creation launch_bwks picks the auto config screen,
     * the phone number screen, or finishing registration of a number already on the server. The
     * extra is removed so a recreation does not repeat it. Without launch_login only the phone
     * number prompt runs.
     */
    private void handleLaunchIntent(Bundle savedInstanceState) {
        if (getIntent().getBooleanExtra("launch_login", false)) {
            if (savedInstanceState == null && getIntent().hasExtra("launch_bwks")) {
                String launchBwks = getIntent().getStringExtra("launch_bwks");
                //After handling the launch_bwks flag removing it.
                getIntent().removeExtra("launch_bwks");
                if ("auto_config_bwks_number".equals(launchBwks)) {
                    showAutoConfigBwksScreen(true);
                } else if ("phone_number".equals(launchBwks)) {
                    showPhoneNumberScreen();
                } else {
                    //Phone number already added to bwks.
                    String phoneNumber = AppPreferences.getPhoneNumber(null);
                    CallSettings.getInstance().setOwnPhoneNumber(phoneNumber);
                    BworksHelper.getInstance().retryRegistration();
                    BworksNumberHelper.update(this);
                    AppLog.d("AutomaticUpdateCheck", "From - login - number already added to bwks");
                    BworksHelper.getInstance().refreshConfig();

                    checkForUpgrade();
                }
            }

            handleIntent(getIntent());
        } else {
            promptForPhoneNumber();
        }
    }


    @Override
    public void onConnected(Bundle bundle) {
        AppLog.e(TAG, "Google API Client On Connected");
        GoogleApiHelper.getInstance().setClient(googleApiClient);
    }

    @Override
    public void onConnectionSuspended(int i) {
        AppLog.e(TAG, "Google API Client On Suspended");
    }

    /**
     * Shows the Play services error dialog for the failure code when one exists, and only while
     * the activity is not finishing.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        AppLog.e(TAG, "Google API Client On Failed");
        if (!isFinishing()) {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            Dialog googleAPIDialog = googleApiAvailability.getErrorDialog(this, connectionResult.getErrorCode(), 0);
            if (googleAPIDialog != null) {
                googleAPIDialog.show();
            }
        }
    }

    /**
     * Uses the cached profile when present; otherwise loads it on an io thread, caches it and then
     * updates the header on the main thread.
     */
    public void loadUserAvatar() {
        UserProfileData userProfile = SessionManager.getInstance().getUserProfile();
        if (userProfile != null) {
            updateNameDisplay(userProfile);
        } else {
            SessionManager.getInstance().loadUserProfile(true)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> onUserProfileLoaded(result), error -> logAvatarLoadError(error));
        }
    }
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
     * Eastern-order names join last and first with no space; others follow showFirstNameFirst,
     * giving "Ana Li" or "Li, Ana". Both names must be non-empty for the name to change, but the
     * avatar reloads either way.
     */
    private void updateNameDisplay(UserProfileData userProfile) {
        if (userProfile != null) {
            try {
                if (!TextUtils.isEmpty(userProfile.getFirstName()) && !TextUtils.isEmpty(userProfile.getLastName())) {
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
     * Sends the text to the searchable screen: a ContentFragment or messaging list in the content
     * frame first, else a messaging list in the menu frame. Managers are tried from the common
     * dialog, then the split view, then the activity.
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
        return true;
    }

    /**
     * A ContentFragment also gets onSearchTextChanged on top of setSearchQuery; this lookup skips
     * the split view manager.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        applySearchQuery(newText);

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
    public void onNotificationChanged(final NotificationItem item) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNotificationSnackbar(item);
            }
        });
    }

    /**
     * A non-null item opens the layer if needed and shows the item; null means no notification is
     * left, so the layer closes and the menu icon loses its badge.
     */
    private void showNotificationSnackbar(NotificationItem item) {
        AppLog.e(TAG, "Opening the Notification in the Snackbar");
        if (item != null) {
            if (!slidingLayer.isOpened()) {
                toggleNotificationLayer();
            }
            displayNotification(item);
        } else {
            if (slidingLayer.isOpened()) {
                toggleNotificationLayer();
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

    public void refresh() {
        refreshOnUiThread();
    }

    /**
     * show puts a back icon with the given listener on the content toolbar instead of the menu
     * icon; onOptionsItemSelected stays disabled until show is false again.
     */
    public void setBackNavigation(boolean show, View.OnClickListener listener, int iconResId) {
        backNavigationShown = show;
        updateNavigation(!backNavigationShown, listener, iconResId);
    }

    /**
     * showMenu restores the hamburger on the menu toolbar; otherwise the content toolbar gets the
     * tinted icon, or none for -1, and the listener.
     */
    public void updateNavigation(boolean showMenu, View.OnClickListener listener, int iconResId) {
        if (showMenu) {
            updateHamburgerIcon();
        } else {
            if (iconResId != -1) {
                Drawable navigationIcon = AppUtils.getTintedDrawable(iconResId, R.color.ContentBackground);
                toolbar.setNavigationIcon(navigationIcon);
            } else {
                toolbar.setNavigationIcon(null);
            }
            toolbar.setNavigationOnClickListener(listener);
        }
        updateToolbarVisibility();
    }

    /**
     * On tablets with a web landing page this method hides the content toolbar. With an empty
     * content pane it is hidden too, except in tablet landscape where it stays as a blank bar with
     * its texts hidden.
     */
    private void updateToolbarVisibility() {
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet && getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW) {
            toolbar.setVisibility(View.GONE);
        } else {
            if (isContentFrameEmpty()) {
                toolbar.setNavigationIcon(null);
                if (isTablet && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    hideToolbarView(R.id.unreadcount);
                    hideToolbarView(R.id.toolbar_title);
                    hideToolbarView(R.id.toolbar_subtitle);
                    hideToolbarView(R.id.toolbar_cancel);
                    toolbar.setVisibility(View.VISIBLE);
                } else
                    toolbar.setVisibility(View.GONE);
            } else {
                toolbar.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideToolbarView(int id) {
        if (toolbar != null) {
            View v = toolbar.findViewById(id);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inside the dialog, popping the last entry dismisses the whole dialog instead of leaving it
     * empty. In the activity, the last entry, the landing page, is never popped.
     */
    public void navigateBack(boolean isDialog) {
        if (isDialog) {
            FragmentManager dialogFragmentMgr = getCommonDialogChildManager();
            if (dialogFragmentMgr != null && dialogFragmentMgr.getBackStackEntryCount() > 0) {
                if (dialogFragmentMgr.getBackStackEntryCount() == 1) {
                    dismissCommonDialog();
                } else {
                    dialogFragmentMgr.popBackStackImmediate();
                }
            }
        } else {
            FragmentManager mgr = getSupportFragmentManager();
            if (mgr.getBackStackEntryCount() > 1) {
                mgr.popBackStackImmediate();
            }
        }
    }

    /**
     * Handles in-call contacts, location settings, the notifications screen and the chat head
     * request; every result except the chat head one is then passed to a visible
     * CommonDialogFragment.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {

        AppLog.e(TAG, "[onActivityResult] requestCode:" + requestCode + ",resultCode:" + resultCode + ",data:" + (data == null ? "" : data.toString()));
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1020) {
            InCallContactsFragment fragment = (InCallContactsFragment) getSupportFragmentManager()
                    .findFragmentByTag(InCallContactsFragment.TAG);
            if (fragment != null) {
                fragment.refreshContacts();
            }
        } else if (requestCode == 10010) {
            if (resultCode == RESULT_OK) {
                if (locationCallback != null) {
                    AppLog.d(TAG, "Location::log Device Location service is accepted");
                    locationCallback.onLocationServiceResult(true);
                }
            } else if (resultCode == RESULT_CANCELED) {
                AppLog.d(TAG, "Location::log Device Location service is rejected");
            }
        } else if (requestCode == 10020) {
            if (data != null && data.getIntExtra("id", -1) == 1012) {
                showDefaultScreen();
            }
        } else if (requestCode == 10112) {
            Utils.updateChatHead(this, false);
            return;
        }

        DialogFragment commonDialog = (DialogFragment) getSupportFragmentManager()
                .findFragmentByTag(CommonDialogFragment.TAG);
        // The result reaches the common dialog only while it is visible or its dialog is showing.
        if (commonDialog != null && (commonDialog.isVisible() || (commonDialog.getDialog() != null && commonDialog.getDialog().isShowing()))) {
            if (commonDialog instanceof CommonDialogFragment) {
                commonDialog.onActivityResult(requestCode, resultCode, data);
            }
        }
    }


    public void removeBworksItem() {
        BworksHelper.BworksItem item = BworksHelper.getInstance().findItem(200);
        if (item != null) {
            BworksHelper.getInstance().removeItem(item);
        }
    }

    /**
     * Observer for room info requests. A "refresh token" item from a CTI observer sends the
     * request once more with a non-CTI observer, so a second refresh signal is ignored. Errors
     * show a toast and hide the progress; completion hides the progress.
     */
    public DisposableObserver<Object> createRefreshObserver(final boolean isCtiObserver,
                                                    final ContactInfo ownerInfo) {

        return new DisposableObserver<Object>() {

            @Override
            public void onComplete() {
                Utils.hideProgressDialog();
            }

            @Override
            public void onError(Throwable e) {
                AppLog.logException(TAG, e.getMessage(), e);
                HomeScreenActivity.this.runOnUiThread(() -> {
                    showRoomUnavailable();
                });
            }

            private void showRoomUnavailable() {
                Toast.makeText(HomeScreenActivity.this,
                        HomeScreenActivity.this.getString(R.string.room_info_not_available),
                        Toast.LENGTH_LONG).show();
                Utils.hideProgressDialog();
            }

            @Override
            public void onNext(Object obj) {
                // After a token refresh the request is sent once more, without another retry
                if (isCtiObserver && obj instanceof String && ((String) obj).equalsIgnoreCase("refresh token")) {
                    ApiClient.getInstance().fetchRoomInfo(
                            ownerInfo,
                            createRefreshObserver(false, ownerInfo));
                }
            }

        };
    }


    /**
     * For a Webex call opens its URL; otherwise finds the user's own room and leaves it when
     * active or joins it. The drawer redraws in every case except when own contact info is absent.
     */
    private void joinRoomFromSideMenu() {
        AppLog.d(TAG, "Joing room from side menu");
        boolean isWebexCall = CallStateManager.getInstance().getCallType(ApiClient.getInstance().getCurrentCall()) == 2;
        if (isWebexCall) {
            String url = CallStateManager.getInstance().getWebexUrl(null, ApiClient.getInstance().getCurrentCall());
            if (!TextUtils.isEmpty(url))
                Utils.openUrl(url);
            else {
                AppLog.d(TAG, "Webex url is empty");
                Toast.makeText(this, getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
            }
        } else {
            ContactInfo ownContactInfo = ContactConverter.getInstance().getOwnContactInfo();
            if (ownContactInfo == null) {
                AppLog.d(TAG, "ownContactInfo is null");
                return;
            }
            String roomId = CallStateManager.getInstance().getRoomId(ownContactInfo.getUserId(), ownContactInfo.getSessionId());
            if (roomId != null) {
                if (IntentRouter.getInstance().isRoomActive(roomId)) {
                    AppLog.d(TAG, "Room is active called leaveRoom");
                    IntentRouter.getInstance().leaveRoom(roomId, false);
                } else {
                    AppLog.d(TAG, "Room is not active called joinRoom");
                    joinRoom(roomId, ownContactInfo.getSessionId());
                }
            } else {
                AppLog.d(TAG, "joinRoom --- roomId is null");
            }
        }
        refreshPresence();
    }


    /**
     * If the chat on screen is already the room, its window id equal to or starting with the room
     * id, it is resumed; otherwise the room's first stored message opens with the join action.
     * With no stored message nothing opens.
     */
    public void joinRoom(String roomId, String sessionId) {
        if (TextUtils.isEmpty(roomId)) {
            AppLog.d(TAG, "joinRoom() - roomId is null");
            return;
        }

        Fragment fragment = getSupportFragmentManager().findFragmentById(
                R.id.content_frame);

        if (fragment instanceof ChatFragment) {
            ChatFragment chatFragment = (ChatFragment) fragment;
            MessageBean bean = chatFragment.getMessageBean();
            // The room is already open on screen
            if (!TextUtils.isEmpty(bean.getWindowId())
                    && (bean.getWindowId().startsWith(roomId) || bean.getWindowId().equalsIgnoreCase(roomId))) {
                chatFragment.resumeRoom();
                return;
            }
        }
        ArrayList<MessageBean> roomMessages = ((IrisApp) getApplicationContext())
                .getMessageManager().getRoomMessages(roomId, sessionId, 1);

        if (roomMessages != null && roomMessages.size() > 0) {
            openMessageWithOptions(roomMessages.get(0), true, 0);

        }
    }

    @SuppressLint("CheckResult")
    private void startPullCall(final boolean showCallPullNumberInView) {
        if (SessionManager.getInstance().getActiveSession() == null)
            return;
        // Every stage ends in an empty observable, so the success callback never receives an item.
        // Errors, and a missing number, raise an alert only in dial mode.
        SessionManager.getInstance().fetchPullCallInfo()
                .subscribeOn(Schedulers.io())
                .flatMap(HomeScreenActivity::checkPhoneNumber)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(pullCall -> handlePullCallNumber(showCallPullNumberInView, pullCall))
                .flatMap(pullCall -> dialPullCallNumber(showCallPullNumberInView, pullCall))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {

                }, error -> {
                    showPullCallError(showCallPullNumberInView, error);
                });
    }


    /**
     * A missing response or call is passed on as a PullCall without a number, so later stages hide
     * the menu entry or show the error for it.
     */
    private static ObservableSource<PullCall> checkPhoneNumber(final PullCallResponse response) throws Exception {
        if (response == null)
            return Observable.just(new PullCall(null));

        final PullCall pullCall = response.getPullCall();
        if (pullCall == null)
            return Observable.just(new PullCall(null));

        return Observable.just(pullCall);
    }

    // When only the menu is being updated, the chain ends here; otherwise the number is passed on to be dialed
    private ObservableSource<PullCall> handlePullCallNumber(
            final boolean showCallPullNumberInView,
            final PullCall pullCall
    ) throws Exception {
        // Menu mode: the adapter hides the pull call row when there is no number, and the entry is
        // also dropped from the list.
        if (showCallPullNumberInView) {
            if (menuAdapter != null) {
                menuAdapter.setPullCallHidden(TextUtils.isEmpty(pullCall.getNumber()));
                refreshPresence();
            }
            if (TextUtils.isEmpty(pullCall.getNumber())) {
                final MenuEntry pullCallMenuItem = loadSliderItem(getApplicationContext(),
                        R.array.menu_pullcall);
                if (menuItems != null) {
                    menuItems.remove(pullCallMenuItem);
                }
            }
            return Observable.empty();
        } else {
            return Observable.just(pullCall);
        }
    }

    /**
     * In dial mode the number is stripped of separators, for example "555-0100" becomes "5550100",
     * stored as the pull call number and dialed with call type 1; no number shows an error alert.
     */
    private ObservableSource<PullCall> dialPullCallNumber(
            final boolean showCallPullNumberInView,
            final PullCall pullCall
    ) throws Exception {
        if (!showCallPullNumberInView) {
            if (pullCall != null && !TextUtils.isEmpty(pullCall.getNumber())) {
                AnalyticsTracker.getInstance().setCallSource(null);
                CallLauncher.getInstance().setPullCallNumber(PhoneNumberUtils.stripSeparators(pullCall.getNumber()));
                CallLauncher.getInstance().makeCall(this,
                        PhoneNumberUtils.stripSeparators(pullCall.getNumber()),
                        1);
            } else {
                showAlert(getString(R.string.error),
                        getString(R.string.pull_call_error));
            }
        }
        return Observable.empty();
    }

    private void showPullCallError(
            final boolean showCallPullNumberInView,
            final Throwable error) throws Exception {
        if (!showCallPullNumberInView) {
            showAlert(getString(R.string.error),
                    getString(R.string.pull_call_error));
        }
    }


    /**
     * Config can ask for the number to be previewed in the dial pad without auto dialing;
     * otherwise it dials at once, or first offers a context menu when more than one call option
     * exists.
     */
    private void handleDeepLinkCall(String number) {
        AppLog.d("DeepLink", "Calling Number " + number);
        ConfigDetailsBean configDetailsBean = Utils.getConfigDetailsBean();
        boolean previewUrlNumberToDialInDialPad = false;
        if (configDetailsBean != null) {
            previewUrlNumberToDialInDialPad = configDetailsBean.getPreviewUrlSchemeNumberToDialInDialPad();
        }

        if (previewUrlNumberToDialInDialPad) {
            Bundle bundle = new Bundle();
            bundle.putString("NUMBER_TO_DIAL", number);
            bundle.putBoolean("AUTO_DIAL", false);
            showDialPad(bundle, null);
        } else {
            if (CallLauncher.getInstance().hasMultipleCallOptions()) {
                rootView.post(() -> showDeepLinkContextMenu(number));
            } else {
                CallLauncher.getInstance().makeCall(HomeScreenActivity.this, number, 1);
            }
        }
    }

    /**
     * The number rides on the drawer view's tag so onCreateContextMenu can attach it to each
     * dialing item.
     */
    private void showDeepLinkContextMenu(String number) {
        rootView.setTag(R.id.data, number);
        registerForContextMenu(rootView);
        openContextMenu(rootView);
        unregisterForContextMenu(rootView);
    }


    /**
     * Like showCallsFragment for the dial pad: tablets with another landing page use the common
     * dialog with fragmentId 2002, a dial pad landing page goes into the menu frame, and otherwise
     * it slides into the content frame. A reused fragment keeps its old arguments.
     */
    public void showDialPad(Bundle bundle, FragmentManager fragmentManager) {
        //pop any stale instances of DialPad
        popBackStackToTag(DialPadFragment.TAG);
        resetDisplay();
        if (bundle == null)
            bundle = new Bundle();

        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (getLandingPageType() != DeploymentModel.TargetType.DIAL_PAD && isTablet && bundle.getInt("fragmentId", -1) == -1) {

            bundle.putInt("fragmentId", 2002);
            // This will open dial pad in dialog
            showCommonDialog(bundle);
            return;
        }

        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        currentPage = "DialPad";
        AnalyticsTracker.getInstance().trackScreen(currentPage);
        int layoutId = -1;
        if (getLandingPageType() == DeploymentModel.TargetType.DIAL_PAD) {
            resetDisplay();
            layoutId = R.id.menu_frame;
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        } else {
            layoutId = R.id.content_frame;
            transaction.setCustomAnimations(R.anim.slide_in_right,
                    R.anim.slide_out_left, R.anim.slide_in_left,
                    R.anim.slide_out_right);
        }

        Fragment dialPadFragment = fragmentManager.findFragmentByTag(DialPadFragment.TAG);
        if (dialPadFragment == null) {
            AppLog.d(TAG, "DialpadFragment not found");
            dialPadFragment = new DialPadFragment();
            dialPadFragment.setArguments(bundle);
            transaction.addToBackStack(DialPadFragment.TAG);
        } else {
            AppLog.d(TAG, "DialpadFragment found");
        }
        transaction.replace(layoutId, dialPadFragment, DialPadFragment.TAG);

        transaction.commitAllowingStateLoss();

        invalidateOptionsMenu();
    }


    /**
     * Phones without a landscape layout only reload. Otherwise, after a landing page change the
     * whole stack is cleared and the screen rebuilt; else the current fragments are detached, the
     * layout inflated and looked up again, and the fragments attached to the new frames.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!getLayoutState().isInitialized()) {
            return;
        }

        AppLog.d(TAG, "{=} on configuration changed");
        if (!getResources().getBoolean(R.bool.isTablet)
                && !Utils.isLandscapeLayoutEnabled()) {
            runWhenReady(this::reloadLayout);
        } else {
            if (getLayoutState().isLandingPageUpdated()) {
                AppLog.d(TAG, "configuration changed & updating landing page");
                while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStackImmediate();
                }
                getLayoutState().setLandingPageUpdated(false);
                setContentView(R.layout.activity_home);
                getUiControls(null);
                adjustLayoutForView(getWindow().getDecorView().getRootView());
                setupHomeScreen(null);
                return;
            }
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment menuListFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // Detaching and executing before setContentView takes the fragments out of the old
            // layout, so they can be attached again to the new frames.
            ft.detach(menuListFragment);
            if (contentFragment != null) {
                ft.detach(contentFragment);
            }
            ft.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            setContentView(R.layout.activity_home);
            getUiControls(null);
            adjustLayoutForView(getWindow().getDecorView().getRootView());
            setupHomeScreen(getWindow().getDecorView().getRootView());
            ft = getSupportFragmentManager().beginTransaction();
            ft.attach(menuListFragment);
            // The content fragment is attached again only in a single pane layout or when no
            // common dialog is showing.
            if (contentFragment != null &&
                    (Utils.isSinglePaneLayout() || isNoDialogShowing())) {
                ft.attach(contentFragment);
            }
            ft.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            if (AppController.getInstance().isCallInProgress()) {
                updateCallProgress();
            }

            if (getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW && Utils.isSinglePaneLayout()) {
                findViewById(R.id.content_frame).setVisibility(View.GONE);
                findViewById(R.id.content_tool_bar).setVisibility(View.GONE);
            }
            if (getResources().getBoolean(R.bool.isTablet)) {
                FragmentManager fragmentMgr = getCommonDialogChildManager();
                Fragment fragment = null;
                if (fragmentMgr != null)
                    fragment = fragmentMgr.findFragmentByTag(DialPadFragment.TAG);
                if (fragment != null && fragment.getView() != null && fragment.isVisible()) {
                    Utils.hideSoftKeyboard(this, fragment.getView());
                }
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toolbar.showOverflowMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }


    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = getCurrentFocus();
            if (v != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        } catch (Exception e) {
            AppLog.logException(TAG, e.getMessage(), e);
        }
    }

    private void addVoicemailMenu() {
        if (!Utils.isVoicemailEnabled()) {
            removeMenuItem(R.array.menu_voicemail, false);
        }
    }

    /**
     * The pull call entry is shown unless the resource, the config or a restriction disables it;
     * with no config loaded yet it is shown.
     */
    private void addPullCallMenu() {
        boolean isPullCallDisabled = getResources().getBoolean(R.bool.callpulldisabled);
        ConfigDetailsBean configDetailsBean = Utils.getConfigDetailsBean();
        if (!isPullCallDisabled && (configDetailsBean == null || configDetailsBean.isCallPullEnabled()) && !Utils.isCallPullRestricted()) {
            insertMenuItemBefore(R.array.menu_pullcall, R.array.menu_divider_2);
        } else {
            removeMenuItem(R.array.menu_pullcall, false);
        }
    }


    /**
     * First removes earlier link entries and every divider_3 entry after the first, so repeated
     * calls do not stack them. Then a direct config adds one entry per enabled link, and other
     * types add one Support Links entry; the group goes in at the divider's position, preceded by
     * another divider.
     */
    private void addWebLinks() {
        AppLog.d(TAG, "create Web link");

        // remove existing link buttons.

        List<MenuEntry> webLinkMenuItems = new ArrayList<>();
        boolean firstDivider = false;
        MenuEntry entry;
        Iterator<MenuEntry> itr = menuItems.iterator();

        while (itr.hasNext()) {
            entry = itr.next();

            if (entry.getId() == getResources().getInteger(R.integer.menu_support_link_id)) {
                itr.remove();
            }

            if (entry.getId() == getResources().getInteger(R.integer.menu_divider_id_3)) {
                if (firstDivider) {
                    itr.remove();
                }
                firstDivider = true;
            }
        }

        final int[] BUTTONS = {R.drawable.weblink_1, R.drawable.weblink_2, R.drawable.weblink_3};

        final int MAX_LINK_BUTTONS = BUTTONS.length;

        if (getConfigDetails() == null) {
            return;
        }

        LinkBean linkBean = getConfigDetails().getLinkBean();



        if (linkBean == null || !linkBean.isEnabled() || linkBean.getLinkSize() <= 0) {
            return;
        }

        int linkMenuEntryIndex = 0;

        List<LinkBean.Link> links = linkBean.getLinks();
        AppLog.d(TAG, "Link type: " + linkBean.getType());
        if (linkBean.getType().equals("direct")) {
            if (links != null && links.size() > 0) {
                webLinkMenuItems = new ArrayList<MenuEntry>();
                for (LinkBean.Link link : links) {

                    if (link.isEnabled()) {
                        // The index counts disabled links too, so icons follow the config
                        // position: links 0, 1, 2 and 3 get icons 1, 2, 3 and 1.
                        int iconIndex = linkMenuEntryIndex % MAX_LINK_BUTTONS;
                        int imageId = BUTTONS[iconIndex];
                        MenuEntry menuitem = new MenuEntry(
                                getResources().getInteger(R.integer.menu_support_link_id), 0, imageId);
                        menuitem.setLink(link);
                        webLinkMenuItems.add(menuitem);
                    }
                    linkMenuEntryIndex++;
                }
            }
        } else {
            if (links != null && links.size() > 0) {
                webLinkMenuItems = new ArrayList<MenuEntry>();

                MenuEntry menuitem = new MenuEntry(
                        getResources().getInteger(R.integer.menu_support_link_id), R.string.support_links, R.drawable.link);
                webLinkMenuItems.add(menuitem);
            }
        }


        if (webLinkMenuItems != null && webLinkMenuItems.size() > 0) {

            AppLog.d(TAG, "web button links size: " + webLinkMenuItems.size());
            MenuEntry searchSeparator = new MenuEntry(getResources().getInteger(
                    R.integer.menu_divider_id_3), 0, 0);
            // If the divider is not in the menu, no link entries are added.
            int idx = menuItems.indexOf(searchSeparator);
            webLinkMenuItems.add(0, searchSeparator);

            if (idx != -1) {
                menuItems.addAll(idx, webLinkMenuItems);
            }
        }
    }

	/**
	 * Finds the user's own contact in the converter's cache, else in the contact database by IMP
	 * id and then by user id, and passes it, possibly null, to openWebLink for the phone
	 * placeholders.
	 */
	public void loadContactAndOpenLink(final LinkBean.Link link, final boolean openOnPopup, final boolean enableCustomTab) {
		AppLog.debug("HomeScreenActivity", "Fetch contact details ");
		if (openOnPopup) {
			// The progress shown here is hidden in openUrl, in onLoginTokenError, or in openWebLink
			// when no URL is built.
			AppUtils.showProgress(this, "");
		}

		ContactRecord contactRecord = ContactConverter.getInstance().findContact(ContactConverter.getInstance().getCurrentId());
		if (contactRecord == null) {
			ContactDatabase contactDatabase = ((IrisApp) getApplicationContext()).getContactDatabase();
			if (contactDatabase != null) {
				UserProfileData userProfile = SessionManager.getInstance().getUserProfile();
				if (userProfile != null) {
					String impId = userProfile.getImpId();
					if (!TextUtils.isEmpty(impId)) {
						contactRecord = contactDatabase.findContact(impId);
					}
					String userId = userProfile.getUserId();
					if (contactRecord == null && !TextUtils.isEmpty(userId)) {
						contactRecord = contactDatabase.findContact(userId);
					}
				}
			}

		}
		openWebLink(contactRecord, link,enableCustomTab);
	}

	/**
	 * Without a valid session or profile the progress and any web landing view are hidden.
	 * Otherwise %(Name) placeholders in the URL are replaced, ignoring case, with user values,
	 * null becoming empty. A %(BWToken) placeholder first fetches a login token, one request at a
	 * time; other URLs open at once.
	 */
	private void openWebLink(final ContactRecord contact, final LinkBean.Link  link, boolean enableCustomTab) {
		AppLog.debug("HomeScreenActivity", "web link replace tag with value");
		if (SessionManager.getInstance().isSessionInvalid() || SessionManager.getInstance().getUserProfile() == null) {
			// No login details
			AppUtils.hideProgress();
			WebViewFragment webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);
			if (webViewFragment != null) {
				webViewFragment.setProgressVisible(false);
				webViewFragment.setViewVisibility(View.GONE);
			}
		} else {
			// Refresh session
			SessionManager.getInstance().refreshSession();

			if (SessionManager.getInstance().getServerConfig() != null && link != null && !TextUtils.isEmpty(link.getUrl())) {
				AppLog.debug("HomeScreenActivity", "login Details available");
				String url = link.getUrl();
				// For an external target an OptionalBWToken placeholder is turned into BWToken so
				// it gets a real token below; for other targets it is replaced with 0 at the end
				// of the chain.
				if(url.contains("OptionalBWToken")){
					if("ext".equalsIgnoreCase(link.getTarget())){
						url= url.replaceAll("OptionalBWToken","BWToken");
					}
				}
				String sipUsername = null;
				if (getConfigDetails() != null && getConfigDetails().getSipUsername() != null) {
					sipUsername = getConfigDetails().getSipUsername();
				}
				String workPhone = null;
				String mobilePhone = null;
				String extension = null;
				if (contact != null) {
					workPhone = AppUtils.getContactField(contact, 2, false);
					mobilePhone = AppUtils.getContactField(contact, 8, false);
					extension = AppUtils.getContactField(contact, 4, false);
				}
				final boolean isEncode = link.isEncode();
				// The mask replaces "BWToken" or "token", the "=", and the value up to the next
				// "&" or the end with "******". Example: "a?BWToken=abc&x=1" logs as "a?******&x=1"
				// and "a?x=1&token=abc" as "a?x=1&******".
				AppLog.debug("HomeScreenActivity", "Before replace url " + url.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(&|$)", "******$4"));
				// Example: "u=%(firstname)&l=%(Language)" for first name Ana and an English locale
				// becomes "u=Ana&l=en".
				url = url.replaceAll("%(\\((?i)BWUserID\\))", encodeUrlParam(SessionManager.getInstance().getBwUserId(), isEncode))
						.replaceAll("%(\\((?i)FirstName\\))", encodeUrlParam(SessionManager.getInstance().getUserProfile().getFirstName(), isEncode))
						.replaceAll("%(\\((?i)LastName\\))", encodeUrlParam(SessionManager.getInstance().getUserProfile().getLastName(), isEncode))
						.replaceAll("%(\\((?i)Username\\))", encodeUrlParam(sipUsername, isEncode))
						.replaceAll("%(\\((?i)JID\\))", encodeUrlParam(SessionManager.getInstance().getUserProfile().getImpId(), isEncode))
						.replaceAll("%(\\((?i)EMailAddress\\))", encodeUrlParam(SessionManager.getInstance().getUserProfile().getEmailAddress(), isEncode))
						.replaceAll("%(\\((?i)WorkPhone\\))", encodeUrlParam(workPhone, isEncode))
						.replaceAll("%(\\((?i)MobilePhone\\))", encodeUrlParam(mobilePhone, isEncode))
						.replaceAll("%(\\((?i)Extension\\))", encodeUrlParam(extension, isEncode))
						.replaceAll("%(\\((?i)Language\\))", encodeUrlParam(Locale.getDefault().getLanguage(), isEncode))
						.replaceAll("%(\\((?i)XSP\\))", encodeUrlParam(SessionManager.getInstance().getServerConfig().getHost(), isEncode))
						.replaceAll("%(\\((?i)OptionalBWToken\\))", "0");

				AppLog.debug("HomeScreenActivity", "After replace url " + url.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(&|$)", "******$4"));
				// Like the substitution in onLoginTokenReceived, this check ignores case, so a
				// "%(bwtoken)" placeholder also gets a login token.
				if (url.toLowerCase(Locale.ROOT).contains("%(bwtoken)")) {
					if (startAwaitLoginToken()) {
						AppLog.debug("HomeScreenActivity", "Fetch LoginToken");
						final String finalUrl = url;
						final String regex = "(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(&|$)";
						SessionManager.getInstance().requestLoginToken().subscribe(
								token -> onLoginTokenReceived(finalUrl, regex, link, enableCustomTab, token),
								throwable -> onLoginTokenError(throwable));
					} else {
						AppLog.debug("HomeScreenActivity", "Fetching LoginToken in progress");
					}
				} else {
					openUrl(link, url, enableCustomTab);
				}
			} else {
				AppUtils.hideProgress();
			}
		}
	}

	/**
	 * Puts the token in place of %(BWToken), in any case, opens the URL and frees the token slot
	 * for the next request.
	 */
	private void onLoginTokenReceived(String url, String maskRegex, LinkBean.Link link, boolean enableCustomTab, String token) throws Exception {
		AppLog.debug("HomeScreenActivity", "After replace LoginToken " + url.replaceAll(maskRegex, "******$4"));
		openUrl(link, url.replaceAll("%(\\((?i)BWToken\\))", token), enableCustomTab);
		cancelAwaitLoginToken();
	}

	private void onLoginTokenError(Throwable throwable) throws Exception {
		AppUtils.hideProgress();
		AppLog.error("HomeScreenActivity", throwable.getMessage(), throwable);
		cancelAwaitLoginToken();
	}

	/**
	 * Returns true and starts the wait when no request is pending; false tells openWebLink a
	 * request is already running.
	 */
	private boolean startAwaitLoginToken() {
		if (loginTokenTimer == null) {
			awaitLoginToken();
			return true;
		} else {
			return false;
		}
	}

	public void awaitLoginToken() {
		AppLog.debug("HomeScreenActivity", "awaitLoginToken...");
		cancelAwaitLoginToken(); // clean up previous timer if any
		loginTokenTimer = new Timer();
		// The timeout cancels and clears loginTokenTimer from the timer thread. A token arriving
		// later still opens the URL, but a second request may already have started.
		loginTokenTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				AppLog.debug("HomeScreenActivity", "LoginToken wait time out");
				cancelAwaitLoginToken();
			}
		}, 20000L);
	}

	public void cancelAwaitLoginToken() {
		if (loginTokenTimer != null) {
			AppLog.debug("HomeScreenActivity", "cancelAwaitLoginToken...");
			loginTokenTimer.cancel();
			loginTokenTimer = null;
		}
	}

	/**
	 * Null becomes empty; otherwise the value is percent-encoded with Uri.encode when the link
	 * asks for encoding, for example "a b" becomes "a%20b". If encoding throws, the raw value is
	 * used.
	 */
	private String encodeUrlParam(String value, boolean isEncode) {
		try {
			if (value == null) {
				return "";
			} else {
				return (isEncode ? Uri.encode(value, "UTF-8") : value);
			}
		} catch (Exception e) {
			AppLog.error("HomeScreenActivity", e.getMessage(), e);
			return value;
		}

	}

	/**
	 * Skipped while backStackChangeSuppressed is set. A popup request with a web landing fragment
	 * loads the URL there, storing it as landing page parameters when the link is the landing
	 * page; a main target fills the link view; anything else opens in an external viewer.
	 */
	private void openUrl(LinkBean.Link link, String authUrl, boolean enableCustomTab) {
		try {
			if (backStackChangeSuppressed) return;

			AppUtils.hideProgress();
			AppLog.debug("HomeScreenActivity", "encoded url: " + authUrl.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(&|$)", "******$4"));

			final WebViewFragment webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);

			// support load url in current popup html fragment
			if (!enableCustomTab && webViewFragment != null) {
				final String url = link.getUrl();
				if (url.equalsIgnoreCase(webViewFragment.getUrl())) {
					AppPreferences.putString("landing_page_url_params", authUrl);
				}

				runOnUiThread(() -> loadLandingPageUrl(webViewFragment,authUrl));
			} else if (link.getTarget()!=null &&link.getTarget().equalsIgnoreCase("main")) {
				// open in current web view page
				runOnUiThread(() -> HomeScreenActivity.this.updateWebLinkUrl(authUrl));
			} else {
				//open in tab
				AnalyticsTracker.getInstance().sendEvent("Web Link");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(authUrl));
				startActivity(intent);
			}
		} catch (Exception e) {
			AppLog.error("HomeScreenActivity", e.getMessage(), e);
		}
	}

	private static void loadLandingPageUrl(WebViewFragment webViewFragment, String authUrl){
		webViewFragment.loadUrl(authUrl);
	}

	private void updateWebLinkUrl(String url) {
		LinkViewFragment linkViewFragment = (LinkViewFragment) getSupportFragmentManager().findFragmentByTag(LinkViewFragment.TAG);
		if (linkViewFragment != null) {
			linkViewFragment.setUrl(url);
		}
	}


	public void launchWebLinkFragment(LinkBean.Link link) {
		AppLog.info("HomeScreenActivity", "Launching Web Link View Fragment");
		LinkViewFragment fragment = new LinkViewFragment();
		fragment.setLink(link);
		fragment.setListener(null);
		getNavigator().addFragment(fragment, LinkViewFragment.TAG);
		// The link's placeholders are filled once the screen is there, which then shows the filled URL.
		handler.post(() -> loadContactAndOpenLink(link, false, true));
	}

	public void dismissWebLinkFragment() {
		LinkViewFragment linkViewFragment = (LinkViewFragment) getSupportFragmentManager().findFragmentByTag(LinkViewFragment.TAG);
		if (linkViewFragment != null) {
			linkViewFragment.dismiss();
			refreshContent(false);
		} else {
			navigateBack(false);
		}
	}

	/**
	 * Types 1, 2 and 3 come from requestNewSipCall, requestSipTransfer and requestSipConference.
	 * Tablets show the call screen in the common dialog with fragmentId 2003; phones call
	 * endCurrentCall first and then slide it in.
	 */
	public void showCallFragment(int callType) {
		Bundle bundle = new Bundle();
		bundle.putInt("type", callType);
		if (getResources().getBoolean(R.bool.isTablet)) {
			bundle.putInt("fragmentId", 2003);
			showCommonDialog(bundle);
		} else {
			CallController.getInstance().endCurrentCall();
			launchNewCallFragment(bundle, null);
		}
	}

	/**
	 * Launches new call fragment
	 *
	 * @param bundle
	 */
	public void launchNewCallFragment(Bundle bundle, FragmentManager fragmentManager) {
		// A contact detail dialog is dismissed first, and an expanded search collapsed, before the
		// call screen is added.
		ContactDetailDialogFragment dialogFragment = (ContactDetailDialogFragment) getSupportFragmentManager()
				.findFragmentByTag("ContactDetailDialogFragment");
		if (dialogFragment != null) {
			dialogFragment.dismiss();
		}
		if (toolbar != null) {
			toolbar.collapseActionView();
		}
		AppLog.info("HomeScreenActivity", "Launching New Call Fragment");
		CallFragment fragment = new CallFragment();
		fragment.setArguments(bundle);
		FragmentTransaction transaction;
		if (fragmentManager == null) {
			transaction = getSupportFragmentManager().beginTransaction();
		} else {
			transaction = fragmentManager.beginTransaction();
		}
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		transaction.replace(R.id.content_frame, fragment, CallFragment.TAG);
		transaction.addToBackStack(CallFragment.TAG);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Launches new dialpad fragment
	 */
	public void launchDialpadFragment(int sipCallType, int fragmentId, FragmentManager fragmentManager) {
		AppLog.info("HomeScreenActivity", "Launching Dialpad Fragment");
		DialPadFragment dialPadFragment = new DialPadFragment();

		Bundle b = new Bundle();
		b.putInt("sip_type", sipCallType);
		b.putInt("type", fragmentId);
		dialPadFragment.setArguments(b);
		FragmentTransaction transaction;
		if (fragmentManager == null) {
			transaction = getSupportFragmentManager().beginTransaction();
		} else {
			transaction = fragmentManager.beginTransaction();
		}
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		transaction.replace(R.id.content_frame, dialPadFragment, DialPadFragment.TAG);
		transaction.addToBackStack(DialPadFragment.TAG);
		transaction.commitAllowingStateLoss();

	}
	/**
	 * Does nothing when a refreshable screen is already in the content frame. Otherwise closes the
	 * contact detail and call dialogs, then opens voicemail, id 1025, in the common dialog on
	 * tablets or through launchFragment on phones.
	 */
	public void showVoiceMail() {
		AppLog.debug("HomeScreenActivity", "Voice mail action");
		drawerLayout.closeDrawers();

		FragmentManager fragmentManager = null;
		if (getResources().getBoolean(R.bool.isTablet)) {
			fragmentManager = getCommonDialogChildManager();
		} else {
			fragmentManager = getSupportFragmentManager();
		}

		if (fragmentManager != null) {
			Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
			if (fragment instanceof RefreshableFragment) {
				AppLog.debug("HomeScreenActivity", "Voice mail fragment is already in foreground");
				return;
			}
		}

		Fragment contactDetailFragment = getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment");
		if (contactDetailFragment instanceof ContactDetailDialogFragment) {
			((ContactDetailDialogFragment) contactDetailFragment).dismissAllowingStateLoss();
		}

		Fragment callDialog = getSupportFragmentManager().findFragmentByTag("calldialogfragment");
		if (callDialog instanceof CallFragmentBase) {
			((CallFragmentBase) callDialog).dismissAllowingStateLoss();
		}

		if (getResources().getBoolean(R.bool.isTablet)) {
			Bundle bundle = new Bundle();
			bundle.putInt("fragmentId", 1025);
			bundle.putInt("position", 0);
			showCommonDialog(bundle);

		} else {
			launchFragment(0, 1025, null, null);
		}
	}

	public void requestNewSipCall() {
		AppLog.info("HomeScreenActivity", "Request New Sip Call");
		showCallFragment(1);
	}

	public void requestSipTransfer() {
		AppLog.info("HomeScreenActivity", "Request Sip Transfer ");
		showCallFragment(2);
	}

	public void requestSipConference() {
		AppLog.info("HomeScreenActivity", "Request Sip Conference ");
		showCallFragment(3);
	}

	@Override
	public void onCallStateChanged(com.belrito.android.common.calls.Call call, boolean incoming) {
		if (CallController.getInstance().hasActiveCall()) {
			CallController.getInstance().clearActiveCall();
		}
	}

	@Override
	public void onShowXsiCall() {
		AppLog.info("HomeScreenActivity", "Show Xsi Call");
		new Handler().post(HomeScreenActivity::dispatchXsiCall);
	}

	private static void dispatchXsiCall() {
		CallController.getInstance().showActiveCall();
	}

	/**
	 * Reuses the dial pad dialog when one exists; executePendingTransactions makes sure it is
	 * added before the method returns.
	 */
	@Override
	public void onShowDialpadTab() {
		AppLog.info("HomeScreenActivity", "Show Dialpad Tab");
		final DialPadDialogFragment dialPadDialogFragment;
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("DialPadDialogFragment");
		if (fragment == null) {
			dialPadDialogFragment = new DialPadDialogFragment();
		} else {
			dialPadDialogFragment = (DialPadDialogFragment) fragment;
		}
		if (!dialPadDialogFragment.isAdded()) {
			getNavigator().addFragment(dialPadDialogFragment, "DialPadDialogFragment");
			getSupportFragmentManager().executePendingTransactions();
		}
	}


	/**
	 * With a peer key, each stored group chat whose room title equals the key opens the
	 * participants screen; without one, the call's remote contacts are shown as conference
	 * participants.
	 */
	@Override
	public void onCallStarted(com.belrito.android.common.calls.Call call) {
		String peerKey = CallController.getInstance().getCallPeerKey(call);
		if (!TextUtils.isEmpty(peerKey)) {
			Observable.fromIterable(MessageStore.getInstance().getMessages())
					.filter(messageBean -> isGroupChatForPeer(peerKey, messageBean))
					.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<Object>() {
				@Override
				public void onNext(Object item) {
					MessageBean messageBean = (MessageBean) item;
					openParticipantsFragment(getPeerId(messageBean), peerKey);
				}

				@Override
				public void onError(Throwable e) {
					AppLog.debug("HomeScreenActivity",e.getMessage());
				}

				@Override
				public void onComplete() {

				}
			});

		} else {
			showConferenceParticipants(call.getRemoteContactInfosList());
		}
	}

	private boolean isGroupChatForPeer(String peerKey, MessageBean messageBean) throws Exception {
		return "groupchat".equalsIgnoreCase(messageBean.getType()) && peerKey.equalsIgnoreCase(getRoomTitle(messageBean));
	}


	@Override
	public void onVoicemailRequested() {
		runWhenReady(this::showVoicemailOrDefault);
	}

	/**
	 * When SIP is not ready a dial pad with type 0 opens instead of voicemail; voicemail itself
	 * also needs a server config.
	 */
	private void showVoicemailOrDefault() {
		if (CallController.getInstance().isSipReady()) {
			if (SessionManager.getInstance().getServerConfig() != null) {
				showVoiceMail();
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("type", 0);
			showDialPad(bundle, null);
		}
	}


	@Override
	public void onCallLogRequested() {
		if (AppUtils.isCallLogEnabled()) {
			AppLog.info("HomeScreenActivity", "Show call log Tab");
			CallController.getInstance().endCurrentCall();
			showCallsFragment(null, null);
		}
	}

	/**
	 * Walks the fragment tree depth first and dismisses every BaseDialogFragment found at any
	 * level.
	 */
	public void dismissAllDialogs(FragmentManager fragmentManager) {
		AppLog.info("HomeScreenActivity", "dismiss all dialogs");
		List<Fragment> fragments = fragmentManager.getFragments();
		for (Fragment fragment : fragments) {
			if (fragment != null) {
				if (fragment instanceof BaseDialogFragment) {
					((BaseDialogFragment) fragment).dismissAllowingStateLoss();
				}
				dismissAllDialogs(fragment.getChildFragmentManager());
			}
		}
	}



	/**
	 * Updates the voice mail count label
	 */
	public void refreshVoicemailCount() {
		AppLog.debug("HomeScreenActivity", "update vm count");
		refreshPresence();
		updateHamburgerIcon();
	}

	public void refreshVoicemailBadge() {
		AppLog.debug("HomeScreenActivity", "update vm count");
		refreshPresence();
		updateHamburgerIcon();
	}

	public void updateOutgoingCallMenu() {
		if (menuAdapter != null) {
			MenuEntry voipEntry = menuAdapter.findEntryById(getResources().getInteger(R.integer.menu_use_voip));
			if (voipEntry != null) {
				boolean selected = false;
				if (CallController.getInstance().isVoipMenuEnabled()) {
					if (CallSettings.getInstance().getOutgoingCallOption() == 3) {
						selected = true;
					}
				}
				AppLog.debug("HomeScreenActivity", "Outgoing Call Option :" + selected);
				voipEntry.setSelected(selected);
				refreshPresence();
			}
		}
	}

	/**
	 * The title gets the medium size only when the subtitle exists and is visible. Otherwise it
	 * gets the navigation size, and a null title is left alone.
	 */
	public void setTitleTextSize(TextView subtitle, TextView title) {
		if (title != null) {
			if (subtitle != null) {
				if (subtitle.getVisibility() == View.VISIBLE) {
					title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							getResources().getDimension(R.dimen.FixedMediumStyle));
				} else {
					title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							getResources().getDimension(R.dimen.FixedNavigationStyle));
				}
			} else {
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.FixedNavigationStyle));
			}
		}
	}

	/**
	 * False only between onPause and the next onResume.
	 */
	public boolean isForeground() {
		return !paused;
	}

	/**
	 * Maps the URI host to a menu id and opens it as a drawer tap would, with tablets using the
	 * common dialog for ids shouldShowMenuItem accepts. weblink opens the direct link whose ref
	 * matches the ref query parameter, or the links list otherwise; close dismisses a link view.
	 * Unknown hosts return false.
	 */
	public boolean handleDeepLink(Uri uri, View rootView) {
		String deeplinkTag = "DeepLink";
		String host = uri.getHost();
		String status = "unrecognized scheme";

		int fragmentId = -1;
		String refId = uri.getQueryParameter("ref");
		switch (host) {
			case "messages":
				fragmentId = 1001;
				break;
			case "callhistory":
				// callhistory with call history disabled opens nothing but is still tracked and
				// returns true.
				if (AppUtils.isCallHistoryEnabled()) {
					fragmentId = 1010;
				}
				break;
			case "favorites":
				fragmentId = 1005;
				break;
			case "groups":
				fragmentId = 1006;
				break;
			case "directory":
				fragmentId = 1007;
				break;
			case "availability":
				fragmentId = 1031;
				break;
			case "dialpad":
				fragmentId = 1009;
				break;
			case "voicemail":
				fragmentId = 1025;
				break;
			case "about":
				fragmentId = 1019;
				break;
			case "settings":
				fragmentId = 1015;
				break;
			case "profile":
				fragmentId = 1032;
				break;
			case "location":
				fragmentId = 1033;
				break;
			case "callroom":
				fragmentId = 1002;
				break;
			case "callsettings":
				fragmentId = 1034;
				break;
			case "weblink":
                AppLog.info(TAG, "Launching Support Links fragment");
				ConfigDetailsBean configBean = getConfigDetails();
                if(configBean != null) {
                    LinkBean linkBean = configBean.getLinkBean();

                    if (linkBean != null && linkBean.getType().equals("direct")) {
                        int count = (linkBean != null && linkBean.getLinks() != null) ? linkBean.getLinks()
                                .size() : 0;

                        for (int i = 0; i < count; i++) {
                            String refObj = linkBean.getLinks().get(i).getRef();
                            if (!TextUtils.isEmpty(refObj) && !TextUtils.isEmpty(refId) && refObj.equalsIgnoreCase(refId)) {
                                LinkBean.Link link = linkBean.getLinks().get(i);
                                if (link != null && link.getUrl() != null) {
                                    if(link.getTarget() != null && link.getTarget().equalsIgnoreCase("main")){
                                        launchWebLinkFragment(link);
                                    }else {
                                        loadContactAndOpenLink(link, true, true);
                                    }

                                    status = "OK";
                                    break;
                                }
                            }
                        }
                    } else {
                        fragmentId = 1018;
                    }

                }
				break;
			case "close":
				dismissWebLinkFragment();
				return true;
			default:
				AppLog.debug(deeplinkTag,"URL not supported");
				return false;
		}

		if (fragmentId != -1) {
			status = "OK";
			if (getResources().getBoolean(R.bool.isTablet)
					&& shouldShowMenuItem(fragmentId)) {
				Bundle bundle = new Bundle();
				bundle.putInt("fragmentId", fragmentId);
				showCommonDialog(bundle);
			} else {
				launchFragment(-1, fragmentId, null, rootView);
			}

		}
		AnalyticsTracker.getInstance().getTracker()
				.trackEvent(uri.toString(), status);
		return true;
	}

	public ConfigDetailsBean getConfigDetails() {
		return AppUtils.loadConfigDetails();
	}


	/**
	 * Checks the menu-frame fragment against the landing page type; a mismatch resets to the
	 * landing page at once if the drawer is closed, or marks the reset as pending for onResume. A
	 * null fragment never counts as a mismatch.
	 */
	private boolean isFragmentMismatched(Fragment fragment) {
		if (fragment == null) {
			return false;
		}
		boolean isMismatched = false;
		DeploymentModel.TargetType landingPageType = getLandingPageType();
		if ((landingPageType == DeploymentModel.TargetType.MESSAGING && !(fragment instanceof MessagingFragment)) ||
				(landingPageType == DeploymentModel.TargetType.RECENT_CALLS && !(fragment instanceof RecentCallsFragment)) ||
				(landingPageType == DeploymentModel.TargetType.WEB_VIEW && !(fragment instanceof WebViewFragment)) ||
				(landingPageType == DeploymentModel.TargetType.DIAL_PAD && !(fragment instanceof DialPadFragment))) {
			isMismatched = true;
		}

		// the shown fragment is not the landing page: reset now or mark the reset as pending
		if (isMismatched) {
			if (getDrawerController().isClosed()) {
				resetToLandingPage();
			} else {
				getDrawerController().setResetPending(true);
			}
		}

		return isMismatched;
	}

	private void updateEmptyMessage() {
		if (emptyMessageView != null) {
			DeploymentModel.TargetType landingPageType = getLandingPageType();
			if (landingPageType == DeploymentModel.TargetType.MESSAGING) {
				emptyMessageView.setText(R.string.no_message_selected);
			} else if (landingPageType == DeploymentModel.TargetType.RECENT_CALLS) {
				emptyMessageView.setText(R.string.no_call_selected);
			} else {
				emptyMessageView.setText("");
			}
		}
	}

	/**
	 * Reset to landing page and clean all backstack entries
	 */
	public void resetToLandingPage() {
		// clean backstack
		while(getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStackImmediate();
		}

		DeploymentModel.TargetType landingPageType = getLandingPageType();
		if (landingPageType == DeploymentModel.TargetType.WEB_VIEW) {
			// Force refresh is asked for only when no config is loaded.
			showPrimaryWebFragment(getConfigDetails() == null);
		} else if (landingPageType == DeploymentModel.TargetType.RECENT_CALLS) {
			showCallsFragment(null, null);
		} else if (landingPageType == DeploymentModel.TargetType.DIAL_PAD) {
			showDialPad(null, null);
		} else {
			openMessages(null, null);
		}
		updateEmptyMessage();

		getDrawerController().setResetPending(false);
	}

	public Dialog getDialog() {
		return dialog;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Refresh the content of the left fragment
	 */
	public void refreshCurrentMenu() {
		if (isOnRootScreen()) {
			Fragment fragment = getSupportFragmentManager()
					.findFragmentById(R.id.menu_frame);
			if (fragment instanceof MessagingFragment) {
				((MessagingFragment) fragment).refreshMessages();
			} else if (fragment instanceof RecentCallsFragment) {
				((RecentCallsFragment) fragment).refreshCalls();
			} else if (fragment instanceof DialPadFragment) {
				((DialPadFragment) fragment).refresh();
			}
		}
	}

	/**
	 * After a group chat join push: refreshes the conversation list in the menu frame.
	 */
	private void refreshGroupChats() {
		refreshCurrentMenu();
	}

	/**
	 * Check if the content frame is empty
	 */
	public boolean isContentFrameEmpty() {
		Fragment fragment = getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		return fragment == null || !fragment.isAdded();
	}

	/**
	 * Check if currently in messaging
	 * @return true if it is in messaging, false otherwise.
	 */
	public boolean isMessagingShown() {
		boolean shown = false;
		if (getResources().getBoolean(R.bool.isTablet)) {
			SplitViewFragment splitviewFragment = (SplitViewFragment) getSupportFragmentManager()
					.findFragmentByTag("SplitViewFragment");
			if (splitviewFragment != null) {
				if (splitviewFragment.hasChildFragment(MessagingFragment.TAG)
						|| splitviewFragment.hasChildFragment(MessageDetailsFragment.TAG)) {
					shown = true;
				}
			}

		} else {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
			if (fragment instanceof MessagingFragment) {
				shown = true;
			} else {
				fragment = getSupportFragmentManager()
						.findFragmentById(R.id.content_frame);
				if (fragment instanceof MessagingFragment || fragment instanceof MessageDetailsFragment) {
					shown = true;
				}
			}
		}
		return shown;
	}

	/**
	 * Refresh content if it is in the landing screen or force is true.
	 */
	public void refreshContent(boolean isForce) {
		if (getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW) {
			Fragment leftFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
			if (leftFragment instanceof WebViewFragment) {
				// The web landing page reloads only at the root, with one back stack entry, or
				// when forced.
				if (getSupportFragmentManager().getBackStackEntryCount() == 1 || isForce) {
					((WebViewFragment) leftFragment).reloadPage();
				}
			}
		}

		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (fragment instanceof RefreshableFragment) {
			((RefreshableFragment)fragment).onRefresh();
		}
	}

	/**
	 * The stored value is an ordinal into TargetType; -1 or a value outside the enum gives
	 * MESSAGING. For example 2 gives the third declared constant.
	 */
	public DeploymentModel.TargetType getLandingPageType() {
		// if landing page was saved, use the landing page from preferences
		int savedLandingPage = AppPreferences.getInt("landing_page", -1);

		if (savedLandingPage != -1) {
			// load the landing page saved in preference
			try {
				return DeploymentModel.TargetType.values()[savedLandingPage];
			} catch (Exception ex) {
				AppLog.error(TAG, "Error while get landing page", ex);
			}
		}
		return DeploymentModel.TargetType.MESSAGING;
	}

	/**
	 * Notification and widget settings actions open call control settings: in the common dialog
	 * with fragmentId 2006 on tablets, or in the content frame on phones unless it is already
	 * open, trimming the stack to one entry first when no settings screen is showing.
	 */
	private void handleSettingIntent(Intent intent) {
		AppLog.debug(TAG, "handleSettingIntent");
		if (null != intent) {
			if ("notification_settings".equalsIgnoreCase(intent.getAction())
					|| "widget_settings".equalsIgnoreCase(intent.getAction())) {
				if(intent.getAction().equalsIgnoreCase("notification_settings")) {
					AnalyticsTracker.getInstance().sendEvent("Settings - Notification",
							"call control settings - notification");
				} else {
					AnalyticsTracker.getInstance().sendEvent("Settings - Widget",
							"call control settings - widget");
				}
				if (getResources().getBoolean(R.bool.isTablet)) {
					Bundle bundle = new Bundle();
					bundle.putInt("fragmentId",
							2006);
					bundle.putBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM",
							AppUtils.isLaunchCallFrom());

					showCommonDialog(bundle);
				} else {

					final FragmentManager fragManager = getSupportFragmentManager();
					Fragment fragment = fragManager
							.findFragmentByTag(CallControlSettingsFragment.TAG);
					if (fragment != null) {
						return;
					}

					FragmentTransaction fragTransaction = fragManager
							.beginTransaction();
					fragTransaction.setCustomAnimations(
							R.anim.slide_in_right, R.anim.slide_out_left,
							R.anim.slide_in_left, R.anim.slide_out_right);

					if (!(getSupportFragmentManager().findFragmentById(
							R.id.content_frame) instanceof SettingsFragment)) {
						while (fragManager.getBackStackEntryCount() > 1) {
							fragManager.popBackStackImmediate();
						}
					}
					CallControlSettingsFragment settingsFragment = new CallControlSettingsFragment();
					Bundle args = new Bundle();
					args.putBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM",
							AppUtils.isLaunchCallFrom());
					settingsFragment.setArguments(args);
					fragTransaction.replace(R.id.content_frame, settingsFragment,
							CallControlSettingsFragment.TAG);
					// The entry has no name, so tag-based pops such as clearBackStackExceptCurrent
					// compare against null here.
					fragTransaction.addToBackStack(null);
					if (menuItem != null && menuItem.isActionViewExpanded()) {
						menuItem.collapseActionView();
					}
					fragTransaction.commitAllowingStateLoss();

				}
			}
		}
	}

	/**
	 * Update state of fragments
	 *
	 * @param fragmentManager
	 *            fragment manager
	 * @param active
	 *            active status
	 */
	private void updateFragmentsState(FragmentManager fragmentManager,
			boolean active) {
		List<Fragment> fragments = fragmentManager
				.getFragments();
		for (Fragment fragment : fragments) {
			if (fragment != null) {
				// Only fragments attached to an activity are told their state; the walk still
				// descends into every child manager.
				if (fragment.getActivity() != null) {
					if (fragment instanceof StateAwareFragment) {
						((StateAwareFragment) fragment)
								.setActive(active);
					} else if (fragment instanceof StateAwareListFragment) {
						((StateAwareListFragment) fragment)
								.setActive(active);
					} else if (fragment instanceof StateAwarePagerFragment) {
						((StateAwarePagerFragment) fragment)
								.setActive(active);
					}
				}
				updateFragmentsState(
						fragment.getChildFragmentManager(), active);
			}
		}
	}

	/**
	 * With the widget enabled by both feature and resource, updateWidget gets 1 and the signed-in
	 * notification, or its call-from variant, is posted; otherwise the call control notification
	 * is turned off and the widget gets 2, as in signOutReceiver.
	 */
	public void updateXsiWidget(final Context context) {
		if (AppUtils.isXsiWidgetEnabled()
				&& getResources().getBoolean(R.bool.xsiWidgetEnabled)) {
			AppLog.debug(TAG, "update XSI Widget");
			AppUtils.updateWidget(1,
					CallFeatureWidgetProvider.class);
			if (AppUtils.isCallFromOn() || AppUtils.isCallFromConfigured()) {
				AppUtils.showNotification(this,
						"notification_signin_call_from");
			} else {
				AppUtils.showNotification(this,
						"notification_signin");
			}
		} else {
			AppPreferences.setBoolean("call_control_notification",
					false);
			AppUtils.showNotification(context,
					"notification_signout");
			AppUtils.updateWidget(2,
					CallFeatureWidgetProvider.class);
		}
	}

	public void refreshRefreshableFragment() {
		FragmentManager fragmentManager;
		if (getResources().getBoolean(R.bool.isTablet)) {
			fragmentManager = getCommonDialogChildManager();
		} else {
			fragmentManager = getSupportFragmentManager();
		}
		if (fragmentManager != null) {
			RefreshableFragment fragment = (RefreshableFragment) fragmentManager
					.findFragmentByTag(RefreshableFragment.TAG);
			if (fragment != null) {
				fragment.refresh();
			}
		}
	}

	/**
	 * With accessibility on, the messaging list behind other screens is made visible to screen
	 * readers again; hideMessagingForAccessibility below hides it and its children.
	 */
	public void showMessagingForAccessibility() {
		if (accessibilityManager != null
				&& accessibilityManager.isEnabled()) {
			final MessagingFragment msgFrag = (MessagingFragment) getSupportFragmentManager()
					.findFragmentByTag(MessagingFragment.TAG);
			if (msgFrag != null && msgFrag.getView() != null) {
				// Setting visibility of messaging view for accessibility
				msgFrag.getView().setImportantForAccessibility(
						View.IMPORTANT_FOR_ACCESSIBILITY_YES);
			}
		}
	}

	public void hideMessagingForAccessibility() {
		if (accessibilityManager != null
				&& accessibilityManager.isEnabled()) {
			final MessagingFragment msgFrag = (MessagingFragment) getSupportFragmentManager()
					.findFragmentByTag(MessagingFragment.TAG);
			if (msgFrag != null && msgFrag.getView() != null) {
				msgFrag.getView().setImportantForAccessibility(
						View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
			}
		}
	}

	/**
	 * Room state 2 shows only the join button; state 1 shows join or leave by room membership and
	 * the call room button when available; any other state hides the header. The call button is
	 * also hidden for an unreachable contact, and the container hides when both buttons are gone.
	 */
	private void updateRoomButtons() {
		Contact currentContact = ContactManager.getInstance()
				.getCurrentContact();
		int roomState = RoomManager.getInstance().getRoomState(currentContact);
		UserProfileData profile = UserProfileManager.getInstance()
				.getUserProfile();
		if (roomState == 2) {
			headerText.setVisibility(View.VISIBLE);
			headerText.setText(R.string.join_room);
			callRoomIdText.setVisibility(View.GONE);
			if (emptyStateLayout.getVisibility() == View.GONE) {
				emptyStateLayout.setVisibility(View.VISIBLE);
			}
		} else if (roomState == 1) {
			headerText.setVisibility(RoomManager.getInstance()
					.isCallRoomEnabled() ? View.VISIBLE : View.GONE);
			callRoomIdText
					.setVisibility(RoomManager.getInstance()
							.isRoomCallAvailable(currentContact) ? View.VISIBLE : View.GONE);
			callRoomIdText
					.setText(AppUtils.isJoinRoomEnabled() ? R.string.join_room
							: R.string.call_room);
			if (null != profile) {
				String room = RoomManager.getInstance().getRoomId(
						profile.getUserId(), profile.getImpId());
				if (ChatRoomManager.getInstance().isInRoom(room)) {
					headerText.setText(R.string.menu_leave_room);
				} else {
					headerText.setText(R.string.join_room);
				}
			}
			if (!RoomManager.getInstance().isCallRoomEnabled()
					&& !RoomManager.getInstance().isRoomCallAvailable(currentContact)) {
				emptyStateLayout.setVisibility(View.GONE);
			}
		} else {
			headerText.setVisibility(View.GONE);
		}
		boolean isRoom = roomState == 2;
		Contact latestContact = ContactManager.getInstance()
				.getCurrentContact();
		if (!isRoom) {
			callRoomIdText
					.setVisibility(RoomManager.getInstance().isRoomCallAvailable(
							currentContact) ? View.VISIBLE : View.GONE);
			if (null != latestContact) {
				if (!AppUtils.isGuestUser()) {
					if (!RoomManager.getInstance().isContactReachable(latestContact)) {
						callRoomIdText.setVisibility(View.GONE);
					}
				}
			}
		}

		if (!AppUtils.isGuestUser()) {
			callRoomIdText.setOnLongClickListener(this);
		}

		// Change container visibility based on callRoomId and header
		if (callRoomIdText.getVisibility() == View.GONE
				&& headerText.getVisibility() == View.GONE) {
			emptyStateLayout.setVisibility(View.GONE);
		} else {
			emptyStateLayout.setVisibility(View.VISIBLE);
		}
	}

	public String getSelectedWindowId() {
		FragmentManager fm = getSplitViewChildManager();
		if (fm == null) {
			fm = getSupportFragmentManager();
		}
		MessageDetailsFragment fragment = (MessageDetailsFragment) fm.findFragmentByTag(MessageDetailsFragment.TAG);
		if (fragment != null) {
			MessageBean msg = fragment.getCurrentMessage();
			if (msg != null) {
				return msg.getWindowId();
			}
		}
		return null;
	}

	public boolean isSelectedWindow(String windowId) {
		if (!TextUtils.isEmpty(windowId)) {
			return (windowId.equalsIgnoreCase(getSelectedWindowId()));
		} else {
			return false;
		}
	}

	public void onCallEnded() {
		AppLog.debug(TAG, "ended");
		AppLog.debug("AutomaticUpdateCheck", "From - onCallended");
		if (activityResumed) {
			checkForUpgrade();
			activityResumed = false;
		}
		handler.postDelayed(() -> refreshServerData(), 1000L);
	}

	private void refreshServerData() {
		fetchPresence(0L, true);
		refreshCurrentFragment();
	}

	/**
	 * Sends a presence request when none was sent yet or more than waitTime ms have passed; with
	 * waitTime 10000 a call 4 s after the last request is skipped. Only with reLoadPage does the
	 * answer refresh the drawer and a web landing page. The timestamp is taken when the request is
	 * sent.
	 */
	private void fetchPresence(long waitTime, final boolean reLoadPage) {
		if (AppUtils.isPresenceEnabled()) {
			if (lastPresenceFetchTime == 0L
					|| (System.currentTimeMillis() - lastPresenceFetchTime) > waitTime) {

				retrofit2.Callback<PresenceInfoResponse>  callback = reLoadPage ? new retrofit2.Callback<PresenceInfoResponse>() {
					@Override
					public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
						refreshOnUiThread();
						if (getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW) {
							Fragment leftFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
							if (leftFragment instanceof WebViewFragment) {
								WebViewFragment webFragment = (WebViewFragment) leftFragment;
								webFragment.refreshPage();
							}
						}
					}

					@Override
					public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {

					}
				} : null;
				ApiClient.getInstance().requestPresenceInfo(callback);
				lastPresenceFetchTime = System.currentTimeMillis();
			}
		}
	}

	public void scheduleVoipMenuUpdate(final boolean forceUpdate) {
		rootView.post(() -> updateVoipMenuItem(forceUpdate));
	}

    /**
     * Rebuilds the drawer only when the VoIP entry's presence disagrees with the VoIP setting, or
     * when forced; skipped during a launch_login start and before the adapter exists.
     */
    private void updateVoipMenuItem(final boolean forceUpdate) {
		if (rootView != null && !getIntent().getBooleanExtra("launch_login", false)) {
			if (menuAdapter == null) {
				return;
			}
			MenuEntry entry = menuAdapter.findEntryById(getResources().getInteger(
					R.integer.menu_use_voip));
			boolean voipEnabled = AppUtils.isVoipEnabled();
			if ((voipEnabled && entry == null)
					|| (!voipEnabled && entry != null) || forceUpdate) {
				AppLog.debug(TAG, "VOIP option not listed, update slider menu list");
				updateSliderMenu();
			}
		}
	}

    /**
     * Finds the overflow button by its "More" content description on each layout pass, pads and
     * tints it, and removes the listener once found; passes that find nothing keep the listener.
     */
    public void tintOverflowButton() {

        final ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                try {

                    final ArrayList<View> outViews = new ArrayList<View>();
                    decorView.findViewsWithText(outViews, getResources().getString(R.string.more), View
                            .FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

                    if (!outViews.isEmpty() && outViews.get(0) != null) {

                        if (outViews.get(0) instanceof AppCompatImageView) {
                            AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);
                            overflow.setPadding((int) getResources().getDimension
                                            (R.dimen.overflow_menu_left_margin), 0,
                                    (int) getResources().getDimension(R.dimen
                                            .overflow_menu_right_margin), 0);
                            overflow.setColorFilter(Branding.resolveColor(HomeScreenActivity.this, R
                                    .color.ContentBackground), PorterDuff.Mode.SRC_ATOP);
                        } else if (outViews.get(0) instanceof AppCompatImageButton) {
                            AppCompatImageButton overflow = (AppCompatImageButton) outViews.get(0);
                            overflow.setPadding((int) getResources().getDimension(R.dimen
                                            .overflow_menu_left_margin), 0,
                                    (int) getResources().getDimension(R.dimen.overflow_menu_right_margin), 0);
                            overflow.setColorFilter(Branding.resolveColor(HomeScreenActivity.this,
                                    R.color.ContentBackground), PorterDuff.Mode.SRC_ATOP);
                        }

                        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                } catch (Exception e) {
                    AppLog.error(TAG, "Error while setting OverflowButtonColor", e);
                }
            }
        });
    }

    /**
     * Skipped for a messaging landing page. With auto join on, a stale selected window is cleared,
     * and the messaging list opens unless a list or chat host is already there.
     */
    public void autoLaunchRecentRoom() {

        if (getLandingPageType() == DeploymentModel.TargetType.MESSAGING) {
            return;
        }

        boolean autoJoinRoom = AppUtils.isAutoJoinRoomEnabled();

        if (autoJoinRoom) {


            IntentRouter router = IntentRouter.getInstance();
            String selectedWindow = router.getSelectedWindowId();
            if (isSelectedWindow(selectedWindow)) {
                router.setSelectedWindowId(null);
            }

            FragmentManager childManager;
            if (getResources().getBoolean(R.bool.isTablet)) {
                childManager = getSplitViewChildManager();
            } else {
                childManager = getSupportFragmentManager();
            }

            if (childManager != null && ((childManager.findFragmentByTag(MessagingFragment.TAG) != null) || childManager
                    .findFragmentByTag(ChatHostFragment.TAG) != null)) {
                return;
            }

            AppLog.debug(TAG, "launch recent joined room");
            openDefault();
        }
    }

    /**
     * Needs a recorded last check time; 0 skips the check. If the last check is more than a day
     * old, the config is fetched and saved before the check, otherwise the check runs straight
     * away.
     */
    public void checkForUpgrade() {

        if (!AppUtils.isUpgradeCheckEnabled()) {
            return;
        }

        long lastCheckTime = AppPreferences.getLastUpgradeCheckTime();

        if (lastCheckTime == 0) {
            return;
        }

        long currentTime = System.currentTimeMillis();

        // Refresh the configuration first when the last check is more than a day old
        if ((currentTime - lastCheckTime) > DateUtils.DAY_IN_MILLIS) {
            ApiClient.getInstance().fetchConfigDetails()
                    .toFlowable(BackpressureStrategy.LATEST)
                    .flatMap(result -> {
                        ConfigManager.saveConfig(result);
                        return loginController.runUpgradeCheck(HomeScreenActivity.this);
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> AppLog.debug(TAG, "Automatic upgrade check is completed"),
                            error -> AppLog.debug(TAG, "Automatic upgrade check failed"));
        } else {
            loginController.runUpgradeCheck(this)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();
        }
    }

    /**
     * Returns the my-room title when the other party is the user; otherwise others_room formatted
     * with the contact's display name or, failing that, the raw id.
     */
    private String getRoomTitle(MessageBean messageBean) {

        String otherParty = messageBean.isSender() ? messageBean.getTo() : messageBean.getFrom();
        if (!TextUtils.isEmpty(otherParty) && otherParty.equalsIgnoreCase(SessionManager.getInstance().getUserJid()))
            return getResources().getString(R.string.my_room);

        ContactRecord contactRecord = null;
        if (!TextUtils.isEmpty(otherParty)) {
            contactRecord = ContactConverter.getInstance().findContact(otherParty);
        }
        String otherPartyName = null;
        if (contactRecord != null) {
            otherPartyName = AppUtils.getDisplayName(contactRecord);
        }
        otherParty = !TextUtils.isEmpty(otherPartyName) ? otherPartyName : otherParty;

        return String.format(getString(R.string.others_room), otherParty);
    }

    private String getPeerId(MessageBean messageBean) {
        String caller = AppUtils.isSentByUser(messageBean) ? messageBean.getTo() : messageBean.getFrom();

        CallStateManager callStateManager = CallStateManager.getInstance();
        String peerId = callStateManager.resolvePeerId(null, caller);

        return peerId == null ? messageBean.getWindowId() : peerId;
    }

    private void openParticipantsFragment(String roomId, String roomUri) {

        AppLog.debug(TAG, "Launching Participants Fragment");

        ParticipantsFragment participantsFragment = new ParticipantsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("roomId", roomId);
        bundle.putString("toolbartitle", roomUri);
        bundle.putBoolean("ShowSticky", true);
        participantsFragment.setArguments(bundle);
        participantsFragment.setOnDismissListener(dialog -> AppUtils.dismissProgressDialog());
        getFragmentPresenter().showFragment(participantsFragment, ParticipantsFragment.TAG);
    }

    public void showConferenceParticipants(Vector<ConferenceParticipant> participantList) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("participantlist", participantList);
        if (getResources().getBoolean(R.bool.isTablet)) {
            bundle.putInt("fragmentId", 2012);
            showCommonDialog(bundle);
        } else {
            CallManager.getInstance().prepareParticipantsView();
            showConferenceFragment(bundle, null);
        }
    }

    public void showConferenceFragment(Bundle bundle, FragmentManager fragmentManager) {

        AppLog.info(TAG, "Launching Conference Participant Fragment");
        ConferenceParticipantsFragment conferenceParticipantsFragment =
                new ConferenceParticipantsFragment();
        conferenceParticipantsFragment.setArguments(bundle);
        FragmentTransaction transaction;
        if (fragmentManager == null) {
            transaction = getSupportFragmentManager().beginTransaction();
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim
                .slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, conferenceParticipantsFragment,
                ConferenceParticipantsFragment.TAG);
        transaction.addToBackStack(ConferenceParticipantsFragment.TAG);
        transaction.commitAllowingStateLoss();
    }

    public void refreshCurrentFragment() {

        Fragment fragment = null;

        if (getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS) {
            fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        } else {
            if (getResources().getBoolean(R.bool.isTablet)) {
                FragmentManager fm = getCommonDialogChildManager();
                if (fm != null) {
                    fragment = fm.findFragmentByTag(RecentCallsFragment.TAG);
                }
            } else {
                fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            }
        }

        if (fragment instanceof RecentCallsFragment) {
            ((RecentCallsFragment) fragment).onRefresh();
        }
    }

    public boolean isNoDialogShowing() {

        CommonDialogFragment fragment = (CommonDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("CommonDialogFragment");

        return fragment == null || fragment.getDialog() == null || !fragment.getDialog()
                .isShowing();
    }

    /**
     * Registers for a local broadcast with the supplied broadcast receiver and intent filter.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        AppLog.debug(TAG, "Added " + receiver.getClass().getName());

        //Ensure the receiver does not exist
        unregisterLocalReceiver(receiver);

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        receivers.add(receiver);
    }
    /**
     * Unregisters the supplied receiver from local broadcasts.
     */
    private void unregisterLocalReceiver(BroadcastReceiver receiver) {
        if (receivers.contains(receiver)) {
            try {
                AppLog.debug(TAG, "Removed " + receiver.getClass().getName());
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            } catch (Exception e) {
                AppLog.error(TAG, "Error while unregister local receiver", e);
            }
            receivers.remove(receiver);
        }
    }

    /**
     * Registers for a global broadcast with the supplied broadcast receiver and intent filter.
     */
    private void registerGlobalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        AppLog.debug(TAG, "Added " + receiver.getClass().getName());

        //Ensure the receiver does not exist
        unregisterGlobalReceiver(receiver);

        registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    /**
     * Unregisters the supplied receiver from global broadcasts.
     */
    private void unregisterGlobalReceiver(BroadcastReceiver receiver) {
        if (receivers.contains(receiver)) {
            try {
                AppLog.debug(TAG, "Removed " + receiver.getClass().getName());
                unregisterReceiver(receiver);
            } catch (Exception e) {
                AppLog.error(TAG, "Error while unregister receiver", e);
            }
            receivers.remove(receiver);
        }
    }

    /**
     * Index 0 is the blank header entry and -1 an unknown entry; both are ignored, as are disabled
     * entries and the apps divider. The VoIP entry toggles the outgoing option without closing the
     * drawer. Other entries close the drawer and open through launchFragment, or in the common
     * dialog on tablets.
     */
    @Override
    public void onDrawerItemClick(MenuEntry entry) {

        int index = menuItems.indexOf(entry);
        View itemView = recyclerView.getChildAt(index);

        if (index == 0) {
            return;
        }

        if (index == -1) {
            return;
        }

        MenuEntry selectedEntry = menuItems.get(index);

        if (!selectedEntry.isEnabled()) {
            return;
        }

        if (selectedEntry.getId() == getResources().getInteger(R.integer.menu_use_voip)) {
            if (adapterListener != null) {
                adapterListener.setOutgoingCallOption(selectedEntry, !selectedEntry.isChecked());
                return;
            } else {
                View viewToClick = itemView.findViewById(R.id.slideswitch);
                if (viewToClick != null) {
                    Rect bounds = new Rect();
                    viewToClick.getHitRect(bounds);
                    return;
                }
            }
        }


        if (selectedEntry.getId() == getResources().getInteger(R.integer.menu_divider_apps_id)) {
            return;
        }


        drawerLayout.closeDrawers();

        if (index < 0) {
            return;
        }

        int id = menuItems.get(index).getId();

        if (getResources().getBoolean(R.bool.isTablet) && shouldShowMenuItem(id)) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragmentId", id);
            bundle.putInt("position", index);
            showCommonDialog(bundle);
        } else
            launchFragment(index, id, null, null);
    }

    public void setCurrentFragmentId(int id) {
        currentFragmentId = id;
    }

    public int getCurrentFragmentId() {
        return currentFragmentId;
    }

    public void refreshRecentCalls() {
        if (getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS) {
            RecentCallsFragment recentCallsFragment = (RecentCallsFragment) getSupportFragmentManager()
                    .findFragmentByTag(RecentCallsFragment.TAG);

            if (recentCallsFragment != null)
                recentCallsFragment.reloadCalls();
        }
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }


    /**
     * Clearing the recycled view pool makes every row bind to a fresh view instead of a reused one
     * before the whole adapter is notified.
     */
    private void refreshPresence() {

        if (menuAdapter != null) {
            AppLog.info(TAG, "Updating the presence");
            recyclerView.getRecycledViewPool().clear();
            menuAdapter.notifyDataSetChanged();
        }
    }

    private void restartPendingIntent() {

        if (mucJoinIntent != null) {
            handleMucJoinIntent();
        }
    }

    /**
     * Hands the pending MUC join intent to IntentRouter once the session is up, then clears it so
     * it is handled only once.
     */
    private void handleMucJoinIntent() {
        if (SessionManager.getInstance().getActiveSession() != null) {
            IntentRouter.getInstance().handleIntent(this, mucJoinIntent);
            mucJoinIntent = null;
        }
    }

    private static void noOp(Object o) throws Exception {
        // no-op
    }

    @Override
    public void onActivityCallback() {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return true;
    }

    /**
     * ContentObserver for contact changes and for the app's own observer URIs; onChange compares
     * the URI text to pick an action and logs any exception.
     */
    class SettingsObserver extends ContentObserver {
        SettingsObserver(Handler h) {
            super(h);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {

            try {
                super.onChange(selfChange, uri);

                // Call-settings completion: marks it done, dismisses the progress, replays the
                // parked launch intent, stops observing through BworksHelper and brings the VoIP
                // switch in line with the current outgoing option.
                if (uri.toString().equalsIgnoreCase("observer:callsettingsCompleted")) {
                    callSettingsCompleted = true;
                    AppUtils.dismissProgressDialog();
                    handleIntent(launchIntent != null ? launchIntent : getIntent());
                    BworksHelper.getInstance().unregisterObserver(contactsObserver);

                    MenuEntry entry = new MenuEntry(getResources().getInteger
                            (R.integer.menu_use_voip), 0, 0);

                    int index = menuItems.indexOf(entry);
                    if (index != -1) {

                        MenuEntry voipEntry = menuItems.get(index);
                        boolean selection = CallManager.getInstance().isVoipEnabled() && CallSettings.getInstance().getOutgoingCallOption() == 3;

                        if (voipEntry.isChecked() != selection) {
                            voipEntry.setChecked(selection);
                            refreshPresence();
                        }
                    }
                } else if (uri.toString().equalsIgnoreCase("content://com.android.contacts")) {
                    ContactSyncManager.getInstance().syncContacts();
                } else if (uri.toString().equals(getString(R.string.vcardupdate)) || uri.toString()
                        .equalsIgnoreCase(getString(R.string.mucroomlistupdate))) {
                    if (menuAdapter != null) {
                        updateRoomButtons();
                        refreshPresence();
                    }
                }
            } catch (Exception e) {
                AppLog.error(TAG, e.getMessage(), e);
            } finally {
                // Runs after the call-settings completion, even when it fails, so a stored launch
                // intent is used at most once. Later completions fall back to the activity's own
                // intent; other changes leave it for the completion.
                if ("observer:callsettingsCompleted".equalsIgnoreCase(String.valueOf(uri))) {
                    launchIntent = null;
                }
            }
        }
    }

    /**
     * Drawer VoIP switch handler; the row position rides on the switch's tag and indexes
     * menuItems.
     */
    public class SwitchListener implements CompoundButton
            .OnCheckedChangeListener {

        public void onSlideOn(final View v) {

            int position = (int) v.getTag(R.id.preference_slideswitch);
            MenuEntry menuEntry = menuItems.get(position);
            setOutgoingCallOption(menuEntry, true);
        }

        public void onSlideOff(final View v) {
            int pos = (int) v.getTag(R.id.preference_slideswitch);
            MenuEntry menuEntry = menuItems.get(pos);
            setOutgoingCallOption(menuEntry, false);
        }

        private void setOutgoingCallOption(final MenuEntry menuEntry, final boolean status) {
            // The progress dialog is dismissed in onOptionApplied, after the settings work
            // finishes on the background scheduler or fails.
            AppUtils.showProgressDialog(HomeScreenActivity.this, "");
            Single
                    .create(e -> {
                        applyOutgoingCallOption(status, menuEntry, e);
                    })
                    .subscribeOn(loginController.backgroundScheduler())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> onOptionApplied(result), error -> onOptionApplied(error));
        }

        /**
         * Turning on saves the current option and applies 3; turning off restores the saved
         * option, or BworksHelper's default when none was saved. The entry's checked state then
         * follows the actual VoIP state.
         */
        private void applyOutgoingCallOption(final boolean enable, final MenuEntry menuEntry,
                                             final SingleEmitter<Object> e) throws Exception {
            int optionToApply;
            if (enable) {
                AppPreferences.putInt("lastOutgoingCallOption", CallSettings
                        .getInstance().getOutgoingCallOption());
                optionToApply = 3;
            } else {
                optionToApply = AppPreferences.getInt("lastOutgoingCallOption",
                        BworksHelper.getInstance().getDefaultOutgoingCallOption());
            }

            AppUtils.setOutgoingCallOption(optionToApply);
            CallManager.getInstance().refreshCallSettings();

            BworksHelper.BworksRequest request = BworksHelper.getInstance().createRequest(207);
            BworksHelper.getInstance().sendRequest(request);

            if (!enable) {
                BworksHelper.getInstance().resetOutgoingCallOption(3);
            }

            boolean status = CallManager.getInstance().isVoipEnabled() && CallSettings.getInstance().getOutgoingCallOption
                    () == 3;
            AppLog.debug(TAG, "Outgoing Call Option :" + status);
            menuEntry.setChecked(status);
            e.onSuccess(true);
        }

        /**
         * Used for both success and error, so the VoIP row redraws and the progress dialog closes
         * either way.
         */
        private void onOptionApplied(Object o) throws Exception {
            int position = menuAdapter.getPositionForId(getResources().getInteger(R.integer.menu_use_voip));
            menuAdapter.notifyItemChanged(position);
            AppUtils.dismissProgressDialog();
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            if (checked) {
                onSlideOn(compoundButton);
            } else {
                onSlideOff(compoundButton);
            }

        }
    }

    /**
     * On a connection it logs the network type, retries a postponed fast login, hides the banner
     * and notifies reconnect handlers; without one it shows the banner. State-aware fragments are
     * then marked active or inactive, and the drawer redraws.
     */
    public class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            AppLog.debug(TAG, "Received message during network state change");
            NetworkChecker networkChecker = NetworkChecker.getInstance();
            NetworkInfo info = NetworkChecker.getActiveNetworkInfo(context);
            boolean networkStateUpdated = false;
            if (info != null && info.isConnected()) {
                String connected = networkChecker.isWifiConnected(context) ? "Wifi"
                        : "Mobile";

                String state = "Connected to the network, Connected to " + connected + " Network";

                AppLog.debug(TAG, state);
                networkStateUpdated = true;

                // 101 is the LOGIN_STATUS that onSessionReady stores when fast login could not run
                // for lack of saved credentials.
                if (AppPreferences.getInt("LOGIN_STATUS", -1) == 101) {
                    loginController.getXsiSession()
                            .flatMap((session) -> {
                                doFastLogin(session);
                                return Observable.just(Boolean.TRUE);
                            })
                            .subscribeOn(loginController.ioScheduler())
                            .subscribe((result) -> {
                                AppLog.debug(TAG, "Trying to do fastlogin.");
                            }, (e) -> {
                                AppLog.info(TAG, "Either username or password is empty,so launching the LoginActivity");
                                cleanUpData();
                                LoginLauncher.getInstance().launchLogin(HomeScreenActivity.this);
                                finish();
                            });
                }

                bannerLayout.setVisibility(View.GONE);
                ReconnectManager.getInstance().onNetworkConnected();
                HttpConnection.onNetworkConnected();
            } else {
                bannerLayout.setVisibility(View.VISIBLE);
            }

            updateFragmentsState(getSupportFragmentManager(), networkStateUpdated);

            refreshPresence();
        }
    }
}
