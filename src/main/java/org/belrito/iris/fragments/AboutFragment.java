/*
 * Builds the about dialog's view. The view from BaseDialogFragment goes into a LinearLayout from
 * StateAwareFragment.createColumn, and a new WebView below it is handed to Branding.loadInfoPage
 * with the inflater's context.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pconnect.connect.android.R;

import org.belrito.iris.util.Branding;

/**
 * The about dialog: the bundled info page, with the cached logo when there is one.
 */
public class AboutFragment extends BaseDialogFragment {

    public static final String TAG = "AboutFragment";

    public AboutFragment() {
        // Passes only the title string resource to the dialog base.
        super(R.string.screens_title_about);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout root = StateAwareFragment.createColumn(inflater.getContext(),
                super.onCreateView(inflater, container, savedInstanceState));
        // A fresh WebView is made each time the view is created.
        WebView info = new WebView(inflater.getContext());
        Branding.loadInfoPage(info, inflater.getContext());
        root.addView(info);
        return root;
    }
}
