/*
 * Hosts the swipeable row of extension pages above the keyboard. It is a RelativeLayout that owns
 * an ExtensionPager, draws page-indicator dots or a pull-up pill under it, and forwards most
 * requests from the pages to the KeyboardController. ExtensionManager supplies the list of visible
 * extensions, and shared preferences hold the selected index and the one-time hint flags, so page
 * creation, dot drawing and selection all read the same list and stored position. Changes to the
 * extension preferences, and two local broadcast actions, each run refreshKeyboard and then
 * pager.reload. The constructor attaches the bar to the given parent and registers the receiver;
 * attach and detach register and unregister it again.
 */
package com.sylato.fleksy.controller.extensionbar;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.RelativeLayout;

import com.sylato.fleksy.SDKImpl.KeyInfo;
import com.sylato.fleksy.controller.KeyboardController;
import com.sylato.fleksy.extensionbar.ActionTypes;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.keyboard.Fleksy;
import com.sylato.fleksy.ui.views.appbar.AppLauncherBar;
import com.sylato.fleksy.ui.views.appbar.HighlightsExtensionBar;
import com.sylato.fleksy.ui.views.appbar.HotKeysExtensionBar;
import com.sylato.fleksy.ui.views.appbar.SelectionToolbar;
import com.sylato.fleksy.ui.views.appbar.TileBar;
import com.sylato.fleksy.ui.views.appbar.WordBar;
import com.sylato.fleksy.ui.views.pagers.ExtensionPager;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FLVars;
import com.sylato.fleksy.utils.PopupManager;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.settings.ExtensionManager;
import com.sylato.fleksy.utils.settings.HotkeyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pages receive this bar in their constructors and call back through its public methods, most of
 * which pass straight to the KeyboardController given at construction.
 */
@SuppressLint("ClickableViewAccessibility")
public final class ExtensionBar extends RelativeLayout implements ViewPager.OnPageChangeListener
{
    /**
     * Default shared preferences. They hold the on/off toggle, the saved page index, the last
     * pull-up check time and the one-time hint flags.
     */
    public SharedPreferences prefs;
    private KeyboardController keyboard;
    private ExtensionPager pager;
    private ThemeManager theme;
    /**
     * Shared by the indicator dots and the pill. Its colour and style are set again on every draw,
     * so a theme change shows on the next invalidate.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Small centred rectangle near the bottom edge where the dots or the pill are drawn. It stays
     * empty until computeBounds runs with a non-zero size.
     */
    private RectF hintBounds = new RectF();
    /**
     * Band around the hint area, extending half the hint padding above and below it; filled in by
     * computeBounds.
     */
    private RectF barBounds = new RectF();
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a local
     * listener could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    private ExtensionManager extensionRegistry;
    private BroadcastReceiver updateReceiver;
    private IntentFilter updateFilter;
    /**
     * Keeps register and unregister calls paired across repeated attach and detach, so
     * LocalBroadcastManager never receives a second registration or an unregister for a missing
     * one.
     */
    private boolean receiverRegistered;
    /**
     * Implemented by pages that refreshChildren should ask to redraw their content.
     */
    public interface Refreshable
    {
        void refresh();
    }
    /**
     * Implemented by pages that accept the word list passed to setChildSuggestions.
     */
    public interface SuggestionReceiver
    {
        void setSuggestions(String[] words);
    }

    /**
     * The parent must be non-null because the bar adds itself to it. The pager is added first, so
     * it is already a child when the bar joins the hierarchy.
     */
    public ExtensionBar(final Context context, KeyboardController keyboard, ViewGroup parent)
    {
        super(context);
        this.keyboard = keyboard;
        theme = ThemeManager.getInstance(context);
        extensionRegistry = ExtensionManager.getInstance(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        setId(R.id.extensionBar);
        // A ViewGroup skips onDraw by default. Without this call the dots and the pill would never
        // be painted.
        setWillNotDraw(false);
        // Clipping is turned off for both children and padding, so page content is not cut at the
        // bar's edges.
        setClipChildren(false);
        setClipToPadding(false);
        pager = new ExtensionPager(context, this, keyboard);
        pager.setOnPageChangeListener(this);
        addView(pager);
        parent.addView(this);
        // The anonymous listener and receiver below reach the keyboard and the pager through this
        // final reference.
        final ExtensionBar bar = this;
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
            {
                // Only the active-extension list and the toggle matter. The bar's own writes, such
                // as the selected index and the hint flags, fall through, so saving a selection
                // does not trigger a reload.
                if(key.equals(context.getString(R.string.active_extensions_key)) || key.equals(context.getString(R.string.extensionToggle_key)))
                {
                    // The keyboard is refreshed before the pager rebuilds, so the new pages are
                    // created against the updated keyboard state.
                    bar.keyboard.refreshKeyboard();
                    bar.pager.reload();
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        // Settings screens announce hotkey and pop-colour changes with local broadcasts; the bar
        // reacts to them as it does to a changed extension list.
        updateFilter = new IntentFilter("com.sylato.fleksy.keyboard.update.extensions");
        // Both actions are handled the same way as a preference change: refresh the keyboard, then
        // reload the pager.
        updateFilter.addAction("com.sylato.fleksy.keyboard.update.layout");
        updateReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context receiverContext, Intent intent)
            {
                bar.keyboard.refreshKeyboard();
                bar.pager.reload();
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver, updateFilter);
        // Marked as registered so that the first onAttachedToWindow after construction does not
        // register the receiver a second time.
        receiverRegistered = true;
    }

    @Override
    protected final void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The first attach finds the flag already set and does nothing. An attach after a detach
        // registers the receiver again.
        if(!receiverRegistered)
        {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateReceiver, updateFilter);
            receiverRegistered = true;
        }
    }

    @Override
    protected final void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if(receiverRegistered)
        {
            // Unregistering on detach stops a bar that has been removed from the window from
            // reloading its pager on later broadcasts.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
            receiverRegistered = false;
        }
    }

    public final boolean hasKeyboard()
    {
        return keyboard.isInputActive();
    }

    public final void reloadKeyboard()
    {
        keyboard.openSettingsActivity();
    }

    public final void invalidateKeyboard()
    {
        keyboard.getKeyboardView().invalidate();
    }

    public final void updateKeyboard()
    {
        keyboard.invalidateIfNeeded();
    }

    public final boolean isFullscreen()
    {
        return keyboard.isAnimating();
    }

    public final boolean isCurrentAppAllowed()
    {
        // Asks ExtensionManager whether the package of the editor the input method is currently
        // bound to is launchable.
        return extensionRegistry.isLaunchable(keyboard.getFleksy().getCurrentInputEditorInfo().packageName);
    }

    public final int getExtensionIndex(String key)
    {
        return extensionRegistry.removeLauncherName(key);
    }

    public final void dispatchAction(ActionTypes.ActionType actionType, String key, JSONObject params)
    {
        keyboard.applyCandy(actionType, key, params);
    }

    public final boolean isActionEnabled(ActionTypes.ActionType actionType)
    {
        return keyboard.isCandyStateActive(actionType);
    }

    public final boolean isCandyVisible()
    {
        return keyboard.isCandyVisible();
    }

    public final void toggleActions(boolean state, ActionTypes.ActionType... actions)
    {
        keyboard.setCandyStates(state, actions);
    }

    public final HashMap<String, JSONObject> getSuggestionCache()
    {
        // Returns the controller's own map rather than a copy, so changes made by callers are seen
        // by the controller.
        return keyboard.highlightCache;
    }

    public final ArrayList<String> getExtensionKeys()
    {
        // Like getSuggestionCache, returns the controller's list itself.
        return keyboard.highlightWords;
    }

    public final void notifyKey(String key)
    {
        keyboard.sendEmoji(key);
    }

    public final void removeExtension(String key)
    {
        extensionRegistry.addLauncherName(key);
    }

    public final void showMessage(String key)
    {
        keyboard.sendCharacter(key);
    }

    public final void handleText(String key)
    {
        keyboard.sendJapaneseCandidate(key);
    }

    public final void onCursorChanged(int cursorX, int cursorY)
    {
         keyboard.getFleksy().getFleksyApi().cursorSelectionChanged(cursorX, cursorY);
    }

    public final void updateLayout()
    {
        keyboard.refreshKeyboard();
    }

    public final boolean isKeyPressed(int key)
    {
        return keyboard.isKeyAvailable(key);
    }

    public final Fleksy getFleksy()
    {
        return keyboard.getFleksy();
    }

    public final void hideBar()
    {
        keyboard.enableHaptics(false, true);
    }

    public final void showBar()
    {
        keyboard.enableHaptics(true, true);
    }

    public final void sendKeyCode()
    {
        keyboard.handleKeyEvent(Integer.valueOf(12313), -1.0);
    }

    public final EditorInfo getEditorInfo()
    {
        // Editor details come from the pager, not from the keyboard controller.
        return pager.getEditorInfo();
    }

    public final void clearPages()
    {
        pager.resetPosition();
    }

    public final boolean isInputReady()
    {
        return keyboard.getFleksy().isInputReady();
    }

    public final InputConnection getInputConnection()
    {
        return pager.getInputConnection();
    }

    public final boolean isInputValid()
    {
        return pager.isInputValid();
    }

    public final View getKeyboardView()
    {
        return keyboard.getKeyboardView();
    }

    public final boolean hasExtensions()
    {
        return pager.hasExtensions();
    }

    public final void refreshAdapter()
    {
        // Makes the pager's adapter rebuild its pages from the current data.
        pager.getAdapter().notifyDataSetChanged();
    }

    public final void setTokens(String[][] tokens)
    {
        keyboard.setCandyGrid(tokens);
    }

    public final boolean isExtensionVisible()
    {
        // Requires an active page and a pager that is shown. Unlike the override below, the
        // pager's isShown also checks its ancestors.
        return pager.hasActivePage() && pager.isShown();
    }

    @Override
    protected final void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Uses the home-row theme colour for both the dots and the pill.
        paint.setColor(theme.getColor(R.string.colors_homerow));
        int extSize = getExtensionCount();
        // While input is active this is the index of the highlights extension; otherwise it is the
        // saved page index.
        int targetIndex = getSelectedIndex();
        if(pager.getVisibility() == View.VISIBLE)
        {
            // one indicator dot per extension, the selected one filled
            if(extSize != 1)
            {
                float cx, cy;
                cx = hintBounds.centerX();
                cy = hintBounds.centerY();
                // Each dot has a diameter of 1.25 times the hint height, and the stroke is a tenth
                // of that. A single extension draws no dots at all, because of the extSize check
                // above.
                float size = hintBounds.height() * 1.25f;
                paint.setStrokeWidth(size / 10);
                int i;
                float x = 0;

                // Dots are spaced 2*size apart, and each start value centres the row on cx. With 4
                // dots, x starts at cx-4s and the circles land at cx-3s, cx-s, cx+s and cx+3s.
                // With 3 dots, x starts at cx-3s and they land at cx-2s, cx and cx+2s.
                if (extSize % 2 == 0)
                {
                    x = cx - (extSize / 2) * (size * 2);

                    for (i = 0; i < extSize; i++)
                    {
                        paint.setStyle(targetIndex == i ? Paint.Style.FILL : Paint.Style.STROKE);
                        x += size;
                        canvas.drawCircle(x, cy + size / 4, size / 2, paint);
                        x += size;
                    }

                }
                else
                {
                    x = cx - ((extSize / 2) * (size * 2) + size);

                    for (i = 0; i < extSize; i++)
                    {
                        paint.setStyle(targetIndex == i ? Paint.Style.FILL : Paint.Style.STROKE);
                        x += size;
                        canvas.drawCircle(x, cy + size / 4, size / 2, paint);
                        x += size;
                    }
                }
            }
        }
        else if(isExtensionEnabled())
        {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(hintBounds, hintBounds.height(), hintBounds.height(), paint);
        }
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bounds are recomputed on every size change, so the hint stays at the bottom centre.
        computeBounds(w, h);
    }

    private void computeBounds(int w, int h)
    {
        // updateVisibility calls this before layout, when the width and height are still zero.
        // Returning early keeps the previous bounds instead of setting empty ones.
        if(w == 0 || h == 0) return;
        int hintSize = FLVars.getExtensionhintSize();
        int hintPadding = FLVars.getExtensionhintPadding() / 2;
        // Example: with h = 100, a hint size of 8 and a hint padding of 10, the half padding is 5
        // and start = 87. The hint spans y 87 to 95 and x from 45% to 55% of the width, and
        // barBounds spans y 82 to 100.
        int start = h - (hintSize + hintPadding);
        hintBounds.set(w * 0.45f, start, w * 0.55f, start + hintSize);

        barBounds.set(0, start - hintPadding, w, start + hintSize + hintPadding);
    }

    public final void resizeBar()
    {
        int height = FLVars.getExtensionbarHeight();
        // Layout params are replaced only when the configured height differs from the current one,
        // which avoids a relayout and a pager reload on every call.
        if (height != getHeight())
        {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, height);
            // Keeps the bar below the view with id metaExtension in the parent RelativeLayout.
            layoutParams.addRule(BELOW, R.id.metaExtension);
            setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams pagerParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            pager.setLayoutParams(pagerParams);
            // After a resize the pages are rebuilt, and then the pager position is reset.
            pager.reload();
            pager.resetPosition();
        }
    }

    public final void sendJsonToChildren(JSONObject result)
    {
        // Skipped while this bar is not VISIBLE. Only highlights pages that currently exist as
        // pager children receive the result.
        if(isShown())
        {
            for(int i = 0; i < pager.getChildCount(); i++)
            {
                View child = pager.getChildAt(i);
                if(child instanceof HighlightsExtensionBar)
                    ((com.sylato.fleksy.ui.views.appbar.ExtensionBar) child).showHighlights(result);
            }
        }
    }

    public final void resetChildren()
    {
        for(int i = 0; i < pager.getChildCount(); i++)
        {
            View child = pager.getChildAt(i);
            if(child instanceof HighlightsExtensionBar)
                ((HighlightsExtensionBar) child).hideHighlights();
        }
    }

    public final void refreshChildren()
    {
        for(int i = 0; i < pager.getChildCount(); i++)
        {
            View child = pager.getChildAt(i);
            if(child instanceof Refreshable)
                ((Refreshable) child).refresh();
        }
    }

    public final void setChildSuggestions(String[] words)
    {
        for(int i = 0; i < pager.getChildCount(); i++)
        {
            View child = pager.getChildAt(i);
            if(child instanceof SuggestionReceiver)
                ((SuggestionReceiver) child).setSuggestions(words);
        }
    }

    /**
     * For each text, the engine's highlights JSON is fetched and passed to every highlights page.
     * Existing highlights are hidden only on the first text, so results for later texts are added
     * to those of the first.
     */
    public final void updateHighlights(String... params)
    {
        if(isShown())
        {
            for (int i = 0; i < params.length; i++)
            {
                try
                {
                    // The engine returns a JSON string. A parse failure skips that one text, and
                    // the loop goes on to the next.
                    String fleksyResult = keyboard.getFleksy().getFleksyApi().getHighlightsSuggestionsForText(params[i]);

                    JSONObject result = new JSONObject(fleksyResult);

                    for (int j = 0; j < pager.getChildCount(); j++)
                    {
                        View child = pager.getChildAt(j);
                        if (child instanceof HighlightsExtensionBar)
                        {
                            if (i == 0)
                                ((com.sylato.fleksy.ui.views.appbar.ExtensionBar) child).hideHighlights();

                            ((com.sylato.fleksy.ui.views.appbar.ExtensionBar) child).showHighlights(result);
                        }
                    }

                } catch (JSONException jsonErr) { }
            }
        }
    }

    public final void refreshVisibleChildren()
    {
        for(int i = 0; i < pager.getChildCount(); i++)
        {
            View child = pager.getChildAt(i);
            // Refreshes highlights pages whose search field is not open, or every one while
            // the shared suppressAnimation flag is set.
            if(child instanceof HighlightsExtensionBar && (!((HighlightsExtensionBar) child).isHighlightShown() || HighlightsExtensionBar.suppressAnimation))
                ((HighlightsExtensionBar) child).refresh();
        }
    }

    @Override
    public final boolean isShown()
    {
        // Checks only this view's own visibility, not its ancestors' as View.isShown does.
        // getBarHeight and sendJsonToChildren rely on this narrower test.
        return getVisibility() == VISIBLE;
    }

    public final boolean isPagerVisible()
    {
        return pager.getVisibility() == VISIBLE;
    }

    public final boolean hasExtensionItems()
    {
        // Returns false when ExtensionManager reports no visible extensions.
        ArrayList<String> items = extensionRegistry.getVisibleExtensions();
        return !(items.isEmpty());
    }

    public final boolean isExtensionEnabled()
    {
        // An unset toggle counts as enabled.
        return prefs.getBoolean(getContext().getString(R.string.extensionToggle_key), true);
    }

    public final void updateVisibility(final boolean hidden, final boolean display)
    {
        // GONE gives up the layout space entirely. The other branches use INVISIBLE, which keeps
        // the space reserved.
        if(hidden)
        {
            // if hidden, don't show any part of the extension hint
            pager.setVisibility(GONE);
            setVisibility(GONE);
        }
        else if(keyboard.isInputActive() && DeviceUtils.isTallScreen(getContext()))
        {
            pager.setVisibility(hasExtensionItems() && display ? VISIBLE : INVISIBLE);
            setVisibility(isExtensionEnabled() && hasExtensionItems() ? VISIBLE : INVISIBLE);
        }
        else
        {
            // Otherwise the pager shows when there are items and either the toggle is off or
            // display is true. The bar hides only when there are no items and the toggle is on.
            // Example: no items with the toggle off leaves the bar VISIBLE and the pager
            // INVISIBLE.
            pager.setVisibility((hasExtensionItems() && (!isExtensionEnabled() || display)) ? VISIBLE : INVISIBLE);
            setVisibility(!hasExtensionItems() && isExtensionEnabled() ? INVISIBLE : VISIBLE);
        }
        // Visibility decides whether dots or the pill are drawn, so the bounds are refreshed and
        // the bar redrawn. The keyboard is then asked to invalidate if it needs to.
        computeBounds(getWidth(), getHeight());
        invalidate();
        keyboard.invalidateIfNeeded();
    }

    public final void showHints()
    {
        // When extensions are switched off, no hint is shown and any current popup stays.
        if(!isExtensionEnabled()) return;
        final String pushDownKey = getContext().getString(R.string.extension_pushdown_notif_key);
        final String pullUpKey = getContext().getString(R.string.extension_pullup_notif_key);
        final String slideNotifKey = getContext().getString(R.string.extension_slide_notif_key);
        if(pager.getVisibility() == VISIBLE)
        {
            // A popup still on screen is closed before a new hint can replace it.
            PopupManager.dismissCurrent();
            // if pager is visible, try to show extension push down hint or extension slide hint
            if(DeviceUtils.isTallScreen(getContext()) && !keyboard.getFleksy().isCompactLayout())
            {
                // The slide hint waits until the push-down hint has been shown, since that flag
                // must already be false. It needs the slide flag still true and more than one
                // visible extension.
                if(prefs.getBoolean(pushDownKey, true) || !prefs.getBoolean(slideNotifKey, true) || extensionRegistry.getVisibleExtensions().size() <= 1) return;

                // Posted so the popup is shown from the view's message queue rather than during
                // the current call. The flag is cleared just before showing, so each hint appears
                // once.
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        prefs.edit().putBoolean(slideNotifKey, false).apply();
                        // The popup is centred horizontally and placed one bar height above the
                        // bottom inset, with a 4000 duration argument.
                        PopupManager.show(DeviceUtils.getScreenWidth(getContext()) / 2, DeviceUtils.getBottomInset(getContext()) - FLVars.getExtensionbarHeight(), 4, 4000, getContext().getString(R.string.extension_slide_notification), (ViewGroup) getParent());
                    }
                });

            }
            else if(prefs.getBoolean(pushDownKey, true))
            {
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        prefs.edit().putBoolean(pushDownKey, false).apply();
                        PopupManager.show(DeviceUtils.getScreenWidth(getContext()) / 2, DeviceUtils.getBottomInset(getContext()) - FLVars.getExtensionbarHeight(), 4, 4000, getContext().getString(R.string.extension_pushdown_notification), (ViewGroup) getParent());
                    }
                });
            }
        }
        else if(!keyboard.isInputActive())
        {
            // The pull-up hint applies only when the pager is hidden and input is not active. Its
            // flag is never cleared here, so shouldShowPullUpHint alone limits how often it
            // appears.
            PopupManager.dismissCurrent();
            // try to show extension pull up hint
            if(prefs.getBoolean(pullUpKey, true))
            {
                // on a tall screen, this hint is only shown until the tutorial is finished.
                if(!prefs.getString(getContext().getString(R.string.finishedTutorial_key), "no").equals("yes") || !DeviceUtils.isTallScreen(getContext()))
                    if(shouldShowPullUpHint() && !extensionRegistry.getVisibleExtensions().isEmpty())
                        post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Uses the hint size rather than the bar height as the vertical
                                // offset, because the pager is hidden in this case.
                                PopupManager.show(DeviceUtils.getScreenWidth(getContext()) / 2, DeviceUtils.getBottomInset(getContext()) - FLVars.getExtensionhintSize(), 4, 4000, getContext().getString(R.string.extension_pullup_notification), (ViewGroup) getParent());
                            }
                        });
            }
        }
    }

    /**
     * On the first call no time is stored, so the default equals now and the hint shows. After
     * that it shows once 24 whole hours have passed: a check at 09:00 the next day after 10:00
     * gives 23 hours and returns false. Each true result saves the current time.
     */
    private boolean shouldShowPullUpHint()
    {
        long now = System.currentTimeMillis();
        long then = prefs.getLong(getContext().getString(R.string.lastPullUpExtCheck_key), now);
        boolean shouldShow = (now == then);
        long timeDiff = now - then;
        long hoursElapsed = timeDiff / (60 * 60 * 1000);
        shouldShow |= hoursElapsed >= 24;
        if(shouldShow)
            prefs.edit().putLong(getContext().getString(R.string.lastPullUpExtCheck_key), now).apply();

        return shouldShow;
    }

    public final int getBarHeight()
    {
        // Adds the extension bar size when the pager is visible, plus the hint size and padding
        // when the bar is VISIBLE. When both are hidden it is 0.
        return ((isPagerVisible() ? FLVars.getExtensionbarSize() : 0) + (isShown() ? getHintHeight() : 0));
    }

    private int getHintHeight()
    {
        return (isShown() ? FLVars.getExtensionhintSize() + FLVars.getExtensionhintPadding() : 0);
    }

    @Override
    public final void onPageScrollStateChanged(int state)
    {
        // Any scroll movement dismisses the current hint popup.
        PopupManager.dismissCurrent();
        if(state == ViewPager.SCROLL_STATE_IDLE)
        {
            // When the pager settles, item minus one is treated as an offset from the saved
            // selection. Item 1 keeps the selection, item 0 steps back one and item 2 steps
            // forward one. Settling on the placeholder position changes nothing.
            if(pager.getCurrentItem() != ExtensionPager.getPlaceholderPosition())
            {
                selectExtension(pager.getCurrentItem() - 1);
                // The pager is reloaded after the new index is saved, so its pages are rebuilt
                // around the new selection.
                pager.reload();
            }
        }
        keyboard.invalidateIfNeeded();
    }

    @Override
    public final void onPageSelected(int position)
    {
        // Page selection and scrolling change nothing here except asking the keyboard to
        // invalidate if it needs to.
        keyboard.invalidateIfNeeded();
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        keyboard.invalidateIfNeeded();
    }

    public final ArrayList<KeyInfo> getKeys()
    {
        return keyboard.getSuggestionList();
    }

    /**
     * position is relative to the saved selection and is wrapped into the list. The matching key
     * decides the page type, and an unmatched key returns null. An empty list skips items.get, so
     * no exception is thrown.
     */
    public final com.sylato.fleksy.ui.views.appbar.ExtensionBar createExtensionView(int position, boolean isCurrent)
    {
        final ArrayList<String> items = extensionRegistry.getVisibleExtensions();
        position = wrapIndex(position);
        final Context context = getContext();
        final String key = items.isEmpty() ? "" : items.get(position);

        com.sylato.fleksy.ui.views.appbar.ExtensionBar bar = null;
        if(key.equals(context.getString(R.string.extension_key_editor)))
        {
            bar = new SelectionToolbar(context, this, isCurrent, key);
        }
        else if(key.equals(context.getString(R.string.extension_key_hotkeys)))
        {
            // Hotkey and launcher pages receive the absolute index, because repeated entries of
            // the same key each show a different slice of seven items.
            bar = createHotkeysView(context, key, isCurrent, position);
        }
        else if(key.equals(context.getString(R.string.extension_key_launcher)))
        {
            bar = createLauncherView(context, key, isCurrent, position);
        }
        else if(key.equals(context.getString(R.string.extension_key_numbers)))
        {
            bar = new TileBar(context, this, isCurrent, key);
        }
        else if(key.equals(context.getString(R.string.extension_key_next_word_prediction)))
        {
            bar = new WordBar(context, this, isCurrent, key);
        }
        else if(key.equals(context.getString(R.string.extension_key_highlights)))
        {
            bar = createHighlightsView(context, isCurrent, key);
        }

        return bar;
    }

    public final int getExtensionCount()
    {
        final ArrayList<String> items = extensionRegistry.getVisibleExtensions();
        return items.size();
    }

    /**
     * Same key-to-page mapping as createExtensionView, but it takes an absolute page index and
     * does not wrap it.
     */
    private com.sylato.fleksy.ui.views.appbar.ExtensionBar createView(Context context, String key, boolean isCurrentPage, int page)
    {
        com.sylato.fleksy.ui.views.appbar.ExtensionBar newPage = null;
        if(key.equals(context.getString(R.string.extension_key_editor)))
        {
            newPage = new SelectionToolbar(context, this, isCurrentPage, key);
        }
        else if(key.equals(context.getString(R.string.extension_key_hotkeys)))
        {
            newPage = createHotkeysView(context, key, isCurrentPage, page);
        }
        else if(key.equals(context.getString(R.string.extension_key_launcher)))
        {
            newPage = createLauncherView(context, key, isCurrentPage, page);
        }
        else if(key.equals(context.getString(R.string.extension_key_numbers)))
        {
            newPage = new TileBar(context, this, isCurrentPage, key);
        }
        else if(key.equals(context.getString(R.string.extension_key_next_word_prediction)))
        {
            newPage = new WordBar(context, this, isCurrentPage, key);
        }
        else if(key.equals(context.getString(R.string.extension_key_highlights)))
        {
            newPage = createHighlightsView(context, isCurrentPage, key);
        }
        return newPage;
    }

    private HotKeysExtensionBar createHotkeysView(Context context, String key, boolean isCurrentPage, int page)
    {
        // The n-th entry of this key in the list shows items 7(n-1) to 7n-1. Example: with hotkeys
        // at pages 0 and 3, page 3 is the second entry, so the offset is 7 and it shows hotkeys 7
        // to 13.
        int offset = countOccurrences(key, page);
        offset = (offset - 1) * 7;
        final ArrayList<HotKeysExtensionBar.HotKeyItem> entries = new ArrayList<>();
        try
        {
            final List<HotkeyManager.Hotkey> hotkeys = HotkeyManager.getInstance(context).loadHotkeys();
            // A slice starting past the end, or at a negative offset when the key does not occur
            // up to this page, makes subList throw. The catch below then leaves the page with no
            // items instead of failing.
            final List<HotkeyManager.Hotkey> subhotkeys = hotkeys.subList(offset, Math.min(hotkeys.size(), offset + 7));
            for (int j = 0; j < subhotkeys.size(); j++)
                entries.add(new HotKeysExtensionBar.HotKeyItem(subhotkeys.get(j).getLabel(true), subhotkeys.get(j).getText(true)));
        }
        catch (IndexOutOfBoundsException | IllegalArgumentException ignored) { }
        HotKeysExtensionBar layout = new HotKeysExtensionBar(context, this, isCurrentPage, key, entries.toArray(new HotKeysExtensionBar.HotKeyItem[entries.size()]));
        return layout;
    }

    private AppLauncherBar createLauncherView(Context context, String key, boolean isCurrentPage, int page)
    {
        // Uses the same chunking of seven as the hotkeys page, applied to the launcher names.
        int offset = countOccurrences(key, page);
        offset = (offset - 1) * 7;
        final ArrayList<AppLauncherBar.AppEntry> entries = new ArrayList<>();
        try
        {
            final List<String> listEntries = extensionRegistry.getLauncherNames(context);
            for (final String entry : listEntries.subList(offset, Math.min(listEntries.size(), offset + 7)))
            {
                try
                {
                    // An entry whose package cannot be resolved is skipped and its stack trace
                    // printed, so a page can hold fewer than seven apps.
                    Drawable icon = getContext().getPackageManager().getApplicationIcon(entry);
                    entries.add(new AppLauncherBar.AppEntry(icon, entry));
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (IndexOutOfBoundsException | IllegalArgumentException ignored) { }
        AppLauncherBar layout = new AppLauncherBar(context, this, isCurrentPage, key, entries.toArray(new AppLauncherBar.AppEntry[entries.size()]));
        return layout;
    }

    private HighlightsExtensionBar createHighlightsView(Context context, boolean isCurrentPage, String key)
    {
        final ArrayList<HighlightsExtensionBar.ExtensionItem> entries = new ArrayList<>();

        // The highlights page always has these two items. A third is added only when the
        // onboarding preference is true, and it defaults to false.
        entries.add(new HighlightsExtensionBar.ExtensionItem(R.string.icon_ext_gif));
        entries.add(new HighlightsExtensionBar.ExtensionItem(R.string.icon_imoji_imoji));

        if(prefs.getBoolean(context.getString(R.string.onboarding_ab_theme_highlights_shortcut), false))
            entries.add(new HighlightsExtensionBar.ExtensionItem(R.string.icon_logo));

        return new HighlightsExtensionBar(context, this, isCurrentPage, key, entries.toArray(new HighlightsExtensionBar.ExtensionItem[entries.size()]));
    }

    // returns the number of times the specific extension occurs up to and including the given page.
    private int countOccurrences(String targetKey, int targetPage)
    {
        final ArrayList<String> items = extensionRegistry.getVisibleExtensions();
        int occurrences = 0;
        // targetPage must be less than the list size, or items.get throws; in createHotkeysView
        // and createLauncherView this call sits outside their try blocks. Keys are compared
        // ignoring case. Example: for the list [a, b, a], page 2 with key a gives 2.
        for(int i = 0; i <= targetPage; i++)
            occurrences = items.get(i).equalsIgnoreCase(targetKey) ? occurrences + 1 : occurrences;

        return occurrences;
    }

    // wraps an index to account for a positive or negative absolute index relative to the current position.
    private int wrapIndex(final int relativeIndex)
    {
        // Wraps by a single step only. Any negative result becomes the last index, and any result
        // at or past the size becomes 0. Example: size 4, selected 3, offset +1 gives 0; selected
        // 0, offset -1 gives 3.
        int position = getSelectedIndex() + relativeIndex;
        final int size = extensionRegistry.getVisibleExtensions().size();

        if(position < 0) position = size - 1;
        else if (position >= size) position = 0;

        return position;
    }

    public final void selectExtension(final int relativeIndex)
    {
        int absoluteIndex = wrapIndex(relativeIndex);

        // The absolute index is stored in preferences; getSelectedIndex reads it back later.
        saveSelectedIndex(absoluteIndex);

        trackActiveExtension();
    }

    private int getSelectedIndex()
    {
        final ArrayList<String> items = extensionRegistry.getVisibleExtensions();

        // indexOf returns -1 when highlights is not in the list. The check below turns that, like
        // any negative value, into 0.
        int extensionsImIn = keyboard.isInputActive() ? items.indexOf(getContext().getString(R.string.extension_key_highlights)) : prefs.getInt(getContext().getString(R.string.selected_extension_position_key), 0);

        if (extensionsImIn < 0)
            extensionsImIn = 0;

        // The clamp is to the last index, so a saved index past the end after extensions are
        // removed selects the last extension.
        return Math.min(extensionsImIn, Math.max(items.size() - 1, 0));
    }

    private void saveSelectedIndex(int selectedIndex)
    {
        // commit writes to disk before returning, unlike the apply calls used for the hint flags
        // and timestamps.
        prefs.edit().putInt(getContext().getString(R.string.selected_extension_position_key), selectedIndex).commit();
    }

    private void trackActiveExtension()
    {
        // When the pager reports no active extension, the analytics property is left unchanged.
        String extension = getActiveExtension();
        if(extension != null)
            EventTracker.getInstance(getContext()).setSuperPropertyByResource(R.string.analytics_super_prop_active_extension, extension);
    }

    public final void trackRowVisible(boolean visible)
    {
        EventTracker tracker = EventTracker.getInstance(getContext());
        String extension = getActiveExtension();
        // false is tracked as is; when visible, the extension name is tracked if there is one.
        if(!visible)
            tracker.setSuperPropertyByResource(R.string.analytics_super_prop_extension_row_visible, String.valueOf(visible));
        else
            if(extension != null)
                tracker.setSuperPropertyByResource(R.string.analytics_super_prop_extension_row_visible, extension);
    }

    public final String getActiveExtension()
    {
        // Returns null while the pager field is unset.
        return pager == null ? null : pager.getActiveExtension();
    }
}
