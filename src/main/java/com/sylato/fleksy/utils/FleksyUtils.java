/*
 * Static helpers for a keyboard app: opening store pages, building a referral query string that
 * carries current settings as JSON, posting toasts, judging how much of a view is on screen,
 * splitting emoji runs, converting dp to pixels, reading text from assets or files, fitting text
 * size, drawing round badge bitmaps, loading the profile photo and scheduling an alarm. The store
 * methods all end in openStoreLink, which tries a deep-link URI first and falls back to a second
 * prefix. Badges flow from createDefaultBadge through createBadgeBitmap into toCircleBitmap. Text
 * reading flows from readAssetOrFile or readFileToString into readStream.
 */
package com.sylato.fleksy.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.sylato.variants.PackageVariants;
import com.sylato.fleksy.cloud.sync.CloudAccounts;
import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.extensionbar.FontManager.FontType;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.MigrationActivity;
import com.sylato.fleksy.settings.languages.LanguagePack;
import com.sylato.fleksy.settings.languages.LanguagePackManager;
import com.sylato.fleksy.ui.drawables.TextDrawable;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;
import com.sylato.fleksy.utils.notifications.NotificationIntents;
import com.sylato.fleksy.utils.receivers.AlarmReceiver;
import com.sylato.fleksy.utils.billing.InventoryManager;
import com.sylato.fleksy.utils.analytics.EventTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and is final, so it is never subclassed.
 */
public final class FleksyUtils {
    private static final String LOG_TAG = "FLUtils";

    /**
     * Mutable holder of integer layout values, each starting at zero until a caller sets it.
     */
    public static final class Metrics {

        public int width = 0;
        public int height = 0;
        public int padding = 0;
        public int spacing = 0;
        public int offset = 0;
        public int radius = 0;
        public int mode = 0;

    }

    private static int STATE_ONE = 1;
    private static int STATE_TWO = 2;
    private static int screenBucket;
    private static final float SCALE_FACTOR_LOW = 1.2f;
    private static final float SCALE_FACTOR_MID = 1.4f;
    private static final float SCALE_FACTOR_HIGH = 1.6f;

    /**
     * Creates an empty ".nomedia" marker in dir only when none exists. Any failure, such as a
     * missing directory or no write access, is swallowed, so callers cannot tell whether the
     * marker now exists.
     */
    private static void createNoMediaFile(File dir) {
        File file = new File(dir, ".nomedia");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception ignore) { }
        }
    }

    /**
     * The URI is prefix + package + sourceName with no separator, so sourceName must carry its own
     * query syntax, such as the "&referrer=..." string from buildReferralLink. Only an exception
     * from the first startActivity triggers the backStore attempt. An exception from that second
     * attempt reaches the caller.
     */
    private static void openStoreLink(Context context, String deepStore, String backStore, String myPackage, String sourceName) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(deepStore + myPackage + sourceName));
            intent.addFlags(268435456);
            context.startActivity(intent);

        } catch (Exception e) {
            // Fallback path, taken when no activity could be started for the first URI.
            Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse(backStore + myPackage + sourceName));
            intent2.addFlags(268435456);
            context.startActivity(intent2);
        }
    }

    /**
     * Tries the market scheme first and falls back to the web listing page when no app handles
     * that scheme.
     */
    private static void openStoreUrl(Context context, String myPackage, String sourceName) {
        openStoreLink(context, "market://details?id=", "http://play.google.com/store/apps/details?id=", myPackage, sourceName);
    }

    /**
     * Passes an empty sourceName, so no referrer is appended to this store's URL.
     */
    private static void openAmazonStore(Context context) {
        String amazonPackage = "com.sylato.fleksy.amazon.keyboard";
        openStoreLink(context, "http://www.amazon.com/gp/mas/dl/android?p=", "http://www.amazon.com/gp/mas/dl/android?p=", amazonPackage, "");
    }

    private static void openSamsungStore(Context context) {
        // The package id depends on the inventory's gifts flag, and either id leads to the same
        // store query prefix.
        String samsungPackage = InventoryManager.getInstance(context).isSamsungGifts() ? "com.sylato.fleksy.samsung.gifts.keyboard" : "com.sylato.fleksy.samsung.keyboard";
        openStoreLink(context, "http://www.samsungapps.com/appquery/appDetail.as?appId=", "http://www.samsungapps.com/appquery/appDetail.as?appId=", samsungPackage, "");
    }

    /**
     * Opens the Play listing for the fixed package in myPackage whatever store the device uses,
     * and keeps sourceName as the referrer suffix.
     */
    public static void openKeyboardStore(Context context, String sourceName) {
        String myPackage = "com.sylato.fleksy.kb";
        openStoreUrl(context, myPackage, sourceName);
    }


    /**
     * The store checks run in order, so if InventoryManager reports both store flags, the first
     * branch wins. Only the final Play branch forwards sourceName.
     */
    public static void openStoreForDevice(Context context, String sourceName) {
        if (InventoryManager.getInstance(context).isAmazonStore()) {
            openAmazonStore(context);
        }  else if (InventoryManager.getInstance(context).isSamsungStore()) {
            openSamsungStore(context);
        } else {
            String myPackage = "com.sylato.fleksy.keyboard";
            openStoreUrl(context, myPackage, sourceName);
        }
    }

    /**
     * Without force, the screen opens at most once per default preference store. The flag is read,
     * then written synchronously with commit before the launch, so a second call returns early
     * even if this launch fails. With force, the flag is neither checked nor set.
     */
    @SuppressLint("CommitPrefEdits")
    public static void showMigrationActivity(Context context, boolean force) {
        if (!force) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPreferences.getBoolean(context.getString(R.string.saw_migration_activity), false)) {
                return;
            }
            sharedPreferences.edit().putBoolean(context.getString(R.string.saw_migration_activity), true).commit();
        }
        Intent intent = NotificationIntents.createMainIntent(context, MigrationActivity.class);
        intent.addFlags(268435456);

        context.startActivity(intent);

    }

    /**
     * Returns "&referrer=" followed by a URL-encoded query of utm parameters. Its utm_content is a
     * JSON object with current settings, an unlock flag and installed language codes, and
     * utm_campaign comes last. If JSON building or encoding throws, encodedUrl keeps the unencoded
     * base string from the next lines, with empty content and no campaign. For example, medium
     * "share" then yields "&referrer=utm_source=…&utm_medium=share&utm_content=".
     */
    public static String buildReferralLink(Context context, String medium) {
        StringBuilder paramsBuilder = new StringBuilder();
        paramsBuilder.append("utm_source=fleksy");
        paramsBuilder.append("&utm_medium=").append(medium);
        paramsBuilder.append("&utm_content=");
        String encodedUrl = paramsBuilder.toString();

        JSONObject appData = new JSONObject();
        try {
            boolean supportsMd = false;

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            JSONObject settingsData = new JSONObject();
            ThemeManager themeManager = ThemeManager.getInstance(context);
            // Each setting is stored under its preference key, falling back to the same defaults
            // the keys are read with elsewhere in this method.
            settingsData.put(context.getString(R.string.themes_key), sharedPreferences.getString(context.getString(R.string.themes_key), ThemeManager.getDefaultThemeName()));
            settingsData.put(context.getString(R.string.sizes_key_port), sharedPreferences.getString(context.getString(R.string.sizes_key_port), context.getString(R.string.size_l)));
            settingsData.put(context.getString(R.string.autocorrect_key), DeviceUtils.isAutocorrectEnabled(context));
            settingsData.put(context.getString(R.string.autoCapsBox_key), sharedPreferences.getBoolean(context.getString(R.string.autoCapsBox_key), true));
            settingsData.put(context.getString(R.string.autoCaseBox_key), sharedPreferences.getBoolean(context.getString(R.string.autoCaseBox_key), false));
            settingsData.put(context.getString(R.string.homerow_key), sharedPreferences.getBoolean(context.getString(R.string.homerow_key), true));
            settingsData.put(context.getString(R.string.magicButton_key), sharedPreferences.getString(context.getString(R.string.magicButton_key), themeManager.getStringValue(R.string.icon_emoji)));
            settingsData.put(context.getString(R.string.legacy_layout_key), sharedPreferences.getBoolean(context.getString(R.string.legacy_layout_key), false));
            settingsData.put(context.getString(R.string.swapEnterDel_key), sharedPreferences.getBoolean(context.getString(R.string.swapEnterDel_key), false));
            // Written as a fixed true instead of read from preferences, like the dismissed-tutor
            // entry below.
            settingsData.put(context.getString(R.string.showedTutorial_key), true);
            settingsData.put(context.getString(R.string.active_extensions_key), sharedPreferences.getString(context.getString(R.string.active_extensions_key), ""));
            // True when a cloud account email is stored. This relies on getAccountEmail returning
            // a non-null string.
            settingsData.put(context.getString(R.string.wasInCloud_key), !CloudAccounts.getAccountEmail(context).isEmpty());
            settingsData.put(context.getString(R.string.dismissed_extensions_tutor_key), true);
            appData.put("settings", settingsData);
            // Either of the two achievements is enough to set the flag.
            if (AchievementUtils.isUnlocked(context, Achievement.FREE_FLEKSY) || AchievementUtils.isUnlocked(context, Achievement.MIDAS_TYPE)) {
                supportsMd = true;
            }
            appData.put("canUnlockExecProducer", supportsMd);

            JSONArray languagesArray = new JSONArray();
            for (LanguagePack pack : LanguagePackManager.getInstance(context).getInstalled()) {
                languagesArray.put(pack.getLanguageCode());
            }
            appData.put("languages", languagesArray);

            paramsBuilder.append(appData.toString());
            // The whole query, including the JSON and the campaign, is encoded at once, so its
            // inner "&" and "=" survive as part of one referrer value.
            encodedUrl = URLEncoder.encode(paramsBuilder.append("&utm_campaign=migration").toString(), "UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            EventTracker.getInstance(context).logException(e);
        }

        new StringBuilder("Referral Link: ").append(encodedUrl).append("\n Length: ").append(encodedUrl.length());

        return "&referrer=" + encodedUrl;
    }

    /**
     * Returns 0, 1 or 2. It is 0 when the view has no globally visible area or its on-screen left
     * edge lies outside 0 to screen width minus one. It is 2 when the bottom and right edges fit
     * inside the screen and the visible rect has the hit rect's left, right and height with no
     * negative edge. Otherwise it is 1. Example: a view at x = -10 returns 0 even if part of it
     * shows.
     */
    public static int getViewVisibility(View view) {
        int lineVisibility;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        Rect rect = new Rect();
        view.getHitRect(rect);
        Rect rect1 = new Rect();
        if (view.getGlobalVisibleRect(rect1) && location[0] >= 0 && x < DeviceUtils.getScreenWidth(view.getContext())) {
            lineVisibility = 1;
        } else {
            lineVisibility = 0;
        }
        if (lineVisibility != 0) {
            // The view is at least partially within a visible screen area
            if (y + rect.height() <= DeviceUtils.getScreenHeight(view.getContext())) {
                if (location[0] + rect.width() <= DeviceUtils.getScreenWidth(view.getContext())) {
                    if (rect1.left == rect.left && rect1.right == rect.right
                            && rect1.left >= 0 && rect1.right >= 0
                            && rect1.top >= 0 && rect1.bottom >= 0
                            && rect1.height() == rect.height()) {
                        return 2;
                    }
                }
            }
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Performs the same 0/1/2 classification as getViewVisibility, by the same steps.
     */
    private static int checkViewVisibility(View view, int ignoredX, int ignoredY) {
        int lineVisibility;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        Rect rect = new Rect();
        view.getHitRect(rect);
        Rect rect1 = new Rect();
        if (view.getGlobalVisibleRect(rect1) && location[0] >= 0 && x < DeviceUtils.getScreenWidth(view.getContext())) {
            lineVisibility = 1;
        } else {
            lineVisibility = 0;
        }
        if (lineVisibility != 0) {
            // The view is at least partially within a visible screen area
            if (y + rect.height() <= DeviceUtils.getScreenHeight(view.getContext())) {
                if (location[0] + rect.width() <= DeviceUtils.getScreenWidth(view.getContext())) {
                    if (rect1.left == rect.left && rect1.right == rect.right
                            && rect1.left >= 0 && rect1.right >= 0
                            && rect1.top >= 0 && rect1.bottom >= 0
                            && rect1.height() == rect.height()) {
                        return 2;
                    }
                }
            }
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * On SDK levels below 14, as reported by DeviceUtils.isSdkBelow, the process is ended. A null
     * context skips the check entirely.
     */
    public static void exitIfUnsupportedApi(Context context) {
        // Disable App from running on Android APIs below Ice Cream Sandwich
        final int minimumSupportedApi = 14;
        new StringBuilder("APIlevel: ").append(Build.VERSION.SDK_INT).append(" Release: ").append(Build.VERSION.RELEASE);
        if (DeviceUtils.isSdkBelow(minimumSupportedApi) && context != null) {
            exitUnsupportedDevice(context);
        }
    }

    /**
     * Order matters here: the toast is queued, the home screen is launched, and then the process
     * is killed at once, so nothing the caller does after this call runs.
     */
    private static void exitUnsupportedDevice(Context context) {
        if (context != null) {
            showToastFromResource(R.string.worksOnlyOn4_0, context);
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(homeIntent);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public static void showToastFromResource(int messageResourceId, Context context) {
        showToastWithDuration(context.getString(messageResourceId), context, Toast.LENGTH_LONG);
    }

    public static void showToast(String message, Context context) {
        showToastWithDuration(message, context, Toast.LENGTH_LONG);
    }

    /**
     * Posts to the context's main looper so callers on any thread can show a toast. A null message
     * or context does nothing. An exception while posting is logged, not thrown.
     */
    public static void showToastWithDuration(final String message, final Context context, final int duration) {
        if (message != null && context != null) {
            try {
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(context, message, duration).show();
                    }
                });
            } catch (Exception e) {
                EventTracker.getInstance(context).logException(e);
            }
        }
    }

    /**
     * Splits a run of emoji into one item per emoji. A surrogate pair stays whole, variation
     * selectors, keycap marks and skin tones stay with the emoji before them, and a "{...}" group
     * is one item. limit works as in String.split: a positive limit caps the number of items, the
     * last one holding the rest.
     */
    public static String[] splitEmojiClusters(String text, int limit) {
        List<String> items = new ArrayList<>();
        int start = 0;
        while (start < text.length()) {
            // Limit example: "abc" with limit 2 gives "a" and "bc". A limit of zero or less never
            // caps.
            if (limit > 0 && items.size() == limit - 1) {
                items.add(text.substring(start));
                break;
            }
            int end;
            // A '{' starts a group only if some '}' follows it, and the group ends at the first
            // '}'. So "{ab}c" gives "{ab}" and "c", while a lone "{x" splits per code point.
            int close = text.indexOf('}', start);
            if (text.charAt(start) == '{' && close > start) {
                end = close + 1;
            } else {
                // Steps over one full code point, so a surrogate pair is never cut in half.
                end = start + Character.charCount(text.codePointAt(start));
                while (end < text.length()) {
                    int next = text.codePointAt(end);
                    // Absorbs any run of text/emoji selectors, the keycap mark and the five
                    // skin-tone modifiers. A thumbs-up followed by a skin tone, four chars in all,
                    // becomes one item.
                    if (next == 0xFE0E || next == 0xFE0F || next == 0x20E3 || (next >= 0x1F3FB && next <= 0x1F3FF)) {
                        end += Character.charCount(next);
                    } else {
                        break;
                    }
                }
            }
            items.add(text.substring(start, end));
            start = end;
        }
        // An empty text gives an empty array.
        return items.toArray(new String[items.size()]);
    }

    /**
     * The first DeviceUtils check that matches decides the factor, and the result is cut toward
     * zero. Example: 7 on a small screen gives (int) 8.4 = 8, and 10 on a 600 tablet gives 14.
     */
    public static int scaleForDensity(float value) {
        if (DeviceUtils.isSmallScreen()) {
            return (int) (value * 1.2f);
        } else if (DeviceUtils.isTablet600()) {
            return (int) (value * 1.4f);
        } else if (DeviceUtils.isTablet720()) {
            return (int) (value * 1.6f);
        } else
            return (int) value;
    }

    /**
     * Reads every index in the typed array, and an entry with no value gives 0. The string and
     * boolean readers give null and false.
     */
    private static int[] readIntArray(TypedArray typedArray) {
        int[] res = new int[typedArray.length()];
        for (int i = 0; i < typedArray.length(); i++) {
            res[i] = typedArray.getInt(i, 0);
        }
        return res;
    }

    private static String[] readStringArray(TypedArray typedArray) {
        String[] strRes = new String[typedArray.length()];
        for (int i = 0; i < typedArray.length(); i++) {
            strRes[i] = typedArray.getString(i);
        }
        return strRes;
    }

    private static boolean[] readBooleanArray(TypedArray typedArray) {
        boolean[] boolRes = new boolean[typedArray.length()];
        for (int i = 0; i < typedArray.length(); i++) {
            boolRes[i] = typedArray.getBoolean(i, false);
        }
        return boolRes;
    }


    /**
     * Uses the system Resources' display metrics, not an app context's. Example: at density 2.0, 8
     * dp gives 16.0 px.
     */
    public static float dpToPx(int dp) {
        Resources r = Resources.getSystem();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    /**
     * Each side is converted and cut to an int on its own.
     */
    public static void setPaddingDp(View view, int left, int top, int right, int bottom) {
        view.setPadding((int) dpToPx(left), (int) dpToPx(top), (int) dpToPx(right), (int) dpToPx(bottom));
    }

    /**
     * Returns an empty string if the file cannot be opened. Otherwise it returns the text that
     * readStream gathered.
     */
    private static String readFileToString(File file) {
        InputStream inputStream = null;
        String result = "";
        try {
            inputStream = new FileInputStream(file);
            result = readStream(inputStream); // process file
        } catch (IOException e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignore) {

                }
            }
        }
        return result;
    }


    /**
     * A name containing the app's files directory path is opened as a file, and any other name as
     * an asset path. Any exception, such as a missing asset, gives an empty string.
     */
    public static String readAssetOrFile(Context context, String name) {
        InputStream inputStream = null;
        String result = "";
        try {
            if (name.contains(context.getFilesDir().toString())) {
                inputStream = new FileInputStream(name);
            } else {
                inputStream = context.getAssets().open(name);
            }
            result = readStream(inputStream); // process file
        } catch (Exception e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignore) {

                }
            }
        }

        return result;
    }

    /**
     * Each line, including the last, gets a trailing "\n", so "\r\n" endings become "\n" and a
     * final newline is always present. It decodes with the platform default charset. An
     * IOException mid-read returns what was read so far. Closing the reader also closes the passed
     * stream, which the callers then close again.
     */
    private static String readStream(InputStream inputStream) {
        StringBuilder result = new StringBuilder();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            String line = bufferedReader.readLine();
            while (line != null) {
                result.append(line).append("\n");
                line = bufferedReader.readLine();
            }
        } catch (IOException e) {
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
            }
        }
        return result.toString();
    }

    /**
     * Shrinks the paint's size in 2 px steps from its current size until a StaticLayout of the
     * text fits within w by h. Example: starting at 20 and first fitting at 16, it tries 20, 18
     * and 16 and returns 16, leaving the paint at 16. If shrinking reaches 0, the starting size is
     * restored on the paint and returned.
     */
    private static float fitTextSize(String text, float w, float h, TextPaint textPaint) {
        // Starting font size in pixels.
        float max_size = textPaint.getTextSize();
        new StringBuilder("Starting ").append(max_size);
        float min_size = max_size;

        while (true) {
            textPaint.setTextSize(min_size);
            Rect rect = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), rect);
            // The layout width is the text's measured bound width, so wrapping follows the text
            // itself and not w.
            StaticLayout layout = new StaticLayout(text, textPaint, rect.width(),
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
            boolean textFits = (layout.getHeight() <= h && layout.getWidth() <= w) && (Math.abs(h - (float) layout.getHeight()) >= 0.0f) && (Math.abs(w - (float) layout.getWidth()) >= 0.0f);

            if (textFits || !(min_size > 0.0f)) {
                break;
            }
            // shrink the font size by two pixels
            min_size = Math.max(min_size - 2.0f, 0.0f);
        }

        // Nothing fit: restore the starting size
        if (min_size <= 0.0f) {
            textPaint.setTextSize(max_size);
        } else {
            max_size = min_size;
        }

        new StringBuilder("Ending ").append(max_size);
        return max_size;
    }

    /**
     * Checks a single size only, and leaves textPaint set to textSize afterwards.
     */
    private static boolean fitsTextBounds(String text, float width, float height, float textSize, TextPaint textPaint) {
        textPaint.setTextSize(textSize);

        Rect rect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), rect);
        StaticLayout layout = new StaticLayout(text, textPaint, rect.width(),
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        return (layout.getHeight() <= height && layout.getWidth() <= width) && (Math.abs(height - (float) layout.getHeight()) >= 0.0f) && (Math.abs(width - (float) layout.getWidth()) >= 0.0f);
    }

    public static void describeKeyLayout(int keyLayout, int visibility) {
        StringBuilder layoutDescription = new StringBuilder();
        switch (keyLayout) {
            case 4:
                layoutDescription.append("mini");
                break;
            case 5:
                layoutDescription.append("spacebar");
                break;
        }
        switch (visibility) {
            case 3:
                layoutDescription.append(" ").append("invisible");
                break;
        }
    }

    private static int getCenterXMetric(Metrics metrics) {
        return 0;
    }

    /**
     * Writes the flag only when currentVersion is greater than the stored version code, which is 0
     * when absent. Together with the flag it stores DeviceUtils.getVersionCode, not
     * currentVersion. It returns the commit result, or false when nothing is written. Example:
     * stored 40 and current 41 writes both values.
     */
    private static boolean saveFlagIfNewerVersion(int currentVersion, String prefKey, boolean prefValue, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (currentVersion > preferences.getInt(context.getString(R.string.versionCode_key), 0)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(prefKey, prefValue);
            editor.putInt(context.getString(R.string.versionCode_key), DeviceUtils.getVersionCode(context));
            return editor.commit();
        }

        return false;

    }

    /**
     * Locale.US keeps digits and month names the same on every device. The time zone is the
     * default one, and a new formatter is made on each call.
     */
    public static String formatDate(String dateFormat, long timestamp) {
        return new SimpleDateFormat(dateFormat, Locale.US).format(new Date(timestamp));
    }

    /**
     * Picks one of two fixed strings, depending on PackageVariants.isNotMainPackage.
     */
    public static String pickConfigString(Context context) {
        return PackageVariants.isNotMainPackage(context) ? "voiQj/BdeoH/dPdCTP+sUXNaBgZ0hIorsABvzfRc0IfsXAqkmx9SCOJFdMo8" : "aODluDKgBNQlsxBVI0+xVSlkWomuPK48PtJW/MYZYEX76OdHHpM6PRmjNP6XjYz8mILid4fp9RJWOBjGZ5/Nt4nB0lequd";
    }

    /**
     * Loads the thumbnail photo of the device owner's profile, or null if it is unavailable.
     */

    public static Bitmap getProfilePhoto(Context context) {
        // Returns null without querying when READ_CONTACTS is not granted. Only a single profile
        // row is used. Any exception gives null, and the cursor is closed on every path.
        Bitmap bitmap = null;
        String photoUri = null;
        Cursor cursor = null;
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                cursor = context.getContentResolver().
                        query(ContactsContract.Profile.CONTENT_URI, new String[]{ContactsContract.Profile.PHOTO_THUMBNAIL_URI}, null, null, null);
                if (cursor != null) {
                    if (cursor.getCount() == 1) {
                        cursor.moveToFirst();
                        photoUri = cursor.getString(0);
                    }

                    if (photoUri != null) {
                        bitmap = MediaStore.Images.Media.getBitmap(
                                context.getContentResolver(), Uri.parse(photoUri));
                    }
                }
            }
        } catch (Exception ignore) {
            bitmap = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return bitmap;
    }

    public static Bitmap createDefaultBadge(Context context, int textSize, int textString, int textColor, int bgColor) {
        // Supplies FontType.BADGES, and passes bgColor as the fill color of the badge.
        return createBadgeBitmap(context, textSize, textString, textColor, bgColor, FontType.BADGES);
    }

    public static Bitmap createBadgeBitmap(Context context, int textSize, int textString, int textColor, int fgColor, FontType fontType) {
        // textSize is in dp and becomes the square's side in pixels, with the text drawn at 80% of
        // it. textString, textColor and fgColor are resource ids. Example: 40 dp at density 2
        // gives an 80 px square with 64 px text.
        int size = (int)dpToPx(textSize);
        TextDrawable drawable = new TextDrawable(context.getResources().getColor(textColor), ThemeManager.getInstance(context).getStringValue(textString), (int)(size * 0.8), FontManager.getInstance(context).getTypeface(fontType));
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        ColorDrawable rectActiveDrawable = new ColorDrawable(context.getResources().getColor(fgColor));
        rectActiveDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        // The fill is drawn before the text so the text sits on top, and then both are cropped to
        // a circle.
        rectActiveDrawable.draw(canvas);
        drawable.draw(canvas);


        return toCircleBitmap(result);
    }

    /**
     * @param bitmap: a Bitmap to be transformed into a circle
     * @return a Circle version of the Bitmap
     */

    public static Bitmap toCircleBitmap(Bitmap bitmap) {
        // The square uses the shorter side, and the same rect serves as source and destination, so
        // a non-square input is cropped from its top-left corner. Example: 100x60 becomes 60x60
        // starting at (0,0).
        int bitmapSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap result = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmapSize, bitmapSize);


        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);

        // Only the opaque alpha of this color matters, because SRC_IN then keeps the bitmap's
        // pixels only where the circle was drawn.
        final int color = 0xff424242;
        paint.setColor(color);
        canvas.drawCircle(bitmapSize / 2, bitmapSize / 2, bitmapSize / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return result;
    }

    /**
     * Sets a one-shot RTC alarm that broadcasts to AlarmReceiver with the optional extras. Request
     * code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent, so each call replaces the
     * earlier extras and alarm.
     */
    private static void scheduleDailyAlarm(Metrics leftMetrics, Bundle extras, Context context) {
        Calendar c = Calendar.getInstance(Locale.getDefault());
        c.add(5, 1);
        c.set(10, 0);
        c.set(12, 0);
        c.set(13, 0);
        c.set(9, 0);
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);

        if (extras != null) {
            alarmIntent.putExtras(extras);
        }

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // If the computed calendar time is not after now, the alarm fires one second from now
        // instead.
        alarmManager.set(AlarmManager.RTC, c.getTimeInMillis() > System.currentTimeMillis() ? c.getTimeInMillis() : 1000 + System.currentTimeMillis(), pendingIntent);
    }

}
