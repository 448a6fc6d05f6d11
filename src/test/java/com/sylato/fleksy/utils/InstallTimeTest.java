package com.sylato.fleksy.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.unlock.AchievementUtils;
import com.sylato.fleksy.utils.unlock.Achievement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class InstallTimeTest {

    private static final long DAY = 24L * 60 * 60 * 1000;
    // What the local time server answers: ten days and an hour before the device clock
    private static final long SERVER_TIME = System.currentTimeMillis() - 10 * DAY - 3600000;

    private Application app;
    private SharedPreferences prefs;
    private String installTimeKey;
    private DatagramSocket timeServer;
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        Singletons.resetAll();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        installTimeKey = app.getString(R.string.installTime_key);
    }

    @After
    public void tearDown() {
        if (timeServer != null) timeServer.close();
    }

    /** A minimal SNTP server on the host and port of the ntp_server setting. */
    private void startTimeServer() throws Exception {
        String[] server = app.getString(R.string.ntp_server).split(":");
        timeServer = new DatagramSocket(Integer.parseInt(server[1]), InetAddress.getByName(server[0]));
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[48];
            while (!timeServer.isClosed()) {
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    timeServer.receive(request);
                    byte[] answer = new byte[48];
                    answer[0] = 0x1C; // version 3, mode 4 (server)
                    long seconds = SERVER_TIME / 1000 + 2208988800L;
                    for (int i = 3; i >= 0; i--) {
                        answer[40 + i] = (byte) seconds;
                        seconds >>= 8;
                    }
                    timeServer.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                    requests.incrementAndGet();
                } catch (Exception e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** A fresh install: the launch bookkeeping runs, then the trial starts and asks the time server. */
    private TrialManager freshInstall() throws Exception {
        InstallDate.getInstance(app);
        TrialManager.init(app);
        assertFalse(prefs.contains(installTimeKey));
        long end = System.currentTimeMillis() + 10000;
        while (!prefs.contains(installTimeKey) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return TrialManager.getInstance(app);
    }

    @Test
    public void theTimeServersAnswerIsStoredAsTheInstallTimeAndTheTrialCountsFromIt() throws Exception {
        startTimeServer();
        TrialManager trial = freshInstall();
        assertTrue(requests.get() > 0);
        assertEquals(SERVER_TIME, prefs.getLong(installTimeKey, 0), 60000);
        assertEquals(20, trial.remainingDays());
        assertFalse(AchievementUtils.isUnlocked(app, Achievement.ANNIVERSARY));
    }

    @Test
    public void withoutATimeServerTheDeviceClockIsUsed() throws Exception {
        long before = System.currentTimeMillis();
        TrialManager trial = freshInstall();
        assertTrue(prefs.getLong(installTimeKey, 0) >= before);
        assertEquals(30, trial.remainingDays());
    }

    @Test
    public void anUpgradeFromAnOldVersionUnlocksTheAnniversaryOnce() {
        prefs.edit().putLong(installTimeKey, 1434369600000L).putInt(app.getString(R.string.versionCode_key), 100).commit();

        InstallDate installDate = InstallDate.getInstance(app);

        assertTrue(AchievementUtils.isUnlocked(app, Achievement.ANNIVERSARY));
        assertFalse(AchievementUtils.isUnlocked(app, Achievement.EXECUTIVE_PRODUCER));
        assertEquals(213, prefs.getInt(app.getString(R.string.versionCode_key), 0));
        assertEquals(1434369600000L, prefs.getLong(installTimeKey, 0));
        assertEquals("2015-06-15", installDate.getFormattedInstallDate());
    }
}
