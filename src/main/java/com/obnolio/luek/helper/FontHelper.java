package com.obnolio.luek.helper;

import android.content.Context;
import android.util.DisplayMetrics;

import com.obnolio.luek.support.Appconfig;

public class FontHelper {
	public static float getFontBase(Context c) {
		DisplayMetrics metrics = c.getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		// Integer division happens before the float conversion, so the result is always a whole
		// number, e.g. 1080 px gives 49.
		return screenWidth / 22;
	}
	
	public static float getDownScale(Context c) {
		return getDownScale(c, 0.17f, Appconfig.bigDeviceFontDownscaleStartsAtInchWidth);
	}
	
	/**
	 * Downscale parameter depending on the physical screen width:
	 * 
	 * <pre>
	 * larger factor - downsizes faster depending on screen size
	 * refWidth - starts downsizing after screen is larger than this
	 * </pre>
	 * 
	 * This downscale is looking at the physical size of the device for its downscale parameters,
	 * rather than just limiting between certain pixel sizes.
	 * 
	 * @return
	 *            1 for no downscale, else smaller the wider the screen is
	 */
	public static float getDownScale(Context c, float factor, float refWidth) {
		final DisplayMetrics metrics = c.getResources().getDisplayMetrics();
		// Physical width in inches from the horizontal dpi, e.g. 1600 px at 160 xdpi is 10 inches.
		float screenWidthInches = metrics.widthPixels / metrics.xdpi;
		// the more we are over the reference width, the larger the scale, 
		return 1.0f - factor * Math.max(0, screenWidthInches - refWidth);
	}
}
