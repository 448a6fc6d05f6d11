package com.sylato.fleksy.languagedownload;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.sylato.fleksy.api.ResourceArchives;
import com.sylato.fleksy.cloud.cognito.CognitoCredentialsManager;
import com.sylato.fleksy.cloud.download.LanguagePackManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * DiagnosticService's transfers. Language packs go through the app's pack downloader (which
 * validates and registers them); data files are uploaded with awsHolder. The callback runs once
 * nothing is left in flight.
 */
public class DownloadManager implements LanguagePackManager.DownloadListener {

    public final AmazonS3Client awsHolder;
    private final Context context;
    private final DownloadCallback callback;
    private TransferUtility transfers;
    private final Set<String> downloads = new HashSet<>();
    private final List<Integer> uploads = new ArrayList<>();

    public DownloadManager(Context context, DownloadCallback callback) {
        this.context = context;
        this.callback = callback;
        awsHolder = new AmazonS3Client(CognitoCredentialsManager.getInstance(context));
    }

    public static String getOrCreateUuid(SharedPreferences prefs) {
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    private LanguagePackManager downloader() {
        return LanguagePackManager.getInstance(context);
    }

    public void startDownload(DownloadItem item, boolean automatic) {
        String code = ResourceArchives.extractLanguageCode(item.getArchiveName());
        downloads.add(code);
        downloader().addListener(this);
        downloader().downloadLanguage(code, item.getVersion());
    }

    @Override
    public void onItemChanged(com.sylato.fleksy.cloud.download.DownloadItem item) {
        TransferState state = item.getState();
        if (item.isResource() && (state == TransferState.COMPLETED || state == TransferState.FAILED
                || state == TransferState.CANCELED) && downloads.remove(item.getCode())) {
            finishIfIdle();
        }
    }

    /** Lists the packs on the server; the registry stores what it finds. */
    public void startListing(boolean canSpam) {
        com.sylato.fleksy.settings.languages.LanguagePackManager.getInstance(context).checkForUpdates();
        finishIfIdle();
    }

    public void resendProgress() {
        downloader().updateAllProgress();
    }

    public void cancelDownload(String code) {
        downloader().cancelDownload(code);
    }

    public void startUpload(List<DownloadItem> files) {
        if (transfers == null) {
            transfers = new TransferUtility(awsHolder, context);
        }
        for (DownloadItem item : files) {
            TransferObserver observer = transfers.upload(item.getRemoteFolder(), item.getRemoteName(), new File(item.getLocalPath()));
            uploads.add(observer.getId());
            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    if (state == TransferState.COMPLETED || state == TransferState.FAILED || state == TransferState.CANCELED) {
                        uploads.remove(Integer.valueOf(id));
                        finishIfIdle();
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                }

                @Override
                public void onError(int id, Exception ex) {
                }
            });
        }
        finishIfIdle();
    }

    public void cancelAll() {
        for (String code : new ArrayList<>(downloads)) {
            cancelDownload(code);
        }
        for (Integer id : new ArrayList<>(uploads)) {
            transfers.cancel(id);
        }
    }

    private void finishIfIdle() {
        if (downloads.isEmpty() && uploads.isEmpty()) {
            downloader().removeListener(this);
            callback.onFinished();
        }
    }
}
