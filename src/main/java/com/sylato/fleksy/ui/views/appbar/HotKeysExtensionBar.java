/*
 * Builds an extension bar of hot-key buttons that type a stored text into the editor when tapped,
 * or one settings button when no items are given. onTouch shows the press on ACTION_DOWN and acts
 * on ACTION_UP unless the superclass already handled the press, and onItemPressed releases every
 * button.
 */
package com.sylato.fleksy.ui.views.appbar;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;

import com.sylato.fleksy.extensionbar.FontManager.FontType;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.HotKeysActivity;
import com.sylato.fleksy.ui.views.colors.ColorButtonView;
import com.sylato.fleksy.utils.notifications.NotificationIntents;

public final class HotKeysExtensionBar extends ExtensionBar {
    public HotKeysExtensionBar(Context context, com.sylato.fleksy.controller.extensionbar.ExtensionBar controller, boolean fill, String highlightTag, HotKeyItem... items) {
        super(context, controller, fill, highlightTag);
        // With no items the bar shows one settings button, which carries the action id that
        // onTouch checks.
        if (items.length == 0) {
            ColorButtonView settingsButton = new ColorButtonView(context, R.string.colors_inner_btn, themeManager.getStringValue(R.string.icon_settings), FontType.ICONS_KEYBOARD, this);
            settingsButton.setId(R.id.extensionAction);
            // Each button gets a seventh of the weight sum, for example 1/7 when the sum is 1.
            this.addView(settingsButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, this.getWeightSum() /
                    7.0F));
        } else {
            for(HotKeyItem item: items) {
                ColorButtonView hotKeyButton = new ColorButtonView(context, R.string.colors_inner_btn, item.text, FontType.ICONS_KEYBOARD, this);
                // The tag holds the text to commit; the label is only shown.
                hotKeyButton.setTag(item.payload);
                this.addView(hotKeyButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, this.getWeightSum() /
                        7.0F));
            }
        }

    }

    @Override
    protected final void onItemPressed(View view) {
        super.onItemPressed(view);

        // The cast holds because the constructor adds only ColorButtonView children.
        for(int i = 0; i < this.getChildCount(); ++i) {
            ((ColorButtonView)this.getChildAt(i)).onRelease();
        }

    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (view instanceof ColorButtonView) {
            ColorButtonView button = (ColorButtonView)view;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    button.onPress();
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    button.onRelease();
                    if (!this.isPressHandled()) {
                        if (button.getId() == R.id.extensionAction) {
                            // The settings button opens the hot-key settings screen instead of
                            // typing.
                            Intent intent = NotificationIntents.createMainIntent(this.getContext(), HotKeysActivity.class);
                            // Needed to start an activity from a context that is not an
                            // activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            this.getContext().startActivity(intent);
                        } else if (button.getTag() != null) {
                            // Resets the keyboard's own composing state, finishes composing so any
                            // word in progress stays as typed, then commits the payload with the
                            // cursor after it; the batch lets the editor apply these as one edit.
                            InputConnection connection = keyboard.getFleksy().getInputConnection();
                            keyboard.getFleksy().getInputHandler().resetInternalComposing();
                            connection.beginBatchEdit();
                            connection.finishComposingText();
                            connection.commitText(button.getTag().toString(), 1);
                            connection.endBatchEdit();
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    button.onRelease();
                    break;
            }
        }

        return super.onTouch(view, event);
    }

    /**
     * Pairs the label shown on a button with the payload it commits.
     */
    public static final class HotKeyItem extends ExtensionBar.EmptyHolder {
        private String payload;
        private String text;

        public HotKeyItem(String text, String payload) {
            this.text = text;
            this.payload = payload;
        }
    }
}
