/*
 * Crashes its process from onCreate by throwing the NativeError found in the intent's "error"
 * extra, after obtaining the EventTracker instance with this activity as context.
 */
package com.sylato.fleksy.lib.error;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.sylato.fleksy.utils.analytics.EventTracker;

public class NativeCrashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = this;

        EventTracker.getInstance(context);

        NativeError ex = (NativeError) getIntent().getSerializableExtra("error");

        throw ex;
    }
}
