/*
 * Every call goes through call(activity, number, type, peerKey). An empty number shows a toast and
 * stops there; otherwise the call is logged in CallHistoryManager and then, by the NATIVE_CALL
 * bit, either opens the phone's dialer or is placed through CallController with the room key.
 * callMyRoom picks the room or its bridge the same way. prepareParticipantsView and
 * refreshCallSettings act on the activity that IntentRouter reports.
 */
package org.belrito.iris.managers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.belrito.android.logging.AppLog;
import com.belrito.android.xsilibrary.model.MyRoomInfo;
import com.pconnect.connect.android.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.calls.CallController;
import org.belrito.iris.fragments.DialPadDialogFragment;
import org.belrito.iris.ui.dialogs.CallFragmentBase;
import org.belrito.iris.util.AppUtils;

/**
 * Places the app's calls. Call types: 1 voice, 2 video; with NATIVE_CALL set (4097, the long
 * press) the call goes out through the phone's own dialer, otherwise through the calling library.
 */
public class CallManager {

    private static final String TAG = "CallManager";

    /**
     * A bit added to the base type and tested with &; 0x1000 is 4096, so 4097 is a voice call (1)
     * with the bit set.
     */
    public static final int NATIVE_CALL = 0x1000;

    private static CallManager instance;

    public static synchronized CallManager getInstance() {
        if (instance == null) {
            instance = new CallManager();
        }
        return instance;
    }

    public boolean isVoipEnabled() {
        return AppUtils.isVoipEnabled();
    }

    /** Video calls go through the VoIP line. */
    public boolean isVideoCallingEnabled() {
        return isVoipEnabled();
    }

    public void call(Activity activity, String number, int type) {
        call(activity, number, type, null);
    }

    /**
     * peerKey names the room of a room call; null for other calls.
     */
    public void call(Activity activity, String number, int type, String peerKey) {
        // A null or empty number stops here, so a bridge lookup that returned null ends with this
        // toast and is not recorded.
        if (TextUtils.isEmpty(number)) {
            AppLog.debug(TAG, "No number to call");
            Toast.makeText(activity, activity.getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
            return;
        }
        AppLog.debug(TAG, "Calling " + number + " type " + type);
        // Recorded before dispatch, so a native call is recorded even when no dialer is found.
        CallHistoryManager.getInstance().addCall(number, type);
        if ((type & NATIVE_CALL) != 0) {
            try {
                // ACTION_DIAL only fills the number into the dialer; the user still presses call
                // there.
                activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
            } catch (ActivityNotFoundException e) {
                AppLog.error(TAG, "No dialer for " + number, e);
            }
            return;
        }
        CallController.getInstance().placeCall(activity, number, peerKey);
    }

    /**
     * Calls the user's own room over VoIP, or from the phone's dialer through the room's bridge.
     */
    public void callMyRoom(Activity activity, MyRoomInfo room, int type) {
        if (room == null) {
            Toast.makeText(activity, activity.getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
            return;
        }
        if ((type & NATIVE_CALL) != 0) {
            // The room id is passed as the owner id for the bridge lookup; a null bridge ends at
            // the empty-number toast.
            call(activity, CallStateManager.getInstance().getBridgeNumber(room.getRoomId()), type, null);
        } else {
            // The room id is dialled as the number, with the my_room title passed as peerKey.
            call(activity, room.getRoomId(), type, activity.getString(R.string.my_room));
        }
    }

    /**
     * Closes the call dialog and the dial pad dialog, which would cover the participants screen.
     */
    public void prepareParticipantsView() {
        Activity activity = IntentRouter.getInstance().getActivity();
        // Also false for null, when no activity is current.
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        for (String tag : new String[]{CallFragmentBase.TAG, DialPadDialogFragment.TAG}) {
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            // dismissAllowingStateLoss does not throw when the activity's state is already saved;
            // a tag with no dialog is skipped.
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Called on a background thread once a new outgoing call option is applied; the drawer's VoIP
     * entry follows it.
     */
    public void refreshCallSettings() {
        Activity activity = IntentRouter.getInstance().getActivity();
        if (activity instanceof HomeScreenActivity) {
            HomeScreenActivity home = (HomeScreenActivity) activity;
            // Posted to the main thread because this runs in the background; any other current
            // activity gets nothing.
            home.runOnUiThread(home::updateOutgoingCallMenu);
        }
    }

    /** Sign-out: every call ends. */
    public void clear() {
        CallController.getInstance().endAllCalls();
    }
}
