/*
 * Answers two screen questions from the context's resources: whether the layout's size class is
 * large or bigger, and the current display width in pixels.
 */
package com.lorrolia.lagunussadanraramp3;

import android.content.Context;
import android.content.res.Configuration;

public class DisplayUtils {

	/**
	 * a tablet has a large or extra large screen layout
	 */
	public static boolean isTablet(Context context) {
		// Masks the size bits out of screenLayout; the size constants rise from small to extra
		// large, so >= LARGE takes in both large and extra large.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * display width in pixels
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
