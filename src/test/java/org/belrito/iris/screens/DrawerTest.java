/*
 * Checks the home screen's navigation drawer: the order of its entries and which ones the server
 * configuration removes, the header's name and initials, the switch row, web link rows and their
 * placeholders, what each entry opens, and joining and leaving the user's own room. Tests start
 * the activity through Home with an optional configuration JSON and locate rows through
 * Home.position and Home.row. The @After hook runs the app's clean-up on the activity the test
 * last started.
 */
package org.belrito.iris.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallSettings;
import com.pconnect.connect.android.R;

import org.belrito.iris.AppTestSupport;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.*;
import org.belrito.iris.managers.IntentRouter;
import org.belrito.iris.managers.SessionManager;
import org.belrito.iris.voicemail.VoicemailFragment;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Set by each test; a second Home.start replaces it, and signOut cleans up only the last one.
     */
    private HomeScreenActivity home;

    @After
    public void signOut() {
        home.cleanUpData();
    }

    private String title(int position) {
        // Throws if the row has no title view; such a row is checked with findViewById directly
        // instead.
        return ((TextView) Home.row(home, position).findViewById(R.id.screens_drawer_title)).getText().toString();
    }

    private int count() {
        return ((RecyclerView) home.findViewById(R.id.RecyclerView)).getAdapter().getItemCount();
    }

    private CompoundButton voip() {
        // Looked up afresh on each call, because the row is bound again after the setting changes.
        return Home.row(home, Home.position(home, 1030)).findViewById(R.id.slideswitch);
    }

    @Test
    public void drawerFollowsTheSliderArraysAndFeaturesAndItsSwitchActs() throws Exception {
        // A call elsewhere, so the drawer offers to pull it.
        Call.place("5550199");
        home = Home.start();
        // No messages entry on the messages landing page; pull call goes before the second divider.
        int[] ids = {0, 1005, 1006, 1007, 1008, 1009, 1010, 1025, 1030, 1029, 1011, 1034, 1013, 1014,
                1031, 1033, 1032, 1015, 1017, 1016, 1020, 1019, 1021};
        for (int i = 0; i < ids.length; i++) {
            // Each id must sit at its own index in ids, and the count check below rules out extra
            // rows.
            assertEquals("" + ids[i], i, Home.position(home, ids[i]));
        }
        assertEquals(ids.length, count());
        Home.openDrawer(home);
        View header = Home.row(home, 0);
        assertEquals("Jane Doe", ((TextView) header.findViewById(R.id.screens_drawer_user_name)).getText().toString());
        TextView avatar = header.findViewById(R.id.screens_drawer_avatar);
        // The avatar shows initials, J and D from Jane Doe, and is visible.
        assertEquals("JD", avatar.getText().toString());
        assertEquals(View.VISIBLE, avatar.getVisibility());

        voip().performClick();
        // Switching on changes the outgoing call option to 3; waiting for it comes before settle
        // so the row reflects the new value.
        AppTestSupport.idleUntil(() -> CallSettings.getInstance().getOutgoingCallOption() == 3);
        Home.settle();
        assertTrue(voip().isChecked());
        voip().performClick();
        AppTestSupport.idleUntil(() -> CallSettings.getInstance().getOutgoingCallOption() != 3);
        Home.settle();
        assertFalse(voip().isChecked());

        // The server's administrator changes the configuration; the next sign-in brings it.
        home = Home.start("{callPullEnabled:false, dialpadDisplayEnabled:false, linkBean:{type:direct, enabled:true,"
                + " links:[{url:'https://a.example.org'}, {url:'https://b.example.org', enabled:false},"
                + " {url:'https://c.example.org'}]}}");
        // With call pull and the dial pad disabled, entries 1029 and 1009 report position -1.
        assertEquals(-1, Home.position(home, 1029));
        assertEquals(-1, Home.position(home, 1009));
        // Link rows follow the row of entry 1016. Link b is disabled and skipped, so a and c
        // appear in order.
        int links = Home.position(home, 1016) + 1;
        assertEquals("https://a.example.org", title(links));
        assertEquals("https://c.example.org", title(links + 1));
        assertNull(Home.row(home, links + 2).findViewById(R.id.screens_drawer_title));
        // From 23 rows, two are removed and three added: the two enabled links and the untitled
        // row after them, giving 24.
        assertEquals(ids.length - 2 + 3, count());
    }

    @Test
    public void eachEntryOpensItsScreenUnderItsTag() {
        home = Home.start();
        Object[][] screens = {{1005, FavoritesFragment.TAG}, {1006, GroupsFragment.TAG}, {1009, DialPadFragment.TAG},
                {1010, RecentCallsFragment.TAG}, {1025, VoicemailFragment.TAG}, {1034, WebCallSettingsFragment.TAG},
                {1013, CallForwardFragment.TAG}, {1014, PersonalAssistantFragment.TAG}, {1031, OptionalScreenFragment.TAG},
                {1033, ExtraScreenFragment.TAG}, {1032, ContactsFragment.TAG}, {1015, PreferencesFragment.TAG},
                {1019, AboutFragment.TAG}, {1007, DirectoryFragment.TAG}};
        for (Object[] screen : screens) {
            // Each tap must leave that screen's fragment under its tag as the top back stack
            // entry, with two entries in all.
            Home.tap(home, (Integer) screen[0]);
            Fragment shown = home.getSupportFragmentManager().findFragmentByTag((String) screen[1]);
            assertNotNull("" + screen[0], shown);
            assertEquals(screen[1], Home.topEntry(home));
            // The back stack is trimmed to the landing page first.
            assertEquals(2, home.getSupportFragmentManager().getBackStackEntryCount());
        }
        // Over the directory it is not.
        Home.tap(home, 1005);
        assertEquals(3, home.getSupportFragmentManager().getBackStackEntryCount());

        Home.tap(home, 1017);
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(UpdatePasswordFragment.TAG));
        Home.tap(home, 1020);
        // The help entry starts an activity whose data is the helpURL string.
        assertEquals(home.getString(R.string.helpURL), shadowOf(home).getNextStartedActivity().getDataString());
        Home.tap(home, 1021);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void webLinksOpenAsTheLinkSays() throws Exception {
        // Link a opens externally with the login token, b has no target, and c opens inside the
        // app. %(lastname) is written lowercase and is still expected to be filled.
        home = Home.start("{sipUsername:'jd7', linkBean:{type:direct, enabled:true, links:["
                + "{url:'https://a.example.org/?n=%(FirstName)+%(lastname)&token=%(OptionalBWToken)', target:ext},"
                + "{url:'https://b.example.org/?u=%(Username)&t=%(OptionalBWToken)'},"
                + "{url:'https://c.example.org/', target:main}]}}");
        int links = Home.position(home, 1016) + 1;
        Home.openDrawer(home);
        Home.row(home, links + 1).performClick();
        Home.settle();
        // The link without a target gets jd7 for %(Username), and 0 in place of the token.
        assertEquals("https://b.example.org/?u=jd7&t=0", shadowOf(home).getNextStartedActivity().getDataString());

        Home.openDrawer(home);
        Home.row(home, links).performClick();
        Home.settle();
        String token = SessionManager.getInstance().getActiveSession().getLoginToken();
        // Name placeholders become Jane and Doe. The token is the active session's login token,
        // read after the click.
        assertEquals("https://a.example.org/?n=Jane+Doe&token=" + token, shadowOf(home).getNextStartedActivity().getDataString());
        // The token at the end of the link stays out of the log.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, log.msg.contains(token));
        }

        Home.openDrawer(home);
        // The main-target link opens LinkViewFragment in the app, with the url passed as an
        // argument.
        Home.row(home, links + 2).performClick();
        Home.settle();
        Fragment linkView = home.getSupportFragmentManager().findFragmentByTag(LinkViewFragment.TAG);
        assertEquals("https://c.example.org/", linkView.getArguments().getString("url"));
    }

    @Test
    public void ownRoomIsJoinedAndLeftFromTheDrawer() {
        home = Home.start();
        Home.message("bob", "jane.doe", "standup");
        Home.openDrawer(home);
        home.findViewById(R.id.joinRoomId).performClick();
        Home.settle();
        Fragment chat = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(chat instanceof ChatHostFragment);
        // The first tap opens a chat asked to join the room.
        assertEquals("join", chat.getArguments().getString("actionString"));

        // The server accepts the join (push); the next tap leaves the room.
        Bundle data = new Bundle();
        data.putString("roomId", "jane.doe");
        Bundle push = new Bundle();
        push.putString("type", "MUC_JOIN_ACCEPTED");
        push.putBundle("data", data);
        // The same push broadcast the app listens for, carrying MUC_JOIN_ACCEPTED for room
        // jane.doe, marks the room active.
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent(home.getString(R.string.gcm_broadcast_event_name))
                .putExtra("message", push));
        Home.settle();
        assertTrue(IntentRouter.getInstance().isRoomActive("jane.doe"));
        Home.openDrawer(home);
        home.findViewById(R.id.joinRoomId).performClick();
        // Checked with no settle after the tap, so leaving takes effect within the click.
        assertFalse(IntentRouter.getInstance().isRoomActive("jane.doe"));
    }
}
