/*
 * Keeps every theme definition as JSON in memory and drives one shared Theme engine from it, as a
 * singleton bound to the application context. The constructor loads the key groups, the built-in
 * themes, the user themes (which replace built-ins of the same name) and the per-package chameleon
 * palettes, then starts the engine on the default theme. Drawing code asks getColor and
 * getStringValue, which try the engine first and fall back to resources. The effect methods
 * (twinkle, rainbow, radiate) advance the hue, color and brightness counters between calls;
 * applyTheme and setColors reset them. A main-looper handler runs the radiate loop, and applyTheme
 * and animateRadiate cancel it.
 */
package com.sylato.fleksy.extensionbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.settings.ExtensionManager;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.billing.InventoryManager;
import com.sylato.fleksy.utils.Theme;
import com.sylato.fleksy.ui.utils.ColorUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeManager {

    /**
     * Must be a key in themes.json, because the constructor passes themes.get of this name
     * straight to the Theme engine.
     */
    private final static String DEFAULT_THEME_NAME = "Deep Blue";
    private static String TUTORIAL_THEME_NAME = "Tutorial";

    /**
     * currentColor takes DARK_COLOR when the newly loaded theme defines the crack color, and
     * LIGHT_COLOR otherwise.
     */
    private final static int LIGHT_COLOR = 0x66EDAC;
    private final static int DARK_COLOR = 0x0C4DC6;

    /**
     * Effect counters carried between calls: stepRadiate feeds hue and brightness back into the
     * gradient step, and stepRainbow feeds colorState back into adjustColor.
     */
    private int hueState;
    private int colorState;
    private int brightnessState;
    private int cycleCount;
    private boolean toggled;
    /**
     * Taken from the outgoing theme just before a new one loads, so isRefreshNeeded still reports
     * true after switching away from a theme that lacked crack colors.
     */
    private boolean needsRefresh;

    private static int currentColor = DARK_COLOR;
    /**
     * One string array of theme keys per group, in the order given in loadKeyGroups; entry i lines
     * up with color i of the light_modern and dark_modern arrays.
     */
    private final ArrayList<String[]> themeKeyGroups = new ArrayList<String[]>();
    /**
     * Last package seen by applyChameleon; it is cleared when the chameleon extra is off, so the
     * same app is recolored on its next visit.
     */
    private String currentPackage = "";
    private final Theme themeEngine;
    /**
     * Theme name to theme JSON; built-ins are loaded first, then user entries overwrite any
     * matching names.
     */
    private HashMap<String, JSONObject> themes = new HashMap<String, JSONObject>();
    private HashMap<String, JSONObject> chameleonThemes = new HashMap<String, JSONObject>();

    private ExtensionManager extensions;
    private Resources resources;
    private Context context;
    private Handler handler;

    /**
     * Both raw objects are kept so reloadUserThemes can tell which names came from the user file
     * and restore the built-ins they hid.
     */
    private JSONObject defaultThemes;
    private JSONObject userThemes;

    private static ThemeManager instance = null;

    /**
     * The steps must run in this order: the key groups and both theme maps have to exist before
     * the engine is built, and hasCrackColors reads the engine, so it comes last.
     */
    private ThemeManager(Context cxt) {
        // The application context lets the long-lived singleton avoid holding the caller's
        // activity or service.
        this.context = cxt.getApplicationContext();
        // The handler is tied to the main looper, so the radiate runnable runs on the UI thread,
        // which view.invalidate requires.
        handler = new Handler(this.context.getMainLooper());
        extensions = ExtensionManager.getInstance(this.context);
        resources = this.context.getResources();

        loadKeyGroups();

        defaultThemes = loadThemesFile("themes.json", themes);

        reloadUserThemes();

        loadThemesFile("chameleon.json", chameleonThemes);
        themeEngine = new Theme(themes.get(DEFAULT_THEME_NAME), DEFAULT_THEME_NAME, this.context);

        needsRefresh = !hasCrackColors();
    }

    public static ThemeManager getInstance(Context context) {
        synchronized (ThemeManager.class) {
            // Only the first caller's context builds the instance; later context arguments are
            // ignored.
            if (instance == null) {
                instance = new ThemeManager(context);
            }
        }
        return instance;
    }

    public String getUserThemesPath() {
        return context.getFilesDir() + "/UserThemes/userThemes.json";
    }

    public File getUserImageDir() {
        String path = context.getFilesDir() + "/UserThemes/imgs/";
        File dir = new File(path);
        // Creates the folder and any missing parents on first use.
        if (!dir.exists()) {dir.mkdirs();}
        return dir;
    }

    public void reloadUserThemes() {
        // First undoes the previous user load. For each name the last user file defined, it puts
        // back the built-in of that name or drops the entry. For example, if the file held "Deep
        // Blue" and "Mine", the built-in "Deep Blue" returns, "Mine" is removed, and the new
        // file's entries are merged after that.
        if (userThemes != null) {
            Iterator<String> keys = userThemes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject builtIn = defaultThemes != null ? defaultThemes.optJSONObject(key) : null;
                if (builtIn != null) {
                    themes.put(key, builtIn);
                } else {
                    themes.remove(key);
                }
            }
        }
        // If the file does not parse as JSON, an empty object is returned and nothing is merged.
        userThemes = loadThemesFile(getUserThemesPath(), themes);
    }

    /**
     * colorState is zeroed as well, so the rainbow restarts from 0 and not from the last stepped
     * color.
     */
    private void resetCounters() {hueState = 0;colorState = 0;brightnessState = 0;}

    private void loadKeyGroups() {
        int[] xmlResources = new int[] {
                R.array.modern_home, R.array.modern_key, R.array.modern_btn, R.array.modern_shade, R.array.modern_tile,
                R.array.modern_dim, R.array.modern_swipe
        };
        for (int i = 0; i < xmlResources.length; ++i) {
            themeKeyGroups.add(resources.getStringArray(xmlResources[i]));
        }
    }

    // Theme Helpers
    private JSONObject loadThemesFile(String source, HashMap<String, JSONObject> themes){
        // Each top-level key is merged into the given map, overwriting names already present. If
        // parsing fails, the empty object is returned. If a value is not an object, iteration
        // stops, the keys before it stay merged and the parsed object is returned.
        JSONObject output = new JSONObject();
        try {
            output = new JSONObject(FleksyUtils.readAssetOrFile(context, source));
            Iterator<String> keys = output.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                themes.put(key, output.getJSONObject(key));
            }
        } catch (JSONException ignored) {}
        return output;
    }

    public JSONObject getDefaultThemes() {
        return defaultThemes;
    }

    public JSONObject getUserThemes() {
        return userThemes;
    }

    public boolean hasThemes() {
        return themes != null;
    }

    public Set<String> getThemeNames() {
        return themes.keySet();
    }

    public String resolveThemeName(int nameID) {
        String name = context.getString(nameID);
        // Returns an empty string for names that no loaded theme uses.
        if (!themes.containsKey(name)) {
            return "";
        }
        return name;
    }

    static public String getDefaultThemeName() {
        return DEFAULT_THEME_NAME;
    }


    static public String getTutorialThemeName() {
        return TUTORIAL_THEME_NAME;
    }

    /**
     * @param name name of the theme to apply
     * @return true, iff the theme exists, differs from the current theme's
     *         source name and was applied
     */
    public boolean applyTheme(String name) {
        // Asking again for the theme already loaded returns false and leaves the counters and
        // currentColor alone.
        if (name == null || name.equals(themeEngine.getSource()) || themes.get(name) == null) {
            return false;
        }
        // Stops any radiate loop, so the old theme's runnable stops rewriting the gradient.
        handler.removeCallbacksAndMessages(null);
        // Must run before load so it reflects the theme being replaced.
        needsRefresh = !hasCrackColors();
        try {
            themeEngine.load(themes.get(name), name, context);
            currentColor = hasCrackColors() ? DARK_COLOR : LIGHT_COLOR;
        }catch (Exception err) {}
        resetCounters();
        return true;
    }

    public boolean applyDefaultIfUnset(SharedPreferences prefs, Context context){
        boolean defaulted = false;
        // Falls back to the default whenever the theme loaded now is neither owned nor purchased;
        // the context argument is used only for that inventory lookup.
        if (!InventoryManager.getInstance(context).isOwnedOrPurchasedTheme(themeEngine.getSource())) {
            saveDefaultTheme(prefs);
            defaulted = true;
        }
        return defaulted;
    }

    public void saveDefaultTheme(SharedPreferences prefs){
        String defaultTheme = DEFAULT_THEME_NAME;
        // Meizu devices get their own default theme name.
        if (DeviceUtils.isMeizuDevice()) {
            defaultTheme = context.getString(R.string.theme_name_meizu_white);
        }

        // commit writes synchronously, so the preference is stored before the theme is applied.
        prefs.edit().putString(context.getString(R.string.themes_key), defaultTheme).commit();
        applyTheme(defaultTheme);
    }

    public static boolean hasBackgroundImage(JSONObject theme) throws JSONException {
        // True only when background.image is a non-empty string; a non-object background throws
        // JSONException to the caller.
        if (theme.has("background")) {
            JSONObject background = theme.getJSONObject("background");
            if (background.has("image") && !background.getString("image").isEmpty()) {
                return true;
            }
        }
        return false;
    }


    /******************************************
     **
     ** THEMED ITEM RETRIEVAL
     **
     ******************************************/

    public Theme getThemeEngine(){
        return themeEngine;
    }

    /**
     * Fetches the theme defined color for the given resource.
     * @param keyID - resource to fetch a color for
     * @return integer, color value in hex (ARGB)
     */
    public int getColor(int keyID) {
        // A zero id maps to the invisible color, and the pop-color extension overrides only the
        // tile color.
        if (keyID == 0) {
            keyID = R.color.invisible;
        } else if (keyID == R.string.colors_tile && extensions.isExtensionActive(R.string.extension_key_popcolor)) {
            return extensions.getPopColor();
        }

        int color = 0;
        try {
            // The resource's string value is the theme key. A theme result of 0 counts as absent,
            // so a theme can never return fully transparent black here. If getString fails, for
            // example because the id is not a string resource, the catch reads the id as a color
            // resource directly.
            color = themeEngine.getColor(resources.getString(keyID));
            if (color == 0) color = resources.getColor(keyID); // As a fallback, try to use color from resources
        } catch (Exception err){
            try {color = resources.getColor(keyID);}catch (Exception err2){}
        } finally {
            // Any remaining zero ends as the invisible color.
            if (color == 0) {color = resources.getColor(R.color.invisible);}
        }
        return color;
    }

    /**
     * Fetches a theme defined string for the given resource.
     * @param resourceID the resource to fetch a string for
     * @return theme defined string or default (resource value)
     */
    public String getStringValue(int resourceID) {
        // Follows getColor: a zero id maps to the nothing string, and the heart-pops extension
        // overrides only the tile icon.
        if (resourceID == 0){
            resourceID = R.string.nothing;
        } else if (resourceID == R.string.icons_tile && extensions.isExtensionActive(R.string.extension_key_heartpops)){
            return resources.getString(R.string.icon_heart_pop);
        }

        String value = null;
        try {
            value = themeEngine.getIcon(resources.getString(resourceID));
            // A null icon from the theme falls back to the resource's own string, then to the
            // nothing string in finally.
            if (value == null) value = resources.getString(resourceID);
        } catch (Exception err){
            try {
                value = resources.getString(resourceID);
            }catch (Exception err2){}
        } finally {
            if (value == null) value = resources.getString(R.string.nothing);
        }
        return value;
    }

    /**
     * Animates a radiate effect on the view until the handler's callbacks are cleared.
     * @param view to invalidate every time the animation updates
     */
    public void animateRadiate(final View view) {
        // Clears pending callbacks first, so at most one radiate loop runs; the loop starts only
        // for themes with the radiate extra.
        handler.removeCallbacksAndMessages(null);
        if (themeEngine.matchesExtra(context.getString(R.string.extra_radiate))) {
            // The contrast direction is fixed once, from the brightness of the letters color when
            // the loop starts.
            final boolean light = !ColorUtils.isBright(new int[]{getColor(R.string.colors_letters)});
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Each tick reads back the gradient's first color, which the previous tick
                    // wrote, so the colors drift from frame to frame. Both ends derive from the
                    // same sample, with 1 and 51 as the second argument.
                    int sample = themeEngine.getGradient()[0];
                    int start = ColorUtils.pickContrastingColor(light, 1f, sample);
                    int end = ColorUtils.pickContrastingColor(light, 51f, sample);

                    themeEngine.setGradient(new int[]{start, end});
                    view.invalidate();
                    // Reposts itself every 100 ms until a removeCallbacksAndMessages(null) call
                    // from animateRadiate or applyTheme.
                    handler.postDelayed(this, 100);
                }
            });
        }
    }


    /******************************************
     **
     ** COLOR EFFECTS
     **
     ******************************************/

    public int[] getGhostColors(boolean flag, boolean phase) {
        // With flag set, a fixed pair of ghost resource colors is picked by phase; otherwise the
        // engine's live gradient is returned.
        if (flag) {
            return phase ? new int[] {
                    resources.getColor(R.color.ghost_top_bg1),
                    resources.getColor(R.color.ghost_btm_bg1)
            } : new int[] {
                    resources.getColor(R.color.ghost_top_bg2),
                    resources.getColor(R.color.ghost_btm_bg2)
            };
        } else {
            return themeEngine.getGradient();
        }
    }

    public int[] getCurrentColors() {
        return themeEngine.getGradient();
    }

    public int getTwinkleColor(int resourceID) {
        int baseline = getColor(resourceID);
        // The rainbow extension blocks twinkle, so a theme with both falls through to the rainbow
        // step.
        boolean radiateOverRide = extensions.isExtensionActive(R.string.extension_key_rainbow);

        // Twinkle ignores resourceID and jitters the tile color instead.
        int twinkleColor = (themeEngine.matchesExtra(context.getString(R.string.extra_twinkle)) && !radiateOverRide)
                ? ColorUtils.jitterColor(getColor(R.string.colors_tile), 25) : baseline;

        // Rainbow or radiate is tried only when twinkle gave back the baseline, that is, when
        // twinkle is off or the jitter happened to return that same color.
        if (twinkleColor == baseline){
            twinkleColor = applyRainbowOrRadiate(baseline);
            if (twinkleColor == baseline){
                return baseline;
            }
        }
        return twinkleColor;
    }

    public int getPrimaryColor(){
        // With id 0 the baseline is the invisible color, so without an active effect this returns
        // invisible.
        return getTwinkleColor(0);
    }

    public int getColorWithEffects(int resourceID) {
        int current = getColor(resourceID);
        return applyRainbowOrRadiate(current);
    }

    private int applyRainbowOrRadiate(int current) {
        int twinkleColor = current;

        // Rainbow, from either the theme extra or the extension, wins over radiate. Each call
        // advances the shared counters, so two calls in one frame step twice.
        if (themeEngine.matchesExtra(context.getString(R.string.extra_rainbow)) ||
                extensions.isExtensionActive(R.string.extension_key_rainbow)){
            twinkleColor = stepRainbow();

        } else if (themeEngine.matchesExtra(context.getString(R.string.extra_radiate))) {
            twinkleColor = stepRadiate();
        }

        return twinkleColor;
    }

    private int stepRadiate() {
        // Steps the theme gradient by 10 from the saved hue and brightness; the result holds the
        // new hue, color and brightness in that order.
        int[] cycle = ColorUtils.gradientStep(hueState, brightnessState, 10, themeEngine.getGradient());
        hueState = cycle[0];
        colorState = cycle[1];
        brightnessState = cycle[2];
        return colorState;
    }
    private int stepRainbow() {
        // colorState is both the output and the input of the next step, starting from 0 after a
        // reset.
        colorState = adjustColor(colorState, 25);
        return colorState;
    }

    public int adjustColor(int baseline, int chance) {
        // The gradient's brightness chooses which way the contrasting color is picked; chance is
        // passed as the second argument.
        return ColorUtils.pickContrastingColor(themeEngine.hasBrightGradient(), chance, baseline);
    }
    /**
     * Applies twinkle when the theme has it and the rainbow extension is off.
     * @param colorResult color returned when twinkle is not applied.
     * @return a jittered tile color, or colorResult.
     */
    private int applyTwinkle(int colorResult) {
        boolean radiateOverRide = extensions.isExtensionActive(R.string.extension_key_rainbow);
        return (themeEngine.matchesExtra(context.getString(R.string.extra_twinkle)) && !radiateOverRide)
                ? ColorUtils.jitterColor(getColor(R.string.colors_tile), 25) : colorResult;
    }

    /******************************************
     **
     ** CHAMELEON
     **
     ******************************************/

    public boolean applyChameleon(String pack, PackageManager manager) {
        // Returns true only while the chameleon extra is on and the package differs from the last
        // one.
        if (themeEngine.matchesExtra(context.getString(R.string.extra_chameleon))) {
            if (!pack.equals(this.currentPackage)) {
                // Recorded before recoloring, so a failed lookup is not retried until another
                // package comes first.
                this.currentPackage = pack;
                // A palette from chameleon.json comes first, and the app icon's dominant color is
                // the fallback. If the package is not found, the colors stay as they are but true
                // is still returned.
                if (!applyChameleonColors()) {
                    Drawable drawable;
                    try {
                        drawable = manager.getApplicationIcon(pack);
                        setColors(new int[]{ColorUtils.dominantColor(drawable)});
                    } catch (PackageManager.NameNotFoundException err) {}
                }
                return true;
            }
        } else {
            this.currentPackage = "";
        }
        return false;
    }

    private boolean applyChameleonColors(){
        if (chameleonThemes.containsKey(currentPackage)) {
            try {
                // A missing color list throws JSONException, so false is returned and the icon
                // fallback is used.
                JSONArray colorList = chameleonThemes.get(currentPackage).getJSONArray(context.getString(R.string.theme_camo_colors));
                int[] palette = new int[colorList.length()];
                for (int i = 0; i < colorList.length(); i++) {
                    palette[i] = Color.parseColor(colorList.getString(i));
                }
                setColors(palette);
                return true;
            } catch (JSONException err) {}
        }
        return false;
    }

    public void setColors(int... colors) {
        // The whole palette's brightness decides: a dark palette gets the light_modern key colors
        // and a bright one gets dark_modern. Reactive themes keep their own key colors.
        boolean darkBG = !ColorUtils.isBright(colors);
        if (!isReactive()) {
            applyColorArray(darkBG ? R.array.light_modern : R.array.dark_modern);
        }
        resetCounters();
        themeEngine.setGradient(colors);
    }

    private void applyColorArray(int res) {
        int[] colors = resources.getIntArray(res);
        // Group i takes color i and stops at the shorter of the two; with seven groups and a
        // five-color array, the last two groups keep their colors.
        for (int i = 0; i < themeKeyGroups.size() && i < colors.length; ++i) {
            String[] keyGroup = themeKeyGroups.get(i);
            int color = colors[i];
            for (String key : keyGroup) {
                themeEngine.setColor(key, color);
            }
        }
    }

    /******************************************
     **
     ** BACKGROUND IMAGE
     **
     ******************************************/

    public Rect getBackgroundRect(Rect totalRect) {
        return themeEngine.fitImage(context, totalRect);
    }

    /******************************************
     **
     ** THEME STATE
     **
     ******************************************/

    public void toggle() {
        toggled = !toggled;
    }

    public boolean isReactive(){
        return themeEngine.matchesExtra(context.getString(R.string.extra_reactive));
    }
    public boolean isRefreshNeeded() {
        // True if any of these holds: the saved flag, a current theme without crack colors, an SDK
        // below 19, or the radiate extra.
        return needsRefresh || !hasCrackColors() || DeviceUtils.isSdkBelow(19) ||
                themeEngine.matchesExtra(context.getString(R.string.extra_radiate));
    }

    public boolean hasCrackColors(){
        return !themeEngine.lacksColors(new String[] {context.getString(R.string.colors_crack)});
    }

    /**
     * Returns the color chosen when the last theme was applied.
     */
    public static int getCurrentColor() {
        // Static, so it is shared across callers; it changes only inside applyTheme after a load
        // that does not throw.
        return currentColor;
    }

    public boolean isTranslucent() {
        // Translucency here means the engine has a background image.
        return themeEngine.hasImage();
    }

    public float getAlpha(){
        return themeEngine.getImageAlpha();
    }


    public Bitmap getBackgroundBitmap() {
        return themeEngine.getScaledImage();
    }
}
