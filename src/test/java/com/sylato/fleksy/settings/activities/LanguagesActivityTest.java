package com.sylato.fleksy.settings.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.sylato.fleksy.cloud.LocalCloud;
import com.sylato.fleksy.extensionbar.ShareManager;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.keyboard.Fleksy;
import com.sylato.fleksy.keyboard.FleksyKeyboardTest;
import com.sylato.fleksy.launcher.LauncherTest;
import com.sylato.fleksy.localserver.CloudServer;
import com.sylato.fleksy.settings.languages.LanguagePackManager;
import com.sylato.fleksy.settings.languages.UserThemeManager;
import com.sylato.fleksy.settings.options.LanguagePack;
import com.sylato.fleksy.standin.StandInEngine;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.DiagnosticService;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Languages screen against the local pack server: list, download, select, update, delete. */
@RunWith(RobolectricTestRunner.class)
public class LanguagesActivityTest extends LocalCloud {

    private static final String DE = "resourceArchive-de-DE.jet";

    @Before
    public void setUp() throws Exception {
        server.putObject("languagepacks", "4013.5/" + DE, pack("4013.5", "hallo welt"));
    }

    private static byte[] pack(String version, String words) {
        return ("#version=" + version + "\n#layouts=QWERTZ\n" + words.replace(' ', '\n') + "\n").getBytes(StandardCharsets.UTF_8);
    }

    private SharedPreferences installed() {
        return app.getSharedPreferences("languagePacksOnDevice", Context.MODE_PRIVATE);
    }

    private ActivityController<LanguagesActivity> open() throws Exception {
        ActivityController<LanguagesActivity> controller = Robolectric.buildActivity(LanguagesActivity.class).setup();
        // The server's listing turns the future row of a pack into an available one.
        LocalCloud.waitFor(() -> item(controller.get(), "de-DE") != null && !item(controller.get(), "de-DE").isSelectable());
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

    private static int row(LanguagesActivity activity, String code) {
        ListAdapter adapter = list(activity).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((LanguagePack) adapter.getItem(i)).getCode().equals(code)) {
                return i;
            }
        }
        throw new AssertionError("no row " + code);
    }

    private static void tap(LanguagesActivity activity, String code) {
        int row = row(activity, code);
        list(activity).performItemClick(null, row, row);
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
    public void downloadRegistersPackAndSelectingItChangesLanguage() throws Exception {
        ActivityController<LanguagesActivity> screen = open();
        LanguagesActivity activity = screen.get();
        download(activity);
        assertEquals("4013.5", installed().getString(DE, null));
        assertTrue(new File(app.getFilesDir(), "Resources/" + DE).isFile());

        ServiceController<Fleksy> keyboard = Robolectric.buildService(Fleksy.class).create();
        tap(activity, "de-DE");
        assertEquals("de-DE", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.languageCode_key), null));
        assertTrue(item(activity, "de-DE").isSelected());
        assertEquals("4013.5", StandInEngine.get().getPackVersion());
        // Leaving the screen after a change clears the keyboard's section adapter, which reloads the pack.
        java.nio.file.Files.write(new File(app.getFilesDir(), "Resources/" + DE).toPath(), pack("4013.6", "hallo"));
        screen.pause();
        assertEquals("4013.6", StandInEngine.get().getPackVersion());
        keyboard.destroy();
        // The keyboard's statics would otherwise lead later tests' screens to this test's context.
        for (String name : new String[]{"instance", "adapter"}) {
            java.lang.reflect.Field field = Fleksy.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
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
    public void refreshOffersNewerVersionOfInstalledPack() throws Exception {
        LanguagesActivity activity = open().get();
        assertFalse(item(activity, "en-US").getSetting().isNewVersionAvailable());
        server.putObject("languagepacks", "4013.7/resourceArchive-en-US.jet", pack("4013.7", "hello"));
        activity.onMenuItemSelected(R.id.menu_refresh);
        LocalCloud.waitFor(() -> item(activity, "en-US").getSetting().isNewVersionAvailable());
        assertEquals("4013.7", item(activity, "en-US").getSetting().getLatestVersion());
        tap(activity, "en-US");
        LocalCloud.waitFor(() -> "4013.7".equals(installed().getString("resourceArchive-en-US.jet", null)));
    }

    @Test
    public void failedUpdateIsStillOffered() throws Exception {
        LanguagesActivity activity = open().get();
        server.putObject("languagepacks", "4013.7/resourceArchive-en-US.jet", "not a pack".getBytes(StandardCharsets.UTF_8));
        activity.onMenuItemSelected(R.id.menu_refresh);
        LocalCloud.waitFor(() -> item(activity, "en-US").getSetting().isNewVersionAvailable());
        tap(activity, "en-US");
        LocalCloud.waitFor(() -> !item(activity, "en-US").isDownloading());
        list(activity).getAdapter().getView(row(activity, "en-US"), null, list(activity));
        assertEquals(View.VISIBLE, item(activity, "en-US").getSelector().getChildAt(4).getVisibility());
    }

    @Test
    public void cancellingTheProgressRowStopsTheDownload() throws Exception {
        LanguagesActivity activity = open().get();
        tap(activity, "de-DE");
        ShadowApplication shadowApp = shadowOf(LocalCloud.app());
        long end = System.currentTimeMillis() + 20000;
        while (shadowApp.peekNextStartedService() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        Intent add = shadowApp.getNextStartedService();
        ListView list = list(activity);
        View progressRow = list.getAdapter().getView(row(activity, "de-DE"), null, list);
        assertNotNull(LauncherTest.findView(progressRow, ProgressBar.class, null));
        progressRow.findViewById(12345678).performClick();

        ServiceController<TransferService> transfers = Robolectric.buildService(TransferService.class, shadowApp.getNextStartedService()).create().startCommand(0, 1);
        transfers.withIntent(add).startCommand(0, 2);
        LocalCloud.waitFor(() -> !item(activity, "de-DE").isDownloading());
        assertFalse(item(activity, "de-DE").isAvailable());
        assertFalse(installed().contains(DE));
    }

    @Test
    public void diagnosticServiceDownloadsThePackNamedInItsExtras() throws Exception {
        Intent intent = new Intent(app, DiagnosticService.class).putExtra("languageCode", "de-DE").putExtra("jetVersion", "4013.5");
        DiagnosticService service = Robolectric.buildService(DiagnosticService.class, intent).create().startCommand(0, 1).get();
        LocalCloud.waitFor(() -> installed().contains(DE));
        assertEquals("4013.5", installed().getString(DE, null));
        assertTrue(new File(app.getFilesDir(), "Resources/" + DE).isFile());
        assertTrue(shadowOf(service).isStoppedBySelf());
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
        list(activity).getAdapter().getView(row(activity, "de-DE"), null, list(activity));
        View deleteIcon = item(activity, "de-DE").getSelector().getChildAt(2);
        assertEquals(View.VISIBLE, deleteIcon.getVisibility());
        deleteIcon.performClick();
        assertFalse(installed().contains(DE));
        assertFalse(new File(app.getFilesDir(), "Resources/" + DE).exists());
        assertTrue(installed().contains("resourceArchive-en-US.jet"));
    }

    @Test
    public void rtlPackLayoutsIconOffersInvertSwipes() throws Exception {
        File resources = new File(app.getFilesDir(), "Resources");
        resources.mkdirs();
        java.nio.file.Files.write(new File(resources, "resourceArchive-he-IL.jet").toPath(), pack("4013.5", "shalom"));
        installed().edit().putString("resourceArchive-he-IL.jet", "4013.5").commit();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        LanguagesActivity activity = open().get();

        tap(activity, "he-IL");
        LanguagePack he = item(activity, "he-IL");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, layoutsIcon(he).getVisibility());
        layoutsIcon(he).performClick();
        ViewGroup box = (ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom);
        LauncherTest.findView(box, CheckBox.class, null).performClick();
        assertFalse(prefs.getBoolean(app.getString(R.string.invertSwipes_key), true));
    }

    @Test
    public void layoutChosenForADownloadedPackIsTheKeyboardsLayout() throws Exception {
        server.putObject("languagepacks", "4013.5/" + DE, "#version=4013.5\n#layouts=QWERTY,AZERTY\nhallo\n".getBytes(StandardCharsets.UTF_8));
        ActivityController<LanguagesActivity> screen = open();
        LanguagesActivity activity = screen.get();
        download(activity);
        ServiceController<Fleksy> keyboard = Robolectric.buildService(Fleksy.class).create();
        keyboard.get().onCreateInputView();
        FleksyKeyboardTest.startInput(keyboard.get(), new EditText(activity));
        tap(activity, "de-DE");
        layoutsIcon(item(activity, "de-DE")).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        // Leaving the screen after a change reloads the keyboard's pack, now with the AZERTY keys.
        screen.pause();
        assertEquals(FleksyKeyboardTest.key(keyboard.get(), "e").y, FleksyKeyboardTest.key(keyboard.get(), "a").y, 0f);
        keyboard.destroy();
        for (String name : new String[]{"instance", "adapter"}) {
            java.lang.reflect.Field field = Fleksy.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private static View layoutsIcon(LanguagePack item) {
        return item.getSelector().getChildAt(1);
    }

    @Test
    public void sharedThemeLinkUploadsUnderItsHashAndOpensIntoAnImport() throws Exception {
        UserThemeManager.getInstance(app).saveTheme("{\"colors\":{\"key\":\"#ff0000\"}}", "mine");
        Activity activity = Robolectric.buildActivity(LanguagesActivity.class).setup().get();
        new ShareManager(app).shareTheme("mine", activity);
        Intent[] chooser = new Intent[1];
        LocalCloud.waitFor(() -> (chooser[0] = shadowOf(LocalCloud.app()).getNextStartedActivity()) != null);
        String url = chooser[0].getStringExtra("com.sylato.fleksy.utils.notifications.theme_url_identifier");
        String key = server.keys("sharedthemevault").iterator().next();
        byte[] shared = server.getObject("sharedthemevault", key);
        assertEquals(Hex.encodeHexString(MessageDigest.getInstance("SHA-256").digest(shared)), key);
        assertTrue(url.endsWith("?link=" + key));

        JSONObject themes = ThemeManager.getInstance(app).getUserThemes();
        themes.remove("mine");
        server.putObject("sharedthemevault", "0000", shared);
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace(key, "0000")))).setup();
        LocalCloud.waitFor(() -> app.getString(R.string.something_went_wrong_toast).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(themes.has("mine"));

        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
        LocalCloud.waitFor(() -> themes.has("mine"));
        assertEquals("#ff0000", themes.getJSONObject("mine").getJSONObject("colors").getString("key"));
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
