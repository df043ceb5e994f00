package org.belrito.iris.fragments;

/**
 * A screen of pages that follows the network state like StateAwareFragment.
 */
public class StateAwarePagerFragment extends StateAwareFragment {
}
