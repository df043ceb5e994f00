/*
 * Stand-in for the XSI library's com.belrito.android.xsilibrary.core.PullCall (the library cannot be
 * had): a call of the user that can be pulled to this device, by the number to dial for it.
 */
package com.belrito.android.xsilibrary.core;

public class PullCall {

    private final String number;

    public PullCall(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
