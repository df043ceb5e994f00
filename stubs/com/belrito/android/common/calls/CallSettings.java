/*
 * Stand-in for the calling library's com.belrito.android.common.calls.CallSettings (the library cannot
 * be had): the user's call settings for the session, held in memory until clear().
 *
 * Public API:
 *   static CallSettings getInstance()
 *   int getOutgoingCallOption() / void setOutgoingCallOption(int)   3 means VoIP; 0 until one is set
 *   String getOwnPhoneNumber() / void setOwnPhoneNumber(String)
 *   static void clear()                                            drops the settings (sign-out)
 */
package com.belrito.android.common.calls;

public class CallSettings {

    private static CallSettings instance;

    private int outgoingCallOption;
    private String ownPhoneNumber;

    public static synchronized CallSettings getInstance() {
        if (instance == null) {
            instance = new CallSettings();
        }
        return instance;
    }

    public static synchronized void clear() {
        instance = null;
    }

    public int getOutgoingCallOption() {
        return outgoingCallOption;
    }

    public void setOutgoingCallOption(int option) {
        outgoingCallOption = option;
    }

    public String getOwnPhoneNumber() {
        return ownPhoneNumber;
    }

    public void setOwnPhoneNumber(String phoneNumber) {
        ownPhoneNumber = phoneNumber;
    }
}
