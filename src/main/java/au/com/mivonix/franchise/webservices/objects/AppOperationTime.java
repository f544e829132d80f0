package au.com.mivonix.franchise.webservices.objects;

/**
 * A time window within one day. Start and End are HHMM integers, so 1430 means 14:30; an End
 * earlier than Start is read by the callers as a window that runs past midnight.
 */
public class AppOperationTime {

	/**
	 * HHMM: 930 is 09:30. A window from 2200 to 200 crosses midnight.
	 */
	private int Start;
	private int End;

	public AppOperationTime() {

	}

	public int getStart() {
		return Start;
	}

	public void setStart(int start) {
		this.Start = start;
	}

	public int getEnd() {
		return End;
	}

	public void setEnd(int end) {
		this.End = end;
	}

}
