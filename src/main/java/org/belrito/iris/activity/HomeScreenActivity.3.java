package org.belrito.iris.activity;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.c.AppLog;
import com.belrito.android.common.activity.ActivityHooks;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.cisco.uc.PresenceManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.pconnect.connect.android.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.adapters.DrawerAdapter;
import org.belrito.iris.b.AppController;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.customviews.SquaredLinearLayoutManager;
import org.belrito.iris.datamodel.MenuEntry;
import org.belrito.iris.datamodel.NotificationItem;
import org.belrito.iris.f.ActivityCallbacks;
import org.belrito.iris.fragments.CallControlSettingsFragment;
import org.belrito.iris.fragments.CallHistoryFragment;
import org.belrito.iris.fragments.ChatHostFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.MessagesFragment;
import org.belrito.iris.fragments.RecentCallsFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.h.MessageCounter;
import org.belrito.iris.h.NotificationStore;
import org.belrito.iris.h.SessionManager;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Branding;

public class HomeScreenActivity extends BaseActivity
		implements
		MenuItem.OnMenuItemClickListener, View.OnClickListener,
		View.OnLongClickListener,
		SearchView.OnQueryTextListener, ActivityHooks,
		GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, DrawerAdapter.DrawerListener,
        ActivityCallbacks {

	private static final String _CLASS = "HomeScreenActivity";
	private Handler handler = new Handler();
    private Toolbar toolbar;
    private Toolbar menuToolBar;
	private boolean activityResumed = false;
	private Intent lastIntent;
	MenuItem menuItem;

	private ClipboardManager.OnPrimaryClipChangedListener clipChangeListener;
	private SwitchListener adapterListener;
	private View.OnClickListener clickListener;
	private RelativeLayout bannerLayout;
	private View rootView;
    private ViewGroup contentContainer;
	private DrawerLayout drawerLayout;
    private List<BroadcastReceiver> localReceivers = new ArrayList<>();
	private PresenceManager.PresenceNotification presenceNotification;
	private BroadcastReceiver callStateReceiver2;
	private BroadcastReceiver networkReceiver;
	private RecyclerView recyclerView;
	private DrawerAdapter menuAdapter;
	private TextView callRoomIdText;
	private Drawable hamburgerIcon;
	private TextView headerText;
	private TextView badgeView;
    private TextView notificationText;
	private boolean active2;
	private ImageView logoImage;
	private RelativeLayout emptyStateLayout;
	private TextView emptyMessageView;
	private GoogleApiClient googleApiClient;
	private SlidingLayer slidingLayer;

	//Contains Items for menu
	private ArrayList<MenuEntry> menuItems;

	private void handleCallingIntent(Intent intent) {
		AppLog.d(_CLASS, "Handel calling module intent");
		if (intent != null) {
			boolean organizer = "action_missed_calls".equalsIgnoreCase(intent.getAction());

			// A voicemail action with voicemail disabled falls through to the calling branch
			// rather than being dropped.
			if ("action_voicemail".equalsIgnoreCase(intent.getAction()) && AppController.getInstance().isVoicemailEnabled()) {
				if (SessionManager.getInstance().getActiveSession() != null) {
					runWhenReady(this::showVoiceMail);
				}
			} else if (AppController.isCallingEnabled()) {
				// A missed-calls intent that arrives while active2 is set is stored in lastIntent
				// and returns early, so neither the calling module nor handleSettingIntent sees it
				// now.
				if (organizer && active2) {
					lastIntent = intent;
					return;
				}
				AppController.getInstance().getCallingModule(this).handleIntent(intent);
			}
		}
		// Reached for a null intent as well, and after the voicemail or calling branch, but not
		// after the early return above.
		handleSettingIntent(intent);
	}

	protected synchronized void buildGoogleApiClient() {
        // The client is built only once; later calls keep the existing instance.
        if(googleApiClient == null) {
            AppLog.e(_CLASS, "Building Google API Client for GCM");
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

	public void updateSliderMenu() {
		AppLog.d(_CLASS, "update slider menu");

		if (menuItems == null) {
			menuItems = new ArrayList<>();
		} else {
			menuItems.clear();
		}

		// The order of these calls sets the order of entries in the drawer.
		menuItems.addAll(loadSliderItems(this, R.array.leftslidemenu));
		addWebLinks();
		addVoicemailMenu();
		addPullCallMenu();
		if (menuAdapter == null) {
			menuAdapter = new DrawerAdapter(this, menuItems, this);
			menuAdapter.setOnClickListener(this);
			if (!AppUtils.isLongClickDisabled()) {
				menuAdapter.setOnLongClickListener(this);
			}
			adapterListener = new SwitchListener();
			menuAdapter.setSwitchListener(adapterListener);
		} else {
			// Once the adapter exists it already holds menuItems, so refilling the list is enough;
			// the refresh is posted to run after the current UI pass.
			rootView.post(HomeScreenActivity.this::refreshSliderMenuLater);
		}
	}

	private void refreshSliderMenuLater() {
		refreshPresence();
	}

	public void refreshMenuState() {
		if (isDialpadEnabled() && menuAdapter != null) {
			if (getLandingPageType() != DeploymentModel.TargetType.DIAL_PAD) {
				MenuEntry dialpad = loadSliderItem(this, R.array.menu_dialpad);

				//Handle the dialpad enable or disable case here
				if (menuItems != null && menuItems.contains(dialpad)) {
					// The entry is found by equality with a freshly loaded copy, and set() puts
					// that fresh copy, with the new enabled flag, into the stored list.
					MenuEntry dialpadEntry = dialpad;
					dialpadEntry.setEnabled(!AppController.getInstance().isDialpadDisabled());
					menuItems.set(menuItems.indexOf(dialpadEntry), dialpadEntry);
					refreshPresence();
				}
			}

			if (getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS) {
				RecentCallsFragment fragment = (RecentCallsFragment) getSupportFragmentManager()
						.findFragmentByTag(RecentCallsFragment.TAG);
				if (fragment != null) {
					fragment.refresh();
				}
			}

			Fragment dialpadFragment = null;
			// On tablets the dial pad lives in the common dialog's child manager; on phones it
			// replaces the content frame, so it is looked up in different places.
			if (getResources().getBoolean(R.bool.isTablet)) {
				FragmentManager childManager = getCommonDialogChildManager();
				if (childManager != null) {
					dialpadFragment = childManager.findFragmentByTag(DialPadFragment.TAG);
				}
			} else {
				dialpadFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			}
			if (dialpadFragment != null && dialpadFragment instanceof DialPadFragment) {
				DialPadFragment dialPadFragment1 = (DialPadFragment) dialpadFragment;

				// The dial pad is closed only while no digits are typed, so a number the user has
				// started entering is never lost.
				if (dialPadFragment1.getDigitCount() == 0) {
					if (getResources().getBoolean(R.bool.isTablet)) {
						dismissCommonDialog();
					} else {
						// Flag 1 is POP_BACK_STACK_INCLUSIVE, so the dial pad's own back stack
						// entry is popped too, not just the entries above it.
						getSupportFragmentManager().popBackStack(DialPadFragment.TAG, 1);
					}
				}
			}

		}
	}

    public boolean isDialpadEnabled() {
        ConfigDetailsBean configBean = getConfigDetails();
        // With no config loaded the dial pad counts as enabled.
        return configBean != null ? configBean.isDialpadDisplayEnabled() : true;
    }

	private void removeMenuItem(int itemResource, boolean setLocalStateAlso) {
		MenuEntry toBeRemoved = loadSliderItem(this, itemResource);
		if (menuItems != null && menuItems.contains(toBeRemoved)) {
			menuItems.remove(toBeRemoved);
			refreshPresence();
		}
	}

    private void insertMenuItemBefore(int itemResource, int before) {
        MenuEntry entry = loadSliderItem(this, itemResource);

        // Does nothing if the entry is already present. If the anchor entry is missing the new
        // entry is not added, but presence is still refreshed. menuItems must already be non-null.
        if(!menuItems.contains(entry)) {
            if (itemResource == R.array.menu_usevoip) {
                // The VoIP entry is always inserted unchecked, whatever the loaded resource says.
                entry.setChecked(false);
            }

            MenuEntry dialpad = loadSliderItem(this, before);
            int index = menuItems.indexOf(dialpad);

            if (index != -1) {
                menuItems.add(index, entry);
            }

            refreshPresence();
        }
    }

    public void refreshFragmentData() {
        CallControlSettingsFragment fragment = ((CallControlSettingsFragment) getSupportFragmentManager().findFragmentByTag(CallControlSettingsFragment.TAG));
        if (fragment !=  null) {
            fragment.refreshData();
        }
    }

    @Override
    public void getUiControls(View root) {
        drawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
        menuToolBar = (Toolbar) findViewById(R.id.menu_tool_bar);
        toolbar = (Toolbar) findViewById(R.id.content_tool_bar);
        bannerLayout = (RelativeLayout) findViewById(R.id.network_error_bar);
        rootView = findViewById(R.id.slider);
        recyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        contentContainer = (ViewGroup) findViewById(R.id.call_progress_bar);
        hamburgerIcon = ContextCompat.getDrawable(this, R.drawable.action_menu);
        AppUtils.tintDrawable(hamburgerIcon, R.color.PrimaryText);
        menuToolBar.setBackgroundColor(Branding.resolveColor(this, R.color.PrimaryBackground));
        // The menu toolbar carries the hamburger icon, while the content toolbar below becomes the
        // action bar.
        menuToolBar.setNavigationIcon(hamburgerIcon);

        toolbar.setBackgroundColor(Branding.resolveColor(this, R.color.PrimaryBackground));
        // setSupportActionBar must run before getSupportActionBar(), which would otherwise return
        // null here.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        callRoomIdText = (TextView) findViewById(R.id.callRoomId);
        callRoomIdText.setOnClickListener(this);
        callRoomIdText.setTextColor(Branding.resolveColor(this, R.color.TertiaryBackground));

        headerText = (TextView) findViewById(R.id.joinRoomId);
        headerText.setOnClickListener(this);
        headerText.setTextColor(Branding.resolveColor(this, R.color.TertiaryBackground));

        emptyStateLayout = (RelativeLayout) findViewById(R.id.rooms_layout_root);
        emptyMessageView = (TextView) findViewById(R.id.no_item_selected);
        emptyMessageView.setTextColor(Branding.resolveColor(this, R.color.DimmedText));
        emptyMessageView.setBackgroundColor(Branding.resolveColor(this, R.color.ContentBackground));
    }

	private void setupHomeScreen(View root) {
		// A landing fragment is chosen only when root is null; otherwise only the empty message,
		// slider size and drawer are set up.
		if (root == null) {

			if (getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW) {
				showPrimaryWebFragment(false);
			} else if (getLandingPageType() == DeploymentModel.TargetType.RECENT_CALLS) {
				showCallsFragment(null, null);
			} else if (getLandingPageType() == DeploymentModel.TargetType.DIAL_PAD) {
				showDialPad(null, null);
			} else {
				openDefault();
			}
		}
        updateEmptyMessage();
		if (getResources().getBoolean(R.bool.isTablet)) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Size the slider relative to the screen width
            ViewGroup.LayoutParams params = rootView.getLayoutParams();

			// Slider width as a share of the screen width, for example 1200 px in landscape gives
			// 400, 540 px in portrait gives 324, 800 px gives 400 and 1000 px gives 430.
			if (AppUtils.isLandscape()) {
				params.width = displayMetrics.widthPixels / 3;
			} else if (displayMetrics.widthPixels < 600) {
                params.width = (int) (displayMetrics.widthPixels*0.6);
            } else if (displayMetrics.widthPixels <= 800) {
                params.width = (int) (displayMetrics.widthPixels*0.5);
            } else {
                params.width = (int) (displayMetrics.widthPixels*0.43);
            }
            rootView.setLayoutParams(params);
        }

        setupDrawerAndListeners();
    }

    private void setupDrawerAndListeners() {

		recyclerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

		// The notification listener is registered one second later rather than during setup.
		handler.postDelayed(this::registerCallbacks, 1000L);
		recyclerView.setLayoutManager(new SquaredLinearLayoutManager(this));
        contentContainer.setOnClickListener(this);

        postMainSetup();

        if (!AppUtils.isHttpPollingDisabled()) {
            refreshHttpState();
        }

		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(@NonNull View drawerView) {
				try {
					if (menuAdapter != null) {
						// Opening the drawer sets the session timeout to 360000 ms, which is six
						// minutes.
						AppController.getInstance().setSessionTimeout(360000L);
						hideKeyboard();
						if (NotificationStore.getInstance().getCount() > 0) {
							menuAdapter.getHeader().setNotificationVisibility(View.VISIBLE);
							// The newest notification is the last one in the store's list, and
							// only it is shown in the header.
							NotificationItem lastItem = (NotificationItem) NotificationStore.getInstance().getNotifications()
									.get(NotificationStore.getInstance().getNotifications().size() - 1);
							menuAdapter.getHeader().showNotification(getApplicationContext(), lastItem);
						} else {
							menuAdapter.getHeader().setNotificationVisibility(View.GONE);
						}
                        // Presence is fetched each time the drawer opens, with a 10000 ms
                        // argument.
                        fetchPresence(10000L, false);  // fetch presence on opening the drawer

                        if (!AppUtils.isHttpPollingDisabled()) {
                            refreshHttpState();
                        }
                        dismissAlertDialog();
                        updateRoomButtons();
                        refreshPresence();
                    }
                } catch (Exception e) {
                    AppLog.exception(_CLASS, e.getMessage(), e);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (isContentFrameEmpty() && HomeScreenActivity.this.getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW) {
                    Fragment webViewFragment = getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);
                    if (webViewFragment != null) {
                        ((WebViewFragment) webViewFragment).refreshPage();
                    }
                }

                // Scroll back to the first entry so the next opening starts at the top of the
                // menu.
                if (recyclerView.getLayoutManager() != null) {
                    recyclerView.getLayoutManager().scrollToPosition(0);
                }

            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        updateNavigation(true, null, -1);

        // The listener is created once and reused when setup runs again.
        if (clickListener == null) {
            clickListener = HomeScreenActivity.this::toggleDrawer;
        }


        menuToolBar.setNavigationOnClickListener(clickListener);

        tintOverflowButton();
        initSlidingLayer();
    }

    private void registerCallbacks() {
        NotificationStore.getInstance().addListener(this);
    }

	private void toggleDrawer(View view) {
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {
			drawerLayout.openDrawer(GravityCompat.START);
		}
	}

    private boolean shouldShowMenuItem(int stringId) {
        // These item ids are always shown
        if (stringId == 1005 || stringId == 1006 || stringId == 1007 ||
                stringId == 1009 || stringId == 1013 || stringId == 1014
                || stringId == 1015 || stringId == 1034) {
            return true;
        } else if (stringId == 1025 && AppController.getInstance().isVoicemailEnabled()) {
            return true;
        }
        ConfigDetailsBean configDetailsBean = getConfigDetails();
        if (configDetailsBean != null) {
            LinkBean linkBean = configDetailsBean.getLinkBean();
            // This id is shown only when a config with a link bean exists and the link type is
            // anything other than "direct".
            if (stringId == 1018 && linkBean != null && !linkBean.getType().equals("direct")) {
                return true;
            }

            return false;
        }

        return false;
    }

    private void refreshHttpState() {
        ApiClient.getInstance().startPolling();
    }

    public void clearHttpCallback() {
        // The cast picks the setCallback overload that takes a retrofit2 Callback, which a bare
        // null could not select.
        ApiClient.getInstance().setCallback((retrofit2.Callback) null);
    }

    private void initSlidingLayer() {
        slidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer);
        slidingLayer.setStickTo(-5);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) slidingLayer
                .getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = getResources().getDimensionPixelSize(R.dimen.layer_height);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        slidingLayer.setLayoutParams(params);

        logoImage = (ImageView) findViewById(R.id.cancel);
        Drawable drawable = logoImage.getDrawable();
        if (drawable != null) {
            // mutate() gives this view its own drawable state, so the tint does not spread to
            // other users of the same resource.
            Drawable temp = drawable.mutate();
            AppUtils.tintDrawable(temp, R.color.TertiaryContentText);
        }
        logoImage.setOnClickListener(this);
        findViewById(R.id.notificationPanel).setOnClickListener(this);

        notificationText = (TextView) findViewById(R.id.notification);
        badgeView = (TextView) findViewById(R.id.notificationCount);
        TextView more = (TextView) findViewById(R.id.more);
        more.setOnClickListener(this);
        more.getPaint().setUnderlineText(true);

    }

    public void displayNotification(NotificationItem item) {
        notificationText.setText(item.getMessage());

        // The badge counts every stored notification, not just the one being displayed.
        if (NotificationStore.getInstance().getCount() > 0) {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setText(String.format(getString(R.string.notification_count),
                    NotificationStore.getInstance().getCount()));
        } else {
            badgeView.setVisibility(View.GONE);
        }

        // The logo image is shown only for item types 1012 and 1018.
        if (item.getType() != 1012 && item.getType() != 1018) {
            logoImage.setVisibility(View.GONE);
        } else {
            logoImage.setVisibility(View.VISIBLE);
        }
        notifyMenuNotification(item);
        updateHamburgerIcon();
    }

    private int countFragments() {
        int visibleFragments = 0;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // getFragments() can hold null slots, so only non-null fragments are counted.
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                visibleFragments += 1;
            }
        }
        return visibleFragments;
    }

    private boolean isOnRootScreen() {
        DeploymentModel.TargetType type = getLandingPageType();
        Fragment first = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Any of these counts as the root screen: a single back stack entry, a single fragment, or
        // an empty content frame.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1 ||
                countFragments() == 1 || isContentFrameEmpty()) {
            return true;
        } else if (first != null) {
            // Otherwise the root depends on the landing page: a chat host for messaging, or call
            // history or messages for recent calls.
            if (type == DeploymentModel.TargetType.MESSAGING && first instanceof ChatHostFragment) {
                return true;
            } else if (type == DeploymentModel.TargetType.RECENT_CALLS && (first instanceof CallHistoryFragment || first instanceof MessagesFragment)) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    private void updateHamburgerIcon() {
        // Away from the root screen the navigation icon is left unchanged.
        if (isOnRootScreen()) {
            LayerDrawable hamburgerDrawable = null;
            // Precedence: notifications, then voicemail count, then unread messages on a web view
            // landing page, then pending voicemail, then the plain icon.
            if (NotificationStore.getInstance().getCount() > 0) {
                AppLog.e(_CLASS, "Updating the Hamburger Icon");
                hamburgerDrawable = (LayerDrawable) ContextCompat.getDrawable(this,
                        R.drawable.drawer_with_notification);
                if (hamburgerDrawable != null) {
                    // Layers 3, 1 and 0 of the notification drawable are tinted separately; the
                    // voicemail-count drawable tints only layer 0.
                    AppUtils.tintDrawable(hamburgerDrawable.getDrawable(3), R.color.AppNotification);
                    AppUtils.tintDrawable(hamburgerDrawable.getDrawable(1), R.color.PrimaryBackground);
                    AppUtils.tintDrawable(hamburgerDrawable.getDrawable(0), R.color.PrimaryText);
                }
            } else if (AppController.getInstance().getVoicemailCount() > 0) {
                AppLog.e(_CLASS, "Updating the VM Hamburger Icon");
                hamburgerDrawable = (LayerDrawable) ContextCompat.getDrawable(this,
                        R.drawable.drawer_with_vm_count);

                if (hamburgerDrawable != null) {
                    AppUtils.tintDrawable(hamburgerDrawable.getDrawable(0), R.color.PrimaryText);
                }
            } else if (getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW && AppUtils.isMessagingEnabled()
                    && MessageCounter.getInstance().getUnreadCount() > 0) {
                AppLog.e(_CLASS, "Updating the Messages Hamburger Icon");
                hamburgerDrawable = (LayerDrawable) ContextCompat.getDrawable(this,
                        R.drawable.drawer_with_vm_count);

                if (hamburgerDrawable != null) {
                    AppUtils.tintDrawable(hamburgerDrawable.getDrawable(0), R.color.PrimaryText);
                }
            } else if (AppController.getInstance().getPendingVoicemailCount() > 0) {
                AppLog.e(_CLASS, "Updating the VM Hamburger Icon");
                hamburgerDrawable = (LayerDrawable) ContextCompat.getDrawable(this,
                        R.drawable.drawer_with_vm_count);

                if (hamburgerDrawable != null) {
                    AppUtils.tintDrawable(hamburgerDrawable.getDrawable(0), R.color.PrimaryText);
                }
            } else if (hamburgerIcon == null) {
                hamburgerIcon = ContextCompat.getDrawable(this, R.drawable.action_menu);
                AppUtils.tintDrawable(hamburgerIcon, R.color.PrimaryText);
            }

            menuToolBar.setNavigationIcon(hamburgerDrawable != null ? hamburgerDrawable : hamburgerIcon);
            menuToolBar.setNavigationContentDescription(R.string.side_menu_icon);
        }
    }
	public void notifyMenuNotification(NotificationItem item) {
		// menuAdapter must already exist, so this may only be called after updateSliderMenu has
		// run.
		if (menuAdapter.getHeader() != null) {
			menuAdapter.getHeader().showNotification(this, item);
		}
	}

	public void toggleNotificationLayer() {
		// Posted to the UI thread so the layer can be toggled from any thread.
		runOnUiThread(this::toggleSlidingLayer);
	}

	private void toggleSlidingLayer() {
		if (slidingLayer.isOpened()) {
			slidingLayer.closeLayer(true);
		} else {
			slidingLayer.openLayer(true);
		}
	}

	@Override
	public void applyContactSortSettings() {
		// Stored sort choices are applied only when the custom setting flag is on; otherwise the
		// defaults are restored.
		if (AppPreferences.getBoolean("contactDisplaySortSettings", false)) {
			AppUtils.displayFirstNameFirst = AppPreferences.getBoolean("displayFirstNameFirst", true);
			AppUtils.sortByFirstName = AppPreferences.getBoolean("sortByFirstName", true);
		} else {
			AppUtils.resetContactSortSettings();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key is consumed so it does not open the options menu.
		if (keyCode == KeyEvent.KEYCODE_MENU)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		setupSearchView(menu);
		return true;
	}

}
