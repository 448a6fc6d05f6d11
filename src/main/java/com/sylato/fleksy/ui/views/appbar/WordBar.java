/*
 * Shows typing suggestions as word buttons in a row next to a toggle button. The row holds eleven
 * initially hidden buttons whose weights total 11. setSuggestions gives each word that fits a
 * weight based on its length and hides the remaining buttons. When some suggestions don't fit, the
 * toggle appears and the leftover words are passed to keyboard.setTokens. Releasing a word button
 * sends its tag text to keyboard.handleText, and releasing the toggle flips the CANDY2D action.
 */
package com.sylato.fleksy.ui.views.appbar;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.sylato.fleksy.extensionbar.ActionTypes.ActionType;
import com.sylato.fleksy.controller.extensionbar.ExtensionBar.SuggestionReceiver;
import com.sylato.fleksy.extensionbar.FontManager.FontType;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.views.colors.ColorButtonView;
import com.sylato.fleksy.utils.FLVars;

import java.util.Arrays;

public final class WordBar extends ExtensionBar implements SuggestionReceiver {
    /**
     * Hidden with 4 (INVISIBLE), so it keeps its space even when not shown.
     */
    private ColorButtonView candyToggle;
    private LinearLayout wordRow;

    public WordBar(Context context, com.sylato.fleksy.controller.extensionbar.ExtensionBar controller, boolean flag, String label) {
        super(context, controller, flag, label);
        this.wordRow = new LinearLayout(context);
        // The value 11 is both the row's slot capacity and, through the loop below, the number of
        // word buttons created.
        this.wordRow.setWeightSum(11.0f);
        // The row takes 6/7 of the bar's weight and the toggle takes the remaining 1/7.
        float weightSum = (6.0f * getWeightSum()) / 7.0f;
        addView(this.wordRow, new LayoutParams(0, -1, weightSum));
        this.candyToggle = new ColorButtonView(context, R.string.colors_homerow, R.string.icon_jpn_select, FontType.ICONS_KEYBOARD, this);
        this.candyToggle.setId(R.id.extensionAction);
        this.candyToggle.setVisibility(4);
        weightSum = getWeightSum();
        addView(this.candyToggle, new LayoutParams(0, -1, weightSum / 7.0f));
        for (int i = 0; i < this.wordRow.getWeightSum(); i++) {
            // Every word is drawn at the minimum font size whatever its length, and the height the
            // button reports is its own height.
            ColorButtonView wordButton = new ColorButtonView(context, R.string.colors_homerow, "", FontType.FLEKSY, this) {
                @Override
                protected final int getFontSizeFor(String text) {
                    return FLVars.getMinFontSize();
                }

                protected final float getViewHeight() {
                    return (float) getHeight();
                }
            };
            // 8 is GONE; buttons stay hidden until setSuggestions fills them.
            wordButton.setVisibility(8);
            this.wordRow.addView(wordButton, new LayoutParams(0, -1, 1.0f));
        }
    }

    @Override
    public final void setSuggestions(String[] suggestions) {
        int shownCount = 0;
        int usedWeight = 0;
        for (int index = 0; index < this.wordRow.getChildCount(); index++) {
            String str = "";
            int weight;
            // Once usedWeight reaches 11, no further word is taken.
            if (index < suggestions.length && usedWeight < this.wordRow.getWeightSum()) {
                str = suggestions[index];
                shownCount++;
                // a word takes half its length plus one of the row's slots
                weight = str.length() / 2 + 1;
            } else {
                weight = 0;
            }
            // A word that overflows still adds its weight, so every later word fails the check
            // above.
            usedWeight += weight;
            boolean hidden = weight == 0 || usedWeight > this.wordRow.getWeightSum();
            // Only an overflowing word undoes its count; blank slots were never counted.
            if (hidden && weight != 0) {
                shownCount--;
            }
            ColorButtonView colorButtonView = (ColorButtonView) this.wordRow.getChildAt(index);
            colorButtonView.setVisibility(hidden ? 8 : 0);
            // Hidden buttons get a null tag, so onTouch ignores them.
            colorButtonView.setTag(hidden ? null : str);
            colorButtonView.setText(str);
            colorButtonView.setLayoutParams(new LayoutParams(0, -1, weight));
        }
        // The shown words always form a prefix of suggestions, so copying from shownCount yields
        // exactly the words that did not fit.
        this.candyToggle.setVisibility(shownCount < suggestions.length ? 0 : 4);
        // isShown also checks the ancestors, so tokens are sent only when the toggle is actually
        // on screen.
        if (this.candyToggle.isShown()) {
            this.keyboard.setTokens(new String[][]{Arrays.copyOfRange(suggestions, shownCount, suggestions.length)});
        }
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // The base handler runs first and its result is discarded; this method always returns
        // true.
        super.onTouch(view, motionEvent);
        if (view instanceof ColorButtonView) {
            switch (motionEvent.getActionMasked()) {
                case 0:
                    ((ColorButtonView) view).onPress();
                    break;
                case 1:
                    ((ColorButtonView) view).onRelease();
                    if (!isPressHandled()) {
                        if (view.getId() == R.id.extensionAction) {
                            // Flips CANDY2D to the opposite of its current state.
                            boolean enable = !this.keyboard.isActionEnabled(ActionType.CANDY2D);
                            this.keyboard.toggleActions(enable, new ActionType[]{ActionType.CANDY2D});
                            break;
                        } else if (view.getTag() != null) {
                            String text = view.getTag().toString();
                            // An empty tag inserts nothing; otherwise the text is sent, then
                            // toggleActions is called with false and an empty array.
                            if (!text.isEmpty()) {
                                this.keyboard.handleText(text);
                                this.keyboard.toggleActions(false, new ActionType[0]);
                                break;
                            }
                        }
                    }
                    break;
                case 3:
                    ((ColorButtonView) view).onRelease();
                    break;
                default:
                    break;
            }
        }
        return true;
    }
}
