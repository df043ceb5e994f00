/*
 * Holds the app's one XSI session and the cached user profile, guarded by the instance's monitor
 * so that threads see session and profile change together. setSession installs a session and
 * resets the state to 0. setState(1) marks a sign-out in progress, and isSessionInvalid reports
 * either a missing session or that mark. clearSession drops both session and profile, while
 * loadUserProfile fills the cache lazily on the subscribing thread. The token and pull-call
 * Observables look up the session only when subscribed and fail with IllegalStateException when
 * there is none.
 */
package org.belrito.iris.managers;

import android.telephony.PhoneNumberUtils;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.xsilibrary.XsiSession;
import com.belrito.android.xsilibrary.core.PullCallResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.model.XsiContact;

import org.belrito.iris.datamodel.db.ContactDatabase;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;

import io.reactivex.Observable;
import io.reactivex.Single;

/**
 * The signed-in user's XSI session and profile.
 */
public class SessionManager {

    private static final SessionManager instance = new SessionManager();

    /**
     * Null before setSession and after clearSession, so callers of getActiveSession and
     * getServerConfig must handle null.
     */
    private XsiSession session;
    /**
     * Filled by setUserProfile or loadUserProfile. getCurrentUser ignores this cache and asks the
     * session each time.
     */
    private UserProfileData userProfile;
    /**
     * Reset to 0 by setSession. A value of 1 makes isSessionInvalid treat the session as missing.
     */
    private int state;

    public static SessionManager getInstance() {
        return instance;
    }

    /**
     * A bridge id names the conference bridge by its dial-in number, so the number is the id
     * without separators.
     */
    public static String getBridgeNumber(String bridgeId) {
        // Example: "555-0100" gives "5550100"; a null id gives null rather than being passed to
        // PhoneNumberUtils.
        return bridgeId == null ? null : PhoneNumberUtils.stripSeparators(bridgeId);
    }

    public synchronized void setSession(XsiSession session) {
        this.session = session;
        // A new session starts out of the sign-out state, so a mark left by the previous session
        // cannot make the new one look invalid.
        state = 0;
    }

    public synchronized XsiSession getActiveSession() {
        return session;
    }

    /**
     * The server the session is connected to.
     */
    public synchronized XsiSession getServerConfig() {
        return session;
    }

    /**
     * The login state is kept as LOGIN_STATUS (5 signed in, 6 fast login failed, 101 no saved
     * credentials).
     */
    public void setLoginState(int loginState) {
        // Stored in the preferences rather than on the instance, so it survives a process restart.
        // The write goes through apply() and reaches disk in the background.
        AppPreferences.putInt("LOGIN_STATUS", loginState);
    }

    /**
     * The session state; 1 means the user is signing out.
     */
    public synchronized void setState(int state) {
        this.state = state;
    }

    public synchronized boolean isSessionInvalid() {
        // Also true during sign-out, so work that starts then treats the session as gone even
        // before clearSession runs.
        return session == null || state == 1;
    }

    /**
     * Builds the session again from the saved account, so it follows a changed account.
     */
    public synchronized void refreshSession() {
        // Only an existing session is rebuilt, so a signed-out app stays without one. Without
        // saved credentials the current session is kept as it is.
        if (session != null && AppUtils.hasSavedCredentials()) {
            session = XsiSession.fromAccount(AppUtils.getAppContext());
        }
    }

    /**
     * Drops the session and the profile. With invalidateToken the login token handed out so far
     * stops being valid first.
     */
    public synchronized void clearSession(boolean invalidateToken) {
        if (session != null && invalidateToken) {
            // The refresh goes through the session, so it must run before the field is set to
            // null.
            session.refreshLoginToken();
        }
        session = null;
        // Dropping the profile too makes a later loadUserProfile fetch the next user's profile
        // instead of returning the old cache.
        userProfile = null;
    }

    /** A directory lookup; the entry found is kept in ContactDatabase. */
    public synchronized XsiContact getContact(String id) {
        // Without a session the lookup yields null and nothing is saved.
        XsiContact contact = session == null ? null : session.getContact(id);
        if (contact != null) {
            // Every successful lookup converts the entry and saves it again, so repeated lookups
            // of one id save it each time.
            ContactDatabase.getInstance().saveContact(ContactConverter.getInstance().toContactRecord(contact));
        }
        return contact;
    }

    public synchronized UserProfileData getUserProfile() {
        return userProfile;
    }

    public synchronized void setUserProfile(UserProfileData userProfile) {
        this.userProfile = userProfile;
    }

    /**
     * Loads the profile from the session. The result holds null when there is no session.
     */
    public Single<AppUtils.Result<UserProfileData>> loadUserProfile(boolean forceRefresh) {
        // fromCallable defers the work to subscription, so the session and the cache are read when
        // subscribed, not when this method is called.
        return Single.fromCallable(() -> {
            // The lambda runs outside this method's call, so it takes the monitor itself. This
            // keeps the check and the fill atomic against setSession and clearSession.
            synchronized (this) {
                // Example: with a cached profile and forceRefresh false, the cache is returned
                // untouched. With forceRefresh true it is fetched again, and with no session it
                // becomes null.
                if (forceRefresh || userProfile == null) {
                    userProfile = session == null ? null : session.getUserProfile();
                }
                // The value is wrapped because RxJava's Single cannot emit null, and the profile
                // may be null.
                return new AppUtils.Result<>(userProfile);
            }
        });
    }

    /**
     * The user the session belongs to, or null without a session.
     */
    public synchronized UserProfileData getCurrentUser() {
        // Asks the session on every call and bypasses the cached userProfile.
        return session == null ? null : session.getUserProfile();
    }

    public UserProfileData getUserInfo() {
        return getCurrentUser();
    }

    public synchronized String getBwUserId() {
        return session == null ? null : session.getUserId();
    }

    public synchronized String getUserJid() {
        return session == null ? null : session.getUserProfile().getImpId();
    }

    public CallSettings getSettings() {
        return CallSettings.getInstance();
    }

    /**
     * A login token fetched for the session; each fetch gives a new one.
     */
    public Observable<String> getLoginToken() {
        // The session is checked only on subscription, so a missing session arrives as onError
        // with IllegalStateException rather than as a throw from this method.
        return Observable.fromCallable(() -> requireSession().refreshLoginToken());
    }

    /**
     * A new login token; the one before it stops being valid.
     */
    public Observable<String> requestLoginToken() {
        return Observable.fromCallable(() -> requireSession().refreshLoginToken());
    }

    public Observable<PullCallResponse> fetchPullCallInfo() {
        // As with the token calls, the session is checked only when subscribed.
        return Observable.fromCallable(() -> requireSession().getPullCallInfo());
    }

    /**
     * Synchronized so that the null check and the return see the same session even if clearSession
     * runs on another thread.
     */
    private synchronized XsiSession requireSession() {
        if (session == null) {
            throw new IllegalStateException("No active session");
        }
        return session;
    }
}
