package com.sylato.fleksy.ui.utils;

import android.animation.ArgbEvaluator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.Random;

/**
 * Color helpers for keyboard themes: stepping through color lists, contrasting colors, jitter and
 * the dominant color of an image.
 */
public final class ColorUtils {
	
	private static String LOG_TAG = "ColorRefinery";
	
	// Maximum channel value.
	private static int MAX_ALPHA = 255;
	private static int DARK_ALPHA = 80;
	
	// Constants used to generate colors for themes.
	private static final float HOMEROW_SCALE = .55f;
	private static final int LIGHT_TEXT = 225;
	private static final int DARK_TEXT = 20;
	private static int lastColor;
	
	private static final ArgbEvaluator ARGB_EVALUATOR = new ArgbEvaluator();
	private static final Random RANDOM = new Random();

	/**
	 * Steps through a series of colors by interpolating between neighbouring entries.
	 *
	 * @param seed Index of the current color in the list.
	 * @param progress Percentage (0 to 100) of the way towards the next color.
	 * @param r Unused.
	 * @param colors List of colors to be interpolated
	 * @return Returns an array of the new index, new color, and new progress.
	 */
	public static int[] gradientStep(int seed, int progress, int r, int[] colors){
		
		// Progress above 100 is clamped, so fraction stays at most 1. For example, progress 150
		// gives 1.0 and progress 30 gives 0.3.
		float fraction = Math.min(progress, 100) / 100f;
		
		//Get the next color in the interpolation list.
		int index2 = ((seed + 1) >= colors.length) ? 0 : (seed + 1);
		// Stepping past the last entry wraps to index 0, so the list loops. The seed must be a
		// valid index, and an empty array throws.
		int color2 = colors[index2];
		
		//Get the color between the current index
		//and the next, measured by fraction.
		int r2 = (Integer)ARGB_EVALUATOR.evaluate(fraction, colors[seed], color2);
		// Until the blend equals the next color, the index stays on seed and progress grows by 10
		// per call. Once it matches, the returned index moves on and progress restarts at 0. If
		// both colors are equal, the step advances at once.
		if (r2 != color2) {
			//Just keep going.
			index2 = seed;
			progress+= 10;
		} else {
			progress = 0;
		}
		
		
		
		// The order of the returned values is fixed, and callers read them by position: index,
		// color, progress.
		return new int[] { index2, r2, progress };
		
	}
    
    /**
     * Generates high contrast color that still has the same dominant hue in it.
     * @param isForLightKeyboard Boolean for whether or not the color will be used in a light keyboard.
     * @param increment Amount each channel is moved per step.
     * @param color Color to base the new color off of.
     * @return New generated color.
     */
    public static int pickContrastingColor(boolean isForLightKeyboard,
			float increment,
			int color) {
		int r;

		// The loop restarts only when no channel reaches thresh. The gray put in its place has red
		// equal to thresh (255 or 175), so the second pass always takes the red branch.
		while (true){
			// A color of 0 (fully transparent black) is treated like a color with no strong
			// channel.
			if (color == 0)
				color = grayFor(isForLightKeyboard);
			int thresh = (isForLightKeyboard) ? MAX_ALPHA : MAX_ALPHA - 80;
			int slop = tintFor(isForLightKeyboard);
			
			ColorChannel ch0 = new ColorChannel(Color.RED, Color.red(color));
			ColorChannel ch1 = new ColorChannel(Color.GREEN, Color.green(color));
			ColorChannel ch2 = new ColorChannel(Color.BLUE, Color.blue(color));
			
			// The first channel at or above thresh becomes primary. The other two follow in cyclic
			// r, g, b order, which resolveChannels relies on to rebuild the color.
			if (ch0.value >= thresh){
				r = resolveChannels(ch0, ch1, ch2, slop, thresh, increment); //r
			} else if (ch1.value >= thresh) {
				r = resolveChannels(ch1, ch2, ch0, slop, thresh, increment); //g
			} else if (ch2.value >= thresh){
				r = resolveChannels(ch2, ch0, ch1, slop, thresh, increment); //b
			} else {
				color = grayFor(isForLightKeyboard);
				continue;
			}
			
			return r;
		}
	}
	
	/**
	 * Generates a new color off some basis color and three color channels.
	 * @param primary Primary, max changed potential channel.
	 * @param secondary Second channel potential that goes higher.
	 * @param tertiary Third channel potential that goes lower.
	 * @param slop Minimum channel value.
	 * @param thresh Maximum channel value.
	 * @param increment Amount to move the changed channel by each run.
	 * @return The generated color.
	 */
	private static int resolveChannels(ColorChannel primary, ColorChannel secondary, ColorChannel tertiary, int slop, int thresh, float increment) {
		// The channels are always a cyclic rotation of r, g, b, so primary.colorId alone decides
		// where secondary and tertiary go in Color.rgb.
		int r;
		// Whichever of the two other channels is not lower gets pushed down first. Otherwise the
		// secondary channel is pushed up.
		if (tertiary.value >= secondary.value) {
			// value is an int, so the float step is truncated. For example, 200 - 12.5 gives 187.
			tertiary.value-=increment;
			if (tertiary.value >= slop){
				switch (primary.colorId) {
				case Color.RED:
					r = Color.rgb(primary.value, secondary.value, tertiary.value);
					break;
				case Color.GREEN:
					r = Color.rgb(tertiary.value, primary.value, secondary.value);
					break;
				case Color.BLUE:
					r = Color.rgb(secondary.value, tertiary.value, primary.value);
					break;
				default:
					r = 0;
				}
				return r;
			}
			// Carry the remainder over to the secondary channel.
			increment = slop - tertiary.value;
			tertiary.value = slop;
		}
		// When tertiary was clamped at slop, increment now holds only the shortfall below slop.
		// For example, with tertiary at 85, slop 80 and step 10, secondary rises by 5.
		secondary.value+= increment;
		if (secondary.value <= thresh) {
			switch(primary.colorId) {
				case Color.RED:
					r = Color.rgb(primary.value, secondary.value, tertiary.value);
					break;
				case Color.GREEN:
					r = Color.rgb(tertiary.value, primary.value, secondary.value);
					break;
				case Color.BLUE:
					r = Color.rgb(secondary.value, tertiary.value, primary.value);
					break;
				default:
					r = 0;
			}
		} else  {
			// On overflow, secondary is capped at thresh and the excess is carried into a retry.
			// The roles rotate so that the capped channel becomes primary and the old primary
			// becomes the one lowered.
			increment = secondary.value - thresh;
			secondary.value = thresh;
			
			ColorChannel ch3 = primary;
			primary = secondary;
			secondary = tertiary;
			tertiary = ch3;
			//redo
			return resolveChannels(primary,  secondary,  tertiary,  slop,  thresh, increment);
		}
		return r;
	}
	
	/**
	 * Mutable channel value tagged with Color.RED, GREEN or BLUE. The tag is only compared, never
	 * used as a color.
	 */
	private static final class ColorChannel
	{
		int value;
		final int colorId;

		public ColorChannel(int colorId, int value)
		{
			this.value = value;
			this.colorId = colorId;
		}
	}
	
	/**
	 * Jitters a color value.
	 * @param color The base color.
	 * @param percentRange Ignored; the jitter range is always 50.
	 * @return The newly generated color.
	 */
	public static int jitterColor(int color, int percentRange){
		percentRange = 50;
		// One random amount in 0..49 is added to every channel, brightening the color while
		// keeping channel differences until a channel hits 255. For example, (240,100,10) plus 30
		// gives (255,130,40).
		int r = RANDOM.nextInt(percentRange);
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		
		red+=r;
		green+=r;
		blue+=r;
		
		if (red > MAX_ALPHA)
			red = MAX_ALPHA;
		if (green > MAX_ALPHA)
			green = MAX_ALPHA;
		if (blue > MAX_ALPHA)
			blue = MAX_ALPHA;
		
		return Color.rgb(red, green, blue);
	}
	
	/**
	 * Generates dominant color from an image.
	 * @param image Image to generate color from
	 * @return The dominant color.
	 */
	public static int dominantColor(Drawable image){
		try {
			// Drawables that are not BitmapDrawables end up in the catch below and yield the dark
			// text gray.
			Bitmap bitmap = ((BitmapDrawable)image).getBitmap();
			long dominant = 0;
			
			long countRed = 0;
			long countGreen = 0;
			long countBlue = 0;

			int countBlack = 0;
			int countWhite = 0;
			int count = 0;

			// Only the diagonal pixels (x, x) are sampled, up to the smaller of width and height.
			for (int x = 0; x < bitmap.getWidth()&& x < bitmap.getHeight(); x++) {
			    int pixel = bitmap.getPixel(x,x);
			    long kolorRed = Color.red(pixel);
				long kolorGreen = Color.green(pixel);
				long kolorBlue = Color.blue(pixel);
			    

			    
			    // Greyscale
			    if (kolorRed == kolorGreen && kolorGreen == kolorBlue || isGrayish(kolorRed, kolorGreen,	kolorBlue)){
			    	if(kolorRed > 127){
			    		countWhite++;
			    	} else {
			    		countBlack++;
			    	}
			    } else {
				    count++;
					countRed += kolorRed;
					countGreen += kolorGreen;
					countBlue += kolorBlue;
				}
			}
		    
		    // All samples were gray, or the bitmap is empty. Ties go to the dark gray.
		    if (count == 0) {
				dominant = (countWhite>countBlack)?Color.rgb(LIGHT_TEXT,LIGHT_TEXT,LIGHT_TEXT):Color.rgb(DARK_TEXT, DARK_TEXT, DARK_TEXT);
			} else {
			    countRed /= count;
			    countGreen /= count;
			    countBlue /= count;

				// The average of colored pixels can itself come out gray, which falls back the
				// same way.
				if (isGrayish(countRed, countGreen,	countBlue))
					dominant = (countWhite>countBlack)?Color.rgb(LIGHT_TEXT,LIGHT_TEXT,LIGHT_TEXT):Color.rgb(DARK_TEXT, DARK_TEXT, DARK_TEXT);
				else dominant = Color.rgb((int)countRed, (int)countGreen, (int)countBlue);
			}

		    return (int) dominant;
	    } catch (ClassCastException e) {
	    	return Color.rgb(DARK_TEXT, DARK_TEXT, DARK_TEXT);
	    }
	}
	
	/**
	 * Private isGrayish method for detecting rgb values that are close enough to be grey.
	 */
	private static boolean isGrayish(float r, float g, float b) {
		float avg = (r + g + b) / 3f;
		// A channel must be strictly within 17 of the mean. For example, (100,110,130) has a mean
		// of 113.3, every channel is under 17 away, so it counts as gray.
		float tolerance = 17f; //~~ about 6.7 percent of the channel range
		return Math.abs(r - avg) < tolerance &&
				Math.abs(g - avg) < tolerance &&
				Math.abs(b - avg) < tolerance;
	}
	
	// ========================================================================================================
    // Shared color utilities
    // ========================================================================================================

    private static int tintFor(boolean isLightus)
    {
        return isLightus ? 80 : 0;
    }

    private static int brightnessFor(boolean isLightus)
    {
        return isLightus ? MAX_ALPHA : MAX_ALPHA - 80;
    }

    /**
     * Gives rgb(255,80,80) for light and rgb(175,0,0) for dark.
     */
    private static int grayFor(boolean isLightus)
    {
        int brightness = brightnessFor(isLightus);
        int tint = tintFor(isLightus);

        return Color.rgb(brightness, tint, tint);
    }
    
    private static int shiftBrightness(int color, float delta) {
		// delta is clamped to [-1, 1] and scales HSV value by (1 + delta). For example, V 0.6 with
		// delta 0.5 gives 0.9.
		delta = Math.max(Math.min(delta, 1f), -1f);
		float hsv[] = new float[3];
		Color.colorToHSV(color, hsv);

		hsv[2] = hsv[2] + hsv[2] * delta;
		return Color.HSVToColor(hsv);
    }
    
    public static boolean isBright(int... colors) {
        int brightness = 0;

        if (colors.length > 0) {
            for (int color: colors) {
                brightness += Color.red(color);
                brightness += Color.green(color);
                brightness += Color.blue(color);
            }

            // Average channel value, computed with integer division.
            float darkness = brightness / (colors.length * 3);

            // Returns true for an integer average of 141 or more. For example, white plus black
            // averages 127, which gives false. With no colors it also gives false.
            return darkness > 140.25f;
        } else return false;
    }
	
	
}
