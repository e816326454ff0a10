/*
 * Stand-in for android-wheel's WheelView (the android-wheel library is not served by any registry
 * here). A small working wheel: a vertical column of visibleItems rows taken from the adapter,
 * centred on the current item, whose row is highlighted. Dragging the column up or down moves the
 * current item a row per row height; tapping a row makes it the current item. Changing listeners
 * hear of every change. (The project's R.styleable.WheelView centerDrawable is not read.)
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * Extends LinearLayout and holds the rows as its own children, where android-wheel's WheelView
 * extends View and lays out and draws an internal item layout itself.
 */
public class WheelView extends LinearLayout {
	private WheelViewAdapter adapter;
	private int visibleItems = 5;
	private int currentItem = 0;
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private Paint centerPaint = new Paint();
	private int touchSlop;
	private float downY;
	private int downItem;
	private boolean dragging;

	// A tapped row becomes the current item.
	private OnClickListener rowClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int slot = indexOfChild(v);
			if (slot >= 0)
				setCurrentItem(currentItem - visibleItems / 2 + slot);
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		centerPaint.setColor(0x4433B5E5);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		this.adapter = adapter;
		// Rows made by the old adapter are not reused by the new one.
		removeAllViews();
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (currentItem >= count)
			currentItem = Math.max(0, count - 1);
		refresh();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		removeAllViews();
		refresh();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** An index outside the adapter's items is ignored. */
	public void setCurrentItem(int index) {
		if (adapter == null || index < 0 || index >= adapter.getItemsCount() || index == currentItem)
			return;
		int old = currentItem;
		currentItem = index;
		refresh();
		for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners))
			l.onChanged(this, old, currentItem);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	// Binds the visibleItems rows around the current item; rows before the first item or past the
	// last keep their height but stay blank.
	private void refresh() {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) {
			removeAllViews();
			return;
		}
		int first = currentItem - visibleItems / 2;
		for (int slot = 0; slot < visibleItems; slot++) {
			int index = first + slot;
			boolean valid = index >= 0 && index < count;
			View old = slot < getChildCount() ? getChildAt(slot) : null;
			View row = adapter.getItem(valid ? index : 0, old, this);
			if (row != old) {
				if (old != null)
					removeViewAt(slot);
				addView(row, slot, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				row.setOnClickListener(rowClick);
			}
			row.setVisibility(valid ? VISIBLE : INVISIBLE);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		View center = getChildAt(visibleItems / 2);
		if (center != null)
			canvas.drawRect(0, center.getTop(), getWidth(), center.getBottom(), centerPaint);
		super.dispatchDraw(canvas);
	}

	// A drag that passes the touch slop is taken from the rows and turns the wheel.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			downItem = currentItem;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getY() - downY) > touchSlop)
				dragging = true;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			downItem = currentItem;
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getY() - downY) > touchSlop)
				dragging = true;
			View row = getChildAt(0);
			if (dragging && row != null && row.getHeight() > 0) {
				int steps = (int) ((downY - ev.getY()) / row.getHeight());
				int count = adapter.getItemsCount();
				setCurrentItem(Math.max(0, Math.min(count - 1, downItem + steps)));
			}
			return true;
		// Lifting the finger only ends the drag, with no fling and no settling animation, where
		// the library's wheel flings on and then scrolls to the nearest row.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
