/*
 * Builds a column with the Call From switch and a phone-number field, both read from
 * AppPreferences when the view is made. The switch writes "call_from_on" at once, while the number
 * is written only in onPause, and each write is followed by updateXsiWidget.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.pconnect.connect.android.R;

import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;

/**
 * The call from screen: the Call From number, saved when the screen is left, and its on/off switch.
 * The call control notification and widget follow both.
 */
public class CallFromFragment extends StateAwareFragment {

    public static final String TAG = "CallFromFragment";

    /**
     * Created in onCreateView and read in onPause.
     */
    private EditText number;

    public CallFromFragment() {
        super(R.string.screens_title_call_from);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout root = createColumn(inflater.getContext());
        SwitchCompat callFrom = new SwitchCompat(inflater.getContext());
        callFrom.setText(R.string.screens_call_from_on);
        callFrom.setChecked(AppUtils.isCallFromOn());
        callFrom.setOnCheckedChangeListener((button, checked) -> {
            AppPreferences.putBoolean("call_from_on", checked);
            updateXsiWidget();
        });
        root.addView(callFrom);
        number = new EditText(inflater.getContext());
        number.setHint(R.string.screens_call_from_number_hint);
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        number.setText(AppPreferences.getString("call_from_number", null));
        root.addView(number);
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Trimmed text is compared with the stored number, a missing one counted as empty, so an
        // unchanged field writes nothing. Example: nothing stored and a blank field gives ""
        // against "", no write; " 555 " becomes "555" and is saved; clearing a saved number stores
        // null.
        String callFromNumber = number.getText().toString().trim();
        if (!callFromNumber.equals(AppPreferences.getString("call_from_number", ""))) {
            AppPreferences.putString("call_from_number", TextUtils.isEmpty(callFromNumber) ? null : callFromNumber);
            updateXsiWidget();
        }
    }
}
