/*
 * Stand-in for the XSI (BroadWorks Xtended Services Interface) library's session,
 * com.belrito.android.xsilibrary.XsiSession. The library and the XSI server cannot be had, so the
 * session does the server's work in process from the saved account. The server's own state, as its
 * administrator (or a caller leaving a voicemail) sets it up, is held once per process: the enterprise
 * directory, password expiries and the voicemails waiting in each user's mailbox.
 *
 * Public API:
 *   static XsiSession fromAccount(Context)  session for the saved account (default SharedPreferences keys
 *                                           "server", "username", "password"); IllegalStateException when
 *                                           the user or password is empty
 *   XsiSession(String server, String user, String password)   the same from given values
 *   String getBaseUrl()      scheme://host[:port] of the server ("https" when none was given)
 *   String getHost()
 *   String getActionsPath()  the path given after the host, or null
 *   String getUserId()
 *   String getSessionId()    new for every session
 *   String getLoginToken()   the login token minted for this session
 *   String refreshLoginToken()   mints a new login token and returns it
 *   UserProfileData getUserProfile()   built from the account (names from the user id, e.g. "jane.doe"),
 *                                      with the password expiry set for the user (none unless set)
 *   ContactInfo getOwnContactInfo()
 *   XsiContact getContact(String id)   the directory entry for id (the user's own, by user or IM id, or
 *                                      another user's by user id), or null; the user's own id with no
 *                                      entry gets one made from the profile and the own phone number
 *   int getVoicemailCount()            voicemails waiting in the user's mailbox (the message-waiting count)
 *   MyRoomInfo getMyRoomInfo()         the user's own room; its id is the user id
 *   PullCallResponse getPullCallInfo() the newest call the app still holds up (common.calls.Call), or none
 * The server's administrator:
 *   static void putDirectoryEntry(userId, firstName, lastName, phoneNumber, roomId, roomType)
 *                                      adds or replaces a user of the enterprise directory (room type 1 a
 *                                      messaging room, 2 a Webex room whose id is its link, 0 none)
 *   static void setPasswordExpiry(String userId, String days)   days until the password expires; null for none
 *   static void leaveVoicemail(String userId)   a caller leaves a voicemail in the user's mailbox
 *   static void resetServer()          the server as installed: no directory, expiries or voicemails
 */
package com.belrito.android.xsilibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.xsilibrary.core.PullCall;
import com.belrito.android.xsilibrary.core.PullCallResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.model.ContactInfo;
import com.belrito.android.xsilibrary.model.MyRoomInfo;
import com.belrito.android.xsilibrary.model.XsiContact;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class XsiSession {

    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, XsiContact> directory = new HashMap<>();
    private static final Map<String, String> passwordExpiries = new HashMap<>();
    private static final Map<String, Integer> voicemails = new HashMap<>();

    private final String userId;
    private final String host;
    private final String baseUrl;
    private final String actionsPath;
    private final String sessionId = UUID.randomUUID().toString();
    private String loginToken;

    public static XsiSession fromAccount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return new XsiSession(prefs.getString("server", ""), prefs.getString("username", ""),
                prefs.getString("password", ""));
    }

    public XsiSession(String server, String user, String password) {
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
            throw new IllegalStateException("Either username or password is empty");
        }
        this.userId = user;
        Uri uri = Uri.parse(server != null && server.contains("://") ? server : "https://" + server);
        host = uri.getHost() != null ? uri.getHost() : server;
        baseUrl = uri.getScheme() + "://" + (uri.getEncodedAuthority() != null ? uri.getEncodedAuthority() : host);
        actionsPath = TextUtils.isEmpty(uri.getPath()) || "/".equals(uri.getPath()) ? null : uri.getPath();
        refreshLoginToken();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getHost() {
        return host;
    }

    public String getActionsPath() {
        return actionsPath;
    }

    public String getUserId() {
        return userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public synchronized String getLoginToken() {
        return loginToken;
    }

    public synchronized String refreshLoginToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format(Locale.ROOT, "%02x", b));
        }
        loginToken = token.toString();
        return loginToken;
    }

    public UserProfileData getUserProfile() {
        int at = userId.indexOf('@');
        String local = at >= 0 ? userId.substring(0, at) : userId;
        String impId = at >= 0 ? userId : userId + "@" + host;
        String[] names = local.split("[._-]+", 2);
        String lastName = names.length > 1 ? capitalize(names[1]) : "";
        String expiry;
        synchronized (XsiSession.class) {
            expiry = passwordExpiries.get(key(userId));
        }
        return new UserProfileData(userId, impId, capitalize(names[0]), lastName, impId, expiry);
    }

    public ContactInfo getOwnContactInfo() {
        return new ContactInfo(userId, sessionId);
    }

    public XsiContact getContact(String id) {
        UserProfileData profile = getUserProfile();
        if (!userId.equalsIgnoreCase(id) && !profile.getImpId().equalsIgnoreCase(id)) {
            synchronized (XsiSession.class) {
                return id == null ? null : directory.get(key(id));
            }
        }
        synchronized (XsiSession.class) {
            if (directory.containsKey(key(userId))) {
                return directory.get(key(userId));
            }
        }
        XsiContact contact = new XsiContact();
        contact.setUserId(userId);
        contact.setFirstName(profile.getFirstName());
        contact.setLastName(profile.getLastName());
        contact.setEmail(profile.getEmailAddress());
        contact.setPhoneNumber(CallSettings.getInstance().getOwnPhoneNumber());
        return contact;
    }

    public int getVoicemailCount() {
        synchronized (XsiSession.class) {
            Integer count = voicemails.get(key(userId));
            return count == null ? 0 : count;
        }
    }

    public MyRoomInfo getMyRoomInfo() {
        UserProfileData profile = getUserProfile();
        String name = (profile.getFirstName() + " " + profile.getLastName()).trim();
        return new MyRoomInfo(userId, name, baseUrl + "/guest/" + Uri.encode(userId));
    }

    public PullCallResponse getPullCallInfo() {
        List<Call> calls = Call.getCalls();
        if (calls.isEmpty()) {
            return new PullCallResponse(null);
        }
        return new PullCallResponse(new PullCall(calls.get(calls.size() - 1).getNumber()));
    }

    public static synchronized void putDirectoryEntry(String userId, String firstName, String lastName,
                                                      String phoneNumber, String roomId, int roomType) {
        XsiContact entry = new XsiContact();
        entry.setUserId(userId);
        entry.setFirstName(firstName);
        entry.setLastName(lastName);
        entry.setPhoneNumber(phoneNumber);
        entry.setRoomId(roomId);
        entry.setRoomType(roomType);
        directory.put(key(userId), entry);
    }

    public static synchronized void setPasswordExpiry(String userId, String days) {
        passwordExpiries.put(key(userId), days);
    }

    public static synchronized void leaveVoicemail(String userId) {
        voicemails.put(key(userId), voicemails.getOrDefault(key(userId), 0) + 1);
    }

    public static synchronized void resetServer() {
        directory.clear();
        passwordExpiries.clear();
        voicemails.clear();
    }

    private static String key(String id) {
        return id.toLowerCase(Locale.ROOT);
    }

    private static String capitalize(String s) {
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }
}
