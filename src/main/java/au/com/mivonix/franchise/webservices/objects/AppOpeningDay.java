/*
 * Holds one day's opening and ordering times, and prints the opening hours as text.
 */
package au.com.mivonix.franchise.webservices.objects;

public class AppOpeningDay {

	private int Day;
	private AppOperationTime Open;
	private AppOperationTime Order;

	public int getDay() {
		return Day;
	}

	public void setDay(int day) {
		this.Day = day;
	}

	public AppOperationTime getOpen() {
		return Open;
	}

	public void setOpen(AppOperationTime open) {
		this.Open = open;
	}

	public AppOperationTime getOrder() {
		return Order;
	}

	public void setOrder(AppOperationTime order) {
		this.Order = order;
	}

	/**
	 * Day indexes the array, 0 for Sunday up to 6 for Saturday. Day 1 gives "Monday : ", then the
	 * open start, " to ", the open end and " hrs". A Day outside 0–6 throws
	 * ArrayIndexOutOfBoundsException, and a null Open throws NullPointerException. The Order times
	 * are not used.
	 */
	public String toString() {
		String[] strDays = new String[] { "Sunday", "Monday", "Tuesday",
				"Wednesday", "Thursday", "Friday", "Saturday" };

		return strDays[Day] + " : " + getOpen().getStart() + " to "
				+ getOpen().getEnd() + " hrs";
	}
}
