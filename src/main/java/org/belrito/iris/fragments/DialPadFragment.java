/*
 * Builds the dial pad in code and turns its number into a call. The EditText and the call button
 * are created in onCreateView. onViewCreated fills the number from the arguments and keeps the
 * button enabled only while text is present. Dialing strips separators, clears the field and
 * closes the hosting screen through closeHost. It then routes the number by "sip_type" through the
 * static dial, which InCallContactsFragment also uses.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pconnect.connect.android.R;

import org.belrito.iris.calls.CallController;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.managers.ConferenceManager;

/**
 * The dial pad: a number and a call button. Arguments: "NUMBER_TO_DIAL" fills the number,
 * "AUTO_DIAL" calls it at once, "sip_type" makes the call a new call (1, the default), a transfer
 * of the current call (2) or an addition to the conference (3).
 */
public class DialPadFragment extends Fragment {

    public static final String TAG = "DialPadFragment";

    private EditText numberView;
    private Button callButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // 16 dp in pixels: at a density of 2.0 this is 32 px on each side.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        numberView = new EditText(context);
        numberView.setInputType(InputType.TYPE_CLASS_PHONE);
        numberView.setHint(R.string.calls_number_hint);
        root.addView(numberView);
        callButton = new Button(context);
        callButton.setText(R.string.calls_dial);
        callButton.setOnClickListener(v -> dial());
        root.addView(callButton);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // The argument number is applied only on first creation, when there is no saved state, so
        // AUTO_DIAL cannot place the call again when the fragment is recreated.
        if (args != null && savedInstanceState == null && args.getString("NUMBER_TO_DIAL") != null) {
            numberView.setText(args.getString("NUMBER_TO_DIAL"));
            if (args.getBoolean("AUTO_DIAL", false)) {
                // Posting runs dial as a later main-thread message instead of from inside view
                // creation.
                view.post(this::dial);
            }
        }
        // The watcher keeps the call button's enabled state in step with every edit. The explicit
        // refresh below covers the text set before the watcher was added.
        numberView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refresh();
            }
        });
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        StateAwareFragment.showInContentFrame(this, getString(R.string.drawer_dialpad));
    }

    public int getDigitCount() {
        // Counts raw characters, separators included, so "555-12" gives 6. Before the view exists
        // the count is 0.
        return numberView == null ? 0 : numberView.getText().length();
    }

    /** The call button works only with a number entered. */
    public void refresh() {
        // refresh can be called before onCreateView, when there is no button yet.
        if (callButton != null) {
            callButton.setEnabled(getDigitCount() > 0);
        }
    }

    private void dial() {
        Activity activity = getActivity();
        // stripSeparators keeps only dialable characters, so "(555) 123-4567" becomes
        // "5551234567". Text made only of separators becomes empty.
        String number = PhoneNumberUtils.stripSeparators(numberView.getText().toString());
        // Without an activity or a dialable number nothing happens, and the typed text stays.
        if (activity == null || TextUtils.isEmpty(number)) {
            return;
        }
        numberView.setText("");
        // The parent is DialPadDialogFragment when the pad is shown as a dialog. With no parent
        // fragment, closeHost does nothing.
        closeHost(getParentFragment());
        Bundle args = getArguments();
        // No arguments, or no "sip_type" entry, means a new call.
        dial(activity, number, args != null ? args.getInt("sip_type", 1) : 1);
    }

    /**
     * The screen holding the dial pad (new call, transfer or conference) closes before the call
     * screen opens.
     */
    static void closeHost(Fragment host) {
        // A dialog host is dismissed allowing state loss, so this works even after state is saved.
        // Any other host pops the back stack through the CallFragment.TAG entry, but only while
        // state is not saved, since popping after that throws.
        if (host instanceof DialogFragment) {
            ((DialogFragment) host).dismissAllowingStateLoss();
        } else if (host != null && !host.getParentFragmentManager().isStateSaved()) {
            host.getParentFragmentManager().popBackStack(CallFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /** Calls number as a new call (1), a transfer (2) or an addition to the conference (3). */
    static void dial(Activity activity, String number, int sipType) {
        // Any value other than 2 or 3, including unknown ones, places a new call.
        if (sipType == 2) {
            CallController.getInstance().transferCall(activity, number);
        } else if (sipType == 3) {
            ConferenceManager.getInstance().addParticipant(activity, number);
        } else {
            CallManager.getInstance().call(activity, number, 1);
        }
    }
}
