/*
 * Holds the home screen activity, a pending group-chat invite, its dialog and the selected
 * conversation window. Room membership is never stored here: isRoomActive asks UmsClient whether
 * the user's id is among the room's participants, and joins and leaves go to UmsClient. After a
 * change, registered ContentObservers get the room list or participant list URI. An invite flows
 * from handleIntent through showMucInvite and acceptInvite to joinRoom.
 */
package org.belrito.iris.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrito.android.logging.AppLog;
import com.belrito.android.umslibrary.UmsClient;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.model.MyRoomInfo;
import com.pconnect.connect.android.R;

import org.belrito.iris.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Routes room intents and the rooms the user is in. Joining, leaving and who is in a room are the
 * messaging server's (UmsClient), which this router asks; every change is reported to the
 * registered observers with the room list update URI.
 */
public class IntentRouter {

    private static final String TAG = "IntentRouter";

    private static IntentRouter instance;

    private final List<ContentObserver> observers = new ArrayList<>();
    private Activity activity;
    /**
     * Room id of an invite awaiting an answer; cleared on join, cancel or clear, but not by reset.
     */
    private String pendingInvite;
    private Dialog inviteDialog;
    private String selectedWindowId;

    public static synchronized IntentRouter getInstance() {
        if (instance == null) {
            instance = new IntentRouter();
        }
        return instance;
    }

    /** Sign-out: the router is dropped; the next getInstance() starts afresh. */
    public static synchronized void release() {
        // clear() runs before the static reference is dropped, so an open invite dialog is
        // dismissed and the pending invite forgotten rather than left on the old instance.
        if (instance != null) {
            instance.clear();
            instance.activity = null;
            instance = null;
        }
    }

    /** The home screen, which room invites and calls report to. */
    public void register(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * A launch carrying a group chat join ("mucgcjoin", the room id) offers to join that room once
     * the session is up.
     */
    public void handleIntent(Activity activity, Intent intent) {
        // Without an active session the extra is not read at all, so an invite arriving that early
        // is not remembered.
        if (intent == null || SessionManager.getInstance().getActiveSession() == null) {
            return;
        }
        String roomId = intent.getStringExtra("mucgcjoin");
        if (!TextUtils.isEmpty(roomId)) {
            AppLog.debug(TAG, "Group chat join for " + roomId);
            pendingInvite = roomId;
            showMucInvite(activity);
        }
    }

    /** Asks the user to join the room of the pending invite. */
    public void showMucInvite(final Activity activity) {
        final String roomId = pendingInvite;
        // Nothing is shown without a pending room, with a missing or finishing activity, or while
        // an invite dialog is already up, so repeated intents do not stack dialogs.
        if (TextUtils.isEmpty(roomId) || activity == null || activity.isFinishing()
                || (inviteDialog != null && inviteDialog.isShowing())) {
            return;
        }
        // Cancel forgets the invite; join hands roomId to acceptInvite, which passes it as both
        // owner and room id.
        inviteDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.calls_muc_invite_title)
                .setMessage(activity.getString(R.string.calls_muc_invite_message, roomId))
                .setPositiveButton(R.string.join_room, (dialog, which) -> acceptInvite(activity, roomId))
                .setNegativeButton(R.string.cancel, (dialog, which) -> pendingInvite = null)
                .show();
    }

    private void acceptInvite(Activity activity, String roomId) {
        // Cleared before joining so a failed join does not offer the same invite again; a failure
        // only shows a short toast.
        pendingInvite = null;
        joinRoom(activity, roomId, roomId, null).subscribe(joined -> AppLog.debug(TAG, "Joined " + roomId),
                error -> Toast.makeText(activity, activity.getString(R.string.unable_to_process),
                        Toast.LENGTH_SHORT).show());
    }

    /** Someone asked to join a group chat: the room lists refresh. */
    public void onGroupChatJoin() {
        notifyObservers(R.string.mucroomlistupdate);
    }

    /** The request to join the room in data ("roomId") was accepted: the room is marked and the user told. */
    public void showJoinAccepted(Bundle data) {
        // A missing bundle or roomId does nothing; otherwise the join goes to UmsClient and the
        // answer is shown on the registered activity.
        String roomId = data != null ? data.getString("roomId") : null;
        if (!TextUtils.isEmpty(roomId)) {
            setRoomActive(roomId, true);
            notifyObservers(R.string.mucroomlistupdate);
            showJoinAnswer(activity, activity.getString(R.string.calls_muc_join_accepted, roomId));
        }
    }

    public void showJoinRejected(Activity activity) {
        showJoinAnswer(activity, activity.getString(R.string.calls_muc_join_rejected));
    }

    private static void showJoinAnswer(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.calls_muc_join_title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public synchronized void registerObserver(ContentObserver observer) {
        // Adding the same observer twice keeps one entry, so it is told once per change.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public synchronized void unregisterObserver(ContentObserver observer) {
        observers.remove(observer);
    }

    /** The home screen paused: an open invite is closed; the invite itself stays pending. */
    public void reset() {
        if (inviteDialog != null && inviteDialog.isShowing()) {
            inviteDialog.dismiss();
        }
        inviteDialog = null;
    }

    /** Forgets the pending invite and the selected conversation. */
    public void clear() {
        reset();
        pendingInvite = null;
        selectedWindowId = null;
    }

    public String getSelectedWindowId() {
        return selectedWindowId;
    }

    public void setSelectedWindowId(String windowId) {
        selectedWindowId = windowId;
    }

    public boolean isRoomActive(String roomId) {
        // The participants are checked for the user id lower-cased in the root locale, so a user
        // id "Alice" matches a participant "alice"; an empty room id or no user id answers false.
        String userId = ums().getUserId();
        if (TextUtils.isEmpty(roomId) || userId == null) {
            return false;
        }
        return ums().getRoomParticipants(roomId).contains(userId.toLowerCase(Locale.ROOT));
    }

    /** Refreshes an active room, as the server has it: the observers hear that its participant list changed. */
    public void fetchRoomInfo(String roomId, Runnable onLoaded) {
        // A room the user is not in is left alone: no observer is told and onLoaded does not run.
        if (!isRoomActive(roomId)) {
            return;
        }
        notifyObservers(R.string.mucparticipantlistupdate);
        if (onLoaded != null) {
            onLoaded.run();
        }
    }

    /**
     * Joins the messaging room roomId of ownerId. Delivers true on the main thread, or an error
     * when the owner has no messaging room.
     */
    public Observable<Boolean> joinRoom(Activity activity, String ownerId, String roomId, Runnable onJoined) {
        // fromCallable runs nothing until subscribed; the checks then run on an io thread, and a
        // thrown exception reaches the subscriber's error handler on the main thread.
        return Observable.fromCallable(() -> {
            // An empty room id, or a room type for the owner other than 1, fails before UmsClient
            // is asked.
            if (TextUtils.isEmpty(roomId) || CallStateManager.getInstance().getRoomType(ownerId) != 1) {
                throw new IllegalStateException("No room to join for " + ownerId);
            }
            if (!ums().joinRoom(roomId)) {
                throw new IllegalStateException("Not signed in to the messaging server");
            }
            return Boolean.TRUE;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(joined -> {
                    notifyObservers(R.string.mucroomlistupdate);
                    if (onJoined != null) {
                        onJoined.run();
                    }
                });
    }

    /** Leaves the room; silent leaves the observers untold. */
    public void leaveRoom(String roomId, boolean silent) {
        // When the user is not a participant this is a no-op, so observers are never told of a
        // leave that did not happen.
        if (!isRoomActive(roomId)) {
            return;
        }
        AppLog.debug(TAG, "Leaving room " + roomId);
        setRoomActive(roomId, false);
        if (!silent) {
            notifyObservers(R.string.mucroomlistupdate);
        }
    }

    /** The link to the user's own room, or null without one. */
    public String getMyRoomUrl() {
        MyRoomInfo room = MyRoomManager.getInstance().getMyRoom();
        return room != null ? room.getGuestJoinUrl() : null;
    }

    /** The own room's link, only where guests may join. */
    public String getGuestJoinUrl() {
        ConfigDetailsBean config = AppUtils.getConfigDetails();
        // Null when config details are missing or guest clients are disabled, even if the user has
        // a room link.
        return config != null && config.isGuestClientEnabled() ? getMyRoomUrl() : null;
    }

    public String getGuestJoinLink() {
        return getGuestJoinUrl();
    }

    /** The text inviting others to the user's own room, or null without a room link. */
    public String getMyRoomInvitation() {
        MyRoomInfo room = MyRoomManager.getInstance().getMyRoom();
        String url = getMyRoomUrl();
        // Example: a room named "Team" with link u gives the invitation string filled with "Team"
        // and u; no room or an empty link gives null.
        if (room == null || TextUtils.isEmpty(url)) {
            return null;
        }
        return getContext().getString(R.string.calls_my_room_invitation, room.getRoomName(), url);
    }

    private void setRoomActive(String roomId, boolean active) {
        if (active) {
            ums().joinRoom(roomId);
        } else {
            ums().leaveRoom(roomId);
        }
    }

    private UmsClient ums() {
        return UmsClient.getInstance(getContext());
    }

    private Context getContext() {
        // The registered activity's application context, or AppUtils' context before one is
        // registered or after release.
        return activity != null ? activity.getApplicationContext() : AppUtils.getContext();
    }

    private void notifyObservers(int uriRes) {
        // The URI text is a string resource; the observer list is copied under the lock and
        // dispatched outside it, so an observer may unregister itself while being called.
        Uri uri = Uri.parse(getContext().getString(uriRes));
        List<ContentObserver> targets;
        synchronized (this) {
            targets = new ArrayList<>(observers);
        }
        for (ContentObserver observer : targets) {
            observer.dispatchChange(false, uri);
        }
    }
}
