/*
 * Stand-in for the XSI library's com.belrito.android.xsilibrary.core.PullCallResponse (the library
 * cannot be had): the XSI answer to a pull-call request; getPullCall() is null when there is no call.
 */
package com.belrito.android.xsilibrary.core;

public class PullCallResponse {

    private final PullCall pullCall;

    public PullCallResponse(PullCall pullCall) {
        this.pullCall = pullCall;
    }

    public PullCall getPullCall() {
        return pullCall;
    }
}
