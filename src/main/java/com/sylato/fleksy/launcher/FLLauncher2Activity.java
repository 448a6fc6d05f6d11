/*
 * Launcher screen that leads the user to enable and select the keyboard, then moves on. A tap on
 * the content area does one of three things: it opens input method settings if the keyboard is not
 * enabled, shows the picker if it is enabled but not the default, or goes to the next screen if it
 * is both. On start, pause and resume the add button's alpha and the switch button's enabled state
 * are refreshed from the keyboard's enabled state. A secure-settings observer is registered in
 * onCreate and removed in onDestroy. Gaining focus retries the next screen until launched is set,
 * and may show a one-time gift dialog.
 */
package com.sylato.fleksy.launcher;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.cloud.sync.CloudAccounts;
import com.sylato.fleksy.settings.activities.MainActivity;
import com.sylato.fleksy.settings.languages.DialogUtils;
import com.sylato.fleksy.settings.languages.KeyboardStateObserver;
import com.sylato.fleksy.tutorial.activities.TutorActivity;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.TransitionActivity;
import com.sylato.fleksy.utils.abtest.AbTestManager;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.billing.InventoryManager;
import com.sylato.fleksy.utils.notifications.ShareIntents;

public class FLLauncher2Activity extends TransitionActivity implements View.OnClickListener {
    private LauncherButton addButton;
    private KeyboardStateObserver settingsObserver;
    private ViewGroup contentContainer;
    private InputMethodManager inputMethodManager;
    private LauncherButton switchButton;
    /**
     * Set only after launchNextScreen starts the main or tutorial screen, which stops later focus
     * changes from starting it again.
     */
    boolean launched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        setContentView(R.layout.activity_launcher);
        findViewById(R.id.launcher_content).setOnClickListener(this);
        this.addButton = (LauncherButton) findViewById(R.id.button_add_fleksy);
        // Elevation is 3dp converted to pixels; ViewCompat applies it where the platform supports
        // elevation.
        ViewCompat.setElevation(this.addButton, FleksyUtils.dpToPx(3));
        this.switchButton = (LauncherButton) findViewById(R.id.button_switch_fleksy);
        ViewCompat.setElevation(this.switchButton, FleksyUtils.dpToPx(3));
        this.contentContainer = (ViewGroup) findViewById(R.id.launcher_content);
        this.settingsObserver = new KeyboardStateObserver(new Handler(), this);
        // Changes under Settings.Secure and its descendant URIs are reported to the observer while
        // this activity lives. It is unregistered in onDestroy.
        getApplicationContext().getContentResolver().registerContentObserver(Settings.Secure.CONTENT_URI, true, this.settingsObserver);
    }

    @Override
    protected void onStart() {
        float f;
        LauncherButton launcherButton = this.addButton;
        // Alpha 0.5 dims the add button once the keyboard is enabled, and switching is only
        // enabled from that point on.
        if (DeviceUtils.isInputMethodEnabled(this)) {
            f = 0.5f;
        } else {
            f = 1.0f;
        }
        launcherButton.setAlpha(f);
        this.switchButton.setEnabled(DeviceUtils.isInputMethodEnabled(this));
        super.onStart();
    }

    @Override
    protected void onPause() {
        float f = 1.0f;
        LauncherButton launcherButton = this.addButton;
        if (DeviceUtils.isInputMethodEnabled(this)) {
            f = 0.5f;
        }
        launcherButton.setAlpha(f);
        this.switchButton.setEnabled(DeviceUtils.isInputMethodEnabled(this));
        super.onPause();
    }

    @Override
    protected void onResume() {
        float f = 1.0f;
        LauncherButton launcherButton = this.addButton;
        if (DeviceUtils.isInputMethodEnabled(this)) {
            f = 0.5f;
        }
        launcherButton.setAlpha(f);
        this.switchButton.setEnabled(DeviceUtils.isInputMethodEnabled(this));
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(this.settingsObserver);
        // Pending analytics events are flushed before the activity goes away.
        EventTracker.getInstance(this).flushMixpanelEvents();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back after the system picker or settings screen closes, so this is where the
        // next screen is tried again.
        if (hasFocus) {
            if (!this.launched) {
                launchNextScreen();
            }
            if (InventoryManager.getInstance(this).isSamsungGifts()) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                // The flag is written before the dialog is shown, so the dialog appears at most
                // once, even if it is dismissed without tapping the button.
                if (!preferences.getBoolean(getString(R.string.samsung_gifts_modern_theme_pack_dialog_key), false)) {
                    preferences.edit().putBoolean(getString(R.string.samsung_gifts_modern_theme_pack_dialog_key), true).commit();
                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_layout, this.contentContainer, false);
                    ((ImageView) dialogView.findViewById(R.id.dialog_header)).setImageDrawable(getResources().getDrawable(R.drawable.galaxy_gifts_rec));
                    ((TextView) dialogView.findViewById(R.id.dialog_body)).setText(getString(R.string.samsung_gifts_free_pack_text, new Object[]{DeviceUtils.findDeviceName(Build.MODEL)}));
                    AlertDialog.Builder builder = DialogUtils.createDialogForView(dialogView, this);
                    builder.setPositiveButton(getString(R.string.samsung_gifts_free_pack_unlock_button), new DismissDialogListener(this));
                    showDialog(this, builder);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Enabled and default moves on, enabled but not default opens the picker, and not enabled
        // opens settings; the last two are tracked as separate events.
        if (DeviceUtils.isInputMethodEnabled(this)) {
            if (DeviceUtils.isDefaultInputMethod(this)) {
                launchNextScreen();
                return;
            }
            EventTracker.getInstance(this).trackEvent(R.string.analytics_event_tapped_select_fleksy);
            showInputMethodPicker(this.inputMethodManager);
            return;
        }
        EventTracker.getInstance(this).trackEvent(R.string.analytics_event_tapped_add_fleksy);
        openInputMethodSettings(this);
    }

    private void launchNextScreen() {
        // Has no effect unless the keyboard is both enabled and the default, so earlier calls from
        // focus changes do nothing.
        if (DeviceUtils.isInputMethodEnabled(this) && DeviceUtils.isDefaultInputMethod(this)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // ranLauncher is recorded with apply, which writes asynchronously.
            preferences.edit().putBoolean(getString(R.string.ranLauncher), true).apply();
            // In cloud state "1C" the sign-in step comes first. A signed-in user goes straight to
            // the handler's onPickerClosed; otherwise the handler is shown as a dialog. This path
            // returns before finish, so launched stays false.
            if (AbTestManager.getInstance(this).getCloudState().equalsIgnoreCase("1C")) {
                TutorialSignInDialogHandler signIn = new TutorialSignInDialogHandler(this, this, preferences);
                if (CloudAccounts.isSignedIn(this)) signIn.onPickerClosed(); else showDialog(this, signIn);
                return;
            }
            // The tutorial opens until showedTutorial is true, and after that the main settings
            // screen opens. finish removes the launcher from the back stack.
            startActivity(ShareIntents.createMainActivityIntent(this, preferences.getBoolean(getString(R.string.showedTutorial_key), false) ? MainActivity.class : TutorActivity.class));
            finish();
            this.launched = true;
        }
    }
}
