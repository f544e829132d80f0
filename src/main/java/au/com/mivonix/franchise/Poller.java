/*
 * Reacts to every broadcast it receives by logging it and starting PollerService with a fresh
 * intent that carries none of the received extras.
 */
package au.com.mivonix.franchise;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Poller extends BroadcastReceiver
    {
        private final String TAG = "Poller";
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i(TAG, "Poller broadcastintent received");
            Intent myIntent = new Intent(context, PollerService.class);
            context.startService(myIntent);
        }
}
