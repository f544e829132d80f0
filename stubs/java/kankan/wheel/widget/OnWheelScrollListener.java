/*
 * Stand-in replacement for the android-wheel library's OnWheelScrollListener (kankan.wheel.widget),
 * written for this project because the original library is not served by any package registry
 * these machines reach. This project's WheelView calls it when a drag on the wheel starts and ends.
 */
package kankan.wheel.widget;

public interface OnWheelScrollListener {
	/** Called when the user starts dragging the wheel. */
	void onScrollingStarted(WheelView wheel);

	/** Called when the user stops dragging the wheel. */
	void onScrollingFinished(WheelView wheel);
}
