/*
 * Makes the dialog's whole view a single content frame and fills it from the arguments on first
 * creation. updateContent maps the "fragmentId" number onto a HomeScreenActivity method and passes
 * the dialog's own child manager, so the chosen screen is placed inside the dialog rather than in
 * the activity. Results delivered to the dialog are passed down to every current child.
 */
package org.belrito.iris.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrito.android.logging.AppLog;
import com.pconnect.connect.android.R;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * The common dialog of tablets. It holds a content frame and opens the screen named by the
 * "fragmentId" argument in it, through the home screen's launcher for that screen given the
 * dialog's child manager. Ids without a launcher of their own are drawer entries (with their
 * "position"). Activity results reach the screens inside.
 */
public class CommonDialogFragment extends BaseDialogFragment {

    public static final String TAG = "CommonDialogFragment";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        FrameLayout contentFrame = new FrameLayout(inflater.getContext());
        // Gives the child manager a container id inside the dialog for the launched screens.
        contentFrame.setId(R.id.content_frame);
        return contentFrame;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a recreation the child manager restores the screens itself.
        if (savedInstanceState == null && getArguments() != null) {
            updateContent(getArguments());
        }
    }

    public void updateContent(Bundle args) {
        // The host must be a HomeScreenActivity, or the cast throws.
        HomeScreenActivity activity = (HomeScreenActivity) requireActivity();
        FragmentManager fm = getChildFragmentManager();
        // A missing id reads as -1 and falls to the default branch.
        int fragmentId = args.getInt("fragmentId", -1);
        AppLog.debug(TAG, "Showing screen " + fragmentId);
        switch (fragmentId) {
            case 2002:
                activity.showDialPad(args, fm);
                break;
            case 2003:
                activity.launchNewCallFragment(args, fm);
                break;
            case 2004:
                activity.showCallsFragment(args, fm);
                break;
            case 2005:
                activity.showAnyWhereSettingsScreen(args, fm);
                break;
            case 2006:
                activity.showArgumentScreen(args, fm);
                break;
            case 2010:
                activity.showContactProfile(args, fm);
                break;
            case 2011:
                activity.showNativeContactDetails(args, fm);
                break;
            case 2012:
                activity.showConferenceFragment(args, fm);
                break;
            default:
                // Example: fragmentId 7 with position 3 calls launchFragment(3, 7, fm, null);
                // without "position" the first argument is -1.
                activity.launchFragment(args.getInt("position", -1), fragmentId, fm, null);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every child gets every result, not only the one that made the request, so each must
        // check requestCode itself.
        for (Fragment child : getChildFragmentManager().getFragments()) {
            child.onActivityResult(requestCode, resultCode, data);
        }
    }
}
