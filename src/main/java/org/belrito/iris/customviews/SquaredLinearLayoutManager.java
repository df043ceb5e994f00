/*
 * A LinearLayoutManager that adds nothing of its own; it only passes the context on to the default
 * vertical layout.
 */
package org.belrito.iris.customviews;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Vertical layout manager of the drawer list.
 */
public class SquaredLinearLayoutManager extends LinearLayoutManager {

    public SquaredLinearLayoutManager(Context context) {
        super(context);
    }
}
