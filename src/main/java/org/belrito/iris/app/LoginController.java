/*
 * Starts and restores the user's session from the saved account and checks for upgrades, using
 * cold RxJava streams that do nothing until subscribed. getSession and getXsiSession produce the
 * XSI session. fastLogin then signs in to the messaging server and loads the profile, voicemail
 * counts, configuration, branding and call settings in a fixed order, marking the app logged in
 * last. handleIntent starts the session again on a fresh sign-in and hands the intent to the home
 * screen. runUpgradeCheck compares the configured version with the app's own and shows at most one
 * upgrade dialog, kept in the shared upgradeDialog field.
 */
package org.belrito.iris.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.belrito.android.common.navigation.LoginLauncher;
import com.belrito.android.logging.AppLog;
import com.belrito.android.umslibrary.UmsClient;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.xsilibrary.XsiSession;
import com.pconnect.connect.android.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.BworksHelper;
import org.belrito.iris.managers.ConfigManager;
import org.belrito.iris.managers.SessionManager;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Branding;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * Starts the user's session from the saved account: the XSI session, the fast login to the
 * messaging server with its configuration and branding, and the upgrade checks.
 */
public class LoginController {

    private static final String TAG = "LoginController";

    /**
     * The application object: the context for the messaging client and for building sessions, and
     * the holder of the ready and logged-in flags.
     */
    private final IrisApp app;
    /**
     * The last upgrade dialog shown; offerUpgrade reads it to skip a second offer while this one
     * is on screen.
     */
    private Dialog upgradeDialog;

    LoginController(IrisApp app) {
        this.app = app;
    }

    /**
     * Readies the controller for a home screen: the branding of a messaging session that is
     * still signed in is applied before the screen is styled.
     */
    public void init() {
        // Without a signed-in messaging session there is no branding to apply, so the default
        // styling stays.
        if (UmsClient.getInstance(app).isLoggedIn()) {
            applyBranding();
        }
    }

    /**
     * A session can start only with a saved account. Without one the sign-in screen opens and
     * the activity closes.
     */
    public boolean canStartSession(Activity activity, Intent intent) {
        // When true the caller goes on with the session and no screen changes.
        if (AppUtils.hasSavedCredentials()) {
            return true;
        }
        AppLog.debug(TAG, "No saved account, opening sign-in for " + (intent != null ? intent.getAction() : null));
        // The launch and the finish run on the UI thread, so this may be called from a background
        // thread; false is returned at once, before they have run.
        activity.runOnUiThread(() -> {
            LoginLauncher.getInstance().launchLogin(activity);
            activity.finish();
        });
        return false;
    }

    /**
     * The session has started for the home screen, which now handles the intent it was opened
     * with.
     */
    public void onSessionStarted(Activity activity, Intent intent) {
        if (activity instanceof HomeScreenActivity) {
            ((HomeScreenActivity) activity).handleIntent(intent);
        }
    }

    /**
     * The session that is up, or a new one from the saved account. Fails when the saved user
     * name or password is empty.
     */
    public Observable<XsiSession> getSession() {
        return Observable.fromCallable(() -> {
            XsiSession session = SessionManager.getInstance().getActiveSession();
            // The held session is reused only when the app reports it ready and one exists;
            // otherwise a new one is built, so a session held while the app is not ready is
            // replaced.
            return app.isSessionReady() && session != null ? session : XsiSession.fromAccount(app);
        });
    }

    /**
     * A new session from the saved account, as it is now.
     */
    public Observable<XsiSession> getXsiSession() {
        return Observable.fromCallable(() -> XsiSession.fromAccount(app));
    }

    /**
     * Signs in to the messaging server with the saved account, then loads the user's profile, the
     * voicemails waiting (message-waiting count, saved for AppController), configuration, branding
     * and call settings. Emits true when done.
     */
    public Observable<Boolean> fastLogin(Activity activity, XsiSession session) {
        // Every step runs on the subscribing thread, and blockingFirst waits for the
        // configuration, so this must be subscribed off the main thread. An exception at any step
        // ends the stream with an error and skips the later steps, so setLoggedIn(true) is reached
        // only when all of them succeed.
        return Observable.fromCallable(() -> {
            ApiClient.getInstance().login();
            SessionManager.getInstance().setUserProfile(session.getUserProfile());
            int voicemails = session.getVoicemailCount();
            // Both counts start at the same number; AppController reads them back as the new and
            // the pending voicemails.
            AppPreferences.putInt("voicemail_count", voicemails);
            AppPreferences.putInt("voicemail_pending_count", voicemails);
            ConfigManager.saveConfig(ApiClient.getInstance().fetchConfigDetails().blockingFirst());
            applyBranding();
            BworksHelper.getInstance().loadCallSettings();
            app.setLoggedIn(true);
            return Boolean.TRUE;
        });
    }

    /**
     * A new sign-in that reaches the running home screen starts the session again for the saved
     * account. The home screen then routes the new intent as it routes the one it started with.
     */
    public void handleIntent(Activity activity, Intent intent) {
        if (intent != null && intent.getBooleanExtra("launch_login", false)) {
            // The new session is built on the I/O scheduler and stored before the API client is
            // reinitialised, so the client picks up the new session.
            getXsiSession().subscribeOn(ioScheduler())
                    .subscribe(session -> {
                        SessionManager.getInstance().setSession(session);
                        ApiClient.getInstance().reinitialize();
                    }, error -> AppLog.error(TAG, "Session could not start", error));
        }
        // Runs at once, without waiting for the new session above.
        onSessionStarted(activity, intent);
    }

    /**
     * Checks for a newer version of the app and records when it did: the configuration names the
     * app version on offer, and one newer than the app's own is offered to the user. Emits
     * whether it was.
     */
    public Flowable<Boolean> runUpgradeCheck(Activity activity) {
        return Flowable.fromCallable(() -> {
            // The time is stored before anything can fail, so a check that errors still counts as
            // run.
            AppPreferences.putLong("last_upgrade_check_time", System.currentTimeMillis());
            AppLog.debug(TAG, "Upgrade check for " + activity.getPackageName());
            ConfigDetailsBean config = AppUtils.getConfigDetails();
            String version = config != null ? config.getAppVersion() : null;
            // Example: an offered "2.1" against an own "2.0" goes on to the offer; a missing
            // version, or one equal or older, returns false without a dialog.
            if (version == null || !isNewer(version, activity.getString(R.string.internal_app_version))) {
                return Boolean.FALSE;
            }
            // The dialog must be built on the UI thread, while this callable may run on any
            // thread.
            activity.runOnUiThread(() -> offerUpgrade(activity, version));
            return Boolean.TRUE;
        });
    }

    /** Dotted versions compare part by part as numbers: 1.10 is newer than 1.9. */
    private static boolean isNewer(String version, String current) {
        // Example: "1.10" against "1.9" compares 1 with 1, then 10 with 9, and returns true. A
        // missing part counts as 0, so "2" and "2.0" are equal and give false. A part that is not
        // a number throws NumberFormatException, which runUpgradeCheck passes on as a stream
        // error.
        String[] offered = version.split("\\."), own = current.split("\\.");
        for (int i = 0; i < Math.max(offered.length, own.length); i++) {
            int offeredPart = i < offered.length ? Integer.parseInt(offered[i]) : 0;
            int ownPart = i < own.length ? Integer.parseInt(own[i]) : 0;
            if (offeredPart != ownPart) {
                return offeredPart > ownPart;
            }
        }
        return false;
    }

    /** One offer at a time; its upgrade button opens the app's store page. */
    private void offerUpgrade(Activity activity, String version) {
        // No dialog is built for an activity that is closing, and none while the previous one is
        // still showing.
        if (activity.isFinishing() || (upgradeDialog != null && upgradeDialog.isShowing())) {
            return;
        }
        // The upgrade button opens a view intent for the store page of this package; cancel only
        // closes the dialog.
        upgradeDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.upgrade_title)
                .setMessage(activity.getString(R.string.upgrade_message, version))
                .setPositiveButton(R.string.upgrade, (dialog, which) -> activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()))))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public Scheduler backgroundScheduler() {
        // RxJava's computation pool, sized to the CPU count, for CPU-bound work.
        return Schedulers.computation();
    }

    public Scheduler ioScheduler() {
        // RxJava's I/O pool, which grows as needed for blocking work; handleIntent builds sessions
        // on it.
        return Schedulers.io();
    }

    /**
     * The messaging server's branding is handed to Branding, which applies it to the colours,
     * texts and logo.
     */
    private void applyBranding() {
        // Called from init and from fastLogin; a null branding leaves the current look unchanged.
        DynamicBrandingResponse branding = UmsClient.getInstance(app).getBranding();
        if (branding != null) {
            Branding.setBranding(branding);
            Branding.applyBranding(app);
        }
    }
}
