/*
 * Responds to any delivered broadcast by getting the language pack manager for the context and
 * asking it to check the major version.
 */
package com.sylato.fleksy.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sylato.fleksy.settings.languages.LanguagePackManager;

public class FleksyUpdateReceiver extends BroadcastReceiver {
    public FleksyUpdateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LanguagePackManager.getInstance(context);
        LanguagePackManager.getInstance(context).checkMajorVersion();
    }
}
