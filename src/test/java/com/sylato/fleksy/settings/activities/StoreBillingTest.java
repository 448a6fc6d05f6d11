package com.sylato.fleksy.settings.activities;

import static com.sylato.fleksy.settings.activities.MainAppSupport.app;
import static com.sylato.fleksy.settings.activities.MainAppSupport.loaded;
import static com.sylato.fleksy.settings.activities.MainAppSupport.openMain;
import static com.sylato.fleksy.settings.activities.MainAppSupport.scripts;
import static com.sylato.fleksy.settings.activities.MainAppSupport.storePage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;

import android.support.design.widget.NavigationView;

import com.sylato.fleksy.cloud.LocalCloud;
import com.sylato.fleksy.cloud.sync.CloudAccounts;
import com.sylato.fleksy.localserver.CloudServer;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.billing.InventoryManager;
import com.sylato.fleksy.utils.billing.iab.AuthCallbacks;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;
import com.sylato.fleksy.webstore.WebViewInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The store's billing: inventory refresh, paid and free items, restore, and badge rewards. */
@RunWith(RobolectricTestRunner.class)
public class StoreBillingTest {

    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        MainAppSupport.prepare(true, true);
        AuthCallbacks.clearPurchases();
    }

    @After
    public void tearDown() {
        AuthCallbacks.clearPurchases();
        if (server != null) {
            server.stop();
        }
    }

    /** Signs in to the cloud through the main screen's account picker, as a user does. */
    private static void signIn(MainActivity activity) {
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.user_data).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.com"));
    }

    /** Runs the main looper until the page got the given call; returns every call seen. */
    private static String awaitScript(WebView page, String call) throws Exception {
        StringBuilder seen = new StringBuilder();
        LocalCloud.waitFor(() -> seen.append(scripts(page)).indexOf(call) >= 0);
        return seen.toString();
    }

    @Test
    public void openingTheStoreRefreshesInventoryAndThePageGetsIt() throws Exception {
        server = LocalCloud.start();
        MainAppSupport.prepare(true, true);
        MainActivity activity = openMain(null);
        InventoryManager store = InventoryManager.getInstance(activity);
        // Starting and free themes are owned, paid items carry the store's price and are not owned.
        assertTrue(store.isOwnedOrPurchasedTheme("Deep Blue"));
        assertTrue(store.hasRemainingFreeThemes());
        assertEquals("$0.99", store.getItem("bundle0003").getPriceString());
        assertFalse(store.isPurchased("bundle0003"));
        assertFalse(store.isOwnedOrPurchasedTheme("Material Dark"));

        WebView page = storePage(activity, 0);
        loaded(page);
        scripts(page);
        // A refresh after the page registered (here the one that follows a cloud sign-in) reaches it.
        signIn(activity);
        String js = awaitScript(page, "freeInventoryCallback(");
        assertTrue(js, js.contains("pricesCallback(") && js.contains("purchasedCallback('{\"purchases\":[]}')"));
        assertTrue(js, js.contains("Deep Blue"));
    }

    @Test
    public void aFreeThemeAsksForTheCloudThenUsesTheFreeSlot() throws Exception {
        server = LocalCloud.start();
        MainAppSupport.prepare(true, true);
        MainActivity activity = openMain(null);
        WebView page = storePage(activity, 0);
        WebViewInterface bridge = loaded(page);
        scripts(page);
        InventoryManager store = InventoryManager.getInstance(activity);

        shadowOf(activity).clearNextStartedActivities();
        bridge.selectFreeTheme("Classical");
        assertTrue(scripts(page).contains("selectedFreeThemeResultCallback('Classical','fail')"));
        assertEquals(MainActivity.REQUEST_CODE_CHOOSE_ACCOUNT,
                shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertFalse(store.isOwnedOrPurchasedTheme("Classical"));

        signIn(activity);
        awaitScript(page, "freeInventoryCallback(");
        bridge.selectFreeTheme("Classical");
        awaitScript(page, "selectedFreeThemeResultCallback('Classical','success')");
        assertTrue(store.isOwnedOrPurchasedTheme("Classical"));
        assertFalse(store.hasRemainingFreeThemes());
        // The free slot is gone: a second free theme is refused.
        bridge.selectFreeTheme("Specialty");
        assertTrue(scripts(page).contains("selectedFreeThemeResultCallback('Specialty','fail')"));
        assertFalse(store.isOwnedOrPurchasedTheme("Specialty"));
    }

    @Test
    public void restoreToastsTheCountOrNothingToRestore() throws Exception {
        server = LocalCloud.start();
        MainAppSupport.prepare(true, true);
        CloudAccounts.setAccountEmail(app(), "ann@example.com");
        MainActivity activity = openMain(null);
        activity.findViewById(R.id.user_data).performClick();
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();

        activity.onNavigationItemSelected(drawer.findItem(R.id.nav_restore));
        String nothing = activity.getString(R.string.nothing_to_restore);
        LocalCloud.waitFor(() -> ShadowToast.showedToast(nothing));
        // A repeat tap only waits, then says the restore failed.
        activity.onNavigationItemSelected(drawer.findItem(R.id.nav_restore));
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.restore_error)));

        AuthCallbacks.setPurchase("bundle0005", null);
        MainActivity again = openMain(null);
        again.findViewById(R.id.user_data).performClick();
        drawer = ((NavigationView) again.findViewById(R.id.nav_view)).getMenu();
        again.onNavigationItemSelected(drawer.findItem(R.id.nav_restore));
        String restored = again.getString(R.string.resotred_purchases, 1);
        LocalCloud.waitFor(() -> ShadowToast.showedToast(restored));
        assertTrue(InventoryManager.getInstance(again).isPurchased("bundle0005"));
    }

    @Test
    public void inventoryRulesOwnershipAndSlots() {
        InventoryManager before = InventoryManager.getInstance(app());
        assertEquals(1, before.getTotalSlots(false));
        assertTrue(before.canAffordItem("slot0001"));
        assertFalse(before.isOwnedOrPurchasedTheme("Emerald"));

        // The stand-in store reports all slots and the bundle of bundles bought; opening the store takes them in.
        AuthCallbacks.setPurchase("slot0001", null);
        AuthCallbacks.setPurchase("slot0002", null);
        AuthCallbacks.setPurchase("bundle0008", null);
        MainActivity activity = openMain(null);
        InventoryManager store = InventoryManager.getInstance(activity);
        assertTrue(store.isPurchased("bundle0008"));
        // Owned through a bundle inside a bundle.
        assertTrue(store.isOwnedOrPurchasedTheme("Emerald"));
        assertFalse(store.isOwnedOrPurchasedTheme("Valentine"));
        // Every slot is bought: no further slot can be afforded, other items still can.
        assertEquals(store.getTotalSlots(true), store.getTotalSlots(false));
        assertFalse(store.canAffordItem("slot0001"));
        assertTrue(store.canAffordItem("bundle0005"));
        assertEquals(3, store.countPurchasedItems());
    }

    @Test
    public void aBoughtItemUnlocksOnlyWithTheRightPayload() {
        MainActivity activity = openMain(null);
        WebView page = storePage(activity, 0);
        loaded(page);
        scripts(page);
        InventoryManager store = InventoryManager.getInstance(activity);

        AuthCallbacks.setPurchase("bundle0003", "forged payload");
        activity.onPurchaseRequested("bundle0003", false);
        assertFalse(scripts(page).contains("purchaseResultCallback('bundle0003','success')"));
        assertFalse(store.isPurchased("bundle0003"));

        AuthCallbacks.setPurchase("bundle0003", null);
        activity.onPurchaseRequested("bundle0003", false);
        assertTrue(scripts(page).contains("purchaseResultCallback('bundle0003','success')"));
        assertTrue(store.isPurchased("bundle0003"));
        assertTrue(store.isOwnedOrPurchasedTheme("Material Dark"));
        assertTrue(AchievementUtils.isUnlocked(activity, Achievement.HIGH_ROLLER));

        // A free bundle never goes through the paid store.
        AuthCallbacks.setPurchase("bundle0006", null);
        activity.onPurchaseRequested("bundle0006", false);
        assertFalse(store.isPurchased("bundle0006"));
    }

    @Test
    public void badgeRewardsGrantTheirThemes() {
        MainActivity activity = openMain(null);
        InventoryManager store = InventoryManager.getInstance(activity);
        assertFalse(store.isOwnedOrPurchasedTheme("Gold Member"));

        AchievementUtils.showUnlock(activity, Achievement.MIDAS_TYPE);
        AchievementUtils.showUnlock(activity, Achievement.ANNIVERSARY);
        store.getInventoryItems();
        assertTrue(store.isOwnedOrPurchasedTheme("Gold Member"));
        assertTrue(store.isOwnedOrPurchasedTheme("Emerald"));
        assertTrue(store.isOwnedOrPurchasedTheme("Blue Journey"));
        // Rewarded themes do not use up the free theme.
        assertTrue(store.hasRemainingFreeThemes());
    }
}
