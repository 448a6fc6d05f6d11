/*
 * Lists language packs, sorted by LanguageComparator, as rows built from views that each
 * LanguagePack owns. A row is either a progress bar with a cancel button while the pack downloads,
 * or the pack's selector view. As a DownloadListener it receives transfer events, advances the
 * progress bar of packs held in the downloads map, and on terminal states marks a pack finished,
 * refreshes its row in the activity and re-sorts. Two LanguagePackManager classes are used. The
 * settings one tracks installed files, bundled assets and highlights, and the cloud.download one
 * starts and cancels network downloads. Deleting a pack removes its file and its installed record
 * and resets its version, so it sorts as unavailable.
 */
package com.sylato.fleksy.settings.languages.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.sylato.fleksy.api.ResourceArchives;
import com.sylato.fleksy.cloud.download.DownloadItem;
import com.sylato.fleksy.cloud.download.LanguagePackManager.DownloadListener;
import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.LanguagesActivity;
import com.sylato.fleksy.settings.languages.LanguagePackManager;
import com.sylato.fleksy.settings.options.LanguagePack;
import com.sylato.fleksy.settings.rows.HighlightButton;
import com.sylato.fleksy.ui.drawables.TextDrawable;
import com.sylato.fleksy.ui.views.widgets.AutoSizeTextView;
import com.sylato.fleksy.utils.FleksyUtils;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/*
* NOTE: The current version of a language pack is only set to its latest version once its download has finished.
* */
public final class LanguageAdapter extends ArrayAdapter<LanguagePack> implements DownloadListener {

    /**
     * A fixed view id given to every cancel-download button.
     */
    private static final int STOP_BUTTON_ID = 12345678;

    /**
     * Recreated on demand in sortAndRefresh and sortLanguages if it is ever null.
     */
    private LanguageComparator comparator;

    /**
     * Read by buildRow to decide highlighting and availability of the selector rows.
     */
    private boolean editMode;
    private String selectedLanguage;
    private LanguagesActivity activity;
    /**
     * When true, terminal transfer events with a non-zero getAttempts() value show a toast.
     */
    private boolean showErrors;

    /**
     * Holds the packs whose download is in progress, keyed by language code. An entry lets
     * onItemChanged update that pack's bar and stops startDownload from starting the same pack
     * twice. finishDownload removes the entry.
     */
    private HashMap<String, LanguagePack> downloads = new HashMap<>();

    /**
     * Sends every add through addLanguage so that availability is computed before the item joins
     * the list.
     */
    @Override
    public final void add(LanguagePack object) {

        addLanguage(object);
    }

    public LanguageAdapter(List<LanguagePack> objects, LanguagesActivity activity) {

        super(activity, 0, objects);
        this.activity = activity;
        this.editMode = false;
        comparator = new LanguageComparator();
    }

    public final void setEditMode(boolean value) {

        editMode = value;
        notifyDataSetChanged();
    }

    public final boolean isEditMode() {
        return editMode;
    }

    /**
     * Returns true when the pack is present locally. For a code that is not supported, that means
     * the archive file exists in the resources directory. For a supported code, it means the asset
     * is not disabled. If buildArchiveName throws, fileName stays empty and only the directory
     * path is checked.
     */
    private boolean isNotDownloaded(String languageCode) {
        String fileName = "";
        try {
            fileName = fileName + ResourceArchives.buildArchiveName(languageCode);
        } catch (Exception e) {
        }

        if (!LanguagePackManager.getInstance(activity).isSupported(languageCode)) {
            String downloadDir = LanguagePackManager.getInstance(activity).getResourcesDir();
            return new File(downloadDir + fileName).exists();
        } else {
            return !LanguagePackManager.getInstance(activity).isDisabled(fileName);
        }
    }

    /**
     * Supported codes get the version "4013.0" and all others get "0". The pack is then marked
     * unavailable and the list is re-sorted, so the pack moves below the available ones.
     */
    private void resetLanguageState(LanguagePack languagePack) {
        String currentVersion = "0";
        if (LanguagePackManager.getInstance(activity).isSupported(languagePack.getCode())) {
            currentVersion = "4013.0";
        }
        languagePack.getSetting().setCurrentVersion(currentVersion);
        languagePack.setAvailable(false);
        sortAndRefresh();
    }

    /**
     * When the file exists, removeInstalled must succeed before the file is deleted. On a
     * successful delete, a supported pack's asset is disabled, its highlights are removed and its
     * state is reset. If the delete fails, finishDownload records the file again at its current
     * version. When the file is missing, only supported packs are reset, and unsupported packs are
     * left as they are.
     */
    public final void deleteLanguage(LanguagePack languagePack) {
        com.sylato.fleksy.settings.languages.LanguagePack language = languagePack.getSetting();
        String fileName = language.getFileName();
        LanguagePackManager manager = LanguagePackManager.getInstance(activity);
        String languagePacksPath = manager.getResourcesDir();
        File languageFile;
        new StringBuilder("Deleting languagepack: ").append(languagePacksPath).append(fileName);
        {
            languageFile = new File(languagePacksPath + fileName);
        }
        if (languageFile.exists() && languageFile.isFile()) {
            if (manager.removeInstalled(fileName)) {
                if (languageFile.delete()) {
                    if (manager.isSupported(languagePack.getCode())) {
                        manager.markAssetDisabled(languagePack.getSetting().getFileName());
                    }
                    manager.getHighlightsCache().deleteHighlights(languagePack.getCode());
                    resetLanguageState(languagePack);
                    return;
                } else {
                    String latestVersion = languagePack.getSetting().getCurrentVersion();
                    manager.finishDownload(fileName, latestVersion);
                }
            }
        } else {
            if (manager.isSupported(languagePack.getCode())) {
                manager.markAssetDisabled(languagePack.getSetting().getFileName());
                manager.removeInstalled(fileName);
                resetLanguageState(languagePack);
            }
        }
    }

    /**
     * Selects the one item whose code equals code and deselects all others; code must not be null.
     */
    public final void selectLanguage(String code) {

        LanguagePack item;
        for (int i = 0; i < getCount(); i++) {
            item = getItem(i);
            item.applySelection(code.equals(item.getCode()));
        }
    }

    /**
     * Highlights transfers are ignored. For a tracked pack, IN_PROGRESS moves its bar, and
     * COMPLETED, CANCELED or FAILED end the download. For an untracked pack, COMPLETED finishes it
     * straight away. Any other state calls startDownload with true, which only begins tracking the
     * pack, so that later events update its bar.
     */
    @Override
    public final void onItemChanged(DownloadItem item) {
        if (!item.isHighlights()) {
            LanguagePack languagePack = downloads.get(item.getCode());
            if (languagePack != null) {
                ProgressBar progressBar = languagePack.getProgressBar();
                if (item.getState() == TransferState.IN_PROGRESS) {
                    double percentDone = item.getProgress();

                    if (progressBar != null) {
                        if (progressBar.isIndeterminate()) {
                            progressBar.setIndeterminate(false);
                        }
                        // The cast truncates the value, so 42.9 shows as 42. The bar leaves
                        // indeterminate mode first so that these values are drawn.
                        progressBar.setProgress((int) percentDone);
                        progressBar.setSecondaryProgress((int) percentDone);
                    }
                } else if (item.getState() == TransferState.COMPLETED || item.getState() == TransferState.CANCELED || item.getState() == TransferState.FAILED) {
                    languagePack.setDownloading(false);
					if (showErrors && (item.getAttempts() != 0)) {
						// getAttempts() is passed to getString as a resource id, and the text it
						// yields is used as a format string that receives the pack name.
						String message = activity.getString(item.getAttempts());
						Toast.makeText(activity, String.format(message, languagePack.getName()), Toast.LENGTH_LONG).show();
					}

                    // Saved here because onDownloadFinished overwrites the current version with
                    // the latest version.
                    String currentVersion = languagePack.getSetting().getCurrentVersion();
                    onDownloadFinished(languagePack);
                    // On cancel or failure the old version is put back, so only a completed
                    // transfer advances the version. Availability is still recomputed from the
                    // files on disk.
                    if (item.getState() != TransferState.COMPLETED) {
                        languagePack.getSetting().setCurrentVersion(currentVersion);
                        activity.refreshLanguageItem(languagePack);
                        sortAndRefresh();
                    }
                }
            } else {
                languagePack = findByCode(item.getCode());
                if (languagePack != null) {
                    if (item.getState() == TransferState.COMPLETED) {
                        onDownloadFinished(languagePack);
                    } else {
                        startDownload(languagePack, true);
                        new StringBuilder("Continue download for language: ").append(item.getCode());
                    }
                }
            }
        }
    }

    /**
     * Null is ignored. Otherwise the pack's row is refreshed in the activity and the list is
     * re-sorted.
     */
    private void onDownloadFinished(LanguagePack languagePack) {
        if (languagePack != null) {
            finishDownload(languagePack);
            activity.refreshLanguageItem(languagePack);
            sortAndRefresh();
            new StringBuilder("Finished Downloading ").append(languagePack.getName()).append(" isAvailable ? ").append(languagePack.isAvailable());
        }
    }

    /**
     * Availability is recomputed from the local files or the asset state, the current version is
     * set to the latest, and the code leaves downloads.
     */
    private void finishDownload(LanguagePack language) {
        language.setAvailable(isNotDownloaded(language.getCode()));
        language.setDownloading(false);
        com.sylato.fleksy.settings.languages.LanguagePack languagePack = language.getSetting();
        languagePack.setCurrentVersion(languagePack.getLatestVersion());
        downloads.remove(language.getCode());
    }

    /**
     * Sorts in place and then notifies the list, so visible rows are rebuilt in the new order.
     */
    public final void sortAndRefresh() {
        if (comparator == null) {
            comparator = new LanguageComparator();
        }
        this.sort(comparator);
        notifyDataSetChanged();
    }

    /**
     * Truncates percentDone to an int, so 99.6 becomes 99. Indeterminate mode is turned off first.
     */
    private static void updateProgress(ProgressBar progressBar, double percentDone) {
        if (progressBar != null) {
            if (progressBar.isIndeterminate()) {
                progressBar.setIndeterminate(false);
            }
            progressBar.setProgress((int) percentDone);
            progressBar.setSecondaryProgress((int) percentDone);
        }
    }

    /**
     * Acts only when the pack is unavailable or has a newer version, and only when it is not
     * already in downloads. A supported pack with no newer version does no network work: its asset
     * is re-enabled and it is finished at once, so a pack that was deleted becomes available
     * again. Otherwise the cloud download manager is asked to fetch the latest version, unless the
     * call comes from a broadcast receiver. In that case the pack is only tracked while events
     * arrive.
     */
    public final void startDownload(final LanguagePack languagePack, final boolean isFromBroadcastReceiver) {

        if (!languagePack.isAvailable() || languagePack.getSetting().isNewVersionAvailable()) {
            if (!downloads.containsKey(languagePack.getCode())) {
                downloads.put(languagePack.getCode(), languagePack);
                // Each new download gets a fresh horizontal bar, which buildRow places in the row.
                languagePack.setProgressBar(new ProgressBar(this.activity, null, android.R.attr.progressBarStyleHorizontal));

                languagePack.setDownloading(true);
                if (LanguagePackManager.getInstance(activity).isSupported(languagePack.getCode()) && !languagePack.getSetting().isNewVersionAvailable()) {
                    LanguagePackManager.getInstance(activity).reenableAsset(languagePack.getSetting().getFileName());
                    finishDownload(languagePack);
                    sortAndRefresh();
                } else {
                    if (!isFromBroadcastReceiver) {
                        com.sylato.fleksy.cloud.download.LanguagePackManager.getInstance(this.getContext()).downloadLanguage(languagePack.getCode(), languagePack.getSetting().getLatestVersion());
                    }
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * A linear search over the adapter's items. It returns null when no item matches, and code
     * must not be null.
     */
    public final LanguagePack findByCode(String code) {

        LanguagePack item;
        for (int i = 0; i < getCount(); i++) {
            item = getItem(i);
            if (code.equals(item.getCode())) {
                return item;
            }
        }
        return null;
    }

    public final void addLanguage(LanguagePack item) {

        item.setAvailable(isNotDownloaded(item.getCode()));
        super.add(item);
    }

    /**
     * The row is built into currentView. While downloading, the progress column and the cancel
     * button share a weight sum of 1, split 0.85 to 0.15. Otherwise the pack's own selector view
     * is reused.
     */
    private void buildRow(LinearLayout currentView, final LanguagePack language, final Context context) {

        Resources res = context.getResources();
        int dp15 = res.getDimensionPixelOffset(R.dimen.settings_offset_min);
        if (language.isDownloading()) {
            LinearLayout mainLayout = new LinearLayout(context);
            mainLayout.setOrientation(LinearLayout.HORIZONTAL);
            mainLayout.setWeightSum(1);

            LinearLayout downloadLayout = new LinearLayout(context);
            downloadLayout.setOrientation(LinearLayout.VERTICAL);
            downloadLayout.setGravity(Gravity.CENTER_VERTICAL);

            final ProgressBar downloadBar = language.getProgressBar();

            String message = context.getString(R.string.downloading) + " " + language.getName() + "...";
            AutoSizeTextView textProgress = new AutoSizeTextView(context);
            textProgress.setText(message);
            textProgress.setTextSize(TypedValue.COMPLEX_UNIT_SP, FleksyUtils.scaleForDensity(16f));
            textProgress.setTextColor(context.getResources().getColor(R.color.flblack));
            downloadLayout.addView(textProgress);
            HighlightButton stopDownload = new HighlightButton(context, android.R.color.holo_red_light);


            stopDownload.setImageDrawable(new TextDrawable(Color.BLACK,
                    ThemeManager.getInstance(getContext()).getStringValue(R.string.icon_lang_cancel_download),
                    res.getDimension(R.dimen.settings_icon_size_large),
                    FontManager.getInstance(getContext()).getTypeface(FontManager.FontType.ICONS_SETTINGS)));

            stopDownload.setId(STOP_BUTTON_ID);
            stopDownload.setColorFilter(Color.rgb(98, 98, 98));

            stopDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View paramView) {
                    new StringBuilder("Stop download for: ").append(language.getCode());
                    com.sylato.fleksy.cloud.download.LanguagePackManager.getInstance(getContext()).cancelDownload(language.getCode());
                }
            });

            // Reuse the layout that already holds the progress bar, if any
            LinearLayout existingLayout = (LinearLayout) downloadBar.getParent();
            if (existingLayout == null) {
                downloadLayout.addView(downloadBar);
            } else {
                downloadLayout = existingLayout;
            }

            new StringBuilder("Main Layout has: ").append(mainLayout.getChildCount()).append(" children");
            ViewGroup parentLayout = (ViewGroup) downloadLayout.getParent();
            if (parentLayout != null) {
                // Clearing the old parent detaches downloadLayout so it can be added to
                // mainLayout. Adding a view that still has a parent throws IllegalStateException.
                parentLayout.removeAllViews();
                new StringBuilder("downloadLayout parent has: ").append(parentLayout.getChildCount()).append(" children");
            }

            downloadLayout.setPadding(0, 0, dp15, 0);

            // A width of 0 lets the weights alone divide the row's width.
            LinearLayout.LayoutParams progressLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.85f);
            LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.15f);

            mainLayout.addView(downloadLayout, progressLayoutParams);
            mainLayout.addView(stopDownload, iconLayoutParams);
            // The vertical padding is a quarter of the offset, using integer division: an offset
            // of 45 px gives 11 px.
            mainLayout.setPadding(dp15, dp15 / 4, dp15, dp15 / 4);
            currentView.addView(mainLayout);
        } else {
            LinearLayout btn = language.getSelector();
            // && binds tighter than ||, so this reads (newVersionAvailable && !editMode) || !available.
            language.setHighlighted(language.getSetting().isNewVersionAvailable() && !editMode || !language.isAvailable());
            // The availability flag is set only in edit mode, for packs that are available and not
            // selected.
            language.updateAvailability(editMode && !language.isSelected() && language.isAvailable());
            if (language.isSelectable()) {
                language.reset();
            }

            // The selector view belongs to the pack and outlives recycled rows, so it is taken out
            // of its previous row first.
            ViewGroup parent = (ViewGroup) btn.getParent();
            if (parent != null) {
                parent.removeView(btn);
            }

            btn.setPadding(dp15, dp15 / 4, dp15, dp15 / 4);
            currentView.addView(btn);
        }
    }

    /**
     * A recycled row is always emptied and rebuilt, because a pack's row can switch between the
     * download layout and the selector at any time.
     */
    @Override
    public final View getView(int position, View currentView, ViewGroup parent) {

        LinearLayout currentLayout = (LinearLayout) currentView;
        LanguagePack language = getItem(position);
        if (currentLayout == null) {
            currentLayout = new LinearLayout(activity);
            currentLayout.setOrientation(LinearLayout.VERTICAL);
            currentLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            currentLayout.setGravity(Gravity.CENTER);
            buildRow(currentLayout, language, activity);
        } else {
            currentLayout.removeAllViews();
            buildRow(currentLayout, language, activity);
        }
        return currentLayout;
    }

    private boolean isShowErrors() {
        return showErrors;
    }

    public final void setShowErrors(boolean showErrors) {
        this.showErrors = showErrors;
    }

    /**
     * Sorts in place without notifying the list.
     */
    private void sortLanguages() {
        if (comparator == null) {
            comparator = new LanguageComparator();
        }
        this.sort(comparator);
    }

    /**
     * Available packs come first, sorted by display name. Among unavailable packs, installed ones
     * come before those not installed. Installed packs with a newer version come before those
     * without. Ties fall back to display name. For example, two unavailable installed packs where
     * only the left has a newer version hit the empty branch and keep -1, so the left comes first.
     */
    private final class LanguageComparator implements Comparator<LanguagePack> {

        private LanguageAdapter adapter;

        private int compareLanguages(LanguagePack lhs, LanguagePack rhs) {

            // Stays -1, meaning lhs comes first, in the branches that set nothing.
            int result = -1;

            com.sylato.fleksy.settings.languages.LanguagePack leftLanguage = lhs.getSetting();
            com.sylato.fleksy.settings.languages.LanguagePack rightLanguage = rhs.getSetting();

            if (lhs.isAvailable() && !rhs.isAvailable()) {
                //LHS before RHS
            } else if (!lhs.isAvailable() && rhs.isAvailable()) {
                result = 1;
                //RHS before LHS
            } else if (lhs.isAvailable() || rhs.isAvailable()) {
                result = leftLanguage.getDisplayName().compareTo(rightLanguage.getDisplayName());
            } else {
                // Reached only when neither pack is available.
                if (leftLanguage.isNotInstalled() || rightLanguage.isNotInstalled()) {
                    if (!leftLanguage.isNotInstalled() && rightLanguage.isNotInstalled()) {
                        result = -1;
                    } else if (leftLanguage.isNotInstalled() && !rightLanguage.isNotInstalled()) {
                        result = 1;
                    } else {
                        result = leftLanguage.getDisplayName().compareTo(rightLanguage.getDisplayName());
                    }
                } else if (leftLanguage.isNewVersionAvailable() && rightLanguage.isNewVersionAvailable()) {
                    result = leftLanguage.getDisplayName().compareTo(rightLanguage.getDisplayName());
                } else if (!leftLanguage.isNewVersionAvailable() && rightLanguage.isNewVersionAvailable()) {
                    result = 1;
                } else if (leftLanguage.isNewVersionAvailable() && !rightLanguage.isNewVersionAvailable()) {
                } else {
                    result = leftLanguage.getDisplayName().compareTo(rightLanguage.getDisplayName());
                }
            }
            return result;
        }

        @Override
        public final int compare(LanguagePack lhs, LanguagePack rhs) {

            return compareLanguages(lhs, rhs);
        }
    }
}
