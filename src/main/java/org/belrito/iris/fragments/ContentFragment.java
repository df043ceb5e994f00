/*
 * Filters a plain string list as the user types in the toolbar search. The items come once from
 * the arguments into an ArrayAdapter built in onViewCreated. setSearchQuery and
 * onSearchTextChanged store the query and hand it to the adapter's own filter. A query stored
 * before the view exists waits in the field until onViewCreated applies it.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrito.android.logging.AppLog;
import com.pconnect.connect.android.R;

import java.util.ArrayList;

/**
 * The searchable list screen. It lists the strings given in the "items" argument and shows only
 * those matching the query typed into the toolbar search; an empty query shows them all.
 */
public class ContentFragment extends StateAwareListFragment {

    public static final String TAG = "ContentFragment";

    private ArrayAdapter<String> adapter;
    private String query;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Missing arguments or a missing "items" list fall back to an empty list, so the adapter
        // always has a list to hold.
        ArrayList<String> items = getArguments() != null ? getArguments().getStringArrayList("items") : null;
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1,
                items != null ? items : new ArrayList<String>());
        setEmptyText(getString(R.string.screens_title_search));
        setListAdapter(adapter);
        // Reapplies any query set before the view existed, when applyFilter had no adapter to use.
        applyFilter();
    }

    public void setSearchQuery(String query) {
        this.query = query;
        applyFilter();
    }

    public void onSearchTextChanged(String text) {
        // Equal text is ignored, including null against null, so repeated callbacks don't filter
        // again.
        if (!TextUtils.equals(text, query)) {
            setSearchQuery(text);
        }
    }

    public void onSearchFocusChanged(boolean hasFocus) {
        AppLog.debug(TAG, "Search focus " + hasFocus);
    }

    private void applyFilter() {
        if (adapter != null) {
            // ArrayAdapter's filter runs asynchronously and matches case-insensitively on the
            // start of an item or of any space-separated word in it. A null or empty query brings
            // back every item.
            adapter.getFilter().filter(query);
        }
    }
}
