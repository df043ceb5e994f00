/*
 * Tests the web call settings screen against a loopback MockWebServer that the downloaded config
 * names as the settings page. setUp points the config at the server and signs in; open then queues
 * answers, shows the screen and waits for the result. Good pages arrive through
 * loadDataWithBaseURL, while error pages come through loadData as base64, so shown tells an error
 * page appeared by comparing the last loadData record before and after an action. The server's
 * request count is compared throughout to prove how many POSTs each path made.
 */
package org.belrito.iris.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.pconnect.connect.android.R;

import org.belrito.iris.AppTestSupport;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.managers.NetworkChecker;
import org.belrito.iris.managers.SessionManager;
import org.belrito.iris.util.AppUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

/** The web call settings page, served by a page server on loopback that the config points at. */
@RunWith(RobolectricTestRunner.class)
public class WebCallSettingsTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own server with an empty
     * queue and a request count of zero.
     */
    private final MockWebServer server = new MockWebServer();
    private HomeScreenActivity home;
    /**
     * The settings URL the config advertises; it is also the expected base and history URL, and
     * the URL that marks an error as belonging to the main page.
     */
    private String url;

    @Before
    public void setUp() throws Exception {
        // Clears connectivity and session state left by earlier tests so the configuration set
        // below is the one downloaded at sign-in.
        NetworkChecker.getInstance().clear();
        AppUtils.clearSessionData();
        QueueDispatcher dispatcher = new QueueDispatcher();
        // Without fail-fast, an unqueued request would wait for a response instead of failing.
        dispatcher.setFailFast(true); // a request nobody expects gets a 404 at once
        server.setDispatcher(dispatcher);
        server.start();
        url = server.url("/callsettings").toString();
        // The messaging server's config, which the app downloads at sign-in.
        AppTestSupport.server().setConfiguration(new JSONObject()
                .put("webCallSettingsUrl", url)
                .put("services", new JSONArray().put(new JSONObject().put("name", "voicemail").put("visible", false)))
                .put("parameters", new JSONArray().put(param("retries", "3", "Integer"))
                        .put(param("push", "TRUE", "boolean")).put(param("ratio", "1.5", "decimal"))
                        .put(param("mode", "7", "other"))));
        // Signs in only after the configuration is set, because sign-in is what downloads it.
        home = AppTestSupport.startSignedIn().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        AppUtils.clearSessionData();
        NetworkChecker.getInstance().clear();
    }

    /**
     * A single POST must carry session, app, locale, service and branding data, plus each config
     * parameter converted by its declared type. "Integer" 3 becomes a number, "boolean" TRUE
     * becomes true and "decimal" 1.5 a double, while the unknown type "other" keeps the string
     * "7".
     */
    @Test
    public void opensThePageWithOnePost() throws Exception {
        // The one-second header delay keeps the answer pending so the loading state can be checked
        // before the page arrives.
        server.enqueue(new MockResponse().setBody("<p>Settings</p>").setHeadersDelay(1, TimeUnit.SECONDS));
        home.showCallSettingsScreen(null);
        ShadowLooper.idleMainLooper();
        // The POST runs off the main thread: the screen is up and waits for the page.
        assertNull(web().getLastLoadDataWithBaseURL());
        assertEquals(View.VISIBLE, fragment().getView().findViewById(R.id.progressBar).getVisibility());
        // Waits, without a fixed time, until the delayed page has been loaded.
        AppTestSupport.idleUntil(() -> web().getLastLoadDataWithBaseURL() != null);

        ShadowWebView.LoadDataWithBaseURL page = web().getLastLoadDataWithBaseURL();
        assertEquals("<p>Settings</p>", page.data);
        // The settings URL serves as both base and history URL, so relative links and back
        // navigation resolve against the page server.
        assertEquals(url, page.baseUrl);
        assertEquals(url, page.historyUrl);
        assertEquals(1, server.getRequestCount());
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("1.0", request.getHeader("X-BELRITO-PROTOCOL-VERSION"));
        assertEquals(AppUtils.getUserAgent().trim(), request.getHeader("User-Agent"));
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("jane.doe", body.getString("userId"));
        assertEquals("BroadWorksSSO " + SessionManager.getInstance().getActiveSession().getLoginToken(),
                body.getString("authorization"));
        assertEquals("Iris", body.getString("appName"));
        assertEquals("1.0", body.getString("appVersion"));
        assertEquals("", body.getString("deviceMobileNo"));
        assertEquals(Locale.getDefault().toString(), body.getString("language"));
        assertEquals("android_Mob", body.getString("platform"));
        // The services list from the config is forwarded unchanged, including the hidden service.
        assertEquals("[{\"name\":\"voicemail\",\"visible\":false}]", body.getJSONArray("services").toString());
        JSONObject branding = body.getJSONObject("branding");
        assertEquals("sans-serif", branding.getString("fontStyle"));
        assertEquals(16.0, branding.getJSONObject("fontSize").getDouble("RestrictiveButtonStyle"), 0.01);
        assertEquals("#00796B", branding.getJSONObject("color").getString("PrimaryButton"));
        // The parsed number may be an Integer or a Long, so it is compared through Number.
        assertEquals(3L, ((Number) body.get("retries")).longValue());
        assertEquals(Boolean.TRUE, body.get("push"));
        assertEquals(1.5, (Double) body.get("ratio"), 0);
        assertEquals("7", body.get("mode"));
    }

    /**
     * Checks how each HTTP answer decides what shows: a 401 followed by a page, two 401s, plain
     * failures, a redirect elsewhere and a redirect back to the same URL. Each open queues exactly
     * the answers that path should consume and waits for that many requests.
     */
    @Test
    public void serverAnswersPickThePage() throws Exception {
        // A 401 retries once with a new token, and the good page stays.
        ShadowWebView web = open(status(401, "Unauthorized"), new MockResponse().setBody("<p>ok</p>"));
        // The two POSTs carry different authorization values, showing the retry fetched a new
        // token.
        assertNotEquals(auth(server.takeRequest()), auth(server.takeRequest()));
        assertEquals("<p>ok</p>", web.getLastLoadDataWithBaseURL().data);
        // No error page was loaded over the good page.
        assertNull(web.getLastLoadData());
        // A second 401 reports the server's message.
        assertTrue(errorPage(open(status(401, "Unauthorized"), status(401, "Denied"))).contains("Denied"));
        // Each of these statuses gets the generic not-reachable page, whose text is HTML-encoded
        // in the page body.
        for (int code : new int[]{404, 405, 500}) {
            assertTrue(errorPage(open(status(code, "Oops"))).contains(notReachable()));
        }
        // A redirect to another URL is followed; one to the same URL is not.
        while (server.takeRequest(10, TimeUnit.MILLISECONDS) != null) {
            // drop the requests checked above
        }
        // After draining, only this open's requests remain: the first is the original POST, and
        // the second must go to the Location path.
        web = open(status(302, "Found").setHeader("Location", server.url("/moved")), new MockResponse().setBody("<p>moved</p>"));
        server.takeRequest();
        assertEquals("/moved", server.takeRequest().getPath());
        assertEquals("<p>moved</p>", web.getLastLoadDataWithBaseURL().data);
        // A 307 back to the same URL is not followed, so only one request is added and the error
        // page echoes the reason phrase.
        int requests = server.getRequestCount();
        web = open(status(307, "Same").setHeader("Location", url));
        assertEquals(requests + 1, server.getRequestCount());
        assertTrue(errorPage(web).contains("Same"));
    }

    /**
     * With no active network, the screen must show not reachable without contacting the server and
     * without renewing the login token.
     */
    @Test
    public void noNetworkShowsNotReachableWithoutAToken() {
        Context app = AppTestSupport.app();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String token = SessionManager.getInstance().getActiveSession().getLoginToken();
        ShadowWebView web = open();
        assertTrue(errorPage(web).contains(notReachable()));
        assertEquals(0, server.getRequestCount());
        assertEquals(token, SessionManager.getInstance().getActiveSession().getLoginToken());
    }

    /**
     * Calls the WebViewClient callbacks directly. It checks that only errors of the main settings
     * page replace what shows and which codes mean not reachable. It also checks that one
     * authentication error reloads the page while later ones show the authentication-failed page.
     */
    @Test
    public void webViewErrorsOfThePageShowTheirPage() {
        ShadowWebView web = open(new MockResponse().setBody("<p>ok</p>"));
        WebViewClient client = web.getWebViewClient();
        WebView view = fragment().getView().findViewById(R.id.webview);
        // Built with the same format string and HTML-encoded, because the error page embeds it as
        // HTML.
        String authFailed = TextUtils.htmlEncode(AppTestSupport.app().getString(R.string.hub_authentication_failed,
                AppTestSupport.app().getString(R.string.call_settings)));

        // Errors of another page or a sub-resource get the default handling.
        client.onPageStarted(view, "http://elsewhere.invalid/", null);
        // The started page is elsewhere, so an error for the settings URL is not treated as the
        // current page's and no error page loads.
        assertNull(shown(web, () -> client.onReceivedError(view, request(url), error(WebViewClient.ERROR_CONNECT))));
        client.onPageStarted(view, url, null);
        // Errors for sub-resources under the settings URL leave the shown page alone.
        assertNull(shown(web, () -> client.onReceivedHttpError(view, request(url + "/app.css"), response(500))));
        assertNull(shown(web, () -> client.onReceivedError(view, request(url + "/app.js"), error(WebViewClient.ERROR_TIMEOUT))));

        // Connection, lookup and timeout failures of the main page all mean the server is not
        // reachable.
        for (int code : new int[]{WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_TIMEOUT}) {
            assertTrue(shown(web, () -> client.onReceivedError(view, request(url), error(code))).contains(notReachable()));
        }
        for (int code : new int[]{404, 503}) {
            assertTrue(shown(web, () -> client.onReceivedHttpError(view, request(url), response(code))).contains(notReachable()));
        }
        // The first authentication error spends the retry budget on a new load; later ones fail.
        server.enqueue(new MockResponse().setBody("<p>again</p>"));
        // The first authentication error loads the page again instead of showing an error. The
        // queued answer lets that reload finish, and the count of 2 proves exactly one retry.
        assertNull(shown(web, () -> client.onReceivedError(view, request(url), error(WebViewClient.ERROR_AUTHENTICATION))));
        AppTestSupport.idleUntil(() -> "<p>again</p>".equals(web.getLastLoadDataWithBaseURL().data));
        assertEquals(2, server.getRequestCount());
        // With the retry spent, every form of authentication failure shows the failure page and
        // sends no further request, as the unchanged count below confirms.
        assertTrue(shown(web, () -> client.onReceivedHttpError(view, request(url), response(401))).contains(authFailed));
        assertTrue(shown(web, () -> client.onReceivedHttpError(view, request(url), response(403))).contains(authFailed));
        assertTrue(shown(web, () -> client.onReceivedError(view, request(url), error(WebViewClient.ERROR_PROXY_AUTHENTICATION))).contains(authFailed));
        assertTrue(shown(web, () -> client.onReceivedHttpAuthRequest(view, null, "localhost", "realm")).contains(authFailed));
        assertEquals(2, server.getRequestCount());
    }

    /** Opens the page from the home screen with the server's answers queued; waits for what shows. */
    private ShadowWebView open(MockResponse... responses) {
        for (MockResponse response : responses) {
            server.enqueue(response);
        }
        int expected = server.getRequestCount() + responses.length;
        Fragment before = fragment();
        home.showCallSettingsScreen(null);
        AppTestSupport.idleUntil(() -> fragment() != before && fragment().getView() != null
                && server.getRequestCount() == expected
                && (web().getLastLoadData() != null || web().getLastLoadDataWithBaseURL() != null));
        // One more idle lets work posted together with the load finish before the caller reads the
        // WebView.
        AppTestSupport.idle();
        return web();
    }

    private Fragment fragment() {
        return home.getSupportFragmentManager().findFragmentByTag(WebCallSettingsFragment.TAG);
    }

    private ShadowWebView web() {
        return shadowOf((WebView) fragment().getView().findViewById(R.id.webview));
    }

    /** The error page shown by the action, or null when none. */
    private static String shown(ShadowWebView web, Runnable action) {
        ShadowWebView.LoadData before = web.getLastLoadData();
        action.run();
        AppTestSupport.idle();
        return web.getLastLoadData() == before ? null : errorPage(web);
    }

    /** The error page last shown (loaded base64 encoded). */
    private static String errorPage(ShadowWebView web) {
        // Error pages are loaded as base64, so the data is decoded back to UTF-8 text before
        // callers search it.
        return new String(Base64.decode(web.getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    private static String notReachable() {
        return TextUtils.htmlEncode(AppTestSupport.app().getString(R.string.hub_not_reachable_error,
                AppTestSupport.app().getString(R.string.call_settings)));
    }

    /**
     * Reads the authorization field of a recorded POST; reading consumes the body buffer, so each
     * request can be read only once.
     */
    private static String auth(RecordedRequest request) throws Exception {
        return new JSONObject(request.getBody().readUtf8()).getString("authorization");
    }

    /**
     * A full status line lets a test set any reason phrase, which some error pages echo.
     */
    private static MockResponse status(int code, String reason) {
        return new MockResponse().setStatus("HTTP/1.1 " + code + " " + reason);
    }

    /**
     * One config parameter entry with key, value and declared type, the form the settings POST
     * converts by type.
     */
    private static JSONObject param(String key, String value, String type) throws Exception {
        return new JSONObject().put("key", key).put("value", value).put("type", type);
    }

    /**
     * A dynamic proxy implements just enough of the request: getUrl returns the given URL, boolean
     * methods return false and all others return null.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url)
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
    }

    /**
     * A fixed error code with a description derived from it.
     */
    private static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return "error " + code;
            }
        };
    }

    /**
     * Null headers and body, since the client checks here depend only on the status code.
     */
    private static WebResourceResponse response(int code) {
        return new WebResourceResponse("text/html", "utf-8", code, "Status " + code, null, null);
    }
}
