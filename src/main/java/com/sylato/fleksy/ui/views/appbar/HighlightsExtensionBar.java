/*
 * Builds a keyboard extension bar with a highlight hint area beside a row of icon buttons and one
 * action button, which slide and fade in place of each other. The constructor stacks the row and
 * the action button in one RelativeLayout and sets the start state through animateSwitch. refresh
 * runs animateSwitch again, animated unless suppressAnimation is set. onTouch records on
 * ACTION_DOWN whether the keyboard accepted the press and acts on ACTION_UP only then, sending
 * icon taps through handleTap and highlight chips through onHighlightsReceived. Opening or closing
 * rich content goes through dispatchHighlight, which can start a search and then toggles the
 * keyboard's actions.
 */
package com.sylato.fleksy.ui.views.appbar;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sylato.fleksy.controller.extensionbar.ExtensionBar.Refreshable;
import com.sylato.fleksy.extensionbar.ActionTypes;
import com.sylato.fleksy.extensionbar.ActionTypes.ActionType;
import com.sylato.fleksy.extensionbar.FontManager.FontType;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.views.colors.ColorButtonView;
import com.sylato.fleksy.utils.FLVars;
import com.sylato.fleksy.utils.analytics.EventTracker;

import org.json.JSONException;
import org.json.JSONObject;

public final class HighlightsExtensionBar extends ExtensionBar implements Refreshable {
    /**
     * When set, refresh jumps to its end state without animating and keeps the icon row shown
     * while candy is hidden; being static, it applies to every instance.
     */
    public static boolean suppressAnimation;
    /**
     * Kept so that a new switch can cancel one still running before it starts from the row's
     * current alpha.
     */
    private ValueAnimator animator;
    private ColorButtonView actionButton;
    LinearLayout iconLayout;
    private ExtensionBar.HighlightContainer hintView;
    /**
     * Whether the keyboard accepted the last ACTION_DOWN; ACTION_UP only acts when this is true.
     */
    private boolean touchHandled = false;

    public HighlightsExtensionBar(Context context, com.sylato.fleksy.controller.extensionbar.ExtensionBar controller, boolean fill, String highlightTag, ExtensionItem... items) {
        super(context, controller, fill, highlightTag);

        // Sum of the icon button widths; it sizes both the icon row and its container and is the
        // slide distance for the first switch.
        final float[] totalW = {0};
        this.hintView = new ExtensionBar.HighlightContainer(context, R.string.extension_highlight_hint);
        // The hint has width 0 and the whole weight sum, so it fills whatever the fixed-width icon
        // container leaves.
        this.addView(hintView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, getWeightSum()));
        // The row's visibility follows its alpha, so a fully faded row is INVISIBLE and its icons
        // no longer count as shown; each child is invalidated so it redraws at the new alpha.
        this.iconLayout = new LinearLayout(context) {
            @Override
            public final void setAlpha(float alpha) {
                super.setAlpha(alpha);
                for (int i = 0; i < this.getChildCount(); i++) {
                    this.getChildAt(i).invalidate();
                }
                this.setVisibility(alpha == 0.0f ? INVISIBLE : VISIBLE);
            }
        };

        for (ExtensionItem item : items) {
            // Items with a zero id get no button and add no width.
            if (item.viewId != 0) {
                ColorButtonView extensionBtn = new ColorButtonView(context, 0,
                        item.viewId, FontType.ICONS_KEYBOARD, this) {
                    // Icons only count as shown once the icon row is fully faded in.
                    @Override
                    public final boolean isShown() {
                        return iconLayout.getAlpha() == 1f;
                    }
                };

                extensionBtn.setId(item.viewId);
                // Each icon is as wide as the extension bar is tall, so three icons on a 40 px bar
                // give a 120 px row.
                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(FLVars.getExtensionbarHeight(), ViewGroup.LayoutParams.MATCH_PARENT);
                this.iconLayout.addView(extensionBtn, linearLayoutParams);
                totalW[0] = linearLayoutParams.width + totalW[0];
            }
        }

        // Shows the letters icon while candy is visible and the collection icon otherwise; refresh
        // may later set the clear icon.
        this.actionButton = new ColorButtonView(context, 0,
                keyboard.isCandyVisible() ? R.string.icon_letters : R.string.icon_imoji_collection, FontType.ICONS_KEYBOARD, this) {
            // Visibility is driven by setAlpha below, so onTouch ignores the button once it has
            // fully faded.
            @Override
            public final boolean isShown() {
                return getVisibility() == VISIBLE;
            }

            @Override
            public final void setAlpha(float alpha) {
                super.setAlpha(alpha);
                this.setVisibility(alpha == 0.0f ? INVISIBLE : VISIBLE);
            }
        };

        this.actionButton.setId(R.id.extensionAction);
        RelativeLayout relativeLayout = new RelativeLayout(context);
        // The row and the action button share this container, so the switch can slide one away
        // while the other comes into the same space.
        relativeLayout.addView(this.iconLayout, new RelativeLayout.LayoutParams((int) totalW[0], ViewGroup.LayoutParams.MATCH_PARENT));
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(FLVars.getExtensionbarHeight(), ViewGroup.LayoutParams.MATCH_PARENT);
        relativeLayoutParams.addRule(11);
        relativeLayout.addView(this.actionButton, relativeLayoutParams);
        this.addView(relativeLayout, new LinearLayout.LayoutParams((int) totalW[0], ViewGroup.LayoutParams.MATCH_PARENT));
        // Start state, set without animation: the icon row is shown while candy is hidden, the
        // action button while candy is visible.
        this.animateSwitch(!keyboard.isCandyVisible(), false, totalW[0]);
    }

    /**
     * Moves between two end states: slideToText true shows the icon row at x 0 with the action
     * button faded and shifted left by distance; false shows the action button at x 0 with the row
     * faded and shifted right by distance.
     */
    private void animateSwitch(final boolean slideToText, final boolean animate, final float distance) {
        // Animates only for a row of more than one icon in an active bar; otherwise it jumps
        // straight to the end state.
        if (animate && iconLayout.getChildCount() > 1 && isActive()) {
            // A running switch is cancelled first so two animators never write the same
            // properties.
            if (this.animator != null) this.animator.cancel();
            // Starting from the row's current alpha lets an interrupted switch continue from where
            // it stopped instead of jumping.
            this.animator = ValueAnimator.ofFloat(this.iconLayout.getAlpha(), !slideToText ? 0.0f : 1.0f);
            this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator animation) {
                    // Both views move from one value: with distance 120 and value 0.25, the action
                    // button has alpha 0.75 at x -30 and the row has alpha 0.25 at x 90.
                    float animVal = (Float) animation.getAnimatedValue();
                    actionButton.setAlpha(1.0f - animVal);
                    actionButton.setTranslationX(-animVal * distance);
                    iconLayout.setAlpha(animVal);
                    iconLayout.setTranslationX((1.0f - animVal) * distance);
                    keyboard.invalidateKeyboard();
                }
            });

            this.animator.addListener(new Animator.AnimatorListener() {
                @Override
                public final void onAnimationStart(Animator animation) {
                }

                @Override
                public final void onAnimationEnd(Animator animation) {
                    // The hint is laid out again once, at the end of the switch, not on each
                    // frame.
                    hintView.requestLayout();
                }

                @Override
                public final void onAnimationCancel(Animator animation) {
                }

                @Override
                public final void onAnimationRepeat(Animator animation) {
                }
            });
            this.animator.start();
        } else {
            // Same mapping as the animation at its end value, applied at once.
            this.actionButton.setAlpha(slideToText ? 0.0f : 1.0f);
            this.actionButton.setTranslationX(slideToText ? -distance : 0F);
            this.iconLayout.setAlpha(!slideToText ? 0.0f : 1.0f);
            this.iconLayout.setTranslationX(!slideToText ? distance : 0F);
            this.hintView.requestLayout();
        }

    }

    /**
     * The keyboard always receives the highlight action; rich content is opened here only if the
     * keyboard reports that action as disabled. Always returns true.
     */
    @Override
    protected final boolean onHighlightsReceived(String payload, JSONObject data) {
        keyboard.dispatchAction(ActionType.HIGHLIGHTS, payload, data);
        if (!keyboard.isActionEnabled(ActionType.HIGHLIGHTS)) {
            this.dispatchHighlight(true, payload, ActionType.HIGHLIGHTS);
        }
        return true;
    }

    @Override
    public final boolean isInteractive() {
        // Interactive only when candy is hidden, the keyboard is not fullscreen and the edit field
        // is not shown.
        return !keyboard.isCandyVisible() && !keyboard.isFullscreen() && !hintView.getEditField().isShown();
    }

    @Override
    public final boolean isScrollAllowed() {
        // Defers to super only when candy is hidden and the edit field is not shown; fullscreen is
        // not checked here.
        if (!keyboard.isCandyVisible() && !hintView.getEditField().isShown()) {
            return super.isScrollAllowed();
        } else {
            return false;
        }
    }

    public final boolean isActionButtonShown() {
        // Uses the overridden isShown, so this is true while the action button is VISIBLE, which
        // its setAlpha keeps so while alpha is above 0.
        return this.actionButton.isShown();
    }

    @Override
    protected final ExtensionBar.HighlightContainer getHighlightContainer() {
        return hintView;
    }

    @Override
    public final void refresh() {
        this.hintView.getEditField().applyColors();
        this.hintView.getIcon().invalidate();
        // Letters while candy is visible; otherwise clear while a highlight is shown, else the
        // collection icon.
        this.actionButton.setText(themeManager.getStringValue(keyboard.isCandyVisible() ? R.string.icon_letters : (isHighlightShown() ? R.string.icon_clear : R.string.icon_imoji_collection)));

        if (!keyboard.isCandyVisible()) {
            this.hintView.getSuggestionView().reset();
        } else {
            hintView.invalidate();
        }

        // With candy hidden, several icons and suppressAnimation off, this fades the row out to
        // show the action button; with suppressAnimation on it shows the row at once. The distance
        // is the row's current laid-out width, so a row not yet laid out slides by 0.
        animateSwitch(!keyboard.isCandyVisible() && (this.iconLayout.getChildCount() == 1 || suppressAnimation),
                suppressAnimation ? false : true, iconLayout.getWidth());
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Icons pass this check only while the row is fully opaque, so taps during a switch go
        // straight to super.
        if ((view instanceof ColorButtonView) && view.isShown()) {
            ColorButtonView colorButtonView = (ColorButtonView) view;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    switch (view.getId()) {
                        case R.id.extensionAction:
                        case R.string.icon_imoji_imoji:
                        case R.string.icon_ext_gif:
                        case R.string.icon_logo:
                            // The keyboard decides whether the press counts; a refused press
                            // leaves touchHandled false and ACTION_UP then does nothing here.
                            this.touchHandled = keyboard.isKeyPressed(12324);
                            if (this.touchHandled) {
                                if (!keyboard.isFullscreen()) {
                                    this.hintView.getSuggestionView().reset();
                                }
                                colorButtonView.onPress();
                            }
                            break;
                        case R.id.extensionEnableInput:
                            this.touchHandled = keyboard.isKeyPressed(12324);
                            if (this.touchHandled) {
                                if (!keyboard.isFullscreen()) {
                                    this.hintView.getSuggestionView().reset();
                                }
                                // The input button shows the bar instead of a pressed look.
                                keyboard.showBar();
                            }
                            break;
                        default:
                            String label = colorButtonView.getText();
                            // The key code sent depends on whether the label contains '#'; only
                            // buttons that carry highlight data show a press.
                            this.touchHandled = keyboard.isKeyPressed(label.contains("#") ? 12325 : 12326);
                            if (this.touchHandled && view.getTag(R.id.highlightTag) != null) {
                                colorButtonView.onPress();
                            }
                            break;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    // Acts only when the superclass has not already consumed the press and
                    // ACTION_DOWN was accepted.
                    if (!this.isPressHandled() && this.touchHandled) {
                        switch (view.getId()) {
                            case R.id.extensionAction:
                                String icon = colorButtonView.getText();
                                // The action button clears when it shows the clear icon, which
                                // refresh sets while a highlight is shown; otherwise it opens
                                // highlights through handleTap.
                                if (icon.equals(getContext().getString(R.string.icon_clear))) {
                                    colorButtonView.onRelease();
                                    if (!keyboard.isFullscreen()) {
                                        if (!this.hintView.getEditField().isShown()) {
                                            // Content is closed only while the edit field is
                                            // hidden; the highlight is toggled either way.
                                            this.dispatchHighlight(false, null, null);
                                        }

                                        this.setHighlightVisible(!this.hintView.getEditField().isShown());
                                    }
                                } else {
                                    handleTap(colorButtonView, ActionType.HIGHLIGHTS, "", null);
                                }
                                break;
                            case R.id.extensionEnableInput:
                                if (!keyboard.isFullscreen()) {
                                    // Toggles the highlight, then closes open content if the edit
                                    // field ends up shown.
                                    this.setHighlightVisible(!this.hintView.getEditField().isShown());
                                    if (this.hintView.getEditField().isShown()) {
                                        this.dispatchHighlight(false, null, null);
                                    }
                                    EventTracker.getInstance(getContext()).trackEvent(R.string.analytics_event_tapped_search_icon);
                                }
                                break;
                            case R.string.icon_imoji_imoji:
                                handleTap(colorButtonView, ActionType.STICKERS, "", null);
                                break;
                            case R.string.icon_ext_gif:
                                handleTap(colorButtonView, ActionType.GIF, "", null);
                                break;
                            case R.string.icon_logo:
                                if (!this.isPressHandled()) {
                                    colorButtonView.onRelease();
                                    keyboard.reloadKeyboard();
                                }
                                break;
                            default:
                                if (view.getTag(R.id.highlightTag) != null) {
                                    String label = colorButtonView.getText();
                                    if (!keyboard.isFullscreen()) {
                                        // A chip whose pulse is suppressed closes content; a '#'
                                        // chip gets that flag on its first tap, so its next tap
                                        // closes.
                                        boolean toggled = colorButtonView.isSuppressPulse();
                                        this.hintView.getSuggestionView().reset();

                                        if (toggled) {
                                            this.dispatchHighlight(false, null, null);
                                        } else if (!label.isEmpty()) {
                                            try {
                                                // For the label "#food" the text is "food"; the tag
                                                // holds the highlight's JSON data.
                                                String text = label.replace("#", "");
                                                JSONObject data = new JSONObject(view.getTag(R.id.highlightTag).toString());
                                                if (label.contains("#")) {
                                                    String key = getContext().getString(R.string.highlightTapCounter_key);
                                                    // Counts '#' chip taps in preferences, so a stored 4
                                                    // becomes 5; commit writes synchronously.
                                                    int value = keyboard.prefs.getInt(key, 0);
                                                    keyboard.prefs.edit().putInt(key, value + 1).commit();
                                                    colorButtonView.setSuppressPulse(true);
                                                    onHighlightsReceived(text, data);
                                                    // The tracked flag records whether the data has a
                                                    // "urx" field.
                                                    dataStore.trackHighlightTap(R.string.analytics_event_prop_label_highlight, text, data.has("urx"));
                                                } else {
                                                    // Other labels are sent as a key and are only
                                                    // forwarded as a highlight when the onboarding
                                                    // preference is set.
                                                    keyboard.notifyKey(label);
                                                    if (keyboard.prefs.getBoolean(getContext().getString(R.string.onboarding_ab_suggested_emoji_trigger), false))
                                                        onHighlightsReceived(text, data);
                                                }
                                            } catch (JSONException e) {
                                                // Malformed highlight data is ignored.
                                            }
                                        }
                                    }
                                    colorButtonView.onRelease();
                                }

                                break;
                        }
                    }

                    // Every ACTION_UP releases the button, whether or not it was acted on.
                    colorButtonView.onRelease();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    colorButtonView.onRelease();
                    break;
            }
        }

        // The superclass always sees the event as well, including for views skipped above.
        return super.onTouch(view, event);
    }

    /**
     * Does nothing if the superclass already handled the press. Outside fullscreen: with candy
     * visible it closes content. With candy hidden and empty text, highlights slide the icon row
     * in, while other types open rich content for that type, and both then hide the highlight.
     * Non-empty text is forwarded as a highlight.
     */
    private void handleTap(ColorButtonView btn, ActionType actionType, String text, JSONObject json) {
        if (!this.isPressHandled()) {
            btn.onRelease();
            if (!keyboard.isFullscreen()) {
                if (!keyboard.isCandyVisible()) {
                    if (text.isEmpty()) {
                        if (actionType == ActionType.HIGHLIGHTS) {
                            animateSwitch(true, true, iconLayout.getWidth());
                        } else {
                            dispatchHighlight(true, "", actionType);
                        }

                        this.setHighlightVisible(false);
                    } else {
                        this.onHighlightsReceived(text, null);
                    }
                } else {
                    this.dispatchHighlight(false, null, null);
                }
            }
        }
    }

    /**
     * Reacts only to clicks on the shown edit field: it collapses content when candy is visible
     * outside fullscreen, and otherwise hides the highlight if the trimmed text is empty.
     */
    @Override
    public final void onClick(View view) {
        String payload = this.hintView.getEditField().getText().toString().trim();
        if (view.equals(this.hintView.getEditField()) && this.hintView.getEditField().isShown()) {
            if (!keyboard.isFullscreen() && keyboard.isCandyVisible()) {
                this.collapse();
            } else if (payload.isEmpty()) {
                this.setHighlightVisible(false);
            }
        }
    }

    @Override
    public final boolean setHighlightVisible(boolean requestHighlight) {
        // Refreshes only when super reports the highlight as selected, so the action icon and the
        // switch follow it.
        boolean selected = super.setHighlightVisible(requestHighlight);
        if (selected) {
            this.refresh();
        }

        return selected;
    }

    private void collapse() {
        this.dispatchHighlight(false, null, null);
    }

    /**
     * With input and a type, opens rich content for that type and starts a search, tracking it
     * only for a non-empty payload. Then toggles the keyboard's actions, passing an empty array
     * when no type is given.
     */
    private void dispatchHighlight(boolean hasInput, String payload, ActionType actionType) {
        if (hasInput && actionType != null) {
            // A field holding "cats " with payload "cats" gives false, since the text is trimmed
            // first; an empty payload against "cats" gives true.
            boolean hasChanged = !this.hintView.getEditField().getText().toString().trim().equals(payload);
            dataStore.openRichContentView(ActionTypes.class.getSimpleName(), actionType, payload, hasChanged);
            dataStore.startSearch();
            if (!payload.isEmpty()) {
                dataStore.trackSearch(payload, keyboard.getFleksy().getCurrentLanguage(), hasChanged);
            }
        }

        if (actionType == null) {
            keyboard.toggleActions(hasInput, new ActionType[]{});
        } else {
            keyboard.toggleActions(hasInput, new ActionType[]{actionType});
        }
    }

    /**
     * Carries the id each icon button is given; a zero id adds no button.
     */
    public static final class ExtensionItem extends ExtensionBar.EmptyHolder {
        private int viewId;

        public ExtensionItem(int viewId) {
            super();
            this.viewId = viewId;
        }
    }
}
