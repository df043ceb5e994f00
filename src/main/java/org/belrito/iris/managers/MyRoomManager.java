/*
 * Lazily fetches the user's room from the active XSI session and caches it. A null result is not
 * cached, so later calls try again; a cached room keeps being returned even if rooms are disabled
 * afterwards, until clear().
 */
package org.belrito.iris.managers;

import com.belrito.android.xsilibrary.XsiSession;
import com.belrito.android.xsilibrary.model.MyRoomInfo;

import org.belrito.iris.util.AppUtils;

/**
 * The signed-in user's own room, as the XSI session reports it, while rooms are enabled.
 */
public class MyRoomManager {

    private static MyRoomManager instance;

    private MyRoomInfo myRoom;

    public static synchronized MyRoomManager getInstance() {
        if (instance == null) {
            instance = new MyRoomManager();
        }
        return instance;
    }

    /** null until the session is up, and while rooms are disabled. */
    public synchronized MyRoomInfo getMyRoom() {
        if (myRoom == null && AppUtils.isUmsRoomsEnabled()) {
            XsiSession session = SessionManager.getInstance().getActiveSession();
            if (session != null) {
                myRoom = session.getMyRoomInfo();
            }
        }
        return myRoom;
    }

    public synchronized void clear() {
        // The next getMyRoom asks the session again.
        myRoom = null;
    }
}
