package org.belrito.iris.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.belrito.android.logging.AppLog;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.bumptech.glide.Glide;
import com.pconnect.connect.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * A class to manage dynamic branding properties, like color overrides and logos downloaded from a
 * content server.
 */
public class Branding
{

    private static DynamicBrandingResponse branding;
    // Colors being overridden. Key is resource id and value is new ARGB
    private static Map<Integer, Integer> colorOverrides = new HashMap<>();
    /**
     * Text overrides keyed by text name, then by language code.
     */
    private static Map<String, Map<String, String>> textStrings = new HashMap<>();
    private static final String logTag = "org.belrito.iris.util.f";
    public static String baseUrl;
    public static String imagesFolder = "/Images/";
    public static String cacheDir;

    public static void setColorOverrides(Map<Integer, Integer> colors)
    {
        // The map is held by reference, not copied. clearBranding later clears this same map.
        colorOverrides = colors;
    }

    public static int parseHexColor(String hexColor)
    {
        if (!TextUtils.isEmpty(hexColor))
        {
            // format #RRGGBB or #AARRGGBB
            String hex = hexColor.substring(1);
            // Six hex digits get an opaque alpha added. Eight carry their own, e.g. "#336699"
            // gives 0xFF336699 and "#80336699" gives 0x80336699. The first character is always
            // dropped as the '#'.
            int alphaFF = hex.length() > 6 ? 0 : (0xFF << 24);
            return alphaFF + (int) Long.parseLong(hex, 16);
        }
        else
        {
            // Empty or null input yields opaque white.
            return Color.WHITE;
        }
    }


    public static int resolveColor(Context context, int colorResId)
    {
        // Overrides take precedence over the app's color resources for every caller of this
        // method.
        if (colorOverrides.containsKey(colorResId))
        {
            return colorOverrides.get(colorResId);
        }
        return ContextCompat.getColor(context, colorResId);
    }

    public static void setTextStrings(Map<String, Map<String, String>> textStrings)
    {
        Branding.textStrings = textStrings;
    }

    /**
     * Gets the existing string resource, unless it has been overridden by the dynamic branding texts.
     *
     * @param context Context
     * @param resId int Resource id for the string
     *
     * @return String
     */
    public static String getLocalizedString(Context context, int resId)
    {
        // Only the BroadWorks Anywhere string can be overridden. The lookup tries the device
        // language, then "en", then the bundled resource, and treats empty strings as absent.
        if (resId == R.string.broadworks_anywhere && textStrings.containsKey("BroadWorks Anywhere"))
        {
            String str = textStrings.get("BroadWorks Anywhere").get(AppUtils.getLanguageCode());
            if (TextUtils.isEmpty(str))
            {
                str = textStrings.get("BroadWorks Anywhere").get("en");
            }
            if (!TextUtils.isEmpty(str))
            {
                return str;
            }
        }
        return context.getResources().getString(resId);
    }

    public static void applySwitchTint(SwitchCompat switchCompat, int checkedColor)
    {
        // Calculate colors based on the checked tint color
        int checkedTrackColor = lighten(checkedColor, .7f);
        // Gray is resolved through the app context, so overrides apply no matter which screen owns
        // the switch.
        int gray = resolveColor(AppUtils.getAppContext(), R.color.SymbolicGray);
        int white = lighten(gray, .9f);
        int trackTint = lighten(gray, .7f);

        float fadedAlpha = 0.3f;
        int fadedWhite = scaleAlpha(white, fadedAlpha);

        // Define ColorStateLists
        ColorStateList thumbTintList = new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[]{}
        }, new int[]{
                fadedWhite,
                checkedColor,
                white
        });

        // The first matching state wins, so the disabled entries must come before checked.
        // Otherwise a disabled checked switch would show the checked colors.
        ColorStateList trackTintList = new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[]{}
        }, new int[]{
                trackTint,
                checkedTrackColor,
                gray
        });

        switchCompat.setThumbTintList(thumbTintList);
        switchCompat.setTrackTintList(trackTintList);
    }

    public static int scaleAlpha(int color, float alphaScale)
    {
        // Alpha 255 scaled by 0.3 rounds to 77. Color channels are untouched.
        int a = Math.round(Color.alpha(color) * alphaScale);
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Takes a resource id opacityResId for indicating an opacity percentage,
     * and the color this alpha should be applied to.
     * The resolved color will include the alpha.
     *
     * @param context Context
     * @param opacityResId int Resource id of a value used for opacity percentage, 0-100, 0=invisible, 100=opaque
     * @param color int Color *before* opacity [AARRGGBB]
     *
     * @return int color resolved with the opacity percentage
     */
    public static int resolveColorWithOpacity(Context context, int opacityResId, int color)
    {
        // 2.55 converts opacity percent (0-100) to 8-bit (0-255)
        int opacityPercent = Math.min(context.getResources().getInteger(opacityResId), 100);
        // 50 percent gives (int)127.5 = 127, and 100 gives 255. Values above 100 are capped first.
        int alpha = (int) (2.55f * opacityPercent);
        // Get the RGB components from the color
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Create a new ARGB color with the modified alpha
        return Color.argb(alpha, red, green, blue);
    }

    public static int lighten(int color, float factor)
    {
        // Each channel is blended toward white by factor, so 0 leaves it and 1 gives white. Gray
        // 128 with .7 gives 0.8506 * 255, truncated to 216. Alpha is kept.
        float r = Color.red(color) * (1 - factor) / 255 + factor;
        float g = Color.green(color) * (1 - factor) / 255 + factor;
        float b = Color.blue(color) * (1 - factor) / 255 + factor;
        int red = (int) (r * 255);
        int green = (int) (g * 255);
        int blue = (int) (b * 255);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    public static int darken(int color, float factor)
    {
        int alpha = Color.alpha(color);
        // Factors below 1 darken; factors above 1 brighten and are capped at 0xFF per channel. 200
        // with .85 gives 170.
        int red = Math.round(Color.red(color) * factor);
        int green = Math.round(Color.green(color) * factor);
        int blue = Math.round(Color.blue(color) * factor);
        return Color.argb(alpha,
                Math.min(red, 0xFF),
                Math.min(green, 0xFF),
                Math.min(blue, 0xFF));
    }

    /**
     * Applies the general view theme by modifying colors for the views background.
     *
     * @param context The context for accessing resources.
     * @param view The view whose background colors need to be changed.
     */
    public static void applyViewTheme(Context context, View view)
    {
        // Get the current background of the view
        Drawable background = view.getBackground();
        // Apply the dynamic colors to the background layers
        applyDrawableColors(context, background,
                R.color.selector_color,
                R.color.AvatarBackground);
    }

    /**
     * Applies the button theme by modifying the button's background colors.
     *
     * @param context The context for accessing resources.
     * @param button The button whose background colors need to be changed.
     */
    public static void applyButtonTheme(Context context, Button button)
    {
        // Get the current background of the button
        Drawable background = button.getBackground();
        // mutate gives this button its own constant state. Without it, the color changes below
        // would reach every view drawn from the same background resource.
        background.mutate(); // Ensure the drawable can be safely modified

        // Apply the dynamic colors to the background layers
        applyStateDrawableColors(context, background,
                R.color.ContentBackground,
                R.color.AvatarBackground,
                R.color.AvatarBackground,
                R.color.selector_color);
    }

    /**
     * Applies the button theme by modifying the button's background colors.
     *
     * @param context The context for accessing resources.
     * @param button The button whose background colors need to be changed.
     */
    public static void applyPrimaryButtonTheme(Context context, Button button)
    {
        // Get the current background of the button
        Drawable background = button.getBackground();

        // Apply the dynamic colors to the background layers
        applyDrawableColors(context, background,
                R.color.PrimaryButtonReverse,
                R.color.PrimaryButton);
    }

    public static void setViewBackgroundColor(Context context, View view, int colorResId)
    {
        // The cast throws unless the background is a GradientDrawable. Only a null background is
        // skipped.
        GradientDrawable shapeDrawable = (GradientDrawable) view.getBackground();
        if (shapeDrawable != null)
        {
            // Update the background color of the existing drawable
            shapeDrawable.setColor(resolveColor(context, colorResId));
        }
    }

    /**
     * Modifies colors within a state Drawable.
     *
     * @param context The context for accessing resources.
     * @param drawable The state Drawable.
     * @param color1ResId The resource ID for the color applied to every child except the last one.
     * @param color2ResId The resource ID for the color applied to the last child.
     */
    public static void applyDrawableColors(Context context, Drawable drawable, int color1ResId, int color2ResId)
    {
        applyStateDrawableColors(context, drawable, color1ResId, color2ResId, -1, -1);
    }

    public static void setButtonPrimaryColor(Context context, Button button)
    {
        if (button != null)
        {
            Drawable drawable = button.getBackground();
            if (drawable instanceof GradientDrawable)
            {
                GradientDrawable shapeDrawable = (GradientDrawable) button.getBackground();
                shapeDrawable.setColor(resolveColor(context, R.color.PrimaryButton));
            }
        }
    }

    /**
     * Modifies colors within a state Drawable.
     *
     * @param context The context for accessing resources.
     * @param drawable The state Drawable.
     * @param color1ResId The resource ID for the color applied to every child except the last one.
     * @param color2ResId The resource ID for the color applied to the last child.
     * @param strokeResId The resource ID for the stroke color, or -1 for no stroke.
     * @param disabledColorResId The resource ID for the color applied to the second child, or -1.
     */
    public static void applyStateDrawableColors(Context context, Drawable drawable, int color1ResId, int color2ResId, int strokeResId, int disabledColorResId)
    {
        // Get the constant state of the drawable container
        DrawableContainer.DrawableContainerState drawableContainerState =
                (DrawableContainer.DrawableContainerState) drawable.getConstantState();

        // The cast above requires a DrawableContainer such as a StateListDrawable, and each child
        // must be a GradientDrawable. Any other type throws ClassCastException.
        if (drawableContainerState != null)
        {
            // Get the number of drawable children
            int childCount = drawableContainerState.getChildCount();
            // The children array may be longer than childCount, so the loop is bounded by the
            // count, not the array length.
            Drawable[] children = drawableContainerState.getChildren();

            // Apply colors to all children
            for (int i = 0; i < childCount; i++)
            {
                // Cast child to GradientDrawable
                GradientDrawable shapeDrawable = (GradientDrawable) children[i];
                if (shapeDrawable != null)
                {
                    // Change the color of the layers
                    if (i != (childCount - 1))
                    {
                        // Child 1 takes the disabled color only when one is given and it is not
                        // also the last child. The last child always gets color2.
                        if (disabledColorResId != -1 && i == 1)
                        {
                            shapeDrawable.setColor(resolveColor(context, disabledColorResId));
                        }
                        else
                        {
                            shapeDrawable.setColor(resolveColor(context, color1ResId));
                        }
                    }
                    else
                    {
                        shapeDrawable.setColor(resolveColor(context, color2ResId));
                    }

                    if (strokeResId != -1)
                    {
                        // The system display density in pixels gives a stroke about 1dp wide.
                        shapeDrawable.setStroke((int)Resources.getSystem().getDisplayMetrics().density, resolveColor(context, strokeResId));
                    }
                }
            }
        }
    }

    public static void tintImage(ImageView image, int colorTint)
    {
        Drawable drawable = image.getDrawable();
        AppUtils.tintDrawable(drawable, colorTint);
    }

    /**
     * Modifies colors within a state Drawable made of ColorDrawables.
     *
     * @param context The context for accessing resources.
     * @param drawable The state Drawable.
     * @param color1ResId The resource ID for the color applied to every child except the last one.
     * @param color2ResId The resource ID for the color applied to the last child.
     */
    public static void applyColorDrawableColors(Context context, Drawable drawable, int color1ResId, int color2ResId)
    {
        // Get the constant state of the drawable container
        DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) drawable.getConstantState();

        // Get the number of layers
        int layerCount = drawableContainerState.getChildCount();
        // Same layout rule as applyStateDrawableColors, but every child must be a ColorDrawable.
        Drawable[] layers = drawableContainerState.getChildren();

        // Apply colors to all layers
        for (int i = 0; i < layerCount; i++)
        {
            // Cast layer to ColorDrawable
            ColorDrawable layer = (ColorDrawable) layers[i];
            if (layer != null)
            {
                // Change the color of the layers
                if (i != (layerCount - 1))
                {
                    layer.setColor(resolveColor(context, color1ResId));
                }
                else
                {
                    layer.setColor(resolveColor(context, color2ResId)); // Last layer
                }
            }
        }
    }

    /**
     * Tries to load & display a logo image from dynamic branding, fetching into cache if needed.
     *
     * @param context Context
     * @param imageView ImageView
     * @param resId int Resource ID - used for logo image file name lookup
     */
    public static void loadLogo(Context context, ImageView imageView, int resId)
    {
        // The cache root is resolved lazily, so it picks up the files directory on first use
        // unless set beforehand.
        if (cacheDir == null)
        {
            cacheDir = AppUtils.getFilesDirPath();
        }
        AppUtils.createDirectory(cacheDir, imagesFolder);

        // The bundled fallback applies only when there is a view to fill. A null view, as passed
        // by setBaseUrl, goes on to the cache and download path.
        if (TextUtils.isEmpty(baseUrl) && imageView != null)
        {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, resId));
            return;
        }

        // Only R.drawable.logo_top maps to a cache name; any other resource shows the bundled
        // drawable. getLogoFileName, deleteCachedLogo and loadInfoPage must all agree on
        // "logo-top".
        final String imageFileName = getLogoFileName(resId);
        if (imageFileName == null && imageView != null)
        {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, resId));
            return;
        }
        File file = new File(cacheDir, imagesFolder);
        file = new File(file, imageFileName);

        // An existing cache file is used as is and no download happens. A new image is fetched
        // only once the file is absent, e.g. after deleteCachedLogo.
        if (file.exists())
        {
            Bitmap bm;
            try
            {
                bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (imageView != null)
                {
                    imageView.setImageBitmap(bm);
                }
                return;
            }
            catch (Exception ex)
            {
                AppLog.error(logTag, ex.getMessage(), ex);
            }
        }
        postLogoLoad(context, imageFileName, imageView, resId);
    }

    public static void postLogoLoad(Context context, String fileName, ImageView imageView, int resId)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        // Posting to the main looper lets loadLogo be called from any thread. Glide only starts a
        // load into a target on the main thread.
        handler.post(() -> loadLogoWithoutCallback(context, fileName, imageView, resId));
    }

    private static void loadLogoWithoutCallback(Context context, String fileName, ImageView imageView, int resId)
    {
        downloadLogo(context, fileName, imageView, resId, null);
    }

    public static void downloadLogo(Context context, String fileName, ImageView imageView, int resId, Runnable callback)
    {
        // Both overrides below run each load to an end. One shows the bitmap and writes it to the
        // cache file. The other shows the bundled resource. Either way the optional callback runs
        // exactly once.
        com.bumptech.glide.request.target.SimpleTarget target = new com.bumptech.glide.request.target.SimpleTarget<BitmapDrawable>()
        {
            @Override
            public void onResourceReady(BitmapDrawable resource, com.bumptech.glide.request.transition.Transition<? super BitmapDrawable> transition)
            {
                AppLog.debug(logTag, "onResource ready");
                Bitmap bitmap = resource.getBitmap();
                if (imageView != null)
                {
                    imageView.setImageBitmap(bitmap);
                }
                // This Handler binds to the looper of the thread running this method, so the
                // callback is posted back to that thread after the file write.
                Handler handler = new Handler();

                // Save cache in a separate thread
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        File file = new File(cacheDir, imagesFolder);
                        file = new File(file, fileName);
                        // Remove old image
                        if (file.exists())
                        {
                            file.delete();
                        }
                        try (FileOutputStream outStream = new FileOutputStream(file))
                        {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                            outStream.flush();
                        }
                        catch (Exception ex)
                        {
                            AppLog.error(logTag, ex.getMessage(), ex);
                        }
                        finally
                        {
                            // The callback runs whether the write succeeded or threw, so callers
                            // waiting on it are always released.
                            if (callback != null)
                            {
                                handler.post(callback);
                            }
                        }
                    }
                }).start();
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable)
            {
                AppLog.warn(logTag, "onLoadFailed: Glide error");
                if (imageView != null)
                {
                    imageView.setImageDrawable(ContextCompat.getDrawable(context, resId));
                }
                if (callback != null)
                {
                    // Here the callback runs inline, not posted, because nothing is written in the
                    // background on this path.
                    callback.run();
                }
            }
        };

        String densityBucket = getDensityBucket(context);
        // The base URL is joined with no separator, so it must end with its own slash. The result
        // has the form base + "logo-top-xhdpi.png?timestamp" + current millis. The time suffix
        // makes every request URL distinct.
        final String logoImageUrl = baseUrl + fileName + "-" + densityBucket + ".png?timestamp" + System.currentTimeMillis();
        AppLog.debug(logTag, "Downloading logo image " + logoImageUrl);
        try
        {
            // Glide throws when the context's activity is already destroyed. That case is logged
            // and the view keeps whatever it showed.
            Glide.with(context)
                    .load(logoImageUrl)
                    .into(target);
        }
        catch (Exception ex)
        {
            AppLog.debug(logTag, "Glide Exception(Activity might be destroyed)");
            AppLog.error(logTag, ex.getMessage(), ex);
        }
    }

    public static void setBaseUrl(String baseUrl)
    {
        Branding.baseUrl = baseUrl;

        // Loads the logo into the image cache
        Branding.loadLogo(AppUtils.getAppContext(), null, R.drawable.logo_top);
    }

    public static void loadInfoPage(WebView webInfo, Context context)
    {
        // With no branding URL only the bundled page is shown, and the WebView settings are left
        // untouched.
        if (TextUtils.isEmpty(baseUrl))
        {
            webInfo.loadDataWithBaseURL("file:///android_res/raw/",
                    readRawText(R.raw.info, context),
                    "text/html", null, null);
            return;
        }
        webInfo.getSettings().setAllowFileAccess(true);
        webInfo.getSettings().setAllowFileAccessFromFileURLs(true);
        webInfo.getSettings().setAllowContentAccess(true);
        webInfo.getSettings().setJavaScriptEnabled(true);

        // This reads the files directory directly, not cacheDir. The cached logo is found only
        // while cacheDir holds that same default path.
        final String dir = AppUtils.getFilesDirPath();
        File file = new File(dir, imagesFolder);
        file = new File(file, "logo-top");
        String html = readRawText(R.raw.info, context);
        webInfo.loadDataWithBaseURL("file:///android_res/raw/",
                file.exists() ?
                        html + "<script>document.getElementsByTagName('img')[0].src = 'file://" + file.getAbsolutePath() + "';</script>"
                        : html, null, null, null);
    }

    public static String readRawText(int resourceId, Context context)
    {
        InputStream inputStream = context.getResources().openRawResource(resourceId);

        if (inputStream != null)
        {
            // The bytes are decoded with the platform default charset.
            return new String(AppUtils.readBytes(inputStream));
        }
        return null;
    }

    public static String getDensityBucket(Context context)
    {
        String densityBucket;
        double density = context.getResources().getDisplayMetrics().density;

        // Lower bounds are inclusive, e.g. density 2.625 falls in xhdpi and 0.75 in ldpi. The
        // bucket names must match the server's file suffixes.
        if (density >= 4.0)
        {
            densityBucket = "xxxhdpi";
        }
        else if (density >= 3.0)
        {
            densityBucket = "xxhdpi";
        }
        else if (density >= 2.0)
        {
            densityBucket = "xhdpi";
        }
        else if (density >= 1.5)
        {
            densityBucket = "hdpi";
        }
        else if (density >= 1.0)
        {
            densityBucket = "mdpi";
        }
        else
        {
            densityBucket = "ldpi";
        }
        return densityBucket;
    }

    public static void deleteCachedLogo(Context context)
    {
        if (cacheDir == null)
        {
            cacheDir = AppUtils.getFilesDirPath();
        }
        for (int resId : new int[]{ R.drawable.logo_top})
        {
            // Remove from cache
            String imageFileName = null;
            if (resId == R.drawable.logo_top)
            {
                imageFileName = "logo-top";
            }
            File file = new File(cacheDir, imagesFolder);
            file = new File(file, imageFileName);
            if (file.exists())
            {
                file.delete();
            }
        }
    }

    public static void applyBranding(Context context)
    {
        // Does nothing until setBranding has stored a response that carries branding data.
        if (branding != null && branding.getBranding() != null)
        {
            Map<Integer, Integer> newColorOverrides = new HashMap<>();
            Map<String, Map<String, String>> brandingStrings = new HashMap<>();

            for (DynamicBrandingResponse.Color color : branding.getBranding().getColors())
            {
                // Branding color names must match color resource names in this package. Names with
                // no resource (id 0) are skipped.
                int colorId = context.getResources().getIdentifier(color.getName(), "color", context.getPackageName());
                if (colorId != 0) // Checks if the color exists
                {
                    int argb = Branding.parseHexColor(color.getHex());
                    if (!TextUtils.isEmpty(color.getHex()))
                    {
                        newColorOverrides.put(colorId, argb);
                    }
                }
            }

            // Derived defaults: a PrimaryBackground override also feeds ChatPrimaryText and
            // SecondaryGradient, and a PrimaryButton override also feeds AccentText and MenuIcon.
            // This happens only where the server did not name those colors itself.
            if (newColorOverrides.containsKey(R.color.PrimaryBackground))
            {
                if (!newColorOverrides.containsKey(R.color.ChatPrimaryText))
                {
                    newColorOverrides.put(R.color.ChatPrimaryText, newColorOverrides.get(R.color.PrimaryBackground));
                }
                if (!newColorOverrides.containsKey(R.color.SecondaryGradient))
                {
                    newColorOverrides.put(R.color.SecondaryGradient, newColorOverrides.get(R.color.PrimaryBackground));
                }
            }

            if (newColorOverrides.containsKey(R.color.PrimaryButton))
            {
                if (!newColorOverrides.containsKey(R.color.AccentText))
                {
                    newColorOverrides.put(R.color.AccentText, newColorOverrides.get(R.color.PrimaryButton));
                }
                if (!newColorOverrides.containsKey(R.color.MenuIcon))
                {
                    newColorOverrides.put(R.color.MenuIcon, newColorOverrides.get(R.color.PrimaryButton));
                }
            }

            // The new map replaces any earlier overrides entirely. It is set before setBaseUrl
            // below, so logo loading already sees the new colors.
            Branding.setColorOverrides(newColorOverrides);

            for (DynamicBrandingResponse.Text text : branding.getBranding().getText())
            {
                Map<String, String> langStringMap = brandingStrings.get(text.getName());
                if (langStringMap == null)
                {
                    langStringMap = new HashMap<>();
                    brandingStrings.put(text.getName(), langStringMap);
                }
                // Texts are grouped by name, then language. A repeated name and language pair
                // keeps the last string.
                langStringMap.put(text.getLanguage(), text.getString());
            }
            Branding.setTextStrings(brandingStrings);

            DynamicBrandingResponse.Image logos = branding.getBranding().getImages();
            String logoBase = logos != null ? logos.getSrc() : null;

            // The server value wins. The boolean resource is only the default passed in when the
            // server gives none.
            boolean usernameAndPasswordPasteEditActionEnabled = branding.getBranding().isUsernameAndPasswordPasteEditActionEnabled(
                    context.getResources().getBoolean(R.bool.usernameAndPasswordPasteEditActionEnabled));

            AppPreferences.putBoolean("secureInputText", usernameAndPasswordPasteEditActionEnabled);
            // This must stay last: setting the URL immediately starts caching the logo.
            Branding.setBaseUrl(logoBase);
        }
    }

    public static void setBranding(DynamicBrandingResponse branding)
    {
        Branding.branding = branding;
    }

    public static DynamicBrandingResponse getBranding()
    {
        return branding;
    }

    public static String getServerAddress()
    {
        if (branding == null)
        {
            // Without a branding response the server address and actions path come from saved
            // preferences and may be null.
            return AppPreferences.getString("uServerAdd", null);
        }
        return branding.getXsiEndpointUrl();
    }

    public static String getActionsPath()
    {
        if (branding == null)
        {
            return AppPreferences.getString("uAction", null);
        }
        return branding.getXsiActionsPath();
    }

    public static String getLocalizedText(Context context, String textName)
    {
        Map<String, String> translations = textStrings.get(textName);
        if (translations != null)
        {
            // Unlike getLocalizedString, an empty string here is returned as is. Only a missing
            // language falls back to "en", and a missing name returns null.
            String localized = translations.get(AppUtils.getLanguageCode());
            if (localized == null)
            {
                localized = translations.get("en");
            }
            return localized;
        }
        return null;
    }

    public static String getLogoFileName(int resId)
    {
        String imageFileName = null;
        if (resId == R.drawable.logo_top)
        {
            imageFileName = "logo-top";
        }
        return imageFileName;
    }

    public static void clearBranding()
    {
        // Only color overrides and the logo URL are reset. Text overrides and the stored response
        // stay.
        if (colorOverrides != null)
        {
            colorOverrides.clear();
        }
        baseUrl = null;
    }

    public static int getNormalCellColor(Context context)
    {
        return resolveColorWithOpacity(context,
                R.integer.vm_normal,
                resolveColor(context, R.color.CellSelectedBackground));
    }

    public static LayerDrawable createSelectedCellDrawable(Context context)
    {
        GradientDrawable border = new GradientDrawable();
        border.setShape(GradientDrawable.RECTANGLE);
        border.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.vm_selected_corner_radius));
        border.setColor(resolveColorWithOpacity(context, R.integer.vm_selected, resolveColor(context, R.color.CellSelectedBackground)));

        border.setStroke(context.getResources().getDimensionPixelSize(R.dimen.vm_selected_stroke_width),
                resolveColor(context, R.color.SecondaryBackground));

        return new LayerDrawable(new Drawable[]{border});
    }

    private static LayerDrawable createCornerLayer(int color, float radius)
    {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(radius);
        shape.setColor(color);
        return new LayerDrawable(new Drawable[]{shape});
    }

    private static StateListDrawable createStateBackground(Context context, int radius)
    {
        StateListDrawable drawable = new StateListDrawable();
        // Selected color as semi-transparent version
        int baseColor = Branding.resolveColor(context, R.color.PrimaryContentText);
        // Alpha 20 of 255 is about 8 percent. Focused and normal use the same color, so the state
        // entries below differ only in order.
        int alphaColor = Color.argb(20, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
        // Focused state background
        LayerDrawable focused = createCornerLayer(alphaColor, radius);
        // Default state background
        LayerDrawable normal = createCornerLayer(alphaColor, radius);

        drawable.addState(new int[]{android.R.attr.state_focused}, focused);
        drawable.addState(new int[]{-android.R.attr.state_focused}, normal);
        drawable.addState(new int[]{android.R.attr.state_pressed}, focused);
        drawable.addState(new int[]{android.R.attr.enabled}, normal);
        drawable.addState(new int[]{-android.R.attr.enabled}, normal);
        drawable.addState(StateSet.WILD_CARD, normal);

        return drawable;
    }

    public static void applyEditTextBranding(EditText editText)
    {
        Context context = editText.getContext();

        // New rounded background drawable
        editText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        // Now get the accurate height
        int measuredHeight = editText.getMeasuredHeight();
        // The view is measured with unspecified specs so a height exists before layout. Half of it
        // makes pill-shaped ends, e.g. 96 px gives radius 48.
        int radius = measuredHeight > 0 ? measuredHeight >> 1 : measuredHeight;
        StateListDrawable background = createStateBackground(context, radius);
        editText.setBackground(background);

        // Get theme color for cursor
        int cursorColor = Branding.resolveColor(context, R.color.PrimaryBackground);
        // The background is already set above, so a failure in this reflection leaves only the
        // cursor at its default.
        try
        {
            // Get the cursor resource id
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            int drawableResId = field.getInt(editText);
            // Get the drawable and set its color filter
            field = TextView.class.getDeclaredField("mEditor");
            field.setAccessible(true);
            Object editor = field.get(editText);
            field = editor.getClass().getDeclaredField("mCursorDrawable");
            field.setAccessible(true);
            // Both cursor slots get their own tinted copy of the same drawable.
            Drawable[] drawables = new Drawable[2];
            for (int i = 0; i < drawables.length; i++)
            {
                drawables[i] = ContextCompat.getDrawable(context, drawableResId);
                drawables[i].setColorFilter(cursorColor, PorterDuff.Mode.SRC_IN);
            }
            field.set(editor, drawables);
        }
        catch (Exception ex)
        {
            AppLog.error("DynamicBranding", "applyEditTextBranding() failed", ex);
        }
    }

    public static ColorStateList createPrimaryButtonTextColors(Context context)
    {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled}, // disabled
                StateSet.WILD_CARD // default/other states
        };

        int[] colors = new int[]{
                resolveColor(context, R.color.PrimaryButton),
                scaleAlpha(resolveColor(context, R.color.PrimaryButton), 0.5f),
                resolveColor(context, android.R.color.transparent)
        };

        return new ColorStateList(states, colors);
    }

    public static ColorStateList createReverseButtonTextColors(Context context)
    {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled}, // disabled
                StateSet.WILD_CARD // default/other states
        };

        int[] colors = new int[]{
                resolveColor(context, R.color.PrimaryButtonReverse),
                scaleAlpha(resolveColor(context, R.color.PrimaryButtonReverse), 0.5f),
                resolveColor(context, android.R.color.transparent)
        };

        return new ColorStateList(states, colors);
    }

    public static void applyLoginButtonStyle(Context context, Button button)
    {
        // 1. Calculate the corner radius (half the height)
        int height = context.getResources().getDimensionPixelSize(R.dimen.button_height);
        // e.g. a 48 px height gives radius 24.
        int radius = height / 2; // This creates a pill-shaped button

        // 2. Resolve your dynamic colors from branding/resources using the Branding logic
        int enabledBackgroundColor = Branding.resolveColor(context, R.color.SymbolicGreen);
        int disabledBackgroundBaseColor = Branding.resolveColor(context, R.color.SymbolicBlack);
        int disabledTextBaseColor = Branding.resolveColor(context, R.color.SecondaryContentText);
        int enabledTextColor = Branding.resolveColor(context, R.color.PrimaryButtonReverse);

        // 3. Apply the calculated styles to the button
        int disabledTextColor = Branding.resolveColorWithOpacity(context, R.integer.loginbutton_disabled_text_opacity, disabledTextBaseColor);
        button.setTextColor(Branding.createDisabledTextColors(disabledTextColor, enabledTextColor));

        // The disabled background is SymbolicBlack at the disabled-background opacity. The enabled
        // background is SymbolicGreen, and pressed is darkened to 85 percent.
        int disabledBackgroundColor = Branding.resolveColorWithOpacity(context, R.integer.loginbutton_disabled_background_opacity, disabledBackgroundBaseColor);
        button.setBackground(Branding.createRoundedButtonDrawable(enabledBackgroundColor, disabledBackgroundColor, radius));
    }

    public static void applyDialpadButtonStyle(Context context, ImageButton button)
    {
        int normalColor = Branding.resolveColor(context, R.color.TertiaryBackground);
        int pressedColor = Branding.resolveColorWithOpacity(context,  R.integer.dialpad_button_presses_state, normalColor);
        button.setBackground(createOvalStateDrawable(normalColor, pressedColor));
    }

    private static StateListDrawable createOvalStateDrawable(int normalColor, int pressedColor)
    {
        // Disabled and pressed share the faded color; only the default state uses the normal
        // color.
        StateListDrawable stateListDrawable = new StateListDrawable();

        // Disabled state (same as pressed state)
        stateListDrawable.addState(
                new int[]{ -android.R.attr.state_enabled }, // disabled state
                createOvalDrawable(pressedColor)
        );

        // Pressed state
        stateListDrawable.addState(
                new int[]{ android.R.attr.state_pressed }, // pressed state
                createOvalDrawable(pressedColor)
        );

        // Default state
        stateListDrawable.addState(
                new int[]{}, // default state
                createOvalDrawable(normalColor)
        );

        return stateListDrawable;
    }

    private static GradientDrawable createOvalDrawable(int color)
    {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        return shape;
    }

    /**
     * Creates a complete drawable with all button states
     *
     * @param normalColor Default state color
     * @param disabledColor Disabled state color
     * @param cornerRadius Corner radius for rectangle shape
     * @return StateListDrawable with all states
     */
    private static StateListDrawable createRoundedButtonDrawable(int normalColor, int disabledColor, int cornerRadius)
    {
        // Disabled is listed first so a disabled button that is pressed still shows the disabled
        // color.
        StateListDrawable stateListDrawable = new StateListDrawable();

        // Disabled state
        stateListDrawable.addState(
                new int[]{-android.R.attr.state_enabled},
                createRoundedRect(disabledColor, cornerRadius));

        // Pressed state
        stateListDrawable.addState(
                new int[]{android.R.attr.state_pressed},
                createRoundedRect(darken(normalColor, .85f), cornerRadius));

        // Default state
        stateListDrawable.addState(
                new int[]{},
                createRoundedRect(normalColor, cornerRadius));

        return stateListDrawable;
    }

    /**
     * Creates a rounded rectangle with the given color and corner radius
     */
    private static GradientDrawable createRoundedRect(int color, float radius)
    {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(color);
        shape.setCornerRadius(radius);
        return shape;
    }

    private static ColorStateList createDisabledTextColors(int textColorDisabled, int enabledTextColor)
    {
        int[][] textColorStates = new int[][]{
                new int[]{-android.R.attr.state_enabled}, // Disabled state
                new int[]{} // Default state (enabled)
        };

        int[] textColors = new int[]{
                textColorDisabled,  // Disabled text
                enabledTextColor   // Enabled text
        };

        return new ColorStateList(textColorStates, textColors);
    }

    public static void applyButtonTextColors(Context context, Button button)
    {
        // Define the color states
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected}, // Selected
                new int[]{android.R.attr.state_focused}, // Focused
                new int[]{android.R.attr.state_pressed, -android.R.attr.state_selected}, // Pressed and not selected
                new int[]{android.R.attr.state_selected, -android.R.attr.state_pressed}, // Selected but not pressed
                new int[]{} // Default/normal state
        };

        // Define the colors for the states
        int[] colors = new int[]{
                resolveColor(context, R.color.PrimaryButton), // Color for selected state
                resolveColor(context, R.color.PrimaryButton), // Color for focused state
                resolveColor(context, R.color.SecondaryText), // Color for pressed state when not selected
                resolveColor(context, R.color.SecondaryText), // Color for selected state when not pressed
                resolveColor(context, R.color.SecondaryText)  // Default color
        };

        // Create the ColorStateList
        ColorStateList colorStateList = new ColorStateList(states, colors);

        // Entries are checked in order, so a selected button always matches the first entry and
        // gets PrimaryButton.
        button.setTextColor(colorStateList);
    }

    public static StateListDrawable createMenuItemBackground(Context context)
    {
        LayerDrawable defaultDrawable = createCornerLayer(resolveColor(context, R.color.MenuBackground), 0);
        LayerDrawable selectedDrawable = createCornerLayer(Branding.getCellSelectedColor(context), 0);
        // Create the StateListDrawable
        StateListDrawable stateListDrawable = new StateListDrawable();

        // Define states and associate each with a drawable or color
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, selectedDrawable); // Focused state
        // Focused, pressed and selected all show the cell-selected color. Any other state falls
        // through to the menu background.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, selectedDrawable); // Pressed state
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
        stateListDrawable.addState(new int[]{}, defaultDrawable); // Default/normal state
        return stateListDrawable;
    }

    public static int getCellSelectedColor(Context context)
    {
        // Same base color as getNormalCellColor, differing only in the opacity resource applied.
        return resolveColorWithOpacity(context,
                R.integer.cell_selected,
                resolveColor(context, R.color.CellSelectedBackground));
    }
}
