package com.sylato.fleksy.utils;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * Backs up the "userWordList" shared preferences file through Android's key/value backup. The
 * helper is registered under the key "prefs".
 */
public class FleksyPreferencesBackupAgent extends BackupAgentHelper {

    private String tag = "FleksyUserWordListBackupAgent";

    /**
     * Simply allocate a new SharedPreferencesBackupHelper for the user word
     * list preferences file.
     */
    @Override public void onCreate() {
        SharedPreferencesBackupHelper helper =
                new SharedPreferencesBackupHelper(this, "userWordList");
        addHelper("prefs", helper);
    }

    /**
     * Delegates unchanged to BackupAgentHelper, which runs every registered helper.
     */
    @Override public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                                   ParcelFileDescriptor newState) throws IOException {
        super.onBackup(oldState, data, newState);
    }

    @Override public void onRestore(BackupDataInput data, int appVersionCode,
                                    ParcelFileDescriptor newState) throws IOException {
        super.onRestore(data, appVersionCode, newState);
    }
}
