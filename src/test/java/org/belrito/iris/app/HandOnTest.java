package org.belrito.iris.app;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.pconnect.connect.android.R;

import org.belrito.iris.AppTestSupport;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.managers.SessionManager;
import org.belrito.iris.util.AppPreferences;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Issue 16, items 1-5: the parts the home screen hands on to, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class HandOnTest {

    private HomeScreenActivity home;

    @After
    public void signOut() {
        home.cleanUpData();
    }

    private HomeScreenActivity signIn() {
        home = AppTestSupport.startSignedIn().get();
        AppTestSupport.idleUntil(() -> SessionManager.getInstance().getUserProfile() != null);
        AppTestSupport.idle();
        return home;
    }

    private int colour(int toolbar) {
        return ((ColorDrawable) home.findViewById(toolbar).getBackground()).getColor();
    }

    @Test
    public void brandingColoursTheToolbarsAtTheFirstSignIn() throws Exception {
        AppTestSupport.newProcess();
        AppTestSupport.server().setBranding(new JSONObject().put("colors", new JSONArray()
                .put(new JSONObject().put("name", "PrimaryBackground").put("hex", "#123456"))));
        signIn();
        assertEquals(0xFF123456, colour(R.id.menu_tool_bar));
        assertEquals(0xFF123456, colour(R.id.content_tool_bar));
    }

    /** Offers of that app version shown after a sign-in whose configuration names it. */
    private long upgradeOffers(String appVersion) throws Exception {
        AppTestSupport.newProcess();
        AppPreferences.putLong("last_upgrade_check_time", 1);
        AppTestSupport.server().setConfiguration(new JSONObject().put("appVersion", appVersion));
        signIn();
        String offer = "Version " + appVersion + " of the app is available.";
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing()
                && offer.equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString())).count();
    }

    @Test
    public void aNewerAppVersionIsOffered() throws Exception {
        assertEquals(1, upgradeOffers("1.10"));
        home.cleanUpData();
        assertEquals(0, upgradeOffers("1.0"));
    }
}
