package com.sylato.fleksy.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sylato.fleksy.kb.R;
import com.sylato.license.check.LicenseChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrialTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Singletons.resetAll();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private TrialManager startWithInstallDaysAgo(int days) throws Exception {
        Singletons.resetAll();
        prefs.edit().putLong(app.getString(R.string.installTime_key), System.currentTimeMillis() - days * DAY - 60000)
                .putInt(app.getString(R.string.versionCode_key), 213).commit();
        TrialManager.init(app);
        return TrialManager.getInstance(app);
    }

    @Test
    public void aNewInstallIsWithinTheTrial() {
        TrialManager.init(app);
        TrialManager trial = TrialManager.getInstance(app);

        assertFalse(trial.hasAccess());
        assertFalse(trial.isTrialExpired());
        assertFalse(TrialManager.isTrialOver());
        assertFalse(trial.isTrialEndingSoon());
        assertEquals(30, trial.remainingDays());
    }

    @Test
    public void theTrialExpiresAfterItsDaysAndCanBeExtended() throws Exception {
        TrialManager trial = startWithInstallDaysAgo(27);
        assertFalse(trial.isTrialExpired());
        assertTrue(trial.isTrialEndingSoon());

        trial = startWithInstallDaysAgo(31);
        assertTrue(trial.isTrialExpired());
        assertEquals(-1, trial.remainingDays());

        trial.extendTrial(7);
        assertFalse(trial.isTrialExpired());
        assertEquals(38, prefs.getInt(app.getString(R.string.trialPeriod), 0));
        assertEquals(7, trial.remainingDays());
    }

    @Test
    public void aPurchaseGivesAccessUntilTheInstallIsUnlicensed() throws Exception {
        TrialManager trial = startWithInstallDaysAgo(40);
        prefs.edit().putBoolean(app.getString(R.string.purchasedFleksy_key), true).commit();
        assertFalse(trial.hasAccess());

        TrialManager.loadPurchaseState(app);
        assertTrue(trial.hasAccess());
        assertFalse(trial.isTrialExpired());

        trial.setUnlicensed();
        assertFalse(trial.hasAccess());
        assertTrue(trial.isTrialExpired());
        trial = startWithInstallDaysAgo(40);
        assertFalse(trial.isLicensed());
        assertFalse(trial.hasAccess());
    }

    @Test
    public void anUnsignedInstallPassesNoLicenceCheck() {
        Context paidVariant = new ContextWrapper(app) {
            @Override public Context getApplicationContext() { return this; }
            @Override public String getPackageName() { return "com.sylato.fleksy.keyboard"; }
        };
        assertFalse(LicenseChecker.isValid(app));
        assertFalse(com.sylato.common.license.LicenseChecker.isPaidApp(paidVariant));
        assertFalse(FLVars.getLastPartOfPublicKey(app).startsWith("/KiQ"));
    }
}
