/*
 * Runs one pass of order-status polling each time the service is started. A background task
 * fetches the signed-in member's current orders for the franchise and compares each order's status
 * with the last status stored in that member's SharedPreferences file, posting a notification when
 * a status has changed. Stored orders that the server no longer returns are removed from storage.
 * Those last seen as "Ordered" are looked up one by one, and a declined notice is posted if the
 * lookup fails or reports "Declined". When the task finishes, the service stops itself.
 */
package au.com.mivonix.franchise;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.WebServices;
import au.com.mivonix.franchise.webservices.objects.AppOrder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PollerService extends Service {

    private static final String TAG = "PollerService";
    /**
     * Set in onStart before the task is executed, then read from the task's background thread.
     */
    private NoQ noq;

    /**
     * One task instance per service instance; an AsyncTask can be executed only once, so a second
     * onStart on the same instance throws IllegalStateException from execute, which onStart
     * catches and logs.
     */
    AsyncTask<Void, Void, Void> pollingTask = new AsyncTask<Void, Void, Void>() {

        @Override
        protected Void doInBackground(Void... param) {
            Log.i(TAG, "Background task running");

            // A null response means no member is signed in, so nothing stored is read or removed.
            if (noq.getAuthenticateUserResponse() == null) {
                noq.unsetPoller(PollerService.this);
            } else {

                // One preferences file per member email; each key is an order id and each value is
                // the last status seen for it.
                SharedPreferences preferences = getSharedPreferences("OrderStatuses" + noq.getAuthenticateUserResponse().getMember().getEmail(), MODE_PRIVATE);
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // Pin and email are wrapped in literal double quotes, while franchiseId is sent
                // bare.
                params.add(new BasicNameValuePair("userPin", "\"" + noq.getAuthenticateUserResponse().getMember().getPin() + "\""));
                params.add(new BasicNameValuePair("email", "\"" + noq.getAuthenticateUserResponse().getMember().getEmail() + "\""));
                params.add(new BasicNameValuePair("franchiseId", String.valueOf(AppConfig.FRANCHISE_ID)));

                String res = null;
                try {
                    // On IOException res stays null, so the pass ends with no change to storage.
                    res = (String) WebServices.httpGet("GetCurrentOrdersForFranchise", params);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                if (res != null) {
                    Log.i(TAG, "JSON Reponse: " + res.toString());
                    JsonParser parser = new JsonParser();
                    JsonObject jsonObject = parser.parse(res.toString()).getAsJsonObject();
                    // The order list is read from the "d" member of the response object.
                    JsonArray orders = jsonObject.getAsJsonArray("d");
                    // Used as the set of stored ids not yet matched: each id found in the server
                    // list is removed from it below, so only stale ids remain when the loop ends.
                    Map<String, ?> ordersStatusPreferences = preferences.getAll();

                    // An empty list unsets the poller, but removeUnavailableOrders still runs
                    // afterwards, so every stored id is treated as gone.
                    if (orders.size() == 0) {
                        noq.unsetPoller(PollerService.this);
                    } else {

                        for (JsonElement order : orders) {
                            JsonObject appOrder = order.getAsJsonObject();
                            String id = appOrder.get("Id").getAsString();
                            String status = appOrder.get("Status").getAsString();

                            // The first time an id is seen, its status is stored without a
                            // notification.
                            if (!ordersStatusPreferences.containsKey(id)) {
                                preferences.edit().putString(id, status).commit();
                            } else if (!ordersStatusPreferences.get(id).equals(status)) {

                                // Example: stored "Ordered" and server "Ready" means the store
                                // becomes "Ready" and one notification is posted.
                                preferences.edit().putString(id, status).commit();

                                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                Notification notification = new Notification(R.drawable.ic_stat_notification, "NoQ Order Status Change", System.currentTimeMillis());
                                notification.flags = Notification.FLAG_AUTO_CANCEL;
                                notification.defaults = Notification.DEFAULT_ALL;

                                Context context = getApplicationContext();
                                Intent notificationIntent = new Intent(PollerService.this,
                                        ShowOrderActivity.class);
                                // The id is parsed as an int, so a non-numeric id throws
                                // NumberFormatException.
                                notificationIntent.putExtra("orderId", Integer.parseInt(id));
                                notificationIntent.putExtra("fromNotification", true);
                                // Request code 0 with FLAG_UPDATE_CURRENT reuses one
                                // PendingIntent, so its extras are replaced by the most recent
                                // order id.
                                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);

                                notification.setLatestEventInfo(context, "Order status changed",
                                        appOrder.get("StatusDescription").getAsString(), contentIntent);
                                // A fixed notification id means a later change replaces the
                                // earlier notification instead of adding a second one.
                                mNotificationManager.notify(NoQ.ORDER_STATUS_NOTIFICATION, notification);

                            }

                            ordersStatusPreferences.remove(id);
                        }

                    }

                    // orders left here are no longer in the server's current list
                    removeUnavailableOrders(ordersStatusPreferences);
                }
            }
            return null;
        }

        // Receives the ids left unmatched by the current order list and deletes each from the
        // stored statuses, reopening the same per-member file.
        private void removeUnavailableOrders(Map<String, ?> ordersStatusPreferences) {
            SharedPreferences preferences = getSharedPreferences("OrderStatuses" + noq.getAuthenticateUserResponse().getMember().getEmail(), MODE_PRIVATE);
            if (ordersStatusPreferences.size() > 0) {

                SharedPreferences.Editor editor = preferences.edit();
                for (String key : ordersStatusPreferences.keySet()) {
                    // Only orders last stored as "Ordered" get a follow-up lookup; any other
                    // status is simply dropped.
                    if (ordersStatusPreferences.get(key).equals("Ordered")) {
                        editor.remove(key);
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("userPin", "\"" + noq.getAuthenticateUserResponse().getMember().getPin() + "\""));
                        params.add(new BasicNameValuePair("email", "\"" + noq.getAuthenticateUserResponse().getMember().getEmail() + "\""));
                        params.add(new BasicNameValuePair("orderId", key + ""));

                        AppOrder resOrder = null;
                        try {
                            // Any response that is not an AppOrder leaves resOrder null.
                            Object response = WebServices.httpGet("GetOrder", params, AppOrder.class);
                            if (response instanceof AppOrder) {
                                resOrder = (AppOrder) response;
                            }
                        } catch (IOException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }

                        // A failed lookup counts the same as a "Declined" status.
                        if (resOrder == null || resOrder.getStatus().equals("Declined")) {

                            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            Notification notification = new Notification(R.drawable.ic_stat_notification, "NoQ Order Declined", System.currentTimeMillis());
                            notification.flags = Notification.FLAG_AUTO_CANCEL;
                            notification.defaults = Notification.DEFAULT_ALL;

                            Context context = getApplicationContext();
                            Intent notificationIntent = new Intent(PollerService.this,
                                    ShowOrderActivity.class);
                            notificationIntent.putExtra("orderId", Integer.parseInt(key));
                            notificationIntent.putExtra("fromNotification", true);
                            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);

                            notification.setLatestEventInfo(context, "Order status changed",
                                    "Click to check status", contentIntent);
                            // Uses a different notification id from status changes, so the two
                            // kinds of notice do not replace each other.
                            mNotificationManager.notify(NoQ.ORDER_DECLINED_NOTIFICATION, notification);
                        }
                    } else {
                        Log.i(TAG, "Order no longer in current orders list. Order no:  "
                                + key);
                        editor.remove(key);
                    }
                }
                // All removals are written in a single commit.
                editor.commit();
            }

        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d(TAG, "Stopping polling service");
            // Stops the service after each pass; the service does not repeat the poll on its own.
            stopSelf();
        }
    };

    @Override
    public void onStart(Intent intent, int startId) {
        Log.i(TAG, "Poller service started");
        // The application object must be a NoQ, and this must run before the task reads noq.
        noq = (NoQ) getApplication();
        try {
            pollingTask.execute();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service does not support binding.
        return null;
    }
}
