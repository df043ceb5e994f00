/*
 * Builds a column that starts with the view BaseDialogFragment creates, then adds a phone number
 * field, an OK button and a Skip button. OK goes to save: it trims the text, stores it under
 * "phone_number", calls BworksNumberHelper.update with the activity and closes the dialog. Skip
 * stores the "phone_number_skipped" flag and closes the dialog. The field is read only when a
 * button is tapped, so nothing is stored while the user types.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pconnect.connect.android.R;

import org.belrito.iris.managers.BworksNumberHelper;
import org.belrito.iris.util.AppPreferences;

/**
 * Dialog that asks for the user's phone number: the number is saved as the user's own, and work
 * waiting for it goes on; skipping keeps the dialog from coming back. An empty number is refused.
 */
public class PhoneNumberFragment extends BaseDialogFragment {

    public static final String TAG = "PhoneNumberFragment";

    public PhoneNumberFragment() {
        super(R.string.screens_title_phone_number);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // The base dialog's own view becomes the first row of the column, above the field and the
        // buttons.
        LinearLayout root = StateAwareFragment.createColumn(context,
                super.onCreateView(inflater, container, savedInstanceState));
        EditText number = new EditText(context);
        number.setHint(R.string.screens_phone_number_hint);
        // The phone input type brings up the phone keypad.
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        root.addView(number);
        Button ok = new Button(context);
        ok.setText(R.string.ok);
        // The lambda keeps the field, so the text is read at tap time.
        ok.setOnClickListener(v -> save(number));
        root.addView(ok);
        Button skip = new Button(context);
        skip.setText(R.string.screens_skip);
        skip.setOnClickListener(v -> skip());
        root.addView(skip);
        return root;
    }

    private void save(EditText number) {
        // Trimming comes first, so a number made only of spaces counts as empty: "  " becomes ""
        // and is refused.
        String phoneNumber = number.getText().toString().trim();
        if (TextUtils.isEmpty(phoneNumber)) {
            // The error is shown on the field and the dialog stays open, so the user can correct
            // the number.
            number.setError(getString(R.string.screens_phone_number_required));
            return;
        }
        AppPreferences.putString("phone_number", phoneNumber);
        BworksNumberHelper.update(requireActivity());
        // dismissAllowingStateLoss still closes the dialog when the activity has already saved its
        // state.
        dismissAllowingStateLoss();
    }

    private void skip() {
        // No number is stored; only the flag is set, and the helper is not called.
        AppPreferences.putBoolean("phone_number_skipped", true);
        dismissAllowingStateLoss();
    }
}
