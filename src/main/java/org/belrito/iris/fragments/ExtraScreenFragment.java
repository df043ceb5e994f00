/*
 * Registers itself with HomeScreenActivity as the receiver of location callbacks as soon as its
 * view exists. After that it only logs what it is told: whether location is enabled and whether
 * the location request was accepted.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrito.android.logging.AppLog;
import com.pconnect.connect.android.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.listeners.LocationCallback;

/**
 * The extra screen, opened by the drawer's location entry: it asks the home screen to check the
 * device location for emergency calling.
 */
public class ExtraScreenFragment extends StateAwareFragment implements LocationCallback {

    public static final String TAG = "ExtraScreenFragment";

    public ExtraScreenFragment() {
        super(R.string.screens_title_extra_screen);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // In any other activity no callback is registered.
        if (getActivity() instanceof HomeScreenActivity) {
            ((HomeScreenActivity) getActivity()).onLocationCallback(this);
        }
    }

    @Override
    public void onLocationEnabled(boolean enabled) {
        AppLog.debug(TAG, "Location enabled " + enabled);
    }

    @Override
    public void onLocationServiceResult(boolean accepted) {
        AppLog.debug(TAG, "Location accepted " + accepted);
    }
}
