/*
 * Builds the call screen in code: a status line, a hook for subclass views, and a row of
 * equal-width buttons, kept in step with CallController. A listener is registered in onStart and
 * removed in onStop, so updates arrive only while the fragment is started, and each update reads
 * the current call afresh. refresh redraws the status and the hold label, then hands the call to
 * onCallChanged. When no call is left, the screen closes by dismissing the dialog, or by popping
 * its back stack entry when shown in a frame. The buttons call into CallController or the hosting
 * activity.
 */
package org.belrito.iris.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.belrito.android.common.activity.ActivityHooks;
import com.belrito.android.common.calls.Call;
import com.pconnect.connect.android.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.calls.CallController;
import org.belrito.iris.util.Branding;

/**
 * The call screen: the current call with its controls (hold or resume, keypad, transfer, add a
 * party, end). Shown as the "calldialogfragment" dialog, or inside a frame by subclasses. It
 * follows every change of the calls and closes once no call is left.
 */
public class CallFragmentBase extends DialogFragment {

    public static final String TAG = "calldialogfragment";

    /**
     * One Runnable is kept so that removeListener in onStop receives the same object addListener
     * did. A new method reference on each call would not be guaranteed equal.
     */
    private final Runnable callListener = this::refresh;
    /**
     * Null until onCreateView runs. refresh checks it and skips updates that come before the view
     * exists.
     */
    private TextView statusView;
    private Button holdButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // Converts 16 dp to pixels. At density 2.0 the padding is 32 px, and at 2.625 it is 42 px
        // because the cast drops the fraction.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(Branding.resolveColor(context, R.color.ContentBackground));
        statusView = new TextView(context);
        statusView.setTextSize(18);
        root.addView(statusView);
        // Called after the status view is added and before the button row, which fixes where
        // subclass views appear.
        addContent(root);

        LinearLayout buttons = new LinearLayout(context);
        // The hold button is kept because refresh relabels it between hold and resume.
        holdButton = addButton(buttons, R.string.calls_hold, v -> toggleHold());
        addButton(buttons, R.string.calls_keypad, v -> showKeypad());
        // Transfer and add both go through requestCall, which tells them apart by the number
        // passed.
        addButton(buttons, R.string.calls_transfer, v -> requestCall(2));
        addButton(buttons, R.string.calls_add, v -> requestCall(3));
        addButton(buttons, R.string.calls_end, v -> CallController.getInstance().endCurrentCall());
        root.addView(buttons);
        return root;
    }

    /** Subclasses add their views between the status and the buttons. */
    protected void addContent(LinearLayout root) {
    }

    /** Told of the current call after every change. */
    protected void onCallChanged(Call call) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is registered before the first refresh, so a change that lands between the
        // two is still delivered.
        CallController.getInstance().addListener(callListener);
        // Draws the current state at once instead of waiting for the next change.
        refresh();
    }

    @Override
    public void onStop() {
        // Unregistering in onStop pairs with onStart, so a fragment that starts and stops many
        // times holds at most one registration.
        CallController.getInstance().removeListener(callListener);
        super.onStop();
    }

    private Button addButton(LinearLayout row, int textRes, View.OnClickListener listener) {
        Button button = new Button(row.getContext());
        button.setText(textRes);
        button.setOnClickListener(listener);
        // Width 0 with weight 1 shares the row's width evenly among the buttons.
        row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    private void refresh() {
        // isAdded stops updates after the fragment is detached, when getString and the fragment
        // manager are no longer usable.
        if (statusView == null || !isAdded()) {
            return;
        }
        Call call = CallController.getInstance().getCurrentCall();
        if (call == null) {
            // With no current call there is nothing to show, so the screen closes itself.
            close();
            return;
        }
        // Only HELD counts as held; any other state shows as active.
        boolean held = call.getState() == Call.HELD;
        String name = CallController.getInstance().getCallName(getContext(), call);
        // The state string takes the call name as its format argument.
        statusView.setText(getString(held ? R.string.calls_state_held : R.string.calls_state_active, name));
        holdButton.setText(held ? R.string.calls_resume : R.string.calls_hold);
        // Subclasses are told only after the base views are updated.
        onCallChanged(call);
    }

    private void toggleHold() {
        // The call is read again at click time, so the action targets whichever call is current
        // then.
        Call call = CallController.getInstance().getCurrentCall();
        if (call == null) {
            return;
        }
        // Example: a HELD call is resumed, and a call in any other state is put on hold.
        if (call.getState() == Call.HELD) {
            CallController.getInstance().resumeCall(getActivity(), call);
        } else {
            CallController.getInstance().holdCall(getActivity(), call);
        }
    }

    private void showKeypad() {
        // If the host does not implement ActivityHooks, the keypad button does nothing.
        if (getActivity() instanceof ActivityHooks) {
            ((ActivityHooks) getActivity()).onShowDialpadTab();
        }
    }

    /** Opens the transfer (2) or conference (3) screen of the home screen. */
    private void requestCall(int type) {
        Activity activity = getActivity();
        // Only the home screen can start a transfer or conference; in other hosts the button does
        // nothing.
        if (!(activity instanceof HomeScreenActivity)) {
            return;
        }
        // The dialog closes before the next screen opens. Allowing state loss lets this run even
        // after the activity has saved its state.
        if (getShowsDialog()) {
            dismissAllowingStateLoss();
        }
        // Any type other than 2 opens the conference screen.
        if (type == 2) {
            ((HomeScreenActivity) activity).requestSipTransfer();
        } else {
            ((HomeScreenActivity) activity).requestSipConference();
        }
    }

    /** The dialog is dismissed; inside a frame, the screen's back stack entry is popped. */
    private void close() {
        // A dialog closes by dismissing, and the early return leaves the back stack untouched in
        // that case.
        if (getShowsDialog()) {
            dismissAllowingStateLoss();
            return;
        }
        FragmentManager fragmentManager = getParentFragmentManager();
        // The pop needs the tag the entry was added under, and popping after state is saved would
        // throw IllegalStateException. The pop is therefore skipped in either case.
        if (getTag() != null && !fragmentManager.isStateSaved()) {
            // POP_BACK_STACK_INCLUSIVE removes the named entry together with every entry above it.
            fragmentManager.popBackStack(getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
