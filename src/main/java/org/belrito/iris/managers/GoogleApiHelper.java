/*
 * Keeps a single, lazily created holder for a GoogleApiClient that the home screen hands over
 * through setClient or register, and disconnects and forgets it in disconnect(). It also maps
 * presence show values to label resources for views, and states back to show values. These
 * presence helpers never use the held client.
 */
package org.belrito.iris.managers;

import android.text.TextUtils;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.google.android.gms.common.api.GoogleApiClient;
import com.pconnect.connect.android.R;

/**
 * Keeps the home screen's Play services client once it has connected and disconnects it at
 * sign-out; renders presence for the screens.
 */
public class GoogleApiHelper {

    private static GoogleApiHelper instance;

    /**
     * Set by setClient or register and cleared by disconnect; null before either call.
     */
    private GoogleApiClient client;

    public static synchronized GoogleApiHelper getInstance() {
        if (instance == null) {
            instance = new GoogleApiHelper();
        }
        return instance;
    }

    public void setClient(GoogleApiClient client) {
        this.client = client;
    }

    public void register(GoogleApiClient client) {
        setClient(client);
    }

    public void disconnect() {
        // disconnect() is called only on a client that is connected or still connecting; the
        // reference is dropped in every case, so a second call does nothing.
        if (client != null && (client.isConnected() || client.isConnecting())) {
            client.disconnect();
        }
        client = null;
    }

    /**
     * Writes the presence into the view. A status text the user set replaces the state's name,
     * but only for presence that came from the server.
     */
    public void showPresence(TextView view, PresenceBean presence, boolean fromRealPresence) {
        String show = presence != null ? presence.getShowValue() : null;
        int label;
        // Matching ignores case and treats "chat" as available and "xa" as away; null presence, a
        // null value or any unknown value shows offline.
        if ("available".equalsIgnoreCase(show) || "chat".equalsIgnoreCase(show)) {
            label = R.string.calls_status_available;
        } else if ("away".equalsIgnoreCase(show) || "xa".equalsIgnoreCase(show)) {
            label = R.string.calls_status_away;
        } else if ("dnd".equalsIgnoreCase(show)) {
            label = R.string.status_dnd;
        } else if ("pending".equalsIgnoreCase(show)) {
            label = R.string.calls_status_pending;
        } else {
            label = R.string.calls_status_offline;
        }
        // Example: show "away" with status text "In a meeting" shows that text only when
        // fromRealPresence is true, and otherwise the away label.
        if (fromRealPresence && presence != null && !TextUtils.isEmpty(presence.getStatusText())) {
            view.setText(presence.getStatusText());
        } else {
            view.setText(label);
        }
    }

    /** The show value for a state; offline is an empty value. */
    public static String toPresenceShow(PresenceBean.Status status) {
        switch (status) {
            case PRESENCE_AVAILABLE:
                return "available";
            case PRESENCE_AWAY:
                return "away";
            case PRESENCE_DND:
                return "dnd";
            case PRESENCE_PENDING:
                return "pending";
            default:
                return "";
        }
    }
}
