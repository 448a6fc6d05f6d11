/*
 * Pairs a language pack setting with the LanguageRow that shows it in the languages screen, and
 * keeps two flags of its own: available and downloading. Most methods forward to the row, passing
 * the setting where the row needs it, so the row's enabled, checked, download and delete states
 * are driven from here.
 */
package com.sylato.fleksy.settings.options;

import android.widget.ProgressBar;

import com.sylato.fleksy.settings.activities.LanguagesActivity;
import com.sylato.fleksy.settings.rows.LanguageRow;

import java.util.List;

public final class LanguagePack {
    private ProgressBar progressBar;
    private boolean available;
    private boolean downloading;
    private LanguageRow selector;
    /**
     * Fully qualified because this class has the same simple name.
     */
    private com.sylato.fleksy.settings.languages.LanguagePack setting;

    public LanguagePack(final com.sylato.fleksy.settings.languages.LanguagePack setting, final LanguagesActivity languagesActivity) {
        this.setting = setting;
        this.available = false;
        this.downloading = false;
        // The row is built once from the first setting; setSetting later changes only its label.
        this.selector = new LanguageRow(setting, languagesActivity);
    }

    public final LanguageRow getSelector() {
        return this.selector;
    }

    public final void syncSelector() {
        this.selector.setLabel(this.setting.getDisplayName());
    }

    public final String getName() {
        return this.setting.getDisplayName();
    }

    public final String getCode() {
        return this.setting.getLanguageCode();
    }

    public final boolean isAvailable() {
        return this.available;
    }

    public final void setAvailable(final boolean available) {
        this.available = available;
        this.selector.setEnabled(available);
        // Making a pack unavailable also unchecks its row, so an unavailable pack is never left
        // selected.
        if (!available) {
            this.selector.setChecked(false, this.setting);
        }
    }

    public final boolean isSelectable() {
        // Selectable exactly when the setting reports that it is not installed.
        return this.setting.isNotInstalled();
    }

    public final boolean isSelected() {
        return this.selector.isChecked();
    }

    public final void applySelection(final boolean checked) {
        this.selector.setChecked(checked, this.setting);
    }

    public final void setHighlighted(final boolean downloadVisible) {
        this.selector.setDownloadVisible(downloadVisible);
    }

    public final void updateAvailability(final boolean deleteVisible) {
        // The row is enabled only if the delete control is hidden and the pack is available. For
        // example, available with the delete control showing gives a disabled row.
        this.selector.setEnabled(!deleteVisible && this.available);
        this.selector.setDeleteVisible(deleteVisible);
    }

    /**
     * Disables the row, hides its download control and grays it out. The available and downloading
     * flags are left unchanged.
     */
    public final void reset() {
        this.selector.setEnabled(false);
        this.selector.setDownloadVisible(false);
        this.selector.grayOut();
    }

    public final com.sylato.fleksy.settings.languages.LanguagePack getSetting() {
        return this.setting;
    }

    public final void setSetting(final com.sylato.fleksy.settings.languages.LanguagePack setting) {
        this.setting = setting;
        this.selector.setLabel(this.setting.getDisplayName());
    }

    public final boolean isDownloading() {
        return this.downloading;
    }

    public final void setDownloading(final boolean downloading) {
        this.downloading = downloading;
    }

    private boolean isDefaultLanguage() {
        // Exact, case-sensitive comparison with "en-US".
        return this.setting.getLanguageCode().equals("en-US");
    }

    private List<String> getVariants() {
        return this.setting.getKeyboardNames().names;
    }

    public final ProgressBar getProgressBar() {
        return this.progressBar;
    }

    /**
     * The bar must be non-null. It is given a range of 0 to 100 but starts indeterminate until a
     * caller switches it.
     */
    public final void setProgressBar(final ProgressBar p) {
        this.progressBar = p;
        this.progressBar.setMax(100);
        this.progressBar.setIndeterminate(true);
    }

    @Override
    public final String toString() {
        return "LanguagePack: " + this.setting.getDisplayName() + " " + this.setting.getCurrentVersion() + " " + this.setting.getFileName() + " isNewVersionAvail: " + this.setting.isNewVersionAvailable() + " isAvailable: " + this.available + " isDownloading: " + this.downloading;
    }
}
