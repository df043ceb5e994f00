package org.belrito.iris.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.CallSettings;
import com.pconnect.connect.android.R;

import org.belrito.iris.AppTestSupport;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.AboutFragment;
import org.belrito.iris.fragments.ChatHostFragment;
import org.belrito.iris.fragments.LinkViewFragment;
import org.belrito.iris.managers.IntentRouter;
import org.belrito.iris.managers.MessageStore;
import org.belrito.iris.managers.SessionManager;
import org.belrito.iris.fragments.CallForwardFragment;
import org.belrito.iris.fragments.ContactsFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.ExtraScreenFragment;
import org.belrito.iris.fragments.FavoritesFragment;
import org.belrito.iris.fragments.GroupsFragment;
import org.belrito.iris.fragments.OptionalScreenFragment;
import org.belrito.iris.fragments.PersonalAssistantFragment;
import org.belrito.iris.fragments.PreferencesFragment;
import org.belrito.iris.fragments.RecentCallsFragment;
import org.belrito.iris.fragments.UpdatePasswordFragment;
import org.belrito.iris.fragments.WebCallSettingsFragment;
import org.belrito.iris.voicemail.VoicemailFragment;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private HomeScreenActivity home;

    @After
    public void signOut() {
        if (home != null) {
            home.cleanUpData();
        }
    }

    @Test
    public void drawerFollowsTheSliderArraysAndFeatures() throws Exception {
        home = Home.start();
        // Slider order, with the messages entry left out as messaging is the landing page and
        // the pull call entry put before the second divider.
        int[] ids = {0, 1005, 1006, 1007, 1008, 1009, 1010, 1025, 1030, 1029, 1011, 1034, 1013, 1014,
                1031, 1033, 1032, 1015, 1017, 1016, 1020, 1019, 1021};
        for (int i = 0; i < ids.length; i++) {
            assertEquals("entry " + ids[i], i, Home.position(home, ids[i]));
        }
        RecyclerView list = home.findViewById(R.id.RecyclerView);
        assertEquals(ids.length, list.getAdapter().getItemCount());

        Home.openDrawer(home);
        View header = Home.row(home, 0);
        assertEquals("Jane Doe", ((TextView) header.findViewById(R.id.screens_drawer_user_name)).getText().toString());
        TextView avatar = header.findViewById(R.id.screens_drawer_avatar);
        assertEquals("JD", avatar.getText().toString());
        assertEquals(View.VISIBLE, avatar.getVisibility());

        Home.config(home, "{callPullEnabled:false, dialpadDisplayEnabled:false, linkBean:{type:direct, enabled:true,"
                + " links:[{url:'https://a.example.org'}, {url:'https://b.example.org', enabled:false},"
                + " {url:'https://c.example.org'}]}}");
        assertEquals(-1, Home.position(home, 1029));
        assertEquals(-1, Home.position(home, 1009));
        int links = Home.position(home, 1016) + 1;
        assertEquals(ids.length - 2 + 3, list.getAdapter().getItemCount());
        assertEquals("https://a.example.org", title(home, links));
        assertEquals("https://c.example.org", title(home, links + 1));
        assertNull(Home.row(home, links + 2).findViewById(R.id.screens_drawer_title));
    }

    private static String title(HomeScreenActivity home, int position) {
        return ((TextView) Home.row(home, position).findViewById(R.id.screens_drawer_title)).getText().toString();
    }

    @Test
    public void voipSwitchSetsTheOutgoingCallOption() {
        home = Home.start();
        Home.openDrawer(home);
        int voip = Home.position(home, 1030);
        CompoundButton slide = Home.row(home, voip).findViewById(R.id.slideswitch);
        assertFalse(slide.isChecked());
        slide.performClick();
        AppTestSupport.idleUntil(() -> CallSettings.getInstance().getOutgoingCallOption() == 3);
        Home.settle();
        assertTrue(((CompoundButton) Home.row(home, voip).findViewById(R.id.slideswitch)).isChecked());

        ((CompoundButton) Home.row(home, voip).findViewById(R.id.slideswitch)).performClick();
        AppTestSupport.idleUntil(() -> CallSettings.getInstance().getOutgoingCallOption() != 3);
        Home.settle();
        assertFalse(((CompoundButton) Home.row(home, voip).findViewById(R.id.slideswitch)).isChecked());
    }

    @Test
    public void eachEntryOpensItsScreenUnderItsTag() {
        home = Home.start();
        Object[][] screens = {
                {1005, FavoritesFragment.TAG, FavoritesFragment.class},
                {1006, GroupsFragment.TAG, GroupsFragment.class},
                {1009, DialPadFragment.TAG, DialPadFragment.class},
                {1010, RecentCallsFragment.TAG, RecentCallsFragment.class},
                {1025, VoicemailFragment.TAG, VoicemailFragment.class},
                {1034, WebCallSettingsFragment.TAG, WebCallSettingsFragment.class},
                {1013, CallForwardFragment.TAG, CallForwardFragment.class},
                {1014, PersonalAssistantFragment.TAG, PersonalAssistantFragment.class},
                {1031, OptionalScreenFragment.TAG, OptionalScreenFragment.class},
                {1033, ExtraScreenFragment.TAG, ExtraScreenFragment.class},
                {1032, ContactsFragment.TAG, ContactsFragment.class},
                {1015, PreferencesFragment.TAG, PreferencesFragment.class},
                {1019, AboutFragment.TAG, AboutFragment.class},
                {1007, DirectoryFragment.TAG, DirectoryFragment.class},
        };
        for (Object[] screen : screens) {
            Home.tap(home, (Integer) screen[0]);
            Fragment shown = home.getSupportFragmentManager().findFragmentByTag((String) screen[1]);
            assertTrue("entry " + screen[0], ((Class<?>) screen[2]).isInstance(shown));
            assertEquals("entry " + screen[0], screen[1], Home.topEntry(home));
            // Each entry trims the back stack to the landing page first.
            assertEquals(2, home.getSupportFragmentManager().getBackStackEntryCount());
            if (shown instanceof AboutFragment) {
                ((AboutFragment) shown).dismiss();
            }
        }
        // Over the directory the back stack is not trimmed.
        Home.tap(home, 1005);
        assertEquals(3, home.getSupportFragmentManager().getBackStackEntryCount());

        Home.tap(home, 1017);
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(UpdatePasswordFragment.TAG));

        Home.tap(home, 1020);
        Intent help = shadowOf(home).getNextStartedActivity();
        assertEquals(home.getString(R.string.helpURL), help.getDataString());

        Home.tap(home, 1021);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
    }

    @Test
    public void webLinksOpenAsTheLinkSays() throws Exception {
        home = Home.start();
        Home.config(home, "{sipUsername:'jd7', linkBean:{type:direct, enabled:true, links:["
                + "{url:'https://a.example.org/?n=%(FirstName)+%(lastname)&t=%(OptionalBWToken)', target:ext},"
                + "{url:'https://b.example.org/?u=%(Username)&t=%(OptionalBWToken)'},"
                + "{url:'https://c.example.org/', target:main}]}}");
        int links = Home.position(home, 1016) + 1;

        Home.openDrawer(home);
        Home.row(home, links + 1).performClick();
        Home.settle();
        assertEquals("https://b.example.org/?u=jd7&t=0", shadowOf(home).getNextStartedActivity().getDataString());

        Home.openDrawer(home);
        Home.row(home, links).performClick();
        Home.settle();
        String token = SessionManager.getInstance().getActiveSession().getLoginToken();
        assertEquals("https://a.example.org/?n=Jane+Doe&t=" + token, shadowOf(home).getNextStartedActivity().getDataString());

        Home.openDrawer(home);
        Home.row(home, links + 2).performClick();
        Home.settle();
        LinkViewFragment linkView = (LinkViewFragment) home.getSupportFragmentManager().findFragmentByTag(LinkViewFragment.TAG);
        assertEquals("https://c.example.org/", linkView.getArguments().getString("url"));
    }

    @Test
    public void ownRoomIsJoinedAndLeftFromTheDrawer() {
        home = Home.start();
        MessageBean inRoom = new MessageBean();
        inRoom.setFrom("bob");
        inRoom.setTo("jane.doe");
        inRoom.setWindowId("jane.doe");
        inRoom.setType("groupchat");
        inRoom.setBody("standup");
        MessageStore.getInstance().saveMessage(inRoom);

        Home.openDrawer(home);
        home.findViewById(R.id.joinRoomId).performClick();
        Home.settle();
        Fragment chat = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(chat instanceof ChatHostFragment);
        assertEquals("join", chat.getArguments().getString("actionString"));

        // The server accepts the join (push); the next tap leaves the room.
        Bundle data = new Bundle();
        data.putString("roomId", "jane.doe");
        Bundle message = new Bundle();
        message.putString("type", "MUC_JOIN_ACCEPTED");
        message.putBundle("data", data);
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent(home.getString(R.string.gcm_broadcast_event_name))
                .putExtra("message", message));
        Home.settle();
        assertTrue(IntentRouter.getInstance().isRoomActive("jane.doe"));
        Home.openDrawer(home);
        home.findViewById(R.id.joinRoomId).performClick();
        assertFalse(IntentRouter.getInstance().isRoomActive("jane.doe"));
    }
}
