/*
 * Lays out two full-height frames: the actions frame fixed at the left, `spacing` narrower than
 * the view, and the full-width content frame drawn over it. mActionsShown is the only state.
 * contentLeft turns it into the content frame's left edge, which onLayout applies, and slideTo
 * flips it, starts a slide and asks for a new layout. Both layouts are inflated once in the
 * constructor, and an unset layout attribute yields resource id 0, which inflate cannot resolve.
 */
package com.dortavel.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.dortavel.android.R;

/**
 * The home screen's slide-out menu. It holds an actions pane (the menu, from the actions_layout
 * attribute) under a content pane (from content_layout). toggleActions() slides the content to
 * the right to show the menu, leaving `spacing` of the content visible, or slides it back.
 */
public class ActionsContentView extends ViewGroup {

	private final FrameLayout mActions;
	private final FrameLayout mContent;
	/** Width of the content left visible while the menu shows. */
	private final int mSpacing;
	private boolean mActionsShown = false;

	public ActionsContentView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ActionsContentView);
		mSpacing = a.getDimensionPixelSize(R.styleable.ActionsContentView_spacing,
				getResources().getDimensionPixelSize(R.dimen.default_actionscontentview_spacing));
		int actionsLayout = a.getResourceId(R.styleable.ActionsContentView_actions_layout, 0);
		int contentLayout = a.getResourceId(R.styleable.ActionsContentView_content_layout, 0);
		a.recycle();

		mActions = new FrameLayout(context);
		mContent = new FrameLayout(context);
		// The content pane eats every touch in its bounds, so taps on it never fall through to
		// the menu underneath.
		mContent.setClickable(true);
		addView(mActions);
		// Order matters: the child added later is drawn on top, so the content covers the actions
		// pane.
		addView(mContent);

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(actionsLayout, mActions, true);
		inflater.inflate(contentLayout, mContent, true);
	}

	public void toggleActions() {
		if (mActionsShown)
			showContent();
		else
			slideTo(true);
	}

	public void showContent() {
		slideTo(false);
	}

	/**
	 * The content pane moves to its new place at once (the next layout puts it there), and an
	 * animation slides it over from where it was.
	 */
	private void slideTo(boolean actionsShown) {
		// Read before the flag flips, so `from` is the old position and contentLeft() below is the
		// new one. Opening a 1080-pixel view with spacing 120 gives from 0 and target 960, so the
		// slide starts at −960 relative to the new place and ends at 0.
		int from = mContent.getLeft();
		mActionsShown = actionsShown;
		TranslateAnimation slide = new TranslateAnimation(from - contentLeft(), 0, 0, 0);
		slide.setDuration(250);
		mContent.startAnimation(slide);
		// The layout is what moves the view; the animation only offsets its drawing, so without a
		// new layout the content would jump back once the animation ends.
		requestLayout();
	}

	/** Where the content pane rests in the current state. */
	private int contentLeft() {
		return mActionsShown ? getWidth() - mSpacing : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The actions pane ends exactly where the visible strip of content begins, at width −
		// spacing, so no menu item sits under the content.
		mActions.measure(MeasureSpec.makeMeasureSpec(width - mSpacing, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int height = b - t;
		mActions.layout(0, 0, mActions.getMeasuredWidth(), height);
		int x = contentLeft();
		mContent.layout(x, 0, x + mContent.getMeasuredWidth(), height);
	}
}
