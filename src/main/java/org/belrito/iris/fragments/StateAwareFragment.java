package org.belrito.iris.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base of the screens that follow the network state: the home screen calls setActive(false)
 * while there is no connection and setActive(true) once connected, and an inactive screen is
 * disabled. A screen built with a title string shows that title as its view.
 */
public class StateAwareFragment extends Fragment {

    private final int titleRes;
    private boolean active = true;

    public StateAwareFragment() {
        this(0);
    }

    protected StateAwareFragment(int titleRes) {
        this.titleRes = titleRes;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return titleRes == 0 ? null : createTitleView(inflater.getContext(), titleRes);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setEnabled(active);
    }

    public void setActive(boolean active) {
        this.active = active;
        if (getView() != null) {
            getView().setEnabled(active);
        }
    }

    static TextView createTitleView(Context context, int titleRes) {
        TextView title = new TextView(context);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        title.setPadding(padding, padding, padding, padding);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setText(titleRes);
        return title;
    }
}
