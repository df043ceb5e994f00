/*
 * Shows one conversation window. It loads the conversation's MessageBean from the arguments and
 * the MessageStore, binds the toolbar, compose bar and message list after a short delay, and then
 * observes the window's messages through ChatDetailsViewModel so every list change repaints the
 * adapter. The chat type string (chat, SMS, groupalias, groupbroadcast, groupalert, groupchat,
 * groupchatad) decides which footer is shown, how the title and subtitle read, and which toolbar
 * items are visible. Room chats add a join and leave flow through IntentRouter and
 * CallStateManager, and calls go through CallLauncher using callNumber or xsiInfo. Most methods
 * read message, chatType and remoteId, so they depend on loadConversation having run first.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.belrito.android.logging.AppLog;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.xsilibrary.model.XsiContact;
import com.pconnect.connect.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.ChatAdapter;
import org.belrito.iris.analytics.AnalyticsTracker;
import org.belrito.iris.crop.ImagePicker;
import org.belrito.iris.customviews.ChatDividerDecoration;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.items.ChatItem;
import org.belrito.iris.managers.CallLauncher;
import org.belrito.iris.managers.CallStateManager;
import org.belrito.iris.managers.ContactConverter;
import org.belrito.iris.managers.GoogleApiHelper;
import org.belrito.iris.managers.IntentRouter;
import org.belrito.iris.managers.MessageStore;
import org.belrito.iris.managers.NetworkChecker;
import org.belrito.iris.managers.SyncManager;
import org.belrito.iris.ui.dialogs.CallFragmentBase;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.FeatureConfig;
import org.belrito.iris.viewmodels.ChatDetailsViewModel;
import org.belrito.iris.viewmodels.ContactViewModel;

/**
 * Acts as the click listener for its own header, compose and footer views, and as the item
 * listener for the context menus it builds. onClick and onMenuItemClick therefore both dispatch by
 * view or item id.
 */
public class ChatFragment extends BaseChatFragment implements MenuItem.OnMenuItemClickListener, View.OnClickListener {

    public static final String TAG = "r";

    /**
     * Conversation state set by loadConversation. windowId keys the message list and the store,
     * remoteId is the address messages are sent to (the room id for group chats), and chatType
     * selects every type-specific branch. displayName, statusText and callNumber are filled by
     * updateTitle and keep their last values when a later lookup finds no contact.
     */
    private String windowId, remoteId, chatType, displayName, domain, statusText, callNumber;
    private MessageBean message;
    /**
     * Set only for groupalias, groupalert and groupbroadcast conversations; when it is non-null,
     * sendMessage attaches the member ids as recipients.
     */
    private List<GroupMember> memberList;
    /**
     * Members other than the user, rebuilt by updateSubtitle and handed to the participant list
     * screens; it stays null until a group subtitle has been built.
     */
    private ArrayList<ContactRecord> participants;
    /**
     * Last presence stored. updatePresence keeps the old value when passed null, and
     * showPresenceStatus replaces it with a placeholder built from a status.
     */
    private PresenceBean presence;
    /**
     * queryString and actionString come from the chatwindowBundle. A non-empty queryString makes
     * the conversation's own message id pending, and actionString "join" triggers autoJoinRoom
     * once the views are bound.
     */
    private String queryString, pendingMsgId, actionString;
    private ChatDetailsViewModel detailsViewModel;
    private ContactViewModel contactViewModel;
    /**
     * Display height in pixels, refreshed on configuration change; the keyboard detector compares
     * the visible window frame against it.
     */
    private int screenHeight;

    private View rootView, joinRoomParent, composeView, readOnlyView;
    private RelativeLayout webexJoinLayout;
    private RecyclerView chatList;
    private LinearLayoutManager layoutManager;
    private ChatAdapter adapter;
    private ArrayList<ChatItem> messages;
    private EditText messageEdit;
    private ImageView avatarView, broadcastIcon, helpIcon;
    private TextView titleView, subtitleView, sendButton, joinRoomButton, replyToView, webexMeetingText;
    private Button webexJoinButton;
    private TextView readOnlyMessage;
    private Toolbar toolbar;
    /**
     * Created in onCreateView and registered with MessageStore and IntentRouter in onStart; its
     * callbacks are delivered on handler.
     */
    private ContentObserver contentObserver = null;
    /**
     * Bound to the looper of the thread that creates the fragment. The delayed bind and the
     * observer's delayed refresh are posted here, and onDestroyView cancels all of them together.
     */
    private Handler handler = new Handler();
    /**
     * Read from the pagingEnabled argument; while true, updateTitle leaves the title and the
     * presence subtitle untouched.
     */
    private boolean pagingEnabled = false;
    /**
     * Built lazily by the first setupNavigation call and reused by later calls.
     */
    private View.OnClickListener backClickListener;
    /**
     * Subscription to the keyboard Observable. It is created in onStart when absent or disposed,
     * and disposed in onStop, which also removes the layout listener.
     */
    private Disposable layoutDisposable;

    private MessageStore messageStore;
    /**
     * Set by xsiObserver and used for room calls, user calls and the room-call menu checks, so
     * those see null until the contact lookup delivers.
     */
    private XsiContact xsiInfo;

    /**
     * Gate for the Send button, checked by the text watcher on every edit together with the text
     * being non-empty.
     */
    private boolean sendEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is requested here; bindViews turns it off again in split view and
        // drives the toolbar menu directly.
        setHasOptionsMenu(true);
        screenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null root and attach false, so layout params from the container are not
        // applied to the root view.
        rootView = inflater.inflate(R.layout.chat_layout, null, false);
        // The observer and the store must exist before onStart registers them, and
        // loadConversation (called from onViewCreated) reads messageStore right away.
        contentObserver = new ChatContentObserver(handler);
        messageStore = MessageStore.getInstance();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered under the class simple name, and onStop removes it using that same key.
        if (messageStore != null) {
            messageStore.addObserver(ChatFragment.class.getSimpleName(), contentObserver);
        }

        IntentRouter.getInstance().registerObserver(contentObserver);
        // joinRoomButton is assigned only by bindViews, so the first start, which comes before the
        // delayed bind, skips this. Later starts bring the group footer back in line with the room
        // state.
        if (joinRoomButton != null) {
            refreshGroupChatState();
        }
        // Called on every start; subscribeKeyboard does nothing while a live subscription already
        // exists.
        subscribeKeyboard();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (messageStore != null) {
            messageStore.removeObserver(ChatFragment.class.getSimpleName());
        }
        // The IntentRouter registration is removed only while the activity is present, not
        // finishing and not signing out; otherwise it is left in place.
        if ((getActivity() != null & !getActivity()
                .isFinishing()) && !((HomeScreenActivity) getActivity()).isSigningOut()) {
            IntentRouter.getInstance().unregisterObserver(contentObserver);
        }
        // Disposing cancels the emitter, and its cancellable removes the global layout listener
        // from rootView.
        if (layoutDisposable != null && !layoutDisposable.isDisposed()) {
            layoutDisposable.dispose();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        AnalyticsTracker.getInstance().trackScreen("Conversation Details");
        super.onViewCreated(view, savedInstanceState);
        // Both view models are scoped to the fragment, so they outlive view recreation for as long
        // as the fragment lives.
        detailsViewModel = ViewModelProviders.of(this).get(ChatDetailsViewModel.class);
        contactViewModel = ViewModelProviders.of(this).get(ContactViewModel.class);

        Bundle args = getArguments();
        // Without arguments nothing is loaded and no views are bound, because bindViews runs only
        // from loadConversation.
        if (args != null) {
            pagingEnabled = args.getBoolean("pagingEnabled", false);
            message = (MessageBean) args.getSerializable("messageBean");
            loadConversation();
        }
    }

    /**
     * Resolves the conversation and its addressing, then schedules the view binding. The stored
     * copy of the message is preferred over the argument so that later state is seen. remoteId is
     * the other party for one-to-one chats. For groupchat it becomes the room id when
     * CallStateManager knows one, and otherwise the window id. Needs a non-null message argument
     * and the chatwindowBundle. messageObserver also reruns it for each new non-null MessageBean,
     * which schedules another bind.
     */
    private void loadConversation() {
        MessageBean oldmessage = messageStore.getMessage(message.getMsgId());
        if (oldmessage != null) {
            // For SMS, the argument's custom type is written onto the stored copy, so chatType
            // below reads SMS even if the store holds another type.
            if ("SMS".equalsIgnoreCase(message.getCustomType())) {
                oldmessage.setType(message.getCustomType());
            }
            message = oldmessage;
        } else {
            message = new MessageBean(message);
        }
        windowId = message.getWindowId();
        domain = message.getDomain();
        chatType = message.getType();
        // isSentByMe decides the direction: for an outgoing message the other party is the
        // recipient, and for an incoming one it is the sender.
        if (AppUtils.isSentByMe(message)) {
            remoteId = message.getTo();
        } else {
            remoteId = message.getFrom();
        }

        // Example: for a groupchat message from owner X, if getRoomId returns R then remoteId
        // becomes R; if it returns null, remoteId falls back to the windowId.
        if ("groupchat".equalsIgnoreCase(chatType)) {
            String roomId = CallStateManager.getInstance().getRoomId(null, remoteId);
            if (roomId != null) {
                remoteId = roomId;
            } else {
                remoteId = message.getWindowId();
            }
        }
        // The chatwindowBundle argument must be present, because the bundle is dereferenced
        // directly in the next line.
        Bundle bundle = getArguments().getBundle("chatwindowBundle");
        queryString = (String) bundle.get("queryString");
        actionString = (String) bundle.get("actionString");
        // A search query marks this conversation's own message as the scroll target;
        // scrollToMessage consumes it on the first non-empty list.
        if (!TextUtils.isEmpty(queryString)) {
            pendingMsgId = message.getMsgId();
        }
        if (!TextUtils.isEmpty(chatType) && ("groupalias".equalsIgnoreCase(chatType)
                || "groupalert".equalsIgnoreCase(chatType)
                || "groupbroadcast".equalsIgnoreCase(chatType))) {
            memberList = message.getMemberList();
        }
        if (message != null) {
            // For groupchat the lookup uses the owner side of the message, and for other types the
            // contact id. The resulting contact feeds xsiInfo and AppUtils.setXsiContact for later
            // calls.
            String contactId = "groupchat".equalsIgnoreCase(chatType) ? (message.isSender() ? message
                    .getTo() : message.getFrom()) : message.getContactId();
            contactViewModel.getXsiContact(contactId).observe(this, xsiObserver);
        }

        // Bind the views after a short delay, then start observing the conversation
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have lost its arguments or activity during the 210 ms wait;
                // binding is skipped in that case.
                if (getArguments() != null && getActivity() != null) {
                    bindViews(getView());

                    // The list observer is tied to the fragment's lifecycle, not the view's, and
                    // every later list change goes through onMessagesChanged.
                    detailsViewModel.getMessages(windowId).observe(ChatFragment.this, listObserver);

                    // The join runs only after binding, because autoJoinRoom reads the
                    // joinRoomParent visibility that refreshGroupChatState sets during the bind.
                    if (!TextUtils.isEmpty(actionString)
                            && actionString.equalsIgnoreCase("join")) {
                        autoJoinRoom();
                    }
                }
            }
        }, 210);
        // These run immediately, before the delayed bind. refreshRoomInfo asks for room details
        // only when the room is already active.
        checkPaging();
        refreshRoomInfo();
    }

    /**
     * Fetches room details keyed by remoteId, and only for an active room. It is called on load
     * and whenever refreshGroupChatState finds the room active.
     */
    private void refreshRoomInfo() {
        if (IntentRouter.getInstance().isRoomActive(remoteId)) {
            IntentRouter.getInstance().fetchRoomInfo(remoteId, null);
        }
    }

    /**
     * Wires the toolbar taken from the parent ChatHostFragment, plus the compose bar, list and
     * footer taken from the view, then sets the title and footer by chat type. It runs from the
     * delayed Runnable in loadConversation, so every view field is null before then. Each call
     * builds a new empty adapter, which is filled only by the next list observer callback. The
     * parameter shadows the rootView field: most lookups use the parameter, while the background
     * colour and broadcastIcon use the field. The parent fragment must be a ChatHostFragment.
     */
    public void bindViews(View rootView) {

        Bundle bundle = getArguments();
        int fragmentId = -1;
        boolean inSplitView = false;

        if (bundle != null) {
            Bundle chatWindowBundle = bundle.getBundle("chatwindowBundle");
            fragmentId = chatWindowBundle.getInt("fragmentId", -1);

            // A fragmentId of 2009 in the chatwindowBundle selects split view; a missing key keeps
            // -1 and the normal options menu.
            if (fragmentId == 2009) {
                inSplitView = true;
            }
        }

        toolbar = ((ChatHostFragment) getParentFragment()).getToolbar();
        // In split view the fragment stops contributing to the activity options menu. It clears
        // whatever the shared toolbar held, inflates main_menu into it, and prepares that menu
        // once by hand.
        if (inSplitView) {
            setHasOptionsMenu(false);
            toolbar.collapseActionView();
            if (toolbar.getMenu() != null) {
                toolbar.getMenu().clear();
            }
            toolbar.inflateMenu(R.menu.main_menu);
            onPrepareOptionsMenu(toolbar.getMenu());
        }
        // Toolbar item clicks are routed to onOptionsItemSelected in both modes, so a single
        // switch handles them.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return ChatFragment.this.onOptionsItemSelected(item);
            }
        });
        titleView = toolbar.findViewById(R.id.toolbar_title);
        titleView.setOnClickListener(this);
        subtitleView = toolbar.findViewById(R.id.toolbar_subtitle);
        subtitleView.setOnClickListener(this);
        subtitleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        sendButton = rootView.findViewById(R.id.sendMessage);
        sendButton.setOnClickListener(this);
        rootView.findViewById(R.id.sendMediaLayout).setOnClickListener(this);
        rootView.findViewById(R.id.voiceCommandMsg).setOnClickListener(this);
        // Send starts disabled; the text watcher below enables it once there is text and
        // sendEnabled holds.
        sendButton.setEnabled(false);
        this.rootView.setBackgroundColor(Branding.resolveColor(getHostContext(), R.color.ChatBackground));

        composeView = rootView.findViewById(R.id.composeView);
        readOnlyView = rootView.findViewById(R.id.readOnlyView);
        readOnlyView.setOnClickListener(this);
        Branding.setViewBackgroundColor(getContext(), readOnlyView, R.color.IncomingChatBalloonBackground);

        helpIcon = (ImageView) rootView.findViewById(R.id.help);
        AppUtils.tintImage(helpIcon, R.color.PrimaryBackground);
        readOnlyMessage = (TextView) rootView.findViewById(R.id.readOnlyMessage);
        messageEdit = rootView.findViewById(R.id.messageComposeEdtText);
        messageEdit.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_CLASS_TEXT);

        joinRoomParent = rootView.findViewById(R.id.joinRoomParent);
        joinRoomButton = rootView.findViewById(R.id.joinRoomButton);
        joinRoomButton.setTextColor(Branding.resolveColor(getContext(), R.color
                .TertiaryBackground));
        joinRoomButton.setText(R.string.join_room);
        joinRoomButton.setOnClickListener(this);

        webexJoinLayout = (RelativeLayout) rootView.findViewById(R.id.webexJoinRoomLayout);
        webexJoinButton = rootView.findViewById(R.id.webexJoinRoomButton);
        webexJoinButton.setTextColor(Branding.resolveColor(getContext(), R.color
                .PrimaryButtonReverse));
        webexJoinButton.setOnClickListener(this);
        webexMeetingText = rootView.findViewById(R.id.webex_meeting);
        Branding.applyPrimaryButtonTheme(getActivity(), webexJoinButton);

        // sendEnabled is narrowed only while it is still true. Once false, it stays false for the
        // fragment's life, even if the chat feature or send permission changes later.
        if (sendEnabled) {
            sendEnabled = FeatureConfig.getInstance().isChatEnabled() && AppUtils
                    .canSendMessages();
        }

        messageEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing a single space enables Send because isEmpty checks only length;
                // onClick then drops the text because it trims to empty.
                if (!TextUtils.isEmpty(s.toString())
                        && sendEnabled) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }
        });

        View viewContent = rootView.findViewById(R.id.list_content_view);
        viewContent.setOnClickListener(this);

        chatList = rootView.findViewById(R.id.chat_listView);
        chatList.setBackgroundColor(Branding.resolveColor(getHostContext(), R.color.ChatBackground));
        broadcastIcon = (ImageView) this.rootView.findViewById(R.id.broadcast);
        // A new list and adapter are created on each bind. The adapter receives queryString and
        // this fragment. onClick handles row ids such as chatProfile and msgSendErrorImg, which
        // read a MessageBean from the view's tag.
        messages = new ArrayList<>();
        adapter = new ChatAdapter(getActivity(), messages,
                queryString, this);
        layoutManager = new LinearLayoutManager(getHostContext());
        // Items fill from the top; reaching the newest message relies on the scroll in
        // scrollToMessage.
        layoutManager.setStackFromEnd(false);
        // Only the last adapter position gets 60 extra bottom pixels, in raw pixels and not
        // density scaled. Example: with 10 items, only position 9 gets the gap.
        chatList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                if (position == Objects.requireNonNull(parent.getAdapter()).getItemCount() - 1) {
                    outRect.bottom = 60;
                }
            }
        });
        chatList.setLayoutManager(layoutManager);
        chatList.setItemAnimator(new DefaultItemAnimator());
        chatList.addItemDecoration(new ChatDividerDecoration(getContext(), R.drawable.chat_list_divider));
        chatList.setAdapter(adapter);

        // Change animations are turned off and change and move durations set to zero, so the full
        // notifyDataSetChanged on every list update redraws rows without animating them.
        RecyclerView.ItemAnimator animator = chatList.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            ((SimpleItemAnimator) animator).setChangeDuration(0);
            ((SimpleItemAnimator) animator).setMoveDuration(0);
        }

        replyToView = (TextView) rootView.findViewById(R.id.replyTo);
        replyToView.setTextColor(Branding.resolveColor(getContext(), R.color.PrimaryButton));

        checkPaging();

        // updateTitle runs before the type-specific block below, so the SMS branch overrides its
        // title with remoteId.
        updateTitle(message);
        AppUtils.tintImage(broadcastIcon, R.color.DimmedText);

        if (!TextUtils.isEmpty(chatType)) {
            AppLog.info(TAG, "Chat Type " + chatType);
            // SMS shows the raw remote address as the title and a fixed SMS subtitle, with an SMS
            // compose hint.
            if ("SMS".equalsIgnoreCase(chatType)) {
                if (avatarView != null) {
                    avatarView.setVisibility(View.GONE);
                }
                messageEdit.setHint(R.string.new_sms_message_hint);
                titleView.setText(remoteId);
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(getString(R.string.sms_message));
            } else if (chatType.equalsIgnoreCase("chat")
                    || chatType.equalsIgnoreCase("groupalias")) {
                readOnlyView.setVisibility(View.GONE);
                composeView.setVisibility(View.VISIBLE);
                messageEdit.setHint(getString(R.string.chat_hint));
                broadcastIcon.setVisibility(View.GONE);
            } else if (chatType.equalsIgnoreCase("groupbroadcast")
                    && !getResources().getBoolean(R.bool.disableBroadcast)) {
                // Only the sender of a broadcast gets the compose bar. Recipients get the one-way
                // read-only bar without the info dialog and, when the sender is known, a Reply to
                // link that opens a one-to-one chat through replyToSender. When disableBroadcast
                // is true, broadcast types fall through to the final read-only branch instead.
                if (AppUtils.isSentByMe(message)) {
                    readOnlyView.setVisibility(View.VISIBLE);
                    composeView.setVisibility(View.VISIBLE);
                    messageEdit.setHint(getString(R.string.broadcast_hint));
                    broadcastIcon.setVisibility(View.VISIBLE);
                } else {
                    composeView.setVisibility(View.GONE);
                    readOnlyView.setVisibility(View.VISIBLE);
                    readOnlyView.setOnClickListener(null);
                    readOnlyMessage.setText(getString(R.string.one_way));
                    readOnlyMessage.setTextColor(Branding.resolveColor(readOnlyMessage.getContext(),
                            R.color.DimmedText));
                    helpIcon.setVisibility(View.GONE);
                    if (message != null && !TextUtils.isEmpty(message.getFrom())) {
                        // The reply link names displayName when updateTitle found one, and
                        // otherwise the raw sender id.
                        String replyToSender = String.format(getString(R.string.reply_to),
                                (!TextUtils.isEmpty(displayName) ? displayName : message.getFrom()));
                        replyToView.setText(replyToSender);
                        replyToView.setVisibility(View.VISIBLE);
                        replyToView.setOnClickListener(this);
                    }
                }
            } else if (chatType.equalsIgnoreCase("groupalert")
                    && !getResources().getBoolean(R.bool.disableBroadcast)) {
                // groupalert mirrors the broadcast rules: senders compose, recipients see the
                // one-way bar; no reply link is offered.
                if (AppUtils.isSentByMe(message)) {
                    readOnlyView.setVisibility(View.GONE);
                    composeView.setVisibility(View.VISIBLE);
                    messageEdit.setHint(getString(R.string.broadcast_hint));
                    broadcastIcon.setVisibility(View.VISIBLE);
                } else {
                    composeView.setVisibility(View.GONE);
                    readOnlyView.setVisibility(View.VISIBLE);
                    readOnlyMessage.setText(R.string.one_way);
                    readOnlyView.setOnClickListener(null);
                    readOnlyMessage.setTextColor(Branding.resolveColor(
                            readOnlyMessage.getContext(), R.color.DimmedText));
                    helpIcon.setVisibility(View.GONE);
                }
            } else if (chatType.equalsIgnoreCase("groupchat")) {
                // For room chats the footer depends on room type and whether the room is active,
                // which refreshGroupChatState decides.
                refreshGroupChatState();
            } else {
                // Any other type, including groupchatad and broadcast types when disableBroadcast
                // is set, is read-only. The help icon and the info dialog on tap are offered for
                // every type except groupbroadcast and groupalert.
                composeView.setVisibility(View.GONE);
                readOnlyView.setVisibility(View.VISIBLE);
                readOnlyView.setOnClickListener((!("groupbroadcast".equalsIgnoreCase(chatType))
                        && !("groupalert".equalsIgnoreCase(chatType))) ? this : null);
                readOnlyMessage.setText(getString(R.string.read_only));
                readOnlyMessage.setTextColor(Branding.resolveColor(readOnlyMessage.getContext(),
                        R.color.DimmedText));
                helpIcon.setVisibility(("groupbroadcast".equalsIgnoreCase(chatType) || ("groupalert".equalsIgnoreCase(chatType))) ? View
                        .GONE : View.VISIBLE);
            }
        }

        // The key listener does not check the key action, so it sees both down and up events for
        // Enter. After the first click sends and clears the box, Send is disabled, and the up
        // event falls through to default handling.
        if (AppUtils.isEnterToSendEnabled()) {
            messageEdit.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (sendButton.isEnabled() && keyCode == KeyEvent.KEYCODE_ENTER) {
                        sendButton.performClick();
                        return true;
                    }
                    return false;
                }
            });
            messageEdit.setOnEditorActionListener(AppUtils.getEditorActionListener(messageEdit));
        }
    }

    /**
     * Only one-to-one chats show presence. With no network the subtitle is hidden; otherwise the
     * last stored presence is shown again.
     */
    private void refreshPresence() {
        if (getActivity() == null) {
            return;
        }

        if (!TextUtils.isEmpty(chatType) && "chat".equalsIgnoreCase(chatType)) {
            if (!NetworkChecker.getInstance().isConnected(getActivity())) {
                subtitleView.setVisibility(View.GONE);
            } else {
                updatePresence(presence);
            }
        }
    }

    /**
     * Builds the context menus this fragment opens: the media menu (with its clear item hidden)
     * for sendMedia, and the dialing service menu for the root view or the call button. For
     * dialing menus, the Bundle stored on the view under R.id.data is attached to each item in an
     * Intent, and onMenuItemClick reads it to choose between room and person calls.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        if (v.getId() == R.id.sendMedia) {
            menu.setHeaderTitle(getString(R.string.send_media));
            inflater.inflate(R.menu.user_profile_menu, menu);
            menu.findItem(R.id.clear).setVisible(false);
        }
        Bundle bundle = null;
        if ((v == rootView) || (v.getId() == R.id.action_call)) {
            inflater.inflate(R.menu.dialing_service_menu, menu);
            bundle = (Bundle) v.getTag(R.id.data);
        }
        // Every item gets this fragment as its listener; the Intent is attached only when a data
        // Bundle was found.
        int size = menu.size();
        for (int indx = 0; indx < size; indx++) {
            if (bundle != null) {
                Intent intent = new Intent();
                intent.putExtra("menuItemView", bundle);
                menu.getItem(indx).setIntent(intent);
            }
            menu.getItem(indx).setOnMenuItemClickListener(this);
        }

    }

    private void checkPaging() {
        boolean paging = pagingEnabled;
    }

    /**
     * Resolves contact details for the header and fills the title and subtitle by chat type, then
     * calls updateSubtitle. It returns early once the fragment is detached or being removed.
     * displayName falls back to the contact id when no name is found. Because it is a field, a
     * name found earlier stays in place even if a later lookup fails.
     */
    void updateTitle(MessageBean message) {
        if (getActivity() == null) {
            return;
        }

        if (isRemoving()) {
            return;
        }

        // Group chats resolve the contact from the room owner (the recipient of the user's own
        // message, else the sender) and others from the contact id.
        // SMS falls back to the SMS contact book. statusText is only refreshed when a directory
        // contact is found.
        if (!TextUtils.isEmpty(chatType)) {
            String contactID = null;
            if ("groupchat".equalsIgnoreCase(chatType)) {
                contactID = message.isSender() ? message.getTo() : message.getFrom();
            } else {
                contactID = message.getContactId();
            }
            ContactRecord contact = null;
            if (!TextUtils.isEmpty(contactID)) {
                contact = ContactConverter.getInstance().getContact(contactID);
            }
            if (contact == null) {
                if (chatType.equalsIgnoreCase("SMS")) {
                    contact = ContactConverter.getInstance().getSmsContact(message.getContactId());
                }
            } else {
                statusText = contact.getPresenceInfo() != null ? contact.getPresenceInfo().getStatusText() : null;
            }
            if (contact != null) {

                // The call number falls back to the contact's default number when the preferred
                // lookup returns nothing. callNumber keeps its old value when no contact is
                // found.
                callNumber = AppUtils.getCallNumber(contact,
                        2, true);
                if (TextUtils.isEmpty(callNumber)) {
                    callNumber = AppUtils.getDefaultNumber(contact);
                }

                displayName = AppUtils.getDisplayName(contact);
            }

            if (TextUtils.isEmpty(displayName)) {
                displayName = message.getContactId();
            }

            // While paging is on, the title and presence subtitle are left as they are; only
            // updateSubtitle below can change the subtitle.
            if (!pagingEnabled) {
                subtitleView.setVisibility(View.GONE);
                // Types are checked in this order. groupchatad is tested on message.getType rather
                // than chatType, and chat and SMS fall to the last branch, which shows presence.
                if (chatType.equalsIgnoreCase("groupalias")) {
                    titleView.setText(getString(R.string.group_messaging));
                    subtitleView.setVisibility(View.GONE);
                } else if (chatType.equalsIgnoreCase("groupbroadcast")
                        || chatType.equalsIgnoreCase("groupalert")) {
                    if (AppUtils.isSentByMe(message)) {
                        // isCompanyBroadcast on the recipient picks the company title. The
                        // subtitle string is chosen by message type: broadcast_with_reply for
                        // groupbroadcast, and broadcast_one_way_message otherwise.
                        if (AppUtils.isCompanyBroadcast(message.getTo())) {
                            titleView.setText(getString(R.string.company_broadcast));
                        } else {
                            titleView.setText(getString(R.string.broadcast));
                        }
                        subtitleView.setVisibility(View.VISIBLE);
                        if (message != null && message.getType().equalsIgnoreCase("groupbroadcast")) {
                            subtitleView.setText(R.string.broadcast_with_reply);
                        } else {
                            subtitleView.setText(R.string.broadcast_one_way_message);
                        }
                    } else {
                        // Recipients of a broadcast see the sender's name, and the status text
                        // only when updateTitle found one.
                        titleView.setText(displayName);
                        if (!TextUtils.isEmpty(statusText)) {
                            subtitleView.setText(statusText);
                            subtitleView.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (message.getType().equalsIgnoreCase("groupchatad")) {
                    titleView.setText(getString(R.string.group_chat));
                    subtitleView.setVisibility(View.GONE);
                } else if ("groupchat".equalsIgnoreCase(chatType)) {
                    // The user's own room is recognised by comparing the owner id with the
                    // signed-in user id, ignoring case; any other room uses others_room formatted
                    // with the owner's name.
                    if (contactID.equalsIgnoreCase(ApiClient.getInstance().getUserId())) {
                        titleView.setText(getString(R.string.my_room));
                    } else {
                        titleView.setText(String.format(
                                getString(R.string.others_room), displayName));
                    }

                } else {
                    titleView.setText(displayName);
                    // With no presence yet, a pending status is shown, and showPresenceStatus also
                    // stores it as a placeholder presence.
                    if (presence == null) {
                        showPresenceStatus(PresenceBean.Status.PRESENCE_PENDING);
                    } else {
                        updatePresence(presence);
                    }
                }
            }
        }

        updateSubtitle(message);
    }

    /**
     * Lists group members in the subtitle. It always does so for groupalias, and for
     * groupbroadcast or groupalert only when the user sent the message and it is not a company
     * broadcast. Members other than the user are collected into participants. The first two names
     * are joined with a comma and the rest are counted. If no text is built, the subtitle is left
     * as updateTitle set it.
     */
    public void updateSubtitle(MessageBean msg) {
        if (!TextUtils.isEmpty(chatType)) {
            String participantText = "";
            boolean showSubtitleText = chatType.equalsIgnoreCase("groupalias");

            if (!showSubtitleText) {
                showSubtitleText = chatType.equalsIgnoreCase("groupbroadcast")
                        || chatType.equalsIgnoreCase("groupalert");
                if (showSubtitleText) {
                    showSubtitleText = !AppUtils.isCompanyBroadcast(msg.getTo());
                    if (showSubtitleText && !AppUtils.isSentByMe(msg)) {
                        showSubtitleText = false;
                    }
                }
            }

            if (showSubtitleText) {
                List<GroupMember> participantList = msg.getMemberList();
                // The existing list is cleared and reused rather than replaced.
                if (participants == null) {
                    participants = new ArrayList<>();
                } else {
                    participants.clear();
                }
                int count = 0;
                if (participantList != null) {
                    ContactRecord contact = null;
                    for (int i = 0; i < participantList.size(); i++) {
                        GroupMember member = participantList.get(i);
                        String participantId = member.getMemberId();
                        if (participantId.equalsIgnoreCase(ApiClient.getInstance()
                                .getUserId())) {
                            continue;
                        }
                        contact = ContactConverter.getInstance().getContact(
                                participantId);
                        // The lookup tries the contact id, then the user id, and finally builds a
                        // bare record carrying the id in both fields, so each non-self member gets
                        // an entry.
                        if (contact == null) {
                            contact = ContactConverter.getInstance().getContactByUserId(
                                    participantId);
                        }
                        if (contact == null) {
                            contact = new ContactRecord();
                            contact.setContactId(participantId);
                            contact.setUserId(participantId);
                        }
                        // Name preference is first name, then last name, then
                        // AppUtils.getContactName; if all are empty, the raw id goes into the
                        // text.
                        String displayName = contact.getFirstName();
                        if (TextUtils.isEmpty(displayName)) {
                            displayName = contact.getLastName();
                        }

                        if (TextUtils.isEmpty(displayName)) {
                            displayName = AppUtils.getContactName(contact, true);
                        }

                        // Only the first two names go into the text, but every non-self member is
                        // added to participants.
                        if (count < 2) {
                            if (count > 0) {
                                participantText += ", ";
                            }
                            if (!TextUtils.isEmpty(displayName)) {
                                participantText += displayName;
                            } else {
                                participantText += participantId;
                            }
                            count++;
                        }
                        participants.add(contact);
                    }
                    // Example: five other members give a size of 5, so the text becomes the two
                    // names passed to group_name_more_user with "3".
                    if (participants.size() - 2 > 0) {
                        participantText = String.format(getString(R.string.group_name_more_user), participantText, String.valueOf(participants.size() - 2));
                    }
                }
            }

            // setTitleTextSize requires the activity to be a HomeScreenActivity; it is called only
            // when subtitle text was built.
            if (subtitleView != null && !TextUtils.isEmpty(participantText)) {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(participantText);

                ((HomeScreenActivity) getActivity()).setTitleTextSize(subtitleView, titleView);
            }
        }
    }

    /**
     * Network changes only re-evaluate presence; nothing else in the header is reloaded.
     */
    @Override
    public void onNetworkStateChanged(boolean available) {
        refreshPresence();
    }

    private final Observer<List<ChatItem>> listObserver = new Observer<List<ChatItem>>() {
        @Override
        public void onChanged(@Nullable List<ChatItem> list) {
            onMessagesChanged(list);
        }
    };

    /**
     * Replaces the adapter contents wholesale and scrolls once layout is done. A null or empty
     * list clears the adapter without calling notifyDataSetChanged here. When a call dialog
     * fragment exists but its dialog is not showing, and this window has unread messages, the
     * window's notification state is set to 2 in the store and in MessagingFragment.
     */
    public void onMessagesChanged(final List<ChatItem> list) {
        if (adapter != null) {
            adapter.getItemCount();
            adapter.clear();

            if (list != null && list.size() > 0) {
                onListUpdate();
                adapter.setItems(list);
                adapter.notifyDataSetChanged();
                // The scroll is posted so it runs after the RecyclerView has laid out the new
                // items.
                chatList.post(new Runnable() {

                    @Override
                    public void run() {
                        scrollToMessage(list);
                    }
                });
                CallFragmentBase callDialog = (CallFragmentBase) getActivity()
                        .getSupportFragmentManager().findFragmentByTag(
                                "calldialogfragment");

                if (getActivity() != null && !getActivity().isFinishing()
                        && callDialog != null
                        && callDialog.getDialog() != null
                        && !callDialog.getDialog().isShowing()) {
                    int unreadMsgsCount = MessageStore.getInstance()
                            .getUnreadCount(message.getWindowId());
                    if (message != null && unreadMsgsCount > 0) {
                        messageStore.setNotificationState(message.getWindowId(),
                                2);
                        MessagingFragment messagingFragment = (MessagingFragment) getActivity()
                                .getSupportFragmentManager().findFragmentByTag(
                                        MessagingFragment.TAG);
                        if (messagingFragment != null) {
                            messagingFragment.updateReadState(message.getWindowId(),
                                    2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads the whole conversation when a non-null MessageBean arrives; null values are ignored.
     */
    private final Observer messageObserver = new Observer<MessageBean>() {
        @Override
        public void onChanged(@Nullable MessageBean msg) {
            handleMessage(msg);
        }

        public void handleMessage(@Nullable MessageBean msg) {
            if (msg != null) {
                message = msg;
                loadConversation();
            }
        }
    };

    /**
     * Stores the looked-up contact in xsiInfo and in AppUtils; a null value is passed on as well.
     */
    private final Observer<XsiContact> xsiObserver = new Observer<XsiContact>() {
        @Override
        public void onChanged(@Nullable XsiContact info) {
            handleXsiInfo(info);
        }

        public void handleXsiInfo(@Nullable XsiContact info) {
            xsiInfo = info;
            AppUtils.setXsiContact(xsiInfo);
        }
    };

    /**
     * With a pending message id, scrolls to the first MessageBean carrying that id and then clears
     * the id, so later updates go to the bottom; if nothing matches, no scroll happens on that
     * update. Without a pending id it scrolls to the last item. Example: 20 items and no pending
     * id scroll to position 19.
     */
    private void scrollToMessage(List<ChatItem> items) {
        if (items.size() > 0) {
            if (pendingMsgId != null) {

                for (int i = 0; i < items.size(); i++) {
                    if ((items.get(i) instanceof MessageBean)) {
                        MessageBean msg = (MessageBean) items.get(i);
                        if (msg.getMsgId().equals(pendingMsgId)) {
                            chatList.scrollToPosition(i);
                            break;
                        }
                    }
                }
                pendingMsgId = null;
            } else {
                chatList.scrollToPosition(items.size() - 1);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.toolbar_title: {
                // The title opens the profile of the other party: the recipient when the user sent
                // the message, and the sender otherwise.
                String contactId = message.isSender() ? message.getTo() : message.getFrom();
                openContactProfile(contactId);
                break;
            }
            case R.id.toolbar_subtitle: {
                AppLog.debug(TAG, "Onclick of toolbar Subtitle to show Participants");
                openParticipantsList();
                break;
            }
            case R.id.sendMessage: {
                String txt = messageEdit.getText().toString();
                // Whitespace-only text is not sent, even though the Send button was enabled for
                // it.
                if (txt.trim().length() > 0) {
                    sendMessage(txt, null);
                } else {
                    AppLog.debug(TAG, "Empty chat messages are ignored.");
                }
                break;
            }
            // Taps on list rows or on the empty list area only clear the adapter's selection.
            case R.id.timeGap:
            case R.id.roomInfoView:
            case R.id.baloonRootItem:
            case R.id.incoming_root:
            case R.id.list_content_view: {
                if (adapter != null) {
                    adapter.clearSelection();
                }
                break;
            }

            case R.id.chatProfile: {
                MessageBean memberInfo = (MessageBean) v.getTag();
                openParticipantProfile(memberInfo);
                break;
            }

            case R.id.msgSendErrorImg: {
                showRetryDialog(v);
                break;
            }
            case R.id.readOnlyView: {
                ((BaseActivity) getActivity())
                        .showInfoDialog(
                                getString(R.string.read_only_chat),
                                getString(R.string.read_only_message));
                break;
            }

            // Group chats with dialing services open the dialing menu with dialRoom set, which
            // onMenuItemClick reads later; without dialing services the room is called through
            // xsiInfo. Other chats dial callNumber as last set by updateTitle, using call type 1.
            case R.id.action_call: {
                if (chatType.equalsIgnoreCase("groupchat")) {
                    if (CallLauncher.getInstance().hasDialingServices()) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("dialRoom", true);
                        AppUtils.showDialingMenu(this, v, bundle);
                    } else {
                        CallLauncher.getInstance().callRoom(getActivity(), xsiInfo, 1);
                    }
                } else {
                    CallLauncher.getInstance().callNumber(getActivity(), callNumber,
                            1);
                }
                break;
            }

            case R.id.sendMedia: {
                AppLog.debug(TAG, "Onclick of Camera Icon");
                AppUtils.showMediaMenu(this, v);
                break;
            }

            case R.id.sendMediaLayout: {
                AppUtils.showMediaMenu(this, v.findViewById(R.id.sendMedia));
                break;
            }

            case R.id.voiceCommandMsg: {
                AppLog.debug(TAG, "Onclick of Voice Icon");
                // The recognizer is asked for up to five free-form en-US results; the answer
                // arrives in onActivityResult under request code 1234.
                Intent speechIntent = new Intent(
                        RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                        getString(R.string.speak_now));
                speechIntent.putExtra(
                        RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                speechIntent.putExtra(
                        RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                        "en-US");
                startActivityForResult(speechIntent, 1234);
                break;
            }

            case R.id.replyTo: {
                replyToSender();
                break;
            }

            // The room to join is the owner side of the message. Room type 1 goes through
            // IntentRouter; other types open the URL from getWebexUrl, or show a toast when there
            // is none.
            case R.id.joinRoomButton: {
                AppLog.debug(TAG, "Onclick of Join Room");
                String roomId = message.isSender() ?
                        message.getTo() : message.getFrom();

                int roomType = CallStateManager.getInstance().getRoomType(roomId);

                // For type 1, the button changes to the joining label and a progress dialog shows
                // until the join Observable reports; both callbacks hide the dialog, and the error
                // path restores the join footer.
                if (roomType == 1) {
                    joinRoomButton.setVisibility(View.VISIBLE);
                    joinRoomButton.setText(R.string.joining_room);

                    Observable roomJoinObservable =
                            IntentRouter.getInstance().joinRoom(getActivity(), roomId, remoteId, null);
                    AppUtils.showProgress(getActivity(), "");
                    roomJoinObservable.subscribe(roomJoinSuccess -> onRoomJoined(roomJoinSuccess), roomJoinError -> onRoomJoinError(roomJoinError));
                } else {
                    String webexUrl = CallStateManager.getInstance().getWebexUrl(null, roomId);
                    if (!TextUtils.isEmpty(webexUrl)) {
                        AppUtils.openUrl(webexUrl);
                    } else {
                        AppLog.debug(TAG, "Webex url is empty");
                        Toast.makeText(getActivity(), getString(R.string.room_info_not_available),
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.webexJoinRoomButton: {
                AppLog.debug(TAG, "Onclick of Webex Metting Room");
                String teamSpaceId = message.isSender() ?
                        message.getTo() : message.getFrom();
                String webexUrl = CallStateManager.getInstance().getWebexUrl(null, teamSpaceId);
                if (!TextUtils.isEmpty(webexUrl)) {
                    AppUtils.openUrl(webexUrl);
                } else {
                    AppLog.debug(TAG, "Webex url is empty");
                    Toast.makeText(getActivity(), getString(R.string.room_info_not_available),
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows a failure toast and hides progress. If the room is still not active, it restores the
     * join footer and resets the button label from joining back to join.
     */
    private void onRoomJoinError(Object roomJoinError) throws Exception {
        Toast.makeText(getActivity(), getString(R.string.unable_to_process), Toast.LENGTH_LONG).show();
        AppUtils.hideProgress();
        if (!IntentRouter.getInstance().isRoomActive(remoteId)) {
            composeView.setVisibility(View.GONE);
            setJoinRoomVisibility(View.VISIBLE);
            joinRoomButton.setText(R.string.join_room);
        }
    }

    /**
     * Success only hides progress. The footer changes when a mucroomlistupdate notification
     * reaches the content observer, which runs refreshGroupChatState.
     */
    private static void onRoomJoined(Object room) throws Exception {
        AppUtils.hideProgress();
    }

    @Override
    protected boolean handleMenuItem(MenuItem menuItem) {
        return false;
    }

    /**
     * The call item is the only id reported as an action menu id.
     */
    @Override
    public int[] getActionMenuIds() {
        int[] ids = {R.id.action_call};
        return ids;
    }

    @Override
    protected void setupToolbar(Toolbar toolbar, ToolbarStyle type, Toolbar.OnMenuItemClickListener listener) {

    }

    /**
     * Sets item visibility, titles and the call action view by chat type and room state. It is
     * called by the framework, and directly by bindViews and refreshOptionsMenu on the toolbar
     * menu. It returns before super when the menu has no action_call item. Otherwise the menu must
     * also contain delete_chat, get_new_msg, action_view_participants and action_profile, because
     * they are used without null checks. message must already be loaded.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        String roomId = null;
        // The id used for room type lookups: the owner side for groupchat, and the contact id for
        // other types.
        if ("groupchat".equalsIgnoreCase(message.getType())) {
            roomId = message.isSender() ?
                    message.getTo() : message.getFrom();
        } else {
            roomId = message.getContactId();
        }

        int roomType = CallStateManager.getInstance().getRoomType(roomId);
        MenuItem item = menu.findItem(R.id.action_call);
        if (item == null) {
            return;
        }

        MenuItemCompat.setContentDescription(item, getString(R.string.call));
        if (!TextUtils.isEmpty(chatType) && chatType.equalsIgnoreCase("groupchat")) {
            item.setIcon(R.drawable.action_top_nav_call_room_icon);
            MenuItemCompat.setContentDescription(item, getString(R.string.call_room));
        }
        super.onPrepareOptionsMenu(menu);

        MenuItem deleteChat = menu.findItem(R.id.delete_chat);
        SpannableString s = new SpannableString(getString(R.string.delete));
        int redColor = Branding.resolveColor(getContext(), R.color.SymbolicRed);
        s.setSpan(new ForegroundColorSpan(redColor), 0, s.length(), 0);
        deleteChat.setTitle(s);
        deleteChat.setVisible(true);
        menu.findItem(R.id.get_new_msg).setVisible(true);
        MenuItem viewParticipantsItem = menu.findItem(R.id.action_view_participants);
        MenuItemCompat.setContentDescription(viewParticipantsItem, getString(R.string.view_participants));
        MenuItem profile = menu.findItem(R.id.action_profile);
        profile.setVisible(false);
        MenuItemCompat.setContentDescription(profile, getString(R.string.profile));
        String userId = ApiClient.getInstance().getUserId();
        if (!TextUtils.isEmpty(chatType)) {
            // For a groupchatad from someone else, the call item shows only when room calls are
            // enabled for xsiInfo and, depending on isUmsRoomsEnabled, either the room type is 1
            // or a conference bridge exists. A groupchatad the user sent falls to the last branch
            // and shows the call item.
            if (chatType.equalsIgnoreCase("groupchatad")
                    && !(message.getFrom() != null
                    && (message.getFrom() != null && message
                    .getFrom().equalsIgnoreCase(
                            userId)))) {
                if (AppUtils.isUmsRoomsEnabled()) {
                    item.setVisible(CallStateManager.getInstance().isRoomCallEnabled(xsiInfo)
                            && roomType == 1);
                } else {
                    item.setVisible(CallStateManager.getInstance().isRoomCallEnabled(xsiInfo)
                            && CallStateManager.getInstance().hasConferenceBridge(xsiInfo));
                }
            } else if (chatType.equalsIgnoreCase("chat")) {
                // For one-to-one chats, action_mark reads join or call room according to
                // canJoinRoom. It is shown when the other party has a type 1 room (with UMS rooms
                // on) or a conference bridge (with UMS rooms off). Video, profile and the call
                // item are offered, and shared content is added only when hub support, hub
                // settings and the first tab all agree.
                MenuItem mark = menu.findItem(R.id.action_mark);
                mark.setTitle(AppUtils.canJoinRoom(roomId) ? getString(R.string.join_room) : getString(R.string.call_room));
                if ((AppUtils.isUmsRoomsEnabled() && roomType == 1) || (!AppUtils
                        .isUmsRoomsEnabled() && CallStateManager.getInstance().hasConferenceBridge(xsiInfo))) {
                    mark.setVisible(true);
                } else {
                    mark.setVisible(false);
                }
                if (CallLauncher.getInstance().isVideoCallEnabled()) {
                    menu.findItem(R.id.action_video_call).setVisible(true);
                } else {
                    menu.findItem(R.id.action_video_call).setVisible(false);
                }
                menu.findItem(R.id.view_profile).setVisible(true);
                menu.findItem(R.id.get_new_msg).setVisible(false);
                menu.findItem(R.id.cancel).setVisible(false);
                item.setVisible(true);
                if (AppUtils.isHubSupported() && SyncManager.getInstance().isHubEnabled() && ((ChatHostFragment) getParentFragment()).getSelectedTab() == 0
                        && AppPreferences.getBoolean("HUB_ENABLED", true)) {
                    menu.findItem(R.id.shared_content).setVisible(true);
                }
                // action_new_broadcast is reused as the room join or leave entry. Type 2 always
                // reads Join Room, type 1 reads Leave or Join depending on whether the owner's
                // room is active, and any other type hides it; onOptionsItemSelected follows the
                // same rules.
                MenuItem myRoomJoinItem = menu.findItem(R.id.action_new_broadcast);
                myRoomJoinItem.setVisible(true);

                if (roomType == 2) {
                    myRoomJoinItem.setTitle(getString(R.string.join_room));
                } else if (roomType == 1) {
                    AppLog.debug(TAG, "MyRoom is enabled showing Join Room option");
                    String ownerId = message.isSender() ?
                            message.getTo() : message.getFrom();
                    String myRoomId = CallStateManager.getInstance().getRoomId(null, ownerId);
                    if (IntentRouter.getInstance().isRoomActive(myRoomId)) {
                        AppLog.debug(TAG, "Room is Active setting menu item name to - Leave Room");
                        myRoomJoinItem.setTitle(getString(R.string.menu_leave_room));
                    } else {
                        AppLog.debug(TAG, "Room is not Active setting menu item name to - Join Room");
                        myRoomJoinItem.setTitle(getString(R.string.join_room));
                    }
                } else {
                    AppLog.debug(TAG, "MyRoom is disabled hiding Join Room option");
                    myRoomJoinItem.setVisible(false);
                }
            } else if (chatType.equalsIgnoreCase("groupbroadcast")
                    || chatType.equalsIgnoreCase("groupalert")) {
                // Participants are listed only for the user's own non-company broadcast, and
                // recipients get the sender's profile instead; broadcasts never show the call
                // item.
                if (!AppUtils.isCompanyBroadcast(remoteId)
                        && AppUtils.isSentByMe(message)) {
                    viewParticipantsItem.setVisible(true);
                }
                if (!AppUtils.isSentByMe(message)) {
                    menu.findItem(R.id.view_profile).setVisible(true);
                }
                item.setVisible(false);
            } else if (chatType.equalsIgnoreCase("groupchat")) {
                item.setVisible(CallStateManager.getInstance().isRoomCallEnabled(xsiInfo)
                        && roomType == 1);
            } else {
                item.setVisible(true);
            }

            // A second pass after the type branches above. groupalias overrides the call and
            // participants items, and groupchat adds the room entries.
            if (chatType.equalsIgnoreCase("groupalias")) {
                viewParticipantsItem.setVisible(true);
                item.setVisible(false);
            } else if (chatType.equalsIgnoreCase("groupchat")) {
                menu.findItem(R.id.get_new_msg).setVisible(false);
                // In the user's own room, the invitation items show, plus the guest link when
                // rooms are supported, the guest client is enabled, a guest URL exists and the
                // room type is 1. In someone else's room, call and chat items named after the
                // owner are offered.
                if (!TextUtils.isEmpty(roomId)
                        && (roomId.equalsIgnoreCase(ApiClient.getInstance().getUserId()))) {
                    String guestUrl = IntentRouter.getInstance().getGuestJoinUrl();
                    MenuItem guestJoinLinkItem = menu.findItem(R.id.action_copy_guest_join_link);
                    ConfigDetailsBean configDetails =
                            AppUtils.getConfigDetails();

                    if (CallStateManager.getInstance().isRoomsSupported() && configDetails.isGuestClientEnabled() &&
                            !TextUtils.isEmpty(guestUrl) && 1 == roomType) {
                        AppLog.debug(TAG, "Rooms support is enabled");
                        guestJoinLinkItem.setVisible(true);
                    } else {
                        guestJoinLinkItem.setVisible(false);
                    }
                    menu.findItem(R.id.action_copy_my_room_invitation).setVisible(true);
                    menu.findItem(R.id.action_email_my_room_invitation).setVisible(true);

                } else {
                    ContactRecord contact = null;
                    if (roomId != null) {
                        contact = ContactConverter.getInstance().getContact(roomId);
                        if (contact == null) {
                            contact = ContactConverter
                                    .getInstance().getContactByUserId(roomId);
                        }
                    }
                    menu.findItem(R.id.view_profile).setVisible(true);
                    MenuItem callItem = menu.findItem(R.id.menu_call);
                    // Both first and last name must be non-empty for the item titles to carry the
                    // name; otherwise the plain labels are used.
                    if (contact != null && !TextUtils.isEmpty(contact.getFirstName()) && !TextUtils.isEmpty(contact.getLastName())) {
                        callItem.setTitle(getString(R.string.menu_call) + " " + contact.getFirstName() + " " + contact.getLastName());
                    } else {
                        callItem.setTitle(getString(R.string.menu_call));
                    }

                    callItem.setVisible(true);
                    MenuItem chatItem = menu.findItem(R.id.menu_chat);
                    if (contact != null && !TextUtils.isEmpty(contact.getFirstName()) && !TextUtils.isEmpty(contact.getLastName())) {
                        chatItem.setTitle(getString(R.string.chat) + " " + contact.getFirstName() + " " + contact.getLastName());
                    } else {
                        chatItem.setTitle(getString(R.string.chat));
                    }
                    chatItem.setVisible(true);
                }

                // While an active type 1 room is open, participants and leave are offered and
                // delete is hidden.
                if (IntentRouter.getInstance().isRoomActive(remoteId) && roomType == 1) {
                    menu.findItem(R.id.action_view_participants).setVisible(true);
                    menu.findItem(R.id.action_leave_room).setVisible(true);
                    deleteChat.setVisible(false);
                }
            }

            if (chatType.equalsIgnoreCase("SMS")) {
                menu.findItem(R.id.menu_sms_action_profile).setVisible(true);
            }

            // A visible call item with an icon gets a fresh ImageView as its action view on each
            // prepare. A tap reaches onClick under the action_call id. A long press calls
            // callNumber with code 4097 for non-room chats; in room chats it calls the room only
            // when isUmsRoomsEnabled is false, and otherwise does nothing.
            if (item.isVisible() && item.getIcon() != null) {
                ImageView imageView = new ImageView(getActivity());
                imageView.setId(item.getItemId());
                imageView.setImageDrawable(item.getIcon());
                imageView
                        .setContentDescription(getString(R.string.call));

                if (!TextUtils.isEmpty(chatType) && chatType.equalsIgnoreCase("groupchat")) {
                    imageView.setContentDescription(getString(R.string.call_room));
                }

                item.setActionView(imageView);
                item.getActionView().setOnLongClickListener(
                        new View.OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View v) {
                                if (!chatType.equalsIgnoreCase("groupchat")) {
                                    CallLauncher.getInstance().callNumber(
                                            getActivity(),
                                            callNumber,
                                            4097);
                                } else {
                                    if (!AppUtils.isUmsRoomsEnabled()) {
                                        CallLauncher.getInstance()
                                                .callRoom(getActivity(), xsiInfo,
                                                        4097);
                                    }
                                }
                                return true;
                            }
                        });
                item.getActionView().setOnClickListener(this);
            }
        }
    }

    /**
     * The back listener is built once. On tablets it first resets the conversation selection in
     * MessagingFragment, and then it navigates back. The icon passed to setBackNavigation is -1 or
     * the arrow drawable, chosen by useDefaultNavigationIcon.
     */
    @Override
    protected void setupNavigation(boolean nav, int iconId,
                                   View.OnClickListener clickListener) {
        if (backClickListener == null) {
            backClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getResources().getBoolean(R.bool.isTablet)) {
                        MessagingFragment messagingFragment = (MessagingFragment)
                                getActivity().getSupportFragmentManager().findFragmentByTag(MessagingFragment.TAG);
                        if (messagingFragment != null) {
                            messagingFragment.resetSelection(true);
                        }
                    }
                    ((HomeScreenActivity) getActivity())
                            .navigateBack(false);
                }
            };
        }
        // Both branches require the activity to be a HomeScreenActivity.
        if (AppUtils.useDefaultNavigationIcon()) {
            ((HomeScreenActivity) getActivity()).setBackNavigation(
                    nav, backClickListener, -1);
        } else {
            ((HomeScreenActivity) getActivity()).setBackNavigation(
                    nav, backClickListener,
                    R.drawable.action_top_nav_arrow);
        }
    }

    /**
     * Handles toolbar and options menu items. Each handled id returns true, and unknown ids fall
     * through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int resId = item.getItemId();
        switch (resId) {
            case R.id.shared_content:
                if (getParentFragment() != null && getParentFragment() instanceof ChatHostFragment) {
                    ((ChatHostFragment) getParentFragment()).selectTab(1);
                }
                return true;
            case R.id.get_new_msg:
                ApiClient.getInstance().fetchNewMessages();
                return true;
            case R.id.menu_call: {
                AppLog.debug(TAG, "Onclick of Call");
                // Resolves the owner for groupchat or the contact id otherwise, then looks up the
                // contact by contact id and then by user id. With video calling on, the dialing
                // menu opens on rootView with dialRoom false; otherwise the contact is called with
                // type 1. Nothing happens when no contact is found.
                String participantId = null;
                if (chatType.equalsIgnoreCase("groupchat")) {
                    participantId = message.isSender() ?
                            message.getTo() : message.getFrom();
                } else {
                    participantId = message.getContactId();
                }
                ContactRecord contact = null;
                if (participantId != null) {
                    contact = ContactConverter.getInstance().getContact(participantId);
                    if (contact == null) {
                        contact = ContactConverter.getInstance().getContactByUserId(participantId);
                    }
                }
                if (contact != null) {
                    if (CallLauncher.getInstance().isVideoCallEnabled()) {
                        Bundle participantDetails = new Bundle();
                        participantDetails.putBoolean("dialRoom", false);
                        AppUtils.showDialingMenu(this, rootView, participantDetails);
                    } else {
                        CallLauncher.getInstance().callContact(getActivity(),
                                contact, 1);
                    }
                }
                return true;
            }
            case R.id.menu_chat: {
                AppLog.debug(TAG, "Onclick of Chat");
                String participantId = null;
                if (chatType.equalsIgnoreCase("groupchat")) {
                    participantId = message.isSender() ?
                            message.getTo() : message.getFrom();
                } else {
                    participantId = message.getContactId();
                }
                ContactRecord contact = null;
                if (participantId != null) {
                    contact = ContactConverter.getInstance().getContact(participantId);
                    if (contact == null) {
                        contact = ContactConverter.getInstance().getContactByUserId(participantId);
                    }
                }
                // A contact with a user id is chatted by that id. Otherwise the chat is addressed
                // to AppUtils.getDisplayName(contact), and contact may be null at this point.
                String userId = contact != null ? contact.getUserId() : null;
                if (TextUtils.isEmpty(userId)) {
                    startChatWith(AppUtils.getDisplayName(contact));
                } else {
                    startChatWith(contact != null ? contact.getUserId() : null);
                }
                return true;
            }
            // Same room call path as the call button in group chats: the dialing menu with
            // dialRoom true when services exist, otherwise a type 1 room call through xsiInfo.
            case R.id.action_mark: {
                if (CallLauncher.getInstance().hasDialingServices()) {
                    Bundle participantDetails = new Bundle();
                    participantDetails.putBoolean("dialRoom", true);
                    AppUtils.showDialingMenu(this, rootView, participantDetails);
                } else {
                    CallLauncher.getInstance().callRoom(getActivity(), xsiInfo,
                            1);
                }
                return true;
            }
            case R.id.action_copy_guest_join_link: {
                AppLog.debug(TAG, "Onclick of copy guest join link");
                String guestUrl = IntentRouter.getInstance().getGuestJoinUrl();
                if (!TextUtils.isEmpty(guestUrl)) {
                    AppUtils.copyToClipboard(getContext(), guestUrl);
                } else {
                    Toast.makeText(getContext(), getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            case R.id.action_copy_my_room_invitation: {
                AppLog.debug(TAG, "Onclick of copy my room invitation");
                String myRoomUrl = IntentRouter.getInstance().getMyRoomUrl();
                if (!TextUtils.isEmpty(myRoomUrl)) {
                    AppUtils.copyToClipboard(getContext(), myRoomUrl);
                } else {
                    Toast.makeText(getContext(), getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            case R.id.action_email_my_room_invitation: {
                AppLog.debug(TAG, "Onclick of email my room invitation");
                String myRoomUrl = IntentRouter.getInstance().getMyRoomUrl();
                if (!TextUtils.isEmpty(myRoomUrl)) {
                    String subject = String.format(getString(R.string.myroom_invitation_subject),
                            getString(R.string.app_full_name));
                    AppUtils.sendEmail(getContext(), subject, myRoomUrl, null, null);
                } else {
                    Toast.makeText(getContext(), getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            // Calls the user through xsiInfo with type 2, which onMenuItemClick also uses for
            // video.
            case R.id.action_video_call: {
                CallLauncher.getInstance().callUser(getActivity(), xsiInfo, 2);
                return true;
            }
            case R.id.action_new_broadcast: {
                String roomId = message.isSender() ?
                        message.getTo() : message.getFrom();

                int roomType = CallStateManager.getInstance().getRoomType(roomId);

                // Type 2 rooms open the URL from getWebexUrl, or show a toast when it is empty,
                // and stop here.
                if (roomType == 2) {
                    String webexUrl = CallStateManager.getInstance().getWebexUrl(null, roomId);
                    if (!TextUtils.isEmpty(webexUrl)) {
                        AppUtils.openUrl(webexUrl);
                    } else {
                        AppLog.debug(TAG, "Webex url is empty");
                        Toast.makeText(getActivity(), getString(R.string.room_info_not_available),
                                Toast.LENGTH_LONG).show();
                    }
                    return true;
                }

                // An active room is left, an inactive one with a known id is joined, and with no
                // room id the user sees a toast.
                String ownerRoomId = CallStateManager.getInstance().getRoomId(null, roomId);

                if (IntentRouter.getInstance().isRoomActive(ownerRoomId)) {
                    AppLog.debug(TAG, "Onclick of Leave Room from option menu");
                    IntentRouter.getInstance().leaveRoom(ownerRoomId, false);
                } else if (ownerRoomId != null) {
                    AppLog.debug(TAG, "Onclick of Join Room from option menu");
                    Observable roomJoinObservable = IntentRouter.getInstance().joinRoom(getActivity(), roomId, ownerRoomId, null);
                    AppUtils.showProgress(getActivity(), "");
                    roomJoinObservable.subscribe(roomJoinSuccess -> onRoomJoinedFromMenu(roomJoinSuccess), roomJoinError -> onRoomJoinErrorFromMenu(roomJoinError));
                } else {
                    AppLog.debug(TAG, "RoomId is null failed to Join Room");
                    Toast.makeText(getActivity(), getString(R.string.room_info_not_available),
                            Toast.LENGTH_LONG).show();
                }
                return true;
            }
            // Deletes the window's messages and records the count. The window is removed from
            // MessagingFragment's list only if the store reports it removed. Navigation back
            // happens in every case, even when message is null.
            case R.id.delete_chat: {
                if (message != null) {
                    int deletedMsgs = messageStore.deleteConversation(message
                            .getWindowId());
                    AnalyticsTracker.getInstance().getChatEvents().trackChatDeleted(
                            message.getType(), deletedMsgs);
                    if (MessageStore.getInstance().removeWindow(
                            message.getWindowId())) {
                        MessagingFragment messagingFragment = (MessagingFragment) getActivity()
                                .getSupportFragmentManager()
                                .findFragmentByTag(MessagingFragment.TAG);
                        if (messagingFragment != null) {
                            messagingFragment.removeConversation(message
                                    .getWindowId());
                        }
                    }
                }
                ((HomeScreenActivity) getActivity()).navigateBack(false);
                return true;
            }
            case R.id.view_profile:
            case R.id.action_profile: {
                // Both profile items open the other party: the recipient for the user's own
                // message, and the sender otherwise.
                String participantId = message.isSender() ?
                        message.getTo() : message.getFrom();
                openContactProfile(participantId);
                return true;
            }
            case R.id.action_user: {
                // Tablets show participants in a common dialog with fragmentId 2001, and phones
                // open the list screen; participants is whatever updateSubtitle last built and may
                // be null.
                if (getResources().getBoolean(R.bool.isTablet)) {
                    Bundle args = new Bundle();
                    args.putInt("fragmentId", 2001);
                    args.putSerializable("participantList",
                            participants);
                    ((HomeScreenActivity) getActivity())
                            .showCommonDialog(args);
                } else {
                    ((HomeScreenActivity) getActivity())
                            .openChatList(participants, null);
                }
                return true;
            }
            case R.id.action_view_participants: {
                AppLog.debug(TAG, "Onclick of View Room Participants");
                openParticipantsList();
                return true;
            }
            case R.id.action_leave_room: {
                AppLog.debug(TAG, "Onclick of Leave Room");
                String roomId = message.isSender() ?
                        message.getTo() : message.getFrom();
                String ownerRoomId = CallStateManager.getInstance().getRoomId(null, roomId);
                // Progress is shown here but not hidden; refreshGroupChatState hides it when it
                // next runs.
                AppUtils.showProgress(getActivity(), "");
                IntentRouter.getInstance().leaveRoom(ownerRoomId, false);
                return true;
            }
            case R.id.menu_sms_action_profile: {
                AppLog.debug(TAG, "Onclick of menu SMS profile");
                openContactProfile(message.getContactId());
                return true;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Like onRoomJoinError, but it restores the join footer only for groupchat, because the menu
     * join is also offered from one-to-one chats, where that footer is not used.
     */
    private void onRoomJoinErrorFromMenu(Object roomJoinError) throws Exception {
        Toast.makeText(getActivity(), getString(R.string.unable_to_process), Toast.LENGTH_LONG).show();
        AppUtils.hideProgress();
        if ("groupchat".equalsIgnoreCase(chatType) && !IntentRouter.getInstance().isRoomActive(remoteId)) {
            composeView.setVisibility(View.GONE);
            setJoinRoomVisibility(View.VISIBLE);
            joinRoomButton.setText(R.string.join_room);
        }
    }

    private static void onRoomJoinedFromMenu(Object roomJoinSuccess) throws Exception {
        AppUtils.hideProgress();
    }

    /**
     * Stores a non-null presence and renders on the UI thread. Rendering uses the argument, not
     * the stored field, so a null argument shows offline even when an older presence is stored.
     * The subtitle stays hidden while the call screen is shown, and whenever presence is disabled
     * or the network is down.
     */
    public void updatePresence(final PresenceBean pb) {
        if (pb != null) {
            presence = pb;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || subtitleView == null) {
                    return;
                }

                if (AppUtils.isPresenceEnabled() && NetworkChecker.getInstance().isConnected(getActivity())) {
                    if (pb == null || TextUtils.isEmpty(pb.getShowValue())) {
                        showPresenceStatus(PresenceBean.Status.PRESENCE_OFFLINE);
                    } else {
                        getString(R.string.status_dnd);
                        subtitleView.setVisibility((isCallScreenShown() == false) ? View.VISIBLE : View.GONE);
                        GoogleApiHelper.getInstance().showPresence(
                                subtitleView, pb, true);
                    }
                } else {
                    subtitleView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Shows a status built from the given value and stores it as presence, so a later
     * refreshPresence shows it again. subtitleView must already be bound.
     */
    private void showPresenceStatus(PresenceBean.Status status) {
        if (!NetworkChecker.getInstance().isConnected(getActivity())) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility((isCallScreenShown() == false) ? View.VISIBLE : View.GONE);
            presence = new PresenceBean(GoogleApiHelper.toPresenceShow(status));
            GoogleApiHelper.getInstance().showPresence(subtitleView,
                    presence, false);
        }
    }

    /**
     * The failed MessageBean comes from the error icon's tag; confirming the dialog resends its
     * body.
     */
    private void showRetryDialog(View v) {
        final MessageBean failedMessage = (MessageBean) v.getTag();

        AppUtils.showConfirmDialog(getActivity(), getActivity().getString(R.string.error),
                getActivity().getString(R.string.unable_to_deliver_message),
                getActivity().getString(R.string.try_again), getActivity()
                        .getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (failedMessage != null) {
                            // The retry reuses the failed message's id instead of a new UUID, so
                            // the resend keeps the same id.
                            sendMessage(failedMessage.getBody(), failedMessage.getMsgId());
                        }
                    }
                });
    }

    /**
     * Handles context menu items. Call items depend on dialRoom from the attached Bundle, and
     * items without a Bundle default to false. Media items open the gallery or camera through
     * ImagePicker. Every item is then passed to super.onOptionsItemSelected, not to this class's
     * handler.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean dialRoom = false;
        Intent data = item.getIntent();
        if (data != null) {
            Bundle bundle = data.getBundleExtra("menuItemView");
            if (bundle != null) {
                dialRoom = bundle.getBoolean("dialRoom");
            }
        }

        // Voice maps to call type 1 and video to 2. Room calls use the XSI contact; otherwise
        // group chats call the user through XSI and other chats dial callNumber.
        if (dialRoom) {
            int itemId = item.getItemId();
            if ((itemId == R.id.video_call) || (itemId == R.id.voice_call)) {
                AppLog.debug(TAG, "Establishing voice call");
                int callType = 1;
                if (item.getItemId() != R.id.voice_call) {
                    callType = 2;
                }
                CallLauncher.getInstance().callRoom(getActivity(), xsiInfo, callType);
            }
        } else {
            int itemId = item.getItemId();
            if ((itemId == R.id.video_call) || (itemId == R.id.voice_call)) {
                AppLog.debug(TAG, "Launching voice or video call");
                int callType;
                if (item.getItemId() != R.id.voice_call) {
                    callType = 2;
                } else {
                    callType = 1;
                }
                if (chatType.equalsIgnoreCase("groupchat")) {
                    CallLauncher.getInstance().callUser(getActivity(),
                            xsiInfo, callType);
                } else {
                    CallLauncher.getInstance().callNumber(getActivity(),
                            callNumber, callType);
                }
            }
        }
        // Call ids and media ids are different, so at most one of the two blocks acts on any given
        // item.
        switch (item.getItemId()) {
            case R.id.gallery:
                ImagePicker.openGallery(ChatFragment.this);
                break;
            case R.id.camera:
                ImagePicker.openCamera(ChatFragment.this);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Picks the groupchat footer from the room type. Type 1 with chat enabled shows compose when
     * the room is active, and the join button otherwise. Type 2 shows the external join layout.
     * Anything else, including type 1 with chat disabled, is read-only with help. It also hides
     * any progress dialog and refreshes the menu. It does nothing for other chat types and needs
     * bound views.
     */
    private void refreshGroupChatState() {
        if ("groupchat".equalsIgnoreCase(chatType)) {
            AppUtils.hideProgress();
            String roomId = "groupchat".equalsIgnoreCase(message.getType()) ? (message.isSender() ? message.getTo() : message.getFrom()) : message.getContactId();
            int roomType = CallStateManager.getInstance().getRoomType(roomId);

            String webexUrl = CallStateManager.getInstance().getWebexUrl(null, roomId);

            // An active room also triggers refreshRoomInfo, and the join label is reset in both
            // branches so a leftover joining label is cleared.
            if (roomType == 1
                    && FeatureConfig.getInstance().isChatEnabled()) {
                webexJoinLayout.setVisibility(View.GONE);

                if (IntentRouter.getInstance().isRoomActive(remoteId)) {
                    setJoinRoomVisibility(View.GONE);
                    composeView.setVisibility(View.VISIBLE);
                    joinRoomButton.setText(R.string.join_room);
                    refreshRoomInfo();
                    readOnlyView.setVisibility(View.GONE);
                } else {
                    composeView.setVisibility(View.GONE);
                    setJoinRoomVisibility(View.VISIBLE);
                    joinRoomButton.setVisibility(View.VISIBLE);
                    joinRoomButton.setText(R.string.join_room);
                    readOnlyView.setVisibility(View.GONE);
                }
            } else if (roomType == 2) {
                String webexMeetingLink = "";
                if (!TextUtils.isEmpty(webexUrl)) {
                    webexMeetingLink = "<a href='" + webexUrl + "'> " + getString(R.string.webex_my_personal_room) + "</a>";
                }
                composeView.setVisibility(View.GONE);
                setJoinRoomVisibility(View.VISIBLE);
                joinRoomButton.setVisibility(View.GONE);
                webexJoinLayout.setVisibility(View.VISIBLE);
                webexJoinButton.setVisibility(View.VISIBLE);
                webexMeetingText.setVisibility(View.VISIBLE);
                readOnlyView.setVisibility(View.GONE);
            } else {
                webexJoinLayout.setVisibility(View.GONE);
                composeView.setVisibility(View.GONE);
                setJoinRoomVisibility(View.GONE);
                readOnlyView.setVisibility(View.VISIBLE);
                readOnlyMessage.setText(getString(R.string.read_only));
                readOnlyMessage.setTextColor(Branding.resolveColor(readOnlyMessage.getContext(),
                        R.color.DimmedText));
                helpIcon.setVisibility(View.VISIBLE);
            }

            if (roomType == -1) {
                readOnlyView.setVisibility(View.VISIBLE);
            }

            refreshOptionsMenu();
        }
    }

    /**
     * On phones whose landing page is messaging, the activity menu is invalidated. Otherwise, on
     * tablets or with other landing pages, the toolbar menu is prepared directly, as bindViews
     * does in split view.
     */
    private void refreshOptionsMenu() {
        if (getActivity() != null) {
            boolean messagingLanding = ((HomeScreenActivity) getActivity()).getLandingPageType() == DeploymentModel.TargetType.MESSAGING;
            if (messagingLanding && !(getResources().getBoolean(R.bool.isTablet))) {
                getActivity().invalidateOptionsMenu();
            } else {
                if (toolbar != null) {
                    onPrepareOptionsMenu(toolbar.getMenu());
                }
            }
        }
    }

    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds an outgoing MessageBean addressed to remoteId in the current window, stamped with the
     * user id, domain, language and current time. It logs the message and hands it to ApiClient. A
     * null msgId gets a random UUID.
     */
    private void sendMessage(String msgText, String msgId) {
        MessageBean msgBean = new MessageBean();
        msgBean.setTo(remoteId);
        msgBean.setType(chatType);
        msgBean.setLang(AppUtils.getLanguage());
        msgBean.setBody(msgText);
        if (msgId != null) {
            msgBean.setMsgId(msgId);
        } else {
            msgBean.setMsgId(UUID.randomUUID().toString());
        }
        msgBean.setWindowId(windowId);
        // Member ids are turned into JIDs and de-duplicated by JID.equals. Example: members a, b,
        // a produce the two JIDs a and b.
        if (memberList != null) {
            ArrayList<JID> jids = new ArrayList<JID>();
            for (GroupMember member : memberList) {
                JID jid = new JID(member.getMemberId());
                if (!jids.contains(jid)) {
                    jids.add(jid);
                }
            }
            msgBean.setMembers(jids);
        }
        msgBean.setDomain(domain);
        msgBean.setFrom(ApiClient.getInstance().getUserId());
        msgBean.setContactId(remoteId);
        msgBean.setCreatedTs(System.currentTimeMillis());
        SendMessageRequest sendMsgRequest = new SendMessageRequest();
        sendMsgRequest.setMessage(msgBean);
        logSentMessage(msgBean);
        ApiClient.getInstance().sendMessage(sendMsgRequest);
        // The box is cleared right after handing off the request, whatever the send result. The
        // cleared text also disables Send. A retry leaves the box alone.
        if (msgId == null) {
            messageEdit.setText("");
        }
    }

    private void logSentMessage(MessageBean message) {
        String chatType = message.getType();
        // Integer.MIN_VALUE is reported as the member count when there is no member list, which
        // keeps it apart from a real count of 0.
        int members = (message.getMembers() != null ? message
                .getMembers().size() : Integer.MIN_VALUE);
        AnalyticsTracker.getInstance().trackMessageSent(chatType, members);
    }

    /**
     * Pending delayed binds and observer refreshes are dropped here so they cannot touch views
     * afterwards; the keyboard is hidden while messageEdit still exists.
     */
    @Override
    public void onDestroyView() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        hideKeyboard();
        super.onDestroyView();
    }

    /**
     * Clearing adapter makes later onMessagesChanged and scroll calls do nothing; the activity
     * must be a HomeScreenActivity for the close notice.
     */
    @Override
    public void onDestroy() {
        adapter = null;
        ((HomeScreenActivity) getActivity()).onChatClosed();
        super.onDestroy();
    }

    /**
     * Any exception, including one caused by a null messageEdit when binding never ran, is logged
     * and swallowed.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getHostContext()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageEdit.getApplicationWindowToken(),
                    0);
        } catch (Exception ex) {
            AppLog.error(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Empty ids are ignored; the conversation's message type is passed along as msgType.
     */
    private void openContactProfile(String contactId) {
        if (!TextUtils.isEmpty(contactId)) {
            Bundle bundle = new Bundle();
            bundle.putString("contactId", contactId);
            bundle.putString("msgType", message.getType());
            ((HomeScreenActivity) getBaseActivity()).openContactDetails(bundle);
        }
    }

    private void openParticipantProfile(MessageBean memberInfo) {
        String participantId = null;
        String type = memberInfo.getType();
        // For room messages the participant field names the speaker, and the sender id is only a
        // fallback; other types always use the sender.
        if (type.equalsIgnoreCase("groupchat") || type.equalsIgnoreCase("groupchatad")) {
            if (TextUtils.isEmpty(memberInfo.getParticipant())) {
                participantId = memberInfo.getFrom();
            } else {
                participantId = memberInfo.getParticipant();
            }
        } else {
            participantId = memberInfo.getFrom();
        }
        if (!TextUtils.isEmpty(participantId)) {
            Bundle bundle = new Bundle();
            bundle.putString("msgType", message.getType());
            bundle.putString("contactId", participantId);
            if (type.equalsIgnoreCase("groupchat") || type.equalsIgnoreCase("groupchatad")) {
                MUCParticipant member = new MUCParticipant();
                member.setNickname(memberInfo.getParticipant());
                // Guest status is taken from a MUCParticipant built from the participant nickname;
                // guests also get a display name made from the guest first and last names.
                if (member.isGuest()) {
                    bundle.putString("guestDisplayName", AppUtils.getFullName(memberInfo.getGuestFirst(), memberInfo.getGuestLast()));
                }
            }
            ((HomeScreenActivity) getBaseActivity()).openContactDetails(bundle);
        }
    }

    /**
     * Only the height is refreshed, so the keyboard threshold follows rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        screenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Opens a one-to-one chat with the message sender; it is used by the Reply to link on received
     * broadcasts.
     */
    private void replyToSender() {
        startChatWith(message.getFrom());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The request code is reduced modulo 0x10000 when it exceeds that value. Example: 66770
     * becomes 66770 minus 65536, which is 1234, matching the speech request. A RESULT_OK needs a
     * non-null data Intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int type = 0;
        if (requestCode > 0x10000) {
            type = requestCode % 0x10000;
        } else {
            type = requestCode;
        }
        if (type == 1234) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> matches = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (matches != null) {
                    if (matches.size() > 0) {
                        // Up to five results were requested, best first. The first entry of the
                        // returned list replaces whatever is in the compose box, and nothing is
                        // appended.
                        String requested = matches.get(0);
                        messageEdit.setText(requested);
                    }
                }
            }
        }
    }

    /**
     * Opens the room participant dialog for remoteId through the activity's dialog manager on the
     * child fragment manager; dismissing it hides any progress dialog.
     */
    private void showParticipants() {
        AppLog.debug(TAG, "Launching Participants Fragment");
        ParticipantsFragment participantsFragment = new ParticipantsFragment();
        Bundle details = new Bundle();
        details.putString("roomId", remoteId);
        participantsFragment.setArguments(details);
        participantsFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AppUtils.hideProgress();
            }
        });
        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity != null) {
            baseActivity.getDialogManager().showDialog(participantsFragment,
                    getChildFragmentManager(),
                    ParticipantsFragment.TAG);
        }
    }

    /**
     * Saves an empty outgoing chat message from the user to the store and asks the activity to
     * open it; the local message shadows the field.
     */
    private void startChatWith(String userId) {
        MessageBean message = new MessageBean();
        message.setBody("");
        message.setFrom(ApiClient.getInstance().getUserId());
        message.setTo(userId);
        message.setType("chat");
        message.setLang(AppUtils.getLanguage());
        message.setCreatedTs(System.currentTimeMillis());
        message.setIsSender(true);
        MessageStore.getInstance().saveMessage(message);
        ((HomeScreenActivity) getActivity()).openMessage(message);
    }

    /**
     * Joins only while the join footer is visible, by replaying the join button click, so it
     * follows the same room-type logic as a tap.
     */
    public void autoJoinRoom() {
        if (joinRoomParent.getVisibility() == View.VISIBLE) {
            joinRoomButton.callOnClick();
        }
    }

    /**
     * The conversation shown, as loaded from the store; null before the arguments are read.
     */
    public MessageBean getMessageBean() {
        return message;
    }

    /**
     * Brings the open room back: the footer is brought up to date, and a room that is not
     * joined is joined through the join button.
     */
    public void resumeRoom() {
        // joinRoomParent is null until bindViews runs, so calls made before then do nothing.
        if (joinRoomParent != null) {
            refreshGroupChatState();
            autoJoinRoom();
        }
    }

    /**
     * Toggles the whole join footer; the join button inside it is shown or hidden separately by
     * refreshGroupChatState.
     */
    private void setJoinRoomVisibility(int visibility) {
        joinRoomParent.setVisibility(visibility);
    }

    public void onListUpdate() {

    }

    /**
     * groupalias, groupbroadcast and groupalert use the locally built participants list; every
     * other type opens ParticipantsFragment for remoteId.
     */
    private void openParticipantsList() {
        if (chatType.equalsIgnoreCase("groupalias")
                || chatType.equalsIgnoreCase("groupbroadcast")
                || chatType.equalsIgnoreCase("groupalert")) {
            if (getResources().getBoolean(R.bool.isTablet)) {
                Bundle args = new Bundle();
                args.putInt("fragmentId", 2001);
                args.putSerializable("participantList", participants);
                ((HomeScreenActivity) getActivity()).showCommonDialog(args);
            } else {
                ((HomeScreenActivity) getActivity()).openChatList(participants, null);
            }
        } else {
            showParticipants();
        }
    }

    /**
     * distinctUntilChanged forwards only changes in visibility, so repeated layout passes with the
     * keyboard still open do not scroll again.
     */
    private void subscribeKeyboard() {
        if (layoutDisposable == null || layoutDisposable.isDisposed()) {
            layoutDisposable = Observable.<Boolean>create(e -> observeKeyboard(e))
                    .distinctUntilChanged()
                    .subscribe(visible -> scrollOnKeyboard(visible));
        }
    }

    // Emits true while the visible window is more than 15% shorter than the screen (soft keyboard shown)
    private void observeKeyboard(ObservableEmitter<Boolean> emitter) throws Exception {
        // The Rect is reused across layout passes, and each pass compares the visible frame height
        // against screenHeight.
        final ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect visibleFrame = new Rect();

            @Override
            public void onGlobalLayout() {
                rootView.getWindowVisibleDisplayFrame(visibleFrame);
                int heightDiff = screenHeight - visibleFrame.height();

                // Example: with screenHeight 2000 and a visible frame of 1200, the difference is
                // 800, which is above 300 (15% of 2000), so true is emitted.
                if (heightDiff > screenHeight * 0.15) {
                    emitter.onNext(true);
                } else {
                    emitter.onNext(false);
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
        // Disposing the subscription runs this cancellable, which removes the listener from
        // rootView's tree.
        emitter.setCancellable(() -> {
            removeLayoutListener(keyboardListener);
        });
    }

    private void removeLayoutListener(ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) throws Exception {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    /**
     * Only shown events scroll, smoothly toward the end of a non-empty list; hidden events do
     * nothing.
     */
    private void scrollOnKeyboard(Boolean shown) throws Exception {
        if (shown) {
            if (adapter != null && adapter.getItemCount() > 0) {
                layoutManager.smoothScrollToPosition(chatList, null, adapter.getItemCount());
            }
        }
    }

    /**
     * Always false on tablets. On phones it is true while a fragment tagged CallFragment.TAG is
     * added, and presence rendering uses it to keep the subtitle hidden under the call screen.
     */
    public boolean isCallScreenShown() {
        boolean callInProgress = false;

        if (getResources().getBoolean(R.bool.isTablet)) {
            callInProgress = false;
        } else if (getActivity() != null && !getActivity().isFinishing()) {
            Fragment fragment = getActivity().getSupportFragmentManager()
                    .findFragmentByTag(CallFragment.TAG);
            callInProgress = (fragment != null && fragment.isAdded()) ? true
                    : false;
        }
        return callInProgress;
    }

    /**
     * Reacts to change URIs from the store and router. It ignores participant list updates, plays
     * the receive sound for flagged message updates, refreshes the header for contact changes and
     * the menu for vCard changes. After 500 ms it requests the message list again and, for room
     * list updates, refreshes the group footer.
     */
    private class ChatContentObserver extends ContentObserver {
        @Override
        public void onChange(boolean selfChange, final Uri uri) {
            super.onChange(selfChange, uri);
            if (getActivity() == null) {
                return;
            }
            if (uri != null) {
                // Participant list updates return here, before the sound flag is cleared and
                // before the delayed reload is posted.
                if (uri.toString().equalsIgnoreCase(getString(R.string.mucparticipantlistupdate))) {
                    return;
                }
                // shouldPlaySound is a shared flag that is cleared after every other notification,
                // so it plays at most once each time it is set, and only while this fragment is
                // not hidden.
                if (AppUtils.shouldPlaySound
                        && !isHidden()
                        && uri.toString().startsWith(
                        getString(R.string.messageupdate))) {
                    AppUtils.playSound(R.raw.receive_sound);
                }
            }

            if (uri != null) {
                List<String> segments = uri.getPathSegments();
                // A first path segment equal to contactsupdate refreshes the header only when its
                // contactId query matches the other party; a URI that only starts with that string
                // refreshes it for any contact.
                if (segments != null
                        && segments.size() > 0
                        && segments.get(0).equalsIgnoreCase(
                        getString(R.string.contactsupdate))) {
                    String contactId = uri.getQueryParameter("contactId");
                    if (message != null && contactId != null) {
                        if (contactId
                                .equalsIgnoreCase(AppUtils.isSentByMe(message) ? message
                                        .getTo() : message.getFrom())) {
                            if (getParentFragment() != null && getParentFragment() instanceof ChatHostFragment) {
                                ((ChatHostFragment) getParentFragment()).refreshHeader(message);
                            }
                        }
                    }
                } else if (uri.toString().startsWith(
                        (getString(R.string.contactsupdate)))) {
                    if (message != null && getParentFragment() != null) {
                        ((ChatHostFragment) getParentFragment()).refreshHeader(message);
                    }
                } else if (uri.toString().equals((getString(R.string.vcardupdate)))) {
                    refreshOptionsMenu();
                }
            }
            AppUtils.shouldPlaySound = false;

            // Posted on the fragment's handler, so onDestroyView cancels it along with the delayed
            // bind.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    detailsViewModel.getMessages(windowId);
                    if (uri != null
                            && uri.toString()
                            .equalsIgnoreCase(getString(R.string.mucroomlistupdate))) {
                        refreshGroupChatState();
                    }
                }
            }, 500);
        }

        public ChatContentObserver(Handler handler) {
            super(handler);
        }
    }
}
