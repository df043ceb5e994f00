/*
 * Gives dialog screens one place to show a fixed title: the string id chosen at construction is
 * kept for the fragment's lifetime, and onCreateView turns it into a title view through
 * StateAwareFragment.createTitleView, or returns no view when it is zero.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Base of the screens shown as dialogs; the home screen dismisses all of them at once. Added to
 * a container, such a screen shows inline instead. A screen built with a title string shows that
 * title as its view.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * Zero, the no-argument constructor's value, means the screen has no view of its own.
     */
    private final int titleRes;

    public BaseDialogFragment() {
        this(0);
    }

    protected BaseDialogFragment(int titleRes) {
        this.titleRes = titleRes;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return titleRes == 0 ? null : StateAwareFragment.createTitleView(inflater.getContext(), titleRes);
    }
}
