package com.sylato.fleksy.utils.spellcheck;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.textservice.SpellCheckerSession;

@SuppressLint("NewApi") public final class SpellCheckSupport{
    private static SpellCheckerSession.SpellCheckerSessionListener listener = null;
    private static boolean enabled = false;

    /**
     * Sentence suggestions from the spell checker need API level 16 or higher.
     */
    public static boolean isSupported(){
        return Build.VERSION.SDK_INT >= 16;
    }
}
