/*
 * Shows the stored notifications in a plain list built in code and returns the chosen one's type
 * to the caller through setResult.
 */
package org.belrito.iris.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pconnect.connect.android.R;

import org.belrito.iris.datamodel.NotificationItem;
import org.belrito.iris.managers.NotificationStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the app's notifications, newest first. Choosing one returns its type as the "id" extra.
 */
public class SystemNotificationsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.core_notifications);
        List<NotificationItem> items = NotificationStore.getInstance().getNotifications();
        List<String> messages = new ArrayList<>();
        // Walks the store backwards, so its last item is first on screen.
        for (int i = items.size() - 1; i >= 0; i--) {
            messages.add(items.get(i).getMessage());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, messages));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Positions run opposite to the store: with 3 items, position 0 maps to index 2 and
            // position 2 to index 0.
            setResult(RESULT_OK, new Intent().putExtra("id", items.get(items.size() - 1 - position).getType()));
            finish();
        });
        setContentView(list);
    }
}
