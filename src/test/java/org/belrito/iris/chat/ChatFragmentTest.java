/*
 * Robolectric tests of the conversation screen as the home screen opens it, built on the helpers
 * inherited from ChatScreen. Each test builds message beans of a chat type, opens them, and
 * compares the toolbar, the footer views and the options menu with expected values. Several tests
 * encode the expected visibility of a fixed list of view or menu ids as a string of 1s and 0s, one
 * character per id in the same order. Directory contacts with different room ids are set up before
 * each test, and their phone numbers are derived from the id length. Other tests cover sending and
 * retrying, room join and leave, presence and network subtitles, incoming messages with their
 * sound, speech input and the media menu.
 */
package org.belrito.iris.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.xsilibrary.XsiSession;
import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;
import com.pconnect.connect.android.R;

import org.belrito.iris.AppTestSupport;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.calls.CallController;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.IntentRouter;
import org.belrito.iris.managers.MessageStore;
import org.belrito.iris.managers.SessionManager;
import org.belrito.iris.util.AppPreferences;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The conversation screen, opened as the conversation list opens it (HomeScreenActivity.openMessage).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest extends ChatScreen {

    @Before
    public void setUp() {
        // The four contacts differ only in room id (a plain id, a URL, null and empty) and room
        // type, which decide the footers, menus and join results below.
        contact("bob.smith", "Bob", "Smith", "bob.room", 1);
        contact("carl.jones", "Carl", "Jones", "https://webex.example.org/carl", 2);
        contact("dora.lee", "Dora", "Lee", null, 0);
        contact("eve.ray", "Eve", "Ray", "", 1);
    }

    @Test
    public void opensConversationTitledByChatType() {
        MessageBean alias = msg("groupalias", ME, "list", "hi");
        alias.setMemberList(members(ME, "bob.smith", "carl.jones", "dora.lee", "fay.x"));
        MessageBean broadcast = msg("groupbroadcast", ME, "list", "hi");
        broadcast.setMemberList(members("bob.smith", "carl.jones"));
        // Each row holds the opened bean, the expected title and the expected subtitle, where null
        // means no subtitle; the alias lists four members besides the user, so two names are shown
        // and "and 2 more" covers the rest.
        Object[][] cases = {
                {msg("chat", "bob.smith", ME, "hi"), "Bob Smith", "Pending"},
                {msg("SMS", "+15550100", ME, "hi"), "+15550100", "SMS message"},
                {alias, "Group messaging", "Bob, Carl and 2 more"},
                {broadcast, "Broadcast", "Bob, Carl"},
                {msg("groupbroadcast", ME, "uc.example.org", "hi"), "Company broadcast", "Broadcast with reply"},
                {msg("groupalert", "bob.smith", ME, "hi"), "Bob Smith", null},
                {msg("groupchat", ME, ME, "hi"), "My room", null},
                {msg("groupchat", "bob.smith", ME, "hi"), "Bob Smith's room", null},
                {msg("groupchatad", "bob.smith", ME, "hi"), "Group chat", null},
        };
        for (Object[] c : cases) {
            open((MessageBean) c[0]);
            assertEquals(c[1], toolbarText(R.id.toolbar_title));
            // The title is the failure message, so a mismatch names the case.
            assertEquals(String.valueOf(c[1]), c[2], toolbarText(R.id.toolbar_subtitle));
        }
    }

    @Test
    public void listsMessagesScrolledToTheEndOrToTheSearchedOne() {
        List<MessageBean> thread = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            MessageBean m = msg("chat", i % 2 == 0 ? "bob.smith" : ME, i % 2 == 0 ? ME : "bob.smith", "line " + i);
            // Timestamps 1000 to 1019 fix the order, so the twentieth message is at position 19.
            m.setCreatedTs(1000 + i);
            MessageStore.getInstance().saveMessage(m);
            thread.add(m);
        }
        settle();
        ListView conversations = (ListView) home.getSupportFragmentManager().findFragmentByTag(MessagingFragment.TAG).getView();
        for (int i = 0; i < conversations.getCount(); i++) {
            if ("bob.smith".equals(((MessageBean) conversations.getItemAtPosition(i)).getWindowId())) {
                // The conversation is opened the way a user opens it, by clicking its row in the
                // conversation list.
                conversations.performItemClick(null, i, i);
            }
        }
        settle();
        assertEquals("Bob Smith", toolbarText(R.id.toolbar_title));
        assertEquals(20, list().getAdapter().getItemCount());
        // On open the list is scrolled so that its last message is visible.
        assertEquals(19, layout().findLastVisibleItemPosition());

        home.onQueryTextSubmit("line 3");
        home.openMessage(thread.get(3));
        settle();
        // After a search, opening the fourth message scrolls to it, so it is visible and the end
        // is not.
        assertTrue(layout().findFirstVisibleItemPosition() <= 3 && layout().findLastVisibleItemPosition() < 19);
    }

    @Test
    public void sendsTypedTextAndRetriesFailedMessageUnderItsId() {
        AppTestSupport.newProcess();
        // A fresh process with enter-to-send on, so the ENTER key below sends the box like the
        // button.
        AppPreferences.putBoolean("enter_to_send", true);
        open(msg("chat", "sam.send", ME, "hi"));
        EditText box = view(R.id.messageComposeEdtText);
        View send = view(R.id.sendMessage);
        assertFalse(send.isEnabled());
        box.setText("   ");
        // The send button enables on any text, even blanks, and sending blanks still stores one
        // message for this window.
        assertTrue(send.isEnabled());
        send.performClick();
        settle();
        assertEquals(1, MessageStore.getInstance().getMessages("sam.send").size());

        box.setText("first");
        send.performClick();
        settle();
        assertEquals("", box.getText().toString());
        assertEquals("first", rowText(1));
        // A successful send clears the box, which disables the button again.
        assertFalse(send.isEnabled());

        // Logging out on the server makes the next send fail, leaving the row with a visible error
        // icon.
        AppTestSupport.server().logout();
        box.setText("second");
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
        assertEquals("second", rowText(2));
        View error = list().findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.msgSendErrorImg);
        // The error icon's tag holds the failed message bean, which gives the test its id.
        MessageBean failed = (MessageBean) error.getTag();
        assertTrue(failed.isFailed());
        assertEquals(View.VISIBLE, error.getVisibility());

        ApiClient.getInstance().login();
        box.setText("draft");
        error.performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        MessageBean resent = MessageStore.getInstance().getMessage(failed.getMsgId());
        assertEquals("second", resent.getBody());
        assertFalse(resent.isFailed());
        // After logging in again and confirming the retry, the message is resent under the same id
        // and is no longer failed; the draft typed meanwhile is kept.
        assertEquals(3, MessageStore.getInstance().getMessages("sam.send").size());
        assertEquals("draft", box.getText().toString());
    }

    @Test
    public void footerFollowsChatType() {
        // Order of ids in the visibility strings: compose box, read-only notice, join row,
        // URL-room join layout and reply link; for example "01001" means read-only notice plus
        // reply link.
        int[] ids = {R.id.composeView, R.id.readOnlyView, R.id.joinRoomParent, R.id.webexJoinRoomLayout, R.id.replyTo};
        Object[][] cases = {
                {msg("chat", "bob.smith", ME, "hi"), "10000"},
                {msg("groupalias", ME, "list", "hi"), "10000"},
                {msg("SMS", "+15550100", ME, "hi"), "10000"},
                {msg("groupbroadcast", ME, "list", "hi"), "11000"},
                {msg("groupbroadcast", "bob.smith", ME, "hi"), "01001"},
                {msg("groupalert", ME, "list", "hi"), "10000"},
                {msg("groupalert", "bob.smith", ME, "hi"), "01000"},
                {msg("groupchat", "bob.smith", ME, "hi"), "00100"},
                {msg("groupchat", "carl.jones", ME, "hi"), "00110"},
                {msg("groupchat", "dora.lee", ME, "hi"), "01000"},
                {msg("headline", "bob.smith", ME, "hi"), "01000"},
        };
        for (Object[] c : cases) {
            open((MessageBean) c[0]);
            StringBuilder shown = new StringBuilder();
            for (int id : ids) {
                shown.append(view(id).getVisibility() == View.VISIBLE ? '1' : '0');
            }
            assertEquals(((MessageBean) c[0]).getType() + " from " + ((MessageBean) c[0]).getFrom(), c[1], shown.toString());
            if (shown.charAt(4) == '1') {
                // Whenever the reply link shows, it names the sender of the opened message.
                assertEquals("Reply to Bob Smith", ((TextView) view(R.id.replyTo)).getText().toString());
            }
        }
        // The last case left the read-only notice showing; tapping it explains why nothing can be
        // sent.
        view(R.id.readOnlyView).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Messages cannot be sent in this conversation.",
                ((TextView) info.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void optionsMenuFollowsChatType() {
        int[] ids = {R.id.action_call, R.id.action_video_call, R.id.action_mark, R.id.action_new_broadcast,
                R.id.menu_call, R.id.menu_chat, R.id.view_profile, R.id.menu_sms_action_profile,
                R.id.action_view_participants, R.id.shared_content, R.id.action_copy_guest_join_link,
                R.id.action_leave_room, R.id.delete_chat, R.id.get_new_msg};
        // Same encoding over the fourteen menu ids above; for a one-to-one chat "11110010010010"
        // means voice call, video call, mark, the room entry, profile, shared content and delete
        // are visible.
        Object[][] cases = {
                {msg("chat", "bob.smith", ME, "hi"), "11110010010010"},
                {msg("SMS", "+15550100", ME, "hi"), "10000001000011"},
                {msg("groupalias", ME, "list", "hi"), "00000000100011"},
                {msg("groupbroadcast", ME, "list", "hi"), "00000000100011"},
                {msg("groupbroadcast", "bob.smith", ME, "hi"), "00000010000011"},
                {msg("groupchat", ME, ME, "hi"), "10000000001010"},
                {msg("groupchat", "bob.smith", ME, "hi"), "10001110000010"},
        };
        for (Object[] c : cases) {
            open((MessageBean) c[0]);
            StringBuilder shown = new StringBuilder();
            for (int id : ids) {
                shown.append(menu().findItem(id).isVisible() ? '1' : '0');
            }
            assertEquals(((MessageBean) c[0]).getType() + " from " + ((MessageBean) c[0]).getFrom(), c[1], shown.toString());
        }
    }

    @Test
    public void menuItemsOfOneToOneChat() {
        open(msg("chat", "bob.smith", ME, "hi"));
        menu().findItem(R.id.action_call).getActionView().performClick();
        // The contact helper gives a nine-character id the number "5559", which the call menu
        // dials.
        assertEquals("5559", CallController.getInstance().getCurrentCall().getNumber());
        // The call is ended so later menu actions do not run beside an active call.
        CallController.getInstance().endCurrentCall();
        settle();

        assertEquals("Join room", menu().findItem(R.id.action_new_broadcast).getTitle().toString());
        pick(R.id.action_new_broadcast);
        // The room entry joins the contact's room from its directory entry, then flips its title
        // to leave.
        assertTrue(AppTestSupport.server().getRoomParticipants("bob.room").contains(ME));
        assertEquals("Leave room", menu().findItem(R.id.action_new_broadcast).getTitle().toString());
        pick(R.id.action_new_broadcast);
        assertTrue(AppTestSupport.server().getRoomParticipants("bob.room").isEmpty());

        pick(R.id.action_mark);
        assertEquals(Arrays.asList("Voice call", "Video call"), contextMenu(-1));

        pick(R.id.view_profile);
        assertEquals("bob.smith", home.getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment")
                .getArguments().getString("contactId"));
        pick(R.id.shared_content);
        // Shared content selects the second tab of the host; it is set back to the first so later
        // steps start from there.
        assertEquals(1, host().getSelectedTab());
        host().selectTab(0);

        // The window id is read before deleting, since deleting closes the conversation and host()
        // then returns null.
        String windowId = chat().getMessageBean().getWindowId();
        pick(R.id.delete_chat);
        assertNull(host());
        assertTrue(MessageStore.getInstance().getMessages(windowId).isEmpty());
    }

    @Test
    public void menuItemsOfRooms() {
        open(msg("groupchat", ME, ME, "hi"));
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        pick(R.id.action_copy_guest_join_link);
        assertEquals("https://uc.example.org/guest/jane.doe", clipboard.getPrimaryClip().getItemAt(0).getText());
        // The clipboard is emptied between copies so the second assertion proves the invitation
        // copy itself.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, ""));
        pick(R.id.action_copy_my_room_invitation);
        assertEquals("https://uc.example.org/guest/jane.doe", clipboard.getPrimaryClip().getItemAt(0).getText());
        pick(R.id.action_email_my_room_invitation);
        Intent email = shadowOf(home).getNextStartedActivity();
        assertEquals("Join my Iris room", email.getStringExtra(Intent.EXTRA_SUBJECT));
        menu().findItem(R.id.action_call).getActionView().performClick();
        // In the own room, the call button's first menu entry calls the user's own id.
        contextMenu(0);
        assertEquals(ME, CallController.getInstance().getCurrentCall().getNumber());
        CallController.getInstance().endCurrentCall();

        open(msg("groupchat", "bob.smith", ME, "hi"));
        assertEquals("Call Bob Smith", menu().findItem(R.id.menu_call).getTitle().toString());
        pick(R.id.menu_call);
        assertEquals(Arrays.asList("Voice call", "Video call"), contextMenu(-1));
        // Joining the room first lets the participants entry open its child fragment.
        view(R.id.joinRoomButton).performClick();
        settle();
        pick(R.id.action_view_participants);
        assertNotNull(chat().getChildFragmentManager().findFragmentByTag("ParticipantsFragment"));

        open(msg("SMS", "+15550100", ME, "hi"));
        pick(R.id.menu_sms_action_profile);
        assertEquals("+15550100", home.getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment")
                .getArguments().getString("contactId"));
    }

    @Test
    public void joinsRoomFromFooterOrOnOpenAndOffersJoinAgainWhenJoinFails() {
        MessageBean room = msg("groupchat", "bob.smith", ME, "hi");
        MessageStore.getInstance().saveMessage(room);
        // Opening with these options joins the room right away, so the compose box shows and the
        // join row hides.
        home.openMessageWithOptions(room, true, 0);
        settle();
        assertTrue(IntentRouter.getInstance().isRoomActive("bob.room"));
        assertEquals("10", footer());

        // Leaving swaps the footer to the join row; the join button swaps it back.
        pick(R.id.action_leave_room);
        assertEquals("01", footer());
        view(R.id.joinRoomButton).performClick();
        settle();
        assertEquals("10", footer());

        open(msg("groupchat", "eve.ray", ME, "hi"));
        view(R.id.joinRoomButton).performClick();
        settle();
        // This contact's room id is empty, so joining fails with a toast and the join row stays
        // with its join label.
        assertEquals("Unable to process the request.", ShadowToast.getTextOfLatestToast());
        assertEquals("01", footer());
        assertEquals("Join room", ((TextView) view(R.id.joinRoomButton)).getText().toString());

        open(msg("chat", "eve.ray", ME, "hi"));
        pick(R.id.action_new_broadcast);
        // In a one-to-one chat the compose footer stays after the room entry is used.
        assertEquals("10", footer());
    }

    @Test
    public void replyToBroadcastSenderAndChatWithRoomOwnerOpenOneToOneChats() {
        open(msg("groupbroadcast", "bob.smith", ME, "news"));
        view(R.id.replyTo).performClick();
        settle();
        // Replying to a broadcast opens a one-to-one chat with its sender.
        assertEquals("chat", chat().getMessageBean().getType());
        assertEquals("Bob Smith", toolbarText(R.id.toolbar_title));
        assertEquals("10", footer());

        open(msg("groupchat", "carl.jones", ME, "hi"));
        pick(R.id.menu_chat);
        assertEquals("carl.jones", chat().getMessageBean().getTo());
        assertEquals("Carl Jones", toolbarText(R.id.toolbar_title));
    }

    @Test
    public void subtitlesFollowPresenceContactsAndNetwork() {
        open(msg("chat", "bob.smith", ME, "hi"));
        PresenceManager.getInstance().notifyPresence(new Presence("bob.smith", "away", null));
        settle();
        assertEquals("Away", toolbarText(R.id.toolbar_subtitle));
        PresenceManager.getInstance().notifyPresence(new Presence("bob.smith", "available", "In a meeting"));
        settle();
        // A status message from presence replaces the plain presence label in the subtitle.
        assertEquals("In a meeting", toolbarText(R.id.toolbar_subtitle));

        network(false);
        // Without a network the subtitle is removed, and it returns once the network is back.
        assertNull(toolbarText(R.id.toolbar_subtitle));
        network(true);
        assertEquals("In a meeting", toolbarText(R.id.toolbar_subtitle));

        MessageBean alias = msg("groupalias", ME, "list", "hi");
        alias.setMemberList(members("bob.smith", "gil.new"));
        open(alias);
        // A member without a directory entry is shown by id until an entry exists and a presence
        // notice refreshes the subtitle.
        assertEquals("Bob, gil.new", toolbarText(R.id.toolbar_subtitle));
        contact("gil.new", "Gil", "New", null, 0);
        PresenceManager.getInstance().notifyPresence(new Presence("gil.new", "available", null));
        settle();
        assertEquals("Bob, Gil", toolbarText(R.id.toolbar_subtitle));
    }

    @Test
    public void newMessagesRefreshTheListWithTheReceiveSound() throws Exception {
        // A one-element array, so the lambda can count created players.
        int[] sounds = {0};
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds[0]++);
        open(msg("chat", "nick.new", ME, "hi"));
        SendMessageRequest request = new SendMessageRequest();
        request.setMessage(msg("chat", "nick.new", ME, "are you there?"));
        AppTestSupport.server().send(request).execute();
        // The main looper's clock is advanced 31 seconds, so the screen's scheduled work picks up
        // the message the server sent.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        settle();
        assertEquals("are you there?", rowText(1));
        request.setMessage(msg("chat", "nick.new", ME, "hello?"));
        AppTestSupport.server().send(request).execute();
        pick(R.id.get_new_msg);
        assertEquals("hello?", rowText(2));
        // Each received message created one player; the message sent below creates none.
        assertEquals(2, sounds[0]);

        ((EditText) view(R.id.messageComposeEdtText)).setText("yes");
        view(R.id.sendMessage).performClick();
        settle();
        assertEquals("yes", rowText(3));
        assertEquals(2, sounds[0]);
    }

    @Test
    public void speechFillsTheBoxAndMediaMenuOpensGalleryOrCamera() {
        open(msg("chat", "bob.smith", ME, "hi"));
        view(R.id.voiceCommandMsg).performClick();
        Intent speech = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        shadowOf(home).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("hello there", "hello their"))));
        assertEquals("hello there", ((EditText) view(R.id.messageComposeEdtText)).getText().toString());

        String[] actions = {Intent.ACTION_GET_CONTENT, MediaStore.ACTION_IMAGE_CAPTURE};
        for (int i = 0; i < 2; i++) {
            // Each round opens the media menu and clicks entry i, which starts the matching action
            // for a result.
            view(R.id.sendMediaLayout).performClick();
            assertEquals(Arrays.asList("Gallery", "Camera"), contextMenu(i));
            assertEquals(actions[i], shadowOf(home).getNextStartedActivityForResult().intent.getAction());
        }
    }

    /** The titles of the context menu shown; the item at click is picked, or none for -1. */
    private List<String> contextMenu(int click) {
        // Reads the latest dialog, so a context menu must be the last dialog shown.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Titles come from String.valueOf of the adapter items, so items show as their string
            // form.
            titles.add(String.valueOf(items.getAdapter().getItem(i)));
        }
        if (click < 0) {
            ShadowDialog.getLatestDialog().dismiss();
        } else {
            items.performItemClick(null, click, click);
        }
        settle();
        return titles;
    }

    /** Compose box and join row shown, as "10" or "01". */
    private String footer() {
        // Only these two views are checked, so other footer views do not affect the result.
        return (view(R.id.composeView).getVisibility() == View.VISIBLE ? "1" : "0")
                + (view(R.id.joinRoomParent).getVisibility() == View.VISIBLE ? "1" : "0");
    }

    private void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow's active network is set to Wi-Fi, connected or disconnected, with the state
        // matching the detailed state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // The connectivity broadcast makes the screen re-read the network, and settle lets it
        // redraw.
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The cast is unchecked; a caller asking for the wrong view type gets a ClassCastException
        // at its assignment.
        return (T) chat().getView().findViewById(id);
    }

    private RecyclerView list() {
        return view(R.id.chat_listView);
    }

    private LinearLayoutManager layout() {
        return (LinearLayoutManager) list().getLayoutManager();
    }

    private String rowText(int position) {
        // The row must be laid out, or findViewHolderForAdapterPosition returns null and this
        // throws.
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.chat_row_body))
                .getText().toString();
    }

    private static List<GroupMember> members(String... ids) {
        List<GroupMember> list = new ArrayList<>();
        for (String id : ids) {
            list.add(new GroupMember(id));
        }
        return list;
    }

    /** A directory entry, as the XSI server's administrator sets it up, looked up by the app. */
    private static void contact(String id, String first, String last, String roomId, int roomType) {
        // The phone number is "555" followed by the id length, so a nine-character id dials
        // "5559".
        XsiSession.putDirectoryEntry(id, first, last, "555" + id.length(), roomId, roomType);
        SessionManager.getInstance().getContact(id);
    }
}
