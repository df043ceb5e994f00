/*
 * Keeps one LiveData per window id in a map that only grows, and on each getMessages call rebuilds
 * that window's list from MessageStore, drops messages without a body and publishes the result.
 */
package org.belrito.iris.viewmodels;

import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.items.ChatItem;
import org.belrito.iris.managers.MessageStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The messages of conversation windows. Each window has one LiveData, and every getMessages call
 * fills it again from MessageStore, so callers that only ask again see the change.
 */
public class ChatDetailsViewModel extends ViewModel {

    private final Map<String, MutableLiveData<List<ChatItem>>> windows = new HashMap<>();

    public MutableLiveData<List<ChatItem>> getMessages(String windowId) {
        // A window id seen before returns the same LiveData, so its existing observers receive the
        // refreshed list.
        MutableLiveData<List<ChatItem>> data = windows.get(windowId);
        if (data == null) {
            data = new MutableLiveData<>();
            windows.put(windowId, data);
        }
        List<ChatItem> list = new ArrayList<>();
        for (MessageBean message : MessageStore.getInstance().getMessages(windowId)) {
            // Messages without text, such as the empty one saved to open a new chat, are not
            // shown.
            if (!TextUtils.isEmpty(message.getBody())) {
                list.add(message);
            }
        }
        // setValue works only on the main thread; elsewhere postValue hands the list over later,
        // so a background caller may get the LiveData back before its value changes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            data.setValue(list);
        } else {
            data.postValue(list);
        }
        return data;
    }
}
