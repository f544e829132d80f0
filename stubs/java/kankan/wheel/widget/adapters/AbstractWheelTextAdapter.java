/*
 * Stand-in replacement for the android-wheel library's AbstractWheelTextAdapter
 * (kankan.wheel.widget.adapters), written for this project because the original library is not
 * served by any package registry these machines reach.
 *
 * What it does: builds one view per wheel item. With an item layout resource it inflates that
 * layout and puts getItemText(index) into the TextView with the item text resource id (or into the
 * layout's root when that is a TextView and no text id is given). With NO_RESOURCE as the item
 * layout it makes a plain centred TextView, styled with setTextSize.
 * What it does not do: no data-change observers, no empty-item views, no text colour settings.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {

	/** No resource: as item layout, a plain TextView is made; as text id, the root view is used. */
	public static final int NO_RESOURCE = 0;

	private static final int DEFAULT_TEXT_SIZE_SP = 24;
	private static final int DEFAULT_PADDING_DP = 6;

	protected Context context;
	protected LayoutInflater inflater;
	protected int itemResourceId;
	protected int itemTextResourceId;
	private int textSize = DEFAULT_TEXT_SIZE_SP;

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.itemResourceId = itemResource;
		this.itemTextResourceId = itemTextResource;
		this.inflater = LayoutInflater.from(context);
	}

	/** Number of items in the wheel. */
	public abstract int getItemsCount();

	/** Text shown for the item at index. */
	protected abstract CharSequence getItemText(int index);

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	/** Text size in sp for the TextViews this adapter makes itself (NO_RESOURCE item layout). */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	/**
	 * Returns the view for the item at index, reusing convertView when given, or null when index is
	 * out of range.
	 */
	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		View view = convertView;
		if (view == null) {
			view = createView(parent);
		}
		TextView textView = findTextView(view);
		if (textView != null) {
			CharSequence text = getItemText(index);
			textView.setText(text == null ? "" : text);
			if (itemResourceId == NO_RESOURCE) {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			}
		}
		return view;
	}

	private View createView(ViewGroup parent) {
		// In this stub, NO_RESOURCE as the item layout gives a plain TextView. In android-wheel it
		// gives no view at all, and TEXT_VIEW_ITEM_RESOURCE is what asks for the plain TextView.
		if (itemResourceId != NO_RESOURCE) {
			return inflater.inflate(itemResourceId, parent, false);
		}
		TextView textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(Color.BLACK);
		textView.setLines(1);
		int padding = (int) (DEFAULT_PADDING_DP * context.getResources().getDisplayMetrics().density);
		textView.setPadding(padding, padding, padding, padding);
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return textView;
	}

	private TextView findTextView(View view) {
		if (itemTextResourceId == NO_RESOURCE) {
			return view instanceof TextView ? (TextView) view : null;
		}
		View found = view.findViewById(itemTextResourceId);
		return found instanceof TextView ? (TextView) found : null;
	}
}
