/*
 * Stand-in for the messaging server library's com.belrito.android.umslibrary.response.PresenceInfoResponse
 * (the library cannot be had): the presences the messaging server knows, one PresenceBean per user.
 */
package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.PresenceBean;

import java.util.List;

public class PresenceInfoResponse {

    private final List<PresenceBean> presences;

    public PresenceInfoResponse(List<PresenceBean> presences) {
        this.presences = presences;
    }
}
