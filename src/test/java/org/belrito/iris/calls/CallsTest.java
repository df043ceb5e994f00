/*
 * Robolectric tests that drive the home screen's call features end to end: the dial pad, the call
 * banner and drawer, the pull-call shortcut, deep-link numbers, voicemail, own-room calls and the
 * location entry. Each test starts a signed-in home screen through AppTestSupport and acts on its
 * views or activity methods. It then runs the main looper with idle and checks both the call list
 * and what the screen shows. The helpers find the content fragment, type into a dial pad, read
 * titles and texts, lay out drawer rows and pick context menu entries. Calls, conferences, call
 * settings and a stored phone number live for the whole process, so they are reset after every
 * test.
 */
package org.belrito.iris.calls;

import org.belrito.iris.intents.FeatureOff;

import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.xsilibrary.XsiSession;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pconnect.connect.android.R;

import org.belrito.iris.AppTestSupport;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.CallFragment;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.ExtraScreenFragment;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.managers.ConferenceManager;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.voicemail.VoicemailFragment;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    @After
    public void endCalls() {
        // These managers are singletons, so a call left by one test would change what
        // Call.getActiveCall and Call.getCalls return in the next.
        CallManager.getInstance().clear();
        ConferenceManager.getInstance().clear();
        CallSettings.clear();
        // Two tests store this preference, and nothing else in the suite removes it.
        AppPreferences.remove("phone_number");
    }

    /** The server's administrator sets the configuration; the user signs in and the app downloads it. */
    private static HomeScreenActivity startServing(String configuration) throws Exception {
        // The configuration is set before sign-in so the download picks it up; each call starts
        // another signed-in home screen, so a test can switch configuration mid-way.
        AppTestSupport.server().setConfiguration(new JSONObject(configuration));
        return AppTestSupport.startSignedIn().get();
    }

    @Test
    public void dialPadPlacesTheDialledNumber() {
        HomeScreenActivity home = AppTestSupport.startSignedIn().get();
        home.showDialPad(null, null);
        AppTestSupport.idle();
        // The back stack depth after the first show is the baseline; showing the dial pad again
        // must reuse it rather than push another entry.
        int entries = home.getSupportFragmentManager().getBackStackEntryCount();
        home.showDialPad(null, null);
        AppTestSupport.idle();
        assertEquals(entries, home.getSupportFragmentManager().getBackStackEntryCount());

        dial(content(home), "+1 (555) 123-4567");
        // Spaces, brackets and the dash are dropped and the leading plus kept, so "+1 (555)
        // 123-4567" is placed as "+15551234567".
        assertEquals("+15551234567", Call.getActiveCall().getNumber());

        home.launchDialpadFragment(2, 0, null);
        AppTestSupport.idle();
        dial(content(home), "5550199");
        // Launched with these arguments, the dial pad accepts the number but places no call at
        // all.
        assertTrue(Call.getCalls().isEmpty());
    }

    @Test
    public void callScreensAndCallbacksUpdateBannerAndDrawer() {
        HomeScreenActivity home = AppTestSupport.startSignedIn().get();
        // The banner view is looked up once and its visibility is followed through every step
        // below.
        View banner = home.findViewById(R.id.call_progress_bar);
        home.requestNewSipCall();
        AppTestSupport.idle();
        assertEquals("New call", title(content(home)));
        // The dial pad here is a child fragment of the call screen, found by its tag; dialling
        // replaces the content with the participants screen while the banner stays hidden.
        dial(content(home).getChildFragmentManager().findFragmentByTag(DialPadFragment.TAG), "5550100");
        assertTrue(content(home) instanceof ConferenceParticipantsFragment);
        assertEquals(View.GONE, banner.getVisibility());

        // Going back leaves the participants screen, so the banner, not the full-screen call view,
        // shows the call's state once it is held.
        home.onBackPressed();
        AppTestSupport.idle();
        AppUtils.setOutgoingCallOption(3);
        CallController.getInstance().holdCall(home, Call.getActiveCall());
        AppTestSupport.idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("5550100 is on hold", text(banner, R.id.callProgressText));
        // Holding the call with this outgoing option leaves the drawer's VoIP switch checked.
        assertTrue(((CompoundButton) row(home, "Use VoIP").findViewById(R.id.slideswitch)).isChecked());

        home.requestSipTransfer();
        AppTestSupport.idle();
        // Requesting a transfer ends the held call, so the list is empty, the banner hides and a
        // call screen titled for the transfer opens.
        assertTrue(Call.getCalls().isEmpty());
        assertEquals("Transfer to", title(content(home)));
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void drawerDropsTheVoipEntryOnceVoipIsOff() throws Exception {
        HomeScreenActivity home = AppTestSupport.startSignedIn().get();
        // The update is posted, so idle must run before the drawer is read.
        home.scheduleVoipMenuUpdate(false);
        AppTestSupport.idle();
        assertNotNull(row(home, "Use VoIP"));
        // A new home screen downloads the VoIP-off configuration; the earlier screen's drawer
        // drops its row on its next scheduled update, which reads that configuration.
        startServing("{callVoipEnabled:false}");
        home.scheduleVoipMenuUpdate(false);
        AppTestSupport.idle();
        assertNull(row(home, "Use VoIP"));
    }

    @Test
    public void pullCallDialsTheNumberOfTheCallElsewhere() {
        HomeScreenActivity home = AppTestSupport.startSignedIn().get();
        // This call stands for the call elsewhere; the shortcut ends it and places a new one, so
        // one call remains with the normalised number.
        Call elsewhere = Call.place("+1 (555) 123-4567");
        home.findViewById(R.id.shortcut_pull_call_layout).performClick();
        AppTestSupport.idleUntil(() -> elsewhere.getState() == Call.ENDED);
        assertEquals(1, Call.getCalls().size());
        assertEquals("+15551234567", Call.getActiveCall().getNumber());
    }

    @Test
    public void pullCallWithoutACallElsewhereShowsTheErrorAndIsHidden() {
        // The call elsewhere ends after the start offered to pull it.
        Call elsewhere = Call.place("5550199");
        // The call exists when the home screen starts, so the shortcut is offered, and it is ended
        // before the click.
        HomeScreenActivity home = AppTestSupport.startSignedIn().get();
        AppTestSupport.idle();
        elsewhere.end();
        home.findViewById(R.id.shortcut_pull_call_layout).performClick();
        // The error dialog is posted later, so the test polls until the latest dialog holds the
        // message anywhere in its view tree.
        AppTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && hasText(
                ShadowDialog.getLatestDialog().getWindow().getDecorView(), home.getString(R.string.pull_call_error)));
        assertTrue(Call.getCalls().isEmpty());

        // With no call elsewhere at the start, the pull call shortcut is hidden.
        HomeScreenActivity next = AppTestSupport.startSignedIn().get();
        // This start finds no call elsewhere; the shortcut is hidden asynchronously, hence the
        // wait.
        AppTestSupport.idleUntil(() -> next.findViewById(R.id.shortcut_pull_call_layout).getVisibility() == View.GONE);
    }

    @Test
    public void deepLinkNumberOffersVoiceOrVideoCall() {
        // A saved account lets the deep link launch go straight to the signed-in home screen.
        AppTestSupport.saveAccount("https://uc.example.org", "jane.doe", "secret");
        AppTestSupport.start(deepLink("555 0100"));
        pick("Video call");
        // The number "555 0100" loses its space, and picking the video entry of the offered menu
        // places the call.
        assertEquals("5550100", Call.getActiveCall().getNumber());
    }

    @Test
    public void deepLinkNumberGoesToTheDialPadOrIsCalledAsConfigured() throws Exception {
        HomeScreenActivity home = startServing("{previewUrlSchemeNumberToDialInDialPad:true}");
        home.handleIntent(deepLink("555 0101"));
        AppTestSupport.idle();
        // With dial-pad preview configured, the number fills the dial pad's first child, the edit
        // box, instead of being called.
        assertEquals("5550101", ((EditText) ((ViewGroup) content(home).getView()).getChildAt(0)).getText().toString());
        assertTrue(Call.getCalls().isEmpty());

        home = startServing("{callVoipEnabled:false}");
        home.handleIntent(deepLink("555 0102"));
        AppTestSupport.idle();
        // With VoIP off no voice/video choice is offered, and the number is called at once.
        assertEquals("5550102", Call.getActiveCall().getNumber());
    }

    @Test
    public void voicemailOpensOnceAndTheBadgeCounts() {
        // A fresh process makes the voicemail badge count only the two messages left below.
        AppTestSupport.newProcess();
        XsiSession.leaveVoicemail("jane.doe");
        XsiSession.leaveVoicemail("jane.doe");
        HomeScreenActivity home = AppTestSupport.startSignedIn().get();
        // The badge is filled only after the login status reaches this value; the extra idle lets
        // the drawer redraw.
        AppTestSupport.idleUntil(() -> AppPreferences.getInt("LOGIN_STATUS", -1) == 5);
        AppTestSupport.idle();
        TextView count = row(home, "Voicemail").findViewById(R.id.screens_drawer_count);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("2", count.getText().toString());

        row(home, "Voicemail").performClick();
        AppTestSupport.idle();
        assertTrue(content(home) instanceof VoicemailFragment);
        int entries = home.getSupportFragmentManager().getBackStackEntryCount();
        home.showVoiceMail();
        AppTestSupport.idle();
        // Opening voicemail again while it is showing adds no back stack entry.
        assertEquals(entries, home.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    @Config(shadows = FeatureOff.class)
    public void voicemailWithoutVisualVoicemailDialsTheVoicemailNumber() {
        // The shadow's id is set to the visual voicemail resource before the new process starts,
        // so the app reads it from the beginning.
        FeatureOff.id = R.bool.core_visual_voicemail_enabled;
        AppTestSupport.newProcess();
        AppPreferences.putString("phone_number", "5550199");
        HomeScreenActivity home = AppTestSupport.startSignedIn().get();
        row(home, "Voicemail").performClick();
        AppTestSupport.idle();
        // Tapping voicemail then dials the stored phone number instead of opening the voicemail
        // screen.
        assertEquals("5550199", Call.getActiveCall().getNumber());
        assertFalse(content(home) instanceof VoicemailFragment);
    }

    @Test
    public void voicemailRequestWithoutVoipOpensTheDialPad() throws Exception {
        HomeScreenActivity home = startServing("{callVoipEnabled:false}");
        home.onVoicemailRequested();
        AppTestSupport.idle();
        // With VoIP off, a voicemail request falls back to the dial pad.
        assertTrue(content(home) instanceof DialPadFragment);
    }

    @Test
    public void ownRoomCallFromDrawerAndConferenceParticipants() {
        HomeScreenActivity home = AppTestSupport.startSignedIn().get();
        home.findViewById(R.id.callRoomId).performClick();
        pick("Voice call");
        // The own room is called by the signed-in user's id, and the banner names it as the own
        // room.
        assertEquals("jane.doe", Call.getActiveCall().getNumber());
        assertEquals("In call with My room", text(home.findViewById(R.id.call_progress_bar), R.id.callProgressText));

        home.requestSipConference();
        AppTestSupport.idle();
        assertEquals("Add to conference", title(content(home)));
        // As with a new call, the conference screen's dial pad is a child fragment; dialling adds
        // the number to the participants list.
        dial(content(home).getChildFragmentManager().findFragmentByTag(DialPadFragment.TAG), "5550123");
        assertTrue(content(home) instanceof ConferenceParticipantsFragment);
        assertTrue(hasText(content(home).getView(), "5550123"));
    }

    @Test
    public void ownRoomCallWithoutVideoIsAVoiceCallAtOnce() throws Exception {
        HomeScreenActivity home = startServing("{callVoipEnabled:false}");
        // With VoIP off the room button places a voice call without showing a menu.
        home.findViewById(R.id.callRoomId).performClick();
        AppTestSupport.idle();
        assertEquals("jane.doe", Call.getActiveCall().getNumber());
    }

    @Test
    public void locationEntryRequestsLocationSettingsThroughPlayServices() {
        HomeScreenActivity home = AppTestSupport.startSignedIn().get();
        // The test environment reports this fixed Play services result, so connecting for location
        // fails.
        assertEquals(9, GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(home));
        // Dialogs shown so far are copied so the helper accepts only a dialog that appears after
        // the tap.
        List<Dialog> seen = new ArrayList<>(ShadowDialog.getShownDialogs());
        AppPreferences.putString("phone_number", "+15550100");
        row(home, "Location").performClick();
        AppTestSupport.idle();
        // The location entry opens the extra screen; the Play services error dialog follows later.
        assertTrue(content(home) instanceof ExtraScreenFragment);
        playServicesError(home, seen);
    }

    /**
     * Waits for a new dialog of onConnectionFailed. Play services report the failure from their
     * own thread, some time after the connect.
     */
    private static void playServicesError(HomeScreenActivity home, List<Dialog> seen) {
        // Thirty seconds of wall-clock time; the loop polls the dialogs and runs idle between
        // rounds.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                Context context = dialog.getContext();
                // Dialogs may be built on a wrapped context such as a theme wrapper, so the chain
                // is unwrapped until the activity or a non-wrapper is reached.
                while (context instanceof ContextWrapper && context != home) {
                    context = ((ContextWrapper) context).getBaseContext();
                }
                // The dialog must be new, still showing, belong to this home screen and carry the
                // Play services message.
                if (!seen.contains(dialog) && dialog.isShowing() && context == home
                        && text(dialog.getWindow().getDecorView(), android.R.id.message).contains("Google Play services")) {
                    return;
                }
            }
            AppTestSupport.idle();
        }
        // Reached only when no matching dialog appeared within the limit.
        throw new AssertionError("no Play services error");
    }

    private static Intent deepLink(String number) {
        // The launch intent is marked as a number launch and carries the number as a one-element
        // recipient list.
        return AppTestSupport.launchIntent().putExtra("launch-type", "number")
                .putStringArrayListExtra("recipients", new ArrayList<>(Collections.singletonList(number)));
    }

    private static Fragment content(HomeScreenActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void dial(Fragment dialPad, String number) {
        // The dial pad's root is assumed to hold the edit box as child 0 and the call button as
        // child 1.
        ViewGroup view = (ViewGroup) dialPad.getView();
        ((EditText) view.getChildAt(0)).setText(number);
        view.getChildAt(1).performClick();
        // The click posts work to the main looper; idle runs it before callers check the call
        // list.
        AppTestSupport.idle();
    }

    private static String title(Fragment callScreen) {
        // A call screen's root has its title text as child 0.
        return ((TextView) ((ViewGroup) callScreen.getView()).getChildAt(0)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean hasText(View view, String text) {
        // A depth-first search; null or a non-text leaf yields false, and contentEquals compares
        // against styled text too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The drawer row with that title, with every row laid out; null when there is none. */
    private static View row(HomeScreenActivity home, String title) {
        RecyclerView drawer = home.findViewById(R.id.RecyclerView);
        // Measuring 600 by 20000 pixels exactly makes the RecyclerView lay out and bind every
        // drawer row, not only those a real screen would fit.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 600, 20000);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            // A row without a title view gives null here, which hasText treats as no match.
            if (hasText(drawer.getChildAt(i).findViewById(R.id.screens_drawer_title), title)) {
                return drawer.getChildAt(i);
            }
        }
        return null;
    }

    private static ListView menu() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only a showing AlertDialog with a list is a context menu; this returns null until
            // one appears.
            if (dialog.isShowing() && dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
                return ((AlertDialog) dialog).getListView();
            }
        }
        return null;
    }

    /** Picks an entry of the context menu that is showing. */
    private static void pick(String title) {
        // The menu is shown asynchronously, so the test waits for it before reading its items.
        AppTestSupport.idleUntil(() -> menu() != null);
        ListView list = menu();
        for (int i = 0; i < list.getCount(); i++) {
            // Every entry whose title matches is clicked, then idle runs the chosen action.
            if (title.contentEquals(((MenuItem) list.getItemAtPosition(i)).getTitle())) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
            }
        }
        AppTestSupport.idle();
    }
}
