/*
 * Looks up the colours and resource ids that a context's theme assigns to attributes, each through
 * a one-entry TypedArray, and wraps a context in another theme. Every lookup recycles its
 * TypedArray in a finally block, so a failed read still returns the array.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Reads values of theme attributes.
 */
final class ThemeAttributes {

	private ThemeAttributes() {
	}

	/**
	 * The colour the theme gives attrId, or -1 when the theme lacks it.
	 */
	static int getColor(Context context, int attrId) {
		// -1 is also the int value of opaque white (0xFFFFFFFF), so callers cannot tell a white
		// colour from a missing one.
		return getColor(context, attrId, -1);
	}

	private static int getColor(Context context, int attrId, int fallback) {
		// Index 0 of the result refers to attrId, the only attribute requested.
		TypedArray a = context.obtainStyledAttributes(new int[] { attrId });
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}

	/**
	 * The resource the theme gives attrId, or 0 when the theme lacks it.
	 */
	static int getResourceId(Context context, int attrId) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attrId });
		try {
			return a.getResourceId(0, 0);
		} finally {
			a.recycle();
		}
	}

	/**
	 * The theme's primary text colour.
	 */
	static int getTextColor(Context context) {
		return getColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The colour of icons beside the text: the theme's secondary text colour, else fallbackColor.
	 */
	static int getIconColor(Context context, int fallbackColor) {
		// Unlike getTextColor, the caller chooses what comes back when the theme lacks the
		// attribute.
		return getColor(context, android.R.attr.textColorSecondary, fallbackColor);
	}

	/**
	 * context with the theme themeRes laid over its own.
	 */
	static Context getThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}
}
