package com.dortavel.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortavel.android.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * Implements the pull to refresh behavior
 * Wrap a list or ScrollView in this component and you get pull to refresh
 */
public class PullToRefreshWrap extends LinearLayout {
	
	private LinearLayout headerContainer;
	private RelativeLayout header;
	private ImageView image;
	private ProgressBar spinner;
	private TextView text;
	private View mScrollableView;
	private View mEmptyView;
	private int mTouchSlop;
	private float firstY;
	private float previousY;
	private TextView mRefreshViewLastUpdated;
	private boolean scrollbarEnabled;
	
	private State state = State.PULL_TO_REFRESH;
	
	private OnRefreshListener onRefreshListener;
	
	private View floatingView;
	private int floatingViewHeight;
		
	private RotateAnimation flipAnimation;
	private RotateAnimation reverseFlipAnimation;
	
	private int headerPadding;
	int scrollableViewHeight;
	
	private boolean lockScrollWhileRefreshing;
	
	private int initialHeight; 

	/**
	 * Shared by every instance: it holds the last nonzero header height seen on first layout, and
	 * resetHeader falls back to it while this header still measures 0.
	 */
	private static int measuredHeaderHeight;

	/** Amount of resistance to apply when pulling down */
	private static final float PULL_RESISTANCE = 1.7f;
	private static final int ROTATE_ARROW_ANIMATION_DURATION = 250;
	private static final float BOUNCE_OVERSHOOT_TENSION = 1.4f;
	private static final int BOUNCE_ANIMATION_DURATION = 700;
	
	GestureDetector gestureDetector;
	
	public PullToRefreshWrap(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		
	}
	
	public PullToRefreshWrap(Context context, View emptyView, View scrollableView) {
		super(context);
		setContent(emptyView, scrollableView);
	}

	/**
	 * Rebuilds all children in a fixed order: header container, then the optional empty view, then
	 * the scrollable view filling the rest. The header stays invisible until the content is found
	 * at its top.
	 */
	public void setContent(View emptyView, View scrollableView) {
		removeAllViews();
		setOrientation(LinearLayout.VERTICAL);
		mScrollableView = scrollableView;
		mEmptyView = emptyView; 
		setClickable(true);
				
		init();
		
		super.addView(headerContainer);
		if (mEmptyView != null) {
			super.addView(mEmptyView);
		}
		super.addView(mScrollableView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mScrollableView.setVerticalFadingEdgeEnabled(false);
		
		scrollbarEnabled = mScrollableView.isVerticalScrollBarEnabled();
	}

	public View getScrollableView()
	{
		return mScrollableView;
	}
	
	/**
	 * Animates the header back so it is hidden above the content
	 */
	private void bounceBackHeader() {
		
		// A top margin of minus the header height puts the whole header above the viewport. The
		// overshoot makes the margin briefly pass that value and settle back.
		final BounceAnimation bounceAnimation = new BounceAnimation(-header.getHeight());
		bounceAnimation.setDuration(BOUNCE_ANIMATION_DURATION);
		bounceAnimation.setInterpolator(new OvershootInterpolator(BOUNCE_OVERSHOOT_TENSION));
		startAnimation(bounceAnimation);
	}
	
	/**
	 * The state of the view
	 * @return true if {@code State.REFRESHING} is set
	 */
	public boolean isRefreshing() {
		return state == State.REFRESHING;
	}
	
	/**
	 * Indicate to the view that the refresh is complete
	 */
	public void onRefreshComplete() {
		state = State.PULL_TO_REFRESH;
		resetHeader();
	}
	
	/**
	 * True when the content shows its first row at the very top. An AdapterView qualifies when
	 * position 0 is first and its top child is at 0 or absent. Any view that is neither an
	 * AdapterView nor an OverPullWrap counts as at top while it is not scrolled down. Each true
	 * result also shows the header and records initialHeight.
	 */
	private boolean isScrollViewReachTop(){
		boolean ret = true;
		if (mScrollableView instanceof AdapterView<?>) {
			AdapterView<?> se = (AdapterView<?>) mScrollableView;
			int pos = se.getFirstVisiblePosition();
			if (pos == 0) {
				View v = se.getChildAt(pos);
				if(v == null || v.getTop() == 0){
					if(header.getVisibility() != View.VISIBLE){
						header.setVisibility(View.VISIBLE);
					}
					initialHeight = getHeight();
					return true;
				}
			}
			ret = false;
		}else if(mScrollableView instanceof OverPullWrap){
			OverPullWrap opw = (OverPullWrap) mScrollableView;
			if(opw.isReachedTop()){
				if(header.getVisibility() != View.VISIBLE){
					header.setVisibility(View.VISIBLE);
				}
				initialHeight = getHeight();
				return true;
			}
			ret = false;
		}else if(mScrollableView.getScrollY() > 0){
			ret = false;
		}else{
			if (header.getVisibility() != View.VISIBLE) {
				header.setVisibility(View.VISIBLE);
			}
			initialHeight = getHeight();
		}
		return ret;
	}
	
	/**
	 * Indicate to the view that the refresh is complete
	 */
	public void onRefreshComplete(CharSequence lastUpdated) {
		setLastUpdated(lastUpdated);
		onRefreshComplete();
	}
	/**
	 * Indicate to the view that the refresh is complete and displays current time
	 */
	public void onRefreshCompleteCurrent() {
		final String LABEL_LAST_UPDATED = "Last updated: ";
		// Uses the default locale's time format only, with no date part.
		CharSequence lastUpdated = LABEL_LAST_UPDATED +  DateFormat.getTimeInstance().format(new Date());
		onRefreshComplete(lastUpdated);
	}

	/**
	 * Resets the view so it isn't refreshing and isn't pulled down
	 */
	private void resetHeader() {
		// A zero height means the header has not been laid out, so the shared measured height is
		// used, with 20 px extra.
		if (header.getHeight() == 0) {
			setHeaderPadding(-measuredHeaderHeight - 20);
		} else {
			setState(State.PULL_TO_REFRESH);
			image.clearAnimation();
			// if the animation isn't finished, just skip the bounce
			if (getAnimation() == null || getAnimation().hasEnded()) {
				bounceBackHeader(); 
			} else {
				setHeaderPadding(-header.getHeight());
			}
		}
	}

	/**
	 * Change the top padding of the header
	 * @param padding the top padding
	 */
	private void setHeaderPadding(int padding) {
		// The scrollable view's height is captured only while the header container still has zero
		// height. Reapplying it on every padding change moves the content rather than resizing it.
		if(headerContainer.getHeight() == 0){
			scrollableViewHeight = mScrollableView.getHeight();
		}
			headerPadding = padding;
			MarginLayoutParams mlp = (MarginLayoutParams) header.getLayoutParams();
			// A negative top margin slides the header up; a margin above 0 means it is pulled past
			// its own height.
			mlp.setMargins(0, padding, 0, 0);
			header.setLayoutParams(mlp);
			
			if (scrollableViewHeight > 0) {
				ViewGroup.LayoutParams layoutParams = mScrollableView.getLayoutParams(); 
				layoutParams.height = scrollableViewHeight;
				mScrollableView.setLayoutParams(layoutParams); 
			}
	}

	public void setLastUpdated(CharSequence lastUpdated) {
		if (lastUpdated != null) {
			mRefreshViewLastUpdated.setVisibility(View.VISIBLE);
			mRefreshViewLastUpdated.setText(lastUpdated);
		} else {
			mRefreshViewLastUpdated.setVisibility(View.GONE);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Event Handling
	
	/**
	 * Sets if the content behind the header should lock in position during a refresh
	 * @param lockScroll true to lock scroll when refresh in progress
	 */
	public void setLockScrollWhileRefreshing(boolean lockScroll) {
		lockScrollWhileRefreshing = lockScroll;
	}

	/**
	 * Sets which listener to call when the user wants to refresh 
	 * @param onRefreshListener the listener
	 */
	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}
	
	/**
	 * Set the view to the refreshing state
	 */
	public void setRefreshing() {
		// Sets the field directly rather than through setState, so onRefresh is not called here.
		state = State.REFRESHING;
		scrollTo(0, 0);
		setUiRefreshing();
		setHeaderPadding(0);
	}
	
	/**
	 * Sets the view state and does the corresponding ui changes
	 * @param state the state to change to
	 */
	private void setState(State state) {
		this.state = state;

		switch (state) {
			case PULL_TO_REFRESH:
				spinner.setVisibility(View.INVISIBLE);
				image.setVisibility(View.VISIBLE);
				text.setText(R.string.ptr_pull_to_refresh);
				break;
			case RELEASE_TO_REFRESH:
				spinner.setVisibility(View.INVISIBLE);
				image.setVisibility(View.VISIBLE);
				text.setText(R.string.ptr_release_to_refresh);
				break;
			case REFRESHING:
				setUiRefreshing();
				// Without a listener, the state drops straight back to pull, so REFRESHING never
				// sticks.
				if (onRefreshListener == null) {
					setState(State.PULL_TO_REFRESH);
				} else {
					onRefreshListener.onRefresh();
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Perform the normal ui changes for the refreshing state
	 */
	private void setUiRefreshing() {
		spinner.setVisibility(View.VISIBLE);
		image.clearAnimation();
		image.setVisibility(View.INVISIBLE);
		text.setText(R.string.pull_to_refresh_refreshing_label);
	}
	
	/**
	 * Init the view
	 */
	private void init() {
		gestureDetector = new GestureDetector(getContext(),gestureListener);
		
		// this is the container so we can scroll the header out of the viewport
		headerContainer = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.pull_to_refresh_header, null);
		header = (RelativeLayout) headerContainer.findViewById(R.id.pull_to_refresh_header);
		header.setVisibility(View.INVISIBLE); // default to invisible
		text = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		image = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		spinner = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		mRefreshViewLastUpdated = (TextView) header.findViewById(R.id.pull_to_refresh_updated_at);
		
		
		// Rotates the arrow about its centre. fillAfter keeps the flipped pose once the animation
		// ends.
		flipAnimation = new RotateAnimation(0.0f, -180.0f, 
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		flipAnimation.setInterpolator(new LinearInterpolator());
		flipAnimation.setDuration(ROTATE_ARROW_ANIMATION_DURATION);
		flipAnimation.setFillAfter(true);
	
		reverseFlipAnimation = new RotateAnimation(-180.0f, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		reverseFlipAnimation.setInterpolator(new LinearInterpolator());
		reverseFlipAnimation.setDuration(ROTATE_ARROW_ANIMATION_DURATION);
		reverseFlipAnimation.setFillAfter(true);

		setState(State.PULL_TO_REFRESH);

		// gets the header's correct size and sets the padding to its negation, hiding it
		ViewTreeObserver vto = header.getViewTreeObserver();
		// Fires once: the listener removes itself after the first global layout, even if the
		// header height was 0.
		vto.addOnGlobalLayoutListener(new PTROnGlobalLayoutListener());
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
	}
	
	/**
	 * The listener interface for receiving onRefresh events.
	 * The class that is interested in processing a onRefresh
	 * event implements this interface, and the object created
	 * with that class is registered with a component using the
	 * component's setOnRefreshListener method. When
	 * the onRefresh event occurs, that object's appropriate
	 * method is invoked.
	 */
	public interface OnRefreshListener {
		
		/**
		 * On refresh.
		 */
		void onRefresh();
	}
	
	/** Simple Listener that waits for the first layout so the header can be hidden by its measured height */
	private class PTROnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		
		@Override
		public void onGlobalLayout() {
			int initialHeaderHeight = header.getHeight();
			if (initialHeaderHeight > 0)
			{
				measuredHeaderHeight = initialHeaderHeight;
				// A refresh started before first layout keeps the header visible.
				if (measuredHeaderHeight > 0 && state != State.REFRESHING) {
	                setHeaderPadding(-measuredHeaderHeight - 20);
				}
			}
			// make sure we don't leak the observer 
			header.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
		}
	}

	/**
	 * The Enum State.
	 */
	private enum State {
		
		/** When the UI is in a state which causes the header to pull down */
		PULL_TO_REFRESH,
		
		/** When the UI is in a state which causes the header to pull down further so that a refresh is triggered */
		RELEASE_TO_REFRESH,
		
		/** When the UI is currently refreshing, caused by a pull gesture */
		REFRESHING
	}
	// bounce back when a gesture is released
	/**
	 * The Class BounceAnimation.
	 */
	private class BounceAnimation extends Animation {
		
		/** The layout params. */
		MarginLayoutParams layoutParams = (MarginLayoutParams) header.getLayoutParams();
		
		/** The initial padding. */
		int initialPadding = layoutParams.topMargin;
		
		/** The distance from the initial padding to the destination. */
		int delta;
		
		/**
		 * Instantiates a new bounce animation.
		 *
		 * @param destHeight the destination padding of the header
		 */
		public BounceAnimation(int destHeight) {
			// Example: margin 60 and header height 80 give destHeight -80 and delta -140. At
			// interpolatedTime 0.5 the margin is -10.
			delta = destHeight - initialPadding;
		}
	
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			setHeaderPadding((int) (initialPadding + (delta * interpolatedTime)));
			super.applyTransformation(interpolatedTime, t);
		}
	}
	
	public void setFloatingView(View floatingView, int height) {
		this.floatingView = floatingView;
		this.floatingViewHeight = height;
		// Top padding on the header container reserves room for the floating view. setContent must
		// already have run, because it creates headerContainer.
		headerContainer.setPadding(0, floatingViewHeight, 0, 0);
	}
	
	@Override
	public void addView(View child)
	{
		super.addView(child);
	}
	
	GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Velocities are in pixels per second. A fast upward fling hides the floating view; a
			// fast downward fling shows it. floatingView is non-null here because the detector is
			// only fed when one is set.
			if (velocityY < -1200) {
				floatingView.setVisibility(View.GONE);
				headerContainer.setPadding(0, 0, 0, 0);
			}
			
			if (velocityY > 1200) {
				showFloatingView();
			}
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {

			return false;
		}
	};
	
	private boolean mScrollingList = true;
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		
		boolean ret = false;
		// While refresh is locked, the event is never dispatched to children, so the content
		// cannot scroll.
		if(lockScrollWhileRefreshing && state == State.REFRESHING) {
			ret = super.onInterceptTouchEvent(event);
		} else {
			if (floatingView != null) {
				gestureDetector.onTouchEvent(event);
			}
			switch (event.getAction()) {
			
			case MotionEvent.ACTION_DOWN:
				mScrollingList = true;
				if(isScrollViewReachTop()){
					previousY = event.getY();
				}else{
					// -1 means no pull is being tracked. Tracking starts only if the content is at
					// its top on touch down.
					previousY = -1;
				}
				firstY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:{
				
				if( previousY != -1 && (state == State.RELEASE_TO_REFRESH || isScrollViewReachTop())){
					switch (state) {
					case RELEASE_TO_REFRESH:
						setState(State.REFRESHING);
						// setState calls the listener first; the header then slides back to
						// hidden.
						bounceBackHeader();
						break;
					case PULL_TO_REFRESH:
						resetHeader();
						break;
					default:
						break;
					}
				}
			}break;
			case MotionEvent.ACTION_MOVE:{
				if (previousY != -1) {
					float y = event.getY();
					float diff = 0;
					diff = y - previousY;
					
					// less sensitive to detect gesture
					if (Math.abs(y - firstY) < mTouchSlop) {
						break;
					}
					
					int topPad = headerContainer.getPaddingTop();
					
					// move the floating view while the header is hidden and the floating view can still move that way
					if (floatingView != null && headerPadding == -header.getHeight()
							&& !(diff > 0 && topPad == floatingViewHeight)
							&& !(diff < 0 && topPad == 0)) {
						topPad += diff;
						topPad = Math.max(0, topPad);
						// The padding is clamped to 0..floatingViewHeight. Example: height 100,
						// padding 90 and diff 25 give 100.
						topPad = Math.min(floatingViewHeight, topPad);
						headerContainer.setPadding(0, topPad, 0, 0);
						
						MarginLayoutParams mlp = (MarginLayoutParams) floatingView.getLayoutParams();
						
						mScrollingList = false;
						previousY = y;
						
						floatingView.setVisibility(View.VISIBLE);
						
						// A fully shown floating view is left as is while the finger keeps moving
						// down.
						if (mlp.topMargin == 0 && diff > 0)
							break;
						// Example: padding 40 and height 100 give a margin of -60, so the view
						// slides in step with the padding.
						mlp.topMargin = -floatingViewHeight + topPad;
						floatingView.setLayoutParams(mlp);
						break;
					}
					if (diff > 0) {
						// slowly increase the pull amount
						diff = diff / PULL_RESISTANCE;
					}
						previousY = y;
	
					// calculate new padding, retaining padding constraints
					int newHeaderPadding = Math.max(headerPadding + Math.round(diff), -header.getHeight());
					
					// keep the header from being pulled past its top while refreshing
					if (!lockScrollWhileRefreshing && state == State.REFRESHING && newHeaderPadding > 0)
					{
						newHeaderPadding = 0;
					}
					
					setHeaderPadding(newHeaderPadding);
					
					// padding > 0 means the view has been pulled down past threshold
					if (state == State.PULL_TO_REFRESH && headerPadding > 0) {
						setState(State.RELEASE_TO_REFRESH);
						image.clearAnimation();
						image.startAnimation(flipAnimation);
					// padding < 0 means the view has not been pulled down far enough
					} else if (state == State.RELEASE_TO_REFRESH && headerPadding < 0) {
						setState(State.PULL_TO_REFRESH);
						image.clearAnimation();
						image.startAnimation(reverseFlipAnimation);
					}
					
					// List scrolling resumes only when the header is hidden and the floating view
					// is collapsed. Tracking then stops until the content reaches its top again.
					mScrollingList = (headerPadding == -header.getHeight() && headerContainer.getPaddingTop() == 0);
					if (mScrollingList) {
						previousY = -1;
					}
				}else{
					if(isScrollViewReachTop()){
						previousY = event.getY();
					}
				}
				break;
			}
			default:
				break;
			}
			
			if (!mScrollingList) {
				// During a pull, children get no events. The pressed state is cleared so that no
				// row stays highlighted.
				clearPressedState(this);
			}else{
				ret = super.dispatchTouchEvent(event);	
			}
		}
		return ret;
	}
	
	public void showFloatingView() {
		if (floatingView != null) {
			MarginLayoutParams mlp = (MarginLayoutParams) floatingView.getLayoutParams();
			mlp.topMargin = 0;
			floatingView.setLayoutParams(mlp);
			
			floatingView.setVisibility(View.VISIBLE);
			headerContainer.setPadding(0, floatingViewHeight, 0, 0);
		}
	}
	
	/**
	 * Depth-first search that clears the first pressed view it finds and stops there. Returns
	 * whether one was cleared.
	 */
	private static boolean clearPressedState (ViewGroup vg)
	{
		if (!vg.isPressed())
		{
			boolean done = false;
			for (int i = 0, n = vg.getChildCount(); i < n; ++i)
			{
				View child = vg.getChildAt(i);
				if (child.isPressed())
				{
					child.setPressed(false);
					done = true;
					break;
				}
				if (child instanceof ViewGroup)
				{
					if (done = clearPressedState((ViewGroup)child))
					{
						break;
					}
				}
			}
			return done;
		} else {
			vg.setPressed(false);
			return true;
		}
	}
}
