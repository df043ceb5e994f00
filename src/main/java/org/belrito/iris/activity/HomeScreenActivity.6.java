package org.belrito.iris.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.log.AppLog;
import com.belrito.android.common.activity.ActivityHooks;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.google.android.gms.common.api.GoogleApiClient;
import com.pconnect.connect.android.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.adapters.DrawerAdapter;
import org.belrito.iris.adapters.DrawerAdapter.DrawerListener;
import org.belrito.iris.callbacks.ActivityCallbacks;
import org.belrito.iris.core.AppController;
import org.belrito.iris.datamodel.MenuEntry;
import org.belrito.iris.datamodel.db.GroupData;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.ChatFragment;
import org.belrito.iris.fragments.ChatHostFragment;
import org.belrito.iris.fragments.ContactDetailDialogFragment;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.ContactsFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.ExtraScreenFragment;
import org.belrito.iris.fragments.GroupMemberFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.fragments.NativeContactDetailsFragment;
import org.belrito.iris.fragments.OptionalScreenFragment;
import org.belrito.iris.fragments.RecentCallsFragment;
import org.belrito.iris.fragments.SearchableMenuFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.session.SessionManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.UserFeatures;

/**
 * Home screen with a side menu that navigates between the app's sections. It
 * also opens the chat and contact profile screens.
 */
public class HomeScreenActivity extends BaseActivity implements
        MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, SearchView.OnQueryTextListener, ActivityHooks,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DrawerListener, ActivityCallbacks {

    private static final String TAG = "HomeScreenActivity";
    public static final String CHAT_TYPE = "chat_type";
    private Handler handler = new Handler();
    private Toolbar toolbar;
    MenuItem menuItem;
    // The drawer layout
    private DrawerLayout drawerLayout;
    private DrawerAdapter menuAdapter;
    // recycler view for drawer
    private RecyclerView recyclerView;
    // while set, the back stack listener ignores back stack changes
    private boolean backStackChangeSuppressed;
    private ViewGroup rootLayout;
    private BroadcastReceiver presenceReceiver;
    private BroadcastReceiver statusReceiver;
    private BroadcastReceiver updateReceiver;

    /**
     * Collects the registered broadcast receivers.
     */
    private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

    /**
     * Passed to the conversation screen as its query string.
     */
    private String pendingKey;

    public void postMainSetup() {
        // Posting defers setup until the current main thread message has finished.
        handler.post(() -> setupMainScreen());

    }

    private void setupMainScreen() {

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            updateRoomButtons();
        }

        updateSliderMenu();

        recyclerView.setAdapter(menuAdapter);

        // Refresh interval of one hour, which is 3,600,000 ms.
        AppController.getInstance().startPeriodicRefresh(TimeUnit.HOURS.toMillis(1));

        updateNavigation(true, this, -1);

        // Each call registers another back stack listener.
        getSupportFragmentManager()
                .addOnBackStackChangedListener(
                        new FragmentManager.OnBackStackChangedListener() {

                            public void onBackStackChanged() {

                                if (!backStackChangeSuppressed) {

                                    Fragment f = getSupportFragmentManager()
                                            .findFragmentById(
                                                    R.id.content_frame);

                                    // When the content frame is empty, the menu frame fragment
                                    // counts as current. Title text sizing applies only to content
                                    // fragments.
                                    if (isContentFrameEmpty()) {
                                        Fragment f2 = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
                                        onFragmentChanged(f2);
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
     * Builds the side menu from a typed array of per-entry resource ids and drops entries whose
     * feature is off. The result always starts with an empty entry, except when an exception cuts
     * the loop short; then the entries gathered so far are returned without it.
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
                MenuEntry app = loadSliderItem(context, value.resourceId);

                // with a landing page, the menu items up to the landing page's own entry are skipped
                if (AppUtils.isLandingPageEnabled()) {
                    // With a landing page, each entry whose action id is at most the id for the
                    // landing page type is skipped entirely, so it never reaches any group. The
                    // directory, dial pad and second divider entries are exempt and always go on
                    // to the checks below.
                    int id2 = getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW
                            ? R.integer.menu_divider_id_2
                            : getLandingPageType() == DeploymentModel.TargetType.DIAL_PAD
                            ? R.integer.menu_dialpad_id
                            : R.integer.menu_call_history_id;
                    if (app.getActionId() <= resources
                            .getInteger(id2)
                            && app.getActionId() != resources
                            .getInteger(R.integer.menu_directory_id)
                            && app.getActionId() != resources
                            .getInteger(R.integer.menu_dialpad_id)
                            && app.getActionId() != resources
                            .getInteger(R.integer.menu_divider_id_2)) {

                        continue;
                    }
                }
                sliderItems.add(app);

                // An entry is added first and then removed when its feature is off. The group
                // bookkeeping further down depends on this order, because it checks whether the
                // entry is still in the list.
                if (app.getActionId() == getResources().getInteger(
                        R.integer.menu_favorites_id)
                        && !UserFeatures.getInstance().isContactGroupsEnabled()) {

                    sliderItems.remove(app);
                } else if (app.getActionId() == getResources().getInteger(
                        R.integer.menu_groups_id)
                        && !UserFeatures.getInstance().isContactGroupsEnabled()) {
                    sliderItems.remove(app);
                } else if (app.getActionId() == getResources().getInteger(
                        R.integer.menu_use_voip)) {

                    if (!AppUtils.isVoipEnabled()) {

                        AppLog.d(TAG,
                                "VOIP not enabled, removing VOIP option from side menu");
                        sliderItems.remove(app);

                    } else {
                        // Visibility rule: the VoIP entry stays only if config details exist, VoIP
                        // calling is enabled, and VoIP is not the only supported calling mode.
                        // Without config details the entry is removed.
                        boolean enableVoIp = false;

                        ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
                        if (configDetailsBean != null) {
                            if (!configDetailsBean.isOnlyVoIPCallingModeSupported() && configDetailsBean.isCallVoipEnabled()) {
                                enableVoIp = true;
                            }
                        }

                        if (!enableVoIp) {
                            AppLog.d(TAG, "VOIP is the only dialing options, So removed the use-voip UI");
                            sliderItems.remove(app);
                        }


                        // The flag is reused here with a new meaning, the checked state. It is
                        // recomputed regardless of the visibility decision above, so a removed
                        // entry still gets its checked state set.
                        if (AppController.getInstance().isVoipAvailable() && CallSettings.getInstance().getOutgoingCallOption() == 3) {
                            enableVoIp = true;
                        } else {
                            enableVoIp = false;
                        }
                        AppLog.d(TAG, "Outgoing Call Option :" + enableVoIp);
                        app.setChecked(enableVoIp);
                    }
                } else if (app.getActionId() == getResources().getInteger(
                        R.integer.menu_dialpad_id)) {

                    // The dial pad entry is hidden when the dial pad is restricted or disabled,
                    // and also when the dial pad is already the landing page, so it is not listed
                    // twice.
                    if (AppController.getInstance().isDialpadRestricted() || !isDialpadEnabled() || getLandingPageType() == DeploymentModel.TargetType.DIAL_PAD) {

                        sliderItems.remove(app);
                    }

                } else if (app.getActionId() == getResources().getInteger(
                        R.integer.menu_voicemail)) {

                    if (AppUtils.isVoicemailEnabled()) {

                    } else {
                        sliderItems.remove(app);
                    }
                } else if (app.getActionId() == getResources().getInteger(
                        R.integer.menu_message_id)
                        || app.getActionId() == getResources().getInteger(
                        (R.integer.menu_divider_id_1))) {

                    // The first divider follows the messaging rule, so it disappears together with
                    // the messaging entry.
                    if (AppUtils.isMessagingEnabled() && getLandingPageType() != DeploymentModel.TargetType.MESSAGING) {

                    } else {
                        sliderItems.remove(app);
                    }
                } else if (app.getActionId() == resources
                        .getInteger(R.integer.menu_call_history_id)) {

                    if (getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS || !AppUtils.isCallHistoryEnabled()) {
                        sliderItems.remove(app);
                    }
                } else if (app.getActionId() == resources.getInteger(R.integer.menu_help_id)) {

                    if (TextUtils.isEmpty(getString(R.string.helpURL))) {
                        sliderItems.remove(app);
                    }
                }

                // Every group id seen gets a list, even when its first entry was removed, so that
                // an empty group can be found below. Only entries still in the menu are counted.
                if (app.getGroupId() != 0) {
                    ArrayList<MenuEntry> actions = actionHints.get(app.getGroupId());
                    if (actions == null) {
                        actions = new ArrayList<MenuEntry>();
                        if (sliderItems.contains(app)) {

                            actions.add(app);
                        }
                        actionHints.put(app.getGroupId(), actions);
                    } else {
                        if (sliderItems.contains(app)) {
                            actions.add(app);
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
            // Runs on both the success and exception paths, so the typed array is always recycled.
            a.recycle();
        }

        return sliderItems;

    }

    /**
     * Reads one menu entry. The index of each value comes from an integer resource. The action
     * hint is read only when the array has more than 3 values, and the group id only when it has
     * more than 4. Returns null if building the entry throws.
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
                // The value at the group id index is itself a resource id, and it is resolved to
                // an integer.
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
        // On a tablet whose landing page is not messaging, the conversation goes into the split
        // view. If there is no split view, or it is showing messaging, the bundle is wrapped under
        // "details" with fragment id 2008. Otherwise a bundle with no fragment id gets 2009 and is
        // passed as it is. A bundle that already has a fragment id falls through to a plain
        // content frame replace.
        if (getResources().getBoolean(R.bool.isTablet) && getLandingPageType() != DeploymentModel.TargetType.MESSAGING) {
            SplitViewFragment f = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
            if (f == null || f.isShowing(MessagingFragment.TAG)) {
                Bundle intencognito = new Bundle();

                intencognito.putBundle("details", bundle);
                intencognito.putInt("fragmentId", 2008);
                showSplitView(intencognito);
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
        // Any earlier chat host entry is popped inclusively, so at most one chat host stays on the
        // back stack.
        fm.popBackStack(ChatHostFragment.TAG,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Collapse the action view in case it's expanded
        if (menuItem != null && menuItem.isActionViewExpanded()) {
            menuItem.collapseActionView();
        }

        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);

        ChatHostFragment chatFragment = new ChatHostFragment();
        chatFragment.setArguments(bundle);
        // On phones, the back stack is reduced to the landing page and messaging entries before
        // the chat is pushed.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            clearBackStackExceptCurrent();

        }
        ft.replace(R.id.content_frame, chatFragment,
                ChatHostFragment.TAG);
        ft.addToBackStack(ChatHostFragment.TAG);
        // Allowing state loss lets this run after the state has been saved. The transaction can
        // then be missing when the activity is restored.
        ft.commitAllowingStateLoss();
        // Only tablet callers that set "remove_view" close the common dialog.
        // openMessageWithOptions sets it on tablets.
        if (getResources().getBoolean(R.bool.isTablet) && bundle.getBoolean("remove_view", false)) {
            SearchableMenuFragment searchableMenuFragment = (SearchableMenuFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
            if (searchableMenuFragment != null) {
                searchableMenuFragment.dismiss();
            }
        }
    }


    /**
     * Pops every back stack entry except the one of the landing page fragment
     * and the one of the messaging fragment.
     */
    public void clearBackStackExceptCurrent() {

        // Types not listed leave the name null. equalsIgnoreCase(null) returns false, so in that
        // case only messaging entries are kept.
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


        // popBackStack is queued rather than run at once, so the entry count and indices do not
        // change while this loop runs.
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
     * launchMode 0 is the default used by openMessage. "actionString" is set only when joining.
     * pendingKey may be null.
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
     * The members list is stored only when it is non-empty, and it must be Serializable at runtime
     * or the cast throws. The from_fab flag is stored only when true.
     */
    public void startGroupChatWithShareText(boolean fromFAB, List<?> members,
                                            int chatType, String sharedText) {

        ChatFragment chatFrag = new ChatFragment();
        Bundle args = new Bundle();
        if (fromFAB) {
            args.putBoolean(getString(R.string.from_fab), fromFAB);
        }
        args.putInt(CHAT_TYPE, chatType);
        if (members != null && members.size() > 0) {
            args.putSerializable("members", (Serializable) members);
        }
        args.putString("shared_text", sharedText);
        chatFrag.setArguments(args);

        getNavigator().addFragment(
                chatFrag, ChatFragment.TAG);
    }

    public void startConversation(boolean fromFAB, int chatType, String conversationId) {

        ChatFragment chatFrag = new ChatFragment();
        Bundle args = new Bundle();
        if (fromFAB) {
            args.putBoolean(getString(R.string.from_fab), fromFAB);
        }
        args.putInt(CHAT_TYPE, chatType);
        args.putString("conversation_id", conversationId);
        chatFrag.setArguments(args);

        getNavigator().addFragment(
                chatFrag, ChatFragment.TAG);
    }

    public void startNewChat(boolean fromFAB, List<?> members, int chatType) {
        AppLog.e(TAG, "Launching new chat window without share text");

        toolbar.collapseActionView();
        startGroupChatWithShareText(fromFAB, members, chatType, null);
    }

    /**
     * Does nothing when there is no current user. The user id is used when the IMP id is empty.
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
     * A null bundle is ignored. The contact id is compared with the user's own id ignoring case,
     * and a match opens the user's own profile instead. With "contentView", a Recent Calls landing
     * page shows the profile in the content frame, and any other landing page shows it in the
     * common dialog as fragment 2010.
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

    /**
     * Same routing as openContactDetails, but for native contacts: fragment id 2011, and no self
     * check.
     */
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
     * Both detail screen types are popped first, so only one contact detail screen is on the back
     * stack. A null manager means the activity's own manager.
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


    /**
     * Unlike showContactProfile, a null bundle is still passed on to the fragment.
     */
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


    public void showCommonDialog(Bundle args) {

        SearchableMenuFragment commonDialogFragment = (SearchableMenuFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        // A dialog that is already showing is dismissed and the method calls itself again. After
        // the dismiss the dialog is no longer showing, so the second call adds a new fragment
        // rather than looping.
        if (commonDialogFragment != null && commonDialogFragment.getDialog() != null && commonDialogFragment.getDialog().isShowing()) {
            if (commonDialogFragment.getDialog() != null && commonDialogFragment.getDialog().isShowing()) {
                commonDialogFragment.getDialog().dismiss();
                showCommonDialog(args);
            } else {
                commonDialogFragment.updateContent(args);
            }
        } else {
            AppLog.e(TAG, "Launching MainDialogFragment");
            commonDialogFragment = new SearchableMenuFragment();
            commonDialogFragment.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(commonDialogFragment, "CommonDialogFragment");
            ft.commitAllowingStateLoss();
        }


    }

    public void dismissCommonDialog() {
        SearchableMenuFragment commonDialogFragment = (SearchableMenuFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        if (commonDialogFragment != null) {
            commonDialogFragment.dismiss();
        }
    }

    /**
     * Returns null when no common dialog fragment exists.
     */
    public FragmentManager getCommonDialogChildManager() {
        SearchableMenuFragment commonDialogFragment = (SearchableMenuFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
        FragmentManager childFragmentManager = null;
        if (commonDialogFragment != null) {
            childFragmentManager = commonDialogFragment.getChildFragmentManager();
        }
        return childFragmentManager;
    }

    /**
     * Returns null on phones, when messaging is the landing page, or when there is no split view.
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


    public void openGroupMember(FragmentManager fm, GroupData groupData) {
        AppLog.e(TAG, "Launching Group Member from group data");

        GroupMemberFragment groupMemberFragment = new GroupMemberFragment();
        groupMemberFragment.setGroup(groupData);

        FragmentTransaction ft;
        // Slide animations are used only with the activity's own manager. A given manager replaces
        // without animation.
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


}
