/*
 * Builds AspectRatioImageView from attributes set the way XML sets them, gives it a 200x100
 * ShapeDrawable and checks the measured sizes. view() adds aspectParentId and the two ratio
 * attributes only when a parent id is given. assertMeasures measures with an exact width and an
 * at-most height.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

/**
 * Measures the view built from XML attributes, with a 200x100 image.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/**
	 * Built without setup() and used only as the views' Context.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).get();

	private AspectRatioImageView view(String flags, String parentId, String ratio) {
		AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, flags);
		if (parentId != null)
			attrs.addAttribute(R.attr.aspectParentId, parentId).addAttribute(R.attr.aspectRatioOfWidth, ratio)
					.addAttribute(R.attr.aspectRatioToHeight, ratio);
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		ShapeDrawable image = new ShapeDrawable();
		// The intrinsic 200x100 size is the 2:1 ratio that every expected value follows.
		image.setIntrinsicWidth(200);
		image.setIntrinsicHeight(100);
		view.setImageDrawable(image);
		return view;
	}

	private static void assertMeasures(AspectRatioImageView view, int width, int height, int expectedWidth, int expectedHeight) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		assertEquals(expectedWidth, view.getMeasuredWidth());
		assertEquals(expectedHeight, view.getMeasuredHeight());
	}

	@Test
	public void heightFollowsWidthWithPadding() {
		AspectRatioImageView view = view("width", null, null);
		view.setPadding(10, 10, 10, 10);
		// 600 px of content width gives 300 plus the vertical padding.
		assertMeasures(view, 620, 1000, 620, 320);
	}

	@Test
	public void widthFollowsHeight() {
		AspectRatioImageView view = view("height", null, null);
		// The height is exact at 100, so the width is 100 × 2 = 200, within the 1000 limit.
		view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}

	@Test
	public void bothFitInsideTheSpecAndTheNamedAncestor() {
		// An exact width of 400 gives a height of 200, under the 400 limit, so the width stays
		// 400.
		assertMeasures(view("width|height", null, null), 400, 400, 400, 200);
		// Clamped to half of the 1000x1000 ancestor two levels up: 500x500, the image fits as 500x250.
		FrameLayout ancestor = new FrameLayout(activity);
		// Matches the @id/recycler passed as aspectParentId, so the view finds this ancestor by
		// id.
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
		FrameLayout middle = new FrameLayout(activity);
		ancestor.addView(middle);
		AspectRatioImageView view = view("width|height", "@id/recycler", "0.5");
		middle.addView(view);
		assertMeasures(view, 800, 800, 500, 250);
	}
}
