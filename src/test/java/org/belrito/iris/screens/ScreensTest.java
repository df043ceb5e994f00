/*
 * Checks the home screen's chrome and the screens other screens ask it to open. It covers toolbar
 * back navigation, overflow tinting, the call progress banner through a call's life, the
 * notification sliding layer with the hamburger icon's badge layers, and whether navigateBack ever
 * pops the landing page. opens() is the shared check: it runs a show call, settles, finds the
 * fragment by its tag and, for content-frame fragments, checks the back stack top. Every test
 * starts through Home.start and signs out in @After.
 */
package org.belrito.iris.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belrito.android.common.calls.Call;
import com.belrito.android.xsilibrary.XsiSession;
import com.pconnect.connect.android.R;

import org.belrito.iris.AppTestSupport;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.SystemNotificationsActivity;
import org.belrito.iris.calls.CallController;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.datamodel.NotificationItem;
import org.belrito.iris.datamodel.db.GroupData;
import org.belrito.iris.fragments.*;
import org.belrito.iris.managers.NotificationStore;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private HomeScreenActivity home;

    @After
    public void signOut() {
        home.cleanUpData();
    }

    @Test
    public void toolbarNavigationMenusAndCallBanner() {
        home = Home.start();
        Home.tap(home, 1015);
        Toolbar toolbar = home.findViewById(R.id.content_tool_bar);
        // A one-element array so the click listener lambda can count.
        int[] clicks = {0};
        home.setBackNavigation(true, v -> clicks[0]++, R.drawable.action_top_nav_arrow);
        // Every toolbar child is clicked, yet only one click reaches the listener, so only the
        // navigation button carries it.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            toolbar.getChildAt(i).performClick();
        }
        assertEquals(1, clicks[0]);
        // Option items are left to the screen.
        assertFalse(home.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_search)));

        // The overflow button is tinted once it appears.
        toolbar.getMenu().findItem(R.id.delete_chat).setVisible(true);
        Home.settle();
        ArrayList<View> overflow = new ArrayList<>();
        home.getWindow().getDecorView().findViewsWithText(overflow, home.getString(R.string.more), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertNotNull(((ImageView) overflow.get(0)).getColorFilter());

        View banner = home.findViewById(R.id.call_progress_bar);
        // After the call is placed, the content frame shows ConferenceParticipantsFragment and the
        // banner stays hidden; it appears only once another screen from drawer row 1015 replaces
        // that one.
        Call call = CallController.getInstance().placeCall(home, "5550100", null);
        Home.settle();
        // The banner leaves out the call screen.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ConferenceParticipantsFragment);
        assertEquals(View.GONE, banner.getVisibility());
        Home.tap(home, 1015);
        assertEquals(View.VISIBLE, banner.getVisibility());
        CallController.getInstance().holdCall(home, call);
        Home.settle();
        // Holding the call changes the banner text to the held message with the dialled number.
        assertEquals(home.getString(R.string.calls_progress_held, "5550100"), text(R.id.callProgressText));
        CallController.getInstance().endCall(home, call);
        Home.settle();
        // Ending the call hides the banner and empties its text.
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals("", text(R.id.callProgressText));

        // navigateBack pops one screen, never the landing page.
        home.navigateBack(false);
        home.navigateBack(false);
        assertEquals(1, home.getSupportFragmentManager().getBackStackEntryCount());
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private int hamburgerLayers() {
        Toolbar bar = home.findViewById(R.id.menu_tool_bar);
        // A plain navigation icon counts as one layer; with badges the icon is a LayerDrawable and
        // its layer count is returned.
        return bar.getNavigationIcon() instanceof LayerDrawable ? ((LayerDrawable) bar.getNavigationIcon()).getNumberOfLayers() : 1;
    }

    @Test
    public void notificationLayerAndHamburgerBadges() {
        AppTestSupport.newProcess();
        // The two voicemails are left before start, so they are there when the login runs.
        XsiSession.leaveVoicemail("jane.doe");
        XsiSession.leaveVoicemail("jane.doe");
        home = Home.start();
        SlidingLayer layer = home.findViewById(R.id.slidingLayer);
        assertFalse(layer.isOpened());
        // A notification with id 1012 is added; after settling, the layer opens with its text and
        // a count of 1, and the icon has 4 layers.
        NotificationItem item = new NotificationItem(1012, "Password expires soon");
        NotificationStore.getInstance().addNotification(item);
        Home.settle();
        assertTrue(layer.isOpened());
        assertEquals("Password expires soon", text(R.id.notification));
        assertEquals("1", text(R.id.notificationCount));
        assertEquals(4, hamburgerLayers());
        // The more button starts SystemNotificationsActivity, which the shadow records as the next
        // started activity.
        home.findViewById(R.id.more).performClick();
        assertEquals(SystemNotificationsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Removing the only notification closes the layer, and the icon drops to 2 layers.
        NotificationStore.getInstance().removeNotification(item);
        Home.settle();
        assertFalse(layer.isOpened());
        assertEquals(2, hamburgerLayers());
    }

    /** Shown under its tag, and in the content frame under that back stack name. */
    private void opens(Runnable show, String tag) {
        // The show call is followed by a settle, so the fragment transaction has run before the
        // lookup by tag.
        show.run();
        Home.settle();
        Fragment shown = home.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, shown);
        // Only fragments placed in the content frame are checked against the back stack; dialogs
        // and the other frames are not.
        if (shown.getId() == R.id.content_frame) {
            assertEquals(tag, Home.topEntry(home));
        }
    }

    @Test
    public void screensOpenedForOtherScreens() {
        home = Home.start();
        Bundle chat = new Bundle();
        chat.putSerializable("message", Home.message("bob", "bob", "hi"));
        Bundle contact = new Bundle();
        contact.putString("contactId", "bob");
        opens(() -> home.showCallsFragment(null, null), RecentCallsFragment.TAG);
        opens(() -> home.showDialPad(null, null), DialPadFragment.TAG);
        opens(() -> home.showConversationScreen(chat, null), ChatHostFragment.TAG);
        opens(() -> home.openContactDetails(contact), ContactDetailDialogFragment.TAG);
        opens(() -> home.showContactProfile(contact, null), ContactProfileFragment.TAG);
        opens(() -> home.showNativeContactDetails(contact, null), NativeContactDetailsFragment.TAG);
        opens(() -> home.showCommonDialog(new Bundle()), CommonDialogFragment.TAG);
        opens(() -> home.showGroupMembers(new ArrayList<>(), null), GroupMemberFragment.TAG);
        // Opening a single group member reuses the group members tag.
        opens(() -> home.openGroupMember(null, new GroupData("Team", new ArrayList<>())), GroupMemberFragment.TAG);
        opens(() -> home.showHubScreen(null), HubFragment.TAG);
        opens(() -> home.showMeetingScreen(null), CheckedFragment.TAG);
        opens(() -> home.showCallFromScreen(null), "CallFromFragment");
        opens(() -> home.showAnyWhereScreen(null), AnyWhereFragment.TAG);
        opens(() -> home.showAnyWhereSettingsScreen(new Bundle(), null), AnyWhereSettingsFragment.TAG);
        opens(() -> home.showAnyWhereListScreen(null), AnyWhereListFragment.TAG);
        opens(() -> home.showCallForwardSettings(201, null), CallForwardSettingsFragment.TAG);
        opens(() -> home.showCallForwardRing(201, null), CallForwardRingFragment.TAG);
        opens(() -> home.showAddLocationScreen("5550100", null), AddLocationFragment.TAG);
        opens(() -> home.showCallSettingsScreen(null), WebCallSettingsFragment.TAG);
        opens(() -> home.showAutoConfigBwksScreen(true), HomeScreenActivity.AUTO_CONFIG_FRAGMENT);
        opens(() -> home.showPhoneNumberScreen(), "PhoneNumberFragment");
        opens(() -> home.showSplitView(null), "SplitViewFragment");
        // The user profile is shown under the ContactsFragment tag.
        opens(() -> home.showUserProfile(), ContactsFragment.TAG);
        opens(() -> home.showUpdatePasswordFragment(), UpdatePasswordFragment.TAG);
        // The common dialog opened earlier is still present until it is dismissed here.
        home.dismissCommonDialog();
        Home.settle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag(CommonDialogFragment.TAG));
    }
}
