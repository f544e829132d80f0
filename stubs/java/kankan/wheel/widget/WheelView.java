/*
 * Stand-in replacement for the android-wheel library's WheelView (kankan.wheel.widget), written
 * for this project because the original library is not served by any package registry these
 * machines reach.
 *
 * What it does: a vertical LinearLayout usable from layout XML that shows `visibleItems` item views
 * from its adapter stacked around the current item (the current one in the middle, selected and
 * fully opaque, the others faded). setCurrentItem changes the current item and tells the changing
 * listeners onChanged(wheel, old, new). Dragging up or down moves one item per item height,
 * calling the scrolling listeners when the drag starts and ends; tapping a faded item selects it.
 * What it does not do: no fling or snapping animation, no cyclic wheels, no drawn shadows or
 * centre frame.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends LinearLayout {

	private static final int DEFAULT_VISIBLE_ITEMS = 5;
	private static final float FADED_ALPHA = 0.4f;
	private static final int FALLBACK_ITEM_HEIGHT_DP = 36;

	private AbstractWheelTextAdapter viewAdapter;
	private int visibleItems = DEFAULT_VISIBLE_ITEMS;
	private int currentItem = 0;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	/** Item index shown in each child slot, -1 for a blank slot. */
	private int[] slotItems = new int[0];

	private final int touchSlop;
	private float startY;
	private float lastY;
	private boolean dragging;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setVisibleItems(int count) {
		// A count below 1 becomes 1 in this stub; android-wheel's setVisibleItems stores the count
		// as given.
		visibleItems = Math.max(1, count);
		rebuildItems();
	}

	/**
	 * Shows the items of adapter. A current item past the new adapter's end is moved to its last item
	 * (0 when it is empty) without telling the listeners.
	 */
	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		viewAdapter = adapter;
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
		}
		rebuildItems();
	}

	public AbstractWheelTextAdapter getViewAdapter() {
		return viewAdapter;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Makes index the current item and tells the changing listeners. Does nothing without an
	 * adapter, with an empty adapter, for an index out of range, or for the current index.
	 */
	public void setCurrentItem(int index) {
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return;
		}
		if (index < 0 || index >= viewAdapter.getItemsCount() || index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		rebuildItems();
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, old, index);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		if (listener != null) {
			changingListeners.add(listener);
		}
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		if (listener != null) {
			scrollingListeners.add(listener);
		}
	}

	private void rebuildItems() {
		removeAllViews();
		int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
		if (count == 0) {
			slotItems = new int[0];
			return;
		}
		slotItems = new int[visibleItems];
		int first = currentItem - visibleItems / 2;
		for (int slot = 0; slot < visibleItems; slot++) {
			int index = first + slot;
			View view;
			if (index >= 0 && index < count) {
				view = viewAdapter.getItem(index, null, this);
				slotItems[slot] = index;
			} else {
				// A blank slot keeps the current item centred; it copies item 0 so it has an item's height.
				view = viewAdapter.getItem(0, null, this);
				if (view != null) {
					view.setVisibility(View.INVISIBLE);
				}
				slotItems[slot] = -1;
			}
			if (view == null) {
				view = new View(getContext());
				view.setVisibility(View.INVISIBLE);
				slotItems[slot] = -1;
			}
			boolean current = index == currentItem;
			view.setSelected(current);
			view.setAlpha(current ? 1f : FADED_ALPHA);
			addView(view);
		}
	}

	private float itemHeight() {
		for (int i = 0; i < getChildCount(); i++) {
			int h = getChildAt(i).getHeight();
			if (h > 0) {
				return h;
			}
		}
		if (getHeight() > 0 && visibleItems > 0) {
			return (float) getHeight() / visibleItems;
		}
		return FALLBACK_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return super.onTouchEvent(event);
		}
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = y;
			lastY = y;
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(y - startY) > touchSlop) {
				dragging = true;
				ViewParent parent = getParent();
				if (parent != null) {
					parent.requestDisallowInterceptTouchEvent(true);
				}
				for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
					listener.onScrollingStarted(this);
				}
			}
			if (dragging) {
				float h = itemHeight();
				int steps = (int) ((y - lastY) / h);
				if (steps != 0) {
					lastY += steps * h;
					// Dragging down brings earlier items into the middle.
					int target = Math.max(0, Math.min(viewAdapter.getItemsCount() - 1, currentItem - steps));
					setCurrentItem(target);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				finishDrag();
			} else {
				int index = itemAt(y);
				if (index >= 0) {
					setCurrentItem(index);
				}
				performClick();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				finishDrag();
			}
			return true;
		default:
			return true;
		}
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	private void finishDrag() {
		dragging = false;
		for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
			listener.onScrollingFinished(this);
		}
	}

	private int itemAt(float y) {
		for (int i = 0; i < getChildCount() && i < slotItems.length; i++) {
			View child = getChildAt(i);
			if (y >= child.getTop() && y < child.getBottom()) {
				return slotItems[i];
			}
		}
		return -1;
	}
}
