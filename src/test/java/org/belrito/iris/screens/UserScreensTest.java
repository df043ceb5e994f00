/*
 * Runs user flows end to end on the home screen. A MockWebServer serves web pages and images, and
 * Robolectric shadows record dialogs, notifications and app widgets. The flows cover the phone
 * number prompt, enter-to-send, the call control notification with its widget, support links, the
 * about page's cached logo, a branding text override and the preferences screen's look. Tests
 * configure the server through AppTestSupport before Home.start so the login reads it. @After
 * signs out, shuts the web server down and tears down Glide, so image loading does not carry into
 * the next test.
 */
package org.belrito.iris.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.pconnect.connect.android.R;

import org.belrito.iris.AppTestSupport;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.AboutFragment;
import org.belrito.iris.managers.MessageStore;
import org.belrito.iris.util.Branding;
import org.belrito.iris.widget.CallFeatureWidgetProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** Screens that the user acts on: the choices they make, the links and pages they open. */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {

    /**
     * Image bytes decoded once, served by the mock server as the brand image in the about test.
     */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAIAAADYYG7QAAAAOklEQVR42u3OQQ0AAAgEoCthRHsazRbOBxsBSPW8EiEhISEhISEhISEhISEhISEhISEhISEhISGhOwvTPgqm3P3V7wAAAABJRU5ErkJggg==");
    /**
     * A new server per test instance; responses are enqueued before the screen starts so they are
     * ready for the first request.
     */
    private final MockWebServer web = new MockWebServer();
    private HomeScreenActivity home;

    @After
    public void signOut() throws Exception {
        home.cleanUpData();
        web.shutdown();
        // Glide.tearDown drops the Glide singleton so the next test builds a fresh one.
        Glide.tearDown();
    }

    private static void configure(String json) throws Exception {
        AppTestSupport.server().setConfiguration(new JSONObject(json));
    }

    private Fragment content() {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The user opens the app again from the launcher. */
    private static HomeScreenActivity reopen() {
        // Starts another activity from the launch intent; the field home is not changed.
        return AppTestSupport.start(AppTestSupport.launchIntent()).get();
    }

    private static Fragment phoneNumberScreen(HomeScreenActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("PhoneNumberFragment");
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        // The instanceof check in the loop condition stops at leaves before any cast to ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The first view whose text matches; with none, get(0) throws and the test fails there.
        return found.get(0);
    }

    @Test
    public void typedPhoneNumberLetsTheLocationRequestGoOnAndReachesCallSettings() throws Exception {
        // Answers the request that the call settings screen sends to the configured URL; its body
        // is read back at the end of the test.
        web.enqueue(new MockResponse().setBody("<p>Settings</p>"));
        // Keys and single-quoted strings without double quotes are accepted by org.json's parser.
        configure("{phoneNumberEnabled:true, webCallSettingsUrl:'" + web.url("/callsettings") + "'}");
        home = Home.start();
        // A snapshot of the dialogs already shown, so the wait below only accepts one that appears
        // after the number is entered.
        List<Dialog> seen = new ArrayList<>(ShadowDialog.getShownDialogs());
        Home.tap(home, 1033);

        View ask = phoneNumberScreen(home).getView();
        EditText number = find(ask, EditText.class);
        // OK with an empty field sets an error on the number field instead of going on.
        withText(ask, home.getString(R.string.ok)).performClick();
        assertNotNull(number.getError());
        number.setText("+15550100");
        withText(ask, home.getString(R.string.ok)).performClick();
        // The location request waiting for the number goes on to Play services, which are missing here.
        AppTestSupport.idleUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> !seen.contains(d)
                && d.isShowing() && ((TextView) d.findViewById(android.R.id.message)).getText().toString().contains("Google Play services")));

        Home.tap(home, 1034);
        // takeRequest waits up to five seconds; the posted JSON must carry the typed number as
        // deviceMobileNo.
        JSONObject posted = new JSONObject(web.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
        assertEquals("+15550100", posted.getString("deviceMobileNo"));
    }

    @Test
    public void skippedPhoneNumberDoesNotComeBack() throws Exception {
        configure("{phoneNumberEnabled:true}");
        home = Home.start();
        // The skip button removes the prompt; destroying the activity and starting again shows
        // that the skip is remembered across starts.
        withText(phoneNumberScreen(home).getView(), home.getString(R.string.screens_skip)).performClick();
        AppTestSupport.idle();
        assertNull(phoneNumberScreen(home));
        Home.controller.pause().stop().destroy();
        home = Home.start();
        assertNull(phoneNumberScreen(home));
    }

    @Test
    public void enterSendsOnceSwitchedOnInPreferences() {
        home = Home.start();
        Home.message("alice", "alice", "lunch?");
        Home.tap(home, 1015);
        // The first switch on the preferences screen is turned on, then Back returns to the
        // landing list and its first row opens alice's conversation.
        find(content().getView(), SwitchCompat.class).performClick();
        home.onBackPressed();
        Home.settle();
        ((ListView) home.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView()).performItemClick(null, 0, 0);
        Home.settle();
        EditText box = home.findViewById(R.id.messageComposeEdtText);
        box.setText("on my way");
        // Only ACTION_DOWN is sent; the box empties and the last message stored for alice carries
        // the typed text.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Home.settle();
        assertEquals("", box.getText().toString());
        List<org.belrito.iris.datamodel.db.MessageBean> messages = MessageStore.getInstance().getMessages("alice");
        assertEquals("on my way", messages.get(messages.size() - 1).getBody());
    }

    @Test
    public void callControlSwitchPutsUpAndTakesDownTheNotificationAndUpdatesTheWidget() throws Exception {
        home = Home.start();
        AppWidgetManager widgets = AppWidgetManager.getInstance(home);
        // A widget from CallFeatureWidgetProvider with its layout, so its status text can be read
        // after each change.
        int widget = shadowOf(widgets).createWidget(CallFeatureWidgetProvider.class, R.layout.core_widget_call_feature);
        NotificationManager notifications = home.getSystemService(NotificationManager.class);

        // The user taps the widget, turns the notification on, then Call From on from its row.
        shadowOf(widgets).getViewFor(widget).findViewById(R.id.core_widget_status).performClick();
        openStarted();
        // The first switch on the opened screen turns the notification on; the notification and
        // the widget status then both read signed in.
        find(content().getView(), SwitchCompat.class).performClick();
        AppTestSupport.idle();
        assertEquals(home.getString(R.string.core_signed_in), notificationText());
        TextView status = shadowOf(widgets).getViewFor(widget).findViewById(R.id.core_widget_status);
        assertEquals(home.getString(R.string.core_signed_in), status.getText().toString());
        // The Call From row opens its own screen, whose switch changes the notification text to
        // the Call From version.
        withText(content().getView(), home.getString(R.string.screens_title_call_from)).performClick();
        Home.settle();
        find(content().getView(), SwitchCompat.class).performClick();
        AppTestSupport.idle();
        assertEquals(home.getString(R.string.core_signed_in_call_from), notificationText());
        // Two Back presses leave the Call From screen and then the screen under it.
        home.onBackPressed();
        home.onBackPressed();
        Home.settle();

        // The user taps the notification and turns it off.
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        openStarted();
        find(content().getView(), SwitchCompat.class).performClick();
        AppTestSupport.idle();
        // Turning it off removes every notification and sets the widget to signed out.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        status = shadowOf(widgets).getViewFor(widget).findViewById(R.id.core_widget_status);
        assertEquals(home.getString(R.string.core_signed_out), status.getText().toString());
    }

    private String notificationText() {
        List<Notification> shown = shadowOf(home.getSystemService(NotificationManager.class)).getAllNotifications();
        // Text of the first posted notification, or null when none is posted.
        return shown.isEmpty() ? null : shadowOf(shown.get(0)).getContentText().toString();
    }

    @Test
    public void callControlNotificationAndWidgetFollowSignInAndSignOut() {
        // The user turned the call control notification on in an earlier session.
        PreferenceManager.getDefaultSharedPreferences(AppTestSupport.app()).edit().putBoolean("call_control_notification", true).commit();
        AppWidgetManager widgets = AppWidgetManager.getInstance(AppTestSupport.app());
        int widget = shadowOf(widgets).createWidget(CallFeatureWidgetProvider.class, R.layout.core_widget_call_feature);
        home = Home.start();
        assertEquals(home.getString(R.string.core_signed_in), notificationText());
        TextView status = shadowOf(widgets).getViewFor(widget).findViewById(R.id.core_widget_status);
        assertEquals(home.getString(R.string.core_signed_in), status.getText().toString());

        // After sign-out and idling, the notification is gone and the widget shows signed out.
        home.signOut(false);
        AppTestSupport.idle();
        assertNull(notificationText());
        status = shadowOf(widgets).getViewFor(widget).findViewById(R.id.core_widget_status);
        assertEquals(home.getString(R.string.core_signed_out), status.getText().toString());
    }

    /** The system brings the started home screen (singleTop) to the one running. */
    private void openStarted() {
        // The intent the app last started is handed to the running activity through newIntent, as
        // singleTop delivery would do.
        Home.controller.newIntent(shadowOf(home.getApplication()).getNextStartedActivity());
        Home.settle();
    }

    @Test
    public void supportLinksListTheConfiguredLinksAndOpenTheTappedOne() throws Exception {
        // Two links are configured, one with a target and one without; both must appear in the
        // list.
        configure("{linkBean:{type:list, enabled:true, links:[{url:'https://a.example.org/', target:main},"
                + " {url:'https://b.example.org/'}]}}");
        home = Home.start();
        Home.tap(home, 1018);
        assertNotNull(withText(content().getView(), "https://a.example.org/"));
        withText(content().getView(), "https://b.example.org/").performClick();
        Home.settle();
        // Tapping the second link starts an activity whose data is that URL.
        assertEquals("https://b.example.org/", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutShowsTheInfoPageWithTheLogoTheCacheKeeps() throws Exception {
        // A single response with the image bytes; a request count of 1 after the second start
        // shows that the cache served the logo.
        web.enqueue(new MockResponse().setBody(new Buffer().write(PNG)));
        AppTestSupport.server().setBranding(new JSONObject().put("images", new JSONObject().put("src", web.url("/brand/").toString())));
        home = Home.start();
        // The cached logo is kept under the files directory at Images/logo-top; the wait ends once
        // that file exists.
        File cached = new File(home.getFilesDir(), "Images/logo-top");
        AppTestSupport.idleUntil(cached::exists);
        // A second start looks at the logo again: it comes from the cache.
        reopen();
        AppTestSupport.idle();
        assertEquals(1, web.getRequestCount());

        Home.tap(home, 1019);
        View about = ((AboutFragment) home.getSupportFragmentManager().findFragmentByTag(AboutFragment.TAG)).getView();
        // The about page's WebView is loaded through loadDataWithBaseURL; the page must hold the
        // app name heading and a file URL to the cached logo.
        String page = shadowOf(find(about, WebView.class)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<h2>Iris</h2>"));
        assertTrue(page.contains("file://" + cached.getAbsolutePath()));
    }

    @Test
    public void anywhereTitleFollowsTheBrandingOverride() throws Exception {
        // A branding text entry for the "BroadWorks Anywhere" name in English replaces its string.
        AppTestSupport.server().setBranding(new JSONObject().put("text", new JSONArray().put(new JSONObject()
                .put("name", "BroadWorks Anywhere").put("language", "en").put("string", "Reach me anywhere"))));
        home = Home.start();
        home.showAnyWhereScreen(null);
        Home.settle();
        // Both the toolbar title and the screen's content show the override.
        assertEquals("Reach me anywhere", ((TextView) home.findViewById(R.id.toolbar_title)).getText().toString());
        assertNotNull(withText(content().getView(), "Reach me anywhere"));
    }

    @Test
    public void preferencesOverMessagesHaveTheirTitleBackArrowAndBackground() {
        home = Home.start();
        Home.tap(home, 1015);
        View toolbar = home.findViewById(R.id.content_tool_bar);
        assertEquals(home.getString(R.string.screens_title_preferences),
                ((TextView) toolbar.findViewById(R.id.toolbar_title)).getText().toString());
        // The content view's background must be a ColorDrawable whose color is the branding's
        // resolved ContentBackground color.
        assertEquals(Branding.resolveColor(home, R.color.ContentBackground), ((ColorDrawable) content().getView().getBackground()).getColor());
        // The first ImageButton in the toolbar is the back arrow; clicking it leaves the content
        // frame empty.
        find(toolbar, ImageButton.class).performClick();
        Home.settle();
        assertTrue(home.isContentFrameEmpty());
        // Opening drawer row 1009 afterwards shows the dial pad title, so the preferences title
        // does not remain.
        Home.tap(home, 1009);
        assertEquals(home.getString(R.string.drawer_dialpad), ((TextView) toolbar.findViewById(R.id.toolbar_title)).getText().toString());
    }
}
