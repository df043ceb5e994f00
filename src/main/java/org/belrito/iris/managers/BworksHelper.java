/*
 * Keeps at most one completed item per request type, in a list guarded by its own lock. After each
 * completed request or call settings load it sends the same callsettingsCompleted change through
 * ContactsObservable. It also seeds the outgoing call option from preferences or a default derived
 * from the configuration, refreshes the configuration on an IO thread, and shows the sign-out
 * confirmation. A caller builds a request with createRequest and passes it to sendRequest;
 * findItem and removeItem then see its item.
 */
package org.belrito.iris.managers;

import android.app.Activity;
import android.database.ContentObserver;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.logging.AppLog;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.pconnect.connect.android.R;

import org.belrito.iris.http.ApiClient;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.schedulers.Schedulers;

/**
 * Requests to the BroadWorks side of the user's service: device registration and call settings.
 * Every request that completes is kept as an item until removed, and the call settings observers
 * are told through ContactsObservable.
 */
public class BworksHelper {

    private static final String TAG = "BworksHelper";
    /** Registration of the user's own phone number. */
    private static final int REQUEST_REGISTRATION = 200;
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final BworksHelper instance = new BworksHelper();

    private final List<BworksItem> items = new ArrayList<>();

    public static BworksHelper getInstance() {
        return instance;
    }

    public static class BworksRequest {
        /**
         * Also becomes the id of the item kept for this request, which findItem matches on.
         */
        private final int type;

        BworksRequest(int type) {
            this.type = type;
        }
    }

    public static class BworksItem {
        private final int id;

        BworksItem(int id) {
            this.id = id;
        }
    }

    public BworksRequest createRequest(int type) {
        return new BworksRequest(type);
    }

    /**
     * Completes the request, keeps it as an item and tells the observers that the call settings
     * are done.
     */
    public void sendRequest(BworksRequest request) {
        synchronized (items) {
            // Removing the old item of the same type keeps one item per type, so a repeated
            // registration leaves a single entry.
            BworksItem old = findItem(request.type);
            if (old != null) {
                items.remove(old);
            }
            items.add(new BworksItem(request.type));
        }
        AppLog.debug(TAG, "Request " + request.type + " completed");
        // Sent after the lock is released. loadCallSettings sends the same URI, so an observer
        // cannot tell a completed request from a settings load.
        ContactsObservable.getInstance().dispatchChange(false, Uri.parse("observer:callsettingsCompleted"));
    }

    public BworksItem findItem(int id) {
        synchronized (items) {
            // Returns the first item with the id, or null when none matches; the scan holds the
            // lock so sendRequest cannot change the list meanwhile.
            for (BworksItem item : items) {
                if (item.id == id) {
                    return item;
                }
            }
        }
        return null;
    }

    public void removeItem(BworksItem item) {
        synchronized (items) {
            // Removes by identity, since BworksItem does not override equals; an item no longer in
            // the list is ignored.
            items.remove(item);
        }
    }

    /**
     * Reads the call settings for a new session: the user's own number, and while no outgoing
     * call option is set, the one chosen last or else the default. The observers are told once
     * done.
     */
    public void loadCallSettings() {
        CallSettings.getInstance().setOwnPhoneNumber(AppPreferences.getPhoneNumber(null));
        // Zero means no outgoing call option is set yet. A choice saved under outgoing_call_option
        // wins over the default, and an option already set is left alone.
        if (CallSettings.getInstance().getOutgoingCallOption() == 0) {
            AppUtils.setOutgoingCallOption(AppPreferences.getInt("outgoing_call_option", getDefaultOutgoingCallOption()));
        }
        ContactsObservable.getInstance().dispatchChange(false, Uri.parse("observer:callsettingsCompleted"));
    }

    public void retryRegistration() {
        sendRequest(createRequest(REQUEST_REGISTRATION));
    }

    /**
     * Fetches the configuration again and saves it.
     */
    public void refreshConfig() {
        // The fetch runs on an IO thread and the result is saved there. On failure the error is
        // logged and the saved configuration stays as it was.
        ApiClient.getInstance().fetchConfigDetails()
                .subscribeOn(Schedulers.io())
                .subscribe(ConfigManager::saveConfig,
                        error -> AppLog.error(TAG, "Config refresh failed", error));
    }

    /**
     * VoIP (3) where it is the only calling mode, otherwise calls go through the mobile network
     * (1).
     */
    public int getDefaultOutgoingCallOption() {
        ConfigDetailsBean config = AppUtils.getConfigDetails();
        // Example: a configuration that supports only VoIP gives 3; no configuration yet, or one
        // that allows other modes, gives 1.
        return config != null && config.isOnlyVoIPCallingModeSupported() ? 3 : 1;
    }

    /**
     * An outgoing call option still set to the given one goes back to the default.
     */
    public void resetOutgoingCallOption(int option) {
        // Example: option 3 was set and the configuration now allows other modes, so
        // resetOutgoingCallOption(3) sets 1; any other current option is kept.
        if (CallSettings.getInstance().getOutgoingCallOption() == option) {
            AppUtils.setOutgoingCallOption(getDefaultOutgoingCallOption());
        }
    }

    public void unregisterObserver(ContentObserver observer) {
        try {
            ContactsObservable.getInstance().unregisterObserver(observer);
        } catch (IllegalArgumentException | IllegalStateException e) {
            // The observer is null, was not registered, or was already removed.
            AppLog.debug(TAG, e.getMessage());
        }
    }

    /**
     * Asks before signing out; the sign-out itself goes through ApiClient.logout.
     */
    public void confirmSignOut(Activity activity) {
        // The negative button has no listener, so Cancel only closes the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.core_sign_out_confirm)
                .setPositiveButton(R.string.ok, (dialog, which) -> ApiClient.getInstance().logout(activity))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
