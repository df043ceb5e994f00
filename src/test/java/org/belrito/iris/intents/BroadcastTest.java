/*
 * Starts the home screen from the launch intent and sends it app-local or system broadcasts, push
 * intents and content changes. It then checks what each receiver changed: preferences, drawer rows
 * and the toolbar badge, list counts, started activities, toasts, dialogs, banners and synced
 * contacts. Each test calls start itself, so configuration, shadows and permissions can be set
 * first, and close stops the controller afterwards. global goes through the activity's
 * sendBroadcast and then settles, while the app's own broadcasts go through Home.local.
 */
package org.belrito.iris.intents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.navigation.LoginActivity;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.pconnect.connect.android.R;

import org.belrito.iris.AppTestSupport;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.database.DatabaseHelper;
import org.belrito.iris.datamodel.db.ContactDatabase;
import org.belrito.iris.fragments.FavoritesFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.managers.IntentRouter;
import org.belrito.iris.managers.MessageStore;
import org.belrito.iris.util.AppPreferences;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {

    private ActivityController<HomeScreenActivity> controller;
    private HomeScreenActivity home;
    /**
     * Counts onChanged calls on the drawer adapter; the test resets it by hand between its two
     * checks.
     */
    private int drawerRefreshes;

    @After
    public void close() {
        Home.stop(controller);
    }

    /**
     * Toasts are reset after launch, so only toasts raised by the broadcast under test are seen.
     */
    private void start() {
        controller = Home.start(AppTestSupport.launchIntent());
        home = controller.get();
        ShadowToast.reset();
    }

    private void global(String action) {
        home.sendBroadcast(new Intent(action));
        Home.settle();
    }

    /**
     * Sending the action with the extra set stores the preference and shows the enabled subtitle
     * on drawer row 1034. The same action without the extra turns it off and hides the subtitle,
     * so a missing extra counts as false.
     */
    @Test
    public void doNotDisturbSetsAndClearsTheCallEntrySubtitle() {
        start();
        String action = home.getString(R.string.call_fwd_donotdisturb);
        Home.local(new Intent(action).putExtra("donotdisturb_value", true));
        assertTrue(AppPreferences.getBoolean("donotdisturb", false));
        TextView subtitle = Home.row(home, 1034).findViewById(R.id.screens_drawer_subtitle);
        assertEquals(home.getString(R.string.dnd_enabled), subtitle.getText().toString());
        assertEquals(View.VISIBLE, subtitle.getVisibility());
        Home.local(new Intent(action));
        assertFalse(AppPreferences.getBoolean("donotdisturb", true));
        subtitle = Home.row(home, 1034).findViewById(R.id.screens_drawer_subtitle);
        assertEquals(View.GONE, subtitle.getVisibility());
    }

    /**
     * The configured target is recent calls, so messaging is not the screen shown. A NewText push
     * must pull the message the server holds into the store and turn the drawer button into a
     * layered, badged icon.
     */
    @Test
    public void newTextRefreshesMessagesAndBadgesTheDrawerButtonOffMessaging() throws Exception {
        // org.json accepts unquoted keys, so this compact form parses.
        AppTestSupport.server().setConfiguration(new JSONObject("{deploymentModel:{targetType:RECENT_CALLS}}"));
        start();
        Toolbar bar = home.findViewById(R.id.menu_tool_bar);
        assertFalse(bar.getNavigationIcon() instanceof LayerDrawable);
        SendMessageRequest request = new SendMessageRequest();
        request.setMessage(Home.message("srv-1", "bob"));
        AppTestSupport.server().send(request).execute();
        Home.local(Home.push("NewText"));
        assertNotNull(MessageStore.getInstance().getMessage("srv-1"));
        assertTrue(bar.getNavigationIcon() instanceof LayerDrawable);
    }

    /**
     * While messaging shows, a NewText push leaves the drawer button unbadged. GcJoin and
     * MUC_JOIN_REQUEST each reload the list, so one message saved straight into the database
     * appears per push. A MUC_JOIN_ACCEPTED push with roomId under message.data marks that room
     * active.
     */
    @Test
    public void pushesOnMessagingLeaveTheDrawerButtonRefreshChatsAndAnswerJoinRequests() {
        start();
        Home.local(Home.push("NewText"));
        assertFalse(((Toolbar) home.findViewById(R.id.menu_tool_bar)).getNavigationIcon() instanceof LayerDrawable);
        ListView chats = (ListView) home.getSupportFragmentManager().findFragmentByTag(MessagingFragment.TAG).getView();
        int shown = chats.getAdapter().getCount();
        // Saved through the database helper rather than the store, so only a reload triggered by
        // the push can show it.
        DatabaseHelper.getInstance().saveMessage(Home.message("g-1", "team"));
        Home.local(Home.push("GcJoin"));
        assertEquals(shown + 1, chats.getAdapter().getCount());
        DatabaseHelper.getInstance().saveMessage(Home.message("g-2", "crew"));
        Home.local(Home.push("MUC_JOIN_REQUEST"));
        assertEquals(shown + 2, chats.getAdapter().getCount());

        Intent accepted = Home.push("MUC_JOIN_ACCEPTED");
        Bundle data = new Bundle();
        data.putString("roomId", "team");
        accepted.getBundleExtra("message").putBundle("data", data);
        Home.local(accepted);
        assertTrue(IntentRouter.getInstance().isRoomActive("team"));
    }

    /**
     * Both a self-presence push and a presence published by the server must notify the drawer
     * adapter at least once.
     */
    @Test
    public void selfPresencePushAndPresenceNotificationRefreshTheDrawer() {
        start();
        ((RecyclerView) home.findViewById(R.id.RecyclerView)).getAdapter()
                .registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        drawerRefreshes++;
                    }
                });
        Home.local(Home.push("SelfPresence"));
        assertTrue(drawerRefreshes > 0);
        drawerRefreshes = 0;
        AppTestSupport.server().publishPresence(new PresenceBean("away"));
        Home.settle();
        assertTrue(drawerRefreshes > 0);
    }

    /**
     * The first sign-out broadcast finishes the activity and starts login with reason 1. Later
     * sign-out broadcasts of either kind start nothing further.
     */
    @Test
    public void signOutBroadcastsSignOutWithTheirReasonAndNotTwice() {
        start();
        Home.local(new Intent("connect.app.SIGN_OUT"));
        assertTrue(home.isFinishing());
        assertEquals(1, shadowOf(home).getNextStartedActivity().getIntExtra(LoginActivity.EXTRA_SIGN_OUT_REASON, 0));
        Home.local(new Intent("connect.app.SIGN_OUT"));
        Home.local(new Intent("connect.app.SIGN_OUT_ON_ACCOUNTDISABLED"));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void accountDisabledBroadcastSignsOutWithReasonTwo() {
        start();
        Home.local(new Intent("connect.app.SIGN_OUT_ON_ACCOUNTDISABLED"));
        assertTrue(home.isFinishing());
        assertEquals(2, shadowOf(home).getNextStartedActivity().getIntExtra(LoginActivity.EXTRA_SIGN_OUT_REASON, 0));
    }

    /**
     * A toast appears only while background data is restricted; the same broadcast with
     * restriction off shows nothing.
     */
    @Test
    public void dataSaverBroadcastWarnsOnlyWhileBackgroundDataIsRestricted() {
        start();
        var cm = shadowOf(home.getSystemService(ConnectivityManager.class));
        cm.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        global("android.net.conn.RESTRICT_BACKGROUND_CHANGED");
        assertEquals(home.getString(R.string.core_data_saver_enabled), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        cm.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
        global("android.net.conn.RESTRICT_BACKGROUND_CHANGED");
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * Cancelling the error dialog keeps the session. Its positive button finishes the activity and
     * turns off auto login.
     */
    @Test
    public void ucaasErrorOkSignsOutWhileDismissKeepsTheSession() {
        start();
        Intent error = new Intent(home.getString(R.string.ucaas_error)).putExtra("error_message", "Service unavailable");
        Home.local(error);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Service unavailable", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.cancel();
        Home.settle();
        assertFalse(home.isFinishing());
        Home.local(error);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Home.settle();
        assertTrue(home.isFinishing());
        assertFalse(AppPreferences.getBoolean("autoLogin", true));
    }

    /**
     * Opens favorites by deep link. Going offline must show the error bar and disable that
     * screen's view, and going online must hide the bar and enable the view again.
     */
    @Test
    public void connectivityChangeShowsTheBannerAndDisablesScreensWhileOffline() {
        start();
        home.handleDeepLink(Uri.parse("iris://favorites"), null);
        Home.settle();
        View screen = home.getSupportFragmentManager().findFragmentByTag(FavoritesFragment.TAG).getView();
        network(NetworkInfo.State.DISCONNECTED);
        assertEquals(View.VISIBLE, home.findViewById(R.id.network_error_bar).getVisibility());
        assertFalse(screen.isEnabled());
        network(NetworkInfo.State.CONNECTED);
        assertEquals(View.GONE, home.findViewById(R.id.network_error_bar).getVisibility());
        assertTrue(screen.isEnabled());
    }

    /**
     * Sets the active network to connected or disconnected Wi-Fi info on the application's
     * connectivity manager, then broadcasts the connectivity change.
     */
    private void network(NetworkInfo.State state) {
        shadowOf(AppTestSupport.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
        global(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    /**
     * Setting a clip on the clipboard must raise the content-copied toast.
     */
    @Test
    public void clipboardChangeShowsContentCopied() {
        start();
        home.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("text", "hello"));
        Home.settle();
        assertEquals(home.getString(R.string.content_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactsChangeSyncsDeviceContacts() {
        assertTrue(contactsChangeSyncs());
    }

    /**
     * With the FeatureOff shadow given the contact sync flag's id, a contacts change must not add
     * the device contact.
     */
    @Test
    @Config(shadows = FeatureOff.class)
    public void contactsChangeIsIgnoredWithContactSyncOff() {
        FeatureOff.id = R.bool.core_contact_sync_enabled;
        assertFalse(contactsChangeSyncs());
    }

    /**
     * Grants READ_CONTACTS before start and serves a one-row phone cursor for contact_id 7. It
     * then dispatches a change on the contacts authority to every observer registered on the
     * contacts URI and reports whether "device:7" was added.
     */
    private boolean contactsChangeSyncs() {
        shadowOf(AppTestSupport.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        start();
        RoboCursor bob = new RoboCursor();
        bob.setColumnNames(Arrays.asList("contact_id", "display_name", "data1", "data2"));
        bob.setResults(new Object[][]{{"7", "Bob Device", "5550105", 2}});
        shadowOf(home.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, bob);
        // The contacts provider announces every change on its authority; the system hands that to
        // the observers registered below it.
        for (ContentObserver observer : shadowOf(home.getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI)) {
            observer.dispatchChange(false, ContactsContract.AUTHORITY_URI);
        }
        Home.settle();
        boolean synced = ContactDatabase.getInstance().findContact("device:7") != null;
        // Removed whether or not it was added, so the contact never stays in the database shared
        // between tests.
        ContactDatabase.getInstance().removeContact("device:7");
        return synced;
    }
}
