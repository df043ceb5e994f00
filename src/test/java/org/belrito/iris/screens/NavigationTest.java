/*
 * Checks the home screen's navigation. It covers which fragment lands in the menu frame for each
 * deployment target type, how a reset or a downloaded config returns to the landing page, and the
 * order in which Back closes the split view, the drawer, search and the content screen. It also
 * covers the toolbar title on conversation screens and search filtering of the landing list. Each
 * test starts through Home with a configuration that names the target type and signs out in
 * @After; landing() is the shared check that only the landing page remains.
 */
package org.belrito.iris.screens;

import static org.junit.Assert.*;

import android.view.MenuItem;
import android.widget.TextView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrito.android.umslibrary.model.DeploymentModel.TargetType;
import com.pconnect.connect.android.R;

import org.belrito.iris.AppTestSupport;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.GroupData;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.*;
import org.belrito.iris.util.AppPreferences;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private HomeScreenActivity home;

    @After
    public void signOut() {
        home.cleanUpData();
    }

    private HomeScreenActivity start(TargetType landing) throws JSONException {
        // The server's deployment names the landing page; the app lands there once the config arrives.
        AppTestSupport.server().setConfiguration(
                new JSONObject().put("deploymentModel", new JSONObject().put("targetType", landing.name())));
        // Stored in the field so the @After sign-out reaches this activity.
        return home = Home.start();
    }

    private Fragment landing() {
        FragmentManager fm = home.getSupportFragmentManager();
        // The landing state means exactly one back stack entry, an empty content frame, and a menu
        // frame fragment whose tag equals that entry's name.
        assertEquals(1, fm.getBackStackEntryCount());
        assertTrue(home.isContentFrameEmpty());
        Fragment page = fm.findFragmentById(R.id.menu_frame);
        assertEquals(page.getTag(), fm.getBackStackEntryAt(0).getName());
        return page;
    }

    @Test
    public void landingPageFollowsTheTargetType() throws Exception {
        // Each row pairs a target type with the fragment class expected in the menu frame for it.
        Object[][] pages = {{TargetType.MESSAGING, MessagingFragment.class}, {TargetType.RECENT_CALLS, RecentCallsFragment.class},
                {TargetType.DIAL_PAD, DialPadFragment.class}, {TargetType.WEB_VIEW, WebViewFragment.class}};
        for (Object[] page : pages) {
            start((TargetType) page[0]);
            assertTrue(page[0].toString(), ((Class<?>) page[1]).isInstance(landing()));
            // Each earlier start is cleaned up before the next one; WEB_VIEW comes last and is
            // left running for the URL check below and for @After.
            if (page[0] != TargetType.WEB_VIEW) {
                home.cleanUpData();
            }
        }
        // The downloaded config's landing link replaces the blank page.
        assertEquals("https://uc.example.org", ((WebViewFragment) landing()).getCurrentUrl());
    }

    @Test
    public void resetReturnsToTheLandingPage() throws Exception {
        start(TargetType.RECENT_CALLS);
        // Puts a content screen over the landing page, so the reset has something to remove.
        Home.tap(home, 1015);
        home.resetToLandingPage();
        Home.settle();
        assertTrue(landing() instanceof RecentCallsFragment);

        // A new landing type: reset at once, or on resume while the drawer is open.
        AppPreferences.putInt("landing_page", TargetType.DIAL_PAD.ordinal());
        Home.openDrawer(home);
        home.onConfigDownloaded();
        Home.settle();
        assertTrue(landing() instanceof RecentCallsFragment);
        Home.controller.pause().resume();
        Home.settle();
        assertTrue(landing() instanceof DialPadFragment);

        AppPreferences.putInt("landing_page", TargetType.MESSAGING.ordinal());
        ((DrawerLayout) home.findViewById(R.id.DrawerLayout)).closeDrawer(GravityCompat.START, false);
        home.onConfigDownloaded();
        Home.settle();
        assertTrue(landing() instanceof MessagingFragment);
    }

    private MenuItem search() {
        return ((Toolbar) home.findViewById(R.id.content_tool_bar)).getMenu().findItem(R.id.action_search);
    }

    private void back() {
        home.onBackPressed();
        Home.settle();
    }

    @Test
    public void backClosesLayersInOrder() throws Exception {
        // Layers are stacked from bottom to top: the content screen opened from drawer row 1015,
        // expanded search, the open drawer and the split view, so each back() below should remove
        // exactly one.
        start(TargetType.MESSAGING);
        Home.tap(home, 1015);
        search().expandActionView();
        DrawerLayout drawer = Home.openDrawer(home);
        home.showSplitView(null);
        Home.settle();

        // The first Back removes only the split view and leaves the drawer open.
        back();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("SplitViewFragment"));
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        back();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(search().isActionViewExpanded());
        // Collapsing search leaves the preferences content screen, and the next Back returns to
        // the landing page.
        back();
        assertFalse(search().isActionViewExpanded());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PreferencesFragment);
        back();
        assertTrue(landing() instanceof MessagingFragment);
        // Back on the landing page moves the task back instead of finishing.
        back();
        assertFalse(home.isFinishing());
        assertTrue(landing() instanceof MessagingFragment);
    }

    @Test
    public void aConversationDoesNotShowTheTitleOfTheScreenBefore() throws Exception {
        start(TargetType.MESSAGING);
        MessageBean message = Home.message("alice", "alice", "lunch?");
        Home.tap(home, 1009);
        // The title view inside the content toolbar, the view the assertions below read after each
        // screen change.
        TextView title = home.findViewById(R.id.content_tool_bar).findViewById(R.id.toolbar_title);
        assertEquals(home.getString(R.string.drawer_dialpad), title.getText().toString());
        home.openMessage(message);
        Home.settle();
        // Opening a conversation clears the dial pad title to an empty string.
        assertEquals("", title.getText().toString());
        // A screen with the same title as the one it replaces keeps it.
        home.showGroupMembers(new ArrayList<>(), null);
        Home.settle();
        // The group member screen opens over the group members screen, and the title stays the one
        // they share.
        home.openGroupMember(null, new GroupData("Team", new ArrayList<>()));
        Home.settle();
        assertEquals(home.getString(R.string.screens_title_group_members), title.getText().toString());
    }

    @Test
    public void searchFiltersTheScreenAndCollapseResets() throws Exception {
        start(TargetType.MESSAGING);
        Home.message("alice", "alice", "lunch?");
        Home.message("bob", "bob", "report");
        Home.settle();
        // The landing fragment's root view is a ListView; it holds the two conversations saved
        // above, from alice and bob.
        ListView list = (ListView) landing().getView();
        assertEquals(2, list.getAdapter().getCount());

        MenuItem item = search();
        item.expandActionView();
        SearchView searchView = (SearchView) item.getActionView();
        // "ALI" in capitals still leaves the one row from alice, so the filter ignores case;
        // "report" matches bob's message body.
        searchView.setQuery("ALI", false);
        assertEquals(1, list.getAdapter().getCount());
        searchView.setQuery("report", true);
        assertEquals("bob", ((MessageBean) list.getAdapter().getItem(0)).getFrom());
        // Collapsing the search view restores both rows, so collapsing also resets the filter.
        item.collapseActionView();
        assertEquals(2, list.getAdapter().getCount());
    }
}
