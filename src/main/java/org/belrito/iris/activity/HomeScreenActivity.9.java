package org.belrito.iris.activity;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.logging.AppLog;
import com.belrito.android.common.activity.ActivityHooks;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.cisco.uc.PresenceManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.pconnect.connect.android.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.n;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.belrito.iris.adapters.DrawerAdapter;
import org.belrito.iris.analytics.AnalyticsTracker;
import org.belrito.iris.app.AppController;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.calls.CallController;
import org.belrito.iris.calls.ui.ChatFragmentBase;
import org.belrito.iris.datamodel.MenuEntry;
import org.belrito.iris.datamodel.db.ContactDatabase;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.BaseDialogFragment;
import org.belrito.iris.fragments.CallFragment;
import org.belrito.iris.fragments.ContactDetailDialogFragment;
import org.belrito.iris.fragments.DialPadDialogFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.LinkViewFragment;
import org.belrito.iris.fragments.WebViewFragment;
import org.belrito.iris.listeners.ActivityCallbacks;
import org.belrito.iris.listeners.FragmentListener;
import org.belrito.iris.managers.ContactConverter;
import org.belrito.iris.managers.MessageStore;
import org.belrito.iris.managers.SessionManager;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.voicemail.RefreshableFragment;

public class HomeScreenActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener,
		SearchView.OnQueryTextListener, ActivityHooks, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, DrawerAdapter.OnMenuActionListener, ActivityCallbacks,
		MenuItem.OnMenuItemClickListener {
	private List<BroadcastReceiver> registeredReceivers = new ArrayList<>();
	private Toolbar toolbar;
	private ImageView logoImage;
	private TextView headerText;
	MenuItem menuItem;
	private RelativeLayout emptyStateLayout;
	private AppController appController;
	private int currentFragmentId = 0;
	private Intent launchIntent;
	private Intent lastIntent;
	private Intent deferredIntent;
	private DrawerLayout drawerLayout;
	private DrawerAdapter menuAdapter;
	private ClipboardManager.OnPrimaryClipChangedListener clipChangeListener;
	private boolean active;
	private boolean active2;
	private boolean activityResumed = false;
	private boolean backStackChangeSuppressed;
	private PresenceManager.PresenceNotification presenceNotification;

	private Timer loginTokenTimer;

	public void loadContactAndOpenLink(final LinkBean.Link link, final boolean openOnPopup, final boolean enableCustomTab) {
		AppLog.debug("HomeScreenActivity", "Fetch contact details ");
		if (openOnPopup) {
			// The progress shown here is hidden in openUrl or onLoginTokenError.
			AppUtils.showProgress(this, "");
		}

		// Contact lookup order: the converter's current id, then the database by IMP id, then by
		// user id. Any of these may leave it null; openWebLink then leaves the phone placeholders
		// empty.
		ContactRecord contactRecord = ContactConverter.getInstance().findContact(ContactConverter.getInstance().getCurrentId());
		if (contactRecord == null) {
			ContactDatabase contactDatabase = ((IrisApp) getApplicationContext()).getContactDatabase();
			if (contactDatabase != null) {
				UserProfileData userProfile = SessionManager.getInstance().getUserProfile();
				if (userProfile != null) {
					String impId = userProfile.getImpId();
					if (!TextUtils.isEmpty(impId)) {
						contactRecord = contactDatabase.findContact(impId);
					}
					String userId = userProfile.getUserId();
					if (contactRecord == null && !TextUtils.isEmpty(userId)) {
						contactRecord = contactDatabase.findContact(userId);
					}
				}
			}

		}
		openWebLink(contactRecord, link,enableCustomTab);
	}

	private void openWebLink(final ContactRecord contact, final LinkBean.Link  link, boolean enableCustomTab) {
		AppLog.debug("HomeScreenActivity", "web link replace tag with value");
		// Without a session or profile, no URL is built. The popup web view, if present, is only
		// hidden.
		if (SessionManager.getInstance().isSessionInvalid() || SessionManager.getInstance().getUserProfile() == null) {
			// No login details
			WebViewFragment webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);
			if (webViewFragment != null) {
				webViewFragment.setProgressVisible(false);
				webViewFragment.setViewVisibility(View.GONE);
			}
		} else {
			// Refresh session
			SessionManager.getInstance().refreshSession();

			if (SessionManager.getInstance().getServerConfig() != null && link != null && !TextUtils.isEmpty(link.getUrl())) {
				AppLog.debug("HomeScreenActivity", "login Details available");
				String url = link.getUrl();
				// For "ext" targets every "OptionalBWToken" becomes "BWToken", so a real login
				// token is fetched below. For other targets the optional placeholder is set to "0"
				// at the end of the chain. Example: "?t=%(OptionalBWToken)" becomes
				// "?t=%(BWToken)" for "ext" and "?t=0" otherwise.
				if(url.contains("OptionalBWToken")){
					if("ext".equalsIgnoreCase(link.getTarget())){
						url= url.replaceAll("OptionalBWToken","BWToken");
					}
				}
				String sipUsername = null;
				if (getConfigDetails() != null && getConfigDetails().getSipUsername() != null) {
					sipUsername = getConfigDetails().getSipUsername();
				}
				String workPhone = null;
				String mobilePhone = null;
				String extension = null;
				if (contact != null) {
					workPhone = AppUtils.getContactField(contact, 2, false);
					mobilePhone = AppUtils.getContactField(contact, 8, false);
					extension = AppUtils.getContactField(contact, 4, false);
				}
				final boolean isEncode = link.isEncode();
				// The mask replaces "BWToken" or "token", the "=", and the value up to the next
				// "&" with "******&". Example: "a?BWToken=abc&x=1" logs as "a?******&x=1".
				AppLog.debug("HomeScreenActivity", "Before replace url " + url.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)", "******&"));
				// Each pattern is a literal "%(", a case-insensitive name, then ")". Example:
				// "%(firstname)" and "%(FirstName)" both match.
				url = url.replaceAll("%(\\((?i)BWUserID\\))", encodeUrlParam(SessionManager.getInstance().getBwUserId(), isEncode))
						.replaceAll("%(\\((?i)FirstName\\))", encodeUrlParam(SessionManager.getInstance().getUserProfile().getFirstName(), isEncode))
						.replaceAll("%(\\((?i)LastName\\))", encodeUrlParam(SessionManager.getInstance().getUserProfile().getLastName(), isEncode))
						.replaceAll("%(\\((?i)Username\\))", encodeUrlParam(sipUsername, isEncode))
						.replaceAll("%(\\((?i)JID\\))", encodeUrlParam(SessionManager.getInstance().getUserProfile().getImpId(), isEncode))
						.replaceAll("%(\\((?i)EMailAddress\\))", encodeUrlParam(SessionManager.getInstance().getUserProfile().getEmailAddress(), isEncode))
						.replaceAll("%(\\((?i)WorkPhone\\))", encodeUrlParam(workPhone, isEncode))
						.replaceAll("%(\\((?i)MobilePhone\\))", encodeUrlParam(mobilePhone, isEncode))
						.replaceAll("%(\\((?i)Extension\\))", encodeUrlParam(extension, isEncode))
						.replaceAll("%(\\((?i)Language\\))", encodeUrlParam(Locale.getDefault().getLanguage(), isEncode))
						.replaceAll("%(\\((?i)XSP\\))", encodeUrlParam(SessionManager.getInstance().getServerConfig().getHost(), isEncode))
						.replaceAll("%(\\((?i)OptionalBWToken\\))", "0");

				AppLog.debug("HomeScreenActivity", "After replace url " + url.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)", "******&"));
				// This check is case-sensitive, while the substitution in onLoginTokenReceived
				// ignores case. A "%(bwtoken)" placeholder opens without a token fetch and keeps
				// its literal text.
				if (url.contains("%(BWToken)")) {
					// Only one token request may be pending. While loginTokenTimer is set, a
					// further link with a token placeholder is dropped and only logged. The gate
					// reopens on success, on error or after the 20000 ms timeout.
					if (startAwaitLoginToken()) {
						AppLog.debug("HomeScreenActivity", "Fetch LoginToken");
						final String finalUrl = url;
						final String regex = "(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)";
						// No observeOn is applied, so the callbacks run on the thread where
						// requestLoginToken emits. openUrl posts its fragment work with
						// runOnUiThread for that reason.
						SessionManager.getInstance().requestLoginToken().subscribe(
								token -> onLoginTokenReceived(finalUrl, regex, link, enableCustomTab, token),
								throwable -> onLoginTokenError(throwable));
					} else {
						AppLog.debug("HomeScreenActivity", "Fetching LoginToken in progress");
					}
				} else {
					openUrl(link, url, enableCustomTab);
				}
			}
		}
	}

	private void onLoginTokenReceived(String url, String maskRegex, LinkBean.Link link, boolean enableCustomTab, String token) throws Exception {
		AppLog.debug("HomeScreenActivity", "After replace LoginToken " + url.replaceAll(maskRegex, "******&"));
		openUrl(link, url.replaceAll("%(\\((?i)BWToken\\))", token), enableCustomTab);
		// The gate is cleared only after openUrl, so a repeat tap during the open is still
		// dropped.
		cancelAwaitLoginToken();
	}

	private void onLoginTokenError(Throwable throwable) throws Exception {
		AppUtils.hideProgress();
		AppLog.error("HomeScreenActivity", throwable.getMessage(), throwable);
		cancelAwaitLoginToken();
	}

	private boolean startAwaitLoginToken() {
		if (loginTokenTimer == null) {
			awaitLoginToken();
			return true;
		} else {
			return false;
		}
	}

	public void awaitLoginToken() {
		AppLog.debug("HomeScreenActivity", "awaitLoginToken...");
		cancelAwaitLoginToken(); // clean up previous timer if any
		loginTokenTimer = new Timer();
		// The timeout clears loginTokenTimer from the timer thread. A token arriving later still
		// opens the URL, but a second request may already have started.
		loginTokenTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				AppLog.debug("HomeScreenActivity", "LoginToken wait time out");
				loginTokenTimer = null;
			}
		}, 20000L);
	}

	public void cancelAwaitLoginToken() {
		if (loginTokenTimer != null) {
			AppLog.debug("HomeScreenActivity", "cancelAwaitLoginToken...");
			loginTokenTimer.cancel();
			loginTokenTimer = null;
		}
	}

	private String encodeUrlParam(String value, boolean isEncode) {
		try {
			// Null becomes "", so a missing value removes its placeholder instead of inserting
			// "null". If encoding throws, the raw value is returned unencoded.
			if (value == null) {
				return "";
			} else {
				return (isEncode ? Uri.encode(value, "UTF-8") : value);
			}
		} catch (Exception e) {
			AppLog.error("HomeScreenActivity", e.getMessage(), e);
			return value;
		}

	}

	private void openUrl(LinkBean.Link link, String authUrl, boolean enableCustomTab) {
		try {
			// This returns before the progress is hidden or any view is changed.
			if (backStackChangeSuppressed) return;

			AppUtils.hideProgress();
			AppLog.debug("HomeScreenActivity", "encoded url: " + authUrl.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)", "******&"));

			final WebViewFragment webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag(WebViewFragment.TAG);

			// support load url in current popup html fragment
			if (!enableCustomTab && webViewFragment != null) {
				final String url = link.getUrl();
				// Stores the built URL as landing page parameters only when this link is the one
				// already shown in the popup.
				if (url.equalsIgnoreCase(webViewFragment.getUrl())) {
					AppPreferences.putString("landing_page_url_params", authUrl);
				}

				runOnUiThread(() -> loadLandingPageUrl(webViewFragment,authUrl));
			} else if (link.getTarget()!=null &&link.getTarget().equalsIgnoreCase("main")) {
				// open in current web view page
				runOnUiThread(() -> HomeScreenActivity.this.updateWebLinkUrl(authUrl));
			} else {
				//open in tab
				AnalyticsTracker.getInstance().sendEvent("Web Link");
				// A missing handler for ACTION_VIEW throws. The catch below logs it and nothing
				// opens.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(authUrl));
				startActivity(intent);
			}
		} catch (Exception e) {
			AppLog.error("HomeScreenActivity", e.getMessage(), e);
		}
	}

	private static void loadLandingPageUrl(WebViewFragment webViewFragment, String authUrl){
		webViewFragment.loadUrl(authUrl);
	}

	private void updateWebLinkUrl(String url) {
		LinkViewFragment linkViewFragment = (LinkViewFragment) getSupportFragmentManager().findFragmentByTag(LinkViewFragment.TAG);
		if (linkViewFragment != null) {
			linkViewFragment.setUrl(url);
		}
	}


	public void launchWebLinkFragment(LinkBean.Link link) {
		AppLog.info("HomeScreenActivity", "Launching Web Link View Fragment");
		LinkViewFragment fragment = new LinkViewFragment();
		fragment.setLink(link);
		fragment.setListener((FragmentListener) null);
		getFragmentNavigator().addFragment(fragment, LinkViewFragment.TAG);
	}

	public void dismissWebLinkFragment() {
		LinkViewFragment linkViewFragment = (LinkViewFragment) getSupportFragmentManager().findFragmentByTag(LinkViewFragment.TAG);
		if (linkViewFragment != null) {
			linkViewFragment.dismiss();
			refreshContent(false);
		} else {
			// With no link view open, this falls back to ordinary back navigation.
			navigateBack(false);
		}
	}

	public void showCallFragment(int callType) {
		Bundle bundle = new Bundle();
		bundle.putInt("type", callType);
		if (getResources().getBoolean(R.bool.isTablet)) {
			bundle.putInt("fragmentId", 2003);
			showCommonDialog(bundle);
		} else {
			// On phones the current call is ended before the call screen replaces the content.
			// Tablets show it in the common dialog instead.
			CallController.getInstance().endCurrentCall();
			launchNewCallFragment(bundle, null);
		}
	}

	/**
	 * Launches new call fragment
	 *
	 * @param bundle
	 */
	public void launchNewCallFragment(Bundle bundle, FragmentManager fragmentManager) {
		ContactDetailDialogFragment dialogFragment = (ContactDetailDialogFragment) getSupportFragmentManager()
				.findFragmentByTag("ContactDetailDialogFragment");
		if (dialogFragment != null) {
			dialogFragment.dismiss();
		}
		if (toolbar != null) {
			toolbar.collapseActionView();
		}
		AppLog.info("HomeScreenActivity", "Launching New Call Fragment");
		CallFragment fragment = new CallFragment();
		fragment.setArguments(bundle);
		FragmentTransaction transaction;
		// A null manager means the activity's own. Callers may pass a child manager to place the
		// call screen inside a dialog.
		if (fragmentManager == null) {
			transaction = getSupportFragmentManager().beginTransaction();
		} else {
			transaction = fragmentManager.beginTransaction();
		}
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		transaction.replace(R.id.content_frame, fragment, CallFragment.TAG);
		transaction.addToBackStack(CallFragment.TAG);
		// This may run after the state is saved. The transaction is then not restored with the
		// activity.
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Launches new dialpad fragment
	 */
	public void launchDialpadFragment(int sipCallType, int fragmentId, FragmentManager fragmentManager) {
		AppLog.info("HomeScreenActivity", "Launching Dialpad Fragment");
		DialPadFragment dialPadFragment = new DialPadFragment();

		Bundle b = new Bundle();
		b.putInt("sip_type", sipCallType);
		b.putInt("type", fragmentId);
		dialPadFragment.setArguments(b);
		FragmentTransaction transaction;
		if (fragmentManager == null) {
			transaction = getSupportFragmentManager().beginTransaction();
		} else {
			transaction = fragmentManager.beginTransaction();
		}
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		transaction.replace(R.id.content_frame, dialPadFragment, DialPadFragment.TAG);
		transaction.addToBackStack(DialPadFragment.TAG);
		transaction.commitAllowingStateLoss();

	}
	public void showVoiceMail() {
		AppLog.debug("HomeScreenActivity", "Voice mail action");
		drawerLayout.closeDrawers();

		FragmentManager fragmentManager = null;
		if (getResources().getBoolean(R.bool.isTablet)) {
			fragmentManager = getCommonDialogChildManager();
		} else {
			fragmentManager = getSupportFragmentManager();
		}

		// This avoids stacking a second voicemail screen when one already fills content_frame. On
		// tablets the dialog's child manager may be null, and the check is then skipped.
		if (fragmentManager != null) {
			Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
			if (fragment instanceof RefreshableFragment) {
				AppLog.debug("HomeScreenActivity", "Voice mail fragment is already in foreground");
				return;
			}
		}

		// Overlays are dismissed so the voicemail screen is not hidden behind them.
		Fragment contactDetailFragment = getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment");
		if (contactDetailFragment instanceof ContactDetailDialogFragment) {
			((ContactDetailDialogFragment) contactDetailFragment).dismissAllowingStateLoss();
		}

		Fragment iMFragment = getSupportFragmentManager().findFragmentByTag("calldialogfragment");
		if (iMFragment instanceof ChatFragmentBase) {
			((ChatFragmentBase) iMFragment).dismissAllowingStateLoss();
		}

		if (getResources().getBoolean(R.bool.isTablet)) {
			Bundle bundle = new Bundle();
			bundle.putInt("fragmentId", 1025);
			bundle.putInt("position", 0);
			showCommonDialog(bundle);

		} else {
			launchFragment(0, 1025, null, null);
		}
	}

	public void requestNewSipCall() {
		AppLog.info("HomeScreenActivity", "Request New Sip Call");
		showCallFragment(1);
	}

	public void requestSipTransfer() {
		AppLog.info("HomeScreenActivity", "Request Sip Transfer ");
		showCallFragment(2);
	}

	public void requestSipConference() {
		AppLog.info("HomeScreenActivity", "Request Sip Conference ");
		showCallFragment(3);
	}

	@Override
	public void onCallStateChanged(Call call, boolean incoming) {
		if (CallController.getInstance().hasActiveCall()) {
			CallController.getInstance().clearActiveCall();
		}
	}

	@Override
	public void onShowXsiCall() {
		AppLog.info("HomeScreenActivity", "Show Xsi Call");
		// This defers showing the call to a later turn of the current thread's looper.
		new Handler().post(HomeScreenActivity::dispatchXsiCall);
	}

	private static void dispatchXsiCall() {
		CallController.getInstance().showActiveCall();
	}

	@Override
	public void onShowDialpadTab() {
		AppLog.info("HomeScreenActivity", "Show Dialpad Tab");
		final DialPadDialogFragment dialPadDialogFragment;
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("DialPadDialogFragment");
		if (fragment == null) {
			dialPadDialogFragment = new DialPadDialogFragment();
		} else {
			dialPadDialogFragment = (DialPadDialogFragment) fragment;
		}
		// An existing dialpad is reused. Running pending transactions makes isAdded true at once,
		// so a quick second call does not add it twice.
		if (!dialPadDialogFragment.isAdded()) {
			getFragmentNavigator().addFragment(dialPadDialogFragment, "DialPadDialogFragment");
			getSupportFragmentManager().executePendingTransactions();
		}
	}


	@Override
	public void onCallStarted(Call call) {
		String peerKey = CallController.getInstance().getCallPeerKey(call);
		if (!TextUtils.isEmpty(peerKey)) {
			// Messages are filtered off the main thread. Participants open on the main thread once
			// for each matching group chat, so several matches open it several times.
			n.fromIterable(MessageStore.getInstance().getMessages())
					.filter(messageBean -> isGroupChatForPeer(peerKey, (MessageBean) messageBean))
					.subscribeOn(io.reactivex.h.a_2.b()).observeOn(AndroidSchedulers.mainThread()).subscribe(new io.reactivex.f.c() {
				@Override
				public void onNext(Object item) {
					MessageBean messageBean = (MessageBean) item;
					openParticipantsFragment(getPeerId(messageBean), peerKey);
				}

				@Override
				public void onError(Throwable e) {
					AppLog.debug("HomeScreenActivity",e.getMessage());
				}

				@Override
				public void onComplete() {

				}
			});

		} else {
			showConferenceParticipants(call.getRemoteContactInfosList());
		}
	}

	private boolean isGroupChatForPeer(String peerKey, MessageBean messageBean) throws Exception {
		// A group chat matches when its room title equals the peer key, ignoring case.
		return "groupchat".equalsIgnoreCase(messageBean.getType()) && peerKey.equalsIgnoreCase(getRoomTitle(messageBean));
	}


	@Override
	public void onVoicemailRequested() {
		runWhenReady(this::showVoicemailOrDefault);
	}

	private void showVoicemailOrDefault() {
		// If SIP is not ready, the dialpad is shown. If SIP is ready but there is no server
		// config, nothing is shown.
		if (CallController.getInstance().isSipReady()) {
			if (SessionManager.getInstance().getServerConfig() != null) {
				showVoiceMail();
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("type", 0);
			showDialPad(bundle, null);
		}
	}


	@Override
	public void onCallLogRequested() {
		if (AppUtils.isCallLogEnabled()) {
			AppLog.info("HomeScreenActivity", "Show call log Tab");
			CallController.getInstance().endCurrentCall();
			showCallsFragment((Bundle) null, (FragmentManager) null);
		}
	}

	public void dismissAllDialogs(FragmentManager fragmentManager) {
		AppLog.info("HomeScreenActivity", "dismiss all dialogs");
		List<Fragment> fragments = fragmentManager.getFragments();
		// This recurses through child managers, so a BaseDialogFragment is dismissed at any depth.
		// Children are still visited after their parent is dismissed.
		for (Fragment fragment : fragments) {
			if (fragment != null) {
				if (fragment instanceof BaseDialogFragment) {
					((BaseDialogFragment) fragment).dismissAllowingStateLoss();
				}
				dismissAllDialogs(fragment.getChildFragmentManager());
			}
		}
	}



	/**
	 * Updates the voice mail count label
	 */
	public void refreshVoicemailCount() {
		AppLog.debug("HomeScreenActivity", "update vm count");
		refreshPresence();
		updateHamburgerIcon();
	}

	public void refreshVoicemailBadge() {
		AppLog.debug("HomeScreenActivity", "update vm count");
		refreshPresence();
		updateHamburgerIcon();
	}

	public void updateOutgoingCallMenu() {
		if (menuAdapter != null) {
			MenuEntry voipEntry = menuAdapter.findEntryById(getResources().getInteger(R.integer.menu_use_voip));
			if (voipEntry != null) {
				boolean selected = false;
				// The entry is selected only when the VoIP menu is enabled and the outgoing option
				// is 3. Otherwise it is cleared.
				if (CallController.getInstance().isVoipMenuEnabled()) {
					if (CallSettings.getInstance().getOutgoingCallOption() == 3) {
						selected = true;
					}
				}
				AppLog.debug("HomeScreenActivity", "Outgoing Call Option :" + selected);
				voipEntry.setSelected(selected);
				refreshPresence();
			}
		}
	}

	/**
	 * tv2 gets the medium size only when tv1 exists and is visible. Otherwise it gets the
	 * navigation size, and a null tv2 is left alone.
	 */
	public void setTitleTextSize(TextView tv1, TextView tv2) {
		if (tv2 != null) {
			if (tv1 != null) {
				if (tv1.getVisibility() == View.VISIBLE) {
					tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							getResources().getDimension(R.dimen.FixedMediumStyle));
				} else {
					tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							getResources().getDimension(R.dimen.FixedNavigationStyle));
				}
			} else {
				tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.FixedNavigationStyle));
			}
		}
	}

	public boolean isForeground() {
		return active2;
	}

}
