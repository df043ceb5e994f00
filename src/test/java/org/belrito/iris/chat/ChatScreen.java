/*
 * Base class for chat tests: it signs in before each test and runs the app's sign-out clean-up
 * after it. Its helpers open a message the way the conversation list does, rebuild and read the
 * content toolbar menu, fire menu items and find the chat host and chat fragments by tag. open and
 * pick both end with settle, so callers always look at a screen whose delayed UI and background
 * work has finished.
 */
package org.belrito.iris.chat;

import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pconnect.connect.android.R;

import org.belrito.iris.AppTestSupport;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.ChatFragment;
import org.belrito.iris.fragments.ChatHostFragment;
import org.belrito.iris.managers.MessageStore;
import org.belrito.iris.managers.NetworkChecker;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Signed in, with conversations opened as the conversation list opens them (HomeScreenActivity.openMessage). */
abstract class ChatScreen {

    /**
     * Id of the signed-in user; msg marks a message as sent by the user only when its sender
     * equals this value.
     */
    static final String ME = "jane.doe";
    HomeScreenActivity home;

    @Before
    public void signIn() {
        // The connectivity service of an earlier test's application may still be held.
        NetworkChecker.getInstance().clear();
        home = AppTestSupport.startSignedIn().get();
    }

    @After
    public void signOut() {
        // The sign-out clean-up empties the stores, rooms and contacts kept between tests.
        home.cleanUpData();
    }

    /**
     * Invalidating the menu and idling the main looper makes the activity rebuild its options
     * menu, so item visibility reflects the current fragment rather than a stale menu.
     */
    Menu menu() {
        home.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        return ((Toolbar) home.findViewById(R.id.content_tool_bar)).getMenu();
    }

    void pick(int id) {
        menu().performIdentifierAction(id, 0);
        settle();
    }

    /**
     * Saves the message first so the chat finds it in the store when it opens, then settles and
     * returns the child chat fragment.
     */
    ChatFragment open(MessageBean m) {
        MessageStore.getInstance().saveMessage(m);
        home.openMessage(m);
        settle();
        return chat();
    }

    ChatHostFragment host() {
        return (ChatHostFragment) home.getSupportFragmentManager().findFragmentByTag(ChatHostFragment.TAG);
    }

    ChatFragment chat() {
        return (ChatFragment) host().getChildFragmentManager().findFragmentByTag(ChatFragment.TAG);
    }

    /**
     * Returns null for a view that is not visible, so tests can tell a hidden subtitle from an
     * empty one.
     */
    String toolbarText(int id) {
        TextView text = host().getToolbar().findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /**
     * A fresh random msgId per call keeps saved messages from colliding on id.
     */
    static MessageBean msg(String type, String from, String to, String body) {
        MessageBean m = new MessageBean();
        m.setMsgId(UUID.randomUUID().toString());
        m.setType(type);
        m.setFrom(from);
        m.setTo(to);
        m.setBody(body);
        m.setIsSender(ME.equals(from));
        return m;
    }

    /** Lets the delayed binds and refreshes (210 and 500 ms) and background work run. */
    static void settle() {
        // Four rounds of 300 ms advance the clock by 1200 ms, which passes the 500 ms refresh even
        // when that refresh is posted by work from an earlier round. Each round also drains
        // background work.
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            AppTestSupport.idle();
        }
    }
}
