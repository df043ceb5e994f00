/*
 * Builds the conversation host in code: a toolbar with title and subtitle views, a two-tab bar,
 * and a frame for the child screens. onViewCreated adds the ChatFragment once; selectTab switches
 * between it and a HubFragment added on first use, by hiding and showing rather than replacing;
 * updateTabs keeps the bar's visibility and colours in step with selectedTab. While started, the
 * screen listens for presence, stores it on the matching contact and refreshes the header on the
 * main thread.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;
import com.pconnect.connect.android.R;

import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.managers.ContactConverter;
import org.belrito.iris.managers.SyncManager;
import org.belrito.iris.messaging.MessageManager;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Branding;

/**
 * The conversation screen opened by showConversationScreen. It owns the toolbar with the title
 * and subtitle, and two tabs: the conversation (ChatFragment, tab 0) and the shared content
 * (HubFragment, tab 1). The conversation gets the message under "messageBean" and this screen's
 * own arguments as "chatwindowBundle". Its TAG is MessageDetailsFragment.TAG.
 */
public class ChatHostFragment extends MessageDetailsFragment {

    private Toolbar toolbar;
    /**
     * Null until onCreateView runs, which updateTabs checks before touching the tabs.
     */
    private LinearLayout tabBar;
    private TextView chatTab, sharedTab;
    /**
     * 0 for the conversation, 1 for the shared content; set by selectTab and read by updateTabs.
     */
    private int selectedTab = 0;
    /**
     * One listener object, so onStop removes the same instance that onStart added.
     */
    private final PresenceManager.PresenceNotification presenceNotification = presence -> onPresence(presence);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        // Styled as the activity toolbar: light text and icons on the primary colour.
        toolbar = new Toolbar(new ContextThemeWrapper(context, R.style.ThemeOverlay_AppCompat_Dark_ActionBar));
        // Overflow menus use the light overlay while the bar itself uses the dark one.
        toolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
        toolbar.setBackgroundColor(Branding.resolveColor(context, R.color.PrimaryBackground));
        LinearLayout titles = new LinearLayout(context);
        titles.setOrientation(LinearLayout.VERTICAL);
        TextView title = headerText(context, R.id.toolbar_title);
        // The dimension is already in pixels, so COMPLEX_UNIT_PX keeps it from being scaled a
        // second time.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.FixedNavigationStyle));
        titles.addView(title);
        TextView subtitle = headerText(context, R.id.toolbar_subtitle);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        subtitle.setVisibility(View.GONE);
        titles.addView(subtitle);
        toolbar.addView(titles);
        root.addView(toolbar);

        tabBar = new LinearLayout(context);
        tabBar.setBackgroundColor(Branding.resolveColor(context, R.color.ContentBackground));
        // tab adds each label to tabBar itself, so the order of these calls is the on-screen
        // order.
        chatTab = tab(context, getString(R.string.chat), 0);
        sharedTab = tab(context, getString(R.string.chat_host_tab_shared_content), 1);
        root.addView(tabBar);

        FrameLayout content = new FrameLayout(context);
        content.setId(R.id.chat_host_container);
        // Height 0 with weight 1 lets the frame take all space left below the toolbar and tab bar.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        // After a recreation the child manager has restored the conversation, so it is added only
        // when no fragment carries its tag.
        if (fm.findFragmentByTag(ChatFragment.TAG) == null) {
            // Missing arguments give an empty bundle, so the conversation gets a null message and
            // an empty nested bundle.
            Bundle hostArgs = getArguments() != null ? getArguments() : new Bundle();
            Bundle args = new Bundle();
            args.putSerializable("messageBean", hostArgs.getSerializable("message"));
            // queryString, actionString and fragmentId are read from here.
            args.putBundle("chatwindowBundle", hostArgs);
            ChatFragment chatFragment = new ChatFragment();
            chatFragment.setArguments(args);
            fm.beginTransaction().add(R.id.chat_host_container, chatFragment, ChatFragment.TAG).commit();
        }
        // Runs once the views exist so the tabs match selectedTab from the start.
        updateTabs();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Presence is followed only between onStart and onStop, so a stopped screen gets no
        // updates.
        MessageManager.getInstance().addPresenceListener(presenceNotification);
    }

    @Override
    public void onStop() {
        super.onStop();
        MessageManager.getInstance().removePresenceListener(presenceNotification);
    }

    /**
     * A presence change from the messaging server is kept on the contact, and the header shows it.
     */
    private void onPresence(Presence presence) {
        ContactRecord contact = ContactConverter.getInstance().getContact(presence.getJid());
        // Presence for unknown ids is dropped, as is presence arriving once the screen has left
        // its activity.
        if (contact == null || getActivity() == null) {
            return;
        }
        // The contact keeps the latest show value and status text even when the header is not
        // refreshed.
        PresenceBean info = new PresenceBean(presence.getShow());
        info.setStatusText(presence.getStatus());
        contact.setPresenceInfo(info);
        // Presence may arrive on any thread; the screens are touched on the main one.
        getActivity().runOnUiThread(() -> {
            // isAdded is checked again inside the runnable, because the screen may be removed
            // between posting and running.
            Fragment chat = isAdded() ? getChildFragmentManager().findFragmentByTag(ChatFragment.TAG) : null;
            if (chat instanceof ChatFragment) {
                refreshHeader(((ChatFragment) chat).getMessageBean());
            }
        });
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    /**
     * Shows the conversation (0) or the shared content (1).
     */
    public void selectTab(int tab) {
        // Tab 1 adds HubFragment on first use and shows it afterwards, hiding the conversation;
        // any other value hides the shared content and shows the conversation. Hiding keeps both
        // screens and their state alive. commit runs the transaction later, so selectedTab and the
        // tab colours change before the fragments do.
        FragmentManager fm = getChildFragmentManager();
        Fragment chat = fm.findFragmentByTag(ChatFragment.TAG);
        Fragment shared = fm.findFragmentByTag(HubFragment.TAG);
        FragmentTransaction ft = fm.beginTransaction();
        if (tab == 1) {
            if (shared == null) {
                ft.add(R.id.chat_host_container, new HubFragment(), HubFragment.TAG);
            } else {
                ft.show(shared);
            }
            if (chat != null) {
                ft.hide(chat);
            }
        } else {
            if (shared != null) {
                ft.hide(shared);
            }
            if (chat != null) {
                ft.show(chat);
            }
        }
        ft.commit();
        selectedTab = tab;
        updateTabs();
    }

    /**
     * Refreshes the header after the contacts of the conversation changed: the other party's
     * presence in a one-to-one chat, the title, and the participant names of a group conversation.
     */
    public void refreshHeader(MessageBean message) {
        // Does nothing until the conversation is in the child manager, or when no message is
        // given.
        Fragment fragment = getChildFragmentManager().findFragmentByTag(ChatFragment.TAG);
        if (!(fragment instanceof ChatFragment) || message == null) {
            return;
        }
        ChatFragment chat = (ChatFragment) fragment;
        // Presence is pushed only for type "chat", matched without regard to case, with a contact
        // id; group conversations go straight to the title.
        if ("chat".equalsIgnoreCase(message.getType()) && !TextUtils.isEmpty(message.getContactId())) {
            ContactRecord contact = ContactConverter.getInstance().getContact(message.getContactId());
            if (contact != null && contact.getPresenceInfo() != null) {
                chat.updatePresence(contact.getPresenceInfo());
            }
        }
        // Once the chat has bound its views and titled the header, the title follows the contact too.
        if (TextUtils.isEmpty(((TextView) toolbar.findViewById(R.id.toolbar_title)).getText())) {
            chat.updateSubtitle(message);
        } else {
            chat.updateTitle(message);
        }
    }

    private TextView headerText(Context context, int id) {
        TextView text = new TextView(context);
        text.setId(id);
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setTextColor(Branding.resolveColor(context, R.color.PrimaryText));
        return text;
    }

    private TextView tab(Context context, String label, final int index) {
        TextView tab = new TextView(context);
        tab.setText(label);
        tab.setGravity(Gravity.CENTER);
        // 12 dp turned into pixels; at a density of 2.0 this gives 24 px on every side.
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        tab.setPadding(padding, padding, padding, padding);
        tab.setOnClickListener(v -> selectTab(index));
        // Width 0 and weight 1 give each tab an equal share of the bar.
        tabBar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return tab;
    }

    private void updateTabs() {
        // selectTab also calls this and may run before the view exists, when the tab views are not
        // made yet.
        if (tabBar == null) {
            return;
        }
        // The tabs are offered when the shared content can be shown, and stay while it is shown.
        boolean hubAvailable = AppUtils.isHubSupported() && SyncManager.getInstance().isHubEnabled()
                && AppPreferences.getBoolean("HUB_ENABLED", true);
        // Example: with the hub turned off and the conversation shown, the bar is gone; while the
        // shared content is shown the bar stays, so the user can switch back.
        tabBar.setVisibility(hubAvailable || selectedTab == 1 ? View.VISIBLE : View.GONE);
        int selected = Branding.resolveColor(getContext(), R.color.PrimaryButton);
        int other = Branding.resolveColor(getContext(), R.color.DimmedText);
        // The selected tab takes the primary button colour and the other the dimmed text colour.
        chatTab.setTextColor(selectedTab == 0 ? selected : other);
        sharedTab.setTextColor(selectedTab == 1 ? selected : other);
    }
}
