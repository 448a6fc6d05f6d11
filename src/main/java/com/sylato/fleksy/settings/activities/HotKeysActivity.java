/*
 * Lists the hotkey slots and handles taps on them. The base list activity renders getItems through
 * bindItem. Tapping an entry opens HotKeyEditActivity with that hotkey's fields, and the trash
 * action removes a saved hotkey. The list is rebuilt in onResume, so changes saved by the edit
 * screen appear on return. Closing the screen sends a local broadcast about updated extensions.
 */
package com.sylato.fleksy.settings.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.base.BaseListActivity;
import com.sylato.fleksy.utils.settings.ExtensionManager;
import com.sylato.fleksy.utils.settings.HotkeyManager;

import java.util.List;

public class HotKeysActivity extends BaseListActivity {

    private int
            hotkeyShortId,
            hotkeyLongId,
            trashId;

    @Override
    public final void onItemClick(View sender, Object item) {
        HotkeyManager.Hotkey theKey = (HotkeyManager.Hotkey) item;

        switch (sender.getId()) {
            case R.id.trash:
                 // Can't remove blank hotkeys
                if (!theKey.isBlank()) {
                    HotkeyManager.getInstance(HotKeysActivity.this).removeHotkey(theKey);
                    displayItems(getItems());
                }
                break;
            case R.id.hotkey_content:
                // Move to the edit activity
                Bundle launchExtras = new Bundle();
                // These keys must match the extra names HotKeyEditActivity reads.
                launchExtras.putInt("DEF_KEY", theKey.getId());
                launchExtras.putBoolean("FONT_KEY", theKey.isEnabled());
                launchExtras.putString("ICON_KEY", theKey.getLabel(false));
                launchExtras.putString("TEXT_KEY", theKey.getText(false));
                launchActivity(HotKeyEditActivity.class, launchExtras);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume, so a hotkey saved in the edit screen's onPause shows when this
        // screen returns.
        displayItems(getItems());
    }

    @Override
    public final String getWarningMessage() {
        return getString(R.string.extension_hotkeys_warning);
    }

    @Override
    public final boolean hasAddInput() {
        return false;
    }

    @Override
    public final int getMenuResId() {
        return R.menu.menu_trash;
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_list_scroll_layout;
    }

    @Override
    public final int getItemLayoutResId() {
        return R.layout.layout_hotkeys_listitem;
    }

    @Override
    public final int[] getItemViewIds() {
        return new int[] {
                R.id.hotkey_short,
                R.id.hotkey_long};
    }

    @Override
    public final int[] getActionViewIds() {
        return new int[] {R.id.trash};
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any receiver registered locally for this action learns that the extension settings may
        // have changed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.sylato.fleksy.keyboard.update.extensions"));
    }

    @Override
    public final Object[] getItems() {
        // Counts how often the hotkeys extension appears in the extension list.
        int hotkeysNeeded = 0;
        ExtensionManager eMan = ExtensionManager.getInstance(this);
        String hotkeyKey = getString(R.string.extension_key_hotkeys);
        // Count how many times the extension has been given
        for (String key : eMan.getExtensions(true, false, false)) {
            if (key.equalsIgnoreCase(hotkeyKey)) {
                hotkeysNeeded++;
            }
        }
        // Seven slots per occurrence, at least one set; e.g. 2 occurrences give 14 slots with ids
        // 0 to 13, and none gives 7.
        hotkeysNeeded = Math.max(hotkeysNeeded, 1) * 7; // Show at least one set of seven hotkeys
        HotkeyManager.Hotkey[] buttonList = new HotkeyManager.Hotkey[hotkeysNeeded]; // Inject into this list
        List<HotkeyManager.Hotkey> loadedKeys = HotkeyManager.getInstance(this).loadHotkeys();
        // Fill the list with blank hotkeys and replace them as their id matches the custom key
        for (int i = 0; i < buttonList.length; i++) {
            // Every slot starts as a blank hotkey whose id is its index, with the font off and
            // empty label and text.
            buttonList[i] = new HotkeyManager.Hotkey(i, false, "" ,"");
        }
        for (HotkeyManager.Hotkey hKey : loadedKeys) {
            // Saved hotkeys whose id falls beyond the slot count are left out of the list; if two
            // share an id, the later one wins.
            if (hKey.getId() < buttonList.length) {
                buttonList[hKey.getId()] = new HotkeyManager.Hotkey(hKey.getId(), hKey.isEnabled(),
                        hKey.getLabel(true), hKey.getText(true));
            }
        }
        return buttonList;
    }

    @Override
    public final void bindItem(ListItemHolder holder, Object item) {
        HotkeyManager.Hotkey theKey = (HotkeyManager.Hotkey) item;

        ((TextView) holder.itemViews[0]).setTypeface(theKey.isEnabled() ?
                FontManager.getInstance(this).getTypeface(FontManager.FontType.ICONS_KEYBOARD) : null);
        ((TextView) holder.itemViews[0]).setText(theKey.getLabel(true));
        ((TextView) holder.itemViews[1]).setText(theKey.getText(true));
        // The trash icon appears only in edit mode; INVISIBLE keeps its space so rows keep the
        // same layout.
        holder.actionViews[0].setVisibility(isEditMode() ? View.VISIBLE : View.INVISIBLE);
    }
}
