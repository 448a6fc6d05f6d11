package com.sylato.fleksy.languagedownload;

/**
 * Told when a DownloadManager has no transfer left.
 */
public interface DownloadCallback {
    void onFinished();
}
