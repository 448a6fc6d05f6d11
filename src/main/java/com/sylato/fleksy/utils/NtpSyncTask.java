/*
 * Fetches network time in the background and, whether the task completes or is cancelled, stores
 * it as the install time if none is saved yet. It then requests a backup and passes the saved
 * value to TrialManager.
 */
package com.sylato.fleksy.utils;

import android.app.backup.BackupManager;
import android.os.AsyncTask;
import android.os.SystemClock;

final class NtpSyncTask extends AsyncTask {
    final TrialManager manager;
    private long syncedTime = 0;

    public NtpSyncTask(TrialManager manager) {
        super();
        this.manager = manager;
        // The wall clock is the fallback value if the NTP request fails or never runs.
        this.syncedTime = System.currentTimeMillis();
    }

    @Override protected final Object doInBackground(Object... objects) {
        NtpClient ntpClient = new NtpClient();
        boolean success = ntpClient.requestTime("pool.ntp.org");
        if (success) {
            syncedTime = SystemClock.elapsedRealtime() + ntpClient.offsetMillis - ntpClient.lastSyncElapsed;
        }
        return null;
    }

    @Override protected final void onPostExecute(Object o) {
        saveInstallTime();
    }

    @Override protected final void onCancelled() {
        saveInstallTime();
    }

    private void saveInstallTime() {
        // An existing install time is never overwritten, so only the first save takes effect.
        if (!manager.prefs.contains(manager.installTimeKey)){
            manager.prefs.edit()
                    .putLong(manager.installTimeKey, syncedTime)
                    .commit();

            //request a backup
            new BackupManager(manager .context).dataChanged();
        }

        TrialManager.setInstallTime(manager.prefs.getLong(manager.installTimeKey, 0));
    }
}
