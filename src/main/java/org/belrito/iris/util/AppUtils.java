/*
 * Static helpers that read the application context set by init, so init must run before any of
 * them. Feature switches come from the build's boolean resources. User choices and sync markers
 * come from AppPreferences, and session facts come from SessionManager, ApiClient and
 * ConfigManager. Dialog helpers post their work to the UI thread, and one progress dialog is kept
 * in a static field, so showing a new one replaces the old. Contact helpers pick numbers and names
 * from ContactRecord, drawable helpers tint with Branding colours, and getIoLooper starts one
 * background thread on first use.
 */
package org.belrito.iris.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.navigation.LoginLauncher;
import com.belrito.android.logging.AppLog;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.XsiSession;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.model.XsiContact;
import com.pconnect.connect.android.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.ConfigManager;
import org.belrito.iris.managers.IntentRouter;
import org.belrito.iris.managers.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

/**
 * Helpers shared by the app's screens: app context and settings, feature switches, dialogs,
 * contacts and messages, files and drawables.
 */
public class AppUtils {

    private static final String TAG = "AppUtils";
    private static final String CHANNEL_CALL_CONTROL = "call_control";
    /**
     * A fixed id, so each call control notification replaces the previous one and sign-out cancels
     * it by the same id.
     */
    private static final int NOTIFICATION_CALL_CONTROL = 1;

    /** Contact names are shown first name first. */
    public static boolean displayFirstNameFirst = true;
    /** Contacts are sorted by first name. */
    public static boolean sortByFirstName = true;
    /** The user's own name is shown first name first. */
    public static boolean showFirstNameFirst = true;
    /** Set when a message arrives; the chat screen plays one sound and clears it. */
    public static boolean shouldPlaySound;

    /**
     * The application context rather than an activity, so holding it statically keeps no screen
     * alive. It is null until init.
     */
    private static Context appContext;
    /**
     * Created only by getIoLooper, on first use.
     */
    private static HandlerThread ioThread;
    /**
     * The one progress dialog on show. hideProgress takes it out of the field before dismissing
     * it.
     */
    private static ProgressDialog progressDialog;
    /**
     * Set by setXsiContact and cleared by resetChatState and clearSessionData.
     */
    private static XsiContact xsiContact;

    /**
     * Called once by the application.
     */
    public static void init(Context context) {
        // getApplicationContext keeps the application context even when an activity is passed.
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Every feature switch reads through here, so the switches need init to have run.
     */
    private static boolean getBool(int boolResId) {
        return appContext.getResources().getBoolean(boolResId);
    }

    /**
     * The value of a load, which may be null.
     */
    public static class Result<T> {
        /**
         * May be null. Result lets a null value pass through an Rx Single, which cannot emit null
         * itself.
         */
        private final T value;

        public Result(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }
    }

    // ---- Feature switches of this build

    public static boolean isSliderMenuEnabled() {
        return getBool(R.bool.core_slider_menu_enabled);
    }

    public static boolean isMessagingEnabled() {
        return getBool(R.bool.core_messaging_enabled);
    }

    public static boolean isMessageManagerEnabled() {
        return getBool(R.bool.core_message_manager_enabled);
    }

    public static boolean isPresenceEnabled() {
        return getBool(R.bool.core_presence_enabled);
    }

    public static boolean isVoicemailEnabled() {
        return getBool(R.bool.core_voicemail_enabled);
    }

    public static boolean isCallHistoryEnabled() {
        return getBool(R.bool.core_call_history_enabled);
    }

    public static boolean isCallLogEnabled() {
        return isCallHistoryEnabled();
    }

    public static boolean isOptionalScreenAllowed() {
        return getBool(R.bool.core_optional_screen_allowed);
    }

    public static boolean isLongClickDisabled() {
        return getBool(R.bool.core_long_click_disabled);
    }

    public static boolean isHttpPollingDisabled() {
        return getBool(R.bool.core_http_polling_disabled);
    }

    public static boolean isPasswordCheckEnabled() {
        return getBool(R.bool.core_password_check_enabled);
    }

    public static boolean isUpgradeCheckEnabled() {
        return getBool(R.bool.core_upgrade_check_enabled);
    }

    public static boolean isUmsRoomsEnabled() {
        return getBool(R.bool.core_ums_rooms_enabled);
    }

    public static boolean isHubSupported() {
        return getBool(R.bool.core_hub_supported);
    }

    public static boolean isJoinRoomEnabled() {
        return getBool(R.bool.core_join_room_enabled);
    }

    public static boolean isAutoJoinRoomEnabled() {
        return getBool(R.bool.core_auto_join_room_enabled);
    }

    public static boolean useDefaultNavigationIcon() {
        return getBool(R.bool.core_use_default_navigation_icon);
    }

    /**
     * The web call settings page comes from the app's own resources instead of the server's
     * configuration.
     */
    public static boolean useLocalConfig() {
        return getBool(R.bool.core_use_local_config);
    }

    /**
     * VoIP calling is on in the server's configuration.
     */
    public static boolean isVoipEnabled() {
        ConfigDetailsBean config = getConfigDetails();
        // A missing configuration counts as VoIP off.
        return config != null && config.isCallVoipEnabled();
    }

    /**
     * A landing page is set, so the drawer leaves out the entries it replaces.
     */
    public static boolean isLandingPageEnabled() {
        // -1 is the default when nothing is stored. Any stored value, including 0, therefore
        // counts as a landing page.
        return AppPreferences.getInt("landing_page", -1) != -1;
    }

    // ---- User choices kept in the preferences

    public static boolean isEnterToSendEnabled() {
        return AppPreferences.getBoolean("enter_to_send", false);
    }

    public static boolean isPhoneNumberSkipped() {
        return AppPreferences.getBoolean("phone_number_skipped", false);
    }

    public static boolean isGuestUser() {
        return AppPreferences.getBoolean("guest_user", false);
    }

    /**
     * The call control notification and widget are switched on.
     */
    public static boolean isXsiWidgetEnabled() {
        return AppPreferences.getBoolean("call_control_notification", false);
    }

    public static boolean isCallFromOn() {
        return AppPreferences.getBoolean("call_from_on", false);
    }

    public static boolean isCallFromConfigured() {
        // A missing key and an empty string both count as not configured.
        return !TextUtils.isEmpty(AppPreferences.getString("call_from_number", null));
    }

    /**
     * Call control settings open on the Call From page.
     */
    public static boolean isLaunchCallFrom() {
        return AppPreferences.getBoolean("launch_call_from", false);
    }

    public static void setDeepLinkData(Context context, String data) {
        // Empty input stores null, which removes the key, so a later read gets its default.
        AppPreferences.putString("deep_link_data", TextUtils.isEmpty(data) ? null : data);
    }

    public static void setOutgoingCallOption(int option) {
        // Both the in-memory CallSettings and the stored value change, so the running process and
        // the next start agree.
        CallSettings.getInstance().setOutgoingCallOption(option);
        AppPreferences.putInt("outgoing_call_option", option);
    }

    // ---- Sync state

    /**
     * Messages may have arrived while the app was in the background.
     */
    public static boolean isMessageSyncNeeded() {
        // The background start time must be positive. A missing key reads as 0, so a time never
        // recorded means no sync.
        return AppPreferences.getInstance().getLong("BACKGROUND_START_TIME") > 0;
    }

    public static boolean isPresenceSyncNeeded() {
        return isPresenceEnabled();
    }

    public static boolean isServerDataRefreshNeeded() {
        return isPresenceEnabled();
    }

    /**
     * The app went to the background: the chat head takes over when the user wants it.
     */
    public static void onAppBackground() {
        // Both the build switch and the user's preference must be on, and the preference defaults
        // to off.
        if (isMessagingEnabled() && AppPreferences.getBoolean("chat_head_enabled", false)) {
            Utils.updateChatHead(appContext, true);
        }
    }

    // ---- Screen

    public static boolean isLandscape() {
        return appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isLargeScreen() {
        // The size bits are masked out of screenLayout. LARGE and XLARGE both pass, because the
        // size constants increase with size.
        return (appContext.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Tablets show the menu and the content side by side.
     */
    public static boolean isTwoPaneLayout() {
        // R.bool.isTablet is a resource, so the answer comes from the resource qualifiers chosen
        // for this device.
        return getBool(R.bool.isTablet);
    }

    public static boolean isSplitMode() {
        return isTwoPaneLayout();
    }

    public static boolean isAlwaysFinishActivitiesEnabled(Context context) {
        // This is the developer option that destroys each activity as soon as the user leaves it.
        // A missing setting reads as 0, meaning off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
    }

    // ---- Session

    public static boolean hasSavedCredentials() {
        // Reads the same default preferences file that AppPreferences wraps, without going through
        // it.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Both user name and password must be non-empty; a stored server alone is not enough.
        return !TextUtils.isEmpty(prefs.getString("username", null)) && !TextUtils.isEmpty(prefs.getString("password", null));
    }

    public static UserProfileData getCurrentUser() {
        return SessionManager.getInstance().getCurrentUser();
    }

    public static ConfigDetailsBean getConfigDetails() {
        return ConfigManager.getConfig();
    }

    public static ConfigDetailsBean loadConfigDetails() {
        return getConfigDetails();
    }

    public static ConfigDetailsBean getCachedConfig() {
        return getConfigDetails();
    }

    /**
     * Opens the sign-in screen; with finish the calling screen closes.
     */
    public static void launchLogin(Activity activity, boolean finish) {
        // The sign-in screen is started before the caller finishes, so with finish the user lands
        // on sign-in.
        LoginLauncher.getInstance().launchLogin(activity);
        if (finish) {
            activity.finish();
        }
    }

    /**
     * Forgets what belongs to the session that ends: configuration, branding, the published
     * contact, the token's expiry and any deep link.
     */
    public static void clearSessionData() {
        ConfigManager.saveConfig(null);
        Branding.clearBranding();
        Branding.setBranding(null);
        // The chat contact and the sound flag are reset, so nothing from the old session carries
        // into the next.
        xsiContact = null;
        shouldPlaySound = false;
        AppPreferences.remove("deep_link_data");
        // With the key gone, AppPreferences.getTokenExpiry reports -1 until a new login stores an
        // expiry.
        AppPreferences.remove("token_expiry");
    }

    /**
     * Removes the user's data kept by the app: landing page, outgoing call option, voicemail
     * counts and the cached logo.
     */
    public static void clearAppData(Context context) {
        // Only these keys are removed; other preferences, such as the saved account, stay.
        AppPreferences.remove("landing_page");
        AppPreferences.remove("outgoing_call_option");
        AppPreferences.remove("voicemail_count");
        AppPreferences.remove("voicemail_pending_count");
        Branding.deleteCachedLogo(context);
    }

    // ---- Messages and chats

    public static boolean isSentByMe(MessageBean message) {
        // Null gives false. A message counts as the user's when it is flagged as sent, or when its
        // sender matches the messaging user id ignoring case. Before messaging sign-in that id is
        // null and equalsIgnoreCase(null) is false, so only the flag counts.
        return message != null && (message.isSender()
                || (message.getFrom() != null && message.getFrom().equalsIgnoreCase(ApiClient.getInstance().getUserId())));
    }

    public static boolean isSentByUser(MessageBean message) {
        return isSentByMe(message);
    }

    /**
     * Messages can be sent while messaging is on and the messaging server has the user signed in.
     */
    public static boolean canSendMessages() {
        return isMessagingEnabled() && ApiClient.getInstance().getUserId() != null;
    }

    /**
     * A company broadcast goes to the whole domain of the user's server.
     */
    public static boolean isCompanyBroadcast(String to) {
        XsiSession session = SessionManager.getInstance().getActiveSession();
        // Example: with host "example.com", a message to "EXAMPLE.com" is a broadcast. A null
        // address or no session gives false.
        return to != null && session != null && to.equalsIgnoreCase(session.getHost());
    }

    /**
     * A room is joined in messaging where rooms are on and the user is not in it yet; otherwise it
     * is called.
     */
    public static boolean canJoinRoom(String roomId) {
        // Example: with rooms on and the room not active in IntentRouter, the result is true
        // (join). With rooms off it is false whatever the room's state.
        return isUmsRoomsEnabled() && !IntentRouter.getInstance().isRoomActive(roomId);
    }

    public static void setXsiContact(XsiContact contact) {
        xsiContact = contact;
    }

    public static void resetChatState() {
        xsiContact = null;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Sends with the keyboard's action key: it acts as the Enter key, which the chat handles.
     */
    public static TextView.OnEditorActionListener getEditorActionListener(EditText editText) {
        return (v, actionId, event) -> {
            // Send and Done both map to Enter, so keyboards showing either action send.
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                // Only the key-down is dispatched. Whether the field handled it tells the keyboard
                // if the action was consumed.
                return editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            }
            // Other actions return false, so the editor does its default handling.
            return false;
        };
    }

    public static void playSound(int rawResId) {
        try {
            // MediaPlayer.create returns null when the resource cannot be prepared, and that case
            // plays nothing.
            MediaPlayer player = MediaPlayer.create(appContext, rawResId);
            if (player != null) {
                // The player releases itself when playback ends, so no reference has to be kept.
                player.setOnCompletionListener(MediaPlayer::release);
                player.start();
            }
        } catch (RuntimeException e) {
            // Media framework failures are logged and not passed to the caller.
            AppLog.error(TAG, "Sound could not play", e);
        }
    }

    // ---- Contacts

    /**
     * A number of the contact by kind: 2 work, 8 mobile, 4 extension. With forDialing the
     * separators are removed.
     */
    public static String getContactField(ContactRecord contact, int kind, boolean forDialing) {
        if (contact == null) {
            return null;
        }
        String value;
        // Any kind other than 8 or 4, including 2, reads the work number.
        if (kind == 8) {
            value = contact.getMobile();
        } else if (kind == 4) {
            value = contact.getExtension();
        } else {
            value = contact.getPhoneNumber();
        }
        // Example: "555-0100" gives "5550100" when forDialing is true and stays as stored
        // otherwise. A null number stays null.
        return forDialing && value != null ? PhoneNumberUtils.stripSeparators(value) : value;
    }

    public static String getCallNumber(ContactRecord contact, int kind, boolean forDialing) {
        return getContactField(contact, kind, forDialing);
    }

    /**
     * The first number the contact has: work, mobile, then extension.
     */
    public static String getDefaultNumber(ContactRecord contact) {
        // Each kind is asked with forDialing, so the result has its separators removed, and the
        // first non-empty number wins.
        for (int kind : new int[]{2, 8, 4}) {
            String number = getContactField(contact, kind, true);
            if (!TextUtils.isEmpty(number)) {
                return number;
            }
        }
        // Null when all three numbers are empty or the contact is null.
        return null;
    }

    public static String getContactNumber(ContactRecord contact) {
        return getDefaultNumber(contact);
    }

    /**
     * The contact's name in the display order; the user id when it has no name. Null for no
     * contact.
     */
    public static String getDisplayName(ContactRecord contact) {
        // The null check matters because getContactName reads the contact's fields directly.
        return contact == null ? null : getContactName(contact, true);
    }

    /**
     * First and last name in the display order. With useIdFallback a nameless contact gives its
     * user id.
     */
    public static String getContactName(ContactRecord contact, boolean useIdFallback) {
        // Example: first name "First" and last name "Last" give "First Last" when
        // displayFirstNameFirst is true and "Last First" otherwise.
        String name = displayFirstNameFirst ? getFullName(contact.getFirstName(), contact.getLastName())
                : getFullName(contact.getLastName(), contact.getFirstName());
        // An empty joined name falls back to the user id only when asked; otherwise the empty
        // string is returned.
        if (TextUtils.isEmpty(name) && useIdFallback) {
            return contact.getUserId();
        }
        return name;
    }

    public static String getFullName(String first, String second) {
        StringBuilder name = new StringBuilder();
        if (!TextUtils.isEmpty(first)) {
            name.append(first);
        }
        if (!TextUtils.isEmpty(second)) {
            // The space goes in only when something precedes it, so a missing part leaves no stray
            // space: (null, "Last") gives "Last".
            name.append(name.length() > 0 ? " " : "").append(second);
        }
        return name.toString();
    }

    /**
     * Names written in Chinese, Japanese or Korean script go family name first.
     */
    public static boolean isEasternNameOrder(String firstName, String lastName) {
        // Both names must start in one of these scripts. A Han first name with a Latin last name
        // gives false.
        return isEasternScript(firstName) && isEasternScript(lastName);
    }

    private static boolean isEasternScript(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        // Only the first code point decides the script. codePointAt keeps characters outside the
        // Basic Multilingual Plane whole.
        Character.UnicodeScript script = Character.UnicodeScript.of(name.codePointAt(0));
        return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL;
    }

    public static void resetContactSortSettings() {
        // showFirstNameFirst is left as it is.
        displayFirstNameFirst = true;
        sortByFirstName = true;
    }

    public static String normalizeNumber(String number) {
        return number == null ? null : PhoneNumberUtils.normalizeNumber(number);
    }

    /**
     * The leading whole number of the text, such as 5 for "5" or "5 days". Text without one gives
     * Long.MAX_VALUE, which no expiry check acts on.
     */
    public static long parseDays(String days) {
        // The first run of digits, with an optional leading minus, is taken: "-3 days" gives -3
        // and "in 5" gives 5.
        Matcher matcher = Pattern.compile("-?\\d+").matcher(days);
        if (matcher.find()) {
            try {
                // A digit run too long for a long, such as twenty nines, throws
                // NumberFormatException and falls through to Long.MAX_VALUE.
                return Long.parseLong(matcher.group());
            } catch (NumberFormatException e) {
                AppLog.error(TAG, "Days out of range: " + days, e);
            }
        }
        return Long.MAX_VALUE;
    }

    // ---- Dialogs and progress

    public static void showAlertDialog(Activity activity, String title, String message, String positive,
                                       String negative, DialogInterface.OnClickListener listener) {
        // Posted to the UI thread, so callers on background threads can use it. The activity is
        // the dialog's context.
        activity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positive, listener);
            // A null negative label leaves out the second button. Both buttons share the listener,
            // which tells them apart by its which argument.
            if (negative != null) {
                builder.setNegativeButton(negative, listener);
            }
            builder.show();
        });
    }

    public static void showConfirmDialog(Activity activity, String title, String message, String positive,
                                         String negative, DialogInterface.OnClickListener listener) {
        showAlertDialog(activity, title, message, positive, negative, listener);
    }

    /**
     * One progress dialog at a time; a new one replaces the shown one.
     */
    public static void showProgress(Context context, String message) {
        // Only an activity can host the dialog; any other context shows nothing.
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        activity.runOnUiThread(() -> {
            // A dialog already on show is dismissed first, so only one is ever tracked.
            dismissProgressDialog();
            // A finishing activity cannot take a new window, so no dialog is shown then.
            if (!activity.isFinishing()) {
                // Indeterminate and not cancelable, so it stays until hideProgress removes it.
                progressDialog = ProgressDialog.show(activity, null, message, true, false);
            }
        });
    }

    public static void showProgressDialog(Context context, String message) {
        showProgress(context, message);
    }

    public static void showLoading(Activity activity, String message) {
        showProgress(activity, message);
    }

    public static void hideProgress() {
        // The field is cleared at once, so a following showProgress does not find the old dialog.
        // The dismiss itself is posted to the main looper because dialogs must be touched on the
        // UI thread.
        ProgressDialog dialog = progressDialog;
        progressDialog = null;
        if (dialog != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // isShowing skips a dialog that is already gone, such as one whose activity has
                // closed.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            });
        }
    }

    public static void dismissProgressDialog() {
        hideProgress();
    }

    /**
     * The display changes screen: progress shown for the old one goes.
     */
    public static void reset() {
        hideProgress();
    }

    /**
     * Offers to update the password, which expires in the given number of days. Shown at most
     * once a day: the time it was shown is kept under the user id.
     */
    public static void showPasswordExpiryDialog(Activity activity, long days) {
        // The show time is stored under the user id before the dialog appears. With no user id,
        // nothing is stored.
        String userId = ApiClient.getService().getUserId();
        if (userId != null) {
            AppPreferences.putLong(userId, System.currentTimeMillis());
        }
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(R.string.core_password_expiry_title)
                .setMessage(activity.getResources().getQuantityString(R.plurals.core_password_expiry_message,
                        (int) days, (int) days))
                .setPositiveButton(R.string.core_update_password, (dialog, which) -> PasswordUpdater.launchUpdate(activity))
                .setNegativeButton(R.string.cancel, null)
                .show());
    }

    /**
     * Warns that the sign-in expires in the given number of days; 0 means within a day.
     */
    public static void showTokenExpiryDialog(Activity activity, int days) {
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setMessage(days == 0 ? activity.getString(R.string.core_token_expiry_today)
                        : activity.getResources().getQuantityString(R.plurals.core_token_expiry_message, days, days))
                .setPositiveButton(R.string.ok, null)
                .show());
    }

    // ---- Menus, links and sharing

    public static void showDialingMenu(Fragment fragment, View view, Bundle data) {
        // The bundle rides on the view's tag, so the context menu code can read it back from the
        // view.
        view.setTag(R.id.data, data);
        showContextMenu(fragment, view);
    }

    public static void showMediaMenu(Fragment fragment, View view) {
        showContextMenu(fragment, view);
    }

    private static void showContextMenu(Fragment fragment, View view) {
        // Registering, opening and unregistering together shows the menu once, without leaving the
        // view registered for long presses.
        fragment.registerForContextMenu(view);
        fragment.requireActivity().openContextMenu(view);
        fragment.unregisterForContextMenu(view);
    }

    public static void openUrl(String url) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is required because the application context, not an activity,
            // starts the viewer.
            appContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // With no app to open the link, the error is logged and nothing else happens.
            AppLog.error(TAG, "No app opens " + url, e);
        }
    }

    public static void openHelpPage() {
        String url = appContext.getString(R.string.helpURL);
        // An empty help URL resource makes this do nothing.
        if (!TextUtils.isEmpty(url)) {
            openUrl(url);
        }
    }

    public static void sendEmail(Context context, String subject, String body, String[] to, String[] cc) {
        // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body);
        // Null address lists are left out rather than put in as null extras.
        if (to != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, to);
        }
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, cc);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.error(TAG, "No email app", e);
        }
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is null; only the plain text is copied.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    public static void sendLocalBroadcast(Context context, String action) {
        // Only receivers registered with LocalBroadcastManager in this process receive it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    /**
     * The call control notification for the key: signed in (with or without Call From), or
     * removed on sign-out.
     */
    public static void showNotification(Context context, String key) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Sign-out cancels by the fixed id and returns before any channel or notification is
        // built.
        if ("notification_signout".equals(key)) {
            manager.cancel(NOTIFICATION_CALL_CONTROL);
            return;
        }
        // Channels exist from Android 8.0. Creating one that already exists does not duplicate it,
        // so this runs safely on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_CALL_CONTROL,
                    context.getString(R.string.core_call_control), NotificationManager.IMPORTANCE_LOW));
        }
        // Any key other than the Call From one, including unknown keys, shows the plain signed-in
        // text.
        String text = context.getString("notification_signin_call_from".equals(key)
                ? R.string.core_signed_in_call_from : R.string.core_signed_in);
        // Ongoing, so the user cannot swipe it away. Tapping opens HomeScreenActivity with the
        // action "notification_settings", and FLAG_IMMUTABLE is required from Android 12.
        manager.notify(NOTIFICATION_CALL_CONTROL, new NotificationCompat.Builder(context, CHANNEL_CALL_CONTROL)
                .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setContentTitle(context.getString(R.string.app_full_name))
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent("notification_settings", null,
                        context, HomeScreenActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    /**
     * Asks the widget provider to redraw its widgets for the state (1 signed in, 2 signed out).
     */
    public static void updateWidget(int state, Class<?> provider) {
        AppWidgetManager manager = AppWidgetManager.getInstance(appContext);
        // getInstance can return null on devices without widget support, and the update is skipped
        // then.
        if (manager == null) {
            return;
        }
        int[] ids = manager.getAppWidgetIds(new ComponentName(appContext, provider));
        // An explicit broadcast to the provider class with all its widget ids and the state extra.
        // With no widgets placed, the id array is empty.
        appContext.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(appContext, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                .putExtra("state", state));
    }

    // ---- Drawables and colours

    public static void tintDrawable(Drawable drawable, int colorResId) {
        if (drawable != null) {
            // The colour is resolved through Branding before tinting.
            DrawableCompat.setTint(drawable, Branding.resolveColor(appContext, colorResId));
        }
    }

    /**
     * Tints the drawable resource itself, so it shows tinted wherever it is loaded.
     */
    public static Drawable tintDrawableResource(int drawableResId, int colorResId) {
        Drawable drawable = ContextCompat.getDrawable(appContext, drawableResId);
        tintDrawable(drawable, colorResId);
        return drawable;
    }

    /**
     * A tinted copy of the drawable; the resource stays as it is.
     */
    public static Drawable getTintedDrawable(int drawableResId, int colorResId) {
        Drawable drawable = ContextCompat.getDrawable(appContext, drawableResId);
        if (drawable == null) {
            return null;
        }
        // mutate() gives this drawable its own state, so the tint does not reach other drawables
        // loaded from the same resource.
        drawable = drawable.mutate();
        tintDrawable(drawable, colorResId);
        return drawable;
    }

    public static void tintImage(ImageView image, int colorResId) {
        tintDrawable(image.getDrawable(), colorResId);
    }

    /**
     * The colour as "#RRGGBB".
     */
    public static String getColorHex(int colorResId) {
        // The mask drops the alpha byte and %06X pads to six hex digits: 0xFF00FF00 gives
        // "#00FF00".
        return String.format(Locale.ROOT, "#%06X", 0xFFFFFF & Branding.resolveColor(appContext, colorResId));
    }

    // ---- Files and HTTP

    public static String getFilesDirPath() {
        return appContext.getFilesDir().getAbsolutePath();
    }

    public static void createDirectory(String parent, String child) {
        File dir = new File(parent, child);
        // mkdirs also creates missing parents. A failure is only logged, so callers cannot assume
        // the directory exists afterwards.
        if (!dir.exists() && !dir.mkdirs()) {
            AppLog.warn(TAG, "Could not create " + dir);
        }
    }

    /**
     * Reads the stream to its end and closes it. A read error is logged and the bytes read until
     * then are returned.
     */
    public static byte[] readBytes(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // try-with-resources closes the stream both on success and on error.
        try (InputStream input = in) {
            int count;
            // read returns -1 at the end of the stream. Short reads are written using the count
            // they report.
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            AppLog.error(TAG, "Read failed", e);
        }
        // On a read error the bytes gathered so far are still returned, so a short or empty array
        // does not prove the source was short or empty.
        return out.toByteArray();
    }

    public static String getUserAgent() {
        // The app name, a slash and the version, then a space and the platform's http.agent
        // property, or nothing after the space when that property is unset.
        return appContext.getString(R.string.internal_app_name) + "/" + appContext.getString(R.string.internal_app_version)
                + " " + System.getProperty("http.agent", "");
    }

    public static OkHttpClient.Builder createHttpClientBuilder(OkHttpClient client) {
        // newBuilder shares the given client's connection pool and dispatcher, so clients built
        // from it reuse them.
        return client.newBuilder();
    }

    /**
     * The looper of the app's background I/O thread.
     */
    public static synchronized Looper getIoLooper() {
        // Synchronized so that only one thread is started, even when first callers race.
        if (ioThread == null) {
            ioThread = new HandlerThread("io");
            ioThread.start();
        }
        // getLooper waits until the started thread has its looper ready.
        return ioThread.getLooper();
    }
}
