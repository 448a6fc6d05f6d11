package com.sylato.fleksy.extensionbar;

import android.content.Context;
import android.graphics.Color;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.FLVars;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Rules the keyboard's look rests on: parsing of the built-in, user and chameleon themes, the
 * colour and icon fallbacks, and the row height of each keyboard size.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ThemeManager themes = ThemeManager.getInstance(context);

    @After
    public void backToDefault() {
        new File(themes.getUserThemesPath()).delete();
        themes.reloadUserThemes();
        themes.applyTheme(ThemeManager.getDefaultThemeName());
    }

    @Test
    public void builtInThemesLoadAndApplyOnlyWhenKnownAndNew() {
        assertTrue(themes.getThemeNames().containsAll(Arrays.asList("Deep Blue", "Tutorial",
                context.getString(R.string.theme_name_meizu_white), context.getString(R.string.theme_name_chameleon))));
        assertTrue(themes.applyTheme(context.getString(R.string.theme_name_material_dark)));
        assertFalse(themes.applyTheme(context.getString(R.string.theme_name_material_dark)));
        assertFalse(themes.applyTheme("No such theme"));
        assertEquals(Color.parseColor("#FFECEFF1"), themes.getColor(R.string.colors_letters));
        assertArrayEquals(new int[]{Color.parseColor("#FF212121"), Color.parseColor("#FF303030")}, themes.getCurrentColors());
    }

    @Test
    public void userThemeOverridesAndMissingValuesFallBack() throws Exception {
        File file = new File(themes.getUserThemesPath());
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write("{\"Mine\":{\"name\":\"Mine\",\"colors\":{\"letters\":\"not a colour\",\"tile\":\"#FF00FF00\"},"
                    + "\"icons\":{\"" + context.getString(R.string.icon_backspace) + "\":\"<\"},"
                    + "\"background\":{\"gradient\":[\"#FF112233\"]}}}");
        }
        themes.reloadUserThemes();
        assertTrue(themes.applyTheme("Mine"));
        assertEquals(Color.GREEN, themes.getColor(R.string.colors_tile));
        // an unparsable colour, an absent colour and id 0 all give the transparent fallback
        assertEquals(Color.TRANSPARENT, themes.getColor(R.string.colors_letters));
        assertEquals(Color.TRANSPARENT, themes.getColor(R.string.colors_candy));
        assertEquals(Color.TRANSPARENT, themes.getColor(0));
        // a theme icon replaces the glyph; other glyphs stay the resource's own
        assertEquals("<", themes.getStringValue(R.string.icon_backspace));
        assertEquals(context.getString(R.string.icon_enter), themes.getStringValue(R.string.icon_enter));
        assertEquals("", themes.getStringValue(0));
        // the theme's crack colour decides the key style
        assertEquals(ThemeManager.getCurrentColor() == 0x0C4DC6, themes.hasCrackColors());
    }

    @Test
    public void chameleonTakesThePresetOfTheForegroundApp() {
        themes.applyTheme(context.getString(R.string.theme_name_chameleon));
        assertTrue(themes.applyChameleon("com.whatsapp", context.getPackageManager()));
        assertArrayEquals(new int[]{Color.parseColor("#FF075E54"), Color.parseColor("#FF128C7E")}, themes.getCurrentColors());
        // the same app again changes nothing; another theme ignores chameleon altogether
        assertFalse(themes.applyChameleon("com.whatsapp", context.getPackageManager()));
        themes.applyTheme(ThemeManager.getDefaultThemeName());
        assertFalse(themes.applyChameleon("com.android.chrome", context.getPackageManager()));
    }

    @Test
    public void smallerSizesGiveLowerRows() {
        FLVars.initialize(context, context.getString(R.string.size_l), false, true);
        int large = FLVars.getRowSize();
        assertTrue(large > 0);
        assertFalse(FLVars.updateSize(false, false, context.getString(R.string.size_l), context));
        assertTrue(FLVars.updateSize(false, false, context.getString(R.string.size_m), context));
        int medium = FLVars.getRowSize();
        FLVars.updateSize(false, false, context.getString(R.string.size_s), context);
        int small = FLVars.getRowSize();
        assertTrue(large > medium && medium > small);
        // an unknown size counts as large
        FLVars.updateSize(false, false, "huge", context);
        assertEquals(large, FLVars.getRowSize());
        FLVars.updateSize(false, false, context.getString(R.string.size_l), context);
    }
}
