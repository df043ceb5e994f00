/*
 * Shows the call settings web page in a WebView by fetching its HTML with an authenticated POST
 * and loading the result into the view. When the view is created, setupViews configures the
 * WebView and calls loadSettingsPage, which picks the URL and hands it to loadAuthenticatedPage.
 * That method waits for a login token and builds a JSON body with user, device, branding and
 * configured parameters. It then posts the body with OkHttp from a looper-based scheduler and
 * loads the returned HTML on the main thread. The WebView client callbacks, the HTTP response
 * handling and the shared fields currentUrl and authRetryCount decide when a failure is retried
 * once and when an HTML error page replaces the content.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;

import com.belrito.android.logging.AppLog;
import com.belrito.android.umslibrary.model.CallSettingParameter;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.ServiceSettings;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.pconnect.connect.android.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.belrito.iris.analytics.AnalyticsTracker;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.managers.NetworkChecker;
import org.belrito.iris.managers.SessionManager;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web Call Settings section fragment
 */

public class WebCallSettingsFragment extends BaseChatFragment {

    /**
     * Log tag for every AppLog call in this class.
     */
    public static final String TAG = "p";

    /**
     * URL of the page the WebView last started loading, set in onPageStarted. The error callbacks
     * act only when the failing URL matches it, ignoring case, so failures of images or scripts
     * inside the page fall to the default handling.
     */
    private String currentUrl;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Shared by the WebView callbacks and the HTTP response handling: a value of 0 allows one
     * reload after an auth failure, and each path increments it before retrying. Nothing in this
     * class resets it, so once it is 1 every later auth failure shows the error page for the life
     * of the fragment.
     */
    private AtomicInteger authRetryCount = new AtomicInteger();
    /**
     * POST body built once a non-empty login token arrives; each retry fetches a token again and
     * rebuilds it. loadHtmlPage loads content only while it is non-null.
     */
    private String callSettingsJson;
    /**
     * Kept so hideKeyboard can take its window token in onDestroy.
     */
    private View rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.getInstance().trackScreen("Web Call Settings");
        // The options menu is requested only on phones; when isTablet is true this fragment asks
        // for none.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null parent returns the layout root itself, which is also stored in
        // rootView.
        rootView = inflater.inflate(R.layout.fragment_uc_one_hub, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupViews finds the progress bar and WebView, configures them and starts the first page
        // load before the remaining setup steps run.
        setupViews(view);
        setupListeners();
        setupData();
        setupObservers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy; the fragment must still have its activity, since
        // hideKeyboard's requireNonNull throws NullPointerException otherwise.
        hideKeyboard();
    }

    public void setupListeners() {
    }

    public void setupData() {
    }

    public void setupViews(View view) {
        initActionBar();
        setToolbarTitle(getString(R.string.call_settings), null, null, null, null);

        progressBar = view.findViewById(R.id.progressBar);
        webView = view.findViewById(R.id.webview);

        // configureWebView must come before loadSettingsPage so the clients that record currentUrl
        // and catch errors are in place before any content, including an early error page, is
        // loaded.
        configureWebView();
        loadSettingsPage();
    }

    /**
     * Configure web view component
     */
    private void configureWebView() {

        // Overlay the scroll bars inside the content area
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Disables webview API to access files from the file system.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(false);

        //-- START - Enable Javascript, load images automatically and support multiple windows
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUserAgentString(AppUtils.getUserAgent());
        // Hardware layer from KitKat on, software layer on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        //-- END

        //-- START - Listener for webChromeClient events
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                AppLog.d(TAG, "Webview->Console sourceId:" + consoleMessage.sourceId() + "\nmsg:" + consoleMessage.message() + "\n line:" + consoleMessage.lineNumber());
                // Returning true marks the console message as handled, so it only reaches AppLog.
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                ViewGroup v = (ViewGroup) webView.getParent();
                WebView wv = new WebView(AppUtils.getContext());


                // Multiple windows are enabled above, so a page's request for a new window lands
                // here. A fresh WebView is handed back through the transport in resultMsg, and
                // sendToTarget delivers it to the requesting page; returning true reports that a
                // window was provided.
                WebView.WebViewTransport wvt = (WebView.WebViewTransport) resultMsg.obj;
                wvt.setWebView(wv);

                resultMsg.sendToTarget();
                return true;
            }
        });
        //-- END

        //-- START - Listener for webViewClient events
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                AppLog.d(TAG, "onPageFinished, URL : " + url);
                // Hides the progress bar for any finished load, including the error page.
                setProgressVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                AppLog.d(TAG, "onPageStarted : " + url);
                // Recording the URL here is what lets the error callbacks below tell the main page
                // from its sub-resources.
                currentUrl = url;
                setProgressVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                AppLog.d(TAG, "onReceivedSslError");
                // Calling super keeps the default certificate-error behaviour, which cancels the
                // load; only the log line is added.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                AppLog.d(TAG, "onReceivedHttpAuthRequest");
                String viewUrl = view.getUrl();
                // Only a challenge for the page last started is retried, and only while
                // authRetryCount is 0. The retry goes through loadSettingsPage, which fetches a
                // fresh token and posts again.
                if (authRetryCount.get() == 0 && viewUrl != null && viewUrl.equalsIgnoreCase(currentUrl)) {
                    authRetryCount.incrementAndGet();
                    loadSettingsPage();
                } else {
                    // A second challenge, or one for a different URL, replaces the content with
                    // the authentication-failed page, formatted with the call settings title.
                    String errorMessage = String.format(AppUtils.getContext().getString(R.string.hub_authentication_failed), AppUtils.getContext().getString(R.string.call_settings));
                    showErrorPage(errorMessage);
                }
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, @Nullable String account, String args) {
                AppLog.d(TAG, "onReceivedLoginRequest");
                super.onReceivedLoginRequest(view, realm, account, args);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                AppLog.d(TAG, "onReceivedError");
                AppLog.d(TAG, "Error Code: " + errorCode + " Description: " + description);
                // This older callback compares view.getUrl() with currentUrl, so only errors while
                // the current page is shown are handled here; others go to super.
                String viewUrl = view.getUrl();
                if (viewUrl != null && viewUrl.equalsIgnoreCase(currentUrl)) {
                    // Only the codes below act; any other code for the current page is just
                    // logged, without calling super.
                    switch (errorCode) {
                        case WebViewClient.ERROR_AUTHENTICATION:
                        case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                            if (authRetryCount.get() == 0) {
                                authRetryCount.incrementAndGet();
                                loadSettingsPage();
                            } else {
                                String errorMessage = String.format(AppUtils.getContext().getString(R.string.hub_authentication_failed), AppUtils.getContext().getString(R.string.call_settings));
                                showErrorPage(errorMessage);
                            }
                            break;

                        // Network failures show the not-reachable page at once, with no retry.
                        case WebViewClient.ERROR_CONNECT:
                        case WebViewClient.ERROR_HOST_LOOKUP:
                        case WebViewClient.ERROR_TIMEOUT:
                            String errorMessage = String.format(AppUtils.getContext().getString(R.string.hub_not_reachable_error), AppUtils.getContext().getString(R.string.call_settings));
                            showErrorPage(errorMessage);
                            break;
                    }
                } else {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                AppLog.d(TAG, "onReceivedHttpError");
                if (errorResponse != null) {
                    AppLog.d(TAG, "Error Code: " + errorResponse.getStatusCode() + " Description: " + errorResponse.getReasonPhrase());
                }
                // Prefers the request's own URL, so a failed sub-resource does not match
                // currentUrl and goes to super.
                String failingUrl = request.getUrl() != null ? request.getUrl().toString() : view.getUrl();
                // A missing response counts as status 0, which matches neither branch below, so
                // nothing more happens for it.
                int errorCode = errorResponse != null ? errorResponse.getStatusCode() : 0;
                if (failingUrl != null && failingUrl.equalsIgnoreCase(currentUrl)) {
                    // 401 and 403 share the single retry with the other auth paths.
                    if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED || errorCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        if (authRetryCount.get() == 0) {
                            authRetryCount.incrementAndGet();
                            loadSettingsPage();
                        } else {
                            String errorMessage = String.format(AppUtils.getContext().getString(R.string.hub_authentication_failed), AppUtils.getContext().getString(R.string.call_settings));
                            showErrorPage(errorMessage);
                        }
                    } else if ((errorCode >= 500 && errorCode <= 599) || errorCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        String errorMessage = String.format(AppUtils.getContext().getString(R.string.hub_not_reachable_error), AppUtils.getContext().getString(R.string.call_settings));
                        showErrorPage(errorMessage);
                    }
                } else {
                    super.onReceivedHttpError(view, request, errorResponse);
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                AppLog.d(TAG, "onReceivedError M");
                if (error != null) {
                    AppLog.d(TAG, "Error Code: " + error.getErrorCode() + " Description: " + error.getDescription());
                }
                // The request's own URL, as in onReceivedHttpError, so sub-resource failures fall
                // to the default handling.
                String failingUrl = request.getUrl() != null ? request.getUrl().toString() : view.getUrl();
                // Same zero default as the HTTP variant: a null error matches no case and is only
                // logged.
                int errorCode = error != null ? error.getErrorCode() : 0;
                if (failingUrl != null && failingUrl.equalsIgnoreCase(currentUrl)) {
                    switch (errorCode) {
                        case WebViewClient.ERROR_AUTHENTICATION:
                        case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                            if (authRetryCount.get() == 0) {
                                authRetryCount.incrementAndGet();
                                loadSettingsPage();
                            } else {
                                String errorMessage = String.format(AppUtils.getContext().getString(R.string.hub_authentication_failed), AppUtils.getContext().getString(R.string.call_settings));
                                showErrorPage(errorMessage);
                            }
                            break;

                        case WebViewClient.ERROR_CONNECT:
                        case WebViewClient.ERROR_HOST_LOOKUP:
                        case WebViewClient.ERROR_TIMEOUT:
                            String errorMessage = String.format(AppUtils.getContext().getString(R.string.hub_not_reachable_error), AppUtils.getContext().getString(R.string.call_settings));
                            showErrorPage(errorMessage);
                            break;
                    }
                } else {
                    super.onReceivedError(view, request, error);
                }
            }
        });
        //-- END
    }

    /**
     * Show error page in web view
     *
     * @param errorMessage errorMessage to show in error page
     */
    public void showErrorPage(String errorMessage) {

        AppLog.d(TAG, "Hub::log Loading error view with errorMessage (" + errorMessage + " )");
        String errorHtml;
        // String.valueOf turns a null message into the text null, and htmlEncode escapes it so the
        // message shows as text rather than markup.
        errorHtml = "<html xmlns=\"http://www.w3.org/1999/xhtml\">" +
                "\n\n<head>" +
                "\n<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\"/>" +
                "\n<style>" +
                "\n    body { background-color: #FFFFFF; font-family: sans-serif; color:black;}" +
                "\n</style>" +
                "\n</head>" +
                "\n<body><div style=\"text-align:center;margin-top:2px;text-align:left;\"><div><p>" +
                TextUtils.htmlEncode(String.valueOf(errorMessage)) +
                "</p></div>";

        // A null MIME type makes loadData treat the content as text/html. It is passed base64
        // encoded, so the '#' of its colours does not end the data.
        webView.loadData(Base64.encodeToString(errorHtml.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), null, "base64");
    }

    /**
     * Change progress visibility in web view
     *
     * @param visibility visibility value (eg: View.GONE)
     */
    private void setProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    public void setupObservers() {
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, ToolbarConfigurator configurator, Toolbar.OnMenuItemClickListener callback) {
        configurator.setMenu(toolbar, R.menu.main_menu, callback);
        // Runs onPrepareOptionsMenu on the toolbar's menu right after setting it, so item state is
        // applied before the menu is shown.
        onPrepareOptionsMenu(toolbar.getMenu());
        configurator.setNavigationIcon(toolbar, R.drawable.action_top_nav_arrow, null);
    }

    @Override
    protected boolean handleMenuItem(MenuItem menuItem) {
        // Toolbar item clicks go through the standard onOptionsItemSelected handling.
        return onOptionsItemSelected(menuItem);
    }

    @Override
    protected void setNavigationVisible(boolean visible, int toolbarIconResId, View.OnClickListener listener) {
        // The host must be a HomeScreenActivity or the cast throws ClassCastException. The arrow
        // drawable is always passed, whatever toolbarIconResId holds.
        HomeScreenActivity activity = (HomeScreenActivity) getActivity();
        activity.setBackNavigation(visible, listener, R.drawable.action_top_nav_arrow);
    }

    /**
     * Load webCall settings page in WebView
     */
    private void loadSettingsPage() {
        String url;
        // The URL comes from a string resource when local config is in use, else from the config
        // details held by ApiClient.
        if (AppUtils.useLocalConfig()) {
            url = getString(R.string.webCallSettingsUrl);
        } else {
            url = ApiClient.getInstance().getConfigDetails().getWebCallSettingsUrl();

        }

        // This is the entry for the first load and for every retry, so each retry also fetches the
        // token again and rebuilds the body.
        loadAuthenticatedPage(url);
    }

    /**
     * Load webCall settings page with authentication
     */
    private void loadAuthenticatedPage(String url) {

        // Without a network, no token is requested and the not-reachable page is shown directly.
        if (!NetworkChecker.getInstance().isNetworkAvailable(AppUtils.getContext())) {
            AppLog.d(TAG, "no internet connection");
            String errorMessage = String.format(AppUtils.getContext().getString(R.string.hub_not_reachable_error), AppUtils.getContext().getString(R.string.call_settings));
            showErrorPage(errorMessage);
            return;
        }

        AppLog.d(TAG, "fetch login token");
        // The bar stays visible until onPageFinished or displayError hides it.
        setProgressVisibility(View.VISIBLE);

        // flatMap turns each token from getLoginToken into the HTTP call below, so the page
        // request waits for the token.
        Observable<String> pageHtmlObservable = SessionManager.getInstance().getLoginToken().flatMap(new Function<String, Observable<String>>() {
            @Override
            public Observable<String> apply(String loginToken) throws Exception {
                return authenticate(loginToken);
            }

            public Observable<String> authenticate(final String loginToken) {
                // An empty or null token becomes an error observable carrying the
                // authentication-failed message, which ends in displayError.
                if (!TextUtils.isEmpty(loginToken)) {
                    AppLog.d(TAG, "Hub::log authenticateHubUser token received");
                    // Stored in the field so both the POST body and loadHtmlPage's non-null check
                    // see it.
                    callSettingsJson = buildCallSettingsParams(loginToken);

                    // The POST only runs once flatMap subscribes to this observable.
                    return Observable.create(emitter -> authenticateHubUser(url, emitter));
                }
                return Observable.error(new Exception(String.format(AppUtils.getContext().getString(R.string.hub_authentication_failed), AppUtils.getContext().getString(R.string.call_settings))));
            }

            private void authenticateHubUser(String urlStr, ObservableEmitter<String> emitter) throws Exception {
                // Cookies go to a jar backed by SharedPreferences storage, so cookies set by this
                // response can be kept for later requests.
                PersistentCookieJar persistentCookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(webView.getContext()));
                // Built from the shared ApiClient client with this jar. Redirects are turned off
                // so 301, 302 and 307 come back here and can be posted again to the new location
                // below.
                OkHttpClient okHttpClient = AppUtils.createHttpClientBuilder(ApiClient.getInstance().getHttpClient())
                        .cookieJar(persistentCookieJar)
                        .followRedirects(false)
                        .build();
                // The JSON body is sent as a POST with the protocol version header and the same
                // user agent the WebView uses.
                Request request = new Request.Builder()
                        .url(urlStr)
                        .post(RequestBody.create(okhttp3.MediaType.parse("application/json; charset=utf-8"), callSettingsJson))
                        .header("X-BELRITO-PROTOCOL-VERSION", getString(R.string.x_belrito_protocol_version))
                        .header("User-Agent", AppUtils.getUserAgent())
                        .build();

                Response response;
                try {
                    // execute blocks its thread until the response arrives; an IOException goes to
                    // the catch and on to onError.
                    response = okHttpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        // The whole body is read as one string and emitted once, then the stream
                        // completes.
                        String responseBody = response.body().string();
                        emitter.onNext(responseBody);
                        emitter.onComplete();
                    } else {
                        // The body is closed first; the status code, message and headers read
                        // below stay available.
                        response.close();
                        String errorMessage = response.message();
                        // The first 401 retries through loadSettingsPage and returns without
                        // emitting, so this stream gets no further event and the nested load's own
                        // subscription reports the result. A later 401 falls through to onError
                        // with the server's reason phrase.
                        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            if (authRetryCount.get() == 0) {
                                authRetryCount.incrementAndGet();
                                loadSettingsPage();
                                return;
                            }
                        } else if (response.code() == HttpURLConnection.HTTP_MOVED_PERM || response.code() == HttpURLConnection.HTTP_MOVED_TEMP || response.code() == 307) {
                            String newLocation = response.header("Location");
                            AppLog.d(TAG, "URL Redirect " + response.code() + " new location " + newLocation);
                            if (newLocation != null && !newLocation.equalsIgnoreCase(urlStr)) {
                                loadAuthenticatedPage(newLocation);
                                return;
                            }
                        } else if ((response.code() >= 500 && response.code() <= 599) || response.code() == HttpURLConnection.HTTP_NOT_FOUND || response.code() == HttpURLConnection.HTTP_BAD_METHOD) {
                            errorMessage = String.format(AppUtils.getContext().getString(R.string.hub_not_reachable_error), AppUtils.getContext().getString(R.string.call_settings));
                        }

                        emitter.onError(new Exception(errorMessage));
                    }
                } catch (IOException e) {
                    AppLog.e(TAG, e.getMessage(), e);
                    emitter.onError(e);
                }
            }

        });

        // subscribeOn moves the subscription onto a scheduler for the looper from
        // AppUtils.getIoLooper, and observeOn below delivers both the page and errors on the main
        // thread.
        pageHtmlObservable = pageHtmlObservable.subscribeOn(AndroidSchedulers.from(AppUtils.getIoLooper()));
        pageHtmlObservable = pageHtmlObservable.observeOn(AndroidSchedulers.mainThread());
        // url is this call's own URL, so after a redirect the new location becomes the page's base
        // URL.
        pageHtmlObservable.subscribe(htmlContent -> {
            loadHtmlPage(url, htmlContent);
        }, throwable -> {
            handleLoadError(throwable);

        });

    }

    /**
     * Load HTML page in WebView
     *
     * @param urlStr      base URL of the page
     * @param htmlContent HTML content to display
     */
    private void loadHtmlPage(final String urlStr, final String htmlContent) throws Exception {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Content loads only once a request body has been built. Both the base URL and the
                // history URL are urlStr, so relative links in the returned HTML resolve against
                // the server page.
                if (callSettingsJson != null) {
                    webView.loadDataWithBaseURL(urlStr, htmlContent, "text/html", "UTF-8", urlStr);
                }
            }
        });
    }

    /**
     * Handle load error
     *
     * @param throwable error that stopped the page from loading
     */
    private void handleLoadError(Throwable throwable) throws Exception {
        // Hands the error to displayError through runOnUiThread.
        runOnUiThread(() -> displayError(throwable));
    }

    /**
     * Display error in WebView
     *
     * @param throwable error to display
     */
    private void displayError(Throwable throwable) {
        // Hides the progress bar that loadAuthenticatedPage showed, then shows the throwable's
        // message; a null message appears as the text null.
        AppLog.e(TAG, throwable.getMessage(), throwable);
        setProgressVisibility(View.GONE);
        showErrorPage(throwable.getMessage());
    }

    /**
     * Build call settings params json string
     *
     * @param loginToken session login token
     * @return call settings param as json string
     */
    private String buildCallSettingsParams(String loginToken) {
        // Fields are added in order, and a JSONException stops the sequence. The object is then
        // returned with whatever was put before the failure.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", SessionManager.getInstance().getUserInfo().getUserId());
            // The token is sent inside the body under authorization with a fixed scheme prefix,
            // not as an HTTP header.
            jsonObject.put("authorization", "BroadWorksSSO " + loginToken);

            jsonObject.put("appName", getString(R.string.internal_app_name));
            jsonObject.put("appVersion", getString(R.string.internal_app_version));

            jsonObject.put("deviceMobileNo", AppPreferences.getDeviceMobileNo(""));
            // Locale.toString gives a form such as en_US.
            jsonObject.put("language", Locale.getDefault().toString());
            // The platform is android_Tab on tablets and android_Mob otherwise.
            jsonObject.put("platform", getResources().getBoolean(R.bool.isTablet) ? "android_Tab" : "android_Mob");

            addServices(jsonObject);

            JSONObject brandingObject = new JSONObject();
            // Reads the fontFamily attribute from the AppTheme style, which needs a non-null
            // activity; the array is recycled after its single read.
            TypedArray textAppearance = getActivity().obtainStyledAttributes(R.style.AppTheme, new int[]{android.R.attr.fontFamily});
            brandingObject.put("fontStyle", textAppearance.getString(0));
            textAppearance.recycle();

            JSONObject fontSizeObject = new JSONObject();

            // Dividing the dimension in pixels by scaledDensity gives sp: for example, 42 px at a
            // scaledDensity of 3.0 gives 14.0.
            fontSizeObject.put("RestrictiveButtonStyle", getResources().getDimension(R.dimen.RestrictiveButtonStyle) / getResources().getDisplayMetrics().scaledDensity);
            fontSizeObject.put("RestrictiveLabelStyle", getResources().getDimension(R.dimen.RestrictiveLabelStyle) / getResources().getDisplayMetrics().scaledDensity);
            fontSizeObject.put("RestrictiveSmallLabelStyle", getResources().getDimension(R.dimen.RestrictiveSmallLabelStyle) / getResources().getDisplayMetrics().scaledDensity);

            brandingObject.put("fontSize", fontSizeObject);

            JSONObject colorObject = new JSONObject();
            // Each colour is sent under its resource name as the hex text from
            // AppUtils.getColorHex.
            colorObject.put("PrimaryButton", AppUtils.getColorHex(R.color.PrimaryButton));
            colorObject.put("ContentBackground", AppUtils.getColorHex(R.color.ContentBackground));
            colorObject.put("ControlBackground", AppUtils.getColorHex(R.color.ControlBackground));
            colorObject.put("PrimaryBackground", AppUtils.getColorHex(R.color.PrimaryBackground));
            colorObject.put("PrimaryText", AppUtils.getColorHex(R.color.PrimaryText));
            colorObject.put("PrimaryContentText", AppUtils.getColorHex(R.color.PrimaryContentText));
            colorObject.put("SecondaryContentText", AppUtils.getColorHex(R.color.SecondaryContentText));
            colorObject.put("TertiaryContentText", AppUtils.getColorHex(R.color.TertiaryContentText));
            colorObject.put("DimmedText", AppUtils.getColorHex(R.color.DimmedText));
            colorObject.put("Separators", AppUtils.getColorHex(R.color.Separators));
            colorObject.put("SymbolicGreen", AppUtils.getColorHex(R.color.SymbolicGreen));
            colorObject.put("SymbolicRed", AppUtils.getColorHex(R.color.SymbolicRed));

            brandingObject.put("color", colorObject);
            jsonObject.put("branding", brandingObject);
            // Configured parameters are added last, so a parameter whose key equals an earlier
            // field replaces that field's value.
            addCallSettingParameters(jsonObject);
        } catch (JSONException e) {
            AppLog.e(TAG, "Error while create call settings param", e);
        }
        return jsonObject.toString();
    }

    /**
     * Add services to call settings param
     *
     * @param jsonObject call settings param as json object
     */
    private void addServices(JSONObject jsonObject) {
        ConfigDetailsBean configDetailsBean = ApiClient.getInstance().getConfigDetails();
        // Nothing is added when there is no config or the service list is null or empty, so the
        // body then has no services key.
        if (configDetailsBean != null) {
            List<ServiceSettings> services = configDetailsBean.getServices();
            if (services != null && services.size() > 0) {
                try {
                    JSONArray servicesJsonArray = new JSONArray();
                    for (ServiceSettings serviceSettings : services) {
                        // A failure on one service skips only that entry; the rest are still
                        // added.
                        try {
                            String serviceName = serviceSettings.getName();
                            boolean visible = serviceSettings.isVisible();
                            JSONObject serviceJson = new JSONObject();
                            serviceJson.put("name", serviceName);
                            serviceJson.put("visible", visible);

                            servicesJsonArray.put(serviceJson);
                        } catch (JSONException e) {
                            AppLog.e(TAG, e.getMessage(), e);
                        }

                    }
                    jsonObject.put("services", servicesJsonArray);
                } catch (JSONException e) {
                    AppLog.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Add call setting parameter to call settings param
     *
     * @param jsonObject call settings param as json object
     */
    private void addCallSettingParameters(JSONObject jsonObject) {
        ConfigDetailsBean configDetailsBean = ApiClient.getInstance().getConfigDetails();
        if (configDetailsBean != null) {
            List<CallSettingParameter> parameters = configDetailsBean.getParameters();
            if (parameters != null && parameters.size() > 0) {
                for (CallSettingParameter callSettingParameter : parameters) {
                    try {
                        String key = callSettingParameter.getKey();
                        String value = callSettingParameter.getValue();
                        String dataType = callSettingParameter.getType();
                        // Entries with a null value or a null type are skipped.
                        if (value != null && dataType != null) {
                            // The type is matched after toLowerCase: type Integer with value 30
                            // puts the number 30, and any unlisted type puts the raw string.
                            // Boolean.parseBoolean gives true only for true in any case, so yes
                            // becomes false. A value that does not parse as a number throws
                            // NumberFormatException, which this catch does not take, so it leaves
                            // buildCallSettingsParams and, through flatMap, reaches the error
                            // handler.
                            switch (dataType.toLowerCase()) {

                                case "integer":
                                    long longValue = Long.parseLong(value);
                                    jsonObject.put(key, longValue);
                                    break;

                                case "boolean":
                                    boolean boolValue = Boolean.parseBoolean(value);
                                    jsonObject.put(key, boolValue);
                                    break;

                                case "decimal":
                                    double doubleValue = Double.parseDouble(value);
                                    jsonObject.put(key, doubleValue);

                                    break;

                                default:
                                    jsonObject.put(key, value);
                                    break;

                            }
                        }
                    } catch (JSONException e) {
                        AppLog.e(TAG, e.getMessage(), e);
                    }

                }
            }
        }
    }

    /**
     * Hide virtual keyboard
     */
    private void hideKeyboard() {
        // requireNonNull throws if the fragment has no activity; the keyboard is hidden for the
        // window rootView is attached to.
        InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }
}
