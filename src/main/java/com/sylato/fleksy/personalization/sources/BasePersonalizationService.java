package com.sylato.fleksy.personalization.sources;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.personalization.PersonalizationStore;

import org.json.JSONArray;

/**
 * Base of the services that collect raw text from one source. The status summary is kept in the
 * pref named by prefKeyStringId (shown on the source's row); the collected entries go to the
 * store under rawFileName.
 */
public abstract class BasePersonalizationService extends IntentService {

    protected String rawFileName;
    protected int prefKeyStringId;
    protected int titleStringId;
    protected int notificationId;

    public BasePersonalizationService(String name) {
        super(name);
    }

    /**
     * 1 = working (with a progress notification), 2 = updated, any other value = failed.
     */
    protected void updateStatus(int status) {
        int summary = status == 1 ? R.string.preference_working_summary
                : status == 2 ? R.string.preference_updated_summary : R.string.preference_failed_summary;
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(getString(prefKeyStringId), getString(summary)).commit();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (status == 1) {
            manager.notify(notificationId, new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.fleksy_icon)
                    .setContentTitle(getString(titleStringId))
                    .setContentText(getString(summary))
                    .setProgress(0, 0, true)
                    .setOngoing(true)
                    .build());
        } else {
            manager.cancel(notificationId);
        }
    }

    /**
     * Stores the entries when the collection succeeded, then reports the result.
     */
    protected void finishCollection(JSONArray entries, boolean ok) {
        if (ok) {
            PersonalizationStore.getInstance(this).onSourceData(rawFileName, entries, System.currentTimeMillis());
        }
        updateStatus(ok ? 2 : 3);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.sylato.fleksy.personalization.update.broadcast"));
    }
}
