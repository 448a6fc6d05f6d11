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

import android.webkit.WebView;

import com.sylato.fleksy.cloud.LocalCloud;
import com.sylato.fleksy.cloud.sync.CloudAccounts;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.localserver.CloudServer;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The store's billing: inventory refresh, paid and free items, restore and rewards. */
@RunWith(RobolectricTestRunner.class)
public class StoreBillingTest {

    @Before
    public void setUp() throws Exception {
        MainAppSupport.prepare(true, true);
        AuthCallbacks.clearPurchases();
    }

    @After
    public void tearDown() {
        AuthCallbacks.clearPurchases();
    }

    private static void restore(MainActivity activity) {
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_restore));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void refreshPricesPaidItemsOwnsStartingThemesAndRestoresWhatTheStoreHolds() {
        MainActivity activity = openMain(null);
        WebView page = storePage(activity, 0);
        loaded(page);
        scripts(page);
        InventoryManager store = InventoryManager.getInstance(activity);
        assertEquals("$0.99", store.getItem("bundle0003").getPriceString());
        assertEquals("USD", store.getItem("bundle0003").getCurrencyCode());
        assertFalse(store.isPurchased("bundle0003"));
        assertTrue(store.isOwnedOrPurchasedTheme("Deep Blue"));
        assertFalse(store.isOwnedOrPurchasedTheme("Valentine"));

        restore(activity);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.nothing_to_restore)));
        String js = scripts(page);
        assertTrue(js, js.contains("purchasedCallback("));
        assertTrue(js, js.contains("freeInventoryCallback("));

        AuthCallbacks.setPurchase("bundle0005", null);
        restore(activity);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.resotred_purchases, 1)));
        assertTrue(store.isPurchased("bundle0005"));
        assertTrue(store.isOwnedOrPurchasedTheme("Valentine"));
        assertTrue(scripts(page).contains("purchasedCallback('{\"purchases\":[\"bundle0005\"]}')"));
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
    public void slotsAreAffordableUntilAllAreOwned() {
        MainActivity activity = openMain(null);
        InventoryManager store = InventoryManager.getInstance(activity);
        assertEquals(1, store.getTotalSlots(false));
        assertTrue(store.canAffordItem("slot0001"));
        assertTrue(store.canAffordItem("bundle0003"));

        for (String sku : new String[] {"slot0001", "slot0002", "bundle0008"}) {
            AuthCallbacks.setPurchase(sku, null);
        }
        restore(activity);
        assertTrue(store.isPurchased("slot0001") && store.isPurchased("slot0002") && store.isPurchased("bundle0008"));
        assertEquals(store.getTotalSlots(true), store.getTotalSlots(false));
        assertFalse(store.canAffordItem("slot0002"));
        assertTrue(AchievementUtils.isUnlocked(activity, Achievement.PRIVATE_CLUB));
        // The nested bundle owns the themes of the bundles it holds.
        assertTrue(store.isOwnedOrPurchasedTheme("Emerald"));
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

    @Test
    public void aFreeThemeNeedsACloudAccountAndUsesTheFreeSlot() throws Exception {
        CloudServer server = LocalCloud.start();
        try {
            MainAppSupport.prepare(true, true);
            MainActivity activity = openMain(null);
            WebView page = storePage(activity, 0);
            WebViewInterface bridge = loaded(page);
            scripts(page);
            InventoryManager store = InventoryManager.getInstance(activity);

            bridge.selectFreeTheme("Valentine");
            assertTrue(scripts(page).contains("selectedFreeThemeResultCallback('Valentine','fail')"));
            assertEquals(MainActivity.REQUEST_CODE_CHOOSE_ACCOUNT,
                    shadowOf(activity).getNextStartedActivityForResult().requestCode);

            CloudAccounts.setAccountEmail(activity, "someone@example.com");
            bridge.selectFreeTheme("Valentine");
            LocalCloud.waitFor(() -> store.isOwnedOrPurchasedTheme("Valentine"));
            assertTrue(scripts(page).contains("selectedFreeThemeResultCallback('Valentine','success')"));
            assertFalse(store.hasRemainingFreeThemes());

            bridge.selectFreeTheme("Emerald");
            assertTrue(scripts(page).contains("selectedFreeThemeResultCallback('Emerald','fail')"));
        } finally {
            server.stop();
        }
    }
}
