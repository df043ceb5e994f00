/*
 * Shows DialPadFragment inside a dialog. The dialog's view is a bare FrameLayout with a fixed id,
 * and the dial pad is placed into it as a child fragment. When the pad dials,
 * DialPadFragment.closeHost sees this DialogFragment as its parent and dismisses it.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.pconnect.connect.android.R;

/**
 * The dial pad in a dialog, asked for by the calling library while a call goes on.
 */
public class DialPadDialogFragment extends DialogFragment {

    public static final String TAG = "DialPadDialogFragment";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        // The id lets the child FragmentManager find this container, both for the lookup and for
        // the replace below.
        frame.setId(R.id.calls_dial_container);
        return frame;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child manager brings the dial pad back by itself, so a new one is
        // added only when the container is empty.
        if (getChildFragmentManager().findFragmentById(R.id.calls_dial_container) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.calls_dial_container, new DialPadFragment(), DialPadFragment.TAG)
                    .commit();
        }
    }
}
