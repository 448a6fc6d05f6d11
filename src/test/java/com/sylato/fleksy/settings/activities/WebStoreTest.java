package com.sylato.fleksy.settings.activities;

import static com.sylato.fleksy.settings.activities.MainAppSupport.app;
import static com.sylato.fleksy.settings.activities.MainAppSupport.loaded;
import static com.sylato.fleksy.settings.activities.MainAppSupport.openMain;
import static com.sylato.fleksy.settings.activities.MainAppSupport.prefs;
import static com.sylato.fleksy.settings.activities.MainAppSupport.scripts;
import static com.sylato.fleksy.settings.activities.MainAppSupport.storePage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.billing.InventoryManager;
import com.sylato.fleksy.webstore.WebViewInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebStoreTest {

    @Before
    public void setUp() throws Exception {
        MainAppSupport.prepare(true, true);
    }

    @Test
    public void themesTabListsThemesAndSelectsOne() {
        MainActivity activity = openMain(null);
        WebView page = storePage(activity, 0);
        assertEquals("file:///android_asset/WebStore/index.html", shadowOf(page).getLastLoadedUrl());
        WebViewInterface store = loaded(page);
        assertTrue(scripts(page).contains("javascript:try{setPlatform('Android')}"));

        store.requestStoreData();
        String js = scripts(page);
        assertTrue(js, js.contains("themesCallback('{\"" + ThemeManager.getDefaultThemeName() + "\""));
        assertTrue(js, js.contains("inventoryCallback('{\"inventory\""));
        assertTrue(js, js.contains("purchasedCallback('{\"purchases\":[]}')"));

        store.selectTheme(activity.getString(R.string.theme_name_valentine));
        assertEquals(activity.getString(R.string.theme_name_valentine),
                prefs().getString(activity.getString(R.string.themes_key), null));
        assertTrue(scripts(page).contains("selectedThemeCallback('Valentine','success')"));
    }

    @Test
    public void paidThemeEndsUnbought() {
        MainActivity activity = openMain(null);
        WebView page = storePage(activity, 0);
        WebViewInterface store = loaded(page);
        scripts(page);

        // This build runs as the old package, where the store offers the new app instead.
        shadowOf(activity).clearNextStartedActivities();
        store.purchaseBox("bundle0003");
        ShadowLooper.idleMainLooper();
        assertEquals(MigrationActivity.class.getName(), shadowOf(activity).getNextStartedActivity()
                .getStringExtra("com.sylato.fleksy.settings.activities.MainActivity.child.name"));

        // The purchase flow that purchaseBox hands to the screen: the billing stand-in sells nothing.
        activity.onPurchaseRequested("bundle0003", false);
        String js = scripts(page);
        assertTrue(js, js.contains("{purchaseResultCallback(") && js.contains("','fail')}"));
        assertFalse(InventoryManager.getInstance(activity).isPurchased("bundle0003"));
    }

    @Test
    public void extensionsAndSizeTabsWriteSettings() {
        MainActivity activity = openMain(null);
        WebView extensionsPage = storePage(activity, 1);
        WebViewInterface extensions = loaded(extensionsPage);
        scripts(extensionsPage);
        extensions.requestExtensionsData();
        assertTrue(scripts(extensionsPage).contains("extensionsCallback('{\"extensions\""));

        String active = activity.getString(R.string.active_extensions_key);
        extensions.setActiveExtensions(new String[] {"extension_key_highlights", "extension_key_shortcuts"});
        assertEquals("extension_key_highlights:extension_key_shortcuts:", prefs().getString(active, null));
        assertTrue(scripts(extensionsPage).contains(
                "setActiveExtensionsCallback('{\"active_extensions\":[\"extension_key_highlights\",\"extension_key_shortcuts\"]}','success')"));
        // More extensions than free slots are refused.
        extensions.setActiveExtensions(new String[] {"extension_key_highlights", "extension_key_shortcuts",
                "extension_key_hotkeys", "extension_key_launcher"});
        assertEquals("extension_key_highlights:extension_key_shortcuts:", prefs().getString(active, null));

        WebView sizePage = storePage(activity, 2);
        WebViewInterface size = loaded(sizePage);
        scripts(sizePage);
        size.requestSizesData();
        assertTrue(scripts(sizePage).contains("sizesCallback('{\"sizes\""));
        size.selectKeyboardSize("size_m");
        assertEquals("size_m", prefs().getString(activity.getString(R.string.sizes_key_port), null));
        size.selectKeyboardSize("huge");
        assertEquals("size_m", prefs().getString(activity.getString(R.string.sizes_key_port), null));
        assertTrue(scripts(sizePage).contains("selectedKeyboardSizeCallback('size_m','fail')"));

        size.selectSpacebarState(false);
        assertEquals(4, prefs().getInt(activity.getString(R.string.keyState_key), 0));
        size.selectSpacebarState(true);
        assertEquals(5, prefs().getInt(activity.getString(R.string.keyState_key), 0));
    }

    @Test
    public void themeBuilderSavesAndDeletesUserTheme() throws Exception {
        MainActivity main = openMain(null);
        WebView storePage = storePage(main, 0);
        loaded(storePage);
        scripts(storePage);

        ThemeBuilderActivity builder = Robolectric.buildActivity(ThemeBuilderActivity.class,
                new Intent(app(), ThemeBuilderActivity.class).putExtra("loadThemeKey", "")).setup().get();
        WebView page = builder.findViewById(R.id.theme_builder_web_view);
        assertEquals("file:///android_asset/WebStore/builder/builder.html", shadowOf(page).getLastLoadedUrl());
        WebViewInterface bridge = loaded(page);
        assertTrue(scripts(page).contains("selectedUserThemeCallback('{}'"));
        assertEquals(View.GONE, builder.findViewById(R.id.input_bar).getVisibility());

        bridge.saveUserTheme("Mine", "{\"colors\":{\"home\":\"#FF0000\"},\"name\":\"Mine\"}");
        ShadowLooper.idleMainLooper();
        ThemeManager themes = ThemeManager.getInstance(app());
        assertTrue(themes.getUserThemes().has("Mine"));
        assertEquals("Mine", prefs().getString(main.getString(R.string.themes_key), null));
        assertEquals(View.VISIBLE, builder.findViewById(R.id.input_bar).getVisibility());
        assertTrue(themes.applyTheme("Mine"));
        MainAppSupport.screenshot(builder, "theme-builder");

        bridge.deleteUserTheme("Mine");
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper();
        assertFalse(themes.getUserThemes().has("Mine"));
        assertEquals(ThemeManager.getDefaultThemeName(), prefs().getString(main.getString(R.string.themes_key), null));
        assertNull(themes.getUserThemes().optJSONObject("Mine"));
    }
}
