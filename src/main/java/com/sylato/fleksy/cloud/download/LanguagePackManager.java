/*
 * Downloads language packs and their highlights archives through TransferUtility from a configured
 * S3 endpoint, then installs them once complete. downloadLanguage first checks in the background
 * whether a disabled bundled asset matches the remote ETag; if it does, that asset is re-enabled,
 * and otherwise a transfer starts into a temporary file. Every transfer observer is kept in
 * activeDownloads, and its listener routes each callback to updateProgress. That method recomputes
 * progress, finishes completed language or highlights files, notifies DownloadListeners and drops
 * finished entries. After a valid language pack is installed, the highlights for that language are
 * listed and downloaded.
 */
package com.sylato.fleksy.cloud.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.crashlytics.android.Crashlytics;
import com.sylato.fleksy.api.FleksyAPI;
import com.sylato.fleksy.api.ResourceArchives;
import com.sylato.fleksy.cloud.cognito.CognitoCredentialsManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.keyboard.Fleksy;
import com.sylato.fleksy.settings.languages.LanguagePackManager.HighlightsCache;
import com.sylato.fleksy.settings.list.SectionAdapter;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance exists per process, and it keeps the application context rather than the caller's
 * context.
 */
public class LanguagePackManager {

    private String tag;
    private Context context;
    private AmazonS3Client s3Client;
    /**
     * Highlights version cache and directory come from the settings-side manager; listing compares
     * against it and finishing writes into it.
     */
    private HighlightsCache settings;
    private TransferUtility transferUtility;

    private Set<DownloadListener> listeners;
    /**
     * Maps each started item to its observer. updateProgress removes an entry once it is completed
     * at 100%, cancelled or failed. Keys compare by identity because DownloadItem does not
     * override equals or hashCode.
     */
    private Map<DownloadItem, TransferObserver> activeDownloads;
    private EventTracker analytics;
    private SharedPreferences preferences;
    private String resourcesDir;
    private static LanguagePackManager instance;
    private int retryCount;

    /**
     * Creates the instance lazily under a class lock; later calls ignore the context they pass in.
     */
    public static LanguagePackManager getInstance(Context context) {
        synchronized (LanguagePackManager.class) {
            if (instance == null) {
                instance = new LanguagePackManager(context.getApplicationContext());
            }
        }
        return instance;
    }

    private LanguagePackManager(Context context) {
        this.context = context;
        s3Client = new AmazonS3Client(CognitoCredentialsManager.getInstance(context));
        s3Client.setEndpoint(context.getString(R.string.cloud_endpoint));
        // Path-style access puts the bucket name in the URL path instead of the host name.
        s3Client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
        transferUtility = new TransferUtility(s3Client, context);

        resourcesDir = context.getFilesDir().toString() + "/Resources";
        activeDownloads = new HashMap<>();
        listeners = new HashSet<>();
        analytics = EventTracker.getInstance(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        settings = com.sylato.fleksy.settings.languages.LanguagePackManager.getInstance(context).getHighlightsCache();
        // A failed native library load is tolerated here; finishLanguageTransfer catches the
        // UnsatisfiedLinkError that follows when it validates a pack.
        try {
            System.loadLibrary("Fleksy");
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    public AmazonS3Client getS3Client() {
        return s3Client;
    }

    /**
     * Does nothing when buildArchiveName throws or returns null. The remote path is languagepacks,
     * the version and then the item's folder, e.g. version 2 with mark B gives languagepacks/2/B,
     * and the archive name is the object key inside it.
     */
    public void downloadLanguage(String code, String version) {

        String name = null;
        try {
            name = ResourceArchives.buildArchiveName(code);
        } catch (Exception ignored) {
        }

        if (name != null) {
            final String language = code;
            final DownloadItem item = new DownloadItem(name, code, version);
            final String path = "languagepacks" + File.separator + version + item.getFolder(context);
            final LanguagePackManager manager = this;
            // The checksum check does network I/O, so it runs off the main thread; onPostExecute
            // then starts the transfer or notifies listeners on the main thread.
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    Thread.currentThread().setName("MD5UpdateTask");
                    return manager.verifyRemoteChecksum(item, path);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // The matching bundled asset was re-enabled, so the item is reported complete
                    // without a transfer and never enters activeDownloads.
                    if (result) {
                        item.setProgress(100.0);
                        item.setState(TransferState.COMPLETED);
                        notifyListeners(item);
                    } else {
                        // Downloads into a temp file per language; finishLanguageTransfer later
                        // renames it to the archive name in the same directory.
                        File downloadFile = new File(resourcesDir + File.separator + "tempDownload-" + language + ".jet");
                        startTransfer(downloadFile, path, item);
                    }
                }

            }.execute();
        }

    }

    /**
     * Lists newer highlights archives in the background and starts one transfer per item. A null
     * prefix takes every highlights file; otherwise only files containing the prefix whose
     * language resource is present are taken. Listing errors are logged and nothing is downloaded.
     */
    private void downloadHighlights(final String prefix) {
        final LanguagePackManager manager = this;
        new AsyncTask<Void, Void, Collection<DownloadItem>>() {

            @Override
            protected Collection<DownloadItem> doInBackground(Void... voidRay) {
                Thread.currentThread().setName("DownloadHighlightsPackTask");
                Collection<DownloadItem> result = null;
                try {
                    result = manager.listHighlights(prefix);
                } catch (Exception exception) {
                    EventTracker.getInstance(context).logException(exception);
                }
                return result;
            }

            @Override
            protected void onPostExecute(Collection<DownloadItem> items) {
                if (items != null) {
                    for (DownloadItem item : items) {
                        // The directory string is followed directly by temp-, so getDirectory must
                        // already end with a separator for the file to land inside it.
                        File tempFile = new File(settings.getDirectory() + "temp-" + item.getFileName());
                        String path = "languagepacks" + File.separator + item.getVersion() + item.getFolder(context);
                        startTransfer(tempFile, path, item);
                    }
                }
            }

        }.execute();
    }

    public void refreshHighlights() {
        downloadHighlights((String) null);
    }

    /**
     * Registering the item lets callbacks find it. The same listener class serves language and
     * highlights transfers, and the file name decides which finisher runs.
     */
    private void startTransfer(File targetFile, String path, DownloadItem item) {
        TransferObserver observer = transferUtility.download(path, item.getFileName(), targetFile);
        observer.setTransferListener(new TransferProgressListener());
        activeDownloads.put(item, observer);
    }

    /**
     * Matches on the language code and cancels only the first match; the entry is pruned later,
     * when updateProgress sees the CANCELED state.
     */
    public void cancelDownload(String displayName) {
        for (Map.Entry<DownloadItem, TransferObserver> entry : activeDownloads.entrySet()) {
            if (entry.getKey().getCode().equals(displayName)) {
                transferUtility.cancel(entry.getValue().getId());
                break;
            }
        }
    }

    /**
     * Returns true only when the device is online, the code has no local asset, its archive is
     * disabled, and the remote object's ETag equals the bundled asset's MD5; the asset is then
     * re-enabled and its version recorded. Any exception, including a failed metadata request, is
     * logged and yields false, so the caller downloads instead.
     */
    private boolean verifyRemoteChecksum(DownloadItem item, String path) {
        boolean result = false;
        if (DeviceUtils.checkNetworkConnected(false, context)) {
            try {
                com.sylato.fleksy.settings.languages.LanguagePackManager manager = com.sylato.fleksy.settings.languages.LanguagePackManager.getInstance(context);
                if (!manager.hasLocalAsset(item.getCode())) {
                    String name = ResourceArchives.buildArchiveName(item.getCode());
                    if (manager.isDisabled(name)) {
                        ObjectMetadata remoteMetadata = s3Client.getObjectMetadata(path, item.getFileName());
                        String remoteETag = remoteMetadata.getETag();
                        String localETag = DeviceUtils.getAssetMd5(name, context);
                        if (remoteETag.equals(localETag)) {
                            manager.reenableAsset(name);
                            manager.updateVersion(name, item.getVersion());
                            result = true;
                        }
                    }
                }
            } catch (Exception exception) {
                EventTracker.logException(exception);
            }
        }
        return result;
    }

    private void notifyListeners(DownloadItem item) {
        if (!listeners.isEmpty()) {
            for (DownloadListener listener : listeners) {
                listener.onItemChanged(item);
            }
        }
    }

    /**
     * Pages through the bucket listing and keeps, for each highlights file, the newest version
     * above the cached one. Keys take the form version/file or version/A-or-B/file, and other
     * shapes are skipped. A slotted key adds its slot to the item's marks, so when both A and B
     * appear at the same version getFolder treats the item as bilingual. A later unslotted key at
     * a newer version clears the marks.
     */
    private Collection<DownloadItem> listHighlights(String prefix) {
        Map<String, DownloadItem> highlights = new HashMap<>();
        String fullVersion;
        // The listing prefix is the text before the first dot of a fixed version string, so only
        // keys that start with it are listed.
        fullVersion = "4013.0".split("\\.")[0];
        ListObjectsRequest objectRequest = new ListObjectsRequest();
        objectRequest.withBucketName("languagepacks");
        objectRequest.setPrefix(fullVersion);

        ObjectListing result;
        do {
            String sku;
            String file;
            String version;
            result = s3Client.listObjects(objectRequest);

            for (S3ObjectSummary objectSummary : result.getObjectSummaries()) {
                // e.g. a key 5/B/highlightsArchive-en-US.jet splits into three segments, giving
                // version 5, slot B and that file.
                List<String> segments = new ArrayList<>(Arrays.asList(objectSummary.getKey().split("/")));
                if (segments.size() == 3 && (segments.get(1).equals("A") || segments.get(1).equals("B"))) {
                    version = segments.get(0);
                    file = segments.get(2);
                    sku = segments.get(1);
                } else if (segments.size() == 2) {
                    version = segments.get(0);
                    file = segments.get(1);
                    sku = null;
                } else {
                    version = null;
                    sku = null;
                    file = null;
                }
                // The resource check applies only when a prefix is given; a full refresh lists
                // files whose language is absent, and finishHighlightTransfer later discards
                // those.
                if (file != null && file.contains(".jet") && file.contains("highlightsArchive")
                        && (prefix == null || (file.contains(prefix) && hasResourceFile(file)))) {
                    if (version != null) {
                        // Skips versions that are not newer than the one the highlights cache
                        // stores for this file.
                        if (com.sylato.fleksy.settings.languages.LanguagePackManager.isNewerVersion(settings.getVersion(file), version)) {
                            if (highlights.containsKey(file)) {
                                DownloadItem inList = highlights.get(file);
                                // A newer version replaces the entry's version; a slotted key at
                                // the same version only adds its slot.
                                if (com.sylato.fleksy.settings.languages.LanguagePackManager.isNewerVersion(inList.getVersion(), version) || (sku != null && com.sylato.fleksy.settings.languages.LanguagePackManager.isSameVersion(inList.getVersion(), version))) {
                                    inList.setVersion(version);
                                    if (sku == null) {
                                        inList.clearLanguages();
                                    } else {
                                        inList.addLanguage(sku);
                                    }
                                }
                            } else {
                                // e.g. highlightsArchive-en-US.jet gives the code en-US.
                                String code = file.replace("highlightsArchive-", "").replace(".jet", "");
                                DownloadItem item = new DownloadItem(file, code, version);
                                if (sku != null) {
                                    item.addLanguage(sku);
                                }
                                highlights.put(file, item);
                            }
                        }
                    }
                }
            }
            // Continues from the returned marker for as long as the listing reports more pages.
            objectRequest.setMarker(result.getNextMarker());
        } while (result.isTruncated());

        return highlights.values();
    }

    /**
     * Highlights count only when the matching language exists as an encrypted or local asset.
     */
    private boolean hasResourceFile(String file) {
        String code = file.replace("highlightsArchive-", "").replace(".jet", "");
        com.sylato.fleksy.settings.languages.LanguagePackManager manager = com.sylato.fleksy.settings.languages.LanguagePackManager.getInstance(context);
        return manager.hasEncryptedAsset(code) || manager.hasLocalAsset(code);
    }

    /**
     * Applies the same merge rule as the loop in listHighlights to one file, version and slot; a
     * null version leaves the map unchanged.
     */
    private void addHighlight(Map<String, DownloadItem> inList, String file, String version, String language) {

        if (version != null) {
            if (com.sylato.fleksy.settings.languages.LanguagePackManager.isNewerVersion(settings.getVersion(file), version)) {
                if (inList.containsKey(file)) {
                    DownloadItem item = inList.get(file);
                    if (com.sylato.fleksy.settings.languages.LanguagePackManager.isNewerVersion(item.getVersion(), version) || (language != null && com.sylato.fleksy.settings.languages.LanguagePackManager.isSameVersion(item.getVersion(), version))) {
                        item.setVersion(version);
                        if (language == null) {
                            item.clearLanguages();
                        } else {
                            item.addLanguage(language);
                        }
                    }
                } else {
                    String code = file.replace("highlightsArchive-", "").replace(".jet", "");
                    DownloadItem item = new DownloadItem(file, code, version);
                    if (language != null) {
                        item.addLanguage(language);
                    }
                    inList.put(file, item);
                }
            }

        }
    }

    /**
     * Installs a highlights file only when the state is COMPLETED and every byte arrived. Any
     * existing file is deleted first. The temp file is renamed into place if the language resource
     * still exists, and then the cached version is stored and the settings list refreshed. The
     * observer's state is returned unchanged, so a byte mismatch still reports COMPLETED.
     */
    private TransferState finishHighlightTransfer(TransferObserver observer, DownloadItem item) {
        TransferState state = observer.getState();
        if (state == TransferState.COMPLETED && observer.getBytesTotal() == observer.getBytesTransferred()) {
            Crashlytics.log("Highlights download finished.");
            File highlights = new File(settings.getDirectory() + item.getFileName());
            File tempHighlights = new File(observer.getAbsoluteFilePath());

            // The old file is removed even when the new one is then discarded for lack of a
            // resource.
            if (highlights.exists()) {
                highlights.delete();
            }

            if (hasResourceFile(item.getFileName())) {
                if (tempHighlights.renameTo(highlights)) {
                    settings.storeVersion(item.getFileName(), item.getVersion());
                    SectionAdapter adapter = Fleksy.getSectionAdapter();
                    if (adapter != null) {
                        adapter.refresh();
                    }
                }
            } else {
                // no resource file for these highlights
                tempHighlights.delete();
            }
        }
        return state;
    }

    /**
     * Turns a completed language transfer into an installed pack: it renames the temp file,
     * validates it through the native API, hands it to the settings-side manager, records
     * analytics and queues the highlights. An invalid pack deletes both files and reports FAILED.
     * COMPLETED with bytes still missing is reported as IN_PROGRESS. A FAILED transfer records
     * noLanguageDL.
     */
    private TransferState finishLanguageTransfer(TransferObserver observer, DownloadItem item) {
        TransferState state = observer.getState();
        if (state == TransferState.COMPLETED) {

            if (observer.getBytesTotal() == observer.getBytesTransferred()) {

                String newFile = item.getFileName();
                String id = item.getCode();
                File oldFile = new File(observer.getAbsoluteFilePath());
                File renamed = new File(oldFile.getParent() + "/" + newFile);

                if (renamed.exists()) {
                    renamed.delete();
                }
                if (oldFile.renameTo(renamed)) {
                    FleksyAPI api = new FleksyAPI();
                    boolean validPack;
                    boolean libraryMissing = false;
                    try {
                        validPack = api.isValidLanguagePack(renamed.getPath());
                    } catch (UnsatisfiedLinkError error) {
                        validPack = false;
                        libraryMissing = true;
                        // This id marks the missing native library, and the invalid-pack branch
                        // below leaves it in place instead of overwriting it.
                        item.setAttempts(R.string.fleksyNotLoaded);
                    }
                    if (validPack) {

                        Crashlytics.log("About add downloaded file: " + newFile + " " + item.getVersion());

                        boolean added = com.sylato.fleksy.settings.languages.LanguagePackManager.getInstance(context).finishDownload(newFile, item.getVersion());
                        if (added) {

                            // Reads the version embedded in the installed file; the jetfile
                            // property sends the code, a space and that version.
                            String fileName = api.getLanguagePackVersion(com.sylato.fleksy.settings.languages.LanguagePackManager.getInstance(context).getResourcesDir() + newFile);
                            String[] propNames = {context.getString(R.string.analytics_event_prop_language), context.getString(R.string.analytics_event_prop_jetfile)};
                            String[] propValues = {id, id + " " + fileName};
                            analytics.trackEventWithArrays(context.getString(R.string.analytics_event_downloaded_lang), propNames, propValues);
                            analytics.setSuperPropertyByResource(R.string.analytics_people_prop_num_languages, String.valueOf(com.sylato.fleksy.settings.languages.LanguagePackManager.getInstance(context).getInstalledCount()));
                            analytics.trackLanguages();
                            if (id.equals("en-FL")) {
                                analytics.setSuperPropertyByResource(R.string.analytics_people_prop_en_FL_install_date, FleksyUtils.formatDate("yyyy-MM-dd", System.currentTimeMillis()));
                            }

                            // More than one installed language unlocks the bilingual achievement.
                            if (com.sylato.fleksy.settings.languages.LanguagePackManager.getInstance(context).getInstalledCount() > 1) {
                                AchievementUtils.showUnlock(context, Achievement.BILINGUAL, 1, true);
                            }

                            SectionAdapter adapter = Fleksy.getSectionAdapter();
                            String oldCode = preferences.getString(context.getString(R.string.languageCode_key), "en-US");
                            // Clears the settings list only when the pack just installed is the
                            // current keyboard language, which falls back to en-US when none is
                            // stored.
                            if (adapter != null && oldCode.equals(id)) {
                                adapter.clear();
                            }
                        }

                        // Runs for any valid pack, whether or not finishDownload reported it
                        // added, and lists highlights whose names contain this code.
                        downloadHighlights(id);

                    } else {
                        oldFile.delete();
                        renamed.delete();
                        state = TransferState.FAILED;
                        if (!libraryMissing) {
                            item.setAttempts(R.string.noLanguageDL);
                        }
                    }
                }
            } else {
                state = TransferState.IN_PROGRESS;
            }
        } else if (state == TransferState.FAILED) {
            item.setAttempts(R.string.noLanguageDL);
        }
        return state;
    }

    // -6605 stands for every active download
    public void updateAllProgress() {
        updateProgress(-6605);
    }

    /**
     * Walks every active download for any id, so finished entries from other transfers are pruned
     * as well. Progress is a whole percent: 512 of 2048 bytes gives 512*100/2048 = 25. Long
     * division truncates before Math.round, so 2047 of 2048 gives 99, not 100.
     */
    private void updateProgress(int id) {
        Iterator<Map.Entry<DownloadItem, TransferObserver>> iter = activeDownloads.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<DownloadItem, TransferObserver> entry = iter.next();
            TransferObserver observer = entry.getValue();
            double progress = 0.0;
            if (observer.getBytesTotal() > 0) {
                progress = Math.round(observer.getBytesTransferred() * 100 / observer.getBytesTotal());
            }
            // Only the entry with this id, or every entry for the sentinel, is updated, finished
            // and reported.
            if (observer.getId() == id || -6605 == id) {
                DownloadItem item = entry.getKey();
                item.setState(observer.getState());
                item.setProgress(progress);
                if (item.isResource()) {
                    TransferState state = finishLanguageTransfer(observer, item);
                    item.setState(state);
                } else if (item.isHighlights()) {
                    TransferState state = finishHighlightTransfer(observer, item);
                    item.setState(state);
                }
                notifyListeners(item);
            }

            // Removal reads the observer's own state, so a COMPLETED transfer that its finisher
            // marked FAILED still leaves once progress is 100, while one below 100 stays. The
            // iterator's remove avoids a ConcurrentModificationException during the walk.
            if ((observer.getState() == TransferState.COMPLETED && progress == 100) || observer.getState() == TransferState.CANCELED || observer.getState() == TransferState.FAILED) {
                iter.remove();
            }
        }

    }

    /**
     * Forwards every callback to updateProgress with the transfer id; errors get no separate
     * handling, and updateProgress reads the state from the observer.
     */
    private final class TransferProgressListener implements TransferListener {

        private LanguagePackManager manager = LanguagePackManager.this;

        @Override
        public void onProgressChanged(int id, long current, long total) {
            manager.updateProgress(id);
        }

        @Override
        public void onError(int id, Exception ex) {
            manager.updateProgress(id);
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            manager.updateProgress(id);
        }

    }

    /**
     * Listeners are held in a set, so adding the same one twice still notifies it once; they stay
     * registered until removeListener is called.
     */
    public void addListener(DownloadListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    public interface DownloadListener {
        void onItemChanged(DownloadItem item);
    }

}
