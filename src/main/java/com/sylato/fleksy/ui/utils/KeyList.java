/*
 * An ArrayList of KeyInfo that also tracks one selected entry, the "current" key; nearly every
 * accessor reads or writes that entry, so selectedIndex must point inside the list. The index
 * starts at 0 and changes only through selectByKeyboardId. The popup's size comes from the maximum
 * font size, and its position is centred on the current key's x and y.
 */
package com.sylato.fleksy.ui.utils;

import android.graphics.RectF;

import com.sylato.fleksy.SDKImpl.KeyInfo;
import com.sylato.fleksy.utils.FLVars;

import java.util.ArrayList;

public final class KeyList extends ArrayList<KeyInfo>
{
	private int selectedIndex;
	private float fontScale;
	
	/**
	 * Linear scan where the first match wins; if no entry has the id, selectedIndex keeps its
	 * previous value.
	 */
	public final void selectByKeyboardId(int id)
	{
		for (int i = 0; i < this.size(); i++)
		{
			if (this.get(i).keyboardID == id) {
                this.selectedIndex = i;
                break;
            }
		}
	}
	
	public final boolean currentHasFlag()
	{
		return this.getCurrent().isSelected();
	}
	
	/**
	 * Sets the selected flag on every entry, not just the current one.
	 */
	public final void setAllEnabled(boolean enabled)
	{
		for (KeyInfo item : this)
		{
			item.setSelected(enabled);
		}
	}
	
	/**
	 * On an empty list this get throws IndexOutOfBoundsException, and so does every accessor built
	 * on it.
	 */
	public final KeyInfo getCurrent()
	{
		return this.get(this.selectedIndex);
	}

	public final float getFontScale() {
		return fontScale;
	}

	public final void setFontScale(float fontScale) {
		this.fontScale = fontScale;
	}

	/**
	 * Returns the size of the popup, derived from the maximum font size.
	 * @return Size of the popup.
	 */
	public final static int getPopupSize()
	{
		return (int)(FLVars.getMaxFontSize() * 4.8f);
	}
	
	public final String getCurrentLabel()
	{
		return this.getCurrent().getLabel();
	}
	
	public final void setCurrentLabel(String label)
	{
		this.getCurrent().setLabel(label);
	}
	
	public final boolean isTransparent()
	{
		return this.getCurrent().isTransparent;
	}
	
	public final int getButtonType()
	{
		return this.getCurrent().buttonType;
	}
	
	public final void setButtonType(int buttonType)
	{
		this.getCurrent().buttonType = buttonType;
	}
	
	public final int getKeyboardId() 
	{	
		return this.getCurrent().keyboardID;
	}
	
	public final RectF getCurrentBounds()
	{
		return this.getCurrent().getBounds();
	}
	
	public final boolean isSpecialLayout()
	{
		return this.getCurrent().isInteractive();
	}
	
	public final boolean hasPopupAbove()
	{
		// True only for non-interactive keys near the top, e.g. y = 30 with a max pop size of 50
		// gives 30 - 50 < 0.
		return !this.getCurrent().isInteractive() && (this.getCurrent().y - FLVars.getMaxPopSize() < 0);
	}
	
	public final int getPopupX()
	{
        // Centres the popup on the key: with a max font size of 20 the size is (int)(20 * 4.8) =
        // 96, so x = 100 gives 100 - 48 = 52.
        return (int)  (getCurrent().x - KeyList.getPopupSize() / ((float) 2));
	}
	
	public final int getPopupY()
	{
		return (int)  (getCurrent().y - KeyList.getPopupSize() / ((float) 2));
	}
}
