/*
 * Tracks which store items the keyboard has bought, owns by default or gets for free. It combines
 * a catalog read from inventory.json, grant rules read from starting_inventory.json, and three
 * preference files. The constructor loads the catalog into a read-only map keyed by SKU.
 * applyStartingInventory then rebuilds the free-item list from config, achievements, device checks
 * and stored free unlocks; getInventoryItems and processInventory rerun it so the list stays
 * current. Store purchase records pass through handlePurchase, which persists a per-SKU flag, then
 * feed cloud sync, analytics and up to two WebStoreListener callbacks. Callers reach the single
 * instance through getInstance.
 */
package com.sylato.fleksy.utils.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.sylato.fleksy.cloud.backup.sync.CloudStore;
import com.sylato.fleksy.cloud.sync.CloudAccounts;
import com.sylato.fleksy.cloud.sync.SyncManager;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.InstallDate;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.billing.iab.AuthSession;
import com.sylato.fleksy.utils.billing.iab.ItemRecord;
import com.sylato.fleksy.utils.billing.iab.PurchaseRecord;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;
import com.sylato.fleksy.webstore.WebStoreListener;
import com.sylato.variants.PackageVariants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryManager {
  /**
   * Expected developer payload: isTestSku accepts a purchase only when its payload is null or
   * equal to this value.
   */
  private static String devPayloadMarker = "1keE8aB7b4758IA30K5793q1";
  /**
   * SKU whose purchased flag isPurchased reads from the default preferences under
   * purchasedFleksy_key instead of from storePrefs.
   */
  private static String brand = "fleksy";
  private static InventoryManager sharedInstance;
  /**
   * The primary listener receives every callback kind, including onUpdateInventoryJSON, which the
   * secondary never gets.
   */
  private WebStoreListener primaryListener;
  private WebStoreListener secondaryListener;
  /**
   * Maps each SKU to a boolean purchased flag, and also holds the chosen free theme under the
   * free_theme_key string.
   */
  private SharedPreferences storePrefs;
  /**
   * Keys are SKUs unlocked for free and values are empty strings; only the keys are ever read
   * back.
   */
  private SharedPreferences freeItemsPrefs;
  private JSONObject startingInventory;
  /**
   * Default themes from ThemeManager, fixed at construction; isOwned is a plain key-presence test
   * on this object.
   */
  private JSONObject ownedJson;
  /**
   * Free items rebuilt by each applyStartingInventory call; the live list itself is handed to
   * callers and listeners.
   */
  private List<ProductDetails> inventoryItems;
  private SharedPreferences defaultPrefs;
  private JSONObject inventoryJson;
  /**
   * Milliseconds since the epoch of the last completed purchase; 0 means none has been recorded.
   */
  private long lastPurchaseTime;
  private Context appContext;
  /**
   * Catalog SKU chosen as the free theme; countPurchasedItems leaves it out of the total when only
   * its stored flag is set.
   */
  private String freeThemeSku;
  private String packageName;
  /**
   * Base number of extension slots, added before catalog or purchased slots in getTotalSlots.
   */
  public int startingExtensionSlots = 0;
  /**
   * Free-theme allowance: set from config when that key is present, then raised by one for each
   * granted theme that was not already held.
   */
  public int startingFreeThemes = 0;
  private final Map<String, ProductDetails> itemsBySku;
  /**
   * For packages other than the default one, any unlocked achievement in this list triggers the
   * EXECUTIVE_PRODUCER unlock.
   */
  private Achievement[] achievementOrder = new Achievement[] {
    Achievement.ANNIVERSARY,
    Achievement.VALENTINES, Achievement.MIDAS_TYPE,
    Achievement.SNAPSHOT, Achievement.SPEED_GAME_BRONZE,
    Achievement.SPEED_GAME_SILVER, Achievement.SPEED_GAME_GOLD,
    Achievement.SPEED_GAME_PLATINUM, Achievement.WORLDS_FASTEST,
    Achievement.FREE_FLEKSY, Achievement.KING_OF_KEYBOARDS,
    Achievement.GESTURE_WIZARD, Achievement.GOLD_CARD
  };

  /**
   * Order matters here: the catalog map, the free-item list and ownedJson must all exist before
   * applyStartingInventory runs, because its grant and ownership checks read each of them.
   */
  private InventoryManager(final Context context) {
    // Keeps the application context so the long-lived singleton does not hold on to the caller's
    // context.
    appContext = context.getApplicationContext();
    storePrefs = context.getSharedPreferences("storePreferences", Context.MODE_PRIVATE);
    freeItemsPrefs = context.getSharedPreferences("freeItemsPreferences", Context.MODE_PRIVATE);
    defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    lastPurchaseTime = defaultPrefs.getLong("lastPurchaseTime", 0);
    freeThemeSku =  storePrefs.getString(context.getString(R.string.free_theme_key), null);
    itemsBySku = loadInventory();
    packageName = DeviceUtils.getPackageName2(context);
    inventoryItems = new ArrayList<>();
    ownedJson = ThemeManager.getInstance(context).getDefaultThemes();
    try {
      // A parse error is swallowed, so startingInventory keeps whatever value it had before.
      startingInventory = new JSONObject(FleksyUtils.readAssetOrFile(appContext, "starting_inventory.json"));
    } catch (JSONException ignored) {
    }
    applyStartingInventory();
  }

  /**
   * Creates the instance lazily under the class lock; the context argument only matters on the
   * first call.
   */
  static public InventoryManager getInstance(final Context context) {
    synchronized (InventoryManager.class) {
      if (sharedInstance == null) {
        sharedInstance = new InventoryManager(context);
      }
      return sharedInstance;
    }
  }

  // Accepts purchases without a developer payload or with the expected one.
  private static boolean isTestSku(final PurchaseRecord purchase) {
    // Trace: a null payload gives true, a payload equal to devPayloadMarker gives true, any other
    // payload gives false, and a null record gives false.
    return ((purchase != null && purchase.getDeveloperPayload() == null) ||
        ((purchase != null && purchase.getDeveloperPayload() != null)
            ? devPayloadMarker.equals(purchase.getDeveloperPayload())
            : false));
  }

  /**
   * Re-reads the starting config and rebuilds the free items, repeating the constructor's final
   * steps.
   */
  private void reloadStartingInventory() {
    try {
      startingInventory = new JSONObject(FleksyUtils.readAssetOrFile(appContext, "starting_inventory.json"));
    } catch (JSONException ignored) {
    }
    applyStartingInventory();
  }

  /**
   * Builds one ProductDetails per entry of the "inventory" array. Each entry must have a "key"
   * string, and every other field is optional. A JSONException is logged and ends the loop, so
   * items parsed before the error are kept.
   */
  private Map<String, ProductDetails> loadInventory() {
    final Map<String, ProductDetails> items = new HashMap<>();
    JSONArray array;
    JSONObject item;
    ProductDetails pd;
    String sku;

    try {
      final String json = FleksyUtils.readAssetOrFile(appContext, "inventory.json");

      inventoryJson = new JSONObject(json);
      array = inventoryJson.getJSONArray("inventory");
      for (Integer i = 0; i < array.length(); i++) {
        item = array.getJSONObject(i);
        sku = item.getString("key");
        pd = new ProductDetails();
        pd.setSku(sku);

        if (item.has("name")) {
          pd.setTitle(item.getString("name"));
        }

        if (item.has("kind_of_box")) {
          pd.setDescription(item.getString("kind_of_box"));
        }

        if (item.has("unlocks_keys")) {
          // unlocks_keys become the SKUs this item grants; itemContainsKey follows them
          // recursively when one of them is itself a catalog SKU.
          pd.loadSkus(item.getJSONArray("unlocks_keys"));
        }

        if (item.has("branded_info")) {
          pd.setRawJson(item.getJSONObject("branded_info"));
        }

        if (item.has("price")) {
          // Any price value other than exactly "free" leaves the item non-free.
          pd.setFree("free".equals(item.getString("price")));
        }

        // These three bundles must be priced "free". A violation is only logged, and the item is
        // still added to the map below.
        if ((sku.equals("bundle0006") || sku.equals("bundle0007") || sku.equals("bundle0018"))) {
          Exception e = null;
          if (!item.has("price")) {
            e = new Exception("Free SKU doesnt have price key!" + item.toString());
          } else if (!"free".equals(item.getString("price"))) {
            e = new Exception("Price is not equals to FREE" + item.toString());
          }

          if (e != null) {
            EventTracker.getInstance(appContext);
            EventTracker.logException(e);
          }
        }

        items.put(sku, pd);
      }
    } catch (final JSONException e) {
      EventTracker.getInstance(appContext);
      EventTracker.logException(e);
    }

    // The map cannot be modified, but the ProductDetails inside it can: updatePrices and
    // handlePurchase change them in place.
    return Collections.unmodifiableMap(items);
  }

  /**
   * Synchronized on the instance; clears and rebuilds inventoryItems. Config grants run first,
   * then achievement and device grants, then the stored free SKUs are turned into list entries.
   * Example: starting_themes ["t"] with t not held raises the allowance by 1, stores t in
   * freeItemsPrefs, and the final loop adds ProductDetails("t", true).
   */
  synchronized private void applyStartingInventory() {
    inventoryItems.clear();

    try {
      if (startingInventory.has("starting_extension_slots")) {
        startingExtensionSlots = startingInventory.getInt("starting_extension_slots");
      }

      if (startingInventory.has("starting_free_themes")) {
        startingFreeThemes = startingInventory.getInt("starting_free_themes");
      }

      if (startingInventory.has("starting_themes")) {
        final JSONArray starting_themes = startingInventory.getJSONArray("starting_themes");
        for (int i = 0, n = starting_themes.length(); i < n; i++) {
          final String sku = starting_themes.getString(i);

          // The allowance is raised only when the theme is not already held through a purchase,
          // the free list or the user's themes.
          if (!isOwnedOrPurchasedTheme(sku)) {
            startingFreeThemes += 1;
          }
          unlockFreeItem(sku);
        }
      }

      // Entries under "packages" are keyed by this app's package name; their starting_skus are
      // written as purchased flags, not as free items.
      if (startingInventory.has("packages")) {
        final JSONObject starting_pkgs = startingInventory.getJSONObject("packages");
        final String pkg = DeviceUtils.getPackageName2(appContext);
        if (starting_pkgs.has(pkg)) {
          final JSONObject starting_pkg = starting_pkgs.getJSONObject(pkg);
          if (starting_pkg.has("starting_skus")) {
            grantSkusFrom(starting_pkg.getJSONArray("starting_skus"));
          }
        }
      }

      // Partner devices receive the partner starting_skus as purchased flags in the same way.
      if (DeviceUtils.isPartnerDevice() && startingInventory.has("partners")) {
        final JSONObject starting_partners = startingInventory.getJSONObject("partners");
        if (starting_partners.has("starting_skus")) {
          grantSkusFrom(starting_partners.getJSONArray("starting_skus"));
        }
      }

    } catch (final JSONException ignored) {
    }

    // Non-default packages get Executive Producer once any of the listed achievements is unlocked.
    if (InstallDate.getInstance(appContext).isNotDefaultPackage()
            && !AchievementUtils.isUnlocked(appContext, Achievement.EXECUTIVE_PRODUCER)) {
      for (Achievement a : achievementOrder) {
        if (AchievementUtils.isUnlocked(appContext, a)) {
          AchievementUtils.showUnlock(appContext, Achievement.EXECUTIVE_PRODUCER);
          break;
        }
      }
    }
    // Each achievement theme adds to the allowance only when unlockFreeItem wrote a new entry.
    // Example: MIDAS_TYPE unlocked and the gold theme not held gives +1, while a theme already
    // held gives +0.
    if (AchievementUtils.isUnlocked(appContext, Achievement.MIDAS_TYPE)) {
      startingFreeThemes += (unlockFreeItem(appContext.getString(R.string.theme_name_gold_member)) ? 1 : 0);
    }

    if (AchievementUtils.isUnlocked(appContext, Achievement.TASTE_THE_RAINBOW)) {
      startingFreeThemes += (unlockFreeItem(appContext.getString(R.string.theme_name_classical)) ? 1 : 0);
    }

    if (AchievementUtils.isUnlocked(appContext, Achievement.TASTE_MORE_RAINBOW)) {
      startingFreeThemes += (unlockFreeItem(appContext.getString(R.string.theme_name_specialty)) ? 1 : 0);
    }

    if (AchievementUtils.isUnlocked(appContext, Achievement.VALENTINES)) {
      startingFreeThemes += (unlockFreeItem(appContext.getString(R.string.theme_name_valentine)) ? 1 : 0);
    }

    if (AchievementUtils.isUnlocked(appContext, Achievement.RANK1)) {
      startingFreeThemes += (unlockFreeItem(appContext.getString(R.string.theme_name_material_dark)) ? 1 : 0);
    }

    // RANK2 grants two themes, so it can add up to 2.
    if (AchievementUtils.isUnlocked(appContext, Achievement.RANK2)) {
      startingFreeThemes += (unlockFreeItem(appContext.getString(R.string.theme_name_emerald)) ? 1 : 0);
      startingFreeThemes += (unlockFreeItem(appContext.getString(R.string.theme_name_blue_journey)) ? 1 : 0);
    }

    if (AchievementUtils.isUnlocked(appContext, Achievement.RANK3)) {
      startingFreeThemes += (unlockFreeItem(appContext.getString(R.string.theme_name_chameleon)) ? 1 : 0);
    }

    // Re-read on every rebuild so that a free-theme choice saved after construction takes effect.
    freeThemeSku = storePrefs.getString(appContext.getString(R.string.free_theme_key), null);

    if (freeThemeSku != null) {
      final ProductDetails pd = itemsBySku.get(freeThemeSku);
      if (pd != null) {
        // Only the first SKU that the chosen item unlocks is granted.
        unlockFreeItem(pd.getSkus().get(0));
      }
    }

    if (DeviceUtils.isMeizuDevice()) {
      startingFreeThemes += (unlockFreeItem(appContext.getString(R.string.theme_name_meizu_white)) ? 1 : 0);
    }

    // The anniversary bundles go straight into inventoryItems and are not written to
    // freeItemsPrefs, so they are re-added on every rebuild.
    if (AchievementUtils.isUnlocked(appContext, Achievement.ANNIVERSARY)) {
      grantBundle("bundle0006");
      grantBundle("bundle0007");
    }

    // Every stored free SKU, whether written during this call or an earlier one, becomes a free
    // list entry.
    for (Map.Entry<String,?> entry: freeItemsPrefs.getAll().entrySet()) {
      inventoryItems.add(new ProductDetails(entry.getKey(), true));
    }
  }

  /**
   * Writes a purchased flag for each SKU. A non-string entry throws and ends the caller's config
   * try block.
   */
  private void grantSkusFrom(final JSONArray skus) throws JSONException {
    for (int i = 0; i < skus.length(); i++) {
      final String key = skus.getString(i);
      markPurchased(key);
    }
  }

  /**
   * Adds each SKU unlocked by the bundle as a free item; the bundle SKU is expected to be in the
   * catalog.
   */
  private void grantBundle(final String bundleSku) {
    ProductDetails bundle = itemsBySku.get(bundleSku);
    for (String sku : bundle.getSkus()) {
      if (!isOwnedOrPurchasedTheme(sku)) {
        startingFreeThemes += 1;
      }
      inventoryItems.add(new ProductDetails(sku, true));
    }
  }

  /**
   * An unknown SKU yields the placeholder "unknown_sku(<sku>)" instead of null.
   */
  public String getItemName(final String sku) {
    return (itemsBySku.containsKey(sku) ? itemsBySku.get(sku).getTitle()
        : "unknown_sku(" + sku + ")");
  }

  /**
   * Rebuilds before returning. The returned list is the live field and is cleared by the next
   * rebuild.
   */
  public List<ProductDetails> getInventoryItems() {
    applyStartingInventory();
    return inventoryItems;
  }

  /**
   * The rebuild runs only when a listener exists, and both listeners receive the same list.
   */
  public void notifyFreeInventoryFinished() {
    if (primaryListener != null || secondaryListener != null) {
      final List<ProductDetails> items = getInventoryItems();
      if (primaryListener != null) {
        primaryListener.onQueryFreeInventoryFinished(items);
      }
      if (secondaryListener != null) {
        secondaryListener.onQueryFreeInventoryFinished(items);
      }
    }
  }

  public void notifyInventoryFinished() {
    if (primaryListener != null || secondaryListener != null) {
      final List<ProductDetails> items = getPurchasedItems();
      if (primaryListener != null) {
        primaryListener.onQueryInventoryFinished(items);
      }
      if (secondaryListener != null) {
        secondaryListener.onQueryInventoryFinished(items);
      }
    }
  }

  /**
   * Only the primary listener is told that the inventory JSON changed.
   */
  public void notifyInventoryJsonUpdated() {
    if (primaryListener != null) {
      primaryListener.onUpdateInventoryJSON();
    }
  }

  // LOCKING
  private boolean hasAnyOwnedKey(final ProductDetails item) {
    // Stops at the first key that is a default theme.
    boolean owned = false;
    for (final String key : item.getSkus()) {
      if (isOwned(key)) {
        owned = true;
        break;
      }
    }
    return owned;
  }

  public boolean isOwned(final String sku) {
    return (sku != null && ownedJson.has(sku));
  }

  /**
   * Example: an item unlocking [a, b, c] where a and c are default themes gives 2.
   */
  private int countOwnedKeys(final ProductDetails item) {
    int owned = 0;
    for (final String key : item.getSkus()) {
      owned += (isOwned(key) ? 1 : 0);
    }

    return owned;
  }

  public List<String> getOwnedKeysFor(final ProductDetails item) {
    List<String> owned = new ArrayList<>();
    for (final String key : item.getSkus()) {
      if (isOwned(key)) {
        owned.add(key);
      }
    }
    return owned;
  }

  /**
   * Sums, across the free items, the keys that are default themes, and compares the total to the
   * allowance. Example: an allowance of 3 and 2 owned keys gives true.
   */
  public boolean hasRemainingFreeThemes() {
    int ownedFreeThemes = 0;
    for (final ProductDetails item : inventoryItems) {
      boolean owned = false;
      for (final String key : item.getSkus()) {
        if (isOwned(key)) {
          owned = true;
          break;
        }
      }
      ownedFreeThemes += (owned) ? countOwnedKeys(item) : 0;
    }
    return (ownedFreeThemes < startingFreeThemes);
  }

  /**
   * An SKU not in the catalog is treated as not free.
   */
  public boolean isFreeItem(final String sku) {
    return itemsBySku.containsKey(sku) ? itemsBySku.get(sku).isFree() : false;
  }

  public boolean containsItem(final String sku) {
    return itemsBySku.containsKey(sku);
  }

  // STORE
  public List<ProductDetails> getPurchasedItems() {
    // Collects catalog items whose stored purchased flag is set; the order follows HashMap
    // iteration and is not stable.
    final List<ProductDetails> purchased = new ArrayList<>();
    for (ProductDetails item : itemsBySku.values()) {
      if (isPurchased(item.getSku())) {
        purchased.add(item);
      }
    }
    return purchased;
  }

  /**
   * The brand SKU reads the default-preferences flag, other SKUs read storePrefs under their own
   * name, and null gives false.
   */
  public boolean isPurchased(final String sku) {
    return (sku != null
        ? (sku.equals(brand)
        ? defaultPrefs.getBoolean(appContext.getString(R.string.purchasedFleksy_key), false)
        : storePrefs.getBoolean(sku, false))
          : false);
  }

  /**
   * A key that is itself a catalog SKU is expanded into its own unlocks instead of being compared.
   * Example: bundle B unlocks [X, t1] and X unlocks [t2]; then t2 matches, t1 matches, and X does
   * not.
   */
  private boolean itemContainsKey(final ProductDetails item, final String sku) {
    boolean has = false;
    for (final String key : item.getSkus()) {
      if (itemsBySku.containsKey(key)) {
        final ProductDetails subItem = itemsBySku.get(key);
        if (itemContainsKey(subItem, sku)) {
          return true;
        }
      } else if (key.equals(sku)) {
        has = true;
        break;
      }
    }
    return has;
  }

  /**
   * Checks three sources in order: purchased catalog items, the current free list, then the user
   * themes held by ThemeManager.
   */
  public boolean isOwnedOrPurchasedTheme(final String sku) {
    for (final ProductDetails item : getPurchasedItems()) {
      if (itemContainsKey(item, sku)) {
        return true;
      }
    }
    for (final ProductDetails item : inventoryItems) {
      if (itemContainsKey(item, sku)) {
        return true;
      }
    }
    ThemeManager tm = ThemeManager.getInstance(appContext);
    return tm.getUserThemes().has(sku);
  }

  /**
   * Non-slot items are always affordable. A slot item is affordable only while slots from the
   * whole catalog exceed slots from purchases. Example: base 2, catalog slots 4, purchased slots 1
   * gives 6 > 3, so true.
   */
  public boolean canAffordItem(final String sku) {
    return (!itemsBySku.get(sku).isSlot() || getTotalSlots(true) > getTotalSlots(false));
  }

  /**
   * forced counts the slots of every catalog item; otherwise only purchased items count. Both add
   * the base slots.
   */
  public int getTotalSlots(final boolean forced) {
    int slots = startingExtensionSlots;
    if (forced) {
      for (String key : itemsBySku.keySet()) {
        slots += itemsBySku.get(key).countSlots();
      }
    } else {
      for (ProductDetails item : getPurchasedItems()) {
        slots += item.countSlots();
      }
    }
    return slots;
  }

  /**
   * An item counts if its stored flag is set and it is not the free theme, or if its in-memory
   * purchased flag is set.
   */
  public int countPurchasedItems() {
    int count = 0;
    for (ProductDetails item : itemsBySku.values()) {
      count =
          ((isPurchased(item.getSku()) && !item.getSku().equals(freeThemeSku))
              || item.isPurchased() ? count + 1 : count);
    }
    return count;
  }

  /**
   * In non-main packages every SKU, the brand included, is stored in storePrefs. In the main
   * package the brand SKU sets the default-preferences flag instead. commit writes synchronously
   * and its result is returned.
   */
  private boolean markPurchased(final String sku) {
    if (sku != null) {
      return (PackageVariants.isNotMainPackage(appContext) || !sku.equals(brand)
          ? storePrefs.edit().putBoolean(sku, true).commit()
          : defaultPrefs.edit().putBoolean(appContext.getString(R.string.purchasedFleksy_key), true).commit());
    } else {
      return false;
    }
  }

  private boolean unlockFreeItem(final String sku) {
    // Short-circuits: a theme that is already held is not written and yields false, so callers can
    // add 1 per true result.
    return (!isOwnedOrPurchasedTheme(sku)
            && freeItemsPrefs.edit().putString(sku, "").commit());
  }

  private void queueCloudPurchase(final String sku) {
    final ArrayList<String> list = new ArrayList<>();
    list.add(sku);
    syncPaidItemsToCloud(list);
  }

  /**
   * Runs only when a cloud account is signed in; both callbacks are empty, so the outcome of the
   * sync is ignored.
   */
  private void syncPaidItemsToCloud(final ArrayList<String> list) {
    if (CloudAccounts.isSignedIn(appContext)) {
      Bundle b = new Bundle();

      b.putStringArrayList("paid_items", list);
      SyncManager.getInstance(appContext)
          .queueBundleSync(b, new CloudStore.UpdateCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(Exception e) {
            }
          });
    }
  }

  private static ArrayList<String> extractSkus(final List<ProductDetails> items) {
    final ArrayList<String> list = new ArrayList<>();
    for (ProductDetails item : items) {
      list.add(item.getSku());
    }

    return list;
  }

  /**
   * Queues every currently purchased SKU for cloud sync.
   */
  public void syncCloudPurchases() {
    syncPaidItemsToCloud(extractSkus(getPurchasedItems()));
  }

  /**
   * Reconciles the purchases in a store session. oldItems is captured before any flag is written.
   * handlePurchase succeeds only for records not already owned or purchased, so newItems holds
   * just the newly recorded items. usedSlots sums each new item's keys that are default themes.
   */
  public void processInventory(final AuthSession records, final boolean showResults) {
    // when the inventory has changed...
    final List<ProductDetails> newItems = new ArrayList<ProductDetails>();
    final List<ProductDetails> oldItems = getPurchasedItems();
    int usedSlots = 0;

    if (records != null) {
      for (final PurchaseRecord record : records.getPurchases()) {
        if (handlePurchase(record)) {
          final ProductDetails item = itemsBySku.get(record.getSku());
          usedSlots += countOwnedKeys(item);
          newItems.add(item);
        } else if (record != null && record.isFree()) {
          unlockFreeItem(record.getSku());
        }
      }
    }

    // Push to the cloud only when something was bought that was not purchased before.
    if (!oldItems.isEmpty() || newItems.isEmpty()) {
      // When newItems is empty the loop does nothing. When there are old items, the sync runs
      // once, only if some new item was not among them.
      for (ProductDetails i : newItems) {
        if (!oldItems.contains(i)) {
          syncPaidItemsToCloud(extractSkus(newItems));
          break;
        }
      }
    } else {
      syncPaidItemsToCloud(extractSkus(newItems));
    }

    // A usedSlots of 1 or more unlocks PRIVATE_CLUB, and 2 or more also unlocks HIGH_ROLLER.
    if (usedSlots > 0) {
      AchievementUtils.showUnlock(appContext, Achievement.PRIVATE_CLUB, 1, false);
    }

    if (usedSlots > 1) {
      AchievementUtils.showUnlock(appContext, Achievement.HIGH_ROLLER, 1, false);
    }

    // The purchase total is computed after the new flags have been written.
    EventTracker.getInstance(appContext).setSuperPropertyByResource(R.string.analytics_super_prop_purchases_total,
            String.valueOf(InventoryManager.getInstance(appContext).countPurchasedItems()));
    EventTracker.getInstance(appContext).trackPurchases();
    // Rebuilds the free list so that the listeners below receive current data.
    applyStartingInventory();

    // Old items are merged in, so listeners receive every purchased item and not just the new
    // ones.
    for (ProductDetails i : oldItems) {
      if (!newItems.contains(i)) {
        newItems.add(i);
      }
    }

    // The count includes old items after the merge. Example: 1 new and 2 old purchases show 3.
    if (showResults) {
      final String msg = newItems.size() > 0
          ? appContext.getString(R.string.resotred_purchases, newItems.size())
          : appContext.getString(R.string.nothing_to_restore);
      FleksyUtils.showToast(msg, appContext);
    }
    if (primaryListener != null) {
      primaryListener.onQueryInventoryFinished(newItems);
      primaryListener.onQueryFreeInventoryFinished(inventoryItems);
    }

    if (secondaryListener != null) {
      secondaryListener.onQueryInventoryFinished(newItems);
      secondaryListener.onQueryFreeInventoryFinished(inventoryItems);
    }
  }

  /**
   * For a newly recorded purchase, this shows the achievement, notifies listeners, persists the
   * timestamp, queues a cloud sync and logs analytics. The price property is the free label for
   * free records and null otherwise.
   */
  public void onPurchaseCompleted(final PurchaseRecord record) {
    if (handlePurchase(record)) {
      final String sku = record.getSku();
      AchievementUtils.showUnlock(appContext, Achievement.HIGH_ROLLER);
      final ProductDetails item = itemsBySku.get(sku);
      notifyItemPurchased(item);
      lastPurchaseTime = System.currentTimeMillis();
      defaultPrefs.edit().putLong("lastPurchaseTime", lastPurchaseTime).commit();
      queueCloudPurchase(sku);

      final EventTracker t = EventTracker.getInstance(appContext);

      t.trackEventWithArrays(
              t.getString(R.string.analytics_event_pur_items),
              new String [] {
                      t.getString(R.string.analytics_event_prop_store),
                      t.getString(R.string.analytics_event_prop_item_name),
                      t.getString(R.string.analytics_event_prop_sku),
                      t.getString(R.string.analytics_event_prop_price)},
              new String [] {
                      getStoreName(),
                      item.getTitle(),
                      sku,
                      record.isFree() ? t.getString(R.string.analytics_event_prop_label_free) : null
              });

      t.setSuperPropertyByResource(R.string.analytics_super_prop_purchases_total,
              String.valueOf(InventoryManager.getInstance(appContext).countPurchasedItems()));
      // Uses the same date format and the same "unknown" fallback as getLastPurchaseDate.
      t.setSuperPropertyByResource(R.string.analytics_people_prop_last_pur_date,
              lastPurchaseTime != 0 ? FleksyUtils.formatDate("yyyy-MM-dd", lastPurchaseTime) : "unknown");
      t.setSuperPropertyByResource(R.string.analytics_people_prop_last_pur, sku);
      t.trackPurchases();

    } else if (record != null && record.isFree()) {
      // A free record that was not newly recorded is added as a free item only when its SKU is a
      // default theme.
      if (isOwned(record.getSku())) {
        unlockFreeItem(record.getSku());
        final ProductDetails item = new ProductDetails(record.getSku(), true);
        inventoryItems.add(item);
        notifyItemPurchased(item);
      }
    }
  }

  private String getLastPurchaseDate() {
    return lastPurchaseTime != 0
            ? FleksyUtils.formatDate("yyyy-MM-dd", lastPurchaseTime)
            : "unknown";
  }

  /**
   * The primary listener gets only non-slot items, the secondary only items with at least one
   * slot, and a null item reaches neither.
   */
  public void notifyItemPurchased(final ProductDetails item) {
    if (primaryListener != null && item != null
        && !item.isSlot()) {
      primaryListener.onItemPurchased(item);
    }

    if (secondaryListener != null && item != null && item.countSlots() > 0) {
      secondaryListener.onItemPurchased(item);
    }
  }

  public void onPurchaseResult(final PurchaseRecord record) {
    if (handlePurchase(record)) {
      notifyItemPurchased(itemsBySku.get(record.getSku()));
    } else {
      // A null record is reported as a failure with an empty SKU; resubscribed is always false
      // here.
      final String item = (record != null ? record.getSku() : "");
      notifyPurchaseFailed(item, false);
    }
  }

  public void notifyPurchaseFailed(final String sku, final boolean resubscribed) {
    if (primaryListener != null) {
      primaryListener.onPurchaseFailed(sku, resubscribed);
    }

    if (secondaryListener != null) {
      secondaryListener.onPurchaseFailed(sku, resubscribed);
    }
  }

  private boolean handlePurchase(final PurchaseRecord record) {
    // Requires a non-null record, an accepted payload, and an SKU that is neither a default theme
    // nor already purchased. The SKU must be in the catalog. It sets the item's in-memory flag and
    // then the persisted flag, returning the commit result.
    if (record != null &&
        (isTestSku(record) &&
            (!isOwned(record.getSku()) && !isPurchased(record.getSku())))) {
      final String sku = record.getSku();
      final ProductDetails item = itemsBySku.get(sku);
      item.markPurchased(true);
      return markPurchased(item.getSku());
    }

    return false;
  }

  public ProductDetails getItem(final String sku) {
    return itemsBySku.get(sku);
  }

  /**
   * Returns the first matching item in HashMap order, or null when none matches.
   */
  private ProductDetails findItemContaining(final String sku) {
    for (ProductDetails item : itemsBySku.values()) {
      if (item.containsSku(sku)) {
        return item;
      }
    }

    return null;
  }

  public int getItemCount() {
    return itemsBySku.size();
  }

  /**
   * The store checks compare the package name read once at construction.
   */
  public boolean isGooglePlayStore() {
    return (packageName.equals("com.sylato.fleksy.kb") || packageName.equals("com.sylato.fleksy.keyboard"));
  }

  public boolean isSamsungStore() {
    return (packageName.equals("com.sylato.fleksy.samsung.keyboard")
        || packageName.equals("com.sylato.fleksy.samsung.gifts.keyboard"));
  }

  public boolean isSamsungGifts() {
    return (packageName.equals("com.sylato.fleksy.samsung.gifts.keyboard"));
  }

  public boolean isAmazonStore() {
    return packageName.equals("com.sylato.fleksy.amazon.keyboard");
  }

  public boolean isSprintStore() {
    return packageName.equals("com.mobiroo.n.fleksy.fleksykeyboard");
  }

  /**
   * Overwrites title, type and prices in place for each SKU that has a record in the session.
   * Listeners are notified whenever records is non-null, even if no SKU matched.
   */
  public void updatePrices(final AuthSession records) {
    if (records != null) {
      for (final String sku : itemsBySku.keySet()) {
        final ItemRecord record = records.getItemRecord(sku);
        if (record != null) {
          final ProductDetails currentItem = itemsBySku.get(sku);
          currentItem.setTitle(record.getTitle());
          currentItem.setType(record.getType());
          currentItem.setPriceString(record.getPriceString());
          currentItem.setPrice(record.getPrice());
          currentItem.setCurrencyCode(record.getCurrencyCode());
        }
      }

      if (primaryListener != null) {
        primaryListener.onUpdatePrices();
      }
      if (secondaryListener != null) {
        secondaryListener.onUpdatePrices();
      }
    }
  }

  /**
   * The key set of the unmodifiable map, so it cannot be used to change the catalog.
   */
  public Set<String> getItemKeys() {
    return itemsBySku.keySet();
  }

  /**
   * Returns a new list that callers may reorder or trim without affecting the catalog.
   */
  public List<ProductDetails> getItemList() {
    return new ArrayList<>(itemsBySku.values());
  }

  /**
   * Returns the parsed catalog object itself, not a copy.
   */
  public JSONObject getInventoryJson() {
    return inventoryJson;
  }

  public JSONObject getStartingJson() {
    return startingInventory;
  }

  private String getStoreName() {
    // The gifts check runs before the broader check that also matches the gifts package, so that
    // package gets its own label.
    return  (isGooglePlayStore() ? "google" :
            (isSamsungGifts() ? "samsung-gifts" :
             (isSamsungStore() ? "samsung" :
              (isAmazonStore() ? "amazon" :
                                 (isSprintStore() ? "sprint" :
                                                    "unknown")))));
  }
  // Listeners
  public void setPrimaryListener(final WebStoreListener listener) {
    // Each setter replaces the single listener held in that role.
    primaryListener = listener;
  }

  public void clearPrimaryListener() {
    primaryListener = null;
  }

  public void setSecondaryListener(final WebStoreListener listener) {
    secondaryListener = listener;
  }

  public void clearSecondaryListener() {
    secondaryListener = null;
  }

  public int getStartingFreeThemes() {
    return startingFreeThemes;
  }

  public int getStartingExtensionSlots() {
    return startingExtensionSlots;
  }
}
