package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.ActivityCallbacks;
import com.belrito.android.logging.AppLog;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.model.Contact;
import com.cisco.uc.PresenceManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.pconnect.connect.android.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.adapters.MenuAdapter;
import org.belrito.iris.analytics.AnalyticsTracker;
import org.belrito.iris.app.AppController;
import org.belrito.iris.datamodel.MenuEntry;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.CallControlSettingsFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.MessageDetailsFragment;
import org.belrito.iris.fragments.MessageListFragment;
import org.belrito.iris.fragments.RecentCallsFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.StateAwareFragment;
import org.belrito.iris.fragments.StateAwareListFragment;
import org.belrito.iris.fragments.StateAwarePagerFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.interfaces.HomeScreenListener;
import org.belrito.iris.managers.ChatRoomManager;
import org.belrito.iris.managers.ContactManager;
import org.belrito.iris.managers.RoomManager;
import org.belrito.iris.managers.UserProfileManager;
import org.belrito.iris.ui.RefreshableFragment;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.widget.CallFeatureWidgetProvider;

import retrofit2.Call;
import retrofit2.Response;

public class HomeScreenActivity extends BaseActivity implements
		MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener,
		SearchView.OnQueryTextListener, ActivityCallbacks, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, MenuAdapter.MenuCallback, HomeScreenListener {

	private static final String TAG = "HomeScreenActivity";

	MenuItem menuItem;

	private MenuAdapter menuAdapter;

	private Dialog dialog;
	private TextView headerText;

	private TextView emptyMessageView;

	private TextView callRoomIdText;

	private AppController appController;

	private Handler handler = new Handler();

	private RelativeLayout emptyStateLayout;

	private Toolbar toolbar;

	private View rootView;

	private long lastBackPressTime = 0L;

	private AccessibilityManager accessibilityManager;

	private boolean activityResumed = false;

	private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

	private BroadcastReceiver presenceReceiver;
	private BroadcastReceiver callStateReceiver;
	private BroadcastReceiver networkReceiver;
	private BroadcastReceiver callStateReceiver2;
	private BroadcastReceiver dataRestrictReceiver;
	private PresenceManager.PresenceNotification presenceNotification;
	private Intent mucJoinIntent;

	private Intent launchIntent;

	/**
	 * Returns false only for an unrecognized host. Every other host returns true, even when
	 * nothing opens. The "close" host returns early, so it is the only handled host not sent to
	 * analytics.
	 */
	public boolean handleDeepLink(Uri uri, View rootView) {
		String deeplinkTag = "DeepLink";
		String host = uri.getHost();
		String status = "unrecognized scheme";

		int fragmentId = -1;
		String refId = uri.getQueryParameter("ref");
		switch (host) {
			case "messages":
				fragmentId = 1001;
				break;
			case "callhistory":
				// When call history is disabled, fragmentId stays -1, so nothing is launched and
				// the event is tracked with the "unrecognized scheme" status.
				if (AppUtils.isCallHistoryEnabled()) {
					fragmentId = 1010;
				}
				break;
			case "favorites":
				fragmentId = 1005;
				break;
			case "groups":
				fragmentId = 1006;
				break;
			case "directory":
				fragmentId = 1007;
				break;
			case "availability":
				fragmentId = 1031;
				break;
			case "dialpad":
				fragmentId = 1009;
				break;
			case "voicemail":
				fragmentId = 1025;
				break;
			case "about":
				fragmentId = 1019;
				break;
			case "settings":
				fragmentId = 1015;
				break;
			case "profile":
				fragmentId = 1032;
				break;
			case "location":
				fragmentId = 1033;
				break;
			case "callroom":
				fragmentId = 1002;
				break;
			case "callsettings":
				fragmentId = 1034;
				break;
			case "weblink":
                AppLog.info(TAG, "Launching Support Links fragment");
				ConfigDetailsBean configBean = getConfigDetails();
                if(configBean != null) {
                    LinkBean linkBean = configBean.getLinkBean();

                    // A "direct" link set opens the matching link itself. Any other type falls
                    // back to fragment 1018. A null config opens nothing.
                    if (linkBean != null && linkBean.getType().equals("direct")) {
                        int count = (linkBean != null && linkBean.getLinks() != null) ? linkBean.getLinks()
                                .size() : 0;

                        for (int i = 0; i < count; i++) {
                            String refObj = linkBean.getLinks().get(i).getRef();
                            // Refs match case-insensitively, and both must be non-empty. The first
                            // match with a URL wins and ends the loop. A match without a URL
                            // leaves the loop searching later entries.
                            if (!TextUtils.isEmpty(refObj) && !TextUtils.isEmpty(refId) && refObj.equalsIgnoreCase(refId)) {
                                LinkBean.Link link = linkBean.getLinks().get(i);
                                if (link != null && link.getUrl() != null) {
                                    // Only a target of "main" (any case) opens in the in-app web
                                    // link fragment. A null or any other target goes through
                                    // loadContactAndOpenLink.
                                    if(link.getTarget() != null && link.getTarget().equalsIgnoreCase("main")){
                                        launchWebLinkFragment(link);
                                    }else {
                                        loadContactAndOpenLink(link, true, true);
                                    }

                                    status = "OK";
                                    break;
                                }
                            }
                        }
                    } else {
                        fragmentId = 1018;
                    }

                }
				break;
			case "close":
				dismissWebLinkFragment();
				return true;
			default:
				AppLog.debug(deeplinkTag,"URL not supported");
				return false;
		}

		if (fragmentId != -1) {
			status = "OK";
			// On tablets, ids accepted by shouldShowMenuItem open in the common dialog, which
			// reads "fragmentId" from the bundle. All others replace the current screen.
			if (getResources().getBoolean(R.bool.isTablet)
					&& shouldShowMenuItem(fragmentId)) {
				Bundle bundle = new Bundle();
				bundle.putInt("fragmentId", fragmentId);
				showCommonDialog(bundle);
			} else {
				launchFragment(-1, fragmentId, null, rootView);
			}

		}
		AnalyticsTracker.getInstance().getTracker()
				.trackEvent(uri.toString(), status);
		return true;
	}

	public ConfigDetailsBean getConfigDetails() {
		ConfigDetailsBean configDetailsBean = AppUtils.loadConfigDetails();
		return configDetailsBean;
	}


	/**
	 * Has a side effect: on a mismatch it resets to the landing page at once if the drawer is
	 * closed. Otherwise it marks the reset pending, and resetToLandingPage clears that flag. A
	 * null fragment never counts as a mismatch.
	 */
	private boolean isFragmentMismatched(Fragment fragment) {
		if (fragment == null) {
			return false;
		}
		boolean isMismatched = false;
		DeploymentModel.TargetType landingPageType = getLandingPageType();
		// Landing page types other than these four never count as mismatched.
		if ((landingPageType == DeploymentModel.TargetType.MESSAGING && !(fragment instanceof MessageListFragment)) ||
				(landingPageType == DeploymentModel.TargetType.RECENT_CALLS && !(fragment instanceof RecentCallsFragment)) ||
				(landingPageType == DeploymentModel.TargetType.WEB_VIEW && !(fragment instanceof WebViewFragment)) ||
				(landingPageType == DeploymentModel.TargetType.DIAL_PAD && !(fragment instanceof DialPadFragment))) {
			isMismatched = true;
		}

		// the shown fragment is not the landing page: reset now or mark the reset as pending
		if (isMismatched) {
			if (getDrawerController().isClosed()) {
				resetToLandingPage();
			} else {
				getDrawerController().setResetPending(true);
			}
		}

		return isMismatched;
	}

	private void updateEmptyMessage() {
		if (emptyMessageView != null) {
			DeploymentModel.TargetType landingPageType = getLandingPageType();
			if (landingPageType == DeploymentModel.TargetType.MESSAGING) {
				emptyMessageView.setText(R.string.no_message_selected);
			} else if (landingPageType == DeploymentModel.TargetType.RECENT_CALLS) {
				emptyMessageView.setText(R.string.no_call_selected);
			} else {
				emptyMessageView.setText("");
			}
		}
	}

	/**
	 * Reset to landing page and clean all backstack entries
	 */
	public void resetToLandingPage() {
		// clean backstack
		while(getSupportFragmentManager().getBackStackEntryCount() > 0) {
			// Pops synchronously so the back stack is already empty before the landing fragment is
			// added below.
			getSupportFragmentManager().popBackStackImmediate();
		}

		DeploymentModel.TargetType landingPageType = getLandingPageType();
		if (landingPageType == DeploymentModel.TargetType.WEB_VIEW) {
			// Passes true when no config details could be loaded.
			showPrimaryWebFragment(getConfigDetails() == null);
		} else if (landingPageType == DeploymentModel.TargetType.RECENT_CALLS) {
			showCallsFragment((Bundle) null, (FragmentManager) null);
		} else if (landingPageType == DeploymentModel.TargetType.DIAL_PAD) {
			showDialPad(null, null);
		} else {
			openMessages((Bundle) null, (FragmentManager) null);
		}
		updateEmptyMessage();

		getDrawerController().setResetPending(false);
	}

	public Dialog getDialog() {
		return dialog;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Refresh the content of the left fragment
	 */
	public void refreshCurrentMenu() {
		if (isOnRootScreen()) {
			Fragment fragment = getSupportFragmentManager()
					.findFragmentById(R.id.menu_frame);
			if (fragment instanceof MessageListFragment) {
				((MessageListFragment) fragment).refreshMessages();
			} else if (fragment instanceof RecentCallsFragment) {
				((RecentCallsFragment) fragment).refreshCalls();
			} else if (fragment instanceof DialPadFragment) {
				((DialPadFragment) fragment).refresh();
			}
		}
	}

	/**
	 * Check if the content frame is empty
	 */
	public boolean isContentFrameEmpty() {
		Fragment fragment = getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		// A fragment that is found but not added still counts as empty.
		return fragment == null || !fragment.isAdded();
	}

	/**
	 * Check if currently in messaging
	 * @return true if it is in messaging, false otherwise.
	 */
	public boolean isMessagingShown() {
		boolean bool = false;
		if (getResources().getBoolean(R.bool.isTablet)) {
			SplitViewFragment splitviewFragment = (SplitViewFragment) getSupportFragmentManager()
					.findFragmentByTag("SplitViewFragment");
			if (splitviewFragment != null) {
				if (!splitviewFragment.hasChildFragment(MessageListFragment.TAG)
						|| !splitviewFragment.hasChildFragment(MessageDetailsFragment.TAG)) {
					bool = true;
				}
			}

		} else {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
			// On phones the menu frame is checked first, then the content frame, which may also
			// hold the details view.
			if (fragment instanceof MessageListFragment) {
				bool = true;
			} else {
				fragment = getSupportFragmentManager()
						.findFragmentById(R.id.content_frame);
				if (fragment instanceof MessageListFragment || fragment instanceof MessageDetailsFragment) {
					bool = true;
				}
			}
		}
		return bool;
	}

	/**
	 * Refresh content if it is in the landing screen or force is true.
	 */
	public void refreshContent(boolean isForce) {
		if (getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW) {
			Fragment leftFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
			if (leftFragment instanceof WebViewFragment) {
				// Without force, the page reloads only when the back stack holds exactly one
				// entry.
				if (getSupportFragmentManager().getBackStackEntryCount() == 1 || isForce) {
					((WebViewFragment) leftFragment).reloadPage();
				}
			}
		}

		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (fragment instanceof RefreshableFragment) {
			((RefreshableFragment)fragment).onRefresh();
		}
	}

	/**
	 * The preference stores the enum ordinal, so reordering or inserting TargetType constants
	 * changes which page a saved value maps to. For example, a saved 1 maps to values()[1]. An
	 * out-of-range value such as -2 or 99 throws, is logged, and falls back to MESSAGING, as does
	 * the unset default -1.
	 */
	public DeploymentModel.TargetType getLandingPageType() {
		// if landing page was saved, use the landing page from preferences
		int savedLandingPage = AppPreferences.getInt("landing_page", -1);

		if (savedLandingPage != -1) {
			// load the landing page saved in preference
			try {
				return DeploymentModel.TargetType.values()[savedLandingPage];
			} catch (Exception ex) {
				AppLog.error(TAG, "Error while get landing page", ex);
			}
		}
		return DeploymentModel.TargetType.MESSAGING;
	}

	private void handleSettingIntent(Intent intent) {
		AppLog.debug(TAG, "handleSettingIntent");
		if (null != intent) {
			if ("notification_settings".equalsIgnoreCase(intent.getAction())
					|| "widget_settings".equalsIgnoreCase(intent.getAction())) {
				// getAction() is non-null here because one of the equalsIgnoreCase checks above
				// matched.
				if(intent.getAction().equalsIgnoreCase("notification_settings")) {
					AnalyticsTracker.getInstance().sendEvent("Settings - Notification",
							"call control settings - notification");
				} else {
					AnalyticsTracker.getInstance().sendEvent("Settings - Widget",
							"call control settings - widget");
				}
				if (getResources().getBoolean(R.bool.isTablet)) {
					Bundle bundle = new Bundle();
					bundle.putInt("fragmentId",
							2006);
					bundle.putBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM",
							AppUtils.isLaunchCallFrom());

					showCommonDialog(bundle);
				} else {

					final FragmentManager fragManager = getSupportFragmentManager();
					Fragment fragment = fragManager
							.findFragmentByTag(CallControlSettingsFragment.TAG);
					// Does nothing if the settings fragment is already present, so repeated
					// intents never stack a second copy.
					if (fragment != null) {
						return;
					}

					FragmentTransaction fragTransaction = fragManager
							.beginTransaction();
					fragTransaction.setCustomAnimations(
							R.anim.slide_in_right, R.anim.slide_out_left,
							R.anim.slide_in_left, R.anim.slide_out_right);

					// Unless settings is already shown, the back stack is trimmed to one entry, so
					// Back from call control settings returns there.
					if (!(getSupportFragmentManager().findFragmentById(
							R.id.content_frame) instanceof SettingsFragment)) {
						while (fragManager.getBackStackEntryCount() > 1) {
							fragManager.popBackStackImmediate();
						}
					}
					CallControlSettingsFragment settingsFragment = new CallControlSettingsFragment();
					Bundle args = new Bundle();
					args.putBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM",
							AppUtils.isLaunchCallFrom());
					settingsFragment.setArguments(args);
					fragTransaction.replace(R.id.content_frame, settingsFragment,
							CallControlSettingsFragment.TAG);
					fragTransaction.addToBackStack(null);
					if (menuItem != null && menuItem.isActionViewExpanded()) {
						menuItem.collapseActionView();
					}
					// Allows committing after the state was saved; the transaction can be lost if
					// the activity state is later restored.
					fragTransaction.commitAllowingStateLoss();

				}
			}
		}
	}

	/**
	 * Update state of fragments
	 *
	 * @param fmMgr
	 *            fragment manager
	 * @param active
	 *            active status
	 */
	private void updateFragmentsState(FragmentManager fmMgr,
			boolean active) {
		// Recurses into child managers so nested fragments get the same state. Fragments not
		// attached to an activity are skipped, but their children are still visited.
		List<Fragment> fragments = fmMgr
				.getFragments();
		for (Fragment fragment : fragments) {
			if (fragment != null) {
				if (fragment.getActivity() != null) {
					if (fragment instanceof StateAwareFragment) {
						((StateAwareFragment) fragment)
								.setActive(active);
					} else if (fragment instanceof StateAwareListFragment) {
						((StateAwareListFragment) fragment)
								.setActive(active);
					} else if (fragment instanceof StateAwarePagerFragment) {
						((StateAwarePagerFragment) fragment)
								.setActive(active);
					}
				}
				updateFragmentsState(
						fragment.getChildFragmentManager(), active);
			}
		}
	}

	private void updateXsiWidget(final Context context) {
		if (AppUtils.isXsiWidgetEnabled()
				&& getResources().getBoolean(R.bool.xsiWidgetEnabled)) {
			AppLog.debug(TAG, "update XSI Widget");
			AppUtils.updateWidget(1,
					CallFeatureWidgetProvider.class);
			if (AppUtils.isCallFromOn() || AppUtils.isCallFromConfigured()) {
				AppUtils.showNotification(this,
						"notification_signin_call_from");
			} else {
				AppUtils.showNotification(this,
						"notification_signin");
			}
		} else {
			// The notification preference is cleared before the sign-out notification is posted.
			AppPreferences.setBoolean("call_control_notification",
					false);
			AppUtils.showNotification(context,
					"notification_signout");
			AppUtils.updateWidget(2,
					CallFeatureWidgetProvider.class);
		}
	}

	public void refreshRefreshableFragment() {
		FragmentManager fmMgr;
		if (getResources().getBoolean(R.bool.isTablet)) {
			// On tablets the fragment lives in the common dialog's child manager. That manager may
			// be null, and then nothing is refreshed.
			fmMgr = getCommonDialogChildManager();
		} else {
			fmMgr = getSupportFragmentManager();
		}
		if (fmMgr != null) {
			// Whatever is registered under this tag must be a RefreshableFragment, or the cast
			// throws.
			RefreshableFragment fragContact = (RefreshableFragment) fmMgr
					.findFragmentByTag(RefreshableFragment.TAG);
			if (fragContact != null) {
				fragContact.refresh();
			}
		}
	}

	public void showMessagingForAccessibility() {
		if (accessibilityManager != null
				&& accessibilityManager.isEnabled()) {
			final MessageListFragment msgFrag = (MessageListFragment) getSupportFragmentManager()
					.findFragmentByTag(MessageListFragment.TAG);
			if (msgFrag != null && msgFrag.getView() != null) {
				// Setting visibility of messaging view for accessibility
				msgFrag.getView().setImportantForAccessibility(
						View.IMPORTANT_FOR_ACCESSIBILITY_YES);
			}
		}
	}

	public void hideMessagingForAccessibility() {
		if (accessibilityManager != null
				&& accessibilityManager.isEnabled()) {
			final MessageListFragment msgFrag = (MessageListFragment) getSupportFragmentManager()
					.findFragmentByTag(MessageListFragment.TAG);
			if (msgFrag != null && msgFrag.getView() != null) {
				// Hides the whole message list subtree from accessibility services, not just the
				// root view.
				msgFrag.getView().setImportantForAccessibility(
						View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
			}
		}
	}

	/**
	 * Requires headerText, callRoomIdText and emptyStateLayout to be set. The final block decides
	 * the container's visibility, overriding earlier changes.
	 */
	private void updateRoomButtons() {
		Contact currentContact = ContactManager.getInstance()
				.getCurrentContact();
		int roomState = RoomManager.getInstance().getRoomState(currentContact);
		UserProfileData profile = UserProfileManager.getInstance()
				.getUserProfile();
		if (roomState == 2) {
			headerText.setVisibility(View.VISIBLE);
			headerText.setText(R.string.join_room);
			callRoomIdText.setVisibility(View.GONE);
			if (emptyStateLayout.getVisibility() == View.GONE) {
				emptyStateLayout.setVisibility(View.VISIBLE);
			}
		} else if (roomState == 1) {
			headerText.setVisibility(RoomManager.getInstance()
					.isCallRoomEnabled() ? View.VISIBLE : View.GONE);
			callRoomIdText
					.setVisibility(RoomManager.getInstance()
							.isRoomCallAvailable(currentContact) ? View.VISIBLE : View.GONE);
			callRoomIdText
					.setText(AppUtils.isJoinRoomEnabled() ? R.string.join_room
							: R.string.call_room);
			if (null != profile) {
				String room = RoomManager.getInstance().getRoomId(
						profile.getUserId(), profile.getImpId());
				if (ChatRoomManager.getInstance().isInRoom(room)) {
					headerText.setText(R.string.menu_leave_room);
				} else {
					headerText.setText(R.string.join_room);
				}
			}
			if (!RoomManager.getInstance().isCallRoomEnabled()
					&& !RoomManager.getInstance().isRoomCallAvailable(currentContact)) {
				emptyStateLayout.setVisibility(View.GONE);
			}
		} else {
			headerText.setVisibility(View.GONE);
		}
		boolean isRoom = roomState == 2;
		// The contact is read again and may differ from currentContact used above.
		Contact latestContact = ContactManager.getInstance()
				.getCurrentContact();
		// Outside room state 2, the call room text visibility is recomputed here. This overrides
		// the branch above, and it is hidden for non-guests whose contact is unreachable.
		if (!isRoom) {
			callRoomIdText
					.setVisibility(RoomManager.getInstance().isRoomCallAvailable(
							currentContact) ? View.VISIBLE : View.GONE);
			if (null != latestContact) {
				if (!AppUtils.isGuestUser()) {
					if (!RoomManager.getInstance().isContactReachable(latestContact)) {
						callRoomIdText.setVisibility(View.GONE);
					}
				}
			}
		}

		if (!AppUtils.isGuestUser()) {
			callRoomIdText.setOnLongClickListener(this);
		}

		// Change container visibility based on callRoomId and header
		if (callRoomIdText.getVisibility() == View.GONE
				&& headerText.getVisibility() == View.GONE) {
			emptyStateLayout.setVisibility(View.GONE);
		} else {
			emptyStateLayout.setVisibility(View.VISIBLE);
		}
	}

	public String getSelectedWindowId() {
		FragmentManager fm = getDetailFragmentManager();
		// Falls back to the activity's manager when there is no separate detail manager.
		if (fm == null) {
			fm = getSupportFragmentManager();
		}
		MessageDetailsFragment fragment = (MessageDetailsFragment) fm.findFragmentByTag(MessageDetailsFragment.TAG);
		if (fragment != null) {
			MessageBean msg = fragment.getCurrentMessage();
			if (msg != null) {
				return msg.getWindowId();
			}
		}
		return null;
	}

	public boolean isSelectedWindow(String windowId) {
		if (!TextUtils.isEmpty(windowId)) {
			// Compares case-insensitively. No selected window gives false.
			return (windowId.equalsIgnoreCase(getSelectedWindowId()));
		} else {
			return false;
		}
	}

	public void onCallEnded() {
		AppLog.debug(TAG, "ended");
		AppLog.debug("AutomaticUpdateCheck", "From - onCallended");
		// The upgrade check runs at most once per time activityResumed is set, because the flag is
		// cleared right after.
		if (activityResumed) {
			checkForUpgrade();
			activityResumed = false;
		}
		// Presence is refreshed 1000 ms after the call ends, posted through the activity's
		// handler.
		handler.postDelayed(() -> refreshPresence(), 1000L);
	}

	private void refreshPresence() {
		fetchPresence(0L, true);
		refreshCurrentFragment();
	}

	/**
	 * Throttled: a request is sent only if more than waitTime ms have passed since the last one.
	 * For example, with waitTime 5000 and a request 3000 ms ago, the call is skipped. The
	 * timestamp is taken when the request is sent, not when it completes.
	 */
	private void fetchPresence(long waitTime, final boolean reLoadPage) {
		if (AppUtils.isPresenceEnabled()) {
			if (lastBackPressTime == 0L
					|| (System.currentTimeMillis() - lastBackPressTime) > waitTime) {

				// Without reLoadPage the request is sent with a null callback, so no UI refresh
				// follows. Failures are ignored in both cases.
				retrofit2.Callback<PresenceInfoResponse>  callback = reLoadPage ? new retrofit2.Callback<PresenceInfoResponse>() {
					@Override
					public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
						refreshOnUiThread();
						if (getLandingPageType() == DeploymentModel.TargetType.WEB_VIEW) {
							Fragment leftFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
							if (leftFragment instanceof WebViewFragment) {
								WebViewFragment webFragment = (WebViewFragment) leftFragment;
								webFragment.refreshPage();
							}
						}
					}

					@Override
					public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {

					}
				} : null;
				ApiClient.getInstance().requestPresenceInfo(callback);
				lastBackPressTime = System.currentTimeMillis();
			}
		}
	}

	public void scheduleVoipMenuUpdate(final boolean forceUpdate) {
		// Runs later on rootView's message queue rather than inside the caller.
		rootView.post(() -> updateVoipMenuItem(forceUpdate));
	}

    private void updateVoipMenuItem(final boolean forceUpdate) {
		// Skipped when launched with the "launch_login" extra, or before the menu adapter exists.
		if (rootView != null && !getIntent().getBooleanExtra("launch_login", false)) {
			if (menuAdapter == null) {
				return;
			}
			MenuEntry entry = menuAdapter.getItemById(getResources().getInteger(
					R.integer.menu_use_voip));
			boolean voipEnabled = AppUtils.isVoipEnabled();
			// The slider menu is rebuilt when the VoIP entry's presence disagrees with the VoIP
			// setting, or when forced.
			if ((voipEnabled && entry == null)
					|| (!voipEnabled && entry != null) || forceUpdate) {
				AppLog.debug(TAG, "VOIP option not listed, update slider menu list");
				updateSliderMenu();
			}
		}
	}

}
