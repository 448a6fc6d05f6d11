/*
 * Guides the user through turning on this app's input method. Each time the window gains focus it
 * checks whether the input method is enabled and whether it is the default, and maps the result to
 * step 0, 1 or 2. It then animates the counter and the title, and swaps between the counter layout
 * and the language chooser. Taps on the background open the system input method settings or the
 * picker, based on the same checks. The chooser and done buttons record that the launcher ran and
 * hand off to the languages or tutorial screen. A content observer on secure settings is
 * registered in onCreate and removed in onDestroy.
 */
package com.sylato.fleksy.launcher;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.LanguagesActivity;
import com.sylato.fleksy.settings.languages.DialogUtils;
import com.sylato.fleksy.settings.languages.KeyboardStateObserver;
import com.sylato.fleksy.tutorial.activities.TutorActivity;
import com.sylato.fleksy.ui.drawables.RoundRectDrawable;
import com.sylato.fleksy.utils.BaseActivity;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.billing.InventoryManager;
import com.sylato.fleksy.utils.notifications.NotificationIntents;

public class LauncherActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Identifies the permission request issued by isPending.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 345543;
    private RelativeLayout launcherLayout;
    private SharedPreferences preferences;
    private KeyboardStateObserver settingsObserver;
    private InputMethodManager inputMethodManager;

    /**
     * Set once isPending runs and cleared only in onCreate, so permissions are requested at most
     * once per activity instance. The next focus gain after the permission dialog closes then
     * falls through to updateState(2).
     */
    private boolean permissionRequested;
    TextView stepText;
    LinearLayout languageLayout;
    LinearLayout circleCounterLayout;
    private CounterView counterView;

    /**
     * Each of these sets is cancelled and then replaced on every new animation, so two fades never
     * write the same alpha at once.
     */
    private AnimatorSet titleAnimator = new AnimatorSet();
    private AnimatorSet viewAnimator = new AnimatorSet();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionRequested = false;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        setContentView(R.layout.activity_layout_launcher);
        launcherLayout = (RelativeLayout) findViewById(R.id.layout_launcher);
        // The whole background acts as the button for the current step.
        launcherLayout.setOnClickListener(this);

        counterView = (CounterView) findViewById(R.id.view_counter);

        stepText = (TextView) findViewById(R.id.text_step);
        stepText.setTypeface(FontManager.getInstance(this).getTypeface(FontManager.FontType.ANDROID));

        LinearLayout chooserLayout = (LinearLayout) findViewById(R.id.layout_chooser);
        chooserLayout.setBackgroundDrawable(new RoundRectDrawable(getResources().getColor(R.color.flwhite_true)));
        chooserLayout.setOnClickListener(this);

        TextView chooserIcon = (TextView) findViewById(R.id.icon_chooser);
        chooserIcon.setTypeface(FontManager.getInstance(this).getTypeface(FontManager.FontType.ICONS_KEYBOARD));

        TextView languageText = (TextView) findViewById(R.id.text_language);
        languageText.setText("English (US)");
        languageText.setTypeface(FontManager.getInstance(this).getTypeface(FontManager.FontType.ANDROID));

        TextView chooserText = (TextView) findViewById(R.id.text_chooser);
        chooserText.setTypeface(FontManager.getInstance(this).getTypeface(FontManager.FontType.ANDROID));

        TextView doneText = (TextView) findViewById(R.id.text_done);
        doneText.setBackgroundDrawable(new RoundRectDrawable(getResources().getColor(R.color.flblue)));
        doneText.setOnClickListener(this);
        doneText.setTypeface(FontManager.getInstance(this).getTypeface(FontManager.FontType.ANDROID));

        circleCounterLayout = (LinearLayout) findViewById(R.id.layout_circle_counter);
        languageLayout = (LinearLayout) findViewById(R.id.layout_language_chooser);

        // Created on the main thread, so the observer's callbacks are delivered there.
        Handler handler = new Handler();
        settingsObserver = new KeyboardStateObserver(handler, this);
        // Watches all secure settings, descendants included, which cover the enabled and default
        // input method entries.
        getApplicationContext().getContentResolver().registerContentObserver(
                Settings.Secure.CONTENT_URI,
                true,
                settingsObserver
        );
    }

    @Override
    public void onClick(View v) {
        // If the input method is not enabled, the tap opens the system input method settings. If
        // it is enabled but not the default, it shows the picker. If it is already the default,
        // the tap does nothing.
        if (v.getId() == R.id.layout_launcher) {
            if (DeviceUtils.isInputMethodEnabled(this)) {
                if (!DeviceUtils.isDefaultInputMethod(this)) {
                    EventTracker.getInstance(this).trackEvent(R.string.analytics_event_tapped_select_fleksy);
                    if (inputMethodManager != null) {
                        inputMethodManager.showInputMethodPicker();
                    }
                }
            } else {
                // Fleksy is not enabled
                EventTracker.getInstance(this).trackEvent(R.string.analytics_event_tapped_add_fleksy);
                // startActivity throws if no activity handles the action; the tap is then dropped.
                try {
                    this.startActivity(new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS));
                } catch (Exception ex) {
                    // Input method settings screen could not be opened; ignore
                }
            }
        } else if (v.getId() == R.id.layout_chooser) {
            // apply() writes asynchronously, so the flag may not be on disk yet when the next
            // activity starts.
            preferences.edit().putBoolean(getString(R.string.ranLauncher), true).apply();
            finish();

            // Tell the languages activity that it was started by the launcher
            Bundle startedBy = new Bundle();
            // Extra key that lets the languages screen know it was opened from here.
            startedBy.putBoolean("com.sylato.fleksy.settings.activities.started.by.launcher.key", true);
            startActivity(NotificationIntents.createMainIntentWithExtras(this, LanguagesActivity.class, startedBy));
        } else if (v.getId() == R.id.text_done) {
            preferences.edit().putBoolean(getString(R.string.ranLauncher), true).apply();
            finish();
            startActivity(NotificationIntents.createMainIntent(this, TutorActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns when the settings screen, the picker or the permission dialog closes,
        // which is when the state is re-read.
        if (hasFocus) {
            final LauncherActivity activity = this;
            // Posting defers the check until after this callback returns, and it still runs on the
            // UI thread.
            launcherLayout.post(new Runnable() {
                @Override
                public void run() {
                    activity.getPrefs();
                }
            });

            // Runs on every focus gain; the stored flag inside keeps the dialog to a single
            // showing.
            showSamsungGiftsDialogIfNecessary();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        getContentResolver().unregisterContentObserver(settingsObserver);
        // Sends queued analytics events before the activity goes away.
        EventTracker.getInstance(this).flushMixpanelEvents();

        super.onDestroy();
    }

    /**
     * Maps the step from getPrefs to a title: 0 prefixes ACT, 1 prefixes ENA, and 2 or any other
     * value gives the app name alone.
     */
    private String getTitleForState(int state) {
        String title;
        switch (state) {
            case 0:
                title = getString(R.string.ACT) + " " + getString(R.string.app_name);
                break;
            case 1:
                title = getString(R.string.ENA) + " " + getString(R.string.app_name);
                break;
            default:
                title = getString(R.string.app_name);
                break;
        }

        return title;
    }

    private void animateTitle(final String text) {
        // Skips the animation when the title already matches, so repeated focus gains don't
        // flicker.
        if (!stepText.getText().equals(text)) {
            titleAnimator.cancel();
            titleAnimator = new AnimatorSet();

            // Starts from the current alpha, so a fade that was cancelled halfway continues
            // instead of jumping back to 1.
            ValueAnimator animationOut = ValueAnimator.ofFloat(stepText.getAlpha(), 0f);
            animationOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    final float alpha = (float) valueAnimator.getAnimatedValue();
                    stepText.setAlpha(alpha);
                    // The last value of a fade to 0f is exactly 0f, so the text is swapped while
                    // it is invisible.
                    if (alpha == 0f) {
                        stepText.setText(text);
                    }
                }
            });
            ValueAnimator animationIn = ValueAnimator.ofFloat(0f, 1f);
            animationIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    final float alpha = (float) valueAnimator.getAnimatedValue();
                    stepText.setAlpha(alpha);
                }
            });
            titleAnimator.playSequentially(animationOut, animationIn);
            titleAnimator.start();
        }
    }

    /**
     * When showCircle is true, the circle counter fades out and the language chooser fades in;
     * when false, the reverse happens. For example, updateState(2) hides the counter and shows the
     * chooser.
     */
    private void applyTransition(final boolean showCircle) {
        viewAnimator.cancel();
        viewAnimator = new AnimatorSet();

        // If the outgoing layout is already at alpha 0, the fade runs from 0 to 0 and the
        // visibility swap still happens on its first frame.
        ValueAnimator animationOut = ValueAnimator.ofFloat(showCircle ? circleCounterLayout.getAlpha() : languageLayout.getAlpha(), 0f);
        animationOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                final float alpha = (float) valueAnimator.getAnimatedValue();
                if (showCircle) {
                    circleCounterLayout.setAlpha(alpha);
                    // Visibility is switched only at alpha 0, so the incoming layout appears only
                    // after the outgoing one has fully faded.
                    if (alpha == 0f) {
                        circleCounterLayout.setVisibility(View.INVISIBLE);
                        languageLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    languageLayout.setAlpha(alpha);
                    if (alpha == 0f) {
                        languageLayout.setVisibility(View.INVISIBLE);
                        circleCounterLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Fades the incoming layout in from its current alpha, which an earlier transition may
        // have left at 0 or 1.
        ValueAnimator animationIn = ValueAnimator.ofFloat(showCircle ? languageLayout.getAlpha() : circleCounterLayout.getAlpha(), 1f);
        animationIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                final float alpha = (float) valueAnimator.getAnimatedValue();
                if (showCircle) {
                    languageLayout.setAlpha(alpha);
                } else {
                    circleCounterLayout.setAlpha(alpha);
                }
            }
        });
        viewAnimator.playSequentially(animationOut, animationIn);
        viewAnimator.start();
    }

    private void updateState(int count) {
        // The title is re-animated only when setCount returns true; the layout transition runs
        // every time.
        if (counterView.setCount(count)) {
            animateTitle(getTitleForState(count));
        }

        // Only step 2 shows the language chooser.
        applyTransition(count == 2);
    }

    /**
     * Decides the step: not enabled gives 0, enabled but not default gives 1, and default gives 2.
     */
    private void getPrefs() {
        if (DeviceUtils.isInputMethodEnabled(this)) {
            if (DeviceUtils.isDefaultInputMethod(this)) {
                // On API 23+, the first time the app is the default, permissions are requested and
                // the step is left unchanged. The focus gain after the permission dialog then
                // reaches updateState(2).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionRequested) {
                    isPending();
                } else {
                    updateState(2);
                }
            } else {
                updateState(1);
            }
        } else {
            updateState(0);
        }
    }

    private void showSamsungGiftsDialogIfNecessary() {
        if (InventoryManager.getInstance(this).isSamsungGifts()) {
            SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The key defaults to false, so the dialog is shown only when the key was never set.
            if (!defaultPreferences.getBoolean(getString(R.string.samsung_gifts_modern_theme_pack_dialog_key), false)) {
                // commit() writes synchronously, so the flag is stored before the dialog shows and
                // a later focus gain does not show it again.
                defaultPreferences.edit()
                        .putBoolean(getString(R.string.samsung_gifts_modern_theme_pack_dialog_key), true).commit();
                // Inflated against launcherLayout only for its layout parameters; attachToRoot is
                // false, so the dialog builder takes the view.
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_layout, launcherLayout, false);
                ((ImageView) dialogView.findViewById(R.id.dialog_header))
                        .setImageDrawable(getResources().getDrawable(R.drawable.galaxy_gifts_rec));
                ((TextView) dialogView.findViewById(R.id.dialog_body))
                        .setText(getString(R.string.samsung_gifts_free_pack_text, DeviceUtils.findDeviceName(Build.MODEL)));
                AlertDialog.Builder builder = DialogUtils.createDialogForView(dialogView, this);
                builder.setPositiveButton(getString(R.string.samsung_gifts_free_pack_unlock_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                // Showing a dialog on a finishing activity can fail to attach a window, so the
                // dialog is skipped in that case.
                if (!isFinishing()) {
                    markPending();
                    builder.create().show();
                }
            }
        }
    }

    private void isPending() {
        // Set before the request, so a focus change while the permission dialog is open does not
        // request again.
        permissionRequested = true;
        // requestPermissions exists only from API 23, so the version is checked here as well as in
        // getPrefs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{
                    Manifest.permission.READ_SMS,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            },
                    PERMISSIONS_REQUEST_CODE
            );
        }
    }
}
