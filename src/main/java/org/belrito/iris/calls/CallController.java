/*
 * Wraps the calling library's Call objects for the app: placing, holding, resuming, ending and
 * transferring calls, naming them and showing the call dialog. Every change goes through dispatch.
 * On the UI thread, dispatch tells the activity's library callbacks, then the home screen's banner
 * and outgoing-call menu, then the registered listeners. The singleton keeps two pieces of state
 * across screens: the room key of each room call, keyed by call id, and the listener list. When no
 * activity is passed, most methods find their screen through IntentRouter's current activity.
 */
package org.belrito.iris.calls;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.belrito.android.common.activity.ActivityHooks;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.logging.AppLog;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.conference.ConferenceParticipant;
import com.pconnect.connect.android.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.managers.CallStateManager;
import org.belrito.iris.managers.IntentRouter;
import org.belrito.iris.managers.MyRoomManager;
import org.belrito.iris.ui.dialogs.CallFragmentBase;
import org.belrito.iris.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's side of the calling library. The calls themselves are kept by the library
 * (com.belrito.android.common.calls.Call); this places, holds, resumes, transfers and ends them and
 * tells the home screen about every change through the library's activity callbacks, the call
 * progress banner and the drawer.
 */
public class CallController {

    private static final String TAG = "CallController";

    /**
     * Created lazily under the class lock in getInstance and kept for the life of the process.
     */
    private static CallController instance;

    // Room calls are keyed by the room's title, so the home screen can find the room's chat.
    private final Map<String, String> peerKeys = new HashMap<>();
    /**
     * Run by dispatch after every change; dispatch iterates over a copy, so a listener may remove
     * itself while running.
     */
    private final List<Runnable> listeners = new ArrayList<>();

    public static synchronized CallController getInstance() {
        if (instance == null) {
            instance = new CallController();
        }
        return instance;
    }

    /**
     * Meeting invites need the user's own room; the copy-link entry needs a guest link.
     */
    public UcConfiguration getUCConfiguration() {
        // Both conditions must hold for meeting invites.
        boolean meetingInviteEnabled = CallStateManager.getInstance().isRoomsSupported()
                && MyRoomManager.getInstance().getMyRoom() != null;
        return new UcConfiguration(meetingInviteEnabled, IntentRouter.getInstance().getGuestJoinUrl());
    }

    /**
     * Places a call through the library; the calls already going on are put on hold by it.
     * peerKey names the room of a room call and may be null.
     */
    public Call placeCall(Activity activity, String number, String peerKey) {
        Call call = Call.place(number);
        AppLog.debug(TAG, "Placed call " + call.getId() + " to " + number);
        // A null or empty key stores nothing, so getCallName then falls back to the call's
        // parties.
        if (!TextUtils.isEmpty(peerKey)) {
            peerKeys.put(call.getId(), peerKey);
        }
        // started is true only here, so onCallStarted fires once per call, before
        // onCallStateChanged.
        dispatch(activity, call, true);
        return call;
    }

    /**
     * The active call, or else the newest held one; null when there is no call.
     */
    public Call getCurrentCall() {
        // Example: with no active call and the library listing calls A then B, B is returned.
        Call call = Call.getActiveCall();
        if (call == null) {
            List<Call> calls = Call.getCalls();
            if (!calls.isEmpty()) {
                call = calls.get(calls.size() - 1);
            }
        }
        return call;
    }

    public void holdCall(Activity activity, Call call) {
        call.hold();
        dispatch(activity, call, false);
    }

    public void resumeCall(Activity activity, Call call) {
        call.resume();
        dispatch(activity, call, false);
    }

    public void endCall(Activity activity, Call call) {
        AppLog.debug(TAG, "Ending call " + call.getId());
        call.end();
        // The key is dropped before dispatch, so a listener naming this call gets the party's
        // name, not the room's title.
        peerKeys.remove(call.getId());
        dispatch(activity, call, false);
    }

    public void endCurrentCall() {
        Call call = getCurrentCall();
        if (call != null) {
            // The activity may be null; dispatch then looks it up again and runs the update
            // directly when there is still none.
            endCall(IntentRouter.getInstance().getActivity(), call);
        }
    }

    /**
     * A blind transfer: the server connects the other party to number and the call leaves this
     * device. With no call left (phones end it before the transfer screen opens) number is called.
     */
    public void transferCall(Activity activity, String number) {
        Call call = getCurrentCall();
        if (call == null) {
            // With no call left, number is called with the same type 1 that ConnectController uses
            // for non-video calls.
            CallManager.getInstance().call(activity, number, 1);
            return;
        }
        AppLog.debug(TAG, "Transferring call " + call.getId() + " to " + number);
        // With a call, it is logged and ended through endCall, which drops its room key and tells
        // the screen.
        endCall(activity, call);
    }

    /** Ends every call without telling the screen, which is going away (sign-out). */
    public void endAllCalls() {
        // Calls end without dispatch, so neither the activity callbacks, the banner nor the
        // listeners hear of it.
        for (Call call : Call.getCalls()) {
            call.end();
        }
        peerKeys.clear();
    }

    /** A call is going on, held or not. */
    public boolean hasActiveCall() {
        return getCurrentCall() != null;
    }

    /**
     * The call dialog is taken down once the call it showed changed; the banner and the call
     * screens show the new state, and the banner brings the dialog back.
     */
    public void clearActiveCall() {
        FragmentManager fragmentManager = getFragmentManager();
        // Without a fragment activity there is no manager, and nothing is dismissed.
        Fragment dialog = fragmentManager != null ? fragmentManager.findFragmentByTag(CallFragmentBase.TAG) : null;
        // dismissAllowingStateLoss is used because this can run after the activity has saved its
        // state, where a plain dismiss throws.
        if (dialog instanceof CallFragmentBase) {
            ((CallFragmentBase) dialog).dismissAllowingStateLoss();
        }
    }

    /**
     * Shows the current call in the call dialog, unless it is showing already.
     */
    public void showActiveCall() {
        FragmentManager fragmentManager = getFragmentManager();
        if (getCurrentCall() == null || fragmentManager == null) {
            AppLog.debug(TAG, "No call to show");
            return;
        }
        // The tag check keeps a second dialog from stacking on the first. Showing a dialog
        // fragment after the state is saved throws IllegalStateException, so the dialog is skipped
        // then.
        if (fragmentManager.findFragmentByTag(CallFragmentBase.TAG) == null && !fragmentManager.isStateSaved()) {
            new CallFragmentBase().show(fragmentManager, CallFragmentBase.TAG);
        }
    }

    private FragmentManager getFragmentManager() {
        Activity activity = IntentRouter.getInstance().getActivity();
        // Only a FragmentActivity has a support fragment manager; any other activity, or none,
        // gives null.
        return activity instanceof FragmentActivity ? ((FragmentActivity) activity).getSupportFragmentManager() : null;
    }

    public String getCallPeerKey(Call call) {
        return call == null ? null : peerKeys.get(call.getId());
    }

    /** The VoIP line can take calls. */
    public boolean isSipReady() {
        return CallManager.getInstance().isVoipEnabled();
    }

    /**
     * The same rule the drawer uses for its VoIP entry: VoIP is on and is not the only way to call.
     */
    public boolean isVoipMenuEnabled() {
        ConfigDetailsBean config = AppUtils.getConfigDetails();
        // All three must hold: VoIP is on in the app, calling is not limited to VoIP, and call
        // VoIP is enabled in the configuration. No configuration gives false.
        return AppUtils.isVoipEnabled() && config != null && !config.isOnlyVoIPCallingModeSupported()
                && config.isCallVoipEnabled();
    }

    /** The room's title for a room call, else the party called, or a conference of several. */
    public String getCallName(Context context, Call call) {
        String peerKey = getCallPeerKey(call);
        // A room call's key wins over the parties.
        if (!TextUtils.isEmpty(peerKey)) {
            return peerKey;
        }
        List<ConferenceParticipant> participants = call.getRemoteContactInfosList();
        // Example: three parties give the conference string with 3; one party with an empty
        // display name gives its number; no parties give the call's own number.
        if (participants.size() > 1) {
            return context.getString(R.string.calls_conference_name, participants.size());
        }
        ConferenceParticipant party = participants.isEmpty() ? null : participants.get(0);
        if (party == null) {
            return call.getNumber();
        }
        return TextUtils.isEmpty(party.getDisplayName()) ? party.getNumber() : party.getDisplayName();
    }

    /** Runs the listener on the main thread after every change of a call. */
    public void addListener(Runnable listener) {
        // Duplicates are kept, so a listener added twice runs twice per change.
        listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /** The banner's text for the current call; empty without a call. */
    public String getProgressText(Context context) {
        Call call = getCurrentCall();
        if (call == null) {
            return "";
        }
        // A HELD call uses the held text and every other state the active one, each filled in with
        // getCallName.
        return context.getString(call.getState() == Call.HELD ? R.string.calls_progress_held
                : R.string.calls_progress_active, getCallName(context, call));
    }

    /**
     * Tells the screen the way the calling library does: the activity callbacks first, then the
     * call progress banner and the drawer's call entries, then the open call screens.
     */
    private void dispatch(Activity activity, final Call call, final boolean started) {
        // With no activity passed, the router's current one is used.
        final Activity target = activity != null ? activity : IntentRouter.getInstance().getActivity();
        Runnable update = () -> {
            if (target instanceof ActivityHooks) {
                if (started) {
                    ((ActivityHooks) target).onCallStarted(call);
                }
                ((ActivityHooks) target).onCallStateChanged(call, false);
            }
            // A home screen that is finishing is skipped.
            if (target instanceof HomeScreenActivity && !target.isFinishing()) {
                HomeScreenActivity home = (HomeScreenActivity) target;
                home.updateCallProgress();
                home.updateOutgoingCallMenu();
            }
            // Listeners run last, after the activity and the home screen have taken the new state.
            for (Runnable listener : new ArrayList<>(listeners)) {
                listener.run();
            }
        };
        // runOnUiThread runs the update at once when already on the UI thread, else posts it.
        // Without any activity the update runs on the calling thread and only the listeners are
        // called, since both instanceof checks fail on null.
        if (target != null) {
            target.runOnUiThread(update);
        } else {
            update.run();
        }
    }
}
