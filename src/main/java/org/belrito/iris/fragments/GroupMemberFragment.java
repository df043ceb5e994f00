/*
 * Draws a group's member names as plain text lines in the column that createColumn returns. The
 * caller must hand over the list with setMembers before the view is created, since onCreateView
 * reads it once and nothing redraws later.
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

import com.pconnect.connect.android.R;

import java.util.List;

import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.GroupData;
import org.belrito.iris.util.AppUtils;

/**
 * The members of a group: the title, then one line with the name of each member handed over
 * through setMembers.
 */
public class GroupMemberFragment extends StateAwareFragment {

    public static final String TAG = "GroupMemberFragment";

    /**
     * Held by reference, not copied. Later changes to the caller's list appear only when the view
     * is created again.
     */
    private List<ContactRecord> members;
    private GroupData group;

    public GroupMemberFragment() {
        super(R.string.screens_title_group_members);
    }

    public void setMembers(List<ContactRecord> members) {
        this.members = members;
    }

    public void setGroup(GroupData group) {
        this.group = group;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout layout = createColumn(inflater.getContext());
        // With no members set, only the column itself is shown.
        if (members != null) {
            for (ContactRecord member : members) {
                TextView name = new TextView(inflater.getContext());
                name.setText(AppUtils.getDisplayName(member));
                layout.addView(name);
            }
        }
        return layout;
    }
}
