/*
 * Builds the title column and adds one tappable row for each enabled link in the configuration
 * from AppUtils.getConfigDetails. A tap goes to open, which hands the link to the
 * HomeScreenActivity: to launchWebLinkFragment when the link's target is "main", and to
 * loadContactAndOpenLink otherwise.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;
import com.pconnect.connect.android.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.AppUtils;

/**
 * The list of support links of the configuration; a tapped link opens as the drawer's direct
 * links do.
 */
public class SupportLinksFragment extends StateAwareFragment {

    public static final String TAG = "SupportLinksFragment";

    public SupportLinksFragment() {
        super(R.string.support_links);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout root = createColumn(inflater.getContext());
        // Converts 16 dp to pixels, the same padding the title view uses.
        int padding = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
        // With no configuration or no link bean, the screen shows only its title.
        if (configDetailsBean != null && configDetailsBean.getLinkBean() != null) {
            for (LinkBean.Link link : configDetailsBean.getLinkBean().getLinks()) {
                // Disabled links get no row.
                if (link.isEnabled()) {
                    TextView row = new TextView(inflater.getContext());
                    row.setPadding(padding, padding, padding, padding);
                    // Each row shows the link's URL as its text.
                    row.setText(link.getUrl());
                    // Each loop pass captures its own link, so every row opens the link it shows.
                    row.setOnClickListener(v -> open(link));
                    root.addView(row);
                }
            }
        }
        return root;
    }

    private void open(LinkBean.Link link) {
        // The host must be a HomeScreenActivity; any other host makes this cast throw a
        // ClassCastException.
        HomeScreenActivity activity = (HomeScreenActivity) requireActivity();
        // The target is compared ignoring case, so "MAIN" also opens a web link fragment. A null
        // target takes the other path.
        if (link.getTarget() != null && link.getTarget().equalsIgnoreCase("main")) {
            activity.launchWebLinkFragment(link);
        } else {
            activity.loadContactAndOpenLink(link, true, true);
        }
    }
}
