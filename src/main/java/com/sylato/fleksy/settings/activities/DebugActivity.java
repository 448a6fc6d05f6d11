/*
 * Builds a developer screen of toggles, info labels and test buttons on top of the section list
 * inherited from SectionListActivity. onCreate reads two stored switches, builds plain views in
 * code and lays them out in a table. It then appends check sections, each tagged with a preference
 * key; the AB test keys come from reflecting over ConfigResources.ExperimentKeys in
 * markDialogShown. Each check section writes back through onSettingChanged, and onDestroy asks
 * LanguagePackManager to reload its preferences. The typing and AB sections are added only during
 * onCreate, so flipping their switches takes effect the next time the activity is created.
 */
package com.sylato.fleksy.settings.activities;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.amazonaws.auth.WebIdentityFederationSessionCredentialsProvider;
import com.sylato.fleksy.cloud.sync.AmazonClientManager;
import com.sylato.fleksy.config.ConfigResources;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.base.SectionListActivity;
import com.sylato.fleksy.settings.languages.LanguagePackManager;
import com.sylato.fleksy.settings.options.SettingsSection;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.Logger;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class DebugActivity extends SectionListActivity {

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_sections_layout;
    }

    @Override
    protected final boolean hasToolbar() {
        return true;
    }

    /**
     * Calls markDialogDismissed before the check, and reports the activity as loaded only when
     * showSetupDialogIfNeeded returns false.
     */
    @Override
    public final boolean isLoaded() {
        markDialogDismissed();
        return !showSetupDialogIfNeeded();
    }

    // Collects the string resources whose field names mark them as AB test keys
    private List<String> markDialogShown() {
        // Walks the declared fields by reflection. Only non-private static int fields whose name
        // starts with "onboarding_ab" count, and each one's int value is used as a string resource
        // id whose text becomes a key. A field that throws on read is dropped, so the list may be
        // empty, and the AB part of the screen then shows only its header.
        Field[] fields = ConfigResources.ExperimentKeys.class.getDeclaredFields();
        List<String> keyList = new ArrayList<String>();
        for (Field field : fields) {
            int mod = field.getModifiers();
            if (!Modifier.isStatic(mod) || Modifier.isPrivate(mod)) {
                continue;
            }
            if (field.getType().equals(int.class)) {
                try {
                    if (field.getName().startsWith("onboarding_ab")) {
                        keyList.add(getString(field.getInt(null)));
                    }
                }
                catch (IllegalArgumentException e) {/* Ignored */}
                catch (IllegalAccessException e) {/* Ignored */}
            }
        }
        return keyList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context builds every view below and is captured by most listeners; the
        // PackageInfo dialog instead passes DebugActivity.this to AlertDialog.Builder.
        final Context context = getApplicationContext();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Both switches are read once here: their checkboxes start from these values, and they
        // decide which optional sections onCreate adds further down.
        final boolean debugEnabled = sharedPreferences.getBoolean(getString(R.string.debugSettingsEnabled_key), false);
        final boolean debugABEnabled = sharedPreferences.getBoolean(getString(R.string.debugABSettingsEnabled_key), false);

        final TextView appLangTxt = new TextView(context);
        appLangTxt.setGravity(Gravity.CENTER);
        appLangTxt.setText("Download Mode: " + LanguagePackManager.getInstance(context).getMark());
        appLangTxt.setTextSize(18);
        appLangTxt.setTextColor(Color.BLACK);

        final TextView prtrName = new TextView(context);
        prtrName.setGravity(Gravity.CENTER);
        prtrName.setText("Prtr: " + DeviceUtils.getPartnerName(context));
        prtrName.setTextSize(18);
        prtrName.setTextColor(Color.BLACK);

        final TextView watchMode = new TextView(context);
        watchMode.setGravity(Gravity.CENTER);
        watchMode.setText("WatchMode: " + DeviceUtils.isSmallScreen());
        watchMode.setTextSize(18);
        watchMode.setTextColor(Color.BLACK);

        final TextView bundleName = new TextView(context);
        bundleName.setGravity(Gravity.CENTER);
        bundleName.setText("Pkg: " + DeviceUtils.getPackageName2(context) + " (" + DeviceUtils.getVersionCode(context) + ")");
        bundleName.setTextSize(18);
        bundleName.setTextColor(Color.BLACK);

        final TextView localeVersion = new TextView(context);
        localeVersion.setGravity(Gravity.CENTER);
        localeVersion.setText("Lang Base: " + 4013.0);
        localeVersion.setTextSize(18);
        localeVersion.setTextColor(Color.BLACK);

        // Not stored anywhere; it only chooses between the two paths in the Unlock Badges handler.
        final CheckBox showNotif = new CheckBox(context);
        showNotif.setText("Notifications");
        showNotif.setTextColor(Color.BLACK);

        final Button unlockAchievements = new Button(context);
        unlockAchievements.setText("Unlock Badges");
        unlockAchievements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Applies 300000 to each Achievement value: with Notifications checked it goes
                // through AchievementUtils.showUnlock, otherwise only addProgress is called.
                for (final Achievement achieve : Achievement.values()) {
                    if (showNotif.isChecked()) {
                        AchievementUtils.showUnlock(context, achieve, 300000, true);
                    } else {
                        achieve.addProgress(context, 300000);
                    }
                }
            }
        });

        final CheckBox flogs = new CheckBox(context);
        flogs.setText("FLOGs");
        flogs.setTextColor(Color.BLACK);
        // Starts from the static Logger.enabled and writes straight to it, so the change lasts for
        // the process only and is not saved to preferences.
        flogs.setChecked(Logger.enabled);
        flogs.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Logger.enabled = isChecked;
            }
        });

        final CheckBox enableDebug = new CheckBox(context);
        enableDebug.setText("Enable typing debug");
        enableDebug.setChecked(debugEnabled);
        enableDebug.setTextColor(Color.BLACK);
        enableDebug.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes synchronously, but the typing sections read this value only in
                // onCreate, so checking the box adds nothing to the screen already shown.
                sharedPreferences.edit().putBoolean(context.getString(R.string.debugSettingsEnabled_key), isChecked).commit();
            }
        });

        final CheckBox enableABDebug = new CheckBox(context);
        enableABDebug.setText("Enable AB test debug");
        enableABDebug.setChecked(debugABEnabled);
        enableABDebug.setTextColor(Color.BLACK);
        enableABDebug.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same pattern for the AB switch: its stored value is read only when onCreate
                // runs.
                sharedPreferences.edit().putBoolean(context.getString(R.string.debugABSettingsEnabled_key), isChecked).commit();
            }
        });

        final Button changeABMode = new Button(context);
        changeABMode.setText("Change AB Mode");
        changeABMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles the mark R to A to B and back to R; any other value resets to R. For
                // example "A" becomes "B", and the label is then refreshed from the manager rather
                // than from newMark.
                String currentMark = LanguagePackManager.getInstance(context).getMark();
                String newMark;
                if (currentMark.equals("R")) {
                    newMark = "A";
                } else if (currentMark.equals("A")) {
                    newMark = "B";
                } else {
                    newMark = "R";
                }
                LanguagePackManager.getInstance(context).setMark(newMark);
                appLangTxt.setText("Download Mode: " + LanguagePackManager.getInstance(context).getMark());
            }
        });

        final Button clearPrefs = new Button(context);
        clearPrefs.setText("Clear prefs");
        clearPrefs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears every entry in the default preferences, including the two switches read
                // at the top of onCreate. The views already on screen keep their state until the
                // activity is rebuilt.
                PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
            }
        });

        final Button copyGoogleID = new Button(context);
        copyGoogleID.setText("Copy Google ID");
        copyGoogleID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the token fetch off the main thread; the returned subject is handed to
                // onPostExecute on the main thread.
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        Thread.currentThread().setName("CopyGoogleIDTask");
                        // Fetches an OpenID token through AmazonClientManager and hands it to a
                        // web identity federation provider.
                        String abc = new AmazonClientManager(context).fetchGoogleToken(context);

                        // abc is the openIdToken
                        WebIdentityFederationSessionCredentialsProvider wifProvider = new WebIdentityFederationSessionCredentialsProvider(abc, null, "arn:aws:iam::000000000000:role/ROLE_NAME_PLACEHOLDER");
                        wifProvider.getCredentials(); // Call this once to be logged in
                        String subjectFromWIF = wifProvider.getSubjectFromWIF(); // Now call this to get a Google account Google ID
                        return subjectFromWIF;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        String s = (String) o;
                        // A null subject leaves the clipboard untouched and shows no toast.
                        if (s != null) {
                            ClipboardManager cmg = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            cmg.setPrimaryClip(ClipData.newPlainText("ID", s));
                            FleksyUtils.showToast("Copied ID to clipboard", context);
                        }
                    }
                }.execute();
            }
        });


        // The signature is computed once when the screen is built and captured by the listener, so
        // every click shows the same values.
        final DeviceUtils.PackageSignature packageSignature = DeviceUtils.getPackageSignature(this, getPackageName());
        final Button packageInfo = new Button(context);
        packageInfo.setText("PackageInfo");
        packageInfo.setOnClickListener(new View.OnClickListener() {
            private DebugActivity activity = DebugActivity.this;
            private DeviceUtils.PackageSignature signature = packageSignature;
            @Override
            public void onClick(View v) {
                // Lists the hash, MD5 and SHA of the installed package, and whether
                // isExpectedSignature accepts all three.
                new AlertDialog.Builder(activity)
                        .setTitle("Package Info")
                        .setMessage("HASH: "+signature.hash+"\n"+
                                "MD5: "+signature.md5+"\nSHA: "+signature.sha+"\nMatch: "+(isExpectedSignature(signature)))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        final Button upgradeBtn = new Button(context);
        upgradeBtn.setText("Upgrade Test");
        upgradeBtn.setOnClickListener(new View.OnClickListener() {
            private Button button = upgradeBtn;
            @Override
            public void onClick(View v) {
                // The link body is the button's own label, so the referral link is built from
                // "Upgrade Test" for as long as that label stays.
                final String linkBody = button.getText().toString();
                FleksyUtils.openStoreForDevice(context, FleksyUtils.buildReferralLink(context, linkBody));
            }
        });

        final Button unlockBtn = new Button(context);
        unlockBtn.setText("Unlock EP");
        unlockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlocks only EXECUTIVE_PRODUCER, with a value of 1 and the notification flag set
                // to true.
                AchievementUtils.showUnlock(context, Achievement.EXECUTIVE_PRODUCER, 1, true);
            }
        });

        final TableLayout debugBtnsLayout = new TableLayout(context);
        debugBtnsLayout.setGravity(Gravity.CENTER);

        final TableRow langRow = new TableRow(context);
        langRow.setGravity(Gravity.CENTER);
        langRow.addView(appLangTxt);
        langRow.addView(changeABMode);

        final TableRow prtrRow = new TableRow(context);
        prtrRow.setGravity(Gravity.CENTER);
        prtrRow.addView(prtrName);
        prtrRow.addView(watchMode);

        final TableRow notifRow = new TableRow(context);
        notifRow.setGravity(Gravity.CENTER);
        notifRow.addView(showNotif);
        notifRow.addView(unlockAchievements);

        final TableRow localeRow = new TableRow(context);
        localeRow.setGravity(Gravity.CENTER);
        localeRow.addView(localeVersion);
        localeRow.addView(clearPrefs);

        final TableRow debugRow = new TableRow(context);
        debugRow.setGravity(Gravity.CENTER);
        debugRow.addView(copyGoogleID);
        debugRow.addView(packageInfo);

        final TableRow buyRow = new TableRow(context);
        buyRow.setGravity(Gravity.CENTER);
        buyRow.addView(unlockBtn);
        buyRow.addView(upgradeBtn);

        // Rows are added in a different order from their creation: language, notifications,
        // locale, debug, buy, and the partner row last.
        debugBtnsLayout.addView(langRow);
        debugBtnsLayout.addView(notifRow);
        debugBtnsLayout.addView(localeRow);
        debugBtnsLayout.addView(debugRow);
        debugBtnsLayout.addView(buyRow);
        debugBtnsLayout.addView(prtrRow);

        debugBtnsLayout.setBackgroundColor(Color.TRANSPARENT);
        // sectionsLayout is the inherited container. The table and package label go first, then
        // each debug checkbox followed by a divider, and the check sections are appended after
        // that.
        sectionsLayout.addView(debugBtnsLayout);
        sectionsLayout.addView(bundleName);
        addDivider();

        sectionsLayout.addView(enableDebug);
        addDivider();

        sectionsLayout.addView(enableABDebug);
        addDivider();

        // The typing sections appear only if the switch was already on when the activity was
        // created.
        if (debugEnabled) {
            addSection(createHeader("Typing Settings"));
            // Each check section is tagged with the same key it reads its state from, and
            // onSettingChanged uses that tag to write the new state back.
            addSection(createCheckSection("Display field types", getDebugFlag(getString(R.string.debugShowFields_key), false)).setTag(getString(R.string.debugShowFields_key)));
            addSection(createCheckSection("Disable underline", getDebugFlag(getString(R.string.debugHideUnderline_key), false)).setTag(getString(R.string.debugHideUnderline_key)));
            addSection(createCheckSection("Disable AC", getDebugFlag(getString(R.string.debugDisableAC_key), false)).setTag(getString(R.string.debugDisableAC_key)));
            addSection(createCheckSection("Everything is off(same as password field)", getDebugFlag(getString(R.string.debugEverythingOFF_key), false)).setTag(getString(R.string.debugEverythingOFF_key)));
            addSection(createCheckSection("Force: AC ON, CAP_SENTENCES, UNDERLINE, AS", getDebugFlag(getString(R.string.debugEverythingON_key), false)).setTag(getString(R.string.debugEverythingON_key)));
            addSection(createCheckSection("Speed Game AC ON/OFF", getDebugFlag(getString(R.string.debugSpeedGameAC_key), false)).setTag(getString(R.string.debugSpeedGameAC_key)));
        }

        addSection(createCheckSection("WebView Debug", getDebugFlag(getString(R.string.web_view_debug_key), false)).setTag(getString(R.string.web_view_debug_key)));
        // Unlike the other flags, WebView From Assets defaults to true when no value is stored.
        addSection(createCheckSection("WebView From Assets", getDebugFlag(getString(R.string.assets_webview_debug_key), true)).setTag(getString(R.string.assets_webview_debug_key)));
        addSection(createCheckSection("Show Lang Versions", getDebugFlag(getString(R.string.showVersions_key), false)).setTag(getString(R.string.showVersions_key)));
        addSection(createCheckSection("Show Lang Codes", getDebugFlag(getString(R.string.showLangCodes_key), false)).setTag(getString(R.string.showLangCodes_key)));

        addSection(createCheckSection("Show Personalization Debug", getDebugFlag(getString(R.string.showPersonalizationDebug_key), false)).setTag(getString(R.string.showPersonalizationDebug_key)));
        addSection(createCheckSection("Show Auto-learned words", getDebugFlag(getString(R.string.showAutoLearnedWordsDebug_key), false)).setTag(getString(R.string.showAutoLearnedWordsDebug_key)));

        addSection(createCheckSection("More stats", getDebugFlag(getString(R.string.showMoreStatsDebug_key), false)).setTag(getString(R.string.showMoreStatsDebug_key)));
        addSection(createCheckSection("+Game Time", getDebugFlag(getString(R.string.extraGameTimeDebug_key), false)).setTag(getString(R.string.extraGameTimeDebug_key)));

        addSection(createCheckSection("Show Space Time", getDebugFlag(getString(R.string.showSpaceTimeDebug_key), false)).setTag(getString(R.string.showSpaceTimeDebug_key)));

        addSection(createCheckSection("Fake Buying", getDebugFlag(getString(R.string.fakeBuy_key), false)).setTag(getString(R.string.fakeBuy_key)));
        addSection(createCheckSection("Internal Data Collection", getDebugFlag(getString(R.string.internal_data_col_key), false)).setTag(getString(R.string.internal_data_col_key)));
        addSection(createCheckSection("Show MP Events", getDebugFlag(getString(R.string.show_mixpanel_events_key), false)).setTag(getString(R.string.show_mixpanel_events_key)));
        addSection(createCheckSection("Fleksy Fetch Staging", getDebugFlag(getString(R.string.fleksy_fetch_staging_debug_key), false)).setTag(getString(R.string.fleksy_fetch_staging_debug_key)));

        if (debugABEnabled) {
            addDivider();
            addSection(createHeader("AB Test settings"));
            addDivider();

            // Builds a label from each key by stripping "onboarding_ab_" and turning underscores
            // into spaces, so a key "onboarding_ab_short_intro" shows as "short intro". The key
            // here is the resource text, and text without that prefix keeps its full value apart
            // from the underscores.
            List<String> ab_keys = markDialogShown();
            for (String key : ab_keys) {
                String show = key.replace("onboarding_ab_", "").replace("_", " ");
                try {
                    // A section that fails to build is skipped, so one bad key does not stop the
                    // rest from being added.
                    addSection(createCheckSection(show, getDebugFlag(key, false)).setTag(key));
                } catch (Exception e) {/* Ignored */}
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Reloads the language pack manager's preferences before teardown, because this screen may
        // have changed its mark or cleared the stored preferences.
        LanguagePackManager.getInstance(this).reloadPreferences();
        super.onDestroy();
    }

    @Override
    public final void onSettingChanged(SettingsSection section) {
        // Only checkbox sections are stored. The key is the tag on the section's root view, and
        // commit writes it before returning.
        if (section.hasCheckBox()) {
            String v = section.getRootView().getTag().toString();
            preferences.edit().putBoolean(v, section.isChecked()).commit();
        }
    }

    /**
     * Reads from the inherited preferences object, the same one onSettingChanged writes to, so a
     * stored toggle is what the section shows the next time it is built.
     */
    private boolean getDebugFlag(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Accepts a signature only when all three values match: the hash exactly, and the MD5 and SHA
     * strings ignoring case, so upper- or lower-case hex both pass.
     */
    private static boolean isExpectedSignature(DeviceUtils.PackageSignature signature) {
        return signature.hash == -100515643 &&
                signature.md5.equalsIgnoreCase("2e:a2:44:66:74:08:de:44:13:91:35:e0:ed:0c:64:cf") &&
                signature.sha.equalsIgnoreCase("ad:81:24:4a:f9:b6:07:bf:38:3f:dd:ff:d6:d9:30:0b:84:bf:0c:b7");
    }
}
