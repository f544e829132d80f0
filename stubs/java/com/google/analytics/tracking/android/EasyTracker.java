/*
 * Stand-in replacement for Google Analytics' EasyTracker (com.google.analytics.tracking.android),
 * written for this project because the original SDK is not served by any package registry these
 * machines reach.
 *
 * What it does: provides getInstance(Context), activityStart(Activity) and activityStop(Activity),
 * the only members the app calls. What it does not do: it tracks nothing and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

	private static final EasyTracker INSTANCE = new EasyTracker();

	private EasyTracker() {
	}

	public static EasyTracker getInstance(Context context) {
		return INSTANCE;
	}

	/**
	 * Ignores the context, unlike Google Analytics, which needs it.
	 */
	public void activityStart(Activity activity) {
		// Nothing is tracked.
	}

	public void activityStop(Activity activity) {
		// Nothing is tracked.
	}
}
