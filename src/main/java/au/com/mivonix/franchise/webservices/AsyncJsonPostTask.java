/*
 * Runs a web service POST off the UI thread while a progress dialog shows, mirroring the GET task.
 * doInBackground passes params to WebServices.httpPost. A null reply, or a thrown IOException, is
 * returned as an IOException value rather than thrown. onPostExecute then dismisses the dialog and
 * routes the result by type to onExceptionResponse or onBackgroundTaskCompleted. The dialog is
 * only created in onPreExecute, which AsyncTask runs before the later steps.
 */
package au.com.mivonix.franchise.webservices;

import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.NoQMenu;
import au.com.mivonix.franchise.NoQProgressDialog;

import java.io.IOException;

public class AsyncJsonPostTask extends AsyncTask<Object, Void, Object> {

    static final String TAG = "AsyncJsonPostTask";

    private NoQMenu activity;
    private Dialog dialog;
    private int requestCode = 0;

    public AsyncJsonPostTask(NoQMenu activity) {
        this.activity = activity;
    }

    public AsyncJsonPostTask(NoQMenu activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    protected void onPreExecute() {
        this.dialog = new NoQProgressDialog(this.activity, R.drawable.loading_logo);
        this.dialog.show();

    }

    @Override
    protected Object doInBackground(Object... params) {
        Object o;
        try {
            o = WebServices.httpPost(params);
            if (o == null) {
                o = new IOException("Webservice returned null");
            }
            return o;
        } catch (IOException ex) {
            // Logs the message and stack trace before handing the exception to the UI thread as
            // the task's result.
            Log.e(TAG, ex.getMessage(), ex);
            return ex;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        dialog.dismiss();

        // The result's type, not a flag, decides the callback, so a successful reply must never
        // itself be an IOException.
        if (IOException.class.isInstance(result)) {
            activity.onExceptionResponse((IOException) result);
        } else {
            activity.onBackgroundTaskCompleted(requestCode, result);
        }
    }
}
