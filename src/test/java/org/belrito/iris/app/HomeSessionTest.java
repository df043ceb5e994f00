/*
 * Covers HomeScreenActivity's life with a session: starting with and without a saved account,
 * refusals and sign-outs that finish in onCreate, the wipe after a confirmed sign-out, keeping the
 * screen across rotation and recreation, expiry warnings and the hourly upgrade check. Tests start
 * either through start or create, which run AppTestSupport.newProcess first, or through signIn,
 * which waits until the LOGIN_STATUS preference reaches 5. Expiry and configuration behaviour is
 * driven from outside by the XSI password expiry, the messaging server's token lifetime and stored
 * preferences. The results are read from the dialogs and preferences the app leaves behind.
 */
package org.belrito.iris.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.navigation.LoginActivity;
import com.belrito.android.xsilibrary.XsiSession;
import com.pconnect.connect.android.R;

import org.belrito.iris.AppTestSupport;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.controller.AppController;
import org.belrito.iris.database.DatabaseHelper;
import org.belrito.iris.datamodel.db.ContactDatabase;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.calls.CallController;
import org.belrito.iris.fragments.UpdatePasswordFragment;
import org.belrito.iris.managers.ConfigManager;
import org.belrito.iris.managers.SessionManager;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.Branding;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The home screen's start, session, sign-in and sign-out, and the checks that run with the session.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeSessionTest {

    private HomeScreenActivity home;

    @After
    public void signOutLeftovers() {
        // The session and the process-wide fast-login flag outlive the test: the app's own
        // clean-up resets them.
        if (home != null) {
            home.cleanUpData();
        }
    }

    private HomeScreenActivity start(Intent intent) {
        AppTestSupport.newProcess();
        // AppTestSupport.start runs the full setup and idles, for starts whose outcome is read
        // afterwards.
        home = AppTestSupport.start(intent).get();
        return home;
    }

    /** An activity that finishes in onCreate goes on to onDestroy without onStart and onResume. */
    private HomeScreenActivity create(Intent intent) {
        AppTestSupport.newProcess();
        // Only onCreate runs here. newProcess still comes first so that no singleton from an
        // earlier test is reused.
        home = Robolectric.buildActivity(HomeScreenActivity.class, intent).create().get();
        return home;
    }

    private static Intent nextStarted() {
        // getNextStartedActivity takes the intent off Robolectric's queue, so a second call
        // returns the next intent, or null when none is left.
        return shadowOf(AppTestSupport.app()).getNextStartedActivity();
    }

    private static boolean opensSignIn(Intent intent) {
        // Accepts null, so the check is simply false when nothing was started.
        return intent != null && LoginActivity.class.getName().equals(intent.getComponent().getClassName());
    }

    private static int loginState() {
        // Returns -1 when unset. The tests wait for 5 where a sign-in succeeds and for 6 where
        // fast login fails.
        return AppPreferences.getInt("LOGIN_STATUS", -1);
    }

    /** The drawer rows, laid out, as the user sees them. */
    private static RecyclerView drawer(Activity activity) {
        RecyclerView drawer = activity.findViewById(R.id.RecyclerView);
        // Measured and laid out by hand; until then the RecyclerView has no child rows to search
        // or click.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        drawer.layout(0, 0, 800, 4000);
        return drawer;
    }

    private static View drawerRow(Activity activity, String text) {
        RecyclerView drawer = drawer(activity);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            drawer.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View view : found) {
                // findViewsWithText matches case-insensitive substrings, so the text is compared
                // again exactly. The whole row is returned rather than the TextView, so the click
                // goes to the row.
                if (text.contentEquals(((TextView) view).getText())) {
                    return drawer.getChildAt(i);
                }
            }
        }
        return null;
    }

    private ActivityController<HomeScreenActivity> signIn() {
        ActivityController<HomeScreenActivity> controller = AppTestSupport.startSignedIn();
        home = controller.get();
        // startSignedIn already ran newProcess and idled for a fixed time. This waits until the
        // login state reaches 5, then idles once more for work that follows the sign-in.
        AppTestSupport.idleUntil(() -> loginState() == 5);
        AppTestSupport.idle();
        return controller;
    }

    /** The user leaves the app with the home button and comes back to it. */
    private static void leaveAndReturn(ActivityController<HomeScreenActivity> controller) {
        // Runs the pause, stop and restart callbacks and resumes again, the path on which expiry
        // warnings and the upgrade check are seen to repeat.
        controller.pause().stop().restart().resume();
        AppTestSupport.idle();
    }

    /** The expiry warnings showing now. */
    private static List<String> expiryWarnings() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            // Warnings are recognised by the word expires in the message. Each one found is
            // dismissed, so a later call returns only warnings raised after it.
            if (dialog.isShowing() && message != null && message.getText().toString().contains(" expires ")) {
                messages.add(message.getText().toString());
                dialog.dismiss();
            }
        }
        return messages;
    }

    /** Tokens the messaging server mints from now on last this many hours. */
    private static void tokenLifetime(long hours) {
        // The lifetime is converted to seconds for the server; a negative lifetime mints tokens
        // that have already expired.
        AppTestSupport.server().setTokenLifetime(TimeUnit.HOURS.toSeconds(hours));
    }

    @Test
    public void savedAccountSignsInAndShowsLandingAndDrawer() {
        signIn();
        assertFalse(home.isFinishing());
        assertEquals("jane.doe", SessionManager.getInstance().getActiveSession().getUserId());
        // A fragment in the menu frame and a sign-out row in the drawer show that the signed-in
        // layout was built.
        assertNotNull(home.getSupportFragmentManager().findFragmentById(R.id.menu_frame));
        assertNotNull(drawerRow(home, home.getString(R.string.drawer_sign_out)));
    }

    @Test
    public void noSavedAccountOpensSignInWhichStartsTheHomeScreen() {
        start(AppTestSupport.launchIntent());
        // With no saved account, the home screen finishes at once and starts the sign-in screen
        // instead.
        assertTrue(home.isFinishing());
        Intent signInIntent = nextStarted();
        assertTrue(opensSignIn(signInIntent));
        LoginActivity signIn = Robolectric.buildActivity(LoginActivity.class, signInIntent).setup().get();
        View screen = signIn.getWindow().getDecorView();
        ((TextView) screen.findViewWithTag("server")).setText("https://uc.example.org");
        ((TextView) screen.findViewWithTag("username")).setText("jane.doe");
        screen.findViewWithTag("signin").performClick();
        // A missing password sets an error on its field and starts nothing. nextStarted is empty
        // because the earlier call already took the sign-in intent.
        assertNotNull(((TextView) screen.findViewWithTag("password")).getError());
        assertNull(nextStarted());
        assertFalse(signIn.isFinishing());

        ((TextView) screen.findViewWithTag("password")).setText("secret");
        screen.findViewWithTag("signin").performClick();
        Intent homeIntent = nextStarted();
        // launch_login marks the home-screen start that follows a sign-in.
        assertTrue(homeIntent.getBooleanExtra("launch_login", false));
        // Without a branding response the server typed at sign-in is the server's address.
        assertEquals("https://uc.example.org", Branding.getServerAddress());
        // start runs newProcess again; the account entered at sign-in stays, and the session that
        // follows is for that user.
        start(homeIntent);
        AppTestSupport.idleUntil(() -> loginState() == 5);
        assertFalse(home.isFinishing());
        assertEquals("jane.doe", SessionManager.getInstance().getActiveSession().getUserId());
    }

    @Test
    public void rootedDeviceIsRefused() {
        // A test-keys build tag makes the home screen refuse the device. The account is saved so
        // that the finish cannot come from the no-account path.
        ShadowBuild.setTags("test-keys");
        AppTestSupport.saveAccount("https://uc.example.org", "jane.doe", "secret");
        // create is used, not start, because the activity finishes in onCreate.
        create(AppTestSupport.launchIntent());
        assertEquals(home.getString(R.string.application_not_compatible_with_rooted_devices),
                ShadowToast.getTextOfLatestToast());
        assertTrue(home.isFinishing());
        assertNull(SessionManager.getInstance().getActiveSession());
    }

    @Test
    public void logoutActionSignsOutBeforeAnyLayout() {
        AppTestSupport.saveAccount("https://uc.example.org", "jane.doe", "secret");
        create(AppTestSupport.launchIntent().setAction("action_logout"));
        assertTrue(home.isFinishing());
        assertTrue(opensSignIn(nextStarted()));
        // A drawer without an adapter shows the layout was never set up before the sign-out ran.
        assertNull(drawer(home).getAdapter());
        assertNull(PreferenceManager.getDefaultSharedPreferences(home).getString("password", null));
    }

    @Test
    public void emptySavedPasswordIsASessionError() {
        AppTestSupport.saveAccount("https://uc.example.org", "jane.doe", "");
        // Even with launch_login set, the empty password ends in the sign-in screen with no
        // session.
        start(AppTestSupport.launchIntent().putExtra("launch_login", true));
        assertTrue(home.isFinishing());
        assertTrue(opensSignIn(nextStarted()));
        assertNull(SessionManager.getInstance().getActiveSession());
    }

    @Test
    public void failedFastLoginSendsTheUserToSignIn() {
        // The account names no server, so the messaging sign-in has nowhere to go.
        AppTestSupport.saveAccount("", "jane.doe", "secret");
        start(AppTestSupport.launchIntent());
        // Waits for login state 6 and idles, so the finish and the start of the sign-in screen
        // have both happened.
        AppTestSupport.idleUntil(() -> loginState() == 6);
        AppTestSupport.idle();
        assertTrue(home.isFinishing());
        assertTrue(opensSignIn(nextStarted()));
        assertNull(SessionManager.getInstance().getActiveSession());
    }

    @Test
    public void drawerSignOutWipesTheUsersDataAfterConfirmation() throws Exception {
        signIn();
        // Leaves data in every store the sign-out must empty: a saved message, a looked-up
        // directory contact, a cache file, a cookie and a placed call.
        MessageBean message = new MessageBean();
        message.setMsgId("m1");
        message.setWindowId("w1");
        message.setBody("hello");
        DatabaseHelper.getInstance(home).saveMessage(message);
        XsiSession.putDirectoryEntry("bob.smith", "Bob", "Smith", "5550", null, 0);
        SessionManager.getInstance().getContact("bob.smith");
        File cached = new File(home.getCacheDir(), "image.png");
        assertTrue(cached.createNewFile());
        CookieManager.getInstance().setCookie("https://uc.example.org", "sid=1");
        CallController.getInstance().placeCall(home, "5551234", null);

        drawerRow(home, home.getString(R.string.drawer_sign_out)).performClick();
        // The sign-out row only asks first; the wipe runs after the confirmation's positive button
        // is clicked.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();

        assertTrue(DatabaseHelper.getInstance(home).getAllMessages().isEmpty());
        assertNull(ContactDatabase.getInstance().findContact("bob.smith"));
        assertFalse(cached.exists());
        assertFalse(CookieManager.getInstance().hasCookies());
        assertNull(SessionManager.getInstance().getActiveSession());
        assertTrue(Call.getCalls().isEmpty());
        assertFalse(AppController.isInitialized());
        assertTrue(home.isFinishing());
        assertTrue(opensSignIn(nextStarted()));
        assertNull(PreferenceManager.getDefaultSharedPreferences(home).getString("password", null));
    }

    @Test
    public void signOutKeepsTheAccountOnlyForRegistrationFailureOrRememberedPassword() {
        home = AppTestSupport.startSignedIn().get();
        // There is no wait for the session here: signOut is called right after startSignedIn's
        // fixed idle.
        home.signOut(true);
        assertEquals("secret", PreferenceManager.getDefaultSharedPreferences(home).getString("password", null));

        home = AppTestSupport.startSignedIn().get();
        // With rememberPwd set, signOut(false) keeps the password too, unlike the drawer sign-out
        // above.
        AppPreferences.putBoolean("rememberPwd", true);
        home.signOut(false);
        assertEquals("secret", PreferenceManager.getDefaultSharedPreferences(home).getString("password", null));
    }

    @Test
    public void recreationAndRotationKeepTheCurrentScreen() {
        ActivityController<HomeScreenActivity> controller = signIn();
        // Settings opens a fragment in content_frame, and that fragment's class must survive both
        // changes.
        drawerRow(home, home.getString(R.string.drawer_settings)).performClick();
        AppTestSupport.idle();
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertNotNull(shown);

        Configuration landscape = new Configuration(home.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        AppTestSupport.idle();
        // The controller holds a new activity after the configuration change and again after
        // recreate, so home is fetched each time.
        home = controller.get();
        assertEquals(shown.getClass(), home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());

        controller.recreate();
        AppTestSupport.idle();
        home = controller.get();
        assertFalse(home.isFinishing());
        assertEquals(shown.getClass(), home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
    }

    @Test
    public void expiryWarningsShowWhenTheDatesSaySo() {
        // server() here keeps or renews the instance for this test's application, and signIn's
        // newProcess keeps it. Both values are therefore in place for the sign-in.
        tokenLifetime(50);
        XsiSession.setPasswordExpiry("jane.doe", "3");
        leaveAndReturn(signIn());
        // A 50-hour token has just under 50 hours left when checked, shown as 2 whole days. The
        // password warning comes first.
        assertEquals(Arrays.asList("Your password expires in 3 days.", "Your sign-in expires in 2 days."), expiryWarnings());
    }

    @Test
    public void passwordExpiryWarnsWithinItsWindowOnceADayAndSendsAnExpiredPasswordToUpdate() {
        // newProcess runs first, so the XSI server state is new before the expiry is set.
        AppTestSupport.newProcess();
        XsiSession.setPasswordExpiry("jane.doe", "8");
        signIn();
        // 8 days is outside the warning window; 7 days is inside it.
        assertTrue(expiryWarnings().isEmpty());

        XsiSession.setPasswordExpiry("jane.doe", "7");
        signIn();
        assertEquals(Arrays.asList("Your password expires in 7 days."), expiryWarnings());
        signIn();
        // The same 7 days on a second sign-in shows nothing. The warning comes once a day, and
        // that record outlives the newProcess run by signIn.
        assertTrue(expiryWarnings().isEmpty());

        XsiSession.setPasswordExpiry("jane.doe", "0");
        signIn();
        // An expiry of 0 days sends the user to UpdatePasswordFragment.
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(UpdatePasswordFragment.TAG));
    }

    @Test
    public void tokenExpiryWarnsFromFourDaysOn() {
        // Remaining time is counted in whole days, rounded down, and warned of below four days. 98
        // hours leaves more than 4 days; 96 hours, less the little time already passed, shows as 3
        // days.
        tokenLifetime(98);
        leaveAndReturn(signIn());
        assertTrue(expiryWarnings().isEmpty());

        tokenLifetime(96);
        leaveAndReturn(signIn());
        assertEquals(Arrays.asList("Your sign-in expires in 3 days."), expiryWarnings());

        // A lifetime of -1 hour gives a token that has already expired, which is warned of as
        // today.
        tokenLifetime(-1);
        ActivityController<HomeScreenActivity> controller = signIn();
        expiryWarnings(); // the new home screen resumed before this sign-in: the last token's warning
        leaveAndReturn(controller);
        assertEquals(Arrays.asList(home.getString(R.string.core_token_expiry_today)), expiryWarnings());

        // The last token's expiry goes with the sign-out.
        home.signOut(false);
        tokenLifetime(720);
        signIn();
        // 720 hours is 30 days, far outside the window, and no earlier token's warning is left.
        assertTrue(expiryWarnings().isEmpty());
    }

    @Test
    public void upgradeCheckRunsHourlyAndRefreshesADayOldConfig() {
        ActivityController<HomeScreenActivity> controller = signIn();
        // Right after sign-in, no upgrade check has run yet.
        assertEquals(0, AppPreferences.getLastUpgradeCheckTime());
        // Advancing the looper clock by an hour runs the scheduled check, which stores its time.
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
        assertTrue(AppPreferences.getLastUpgradeCheckTime() > 0);

        ConfigManager.saveConfig(null);
        // With a check 23 hours ago, the saved configuration stays as it is (still null), though
        // the check runs and updates its time. With a check 25 hours ago, the configuration is
        // fetched again.
        AppPreferences.putLong("last_upgrade_check_time", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(23));
        leaveAndReturn(controller);
        assertNull(ConfigManager.getConfig());
        assertTrue(System.currentTimeMillis() - AppPreferences.getLastUpgradeCheckTime() < TimeUnit.MINUTES.toMillis(1));

        AppPreferences.putLong("last_upgrade_check_time", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25));
        leaveAndReturn(controller);
        assertNotNull(ConfigManager.getConfig());
        assertTrue(System.currentTimeMillis() - AppPreferences.getLastUpgradeCheckTime() < TimeUnit.MINUTES.toMillis(1));
    }
}
