package com.sylato.fleksy.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric gives every test a new Application but keeps static fields: the app's singletons
 * are dropped before each test so they are built again on the new Application.
 */
public final class Singletons {

    private static final String[] NAMES = {"extensionbar.ThemeManager", "extensionbar.FontManager",
            "utils.billing.InventoryManager", "utils.analytics.EventTracker", "utils.UserStats", "utils.InstallDate",
            "utils.TrialManager", "utils.EventHub", "utils.settings.ShortcutManager", "utils.settings.HotkeyManager",
            "utils.settings.ExtensionManager", "keyboard.WordStore", "keyboard.UserWordList",
            "settings.languages.UserThemeManager", "settings.languages.LanguagePackManager",
            "cloud.download.LanguagePackManager", "cloud.sync.SyncManager", "cloud.cognito.CognitoCredentialsManager",
            "personalization.PersonalizationStore"};

    public static void resetAll() throws Exception {
        for (String name : NAMES) {
            Class<?> type = Class.forName("com.sylato.fleksy." + name);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }
}
