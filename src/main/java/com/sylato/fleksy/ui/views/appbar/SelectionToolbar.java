/*
 * Selection toolbar with five buttons: select all, copy, cursor move, paste and cut. Each is a
 * ColorButtonView whose tag names its action. The toolbar's onTouch presses and releases the
 * button, drags the cursor with the move button, and runs the action on release unless the base
 * class's swipe counted as a press. It then always hands the event to ExtensionBar.onTouch.
 * isInteractive reports false while the move button is held.
 */
package com.sylato.fleksy.ui.views.appbar;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.keyboard.Fleksy;
import com.sylato.fleksy.ui.views.colors.ColorButtonView;

public final class SelectionToolbar extends ExtensionBar {
    /**
     * False from the move button's ACTION_DOWN until its cancel, its handled release, or a swipe
     * press.
     */
    private boolean interactive = true;
    private String selectLabel, copyLabel, cutLabel, pasteLabel, moveLabel;

    private ClipboardManager clipboard;

    public SelectionToolbar(Context context, com.sylato.fleksy.controller.extensionbar.ExtensionBar kb, boolean active, String tag) {
        super(context, kb, active, tag);

        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        // The weights add up to 100, which matches the bar's weight sum, so each weight is a
        // percentage of the width.
        ButtonSpec[] buttons = {
                new ButtonSpec(R.string.colors_inner_btn, R.string.icon_select_all, "select", 15),
                new ButtonSpec(R.string.colors_inner_btn, R.string.icon_copy, "copy", 15),
                new ButtonSpec(R.string.colors_homerow, R.string.icon_cursor, "move", 40),
                new ButtonSpec(R.string.colors_inner_btn, R.string.icon_paste, "paste", 12.5f),
                new ButtonSpec(R.string.colors_inner_btn, R.string.icon_cut, "cut", 17.5f),
        };

        for (ButtonSpec btn : buttons) {
            ColorButtonView v = new ColorButtonView(context, btn.colorRes, btn.iconRes, FontManager.FontType.ICONS_KEYBOARD, this);
            // The tag is the key that performAction and the move checks in onTouch compare
            // against.
            v.setTag(btn.actionName);
            // A zero width with a weight lets the LinearLayout share the width among the buttons
            // in proportion.
            addView(v, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, btn.weight));
        }
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (v instanceof ColorButtonView) {
            ColorButtonView b = (ColorButtonView) v;
            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    b.onPress();

                    if (v.getTag() != null && v.getTag().equals("move")) {
                        interactive = false;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    b.onRelease();

                    if (v.getTag() != null && v.getTag().equals("move")) {
                        interactive = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    b.onRelease();

                    // After a swipe press no action runs; onItemPressed has already released the
                    // buttons and restored interactive.
                    if (!isPressHandled()) {
                        performAction(v);
                        if (v.getTag() != null && v.getTag().equals("move")) {
                            interactive = true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Dragging the cursor button moves the cursor one step per 30 pixels
                    if (v.getTag() != null && v.getTag().equals("move")) {
                        final float eventX = event.getX();
                        // For example, with lastX at 100, an x of 135 sends DPAD_RIGHT and moves
                        // lastX to 135, while a later x of 120 differs by only 15 and sends
                        // nothing. The base class resets lastX on ACTION_DOWN, because
                        // super.onTouch runs after this switch.
                        if (Math.abs(eventX - lastX) > 30) {
                            keyboard.getFleksy().sendDownUpKeyEvents(eventX < lastX ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);
                            lastX = eventX;
                        }
                    }
                    break;
            }
        }
        return super.onTouch(v, event);
    }

    /**
     * Does nothing when the tag is null or there is no active input connection.
     */
    private void performAction(View v) {
        if (v.getTag() != null) {
            String tag = v.getTag().toString();
            Fleksy fleks = keyboard.getFleksy();
            InputConnection ic = fleks.getActiveInputConnection();
            if (ic != null) {
                if (tag.equals("select")) {
                    EditText ed = fleks.getEditText(ic);
                    // Selects from 0 to the length of the EditText that Fleksy matches to this
                    // connection.
                    ic.setSelection(0, ed.getText().length());
                } else if (tag.equals("copy")) {
                    EditText ed = fleks.getEditText(ic);
                    final int i = ed.getSelectionEnd();

                    CharSequence text = ic.getSelectedText(0);
                    if (text != null) {
                        ClipData clip = ClipData.newPlainText("Copied with Fleksy", text);
                        clipboard.setPrimaryClip(clip);
                        // Collapses the selection to its old end, which was read before copying,
                        // so the cursor stays after the copied text.
                        ic.setSelection(i, i);
                    }
                } else if (tag.equals("cut")) {
                    CharSequence text = ic.getSelectedText(0);
                    if (text != null) {
                        ClipData clip = ClipData.newPlainText("Cut with Fleksy", text);
                        clipboard.setPrimaryClip(clip);
                        // The selection is copied first and then replaced by empty composing text.
                        ic.setComposingText("", 1);
                    }
                } else if (tag.equals("paste")) {

                    ClipData clipData = clipboard.getPrimaryClip();
                    if (clipData != null) {
                        // Finishing composing first keeps the paste from replacing composing text;
                        // only the clip's first item is used, and only if it has text.
                        ic.finishComposingText();
                        ic.beginBatchEdit();
                        ClipData.Item item = clipData.getItemAt(0);
                        if (item != null && item.getText() != null) {
                            ic.commitText(item.getText(), 1);
                        }
                        ic.endBatchEdit();
                    }
                }
            }
        }
    }

    @Override
    public final boolean isInteractive() {
        return interactive;
    }

    @Override
    protected final void onItemPressed(View v) {
        super.onItemPressed(v);
        for (int i = 0; i < getChildCount(); ++i) {
            ((ColorButtonView) getChildAt(i)).onRelease();
        }
        interactive = true;
    }

    /**
     * Fixed settings for one button: theme color key, icon, action tag and width weight.
     */
    private final class ButtonSpec {
        final float weight;
        final int colorRes, iconRes;
        final String actionName;

        public ButtonSpec(int pColorRes, int pIconId, String pActionName, float pWeight) {
            colorRes = pColorRes;
            iconRes = pIconId;
            actionName = pActionName;
            weight = pWeight;
        }
    }
}
