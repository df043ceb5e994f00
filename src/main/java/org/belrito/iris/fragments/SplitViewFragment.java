/*
 * Builds two frames side by side inside a dialog that is stretched to the whole screen. On first
 * creation onViewCreated passes the arguments to updateArguments, which fills the two frames
 * through the child fragment manager; callers may call it again later with another bundle.
 * hasChildFragment and isShowing look up a child by tag, and resetContent removes every child in
 * one transaction.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pconnect.connect.android.R;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * The split view dialog of tablets: a menu frame with the messages list beside a content frame
 * with the conversation, both as child fragments. Fragment id 2008 shows the list, with the
 * conversation of the "details" bundle if there is one; 2009 shows the conversation of the
 * bundle itself.
 */
public class SplitViewFragment extends BaseDialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // A LinearLayout is horizontal by default, which is what places the two frames side by
        // side.
        LinearLayout layout = new LinearLayout(inflater.getContext());
        FrameLayout menuFrame = new FrameLayout(inflater.getContext());
        menuFrame.setId(R.id.menu_frame);
        FrameLayout contentFrame = new FrameLayout(inflater.getContext());
        contentFrame.setId(R.id.content_frame);
        // Both frames have zero width and weights 1 and 2, so the menu gets one third of the width
        // and the content two thirds: a 900 px dialog gives 300 px and 600 px.
        layout.addView(menuFrame, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        layout.addView(contentFrame, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f));
        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a recreation the child manager restores the panes itself.
        if (savedInstanceState == null && getArguments() != null) {
            updateArguments(getArguments());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is resized only when the fragment is shown as a dialog that has a window; the
        // MATCH_PARENT sizes replace the dialog's default wrap size.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public void updateArguments(Bundle bundle) {
        // Only id 2008 uses the nested "details" bundle. Any other id, including a missing one
        // (which reads as -1), treats the whole bundle as the conversation.
        Bundle conversation = bundle.getBundle("details");
        if (bundle.getInt("fragmentId", -1) == 2008) {
            ((HomeScreenActivity) requireActivity()).openMessages(bundle, getChildFragmentManager());
        } else {
            conversation = bundle;
        }
        // With 2008 and no "details" entry, only the list is opened and the content frame keeps
        // whatever it showed before.
        if (conversation != null) {
            ChatHostFragment chatHostFragment = new ChatHostFragment();
            chatHostFragment.setArguments(conversation);
            // replace removes any conversation already in the content frame.
            // commitAllowingStateLoss lets the change run after the state has been saved, at the
            // cost of losing it if the fragment is restored.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, chatHostFragment, ChatHostFragment.TAG)
                    .commitAllowingStateLoss();
        }
    }

    public boolean hasChildFragment(String tag) {
        return getChildFragmentManager().findFragmentByTag(tag) != null;
    }

    /**
     * Gives the same answer as hasChildFragment.
     */
    public boolean isShowing(String tag) {
        return hasChildFragment(tag);
    }

    /**
     * Removes both panes.
     */
    public void resetContent() {
        // One transaction removes every child that the child manager holds at this moment, so both
        // panes are removed together.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (Fragment child : getChildFragmentManager().getFragments()) {
            transaction.remove(child);
        }
        transaction.commitAllowingStateLoss();
    }
}
