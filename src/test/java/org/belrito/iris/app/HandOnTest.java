/*
 * Checks what the home screen passes on after a saved-account sign-in: toolbar colours from
 * branding, the upgrade offer from configuration, a configured link opened in a WebView with its
 * placeholders filled and its app links handled, and dialogs raised by push messages. Server-side
 * data is set on AppTestSupport.server() or the XSI directory after newProcess and before signIn.
 * That data survives because startSignedIn's own newProcess keeps the server instance for the same
 * application. Each test ends the session in the @After method so it does not reach the next test.
 */
package org.belrito.iris.app;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.xsilibrary.XsiSession;
import com.pconnect.connect.android.R;

import org.belrito.iris.AppTestSupport;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.FavoritesFragment;
import org.belrito.iris.fragments.LinkViewFragment;
import org.belrito.iris.managers.SessionManager;
import org.belrito.iris.util.AppPreferences;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** The parts the home screen hands on to, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class HandOnTest {

    private HomeScreenActivity home;

    @After
    public void signOut() {
        // Every test assigns home through signIn, which this relies on.
        home.cleanUpData();
    }

    private HomeScreenActivity signIn() {
        home = AppTestSupport.startSignedIn().get();
        // The arrival of the user profile marks the session as ready; the idle that follows lets
        // work started by the session finish.
        AppTestSupport.idleUntil(() -> SessionManager.getInstance().getUserProfile() != null);
        AppTestSupport.idle();
        return home;
    }

    private int colour(int toolbar) {
        // Casts the background to ColorDrawable, so this fails with a ClassCastException unless
        // the toolbar's background is a plain colour.
        return ((ColorDrawable) home.findViewById(toolbar).getBackground()).getColor();
    }

    @Test
    public void brandingColoursTheToolbarsAtTheFirstSignIn() throws Exception {
        AppTestSupport.newProcess();
        AppTestSupport.server().setBranding(new JSONObject().put("colors", new JSONArray()
                .put(new JSONObject().put("name", "PrimaryBackground").put("hex", "#123456"))));
        signIn();
        // The branding hex #123456 comes back as the opaque ARGB int 0xFF123456 on both toolbars.
        assertEquals(0xFF123456, colour(R.id.menu_tool_bar));
        assertEquals(0xFF123456, colour(R.id.content_tool_bar));
    }

    /** Offers of that app version shown after a sign-in whose configuration names it. */
    private long upgradeOffers(String appVersion) throws Exception {
        AppTestSupport.newProcess();
        // A last check at 1 ms after the epoch makes the upgrade check due at this sign-in.
        AppPreferences.putLong("last_upgrade_check_time", 1);
        AppTestSupport.server().setConfiguration(new JSONObject().put("appVersion", appVersion));
        signIn();
        return shown("Version " + appVersion + " of the app is available.");
    }

    /** Dialogs showing that message. */
    private static long shown(String message) {
        // Counts only dialogs still showing whose message text matches exactly, so dismissed
        // dialogs and other messages are left out.
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing()
                && message.equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString())).count();
    }

    @Test
    public void aNewerAppVersionIsOffered() throws Exception {
        // Version 1.10 raises the dialog once and 1.0 raises none; cleanUpData ends the first
        // session between the two sign-ins. The check time moves past 1 even when nothing is
        // offered.
        assertEquals(1, upgradeOffers("1.10"));
        home.cleanUpData();
        assertEquals(0, upgradeOffers("1.0"));
        assertTrue(AppPreferences.getLastUpgradeCheckTime() > 1);
    }

    /**
     * Signs in with a configuration whose only link opens in the app, and opens it from the drawer. The
     * directory holds the user's own entry with that work phone, unless it is null.
     */
    private WebView openMainLink(String ownWorkPhone) throws Exception {
        // %(FirstName) and %(WorkPhone) are placeholders that the app fills in before loading the
        // page.
        String url = "https://links.example.org/p?user=%(FirstName)&tel=%(WorkPhone)";
        AppTestSupport.newProcess();
        AppPreferences.putString("phone_number", "5550100");
        if (ownWorkPhone != null) {
            XsiSession.putDirectoryEntry("jane.doe", "Jane", "Doe", ownWorkPhone, null, 0);
        }
        AppTestSupport.server().setConfiguration(new JSONObject().put("linkBean", new JSONObject().put("type", "direct")
                .put("enabled", true).put("links", new JSONArray().put(new JSONObject().put("url", url).put("target", "main")))));
        signIn();
        ((DrawerLayout) home.findViewById(R.id.DrawerLayout)).openDrawer(GravityCompat.START, false);
        AppTestSupport.idle();
        RecyclerView drawer = home.findViewById(R.id.RecyclerView);
        // Laid out by hand so the drawer has rows to search.
        drawer.measure(makeMeasureSpec(800, EXACTLY), makeMeasureSpec(8000, AT_MOST));
        drawer.layout(0, 0, 800, 8000);
        ArrayList<View> titles = new ArrayList<>();
        drawer.findViewsWithText(titles, url, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches case-insensitive substrings. The row holding the first match
        // is clicked, and an empty result fails with IndexOutOfBoundsException.
        drawer.findContainingItemView(titles.get(0)).performClick();
        AppTestSupport.idle();
        // The LinkViewFragment's root view is the WebView itself.
        return (WebView) home.getSupportFragmentManager().findFragmentByTag(LinkViewFragment.TAG).getView();
    }

    @Test
    public void linksToTheAppInALinkPageOpenTheirScreens() throws Exception {
        WebView page = openMainLink(null);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // False leaves an ordinary web link for the WebView to load; the app's own links return
        // true and are handled by the app instead.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://links.example.org/next"));
        assertTrue(client.shouldOverrideUrlLoading(page, "iris://favorites"));
        AppTestSupport.idle();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(FavoritesFragment.TAG));
        // The close link removes the link screen's fragment.
        assertTrue(client.shouldOverrideUrlLoading(page, "iris://close"));
        AppTestSupport.idle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag(LinkViewFragment.TAG));
    }

    @Test
    public void aMainLinkOpensWithItsPlaceholdersFilled() throws Exception {
        // Without a directory entry, %(WorkPhone) takes the saved phone_number. With an entry, the
        // entry's work phone goes in as given, with the plus sign and spaces unencoded. The first
        // name is filled in both cases.
        assertEquals("https://links.example.org/p?user=Jane&tel=5550100", shadowOf(openMainLink(null)).getLastLoadedUrl());
        home.cleanUpData();
        assertEquals("https://links.example.org/p?user=Jane&tel=+1 555 0100 42",
                shadowOf(openMainLink("+1 555 0100 42")).getLastLoadedUrl());
    }

    /** The push service's broadcast of a message of that type. */
    private void push(String type, Bundle data) {
        Bundle message = new Bundle();
        message.putString("type", type);
        message.putBundle("data", data);
        // The broadcast action comes from the gcm_broadcast_event_name string.
        // LocalBroadcastManager delivers on the main looper, so the idle that follows runs the
        // receivers.
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent(home.getString(R.string.gcm_broadcast_event_name))
                .putExtra("message", message));
        AppTestSupport.idle();
    }

    @Test
    public void answersToAJoinRequestShowTheirDialogs() {
        signIn();
        Bundle room = new Bundle();
        room.putString("roomId", "team");
        push("MUC_JOIN_ACCEPTED", room);
        // The accepted message names the roomId from the data bundle.
        assertEquals(1, shown("Your request to join the room of team was accepted."));
        // A rejection carries no data bundle and still shows its dialog.
        push("MUC_JOIN_REJECTED", null);
        assertEquals(1, shown("Your request to join the room was declined."));
    }
}
