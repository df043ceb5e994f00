/*
 * Keeps the last sign-in state from the update broadcast in AppPreferences and draws the widget
 * from it. onReceive stores the state, then the base class dispatches onUpdate, which reads the
 * state back, sets the status text and adds a tap target that opens the home screen.
 */
package org.belrito.iris.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.pconnect.connect.android.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.AppPreferences;

/**
 * Home screen widget of the call features; shows whether the user is signed in. The update
 * broadcast carries the state as "state": 1 signed in, 2 signed out.
 */
public class CallFeatureWidgetProvider extends AppWidgetProvider {

    private static final String KEY_STATE = "call_feature_widget_state";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("state")) {
            // Stored before super.onReceive, so the onUpdate it dispatches already reads the new
            // value. A broadcast without the extra leaves the stored state as it was.
            AppPreferences.putInt(KEY_STATE, intent.getIntExtra("state", 2));
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Only 1 counts as signed in; 2, any other value, or no stored value shows signed out.
        boolean signedIn = AppPreferences.getInt(KEY_STATE, 2) == 1;
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.core_widget_call_feature);
        views.setTextViewText(R.id.core_widget_status,
                context.getString(signedIn ? R.string.core_signed_in : R.string.core_signed_out));
        views.setOnClickPendingIntent(R.id.core_widget_status, PendingIntent.getActivity(context, 0,
                new Intent("widget_settings", null, context, HomeScreenActivity.class), PendingIntent.FLAG_IMMUTABLE));
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
