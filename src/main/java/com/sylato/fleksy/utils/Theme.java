/*
 * Holds a keyboard theme built from JSON: named colors, icon file names, a background gradient, an
 * optional background image with its alpha and position, a name and an extra tag. The constructor
 * sets up the maps and calls load, which first resets everything to defaults and then walks the
 * JSON keys, matching each against resource strings. Images come either from the app's assets or
 * from the user image folder, and fitImage later redraws the loaded image into a bitmap sized to a
 * viewport. Lookups of unknown colors or icons fall back to transparent or null.
 */
package com.sylato.fleksy.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.ui.utils.ColorUtils;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.billing.InventoryManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Theme
{
	private HashMap<String, Integer> colors;
	private HashMap<String, String> icons;
	private int[] gradient;
	private String extra;
	private String name;
	private String source;
	private String position;
	private Bitmap image;
	private Bitmap scaledImage;
	private float imageAlpha;


	public Theme(JSONObject json, String source, Context context)
	{
		colors = new HashMap<String, Integer>();
		icons = new HashMap<String, String>();

		try
		{
			// Any exception from load is dropped here, so a bad JSON leaves the theme holding
			// whatever was set before the failing key; the caller gets an object either way.
			this.load(json, source, context);
		}
		catch (Exception e)
		{

		}
	}

	private static String readName(JSONObject json, Context context)
	{
		String nameKey = context.getString(R.string.theme_name);
		return json != null && json.has(nameKey) ? nameKey : "";
	}

	private void loadIcons(Resources res)
	{
		// Reset icons
		this.icons.clear();
		String[] keys = res.getStringArray(R.array.iconKeys);
		String[] values = res.getStringArray(R.array.iconValues);
		// Keys and values are paired by index up to the shorter array, so five keys with four
		// values give four icons.
		for(int i = 0; i < keys.length && i < values.length; i++)
			this.icons.put(keys[i], values[i]);
	}

	private void reset(Resources res)
	{
		// Reset gradient
		this.gradient = new int[0];

		// Reset colors
		this.colors.clear();

		// Reset icons
		this.loadIcons(res);

		// Reset extra
		this.extra = "none";

		// Reset image
		this.imageAlpha = 1.0f;
		// Unless the JSON gives a position, this resource value is what fitImage compares against
		// the scale and center strings.
		this.position = res.getString(R.string.nothing);

		// Bitmaps from a previous load are recycled here, so reloading does not keep their pixel
		// memory alive.
		if(this.image != null)
		{
			this.image.recycle();
			this.image = null;
		}
		if(this.scaledImage != null)
		{
			this.scaledImage.recycle();
			this.scaledImage = null;
		}
	}

	public void load(JSONObject json, String thePath, Context context)
			throws JSONException
	{
		Resources res = context.getResources();

		// Resetting first means keys missing from this JSON fall back to defaults instead of
		// keeping values from an earlier load.
		this.reset(res);
		this.source = thePath;

		String key;
		Iterator<String> it = json.keys();
		while(it.hasNext())
		{
			String topKey = it.next();
			// Top-level keys are lowercased before comparison, so their case does not matter as
			// long as the resource strings are lowercase. Nested keys under colors and background
			// are compared exactly as written.
			key = topKey.toLowerCase();

			if(key.equals(context.getString(R.string.theme_name)))
			{
				this.name = json.getString(topKey);
				continue;
			}

			if(key.equals(context.getString(R.string.theme_extra)))
			{
				this.extra = json.getString(topKey);
				continue;
			}

			if(key.equals(context.getString(R.string.theme_colors)))
			{
				JSONObject color = json.getJSONObject(topKey);
				Iterator<String> jt = color.keys();
				while(jt.hasNext())
				{
					key = jt.next();
					try
					{
						// A color string that Color.parseColor rejects is skipped on its own, and
						// the other colors still load.
						int value = Color.parseColor(color.getString(key));
						this.colors.put(key, value);
					}
					catch(IllegalArgumentException e)
					{

					}
				}
				continue;
			}

			if(key.equals(context.getString(R.string.theme_icons)))
			{
				JSONObject icon = json.getJSONObject(topKey);
				Iterator<String> jt = icon.keys();
				while(jt.hasNext())
				{
					String iconKey = jt.next();
					// Icon names are stored lowercased and override the defaults from loadIcons,
					// so getIcon needs the lowercase name to find them.
					this.icons.put(iconKey.toLowerCase(), icon.getString(iconKey));
				}
				continue;
			}

			if(key.equals(context.getString(R.string.theme_background)))
			{
				JSONObject background = json.getJSONObject(topKey);
				Iterator<String> jt = background.keys();
				while(jt.hasNext())
				{
					key = jt.next();
					if(key.equals(context.getString(R.string.theme_gradient)))
					{
						JSONArray array = background.getJSONArray(key);
						this.gradient = new int[array.length()];
						// Unlike colors, a bad gradient entry throws out of load, and the
						// constructor's catch then swallows it.
						for(int i = 0; i < array.length(); i++)
							this.gradient[i] = Color.parseColor(array.getString(i));

						continue;
					}
					if(key.equals(context.getString(R.string.theme_image)))
					{
						// check if this resource has been dynamically added to the Theme
						boolean loadExternalImage = json.has("isUserTheme") && json.getBoolean("isUserTheme");
						// The top-level isUserTheme flag picks the user image directory on disk;
						// otherwise the name is looked up under the WebStore/images asset folder.
						String filePath = loadExternalImage ? ThemeManager.getInstance(context).getUserImageDir().getAbsolutePath()+"/" : "WebStore/images/";
						String filename = filePath + background.getString(key);
						this.image = Theme.loadImage(context, filename);
						// A mutable ARGB_8888 copy gives getScaledImage something to return before
						// fitImage first replaces it.
						this.scaledImage = this.image.copy(Bitmap.Config.ARGB_8888, true);
						continue;
					}
					if(key.equals(context.getString(R.string.theme_image_alpha)))
					{
						this.imageAlpha = Float.parseFloat(background.getString(key));
						continue;
					}
					if(key.equals(context.getString(R.string.theme_position)))
					{
						this.position = background.getString(key);
					}
				}
			}
		}
	}

	private static Bitmap loadImage(Context context, String filename)
	{
		AssetManager as = context.getAssets();
		InputStream ims = null;
		Bitmap imageBmp = null;
		try
		{
			// Paths containing the app's files directory are read as plain files; every other path
			// is opened from the APK assets.
			if(!filename.contains(context.getFilesDir().getPath())) {
				ims = as.open(filename, AssetManager.ACCESS_BUFFER);
			} else {
				ims = new FileInputStream(filename);
			}
			imageBmp = BitmapFactory.decodeStream(ims, null, new BitmapFactory.Options());
		}
		catch (Exception e)
		{

			// On failure, the cause is logged inside an exception whose message records purchase
			// and inventory state, and the method returns null.
			InventoryManager inventory = InventoryManager.getInstance(context);

			String InventoryManagerInfo = "Fake purchase unlocked?: " +
					inventory.isPurchased("fakepurchase")+
					"Fake Theme unlocked?: " +
					inventory.isOwnedOrPurchasedTheme("faketheme")+
					"Total Purchases: "+
					inventory.countPurchasedItems()+
					"Fake bundle unlocked?: " +
					inventory.isPurchased("fakebundle0001")+
					"Starting inventory ================= "+
					inventory.getStartingJson().toString()+
					"Inventory ================= "+
					inventory.getInventoryJson().toString();

			EventTracker.getInstance(context);
			EventTracker.logException(new Exception(InventoryManagerInfo, e));
		}
		finally
		{
			// The stream is closed on every path, and an error while closing is ignored.
			if(ims != null)
			{
				try
				{
					ims.close();
				}
				catch (IOException e)
				{

				}
			}
		}

		return imageBmp;
	}

	private boolean hasColor(String name)
	{
		return colors.containsKey(name);
	}
	public int getColor(String name)
	{
		if(!this.hasColor(name))
			return Color.TRANSPARENT;

		return colors.get(name);
	}
	public void setColor(String name, int color)
	{
		// Only names already loaded can be changed; an unknown name is ignored rather than added.
		if(hasColor(name))
			this.colors.put(name, color);
	}

	private boolean hasIcon(String name)
	{
		return icons.containsKey(name);
	}
	public String getIcon(String name)
	{
		if(!this.hasIcon(name))
			return null;

		return icons.get(name);
	}
	private void setIcon(String name, String file)
	{
		if(this.hasIcon(name))
			this.icons.put(name, file);
	}

	public int[] getGradient()		{ return this.gradient; }
	public void setGradient(int ... gradient)	{ this.gradient = gradient; }

	public String getSource()	{ return this.source; }
	public String getName()		{ return this.name; }

	private boolean isCentered(Context context)
	{
		return this.position.equals(context.getString(R.string.image_center));
	}

	private boolean isScaled(Context context)
	{
		return this.position.equals(context.getString(R.string.image_scale));
	}

	public Rect fitImage(Context context, Rect viewport)
	{
		if(this.hasImage())
		{
			// The previous scaled bitmap is recycled before a new one is made, so each call
			// allocates a fresh viewport-sized bitmap.
			this.scaledImage.recycle();
			this.scaledImage = null;

			Rect rect = new Rect(viewport);
			int w = this.image.getWidth();
			int h = this.image.getHeight();
			int x = viewport.centerX();
			int y = viewport.centerY();

			if(this.position.equals(context.getString(R.string.image_scale)))
			{
				// Scale mode covers the viewport. With a 1080x600 viewport at the origin and a
				// 540x400 image, the ratios are 2.0 and 1.5; the larger, 2.0, gives 1080x800, and
				// the rect becomes (0,-100,1080,700), cropping the top and bottom.
				float scale = Math.max((float) viewport.width()/w, (float) viewport.height()/h);
				int dw = (int) (w * scale);
				int dh = (int) (h * scale);
				rect.set(x - dw/2, y - dh/2, x + dw/2, y + dh/2);
			}
			else if(this.position.equals(context.getString(R.string.image_center)))
			{
				// Center mode keeps the image's own size, centered on the viewport. Any other
				// position leaves rect equal to the viewport, so the image is stretched to fill
				// it.
				rect.set(x - w/2, y - h/2, x + w/2, y + h/2);
			}

			this.scaledImage = Bitmap.createBitmap(viewport.width(), viewport.height(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(this.scaledImage);
			// A null source rect draws the whole image, and any part of rect outside the new
			// bitmap is clipped.
			canvas.drawBitmap(this.image, null, rect, null);

			return rect;
		}

		// Without an image, the viewport comes back unchanged and no bitmap is made.
		return viewport;
	}

	public Bitmap getScaledImage()			{ return this.scaledImage; }
	public boolean hasImage()				{ return this.image != null; }
	private String getPosition()			{ return this.position; }
	public float getImageAlpha()			{ return this.imageAlpha; }
	public boolean hasBrightGradient()	{ return ColorUtils.isBright(this.gradient); }

	/**
	 * True only when none of the names has a color: with no names at all it is true, and
	 * lacksColors("a","b") is false once either one is present.
	 */
	public boolean lacksColors(String ... names)
	{
		for(int i = 0; i < names.length; i++)
		{
			if(hasColor(names[i]))
				return false;
		}

		return true;
	}
	public boolean matchesExtra(String name) {
		// The comparison ignores case, so after a reset that sets extra to none,
		// matchesExtra("NONE") is true.
		return extra != null && extra.equalsIgnoreCase(name);
	}
}
