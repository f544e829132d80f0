/*
 * Shows the order-time screen for one store's cart. It first finds the store in the application's
 * store list, then in the temporary store, and otherwise requests it with a "GetStore" web call.
 * It then displays the store, the cart total and the earliest order time, which is the longest
 * item prep time plus the store's extra prep time, moved into the store's order window. Accepting
 * that time, or picking another one in WheelDatePicker, leads to address verification when the
 * delivery flag is set, then to a card-expiry check that opens either UpdateCreditCard or
 * PinVerificationActivity. The recTime field is shared by all these steps and is set by showLayout
 * before any click handler or result can use it.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppMember;
import au.com.mivonix.franchise.webservices.objects.AppOpeningDay;
import au.com.mivonix.franchise.webservices.objects.AppOperationTime;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VerifyOrderActivity extends NoQMenu {
    private static final String TAG = "VerifyOrderActivity";
    /**
     * Application object that holds the store list, carts, the signed-in member and the image
     * loader.
     */
    private NoQ noq;
    /**
     * storeId comes from the "storeId" intent extra and is 0 when the extra is absent;
     * totalOrderPrepTime is in minutes.
     */
    private int storeId, totalOrderPrepTime;
    private AppStore currentStore;
    /**
     * Chosen order time. It stays null until showLayout runs, and the date picker result later
     * overwrites it in place.
     */
    private Calendar recTime;
    /**
     * Request codes: 30 comes back through onActivityResult from the picker, and 10 comes back
     * through onBackgroundTaskCompleted from AsyncJsonGetTask.
     */
    private static final int REQUEST_CODE_DATE_PICKER = 30;
    private static final int REQUEST_CODE_GET_STORE = 10;
    static final int SUGGESTED_DAYS = 3;
    static final int DATESELECTOR = 101;
    static final int TIMESELECTOR = 102;
    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult.
     */
    static final int CREDIT_CARD_VERIFICATION = 201;
    static final int ADDRESS_VERIFICATION = 202;
    /**
     * Sends a click on the time through address verification and adds the delivery charge in
     * updateCart. It starts false and no shown code changes it.
     */
    boolean delivery = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verifyorder);

        storeId = getIntent().getIntExtra("storeId", 0);
        // Casts the application context, so the app's Application class must be NoQ.
        noq = (NoQ) getApplicationContext();

        Button myBackButton = (Button) this.findViewById(R.id.back);
        myBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        TextView headerText = (TextView) findViewById(R.id.viewDescription);
        headerText.setText("Order Time");

        // showLayout needs currentStore. When the lookup fails, the store is resolved first, and
        // showLayout may then run later from the background task callback.
        currentStore = noq.getStoreById(storeId);
        if (currentStore == null) {
            Log.i(TAG, "Store is null");
            checkIfStoreAvailable();
        } else {
            showLayout();
        }
    }

    /**
     * Uses the temporary store when there is one; otherwise it starts an asynchronous store
     * request and returns without drawing the layout.
     */
    private void checkIfStoreAvailable() {
        if (noq.getTempStore() != null) {
            currentStore = noq.getTempStore();
            showLayout();
        } else {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The id is sent wrapped in double quotes, so storeId 42 is sent as the text "42"
            // including its quote marks.
            params.add(new BasicNameValuePair("storeId", "\"" + storeId
                    + "\""));
            new AsyncJsonGetTask(this, REQUEST_CODE_GET_STORE).execute(
                    "GetStore", params, AppStore.class);
        }
    }

    /**
     * Fills the screen from currentStore and computes recTime, so currentStore must be non-null.
     */
    private void showLayout() {
        updateCart();

        ImageView storeImage = (ImageView) findViewById(R.id.ic_store);
        noq.getImageLoader().DisplayImage(currentStore.getLogoDetailsUrl(), this,
                storeImage);
        TextView storeName = (TextView) findViewById(R.id.storeName);
        storeName.setText(currentStore.getName());

        TextView storeAddress = (TextView) findViewById(R.id.storeDetails);
        storeAddress.setText(currentStore.getAddress());

        TextView recommendedTime = (TextView) findViewById(R.id.recommendedTime);
        TextView suggestOtherTime = (TextView) findViewById(R.id.selectTime);

        Log.i(TAG, "Max prep time: " + getMaxTime(noq.getCart(storeId))
                + ", Extra prep time: "
                + currentStore.getExtraPrepareTime()
                + ", Delivery Time: " + currentStore.getDeliveryTime());

        // Example: items with average prep times 5, 12 and 8 plus extra prep 10 give 12 + 10 = 22
        // minutes.
        totalOrderPrepTime = getMaxTime(noq.getCart(storeId))
                + currentStore.getExtraPrepareTime();
        // Null means no operating day was found within a week, so the screen closes instead of
        // showing a time.
        recTime = getRecommendedTime(totalOrderPrepTime);
        if (recTime == null) {
            Toast.makeText(this, "This store takes no orders on any day", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        recommendedTime.setText(formattedRecommendedDate(recTime));
        // A click on the recommended time accepts it unchanged.
        recommendedTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (delivery)
                    verifyDeliveryAddress();
                else
                    verifyCreditCard(null, false);
            }
        });

        suggestOtherTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(VerifyOrderActivity.this, WheelDatePicker.class);
                intent.putExtra("storeId", storeId);
                // The picker gets recTime as epoch milliseconds and builds its wheels from that
                // instant.
                intent.putExtra("recommendedTime", recTime.getTime().getTime());
                startActivityForResult(intent, REQUEST_CODE_DATE_PICKER);
            }
        });
    }

    /**
     * Builds labels such as "Today at 3:15 PM", "Tomorrow at 9:00 AM", or a weekday and day-month
     * form followed by the time. The format uses the default locale.
     */
    private CharSequence formattedRecommendedDate(Calendar cal) {
        String date;
        // The year is compared with the day of year, so 31 December to 1 January reads as "Tomorrow".
        Calendar today = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);

        if (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            date = "Today ";
        } else if (cal.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR)) {
            date = "Tomorrow ";
        } else {
            date = new SimpleDateFormat("E ',' dd-MMM ").format(cal.getTime());
        }

        SimpleDateFormat timeFormatter = new SimpleDateFormat("'at' h:mm a");
        date += timeFormatter.format(cal.getTime());

        return date;
    }

    /**
     * The address screen's result comes back under ADDRESS_VERIFICATION, which passes the returned
     * address on to verifyCreditCard.
     */
    protected void verifyDeliveryAddress() {
        Intent intent = new Intent(this, VerifyAddress.class);
        intent.putExtra("storeId", storeId);
        startActivityForResult(intent, ADDRESS_VERIFICATION );
    }

    /**
     * Decides from the stored card expiry whether the member must update the card before the PIN
     * step. Address extras are added only when delivery is set.
     */
    private void verifyCreditCard(String deliveryAddress, boolean saveAddress) {
        // A new random UUID is made on each call and is passed on as the "uUID" extra.
        String uUID = UUID.randomUUID().toString();
        // ccExpiry starts at the current instant. A member without a stored month keeps that
        // value, which lies before any future recTime, so the card screen opens.
        Calendar ccExpiry = Calendar.getInstance();
        AppMember user = noq.getAuthenticateUserResponse().getMember();

        // The month text needs at least two characters. Integer.parseInt throws
        // NumberFormatException on a month or year that is not numeric.
        if (user.getCCExpiryMonth() != null && user.getCCExpiryMonth().length() > 1) {
            ccExpiry.set(Calendar.DATE, 1);  //Neaten up the Calendar Object
            ccExpiry.set(Calendar.MONTH, Integer.parseInt(user.getCCExpiryMonth()));
            ccExpiry.set(Calendar.YEAR, Integer.parseInt(user.getCCExpiryYear()));
        }

        // The card screen opens when the expiry lies before the order time or no card number is
        // stored; otherwise the flow goes straight to PIN entry.
        if (ccExpiry.before(recTime) || user.getCCNumber() == null) {
            Log.d(TAG, "Credit card could not be verified");
            Intent intent = new Intent(this, UpdateCreditCard.class);
            intent.putExtra("memberGUID", user.getUserGuid());
            intent.putExtra("uUID", uUID);
            intent.putExtra("OrderDate", recTime.getTimeInMillis());
            intent.putExtra("storeId", storeId);
            intent.putExtra("delivery", delivery);
            intent.putExtra("saved_pin", noq.getAuthenticateUserResponse().getMember().getPin());
            if (delivery) {
                intent.putExtra("deliveryAddress", deliveryAddress);
                intent.putExtra("saveAddress", saveAddress);
            }
            startActivityForResult(intent, CREDIT_CARD_VERIFICATION );
        } else {
            Log.d(TAG, "Credit card seems valid");
            // Reuses this activity's own intent, so its existing extras carry over and only the
            // target class changes.
            Intent intent = getIntent();
            intent.setClass(this, PinVerificationActivity.class);
            intent.putExtra("pinEntryPrompt", "Enter PIN to send order to store");
            intent.putExtra("uUID", uUID);
            intent.putExtra("OrderDate", recTime.getTimeInMillis());
            intent.putExtra("storeId", storeId);
            intent.putExtra("delivery", delivery);
            intent.putExtra("saved_pin", noq.getAuthenticateUserResponse().getMember().getPin());
            if (delivery) {
                intent.putExtra("deliveryAddress", deliveryAddress);
                intent.putExtra("saveAddress", saveAddress);
            }
            // Started without a result, so this screen stays on the back stack.
            startActivity(intent);
        }
    }

    /**
     * Routes the picker, card and address results on to the next step of the order flow.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_DATE_PICKER:
                if (resultCode == RESULT_OK) {
                    // On RESULT_OK the picker must return data; a missing extra gives -1, one
                    // millisecond before the epoch.
                    Date selectedDate = new Date(data.getLongExtra("recommendedTime", -1));
                    // recTime is changed in place, so a later click on the recommended time also
                    // uses the picked time.
                    recTime.setTime(selectedDate);
                    Log.d(TAG, "Selected date: " + recTime.getTime().toLocaleString());
                    if (delivery)
                        verifyDeliveryAddress();
                    else
                        verifyCreditCard(null, false);
                }
                break;
            case CREDIT_CARD_VERIFICATION:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // The intent returned by the card screen is forwarded as is to PIN entry,
                        // so every extra it set is kept.
                        data.setClass(this, PinVerificationActivity.class);
                        data.putExtra("pinEntryPrompt", "Enter PIN to send order to store");
                        startActivity(data);
                    }
                } else {
                    Toast.makeText(this, "Credit card verification failed", Toast.LENGTH_SHORT).show();
                }
                break;
            case ADDRESS_VERIFICATION:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        Log.d(TAG, "Received address from VerifyAddress activity");
                        String deliveryAddress = data.getStringExtra("deliveryAddress");
                        boolean saveAddress = data.getBooleanExtra("saveAddress", false);
                        verifyCreditCard(deliveryAddress, saveAddress);
                    }
                } else {
                    Toast.makeText(this, "Delivery is not possible, consider selecting pickup option", Toast.LENGTH_SHORT).show();
                    // The screen restarts with its original intent: it finishes, then starts
                    // itself again.
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Builds the earliest pickup time: now plus the prep time, moved to the store's order window.
     * Returns null when the store has no operating day in the week.
     */
    private Calendar getRecommendedTime(int orderPrepTime) {
        // Changes to date are made on a fresh Calendar; other Calendars are built from the current
        // instant.
        Calendar date = Calendar.getInstance();
        Log.i(TAG, "Order prep time is: " + orderPrepTime);
        // The earliest possible time is now plus the prep minutes.
        date.add(Calendar.MINUTE, orderPrepTime);
        Log.i(TAG, "Minimum order availability time: "
                + date.getTime().toLocaleString());

        AppOpeningDay availableTime;
        int noDays = 0;
        // When today has no hours, the next days are checked, up to 7 of them.
        availableTime = Util.getOperatingTimesForDay(currentStore, date);
        if (availableTime == null) {
            Log.d(TAG, "Store is not open today, checking next working day");
            do {
                date.add(Calendar.DATE, 1);
                noDays++;
                availableTime = Util.getOperatingTimesForDay(currentStore, date);
            } while (availableTime == null && noDays < 7);
            if (availableTime == null) {
                return null;
            }
        }

        // Moves date back to its original day, while noDays keeps the offset used to shift the
        // order window. Example: closed today and open in 2 days gives noDays 2, so date stays at
        // now plus prep and the window moves ahead 2 days.
        date.add(Calendar.DATE, -noDays);

        AppOperationTime orderTime = availableTime.getOrder();
        Calendar startTime = Calendar.getInstance();
        // Times are HHMM integers, so 1730 splits into 1730 / 100 = 17 hours and 1730 % 100 = 30
        // minutes.
        startTime.set(Calendar.HOUR_OF_DAY, orderTime.getStart() / 100);
        startTime.set(Calendar.MINUTE, orderTime.getStart() % 100);
        startTime.set(Calendar.SECOND, 0);
        startTime.add(Calendar.DATE, noDays);
        // The window's first usable time is opening plus prep.
        startTime.add(Calendar.MINUTE, orderPrepTime);

        Calendar endTime = Calendar.getInstance();
        endTime.set(Calendar.HOUR_OF_DAY, orderTime.getEnd() / 100);
        endTime.set(Calendar.MINUTE, orderTime.getEnd() % 100);
        endTime.set(Calendar.SECOND, 0);
        endTime.add(Calendar.DATE, noDays);

        // An end before the start means the window crosses midnight, or the prep pushed the start
        // past the close. Example: start 2200 and end 0200, so the end moves to the next day.
        if (endTime.before(startTime)) {
            endTime.add(Calendar.DAY_OF_YEAR, 1);
        }

        Log.i(TAG, "Store Availability hours are; Open: " + startTime.getTime().toLocaleString() + " , Close: " + endTime.getTime().toLocaleString());

        // A time before the window moves to its start; a time inside the window stays. Example:
        // opening 0700 with 20 minutes of prep and now 0630 gives 0650, which is before 0720, so
        // the result is 0720.
        if (date.before(startTime)) {
            date = startTime;
        } else if (date.after(startTime) && date.before(endTime)) {
            date = date;
        } else {
            // Any other case searches from the current day plus one until a day with hours is
            // found.
            date = Calendar.getInstance();

            do {
                date.add(Calendar.DATE, 1);
                availableTime = Util.getOperatingTimesForDay(currentStore, date);
            } while (availableTime == null);

            orderTime = availableTime.getOrder();
            date = (Calendar) date.clone();
            // The time is set to opening plus prep, while seconds and milliseconds keep the
            // current values.
            date.set(Calendar.HOUR_OF_DAY, orderTime.getStart() / 100);
            date.set(Calendar.MINUTE, orderTime.getStart() % 100);
            date.add(Calendar.MINUTE, orderPrepTime);

            Log.i(TAG, "Store opening hours for tomorrow are; Open: " + date.getTime().toLocaleString());
        }

        return date;
    }

    /**
     * Returns the largest average prep time in the cart, not the sum. A null or empty cart gives
     * 0.
     */
    private int getMaxTime(ArrayList<AppProduct> cart) {
        int maxTime = 0;
        if (cart != null) {
            for (AppProduct item : cart) {
                if (item.getAveragePrepareTime() > maxTime)
                    maxTime = item.getAveragePrepareTime();
            }

        }
        return maxTime;
    }

    /**
     * Shows the cart total, plus the delivery charge when delivery is set, cast to float for
     * formatting.
     */
    private void updateCart() {
        TextView cartTotal = (TextView) findViewById(R.id.orderTotalTextView);
        double total = noq.getCartTotal(storeId);
        if( delivery )
            total += (double)currentStore.getDeliveryCharge();
        cartTotal.setText(Util.formatCurrency((float) total));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Receives the "GetStore" result, casts it to AppStore and draws the layout. Other request
     * codes are ignored.
     */
    @Override
    public void onBackgroundTaskCompleted(int requestCode, Object resultObj) {
        switch (requestCode) {
            case REQUEST_CODE_GET_STORE:
                currentStore = (AppStore) resultObj;
                showLayout();
                break;
        }
    }
}
