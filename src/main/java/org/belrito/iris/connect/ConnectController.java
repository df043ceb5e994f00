/*
 * Reports whether the calling library holds any call, and turns a launch action with recipients
 * into a call through CallManager, on the screen IntentRouter holds.
 */
package org.belrito.iris.connect;

import android.app.Activity;

import com.belrito.android.common.calls.Call;
import com.belrito.android.logging.AppLog;

import org.belrito.iris.managers.CallManager;
import org.belrito.iris.managers.IntentRouter;

import java.util.List;

/**
 * The call connection as the home screen sees it, and launches that ask for a call.
 */
public class ConnectController {

    private static final String TAG = "ConnectController";

    private static ConnectController instance;

    /**
     * Created lazily under the class lock.
     */
    public static synchronized ConnectController getInstance() {
        if (instance == null) {
            instance = new ConnectController();
        }
        return instance;
    }

    /** A call is connected, on hold or not. */
    public boolean isConnected() {
        return !Call.getCalls().isEmpty();
    }

    /**
     * A launch naming recipients calls the first of them, as a video call for the "video" action.
     * Without recipients there is nothing to do.
     */
    public void handleAction(String action, List<String> items) {
        Activity activity = IntentRouter.getInstance().getActivity();
        // Also stops when there is no screen to place the call from.
        if (items == null || items.isEmpty() || activity == null) {
            AppLog.debug(TAG, "Nothing to launch for action " + action);
            return;
        }
        // Only the first recipient is called; "video" in any letter case gives type 2, every other
        // action type 1.
        CallManager.getInstance().call(activity, items.get(0), "video".equalsIgnoreCase(action) ? 2 : 1);
    }
}
