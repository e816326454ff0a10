/*
 * Lets ImageView measure as usual; when a positive ratio is set, it keeps the measured width and
 * replaces the height with width times ratio.
 */
package com.dortavel.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dortavel.android.R;

/**
 * An ImageView whose height follows its width: height = width * ratio (the `ratio` attribute or
 * setRatio). A ratio of 0 leaves the ImageView's own measuring.
 */
public class RatioImageView extends ImageView {

	private float mRatio = 0;

	public RatioImageView(Context context) {
		super(context);
	}

	public RatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatioImageView);
		mRatio = a.getFloat(R.styleable.RatioImageView_ratio, 0);
		a.recycle();
	}

	public void setRatio(float ratio) {
		mRatio = ratio;
		// A new ratio only changes the height at the next measure, hence requestLayout.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mRatio > 0) {
			int width = getMeasuredWidth();
			// The product is truncated, so width 720 and ratio 0.5625 give 405. A negative ratio
			// is ignored like 0, and the parent's height spec is not consulted once a ratio
			// applies.
			setMeasuredDimension(width, (int) (width * mRatio));
		}
	}
}
