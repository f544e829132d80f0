/*
 * Runs a web service GET off the UI thread and reports the outcome to a NoQMenu activity.
 * onPreExecute shows a progress dialog. doInBackground hands its params straight to
 * WebServices.httpGet. onPostExecute dismisses that dialog and sends an IOException result to
 * onExceptionResponse, and any other result to onBackgroundTaskCompleted.
 */
package au.com.mivonix.franchise.webservices;

import android.app.Dialog;
import android.os.AsyncTask;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.NoQMenu;
import au.com.mivonix.franchise.NoQProgressDialog;

import java.io.IOException;

public class AsyncJsonGetTask extends AsyncTask<Object, Void, Object>{

	static final String TAG = "AsyncJsonGetTask";
	
	private NoQMenu activity;
	private Dialog dialog;
	/**
	 * Stays 0 under the one-argument constructor. It is passed back unchanged so the activity can
	 * tell which request finished.
	 */
	private int requestCode = 0;
	
	public AsyncJsonGetTask(NoQMenu activity) {
        this.activity = activity;
    }
	
	public AsyncJsonGetTask(NoQMenu activity, int requestCode) {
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
		try{
			o = WebServices.httpGet(params);
			// A null reply becomes an IOException, so the activity gets it through its failure
			// callback instead of as a null result.
			if(o == null){
				o = new IOException("Webservice returned null");
			}
			
			return o;
		} catch(IOException ex){
			return ex;
		}
	}
	
	

	@Override
	protected void onPostExecute(Object result)
	{
		dialog.dismiss();
		
		if(IOException.class.isInstance(result)) {
			activity.onExceptionResponse((IOException)result);
		} else {
			activity.onBackgroundTaskCompleted(requestCode, result);
		}			
		
	}

	
	
}
