/*
 * Drives the signed-in home screen through hand-overs between the conversation list, the chat
 * host, the dial pad and the call banner. Each test builds messages with the inherited msg
 * helpers, then opens, picks or searches them. It then reads menus, toolbar texts, the clipboard,
 * started intents and list counts. Sign-in, clean-up and the settle step come from ChatScreen, and
 * settle follows every step that posts delayed work, so assertions see the screen only after binds
 * and refreshes have run.
 */
package org.belrito.iris.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pconnect.connect.android.R;

import org.belrito.iris.calls.CallController;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.MessagingFragment;
import org.belrito.iris.managers.MessageStore;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the home screen and the chat hand on to each other.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatHandOnTest extends ChatScreen {

    @After
    public void tearDown() {
        CallController.getInstance().endAllCalls();
    }

    /**
     * A groupchat message from ME to ME is treated as the user's own room. Both invitation items
     * must be visible, the copy item must put the guest link on the clipboard, and the email item
     * must start an activity whose EXTRA_TEXT carries the same link.
     */
    @Test
    public void ownRoomOffersBothInvitations() {
        open(msg("groupchat", ME, ME, "hi", 0));
        assertTrue(menu().findItem(R.id.action_copy_my_room_invitation).isVisible());
        assertTrue(menu().findItem(R.id.action_email_my_room_invitation).isVisible());
        // pick rebuilds the menu before acting, so the item acted on reflects the same state the
        // visibility checks saw.
        pick(R.id.action_copy_my_room_invitation);
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://uc.example.org/guest/jane.doe", clipboard.getPrimaryClip().getItemAt(0).getText());
        pick(R.id.action_email_my_room_invitation);
        Intent email = shadowOf(home).getNextStartedActivity();
        assertEquals("https://uc.example.org/guest/jane.doe", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * An alias with four members including ME must open a separate conversation rather than the
     * alias window "team". Its subtitle names the first two other members and counts the rest:
     * three others give two names and "1 more".
     */
    @Test
    public void viewParticipantsOfAnAliasOpensAConversationWithThem() {
        MessageBean alias = msg("groupalias", ME, "team", "hi", 0);
        List<GroupMember> members = new ArrayList<>();
        for (String id : new String[]{ME, "bob.smith", "carl.jones", "dora.lee"}) {
            members.add(new GroupMember(id));
        }
        alias.setMemberList(members);
        open(alias);
        pick(R.id.action_view_participants);
        assertEquals("Group messaging", toolbarText(R.id.toolbar_title));
        assertEquals("bob.smith, carl.jones and 1 more", toolbarText(R.id.toolbar_subtitle));
        assertNotEquals("team", chat().getMessageBean().getWindowId());
        // Only the alias message saved by open is in the store, so opening the participants'
        // conversation must not add a message.
        assertEquals(1, MessageStore.getInstance().getMessages().size());
    }

    /**
     * Places a call from the dial pad, then leaves the call screen with back; the home screen's
     * call progress banner must name the dialled number.
     */
    @Test
    public void leavingTheCallScreenShowsTheBannerWithTheCall() {
        home.requestNewSipCall();
        settle();
        // The dial pad is found by tag among the child fragments of whatever fragment fills
        // content_frame. Child 0 is cast to the number field and child 1 is clicked as the dial
        // button, so reordering that layout breaks this test.
        ViewGroup pad = (ViewGroup) home.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .getChildFragmentManager().findFragmentByTag(DialPadFragment.TAG).getView();
        ((EditText) pad.getChildAt(0)).setText("5550100");
        pad.getChildAt(1).performClick();
        settle();
        home.onBackPressed();
        settle();
        assertEquals("In call with 5550100", ((TextView) home.findViewById(R.id.callProgressText)).getText().toString());
    }

    /**
     * Saves twenty alternating messages with one contact, where only i == 2 contains the searched
     * words, plus a newer message from a second contact, giving two conversation rows. The
     * upper-case query must still match exactly one result. Opening it must show position 2
     * instead of the newest row 19, highlight the hit and collapse the search view. Back must then
     * restore the full two-row list.
     */
    @Test
    public void landingSearchFindsAnOlderMessageAndOpensAtIt() {
        for (int i = 0; i < 20; i++) {
            // Even i are incoming and odd i outgoing; createdTs is 1000 + i, so row order follows
            // i, and the second contact's message at 1030 is the newest of all.
            MessageStore.getInstance().saveMessage(i % 2 == 0 ? msg("chat", "bob.smith", ME, i == 2 ? "budget draft" : "line", i)
                    : msg("chat", ME, "bob.smith", "line", i));
        }
        MessageStore.getInstance().saveMessage(msg("chat", "dora.lee", ME, "lunch?", 30));
        settle();
        Menu bar = ((Toolbar) home.findViewById(R.id.menu_tool_bar)).getMenu();
        bar.performIdentifierAction(R.id.action_search, 0);
        ((SearchView) bar.findItem(R.id.action_search).getActionView()).setQuery("BUDGET", true);
        ListView list = (ListView) home.getSupportFragmentManager().findFragmentByTag(MessagingFragment.TAG).getView();
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        settle();
        RecyclerView rows = chat().getView().findViewById(R.id.chat_listView);
        LinearLayoutManager layout = (LinearLayoutManager) rows.getLayoutManager();
        // Row 2 is on screen and row 19 is not, which shows the chat opened at the found message
        // rather than at the bottom.
        assertTrue(layout.findFirstVisibleItemPosition() <= 2 && layout.findLastVisibleItemPosition() < 19);
        TextView body = rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.chat_row_body);
        // Offsets 0 to 6 span the matched word at the start of the row body. The first background
        // span there is the highlight, and its colour must differ from the text colour or the mark
        // would not show.
        BackgroundColorSpan mark = ((Spanned) body.getText()).getSpans(0, 6, BackgroundColorSpan.class)[0];
        assertNotEquals(body.getCurrentTextColor(), mark.getBackgroundColor());
        assertFalse(bar.findItem(R.id.action_search).isActionViewExpanded());
        home.onBackPressed();
        settle();
        assertEquals(2, ((ListView) home.getSupportFragmentManager().findFragmentByTag(MessagingFragment.TAG).getView()).getCount());
    }

    /**
     * Adds a creation time of 1000 plus ts to the shared builder, so tests order messages by
     * passing small offsets such as 0, 19 or 30.
     */
    private static MessageBean msg(String type, String from, String to, String body, long ts) {
        MessageBean m = msg(type, from, to, body);
        m.setCreatedTs(1000 + ts);
        return m;
    }
}
