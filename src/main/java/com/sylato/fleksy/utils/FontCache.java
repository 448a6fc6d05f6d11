package com.sylato.fleksy.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces loaded by name from assets/fonts/<name>.ttf, each loaded once.
 */
public final class FontCache {
    private static FontCache instance;
    private static final HashMap<String, Typeface> fonts = new HashMap<>();
    private final Context context;

    private FontCache(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized FontCache getInstance(Context context) {
        if (instance == null) {
            instance = new FontCache(context);
        }
        return instance;
    }

    /**
     * getInstance must have run first.
     */
    public static synchronized Typeface getFont(String name) {
        Typeface font = fonts.get(name);
        if (font == null) {
            font = Typeface.createFromAsset(instance.context.getAssets(), "fonts/" + name + ".ttf");
            fonts.put(name, font);
        }
        return font;
    }
}
