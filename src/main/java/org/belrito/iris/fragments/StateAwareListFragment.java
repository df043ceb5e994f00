/*
 * Keeps an active flag and applies it to the ListView when the view is created and whenever
 * setActive is called while a view exists.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

/**
 * A list screen that follows the network state like StateAwareFragment: the list is disabled
 * while there is no connection.
 */
public class StateAwareListFragment extends ListFragment {

    private boolean active = true;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applied after super.onViewCreated, at which point the list view exists.
        getListView().setEnabled(active);
    }

    public void setActive(boolean active) {
        this.active = active;
        // Before the view exists only the flag is stored.
        if (getView() != null) {
            getListView().setEnabled(active);
        }
    }
}
