/*
 * Stacks a header, an optional empty view and a scrollable view vertically, and lets the user pull
 * the header down into sight once the list is scrolled to its top. A negative top margin equal to
 * the header's measured height hides it; touch moves change that margin, and releases animate it
 * back with an overshoot. onInterceptTouchEvent() starts a pull and takes over the gesture, and
 * onTouchEvent() follows it and handles the release. Both switch the state between INITIAL and
 * SHOW_HEADER and report each change to the listener. setContent() must run first, since it
 * creates the header container and registers the layout listener.
 */
package com.dortavel.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.ListView;

public class OverPullWrap extends LinearLayout {

	public interface OnStateChangeListener {
		void onStateChange(State newState);
	}

	/**
	 * Downward finger movement is divided by this, so a 34 px drag moves the header 20 px.
	 */
	private static final float PULL_RESISTANCE = 1.7f;
	private static final float BOUNCE_OVERSHOOT_TENSION = 1.4f;
	private static final int BOUNCE_ANIMATION_DURATION = 700;

	private class BounceAnimation extends Animation {

		/**
		 * Read when the animation is created, so it starts from wherever the header currently is.
		 */
		MarginLayoutParams mlp = (MarginLayoutParams) header.getLayoutParams();
		int initialPadding = mlp.topMargin;
		int delta;

		public BounceAnimation(int targetPadding) {
			delta = targetPadding - initialPadding;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// The overshoot interpolator briefly passes 1, but setHeaderPadding clamps at 0: going
			// from -30 toward 0, the value 3 at time 1.1 becomes 0.
			setHeaderPadding((int) (initialPadding + delta * interpolatedTime));
			super.applyTransformation(interpolatedTime, t);
		}
	}

	private class PTROnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		@Override
		public void onGlobalLayout() {
			int initialHeaderHeight = header.getHeight();
			// Runs at the first layout only, because it removes itself; if the header had no
			// height then, measuredHeaderHeight stays 0 and the header is not hidden.
			if (initialHeaderHeight > 0) {
				measuredHeaderHeight = initialHeaderHeight;
				if (measuredHeaderHeight > 0 && state != State.HOLD_HEADER)
					setHeaderPadding(-measuredHeaderHeight);
			}
			header.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
	}

	/**
	 * INITIAL means the header is hidden or partly shown, and SHOW_HEADER means it has been pulled
	 * its full height; in HOLD_HEADER, touch handling is left to LinearLayout.
	 */
	public enum State {
		INITIAL, SHOW_HEADER, HOLD_HEADER
	}

	private OnStateChangeListener mListener;

	public void setOnStateChangeListener(OnStateChangeListener listener) {
		mListener = listener;
	}

	private State state = State.INITIAL;
	private LinearLayout headerContainer;

	private View header, mEmptyView;
	private View mScrollableView;

	/**
	 * The header's current top margin, kept at or below 0 by setHeaderPadding();
	 * -measuredHeaderHeight means fully hidden and 0 fully shown.
	 */
	private int headerPadding;
	/**
	 * The height the scrollable view is pinned to while the header moves, recorded while the
	 * header container still has zero height.
	 */
	int scrollViewHeight;
	private float previousX;
	/**
	 * Y of the last handled touch, or -1 when no pull is being tracked.
	 */
	private float previousY;
	private int mTouchSlop;

	/**
	 * This wrap's header height, measured at its first layout.
	 */
	private int measuredHeaderHeight;

	public OverPullWrap(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OverPullWrap(Context context, View head, View emptyView, View list) {
		super(context);
		setContent(head, emptyView, list);
	}

	public void setContent(View head, View emptyView, View list) {
		removeAllViews();
		setOrientation(VERTICAL);
		mScrollableView = list;
		mEmptyView = emptyView;
		header = head;
		// Being clickable makes LinearLayout's onTouchEvent() consume the down event, so the rest
		// of the gesture keeps reaching this view.
		setClickable(true);
		// Must come before the next line, which adds the container that init() creates.
		init();

		super.addView(headerContainer);

		if (mEmptyView != null)
			super.addView(mEmptyView);

		super.addView(mScrollableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		mScrollableView.setVerticalFadingEdgeEnabled(false);
	}

	public View getScrollableView() {
		return mScrollableView;
	}

	private void bounceBackHeader() {
		// In INITIAL the header animates back out of sight; in any other state it settles fully
		// shown at margin 0.
		int yTranslate = state == State.INITIAL ? -measuredHeaderHeight : 0;
		Animation bounceAnimation = new BounceAnimation(yTranslate);
		bounceAnimation.setDuration(BOUNCE_ANIMATION_DURATION);
		bounceAnimation.setInterpolator(new OvershootInterpolator(BOUNCE_OVERSHOOT_TENSION));
		startAnimation(bounceAnimation);
	}

	public boolean isReachedTop() {
		// True only when the header is fully shown and the list is at its top.
		return headerPadding == 0 && isScrollViewReachTop();
	}

	private boolean isScrollViewReachTop() {
		boolean scrollContentTop = true;
		// A ListView is at the top when its first item is visible and flush with the top edge, and
		// an empty list counts as at the top. Any other scrollable view is always treated as at
		// the top. Reaching the top also makes the header visible, undoing the INVISIBLE that
		// init() set.
		if (mScrollableView instanceof ListView) {
			ListView lv = (ListView) mScrollableView;
			int position = lv.getFirstVisiblePosition();
			if (position == 0) {
				View firstVisibleChild = lv.getChildAt(position);
				if (firstVisibleChild != null) {
					scrollContentTop = (firstVisibleChild.getTop() == 0);
				}
			} else {
				scrollContentTop = false;
			}
			if (scrollContentTop && header.getVisibility() != View.VISIBLE)
				header.setVisibility(View.VISIBLE);
		} else if (header.getVisibility() != View.VISIBLE)
			header.setVisibility(View.VISIBLE);
		return scrollContentTop;
	}

	private void resetHeader() {
		setState(State.INITIAL);

		// A running bounce is cancelled and the header snapped hidden, rather than a second
		// animation being started.
		if (getAnimation() == null || getAnimation().hasEnded()) {
			bounceBackHeader();
		} else {
			getAnimation().cancel();

			header.clearFocus();
			setHeaderPadding(-measuredHeaderHeight);
		}
	}

	private void setHeaderPadding(int padding) {
		// Records the scroll view's height only while the container is unmeasured; after that, the
		// scroll view keeps this fixed height as the margin changes.
		if (headerContainer.getHeight() == 0)
			scrollViewHeight = mScrollableView.getHeight();

		headerPadding = Math.min(0, padding);

		MarginLayoutParams mlp = (MarginLayoutParams) header.getLayoutParams();
		mlp.setMargins(0, headerPadding, 0, 0);
		header.setLayoutParams(mlp);
		if (scrollViewHeight > 0) {
			ViewGroup.LayoutParams lp = mScrollableView.getLayoutParams();
			lp.height = scrollViewHeight;
			mScrollableView.setLayoutParams(lp);
		}
	}

	public void setLastUpdated(CharSequence lastUpdated) {
	}

	private void setState(State state) {
		// The listener hears only real changes, not repeated calls with the same state.
		if (this.state != state) {
			this.state = state;
			if (mListener != null)
				mListener.onStateChange(state);
		}
	}

	private void init() {
		headerContainer = new LinearLayout(getContext());
		headerContainer.setOrientation(LinearLayout.VERTICAL);
		headerContainer.addView(header);
		// Stays hidden until isScrollViewReachTop() makes it visible.
		header.setVisibility(View.INVISIBLE);
		setState(State.INITIAL);

		ViewTreeObserver vto = header.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new PTROnGlobalLayoutListener());

		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
	}

	@Override
	public void addView(View child) {
		super.addView(child);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean eventConsumed = false;
		if (state == State.HOLD_HEADER) {
			eventConsumed = super.onInterceptTouchEvent(event);
		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				previousX = event.getX();
				// A pull can start only from the list's top or while the header is already shown;
				// -1 marks this gesture as untracked.
				if (isScrollViewReachTop() || state == State.SHOW_HEADER)
					previousY = event.getY();
				else
					previousY = -1;
				break;

			case MotionEvent.ACTION_MOVE:

				if (previousY != -1) {
					float y = event.getY();

					float dY = y - previousY;
					// Moves that drift sideways beyond the touch slop, or move less than the slop
					// vertically, are ignored.
					if (Math.abs(event.getX() - previousX) > mTouchSlop || Math.abs(dY) < mTouchSlop) {
						// false alarm, not enough movement
					} else if (dY > 0) {
						// moved down
						dY = dY / PULL_RESISTANCE;
						previousY = y;
						// Clamped below at minus the header height. With a 60 px header at -60, a
						// 51 px drag gives -30, and a second one gives 0 and the switch to
						// SHOW_HEADER.
						int newHeaderPadding = Math.max(headerPadding + Math.round(dY), -header.getHeight());
						if (state == State.HOLD_HEADER && newHeaderPadding > 0)
							newHeaderPadding = 0;
						setHeaderPadding(newHeaderPadding);

						if (state == State.INITIAL && headerPadding >= 0) { // scroll
																			// beyond
																			// header
																			// height
							setState(State.SHOW_HEADER);
						} else if (state == State.SHOW_HEADER && headerPadding < 0) {
							setState(State.INITIAL);
						}
						// Returning true intercepts the gesture, so later events go to
						// onTouchEvent() instead of the child view.
						return true;
					} else
					// moved up
					if (state == State.SHOW_HEADER) {
						// Pushing up on a shown header hides it again with an animation.
						setState(State.INITIAL);
						// bounce back
						bounceBackHeader();
					}
				} else if (isScrollViewReachTop())
					previousY = event.getY();

				break;
			}
			// LinearLayout does not intercept by default, so outside a downward pull the child
			// keeps the events.
			eventConsumed = super.onInterceptTouchEvent(event);
		}
		return eventConsumed;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean eventConsumed = false;
		if (state == State.HOLD_HEADER) {
			eventConsumed = super.onTouchEvent(event);
		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Tracking restarts only if the list is at its top.
				if (isScrollViewReachTop())
					previousY = event.getY();
				else
					previousY = -1;
				break;

			case MotionEvent.ACTION_UP:

				// On release, a partial pull snaps or bounces the header back out of sight, while
				// a full pull bounces it to margin 0 and leaves it shown.
				if (previousY != -1 && (state == State.SHOW_HEADER || isScrollViewReachTop())) {
					switch (state) {
					case INITIAL:
						resetHeader();
						break;

					case SHOW_HEADER:
						bounceBackHeader();
						break;
					}
				}
				break;

			case MotionEvent.ACTION_MOVE:

				if (previousY != -1) {
					float y = event.getY();

					float dY = y - previousY;
					// Only downward movement is damped, so pushing up hides the header at full
					// finger speed.
					if (dY > 0) {
						dY = dY / PULL_RESISTANCE;
					}

					previousY = y;
					int newHeaderPadding = Math.max(headerPadding + Math.round(dY), -header.getHeight());
					if (state == State.HOLD_HEADER && newHeaderPadding > 0)
						newHeaderPadding = 0;
					setHeaderPadding(newHeaderPadding);

					if (state == State.INITIAL && headerPadding >= 0) { // scroll
																		// beyond
																		// header
																		// height
						setState(State.SHOW_HEADER);
					} else if (state == State.SHOW_HEADER && headerPadding < 0) {
						setState(State.INITIAL);
					}
				}
				break;
			}

			// Passing the event on lets the clickable LinearLayout keep consuming the gesture.
			eventConsumed = super.onTouchEvent(event);
		}
		return eventConsumed;
	}
}
