package com.obnolio.luek.helper;

public class DisplayMetricsHelper {
	/**
	 * This method converts dp unit to equivalent pixels, depending on device density. 
	 * 
	 * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
	 * 
	 * @param density The density of current device
	 * 
	 * @return The rounded pixel value
	 */
	public static int dpToPx(float dp, float density){
	    // Adding 0.5 before truncating rounds to the nearest pixel for positive values, e.g. 10 dp
	    // at density 1.5 gives 15.
	    return (int)(dp * density + 0.5f);  
	}

	/**
	 * This method converts device specific pixels to density independent pixels.
	 * 
	 * @param density The density of current device
	 * 
	 * @param px A value in px (pixels) unit. Which we need to convert into dp
	 * 
	 * @return An int value to represent dp equivalent to px value
	 */
	public static int pxToDp(float density, float px){
	    // Adding 0.5 after dividing rounds to the nearest dp, the inverse of dpToPx; e.g. 15 px at
	    // density 1.5 gives 10.
	    return (int)(px / density + .5f) ; 
	}
}
