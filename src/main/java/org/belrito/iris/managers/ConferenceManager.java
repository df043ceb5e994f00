/*
 * Remembers one conference call between calls to addParticipant. Each new party is dialled through
 * CallController and merged into the host call, and then the host is resumed. clear forgets the
 * call without ending it.
 */
package org.belrito.iris.managers;

import android.app.Activity;

import com.belrito.android.common.calls.Call;
import com.belrito.android.logging.AppLog;

import org.belrito.iris.calls.CallController;

/**
 * The conference the user is building: the call going on, with the parties added to it.
 */
public class ConferenceManager {

    private static final String TAG = "ConferenceManager";

    private static ConferenceManager instance;

    private Call conferenceCall;

    public static synchronized ConferenceManager getInstance() {
        if (instance == null) {
            instance = new ConferenceManager();
        }
        return instance;
    }

    /**
     * Calls number and merges the new call into the conference. Without a call going on (phones
     * end it before the conference screen opens) the new call starts the conference.
     */
    public void addParticipant(Activity activity, String number) {
        // The remembered conference is reused until it has ended; after that the current call
        // becomes the host.
        Call host = conferenceCall != null && conferenceCall.getState() != Call.ENDED
                ? conferenceCall : CallController.getInstance().getCurrentCall();
        // Recorded here as a voice call (1), since CallManager is bypassed.
        CallHistoryManager.getInstance().addCall(number, 1);
        Call added = CallController.getInstance().placeCall(activity, number, null);
        if (host == null) {
            conferenceCall = added;
            return;
        }
        AppLog.debug(TAG, "Adding " + number + " to the conference");
        host.merge(added);
        conferenceCall = host;
        // Resumed after merging so that the host is the active call again.
        CallController.getInstance().resumeCall(activity, host);
    }

    public void clear() {
        conferenceCall = null;
    }
}
