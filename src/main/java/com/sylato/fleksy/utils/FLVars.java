/*
 * Holds the keyboard's global sizing state and fixed tables as static members. initialize sets the
 * three size labels, derives the row metrics through updateMaxRowSize from screen height, a
 * dimension resource and orientation, then stores the chosen size label with updateSize. Every
 * height getter starts from getRowSize or getMaxRowSize, which shrink a base row height by
 * DECREASE_ROW once per size level; the extension bar, candy bar, font, popup and panel sizes are
 * fixed fractions or sums of those. All of this is shared static state, so initialize must run
 * before any getter, and updateMaxRowSize must run again for the metrics to follow a new row count
 * or orientation. The rest are language code lists, emoji category strings and a string chosen by
 * license state.
 */
package com.sylato.fleksy.utils;

import android.content.Context;

import com.sylato.fleksy.kb.R;
import com.sylato.license.check.LicenseChecker;

import java.util.ArrayList;
import java.util.List;

public class FLVars {

    private static final String TAG = "FLVars";
    /**
     * Evaluated once when the class loads, so a later change in the compact-screen answer does not
     * reach it; updateMaxRowSize splits this share of the screen height among the rows plus one.
     */
    private static final float MAX_KB_RATIO = DeviceUtils.isCompactScreen() ? 0.6f : 0.55f;
    public static final boolean DEBUG = false;
    public static final int PENDING_DOWNLOAD = 300605;
    public static final int INTENT_ID = 911;

    /**
     * Public and mutable: updateMaxRowSize overwrites it and initialize resets it to 3.
     * getKeyboardSize multiplies the row height by it.
     */
    public static int MAX_ROWS = 3;
    /**
     * These four metrics stay zero until updateMaxRowSize first runs, and every row-based getter
     * reads them.
     */
    private static int MAX_ROW_SIZE;
    /**
     * Pixels taken off the row height per size level, a fraction of CUR_ROW_SIZE.
     */
    private static int DECREASE_ROW;
    /**
     * Row height from the max_row_height dimension after scaleForDensity, with no screen cap;
     * getMaxRowSize starts from it.
     */
    private static int OUR_ROW_SIZE;
    /**
     * The smaller of OUR_ROW_SIZE and MAX_ROW_SIZE, and the base that getRowSize shrinks.
     */
    private static int CUR_ROW_SIZE;

    /**
     * Divisors for DECREASE_ROW; the larger landscape divisor gives a smaller step per size level.
     */
    private static final float RESIZE_RATIO_L = 6f;
    private static final float RESIZE_RATIO_P = 5.25f;

    public static boolean candyCeiling = false;
    public static final float SYM_ALPHA = .8f;

    public static final String FILE_DIR = "FleksyImages";

    public static final String DEFAULT_LANGUAGE_CODE = "en-US";
    public static final boolean allLanguagesInAssets = false;
    public static final String[] futureLanguages = new String[]{"bg-BG",
            "da-DK",
            "de-DE",
            "el-GR",
            "et-EE",
            "fi-FI",
            "fr-FR",
            "hr-HR",
            "hu-HU",
            "it-IT",
            "lt-LT",
            "ms-MY",
            "nb-NO",
            "nl-NL",
            "pl-PL",
            "pt-BR",
            "pt-PT",
            "ro-RO",
            "ru-RU",
            "sv-SE",
            "tr-TR",
            "uk-UA",
            "sk-SK",
            "cs-CZ",
            "zh-CN",
            "ko-KR",
            "es-ES",
            "ar-AR",
            "he-IL",
            "ja-JP",
            "id-ID",
            "fa-FA",
            "vi-VN",
            "tl-PH",
            "ca-ES",
            "th-TH",
            "af-ZA",
            "hi-IN",
            "ur-PK",
            "ta-IN",
            "en-UK",
            "mk-MK",
            "az-AZ",
            "en-ZA",
            "eu-ES",
            "bs-BA",
            "gl-ES",
            "sw-KE",
            "vi-VN",
            "be-BY",
            "ka-GE",
            "hy-AM",
            "ps-AR",
            "fa-IR",
            "en-IE",
            "hi-EN",
            "hi-IN" };

    /**
     * Each of these fifteen codes also appears in futureLanguages.
     */
    public static final String[] availableOnCloud = new String[]{"da-DK",
            "de-DE",
            "el-GR",
            "fr-FR",
            "hu-HU",
            "it-IT",
            "ms-MY",
            "nl-NL",
            "pt-PT",
            "ru-RU",
            "sv-SE",
            "tr-TR",
            "cs-CZ",
            "es-ES",
            "sk-SK"
    };

    public static final String[] partnerDevices = new String[]{ "xiaomi", "mi","meizu" };

    /**
     * Filled once when the class loads; later calls to getOutOfBetaLanguages build separate arrays
     * holding the same two codes.
     */
    public static final String[] outOFbetaLanguages = getOutOfBetaLanguages();

    public static final int ARGB_INC_MIN = 5;
    public static final int ARGB_INC_MID = 15;
    public static final int ARGB_INC_MAX = 17;
    public static final int MAX_ARGB = 255;

    /**
     * The active size label, matched against the KeyboardSize labels. It stays null until
     * updateSize gets a non-null value, and getRowLevel() calls equals on it, so row getters
     * before then throw NullPointerException.
     */
    public static String currentSize;

    /**
     * The keyboard sizes. Their labels come from the size strings in initialize.
     */
    public enum KeyboardSize {
        NORMAL, SMALL, TINY;

        /**
         * Null until initialize sets it. getRowLevel matches sizes by this text, so if two
         * constants had equal labels the earlier branch would always win.
         */
        private String label;

        public void setLabel(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Order matters: labels first, since sizing resolves levels by label; then the row metrics
     * with a fixed row count of 3, which replaces any earlier updateMaxRowSize value; then the
     * size label. fontSize is a size label, not a font value, and the changed flag from updateSize
     * is dropped here. A null fontSize leaves currentSize as it was.
     */
    public static void initialize(Context c, String fontSize, boolean isRotation, boolean init) {
        KeyboardSize.NORMAL.setLabel(c.getString(R.string.size_l));
        KeyboardSize.SMALL.setLabel(c.getString(R.string.size_m));
        KeyboardSize.TINY.setLabel(c.getString(R.string.size_s));

        updateMaxRowSize(c, 3);

        updateSize(isRotation, init, fontSize, c);
    }

    /**
     * Compares with the row count last stored by updateMaxRowSize, which is 3 right after
     * initialize.
     */
    public static boolean hasNewRowSize(int newMax) {
        return newMax != MAX_ROWS;
    }

    /**
     * Recomputes all four row metrics in dependency order; screen height and orientation are read
     * at call time, so it must run again after either changes. Example: height 2000 at the
     * non-compact ratio 0.55 gives 1100, split over 3 + 1 rows by int division gives 275; a 200 px
     * dimension then gives CUR_ROW_SIZE 200, and in portrait 200 / 5.25 = 38.1 rounds to a step of
     * 38.
     */
    public static void updateMaxRowSize(Context c, int newMax) {
        MAX_ROWS = newMax;
        MAX_ROW_SIZE = Math.round(DeviceUtils.getScreenHeight(c) * MAX_KB_RATIO) / (MAX_ROWS+1);
        OUR_ROW_SIZE = FleksyUtils.scaleForDensity((float) c.getResources().getDimensionPixelSize(R.dimen.max_row_height));
        CUR_ROW_SIZE = Math.min(OUR_ROW_SIZE, MAX_ROW_SIZE);
        DECREASE_ROW = Math.round(CUR_ROW_SIZE / (DeviceUtils.isLandscape() ? RESIZE_RATIO_L : RESIZE_RATIO_P));
    }

    /**
     * Builds a new two-entry array on every call.
     */
    public static String[] getOutOfBetaLanguages(){
        List<String> languages = new ArrayList<>();
        languages.add("en-US");
        languages.add("es-ES");

        return languages.toArray(new String[languages.size()]);
    }

    // Stores a non-null size label and reports whether it differs from the previous one
    public static boolean updateSize(boolean isRotation, boolean init, String newSize, Context c) {
        boolean changed = false;
        if (newSize != null) {
            if (!newSize.equals(currentSize)) {
                changed = true;
            }
            currentSize = newSize;
        }
        return changed;
    }

    /**
     * Uses the current label and the screen-capped base. With CUR_ROW_SIZE 200 and step 38, NORMAL
     * gives 200, SMALL 162 and TINY 124.
     */
    public static int getRowSize() {
        return getRowSize(currentSize, CUR_ROW_SIZE);
    }

    /**
     * The NORMAL label always resolves to level 0, so this returns OUR_ROW_SIZE, the uncapped
     * height, whatever size is active; it still needs initialize to have set that label.
     */
    public static int getMaxRowSize() {
        return getRowSize(KeyboardSize.NORMAL.getLabel(), OUR_ROW_SIZE);
    }

    /**
     * Subtracts DECREASE_ROW once per level from the given base.
     */
    public static int getRowSize(String curSize, int maxRowSize) {
        return calculateRowSize(getRowLevel(curSize), maxRowSize);
    }

    public static int getRowLevel() {
        return getRowLevel(currentSize);
    }

    /**
     * An unknown label falls through to level 0, the same as NORMAL. A null size throws
     * NullPointerException because equals is called on it, while null labels never match because
     * equals(null) is false.
     */
    public static int getRowLevel(String size) {
        int rowLevel = 0;
        if (size.equals(KeyboardSize.NORMAL.getLabel())) {
            rowLevel = 0;
        } else if (size.equals(KeyboardSize.SMALL.getLabel())) {
            rowLevel = 1;
        } else if (size.equals(KeyboardSize.TINY.getLabel())) {
            rowLevel = 2;
        }
        return rowLevel;
    }

    /**
     * Example: base 200, step 38, level 2 gives 200 - 76 = 124.
     */
    private static int calculateRowSize(int maxRowLevel, int rowSize) {
        return rowSize - (DECREASE_ROW * (maxRowLevel));
    }

    /**
     * Row height times row count, 162 * 3 = 486 for SMALL; both are ints, so the round leaves the
     * product as it is.
     */
    public static int getKeyboardSize() {
        return Math.round(getRowSize() * MAX_ROWS);
    }

    /**
     * One percent of the key area, rounded: 486 / 100f = 4.86 gives 5.
     */
    public static int getCrackSize() {
        return Math.round(getKeyboardSize() / 100f);
    }

    /**
     * With max it starts from the uncapped height and grows 10% per level; without, it uses the
     * current row. Either is then divided by 3, and by 2 again on compact screens. Example,
     * non-compact SMALL: 200 * 1.1 / 3 = 73.3 gives 73, while 162 / 3 = 54.
     */
    public static int getCandybarSize(boolean max) {
        int candybarSize;

        candybarSize = Math.round((max
                ? getMaxRowSize() * (1f + (getRowLevel() / 10f))
                : getRowSize()) / 3f / (DeviceUtils.isCompactScreen() ? 2 : 1));

        return candybarSize;
    }

    /**
     * Extra height the largest candy bar needs over the current one, 73 - 54 = 19 in the example;
     * it grows with the size level, since the max bar grows and the current bar shrinks.
     */
    public static int getCandyPadding() {
        return getCandybarSize(true) - getCandybarSize(false);
    }

    /**
     * A fifth of a third of the row: 162 / 3 * 0.2 = 10.8 gives 11.
     */
    public static int getExtensionhintSize() {
        return Math.round((getRowSize() / 3f) * .2f);
    }

    /**
     * Same value as the hint size; getExtensionbarHeight counts both.
     */
    public static int getExtensionhintPadding() {
        return getExtensionhintSize();
    }

    /**
     * Three fifths of the row: 162 * 0.6 = 97.2 gives 97.
     */
    public static int getExtensionbarSize() {
        return Math.round(getRowSize() * .6f);
    }

    /**
     * Bar plus hint padding plus hint: 97 + 11 + 11 = 119.
     */
    public static int getExtensionbarHeight() {
        return getExtensionbarSize() + getExtensionhintPadding() + getExtensionhintSize();
    }

    /**
     * Extension bar, key rows, candy padding and one more row: 119 + 486 + 19 + 162 = 786 in the
     * running example.
     */
    public static int getTotalKeyboardSize() {
        return getExtensionbarHeight() + getKeyboardSize() + getCandyPadding() + getRowSize();
    }

    /**
     * Height of the content panel (emoji, GIF, stickers) that takes the place of the key rows.
     */
    public static int getContentSize(Context c, boolean portrait) {
        // Key area plus candy padding, 486 + 19 = 505 in the example; c and portrait do not change
        // the result.
        return getKeyboardSize() + getCandyPadding();
    }

    /**
     * Part of the content panel that stays under the top padding while the candy bar shows.
     */
    public static int getContentInset(Context c, boolean portrait) {
        // The non-max candy bar height, 54 in the example; its arguments do not change the result.
        return getCandybarSize(false);
    }

    /**
     * Space above the extension row in the input window, the top inset that
     * KeyboardController.computeTopInset counts: the device inset less the extension row, whose
     * hints are placed at that height. None on the mini and demo keyboards ("portrait" in
     * KeyboardController), which hide the row and count no top inset either.
     */
    public static int getTopPadding(Context c, boolean portrait) {
        // The non-portrait result is not clamped, so a device inset smaller than the extension bar
        // height (119 in the example) gives a negative value.
        return portrait ? 0 : DeviceUtils.getBottomInset(c) - getExtensionbarHeight();
    }

    /**
     * The search panel over the keyboard takes the place of the top padding, or of the device
     * inset where there is no top padding.
     */
    public static int getMetaExtensionHeight(Context c, boolean portrait) {
        // Portrait returns the device inset itself; otherwise the result equals getTopPadding,
        // sign included.
        return portrait ? DeviceUtils.getBottomInset(c) : getTopPadding(c, false);
    }

    /**
     * Height of the key area; layout mode 5 (the spacebar layout) adds one row.
     */
    public static int getKeyboardHeight(Context c, int layoutMode) {
        // Example: 486, or 486 + 162 = 648 when layoutMode is 5.
        return getKeyboardSize() + (layoutMode == 5 ? getRowSize() : 0);
    }

    /**
     * Uses the uncapped height: two rows on regular screens, one on compact ones, so 400 or 200 in
     * the example.
     */
    public static int getInsetSize() {
        return Math.round((DeviceUtils.isCompactScreen() ? 1 : 2) * getMaxRowSize());
    }

    /**
     * Half the current row: 162 / 2f = 81.
     */
    public static int getEmojibarSize() {
        return Math.round(getRowSize() / 2f);
    }

    /**
     * The pop bounds are 20% and 80% of the row: 32.4 gives 32 here and 129.6 gives 130 in
     * getMaxPopSize.
     */
    public static int getMinPopSize() {
        return Math.round(getRowSize() * .2f);
    }

    public static int getMaxPopSize() {
        return Math.round(getRowSize() * .8f);
    }

    /**
     * Starts from the uncapped row and drops 5% per level: 200 * 0.25 * 0.95 = 47.5, rounded to
     * 48. On compact screens 47.5 / 2 = 23.75 is rounded once in the branch and again on return,
     * giving 24.
     */
    public static int getMinFontSize() {
        float minFontSize = ((getMaxRowSize() * .25f) * (1f - (getRowLevel() / 20f)));
        if(DeviceUtils.isCompactScreen()){
            minFontSize = (float)Math.round(minFontSize/2);
        }
        return Math.round(minFontSize);
    }

    /**
     * Like getMinFontSize with 35% and a 1/15 drop per level: 200 * 0.35 * (1 - 1/15) = 65.3 gives
     * 65.
     */
    public static int getMidFontSize() {
        float midFontSize = ((getMaxRowSize() * .35f) * (1f - (getRowLevel() / 15f)));
        if(DeviceUtils.isCompactScreen()){
            midFontSize = (float)Math.round(midFontSize/2);
        }
        return Math.round(midFontSize);
    }

    /**
     * Unlike the other two font sizes, this starts from the current row, grows 10% per level and
     * skips compact halving: 162 * 0.45 * 1.1 = 80.19 gives 80.
     */
    public static int getMaxFontSize() {
        return Math.round(getRowSize() * .45f * (1f + (getRowLevel() / 10f)));
    }

    public static String getSmiley() {
        return ":)";
    }

    public static String getDefaultEmoji() {
        return "\uD83D\uDE0A\u2764";
    }

    /**
     * Passes one constant literal and -1 to FleksyUtils.splitEmojiClusters and returns that array.
     * The + pieces are joined at compile time, so a surrogate pair cut between two pieces still
     * forms one character.
     */
    public static String[] createFaceEmojiCategory() {
        return FleksyUtils.splitEmojiClusters("☺\uD83D\uDE0A\uD83D\uDE00\uD83D\uDE01\uD83D\uDE02" +
                "\uD83D\uDE03\uD83D\uDE04\uD83D\uDE05\uD83D\uDE06\uD83D\uDE07\uD83D\uDE08\uD83D\uDE09\uD83D\uDE2F" +
                "\uD83D\uDE10\uD83D\uDE11\uD83D\uDE15\uD83D\uDE20\uD83D\uDE2C\uD83D\uDE21\uD83D\uDE22\uD83D\uDE34" +
                "\uD83D\uDE2E\uD83D\uDE23\uD83D\uDE24\uD83D\uDE25\uD83D\uDE26\uD83D\uDE27\uD83D\uDE28\uD83D\uDE29" +
                "\uD83D\uDE30\uD83D\uDE1F\uD83D\uDE31\uD83D\uDE32\uD83D\uDE33\uD83D\uDE35\uD83D\uDE36\uD83D\uDE37" +
                "\uD83D\uDE1E\uD83D\uDE12\uD83D\uDE0D\uD83D\uDE1B\uD83D\uDE1C\uD83D\uDE1D\uD83D\uDE0B\uD83D\uDE17" +
                "\uD83D\uDE19\uD83D\uDE18\uD83D\uDE1A\uD83D\uDE0E\uD83D\uDE2D\uD83D\uDE0C\uD83D\uDE16\uD83D\uDE14" +
                "\uD83D\uDE2A\uD83D\uDE0F\uD83D\uDE13\uD83D\uDE2B\uD83D\uDE4B\uD83D\uDE4C\uD83D\uDE4D\uD83D\uDE45" +
                "\uD83D\uDE46\uD83D\uDE47\uD83D\uDE4E\uD83D\uDE4F\uD83D\uDE3A\uD83D\uDE3C\uD83D\uDE38\uD83D\uDE39" +
                "\uD83D\uDE3B\uD83D\uDE3D\uD83D\uDE3F\uD83D\uDE3E\uD83D\uDE40\uD83D\uDE48\uD83D\uDE49\uD83D\uDE4A" +
                "\uD83D\uDCA9\uD83D\uDC76\uD83D\uDC66\uD83D\uDC67\uD83D\uDC68\uD83D\uDC69\uD83D\uDC74\uD83D\uDC75" +
                "\uD83D\uDC8F\uD83D\uDC91\uD83D\uDC6A\uD83D\uDC6B\uD83D\uDC6C\uD83D\uDC6D\uD83D\uDC64\uD83D\uDC65" +
                "\uD83D\uDC6E\uD83D\uDC77\uD83D\uDC81\uD83D\uDC82\uD83D\uDC6F\uD83D\uDC70\uD83D\uDC78\uD83C\uDF85" +
                "\uD83D\uDC7C\uD83D\uDC71\uD83D\uDC72\uD83D\uDC73\uD83D\uDC83\uD83D\uDC86\uD83D\uDC87\uD83D\uDC85" +
                "\uD83D\uDC7B\uD83D\uDC79\uD83D\uDC7A\uD83D\uDC7D\uD83D\uDC7E\uD83D\uDC7F\uD83D\uDC80\uD83D\uDCAA" +
                "\uD83D\uDC40\uD83D\uDC42\uD83D\uDC43\uD83D\uDC63\uD83D\uDC44\uD83D\uDC45\uD83D\uDC8B\u2764" +
                "\uD83D\uDC99\uD83D\uDC9A\uD83D\uDC9B\uD83D\uDC9C\uD83D\uDC93\uD83D\uDC94\uD83D\uDC95" +
                "\uD83D\uDC96\uD83D\uDC97\uD83D\uDC98\uD83D\uDC9D\uD83D\uDC9E\uD83D\uDC9F\uD83D\uDC4D\uD83D\uDC4E" +
                "\uD83D\uDC4C✊✌✋\uD83D\uDC4A☝\uD83D\uDC46\uD83D\uDC47\uD83D\uDC48\uD83D\uDC49\uD83D\uDC4B" +
                "\uD83D\uDC4F\uD83D\uDC50", -1);
    }

    public static String[] createCrownEmojiCategory() {
        return FleksyUtils.splitEmojiClusters("\uD83D\uDD30\uD83D\uDC84\uD83D" +
                "\uDC5E\uD83D\uDC5F\uD83D\uDC51\uD83D\uDC52\uD83C\uDFA9\uD83C\uDF93\uD83D\uDC53" +
                "\u231A\uD83D\uDC54\uD83D\uDC55\uD83D\uDC56\uD83D\uDC57\uD83D\uDC58\uD83D\uDC59" +
                "\uD83D\uDC60\uD83D\uDC61\uD83D\uDC62\uD83D\uDC5A\uD83D\uDC5C\uD83D\uDCBC\uD83C" +
                "\uDF92\uD83D\uDC5D\uD83D\uDC5B\uD83D\uDCB0\uD83D\uDCB3\uD83D\uDCB2\uD83D\uDCB5" +
                "\uD83D\uDCB4\uD83D\uDCB6\uD83D\uDCB7\uD83D\uDCB8\uD83D\uDCB1\uD83D\uDCB9\uD83D" +
                "\uDD2B\uD83D\uDD2A\uD83D\uDCA3\uD83D\uDC89\uD83D\uDC8A\uD83D\uDEAC\uD83D\uDD14" +
                "\uD83D\uDD15\uD83D\uDEAA\uD83D\uDD2C\uD83D\uDD2D\uD83D\uDD2E\uD83D\uDD26\uD83D" +
                "\uDD0B\uD83D\uDD0C\uD83D\uDCDC\uD83D\uDCD7\uD83D\uDCD8\uD83D\uDCD9\uD83D\uDCDA" +
                "\uD83D\uDCD4\uD83D\uDCD2\uD83D\uDCD1\uD83D\uDCD3\uD83D\uDCD5\uD83D\uDCD6\uD83D" +
                "\uDCF0\uD83D\uDCDB\uD83C\uDF83\uD83C\uDF84\uD83C\uDF80\uD83C\uDF81\uD83C\uDF82" +
                "\uD83C\uDF88\uD83C\uDF86\uD83C\uDF87\uD83C\uDF89\uD83C\uDF8A\uD83C\uDF8D\uD83C" +
                "\uDF8F\uD83C\uDF8C\uD83C\uDF90\uD83C\uDF8B\uD83C\uDF8E\uD83D\uDCF1\uD83D\uDCF2" +
                "\uD83D\uDCDF☎\uD83D\uDCDE\uD83D\uDCE0\uD83D\uDCE6✉\uD83D\uDCE8" +
                "\uD83D\uDCE9\uD83D\uDCEA\uD83D\uDCEB\uD83D\uDCED\uD83D\uDCEC\uD83D\uDCEE" +
                "\uD83D\uDCE4\uD83D\uDCE5\uD83D\uDCEF\uD83D\uDCE2\uD83D\uDCE3\uD83D\uDCE1" +
                "\uD83D\uDCAC\uD83D\uDCAD✒✏\uD83D\uDCDD\uD83D\uDCCF\uD83D\uDCD0\uD83D\uDCCD" +
                "\uD83D\uDCCC\uD83D\uDCCE✂\uD83D\uDCBA\uD83D\uDCBB\uD83D\uDCBD" +
                "\uD83D\uDCBE\uD83D\uDCBF\uD83D\uDCC6\uD83D\uDCC5\uD83D\uDCC7\uD83D\uDCCB\uD83D" +
                "\uDCC1\uD83D\uDCC2\uD83D\uDCC3\uD83D\uDCC4\uD83D\uDCCA\uD83D\uDCC8\uD83D\uDCC9" +
                "⛺\uD83C\uDFA1\uD83C\uDFA2\uD83C\uDFA0\uD83C\uDFAA\uD83C\uDFA8\uD83C\uDFAC" +
                "\uD83C\uDFA5\uD83D\uDCF7\uD83D\uDCF9\uD83C\uDFA6\uD83C\uDFAD\uD83C\uDFAB\uD83C" +
                "\uDFAE\uD83C\uDFB2\uD83C\uDFB0\uD83C\uDCCF\uD83C\uDFB4\uD83C\uDC04\uD83C\uDFAF" +
                "\uD83D\uDCFA\uD83D\uDCFB\uD83D\uDCC0\uD83D\uDCFC\uD83C\uDFA7\uD83C\uDFA4\uD83C" +
                "\uDFB5\uD83C\uDFB6\uD83C\uDFBC\uD83C\uDFBB\uD83C\uDFB9\uD83C\uDFB7\uD83C\uDFBA" +
                "\uD83C\uDFB8〽", -1);
    }

    /**
     * Same splitter call; pairs cut across pieces are rejoined by compile-time concatenation.
     */
    public static String[] createFlowerEmojiCategory() {
        return FleksyUtils.splitEmojiClusters("\uD83D\uDC15\uD83D\uDC36\uD83D\uDC29" +
                "\uD83D\uDC08\uD83D\uDC31\uD83D\uDC00\uD83D\uDC01\uD83D\uDC2D\uD83D\uDC39" +
                "\uD83D\uDC22\uD83D\uDC07\uD83D\uDC30\uD83D\uDC13\uD83D\uDC14\uD83D\uDC23" +
                "\uD83D\uDC24\uD83D\uDC25\uD83D\uDC26\uD83D\uDC0F\uD83D\uDC11\uD83D\uDC10" +
                "\uD83D\uDC3A\uD83D\uDC03\uD83D\uDC02\uD83D\uDC04\uD83D\uDC2E\uD83D\uDC34" +
                "\uD83D\uDC17\uD83D\uDC16\uD83D\uDC37\uD83D\uDC3D\uD83D\uDC38\uD83D\uDC0D" +
                "\uD83D\uDC3C\uD83D\uDC27\uD83D\uDC18\uD83D\uDC28\uD83D\uDC12\uD83D\uDC35" +
                "\uD83D\uDC06\uD83D\uDC2F\uD83D\uDC3B\uD83D\uDC2B\uD83D\uDC2A\uD83D\uDC0A" +
                "\uD83D\uDC33\uD83D\uDC0B\uD83D\uDC1F\uD83D\uDC20\uD83D\uDC21\uD83D\uDC19" +
                "\uD83D\uDC1A\uD83D\uDC2C\uD83D\uDC0C\uD83D\uDC1B\uD83D\uDC1C\uD83D\uDC1D" +
                "\uD83D\uDC1E\uD83D\uDC32\uD83D\uDC09\uD83D\uDC3E\uD83C\uDF78\uD83C\uDF7A" +
                "\uD83C\uDF7B\uD83C\uDF77\uD83C\uDF79\uD83C\uDF76☕\uD83C\uDF75\uD83C" +
                "\uDF7C\uD83C\uDF74\uD83C\uDF68\uD83C\uDF67\uD83C\uDF66\uD83C\uDF69" +
                "\uD83C\uDF70\uD83C\uDF6A\uD83C\uDF6B\uD83C\uDF6C\uD83C\uDF6D" +
                "\uD83C\uDF6E\uD83C\uDF6F\uD83C\uDF73\uD83C\uDF54\uD83C\uDF5F\uD83C\uDF5D" +
                "\uD83C\uDF55\uD83C\uDF56\uD83C\uDF57\uD83C\uDF64\uD83C\uDF63\uD83C" +
                "\uDF71\uD83C\uDF5E\uD83C\uDF5C\uD83C\uDF59\uD83C\uDF5A\uD83C\uDF5B" +
                "\uD83C\uDF72\uD83C\uDF65\uD83C\uDF62\uD83C\uDF61\uD83C\uDF58" +
                "\uD83C\uDF60\uD83C\uDF4C\uD83C\uDF4E\uD83C\uDF4F\uD83C\uDF4A\uD83C\uDF4B" +
                "\uD83C\uDF44\uD83C\uDF45\uD83C\uDF46\uD83C\uDF47\uD83C\uDF48\uD83C\uDF49" +
                "\uD83C\uDF50\uD83C\uDF51\uD83C\uDF52\uD83C\uDF53\uD83C\uDF4D" +
                "\uD83C\uDF30\uD83C\uDF31\uD83C\uDF32\uD83C\uDF33\uD83C\uDF34\uD83C\uDF35" +
                "\uD83C\uDF37\uD83C\uDF38\uD83C\uDF39\uD83C\uDF40\uD83C\uDF41\uD83C\uDF42" +
                "\uD83C\uDF43\uD83C\uDF3A\uD83C\uDF3B\uD83C\uDF3C\uD83C\uDF3D\uD83C\uDF3E" +
                "\uD83C\uDF3F☀\uD83C\uDF08⛅☁\uD83C\uDF01\uD83C\uDF02☔\uD83D\uDCA7" +
                "⚡\uD83C\uDF00❄⛄\uD83C\uDF19\uD83C\uDF1E\uD83C\uDF1D\uD83C\uDF1A" +
                "\uD83C\uDF1B\uD83C\uDF1C\uD83C\uDF11\uD83C\uDF12\uD83C\uDF13\uD83C\uDF14" +
                "\uD83C\uDF15\uD83C\uDF16\uD83C\uDF17\uD83C\uDF18\uD83C\uDF91\uD83C\uDF04" +
                "\uD83C\uDF05\uD83C\uDF07\uD83C\uDF06\uD83C\uDF03\uD83C\uDF0C\uD83C\uDF09" +
                "\uD83C\uDF0A\uD83C\uDF0B\uD83C\uDF0E\uD83C\uDF0F\uD83C" +
                "\uDF0D\uD83C\uDF10", -1);
    }

    /**
     * Same splitter call and the same rule for pairs cut across pieces.
     */
    public static String[] createCarEmojiCategory() {
        return FleksyUtils.splitEmojiClusters("\uD83C\uDFE0\uD83C\uDFE1\uD83C" +
                "\uDFE2\uD83C\uDFE3\uD83C\uDFE4\uD83C\uDFE5\uD83C\uDFE6" +
                "\uD83C\uDFE7\uD83C\uDFE8\uD83C\uDFE9\uD83C\uDFEA\uD83C\uDFEB" +
                "⛪⛲\uD83C\uDFEC\uD83C\uDFEF\uD83C\uDFF0\uD83C\uDFED\uD83D\uDDFB" +
                "\uD83D\uDDFC\uD83D\uDDFD\uD83D\uDDFE\uD83D\uDDFF⚓\uD83C\uDFEE" +
                "\uD83D\uDC88\uD83D\uDD27\uD83D\uDD28\uD83D\uDD29\uD83D\uDEBF\uD83D" +
                "\uDEC1\uD83D\uDEC0\uD83D\uDEBD\uD83D\uDEBE\uD83C\uDFBD\uD83C\uDFA3\uD83C\uDFB1" +
                "\uD83C\uDFB3⚾⛳\uD83C\uDFBE⚽\uD83C\uDFBF\uD83C\uDFC0\uD83C\uDFC1" +
                "\uD83C\uDFC2\uD83C\uDFC3\uD83C\uDFC4\uD83C\uDFC6\uD83C\uDFC7\uD83D\uDC0E" +
                "\uD83C\uDFC8\uD83C\uDFC9\uD83C\uDFCA\uD83D\uDE82\uD83D\uDE83\uD83D\uDE84" +
                "\uD83D\uDE85\uD83D\uDE86\uD83D\uDE87Ⓜ\uD83D\uDE88\uD83D\uDE8A\uD83D\uDE8B" +
                "\uD83D\uDE8C\uD83D\uDE8D\uD83D\uDE8E\uD83D\uDE8F\uD83D\uDE90" +
                "\uD83D\uDE91\uD83D\uDE92\uD83D\uDE93\uD83D\uDE94\uD83D\uDE95\uD83D\uDE96" +
                "\uD83D\uDE97\uD83D\uDE98\uD83D\uDE99\uD83D\uDE9A\uD83D\uDE9B\uD83D\uDE9C" +
                "\uD83D\uDE9D\uD83D\uDE9E\uD83D\uDE9F\uD83D\uDEA0\uD83D\uDEA1\uD83D"
                + "\uDEA2\uD83D\uDEA3\uD83D\uDE81✈\uD83D\uDEC2\uD83D\uDEC3" +
                "\uD83D\uDEC4\uD83D\uDEC5⛵\uD83D\uDEB2\uD83D\uDEB3" +
                "\uD83D\uDEB4\uD83D\uDEB5\uD83D\uDEB7\uD83D\uDEB8\uD83D\uDE89\uD83D" +
                "\uDE80\uD83D\uDEA4\uD83D\uDEB6⛽\uD83C\uDD7F" +
                "\uD83D\uDEA5\uD83D\uDEA6\uD83D\uDEA7\uD83D\uDEA8♨\uD83D" +
                "\uDC8C\uD83D\uDC8D\uD83D\uDC8E\uD83D\uDC90\uD83D\uDC92", -1);
    }

    /**
     * Same splitter call; literal pieces joined with + inside the expression are still constant,
     * so they are joined at compile time too.
     */
    public static String[] createTriangleEmojiCategory() {
        return FleksyUtils.splitEmojiClusters("\uD83D\uDD1D\uD83D\uDD19" +
                "\uD83D\uDD1B\uD83D\uDD1C\uD83D\uDD1A⏳⌛" +
                "⏰♈♉" +
                "♊♋♌♍♎♏♐♑" +
                "♒♓⛎\uD83D\uDD31\uD83D\uDD2F\uD83D" +
                "\uDEBB\uD83D\uDEAE\uD83D\uDEAF\uD83D\uDEB0" +
                "\uD83D\uDEB1\uD83C\uDD70\uD83C\uDD71\uD83C\uDD8E" +
                "\uD83C\uDD7E\uD83D\uDCAE\uD83D\uDCAF\uD83D\uDD20" +
                "\uD83D\uDD21\uD83D\uDD22\uD83D\uDD23\uD83D\uDD24" +
                "➿\uD83D\uDCF6\uD83D\uDCF3\uD83D\uDCF4" +
                "\uD83D\uDCF5\uD83D\uDEB9\uD83D\uDEBA\uD83D\uDEBC" +
                "♿♻\uD83D\uDEAD\uD83D\uDEA9⚠\uD83C" +
                "\uDE01\uD83D\uDD1E⛔\uD83C\uDD92\uD83C\uDD97" +
                "\uD83C\uDD95\uD83C\uDD98\uD83C\uDD99\uD83C\uDD93\uD83C" +
                "\uDD96\uD83C\uDD9A\uD83C\uDE32\uD83C\uDE33\uD83C\uDE34" +
                "\uD83C\uDE35\uD83C\uDE36\uD83C\uDE37\uD83C\uDE38\uD83C" +
                "\uDE39\uD83C\uDE02\uD83C\uDE3A\uD83C\uDE50\uD83C\uDE51" +
                "㊙®©™\uD83C\uDE1A\uD83C\uDE2F㊗\u2B55" +
                "❌❎ℹ\uD83D\uDEAB✅✔" +
                "\uD83D\uDD17✴✳➕" +
                "➖✖➗\uD83D\uDCA0\uD83D\uDCA1" +
                "\uD83D\uDCA4\uD83D\uDCA2\uD83D\uDD25\uD83D\uDCA5\uD83D" +
                "\uDCA8\uD83D\uDCA6\uD83D\uDCAB\uD83D\uDD5B\uD83D" +
                "\uDD67\uD83D\uDD50\uD83D\uDD5C\uD83D\uDD51\uD83D" +
                "\uDD5D\uD83D\uDD52\uD83D\uDD5E\uD83D\uDD53\uD83D" +
                "\uDD5F\uD83D\uDD54\uD83D\uDD60\uD83D\uDD55\uD83D" +
                "\uDD61\uD83D\uDD56\uD83D\uDD62\uD83D\uDD57\uD83D" +
                "\uDD63\uD83D\uDD58\uD83D\uDD64\uD83D\uDD59\uD83D" +
                "\uDD65\uD83D\uDD5A\uD83D\uDD66↕⬆" +
                "↗➡\u2198⬇↙⬅" +
                "↖↔⤴⤵⏪" +
                "⏫⏬⏩◀▶\uD83D" +
                "\uDD3D\uD83D\uDD3C❇✨" +
                "\uD83D\uDD34\uD83D\uDD35⚪⚫" +
                "\uD83D\uDD33\uD83D\uDD32⭐\uD83C" +
                "\uDF1F\uD83C\uDF20▫▪◽◾◻◼" +
                "⬜⬛\uD83D\uDD38\uD83D\uDD39\uD83D" +
                "\uDD36\uD83D\uDD37\uD83D\uDD3A\uD83D\uDD3B❔" +
                "❓❕❗‼⁉〰" +
                "➰♠♥♣♦\uD83C" +
                "\uDD94\uD83D\uDD11↩" + "\uD83C\uDD91\uD83D\uDD0D" +
                "\uD83D\uDD12\uD83D\uDD13↪\uD83D" +
                "\uDD10☑\uD83D\uDD18\uD83D\uDD0E\uD83D" +
                "\uDD16\uD83D\uDD0F\uD83D\uDD03\uD83D\uDD00" +
                "\uD83D\uDD01\uD83D\uDD02\uD83D\uDD04" +
                "\uD83D\uDCE7\uD83D\uDD05\uD83D\uDD06\uD83D" +
                "\uDD07\uD83D\uDD08\uD83D\uDD09\uD83D\uDD0A", -1);
    }

    /**
     * Returns one unsplit string, unlike the category builders, so callers get raw text rather
     * than an array.
     */
    public static String getBlackListEmojis() {
        return "\uD83D\uDD64\uD83D\uDD65\uD83D\uDD60\uD83D\uDD62\uD83D\uDD61\uD83D\uDD67" +
                "\uD83D\uDD5C\uD83D\uDD5D\uD83D\uDD5E\uD83D\uDD66\uD83D\uDD5F\uD83D\uDD63" +
                "\uD83D\uDD00\uD83D\uDD01\uD83D\uDD02\uD83D\uDD04\uD83D\uDD05\uD83D\uDD06" +
                "\uD83D\uDD07\uD83D\uDD08\uD83D\uDD09\uD83D\uDD15\uD83D\uDD2C\uD83D\uDD2D" +
                "\uD83D\uDCF5\uD83D\uDE81\uD83D\uDE82\uD83D\uDE86\uD83D\uDE88\uD83D\uDE8A" +
                "\uD83D\uDE8B\uD83D\uDE8D\uD83D\uDE8E\uD83D\uDE90\uD83D\uDE94\uD83D\uDE96" +
                "\uD83D\uDE98\uD83D\uDE9B\uD83D\uDE9C\uD83D\uDE9D\uD83D\uDE9E\uD83D\uDE9F" +
                "\uD83D\uDEA0\uD83D\uDEA1\uD83D\uDEA3\uD83D\uDEA6\uD83D\uDEAE\uD83D\uDEAF" +
                "\uD83D\uDEB0\uD83D\uDEB1\uD83D\uDEB3\uD83D\uDEB4\uD83D\uDEB5\uD83D\uDEB7" +
                "\uD83D\uDEB8\uD83D\uDEC1\uD83D\uDEBF\uD83D\uDEC2\uD83D\uDEC3\uD83D\uDEC4" +
                "\uD83D\uDEC5\uD83D\uDC10\uD83D\uDC00\uD83D\uDC01\uD83D\uDC02\uD83D\uDC03" +
                "\uD83D\uDC04\uD83D\uDC05\uD83D\uDC06\uD83D\uDC07\uD83D\uDC08\uD83D\uDC09" +
                "\uD83D\uDC0A\uD83D\uDC0B\uD83D\uDC0F\uD83D\uDC13\uD83D\uDC15\uD83D\uDC16" +
                "\uD83D\uDC2A\uD83C\uDF32\uD83C\uDF33\uD83C\uDF4B\uD83C\uDF50\uD83C\uDF7C" +
                "\uD83C\uDF0D\uD83C\uDF0E\uD83C\uDF10\uD83C\uDF12\uD83C\uDF16\uD83C\uDF17" +
                "\uD83C\uDF18\uD83C\uDF1A\uD83C\uDF1C\uD83C\uDF1D\uD83C\uDF1E\uD83D\uDCB6" +
                "\uD83D\uDCB7\uD83D\uDCEC\uD83D\uDCED\uD83D\uDCEF\uD83D\uDE00\uD83D\uDE06" +
                "\uD83D\uDE07\uD83D\uDE08\uD83D\uDE0E\uD83D\uDE10\uD83D\uDE11\uD83D\uDE15" +
                "\uD83D\uDE17\uD83D\uDE19\uD83D\uDE1B\uD83D\uDE1F\uD83D\uDE26\uD83D\uDE2C" +
                "\uD83D\uDE27\uD83D\uDE2E\uD83D\uDE2F\uD83D\uDE34\uD83D\uDE36\uD83D\uDC6C" +
                "\uD83D\uDC6D\uD83D\uDC65\uD83D\uDC71\uD83D\uDC72\uD83D\uDC73\uD83D\uDCAD" +
                "\u2615\u2614\u2611\uD83C\uDFC7\uD83C\uDFC9\uD83C\uDFE4";
    }

    /**
     * Same splitter call, but the literal holds plain-text emoticons, each inside braces.
     */
    public static String[] createSmileyEmojiCategory() {
        return FleksyUtils.splitEmojiClusters("{:)}{:D}{;)}{:P}{:(}{:C}{:X}" +
                "{:O}{8D}{XD}{:3}{XP}{:/}{<3}", -1);

    }

    /**
     * LicenseChecker.isValid is checked on every call, so the returned string follows the license
     * state at that moment.
     */
    public static String getLastPartOfPublicKey(Context context){
        return LicenseChecker.isValid(context)
                ? "/KiQvKNl7mp5A0lKd6FNsXsOYe6181AEmLCJSc3gkGgGbiXnOGg2sHcsp5Pud5SNLOd3ixa84YLzMApcquZS8TMIA/wwC+hwIDAQAB"
                : "XHP8J64/uITGj8QChvs0P3kz25F4EMOLowzDzoiZQNGdN8W7Jl9uXiXgwIDAQAB";
    }
}
