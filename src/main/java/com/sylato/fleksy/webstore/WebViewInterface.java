/*
 * Bridges a web page shown in a WebView (store, extensions, sizes and theme builder screens) with
 * the native keyboard settings. JavaScript calls the @JavascriptInterface methods, which read
 * SharedPreferences and the shared manager singletons, forward choices to the Listener, and answer
 * through callJavaScript. callJavaScript posts a "javascript:" URL to the main thread. Billing
 * events arrive through the WebStoreListener overrides and become the same page callbacks. Nothing
 * reaches the page until onWebViewLoaded calls setPlatform, because every callback is dropped
 * while isPlatformSet is false.
 */
package com.sylato.fleksy.webstore;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.sylato.fleksy.cloud.sync.CloudAccounts;
import com.sylato.fleksy.extensionbar.ShareManager;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.HotKeysActivity;
import com.sylato.fleksy.settings.activities.ShortcutsActivity;
import com.sylato.fleksy.settings.activities.ThemeBuilderActivity;
import com.sylato.fleksy.settings.languages.DialogUtils;
import com.sylato.fleksy.settings.languages.UserThemeManager;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.billing.InventoryManager;
import com.sylato.fleksy.utils.billing.ProductDetails;
import com.sylato.fleksy.utils.settings.ColorPopDialog;
import com.sylato.fleksy.utils.settings.ExtensionManager;
import com.sylato.fleksy.utils.settings.ShortcutManager;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewInterface implements WebStoreListener {

    // Constants
    public static final String NAME = "AndroidFleksy";
    /**
     * Status strings passed as the last argument of the page callbacks to report whether a request
     * worked.
     */
    private final String SUCCESS = "success";
    private final String FAIL = "fail";

    // Members
    private Context context = null;
    /**
     * Default preferences, read for the stored theme, size, spacebar, fake-buy and tutorial values
     * that are reported back to the page.
     */
    private SharedPreferences sp = null;
    /**
     * The page that every callJavaScript script is loaded into; onDestroy blanks it.
     */
    private WebView view = null;
    /**
     * Receives the user's choices from the page; the theme builder constructor leaves it null.
     */
    private Listener listener = null;
    /**
     * Used for activity-only work such as starting the browser, showing dialogs, sharing and
     * reading the launch intent.
     */
    private Activity activity = null;
    private ShareManager shareManager = null;
    private InventoryManager fleksyStore = null;
    private ThemeManager themeManager = null;
    private ExtensionManager extManager = null;
    private EventTracker tracker = null;
    private UserThemeManager themeBuilderAPI = null;

    /**
     * Parsed once in the constructor from sizes.json and sent unchanged by sizesCallback.
     */
    private JSONObject sizesJSON = null;
    /**
     * Localized copy of web_store_strings.json, built once by getStoreStringsJSON and sent by
     * stringsCallback.
     */
    private JSONObject webStoreStringsJSON = null;

    /**
     * Gate for callJavaScript: false until setPlatform runs, so any callback made earlier is
     * silently discarded.
     */
    private boolean isPlatformSet = false;

    /**
     * Implemented by the host screen; the boolean select methods decide whether the matching
     * callback reports SUCCESS or FAIL.
     */
    public interface Listener {
        void holdHorizontalSlide();
        void resumeHorizontalSlide();
        void refreshStore();
        void markDialogShown();
        void maybeShowLoveDialog();
        boolean isPromotedContentEnabled();

        /**
         * isFree tells the host whether to grant the sku as a free item rather than start a paid
         * purchase.
         */
        void onPurchaseRequested(String sku, boolean isFree);
        boolean selectTheme(String key);
        boolean selectSpacebarState(boolean newState);
        boolean selectKeyboardSize(String size);

        /**
         * Asks the host to redraw the keyboard after extension changes.
         */
        void refreshKeyboard(boolean forceEmojiKb);
    }

    /**
     * Stores the application context rather than the activity for preferences, resources and
     * managers, and loads the JSON assets once.
     */
    public WebViewInterface(final Activity activity, Listener l, WebView webView) {
        listener = l;
        this.activity = activity;
        view = webView;
        context = activity.getApplicationContext();
        shareManager = new ShareManager(context);
        sp = PreferenceManager.getDefaultSharedPreferences(context);

        // Init managers
        fleksyStore = InventoryManager.getInstance(context);
        themeManager = ThemeManager.getInstance(context);
        extManager = ExtensionManager.getInstance(context);
        tracker = EventTracker.getInstance(context);
        themeBuilderAPI = UserThemeManager.getInstance(context);

        // If parsing fails the exception is logged; the JSON field that failed, and any assigned
        // after it, stay null.
        try {
            sizesJSON = new JSONObject(FleksyUtils.readAssetOrFile(context, "sizes.json"));
            webStoreStringsJSON = getStoreStringsJSON();
        } catch (JSONException e) {
            EventTracker.logException(e);
        }
    }

    /**
     * Used by the theme builder screen; it has no Listener and registers this bridge with the user
     * theme manager.
     */
    public WebViewInterface (ThemeBuilderActivity activity, WebView webView) {
        this(activity, null, webView);

        // Theme Builder API interface setup
        themeBuilderAPI.setWebView(this);
    }

    /**
     * Passing true also clears files cached on disk, not only memory.
     */
    public void clearWebCache() {
        view.clearCache(true);
    }

    public Activity getActivity() { return activity; }

    // Load Language-specific strings required by the web stores
    private JSONObject getStoreStringsJSON() throws JSONException {
        JSONObject plainStrings = new JSONObject(
                FleksyUtils.readAssetOrFile(context, "web_store_strings.json"));

        // Package whose resources are searched for the string names listed in the JSON.
        String pName = DeviceUtils.getPackageName2(context);
        // The file maps each store key to an object of key to resource name; top-level values that
        // are not objects are returned unchanged.
        Iterator<String> dict = plainStrings.keys();
        while (dict.hasNext()) {
            String storeKey = dict.next();
            if (plainStrings.get(storeKey) instanceof JSONObject) {
                JSONObject storeStrings = plainStrings.getJSONObject(storeKey);
                Iterator<String> stringKeys = storeStrings.keys();
                while (stringKeys.hasNext()) {
                    String key = stringKeys.next();
                    // The value is a string resource name, not display text; it is replaced by the
                    // localized string in place.
                    String lookupSymbol = storeStrings.getString(key);

                    // getIdentifier returns 0 when no string of that name exists, so an unknown
                    // name becomes an empty string instead of throwing.
                    int symbolId = context.getResources().getIdentifier(lookupSymbol, "string", pName);
                    storeStrings.put(key, symbolId == 0 ? "" : context.getString(symbolId));
                }
            }
        }

        // Returned with the same keys as the file, each resource name swapped for its text in the
        // current locale.
        return plainStrings;
    }

    // JS -> Fleksy communication methods

    // Called from the web store's JS code, so it has to exist even though it does nothing.
    @JavascriptInterface
    public synchronized void log(String msg){
    }

    /**
     * Shows text sent by the page as a native toast.
     */
    @JavascriptInterface
    public synchronized void showToast(String msg) {
        FleksyUtils.showToast(msg, context);
    }

    /**
     * Sends everything the store page needs in one go, starting with its localized strings, then
     * themes, user themes, inventory, purchases, prices and free inventory.
     */
    @JavascriptInterface
    public synchronized void requestStoreData() {
        stringsCallback();
        themesCallback();
        userThemesCallback();
        inventoryCallback();
        purchasedCallback(fleksyStore.getPurchasedItems());
        pricesCallback();
        freeInventoryCallback(getFreeInventoryJSON(fleksyStore.getInventoryItems()));
    }

    /**
     * Sends the extensions page its strings, the full extension list, the active extensions with
     * SUCCESS and whether the tutorial should still show.
     */
    @JavascriptInterface
    public synchronized void requestExtensionsData() {
        stringsCallback();
        extensionsCallback();
        setActiveExtensionsCallback(extManager.getExtensions(true, false, true), SUCCESS);
        tutorialStateCallback();
    }

    /**
     * Sends the sizes page its strings, size options and the current portrait size, theme and
     * spacebar state, each with SUCCESS.
     */
    @JavascriptInterface
    public synchronized void requestSizesData() {
        stringsCallback();
        sizesCallback();
        // The portrait size falls back to the size_l string when no size is stored.
        selectedKeyboardSizeCallback(sp.getString(context.getString(R.string.sizes_key_port),
                context.getString(R.string.size_l)), SUCCESS);
        ThemeManager.getInstance(context);
        selectedThemeCallback(sp.getString(context.getString(R.string.themes_key),
                ThemeManager.getDefaultThemeName()), SUCCESS);
        // The spacebar is reported as enabled when the stored key state is 5, and 5 is also the
        // default when nothing is stored.
        enabledSpacebarCallback(sp.getInt(context.getString(R.string.keyState_key),
                5) == 5, SUCCESS);
    }

    /**
     * Applies the page's list of active extensions, then replies with the list as actually stored
     * plus a status.
     */
    @JavascriptInterface
    public synchronized void setActiveExtensions(final String[] extensions) {
        // A list longer than the available slots plus pinned extensions is ignored and no callback
        // is sent; with 3 slots and 1 pinned, up to 4 entries are accepted.
        if (extensions != null
                && extensions.length <= (fleksyStore.getTotalSlots(false)
                    + extManager.countPinned())) {
            // Shortcut state is captured before the change so the block below can react only to a
            // switch on or off.
            boolean hadShortcuts = extManager.isExtensionActive(R.string.extension_key_shortcuts);
            // Snapshot of the previous order; Arrays.equals is order-sensitive, so a mere
            // reordering also counts as a change and is tracked.
            String[] oldExtensions = EventTracker.toArray(extManager.getExtensions(true, false, true));
            // The manager decides success; the page always gets the stored list, which after a
            // failure may differ from what it sent.
            String result = extManager.setActiveExtensions(extensions) ? SUCCESS : FAIL;
            setActiveExtensionsCallback(extManager.getExtensions(true, false, true), result);
            if (result.equals(SUCCESS)) {
                if (!Arrays.equals(oldExtensions, extensions)) {
                    tracker.trackActivatedExtensions(extensions);
                }
                // Turning shortcuts off removes all stored shortcuts, and turning them on syncs
                // them; no change means neither runs.
                if (hadShortcuts
                        && !extManager.isExtensionActive(R.string.extension_key_shortcuts)) {
                    ShortcutManager.getInstance(context).removeAllShortcuts();
                } else if (!hadShortcuts
                        && extManager.isExtensionActive(R.string.extension_key_shortcuts)) {
                    ShortcutManager.getInstance(context).syncShortcuts();
                }
            }
        }
        // Runs even when the request was rejected, keeping the extension-state preference equal to
        // whether any extension is visible.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(
                context.getString(R.string.extState_key),
                !extManager.getVisibleExtensions().isEmpty()).apply();

        // Apply extension changes to Keyboard
        listener.refreshKeyboard(false);
    }

    /**
     * Decides, on the main thread, whether a sku may be bought and either hands it to the Listener
     * or reports FAIL at once.
     */
    @JavascriptInterface
    public synchronized void purchaseBox(final String sku) {
        // The synchronized lock covers only posting the Runnable; the checks run later on the main
        // looper.
        try {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // With the fake-buy preference on, the item is marked purchased directly
                    // without going through the Listener.
                    if (sp.getBoolean(context.getString(R.string.fakeBuy_key), false)) {
                        fleksyStore.notifyItemPurchased(fleksyStore.getItem(sku));
                    } else if (DeviceUtils.isFleksyPackage(context)) {
                        // On the Fleksy package, tapping buy is tracked with the item's name and
                        // opens the migration screen instead of buying.
                        tracker.trackEventWithStringProperty(R.string.analytics_event_tapped_upgrade,
                                R.string.analytics_event_prop_tapped_store_button,
                                InventoryManager.getInstance(context).getItemName(sku));
                        FleksyUtils.showMigrationActivity(context, true);
                    } else if (fleksyStore.canAffordItem(sku)) {
                        // canAffordItem already passed; freeness decides both the bundle rule
                        // below and whether sign-in is needed.
                        boolean isFreeItem = fleksyStore.isFreeItem(sku);
                        // These bundles may only be obtained when they are marked as free
                        if (!(("bundle0006".equals(sku)
                                || "bundle0007".equals(sku)
                                || "bundle0018".equals(sku)) && !isFreeItem)) {
                            // Free items require a cloud account; without one the host is told a
                            // dialog was shown and the page gets FAIL.
                            if (isFreeItem && !CloudAccounts.isSignedIn(context)) {
                                listener.markDialogShown();
                                purchaseResultCallback(sku, FAIL);
                            } else {
                                listener.onPurchaseRequested(sku, isFreeItem);
                            }
                        } else {
                            // Reached only for bundle0006, bundle0007 or bundle0018 when not free;
                            // the logged exception includes the sku, whether the store has it and
                            // the whole inventory JSON.
                            Exception exception = new Exception(
                                    "One of the free bundles is not marked as free\n"
                                            + "Trying to buy: " + sku + "\n"
                                            + "Has IAP: " + fleksyStore.containsItem(sku) + "\n"
                                            + fleksyStore.getInventoryJson().toString());
                            EventTracker.logException(exception);
                            purchaseResultCallback(sku, FAIL);
                        }
                    } else {
                        // Items the store says cannot be afforded are refused immediately.
                        purchaseResultCallback(sku, FAIL);
                    }
                }
            });
        } catch (Exception e) {
            // Only failures raised while creating the Handler or posting are caught here;
            // exceptions inside run are not.
            EventTracker.getInstance(context);
            EventTracker.logException(e);
        }
    }

    /**
     * The Listener applies the theme; the page is then sent the stored theme key, which after a
     * failure is still the previous one.
     */
    @JavascriptInterface
    public synchronized void selectTheme(String key) {
        String state = listener.selectTheme(key) ? SUCCESS : FAIL;
        ThemeManager.getInstance(context);
        selectedThemeCallback(sp.getString(context.getString(R.string.themes_key),
                ThemeManager.getDefaultThemeName()), state);
    }

    /**
     * Claims a free theme for a signed-in user; success is reported later by onItemPurchased,
     * failures right away.
     */
    @JavascriptInterface
    public synchronized void selectFreeTheme(final String sku) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // In fake-buy mode the result depends only on whether the sku is already owned,
                // and no purchase is started.
                if (sp.getBoolean(context.getString(R.string.fakeBuy_key), false)) {
                    selectedFreeThemeResultCallback(sku, fleksyStore.isOwned(sku) ? SUCCESS : FAIL);
                    return;
                } else if (!CloudAccounts.isSignedIn(context)) {
                    listener.markDialogShown();
                    selectedFreeThemeResultCallback(sku, FAIL);
                    return;
                }

                // Both a remaining free-theme allowance and isOwned must hold before the Listener
                // is asked for a free purchase.
                boolean canGetForFree = fleksyStore.hasRemainingFreeThemes();
                if (canGetForFree && fleksyStore.isOwned(sku)) {
                    listener.onPurchaseRequested(sku, true);
                } else {
                    selectedFreeThemeResultCallback(sku, FAIL);
                }
            }
        });
    }

    /**
     * Replies with the stored portrait size, size_l if none, so a rejected size leaves the page
     * showing the current one.
     */
    @JavascriptInterface
    public synchronized void selectKeyboardSize(String size) {
        String result = listener.selectKeyboardSize(size) ? SUCCESS : FAIL;
        selectedKeyboardSizeCallback(
                sp.getString(context.getString(R.string.sizes_key_port),
                        context.getString(R.string.size_l)),
                result);
    }

    /**
     * Unlike the size and theme handlers, this echoes the requested state instead of rereading the
     * preference, with the Listener's result as status.
     */
    @JavascriptInterface
    public synchronized void selectSpacebarState(boolean state) {
        boolean isActive = listener.selectSpacebarState(state);
        enabledSpacebarCallback(state, isActive ? SUCCESS : FAIL);
    }

    /**
     * Opens a link from the page, preferring Chrome and falling back to any app that handles the
     * URL.
     */
    @JavascriptInterface
    public synchronized void openURL(String url) {
        if (url != null) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }

            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));

            try {
                // Restricting the intent to the Chrome package throws ActivityNotFoundException
                // when that app is missing.
                browserIntent.setPackage("com.android.chrome");
                activity.startActivity(browserIntent);
            } catch (ActivityNotFoundException ex){
                // Clearing the package lets the system pick any handler; this second start is not
                // wrapped in a catch.
                browserIntent.setPackage(null);
                activity.startActivity(browserIntent);
            }
        }
    }

    /**
     * Target of the catch clause in every script built by callJavaScript, which calls
     * AndroidFleksy.onError with the page URL and the error message.
     */
    @JavascriptInterface
    public synchronized void onError(String msg) {
    }

    /**
     * Opens the native settings for an extension; keys are matched ignoring case and unknown keys
     * do nothing.
     */
    @JavascriptInterface
    public synchronized void showExtensionSettings(String key) {
        if (key != null) {
            if (key.equalsIgnoreCase(context.getString(R.string.extension_key_shortcuts))) {
                Intent intent = new Intent(context, ShortcutsActivity.class);
                // NEW_TASK is required because these activities are started from the application
                // context, not from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if (key.equalsIgnoreCase(context.getString(R.string.extension_key_hotkeys))) {
                Intent intent = new Intent(context, HotKeysActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if (key.equalsIgnoreCase(context.getString(R.string.extension_key_popcolor))
                    && DialogUtils.isActivityAlive(activity)) {
                // The colour dialog needs a live activity window, hence the isActivityAlive check
                // above.
                new ColorPopDialog(activity).show();
            }
        }
    }

    @JavascriptInterface
    public void dismissKeyboard() {
        // Dismissing the keyboard only gives the host a chance to show its rating dialog.
        listener.maybeShowLoveDialog();
    }

    /**
     * Opens the Twitter composer prefilled with the given text
     * @param text The text to be tweeted
     */
    @JavascriptInterface
    public void tweet(String text) {
        // Null or empty text opens nothing.
        if (text != null && !text.isEmpty()) {
            final TweetComposer.Builder builder =
                    new TweetComposer.Builder(activity).text(text);
            builder.show();
        }
    }

    @JavascriptInterface
    public void tapNotify(String whichDialog) {
        // Only the extensions tutorial key is recorded; any other dialog name is ignored.
        if (whichDialog != null && whichDialog.equals(
                context.getString(R.string.dismissed_extensions_tutor_key))) {
            // commit writes synchronously, so a following tutorialStateCallback reads the
            // dismissed state.
            sp.edit().putBoolean(
                    context.getString(R.string.dismissed_extensions_tutor_key), true).commit();
        }
    }

    /**
     * Scrolls vertically to y only when the WebView sits directly inside a NestedScrollView; the
     * horizontal offset is always 0.
     */
    @JavascriptInterface
    public void scrollTo(int y) {
        View parent = (View) view.getParent();
        if (parent instanceof NestedScrollView) {
            ((NestedScrollView) parent).smoothScrollTo(0, y);
        }
    }

    /**
     * Lets the page pause the host's horizontal swiping while the user drags inside it.
     */
    @JavascriptInterface
    public void holdHorizontalSlide() {
        listener.holdHorizontalSlide();
    }

    @JavascriptInterface
    public void resumeHorizontalSlide() {
        listener.resumeHorizontalSlide();
    }

    /**
     * Expects JSON such as {"eventName":"x","parameters":{...}}; without eventName nothing is
     * tracked, and without parameters null properties are passed.
     */
    @JavascriptInterface
    public void sendEvent(String payload) {
        try {
            JSONObject rawJson = new JSONObject(payload);
            JSONObject params = rawJson.has("parameters") ?
                    rawJson.getJSONObject("parameters") : null;
            if (rawJson.has("eventName")) {
                tracker.trackEventWithProperties(rawJson.getString("eventName"), params);
            }
        } catch (JSONException e) {
            // Malformed JSON is logged together with the raw payload rather than passed to the
            // page.
            EventTracker.logException(new Exception("Bad JSON: " + payload, e));
        }
    }

    @JavascriptInterface
    public void incrementPromotedContentSlots(int count) {
        // Counters change only when the Listener has promoted content enabled.
        if (listener.isPromotedContentEnabled()) {
            try {
                // Both super properties grow by the same count; if the first call throws, the
                // second is skipped.
                tracker.incrementSuperPropertyCounter(
                        R.string.analytics_super_prop_promoted_content_slots, count);
                tracker.incrementSuperPropertyCounter(
                        R.string.analytics_super_prop_pcs_since_last_au, count);
            } catch (JSONException e) {
                EventTracker.logException(e);
            }
        }
    }

    @JavascriptInterface
    public void incrementPromotedContentViewsForCampaign(String payload) {
        // Expects {"campaigns":["a","b"]}; each entry records one view, so that example tracks
        // two.
        if (listener.isPromotedContentEnabled()) {
            try {
                JSONObject json = new JSONObject(payload);
                JSONArray array = json.getJSONArray("campaigns");
                // A bad entry stops the loop, but views tracked before it remain counted.
                for (int i = 0; i < array.length(); i++) {
                    tracker.trackPromotedContentView(array.getString(i));
                }
            } catch (JSONException e) {
                EventTracker.logException(e);
            }
        }
    }

    @JavascriptInterface
    public void loadThemeBuilder(final String theme) {
        // The theme builder opens only outside the Fleksy package; there the migration screen is
        // shown instead.
        if (!DeviceUtils.isFleksyPackage(context)){
            themeBuilderAPI.openThemeBuilder(theme);
        } else {
            FleksyUtils.showMigrationActivity(context, true);
        }
    }

    /**
     * Starts image picking; the result returns through onActivityResult.
     */
    @JavascriptInterface
    public synchronized void pickImage() {
        themeBuilderAPI.pickImage();
    }

    @JavascriptInterface
    public synchronized void saveUserTheme(final String name, final String data) {
        // Saving is posted to the main thread; the default theme is saved first, then the user
        // theme, then the theme builder achievement is shown.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                themeManager.saveDefaultTheme(PreferenceManager.getDefaultSharedPreferences(context));
                themeBuilderAPI.saveTheme(data, name);
                AchievementUtils.showUnlock(context, Achievement.THEMEBUILDER);
            }
        });
    }

    @JavascriptInterface
    public synchronized void deleteUserTheme(final String key) {
        // Deletion is only a request: the theme manager asks for confirmation on the main thread
        // before removing anything.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                themeBuilderAPI.confirmDeleteTheme(key);
            }
        });
    }

    @JavascriptInterface
    public synchronized void shareTheme(String theme) {
        // The activity is passed along because sharing needs an activity, not the application
        // context.
        shareManager.shareTheme(theme, activity);
    }

    @JavascriptInterface
    public synchronized void editThemeImage(String uri) {
        themeBuilderAPI.cropSavedImage(uri);
    }

    // Fleksy -> JS communication methods
    public void setPlatform() {
        // The flag is set before the call because callJavaScript would otherwise drop this very
        // script.
        isPlatformSet = true;
        callJavaScript("setPlatform", "Android");
    }

    /**
     * Public so the host can report purchase outcomes that do not come through WebStoreListener.
     */
    public void purchaseResultCallback(String sku, String s) {
        callJavaScript("purchaseResultCallback", sku, s);
    }

    private void themesCallback() {
        callJavaScript("themesCallback", themeManager.getDefaultThemes().toString());
    }

    /**
     * Sends the store inventory, hiding bundle0018 unless the executive producer achievement is
     * unlocked or fake-buy is on.
     */
    private void inventoryCallback() {
        JSONObject inventoryJson = fleksyStore.getInventoryJson();
        if (!(AchievementUtils.isUnlocked(context, Achievement.EXECUTIVE_PRODUCER)
                || sp.getBoolean(context.getString(R.string.fakeBuy_key), false))) {
            try {
                // The filtered copy keeps every item except bundle0018, in the same order.
                JSONArray adminInventory = inventoryJson.getJSONArray("inventory");
                JSONArray inventory = new JSONArray();
                for (int i = 0; i < adminInventory.length(); i++) {
                    JSONObject item = adminInventory.getJSONObject(i);
                    if (item != null && !"bundle0018".equals(item.getString("key"))) {
                        inventory.put(item);
                    }
                }
                // The replacement holds only the "inventory" array, so any other top-level keys of
                // the store's JSON are not sent in filtered mode.
                inventoryJson = new JSONObject();
                inventoryJson.put("inventory", inventory);
            } catch (JSONException e) {
                EventTracker.logException(e);
            }
        }
        callJavaScript("inventoryCallback", inventoryJson.toString());
    }

    private void sizesCallback() {
        callJavaScript("sizesCallback", sizesJSON.toString());
    }

    /**
     * Wraps the extension keys as {"active_extensions":[...]} and sends the JSON text with the
     * status string.
     */
    private synchronized void setActiveExtensionsCallback(List<String> activeExtensions,
                                                          String status) {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (String activeExt : activeExtensions) {
                array.put(activeExt);
            }
            json.put("active_extensions", array);
        } catch (JSONException e) {
            EventTracker.getInstance(context);
            EventTracker.logException(e);
        }

        callJavaScript("setActiveExtensionsCallback", json.toString(), status);
    }

    private void freeInventoryCallback(JSONObject freeData) {
        callJavaScript("freeInventoryCallback", freeData.toString());
    }

    private void selectedKeyboardSizeCallback(String sizeKey, String status) {
        callJavaScript("selectedKeyboardSizeCallback", sizeKey, status);
    }

    /**
     * The boolean is sent as the string "true" or "false", quoted in the script.
     */
    private void enabledSpacebarCallback(boolean state, String status) {
        callJavaScript("enabledSpacebarCallback", String.valueOf(state), status);
    }

    private void selectedFreeThemeResultCallback(String sku, String status) {
        callJavaScript("selectedFreeThemeResultCallback", sku, status);
    }

    /**
     * Sends only the skus of the purchased items, as {"purchases":[...]}, in list order.
     */
    private synchronized void purchasedCallback(List<ProductDetails> li) {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (ProductDetails item : li) {
                array.put(item.getSku());
            }
            json.put("purchases", array);
        } catch (JSONException e) {
            EventTracker.getInstance(context);
            EventTracker.logException(e);
        }
        callJavaScript("purchasedCallback", json.toString());
    }

    private synchronized void extensionsCallback() {
        callJavaScript("extensionsCallback", extManager.getExtensionsJson(true).toString());
    }

    // This method is used to set a new theme and to confirm that theme change was successful
    public void selectedThemeCallback(String key, String status) {
        // Both arguments are sent as quoted JavaScript strings.
        callJavaScript("selectedThemeCallback", key, status);
    }

    private void tutorialStateCallback() {
        // The boolean is passed unquoted: true while the extensions tutorial has not been
        // dismissed.
        callJavaScript("tutorialStateCallback", !sp.getBoolean(
                context.getString(R.string.dismissed_extensions_tutor_key), false));
    }

    private void stringsCallback() {
        callJavaScript("stringsCallback", webStoreStringsJSON.toString());
    }

    private void tabSwitchCallback(String tab) {
        // The tab name is lowercased, so "Themes" arrives as "themes".
        callJavaScript("tabSwitchCallback", tab.toLowerCase());
    }

    /**
     * Builds a map from sku to {display_price, price, currency_code} for every store item and
     * sends it in one callback.
     */
    public synchronized void pricesCallback() {
        List<ProductDetails> items = fleksyStore.getItemList();
        JSONObject json = new JSONObject();
        try {
            for (ProductDetails item : items) {
                JSONObject details = new JSONObject();
                // On the Fleksy package every item shows the upgrade label instead of a price.
                String price = context.getString(R.string.web_store_string_themes_upgrade);
                // Elsewhere free items show the free-button label and others the store's formatted
                // price string.
                if (!DeviceUtils.isFleksyPackage(context)) {
                    price = item.isFree() ?
                            context.getString(R.string.web_store_string_themes_free_button)
                            : item.getPriceString();
                }
                details.put("display_price", price);
                details.put("price", item.getPrice());
                details.put("currency_code", item.getCurrencyCode());
                // A later item with the same sku would replace an earlier entry.
                json.put(item.getSku(), details);
            }
        } catch (JSONException e) {
            EventTracker.getInstance(context);
            EventTracker.logException(e);
        }
        callJavaScript("pricesCallback", json.toString());
    }

    public void onAppInvisibleCallback() {
        callJavaScript("onAppInvisibleCallback");
    }

    public void onAppVisibleCallback() {
        callJavaScript("onAppVisibleCallback");
    }

    /**
     * Sends the saved user themes and the themes URL together.
     */
    public void userThemesCallback() {
        callJavaScript("userThemesCallback", ThemeManager.getInstance(context).getUserThemes().toString(),
                themeBuilderAPI.getThemesUrl());
    }

    /**
     * Sends the user theme named by the launch intent's "loadThemeKey" extra to the theme builder
     * page.
     */
    public void selectedUserThemeCallback() {
        String key = "";
        Intent intent = activity.getIntent();
        if (intent != null) {
            key = intent.getStringExtra("loadThemeKey");
        }

        JSONObject themes = themeManager.getUserThemes();
        try {
            // A key not among the saved user themes sends an empty object "{}" instead of failing.
            String selectedTheme = themes.has(key) ?
                    themes.getJSONObject(key).toString() : new JSONObject().toString();
            callJavaScript("selectedUserThemeCallback", selectedTheme, themeBuilderAPI.getThemesUrl());
        } catch (JSONException e) {
            EventTracker.logException(e);
        }
    }

    /**
     * Turns a function name and arguments into a "javascript:" URL, wrapped in try/catch, and
     * loads it on the main thread.
     */
    public void callJavaScript(final String function, final Object... args) {
        // Calls are dropped, not queued, while there is no view, no function name or no platform
        // set.
        if (view != null && function != null && isPlatformSet) {
            try {
                // Posting to the main looper lets any thread call this; the arguments are read
                // when the Runnable runs.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        StringBuilder realScript =
                                new StringBuilder("javascript:try{").append(function).append("(");
                        for(int i=0; i<args.length; i++) {
                            Object arg = args[i];
                            // Strings are quoted as JavaScript literals; other values go in raw
                            // through String.valueOf, so a boolean becomes true and null becomes
                            // null.
                            if (arg instanceof String) {
                                String s = (String)arg;
                                // Escape backslashes first so quotes cannot break out of the literal
                                s = s.replace("\\", "\\\\");
                                // For a'b\c the two replacements produce a\'b\\c, which is quoted
                                // as 'a\'b\\c'.
                                s = s.replace("'", "\\'");
                                realScript.append("'").append(s).append("'");
                            } else {
                                realScript.append(String.valueOf(arg));
                            }
                            // Arguments are comma-separated, e.g. ("purchaseResultCallback",
                            // "bundle0006", "fail") gives
                            // purchaseResultCallback('bundle0006','fail').
                            if (i < args.length-1) realScript.append(",");
                        }
                        // A page error in the call is reported back through onError with the
                        // document URL instead of being lost.
                        realScript.append(")}catch(error){AndroidFleksy.onError(document.URL + ': ' + error.message);}");
                        view.loadUrl(realScript.toString());
                    }
                });
            } catch (Exception e) {
                EventTracker.getInstance(context);
                EventTracker.logException(e);
            }
        }
    }

    /**
     * Builds {"free_inventory":[{"selected_themes":[...],"themes":n},{"extension_slots":m}]} from
     * the given items and the store's starting allowances.
     */
    private synchronized JSONObject getFreeInventoryJSON(List<ProductDetails> previouslyPurchasedItemList) {
        JSONObject json = new JSONObject();
        JSONArray inventory = new JSONArray();
        JSONObject ownedThemes = new JSONObject();
        JSONObject slots = new JSONObject();
        JSONArray selectedThemes = new JSONArray();
        try {
            // The loop runs over a copy, so changes made to the caller's list during iteration do
            // not affect it.
            List<ProductDetails> previouslyPurchasedItemsCopy =
                    new CopyOnWriteArrayList<>(previouslyPurchasedItemList);
            for (ProductDetails product : previouslyPurchasedItemsCopy) {
                // Each product may contribute several owned keys, all added to selected_themes.
                for (String key : fleksyStore.getOwnedKeysFor(product)) {
                    selectedThemes.put(key);
                }
            }
            ownedThemes.put("selected_themes", selectedThemes);
            ownedThemes.put("themes", fleksyStore.startingFreeThemes);
            slots.put("extension_slots", fleksyStore.startingExtensionSlots);
            inventory.put(ownedThemes);
            inventory.put(slots);
            // If a put fails, the exception is logged and an incomplete or empty object is
            // returned.
            json.put("free_inventory", inventory);
        } catch (JSONException e) {
            EventTracker.getInstance(context);
            EventTracker.logException(e);
        }
        return json;
    }

    /**
     * Public entry point for the host to switch the page's tab.
     */
    public void tabSwitch(String nextTab) {
        tabSwitchCallback(nextTab);
    }

    @Override
    public void onItemPurchased(ProductDetails productDetails) {
        // A free item already owned is reported to the free-theme flow using its first owned key,
        // not the sku.
        if (productDetails.isFree() && fleksyStore.isOwned(productDetails.getSku())) {
            selectedFreeThemeResultCallback(
                    fleksyStore.getOwnedKeysFor(productDetails).get(0), SUCCESS);
        } else {
            purchaseResultCallback(productDetails.getSku(), SUCCESS);
        }
    }

    @Override
    public void onQueryInventoryFinished(List<ProductDetails> le) {
        // Resends the purchased skus so the page reflects the completed inventory query.
        purchasedCallback(le);

        for (ProductDetails pd : le) {
            if (pd.getSku().equals("fleksy")) {
                break;
            }
        }
    }

    @Override
    public void onKeyboardSizeChanged() {
        // Reports the stored spacebar state, 5 meaning enabled, with SUCCESS.
        enabledSpacebarCallback(
                sp.getInt(context.getString(R.string.keyState_key), 5) == 5,
                SUCCESS);
    }

    @Override
    public void onPurchaseFailed(String sku, boolean isFreeItem) {
        // Failures are sent to the same callback the request used: free themes and paid purchases
        // answer separately.
        if (isFreeItem) {
            selectedFreeThemeResultCallback(sku, FAIL);
        } else {
            purchaseResultCallback(sku, FAIL);
        }
    }

    @Override
    public void onQueryFreeInventoryFinished(List<ProductDetails> li) {
        // Rebuilds the free inventory from the query's item list and resends it.
        freeInventoryCallback(getFreeInventoryJSON(li));
    }

    @Override
    public void onUpdatePrices() {
        pricesCallback();
    }

    @Override
    public void onUpdateInventoryJSON() {
        inventoryCallback();
    }

    /**
     * Must run after each page load: it enables callJavaScript and then sends the first data the
     * page needs.
     */
    public void onWebViewLoaded(String url) {
        setPlatform();
        // In the theme builder the theme named by the intent is sent; elsewhere an index.html page
        // registers this bridge as the builder's web view.
        if (activity instanceof ThemeBuilderActivity) {
            selectedUserThemeCallback();
        } else if (url != null && url.contains("index.html")) {
            themeBuilderAPI.setBuilderWebView(this);
        }
    }

    /**
     * Returns whatever the theme manager returns for the result, such as a picked image.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return themeBuilderAPI.onActivityResult(requestCode, resultCode, data);
    }

    public void onDestroy() {
        // Loading a blank page replaces the web content.
        view.loadUrl("about:blank");
        // Only the theme builder screen releases the user theme manager's hold.
        if (activity instanceof ThemeBuilderActivity) {
            themeBuilderAPI.release();
        }
        // Closes any share progress dialog still open.
        shareManager.dismissProgress();
    }
}
