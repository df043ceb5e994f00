/*
 * A lazily created singleton that wraps UmsClient and queues its calls through RequestManager.
 * Message responses pass through MessageCallback, which saves every message to the MessageStore
 * before passing the response to an optional callback. login stores the token and its expiry in
 * AppPreferences. While the polling flag is set, polls run on a main-thread Handler every 30
 * seconds; clear stops them and drops the callback and the token. logout only broadcasts a
 * sign-out request, while signOut ends the server session and has HomeScreenActivity clean up the
 * user's data.
 */
package org.belrito.iris.http;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.logging.AppLog;
import com.belrito.android.umslibrary.UmsClient;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.model.ContactInfo;
import com.belrito.android.xsilibrary.model.MyRoomInfo;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.calls.CallController;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.managers.MessageStore;
import org.belrito.iris.managers.MyRoomManager;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The app's client of the messaging server: sign-in, messages, presence and configuration.
 * Messages that arrive are saved in the MessageStore.
 */
public class ApiClient {

    private static final String TAG = "ApiClient";
    /**
     * 30000 ms, so 30 seconds between polls.
     */
    private static final long POLL_INTERVAL = 30000L;
    private static ApiClient instance;

    /**
     * Uses the main looper, so each poll and the fetch it starts are queued from the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks in clear can find the poll that is waiting in
     * the queue.
     */
    private final Runnable pollTask = this::poll;
    /**
     * Only fetchNewMessages passes this callback on; the other fetches do not.
     */
    private Callback<MessageResponse> callback;
    /**
     * Prevents a second startPolling call from starting a second poll loop.
     */
    private boolean polling;

    /**
     * synchronized, so two threads cannot each create an instance.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * The messaging service, which this client is.
     */
    public static ApiClient getService() {
        return getInstance();
    }

    private static UmsClient ums() {
        return UmsClient.getInstance(AppUtils.getAppContext());
    }

    /**
     * Signs in to the messaging server with the saved account and keeps the access token, and the
     * expiry the server gives with it (seconds since the epoch, -1 for none).
     */
    public void login() {
        // Failures are not caught here; reinitialize is the caller that catches and logs them.
        AppPreferences.putString("access_token", ums().login());
        AppPreferences.putLong("token_expiry", ums().getTokenExpiry());
    }

    /**
     * Signs in again after the app was restored, when an account is saved.
     */
    public void reinitialize() {
        // Without saved credentials, no sign-in is attempted.
        if (AppUtils.hasSavedCredentials()) {
            try {
                login();
            } catch (RuntimeException e) {
                AppLog.error(TAG, "Messaging sign-in failed", e);
            }
        }
    }

    public String getUserId() {
        return ums().getUserId();
    }

    /**
     * The user's own contact id; empty when signed out.
     */
    public String getSelfContactId() {
        String userId = getUserId();
        // A null user id becomes "", so callers can compare the result without checking for null.
        return userId != null ? userId : "";
    }

    public ConfigDetailsBean getConfigDetails() {
        return AppUtils.getConfigDetails();
    }

    public Observable<ConfigDetailsBean> fetchConfigDetails() {
        // fromCallable is lazy: the server is asked only on subscription, on whatever scheduler
        // the subscriber chooses.
        return Observable.fromCallable(() -> {
            ConfigDetailsBean config = ums().getConfigDetails();
            // A null configuration becomes an error, because RxJava does not allow null values;
            // subscribers get onError instead.
            if (config == null) {
                throw new IllegalStateException("Not signed in to the messaging server");
            }
            return config;
        });
    }

    public OkHttpClient getHttpClient() {
        return HttpConnection.getClient();
    }

    public void fetchMessages(String accessToken, Callback<MessageResponse> callback) {
        // Passing false means a full fetch never sets the receive sound flag.
        RequestManager.enqueue(ums().fetchMessages(accessToken), new MessageCallback(callback, false));
    }

    /**
     * Fetches every message of the user again.
     */
    public void refreshMessages() {
        // No callback is given, so the results are only saved.
        fetchMessages(AppPreferences.getAccessToken(), null);
    }

    /**
     * Fetches the messages not yet delivered; they also go to the callback set with setCallback.
     */
    public void fetchNewMessages() {
        // The callback field is read when the request is queued; a later setCallback does not
        // affect this request.
        RequestManager.enqueue(ums().fetchNewMessages(AppPreferences.getAccessToken()),
                new MessageCallback(callback, true));
    }

    /**
     * A message the server does not accept is stored as failed, so the chat offers a retry.
     */
    public void sendMessage(SendMessageRequest request) {
        MessageBean message = request.getMessage();
        // MessageCallback saves any messages in the response before this inner callback runs.
        RequestManager.enqueue(ums().send(request), new MessageCallback(new Callback<MessageResponse>() {
            @Override
            public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                if (!response.isSuccessful()) {
                    // An unsuccessful response takes the same path as a network failure, with a
                    // null Throwable.
                    onFailure(call, null);
                }
            }

            @Override
            public void onFailure(Call<MessageResponse> call, Throwable t) {
                // The user's own message, also while the server has no session to tell so.
                message.setIsSender(true);
                message.setFailed(true);
                MessageStore.getInstance().saveMessage(message);
            }
        }, false));
    }

    /**
     * The callback may be null.
     */
    public void requestPresenceInfo(Callback<PresenceInfoResponse> callback) {
        // Goes straight to RequestManager without a MessageCallback, so nothing is saved to the
        // MessageStore.
        RequestManager.enqueue(ums().requestPresence(), callback);
    }

    public void setCallback(Callback<MessageResponse> callback) {
        this.callback = callback;
    }

    /**
     * New messages are fetched every 30 seconds until clear.
     */
    public void startPolling() {
        // A second call while polling does nothing. The first poll comes 30 seconds after the
        // start, not immediately.
        if (!polling) {
            polling = true;
            handler.postDelayed(pollTask, POLL_INTERVAL);
        }
    }

    private void poll() {
        // The flag is checked again, so a poll that runs after clear does not fetch.
        if (polling) {
            fetchNewMessages();
            // The poll re-posts itself right after queueing the fetch, so the interval counts from
            // the request, not from its response.
            handler.postDelayed(pollTask, POLL_INTERVAL);
        }
    }

    /**
     * The room of the owner, for the signed-in user's own room. A room that cannot be had ends in
     * an error.
     */
    public void fetchRoomInfo(ContactInfo owner, Observer<Object> observer) {
        Observable.fromCallable(() -> {
            // Runs on an io thread because of subscribeOn; the observer is called on the main
            // thread.
            MyRoomInfo room = MyRoomManager.getInstance().getMyRoom();
            // The owner is compared with the signed-in user's id ignoring case; a missing room or
            // a null owner also ends in the error.
            if (room == null || owner == null || !owner.getUserId().equalsIgnoreCase(getUserId())) {
                throw new IllegalStateException("Room info not available");
            }
            return room;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * The room the current call goes to, or null.
     */
    public String getCurrentCall() {
        // Takes the current call from CallController and returns its peer key.
        return CallController.getInstance().getCallPeerKey(CallController.getInstance().getCurrentCall());
    }

    /**
     * Asks the home screen to sign out. The request is also kept, so a sign-out that nobody hears
     * now happens later.
     */
    public void logout(Context context) {
        // The flag is set before the broadcast is sent, so the request is stored whether or not a
        // receiver is listening.
        AppPreferences.setFlag("connect.app.SIGN_OUT", true);
        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("connect.app.SIGN_OUT"));
    }

    /**
     * Ends the user's session on the messaging server, then the home screen wipes the user's data.
     */
    public void signOut(Activity activity) {
        // The server session ends first. Only a HomeScreenActivity is asked to clean up; any other
        // activity gets no cleanup.
        ums().logout();
        if (activity instanceof HomeScreenActivity) {
            ((HomeScreenActivity) activity).cleanUpData();
        }
    }

    /**
     * Stops polling and forgets the callback and the access token.
     */
    public void clear() {
        polling = false;
        // Removes a poll that is waiting in the queue; the cleared flag stops one that is already
        // running.
        handler.removeCallbacks(pollTask);
        callback = null;
        // Only the token is removed; the stored expiry is kept.
        AppPreferences.remove("access_token");
    }

    /**
     * Saves the messages that arrive, then hands the response on.
     */
    private static class MessageCallback implements Callback<MessageResponse> {

        private final Callback<MessageResponse> next;
        private final boolean newMessages;

        MessageCallback(Callback<MessageResponse> next, boolean newMessages) {
            this.next = next;
            this.newMessages = newMessages;
        }

        @Override
        public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
            // An unsuccessful response, an empty body or a null message list only logs the
            // response code.
            if (response.isSuccessful() && response.body() != null && response.body().getMessages() != null) {
                for (MessageBean message : response.body().getMessages()) {
                    // Only polled fetches set the flag, and only for messages the user did not
                    // send.
                    if (newMessages && !message.isSender()) {
                        // An incoming message may play the receive sound once.
                        AppUtils.shouldPlaySound = true;
                    }
                    // Every message is saved, whether the user sent it or received it.
                    MessageStore.getInstance().saveMessage(message);
                }
            } else {
                AppLog.debug(TAG, "Messages not fetched: " + response.code());
            }
            // The next callback is told even when the response was unsuccessful.
            if (next != null) {
                next.onResponse(call, response);
            }
        }

        @Override
        public void onFailure(Call<MessageResponse> call, Throwable t) {
            AppLog.error(TAG, "Messages not fetched", t);
            if (next != null) {
                next.onFailure(call, t);
            }
        }
    }
}
