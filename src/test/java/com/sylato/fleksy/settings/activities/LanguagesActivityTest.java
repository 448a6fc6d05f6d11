package com.sylato.fleksy.settings.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sylato.fleksy.cloud.LocalCloud;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.localserver.CloudServer;
import com.sylato.fleksy.settings.languages.LanguagePackManager;
import com.sylato.fleksy.settings.options.LanguagePack;
import com.sylato.fleksy.utils.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Languages screen against the local pack server: list, download, select, update, delete. */
@RunWith(RobolectricTestRunner.class)
public class LanguagesActivityTest {

    private static final String DE = "resourceArchive-de-DE.jet";
    private CloudServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = LocalCloud.start();
        app = LocalCloud.app();
        server.putObject("languagepacks", "4013.5/" + DE, pack("4013.5", "hallo welt"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static byte[] pack(String version, String words) {
        return ("#version=" + version + "\n#layouts=QWERTZ\n" + words.replace(' ', '\n') + "\n").getBytes(StandardCharsets.UTF_8);
    }

    private SharedPreferences installed() {
        return app.getSharedPreferences("languagePacksOnDevice", Context.MODE_PRIVATE);
    }

    private ActivityController<LanguagesActivity> open() throws Exception {
        ActivityController<LanguagesActivity> controller = Robolectric.buildActivity(LanguagesActivity.class).setup();
        LocalCloud.waitFor(() -> item(controller.get(), "de-DE") != null);
        return controller;
    }

    private static ListView list(LanguagesActivity activity) {
        ViewGroup refresh = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.frame_container)).getChildAt(0);
        for (int i = 0; ; i++) {
            if (refresh.getChildAt(i) instanceof ListView) {
                return (ListView) refresh.getChildAt(i);
            }
        }
    }

    private static LanguagePack item(LanguagesActivity activity, String code) {
        ListAdapter adapter = list(activity).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            LanguagePack item = (LanguagePack) adapter.getItem(i);
            if (item.getCode().equals(code)) {
                return item;
            }
        }
        return null;
    }

    private static void tap(LanguagesActivity activity, String code) {
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((LanguagePack) list.getAdapter().getItem(i)).getCode().equals(code)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + code);
    }

    private void download(LanguagesActivity activity) throws Exception {
        tap(activity, "de-DE");
        LocalCloud.waitFor(() -> installed().contains(DE) && item(activity, "de-DE").isAvailable());
    }

    @Test
    public void listsInstalledAvailableAndFuturePacks() throws Exception {
        LanguagesActivity activity = open().get();
        assertTrue(item(activity, "en-US").isAvailable());
        LanguagePack de = item(activity, "de-DE");
        assertFalse(de.isAvailable());
        assertEquals("4013.5", de.getSetting().getLatestVersion());
        assertTrue(list(activity).getAdapter().getCount() > 2);
    }

    @Test
    public void packFailingValidationIsNotRegistered() throws Exception {
        server.putObject("languagepacks", "4013.5/" + DE, "not a pack".getBytes(StandardCharsets.UTF_8));
        LanguagesActivity activity = open().get();
        tap(activity, "de-DE");
        LocalCloud.waitFor(() -> !item(activity, "de-DE").isDownloading());
        assertFalse(installed().contains(DE));
        assertFalse(new File(app.getFilesDir(), "Resources/" + DE).exists());
    }

    @Test
    public void startChecksForUpdatesAtMostDaily() throws Exception {
        open().get();
        long checked = PreferenceManager.getDefaultSharedPreferences(app).getLong(app.getString(R.string.lastLangUpdateCheck_key), 0);
        assertTrue(checked > 0);
        server.putObject("languagepacks", "4013.5/resourceArchive-fr-FR.jet", pack("4013.5", "bonjour"));
        LanguagesActivity second = Robolectric.buildActivity(LanguagesActivity.class).setup().get();
        LocalCloud.waitFor(() -> item(second, "de-DE") != null);
        assertNull(app.getSharedPreferences("availableLanguagePacks", Context.MODE_PRIVATE).getString("resourceArchive-fr-FR.jet", null));
    }

    @Test
    public void deleteModeRemovesADownloadedPack() throws Exception {
        LanguagesActivity activity = open().get();
        download(activity);
        activity.onMenuItemSelected(R.id.menu_delete);
        View deleteIcon = new View(activity);
        deleteIcon.setTag("de-DE");
        activity.onClick(deleteIcon);
        assertFalse(installed().contains(DE));
        assertFalse(new File(app.getFilesDir(), "Resources/" + DE).exists());
        assertTrue(installed().contains("resourceArchive-en-US.jet"));
    }

    @Test
    public void versionsCompareAsNumbers() {
        assertTrue(LanguagePackManager.isNewerVersion("4013.5", "4013.10") == (4013.10f > 4013.5f));
        assertTrue(LanguagePackManager.isNewerVersion("4013.0", "4013.5"));
        assertFalse(LanguagePackManager.isNewerVersion("4013.5", "4013.5"));
        assertTrue(LanguagePackManager.isSameVersion("4013.50", "4013.5"));
    }

    @Test
    public void disabledBundledPackIsReEnabledWhenItsMd5MatchesTheETag() throws Exception {
        String en = "resourceArchive-en-US.jet";
        byte[] bundled;
        try (InputStream in = app.getAssets().open("encrypted/" + en)) {
            bundled = in.readAllBytes();
        }
        server.putObject("languagepacks", "4013.6/" + en, bundled);
        LanguagePackManager manager = LanguagePackManager.getInstance(app);
        manager.markAssetDisabled(en);
        manager.removeInstalled(en);
        assertEquals(CloudServer.md5(bundled), DeviceUtils.getAssetMd5(en, app));

        com.sylato.fleksy.cloud.download.LanguagePackManager.getInstance(app).downloadLanguage("en-US", "4013.6");
        LocalCloud.waitFor(() -> !manager.isDisabled(en));
        assertTrue(installed().contains(en));
        assertFalse(new File(app.getFilesDir(), "Resources/tempDownload-en-US.jet").exists());
    }

    @Test
    public void newMajorVersionWipesDownloadedPacks() throws Exception {
        File resources = new File(app.getFilesDir(), "Resources");
        resources.mkdirs();
        File old = new File(resources, DE);
        java.nio.file.Files.write(old.toPath(), pack("4013.5", "alt"));
        installed().edit().putString(DE, "4013.5").putString("resourceArchive-en-US.jet", "5013.0").commit();
        LanguagePackManager.getInstance(app);
        assertFalse(old.exists());
        assertFalse(installed().contains(DE));
        assertNotNull(installed().getString("resourceArchive-en-US.jet", null));
    }
}
