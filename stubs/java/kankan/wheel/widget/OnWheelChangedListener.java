/*
 * Stand-in replacement for the android-wheel library's OnWheelChangedListener (kankan.wheel.widget),
 * written for this project because the original library is not served by any package registry
 * these machines reach. Called by this project's WheelView when its current item changes.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	/**
	 * Called when the wheel's current item changes.
	 *
	 * @param wheel the wheel whose item changed
	 * @param oldValue the previous current item
	 * @param newValue the new current item
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
