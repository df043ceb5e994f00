package org.belrito.iris.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.ActivityListener;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.xsilibrary.core.PullCall;
import com.belrito.android.xsilibrary.core.PullCallResponse;
import com.belrito.android.xsilibrary.model.ContactInfo;
import com.cisco.uc.PresenceManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.pconnect.connect.android.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.n;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.belrito.iris.adapters.DrawerAdapter;
import org.belrito.iris.analytics.AnalyticsTracker;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callbacks.LocationCallback;
import org.belrito.iris.callbacks.ScreenCallback;
import org.belrito.iris.controller.AppController;
import org.belrito.iris.datamodel.MenuEntry;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.ChatFragment;
import org.belrito.iris.fragments.CommonDialogFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.InCallContactsFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.BworksHelper;
import org.belrito.iris.managers.CallLauncher;
import org.belrito.iris.managers.CallStateManager;
import org.belrito.iris.managers.ContactConverter;
import org.belrito.iris.managers.IntentRouter;
import org.belrito.iris.managers.SessionManager;
import org.belrito.iris.util.Utils;

/**
 * Home screen holding a menu frame and a content frame, with a common dialog that can host
 * fragments such as the dial pad on tablets.
 */
public class HomeScreenActivity extends BaseActivity implements
        MenuItem.OnMenuItemClickListener, View.OnClickListener,
        View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        DrawerAdapter.DrawerListener, ScreenCallback {

    private RelativeLayout emptyStateLayout;
    private RelativeLayout bannerLayout;

    private TextView emptyMessageView;
    private static final String TAG = "HomeScreenActivity";
    private ViewGroup contentContainer;

    private ArrayList<MenuEntry> menuItems;
    MenuItem menuItem;
    private Toolbar toolbar;
    private DrawerAdapter menuAdapter;
    private TextView headerText;
    private Status connectionStatus;

    private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
    private BroadcastReceiver networkReceiver;
    private BroadcastReceiver callStateReceiver2;
    private LocationCallback fragmentLoader;

    private Dialog dialog;
    private View rootView;
    private PresenceManager.PresenceNotification presenceNotification;
    private String currentPage = null;


    private void updateToolbarVisibility() {
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        // A tablet landing on a web view hides the toolbar in every case.
        if (isTablet && getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW) {
            toolbar.setVisibility(View.GONE);
        } else {
            // With an empty content frame, the toolbar stays only in tablet landscape, and then
            // without navigation icon, title, subtitle, unread count or cancel.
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

    public void navigateBack(boolean isDialog) {
        if (isDialog) {
            FragmentManager dialogFragmentMgr;
            dialogFragmentMgr = getCommonDialogChildManager();
            // With a single entry left, the whole dialog is dismissed rather than popped, so an
            // empty dialog is never left on screen.
            if (dialogFragmentMgr != null && dialogFragmentMgr.getBackStackEntryCount() > 0) {
                if (dialogFragmentMgr.getBackStackEntryCount() == 1) {
                    dismissCommonDialog();
                } else {
                    dialogFragmentMgr.popBackStackImmediate();
                }
            }
        } else {
            FragmentManager mgr = getSupportFragmentManager();
            // The bottom entry is never popped, so the home content always keeps one back-stack
            // entry.
            if (mgr.getBackStackEntryCount() > 1) {
                mgr.popBackStackImmediate();
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {

        Logger.e(TAG, "[onActivityResult] requestCode:" + requestCode + ",resultCode:" + resultCode + ",data:" + (data == null ? "" : data.toString()));
        super.onActivityResult(requestCode, resultCode, data);

        // Request 10112 returns early, so its result is never forwarded to the common dialog
        // below. Every other request code falls through to that forwarding step.
        if (requestCode == 1020) {
            InCallContactsFragment fragment = (InCallContactsFragment) getSupportFragmentManager()
                    .findFragmentByTag(InCallContactsFragment.TAG);
            if (fragment != null) {
                fragment.refreshContacts();
            }
        } else if (requestCode == 10010) {
            if (resultCode == RESULT_OK) {
                if (fragmentLoader != null) {
                    Logger.d(TAG, "Location::log Device Location service is accepted");
                    fragmentLoader.onLocationServiceResult(true);
                }
            } else if (resultCode == RESULT_CANCELED) {
                Logger.d(TAG, "Location::log Device Location service is rejected");
            }
        } else if (requestCode == 10020) {
            if (data != null && data.getIntExtra("id", -1) == 1012) {
                showDefaultScreen();
            }
        } else if (requestCode == 10112) {
            Utils.updateChatHead(this, false);
            return;
        }

        // The result reaches the common dialog only when it is visible or its dialog is showing. A
        // hidden dialog fragment never receives it.
        DialogFragment d = (DialogFragment) getSupportFragmentManager()
                .findFragmentByTag(CommonDialogFragment.TAG);
        if (d != null && (d.isVisible() || (d.getDialog() != null && d.getDialog().isShowing()))) {
            if (d instanceof CommonDialogFragment) {
                d.onActivityResult(requestCode, resultCode, data);
            }
        }
    }


    public void removeBworksItem() {
        BworksHelper.BworksItem item = BworksHelper.getInstance().findItem(200);
        if (item != null) {
            BworksHelper.getInstance().removeItem(item);
        }
    }

    public io.reactivex.f.b_2 createRefreshObserver(final boolean isCtiObserver,
                                                    final ContactInfo ownerInfo) {

        return new io.reactivex.f.b_2() {

            @Override
            public void onComplete() {
                Utils.hideProgressDialog();
            }

            @Override
            public void onError(Throwable e) {
                Logger.logException(TAG, e.getMessage(), e);
                // The toast is shown on the UI thread because onError may arrive on another
                // thread. Progress is hidden on both error and completion.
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
                    // The retry passes false, so a second "refresh token" item from it is ignored.
                    ApiClient.getInstance().fetchRoomInfo(
                            ownerInfo,
                            createRefreshObserver(false, ownerInfo));
                }
            }

        };
    }


    private void joinRoomFromSideMenu() {
        Logger.d(TAG, "Joing room from side menu");
        boolean isWebexCall = CallStateManager.getInstance().getCallType(ApiClient.getInstance().getCurrentCall()) == 2;
        if (isWebexCall) {
            String url = CallStateManager.getInstance().getWebexUrl(null, ApiClient.getInstance().getCurrentCall());
            if (!TextUtils.isEmpty(url))
                Utils.openUrl(url);
            else {
                Logger.d(TAG, "Webex url is empty");
                Toast.makeText(this, getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
            }
        } else {
            ContactInfo ownContactInfo = ContactConverter.getInstance().getOwnContactInfo();
            // Without own contact info the method returns before refreshPresence. Every other path
            // refreshes presence.
            if (ownContactInfo == null) {
                Logger.d(TAG, "ownContactInfo is null");
                return;
            }
            String roomId = CallStateManager.getInstance().getRoomId(ownContactInfo.getUserId(), ownContactInfo.getSessionId());
            // This toggles the room: an active room is left and an inactive one is joined.
            if (roomId != null) {
                if (IntentRouter.getInstance().isRoomActive(roomId)) {
                    Logger.d(TAG, "Room is active called leaveRoom");
                    IntentRouter.getInstance().leaveRoom(roomId, false);
                } else {
                    Logger.d(TAG, "Room is not active called joinRoom");
                    joinRoom2(roomId, ownContactInfo.getSessionId());
                }
            } else {
                Logger.d(TAG, "joinRoom --- roomId is null");
            }
        }
        refreshPresence();
    }


    public void joinRoom2(String roomId, String sessionId) {
        if (TextUtils.isEmpty(roomId)) {
            Logger.d(TAG, "joinRoom() - roomId is null");
            return;
        }

        final String roomIdString = roomId;
        Fragment fragment = getSupportFragmentManager().findFragmentById(
                R.id.content_frame);

        if (fragment instanceof ChatFragment) {
            ChatFragment chatFragment = (ChatFragment) fragment;
            MessageBean bean = chatFragment.getMessageBean();
            // The room is already open on screen
            if (!TextUtils.isEmpty(bean.getWindowId())
                    && (bean.getWindowId().startsWith(roomIdString) || bean.getWindowId().equalsIgnoreCase(roomIdString))) {
                chatFragment.resumeRoom();
                return;
            }
        }
        MessageBean mb;
        ArrayList<MessageBean> messageRoom = ((IrisApp) getApplicationContext())
                .getMessageManager().getRoomMessages(roomIdString, sessionId, 1);

        // Only the first returned message opens the room. A null or empty result does nothing.
        if (messageRoom != null && messageRoom.size() > 0) {
            mb = messageRoom.get(0);

            openMessageWithOptions(mb, true, 0);

        }
    }

    @SuppressLint("CheckResult")
    private void startPullCall(final boolean showCallPullNumberInView) {
        if (SessionManager.getInstance().getActiveSession() == null)
            return;
        // Every stage ends in an empty observable, so the success callback never receives an item.
        // Errors raise an alert only in dial mode.
        SessionManager.getInstance().fetchPullCallInfo()
                .subscribeOn(io.reactivex.h.a_2.a())
                .flatMap(HomeScreenActivity::checkPhoneNumber)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(pullCallNumber -> handlePullCallNumber(showCallPullNumberInView, pullCallNumber))
                .flatMap(pullCallNumber -> dialPullCallNumber(showCallPullNumberInView, pullCallNumber))
                .subscribeOn(io.reactivex.h.a_2.a())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {

                }, error -> {
                    showPullCallError(showCallPullNumberInView, error);
                });
    }


    /**
     * A missing response or an empty number completes the chain without an item, so later stages
     * only see a PullCall with a number.
     */
    private static io.reactivex.s checkPhoneNumber(final PullCallResponse response) throws Exception {
        if (response == null)
            return n.empty();

        final PullCall pullCallNumber = response.getPullCall();
        if (pullCallNumber == null || TextUtils.isEmpty(pullCallNumber.getNumber()))
            return n.empty();

        return n.just(pullCallNumber);
    }

    // When only the menu is being updated, the chain ends here; otherwise the number is passed on to be dialed
    private io.reactivex.s handlePullCallNumber(
            final boolean showCallPullNumberInView,
            final PullCall pullCallNumber
    ) throws Exception {
        if (showCallPullNumberInView) {
            if (menuAdapter != null) {
                menuAdapter.setPullCallHidden(pullCallNumber == null);
                refreshPresence();
            }
            // Removal relies on MenuEntry equality with a freshly loaded entry of the same menu
            // array.
            if (pullCallNumber == null) {
                final MenuEntry pullCallMenuItem = loadSliderItem(getApplicationContext(),
                        R.array.menu_pullcall);
                if (menuItems != null) {
                    menuItems.remove(pullCallMenuItem);
                }
            }
            return n.empty();
        } else {
            return n.just(pullCallNumber);
        }
    }

    private io.reactivex.s dialPullCallNumber(
            final boolean showCallPullNumberInView,
            final PullCall pullCallNumber
    ) throws Exception {
        // In menu mode the dialing step does nothing, and it always completes empty.
        if (!showCallPullNumberInView) {
            if (pullCallNumber != null && !TextUtils.isEmpty(pullCallNumber.getNumber())) {
                AnalyticsTracker.getInstance().setCallSource(null);
                // Separators are stripped before storing and dialing. For example, "+1 (555)
                // 123-4567" becomes "+15551234567".
                CallLauncher.getInstance().setPullCallNumber(PhoneNumberUtils.stripSeparators(pullCallNumber.getNumber()));
                CallLauncher.getInstance().makeCall(this,
                        PhoneNumberUtils.stripSeparators(pullCallNumber.getNumber()),
                        1);
            } else {
                showAlert(getString(R.string.error),
                        getString(R.string.pull_call_error));
            }
        }
        return n.empty();
    }

    private void showPullCallError(
            final boolean showCallPullNumberInView,
            final Throwable error) throws Exception {
        // In menu mode errors are silent, because no call was requested.
        if (!showCallPullNumberInView) {
            showAlert(getString(R.string.error),
                    getString(R.string.pull_call_error));
        }
    }


    private void handleDeepLinkCall(String number) {
        Logger.d("DeepLink", "Calling Number " + number);
        ConfigDetailsBean mConfigDetailsBean = Utils.getConfigDetailsBean();
        boolean previewUrlNumberToDialInDialPad = false;
        if (mConfigDetailsBean != null) {
            previewUrlNumberToDialInDialPad = mConfigDetailsBean.getPreviewUrlSchemeNumberToDialInDialPad();
        }

        // With preview enabled, the number is only placed in the dial pad and is not dialed. A
        // null config means no preview.
        if (previewUrlNumberToDialInDialPad) {
            Bundle bundle = new Bundle();
            bundle.putString("NUMBER_TO_DIAL", number);
            bundle.putBoolean("AUTO_DIAL", false);
            showDialPad(bundle, null);
        } else {
            if (CallLauncher.getInstance().hasMultipleCallOptions()) {
                // The menu is posted rather than opened directly, so it opens on a later pass of
                // the UI loop.
                rootView.post(() -> showDeepLinkContextMenu(number));
            } else {
                CallLauncher.getInstance().makeCall(HomeScreenActivity.this, number, 1);
            }
        }
    }

    private void showDeepLinkContextMenu(String number) {
        // The number is stored as a view tag so the context-menu handler can read it. The view is
        // unregistered straight after opening so it does not keep offering this menu.
        rootView.setTag(R.id.data, number);
        registerForContextMenu(rootView);
        openContextMenu(rootView);
        unregisterForContextMenu(rootView);
    }


    public void showDialPad(Bundle bundle, FragmentManager fragmentManager) {
        //pop any stale instances of DialPad
        popBackStackToTag(DialPadFragment.TAG);
        resetDisplay();
        if (bundle == null)
            bundle = new Bundle();

        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        // On a tablet whose landing page is not the dial pad, the dial pad opens in the common
        // dialog. A bundle that already carries a fragmentId skips this branch and goes into a
        // frame.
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
        // When the dial pad is the landing page, it takes the menu frame with no animation.
        // Otherwise it slides into the content frame.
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

        // An existing dial pad is reused without a new back-stack entry. Only a newly created one
        // is added to the back stack under its tag.
        Fragment dialPadFragment = fragmentManager.findFragmentByTag(DialPadFragment.TAG);
        if (dialPadFragment == null) {
            Logger.d(TAG, "DialpadFragment not found");
            dialPadFragment = new DialPadFragment();
            dialPadFragment.setArguments(bundle);
            transaction.addToBackStack(DialPadFragment.TAG);
        } else {
            Logger.d(TAG, "DialpadFragment found");
        }
        transaction.replace(layoutId, dialPadFragment, DialPadFragment.TAG);

        // State loss is allowed, so a commit made after state saving is kept in memory but not
        // restored with the saved state.
        transaction.commitAllowingStateLoss();

        invalidateOptionsMenu();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!getLayoutState().isInitialized()) {
            return;
        }

        Logger.d(TAG, "{=} on configuration changed");
        // A phone without a landscape layout rebuilds through reloadLayout once ready. Tablets,
        // and phones with a landscape layout, take the detach and reattach path.
        if (!getResources().getBoolean(R.bool.isTablet)
                && !Utils.isLandscapeLayoutEnabled()) {
            runWhenReady(this::reloadLayout);
        } else {
            if (getLayoutState().isLandingPageUpdated()) {
                Logger.d(TAG, "configuration changed & updating landing page");
                // The landing page has changed, so the whole back stack is emptied and the screen
                // is rebuilt from scratch instead of moving the old fragments across.
                while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStackImmediate();
                }
                getLayoutState().setLandingPageUpdated(false);
                setContentView(R.layout.activity_home);
                getUiControls(null);
                adjustLayoutForView(getWindow().getDecorView().getRootView());
                setupHomeScreen();
                return;
            }
            // Fragments are detached and the detach is run at once, before setContentView replaces
            // the frames. After the new layout is built, they are attached again into the new
            // frames.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment menuListFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // This assumes menu_frame holds a fragment at this point. Only the content fragment is
            // checked for null.
            ft.detach(menuListFragment);
            if (contentFragment != null) {
                ft.detach(contentFragment);
            }
            ft.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            setContentView(R.layout.activity_home);
            getUiControls(null);
            adjustLayoutForView(getWindow().getDecorView().getRootView());
            setupHomeScreen();
            ft = getSupportFragmentManager().beginTransaction();
            ft.attach(menuListFragment);
            // The content fragment returns only in a single-pane layout or when no dialog is
            // showing. Otherwise it stays detached.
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
            // On a tablet the keyboard is hidden if the dial pad is visible in the common dialog
            // after the rebuild.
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
        // The menu key opens the toolbar overflow and consumes the event.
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
            // With no focused view nothing is hidden. Any failure is only logged.
            if (v != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e.getMessage(), e);
        }
    }

    private void addVoicemailMenu() {
        if (!Utils.isVoicemailEnabled()) {
            removeMenuItem(R.array.menu_voicemail, false);
        }
    }

    private void addPullCallMenu() {
        boolean isPullCallDisabled = getResources().getBoolean(R.bool.callpulldisabled);
        ConfigDetailsBean mConfigDetailsBean = Utils.getConfigDetailsBean();
        // Pull call is shown only when the resource flag allows it, the config is absent or
        // enables it, and it is not restricted. A missing config counts as enabled.
        if (!isPullCallDisabled && (mConfigDetailsBean == null || mConfigDetailsBean.isCallPullEnabled()) && !Utils.isCallPullRestricted()) {
            insertMenuItemBefore(R.array.menu_pullcall, R.array.menu_divider_2);
        } else {
            removeMenuItem(R.array.menu_pullcall, false);
        }
    }


    private void addWebLinks() {
        Logger.d(TAG, "create Web link");

        // remove existing link buttons.

        List<MenuEntry> webLinkMenuItems = new ArrayList<>();
        boolean firstDivider = false;
        MenuEntry MenuEntry ;
        Iterator<MenuEntry> itr = menuItems.iterator();

        // Old link entries are removed before the config checks below. Links therefore disappear
        // even when the current config has none or has them disabled.
        while (itr.hasNext()) {
            MenuEntry = itr.next();

            if (MenuEntry.getId() == getResources().getInteger(R.integer.menu_support_link_id)) {
                itr.remove();
            }

            // Only the first divider with this id is kept. A later call finds the divider added by
            // the previous run as the second one and removes it, so repeated calls do not stack
            // dividers.
            if (MenuEntry.getId() == getResources().getInteger(R.integer.menu_divider_id_3)) {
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
        Logger.d(TAG, "Link type: " + linkBean.getType());
        if (linkBean.getType().equals("direct")) {
            if (links != null && links.size() > 0) {
                webLinkMenuItems = new ArrayList<MenuEntry>();
                for (LinkBean.Link link : links) {

                    if (link.isEnabled()) {
                        // The icon index counts disabled links too, so icons follow each link's
                        // position. For example, enabled links at positions 0, 1 and 3 get
                        // weblink_1, weblink_2 and weblink_1, because 3 % 3 is 0.
                        int tempIndex = linkMenuEntryIndex % MAX_LINK_BUTTONS;
                        int imageId = BUTTONS[tempIndex];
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

            Logger.d(TAG, "web button links size: " + webLinkMenuItems.size());
            MenuEntry searchSeparator = new MenuEntry(getResources().getInteger(
                    R.integer.menu_divider_id_3), 0, 0);
            // The divider is found by equality with a freshly built entry of the same id. If none
            // is found, idx is -1 and no links are inserted at all.
            int idx = menuItems.indexOf(searchSeparator);
            // The new divider goes in front of the links. The existing divider at idx ends up
            // after them, giving divider, links, divider.
            webLinkMenuItems.add(0, searchSeparator);

            if (idx != -1) {
                menuItems.addAll(idx, webLinkMenuItems);
            }
        }
    }
}
