/*
 * Supplies the typefaces and icon label strings used to draw keyboard keys. The single instance,
 * built from the application context, loads six font assets named by FontType into a static map
 * keyed by name, and builds a fixed table from key code to string resource. getKeyLabel turns a
 * key code into text through ThemeManager, using the IME action stored by setImeAction for one key
 * and the magic button preference for another. getTypeface resolves FLEKSY to the user's font
 * preference, and getFlickTypeface picks the icon font for flick strings. When voice input is
 * unavailable, mic-on labels are shown as mic-off.
 */
package com.sylato.fleksy.extensionbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.keyboard.Fleksy;
import com.sylato.fleksy.utils.analytics.EventTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FontManager {
    private static FontManager instance;
    /**
     * Keyed by the font name string from FontType. The map is static but is filled only in the
     * constructor, which runs once.
     */
    private static HashMap<String, Typeface> typefaces;
    private final SharedPreferences prefs;
    /**
     * Strings from the flicon_strings array; these are drawn with the keyboard icon font.
     */
    private final String[] flickStrings;
    private final ThemeManager themeManager;
    /**
     * Maps key codes to string resource ids for icon labels. Several codes share a label: 2 and 22
     * both show shift-off, 16 and 10 show next, and 17 and 9 show previous.
     */
    private Map<Integer, Integer> keyLabelIds;
    /**
     * Last value passed to setImeAction; it is 0 until that is called.
     */
    private int imeAction;
    private Context context;

    /**
     * Each constant holds a string resource whose text is both the typefaces map key and the asset
     * file name.
     */
    public enum FontType {
        FLEKSY(R.string.keyboardFont_helvetica),
        ANDROID(R.string.keyboardFont_roboto),
        TITILLIUM(R.string.keyboardFont_titillium),
        ICONS_KEYBOARD(R.string.keyboardFont_FLKeyboard),
        ICONS_SETTINGS(R.string.keyboardFont_FLSettings),
        BADGES(R.string.keyboardFont_FLBadges);

        private final int labelId;

        FontType(int id) {
            this.labelId = id;
        }

        public final String getFontName(Context context) {
            return context.getString(this.labelId);
        }
    }

    private FontManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.themeManager = ThemeManager.getInstance(this.context);
        this.keyLabelIds = new HashMap();
        this.keyLabelIds.put(Integer.valueOf(7), Integer.valueOf(R.string.icon_emoji));
        this.keyLabelIds.put(Integer.valueOf(2), Integer.valueOf(R.string.icon_shift_off));
        this.keyLabelIds.put(Integer.valueOf(22), Integer.valueOf(R.string.icon_shift_off));
        this.keyLabelIds.put(Integer.valueOf(23), Integer.valueOf(R.string.icon_shift_on));
        this.keyLabelIds.put(Integer.valueOf(6), Integer.valueOf(R.string.icon_backspace));
        this.keyLabelIds.put(Integer.valueOf(15), Integer.valueOf(R.string.icon_numbers));
        this.keyLabelIds.put(Integer.valueOf(8), Integer.valueOf(R.string.icon_symbols));
        this.keyLabelIds.put(Integer.valueOf(5), Integer.valueOf(R.string.icon_space_numpad));
        this.keyLabelIds.put(Integer.valueOf(16), Integer.valueOf(R.string.icon_next));
        this.keyLabelIds.put(Integer.valueOf(17), Integer.valueOf(R.string.icon_previous));
        this.keyLabelIds.put(Integer.valueOf(10), Integer.valueOf(R.string.icon_next));
        this.keyLabelIds.put(Integer.valueOf(9), Integer.valueOf(R.string.icon_previous));
        this.keyLabelIds.put(Integer.valueOf(11), Integer.valueOf(R.string.icon_globe));
        this.keyLabelIds.put(Integer.valueOf(27), Integer.valueOf(R.string.icon_jpn_select));
        this.keyLabelIds.put(Integer.valueOf(12), Integer.valueOf(R.string.icon_letters));
        this.keyLabelIds.put(Integer.valueOf(20), Integer.valueOf(R.string.icon_mic_off));
        this.keyLabelIds.put(Integer.valueOf(19), Integer.valueOf(R.string.icon_mic_on));
        this.keyLabelIds.put(Integer.valueOf(21), Integer.valueOf(R.string.icon_symbols_numpad));
        this.keyLabelIds.put(Integer.valueOf(24), Integer.valueOf(R.string.icon_language_left));
        this.keyLabelIds.put(Integer.valueOf(25), Integer.valueOf(R.string.icon_language_right));
        // Frozen after filling, so any later put call throws UnsupportedOperationException.
        this.keyLabelIds = Collections.unmodifiableMap(this.keyLabelIds);
        AssetManager manager = this.context.getResources().getAssets();
        typefaces = new HashMap();
        // Each font is read from assets as fonts/<name>.ttf, where name is the FontType's resource
        // string, and stored under that same name.
        typefaces.put(FontType.FLEKSY.getFontName(this.context), Typeface.createFromAsset(manager, "fonts/" + FontType.FLEKSY.getFontName(this.context) + ".ttf"));
        typefaces.put(FontType.ANDROID.getFontName(this.context), Typeface.createFromAsset(manager, "fonts/" + FontType.ANDROID.getFontName(this.context) + ".ttf"));
        typefaces.put(FontType.TITILLIUM.getFontName(this.context), Typeface.createFromAsset(manager, "fonts/" + FontType.TITILLIUM.getFontName(this.context) + ".ttf"));
        typefaces.put(FontType.ICONS_KEYBOARD.getFontName(this.context), Typeface.createFromAsset(manager, "fonts/" + FontType.ICONS_KEYBOARD.getFontName(this.context) + ".ttf"));
        typefaces.put(FontType.ICONS_SETTINGS.getFontName(this.context), Typeface.createFromAsset(manager, "fonts/" + FontType.ICONS_SETTINGS.getFontName(this.context) + ".ttf"));
        typefaces.put(FontType.BADGES.getFontName(this.context), Typeface.createFromAsset(manager, "fonts/" + FontType.BADGES.getFontName(this.context) + ".ttf"));
        this.flickStrings = this.context.getResources().getStringArray(R.array.flicon_strings);
    }

    /**
     * Only the first call's context matters. That call also loads all six font assets through the
     * constructor.
     */
    public static FontManager getInstance(Context context) {
        synchronized (FontManager.class) {
            if (instance == null) {
                instance = new FontManager(context);
            }
            return instance;
        }
    }

    public final void setImeAction(int imeAction) {
        this.imeAction = imeAction;
    }

    /**
     * Reads exactly the first three arguments: fewer than three throws
     * ArrayIndexOutOfBoundsException, and any beyond three are ignored. With imeAction 6, the
     * options (2, 3, 6) give true.
     */
    public final boolean matchesImeAction(int... imeOptions) {
        boolean result = false;
        // Compares the first three given options
        for (int i = 0; i < 3; i++) {
            int rId = imeOptions[i];
            result |= this.imeAction == rId;
        }
        return result;
    }

    /**
     * Turns the stored IME action into an icon string through ThemeManager: 1 gives search, 2
     * gives go and 6 gives done. The value 7 and every other value, including 0 before
     * setImeAction, give the enter icon.
     */
    public final String getImeActionLabel() {
        switch (this.imeAction) {
            case 1:
                return this.themeManager.getStringValue(R.string.icon_search);
            case 2:
                return this.themeManager.getStringValue(R.string.icon_go);
            case 6:
                return this.themeManager.getStringValue(R.string.icon_done);
            case 7:
                return this.themeManager.getStringValue(R.string.icon_enter);
            default:
                return this.themeManager.getStringValue(R.string.icon_enter);
        }
    }

    private String getMagicButtonLabel() {
        String keyValue = PreferenceManager.getDefaultSharedPreferences(this.context).getString(this.context.getString(R.string.magicButton_key), this.themeManager.getStringValue(R.string.icon_emoji));
        if (keyValue == null || !keyValue.equals(this.themeManager.getStringValue(R.string.icon_mic_on)) || Fleksy.voiceInputAvailable) {
            return keyValue;
        }
        return this.themeManager.getStringValue(R.string.icon_mic_off);
    }

    /**
     * Returns the magic_vals choices in their original order. When voice input is unavailable, the
     * first mic-on entry is replaced in place by mic-off, so a list like emoji, mic-on, globe
     * becomes emoji, mic-off, globe.
     */
    public final String[] getMagicButtonValues() {
        ArrayList<String> keyValues = new ArrayList(Arrays.asList(this.context.getResources().getStringArray(R.array.magic_vals)));
        String micOnHID = this.themeManager.getStringValue(R.string.icon_mic_on);
        if (keyValues.contains(micOnHID) && !Fleksy.voiceInputAvailable) {
            int index = keyValues.indexOf(micOnHID);
            keyValues.remove(index);
            keyValues.add(index, this.themeManager.getStringValue(R.string.icon_mic_off));
        }
        return (String[]) keyValues.toArray(new String[keyValues.size()]);
    }

    private void initKeyLabels() {
        this.keyLabelIds = new HashMap();
        this.keyLabelIds.put(Integer.valueOf(7), Integer.valueOf(R.string.icon_emoji));
        this.keyLabelIds.put(Integer.valueOf(2), Integer.valueOf(R.string.icon_shift_off));
        this.keyLabelIds.put(Integer.valueOf(22), Integer.valueOf(R.string.icon_shift_off));
        this.keyLabelIds.put(Integer.valueOf(23), Integer.valueOf(R.string.icon_shift_on));
        this.keyLabelIds.put(Integer.valueOf(6), Integer.valueOf(R.string.icon_backspace));
        this.keyLabelIds.put(Integer.valueOf(15), Integer.valueOf(R.string.icon_numbers));
        this.keyLabelIds.put(Integer.valueOf(8), Integer.valueOf(R.string.icon_symbols));
        this.keyLabelIds.put(Integer.valueOf(5), Integer.valueOf(R.string.icon_space_numpad));
        this.keyLabelIds.put(Integer.valueOf(16), Integer.valueOf(R.string.icon_next));
        this.keyLabelIds.put(Integer.valueOf(17), Integer.valueOf(R.string.icon_previous));
        this.keyLabelIds.put(Integer.valueOf(10), Integer.valueOf(R.string.icon_next));
        this.keyLabelIds.put(Integer.valueOf(9), Integer.valueOf(R.string.icon_previous));
        this.keyLabelIds.put(Integer.valueOf(11), Integer.valueOf(R.string.icon_globe));
        this.keyLabelIds.put(Integer.valueOf(27), Integer.valueOf(R.string.icon_jpn_select));
        this.keyLabelIds.put(Integer.valueOf(12), Integer.valueOf(R.string.icon_letters));
        this.keyLabelIds.put(Integer.valueOf(20), Integer.valueOf(R.string.icon_mic_off));
        this.keyLabelIds.put(Integer.valueOf(19), Integer.valueOf(R.string.icon_mic_on));
        this.keyLabelIds.put(Integer.valueOf(21), Integer.valueOf(R.string.icon_symbols_numpad));
        this.keyLabelIds.put(Integer.valueOf(24), Integer.valueOf(R.string.icon_language_left));
        this.keyLabelIds.put(Integer.valueOf(25), Integer.valueOf(R.string.icon_language_right));
        this.keyLabelIds = Collections.unmodifiableMap(this.keyLabelIds);
    }

    /**
     * Key code 3 gets the IME action label, 13 gets the magic button setting, and every other code
     * gets its keyLabelIds entry.
     */
    public final String getKeyLabel(int keyCode) {
        Integer keyLabelId;
        String keyValue;
        if (keyCode == 3) {
            return getImeActionLabel();
        }
        if (keyCode == 13) {
            // Uses the user's magic button choice, which defaults to the emoji icon. A stored
            // mic-on choice shows mic-off while voice input is unavailable; any other value,
            // including null, is returned as stored.
            keyValue = PreferenceManager.getDefaultSharedPreferences(this.context).getString(this.context.getString(R.string.magicButton_key), this.themeManager.getStringValue(R.string.icon_emoji));
            if (keyValue == null || !keyValue.equals(this.themeManager.getStringValue(R.string.icon_mic_on)) || Fleksy.voiceInputAvailable) {
                return keyValue;
            }
            return this.themeManager.getStringValue(R.string.icon_mic_off);
        }
        keyLabelId = (Integer) this.keyLabelIds.get(Integer.valueOf(keyCode));
        if (keyLabelId != null) {
            keyLabelId = keyLabelId.intValue();
        } else {
            // A code missing from the map passes resource id 0 to ThemeManager.getStringValue.
            keyLabelId = 0;
        }
        return this.themeManager.getStringValue(keyLabelId);
    }

    /**
     * A null type gives Typeface.DEFAULT. FLEKSY stands for the user's chosen keyboard font,
     * looked up by the name stored under keyboardFont_key; every other type uses its own font
     * name.
     */
    public final Typeface getTypeface(FontType type) {
        Typeface tf = null;
        if (type == null) {
            tf = Typeface.DEFAULT;
        } else {
            tf = typefaces.get(type.equals(FontType.FLEKSY) ? this.prefs.getString(this.context.getString(R.string.keyboardFont_key), this.context.getString(R.string.keyboardFont_default)) : type.getFontName(this.context));
        }
        // A name that is not one of the six loaded fonts yields null. That case is logged through
        // EventTracker and null is still returned, so callers may receive null.
        if (tf == null) {
            EventTracker.getInstance(this.context);
            EventTracker.logException(new Exception(type + " Font returned was null!"));
        }
        return tf;
    }

    /**
     * Exact, case-sensitive comparison against every flicon string; a null argument matches
     * nothing and gives false.
     */
    public final boolean isFlickString(String flickStr) {
        boolean result = false;
        for (String iconStr : this.flickStrings) {
            if (iconStr.equals(flickStr)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Icon strings get the keyboard icon font whatever the fallback is. Any other string goes
     * through getTypeface, so a null fallback gives Typeface.DEFAULT.
     */
    public final Typeface getFlickTypeface(String flickStr, FontType fallbackType) {
        if (isFlickString(flickStr)) {
            return typefaces.get(FontType.ICONS_KEYBOARD.getFontName(this.context));
        }
        return getTypeface(fallbackType);
    }
}
