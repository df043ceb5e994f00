/*
 * Sets up process-wide helpers when the app starts, then hands out the login controller, the call
 * service and shared singletons through getters. Session flags are volatile, so a value set on one
 * thread is seen on others without locking. initServices and CallService.stop start and end the
 * calling side of a session, and resetSession clears its state.
 */
package org.belrito.iris.app;

import android.app.Application;

import org.belrito.iris.calls.CallController;
import org.belrito.iris.database.DatabaseHelper;
import org.belrito.iris.datamodel.db.ContactDatabase;
import org.belrito.iris.messaging.MessageManager;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PasswordUpdater;

/**
 * The application: holds the login controller, the app's services and the state of the user's
 * session for the process.
 */
public class IrisApp extends Application {

    private LoginController loginController;
    private final CallService callService = new CallService();
    private volatile boolean sessionReady;
    private volatile boolean loggedIn;
    private volatile int appState;

    @Override
    public void onCreate() {
        super.onCreate();
        // AppUtils gets the application before the database and login controller are created.
        AppUtils.init(this);
        // The database is created first, for the stores that reach it without a Context.
        DatabaseHelper.getInstance(this);
        // Built last, once the helpers above exist.
        loginController = new LoginController(this);
    }

    public LoginController getLoginController() {
        return loginController;
    }

    /**
     * Starts the services a session needs.
     */
    public void initServices() {
        // Only marks the call service as running; CallService.stop ends it.
        callService.start();
    }

    public CallService getCallService() {
        return callService;
    }

    public DatabaseHelper getDatabase() {
        return DatabaseHelper.getInstance(this);
    }

    public ContactDatabase getContactDatabase() {
        return ContactDatabase.getInstance();
    }

    public MessageManager getMessageManager() {
        return MessageManager.getInstance();
    }

    public AppPreferences getUserPreferences() {
        return AppPreferences.getInstance();
    }

    public void setSessionReady(boolean sessionReady) {
        this.sessionReady = sessionReady;
    }

    boolean isSessionReady() {
        return sessionReady;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /**
     * 0 when no user is signed in.
     */
    public void setAppState(int appState) {
        this.appState = appState;
    }

    /**
     * Forgets the session, so the next home screen starts one and tries the fast login again.
     */
    public void resetSession() {
        sessionReady = false;
        // Clearing this flag together with sessionReady lets the next session start the fast login
        // again.
        PasswordUpdater.fastLoginStarted.set(false);
    }

    /**
     * The calling side of the app, running while a session is.
     */
    public static class CallService {

        /**
         * Guarded by the instance lock through the synchronized start and stop.
         */
        private boolean running;

        public synchronized void start() {
            running = true;
        }

        /**
         * Ends the call in progress and stops.
         */
        public synchronized void stop() {
            // The current call is ended before running is cleared, under the same lock as start,
            // so a concurrent start waits until the stop is done.
            CallController.getInstance().endCurrentCall();
            running = false;
        }
    }
}
