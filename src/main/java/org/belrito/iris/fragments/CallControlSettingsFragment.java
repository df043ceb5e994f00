/*
 * Builds the call control settings as a column with a switch and a Call From row, both made in
 * code. The switch stores its state in AppPreferences and then calls updateXsiWidget. The row's
 * click and the launch argument both go to the host activity's showCallFromScreen, with this
 * screen's parent manager.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.belrito.android.logging.AppLog;
import com.pconnect.connect.android.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;

/**
 * The call control settings screen; opened with the caller's arguments. Its switch turns the call
 * control notification and widget on and off, and the home screen's notification and widget follow.
 * Its Call From row opens the Call From screen, at once when KEY_BUNDLE_LAUNCH_CALL_FROM is set.
 */
public class CallControlSettingsFragment extends StateAwareFragment {

    public static final String TAG = "CallControlSettingsFragment";

    public CallControlSettingsFragment() {
        super(R.string.screens_title_call_control_settings);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after a recreation the saved state restores whatever screen was
        // open, so the launch argument is acted on once.
        if (savedInstanceState == null && getArguments() != null
                && getArguments().getBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM")) {
            showCallFrom();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout root = createColumn(inflater.getContext());
        SwitchCompat notification = new SwitchCompat(inflater.getContext());
        notification.setText(R.string.screens_call_control_notification);
        // The switch starts from AppUtils.isXsiWidgetEnabled, while a toggle writes the
        // call_control_notification preference before updateXsiWidget runs.
        notification.setChecked(AppUtils.isXsiWidgetEnabled());
        notification.setOnCheckedChangeListener((button, checked) -> {
            AppPreferences.putBoolean("call_control_notification", checked);
            updateXsiWidget();
        });
        root.addView(notification);
        TextView callFrom = createTitleView(inflater.getContext(), R.string.screens_title_call_from);
        callFrom.setOnClickListener(v -> showCallFrom());
        root.addView(callFrom);
        return root;
    }

    /**
     * The host must be a HomeScreenActivity or the cast fails; the parent manager is passed so
     * Call From opens in the same manager that holds this screen.
     */
    private void showCallFrom() {
        ((HomeScreenActivity) requireActivity()).showCallFromScreen(getParentFragmentManager());
    }

    public void refreshData() {
        AppLog.debug(TAG, "Refreshing call control settings");
    }
}
