package org.belrito.iris.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrito.android.common.calls.Call;
import com.belrito.android.xsilibrary.XsiSession;
import com.pconnect.connect.android.R;

import org.belrito.iris.AppTestSupport;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.*;
import org.belrito.iris.managers.MessageStore;
import org.belrito.iris.util.PasswordUpdater;
import org.belrito.iris.voicemail.VoicemailFragment;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchIntentTest {

    /**
     * Null until a test starts the activity; close hands it to Home.stop, which skips null.
     */
    private ActivityController<HomeScreenActivity> controller;
    private HomeScreenActivity home;
    /**
     * Message ids of chat fragments created after start registered its callback, in creation
     * order. Chats opened during the launch itself are missed, which is why the launch test looks
     * its chat up by tag instead.
     */
    private final List<String> opened = new ArrayList<>();

    @After
    public void close() {
        Home.stop(controller);
    }

    private void start(Intent intent) {
        controller = Home.start(intent);
        home = controller.get();
        home.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, android.os.Bundle saved) {
                if (f instanceof ChatHostFragment) {
                    opened.add(((MessageBean) f.getArguments().getSerializable("message")).getMsgId());
                }
            }
        }, false);
    }

    private void send(Intent intent) {
        // Delivers the intent to the running activity as onNewIntent would, then settles so the
        // resulting screen is in place.
        controller.newIntent(intent);
        Home.settle();
    }

    private static void saveMessage(String msgId, String windowId) {
        MessageStore.getInstance().saveMessage(Home.message(msgId, windowId));
    }

    private static Intent message(String threadId) {
        // A null threadId still adds the key, with a null value; the thread test relies on that
        // case opening nothing.
        return new Intent().putExtra("launch-action", "message").putExtra("threadId", threadId)
                .putExtra("launch-type", "chat");
    }

    private static Intent launch(String type, String recipient) {
        return new Intent().putExtra("launch-action", "call").putExtra("launch-type", type)
                .putStringArrayListExtra("recipients", new ArrayList<>(Arrays.asList(recipient)));
    }

    private static long calls(String number) {
        // Comparison runs from the given number, so calls whose number is null are skipped rather
        // than throwing.
        return Call.getCalls().stream().filter(c -> number.equals(c.getNumber())).count();
    }

    private static boolean loading() {
        // Only a ProgressDialog still showing counts, since dismissed dialogs stay in the shadow's
        // list.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    private Class<?> content() {
        // Throws a NullPointerException if nothing occupies the content frame.
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass();
    }

    @Test
    public void messageIdOpensItsConversation() {
        // Saved before the launch, so the msgId in the launch intent finds it in the store.
        saveMessage("m-1", "bob");
        start(AppTestSupport.launchIntent().putExtra("msgId", "m-1"));
        Fragment chat = home.getSupportFragmentManager().findFragmentByTag(ChatHostFragment.TAG);
        assertEquals("m-1", ((MessageBean) chat.getArguments().getSerializable("message")).getMsgId());
    }

    @Test
    public void messageLaunchOpensTheThreadOnlyWithAThreadId() {
        saveMessage("m-2", "bob");
        start(AppTestSupport.launchIntent());
        // With a null thread nothing opens. With "bob", the message whose window is bob (m-2) is
        // the one opened.
        send(message(null));
        assertTrue(opened.isEmpty());
        send(message("bob"));
        assertEquals(Arrays.asList("m-2"), opened);
    }

    @Test
    @Config(shadows = FeatureOff.class)
    public void messageLaunchOpensNothingWithMessagingOff() {
        // Set before start, so the messaging switch reads false for the whole life of the
        // activity.
        FeatureOff.id = R.bool.core_messaging_enabled;
        saveMessage("m-3", "bob");
        start(AppTestSupport.launchIntent());
        send(message("bob"));
        assertTrue(opened.isEmpty());
    }

    @Test
    public void launchTypeCallsTheNumberOrTheContact() throws Exception {
        AppTestSupport.server().setConfiguration(new JSONObject("{callVoipEnabled:false}"));
        // Bob's directory number is 555-0102, and the call is expected under 5550102. Likewise
        // "555 0101" above is counted as 5550101, so the placed number loses its separators.
        XsiSession.putDirectoryEntry("bob.deeplink", "Bob", "Deeplink", "555-0102", null, 0);
        start(AppTestSupport.launchIntent());
        send(launch("number", "555 0101"));
        assertEquals(1, calls("5550101"));
        send(launch("contact", "bob.deeplink"));
        assertEquals(1, calls("5550102"));
        // Waits out the lookup's loading dialog from the contact call, so the final wait concerns
        // only the unknown contact.
        AppTestSupport.idleUntil(() -> !loading());
        // Neither the contacts nor the server know the recipient: the loading shown for the lookup goes.
        send(launch("contact", "nobody.known"));
        AppTestSupport.idleUntil(() -> !loading());
    }

    @Test
    public void voiceCallLaunchCallsOnce() {
        start(AppTestSupport.launchIntent().setAction("action_voice_call").setData(Uri.parse("tel:5550103")));
        // Exactly one call, although the launch intent is seen at creation and again through the
        // resume and settling in start.
        assertEquals(1, calls("5550103"));
    }

    @Test
    public void voicemailAndSettingsActionsOpenTheirScreens() {
        // Set to open on Call From, call control settings open that screen at once.
        PreferenceManager.getDefaultSharedPreferences(AppTestSupport.app()).edit().putBoolean("launch_call_from", true).commit();
        start(AppTestSupport.launchIntent().setAction("notification_settings"));
        // Call Control settings open with Call From already on top, so back reveals them with two
        // entries on the back stack.
        assertEquals(CallFromFragment.class, content());
        home.onBackPressed();
        Home.settle();
        assertEquals(CallControlSettingsFragment.class, content());
        assertEquals(2, home.getSupportFragmentManager().getBackStackEntryCount());
        // A later action arriving as a new intent replaces the content with voicemail.
        send(new Intent("action_voicemail"));
        assertEquals(VoicemailFragment.class, content());
    }

    @Test
    public void intentsWhilePausedKeepOnlyTheLatest() {
        saveMessage("m-4", "bob");
        saveMessage("m-5", "carol");
        start(AppTestSupport.launchIntent());
        controller.pause();
        // Both intents reach the paused activity, and neither opens a chat yet.
        send(new Intent().putExtra("msgId", "m-4"));
        send(new Intent().putExtra("msgId", "m-5"));
        assertTrue(opened.isEmpty());
        controller.resume();
        Home.settle();
        // On resume only the later message, m-5, opens; the earlier one is dropped, not queued.
        assertEquals(Arrays.asList("m-5"), opened);
    }

    @Test
    public void launchBeforeSignInIsReplayedByScheduleDeepLink() {
        // Another home screen in the process has claimed the one fast login, so none runs here.
        AppTestSupport.newProcess();
        PasswordUpdater.fastLoginStarted.set(true);
        // Home.start is bypassed here, so the session is not reset and the wait for a user profile
        // is skipped.
        AppTestSupport.saveAccount("https://uc.example.org", "jane.doe", "secret");
        // putExtras copies the call launch extras into the launch intent; controller is kept so
        // @After still tears down.
        controller = AppTestSupport.start(AppTestSupport.launchIntent().putExtras(launch("number", "5550104")));
        home = controller.get();
        // No sign-in has run, so the launch has not dialled yet.
        assertEquals(0, calls("5550104"));
        // Calling scheduleDeepLink by hand and settling replays the kept launch, giving exactly
        // one call.
        home.scheduleDeepLink();
        Home.settle();
        assertEquals(1, calls("5550104"));
    }

    @Test
    public void deepLinkHostsOpenTheirScreens() {
        start(AppTestSupport.launchIntent());
        Object[][] hosts = {{"favorites", FavoritesFragment.class}, {"groups", GroupsFragment.class},
                {"directory", DirectoryFragment.class}, {"dialpad", DialPadFragment.class},
                {"callhistory", RecentCallsFragment.class}, {"voicemail", VoicemailFragment.class},
                {"about", AboutFragment.class}, {"settings", PreferencesFragment.class},
                {"callsettings", WebCallSettingsFragment.class}, {"availability", OptionalScreenFragment.class},
                {"location", ExtraScreenFragment.class}, {"profile", ContactsFragment.class}};
        for (Object[] host : hosts) {
            // handleDeepLink returns true for each known host. The screen is then searched among
            // all fragments of the manager, not just the content frame, with the host name as the
            // failure message.
            assertTrue(home.handleDeepLink(Uri.parse("iris://" + host[0]), null));
            Home.settle();
            assertTrue((String) host[0], home.getSupportFragmentManager().getFragments().stream()
                    .anyMatch(((Class<?>) host[1])::isInstance));
        }
        // An unknown host is reported as not handled.
        assertFalse(home.handleDeepLink(Uri.parse("iris://nowhere"), null));
    }

    @Test
    public void groupChatJoinAsksOnceTheSessionIsUpAndAgainOnAnInvitePush() {
        // The room to join comes with the launch, and the invitation is asked once start has
        // signed in.
        start(AppTestSupport.launchIntent().putExtra("mucgcjoin", "room.one"));
        Dialog invite = invitation();
        // Pausing closes the invitation, which stays pending.
        controller.pause().resume();
        Home.settle();
        assertFalse(invite.isShowing());
        Home.local(Home.push("MucInvite"));
        // The MucInvite push shows a fresh dialog for the same room, not the old one again.
        assertNotSame(invite, invitation());
    }

    /** The showing invitation to room.one; the Play services dialog may come before or after it. */
    private static Dialog invitation() {
        // Dialogs without a message view give null, which fails instanceof and is skipped; if no
        // showing dialog mentions room.one, an AssertionError fails the test.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()
                && d.findViewById(android.R.id.message) instanceof TextView
                && ((TextView) d.findViewById(android.R.id.message)).getText().toString().contains("room.one"))
                .findFirst().orElseThrow(AssertionError::new);
    }
}
