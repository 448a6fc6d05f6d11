package com.sylato.fleksy.settings.activities;

import static com.sylato.fleksy.settings.activities.MainAppSupport.app;
import static com.sylato.fleksy.settings.activities.MainAppSupport.loaded;
import static com.sylato.fleksy.settings.activities.MainAppSupport.openMain;
import static com.sylato.fleksy.settings.activities.MainAppSupport.scripts;
import static com.sylato.fleksy.settings.activities.MainAppSupport.storePage;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.billing.InventoryManager;
import com.sylato.fleksy.utils.billing.iab.AuthCallbacks;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The store's billing: paid items and their payload, and badge rewards. */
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
