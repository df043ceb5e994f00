/*
 * Keeps a title resource and an active flag. onCreateView builds a title view only when a title
 * was given. onViewCreated applies the flag to the view, and setActive updates both the flag and
 * any existing view, so a state set before the view exists still takes effect. On every resume a
 * titled screen calls showInContentFrame, which styles it only when it sits in the content frame
 * of a HomeScreenActivity. createColumn and createTitleView are shared builders for subclasses and
 * dialog screens.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.pconnect.connect.android.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.Branding;

/**
 * Base of the screens that follow the network state: the home screen calls setActive(false)
 * while there is no connection and setActive(true) once connected, and an inactive screen is
 * disabled. A screen built with a title string shows that title as its view; opened into the
 * content frame, it has the content background, its title in the toolbar and the back arrow.
 */
public class StateAwareFragment extends Fragment {

    /**
     * A value of 0 means no title: onCreateView builds no view and onResume leaves the toolbar
     * alone.
     */
    private final int titleRes;
    /**
     * Starts as true, so a screen shown before any network state has been reported is enabled.
     */
    private boolean active = true;

    public StateAwareFragment() {
        // A screen created through this constructor has no view of its own unless a subclass
        // builds one.
        this(0);
    }

    protected StateAwareFragment(int titleRes) {
        this.titleRes = titleRes;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // With titleRes 0 the result is null, and the fragment then gets no onViewCreated call.
        return titleRes == 0 ? null : createTitleView(inflater.getContext());
    }

    /**
     * The text is set twice: first from titleRes inside the static builder, then from getTitle, so
     * a subclass that overrides getTitle shows its own text.
     */
    private TextView createTitleView(Context context) {
        TextView title = createTitleView(context, titleRes);
        title.setText(getTitle());
        return title;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies a state that was set while the screen had no view.
        view.setEnabled(active);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so the toolbar title comes back when the user returns to this
        // screen.
        if (titleRes != 0) {
            showInContentFrame(this, getTitle());
        }
    }

    /**
     * A plain screen opened into the home screen's content frame gets the content background, its
     * title in the toolbar and the back arrow. Its title leaves the toolbar with its view, unless
     * another screen has written the toolbar's title since.
     */
    public static void showInContentFrame(Fragment screen, CharSequence title) {
        // A screen in any other container, or hosted by another activity, is left unstyled.
        if (screen.getId() == R.id.content_frame && screen.getActivity() instanceof HomeScreenActivity) {
            HomeScreenActivity activity = (HomeScreenActivity) screen.getActivity();
            screen.requireView().setBackgroundColor(Branding.resolveColor(activity, R.color.ContentBackground));
            TextView toolbarTitle = activity.findViewById(R.id.content_tool_bar).findViewById(R.id.toolbar_title);
            toolbarTitle.setText(title);
            // The tag, stored under the title view's own id, records which screen wrote the
            // toolbar title last.
            toolbarTitle.setTag(R.id.toolbar_title, screen);
            toolbarTitle.setVisibility(View.VISIBLE);
            // The observer is attached to the view's lifecycle, so it fires when this screen's
            // view is destroyed, not when the fragment is.
            screen.getViewLifecycleOwner().getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
                // For example, if screen A sets "Settings" and screen B then writes its own title,
                // destroying A's view leaves B's title in place.
                if (event == Lifecycle.Event.ON_DESTROY && toolbarTitle.getTag(R.id.toolbar_title) == screen
                        && TextUtils.equals(title, toolbarTitle.getText())) {
                    toolbarTitle.setText(null);
                }
            });
            // The back arrow calls the activity's onBackPressed.
            activity.setBackNavigation(true, v -> activity.onBackPressed(), R.drawable.action_top_nav_arrow);
        }
    }

    /** A vertical column that starts with the screen's title view, for the screen's own views. */
    protected LinearLayout createColumn(Context context) {
        // The first row is built by createTitleView, so it carries the text from getTitle.
        return createColumn(context, createTitleView(context));
    }

    /** A vertical column that starts with the title view; the dialog screens use it too. */
    static LinearLayout createColumn(Context context, View title) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(title);
        return column;
    }

    /** The home screen's widget and call control notification read the call settings again. */
    protected void updateXsiWidget() {
        // When the host is not a HomeScreenActivity, or the fragment is detached and getActivity
        // is null, nothing happens.
        if (getActivity() instanceof HomeScreenActivity) {
            ((HomeScreenActivity) getActivity()).updateXsiWidget(getActivity());
        }
    }

    /** The screen's title, shown as its view and in the toolbar. */
    protected CharSequence getTitle() {
        // Subclasses may override this; the title view and the toolbar both read it.
        return getString(titleRes);
    }

    public void setActive(boolean active) {
        this.active = active;
        // Without a view only the flag changes, and onViewCreated applies it later.
        if (getView() != null) {
            getView().setEnabled(active);
        }
    }

    static TextView createTitleView(Context context, int titleRes) {
        TextView title = new TextView(context);
        // Converts 16 dp to pixels: a density of 2.0 gives 32 px of padding on each side.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        title.setPadding(padding, padding, padding, padding);
        // The size is in scaled pixels, so it follows the user's font size setting.
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setText(titleRes);
        return title;
    }
}
