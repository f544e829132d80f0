/*
 * Callback contract: receives a background result by request code, and supplies a dialog.
 */
package com.github.dorletia;

import android.app.Dialog;

public interface AsyncCaller {
	public void onBackgroundTaskCompleted(final int requestCode, final Object responseObject);
	public Dialog getDialog();
}
