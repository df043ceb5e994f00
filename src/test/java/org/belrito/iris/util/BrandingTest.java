/*
 * Robolectric tests of Branding: how a branding document changes colours, localized texts, the
 * logo, the info page and the server address, plus the colour arithmetic and the styling helpers
 * built on it. A document reaches Branding in one of two ways. serverBranding has the app's server
 * return it, and the app fetches it only when a screen starts, so those tests poll with idleUntil.
 * apply hands it straight to Branding.setBranding and applyBranding, so its effect is there at
 * once. Branding keeps static state, and tearDown clears it together with the app's files, Glide
 * and the default locale, so the tests do not depend on their order.
 */
package org.belrito.iris.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.ContextThemeWrapper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.bumptech.glide.Glide;
import com.pconnect.connect.android.R;

import org.belrito.iris.AppTestSupport;
import org.belrito.iris.activity.HomeScreenActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** Branding from the messaging server's branding document, and the views it styles. */
@RunWith(RobolectricTestRunner.class)
public class BrandingTest {

    /**
     * Image bytes that the MockWebServer serves as the logo and that infoPageShowsTheCachedLogo
     * writes directly as the cached logo file.
     */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAIAAADYYG7QAAAAOklEQVR42u3OQQ0AAAgEoCthRHsazRbOBxsBSPW8EiEhISEhISEhISEhISEhISEhISEhISEhISGhOwvTPgqm3P3V7wAAAABJRU5ErkJggg==");
    /**
     * Taken when the test instance is built (JUnit 4 builds one per test), so tearDown can put
     * back the locale that tests change with Locale.setDefault.
     */
    private final Locale locale = Locale.getDefault();
    /**
     * Serves the logo downloads; takeRequest and getRequestCount show which paths were asked for
     * and how often.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() {
        // The messaging client stand-in keeps the context it was first made with, so the account is
        // saved before anything reaches it.
        AppTestSupport.saveAccount("https://uc.example.org", "jane.doe", "secret");
        AppUtils.clearSessionData();
    }

    @After
    public void tearDown() throws Exception {
        // The server's branding is set to null, so the next test starts with the bundled look
        // unless it sets its own.
        server.shutdown();
        AppTestSupport.server().setBranding(null);
        AppUtils.clearSessionData();
        // Also removes files such as Images/logo-top, which would otherwise let the next test show
        // a cached logo without downloading it.
        AppUtils.clearAppData(AppTestSupport.app());
        // Resets the Glide singleton so image loads from one test cannot complete into the next.
        Glide.tearDown();
        Locale.setDefault(locale);
    }

    @Test
    public void serverColoursOverrideTheAppsColours() throws Exception {
        // NoSuchColour is not an app colour name, so the assertions below only require it not to
        // disturb the other entries.
        serverBranding(new JSONObject().put("colors", new JSONArray().put(color("PrimaryBackground", "#123456"))
                .put(color("PrimaryButton", "#80336699")).put(color("MenuIcon", "#010203"))
                .put(color("PrimaryContentText", "#FFFFFF")).put(color("NoSuchColour", "#654321"))));
        HomeScreenActivity home = AppTestSupport.startSignedIn().get();
        // The branding arrives in the background after the screen starts, so this waits until the
        // first colour has changed before checking the rest.
        AppTestSupport.idleUntil(() -> Branding.resolveColor(home, R.color.PrimaryBackground) == 0xFF123456);
        // ChatPrimaryText and SecondaryGradient have no entries of their own and take
        // PrimaryBackground's value.
        assertEquals(0xFF123456, Branding.resolveColor(home, R.color.ChatPrimaryText));
        assertEquals(0xFF123456, Branding.resolveColor(home, R.color.SecondaryGradient));
        // AccentText follows PrimaryButton, and the eight-digit hex is read with alpha first, so
        // #80336699 gives 0x80336699.
        assertEquals(0x80336699, Branding.resolveColor(home, R.color.AccentText));
        // A six-digit hex gets full alpha: #010203 gives 0xFF010203.
        assertEquals(0xFF010203, Branding.resolveColor(home, R.color.MenuIcon));
        assertEquals(Color.WHITE, Branding.resolveColor(home, R.color.PrimaryContentText));
        // A screen started now shows the server's colour on its toolbar.
        HomeScreenActivity next = AppTestSupport.start(AppTestSupport.launchIntent()).get();
        // The toolbar background is a plain ColorDrawable, coloured when the screen is built from
        // the branding already held.
        assertEquals(0xFF123456, ((ColorDrawable) next.findViewById(R.id.content_tool_bar).getBackground()).getColor());

        // A new branding replaces the old one entirely.
        serverBranding(new JSONObject().put("colors", new JSONArray().put(color("PrimaryButton", "#0000FF"))));
        // Starting another screen makes the app fetch the branding again, which brings in the new
        // document.
        AppTestSupport.start(AppTestSupport.launchIntent());
        // With no MenuIcon entry, MenuIcon now falls back to PrimaryButton's 0xFF0000FF instead of
        // keeping the old #010203.
        AppTestSupport.idleUntil(() -> Branding.resolveColor(home, R.color.MenuIcon) == 0xFF0000FF);
        // PrimaryBackground returns to the bundled resource colour, which shows that no value of
        // the previous document is left.
        assertEquals(ContextCompat.getColor(home, R.color.PrimaryBackground), Branding.resolveColor(home, R.color.PrimaryBackground));
    }

    @Test
    public void textsFollowTheDeviceLanguageThenEnglish() throws Exception {
        Context context = AppTestSupport.app();
        // The first entry has French, English and an empty German text. Welcome has only an empty
        // German text.
        apply(new JSONObject().put("text", new JSONArray().put(text("BroadWorks Anywhere", "fr", "Partout"))
                .put(text("BroadWorks Anywhere", "en", "Anywhere")).put(text("BroadWorks Anywhere", "de", ""))
                .put(text("Welcome", "de", ""))));
        Locale.setDefault(Locale.FRENCH);
        assertEquals("Partout", Branding.getLocalizedString(context, R.string.broadworks_anywhere));
        // call_settings has no branding entry, so the bundled resource string is returned.
        assertEquals("Call settings", Branding.getLocalizedString(context, R.string.call_settings));
        Locale.setDefault(Locale.GERMAN);
        // An empty German text gives way to the English one when English exists.
        assertEquals("Anywhere", Branding.getLocalizedString(context, R.string.broadworks_anywhere));
        // Welcome has no English entry, so its empty German text is returned as it is, not null.
        assertEquals("", Branding.getLocalizedText(context, "Welcome"));
        Locale.setDefault(Locale.ITALIAN);
        assertEquals("Anywhere", Branding.getLocalizedText(context, "BroadWorks Anywhere"));
        // With no Italian or English entry, getLocalizedText gives null rather than an empty
        // string.
        assertNull(Branding.getLocalizedText(context, "Welcome"));
        assertNull(Branding.getLocalizedText(context, "Nothing"));

        // The new document replaces the old one, so the English text is gone as well.
        apply(new JSONObject().put("text", new JSONArray().put(text("BroadWorks Anywhere", "fr", "Partout"))));
        // In Italian, with only a French entry left, getLocalizedString falls back to the bundled
        // resource string.
        assertEquals("BroadWorks Anywhere", Branding.getLocalizedString(context, R.string.broadworks_anywhere));
    }

    @Test
    public void logoIsDownloadedOnceThenReadFromTheCache() throws Exception {
        HomeScreenActivity home = AppTestSupport.startSignedIn().get();
        ImageView bundled = new ImageView(home);
        // With no branding loaded, loadLogo shows the resource it is given.
        Branding.loadLogo(home, bundled, R.drawable.logo_top);
        assertEquals(R.drawable.logo_top, shadowOf(bundled.getDrawable()).getCreatedFromResId());

        server.enqueue(new MockResponse().setBody(new Buffer().write(PNG)));
        // images.src is the base URL that logo files are requested under.
        serverBranding(new JSONObject().put("images", new JSONObject().put("src", server.url("/brand/").toString())));
        AppTestSupport.start(AppTestSupport.launchIntent());
        File cached = new File(Branding.cacheDir + Branding.imagesFolder, "logo-top");
        AppTestSupport.idleUntil(cached::exists);
        // The request names the logo with the screen density (mdpi is Robolectric's default) and a
        // timestamp query.
        assertTrue(server.takeRequest().getPath().startsWith("/brand/logo-top-mdpi.png?timestamp"));
        assertTrue(show(home).getDrawable() instanceof BitmapDrawable);
        // The second loadLogo in show() read the cached file, so the server saw only one request.
        assertEquals(1, server.getRequestCount());

        Branding.deleteCachedLogo(home);
        assertFalse(cached.exists());
        server.enqueue(new MockResponse().setBody(new Buffer().write(PNG)));
        // With the cache file deleted, loadLogo downloads again and writes a new cache file.
        ImageView downloaded = show(home);
        AppTestSupport.idleUntil(() -> cached.exists() && downloaded.getDrawable() instanceof BitmapDrawable);

        Branding.deleteCachedLogo(home);
        server.enqueue(new MockResponse().setResponseCode(404));
        ImageView failed = show(home);
        AppTestSupport.idleUntil(() -> failed.getDrawable() != null);
        // A failed download (404) leaves the bundled resource showing.
        assertEquals(R.drawable.logo_top, shadowOf(failed.getDrawable()).getCreatedFromResId());

        Branding.clearBranding();
        // clearBranding drops the base URL, so loadLogo no longer tries the server.
        assertNull(Branding.baseUrl);
        assertEquals(R.drawable.logo_top, shadowOf(show(home).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void infoPageShowsTheCachedLogo() throws Exception {
        Context context = AppTestSupport.app();
        // Writes the file where Branding keeps the cached logo, so no download is needed here.
        File cached = new File(context.getFilesDir(), "Images/logo-top");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), PNG);
        WebView web = new WebView(context);
        Branding.loadInfoPage(web, context);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        // Without branding, the page is loaded with the app's raw resources as its base URL and no
        // script is added.
        assertEquals("file:///android_res/raw/", page.baseUrl);
        assertTrue(page.data.contains("<h2>Iris</h2>"));
        assertFalse(page.data.contains("<script>"));

        apply(new JSONObject().put("images", new JSONObject().put("src", server.url("/brand/").toString())));
        Branding.loadInfoPage(web, context);
        // With an images source, a script is appended that points the page's first img at the
        // cached logo file.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.endsWith(
                "<script>document.getElementsByTagName('img')[0].src = 'file://" + cached.getAbsolutePath() + "';</script>"));
        // JavaScript has to be turned on for that script to run.
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void serverAddressComesFromTheResponseElseThePreferences() {
        AppTestSupport.newProcess();
        AppPreferences.putString("uServerAdd", "https://saved.example.org");
        AppPreferences.putString("uAction", "/saved");
        HomeScreenActivity home = AppTestSupport.startSignedIn().get();
        // After sign-in the address comes from the server's response (the account saved in setUp),
        // not from the preference.
        AppTestSupport.idleUntil(() -> "https://uc.example.org".equals(Branding.getServerAddress()));
        // While a response is held, the actions path is not taken from the preferences, and the
        // response gives none.
        assertNull(Branding.getActionsPath());
        home.cleanUpData();
        // Once cleanUpData drops the response, both values come from the preferences written
        // above.
        assertEquals("https://saved.example.org", Branding.getServerAddress());
        assertEquals("/saved", Branding.getActionsPath());
    }

    @Test
    public void colourMath() {
        Context context = AppTestSupport.app();
        assertEquals(0xFF336699, Branding.parseHexColor("#336699"));
        assertEquals(0x80336699, Branding.parseHexColor("#80336699"));
        assertEquals(Color.WHITE, Branding.parseHexColor(""));
        // lighten moves each colour channel 70% of the way to 255 and keeps alpha: 0x80 = 128, 128
        // + 127 × 0.7 = 216.9, which gives 216 = 0xD8.
        assertEquals(0x80D8D8D8, Branding.lighten(0x80808080, .7f));
        // darken scales each channel: 0xC8 = 200, 200 × 0.85 = 170 = 0xAA.
        assertEquals(0xFFAAAAAA, Branding.darken(0xFFC8C8C8, .85f));
        // A factor above 1 raises each channel and clamps it at 255: 200 × 2 = 400, which becomes
        // 0xFF.
        assertEquals(0xFFFFFFFF, Branding.darken(0xFFC8C8C8, 2f));
        // scaleAlpha rounds: 255 × 0.3 = 76.5, which gives 77 = 0x4D.
        assertEquals(0x4D112233, Branding.scaleAlpha(0xFF112233, .3f));
        // The opacity resource replaces the alpha with 0x66 and keeps the RGB.
        assertEquals(0x66123456, Branding.resolveColorWithOpacity(context, R.integer.dialpad_button_presses_state, 0xFF123456));
        // Cell colours: CellSelectedBackground at the normal, selected and cell opacities.
        assertEquals(0x001565C0, Branding.getNormalCellColor(context));
        assertEquals(0x331565C0, Branding.getCellSelectedColor(context));
        // The selected cell is a LayerDrawable whose first layer is filled with the selected
        // colour and stroked with an opaque colour.
        GradientDrawable cell = (GradientDrawable) Branding.createSelectedCellDrawable(context).getDrawable(0);
        assertEquals(0x331565C0, cell.getColor().getDefaultColor());
        assertEquals(0xFF90CAF9, shadowOf(cell).getStrokeColor());
    }

    @Test
    public void stylingHelpersGiveTheirStates() {
        Context context = new ContextThemeWrapper(AppTestSupport.app(), R.style.AppTheme);
        int enabled = android.R.attr.state_enabled, pressed = android.R.attr.state_pressed;
        // lighten(0x9E, 0.9) gives 158 + 97 × 0.9 = 245.3, that is 0xF5 per channel, a near-white
        // thumb.
        int gray = 0xFF9E9E9E, white = Branding.lighten(gray, .9f);
        SwitchCompat switchView = new SwitchCompat(context);
        Branding.applySwitchTint(switchView, 0xFF00FF00);
        ColorStateList thumb = switchView.getThumbTintList(), track = switchView.getTrackTintList();
        // A checked but disabled thumb is the near-white at 30% alpha.
        assertEquals(Branding.scaleAlpha(white, .3f), thumb.getColorForState(new int[]{android.R.attr.state_checked}, 0));
        assertEquals(0xFF00FF00, thumb.getColorForState(new int[]{enabled, android.R.attr.state_checked}, 0));
        assertEquals(white, thumb.getColorForState(new int[]{enabled}, 0));
        // A disabled track is a lighter gray. A checked, enabled track is a lighter version of the
        // given colour.
        assertEquals(Branding.lighten(gray, .7f), track.getColorForState(new int[]{}, 0));
        assertEquals(Branding.lighten(0xFF00FF00, .7f), track.getColorForState(new int[]{enabled, android.R.attr.state_checked}, 0));
        assertEquals(gray, track.getColorForState(new int[]{enabled}, 0));

        Button login = new Button(context);
        Branding.applyLoginButtonStyle(context, login);
        // Disabled text is a dark gray at 0x99 alpha (60%). Enabled text is white.
        assertEquals(0x99424242, login.getTextColors().getColorForState(new int[]{}, 0));
        assertEquals(Color.WHITE, login.getTextColors().getColorForState(new int[]{enabled}, 0));
        StateListDrawable loginBackground = (StateListDrawable) login.getBackground();
        // A pressed but disabled button shows black at 0x4C alpha.
        assertEquals(0x4C000000, colour(loginBackground, pressed));
        assertEquals(Branding.darken(0xFF2E7D32, .85f), colour(loginBackground, enabled, pressed));
        assertEquals(0xFF2E7D32, colour(loginBackground, enabled));
        // A new Button is enabled, so getCurrent is the enabled green shape with a 24-pixel corner
        // radius.
        assertEquals(24f, ((GradientDrawable) loginBackground.getCurrent()).getCornerRadius(), 0);

        ImageButton key = new ImageButton(context);
        Branding.applyDialpadButtonStyle(context, key);
        StateListDrawable keyBackground = (StateListDrawable) key.getBackground();
        // The pressed key uses the same 0x66 alpha as the dial-pad opacity resource above, over an
        // oval shape.
        assertEquals(0x66E8EAF6, colour(keyBackground, enabled, pressed));
        assertEquals(0xFFE8EAF6, colour(keyBackground, enabled));
        assertEquals(GradientDrawable.OVAL, ((GradientDrawable) keyBackground.getCurrent()).getShape());

        StateListDrawable menu = Branding.createMenuItemBackground(context);
        // A selected menu item uses the same colour as a selected cell.
        assertEquals(0x331565C0, colour(menu, android.R.attr.state_selected));
        assertEquals(Color.WHITE, colour(menu, enabled));

        EditText edit = new EditText(context);
        Branding.applyEditTextBranding(edit);
        // The background is a state list whose current state shows a LayerDrawable, and its first
        // layer is the filled field.
        GradientDrawable field = (GradientDrawable) ((LayerDrawable) edit.getBackground().getCurrent()).getDrawable(0);
        assertEquals(0x14212121, field.getColor().getDefaultColor());
        // The corner radius is half the view's measured height, which gives a pill shape.
        assertEquals(edit.getMeasuredHeight() / 2f, field.getCornerRadius(), 0);

        Button tab = new Button(context);
        Branding.applyButtonTextColors(context, tab);
        // Selected and pressed text takes the primary colour. Pressed alone takes 0xFF555555.
        assertEquals(0xFF00796B, tab.getTextColors().getColorForState(new int[]{android.R.attr.state_selected, pressed}, 0));
        assertEquals(0xFF555555, tab.getTextColors().getColorForState(new int[]{pressed}, 0));
        // Disabled primary-button text is the primary colour at 0x80 alpha.
        assertEquals(0x8000796B, Branding.createPrimaryButtonTextColors(context).getColorForState(new int[]{}, 0));

        Button primary = new Button(context);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{pressed}, new GradientDrawable());
        states.addState(new int[]{}, new GradientDrawable());
        primary.setBackground(states);
        // The assertions read the original StateListDrawable, so the helper must recolour the
        // layers that are already there instead of setting a new background.
        Branding.applyPrimaryButtonTheme(context, primary);
        assertEquals(Color.WHITE, colour(states, pressed));
        assertEquals(0xFF00796B, colour(states));
    }

    /** The colour of the layer a state-list background shows for the given state. */
    private static int colour(StateListDrawable drawable, int... state) {
        // findStateDrawableIndex returns the first state set that matches, so the order in which
        // states were added decides the result.
        Drawable shown = drawable.getStateDrawable(drawable.findStateDrawableIndex(state));
        if (shown instanceof LayerDrawable) {
            shown = ((LayerDrawable) shown).getDrawable(0);
        }
        // Fails with a ClassCastException if the shown layer is not a GradientDrawable.
        return ((GradientDrawable) shown).getColor().getDefaultColor();
    }

    private static ImageView show(Context context) {
        // A new view on each call, so each call shows the logo as the current cache and branding
        // give it.
        ImageView view = new ImageView(context);
        Branding.loadLogo(context, view, R.drawable.logo_top);
        return view;
    }

    /** The branding document the server's administrator configures. */
    private static void serverBranding(JSONObject branding) {
        // The app reads this document only when it next fetches branding, which happens on a
        // screen start.
        AppTestSupport.server().setBranding(branding);
    }

    private static void apply(JSONObject branding) throws Exception {
        // Wraps the document under a "branding" key, the shape DynamicBrandingResponse parses, and
        // applies it at once without the server.
        Branding.setBranding(new DynamicBrandingResponse(new JSONObject().put("branding", branding)));
        Branding.applyBranding(AppTestSupport.app());
    }

    private static JSONObject color(String name, String hex) throws Exception {
        return new JSONObject().put("name", name).put("hex", hex);
    }

    private static JSONObject text(String name, String language, String string) throws Exception {
        return new JSONObject().put("name", name).put("language", language).put("string", string);
    }
}
