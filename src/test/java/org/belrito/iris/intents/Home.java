/*
 * Helpers the intent tests share to drive HomeScreenActivity under Robolectric. start gives a
 * fresh process and session, saves the jane.doe account, launches with the given intent and waits
 * until a user profile exists, so every test begins signed in. stop undoes that after each test.
 * settle runs after every step that posts work, local broadcasts included, so assertions see the
 * screen once queued tasks have run. message and push build the inputs a test feeds in, and row
 * lays out the drawer to hand back one entry's view.
 */
package org.belrito.iris.intents;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pconnect.connect.android.R;

import org.belrito.iris.AppTestSupport;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.DrawerAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.managers.SessionManager;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Starts the home screen signed in and sends it what the system sends. */
final class Home {

    private Home() {
    }

    /** Signed in with the given launch intent, the fast login done. */
    static ActivityController<HomeScreenActivity> start(Intent intent) {
        AppTestSupport.newProcess();
        ((IrisApp) AppTestSupport.app()).resetSession();
        // The account must be stored before the activity starts, because the sign-in that the next
        // wait depends on uses it.
        AppTestSupport.saveAccount("https://uc.example.org", "jane.doe", "secret");
        ActivityController<HomeScreenActivity> controller = AppTestSupport.start(intent);
        // Blocks until the session holds a user profile, the sign that login finished; assertions
        // made earlier would race it.
        AppTestSupport.idleUntil(() -> SessionManager.getInstance().getUserProfile() != null);
        settle();
        return controller;
    }

    /** The app's own clean-up, then the screen closes as the system closes it. */
    static void stop(ActivityController<HomeScreenActivity> controller) {
        // Tests that failed before start assigned a controller still reach here from @After, so
        // null is skipped.
        if (controller != null) {
            // The app's own clean-up runs while the activity is still alive, before finish and the
            // lifecycle teardown.
            controller.get().cleanUpData();
            controller.get().finish();
            controller.pause().stop().destroy();
        }
    }

    static void settle() {
        AppTestSupport.idle();
        // Runs main-looper tasks scheduled up to two seconds ahead. The idle on either side picks
        // up work queued before them and work they post in turn.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AppTestSupport.idle();
    }

    static void local(Intent intent) {
        // LocalBroadcastManager delivers on the main looper rather than inside sendBroadcast, so
        // settle is what makes receivers run before the caller checks.
        LocalBroadcastManager.getInstance(AppTestSupport.app()).sendBroadcast(intent);
        settle();
    }

    /** A chat message from the other party of windowId to the user. */
    static MessageBean message(String msgId, String windowId) {
        MessageBean m = new MessageBean();
        m.setMsgId(msgId);
        m.setWindowId(windowId);
        // The sender is the window's other party and the recipient is the account start signs in
        // as, so the message reads as incoming.
        m.setFrom(windowId);
        m.setTo("jane.doe");
        m.setType("chat");
        m.setBody("hello");
        m.setCreatedTs(System.currentTimeMillis());
        return m;
    }

    /** A push message of that type, as the push service broadcasts it. */
    static Intent push(String type) {
        Bundle message = new Bundle();
        message.putString("type", type);
        // The action comes from the same string resource the app registers for, and the type sits
        // in a Bundle under "message".
        return new Intent(AppTestSupport.app().getString(R.string.gcm_broadcast_event_name)).putExtra("message", message);
    }

    /** The drawer row of the entry with that id, laid out. */
    static View row(HomeScreenActivity home, int id) {
        RecyclerView list = home.findViewById(R.id.RecyclerView);
        // Maps the entry id to its adapter position; the row is then looked up by that position.
        int position = ((DrawerAdapter) list.getAdapter()).getPositionForId(id);
        list.scrollToPosition(position);
        // A scroll alone does not bind rows in the test environment. This explicit measure and
        // layout at the list's current size creates the holder, without which
        // findViewHolderForAdapterPosition returns null and itemView throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
