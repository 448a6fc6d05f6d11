package com.sylato.fleksy.utils;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.sylato.fleksy.api.ResourceArchives;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.languagedownload.DownloadCallback;
import com.sylato.fleksy.languagedownload.DownloadItem;
import com.sylato.fleksy.languagedownload.DownloadManager;
import com.sylato.fleksy.utils.analytics.EventTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Background service driven by boolean intent extras. It downloads or lists language packs,
 * re-sends progress, cancels a download, or uploads the game and user data directories. It stops
 * itself once the download manager calls onFinished.
 */
public class DiagnosticService extends Service implements DownloadCallback {

    private DownloadManager downloadManager = null;
    private SharedPreferences prefs         = null;
    private String gameDataPath             = null;
    private String userDataPath             = null;
    private String resourcesPath            = null;
    private String userId                   = null;
    private String tag                      = "DiagnosticService";

    public void onCreate() {
        super.onCreate();

        EventTracker.getInstance(this);

        downloadManager = new DownloadManager(this, this);
        downloadManager.awsHolder.setEndpoint(getString(R.string.cloud_endpoint));
        prefs           = PreferenceManager.getDefaultSharedPreferences(this);
        // Per-install id, reused in the remote name of every uploaded file.
        userId          = DownloadManager.getOrCreateUuid(prefs);

        // The three data directories live under the app's private files dir; mkdir only needs to
        // create the last segment.
        String basePath = getFilesDir().toString();
        gameDataPath    = basePath + "/GameData";
        userDataPath    = basePath + "/UserData";
        resourcesPath   = basePath + "/Resources";

        File gameDirectory = new File(gameDataPath);
        if (!gameDirectory.exists()) {
            new StringBuilder("Creating Directory: ").append(gameDataPath);
            gameDirectory.mkdir();
        }

        File userDirectory = new File(userDataPath);
        if (!userDirectory.exists()) {
            new StringBuilder("Creating Directory: ").append(userDataPath);
            userDirectory.mkdir();
        }

        File resourceDirectory = new File(resourcesPath);
        if (!resourceDirectory.exists()) {
            new StringBuilder("Creating Directory: ").append(resourcesPath);
            resourceDirectory.mkdir();
        }

        // The native library is optional here: a link failure is swallowed so the service still
        // starts.
        try {
            System.loadLibrary("Fleksy");
        } catch (UnsatisfiedLinkError ule) {
        }
    }

    /**
     * Extras are checked in a fixed priority order: a pack download, then listing, progress
     * re-send, cancel, and the upload flag. Anything else falls through to uploading data files.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean startHandler = intent.getBooleanExtra("checkDataFiles", false);
        boolean languagePackUpdate =
                intent.getBooleanExtra("languagePackUpdate", false);
        boolean updateDownloads  = intent.getBooleanExtra("updateDownloads", false);
        boolean stopDownload     = intent.getBooleanExtra("stopDownload", false);
        boolean uploading        = intent.getBooleanExtra("uploadDataFile", false);
        String keyboardVersion   = intent.getStringExtra("jetVersion");
        String appVersion        = intent.getStringExtra("appVersionName");
        String languageCode      = intent.getStringExtra("languageCode");

        // A request carrying stopDownload skips this branch, so it reaches the cancel branch
        // below.
        if (languageCode != null && !stopDownload && keyboardVersion != null) {
            boolean automatic =
                    intent.getBooleanExtra("autoLanguageUpdate", false);
            if (downloadManager != null && languageCode != null) {
                String archiveName = null;
                try {
                    // An unknown language code leaves archiveName null; the request is then
                    // dropped without stopping the service.
                    archiveName = ResourceArchives.buildArchiveName(languageCode);
                } catch (Exception ignored) {}
                if (archiveName != null) {
                    // The remote folder is versioned by the keyboard version, e.g.
                    // "languagepacks/2.0" for version 2.0.
                    DownloadItem item = new DownloadItem(
                            archiveName,
                            "languagepacks/" + keyboardVersion,
                            keyboardVersion,
                            resourcesPath);
                    downloadManager.startDownload(item, automatic);
                }
            } else stopSelf();
        } else if (languagePackUpdate && downloadManager != null) {
            // Sets the XmlPull SAX2 driver as the SAX parser before listing; this system property
            // holds for the whole process.
            System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
            boolean canSpam =
                    intent.getBooleanExtra("canSpamNotification", false);
            downloadManager.startListing(canSpam);
        } else if (updateDownloads && downloadManager != null) {
            downloadManager.resendProgress();
        } else if (stopDownload && downloadManager != null) {
            downloadManager.cancelDownload(languageCode);
        } else if (uploading && downloadManager != null) {
            // uploads are not handled here
        } else {
            // The directories are gathered only when checkDataFiles is set. Otherwise an empty
            // list still reaches processFiles and startUpload.
            List<DownloadItem> files = new ArrayList<DownloadItem>();
            if (startHandler) {
                files.addAll(buildFileList(gameDataPath, appVersion));
            }
            if (startHandler) {
                files.addAll(buildFileList(userDataPath, appVersion));
            }
            processFiles(files);
        }

        // Do not restart the service, nor redeliver the intent,
        // if the service is killed.
        return Service.START_NOT_STICKY;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Lists only the top-level entries of one directory, tagging each with the app version. A
     * missing or empty directory yields an empty list.
     */
    private List<DownloadItem> buildFileList(String directoryPath, String appVersionName) {
        List<DownloadItem> result = new ArrayList<DownloadItem>();
        File currentDirectory     = new File(directoryPath);
        if (currentDirectory.isDirectory() &&
                currentDirectory.listFiles().length > 0) {
            for (File file : currentDirectory.listFiles()) {
                DownloadItem item = new DownloadItem();
                item.setLocalPath(file.getAbsolutePath());
                item.setAppVersion(appVersionName);
                result.add(item);
            }
        }

        return result;
    }

    /**
     * Each upload is named "<millis+1>_userData_<userId>" under "android.user.data/<version>",
     * with "-internal" appended when internal_data_col_key is true. For example, version 5.0 with
     * the flag set gives android.user.data/5.0-internal.
     */
    private void processFiles(List<DownloadItem> files) {
        if (downloadManager == null) stopSelf();
        else {
            for (DownloadItem item : files) {
                String processedPath = new StringBuilder()
                        .append(System.currentTimeMillis() + 1)
                        .append("_")
                        .append("userData_")
                        .append(userId).toString();
                StringBuilder destinationPath = new StringBuilder();
                destinationPath.append("android.user.data/");

                // Falls back to the installed version name when the intent carried no
                // appVersionName.
                String destinationDirectory = item.getAppVersion();

                if (destinationDirectory == null) {
                    destinationDirectory =
                            DeviceUtils.getVersionName(this);
                }

                destinationPath.append(destinationDirectory);

                boolean internalData = prefs.getBoolean(
                        getString(R.string.internal_data_col_key), false);

                if (internalData) destinationPath.append("-internal");

                item.setRemoteName(processedPath);
                item.setRemoteFolder(destinationPath.toString());
            }
            downloadManager.startUpload(files);
        }
    }

    /**
     * Cancels all transfers before teardown, since START_NOT_STICKY means the service is not
     * restarted to resume them.
     */
    public void onDestroy() {
        if (downloadManager != null) downloadManager.cancelAll();

        super.onDestroy();
    }

    /**
     * Download manager callback: the service stops once its work completes.
     */
    @Override public final void onFinished() {
        stopSelf();
    }

}
