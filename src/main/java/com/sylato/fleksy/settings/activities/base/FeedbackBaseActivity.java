/*
 * Base for settings screens: onCreate inflates the subclass layout, caches the theme, font,
 * preference and input method services in fields, and installs the toolbar as the support action
 * bar with an up button. The other methods use those fields to hide or restart the soft keyboard
 * and to build a chain of dialogs whose buttons are handled by small listener classes in this
 * package. When the window gains focus, a setup dialog asks the user to enable the keyboard or
 * make it the default; once both checks pass, a love dialog may follow, leading to a rate or
 * feedback dialog. A single dialogShown flag, set by showDialog and cleared by
 * markDialogDismissed, stops the setup checks from running while it is set.
 */
package com.sylato.fleksy.settings.activities.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.settings.languages.DialogUtils;
import com.sylato.fleksy.settings.languages.LanguagePackManager;
import com.sylato.fleksy.ui.drawables.TextDrawable;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.PopupManager;
import com.sylato.fleksy.utils.UserStats;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base settings activity with toolbar setup, soft keyboard handling and the enable, default,
 * love, rating and feedback dialogs.
 */
public abstract class FeedbackBaseActivity extends AppCompatActivity {

    /**
     * Default shared preferences, assigned in onCreate and read for the version string and the
     * love dialog rules; null until onCreate runs, which getFleksyVersion guards against.
     */
    public SharedPreferences preferences;
    /**
     * Singletons fetched in onCreate; createIconItem needs both, so it only works after onCreate.
     */
    protected ThemeManager themeResources;
    protected FontManager iconProvider;

    /**
     * System input method service from onCreate, used to restart, show and hide the soft keyboard
     * and to open the picker.
     */
    private InputMethodManager inputMethodManager;

    /**
     * True from the moment showDialog displays any dialog until markDialogDismissed is called;
     * while true, showSetupDialogIfNeeded skips its checks and returns false.
     */
    private boolean dialogShown;

    /**
     * Layout resource that onCreate inflates; it has to contain a view with id toolbar.
     */
    protected abstract int getLayoutResId();

    protected abstract boolean hasToolbar();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set first so that findViewById below can find the toolbar inside it.
        final int bres = getLayoutResId();
        setContentView(bres);
        themeResources = ThemeManager.getInstance(this);
        iconProvider = FontManager.getInstance(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Installing the toolbar first makes getSupportActionBar return a bar that wraps it; the
        // up button then reports clicks as android.R.id.home in onOptionsItemSelected.
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    /**
     * Builds a drawable that draws the icon glyph held in the string resource iconName, in white,
     * at settings_icon_size, using the settings icon font from iconProvider.
     */
    protected final TextDrawable createIconItem(final int iconName) {
        return new TextDrawable(themeResources.getColor(R.color.flwhite_true),
                themeResources.getStringValue(iconName),
                getResources().getDimension(R.dimen.settings_icon_size),
                iconProvider.getTypeface(FontManager.FontType.ICONS_SETTINGS));
    }

    /**
     * Hook for subclasses, called when the toolbar up button is pressed; the default does nothing.
     */
    protected void onHomeSelected() {}

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The keyboard is hidden for every menu item, before the item is dispatched.
        hideKeyboard2();
        switch (item.getItemId()) {

            case android.R.id.home:
                onHomeSelected();
                break;

            default:
                break;
        }
        // Home is not consumed here: the superclass still receives it, and its return value
        // decides whether the event counts as handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Calls InputMethodManager.windowDismissed through reflection with the window token of the
        // input_text view. Any exception, such as the method not being found or no input_text view
        // (a null pointer), is caught and dropped so the popup cleanup and super.onDestroy below
        // still run.
        try {
            final Method m =
                    Class.forName("android.view.inputmethod.InputMethodManager").getMethod(
                            "windowDismissed", IBinder.class);
            m.setAccessible(true);
            m.invoke(inputMethodManager, findViewById(R.id.input_text).getWindowToken());
        } catch (final Exception e) {
            getClass();
            final StringBuilder append =
                    new StringBuilder().append("FAILED TO CALL USING REFLECTION ").append(
                            e.getMessage());
        }
        // Closes the current popup before the activity goes away.
        PopupManager.hideCurrent(true);
        super.onDestroy();
    }

    /**
     * Same reflective windowDismissed call as onDestroy, without the popup cleanup; failures are
     * dropped the same way.
     */
    private void dismissInputWindow() {
        try {
            final Method m =
                    Class.forName("android.view.inputmethod.InputMethodManager").getMethod(
                            "windowDismissed", IBinder.class);
            m.setAccessible(true);
            m.invoke(inputMethodManager, findViewById(R.id.input_text).getWindowToken());
        } catch (final Exception e) {
            getClass();
            final StringBuilder append =
                    new StringBuilder().append("FAILED TO CALL USING REFLECTION ").append(
                            e.getMessage());
        }
    }

    /**
     * Starts activityClass from this activity; only the first bundle of the varargs becomes
     * extras, and an empty argument list or a null first bundle starts it without extras.
     */
    protected final void launchActivity(final Class<?> activityClass, final Bundle... bundle) {
        final Intent intent = new Intent(this, activityClass);
        if (bundle.length > 0 && bundle[0] != null) {
            intent.putExtras(bundle[0]);
        }
        startActivity(intent);
    }

    /**
     * Restarts input for whichever view has focus; with no focused view, null is passed on to
     * restartInputForView.
     */
    public void refreshKeyboard(final boolean isVisible) {
        final View view = getCurrentFocus();
        restartInputForView(isVisible, view);
    }

    /**
     * Restarts the input connection for view and, only when isVisible is true, also asks for the
     * soft keyboard to be shown for it.
     */
    public final void restartInputForView(final boolean isVisible, final View view) {
        inputMethodManager.restartInput(view);
        if (isVisible) {
            inputMethodManager.showSoftInput(view, 1);
        }
    }

    /**
     * Hides the soft keyboard using the focused view's window token, or a null token when nothing
     * has focus.
     */
    protected final void hideKeyboard2() {
        if (getCurrentFocus() == null) {
            hideSoftInput(null, 0);
            return;
        }
        hideSoftInput(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Calls hideSoftInputFromWindow with flags 0 and catches any exception, so a failure to hide
     * does not reach the caller.
     */
    protected final void hideSoftInput(final IBinder windowToken, final int i) {
        try {
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
        } catch (final Exception e) {
            getClass();
            final StringBuilder append =
                    new StringBuilder().append("FAILED: hideKeyboard() ").append(
                            e.getLocalizedMessage());
        }
    }

    /**
     * Builds a display string such as Version 1.2(34) from the app's version name and code. If a
     * stored apiVersion value has a first line that differs from that string, the trimmed line is
     * appended in parentheses: a stored first line of api 7 gives Version 1.2(34) (api 7). A
     * missing key defaults to the base string itself, so nothing is appended; nothing is appended
     * either while preferences is null.
     */
    protected final String getFleksyVersion() {
        String fleksyVersion;
        final Context c = getApplicationContext();

        fleksyVersion =
                "Version " + DeviceUtils.getVersionName(c) + "(" + DeviceUtils.getVersionCode(c)
                        + ")";

        if (preferences != null) {
            final String apiVersion =
                    preferences.getString(getString(R.string.apiVersion_key), fleksyVersion);
            // Splits on LF or CRLF breaks. A value made only of line breaks yields an empty array,
            // which the length check covers; an empty value yields one empty line, which differs
            // and appends ().
            final String[] arr = apiVersion.split("\\r?\\n");
            if (arr.length > 0 && !arr[0].equals(fleksyVersion)) {
                fleksyVersion += " (" + arr[0].trim() + ")";
            }
        }
        return fleksyVersion;
    }

    /**
     * Message dialog asking the user to enable the keyboard, with a single OK button whose
     * EnableKeyboardListener cancels it and opens the input method settings from activity.
     */
    private void showEnableDialog(final Activity activity) {
        final AlertDialog.Builder enableDialog =
                DialogUtils.createMessageDialog(getString(R.string.enableUs, this.getString(R.string.app_name)),
                        R.mipmap.fleksy_icon, getString(R.string.enable, this.getString(R.string.app_name)), activity);
        final DialogInterface.OnClickListener enableListener = new EnableKeyboardListener(this, activity);
        enableDialog.setNegativeButton(getString(R.string.ok), enableListener);
        showDialog(activity, enableDialog);
    }

    /**
     * Message dialog asking the user to make the keyboard the default; its OK button, through
     * InputPickerListener, shows the system input method picker using im.
     */
    private void showDefaultDialog(final Activity activity, final InputMethodManager im) {
        final AlertDialog.Builder defaultDialog =
                DialogUtils.createMessageDialog(getString(R.string.makeDefault, this.getString(R.string.app_name)),
                        R.mipmap.fleksy_icon, getString(R.string.defaultUs, this.getString(R.string.app_name)), activity);
        final DialogInterface.OnClickListener defaultListener = new InputPickerListener(this, im);
        defaultDialog.setNegativeButton(getString(R.string.ok), defaultListener);
        showDialog(activity, defaultDialog);
    }

    /**
     * Starts the system input method settings screen from activity; if no activity handles the
     * action or starting fails, the exception is caught and the call returns without effect.
     */
    void openInputSettings(final Activity activity) {
        try {
            final Intent intent = new Intent("android.settings.INPUT_METHOD_SETTINGS");
            activity.startActivity(intent);
        } catch (final Exception e) {
            getClass();
            final StringBuilder append =
                    new StringBuilder().append("Can't start language and settings activity: ").append(
                            e.getMessage());
        }
    }

    /**
     * Static so InputPickerListener can call it without an instance; a null manager shows nothing.
     */
    static void showInputPicker(final InputMethodManager im) {
        if (im != null) {
            im.showInputMethodPicker();
        }
    }

    /**
     * Creates and shows the dialog only while DialogUtils.isActivityAlive reports the activity
     * usable, setting dialogShown first; otherwise nothing is shown, the flag is left unchanged
     * and null is returned.
     */
    private AlertDialog showDialog(final Activity activity, final AlertDialog.Builder builder) {
        AlertDialog dialog = null;
        if (DialogUtils.isActivityAlive(activity)) {
            markDialogShown();
            dialog = builder.create();
            dialog.show();
        }
        return dialog;
    }

    /**
     * Returns true only when it opened a setup dialog. While a dialog is marked shown it does
     * nothing and returns false. Otherwise the enabled check comes first: a keyboard that is not
     * enabled gets the enable dialog even if it is also not the default, and only an enabled but
     * non-default keyboard gets the default dialog. When both checks pass it returns false,
     * letting the caller move on to the love dialog.
     */
    protected final boolean showSetupDialogIfNeeded() {
        this.getClass();
        final StringBuilder append =
                new StringBuilder().append("isDialog: ").append(isDialogShown());
        if (!isDialogShown()) {
            final boolean enabled = DeviceUtils.isInputMethodEnabled(this);
            this.getClass();
            final StringBuilder append2 =
                    new StringBuilder().append("isFleksyEnabled: ").append(enabled);
            final boolean def = DeviceUtils.isDefaultInputMethod(this);
            this.getClass();
            final StringBuilder append3 =
                    new StringBuilder().append("isFleksyDefaultIME: ").append(def);
            if (!DeviceUtils.isInputMethodEnabled(this)) {
                showEnableDialog(this);
                return true;
            }
            if (!DeviceUtils.isDefaultInputMethod(this)) {
                showDefaultDialog(this, inputMethodManager);
                return true;
            }
        }
        return false;
    }

    /**
     * Love dialog whose yes button leads, through LoveYesListener, to the rate dialog and whose no
     * button leads, through LoveNoListener, to the feedback dialog; the listeners get the
     * application context for analytics.
     */
    private void showLoveDialog(final Activity activity) {
        final Context appC = activity.getApplicationContext();

        final AlertDialog.Builder dialog =
                DialogUtils.createIconDialog(getString(R.string.love_us_title),
                        R.mipmap.fleksy_icon, activity);

        final DialogInterface.OnClickListener yes = new LoveYesListener(this, activity, appC);

        dialog.setPositiveButton(getString(R.string.love_us_positive_btn), yes);

        final DialogInterface.OnClickListener no = new LoveNoListener(this, activity, appC);

        dialog.setNegativeButton(getString(R.string.love_us_negative_btn), no);

        showDialog(activity, dialog);
    }

    /**
     * Feedback dialog with three buttons: submit opens the feedback portal through openUserVoice,
     * maybe later re-enables the love dialog and no thanks disables it, each also logging the
     * click. Package-private so LoveNoListener can open it after a no answer.
     */
    void showFeedbackDialog(final Activity activity) {
        final Context appC = activity.getApplicationContext();

        final AlertDialog.Builder dialog =
                DialogUtils.createMessageDialog(getString(R.string.feedback_us_title,
                        getString(R.string.feedback_us_title)), R.mipmap.fleksy_icon,
                        getString(R.string.feedback_us_message,
                                getString(R.string.feedback_us_message)), activity);

        final DialogInterface.OnClickListener submit = new FeedbackSubmitListener(this, appC);

        dialog.setPositiveButton(getString(R.string.feedback_us_positive_btn), submit);

        final DialogInterface.OnClickListener maybeLater = new FeedbackLaterListener(this, appC);

        dialog.setNeutralButton(getString(R.string.feedback_us_neutral_btn), maybeLater);

        final DialogInterface.OnClickListener noThanks = new FeedbackNoThanksListener(this, appC);

        dialog.setNegativeButton(getString(R.string.feedback_us_negative_btn), noThanks);

        showDialog(activity, dialog);
    }

    /**
     * Collects device and app details: API level, manufacturer/device, model (product), the string
     * from getFleksyVersion and, under LPV, the language pack versions. LPV starts with a newline
     * and ends each version with one, so versions a and b give newline, a, newline, b, newline; a
     * null list leaves LPV out and an empty list gives a single newline.
     */
    private Map<String, String> buildCustomFields() {
        final Map<String, String> customFields = new HashMap<>();
        customFields.put("OS API Level", String.valueOf(Build.VERSION.SDK_INT));
        customFields.put("Device", Build.MANUFACTURER + "/" + Build.DEVICE);
        customFields.put("Model (and Product)", Build.MODEL + " (" + Build.PRODUCT + ")");
        customFields.put("Fleksy Version", getFleksyVersion());
        final LanguagePackManager lpManager = LanguagePackManager.getInstance(this);
        final List<String> lpVersions = lpManager.getLanguagePackVersions();
        if (lpVersions != null) {
            final StringBuilder lpBuilder = new StringBuilder("\n");

            for (final String l : lpVersions) {
                lpBuilder.append(l + "\n");
            }

            customFields.put("LPV", lpBuilder.toString());
        }
        return customFields;
    }

    /**
     * Configures the UserVoice SDK with the site, topic and forum, attaches the same device
     * details that buildCustomFields collects, then opens the portal from this activity.
     */
    protected void openUserVoice() {
        final Config config = new Config("feedback-site.example");
        config.setTopicId(35172);
        config.setForumId(191809);

        final Map<String, String> customFields = new HashMap<>();
        customFields.put("OS API Level", String.valueOf(Build.VERSION.SDK_INT));
        customFields.put("Device", Build.MANUFACTURER + "/" + Build.DEVICE);
        customFields.put("Model (and Product)", Build.MODEL + " (" + Build.PRODUCT + ")");
        customFields.put("Fleksy Version", getFleksyVersion());
        final LanguagePackManager lpManager = LanguagePackManager.getInstance(this);
        final List<String> lpVersions = lpManager.getLanguagePackVersions();
        if (lpVersions != null) {
            final StringBuilder lpBuilder = new StringBuilder("\n");

            for (final String l : lpVersions) {
                lpBuilder.append(l + "\n");
            }

            customFields.put("LPV", lpBuilder.toString());
        }

        // The custom fields are put on the config before init, which registers that config for the
        // launch that follows.
        config.setCustomFields(customFields);

        UserVoice.init(config, this);
        UserVoice.launchUserVoice(this);
    }

    /**
     * Rate dialog with text as its message: rate opens a store page and disables the love dialog,
     * maybe later re-enables it, and no thanks disables it.
     */
    void showRateDialog(final Activity activity, final String text) {
        final AlertDialog.Builder rateDialog =
                DialogUtils.createMessageDialog(getString(R.string.rate_us_title,
                        getString(R.string.rate_us_title)), R.mipmap.fleksy_icon, text, activity);

        final Context appC = activity.getApplicationContext();

        final DialogInterface.OnClickListener rate = new RateFleksyListener(this, appC);

        rateDialog.setPositiveButton(getString(R.string.rate_us_positive_btn), rate);

        final DialogInterface.OnClickListener maybeLater = new RateLaterListener(this, appC);

        rateDialog.setNeutralButton(getString(R.string.rate_us_neutral_btn), maybeLater);

        final DialogInterface.OnClickListener noThanks = new RateNoThanksListener(this, appC);

        rateDialog.setNegativeButton(getString(R.string.rate_us_negative_btn), noThanks);

        showDialog(activity, rateDialog);
    }

    /**
     * Stores false under the can-show key with commit, which writes synchronously, so the next
     * love dialog check already sees it; that check reads the key with a default of true.
     */
    void disableLoveDialog(final Context c) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean(
                this.getString(R.string.can_show_fleksy_love_dialog_key), false).commit();
    }

    /**
     * Stores true under the same key, so the love dialog can show again once its other conditions
     * hold.
     */
    void enableLoveDialog(final Context c) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean(
                this.getString(R.string.can_show_fleksy_love_dialog_key), true).commit();
    }

    /**
     * Shows the love dialog only when all of these hold: the keyboard is the default input method,
     * UserStats counts at least 3 uses in a row, the showed flag is false, the can-show flag is
     * true (default true), and at least 3 whole days have passed since the stored show time.
     */
    private void maybeShowLoveDialog() {
        final boolean isDefaultInput = DeviceUtils.isDefaultInputMethod(this);

        if (isDefaultInput) {
            final UserStats stats = UserStats.getInstance(this);

            final int usedInARow = stats.getUsedInARow();

            final String showedLoveDialogKey = getString(R.string.showed_fleksy_love_dialog_key);
            final boolean showedLoveDialog = preferences.getBoolean(showedLoveDialogKey, false);

            final boolean canShowLoveDialog =
                    preferences.getBoolean(getString(R.string.can_show_fleksy_love_dialog_key), true);

            if (usedInARow >= 3 && !showedLoveDialog && canShowLoveDialog) {
                final long loveDialogLastShown =
                        preferences.getLong(getString(R.string.last_dialog_show_time_key), 0);

                final long dateDifference = System.currentTimeMillis() - loveDialogLastShown;
                final long oneDay = 86400000; // 24 hours in milliseconds
                // Integer division drops partial days: 2.9 days gives 2, so the dialog waits for a
                // full 3; with no stored time the default 0 turns the difference into the whole
                // epoch time, which passes.
                final int daysBetweenDialogs = (int) (dateDifference / oneDay);

                if (daysBetweenDialogs >= 3) {
                    final Context appC = getApplicationContext();

                    final AlertDialog.Builder dialog =
                            DialogUtils.createIconDialog(getString(R.string.love_us_title),
                                    R.mipmap.fleksy_icon, this);

                    final DialogInterface.OnClickListener yes =
                            new LoveYesListener(this, this, appC);

                    dialog.setPositiveButton(getString(R.string.love_us_positive_btn), yes);

                    final DialogInterface.OnClickListener no = new LoveNoListener(this, this, appC);

                    dialog.setNegativeButton(getString(R.string.love_us_negative_btn), no);

                    showDialog(this, dialog);

                    // Once showed is stored as true, the check above fails on each later call
                    // unless that key is reset; the stored time feeds the day count.
                    preferences.edit().putBoolean(showedLoveDialogKey, true).commit();
                    preferences.edit().putLong(getString(R.string.last_dialog_show_time_key),
                            System.currentTimeMillis()).commit();
                }
            }
        }
    }

    /**
     * On gaining focus, runs the setup checks first; only when they opened no dialog and the
     * keyboard is the default does it apply the same love dialog rules as maybeShowLoveDialog (3
     * uses in a row, not yet shown, can-show flag, 3 whole days) and the same preference writes
     * afterwards.
     */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !showSetupDialogIfNeeded() && DeviceUtils.isDefaultInputMethod(this)) {
            final UserStats stats = UserStats.getInstance(this);

            final int usedInARow = stats.getUsedInARow();

            final String showedLoveDialogKey = getString(R.string.showed_fleksy_love_dialog_key);
            final boolean showedLoveDialog = preferences.getBoolean(showedLoveDialogKey, false);

            final boolean canShowLoveDialog =
                    preferences.getBoolean(getString(R.string.can_show_fleksy_love_dialog_key), true);

            if (usedInARow >= 3 && !showedLoveDialog && canShowLoveDialog) {
                final long loveDialogLastShown =
                        preferences.getLong(getString(R.string.last_dialog_show_time_key), 0);

                final long dateDifference = System.currentTimeMillis() - loveDialogLastShown;
                final long oneDay = 86400000; // 24 hours in milliseconds
                final int daysBetweenDialogs = (int) (dateDifference / oneDay);

                if (daysBetweenDialogs >= 3) {
                    final Context appC = getApplicationContext();

                    final AlertDialog.Builder dialog =
                            DialogUtils.createIconDialog(getString(R.string.love_us_title),
                                    R.mipmap.fleksy_icon, this);

                    final DialogInterface.OnClickListener yes =
                            new LoveYesListener(this, this, appC);

                    dialog.setPositiveButton(getString(R.string.love_us_positive_btn), yes);

                    final DialogInterface.OnClickListener no = new LoveNoListener(this, this, appC);

                    dialog.setNegativeButton(getString(R.string.love_us_negative_btn), no);

                    showDialog(this, dialog);

                    preferences.edit().putBoolean(showedLoveDialogKey, true).commit();
                    preferences.edit().putLong(getString(R.string.last_dialog_show_time_key),
                            System.currentTimeMillis()).commit();
                }
            }
        }
    }

    /**
     * Clears the shown flag so that the next focus gain runs the setup checks again.
     */
    public final void markDialogDismissed() {
        dialogShown = false;
    }

    private void markDialogShown() {
        dialogShown = true;
    }

    private boolean isDialogShown() {
        return dialogShown;
    }

    /**
     * Height of the standard material action bar from the appcompat dimension, truncated to whole
     * pixels.
     */
    protected final int getActionBarHeight() {
        return (int) getResources().getDimension(
                R.dimen.abc_action_bar_default_height_material);
    }
}
