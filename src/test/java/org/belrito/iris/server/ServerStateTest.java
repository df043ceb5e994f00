/*
 * Checks that directory records held by the server reach the chat screen. An entry for bob.smith
 * is put into the XsiSession directory before a signed-in start, and a conversation is opened
 * through a saved message. The chat title, the video call number and the group chat room call then
 * come from that entry, and a later lookup that brings a changed record updates the open title.
 * settle here advances the looper in four 300 ms steps with AppTestSupport idling after each one.
 */
package org.belrito.iris.server;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belrito.android.common.calls.Call;
import com.belrito.android.xsilibrary.XsiSession;
import com.pconnect.connect.android.R;

import org.belrito.iris.AppTestSupport;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.calls.CallController;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.ChatFragment;
import org.belrito.iris.fragments.ChatHostFragment;
import org.belrito.iris.managers.MessageStore;
import org.belrito.iris.managers.SessionManager;
import org.belrito.iris.util.AppPreferences;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * What the servers hold, set on their stand-ins as an administrator or another user would, reaches the
 * user.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerStateTest {

    private HomeScreenActivity home;

    @After
    public void tearDown() {
        home.cleanUpData();
    }

    /** Bob Smith in the enterprise directory, with his messaging room, then the signed-in start. */
    private void startWithBob(String firstName) {
        AppTestSupport.newProcess();
        // The entry is put in place before the start, so the login's directory data includes it.
        XsiSession.putDirectoryEntry("bob.smith", firstName, "Smith", "5550101", "bob.room", 1);
        home = AppTestSupport.startSignedIn().get();
        // Waits until the stored login status reads 5; -1 is the default when it is not yet
        // stored.
        AppTestSupport.idleUntil(() -> AppPreferences.getInt("LOGIN_STATUS", -1) == 5);
    }

    /** Opens a conversation of the type with Bob, as the conversation list does. */
    private ChatFragment open(String type) {
        MessageBean m = new MessageBean();
        // A random id makes each open a separate message, so the two opens in one test do not
        // collide.
        m.setMsgId(UUID.randomUUID().toString());
        m.setType(type);
        m.setFrom("bob.smith");
        m.setTo("jane.doe");
        m.setBody("hi");
        MessageStore.getInstance().saveMessage(m);
        home.openMessage(m);
        settle();
        // The chat fragment sits in the host's child fragment manager, not in the activity's.
        return (ChatFragment) host().getChildFragmentManager().findFragmentByTag(ChatFragment.TAG);
    }

    private ChatHostFragment host() {
        return (ChatHostFragment) home.getSupportFragmentManager().findFragmentByTag(ChatHostFragment.TAG);
    }

    private String title() {
        return ((TextView) host().getToolbar().findViewById(R.id.toolbar_title)).getText().toString();
    }

    private Menu menu() {
        // The menu is invalidated and the looper idled, so the menu is rebuilt for the
        // conversation now shown before it is read.
        home.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        return ((Toolbar) home.findViewById(R.id.content_tool_bar)).getMenu();
    }

    private static void settle() {
        // 4 × 300 ms advances the clock by 1200 ms, and idling after each step runs work that the
        // earlier step posted.
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            AppTestSupport.idle();
        }
    }

    @Test
    public void directoryUserIsNamedAndCalledFromTheChat() {
        startWithBob("Bob");
        open("chat");
        assertEquals("Bob Smith", title());
        // The video call uses the directory number 5550101.
        menu().performIdentifierAction(R.id.action_video_call, 0);
        assertEquals("5550101", Call.getActiveCall().getNumber());
        // The first call is ended so the group chat call below becomes the active call.
        CallController.getInstance().endCurrentCall();

        open("groupchat");
        menu().findItem(R.id.action_call).getActionView().performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals("bob.room", Call.getActiveCall().getNumber());
    }

    @Test
    public void conversationHeaderFollowsTheDirectoryRecord() {
        startWithBob("Bob");
        open("chat");
        // The entry changes to Robert while the conversation stays open.
        XsiSession.putDirectoryEntry("bob.smith", "Robert", "Smith", "5550101", "bob.room", 1);
        // Another screen's directory lookup brings the new record while the conversation stays open.
        SessionManager.getInstance().getContact("bob.smith");
        settle();
        assertEquals("Robert Smith", title());
    }
}
