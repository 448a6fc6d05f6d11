/*
 * Coordinates the keyboard by connecting the engine API, the Fleksy service object and the view
 * helpers that the constructor builds around one KeyboardLayout. Touches and swipes (onTap,
 * handleSwipe) and key codes (handleActionWithValue, then handleKeyEvent) turn into engine calls,
 * keyboard switches, capitalization changes, sounds and home-row animations. refreshKeyboard
 * rebuilds the whole layout. It runs when one of three preferences changes, after layout-mode and
 * extension-row changes, and at the end of some animations. onKeyboardChanged does a lighter
 * relayout after each keyboard switch. Shared state includes the single animationSet, whose
 * running state gates returnToAlphaKeyboard and refreshExtensionRowIfIdle, and the highlightWords
 * and highlightCache pair filled from the engine. Most branching compares the engine's active
 * keyboard ID or the service's layout and display modes against fixed numbers through small
 * predicate helpers.
 */
package com.sylato.fleksy.controller;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.sylato.fleksy.SDKImpl.KeyInfo;
import com.sylato.fleksy.api.FLKey;
import com.sylato.fleksy.api.FleksyAPI;
import com.sylato.fleksy.api.TempKeyboardOptions;
import com.sylato.fleksy.extensionbar.ActionTypes;
import com.sylato.fleksy.controller.extensionbar.ExtensionBar;
import com.sylato.fleksy.extensionbar.FeedbackPlayer;
import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.extensionbar.LanguagePagerBar;
import com.sylato.fleksy.extensionbar.SearchPanelSpacer;
import com.sylato.fleksy.extensionbar.SuggestionStrip;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.extensionbar.TileSwitcher;
import com.sylato.fleksy.extensionbar.TouchHandler;
import com.sylato.fleksy.extensionbar.TutorCandyPresenter;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.keyboard.Fleksy;
import com.sylato.fleksy.session.GameSession;
import com.sylato.fleksy.settings.activities.MainActivity;
import com.sylato.fleksy.settings.languages.LanguagePackManager;
import com.sylato.fleksy.ui.utils.KeyGrid;
import com.sylato.fleksy.ui.views.colors.KeyboardLayout;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FLVars;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.LocaleUtils;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.notifications.NotificationIntents;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class KeyboardController implements TileSwitcher.TilesListener {
    /**
     * When true, the 12315 case of handleKeyEvent shows a toast with the milliseconds the engine's
     * swipeRight call took.
     */
    public boolean debugEnabled = false;
    /**
     * Written only through setReady and read through isReady; nothing else in this class changes
     * it.
     */
    private boolean ready = false;
    /**
     * Starts false, so toggleExtension(false) returns false until an earlier toggleExtension(true)
     * has set it.
     */
    private boolean extensionVisible = false;
    /**
     * Setting names sent to api.setSettings by reportSwipeState. Entry i must line up with slot i
     * of the seven-slot value array built there.
     */
    private final String[] settingKeys = {"useLegacyLayout", "useAllAccents", "swapEnterDelete", "FleksyLayout", "useCaseSensitiveLayout", "doubleSpaceTapAddsPunct", "externalKeyboardSize"};
    /**
     * handleKeyEvent picks entries by index: 12322 sends index 3 ("?") and 12323 sends index 1
     * (","). getPunctuationMarks hands out this same array.
     */
    private final String[] punctuationMarks = {"!", ",", ".", "?"};
    /**
     * Kept in step with highlightCache: every method here that clears one also clears the other,
     * and loadHighlightSuggestions fills both in the same loop.
     */
    public final ArrayList<String> highlightWords = new ArrayList<>();
    /**
     * Maps each highlight word to the JSON object parsed from the engine's highlight suggestions
     * for that word.
     */
    public final HashMap<String, JSONObject> highlightCache = new HashMap<>();
    /**
     * Words used to prefill the highlights when the prepopulate preference is on and no tutorial
     * is running.
     */
    private final String[] defaultHighlights = {"#yes", "#no", "#thumbs up"};
    /**
     * Replaced by startShowAnimation and animateContent, which cancel the old set first. While it
     * runs, returnToAlphaKeyboard and refreshExtensionRowIfIdle do nothing.
     */
    private AnimatorSet animationSet = new AnimatorSet();
    private Fleksy fleksy;
    private KeyboardLayout keyboardView;
    private LanguagePagerBar hintController;
    private ActionTypes candyBar;
    private ExtensionBar extensionRow;
    private FleksyAPI api;
    private SuggestionStrip suggestionStrip;
    private SearchPanelSpacer suggestionBar;
    private TutorCandyPresenter gestureController;
    private TouchHandler swipeController;
    private FontManager resourceLookup;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    private TileSwitcher keyRenderer;
    private ThemeManager themeResources;

    /**
     * api and fleksy are assigned before loadHighlightSuggestions because that method reads both.
     * keyboardView is built before the helpers because every helper receives it.
     */
    public KeyboardController(Fleksy fleksy, FleksyAPI api) {
        Context context = fleksy.getApplicationContext();
        this.themeResources = ThemeManager.getInstance(context);
        this.resourceLookup = FontManager.getInstance(context);
        this.api = api;
        this.fleksy = fleksy;
        this.loadHighlightSuggestions();
        this.keyboardView = new KeyboardLayout(fleksy, this);
        this.suggestionBar = new SearchPanelSpacer(fleksy, this.keyboardView, this);
        this.suggestionStrip = new SuggestionStrip(fleksy, this.keyboardView, this);
        this.extensionRow = new ExtensionBar(fleksy, this, this.keyboardView);
        this.keyRenderer = new TileSwitcher(this.keyboardView, this);
        this.hintController = new LanguagePagerBar(fleksy, this.keyboardView, this);
        this.gestureController = new TutorCandyPresenter(this, this.keyboardView);
        this.candyBar = new ActionTypes(fleksy, this, this.keyboardView);
        this.swipeController = new TouchHandler(this, this.keyboardView);
        // Only three preference keys trigger a full refreshKeyboard; any other change is ignored
        // here.
        this.prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public final void onSharedPreferenceChanged(SharedPreferences prefs, String str) {
                if (str.equals(context.getString(R.string.magicButton_key)) || str
                            .equals(context.getString(R.string.keyAlpha_key))
                        || str.equals(
                        context.getString(R.string.keyboardFont_key))) {
                    KeyboardController.this.refreshKeyboard();
                }
            }
        };
        // The listener is also kept in prefsListener because SharedPreferences holds registered
        // listeners only weakly, so an unreferenced anonymous listener could be collected and stop
        // firing.
        PreferenceManager.getDefaultSharedPreferences(context)
                .registerOnSharedPreferenceChangeListener(this.prefsListener);
    }

    /**
     * The extension row is refreshed only when both collections are non-empty. That holds after a
     * successful prefill or when earlier contents are still there.
     */
    public final void reloadHighlights() {
        loadHighlightSuggestions();
        if (!this.highlightWords.isEmpty() && !this.highlightCache.isEmpty()) {
            this.extensionRow.refreshVisibleChildren();
        }
    }

    /**
     * Does nothing unless the prepopulate preference is true and no tutorial is running; in that
     * case the current highlights stay as they are. If parsing one engine response throws
     * JSONException, that word remains in highlightWords without a cache entry and the later
     * defaults are not added.
     */
    private void loadHighlightSuggestions() {
        if (PreferenceManager.getDefaultSharedPreferences(this.fleksy)
                .getBoolean(this.fleksy.getString(R.string.onboarding_ab_prepopulate_highlights),
                        false) && !this.fleksy.isTutorialRunning()) {
            try {
                this.highlightWords.clear();
                this.highlightCache.clear();
                for (String str : this.defaultHighlights) {
                    this.highlightWords.add(str);
                    this.highlightCache.put(str,
                            new JSONObject(this.api.getHighlightsSuggestionsForText(str)));
                }
            } catch (JSONException e) {
                EventTracker.getInstance(this.fleksy);
                EventTracker.logException(e);
            }
        }
    }

    /**
     * Pushes the current layout settings to the engine together with the keyboard size. For
     * example, width=1080 and height=600 are sent as {1080.0, 600.0} under "externalKeyboardSize".
     */
    public final void reportSwipeState(float width, float height) {
        String[] objArr = this.settingKeys;
        // Slot i holds the value for settingKeys[i]. Booleans and the layout mode are boxed, and
        // the size goes in as a double pair.
        Object[] objArr2 = new Object[7];
        objArr2[0] = Boolean.valueOf(this.fleksy.useLegacyLayout());
        objArr2[1] = Boolean.valueOf(this.fleksy.useAllAccents());
        objArr2[2] = Boolean.valueOf(this.fleksy.isEnterDeleteSwapped());
        objArr2[3] = Integer.valueOf(this.fleksy.getLayoutMode());
        objArr2[4] = Boolean.valueOf(this.fleksy.isCaseSensitiveLayout());
        objArr2[5] = Boolean.valueOf(this.fleksy.doubleSpaceTapAddsPunct());
        objArr2[6] = new double[]{width, height};
        this.api.setSettings(objArr, objArr2);
    }

    public final boolean isFleksyShiftEnabled() {
        return this.fleksy.useLegacyLayout();
    }

    public final boolean isSoundEnabled() {
        return this.fleksy.isSoundEnabled();
    }

    public final void refreshKeyboard() {
        // Updates the maximum row size from the active keyboard's row count first, so the FLVars
        // sizes read below reflect the current keyboard.
        FLVars.updateMaxRowSize(this.fleksy, this.api.getRowCount(this.api.getActiveKeyboardID()));
        float screenWidth = (float) DeviceUtils.getScreenWidth(this.fleksy);
        float keyboardSize = (float) FLVars.getKeyboardSize();
        this.extensionRow.resizeBar();
        this.extensionRow.updateVisibility(isPortrait(), this.fleksy.isExtensionRowEnabled());
        this.suggestionBar.refreshLayout();
        // Stops running home-row animations before the home row is reset and restyled, so an
        // unfinished swipe animation cannot leave its colors behind.
        this.keyboardView.cancelAnimations(false);
        this.keyboardView.resetHomeRow();
        this.keyboardView.updateHomeRowStyle(getTitleColorRes());
        this.swipeController.setDimensions(screenWidth, keyboardSize);
        this.suggestionStrip.layoutStrip();
        SuggestionStrip suggestionStrip2 = this.suggestionStrip;
        boolean isPortrait2 = isPortrait();
        boolean isTextKeyboard = isTextKeyboard();
        // Shows the alternate strip arrangement, updateVisibility(false, true) plus showViews,
        // only for a text keyboard in non-portrait display mode. Any non-text keyboard, or
        // portrait, gets updateVisibility(true, false).
        if (isPortrait2 || !isTextKeyboard) {
            suggestionStrip2.updateVisibility(true, false);
        } else {
            suggestionStrip2.updateVisibility(false, true);
            suggestionStrip2.showViews();
        }
        this.candyBar.layoutBar();
        this.gestureController.updateCandySize();
        // Tiles are refreshed from the engine, shown for the active keyboard at the screen width
        // and keyboard size, then released. The layer flag is true unless this is a text keyboard
        // in portrait.
        this.keyRenderer.refreshTiles(this.api);
        this.keyRenderer.showTileSetWithSize(this.api.getActiveKeyboardID(), screenWidth, keyboardSize);
        this.keyRenderer.releaseTiles();
        this.keyRenderer.setLayerFlag(this.api.getActiveKeyboardID(), !isPortrait() || !isTextKeyboard());
        this.hintController.setBarVisible(shouldShowFadingIcons());
        this.keyboardView.resetLayout();
        // The candy panel is laid out after resetLayout and before the final relayout, because it
        // registers hit rectangles and posts alpha and scale work against the freshly laid-out
        // view.
        layoutCandyPanel(screenWidth);
        this.keyboardView.relayout();
    }

    public final void resetExtensionRow() {
        this.extensionRow.showHints();
    }

    public final void clearHighlights() {
        this.highlightWords.clear();
        this.highlightCache.clear();
        this.extensionRow.resetChildren();
    }

    public final void refreshExtensionRow() {
        this.extensionRow.refreshVisibleChildren();
        this.extensionRow.clearPages();
    }

    public final void applyJsonUpdate(JSONObject jSONObject) {
        this.extensionRow.sendJsonToChildren(jSONObject);
        this.suggestionBar.addSuggestion(jSONObject);
    }

    public final ActionTypes.ActionType getCandyState() {
        return this.candyBar.getCurrentType();
    }

    public final boolean isInputActive() {
        return this.fleksy.isTutorialRunning();
    }

    /**
     * Fading icons show only outside layout mode 4, with prediction enabled, with the fading-icons
     * setting not off, and for non-flick layouts.
     */
    private boolean shouldShowFadingIcons() {
        return !isKeyboardMode(4) && isPredictionEnabled() && !this.fleksy
                .isFadingIconsMode(R.string.fadingIcons_off) && !isFlickLanguage();
    }

    /**
     * Forwards to FeedbackPlayer, which receives both flags unchanged.
     */
    public final void enableHaptics(boolean isButton, boolean playSound) {
        FeedbackPlayer.getInstance(this.fleksy).performFeedback(isButton, playSound);
    }

    public final void setKeyScale(float... fArr) {
        this.keyRenderer.setTranslations(fArr);
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Comes from FontManager's magic-button values, not from the engine's layout list.
     */
    public final String[] getLayoutNames() {
        return FontManager.getInstance(this.fleksy).getMagicButtonValues();
    }

    public final String[] getPunctuationMarks() {
        return this.punctuationMarks;
    }

    /**
     * Forwards both integers unchanged to the tile renderer.
     */
    public final void setKeyOffset(int i, int i2) {
        this.keyRenderer.setTileValue(i, i2);
    }

    /**
     * Full height is the key area plus bottom inset, search panel, extension bar and candy
     * padding. Example: 600 + 0 (portrait) + 0 + 120 + 20 = 740 pixels. computeCandyHeight is the
     * same sum without the key area.
     */
    public final int computeKeyboardHeight() {
        return FLVars.getKeyboardSize() +
                getBottomInset() +
                this.suggestionBar.getSearchPanelHeight() +
                this.extensionRow.getBarHeight() +
                FLVars.getCandyPadding();
    }

    public final InputConnection getInputConnection() {
        return this.extensionRow.getInputConnection();
    }

    public final EditorInfo getEditorInfo() {
        return this.extensionRow.getEditorInfo();
    }

    public final void flushInput() {
        this.extensionRow.clearPages();
    }

    /**
     * Clears the touch handler's hit rectangles first. If the extension pager is visible, its
     * children are refreshed instead; otherwise hit area 3 is registered across the full width f
     * and one row in height from the top.
     */
    private void layoutCandyPanel(float f) {
        this.swipeController.clearHitRect();
        if (this.extensionRow.isPagerVisible()) {
            this.extensionRow.refreshChildren();
        } else {
            this.swipeController.updateHitRect(3, 0.0f, 0.0f, f, (float) FLVars.getRowSize());
        }
        this.hintController.layoutForButton(f, this.keyRenderer.findButtonByType(this.api, 5));
        // The alpha and portrait-state updates are posted to the view's message queue, so they run
        // on the UI thread after the current layout work rather than inside it.
        this.keyboardView.post(new Runnable() {
            @Override
            public final void run() {
                // Alphas change only on the legacy layout, when the font manager matches IME
                // actions 6, 5 or 7, and when fading icons are not off. The last alpha is 0.5 with
                // fading icons always on, otherwise 0.
                if (KeyboardController.this.fleksy.useLegacyLayout() &&
                        KeyboardController.this.resourceLookup.matchesImeAction(6, 5, 7) &&
                        !KeyboardController.this.fleksy.isFadingIconsMode(R.string.fadingIcons_off)) {
                    KeyboardController.this.keyRenderer.setAlphas(1.0f, 1.0f, 1.0f, 1.0f,
                            KeyboardController.this.fleksy
                                    .isFadingIconsMode(R.string.fadingIcons_always) ? 0.5f : 0.0f);
                }
                KeyboardController.this.updatePortraitState();
            }
        });
    }

    /**
     * The first branch needs layout mode 5, a symbol keyboard or a text keyboard with autocorrect
     * off, and fading icons not off. It sets the key translation to 0 and applies scales whose
     * last value is 0.5 or 0. Otherwise scales become 0, and layout mode 4 or the emoji keyboard
     * also get translation 0.
     */
    public final void updatePortraitState() {
        if (isKeyboardMode(5) &&
                (isSymbolKeyboard() || (isTextKeyboard() &&
                        !DeviceUtils.isAutocorrectEnabled(this.fleksy))) &&
                !this.fleksy.isFadingIconsMode(R.string.fadingIcons_off)) {
            setKeyScale(0.0f);
            this.keyRenderer.setScales(1.0f, 1.0f, 1.0f, 1.0f,
                    this.fleksy.isFadingIconsMode(R.string.fadingIcons_always) ? 0.5f : 0.0f);
            return;
        }
        if (isKeyboardMode(4) || isEmojiKeyboard()) {
            setKeyScale(0.0f);
        }
        this.keyRenderer.setScales(0.0f);
    }

    /**
     * Rotation 1 is applied only when all of these hold: legacy layout, layout mode 5, z true and
     * the number keyboard. Every other combination resets rotation to 0.
     */
    public final void updateKeyScale(boolean z) {
        if (!this.fleksy.useLegacyLayout() || !isKeyboardMode(5) || !z || !isNumberKeyboard()) {
            this.keyRenderer.setRotations(0.0f);
        } else {
            this.keyRenderer.setRotations(1.0f);
        }
    }

    /**
     * In layout mode 4 with prediction enabled, the strip shows the current language's label.
     * Otherwise the strip hides and the hint bar fades to 0.2 (fading icons always) or 0.
     */
    public final void disableAutoTyping() {
        if (isKeyboardMode(4) && isPredictionEnabled()) {
            this.suggestionStrip.showText(
                    LocaleUtils.getLanguageLabel(this.fleksy.getLanguage(), this.fleksy));
        } else {
            this.suggestionStrip.hideViews();
            this.hintController.animateFade(
                    this.fleksy.isFadingIconsMode(R.string.fadingIcons_always) ? 0.2f : 0.0f);
        }
    }

    /**
     * The engine decides whether the swipe was consumed; the boolean passes straight back to the
     * caller.
     */
    public final boolean handleSwipe(float startX, float startY, float endX, float endY, float elapsedTimeMillis) {
        return this.api.onSwipe(startX, startY, endX, endY, elapsedTimeMillis);
    }

    /**
     * After the engine builds the temporary keyboard, tile set 13 is rebuilt from the engine so
     * the new keys are drawn. The engine's result is returned whether or not the rebuild changed
     * anything.
     */
    public final boolean createTemporaryKeyboard(float x, float y, String[] labels, TempKeyboardOptions tempKeyboardOptions) {
        boolean createTemporaryKeyboard = this.api.createTemporaryKeyboard(x, y, labels, tempKeyboardOptions);
        this.keyRenderer.refreshTileSet(13, this.api);
        return createTemporaryKeyboard;
    }

    public final boolean isShiftCandy() {
        return this.fleksy.isSwipeMirrored();
    }

    public final ExtensionBar getExtensionBar() {
        return this.extensionRow;
    }

    public final View getKeyboardView() {
        return this.keyboardView;
    }

    /**
     * The pager is refreshed with target alpha 0.2 when fading icons are always on, otherwise 0.
     * In layout mode 4 with prediction enabled, the language label is then put back in the strip.
     */
    public final void refreshFadingIcons() {
        this.hintController
                .refreshPager(this.fleksy.isFadingIconsMode(R.string.fadingIcons_always) ? 0.2f : 0.0f);
        if (isKeyboardMode(4) && isPredictionEnabled()) {
            this.suggestionStrip.showText(
                    LocaleUtils.getLanguageLabel(this.fleksy.getLanguage(), this.fleksy));
        }
    }

    /**
     * True only with more than one language pack installed, input not restricted, and the candy
     * bar hidden. Opening the candy bar therefore turns prediction off for every caller.
     */
    public final boolean isPredictionEnabled() {
        return LanguagePackManager.getInstance(this.fleksy).hasMultipleInstalled() &&
                !this.fleksy.isInputRestricted() &&
                !this.candyBar.isShown();
    }

    private boolean isSpaceSwipeEnabled() {
        return this.fleksy.useAllAccents();
    }

    public final void setPredictionMode(int i) {
        this.suggestionStrip.selectPage(i);
    }

    /**
     * Restores the default strip arrangement, the same updateVisibility(true, false) used for
     * portrait in refreshKeyboard, then resets its alpha.
     */
    public final void resetPredictions() {
        this.suggestionStrip.updateVisibility(true, false);
        this.suggestionStrip.resetAlpha();
    }

    public final void showCandidates(String[] candidates, int selectedIndex, int pageMode) {
        // The third flag is true when the engine reports a non-zero dictionary word type for the
        // first candidate. An empty array gives false without indexing, and pageMode 1 sets the
        // fourth flag.
        this.suggestionStrip.setSuggestions(candidates, selectedIndex, (candidates.length > 0 ? this.api.getDictionaryWordType(candidates[0]) : 0) != 0, pageMode == 1, shouldShowCandy());
    }

    // Fills the 2D candy panel; the first entry of each row becomes its label
    public final void setCandyGrid(String[][] rows) {
        // Labels are collected only when there are at least two rows. A single row still goes into
        // the data, but the item labels come out empty. Data is set before the labels.
        ArrayList<String> labels = new ArrayList<>();
        Object[] items = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            String[] row = rows[i];
            if (rows.length > 1) {
                labels.add(row[0]);
            }
            items[i] = row;
        }
        this.candyBar.setData(ActionTypes.ActionType.CANDY2D, items);
        this.candyBar.setItems(ActionTypes.ActionType.CANDY2D, labels.toArray(new String[labels.size()]));
    }

    public final void setExtensionSuggestions(String[] strArr) {
        this.extensionRow.setChildSuggestions(strArr);
    }

    public final void clearPredictionStrip() {
        this.suggestionStrip.clearSuggestions();
    }

    /**
     * Portrait passes resource 0 and landscape the crack color resource. The home-row style and
     * color methods receive this value.
     */
    public final int getTitleColorRes() {
        return isPortrait() ? 0 : R.string.colors_crack;
    }

    /**
     * Same sum as computeKeyboardHeight without FLVars.getKeyboardSize(). Example: 0 + 120 + 0 +
     * 20 = 140 in portrait.
     */
    public final int computeCandyHeight() {
        return getBottomInset() +
                this.extensionRow.getBarHeight() +
                this.suggestionBar.getSearchPanelHeight() +
                FLVars.getCandyPadding();
    }

    public final int getSuggestionBarHeight() {
        return this.suggestionBar.getVisibleHeight();
    }

    /**
     * Zero in portrait. In landscape it returns computeTopInset, which then takes its landscape
     * branch.
     */
    public final int getBottomInset() {
        if (isPortrait()) {
            return 0;
        }
        return computeTopInset();
    }

    /**
     * Portrait: key area plus candy padding, minus one row in layout mode 5. Example: 600 + 20 -
     * 150 = 470. Landscape: the device's bottom inset minus extension bar and search panel
     * heights, minus the content inset when the candy bar is shown.
     */
    public final int computeTopInset() {
        if (isPortrait()) {
            return FLVars.getKeyboardSize() +
                    FLVars.getCandyPadding() -
                    (isKeyboardMode(5) ? FLVars.getRowSize() : 0);
        }
        return DeviceUtils.getBottomInset(this.fleksy) -
                this.extensionRow.getBarHeight() -
                this.suggestionBar.getSearchPanelHeight() -
                (this.candyBar.isShown() ?
                        FLVars.getContentInset(this.fleksy, isPortrait()) :
                        0);
    }

    /**
     * 0 in portrait and 1 otherwise, matching the isPortrait test on display mode 5.
     */
    public final int getLayoutVariant() {
        return isPortrait() ? 0 : 1;
    }

    public final int getExtensionPadding() {
        return this.extensionRow.getBarHeight();
    }

    public final void hideKeyboardView() {
        this.keyboardView.cancelAnimations(false);
    }

    public final int getLastLayoutId() {
        return this.fleksy.getLastLayoutId();
    }

    public final float getKeyHeightScale() {
        return this.fleksy.getKeyHeightScale();
    }

    public final String getLanguageTag() {
        return this.fleksy.getLanguage();
    }

    private int getActiveKeyboardId() {
        return this.api.getActiveKeyboardID();
    }

    public final boolean isCapsMode() {
        // Counts as caps when the engine's capitalization mode is 2 or keyboard 8 is active, even
        // if the mode itself is not 2.
        return this.api.getCapitalizationMode() == 2 || isShiftKeyboard();
    }

    /**
     * Mode 2 is set only when the language uses caps and either z is true or caps lock is on;
     * otherwise the service's default mode is restored. Languages without caps but with shift
     * keyboards then switch instead: keyboard 8 goes back to alpha, and a text keyboard goes to 8.
     * Example: z true, no caps, one shift keyboard, keyboard 1 active gives the default mode and
     * then keyboard 8.
     */
    private void applyCapitalization(boolean z) {
        if (!z && !this.fleksy.isCapsLockOn() || !this.api.doesLangUseCaps()) {
            this.api.setCapitalizationMode(this.fleksy.getDefaultCapitalizationMode());
        } else {
            this.api.setCapitalizationMode(2);
        }
        if (this.api.getNumShiftKeyboards() <= 0 || this.api.doesLangUseCaps()) {
            return;
        }
        if (isShiftKeyboard()) {
            returnToAlphaKeyboard();
        } else if (isTextKeyboard()) {
            this.api.setActiveKeyboard(8, false);
        }
    }

    /**
     * Opening always succeeds. Closing succeeds only if the extension was open, and
     * toggleExtension(false) while closed returns false and does nothing. Each successful call
     * shows the achievement unlock and clears all touches; onExtensionOpened runs only when
     * opening.
     */
    public final boolean toggleExtension(boolean z) {
        if (z || this.extensionVisible) {
            AchievementUtils
                    .showUnlock(this.fleksy, Achievement.RADIO_STAR, 1, true);
            this.extensionVisible = z;
            this.swipeController.clearAllTouches();
            if (this.extensionVisible) {
                this.fleksy.onExtensionOpened();
            }
            return true;
        }
        return false;
    }

    public final void setLayoutVariant(int mode) {
        this.fleksy.setLayoutMode(mode);
    }

    /**
     * The ja-JP exception lets candidates appear even when the active keyboard is not a text
     * keyboard. The other conditions still apply: non-portrait, the service shows candidates, and
     * the candy bar is hidden.
     */
    private boolean shouldShowCandy() {
        return (isTextKeyboard() || this.fleksy.getLanguage().equals("ja-JP")) && !isPortrait() && this.fleksy
                .showsCandidates() && !this.candyBar.isShown();
    }

    /**
     * Compares against the service's layout mode; code here uses values 4 and 5.
     */
    public final boolean isKeyboardMode(int mode) {
        return this.fleksy.getLayoutMode() == mode;
    }

    /**
     * Returns the touch handler's bounds-rectangle string, despite the height wording in the name.
     */
    public final String getSuggestionBarHeightText() {
        return this.swipeController.getBoundsRect();
    }

    public final void onTap(float x, float y, long duration) {
        // During a speed game every tap is counted before any routing, including taps the tutorial
        // later filters out.
        if (Fleksy.speedGameActive) {
            GameSession.keyCount++;
        }
        // Direct input sends the tap to both the suggestion strip and the engine with its
        // duration. During a tutorial with a listener, suggestions are hidden and the key under
        // the touch is checked against the tutorial instead.
        if (isInputDirect()) {
            this.suggestionStrip.onTap(x, y);
            this.api.sendTap(x, y, duration);
        } else if (!TutorCandyPresenter.isListenerMissing()) {
            this.gestureController.setSuggestionsShown(false);
            KeyInfo buttonAt = getKeyAt(x, y);
            if (buttonAt != null) {
                isKeyAvailable(buttonAt.buttonType);
            }
        }
    }

    public final void setKeyAppearance(KeyInfo button, boolean layoutChanged) {
        this.keyRenderer.updateButton(layoutChanged, !isCompactMode(), button);
    }

    public final void setKeyAppearanceExtended(KeyInfo button, boolean layoutChanged) {
        // The extra flag is true only on a non-small screen, on a text keyboard, in portrait.
        this.keyRenderer.updateButton(layoutChanged, !isCompactMode(), button,
                (DeviceUtils.isSmallScreen() || !isTextKeyboard() || !isPortrait()) ? false : true);
    }

    /**
     * True for layout modes 4 and above outside portrait; setKeyAppearance passes its negation to
     * the renderer.
     */
    private boolean isCompactMode() {
        return this.fleksy.getLayoutMode() >= 4 && !isPortrait();
    }

    /**
     * Only display mode 5 counts as non-portrait; every other value is treated as portrait.
     */
    public final boolean isPortrait() {
        return this.fleksy.getDisplayMode() != 5;
    }

    /**
     * Stops all tutorial candy presentation when no tutorial runs or the tutorial is finished, and
     * otherwise shows its suggestions again.
     */
    public final void refreshAfterInput() {
        if (!isInputActive() || this.fleksy.isTutorialFinished()) {
            this.gestureController.stopAll();
        } else {
            this.gestureController.setSuggestionsShown(true);
        }
    }

    public final KeyInfo getKeyAt(float x, float y) {
        // Finds the nearest engine key on the active keyboard, then maps it to the renderer's
        // KeyInfo. onTap treats a null result as no key.
        FLKey nearestKey = this.api.getNearestKey(x, y, this.api.getActiveKeyboardID());
        return this.keyRenderer.findButtonByKey(this.api, nearestKey);
    }

    private KeyInfo getKeyFor(FLKey key) {
        return this.keyRenderer.findButtonByKey(this.api, key);
    }

    /**
     * Checked in order: z forces keyboard 13. Otherwise 2 goes to 8, 13 or 14 goes to 13, and a
     * text keyboard or 15 goes to 14 (layout mode 4 with several packs) or 2. Any other i leaves
     * the keyboard unchanged.
     */
    public final void onKeyboardSwitch(int i, boolean z) {
        if (z) {
            this.api.setActiveKeyboard(13, false);
        } else if (i == 2) {
            this.api.setActiveKeyboard(8, true);
        } else if (i == 13 || i == 14) {
            this.api.setActiveKeyboard(13, true);
        } else if (isTextKeyboard() || i == 15) {
            this.api.setActiveKeyboard(
                    (isKeyboardMode(4) && LanguagePackManager.getInstance(this.fleksy)
                            .hasMultipleInstalled()) ? 14 : 2, false);
            updateKeyScale(true);
        }
    }

    /**
     * Null-checked so it can be called before the touch handler exists; true while at least one
     * pointer is tracked.
     */
    public final boolean hasPendingSwipe() {
        return this.swipeController != null && this.swipeController.getActivePointers() > 0;
    }

    /**
     * The view is invalidated by hand only on SDK levels below 18, and the return value reports
     * whether that happened.
     */
    public final boolean invalidateIfNeeded() {
        if (!DeviceUtils.isSdkBelow(18)) {
            return false;
        }
        this.keyboardView.invalidate();
        return true;
    }

    /**
     * The keyboard predicates compare the engine's active ID with fixed numbers: symbol is 15 or
     * 4, alpha 0 or 1, shift 8, emoji 13, number 2, phone 3, and the alternate pair 6 and 7.
     */
    public final boolean isSymbolKeyboard() {
        return this.api.getActiveKeyboardID() == 15 || this.api.getActiveKeyboardID() == 4;
    }

    private boolean isAlphaKeyboard() {
        return this.api.getActiveKeyboardID() == 0 || this.api.getActiveKeyboardID() == 1;
    }

    private boolean isShiftKeyboard() {
        return this.api.getActiveKeyboardID() == 8;
    }

    /**
     * A text keyboard is any of IDs 15, 4, 0, 1 or 8.
     */
    public final boolean isTextKeyboard() {
        return isSymbolKeyboard() || isAlphaKeyboard() || isShiftKeyboard();
    }

    public final boolean isEmojiKeyboard() {
        return this.api.getActiveKeyboardID() == 13;
    }

    public final boolean isNumberKeyboard() {
        return this.api.getActiveKeyboardID() == 2;
    }

    private boolean isAltSymbolKeyboard() {
        return this.api.getActiveKeyboardID() == 6;
    }

    private boolean isPhoneKeyboard() {
        return this.api.getActiveKeyboardID() == 3;
    }

    private boolean isAltSymbolShiftKeyboard() {
        return this.api.getActiveKeyboardID() == 7;
    }

    // Applies the theme colors to a tile; the keyboards 15 and 1 are dimmed in portrait
    @Override
    public final void onTilesChanged(KeyGrid grid) {
        // Grids holding neither keyboard 15 nor 1 keep rows and keys visible, with row alpha 0.8
        // in portrait and 1 otherwise. Grids holding either are fully visible at alpha 1 outside
        // portrait. In portrait they stay visible at 0.55 on tablets and are hidden at 0.35 on
        // other devices.
        float defaultAlpha = 1.0f;
        ThemeManager theme = this.themeResources;
        boolean portrait = isPortrait();
        int tileColor = theme.getColor(R.string.colors_tile);
        int letterColor = theme.getColor(portrait ? R.color.flgrey_lighter : R.string.colors_letters);
        int outlineColor = theme.getColor(R.string.colors_outline);
        grid.setKeyLabels(theme.getStringValue(R.string.icons_tile), tileColor, letterColor, outlineColor);
        if (!grid.containsKeyboardId(15) && !grid.containsKeyboardId(1)) {
            grid.updateRowsVisible(true, portrait ? 0.8f : defaultAlpha);
            grid.setAllKeysVisible(true);
        } else {
            grid.updateRowsVisible(!portrait || DeviceUtils.isTablet(),
                    portrait ? DeviceUtils.isTablet() ? 0.55f : 0.35f : 1.0f);
            grid.setAllKeysVisible(!portrait || DeviceUtils.isTablet());
        }
    }

    /**
     * Goes to keyboard 8 in caps mode when the engine has at least one shift keyboard, otherwise
     * back to keyboard 1, subject to the animation gate there.
     */
    private void toggleShiftOrBase() {
        if (isCapsMode() && this.api.getNumShiftKeyboards() > 0) {
            this.api.setActiveKeyboard(8, false);
        } else {
            returnToAlphaKeyboard();
        }
    }

    /**
     * Skipped while animationSet runs, so a request made during a content animation is dropped,
     * not queued.
     */
    public final void returnToAlphaKeyboard() {
        if (!this.animationSet.isRunning()) {
            this.api.setActiveKeyboard(1, false);
        }
    }

    /**
     * While the tutorial is not finished, any non-alpha keyboard is sent straight back to alpha
     * and the rest of the relayout is skipped. Otherwise the strip arrangement follows
     * shouldShowCandy, then tiles switch and the candy panel, home row and hint bar are redone.
     */
    public final void onKeyboardChanged(int i) {
        if (this.fleksy.isTutorialRunning()) {
            this.gestureController.setCandiesVisible(true);
        }
        if (!TutorCandyPresenter.isFinished() && !isAlphaKeyboard()) {
            returnToAlphaKeyboard();
            return;
        }
        if (shouldShowCandy()) {
            this.suggestionStrip.showViews();
            this.suggestionStrip.updateVisibility(false, true);
        } else {
            this.suggestionStrip.hideViews();
            this.suggestionStrip.updateVisibility(true, false);
        }
        this.keyRenderer.switchTileSet(i);
        float screenWidth = (float) DeviceUtils.getScreenWidth(this.fleksy);
        FLVars.getKeyboardSize();
        layoutCandyPanel(screenWidth);
        this.keyboardView.updateHomeRowStyle(getTitleColorRes());
        this.hintController.setBarVisible(shouldShowFadingIcons());
    }

    public final boolean isCandyVisible() {
        return this.candyBar.isShown();
    }

    public final boolean isCandyStateActive(ActionTypes.ActionType candyType) {
        return this.candyBar.isActionVisible(candyType);
    }

    /**
     * With z true and extensions present, pages are cleared and the keyboard refreshed first. Each
     * listed type is opened if it is not yet visible and closed if it is. With no types, the candy
     * bar as a whole is opened or closed based on isShown.
     */
    public final void setCandyStates(boolean z, ActionTypes.ActionType... candyTypeArr) {
        if (z && this.extensionRow.hasExtensions()) {
            this.extensionRow.clearPages();
            refreshKeyboard();
        }
        if (candyTypeArr.length > 0) {
            for (ActionTypes.ActionType candyType : candyTypeArr) {
                // Opening hides the strip, finishes the hint fade, sets the candy type, hides the
                // hint bar and tutorial candies, then slides the content out with
                // animateContent(false).
                if (z && !isCandyStateActive(candyType)) {
                    this.suggestionStrip.hideViews();
                    this.suggestionStrip.updateVisibility(true, false);
                    this.hintController.finishFade();
                    this.candyBar.setType(candyType);
                    this.hintController.setBarVisible(false);
                    this.gestureController.setCandiesVisible(false);
                    animateContent(false);
                } else if (!z && isCandyStateActive(candyType)) {
                    animateContent(true);
                }
            }
        } else if (z && !this.candyBar.isShown()) {
            this.suggestionStrip.hideViews();
            this.suggestionStrip.updateVisibility(true, false);
            this.hintController.finishFade();
            this.hintController.setBarVisible(false);
            this.gestureController.setCandiesVisible(false);
            animateContent(false);
        } else if (!z && this.candyBar.isShown()) {
            animateContent(true);
        }
    }

    /**
     * f is the progress fraction applied to the content size. Example: f = 0.5 with content size
     * 400 moves the candy bar down 200 pixels while tiles, view and search panel follow the same
     * fraction.
     */
    public final void setContentOffset(float f) {
        float contentSize = FLVars.getContentSize(this.fleksy, isPortrait());
        this.keyRenderer.setOffset(f, contentSize);
        this.keyboardView.setProgress(f, contentSize);
        this.candyBar.setTranslationY(f * contentSize);
        this.suggestionBar.setHeightFraction(f);
    }

    public final void startShowAnimation() {
        // Any running show or content animation is cancelled and replaced, so only one
        // keyboard-wide set exists at a time.
        this.animationSet.cancel();
        this.animationSet = new AnimatorSet();
        this.animationSet
                .playTogether(this.keyboardView.animateBounce(), this.keyRenderer.animateBounce(),
                        this.candyBar.createBounceAnimator());
        this.animationSet.setInterpolator(new DecelerateInterpolator());
        this.animationSet.start();
    }

    /**
     * z true brings the keyboard content back and slides the candy bar away; z false does the
     * reverse. The four animators share the content size so they stay aligned.
     */
    public final void animateContent(final boolean z) {
        // Cancelling an AnimatorSet also delivers onAnimationEnd to its listeners, so the previous
        // set's end work below runs at this point.
        this.animationSet.cancel();
        this.animationSet = new AnimatorSet();
        int contentSize = FLVars.getContentSize(this.fleksy, isPortrait());
        this.animationSet.playTogether(
                this.keyboardView.animateVisibility(z, contentSize),
                this.keyRenderer.animateSlide(z, contentSize),
                this.candyBar.animateBar(!z, contentSize),
                this.suggestionBar.animateHeight(z)
        );
        this.animationSet.setInterpolator(new DecelerateInterpolator());
        this.animationSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                KeyboardController.this.extensionRow.refreshChildren();
                if (z) {
                    KeyboardController.this.onKeyboardChanged(KeyboardController.this.api.getActiveKeyboardID());
                    if (KeyboardController.this.isExtensionShowing()) {
                        KeyboardController.this.refreshKeyboard();
                    }
                } else if (KeyboardController.this.isEmojiKeyboard()) {
                    KeyboardController.this.api.setActiveKeyboard(1, false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        this.animationSet.start();
    }

    public final boolean isAnimating() {
        return this.animationSet.isRunning();
    }

    public final void resetSwipeState() {
        this.swipeController.clearAllTouches();
    }

    private void toggleCapitalization() {
        applyCapitalization(!isCapsMode());
    }

    public final void updateKeyLayout() {
        this.keyRenderer.setTilesEnabled(isPortrait(), true);
    }

    public final void updateTitleColor() {
        this.keyboardView.updateHomeRowColors(getTitleColorRes());
    }

    public final void refreshExtensionRowIfIdle() {
        // Skipped during a content animation, whose end handler refreshes the children itself.
        if (!this.animationSet.isRunning()) {
            this.extensionRow.refreshChildren();
        }
    }

    /**
     * The local highlight lists are emptied rather than filled; the new words go only to the
     * extension row.
     */
    public final void setHighlightWords(String... strArr) {
        this.highlightWords.clear();
        this.highlightCache.clear();
        this.extensionRow.updateHighlights(strArr);
    }

    /**
     * Only codes 1237, 1239, 12318 and 12320 can pass, and every other code returns false. 1237
     * needs a mode other than 4 and unrestricted input, 12318 needs unrestricted input, and 12320
     * fails in mode 5. Codes that pass are finally checked against the tutorial with
     * isKeyAvailable.
     */
    public final boolean shouldHandleKeyCode(int i) {
        switch (i) {
            case 1237:
                if (!isKeyboardMode(4) && !this.fleksy.isInputRestricted()) {
                    break;
                }
                return false;
            case 1239:
                break;
            case 12318:
                if (!this.fleksy.isInputRestricted()) {
                    break;
                }
                return false;
            case 12320:
                if (isKeyboardMode(5)) {
                    return false;
                }
                break;
            default:
                return false;
        }
        return isKeyAvailable(i);
    }

    /**
     * Only 12318 is remapped: to 12311 on the number keyboard when the magic button is not
     * swapped, otherwise to 1235. All other codes pass through unchanged.
     */
    public final int mapKeyCode(int i) {
        switch (i) {
            case 12318:
                if (!this.fleksy.isMagicButtonSwapped() && isNumberKeyboard()) {
                    return 12311;
                }
                return 1235;
            default:
                return i;
        }
    }

    public final void handleActionWithValue(int keyCode, double d) {
        // Speed-game key counting happens before the tutorial check, so filtered codes are counted
        // too.
        if (Fleksy.speedGameActive) {
            GameSession.keyCount++;
        }
        if (isKeyAvailable(keyCode)) {
            handleKeyEvent(Integer.valueOf(keyCode), d);
        }
    }

    /**
     * True only on a text keyboard for a language without caps that still has at least one shift
     * keyboard.
     */
    public final boolean hasShiftLayer() {
        return isTextKeyboard() && !this.api.doesLangUseCaps() && this.api.getNumShiftKeyboards() > 0;
    }

    public final boolean isExtensionExpanded() {
        return this.extensionRow.hasKeyboard() && this.extensionRow.isExtensionEnabled();
    }

    public final boolean isExtensionShowing() {
        return this.extensionRow.hasExtensions();
    }

    /**
     * Hidden means the bar view is not shown while a keyboard is attached and the extension is
     * disabled.
     */
    public final boolean isExtensionHidden() {
        return !this.extensionRow.isShown() &&
                this.extensionRow.hasKeyboard() &&
                !this.extensionRow.isExtensionEnabled();
    }

    public final void changeExtensionVisibility(boolean z) {
        // Acts only when the request differs from the pager's visibility. Enabling prepares the
        // row first; in both cases the setting changes before refreshKeyboard so the new layout
        // reads it.
        if (!z || this.extensionRow.isPagerVisible()) {
            if (!z && this.extensionRow.isPagerVisible()) {
                this.fleksy.setExtensionRowEnabled(false);
                refreshKeyboard();
                resetExtensionRow();
            }
        } else {
            this.fleksy.prepareExtensionRow();
            this.fleksy.setExtensionRowEnabled(true);
            refreshKeyboard();
            resetExtensionRow();
        }
        // The analytics property is updated on every call: "false" when the row is disabled, or
        // the active extension's name when it is enabled and known. With the row enabled and no
        // active extension, nothing is sent.
        ExtensionBar extensionBar = this.extensionRow;
        boolean w = this.fleksy.isExtensionRowEnabled();
        EventTracker instance = EventTracker.getInstance(extensionBar.getContext());
        String activeExtension = extensionBar.getActiveExtension();
        if (!w) {
            instance.setSuperPropertyByResource(R.string.analytics_super_prop_extension_row_visible,
                    String.valueOf(w));
        } else if (activeExtension != null) {
            instance.setSuperPropertyByResource(R.string.analytics_super_prop_extension_row_visible,
                    activeExtension);
        }
    }

    /**
     * The alpha switch obeys the animation gate, but touches are cleared and the service is
     * notified every time.
     */
    public final void resetKeyboard() {
        returnToAlphaKeyboard();
        this.swipeController.clearAllTouches();
        this.fleksy.onKeyboardReset();
    }

    private String getHintText(boolean z) {
        return this.hintController.applyLanguage(z);
    }

    /**
     * Mirrored swipes swap the animation direction: backward plays the left animation when
     * mirrored and the right one otherwise.
     */
    public final void onBackwardSwipe() {
        if (this.fleksy.isSwipeMirrored()) {
            animateSwipeLeft();
        } else {
            animateSwipeRight();
        }
    }

    public final void onForwardSwipe() {
        if (this.fleksy.isSwipeMirrored()) {
            animateSwipeRight();
        } else {
            animateSwipeLeft();
        }
    }

    public final void onUpwardSwipe() {
        animateCandyIn();
    }

    /**
     * Uses the same direction choice as onBackwardSwipe, then asks the engine to backspace with
     * value 0.
     */
    public final void onBackspaceSwipe() {
        if (this.fleksy.isSwipeMirrored()) {
            animateSwipeLeft();
        } else {
            animateSwipeRight();
        }
        this.api.backspace(0.0f);
    }

    /**
     * Tests, ignoring case, whether the current language's layout name contains "flick".
     */
    public final boolean isFlickLanguage() {
        Fleksy current = this.fleksy;
        return current.getLayoutName(current.getLanguage()).toLowerCase().contains("flick");
    }

    public final void openSettingsActivity() {
        Intent intent = NotificationIntents.createMainIntent(this.fleksy, MainActivity.class);
        // Needed to start an activity from the non-activity context held in fleksy.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.fleksy.startActivity(intent);
    }

    private static void doNothing() {
    }

    public final void applyCandy(ActionTypes.ActionType candyType, String text, JSONObject info) {
        this.candyBar.dispatchQuery(candyType, text, info);
    }

    public final boolean isExtensionLocked() {
        return this.extensionRow.isInputValid();
    }

    /**
     * Dispatches one key code. Most gesture cases play a home-row animation, call the engine only
     * when input is direct, play a sound and report the gesture to the service. Cases that switch
     * keyboards usually do nothing when cancelTapCallbacks returns true.
     */
    public final void handleKeyEvent(Integer keyCode, double value) {
        switch (keyCode) {
            case 1231:
                // With layout swipe enabled and no tutorial, this code only applies layout swipe 5
                // and refreshes, skipping animation, suggestion and sound.
                if (this.fleksy.isLayoutSwipeEnabled() && !this.fleksy.isTutorialRunning()) {
                    this.fleksy.applyLayoutSwipe(5);
                    refreshKeyboard();
                    break;
                }
                animateCandyIn();
                if (isInputDirect()) {
                    this.api.previousSuggestion();
                }
                FeedbackPlayer.getInstance(this.fleksy).playSound(2);
                break;
            case 1232:
                // Capitalization flips only on a text keyboard and only when the touch handler
                // reports no cancelled tap callbacks; home-row animations are stopped first.
                if (isTextKeyboard() && !this.swipeController.cancelTapCallbacks()) {
                    this.keyboardView.cancelAnimations(false);
                    applyCapitalization(!isCapsMode());
                }
                break;
            case 1233:
                if (!this.fleksy.isInputRestricted()) {
                    // The hint text is computed whenever input is not restricted, but reaches the
                    // strip only in layout mode 4 with prediction enabled. 1234 does the same with
                    // false.
                    String hint = getHintText(true);
                    if (isKeyboardMode(4) && isPredictionEnabled()) {
                        this.suggestionStrip.showText(hint);
                    }
                }
                break;
            case 1234:
                if (!this.fleksy.isInputRestricted()) {
                    String hint = getHintText(false);
                    if (isKeyboardMode(4) && isPredictionEnabled()) {
                        this.suggestionStrip.showText(hint);
                    }
                }
                break;
            case 1235:
                // Tiles are disabled for the current orientation first. Number goes through
                // toggleShiftOrBase, phone goes to 2, and text keyboards open the emoji candy.
                if (!this.fleksy.isInputRestricted() && !this.swipeController.cancelTapCallbacks()) {
                    this.keyRenderer.setTilesEnabled(isPortrait(), false);
                    if (isNumberKeyboard()) {
                        toggleShiftOrBase();
                        break;
                    }
                    if (isPhoneKeyboard()) {
                        this.api.setActiveKeyboard(2, true);
                        break;
                    }
                    if (isTextKeyboard()) {
                        setCandyStates(true, ActionTypes.ActionType.EMOJI);
                    }
                }
                break;
            case 1236:
                animateCandyOut();
                if (isInputDirect()) {
                    this.api.nextSuggestion();
                }
                FeedbackPlayer.getInstance(this.fleksy).playSound(2);
                this.fleksy.onSwipeGesture("Down");
                // Reactive themes recolor the key view with the first current theme color adjusted
                // by 50; the other gesture cases repeat this.
                if (this.themeResources.isReactive()) {
                    this.keyboardView.setColors(new int[]{
                            this.themeResources.adjustColor(this.themeResources.getCurrentColors()[0], 50)});
                }
                break;
            case 1237:
                // shouldHandleKeyCode is checked again here, and the switch also needs mode 5.
                // Mode 4 is set before the height is read, so reportSwipeState sends the height
                // for the new mode.
                if (shouldHandleKeyCode(keyCode.intValue()) && isKeyboardMode(5)) {
                    this.swipeController.setWideMode(false);
                    setLayoutVariant(4);
                    reportSwipeState((float) DeviceUtils.getScreenWidth(this.fleksy),
                            FLVars.getKeyboardHeight(this.fleksy, this.fleksy.getLayoutMode()));
                    this.fleksy.onLayoutChanged();
                    FleksyUtils.describeKeyLayout(4, 4);
                    if (this.themeResources.isReactive()) {
                        this.keyboardView.setColors(new int[]{
                                this.themeResources.adjustColor(this.themeResources.getCurrentColors()[0], 50)});
                    }
                }
                break;
            case 1238: {
                // The field action is saved first so it can be restored after a temporary change.
                int fieldAction = this.api.getFieldAction();
                if (isKeyboardMode(4)) {
                    AchievementUtils.showUnlock(this.fleksy, Achievement.SWIPE_TO_ENTER, 1, true);
                }
                if (!this.extensionRow.isInputValid()) {
                    // When the action is 6 and the engine is not shifted, enter is sent with
                    // action 4 and 6 is restored right after. If the extension row's input is
                    // valid, no enter is sent at all.
                    if (fieldAction == 6 && !this.api.isShifted()) {
                        this.api.setFieldAction(4);
                        this.api.enter();
                        this.api.setFieldAction(fieldAction);
                        break;
                    }
                    this.api.enter();
                }
                break;
            }
            case 1239:
                this.fleksy.hideWindow();
                break;
            case 12310:
                onBackwardSwipe();
                if (isInputDirect()) {
                    // The gesture value becomes the backspace argument, narrowed to float.
                    this.api.backspace((float) value);
                }
                FeedbackPlayer.getInstance(this.fleksy).playSound(0);
                this.fleksy.onSwipeGesture("Left");
                if (this.themeResources.isReactive()) {
                    this.keyboardView.setColors(new int[]{
                            this.themeResources.adjustColor(this.themeResources.getCurrentColors()[0], 50)});
                }
                break;
            case 12311:
                // Number goes to 3, phone goes through toggleShiftOrBase, and other text keyboards
                // go to 2.
                if (!this.fleksy.isInputRestricted() && !this.swipeController.cancelTapCallbacks()) {
                    this.keyRenderer.setTilesEnabled(isPortrait(), false);
                    if (isNumberKeyboard()) {
                        this.api.setActiveKeyboard(3, true);
                        break;
                    }
                    if (isPhoneKeyboard()) {
                        toggleShiftOrBase();
                        break;
                    }
                    if (isTextKeyboard()) {
                        this.api.setActiveKeyboard(2, true);
                    }
                }
                break;
            case 12312:
                changeExtensionVisibility(true);
                break;
            case 12313:
                changeExtensionVisibility(false);
                break;
            case 12314:
                toggleExtension(true);
                break;
            case 12315:
                onForwardSwipe();
                if (isInputDirect()) {
                    // The timing covers only the engine's swipeRight call and is shown only when
                    // debugEnabled is set.
                    long currentTimeMillis = System.currentTimeMillis();
                    this.api.swipeRight();
                    if (this.debugEnabled) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Space took: ");
                        sb.append(System.currentTimeMillis() - currentTimeMillis);
                        FleksyUtils.showToast(sb.toString(), this.fleksy);
                    }
                    // Wide mode turns on exactly when the value is 0.0, and off for any other
                    // value.
                    this.swipeController.setWideMode(value == 0.0);
                }
                this.fleksy.onSwipeGesture("Right");
                if (this.themeResources.isReactive()) {
                    this.keyboardView.setColors(new int[]{
                            this.themeResources.adjustColor(this.themeResources.getCurrentColors()[0], 50)});
                }
                break;
            case 12316:
                // Number returns to alpha and phone goes to 2. On text keyboards caps mode is
                // cleared through applyCapitalization(false); otherwise the engine toggles shift.
                if (!this.swipeController.cancelTapCallbacks()) {
                    if (isNumberKeyboard()) {
                        returnToAlphaKeyboard();
                        break;
                    }
                    if (isPhoneKeyboard()) {
                        this.api.setActiveKeyboard(2, true);
                        break;
                    }
                    if (isTextKeyboard()) {
                        if (isCapsMode()) {
                            applyCapitalization(false);
                            break;
                        }
                        this.api.toggleShift();
                    }
                }
                break;
            case 12317:
                // Mirrors 1231, applying layout swipe 3 or else moving to the next suggestion with
                // animateCandyOut.
                if (this.fleksy.isLayoutSwipeEnabled() && !this.fleksy.isTutorialRunning()) {
                    this.fleksy.applyLayoutSwipe(3);
                    refreshKeyboard();
                    break;
                }
                animateCandyOut();
                if (isInputDirect()) {
                    this.api.nextSuggestion();
                }
                FeedbackPlayer.getInstance(this.fleksy).playSound(2);
                break;
            case 12318:
                if (!this.swipeController.cancelTapCallbacks()) {
                    // Tiles are disabled with a flag that is true only for portrait on
                    // non-tablets. Keyboards 6 and 7 swap with each other before the number, phone
                    // and text checks.
                    this.keyRenderer.setTilesEnabled(isPortrait() && !DeviceUtils.isTablet(), false);
                    if (this.api.getActiveKeyboardID() == 6) {
                        this.api.setActiveKeyboard(7, true);
                        break;
                    }
                    if (this.api.getActiveKeyboardID() == 7) {
                        this.api.setActiveKeyboard(6, true);
                        break;
                    }
                    if (isNumberKeyboard()) {
                        this.api.setActiveKeyboard(3, true);
                        break;
                    }
                    if (isPhoneKeyboard()) {
                        toggleShiftOrBase();
                        break;
                    }
                    if (isTextKeyboard()) {
                        this.api.setActiveKeyboard(2, true);
                    }
                }
                break;
            case 12319:
                animateCandyIn();
                if (isInputDirect()) {
                    this.api.previousSuggestion();
                }
                FeedbackPlayer.getInstance(this.fleksy).playSound(2);
                this.fleksy.onSwipeGesture("Up");
                if (this.themeResources.isReactive()) {
                    this.keyboardView.setColors(new int[]{
                            this.themeResources.adjustColor(this.themeResources.getCurrentColors()[0], 50)});
                }
                break;
            case 12320:
                // Mirrors 1237 from mode 4 to 5, adding refreshFadingIcons before the settings
                // push and disableAutoTyping after the service is told of the layout change.
                if (shouldHandleKeyCode(keyCode.intValue()) && isKeyboardMode(4)) {
                    setLayoutVariant(5);
                    refreshFadingIcons();
                    reportSwipeState((float) DeviceUtils.getScreenWidth(this.fleksy),
                            FLVars.getKeyboardHeight(this.fleksy, this.fleksy.getLayoutMode()));
                    this.fleksy.onLayoutChanged();
                    disableAutoTyping();
                    FleksyUtils.describeKeyLayout(5, 5);
                    if (this.themeResources.isReactive()) {
                        this.keyboardView.setColors(new int[]{
                                this.themeResources.adjustColor(this.themeResources.getCurrentColors()[0], 50)});
                    }
                }
                break;
            case 12321:
                // Opens the emoji candy on any keyboard when input is not restricted, unlike 1235,
                // which needs a text keyboard.
                if (!this.fleksy.isInputRestricted()) {
                    this.keyRenderer.setTilesEnabled(isPortrait(), false);
                    setCandyStates(true, ActionTypes.ActionType.EMOJI);
                }
                break;
            case 12322:
            case 12323: {
                // 12322 picks index 3 ("?") and 12323 picks index 1 (","). Both are sent as single
                // characters.
                int index = keyCode.intValue() == 12322 ? 3 : 1;
                this.api.sendCharacter(this.punctuationMarks[index]);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Crack-color themes get the 150 ms range hint from -1.75 to -0.5; other themes get the 300 ms
     * version from -0.5 to 1.0. animateSwipeRight uses the negated values.
     */
    private void animateSwipeLeft() {
        if (this.themeResources.hasCrackColors()) {
            animateSwipeHint(-1.75f, -0.5f, 150);
        } else {
            animateSwipeHintFast(-0.5f, 1.0f, 300);
        }
    }

    private void animateSwipeRight() {
        if (this.themeResources.hasCrackColors()) {
            animateSwipeHint(1.75f, 0.5f, 150);
        } else {
            animateSwipeHintFast(0.5f, -1.0f, 300);
        }
    }

    /**
     * Crack-color themes animate the home-row width from -1.25 to 0.25. Other themes run the color
     * and alpha crossfade, with animateCandyIn using reverse true and the negated width range.
     */
    private void animateCandyOut() {
        if (this.themeResources.hasCrackColors()) {
            animateSwipeHintReverse(-1.25f, 0.25f, 150);
        } else {
            animateKeyColors(false, 300, R.string.colors_swipe, getTitleColorRes());
        }
    }

    private void animateCandyIn() {
        if (this.themeResources.hasCrackColors()) {
            animateSwipeHintReverse(1.25f, -0.25f, 200);
        } else {
            animateKeyColors(true, 300, R.string.colors_swipe, getTitleColorRes());
        }
    }

    private void animateSwipeHint(float start, float end, int duration) {
        // Stops earlier home-row animations before a new range animator is built and added to the
        // shared homeRowFadeAnimator.
        this.keyboardView.cancelAnimations(true);
        this.keyboardView.getSwipeColor(R.string.colors_swipe);
        ValueAnimator animateHomeRowRange = this.keyboardView.animateHomeRowRange(start, end, 150);
        animateHomeRowRange.addListener(new Animator.AnimatorListener() {
            // Android calls onAnimationEnd after onAnimationCancel, so this flag tells the end
            // handler whether to reset the home row or fade it out over 300 ms.
            private boolean cancelled = false;

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (this.cancelled) {
                    KeyboardController.this.keyboardView.resetHomeRow();
                } else {
                    KeyboardController.this.keyboardView.fadeOutHomeRow(300);
                }
                KeyboardController.this.invalidateIfNeeded();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                this.cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        // Adds the range animator to the view's shared home-row animator set and starts it.
        this.keyboardView.homeRowFadeAnimator.play(animateHomeRowRange);
        this.keyboardView.homeRowFadeAnimator.start();
    }

    /**
     * Same cancel-aware listener as animateSwipeHint, but it animates the home-row width and uses
     * the given duration.
     */
    private void animateSwipeHintReverse(float start, float end, int duration) {
        this.keyboardView.cancelAnimations(true);
        this.keyboardView.getSwipeColor(R.string.colors_swipe);
        ValueAnimator animateHomeRowWidth = this.keyboardView.animateHomeRowWidth(start, end, duration);
        animateHomeRowWidth.addListener(new Animator.AnimatorListener() {
            private boolean cancelled = false;

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (this.cancelled) {
                    KeyboardController.this.keyboardView.resetHomeRow();
                } else {
                    KeyboardController.this.keyboardView.fadeOutHomeRow(300);
                }
                KeyboardController.this.invalidateIfNeeded();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                this.cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        this.keyboardView.homeRowFadeAnimator.play(animateHomeRowWidth);
        this.keyboardView.homeRowFadeAnimator.start();
    }

    /**
     * Unlike the other two hints, a normal end leaves the home row as animated and only a
     * cancelled run resets it.
     */
    private void animateSwipeHintFast(float start, float end, int duration) {
        this.keyboardView.cancelAnimations(true);
        this.keyboardView.getSwipeColor(R.string.colors_swipe);
        ValueAnimator animateHomeRowRange = this.keyboardView.animateHomeRowRange(start, end, 300);
        animateHomeRowRange.addListener(new Animator.AnimatorListener() {
            private boolean cancelled = false;

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (this.cancelled) {
                    KeyboardController.this.keyboardView.resetHomeRow();
                }
                KeyboardController.this.invalidateIfNeeded();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                this.cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        this.keyboardView.homeRowFadeAnimator.play(animateHomeRowRange);
        this.keyboardView.homeRowFadeAnimator.start();
    }

    private void animateKeyColors(boolean reverse, int duration, int startColorRes, int endColorRes) {
        // Stops running animations with false, unlike the hint methods, which pass true. Color and
        // alpha run together between the swipe color and the color for endColorRes.
        this.keyboardView.cancelAnimations(false);
        int color = this.themeResources.getColor(endColorRes);
        int color2 = this.themeResources.getColor(R.string.colors_swipe);
        ValueAnimator animateHomeRowColor = this.keyboardView.animateHomeRowColor(reverse, 300, color2, color);
        // The alpha runs in the opposite direction to the color, both over 300 ms.
        ValueAnimator animateHomeRowAlpha = this.keyboardView.animateHomeRowAlpha(!reverse, 300, color2, color);
        this.keyboardView.homeRowFadeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The home row is repainted with the orientation-dependent title colors when the
                // crossfade ends, so it ends in its resting colors.
                KeyboardController.this.keyboardView.updateHomeRowColors(KeyboardController.this.getTitleColorRes());
                KeyboardController.this.invalidateIfNeeded();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        this.keyboardView.homeRowFadeAnimator.playTogether(new Animator[]{animateHomeRowColor, animateHomeRowAlpha});
        this.keyboardView.homeRowFadeAnimator.start();
    }

    public final boolean isGestureActive() {
        return this.fleksy.isTutorialRunning() && this.gestureController.isRunning();
    }

    public final boolean isKeyAvailable(int i) {
        // Outside a tutorial every code is available. During one, the tutorial decides using the
        // strip's current page.
        return !this.fleksy.isTutorialRunning() || TutorCandyPresenter.checkKeyEvent(i, this.suggestionStrip.getCurrentPage());
    }

    public final boolean isInputDirect() {
        // Input goes straight to the engine when no tutorial runs, or when the tutorial presenter
        // has no listener.
        return !this.fleksy.isTutorialRunning() || TutorCandyPresenter.isListenerMissing();
    }

    public final void setSuggestionIndex(int i) {
        this.suggestionStrip.selectPage(i);
    }

    public final void setExtensionSuggestionsWithIndex(String[] strArr, int i) {
        // Strip views are shown first, and the third flag is always true here, unlike
        // showCandidates, which derives it from the word type.
        this.suggestionStrip.showViews();
        this.suggestionStrip.setSuggestions(strArr, i, true, false, shouldShowCandy());
    }

    public final KeyInfo getKeyByCode(int i) {
        return this.keyRenderer.getButtonById(this.api, i);
    }

    public final KeyInfo getKeyByName(String label) {
        return this.keyRenderer.findButtonByLabel(this.api, label);
    }

    public final KeyInfo getDefaultKey(int i) {
        return this.keyRenderer.findButtonByType(this.api, 5);
    }

    public final void setPredictionsVisible(boolean z) {
        this.suggestionStrip.animateFeedback(z);
    }

    public final void sendCharacter(String str) {
        this.api.sendCharacter(str);
    }

    public final void sendEmoji(String str) {
        this.api.sendCharacterEmoji(str);
    }

    public final void sendPredictionCandidate(String str) {
        this.api.sendNextWordPredictionCandidate(str);
    }

    public final void sendJapaneseCandidate(String str) {
        this.api.sendJapaneseCandidate(str);
    }

    public final Fleksy getFleksy() {
        return this.fleksy;
    }

    public final ArrayList<KeyInfo> getSuggestionList() {
        ArrayList<KeyInfo> arrayList;
        String language = this.fleksy.getLanguage();
        int activeKeyboardID = this.api.getActiveKeyboardID();
        // Keyboard 8 for ar-AR (case ignored) and keyboards 2, 14, 6 and 7 take keys from keyboard
        // 3. Entries 1 to 7 come from its row 0 and 5 to 7 from its row 1, ten keys in all. Any
        // non-empty row with fewer entries makes get throw IndexOutOfBoundsException.
        if ((language.equalsIgnoreCase("ar-AR") && this.api.getActiveKeyboardID() == 8) || activeKeyboardID == 2 || activeKeyboardID == 14 || activeKeyboardID == 6 || activeKeyboardID == 7) {
            arrayList = new ArrayList<>();
            ArrayList<KeyInfo> findButtonsForKeyboard = this.keyRenderer.findButtonsForKeyboard(3, 0);
            ArrayList<KeyInfo> findButtonsForKeyboard2 = this.keyRenderer.findButtonsForKeyboard(3, 1);
            if (!findButtonsForKeyboard.isEmpty()) {
                for (int i = 0; i < 7; i++) {
                    arrayList.add(findButtonsForKeyboard.get(i + 1));
                }
            }
            if (!findButtonsForKeyboard2.isEmpty()) {
                for (int i = 0; i < 3; i++) {
                    arrayList.add(findButtonsForKeyboard2.get(i + 5));
                }
            }
        } else {
            // Other keyboards return row 0 of keyboard 2, or of keyboard 8 when the language is
            // ar-AR.
            arrayList = this.keyRenderer.findButtonsForKeyboard(!language.equalsIgnoreCase("ar-AR") ? 2 : 8, 0);
        }
        return arrayList;
    }
}
