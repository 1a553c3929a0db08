/*
 * ImageView that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads a
 * flag bitmask, an optional ancestor id and two scale ratios from styled attributes. onMeasure
 * first caps the available content size by a scaled size of that ancestor. It then fixes the
 * width, the height or both to match the drawable's proportions, and falls back to normal
 * ImageView measuring when there is no drawable or no usable intrinsic size.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
		
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, Styles.Styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of attribute 0 derives the height from the width and bit 2 derives the width from
		// the height; the value 3 sets both and fits the drawable inside the box.
		this.ratioFromWidth = (a.getInt(0, 0) & 1) == 1;
		this.ratioFromHeight = (a.getInt(0, 0) & 2) == 2;
		// -1 means there is no ancestor cap; both ratios default to 1, which also disables the cap
		// in onMeasure.
		this.parentId = a.getResourceId(1, -1);
		this.widthRatio = a.getFloat(2, 1f);
		this.heightRatio = a.getFloat(3, 1f);		
		a.recycle();
	}
	
	private final boolean ratioFromWidth;
	private final boolean ratioFromHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;	
	
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {				

		// Just for fun, here are the different measured modes:
		final int wMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
		final int hMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
		final int wMeasureSize = MeasureSpec.getSize(widthMeasureSpec);
		final int hMeasureSize = MeasureSpec.getSize(heightMeasureSpec);
		
		final int wPaddingTotal = this.getPaddingLeft() + this.getPaddingRight();
		final int hPaddingTotal = this.getPaddingTop() + this.getPaddingBottom();
		
		// Content sizes exclude padding; padding is added back into each spec built below.
		double actualWidth = MeasureSpec.getSize(widthMeasureSpec) - wPaddingTotal;
		double actualHeight = MeasureSpec.getSize(heightMeasureSpec) - hPaddingTotal;
		
		
		// The ancestor cap applies only when an ancestor id is set and at least one ratio differs
		// from 1.
		if (this.parentId != -1 && (this.widthRatio != 1 || this.heightRatio != 1)) {
			double parentWidth;
			double parentHeight;			
			View v = (View) this.getParent();			
			while	(	v != null) {
				if (v.getId() == this.parentId) {
					ViewGroup.LayoutParams params = v.getLayoutParams();
					if (params != null) {
						// A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's last measured width is used instead.
						if (params.width > 0) {
							parentWidth = params.width * this.widthRatio - wPaddingTotal;
						} else {
							parentWidth = v.getMeasuredWidth() * this.widthRatio - wPaddingTotal;
						}
						if (params.height > 0) {
							parentHeight = params.height * this.heightRatio - hPaddingTotal;
						} else {
							parentHeight = v.getMeasuredHeight() * this.heightRatio - hPaddingTotal;
						}						
						// The ancestor only shrinks the available size. For example, ancestor
						// height 1000 with ratio 0.5 and padding 20 gives 480, which caps an
						// available 800 to 480.
						actualHeight = parentHeight > 0 && actualHeight > parentHeight ? parentHeight : actualHeight;
						actualWidth = parentWidth > 0 && actualWidth > parentWidth ? parentWidth : actualWidth;
					}
					// Only the nearest ancestor with the matching id is used.
					break;
				}
				v = (View) v.getParent();
			}
		}
		final Drawable d = this.getDrawable();
		if (d != null) {
			if (this.ratioFromWidth && this.ratioFromHeight) {
				final double w = d.getIntrinsicWidth();
				final double h = d.getIntrinsicHeight();
				if (w > 0 && h > 0) {		
					// use the absolute as the unit is screen pixels
					final double factor = Math.min(Math.abs(actualWidth / w), Math.abs(actualHeight / h));
					// Both flags scale by the smaller factor so the drawable fits. For example, a
					// 400x300 drawable in 200x200 gives factor min(0.5, 0.667) = 0.5 and a 200x150
					// content size.
					super.onMeasure(	MeasureSpec.makeMeasureSpec((int) (w * factor + 0.5) + wPaddingTotal, MeasureSpec.EXACTLY),
										MeasureSpec.makeMeasureSpec((int) (h * factor + 0.5) + hPaddingTotal, MeasureSpec.EXACTLY )	);	
					return;
				}
			} else if (this.ratioFromWidth) {
				final double w = d.getIntrinsicWidth();
				final double h = d.getIntrinsicHeight();
				if (w > 0) {		
					// The width spec is kept as given and the height is the content width times
					// h/w. For example, a width of 300 with a 400x200 drawable gives 150 plus
					// vertical padding.
					super.onMeasure(	widthMeasureSpec,
										MeasureSpec.makeMeasureSpec((int) (actualWidth * h / w + 0.5) + hPaddingTotal, MeasureSpec.EXACTLY )	);	
					return;
				}
			} else if (this.ratioFromHeight) {
				final double w = d.getIntrinsicWidth();
				final double h = d.getIntrinsicHeight();
				if (h > 0) {					
					// The height spec is kept as given and the width is the content height times
					// w/h, plus horizontal padding.
					super.onMeasure(	MeasureSpec.makeMeasureSpec((int) (actualHeight * w / h + 0.5) + wPaddingTotal, MeasureSpec.EXACTLY ),
										heightMeasureSpec	);	
					return;
				}
			}
		}
	    // Reached when there is no drawable, no flag is set, or the needed intrinsic size is not
	    // positive, such as the -1 that a color drawable reports.
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);	    	    
	}
	
}
