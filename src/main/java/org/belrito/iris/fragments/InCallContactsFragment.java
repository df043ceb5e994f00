/*
 * Lists every phone number from the device address book so one can be tapped during a call.
 * onCreateView builds a button and a list. refreshContacts fills two lists in step: the visible
 * row texts in the adapter and the bare numbers in numbers. A tap closes the host screen and hands
 * the stripped number to DialPadFragment.dial with this screen's "sip_type".
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belrito.android.logging.AppLog;
import com.pconnect.connect.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts to call during a call, as a new call, transfer or conference party
 * ("sip_type" as for the dial pad). A contact added from here (request 1020) shows once the home
 * screen calls refreshContacts().
 */
public class InCallContactsFragment extends Fragment {

    public static final String TAG = "InCallContactsFragment";

    /**
     * Parallel to the adapter rows: entry i is the number behind row i, so both lists are always
     * cleared and filled together.
     */
    private final List<String> numbers = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        Button newContact = new Button(context);
        newContact.setText(R.string.calls_new_contact);
        newContact.setOnClickListener(v -> addContact());
        root.addView(newContact);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        // The row position indexes straight into numbers.
        list.setOnItemClickListener((parent, view, position, id) -> call(numbers.get(position)));
        root.addView(list);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshContacts();
    }

    /** Reads the phone's contacts with a number again. */
    public void refreshContacts() {
        // Before onCreateView, or once detached, there is nothing to fill.
        if (adapter == null || getContext() == null) {
            return;
        }
        // Clearing both lists first makes a refresh replace the rows instead of appending to them.
        numbers.clear();
        adapter.clear();
        String[] columns = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        // Rows are sorted by display name. The query yields one row per phone number, so a contact
        // with two numbers shows twice. The cursor is closed by try-with-resources, and a null
        // cursor just ends the loop.
        try (Cursor cursor = getContext().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns, null, null, columns[0])) {
            while (cursor != null && cursor.moveToNext()) {
                // Indexes follow the projection: 1 is the number and 0 the name, giving rows like
                // "Ann  555 1234".
                numbers.add(cursor.getString(1));
                adapter.add(cursor.getString(0) + "  " + cursor.getString(1));
            }
        } catch (SecurityException e) {
            AppLog.error(TAG, "Contacts not readable", e);
        }
    }

    private void addContact() {
        try {
            // The home screen starts it, so the result comes back to it as request 1020.
            requireActivity().startActivityForResult(
                    new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI), 1020);
        } catch (ActivityNotFoundException e) {
            AppLog.error(TAG, "No contacts app", e);
        }
    }

    private void call(String number) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // This fragment is the host. Unless it is a dialog, the back stack is popped through the
        // CallFragment entry while state is not saved.
        DialPadFragment.closeHost(this);
        Bundle args = getArguments();
        DialPadFragment.dial(activity, PhoneNumberUtils.stripSeparators(number),
                args != null ? args.getInt("sip_type", 1) : 1);
    }
}
