/*
 * Singleton helper for the home screen's calling, voicemail and session state, plus two
 * self-repeating tasks on the main thread: the data refresh and the upgrade check. The screen
 * registers itself, and an ActivityHelper per activity reports resume and pause. The pause time it
 * records lets resumeSession rebuild the session after a long absence. The screen is held only
 * weakly, and the periodic tasks stop when the screen goes, unless it asks to keep them, and on
 * shutdown.
 */
package org.belrito.iris.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.logging.AppLog;
import com.pconnect.connect.android.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.calls.CallController;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.managers.SessionManager;
import org.belrito.iris.managers.SyncManager;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;

import java.lang.ref.WeakReference;

/**
 * The app's calling and voicemail controller for the home screen, with its periodic work: the
 * data refresh and the upgrade checks.
 */
public class AppController {

    private static final String TAG = "AppController";
    /**
     * Built when the class loads, so getInstance never returns null.
     */
    private static final AppController instance = new AppController();

    /**
     * On the main looper, so both periodic tasks run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts empty, so get() gives null rather than failing before any screen registers.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    /**
     * volatile, because isInitialized may be read from threads other than the one that registers
     * or shuts down.
     */
    private volatile boolean initialized;
    /**
     * 0 means no timeout, and resumeSession then never refreshes.
     */
    private long sessionTimeout;
    /**
     * elapsedRealtime at the last pause, or 0 when none is pending.
     */
    private long pausedAt;
    private Runnable refreshTask;
    private Runnable updateCheckTask;

    public static AppController getInstance() {
        return instance;
    }

    public static boolean isInitialized() {
        return instance.initialized;
    }

    public static boolean isCallingEnabled() {
        return AppUtils.getAppContext().getResources().getBoolean(R.bool.core_calling_enabled);
    }

    /**
     * The home screen the controller works for.
     */
    public void register(Activity activity) {
        this.activity = new WeakReference<>(activity);
        // Only register sets initialized; attach changes the screen but not the flag.
        initialized = true;
    }

    public void attach(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /**
     * The periodic work stops with the screen unless it is kept for the next one.
     */
    public void onActivityDestroyed(boolean keepRunning) {
        activity = new WeakReference<>(null);
        if (!keepRunning) {
            stopPeriodicWork();
        }
    }

    /**
     * Ends the call in progress and stops the controller (sign-out).
     */
    public void shutdown() {
        // The call is ended before the tasks stop and the screen is dropped.
        CallController.getInstance().endCurrentCall();
        stopPeriodicWork();
        activity = new WeakReference<>(null);
        initialized = false;
    }

    public ActivityHelper getActivityHelper(Activity activity) {
        return new ActivityHelper(activity);
    }

    /**
     * Each call makes a new helper, the same as getActivityHelper does.
     */
    public ActivityHelper getCallingModule(Activity activity) {
        return getActivityHelper(activity);
    }

    /**
     * After a pause longer than the session timeout, the session is built again from the saved
     * account.
     */
    public void resumeSession() {
        // Example: with a timeout of 300000 ms, a pause at 1000000 and a resume at 1400000, 400000
        // exceeds 300000 and the session is refreshed; a resume at 1200000 does not refresh.
        // elapsedRealtime keeps counting in deep sleep and ignores clock changes.
        if (sessionTimeout > 0 && pausedAt > 0 && SystemClock.elapsedRealtime() - pausedAt > sessionTimeout) {
            AppLog.debug(TAG, "Session timed out, refreshing it");
            SessionManager.getInstance().refreshSession();
        }
        // Cleared on every resume, so a second resume with no pause between them never refreshes.
        pausedAt = 0;
    }

    public void setSessionTimeout(long timeoutMillis) {
        sessionTimeout = timeoutMillis;
    }

    public boolean hasActiveCall() {
        return CallController.getInstance().hasActiveCall();
    }

    public boolean isCallInProgress() {
        return hasActiveCall();
    }

    public void showActiveCall() {
        CallController.getInstance().showActiveCall();
    }

    /**
     * The call settings of the session are there once an outgoing call option is set.
     */
    public boolean hasCallSettings() {
        // An option of 0 counts as no settings loaded.
        return CallSettings.getInstance().getOutgoingCallOption() != 0;
    }

    public boolean isVoipAvailable() {
        return AppUtils.isVoipEnabled();
    }

    public boolean isDialpadDisabled() {
        return !isCallingEnabled();
    }

    public boolean isDialpadRestricted() {
        return AppUtils.getAppContext().getResources().getBoolean(R.bool.core_dialpad_restricted);
    }

    public boolean isVoicemailEnabled() {
        return AppUtils.isVoicemailEnabled();
    }

    public boolean isVisualVoicemailEnabled() {
        return AppUtils.getAppContext().getResources().getBoolean(R.bool.core_visual_voicemail_enabled);
    }

    /**
     * The voice portal answers on the user's own number.
     */
    public String getVoicemailNumber() {
        // null when no number is stored.
        return AppPreferences.getPhoneNumber(null);
    }

    /**
     * New voicemails, as last reported by the message waiting indicator.
     */
    public int getVoicemailCount() {
        // Both counts are written by LoginController.fastLogin; they are 0 before the first login.
        return AppPreferences.getInt("voicemail_count", 0);
    }

    /**
     * Voicemails still waiting to be listened to.
     */
    public int getPendingVoicemailCount() {
        return AppPreferences.getInt("voicemail_pending_count", 0);
    }

    /**
     * The app's data is refreshed every interval.
     */
    public void startPeriodicRefresh(long intervalMillis) {
        // The old task is removed first, so only one refresh chain runs; the first refresh comes
        // one interval after this call, not at once.
        if (refreshTask != null) {
            handler.removeCallbacks(refreshTask);
        }
        refreshTask = new Runnable() {
            @Override
            public void run() {
                SyncManager.getInstance().refresh();
                // The task posts itself again after each run, so it repeats until stopPeriodicWork
                // removes it.
                handler.postDelayed(this, intervalMillis);
            }
        };
        handler.postDelayed(refreshTask, intervalMillis);
    }

    /**
     * An upgrade check runs every interval while the home screen is there.
     */
    public void setUpdateCheckInterval(long intervalMillis) {
        if (updateCheckTask != null) {
            handler.removeCallbacks(updateCheckTask);
        }
        updateCheckTask = new Runnable() {
            @Override
            public void run() {
                // With no screen the check is skipped, but the task still posts itself again.
                Activity current = activity.get();
                // runUpgradeCheck is subscribed with no scheduler, so its work runs here on the
                // main thread.
                if (current != null) {
                    ((IrisApp) current.getApplicationContext()).getLoginController().runUpgradeCheck(current)
                            .subscribe(found -> AppLog.debug(TAG, "Upgrade check done"),
                                    error -> AppLog.error(TAG, "Upgrade check failed", error));
                }
                handler.postDelayed(this, intervalMillis);
            }
        };
        handler.postDelayed(updateCheckTask, intervalMillis);
    }

    private void stopPeriodicWork() {
        // Removing the pending posts stops both chains, since each task posts itself again only
        // when it runs.
        handler.removeCallbacks(refreshTask);
        handler.removeCallbacks(updateCheckTask);
        refreshTask = null;
        updateCheckTask = null;
    }

    /**
     * The calling side of one activity: its lifecycle and its calling intents.
     */
    public class ActivityHelper {

        /**
         * As an inner class, the helper writes the controller's pausedAt and screen directly.
         */
        private final Activity owner;

        ActivityHelper(Activity owner) {
            this.owner = owner;
        }

        public void onResume() {
            // A resumed activity becomes the controller's screen again.
            attach(owner);
        }

        public void onPause() {
            // Read by resumeSession to measure the pause.
            pausedAt = SystemClock.elapsedRealtime();
        }

        /**
         * A call still going on comes back to the front.
         */
        public void onPostResume() {
            if (hasActiveCall()) {
                showActiveCall();
            }
        }

        /**
         * A voice call intent calls the number it carries (tel: data or the "number" extra); a
         * missed calls intent opens the calls list.
         */
        public void handleIntent(Intent intent) {
            // equalsIgnoreCase with a null action is false, so an intent without an action does
            // nothing.
            if ("action_voice_call".equalsIgnoreCase(intent.getAction())) {
                Uri data = intent.getData();
                // Example: data tel:100 gives "100" from the scheme-specific part; without data
                // the "number" extra is used, and with neither nothing is called.
                String number = data != null ? data.getSchemeSpecificPart() : intent.getStringExtra("number");
                if (number != null) {
                    CallManager.getInstance().call(owner, number, 1);
                }
            } else if ("action_missed_calls".equalsIgnoreCase(intent.getAction())
                    && owner instanceof HomeScreenActivity) {
                ((HomeScreenActivity) owner).showCallsFragment(null, null);
            }
        }
    }
}
