package com.sylato.fleksy.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.sylato.common.license.LicenseChecker;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;

import java.util.Calendar;

/**
 * Process-wide singleton tracking the trial period and the purchase and license flags. Expiry is
 * install time plus trialDays.
 */
public final class TrialManager {

    private static TrialManager instance;
    private int                 trialDays                = 30;
    private long                installTimeMillis        = 0;
    private long                expiryMillis;
    private boolean             purchased;
    private boolean             licensed;
    private int                 day, month, year;
    Context                     context;
    SharedPreferences           prefs;
    String                      installTimeKey;

    /**
     * Keeps the application context, so the singleton holds no activity. licensed defaults to true
     * until setUnlicensed stores false.
     */
    private TrialManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.trialDays = prefs.getInt(
                this.context.getString(R.string.trialPeriod), trialDays);
        this.installTimeKey =
                this.context.getString(R.string.installTime_key);
        this.licensed = prefs.getBoolean(
                this.context.getString(R.string.licensed_key), true);
        day = month = year = 0;
        loadPurchased();
        refresh();

        // Sync with NTP to obtain a trusted point in time for install.
        new NtpTimeTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static TrialManager getInstance(Context context) {
        // Locks on the class, so concurrent first calls create a single instance.
        synchronized (TrialManager.class) {
            if (instance == null) {
                instance = new TrialManager(context);
            }
            return instance;
        }
    }

    public static void init(Context context) {
        getInstance(context);
    }

    /**
     * The statics below answer for the instance made by init or getInstance.
     */
    public static boolean isTrialOver() {
        return instance.isTrialExpired();
    }

    public static long getInstallTimeSeconds() {
        return instance.installTimeMillis / 1000;
    }

    public static void loadPurchaseState(Context context) {
        getInstance(context).loadPurchased();
    }

    public static String getEncodedKey() {
        return InstallDate.getPayloadForContext(instance.context);
    }

    public final void setUnlicensed() {
        licensed = false;
        prefs.edit().putBoolean(context.getString(R.string.licensed_key), licensed).commit();
    }

    /**
     * Unlike setUnlicensed, this is not persisted, so a stored false returns on the next process
     * start.
     */
    public final void setLicensed() {
        licensed = true;
    }

    public final boolean isLicensed() {
        return licensed;
    }

    public final void loadPurchased() {
        purchased =
                PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .getBoolean(
                                context.getString(R.string.purchasedFleksy_key),
                                false);
    }

    /**
     * Days already past expiry are added on top, so the trial ends extraDays from now. For
     * example, expired 3 days ago and extended by 7 adds 10. The new length is persisted.
     */
    public final void extendTrial(int extraDays) {
        long now = System.currentTimeMillis();
        int deltaDays = now >= expiryMillis ? extraDays + (int) ((now - expiryMillis) / (3600 * 24 * 1000)) : extraDays;
        trialDays += deltaDays;
        new StringBuilder("New trial period: ").append(trialDays);
        prefs.edit().putInt(this.context.getString(R.string.trialPeriod), trialDays).commit();
        refresh();
    }

    public final boolean isTrialExpired() {
        ensureLoaded();
        // Expired only for users without access, and only after the expiry instant.
        return !hasAccess() && System.currentTimeMillis() > expiryMillis;
    }

    public final boolean isTrialEndingSoon() {
        ensureLoaded();
        // 432,000,000 ms, which still fits in an int.
        long fiveDaysMillis = 60 * 60 * 24 * 5 * 1000;
        return !hasAccess() && System.currentTimeMillis() > expiryMillis - fiveDaysMillis;
    }

    public final boolean isPurchased() {
        return purchased;
    }

    /**
     * licensed is required on every path; purchase, the paid app or free access grant access only
     * with it.
     */
    public final boolean hasAccess() {
        return (
                purchased ||
                        LicenseChecker.isPaidApp(context) ||
                        DeviceUtils.hasFreeAccess()
        ) && licensed;
    }

    public final int remainingDays() {
        return trialDays - daysSinceInstall();
    }

    /**
     * Counts whole days, truncated, e.g. 47 hours is 1 day. With no stored install time it counts
     * from now and gives 0.
     */
    public final int daysSinceInstall() {
        final long now = System.currentTimeMillis();
        long installTime = prefs.getLong(installTimeKey, 0);
        if (installTime == 0) {
            installTime = System.currentTimeMillis();
        }

        return (int) ((now - installTime) / (1000 * 3600) / 24);
    }

    /**
     * Uses installTimeMillis cached by the last refresh.
     */
    public final String formatInstallDate() {
        return FleksyUtils.formatDate("yyyy-MM-dd", installTimeMillis);
    }

    /**
     * Without a stored install time, now is used for expiry but not stored; NtpTimeTask persists a
     * time later. A new install also sets legacy_layout_key to false.
     */
    synchronized final void refresh() {

        // Check install time and current version
        long installTime = prefs.getLong(installTimeKey, 0);
        if (installTime == 0) {
            installTime = System.currentTimeMillis();
            prefs.edit().putBoolean(context.getString(R.string.legacy_layout_key), false).commit();
            if (DeviceUtils.isMeizuDevice()) {
                //apply Meizu white theme if it's a new install on Meizu
                prefs.edit().putString(
                        context.getString(R.string.themes_key),
                        context.getString(R.string.theme_name_meizu_white)
                ).commit();
            }
        } else if (129 > prefs.getInt(context.getString(R.string.versionCode_key), 0)) { //upgrading from a version before 129
            // Upgrading from a version code below 129 unlocks ANNIVERSARY; storing the current
            // version code keeps it from repeating.
            SharedPreferences.Editor editor = prefs.edit();

            AchievementUtils.showUnlock(context, Achievement.ANNIVERSARY, 1, true);

            editor.putInt(
                    context.getString(R.string.versionCode_key),
                    DeviceUtils.getVersionCode(context)
            ).commit();

        }

        this.installTimeMillis =
                installTime;
        // 24L forces long arithmetic: 30 days is 2,592,000,000 ms, which overflows an int.
        this.expiryMillis =
                this.trialDays * 24L * 60 * 60 * 1000 + this.installTimeMillis;

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(expiryMillis);
        day = c.get(Calendar.DAY_OF_MONTH);
        // Calendar months are zero-based, hence +1.
        month = c.get(Calendar.MONTH) + 1;
        year = c.get(Calendar.YEAR);
    }

    /**
     * day, month and year stay zero until refresh runs, so all three zero means not loaded.
     */
    private void ensureLoaded() {
        if (day == 0 && month == 0 && year == 0) refresh();
    }
}
