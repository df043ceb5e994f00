/*
 * Stand-in for the messaging (UMS) server's client in com.belrito.android.umslibrary. The library and
 * the messaging server cannot be had, so this client does the server's work in process for the saved
 * account (server, user, password; see XsiSession.fromAccount). Messages that are sent are stored (in
 * the app's files dir, so they outlive the process as a server's store would) and delivered back to
 * every user they involve (sender, "to", members) when that user fetches them; presence is answered
 * from what the signed-in users published. Rooms are kept by the server: who is in which room, by room id.
 *
 * Public API. The Call-returning forms run when executed or enqueued; the Callback forms enqueue at
 * once and may be given a null callback. Callbacks run on the main thread, as Retrofit's do. A request
 * made while signed out, or with a wrong access token, answers HTTP 401.
 *   static UmsClient getInstance(Context)
 *   String login()                 session for the saved account; mints and returns a new access token
 *                                  (IllegalStateException when the saved user or password is empty,
 *                                  or when the account names no server)
 *   long getTokenExpiry()          the expiry given with that token, in seconds since the epoch; -1 for none
 *   void setTokenLifetime(Long)    seconds a minted token lasts, as the server's administrator sets it;
 *                                  null (the default) for tokens without expiry
 *   void logout()                  drops the token; the user's presence goes offline and the user leaves
 *                                  the rooms
 *   boolean isLoggedIn(); String getAccessToken(); String getUserId(); XsiSession getSession()
 *   ConfigDetailsBean getConfigDetails()         the server's config for the user (null when signed out)
 *   void setConfiguration(JSONObject)            configures that document, as the server's administrator does
 *   DynamicBrandingResponse getBranding()        XSI endpoint and actions path of the server, with the branding
 *                                                document it is configured with (null when signed out)
 *   void setBranding(JSONObject)                 configures the branding document, as the server's administrator
 *                                                does; null for none
 *   Call<MessageResponse> send(SendMessageRequest)              stores the message, answers it back
 *   void send(SendMessageRequest, Callback<MessageResponse>)
 *   Call<MessageResponse> fetchMessages(String accessToken)     every stored message involving the user
 *   void fetchMessages(String accessToken, Callback<MessageResponse>)
 *   Call<MessageResponse> fetchNewMessages(String accessToken)  those not yet delivered to the user
 *   void fetchNewMessages(String accessToken, Callback<MessageResponse>)
 *   void publishPresence(PresenceBean)           the user's own presence; PresenceManager listeners hear it
 *   Call<PresenceInfoResponse> requestPresence()                presences of the signed-in users
 *   void requestPresence(Callback<PresenceInfoResponse>)
 *   boolean joinRoom(String roomId)              the user joins the room; false when signed out
 *   void leaveRoom(String roomId)                the user leaves the room
 *   List<String> getRoomParticipants(String roomId)   the room's information: who is in it (user ids in
 *                                                lower case), empty for a room nobody is in
 * Delivered messages are copies whose isSender is set for the user that fetches them; the sender gets
 * its own sent messages back too (once through fetchNewMessages), so the app keeps one per msgId.
 */
package com.belrito.android.umslibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belrito.android.logging.AppLog;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.XsiSession;
import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;

import org.belrito.iris.datamodel.db.MessageBean;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UmsClient {

    private static final String TAG = "UmsClient";
    private static UmsClient instance;

    private final Context context;
    private final File storeFile;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, PresenceBean> presences = new LinkedHashMap<>();
    private ArrayList<MessageBean> messages = new ArrayList<>();
    private HashSet<String> delivered = new HashSet<>();
    private JSONObject configuration;
    private XsiSession session;
    private String accessToken;
    private JSONObject brandingDocument;
    private Long tokenLifetime;
    private long tokenExpiry = -1;
    private final Map<String, List<String>> rooms = new HashMap<>();

    private UmsClient(Context context) {
        this.context = context;
        storeFile = new File(context.getFilesDir(), "ums_store.dat");
        loadStore();
    }

    public static synchronized UmsClient getInstance(Context context) {
        if (instance == null) {
            instance = new UmsClient(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized String login() {
        XsiSession account = XsiSession.fromAccount(context);
        if (account.getHost().isEmpty()) {
            throw new IllegalStateException("No server to sign in to");
        }
        session = account;
        accessToken = UUID.randomUUID().toString();
        tokenExpiry = tokenLifetime == null ? -1 : System.currentTimeMillis() / 1000 + tokenLifetime;
        if (!presences.containsKey(key(session.getUserId()))) {
            publishPresence(new PresenceBean("available"));
        }
        return accessToken;
    }

    public synchronized void logout() {
        if (session != null) {
            presences.remove(key(session.getUserId()));
            PresenceManager.getInstance().notifyPresence(new Presence(session.getUserId(), null, null));
            for (List<String> participants : rooms.values()) {
                participants.remove(key(session.getUserId()));
            }
        }
        session = null;
        accessToken = null;
    }

    public synchronized long getTokenExpiry() {
        return tokenExpiry;
    }

    public synchronized void setTokenLifetime(Long seconds) {
        tokenLifetime = seconds;
    }

    public synchronized boolean isLoggedIn() {
        return accessToken != null;
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }

    public synchronized String getUserId() {
        return session == null ? null : session.getUserId();
    }

    public synchronized XsiSession getSession() {
        return session;
    }

    /**
     * Configures the configuration document that the server gives its users (ConfigDetailsBean's JSON:
     * links, switches, services, call-setting parameters, deploymentModel with its targetType, appVersion),
     * as the server's administrator does; null for the default. The user's sipUsername, the call settings
     * URL and the landing page link are filled in where the document leaves them out.
     */
    public synchronized void setConfiguration(JSONObject configuration) {
        this.configuration = configuration;
    }

    public synchronized ConfigDetailsBean getConfigDetails() {
        if (session == null) {
            return null;
        }
        try {
            JSONObject json = configuration == null ? new JSONObject().put("guestClientEnabled", true)
                    : new JSONObject(configuration.toString());
            JSONObject deployment = json.optJSONObject("deploymentModel");
            if (deployment == null) {
                deployment = new JSONObject();
                json.put("deploymentModel", deployment);
            }
            if (!deployment.has("landingPageLink")) {
                deployment.put("landingPageLink", new JSONObject().put("url", session.getBaseUrl()));
            }
            if (!json.has("sipUsername")) {
                json.put("sipUsername", session.getUserId());
            }
            if (!json.has("webCallSettingsUrl")) {
                json.put("webCallSettingsUrl", session.getBaseUrl() + "/callsettings");
            }
            return new ConfigDetailsBean(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized DynamicBrandingResponse getBranding() {
        if (session == null) {
            return null;
        }
        try {
            return new DynamicBrandingResponse(new JSONObject()
                    .put("xsiEndpointUrl", session.getBaseUrl())
                    .putOpt("xsiActionsPath", session.getActionsPath())
                    .putOpt("branding", brandingDocument));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void setBranding(JSONObject branding) {
        brandingDocument = branding;
    }

    public Call<MessageResponse> send(SendMessageRequest request) {
        return new LocalCall<MessageResponse>("/messages", () -> {
            synchronized (UmsClient.this) {
                if (accessToken == null) {
                    return unauthorized();
                }
                MessageBean stored = new MessageBean(request.getMessage());
                // A message sent again (a retry) replaces the stored one with the same id.
                for (int i = messages.size() - 1; i >= 0; i--) {
                    if (stored.getMsgId() != null && stored.getMsgId().equals(messages.get(i).getMsgId())) {
                        messages.remove(i);
                    }
                }
                messages.add(stored);
                saveStore();
                return Response.success(new MessageResponse(Collections.singletonList(deliver(stored))));
            }
        });
    }

    public void send(SendMessageRequest request, Callback<MessageResponse> callback) {
        enqueue(send(request), callback);
    }

    public Call<MessageResponse> fetchMessages(String token) {
        return new LocalCall<MessageResponse>("/messages", () -> fetch(token, false));
    }

    public void fetchMessages(String token, Callback<MessageResponse> callback) {
        enqueue(fetchMessages(token), callback);
    }

    public Call<MessageResponse> fetchNewMessages(String token) {
        return new LocalCall<MessageResponse>("/messages/new", () -> fetch(token, true));
    }

    public void fetchNewMessages(String token, Callback<MessageResponse> callback) {
        enqueue(fetchNewMessages(token), callback);
    }

    public synchronized void publishPresence(PresenceBean presence) {
        if (session == null) {
            return;
        }
        presence.setJid(session.getUserId());
        presences.put(key(session.getUserId()), presence);
        PresenceManager.getInstance().notifyPresence(
                new Presence(session.getUserId(), presence.getShowValue(), presence.getStatusText()));
    }

    public Call<PresenceInfoResponse> requestPresence() {
        return new LocalCall<PresenceInfoResponse>("/presence", () -> {
            synchronized (UmsClient.this) {
                if (accessToken == null) {
                    return unauthorized();
                }
                return Response.success(new PresenceInfoResponse(new ArrayList<>(presences.values())));
            }
        });
    }

    public void requestPresence(Callback<PresenceInfoResponse> callback) {
        enqueue(requestPresence(), callback);
    }

    public synchronized boolean joinRoom(String roomId) {
        if (session == null) {
            return false;
        }
        List<String> participants = rooms.computeIfAbsent(key(roomId), id -> new ArrayList<>());
        if (!participants.contains(key(session.getUserId()))) {
            participants.add(key(session.getUserId()));
        }
        return true;
    }

    public synchronized void leaveRoom(String roomId) {
        if (session != null && rooms.containsKey(key(roomId))) {
            rooms.get(key(roomId)).remove(key(session.getUserId()));
        }
    }

    public synchronized List<String> getRoomParticipants(String roomId) {
        List<String> participants = rooms.get(key(roomId));
        return participants == null ? new ArrayList<>() : new ArrayList<>(participants);
    }

    private synchronized Response<MessageResponse> fetch(String token, boolean onlyNew) {
        if (accessToken == null || !accessToken.equals(token)) {
            return unauthorized();
        }
        String user = session.getUserId();
        List<MessageBean> result = new ArrayList<>();
        for (MessageBean message : messages) {
            boolean involved = user.equalsIgnoreCase(message.getFrom()) || user.equalsIgnoreCase(message.getTo())
                    || (message.getMembers() != null && message.getMembers().contains(new JID(user)));
            if (involved) {
                boolean isNew = delivered.add(key(user) + "|" + message.getMsgId());
                if (isNew || !onlyNew) {
                    result.add(deliver(message));
                }
            }
        }
        saveStore();
        return Response.success(new MessageResponse(result));
    }

    private MessageBean deliver(MessageBean message) {
        MessageBean copy = new MessageBean(message);
        copy.setIsSender(session.getUserId().equalsIgnoreCase(message.getFrom()));
        if (!copy.isSender() && "chat".equals(message.getType())) {
            // The receiver's one-to-one conversation is the one with the sender.
            copy.setWindowId(message.getFrom());
            copy.setContactId(message.getFrom());
        }
        return copy;
    }

    private static String key(String id) {
        return id.toLowerCase(java.util.Locale.ROOT);
    }

    private static <T> Response<T> unauthorized() {
        return Response.error(HttpURLConnection.HTTP_UNAUTHORIZED, ResponseBody.create(MediaType.parse("text/plain"), "Unauthorized"));
    }

    @SuppressWarnings("unchecked")
    private void loadStore() {
        if (!storeFile.exists()) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(storeFile))) {
            messages = (ArrayList<MessageBean>) in.readObject();
            delivered = (HashSet<String>) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            AppLog.e(TAG, "Message store could not be read", e);
        }
    }

    private void saveStore() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(storeFile))) {
            out.writeObject(messages);
            out.writeObject(delivered);
        } catch (IOException e) {
            AppLog.e(TAG, "Message store could not be written", e);
        }
    }

    private <T> void enqueue(Call<T> call, Callback<T> callback) {
        if (callback != null) {
            call.enqueue(callback);
        } else {
            try {
                call.execute();
            } catch (IOException e) {
                AppLog.e(TAG, e.getMessage(), e);
            }
        }
    }

    /** A retrofit2.Call answered in process. */
    private class LocalCall<T> implements Call<T> {

        private final String path;
        private final Callable<Response<T>> work;
        private boolean executed;
        private boolean canceled;

        LocalCall(String path, Callable<Response<T>> work) {
            this.path = path;
            this.work = work;
        }

        @Override
        public Response<T> execute() throws IOException {
            // execute runs the work on every call, unlike Retrofit's own calls, which throw
            // IllegalStateException when one call is executed a second time; use clone for a fresh
            // call there.
            executed = true;
            try {
                return work.call();
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        @Override
        public void enqueue(Callback<T> callback) {
            // The work runs at once on the calling thread and only the callback is posted to the
            // main thread, unlike Retrofit's own calls, which send the request on a background
            // thread and return from enqueue at once.
            try {
                Response<T> response = execute();
                mainHandler.post(() -> {
                    if (!canceled) {
                        callback.onResponse(this, response);
                    }
                });
            } catch (IOException e) {
                mainHandler.post(() -> callback.onFailure(this, e));
            }
        }

        @Override
        public boolean isExecuted() {
            return executed;
        }

        @Override
        public void cancel() {
            // cancel only sets the flag that keeps a posted onResponse from reaching the callback,
            // so a canceled call still runs its work when executed or enqueued, and onFailure is
            // still delivered; in Retrofit a call canceled before it runs is not sent, and its
            // callback gets onFailure.
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public Call<T> clone() {
            return new LocalCall<T>(path, work);
        }

        @Override
        public Request request() {
            XsiSession current = getSession();
            HttpUrl base = current == null ? null : HttpUrl.parse(current.getBaseUrl() + path);
            return new Request.Builder().url(base != null ? base : HttpUrl.get("https://localhost" + path)).build();
        }

        @Override
        public Timeout timeout() {
            // Always Timeout.NONE, so no deadline is ever applied; Retrofit's own calls return the
            // timeout of their underlying OkHttp call.
            return Timeout.NONE;
        }
    }
}
