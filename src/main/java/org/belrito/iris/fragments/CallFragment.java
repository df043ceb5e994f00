/*
 * Builds the call screen in code: a title picked from the "type" argument, a frame that a child
 * DialPadFragment fills, and a contacts button. Both sub-screens get the same type as "sip_type"
 * through newScreen. The dial pad lives in this fragment's child manager, while the contacts
 * screen replaces this whole fragment in its parent manager and goes on the back stack.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pconnect.connect.android.R;

/**
 * The screen for a new call (argument "type" 1), a transfer (2) or a conference party (3): a dial
 * pad, and the phone's contacts to pick from.
 */
public class CallFragment extends Fragment {

    public static final String TAG = "CallFragment";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setTextSize(18);
        title.setText(getTitleRes());
        root.addView(title);
        FrameLayout dialPadFrame = new FrameLayout(context);
        // The child manager places the dial pad by this id, so the frame needs it before
        // onViewCreated runs.
        dialPadFrame.setId(R.id.calls_dial_container);
        root.addView(dialPadFrame);
        Button contacts = new Button(context);
        contacts.setText(R.string.calls_contacts);
        contacts.setOnClickListener(v -> showContacts());
        root.addView(contacts);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a recreation the child manager restores the dial pad, so one is added only when
        // the frame is empty.
        if (getChildFragmentManager().findFragmentById(R.id.calls_dial_container) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.calls_dial_container, newScreen(new DialPadFragment()), DialPadFragment.TAG)
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the title is shown again after coming back from the contacts
        // screen.
        StateAwareFragment.showInContentFrame(this, getString(getTitleRes()));
    }

    /** Back closes the screen without calling. */
    public void handleBackPressed() {
        getParentFragmentManager().popBackStack();
    }

    private int getCallType() {
        // No arguments or no "type" key gives 1, a new call.
        return getArguments() != null ? getArguments().getInt("type", 1) : 1;
    }

    private int getTitleRes() {
        // Example: type 2 gives the transfer title, 3 the conference title, and 1, 0 or 7 all give
        // the new call title.
        int type = getCallType();
        return type == 2 ? R.string.calls_title_transfer
                : type == 3 ? R.string.calls_title_conference : R.string.calls_title_new_call;
    }

    private Fragment newScreen(Fragment fragment) {
        Bundle args = new Bundle();
        args.putInt("sip_type", getCallType());
        fragment.setArguments(args);
        return fragment;
    }

    private void showContacts() {
        // Replaces this fragment's own container in the parent manager and records it on the back
        // stack, so back brings the call screen back.
        getParentFragmentManager().beginTransaction()
                .replace(getId(), newScreen(new InCallContactsFragment()), InCallContactsFragment.TAG)
                .addToBackStack(InCallContactsFragment.TAG)
                .commit();
    }
}
