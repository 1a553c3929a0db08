/*
 * Gives the AspectRatioImageView attribute array a name in this package, as
 * Styles.Styleable.AspectRatioImageView.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

/**
 * The attribute arrays that custom views read, as aapt generates them from res/values/attrs.xml.
 */
final class Styles {

	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
