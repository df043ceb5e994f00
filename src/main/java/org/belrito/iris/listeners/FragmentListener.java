/*
 * A single callback naming the fragment whose screen was dismissed.
 */
package org.belrito.iris.listeners;

import androidx.fragment.app.Fragment;

/**
 * Told when a screen that was opened for it goes away.
 */
public interface FragmentListener {

    void onFragmentDismissed(Fragment fragment);
}
