/*
 * Base view for one horizontal bar in the keyboard's extension area, used by SelectionToolbar. It
 * fills its area, minus the bottom hint padding, with a paint that fades to the theme's home-row
 * color while the highlight edit field is shown. Every touch goes through onTouch. A mostly
 * downward drag marks a press through onItemPressed, and the next up or cancel posts the
 * controller's sendKeyCode. A subclass that returns a HighlightContainer from
 * getHighlightContainer gets an icon, an edit field and a suggestion strip. setHighlightVisible
 * swaps the field and the strip, and applyHighlights sends the field's trimmed text to the Fleksy
 * API and hands the parsed JSON to onHighlightsReceived.
 */
package com.sylato.fleksy.ui.views.appbar;

import android.animation.ArgbEvaluator;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.views.colors.ColorButtonView;
import com.sylato.fleksy.ui.views.colors.StickerStrip;
import com.sylato.fleksy.utils.FLVars;
import com.sylato.fleksy.utils.analytics.EventTracker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint is silenced because touch handling comes through setOnTouchListener and onTouch, with no
 * performClick call.
 */
@SuppressLint("ClickableViewAccessibility")
public abstract class ExtensionBar extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
    /**
     * Area that onDraw fills; onSizeChanged sets it so it leaves out the bottom padding.
     */
    private final RectF bounds = new RectF();
    /**
     * Starts transparent; the highlight fade and the reset to R.color.invisible both write this
     * paint.
     */
    final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected com.sylato.fleksy.controller.extensionbar.ExtensionBar keyboard;
    protected ThemeManager themeManager;
    protected FontManager typefaceManager;
    protected EventTracker dataStore;
    /**
     * Reset to the down position on ACTION_DOWN; subclasses move it forward while dragging.
     */
    protected float lastX;
    private float downX;
    private float downY;
    private float lastY;
    /**
     * Cleared on every ACTION_DOWN, set by onItemPressed, and read on up or cancel to decide
     * whether to send the key code.
     */
    private boolean pressHandled;
    /**
     * Set once by the constructor; the suggestion strip reads it in isSearchEnabled and
     * isPersistent.
     */
    private boolean active;
    /**
     * The one fill fade in progress; it is cancelled before a new fade or a reset so two animators
     * never write fillPaint at once.
     */
    private ValueAnimator colorAnimator;

    public ExtensionBar(Context context, com.sylato.fleksy.controller.extensionbar.ExtensionBar kb, boolean active, String tag) {
        super(context);
        pressHandled = false;
        this.active = false;
        fillPaint.setColor(Color.TRANSPARENT);
        this.active = active;
        keyboard = kb;

        themeManager = ThemeManager.getInstance(context);
        typefaceManager = FontManager.getInstance(context);
        dataStore = EventTracker.getInstance(context);

        // Children's weights act as percentages of the width; SelectionToolbar's weights
        // 15+15+40+12.5+17.5 add up to 100.
        setWeightSum(100);

        setTag(tag);

        // LinearLayout skips onDraw unless this is cleared, and the fill would then never be
        // painted.
        setWillNotDraw(false);
        setClipChildren(false);
        setClipToPadding(false);

        setOnTouchListener(this);
        setGravity(Gravity.CENTER);

        // Animates children as they are added, removed or change visibility, such as the edit
        // field and strip swapping.
        setLayoutTransition(new LayoutTransition());

        // Reserves room below the bar for the hint; onSizeChanged keeps this strip out of the
        // fill.
        setPadding(0, 0, 0, FLVars.getExtensionhintPadding() + FLVars.getExtensionhintSize());
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * Fades the fill from its current color to the home-row color over 200 ms, repainting each
     * frame; turning the highlight off sets the invisible color at once, without a fade.
     */
    private void animateHighlight(boolean highlighted) {
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }
        if (highlighted) {
            colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),
                    fillPaint.getColor(), themeManager.getColor(R.string.colors_homerow));
            colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    fillPaint.setColor((int) animation.getAnimatedValue());
                    invalidate();
                }
            });
            colorAnimator.setDuration(200);
            colorAnimator.start();
        } else {
            fillPaint.setColor(getContext().getResources().getColor(R.color.invisible));
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // View.draw calls onDraw before it draws the children, so this fill sits behind them.
        canvas.drawRect(bounds, fillPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For example, with h = 120 and a bottom padding of 30, the fill covers y from 0 to 90.
        bounds.set(0f, 0f, w, h - getPaddingBottom());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // An enabled or clickable EditText gets false back, so ExtensionEditText falls through to
        // its own text handling.
        if (v instanceof EditText && (v.isEnabled() || v.isClickable())) {
            return false;
        } else {
            float dx, dy;
            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    lastX = downX;
                    downY = event.getY();
                    pressHandled = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A mostly vertical downward swipe of half a row counts as a press
                    dx = Math.abs(event.getX() - downX);
                    dy = event.getY() - downY;
                    // With a row size of 100 the limit is 50: moving 60 down and 20 sideways
                    // counts as a press. Upward moves give a negative dy and never count. Each
                    // later move that still qualifies calls onItemPressed again.
                    if (dy > (FLVars.getRowSize() / 2) && dx < (FLVars.getRowSize() / 2) && isScrollAllowed()) {
                        onItemPressed(v);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (pressHandled) {
                        // Posting runs sendKeyCode after the current touch dispatch has finished.
                        post(new Runnable() {
                            @Override
                            public final void run() {
                                ExtensionBar.this.keyboard.sendKeyCode();
                            }
                        });
                    }
                    break;
            }
            // Runs for every event, including actions that match no case.
            keyboard.updateKeyboard();
            // Consuming the event keeps later events of the same gesture coming to this bar.
            return true;
        }
    }

    /**
     * Gate on the swipe press; the base class follows the controller's extension-enabled flag.
     */
    public boolean isScrollAllowed() {
        return keyboard.isExtensionEnabled();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Subclasses override this to react to the swipe and must call super so the flag is set.
     */
    protected void onItemPressed(View v) {
        pressHandled = true;
    }

    protected final boolean isPressHandled() {
        return pressHandled;
    }

    public boolean isInteractive() {
        return true;
    }

    public final EditorInfo getEditorInfo() {
        // Null when the subclass supplies no HighlightContainer; the same holds for
        // getInputConnection.
        return hasHighlightContainer() ? getHighlightContainer().getEditField().getEditorInfo() : null;
    }

    public final InputConnection getInputConnection() {
        return hasHighlightContainer() ? getHighlightContainer().getEditField().getInputConnection() : null;
    }

    /**
     * Hook that returns null here, which turns every highlight method below into a no-op or a
     * false result.
     */
    protected HighlightContainer getHighlightContainer() {
        return null;
    }

    private boolean hasHighlightContainer() {
        return getHighlightContainer() != null;
    }

    public final boolean isHighlightShown() {
        // isShown is true only when the field and all its ancestors are visible and attached.
        return hasHighlightContainer() && getHighlightContainer().getEditField().isShown();
    }

    /**
     * The request is forced off while the controller reports isInputReady. The method returns true
     * only when the field's shown state actually flips, and always false when there is no
     * container.
     */
    public boolean setHighlightVisible(boolean pVisible) {
        pVisible = pVisible & !keyboard.isInputReady();
        boolean changed = false;
        if (hasHighlightContainer()) {
            changed = getHighlightContainer().getEditField().isShown() != pVisible;
            // INVISIBLE rather than GONE keeps the field's space in the RelativeLayout, which the
            // strip shares.
            getHighlightContainer().getEditField().setVisibility(pVisible ? VISIBLE : INVISIBLE);
            if (pVisible) {
                getHighlightContainer().getEditField().requestFocus();
            } else {
                getHighlightContainer().getEditField().clearFocus();
            }

            InputConnection inputConnection = getInputConnection();
            // On each flip the field's text is emptied: the whole text becomes the composing
            // region and is replaced by "". For example, "cats" has length 4, so region 0..4 is
            // cleared.
            if (changed && inputConnection != null) {
                inputConnection.beginBatchEdit();
                inputConnection.setComposingRegion(0, getHighlightContainer().getEditField().length());
                inputConnection.commitText("", 1);
                inputConnection.endBatchEdit();
            }

            if (changed) {
                // Layout and refresh run only on a flip, not on repeated calls with the same
                // state.
                keyboard.updateLayout();
                keyboard.getFleksy().refresh(true);
            }
            if (colorAnimator != null) {
                colorAnimator.cancel();
            }
            if (pVisible) {
                // The same 200 ms fade as animateHighlight.
                colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),
                        fillPaint.getColor(), themeManager.getColor(R.string.colors_homerow));
                colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        fillPaint.setColor((int) animation.getAnimatedValue());
                        invalidate();
                    }
                });
                colorAnimator.setDuration(200);
                colorAnimator.start();
            } else {
                fillPaint.setColor(getContext().getResources().getColor(R.color.invisible));
                invalidate();
            }

            // The strip and the field take turns: one is visible only while the other is hidden.
            getHighlightContainer().getSuggestionView().setVisibility(pVisible ? INVISIBLE : VISIBLE);
        }
        return changed;
    }

    /**
     * Queues suggestions only while the field is hidden, so typing in the field is not covered;
     * the icon's width goes with them to the strip.
     */
    public final void showHighlights(JSONObject suggestionsJson) {
        if (hasHighlightContainer()) {
            if (!getHighlightContainer().getEditField().isShown()) {
                getHighlightContainer().getEditField().setVisibility(INVISIBLE);
                getHighlightContainer().getSuggestionView().enqueue(suggestionsJson, getHighlightContainer().getIcon().getWidth());
            }
        }
    }

    /**
     * Empties the strip and hides the field together.
     */
    public final void hideHighlights() {
        if (hasHighlightContainer()) {
            getHighlightContainer().getSuggestionView().reset();
            getHighlightContainer().getEditField().setVisibility(INVISIBLE);
        }
    }

    /**
     * Returns false when the field is hidden, its trimmed text is empty, or the API reply does not
     * parse as JSON, which is logged. Otherwise it returns the subclass's onHighlightsReceived
     * result.
     */
    public final boolean applyHighlights() {
        if (isHighlightShown()) {
            String src = getHighlightContainer().getEditField().getText().toString().trim();
            if (!src.isEmpty()) {
                try {
                    JSONObject suggestionObject = new JSONObject(keyboard.getFleksy().getFleksyApi().getHighlightsSuggestionsForText(src));
                    return onHighlightsReceived(src, suggestionObject);
                } catch (JSONException e) {
                    EventTracker.logException(e);
                }
            }
        }
        return false;
    }

    /**
     * Hook for the parsed highlight reply; the base class consumes nothing and returns false.
     */
    protected boolean onHighlightsReceived(@NonNull String pRequest, @NonNull JSONObject pResponse) {
        return false;
    }

    /**
     * Lays out a search icon as wide as the bar's height, and to its right the edit field and the
     * suggestion strip. The field and the strip share the same layout params, so they take up the
     * same space.
     */
    protected final class HighlightContainer extends RelativeLayout {
        private ExtensionEditText editField;
        private ColorButtonView icon;
        private StickerStrip suggestionView;

        public HighlightContainer(Context context, int id) {
            super(context);

            icon = new ColorButtonView(context, 0, R.string.icon_search, FontManager.FontType.ICONS_KEYBOARD, ExtensionBar.this);
            icon.setId(R.id.extensionEnableInput);
            addView(icon, new LinearLayout.LayoutParams(FLVars.getExtensionbarHeight(), ViewGroup.LayoutParams.MATCH_PARENT));

            editField = new ExtensionEditText(context, R.string.extension_highlight_hint);
            editField.setVisibility(View.INVISIBLE);
            LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, icon.getId());
            addView(editField, layoutParams);

            // The strip's callbacks read keys, cached payloads and preferences from the outer
            // bar's controller.
            suggestionView = new StickerStrip(context, 13, ExtensionBar.this) {
                @Override
                protected final ArrayList<String> getKeys() {
                    return getOuter().keyboard.getExtensionKeys();
                }

                @Override
                protected final HashMap<String, JSONObject> getPayloads() {
                    return getOuter().keyboard.getSuggestionCache();
                }

                @Override
                protected final boolean shouldShowPlaceholder() {
                    // The placeholder shows when the controller has a keyboard, or when the
                    // highlight tap counter preference is still 0.
                    return getOuter().keyboard.hasKeyboard() || getOuter().keyboard.prefs.getInt(this.getContext().getString(R.string.highlightTapCounter_key), 0) == 0;
                }

                @Override
                protected final boolean isSearchEnabled() {
                    // Search needs all of these: an active bar, a visible pager, and the
                    // onboarding preference set to true.
                    return active && getOuter().keyboard.isPagerVisible() && getOuter().keyboard.prefs.getBoolean(this.getContext().getString(R.string.onboarding_ab_urx_image_highlights), false);
                }

                @Override
                protected final String[] getDefaultKeys() {
                    return new String[]{"urx"};
                }

                @Override
                protected final void onItemAdded(JSONObject paramJSONObject) {
                    // Tracks the "urx" object with its keyword added, only while the extension is
                    // visible; JSON errors are dropped.
                    if (getOuter().keyboard.isExtensionVisible() && !paramJSONObject.isNull("urx")) {
                        try {
                            JSONObject local = paramJSONObject.getJSONObject("urx");
                            local.put("keyword", getKeyword(paramJSONObject));
                            EventTracker.getInstance(getContext()).trackUrxHighlight(local);
                        } catch (JSONException e) {
                        }
                    }
                }

                @Override
                protected final boolean isPersistent() {
                    // The strip is persistent only on bars built as inactive.
                    return !active;
                }
            };
            addView(suggestionView, layoutParams);

            // Touches on the container go to the bar's own onTouch, so swipe presses work across
            // the whole container.
            setOnTouchListener(ExtensionBar.this);
        }

        /**
         * Lets the anonymous strip reach the bar, since inside the strip "this" is the strip.
         */
        final ExtensionBar getOuter() {
            return ExtensionBar.this;
        }

        public final ExtensionEditText getEditField() {
            return editField;
        }

        public final ColorButtonView getIcon() {
            return icon;
        }

        public final StickerStrip getSuggestionView() {
            return suggestionView;
        }
    }

    protected static class EmptyHolder {
    }

    /**
     * Single-line search field inside the bar. Its EditorInfo and InputConnection are built once
     * and cached, so the controller can type into it directly.
     */
    protected final class ExtensionEditText extends EditText {
        private EditorInfo editorInfo;
        private InputConnection inputConnection;

        public ExtensionEditText(Context context, int hintResource) {
            super(context);

            setHint(hintResource);
            setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            setIncludeFontPadding(false);
            // Removing the background removes the default EditText underline.
            setBackgroundDrawable(null);
            // Clicks go to the bar's onClick, which is empty in the base class.
            setOnClickListener(ExtensionBar.this);
            setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            setSingleLine();
            setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            setTypeface(typefaceManager.getTypeface(FontManager.FontType.ANDROID));
            // Clearing the cursor drawable makes the cursor take the text color
            try {
                // If the field is missing or cannot be reached, the exception is swallowed and the
                // default cursor stays.
                Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                f.setAccessible(true);
                f.set(this, 0);
            } catch (Exception ignore) {
            }
        }

        /**
         * Runs on every layout, so a theme change shows up at the next layout pass.
         */
        public final void applyColors() {
            setHintTextColor(themeManager.getColor(R.string.colors_candy));
            setTextColor(themeManager.getColor(R.string.colors_letters));
        }

        @Override
        public final boolean onTouchEvent(@NonNull MotionEvent paramMotionEvent) {
            // For an enabled or clickable field onTouch returns false, so super handles the event.
            // Otherwise the bar's handling consumes it.
            return onTouch(this, paramMotionEvent) || super.onTouchEvent(paramMotionEvent);
        }

        /**
         * On first use it builds the connection with a fresh EditorInfo, which
         * onCreateInputConnection stores.
         */
        public final EditorInfo getEditorInfo() {
            if (editorInfo == null) {
                onCreateInputConnection(new EditorInfo());
            }
            return editorInfo;
        }

        public final InputConnection getInputConnection() {
            if (inputConnection == null) {
                onCreateInputConnection(getEditorInfo());
            }
            return inputConnection;
        }

        @Override
        protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Insets the text from the left edge by the crack size on every layout.
            setPadding(FLVars.getCrackSize(), 0, 0, 0);
            applyColors();
        }

        @Override
        public final void setInputType(int type) {
            super.setInputType(type);
            // Setting the input type can change the typeface, so the Android font is applied
            // again.
            setTypeface(FontManager.getInstance(getContext()).getTypeface(FontManager.FontType.ANDROID));
        }

        @Override
        public final InputConnection onCreateInputConnection(@NonNull EditorInfo outAttrs) {
            // Only the first call, or a call after either cached value is missing, fills outAttrs
            // with the package name and the private option string. Later calls return the cached
            // connection and leave outAttrs untouched.
            if (editorInfo == null || inputConnection == null) {
                editorInfo = outAttrs;
                editorInfo.packageName = getContext().getPackageName();
                editorInfo.privateImeOptions = getContext().getString(R.string.extension_ime_privateOption);
                inputConnection = super.onCreateInputConnection(outAttrs);
            }
            return inputConnection;
        }

        @Override
        protected final void onSelectionChanged(int selStart, int selEnd) {
            super.onSelectionChanged(selStart, selEnd);
            // Selection changes in the field go to the controller.
            keyboard.onCursorChanged(selStart, selEnd);
        }
    }
}
