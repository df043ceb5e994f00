/*
 * Builds a column made of the title view and one switch. The switch starts from
 * AppUtils.isEnterToSendEnabled, and every toggle is written at once to the "enter_to_send"
 * preference, so nothing needs saving when the screen is left.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.pconnect.connect.android.R;

import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;

/**
 * The preferences screen: the Enter sends switch of the conversation's compose box.
 */
public class PreferencesFragment extends StateAwareFragment {

    public static final String TAG = "PreferencesFragment";

    public PreferencesFragment() {
        super(R.string.screens_title_preferences);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout root = createColumn(inflater.getContext());
        SwitchCompat enterToSend = new SwitchCompat(inflater.getContext());
        enterToSend.setText(R.string.screens_enter_to_send);
        // The state is set before the listener is attached, so the initial value is not written
        // back to the preferences.
        enterToSend.setChecked(AppUtils.isEnterToSendEnabled());
        enterToSend.setOnCheckedChangeListener((button, checked) -> AppPreferences.putBoolean("enter_to_send", checked));
        root.addView(enterToSend);
        return root;
    }
}
