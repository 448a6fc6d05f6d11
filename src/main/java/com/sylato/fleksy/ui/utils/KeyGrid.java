/*
 * Builds and drives a grid of key lists for one or more keyboards. loadKeyboards fetches each
 * keyboard's key points from FleksyAPI, sorts them by row and column, tags each with a row index
 * and links neighbouring keys, then stores key h of every keyboard together in the h-th KeyList.
 * The lookup methods scan that grid for the first key that matches a keyboard id and one field.
 * The bulk methods pass every key to the KeyListener given to setListener, and do nothing until
 * one is set.
 */
package com.sylato.fleksy.ui.utils;

import com.sylato.fleksy.SDKImpl.KeyInfo;
import com.sylato.fleksy.api.FLKey;
import com.sylato.fleksy.api.FleksyAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@SuppressWarnings("serial")
public final class KeyGrid extends ArrayList<KeyList>
{
	/**
	 * Stays null until setListener is called, so every method that notifies it first checks
	 * hasListener.
	 */
	private KeyListener listener;
	/**
	 * The order of these ids fixes where each keyboard's key sits inside every KeyList; with the
	 * no-argument constructor the array is empty and loadKeyboards leaves the grid empty.
	 */
	private final int[] keyboardIds;

	public interface KeyListener
	{
		static final int STATE_NORMAL = 0;
		static final int STATE_PRESSED = 1;
		static final int STATE_ACTIVE = 2;
		
		void showKey(KeyInfo key);
		void hideKey(KeyInfo key);
		void setKeyEnabled(KeyInfo key, boolean val);
		void setKeyVisible(KeyInfo key, boolean val);
		void setKeyRow(KeyInfo key, int rowIndex);
		void setKeyLabel(KeyInfo key, String label, int... states);
		void setKeyButtonType(KeyInfo key, int buttonType);
	}
	
	/**
	 * Orders keys top to bottom by y, then left to right by x.
	 */
	private final class KeyPositionComparator implements Comparator
	{
		@Override
		public final int compare(Object o1, Object o2)
		{
			KeyInfo key1 = (KeyInfo) o1;
			KeyInfo key2 = (KeyInfo) o2;
			if(key1.y < key2.y)
				return -1;
			if(key1.y > key2.y)
				return 1;
			if(key1.x < key2.x)
				return -1;
			return 1;
		}
		
		private final int compare(KeyInfo k1, KeyInfo k2)
		{
			if(k1.y < k2.y)
				return -1;
			if(k1.y > k2.y)
				return 1;
			if(k1.x < k2.x)
				return -1;
			return 1;
		}
	}

	public KeyGrid()
	{
		keyboardIds = new int[0];
	}

	public KeyGrid(int... keyboardIds)
	{
		this.keyboardIds = keyboardIds;
	}
	
	public final void setListener(KeyListener listener)
	{
		this.listener = listener;
	}
	
	private boolean hasListener()
	{
		return listener != null;
	}
	
	/**
	 * Returns true if any stored id equals the argument, and false for an empty id array.
	 */
	public final boolean containsKeyboardId(final int keyboardId)
	{
		boolean ret = false;
		for(int i=0;i<keyboardIds.length;++i)
		{
			ret |= keyboardIds[i] == keyboardId;
		}
		return ret;
	}
	
	public final void setRowIndex(final int index)
	{
		for(KeyList list : this)
			list.selectByKeyboardId(index);			
	}
	
	/**
	 * The group is the touch id that loadKeyboards sets from the key's row position; the matches
	 * are returned as new KeyInfo objects, in an empty list when none match.
	 */
	public final ArrayList<KeyInfo> getKeysByKeyboardAndGroup(final int keyboard, final int group)
	{
		ArrayList<KeyInfo> list = new ArrayList<KeyInfo>();
		for(KeyList row : this)
		{
			for(KeyInfo key : row)
			{
				if(key.keyboardID == keyboard && key.getTouchId() == group)
					list.add(new KeyInfo(key));
			}
		}
		return list;
	}
	
	public final KeyInfo getKey(final int keyboardId, final FLKey key)
	{
		return getKeyById(keyboardId,key.id);
	}
	
	/**
	 * Returns the first match in grid order, or null if no key matches.
	 */
	public final KeyInfo getKeyById(final int keyboardId, final int keyId)
	{
		for(KeyList row : this)
		{
			for(KeyInfo key : row)
			{
				if(key.keyboardID == keyboardId && key.id == keyId)
					return key;
			}
		}
		return null;
	}
	
	public final KeyInfo getKeyByName(final int keyboardId, String keyName)
	{
		for(KeyList row : this)
		{
			for(KeyInfo key : row)
			{
				if(key.keyboardID == keyboardId && key.getLabel().equals(keyName))
					return key;
			}
		}
		return null;
	}
	
	public final KeyInfo getKeyByButtonType(final int keyboardId, final int buttonType)
	{
		for(KeyList row : this)
		{
			for(KeyInfo key : row)
			{
				if(key.keyboardID == keyboardId && key.buttonType == buttonType)
					return key;
			}
		}
		return null;
	}
	
	public final void hideAllKeys()
	{
		if(hasListener())
		{
			for(KeyList row : this)
			{
				for(KeyInfo key : row)
					listener.hideKey(key);
			}
		}
	}
	
	public final void showAllKeys()
	{
		if(hasListener())
		{
			for(KeyList row : this)
			{
				for(KeyInfo key : row)
					listener.showKey(key);
			}
		}
	}
	
	public final void setAllKeysVisible(boolean visible)
	{
		if(hasListener())
		{
			for(KeyList row : this)
			{
				for(KeyInfo key : row)
					listener.setKeyVisible(key, visible);
			}
		}
	}
	
	public final void setAllKeysEnabled(boolean enable)
	{
		if(hasListener())
		{
			for(KeyList row : this)
			{
				for(KeyInfo key : row)
					listener.setKeyEnabled(key, enable);
			}
		}
	}
	
	/**
	 * Only lists whose currentHasFlag() returns true are changed; the others keep their enabled
	 * state.
	 */
	public final void setActiveRowsEnabled(boolean enable)
	{
		if(hasListener())
		{
			for(KeyList row : this)
			{
				if(row.currentHasFlag())
				{
					for(KeyInfo key : row)
						listener.setKeyEnabled(key, enable);
				}
			}
		}
	}
	
	/**
	 * The stored buttonType changes even with no listener; a listener, if set, is told about each
	 * key that changed.
	 */
	public final void replaceButtonType(final int prev, final int type)
	{
		for(KeyList row : this)
		{
			for(KeyInfo key : row)
			{
				if(key.buttonType == prev)
				{
					key.buttonType = type;
					if(hasListener())
						listener.setKeyButtonType(key, type);
				}
			}
		}
	}
	
	public final void setKeyLabels(String label, int... states)
	{
		if(hasListener())
		{
			for(KeyList row : this)
			{
				for(KeyInfo key : row)
					listener.setKeyLabel(key, label, states);
			}
		}
	}
	
	public final void setKeysShown(boolean show)
	{
		if(hasListener())
		{
			for(KeyList row : this)
			{
				for(KeyInfo key : row)
					listener.setKeyVisible(key,show);
			}
		}
	}

	public final void updateRowsVisible(boolean visible, float fontScale)
	{
		if(hasListener())
		{
			for(KeyList row : this)
			{
				// The font scale is only applied when a listener is set, because this call sits
				// inside the listener check.
				row.setFontScale(fontScale);
				for(KeyInfo key : row)
				{
					listener.setKeyVisible(key,visible);
				}
			}
		}
	}
	
	public final void loadKeyboards(FleksyAPI fleksyAPI)
	{
		clear();
		// Holds the distinct y values of all keyboards, in the order they are first seen, and is
		// shared across the whole loop.
		ArrayList<Float> rowPositions = new ArrayList<Float>();
		ArrayList<ArrayList<KeyInfo>> rows = new ArrayList<ArrayList<KeyInfo>>();
		int maxRowSize = 0;
		//Sort the keys for each keyboard appropriately
		for(int i=0;i<keyboardIds.length;++i)
		{
			int keyboardId = keyboardIds[i];
			FLKey[] keys = fleksyAPI.getKeyPointsArrayForKeyboard(keyboardId);
			ArrayList<KeyInfo> list = new ArrayList<KeyInfo>();
			for(int k=0;k<keys.length;++k)
			{
				FLKey key = keys[k]; 
				KeyInfo info = new KeyInfo(key);
				list.add(info);
				if(!rowPositions.contains(key.y))
					rowPositions.add(key.y);
			}
			Collections.sort(list, new KeyPositionComparator());
			//Populate the next/prev keys
			for(int j=0;j<list.size();++j)
			{
				KeyInfo key = list.get(j);
				// The touch id is the index of y in rowPositions, not a rank by height: if
				// keyboard A has rows at y 10 and 50 and keyboard B then adds y 30, the touch ids
				// are 0, 1 and 2 in that order.
				key.setTouchId(rowPositions.indexOf(key.y));				
				// Interactive keys get no neighbours, and the checks below never link a key to an
				// interactive neighbour.
				if(key.isInteractive())
					continue;
				// After sorting, the keys at j-1 and j+1 are the nearest left and right keys, but
				// only when they share this key's y.
				int first = j-1;
				int second = j+1;
				KeyInfo check;
				if(first >= 0)
				{
					check = list.get(first);
					if(check.y == key.y)
					{
						if(!check.isInteractive())
							key.setPrevKey(check);
					}
				}
				if(second < list.size())
				{
					check = list.get(second);
					if(check.y == key.y)
					{
						if(!check.isInteractive())
							key.setNextKey(check);
					}
				}
			}
			maxRowSize = Math.max(maxRowSize, list.size());
			rows.add(list);
		}	
		// This turns the per-keyboard lists around: with two keyboards of 3 and 2 keys, maxRowSize
		// is 3 and the grid gets lists [A0,B0], [A1,B1] and [A2].
		for(int h=0;h<maxRowSize;++h)
		{
			KeyList keys = new KeyList();
			for(int r=0;r<keyboardIds.length;++r)
			{
				// A keyboard with fewer than h+1 keys adds nothing to this list.
				if(h >= rows.get(r).size())
					continue;
				KeyInfo key = rows.get(r).get(h);
				keys.add(key);
			}
			add(keys);
		}
	}
}
