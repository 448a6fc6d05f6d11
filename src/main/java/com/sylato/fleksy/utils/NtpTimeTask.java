package com.sylato.fleksy.utils;

import android.app.backup.BackupManager;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.sylato.fleksy.kb.R;

/**
 * Fetches network time once, stores it as the install time if none exists yet, then refreshes the
 * trial.
 */
final class NtpTimeTask extends AsyncTask<Void, Void, Void> {

    private TrialManager trialManager = null;
    private long         ntpTime      = 0;

    @Override
    protected final Void doInBackground(Void... params) {
        NtpClock ntpClock = new NtpClock();

        // Five-second timeout. On failure ntpTime keeps the device clock reading taken at
        // construction.
        if (ntpClock.syncWithServer(trialManager.context.getString(R.string.ntp_server), 5 * 1000)) {
            // Adds the time elapsed since the sync to the corrected time, giving network time as
            // of now.
            ntpTime =
                    ntpClock.getCorrectedTime() + SystemClock.elapsedRealtime() - ntpClock.getLastSyncElapsed();
        }

        return null;
    }

    @Override
    protected final void onPostExecute(Void aVoid) {
        persistInstallTime();
    }

    public NtpTimeTask(TrialManager trialManager) {
        super();
        this.trialManager = trialManager;
        ntpTime =
                System.currentTimeMillis();
    }

    /**
     * Cancelling still stores a time, using the construction-time clock reading.
     */
    @Override
    protected final void onCancelled() {
        persistInstallTime();
    }

    private void persistInstallTime() {
        // Store the obtained time as the installation time if none is stored yet.
        if (!trialManager.prefs.contains(this.trialManager.installTimeKey)) {
            trialManager.prefs.edit().putLong(trialManager.installTimeKey, ntpTime).commit();
            BackupManager backupManager =
                    new BackupManager(
                            trialManager.context);
            backupManager.dataChanged();
        }
        this.trialManager.refresh();
    }
}
