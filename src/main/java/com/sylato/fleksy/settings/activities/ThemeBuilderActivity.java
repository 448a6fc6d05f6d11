/*
 * Hosts a JavaScript-enabled WebView that loads the theme builder page and bridges it to native
 * code through a WebViewInterface registered under the name "AndroidFleksy". The page comes from
 * bundled assets or from a remote HTTP base, chosen by a debug preference. Each finished page load
 * clears the WebView cache and is reported to the interface. The interface also receives the
 * activity's destroy and activity-result events, and the page can toggle a native input bar via
 * setInputBarVisibility.
 */
package com.sylato.fleksy.settings.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.base.FeedbackBaseActivity;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.webstore.WebViewInterface;

public class ThemeBuilderActivity extends FeedbackBaseActivity {
    private WebViewInterface webInterface;

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_layout_theme_builder;
    }

    @Override
    protected final boolean hasToolbar() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final WebView webView = (WebView) findViewById(R.id.theme_builder_web_view);
        // The interface is built with both the activity and the WebView, so it outlives no single
        // page load and is reused for every callback below.
        webInterface = new WebViewInterface(this, webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        final ThemeBuilderActivity activity = this;
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(final WebView view, String url, Bitmap favicon) {}

            @Override
            public void onPageFinished(final WebView view, String url) {
                // Clearing the cache, including disk files, after every page finishes means the
                // next load fetches the pages again rather than reusing cached copies.
                view.clearCache(true);
                activity.webInterface.onWebViewLoaded(url);
            }
        });

        // The preference defaults to true, which selects the bundled assets; only an explicit
        // false switches to the remote base and shows a toast naming it.
        boolean assetsLive = preferences.getBoolean(getString(R.string.assets_webview_debug_key), true);
        String strUrl = assetsLive ? "file:///android_asset/" : "http://203.0.113.10/~playground/flstore/";

        if (!assetsLive) {
            FleksyUtils.showToast("Loading from: " + strUrl, this);
        }

        webView.loadUrl(strUrl + "WebStore/builder/builder.html");

        webView.addJavascriptInterface(webInterface, "AndroidFleksy");

        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        // The input bar starts hidden and is only shown when setInputBarVisibility(View.VISIBLE)
        // is called later.
        setInputBarVisibility(View.GONE);
    }

    /**
     * Any visibility value is applied to the bar, but only VISIBLE also focuses it and asks the
     * input method to show the soft keyboard for input_text with SHOW_IMPLICIT.
     */
    public final void setInputBarVisibility(int visibility) {
        FrameLayout inputBar = (FrameLayout) findViewById(R.id.input_bar);
        inputBar.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            inputBar.requestFocus();
            EditText editText = (EditText) findViewById(R.id.input_text);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webInterface.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        webInterface.onActivityResult(requestCode, resultCode, data);
    }
}
