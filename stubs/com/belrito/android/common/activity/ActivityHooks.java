/*
 * Stand-in for the calling library's activity interface com.belrito.android.common.activity.ActivityHooks
 * (the library cannot be had). These are the callbacks the library hands to the home activity; the
 * activity implements each of them with @Override.
 */
package com.belrito.android.common.activity;

import com.belrito.android.common.calls.Call;

public interface ActivityHooks {

    /** A call changed state; incoming tells whether the call came in rather than went out. */
    void onCallStateChanged(Call call, boolean incoming);

    /** The active call handled by the XSI server is to be shown. */
    void onShowXsiCall();

    /** The dial pad tab is to be shown. */
    void onShowDialpadTab();

    /** A call has started. */
    void onCallStarted(Call call);

    /** The voicemail screen was asked for. */
    void onVoicemailRequested();

    /** The call log was asked for. */
    void onCallLogRequested();

    /** A general callback from the library to the activity. */
    void onActivityCallback();
}
