/*
 * Renders the side drawer from the caller's MenuEntry list, choosing a header, divider or row for
 * each position from the entry's fields. Listeners are stored in fields and read when a row is
 * bound, so a listener set later reaches only rows bound afterwards. Header values live in one
 * DrawerHeader, whose setters call notifyItemChanged(0); that rebinds the header row through
 * bindHeader.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pconnect.connect.android.R;

import java.util.List;

import org.belrito.iris.controller.AppController;
import org.belrito.iris.datamodel.MenuEntry;
import org.belrito.iris.datamodel.NotificationItem;
import org.belrito.iris.util.Branding;

/**
 * Adapter of the side drawer. It works on the caller's list, so changes to that list show after
 * a notify call. The entry with id 0 at the top is the header (user name, avatar, notification
 * panel and shortcut tiles); entries with no title, icon or link are dividers; every other entry
 * is a row with icon, title, optional subtitle, the voicemail count on the voicemail entry and a
 * switch on the VoIP entry.
 */
public class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_DIVIDER = 1;
    private static final int TYPE_ENTRY = 2;

    /**
     * Each header bind gives every one of these ids the same clickListener, so all of them must
     * exist in screens_drawer_header.
     */
    private static final int[] HEADER_CLICK_IDS = {R.id.slider_header, R.id.presence_container,
            R.id.sliderNotificationPanel, R.id.shortcut_call_room_layout,
            R.id.shortcut_pull_call_layout, R.id.shortcut_more_layout};

    /**
     * Receives clicks on the drawer rows.
     */
    public interface DrawerListener {
        void onDrawerItemClick(MenuEntry entry);
    }

    private final Context context;
    /**
     * Not copied: the adapter reads the caller's list directly.
     */
    private final List<MenuEntry> entries;
    private final DrawerListener drawerListener;
    private final DrawerHeader header = new DrawerHeader();
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private CompoundButton.OnCheckedChangeListener switchListener;
    /**
     * Read only in bindHeader, so a change shows after the header is rebound.
     */
    private boolean pullCallHidden;

    public DrawerAdapter(Context context, List<MenuEntry> entries, DrawerListener drawerListener) {
        this.context = context;
        this.entries = entries;
        this.drawerListener = drawerListener;
    }

    /**
     * Gets the clicks on the header views: profile, availability, notifications and shortcuts.
     */
    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Gets long clicks on the call room shortcut.
     */
    public void setOnLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Gets the changes of the VoIP switch. The switch carries its position in the list as the
     * tag R.id.preference_slideswitch.
     */
    public void setSwitchListener(CompoundButton.OnCheckedChangeListener switchListener) {
        this.switchListener = switchListener;
    }

    public DrawerHeader getHeader() {
        return header;
    }

    public DrawerHeader getProfileHeader() {
        return header;
    }

    /**
     * Hides the pull call shortcut; shown on the next redraw.
     */
    public void setPullCallHidden(boolean hidden) {
        pullCallHidden = hidden;
    }

    /**
     * Returns the entry with that id, or null.
     */
    public MenuEntry findEntryById(int id) {
        int position = getPositionForId(id);
        // indexOf gives -1 when nothing matches, which maps to null.
        return position == -1 ? null : entries.get(position);
    }

    /**
     * Returns the position of the entry with that id, or -1.
     */
    public int getPositionForId(int id) {
        // indexOf compares with equals, so the match depends on whether MenuEntry counts a probe
        // with this id and zero title and icon as equal to a list entry.
        return entries.indexOf(new MenuEntry(id, 0, 0));
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public int getItemViewType(int position) {
        MenuEntry entry = entries.get(position);
        // Id 0 makes a header at whatever position it stands.
        if (entry.getId() == 0) {
            return TYPE_HEADER;
        }
        // All three empty marks a separator; an entry with only a link still counts as a row.
        if (entry.getTitle() == 0 && entry.getIcon() == 0 && entry.getLink() == null) {
            return TYPE_DIVIDER;
        }
        return TYPE_ENTRY;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_HEADER) {
            view = LayoutInflater.from(context).inflate(R.layout.screens_drawer_header, parent, false);
        } else if (viewType == TYPE_DIVIDER) {
            // The divider is a bare view one density unit tall and at least one pixel: density
            // 2.75 gives 2 px, and density 0.75 gives 1 px.
            view = new View(context);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.max(1, (int) context.getResources().getDisplayMetrics().density)));
            view.setBackgroundColor(Branding.resolveColor(context, R.color.Separators));
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.screens_drawer_row, parent, false);
        }
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; row views are
        // looked up again on each bind.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dividers have nothing to bind.
        if (holder.getItemViewType() == TYPE_HEADER) {
            bindHeader(holder.itemView);
        } else if (holder.getItemViewType() == TYPE_ENTRY) {
            bindEntry(holder.itemView, entries.get(position), position);
        }
    }

    private void bindHeader(View view) {
        ((TextView) view.findViewById(R.id.screens_drawer_user_name)).setText(header.userName);
        TextView avatar = view.findViewById(R.id.screens_drawer_avatar);
        avatar.setText(header.getInitials());
        // avatarColor stays null until loadAvatar; INVISIBLE keeps the avatar's space in the
        // header.
        if (header.avatarColor != null) {
            avatar.setBackgroundColor(header.avatarColor);
            avatar.setVisibility(View.VISIBLE);
        } else {
            avatar.setVisibility(View.INVISIBLE);
        }
        TextView notification = view.findViewById(R.id.sliderNotificationPanel);
        notification.setText(header.notificationMessage);
        notification.setVisibility(header.notificationVisibility);
        // The pull call shortcut follows pullCallHidden on every header bind.
        view.findViewById(R.id.shortcut_pull_call_layout).setVisibility(pullCallHidden ? View.GONE : View.VISIBLE);
        for (int id : HEADER_CLICK_IDS) {
            view.findViewById(id).setOnClickListener(clickListener);
        }
        // Only the call room shortcut takes long clicks.
        view.findViewById(R.id.shortcut_call_room_layout).setOnLongClickListener(longClickListener);
    }

    private void bindEntry(View view, final MenuEntry entry, int position) {
        Resources resources = context.getResources();
        ((ImageView) view.findViewById(R.id.screens_drawer_icon)).setImageResource(entry.getIcon());

        TextView title = view.findViewById(R.id.screens_drawer_title);
        // A zero title id means there is no string resource.
        if (entry.getTitle() != 0) {
            title.setText(entry.getTitle());
        } else {
            // Direct web links have no title string and show their address.
            title.setText(entry.getLink() != null ? entry.getLink().getUrl() : null);
        }

        TextView subtitle = view.findViewById(R.id.screens_drawer_subtitle);
        if (entry.getSubtitle() != 0) {
            subtitle.setText(entry.getSubtitle());
            subtitle.setVisibility(View.VISIBLE);
        } else {
            subtitle.setVisibility(View.GONE);
        }

        TextView count = view.findViewById(R.id.screens_drawer_count);
        // Only the voicemail entry reads the count from AppController; other rows get 0, which
        // hides the badge.
        int voicemails = entry.getId() == resources.getInteger(R.integer.menu_voicemail)
                ? AppController.getInstance().getVoicemailCount() : 0;
        count.setText(String.valueOf(voicemails));
        count.setVisibility(voicemails > 0 ? View.VISIBLE : View.GONE);

        CompoundButton slideSwitch = view.findViewById(R.id.slideswitch);
        // The switch is reset on every row, visible or not, because a recycled row may come from
        // the VoIP entry.
        slideSwitch.setVisibility(entry.getId() == resources.getInteger(R.integer.menu_use_voip) ? View.VISIBLE : View.GONE);
        // The listener is set after the state, so binding does not report a change.
        slideSwitch.setOnCheckedChangeListener(null);
        slideSwitch.setChecked(entry.isChecked());
        // switchListener reads this tag to learn which position changed; it is set on each bind
        // because rows are recycled.
        slideSwitch.setTag(R.id.preference_slideswitch, position);
        slideSwitch.setOnCheckedChangeListener(switchListener);

        // A disabled entry is only dimmed to half opacity; its click still reaches drawerListener.
        view.setAlpha(entry.isEnabled() ? 1f : 0.5f);
        // The lambda captures the entry bound now, so a click reports that object even if the list
        // has changed since.
        view.setOnClickListener(v -> drawerListener.onDrawerItemClick(entry));
    }

    /**
     * The drawer header. Each setter keeps the value and redraws the header row.
     */
    public class DrawerHeader {

        private String userName;
        private Integer avatarColor;
        private String notificationMessage;
        /**
         * Starts hidden until setNotificationVisibility is called.
         */
        private int notificationVisibility = View.GONE;

        public void setUserName(String userName) {
            this.userName = userName;
            update();
        }

        /**
         * Shows the avatar: the initials of the user name on the branded avatar colour.
         */
        public void loadAvatar(Context context) {
            // Resolved once here; bindHeader then paints it behind the initials.
            avatarColor = Branding.resolveColor(context, R.color.AvatarBackground);
            update();
        }

        public void setNotificationVisibility(int visibility) {
            notificationVisibility = visibility;
            update();
        }

        public void showNotification(Context context, NotificationItem item) {
            // A null item clears the message text; visibility is set separately.
            notificationMessage = item != null ? item.getMessage() : null;
            update();
        }

        private String getInitials() {
            StringBuilder initials = new StringBuilder();
            if (userName != null) {
                // Splits on runs of spaces and commas and keeps at most two first letters,
                // upper-cased: "doe, john smith" gives "DJ". Leading separators give an empty
                // first part, which is skipped.
                for (String part : userName.split("[\\s,]+")) {
                    if (!part.isEmpty() && initials.length() < 2) {
                        initials.append(Character.toUpperCase(part.charAt(0)));
                    }
                }
            }
            return initials.toString();
        }

        private void update() {
            // The header sits at position 0; an empty list has no row to redraw.
            if (!entries.isEmpty()) {
                notifyItemChanged(0);
            }
        }
    }
}
