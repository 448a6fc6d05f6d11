/*
 * Coordinates cloud sync work through one shared instance: callers queue file downloads, item
 * queries, item updates or explicit deletions, and runSync starts a single login through
 * AmazonClientManager. When login succeeds, queued work goes to CloudSyncManager and CloudStore
 * with the returned subject, and every queue is cleared; on failure, query and update callers are
 * notified and those two queues cleared, while file names stay queued for the next run. The
 * syncInProgress flag keeps at most one login in flight.
 */
package com.sylato.fleksy.cloud.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.sylato.fleksy.cloud.backup.sync.CloudStore;
import com.sylato.fleksy.cloud.backup.sync.CloudSyncManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class SyncManager {
    private static SyncManager instance;

    /**
     * Four hours, 4 × 3,600,000 = 14,400,000 ms, the minimum gap between non-forced syncs.
     */
    private static final long syncIntervalMillis = DateUtils.HOUR_IN_MILLIS * 4;

    private CloudSyncManager dataSync;
    private CloudStore remoteSync;
    private AmazonClientManager clientManager;
    private SharedPreferences preferences;
    private Context context;

    private boolean syncInProgress = false;
    private boolean fullSyncRequested = false;

    private ArrayList<String> filesToSync = new ArrayList();
    private ArrayList<CloudStore.QueryRequest> pendingTasks = new ArrayList();
    private ArrayList<CloudStore.UpdateRequest> pendingBundles = new ArrayList();
    private ArrayList<String> explicitFilesToSync = new ArrayList();

    private SyncManager(Context context) {
        this.context = context;
        this.clientManager = new AmazonClientManager(context);
        this.dataSync = new CloudSyncManager(context, clientManager);
        this.remoteSync = new CloudStore(clientManager);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SyncManager getInstance(Context context) {
        synchronized (SyncManager.class) {
            if (instance == null) {
                // Always built from the application context, whatever context the first caller
                // passes.
                instance = new SyncManager(context.getApplicationContext());
            }
            return instance;
        }
    }

    /**
     * Sets fullSyncRequested, so the next successful login only passes these names to
     * dataSync.deleteFiles and skips the other queues.
     */
    public final void requestSync(String... files) {
        for (String file : files) {
            explicitFilesToSync.add(file);
        }
        fullSyncRequested = true;
        runSync();
    }

    public final void resetClients() {
        clientManager.reset();
    }

    public final void queueFileSync(CloudStore.QueryCallback callback, String... keys) {
        // On small screens the request is dropped and its callback is never invoked;
        // queueBundleSync behaves the same way.
        if (!DeviceUtils.isSmallScreen()) {
            pendingTasks.add(new CloudStore.QueryRequest(keys, callback));
            runSync();
        }
    }

    public final void queueBundleSync(Bundle request, CloudStore.UpdateCallback callback) {
        if (!DeviceUtils.isSmallScreen()) {
            pendingBundles.add(new CloudStore.UpdateRequest(request, callback));
            runSync();
        }
    }

    private void addFilesToSync(String... fileNames) {
        for (String fileName : fileNames) {
            if (!filesToSync.contains(fileName)) {
                filesToSync.add(fileName);
            }
        }
        runSync();
    }

    private void runSync() {
        // While a login is in flight, calls return at once and their requests wait in the queues
        // for that login's callback.
        if (!syncInProgress) {
            syncInProgress = true;
            clientManager.login(new AmazonClientManager.LoginCallback() {
                @Override
                public final void onSuccess(String email) {
                    // In a full sync the pending updates, queries and downloads are not sent, yet
                    // they are cleared below along with the deletions, and their callbacks are not
                    // invoked.
                    if (fullSyncRequested) {
                        dataSync.deleteFiles(email, explicitFilesToSync.toArray(new String[explicitFilesToSync.size()]));
                    } else {
                        // Updates are sent before queries, and queries before file downloads, each
                        // in the order queued.
                        Iterator it = pendingBundles.iterator();
                        while (it.hasNext()) {
                            CloudStore.UpdateRequest updateRequest = (CloudStore.UpdateRequest) it.next();
                            remoteSync.putItem(email, updateRequest.getValues(), updateRequest.getCallback());
                        }

                        it = pendingTasks.iterator();
                        while (it.hasNext()) {
                            CloudStore.QueryRequest queryRequest = (CloudStore.QueryRequest) it.next();
                            remoteSync.getItem(email, queryRequest.getKeys(), queryRequest.getCallback());
                        }

                        it = filesToSync.iterator();
                        while (it.hasNext()) {
                            String fileName = (String) it.next();
                            dataSync.downloadFile(fileName, email);
                        }
                    }

                    filesToSync.clear();
                    pendingTasks.clear();
                    pendingBundles.clear();
                    explicitFilesToSync.clear();
                    syncInProgress = false;
                    fullSyncRequested = false;
                }

                @Override
                public final void onError(Exception e) {
                    // e can be null when LoginTask finished without a provider; update callbacks
                    // receive it unchanged.
                    Iterator it = pendingTasks.iterator();
                    while (it.hasNext()) {
                        CloudStore.QueryCallback callback = ((CloudStore.QueryRequest) it.next()).getCallback();
                        callback.onNotFound();
                    }

                    it = pendingBundles.iterator();
                    while (it.hasNext()) {
                        CloudStore.UpdateCallback updateCallback = ((CloudStore.UpdateRequest) it.next()).getCallback();
                        updateCallback.onFailure(e);
                    }

                    pendingTasks.clear();
                    pendingBundles.clear();
                    syncInProgress = false;
                    // filesToSync and explicitFilesToSync are kept, and the full-sync flag is
                    // restored only if deletions are still pending, so the next successful run
                    // retries them.
                    fullSyncRequested = !explicitFilesToSync.isEmpty();
                }
            });
        }
    }

    /**
     * Deduplicates without starting a run, letting syncFilesIfDue add several names before a
     * single runSync.
     */
    private void addFileToSync(String fileName) {
        if (!filesToSync.contains(fileName)) {
            filesToSync.add(fileName);
        }
    }

    public final void syncDefaultFiles(boolean force, boolean mobileNetworkAllowed) {
        // Same names as signIn requests, minus store.json.
        syncFilesIfDue(force, mobileNetworkAllowed, new String[]{"user_dictionary.json", "auto_learned.json",
                "achievements.json", "extensions_backup.json"});
    }

    public final void syncFilesIfDue(boolean force, boolean mobileNetworkAllowed, String... fileNames) {
        if (!DeviceUtils.isSmallScreen()) {
            String lastSyncTimestampKey = context.getString(R.string.cloud_last_sync_timestamp_key);
            // A missing timestamp reads as 0, so the first non-forced check always passes the
            // interval test.
            long lastSyncTimestamp = preferences.getLong(lastSyncTimestampKey, 0L);
            long currentTimestamp = System.currentTimeMillis();
            // Example: last sync at 10:00 and now 13:00 gives three hours, under four, so only
            // force lets it proceed; the network and sign-in checks apply even when forced.
            if ((force || currentTimestamp - lastSyncTimestamp > syncIntervalMillis) &&
                    DeviceUtils.isNetworkAvailable(mobileNetworkAllowed, context, false) &&
                    CloudAccounts.isSignedIn(context)) {
                // The timestamp is saved before the run starts, so a login that later fails still
                // delays the next non-forced attempt by four hours.
                preferences.edit().putLong(lastSyncTimestampKey, currentTimestamp).commit();
                for (String fileName : fileNames) {
                    addFileToSync(fileName);
                }
                runSync();
            }
        }
    }
}
