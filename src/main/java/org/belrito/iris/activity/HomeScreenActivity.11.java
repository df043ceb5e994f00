package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.activity.ActivityHooks;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.navigation.LoginLauncher;
import com.belrito.android.logging.AppLog;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.conference.ConferenceParticipant;
import com.google.android.gms.common.api.GoogleApiClient;
import com.pconnect.connect.android.R;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.belrito.iris.adapters.DrawerAdapter;
import org.belrito.iris.app.AppController;
import org.belrito.iris.calls.CallManager;
import org.belrito.iris.datamodel.MenuEntry;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.ChatHostFragment;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.ParticipantsFragment;
import org.belrito.iris.fragments.RecentCallsFragment;
import org.belrito.iris.fragments.SearchableMenuFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.http.HttpConnection;
import org.belrito.iris.http.SessionManager;
import org.belrito.iris.listeners.ActivityCallbacks;
import org.belrito.iris.managers.BworksHelper;
import org.belrito.iris.managers.CallStateManager;
import org.belrito.iris.managers.ConfigManager;
import org.belrito.iris.managers.ContactConverter;
import org.belrito.iris.managers.ContactSyncManager;
import org.belrito.iris.managers.IntentRouter;
import org.belrito.iris.managers.NetworkChecker;
import org.belrito.iris.managers.ReconnectManager;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Branding;

public class HomeScreenActivity extends BaseActivity
        implements MenuItem.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener,
        ActivityHooks,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        DrawerAdapter.DrawerListener,
        ActivityCallbacks {

    private static final String TAG = "HomeScreenActivity";
    private ArrayList<MenuEntry> menuItems;
    private RecyclerView recyclerView;
    private AppController appController;
    MenuItem menuItem;
    private Toolbar toolbar;
    private RelativeLayout bannerLayout;
    private Dialog dialog;
    private DrawerLayout drawerLayout;
    private DrawerAdapter menuAdapter;
    private ImageView logoImage;
    private SwitchListener adapterListener;
    private GoogleApiClient googleApiClient;

    /**
     * Holds receivers from both the local and global helpers. The unregister helpers act only on
     * receivers listed here.
     */
    private List<BroadcastReceiver> receivers = new ArrayList<>();

    private int currentFragmentId = 0;

    private boolean active;

    private Intent launchIntent;

    private SettingsObserver contactsObserver;
    private BroadcastReceiver callStateReceiver2;

    private Intent mucJoinIntent;

    public void tintOverflowButton() {

        final ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                try {

                    final ArrayList<View> outViews = new ArrayList<View>();
                    // The overflow button is found by its content description, so this depends on
                    // that description matching R.string.more.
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

                        // The listener stays attached and runs on every layout pass until the
                        // overflow button is found. After that it is removed. If an exception is
                        // thrown, the listener is kept and the next pass tries again.
                        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                } catch (Exception e) {
                    AppLog.error(TAG, "Error while setting OverflowButtonColor", e);
                }
            }
        });
    }

    public void autoLaunchRecentRoom() {

        // A messaging landing page already shows rooms, so no room is auto-opened.
        if (getLandingPageType() == DeploymentModel.TargetType.MESSAGING) {
            return;
        }

        boolean autoJoinRoom = AppUtils.isAutoJoinRoomEnabled();

        if (autoJoinRoom) {


            IntentRouter mRouter = IntentRouter.getInstance();
            String selectedWindow = mRouter.getSelectedWindowId();
            // A selected window id that matches is cleared before deciding whether to open the
            // default room.
            if (isSelectedWindow(selectedWindow)) {
                mRouter.setSelectedWindowId(null);
            }

            FragmentManager childManager;
            // Tablets host room fragments in the split-view child manager. Phones host them in the
            // activity's manager.
            if (getResources().getBoolean(R.bool.isTablet)) {
                childManager = getSplitViewChildManager();
            } else {
                childManager = getSupportFragmentManager();
            }

            // The default room is opened only when no messaging or chat host fragment is already
            // present.
            if (childManager != null && ((childManager.findFragmentByTag(MessagingFragment.TAG) != null) || childManager
                    .findFragmentByTag(ChatHostFragment.TAG) != null)) {
                return;
            }

            AppLog.debug(TAG, "launch recent joined room");
            openDefault();
        }
    }

    public void checkForUpgrade() {

        if (!AppUtils.isUpgradeCheckEnabled()) {
            return;
        }

        long lastCheckInterval = AppPreferences.getLastUpgradeCheckTime();

        // With no recorded last check, no automatic upgrade check runs at all.
        if (lastCheckInterval == 0) {
            return;
        }

        long currentTime = System.currentTimeMillis();

        // Refresh the configuration first when the last check is more than a day old
        if ((currentTime - lastCheckInterval) > 86400000L) {
            ApiClient.getInstance().fetchConfigDetails()
                    .toFlowable(BackpressureStrategy.LATEST)
                    .a(result -> {
                        ConfigManager.getInstance();
                        ConfigManager.saveConfig(result);
                        return appController.runUpgradeCheck(HomeScreenActivity.this);
                    })
                    .b(Schedulers.b())
                    .a(AndroidSchedulers.mainThread())
                    .a(result -> AppLog.debug(TAG, "Automatic upgrade check is completed"),
                            error -> AppLog.debug(TAG, "Automatic upgrade check failed"));
        } else {
            // Within a day of the last check, the stored configuration is used without fetching it
            // again.
            appController.runUpgradeCheck(this)
                    .b(Schedulers.a())
                    .a(AndroidSchedulers.mainThread())
                    .f();
        }
    }

    private String getRoomTitle(MessageBean messageBean) {

        String otherParty = messageBean.isSender() ? messageBean.getTo() : messageBean.getFrom();
        // A conversation with the user's own id is titled as the user's own room.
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
        // The contact's display name is used when it is found and not empty. Otherwise the raw id
        // is kept.
        otherParty = !TextUtils.isEmpty(otherPartyName) ? otherPartyName : otherParty;

        return String.format(getString(R.string.others_room), otherParty);
    }

    private String getPeerId(MessageBean messageBean) {
        String caller = AppUtils.isSentByUser(messageBean) ? messageBean.getTo() : messageBean.getFrom();

        CallStateManager callStateManager = CallStateManager.getInstance();
        String peerId = callStateManager.resolvePeerId(null, caller);

        // Falls back to the message's window id when the call state manager cannot resolve a peer.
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
        participantsFragment.setDismissListener(dialog -> AppUtils.dismissProgressDialog());
        getFragmentPresenter().showFragment(participantsFragment, ParticipantsFragment.TAG);
    }

    public void showConferenceParticipants(Vector<ConferenceParticipant> participantList) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("participantlist", participantList);
        // Tablets show participants in the common dialog using fragment id 2012. Phones prepare
        // the call view and then replace the main content.
        if (getResources().getBoolean(R.bool.isTablet)) {
            bundle.putInt("fragmentId", 2012);
            showCommonDialog(bundle);
        } else {
            CallManager.getInstance().prepareParticipantsView();
            showConferenceFragment(bundle, null);
        }
    }

    public void showConferenceFragment(Bundle bundle, FragmentManager commonDialogChildManager1) {

        AppLog.info(TAG, "Launching Conference Participant Fragment");
        ConferenceParticipantsFragment conferenceparticipantsFragment =
                new ConferenceParticipantsFragment();
        conferenceparticipantsFragment.setArguments(bundle);
        FragmentTransaction fTransaction;
        // A null manager means the activity's own fragment manager is used.
        if (commonDialogChildManager1 == null) {
            fTransaction = getSupportFragmentManager().beginTransaction();
        } else {
            fTransaction = commonDialogChildManager1.beginTransaction();
        }
        fTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim
                .slide_in_left, R.anim.slide_out_right);
        fTransaction.replace(R.id.content_frame, conferenceparticipantsFragment,
                ConferenceParticipantsFragment.TAG);
        // Added to the back stack so Back returns to the previous screen.
        fTransaction.addToBackStack(ConferenceParticipantsFragment.TAG);
        // Allows committing after the state has been saved. In that case the transaction can be
        // lost when the activity is restored.
        fTransaction.commitAllowingStateLoss();
    }

    public void refreshCurrentFragment() {

        Fragment fragment = null;

        // Where the recent calls fragment lives depends on the landing page type and device type.
        // The refresh only happens if the found fragment is a RecentCallsFragment.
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

        SearchableMenuFragment fragment = (SearchableMenuFragment) getSupportFragmentManager()
                .findFragmentByTag("CommonDialogFragment");

        // Returns true when the dialog fragment is absent, has no dialog, or its dialog is hidden.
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
            // The receiver is dropped from the list even if unregistering threw, so later calls
            // treat it as absent.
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

    @Override
    public void onDrawerItemClick(MenuEntry entry) {

        int index = menuItems.indexOf(entry);
        View itemView = recyclerView.getChildAt(index);

        // The first drawer entry never reacts to clicks. An index of -1 means the entry is not in
        // the list.
        if (index == 0) {
            return;
        }

        if (index == -1) {
            return;
        }

        MenuEntry selectedEntry = menuItems.get(index);
        MenuEntry currentEntry = menuItems.get(index);

        if (!currentEntry.isEnabled()) {
            return;
        }

        // The VoIP entry toggles to the opposite of its current checked state and returns before
        // the drawer is closed.
        if (currentEntry.getId() == getResources().getInteger(R.integer.menu_use_voip)) {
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


        // Divider entries are not selectable.
        if (currentEntry.getId() == getResources().getInteger(R.integer.menu_divider_apps_id)) {
            return;
        }


        drawerLayout.closeDrawers();

        if (index < 0) {
            return;
        }

        int id = menuItems.get(index).getId();

        // On tablets, entries accepted by shouldShowMenuItem open in the common dialog, keyed by
        // id and position. All other entries replace the main fragment.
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


    private void refreshPresence() {

        if (menuAdapter != null) {
            AppLog.info(TAG, "Updating the presence");
            // Clearing the pool makes the rows be created again rather than reused from the pool,
            // so every row is drawn with the new presence and state.
            recyclerView.getRecycledViewPool().clear();
            menuAdapter.notifyDataSetChanged();
        }
    }

    private void restartPendingIntent() {

        // Only a pending MUC join intent is replayed.
        if (mucJoinIntent != null) {
            handleMucJoinIntent();
        }
    }

    /**
     * Accepts and ignores its argument so it can serve as a consumer that does nothing.
     */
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

    class SettingsObserver extends ContentObserver {
        SettingsObserver(Handler h) {
            super(h);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {

            try {
                // A null uri fails here and is logged by the catch below.
                super.onChange(selfChange, uri);

                if (uri.toString().equalsIgnoreCase("observer:callsettingsCompleted")) {
                    active = true;
                    AppUtils.dismissProgressDialog();
                    handleIntent(launchIntent != null ? launchIntent : getIntent());
                    // The observer removes itself once call settings complete, so this branch runs
                    // only once per registration.
                    BworksHelper.getInstance().unregisterObserver(contactsObserver);

                    // This entry carries only the id. The lookup finds the drawer entry only if
                    // MenuEntry equality compares ids.
                    MenuEntry entry = new MenuEntry(getResources().getInteger
                            (R.integer.menu_use_voip), 0, 0);

                    int index = menuItems.indexOf(entry);
                    if (index != -1) {

                        MenuEntry voipmenuEntry = menuItems.get(index);
                        boolean selection = CallManager.getInstance().isVoipEnabled() && CallSettings.getInstance().getOutgoingCallOption() == 3;

                        if (voipmenuEntry.isChecked() != selection) {
                            voipmenuEntry.setChecked(selection);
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
                // Runs after every change, including other URIs and failures, so a stored launch
                // intent is used at most once. Later call-settings completions fall back to the
                // activity's own intent.
                launchIntent = null;
            }
        }
    }

    public class SwitchListener implements CompoundButton
            .OnCheckedChangeListener {

        public void onSlideOn(final View v) {

            // The adapter must tag each switch with its position in menuItems. A missing tag fails
            // the int unbox.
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
            // finishes on the background scheduler.
            AppUtils.showProgressDialog(HomeScreenActivity.this, "");
            Single
                    .create((SingleOnSubscribe<Object>) e -> {
                        applyOutgoingCallOption(status, menuEntry, e);
                    })
                    .b(appController.backgroundScheduler())
                    .a(AndroidSchedulers.mainThread())
                    .a((Consumer<Object>) result -> onOptionApplied(result));
        }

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

            // The request is sent after the local option is applied and the call settings are
            // refreshed.
            BworksHelper.BworksRequest request = BworksHelper.getInstance().createRequest(207);
            BworksHelper.getInstance().sendRequest(request);

            if (!enable) {
                // Only disabling resets option 3 on the helper.
                BworksHelper.getInstance().resetOutgoingCallOption(3);
            }

            // The checked state is read back from the applied settings rather than taken from the
            // requested value, so the switch stays off whenever VoIP itself is disabled.
            boolean status = CallManager.getInstance().isVoipEnabled() && CallSettings.getInstance().getOutgoingCallOption
                    () == 3;
            AppLog.debug(TAG, "Outgoing Call Option :" + status);
            menuEntry.setChecked(status);
            e.onSuccess(true);
        }

        private void onOptionApplied(Object o) throws Exception {
            // Only the VoIP row is rebound, not the whole drawer.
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

    public class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            AppLog.debug(TAG, "Received message during network state change");
            NetworkChecker networkChecker = NetworkChecker.getInstance();
            NetworkInfo info = NetworkChecker.getActiveNetworkInfo(context);
            boolean networkStateUpdated = false;
            if (info != null && info.isConnected()) {
                String state;
                String connected = networkChecker.isWifiConnected(context) ? "Wifi"
                        : "Mobile";

                state = "Connected to the network, Connected to " + connected + " Network";

                AppLog.debug(TAG, state);
                networkStateUpdated = true;

                // Fast login runs only when the stored login status is 101. The default of -1
                // means no status was stored.
                if (AppPreferences.getInt("LOGIN_STATUS", -1) == 101) {
                    appController.getXsiSession()
                            .flatMap((session) -> {
                                doFastLogin2(session);
                                return Observable.just(Boolean.TRUE);
                            })
                            .subscribeOn(appController.ioScheduler())
                            .subscribe((result) -> {
                                AppLog.debug(TAG, "Trying to do fastlogin.");
                            }, (e) -> {
                                AppLog.info(TAG, "Either username or password is empty,so launching the LoginActivity");
                                cleanUpData();
                                LoginLauncher.getInstance().launchLogin(HomeScreenActivity.this);
                                finish();
                            });
                }

                // The offline banner is hidden only on an active connected network and shown in
                // every other case.
                bannerLayout.setVisibility(View.GONE);
                ReconnectManager.getInstance().onNetworkConnected();
                HttpConnection.onNetworkConnected();
            } else {
                bannerLayout.setVisibility(View.VISIBLE);
            }

            // Fragments are told about a connection only when one is active. Otherwise they
            // receive false.
            updateFragmentsState(getSupportFragmentManager(), networkStateUpdated);

            refreshPresence();
        }
    }
}
