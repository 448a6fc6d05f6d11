package com.sylato.fleksy.settings.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.Singletons;
import com.sylato.fleksy.webstore.WebViewInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Starts the settings app's main screen and its web store the way the program does. */
class MainAppSupport {

    MainAppSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Fresh singletons for this test's application; the keyboard enabled and default if asked. */
    static void prepare(boolean enabled, boolean isDefault) throws Exception {
        Singletons.resetAll();
        String service = "com.sylato.fleksy.keyboard.Fleksy";
        InputMethodManager imm = (InputMethodManager) app().getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> list = new ArrayList<>();
        if (enabled) {
            list.add(new InputMethodInfo(app().getPackageName(), service, "Fleksy", null));
        }
        shadowOf(imm).setEnabledInputMethodInfoList(list);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                isDefault ? app().getPackageName() + "/" + service : null);
    }

    /** The main screen after the first run: the launcher has run and the migration screen was seen. */
    static MainActivity openMain(Intent intent) {
        prefs().edit().putBoolean(app().getString(R.string.ranLauncher), true)
                .putBoolean(app().getString(R.string.saw_migration_activity), true).commit();
        ActivityController<MainActivity> controller = intent == null
                ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent);
        MainActivity activity = controller.setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The web view of a store tab (0 themes, 1 extensions, 2 size). */
    static WebView storePage(MainActivity activity, int tab) {
        ViewGroup pager = activity.findViewById(R.id.viewpager);
        List<WebView> views = new ArrayList<>();
        collect(pager, views);
        for (WebView view : views) {
            String url = shadowOf(view).getLastLoadedUrl();
            if (url != null && url.endsWith(new String[] {"index.html", "extensions.html", "size.html"}[tab])) {
                return view;
            }
        }
        throw new AssertionError("no store page for tab " + tab);
    }

    /** Lets the page finish loading, as the web view reports it, and returns its bridge. */
    static WebViewInterface loaded(WebView view) {
        ShadowWebView shadow = shadowOf(view);
        shadow.getWebViewClient().onPageFinished(view, shadow.getLastLoadedUrl());
        return (WebViewInterface) shadow.getJavascriptInterface("AndroidFleksy");
    }

    /** Runs the main looper and returns every javascript: call the page got meanwhile, in order. */
    static String scripts(WebView view) {
        StringBuilder out = new StringBuilder();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String last = null;
        while (!looper.isIdle()) {
            looper.runOneTask();
            String url = shadowOf(view).getLastLoadedUrl();
            if (url != null && url.startsWith("javascript:") && !url.equals(last)) {
                out.append(url).append('\n');
            }
            last = url;
        }
        return out.toString();
    }

    private static void collect(View view, List<WebView> out) {
        if (view instanceof WebView) {
            out.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Saves the window as a PNG under /tmp (needs GraphicsMode NATIVE). */
    static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int w = 1080;
        int h = 1920;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("/tmp", "mainapp-" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
