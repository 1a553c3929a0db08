/*
 * Both lookups read from the given Context: the colour comes from the current theme's colorPrimary
 * attribute, the name from the application's label in the package manager.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.content.Context;

/**
 * The app's theme colour and the name shown with it.
 */
final class ColorUtil {

	private ColorUtil() {
	}

	/**
	 * The theme's primary colour, or -1 when the theme has none.
	 */
	static int getThemeColor(Context context) {
		return ThemeAttributes.getColor(context, R.attr.colorPrimary);
	}

	/**
	 * The name that goes with a screen of the given colour: the app's name, which the share text
	 * names when no track is known.
	 */
	static String getDisplayName(Context context, int color) {
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
