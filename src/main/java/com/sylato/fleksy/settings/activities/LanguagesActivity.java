/*
 * Shows language packs in a pull-to-refresh list. The user can pick the active language, download
 * or update packs, and delete them in an edit mode. onFinished, the UpdateListener callback this
 * activity registers in onStart, merges LanguagePackManager's packs into the adapter by language
 * code, reselects the stored language and stops the spinner. The chosen code is stored in
 * preferences. languageChanged records a language or layout setting change, and isDialogShown
 * clears the keyboard's section adapter on pause or destroy when it is set. Listeners are added in
 * onStart and removed in onDestroy.
 */
package com.sylato.fleksy.settings.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sylato.fleksy.cloud.download.UpdateAvailableLanguagePacksTask;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.keyboard.Fleksy;
import com.sylato.fleksy.settings.activities.base.OptionsMenuActivity;
import com.sylato.fleksy.settings.languages.DialogUtils;
import com.sylato.fleksy.settings.languages.LanguagePack;
import com.sylato.fleksy.settings.languages.LanguagePackManager;
import com.sylato.fleksy.settings.languages.adapter.LanguageAdapter;
import com.sylato.fleksy.settings.list.SectionAdapter;
import com.sylato.fleksy.tutorial.activities.TutorActivity;
import com.sylato.fleksy.utils.FLVars;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.notifications.NotificationIntents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LanguagesActivity extends OptionsMenuActivity
        implements AdapterView.OnItemClickListener, UpdateAvailableLanguagePacksTask.UpdateListener,
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Wraps the list view; its spinner is started by refreshLanguages and stopped by onFinished.
     */
    SwipeRefreshLayout refreshLayout;

    private LanguageAdapter languageAdapter;
    /**
     * startedByLauncher is read from the launch intent and decides whether home and back open the
     * main screen.
     */
    private boolean
            languageChanged,
            startedByLauncher = false;
    private static String startedByLauncherKey = "com.sylato.fleksy.settings.activities.started.by.launcher.key";
    /**
     * Download manager from the cloud package, separate from the settings LanguagePackManager used
     * elsewhere here; it reports progress to languageAdapter.
     */
    private com.sylato.fleksy.cloud.download.LanguagePackManager cloudManager;

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_layout;
    }

    @Override
    public final int getMenuResId() {
        return R.menu.menu_trash_refresh;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cloudManager = com.sylato.fleksy.cloud.download.LanguagePackManager.getInstance(this);

        refreshLayout = new SwipeRefreshLayout(this);
        refreshLayout.setColorSchemeResources(R.color.settings_accent);
        refreshLayout.setOnRefreshListener(this);
        // The spinner starts one action-bar height above the top, so it stays hidden until pulled,
        // and comes to rest half a bar below it.
        refreshLayout.setProgressViewOffset(false, -getActionBarHeight(), getActionBarHeight() / 2);

        ListView list = new ListView(this);
        int padding = getResources().getDimensionPixelSize(R.dimen.settings_padding);
        languageAdapter = new LanguageAdapter(new ArrayList<>(), this);
        list.setPadding(padding, 0, padding, 0);
        list.setAdapter(languageAdapter);
        list.setOnItemClickListener(this);
        // Fills the adapter at once from the manager's current packs, before any update check
        // runs.
        onFinished();

        refreshLayout.addView(list);
        ViewGroup frameContainer = (ViewGroup) findViewById(R.id.frame_container);
        frameContainer.addView(refreshLayout, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        languageChanged = false;

        languageAdapter.setShowErrors(true);

        Intent i = getIntent();
        // Check if the user came from the launcher
        if (i.hasExtra(startedByLauncherKey)) {
            startedByLauncher = i.getBooleanExtra(startedByLauncherKey, false);
        }
    }

    @Override
    public final void onFinished() {

        for (LanguagePack pack : LanguagePackManager.getInstance(this).getAllPacks()) {
            // Matching by language code makes repeated calls update existing rows instead of
            // adding duplicates.
            com.sylato.fleksy.settings.options.LanguagePack item = languageAdapter.findByCode(pack.getLanguageCode());

            // The pack doesn't exist, so add it
            if (item == null) {
                item = new com.sylato.fleksy.settings.options.LanguagePack(pack, this);
                // The delete button of each new row is handled by onClick.
                item.getSelector().setDeleteClickListener(this);
                languageAdapter.addLanguage(item);
            }
            // The pack already exists so update it
            else {
                item.setSetting(pack);
            }
            refreshLanguageItem(item);
        }

        try {
            // "en-US" is selected when no language code has been stored yet.
            String languageCode = getSharedPreferencesActivity().getString(getString(R.string.languageCode_key), "en-US");
            languageAdapter.selectLanguage(languageCode);
            languageAdapter.sortAndRefresh();
        }
        catch (Exception e) {
        }

        // Stops the spinner started by refreshLanguages or the cloud dialog.
        refreshLayout.setRefreshing(false);
    }

    public final SharedPreferences getSharedPreferencesActivity() {
        return preferences;
    }

    private void buildCustomFields() {
        try {
            String languageCode = getSharedPreferencesActivity().getString(getString(R.string.languageCode_key), "en-US");
            languageAdapter.selectLanguage(languageCode);
            languageAdapter.sortAndRefresh();
        }
        catch (Exception e) {
        }
    }

    public final void refreshLanguageItem(com.sylato.fleksy.settings.options.LanguagePack item) {

        LanguagePack pack = item.getSetting();

        // Keyboard names and pack versions are loaded only for available packs; other rows keep
        // their current selector state.
        if (item.isAvailable()) {
            pack.loadKeyboardNames(this, preferences);

            if (LanguagePackManager.showVersions) {
                pack.loadPackVersion(this);
            }

            item.syncSelector();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Matching removals happen in onDestroy, not onStop.
        LanguagePackManager.getInstance(this).addListener(this);
        cloudManager.addListener(languageAdapter);
        cloudManager.updateAllProgress();

        // With no cloud languages the check is forced; otherwise it runs only once the 24-hour
        // window has passed.
        boolean isOfflineCloudDownloaded =
                !LanguagePackManager.getInstance(this).hasCloudLanguages();
        refreshLanguages(isOfflineCloudDownloaded);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isDialogShown also runs in onDestroy, but it resets languageChanged, so the section
        // adapter is cleared at most once per change.
        isDialogShown();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Changes made before this resume have already been handled by the pause cleanup.
        languageChanged = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LanguagePackManager.getInstance(this).removeListener(this);
        cloudManager.removeListener(languageAdapter);
        isDialogShown();
    }

    @Override
    protected final void onHomeSelected() {
        super.onHomeSelected();
        // Launch the main activity when started from the launcher
        if (startedByLauncher) {
            startActivity(NotificationIntents.createMainIntent(this, TutorActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back therefore also opens the main screen when the activity came from the launcher.
        onHomeSelected();
    }

    @Override
    public void onClick(View view) {
        // The delete button's tag holds the language code of its row.
        String code = view.getTag().toString();
        com.sylato.fleksy.settings.options.LanguagePack item = languageAdapter.findByCode(code);
        languageAdapter.deleteLanguage(item);
    }

    @Override
    public void onRefresh() {
        refreshLanguages(true);
    }

    @Override
    public final boolean onMenuItemSelected(int idResource) {
        boolean result = true;

        switch (idResource) {
            case R.id.menu_refresh:
                refreshLanguages(true);
                // A manual refresh also leaves delete mode.
                setDeleteMode(false);
                break;
            case R.id.menu_delete:
                // Delete mode is only offered with at least two installed languages; the call
                // below toggles it, since markDialogShown returns the current edit mode.
                if (LanguagePackManager.getInstance(this).getInstalledCount() > 1) {
                    setDeleteMode(!markDialogShown());
                }
                else {
                    FleksyUtils.showToast("Must have more than one language to delete", this);
                }
                break;
            default:
                // Unhandled ids return false so the caller can handle them.
                result = false;
        }

        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> av, View arg1, final int position, long arg3) {
        com.sylato.fleksy.settings.options.LanguagePack item = (com.sylato.fleksy.settings.options.LanguagePack) languageAdapter.getItem(position);
        String languageCode = item.getCode();
        // The branches are checked in order: selectable rows show an information dialog, available
        // rows become the active language, and missing or outdated packs download.
        if (item.isSelectable()) {
            String languageName = item.getName();
            List<String> cloudLangs = Arrays.asList(FLVars.availableOnCloud);
            // Codes listed in FLVars.availableOnCloud get the refresh dialog; any other code gets
            // the voting dialog.
            if (cloudLangs.contains(item.getCode())) {
                showAvailableCloudDialog(languageName);
            } else {
                showUnderDevDialog(languageName);
            }
            refreshLanguages(true);
        } else if (item.isAvailable() && !item.isSelected() && !markDialogShown()) {
            EventTracker.getInstance(this).
                    trackSettingsChange(
                            getString(R.string.languages),
                            getString(R.string.languageCode_key),
                            item.getSetting().getDisplayName());
            // commit writes synchronously, so the new code is stored before the adapter selection
            // changes.
            getSharedPreferencesActivity().edit().putString(getString(R.string.languageCode_key), languageCode).commit();

            languageAdapter.selectLanguage(languageCode);
            setLanguageChanged(true);
        } else if (!item.isAvailable() || item.getSetting().isNewVersionAvailable()) {
            languageAdapter.startDownload(item, false);
            languageAdapter.setEditMode(false);
        }
    }

    private void setDeleteMode(boolean toggle) {
        languageAdapter.setEditMode(toggle);
    }

    /**
     * Returns the adapter's edit mode.
     */
    private boolean markDialogShown() {
        return languageAdapter.isEditMode();
    }

    public final void setLanguageChanged(boolean toggle) {
        languageChanged = toggle;
    }

    private void refreshLanguages(boolean forceUpdate) {
        long now = System.currentTimeMillis();
        if (!forceUpdate) {
            SharedPreferences prefs = getSharedPreferencesActivity();
            long lastUpdate = prefs.getLong(getString(R.string.lastLangUpdateCheck_key), 0);
            // Whole hours by integer division; e.g. 23.9 hours gives 23 and returns early, and a
            // never-stored value of 0 always passes.
            long hoursSinceUpdate = (now - lastUpdate) / 3600000;
            // Check at most every 24 hours
            if (hoursSinceUpdate < 24) {
                return;
            }
        }

        refreshLayout.setRefreshing(true);
        LanguagePackManager.getInstance(this).checkForUpdates();
    }

    public final void showSingleChoiceDialog(final String[] items,
                                       int keyValueId,
                                       final String key,
                                       final SharedPreferences.Editor editor) {

        LanguagesActivity languagesActivity = this;

        AlertDialog.Builder singleChoiceDialog =
                DialogUtils.createIconDialog(getString(R.string.layoutDialogLayout),
                        R.mipmap.fleksy_icon, languagesActivity);
        // keyValueId is the index checked at first; each choice is committed at once and marks the
        // language as changed.
        singleChoiceDialog.setSingleChoiceItems(items, keyValueId,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        editor.putString(key, items[item]).commit();
                        setLanguageChanged(true);
                    }
                }
        );

        DialogUtils.showDialog(this, singleChoiceDialog);
    }

    public final void showInvertSwipesDialog(boolean initialValue, final SharedPreferences.Editor editor) {

        LanguagesActivity languagesActivity = this;
        final String invertSwipesKey = getString(R.string.invertSwipes_key);
        AlertDialog.Builder infoDialog =
                DialogUtils.createIconDialog(getString(R.string.layoutDialogLayout),
                        R.mipmap.fleksy_icon, languagesActivity);

        LinearLayout layout = new LinearLayout(this);
        FleksyUtils.setPaddingDp(layout, 10, 10, 10, 10);
        layout.setGravity(Gravity.CENTER);
        CheckBox box = new CheckBox(this);
        box.setChecked(initialValue);
        // Every toggle is committed at once, without waiting for the dialog to close.
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                editor.putBoolean(invertSwipesKey, b).commit();
                setLanguageChanged(true);
            }
        });


        TextView textView = new TextView(this);
        textView.setText(getString(R.string.invertSwipes_key));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, FleksyUtils.scaleForDensity(20.0F));

        layout.addView(textView);
        layout.addView(box);

        infoDialog.setView(layout);

        DialogUtils.showDialog(this, infoDialog);
    }

    private void showAvailableCloudDialog(String languageName) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(languageName);
        dialog.setIcon(R.mipmap.fleksy_icon);
        // Check for the language availability
        dialog.setMessage(languageName + " " + getString(R.string.languageAvailable));
        dialog.setPositiveButton(getString(R.string.refreshDialogRefreshBtn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // The spinner stays on until onFinished stops it.
                LanguagePackManager.getInstance(LanguagesActivity.this).checkForUpdates();
                refreshLayout.setRefreshing(true);
            }
        });
        DialogUtils.showDialog(LanguagesActivity.this, dialog);
    }

    private void showUnderDevDialog(String languageName) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(languageName);
        dialog.setIcon(R.mipmap.fleksy_icon);
        // Invite user to vote for the language they want
        dialog.setMessage(languageName + " " + getString(R.string.underDev));
        dialog.setPositiveButton(getString(R.string.voteForLang) + " " + languageName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // If starting the viewer fails, the exception is dropped and the dialog is already
                // closed.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://languages.example"));
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
        DialogUtils.showDialog(LanguagesActivity.this, dialog);
    }


    /**
     * Turns off error display in the adapter and clears the section adapter once per change in
     * languageChanged.
     */
    private void isDialogShown() {
        languageAdapter.setShowErrors(false);

        SectionAdapter stripManager = Fleksy.getSectionAdapter();
        if (stripManager != null && languageChanged) {
            languageChanged = false;
            stripManager.clear();
        }
    }

}
