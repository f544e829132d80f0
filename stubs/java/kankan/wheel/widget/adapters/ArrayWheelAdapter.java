/*
 * Stand-in replacement for the android-wheel library's ArrayWheelAdapter
 * (kankan.wheel.widget.adapters), written for this project because the original library is not
 * served by any package registry these machines reach.
 *
 * What it does: shows an array's elements (their toString()) as plain TextView items.
 * What it does not do: custom item layouts (use AbstractWheelTextAdapter for that).
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context, NO_RESOURCE, NO_RESOURCE);
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}

	@Override
	protected CharSequence getItemText(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		T item = items[index];
		return item == null ? "" : item.toString();
	}
}
