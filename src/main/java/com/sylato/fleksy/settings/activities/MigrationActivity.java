/*
 * Shows an HTML migration message in a WebView with two buttons: one closes the screen, the other
 * builds a referral link and opens the device's store with it.
 */
package com.sylato.fleksy.settings.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.base.FeedbackBaseActivity;
import com.sylato.fleksy.utils.FleksyUtils;

public class MigrationActivity extends FeedbackBaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both buttons share onClick, which tells them apart by view id.
        findViewById(R.id.migration_maybe_btn).setOnClickListener(this);
        findViewById(R.id.migration_get_fleksy_btn).setOnClickListener(this);

        ((WebView) findViewById(R.id.migration_text)).loadDataWithBaseURL(
                null, getString(R.string.migration_message), "text/html", "utf-8", null);
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_layout_migration;
    }

    @Override
    protected final boolean hasToolbar() {
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.migration_maybe_btn:
                // Closing just ends this activity; nothing is saved.
                finish();
                break;
            case R.id.migration_get_fleksy_btn:
                // The referral link is built from the button's string resource and handed to the
                // store opener for this device.
                final String appLink = FleksyUtils.buildReferralLink(this, getString(R.string.migrate_get_new_fleksy_btn));
                FleksyUtils.openStoreForDevice(this, appLink);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
