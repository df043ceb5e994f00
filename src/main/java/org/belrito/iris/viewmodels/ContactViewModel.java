/*
 * Hands out one LiveData per contact id and fills it from a single background lookup through the
 * SessionManager singleton. Later calls with the same id return the same object, so observers
 * share one result and no second request is made.
 */
package org.belrito.iris.viewmodels;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.belrito.android.xsilibrary.model.XsiContact;

import org.belrito.iris.managers.SessionManager;

import java.util.HashMap;
import java.util.Map;

/**
 * XSI directory entries by id. Each id is requested once, off the main thread; its LiveData then
 * holds the entry, or null when the directory has none.
 */
public class ContactViewModel extends ViewModel {

    private final Map<String, MutableLiveData<XsiContact>> contacts = new HashMap<>();

    public LiveData<XsiContact> getXsiContact(final String contactId) {
        MutableLiveData<XsiContact> data = contacts.get(contactId);
        if (data == null) {
            final MutableLiveData<XsiContact> fetched = new MutableLiveData<>();
            contacts.put(contactId, fetched);
            // An empty or null id gets a LiveData that never receives a value, so its observers
            // are never called.
            if (!TextUtils.isEmpty(contactId)) {
                new Thread(() -> fetched.postValue(SessionManager.getInstance().getContact(contactId))).start();
            }
            data = fetched;
        }
        return data;
    }
}
