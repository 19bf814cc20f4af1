package com.zalvovo.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovo.app.utils.filelog.CustomLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ColorUtils {
	
	private static final String TAG = ColorUtils.class.getSimpleName();
	
	/**
	 * Builds #AARRGGBB from a hex color, with or without "#", and an alpha in 0..1. For example,
	 * "fff" and 0.5 give "#7fffffff". A null color gives 0; an invalid one becomes black via
	 * checkColor.
	 */
	public static int colorFrom(String hexColor, float alpha) {
		
		int color;
		
		if(hexColor == null) {
			color = 0;
		} else {
			if (hexColor.startsWith("#")) {
				hexColor = hexColor.substring(1);

			}
			hexColor = alphaToHex(alpha) + checkColor(hexColor);
			// An alpha below 16/255 produces a single digit, e.g. "0"; the extra "0" keeps eight
			// digits.
			if(hexColor.length() == 7) {
				hexColor = "0" + hexColor;
			}
			
			try {
				color = Color.parseColor("#" + hexColor);
			} catch(Exception e) {
				CustomLog.e(TAG, e);
				// A string parseColor rejects gives opaque black.
				color = Color.BLACK;
			}
		}
		
		return color;
	}
	
	public static String alphaToHex(float alpha) {
		return Integer.toHexString((int)(255 * alpha));
	}
	
	public static int alphaToInt(Float alpha) {
		return alpha == null ? 255 : (int) (alpha * 255);
	}
	
	public static String colorFrom(int color) {
		// Drops alpha: 0x80FF0000 gives "#FF0000".
		return String.format("#%06X", (0xFFFFFF & color));
	}
	
	public static Float checkAlpha(Float alpha) {
		// Null stays null; values outside 0..1 become 1.0.
		return alpha == null ? null : alpha >= 0.0f && alpha <= 1.0f ? alpha : 1.0f;
	}
	
	
	public static String checkColor(String hexColor) {
		
		if(!TextUtils.isEmpty(hexColor) && ColorValidator.validate("#" + hexColor)) {
			// expand the short form, e.g. fff => ffffff
			if (hexColor.length() == 3) {
				String str = "";
				// Splits into single characters so each one is doubled: "f0c" becomes "ff00cc".
				for (String c : hexColor.split("(?!^)")) {
					str += c + c;
				}
				hexColor = str;
			}
		} else {
			hexColor = "000000";
		}
		
		return hexColor;
	}
	
	/**
	 * Replaces every non-transparent pixel of a {@link BitmapDrawable} with one color.
	 * @param drawable
	 * {@link Drawable}, must be a {@link BitmapDrawable}
	 * @param color2
	 * int, new color
	 * @return
	 * {@link Drawable}
	 */
	public static Drawable replaceColor(Drawable drawable, int color2) {
		return new BitmapDrawable(App.getInstance().getResources(), replaceColor(((BitmapDrawable) drawable).getBitmap(), color2)) ;
	}
	
	
	/**
	 * Replaces every non-transparent pixel of a {@link Bitmap} with one color.
	 * @param src
	 *  {@link Bitmap} to change
	 * @param color2
	 *  int, new color; 0 leaves the bitmap unchanged
	 * @return changed {@link Bitmap}
	 */
	public static Bitmap replaceColor(Bitmap src, int color2) {
		if (src == null) {
			return null;
		}
		
		// 0 returns src itself, not a copy. Only pixels exactly 0 keep their value; every other
		// pixel, partly transparent ones included, becomes color2.
		if(color2 == 0) {
			return src;
		}
		
		int width = src.getWidth();
		int height = src.getHeight();
		int[] pixels = new int[width * height];
		src.getPixels(pixels, 0, width, 0, 0, width, height);
		
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = pixels[i] == 0 ? pixels[i] : color2;
		}

		Bitmap newBitmap = Bitmap.createBitmap(width, height, src.getConfig());
		newBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

		return newBitmap;
	}
	
	
	/**
	 * Gets a saturated or desaturated copy of a bitmap.
	 * @param src The bitmap that will be copied.
	 * @param colorScale The saturation to apply.
	 * @return The modified bitmap.
	 */
	public static Bitmap toColorScale(Bitmap src, float colorScale) {
		
		Bitmap bmap = null;
		
		if(src == null) {
			return bmap;
		}

		int width = src.getWidth();
		int height = src.getHeight();
		// Output is always ARGB_8888. A colorScale of 0 gives grayscale, and 1 leaves colors
		// unchanged.
		bmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmap);
		Paint paint = new Paint();
		
		ColorMatrix mat = new ColorMatrix();
		mat.setSaturation(colorScale);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(mat);

		paint.setColorFilter(f);
		c.drawBitmap(src, 0, 0, paint);

		return bmap;
	}
	
	private static class ColorValidator{
		 
		private static Matcher matcher;
		
		private static final String HEX_PATTERN = "^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$";
		private static Pattern pattern = Pattern.compile(HEX_PATTERN);
		 
		/**
		 * Validate hex with regular expression
		 * @param hex
		 * @return true valid hex, false invalid hex
		 */
		public static boolean validate(final String hex){
			  
			  matcher = pattern.matcher(hex);
			  return matcher.matches();
			  
		}
	}
	
	/**
	 * Lightens/darkens a given colour (hex format), returning the altered colour in hex format.
	 * @param hexx String Hex colour Original colour
	 * @param lum float Luminosity adjustment, each channel is changed by channel * lum
	 * - 0.5 = 50% lighter
	 * - 0.0 = no change
	 * - -0.5 = 50% darker
	 * - -1.0 = black
	 * @return String Hex colour Lighter/darker colour, or the original colour on error
	 */
	public static String colorLuminance(String hexx, float lum) {
		String color = hexx;
		
		try
		{
			// validate hexx
			String hex = new String(hexx);
			// Non-hex characters, "#" included, are removed first, then three digits are doubled.
			// Fewer than three digits throw and fall to the catch.
			hex = hex.replaceAll("[^0-9a-fA-F]","");
			if (hex.length() < 6) { // convert #fff => #ffffff
			hex = ""+hex.charAt(0)+hex.charAt(0)+hex.charAt(1)+hex.charAt(1)+hex.charAt(2)+hex.charAt(2);
			}
			
			// convert to decimal and change luminosity
			color = "#";
			for (int i = 0; i < 3; i++)
			{
				int c = Integer.parseInt(hex.substring(i*2,i*2+2), 16);
				// Each channel moves by c * lum and is clamped to 0..255, e.g. 128 with 0.5 gives
				// 192, "c0".
				c = Math.round(Math.min(Math.max(0, c + (c * lum)), 255));
				String cS = Integer.toHexString(c);

				// Left-pads to two digits: "a" becomes "0a".
				color += ("00" + cS).substring(cS.length());      
			}
		}catch (Exception e) {
			Log.e(TAG, e.toString(), e);
			color = hexx;
		}
		
		return color;
	}
}
