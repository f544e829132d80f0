package au.com.mivonix.franchise;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppOpeningDay;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.fedorvlasov.lazylist.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class StoreHoursActivity extends NoQMenu {

    private static final String[] days = {"Sunday",
            "Monday",
            "Tuesday",
            "Wednesday",
            "Thursday",
            "Friday",
            "Saturday"};

    private AppStore store;
    private int storeId;
    private NoQ noq;
    private static final int REQUEST_CODE_GET_STORE = 22;

    ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_store_hours);

        noq = (NoQ) getApplicationContext();
        imageLoader = noq.getImageLoader();

        storeId = getIntent().getIntExtra("storeId", 0);
        store = noq.getStoreById(storeId);

        //set up back button
        Button myBackButton = (Button) findViewById(R.id.back);
        myBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StoreHoursActivity.this.finish();
            }
        });

        final TextView description = (TextView)findViewById(R.id.viewDescription);
        description.setText("Store Hours");

        //implements operation for the button "Map"
        TextView mapTextView = (TextView)findViewById(R.id.btn_map);
        mapTextView.setTypeface(Typeface.createFromAsset(getAssets(),"HelveticaNeueDeskUI.ttc"));
        mapTextView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Until the store is fetched there is nothing to show
                if(store==null)
                    return;
                Intent intent = new Intent(StoreHoursActivity.this, SingleStoreMapActivity.class);
                intent.putExtra("storeId",store.getId());
                startActivity(intent);
            }
        });

        //implements operation for the button "Call"
        TextView callTextView = (TextView)findViewById(R.id.btn_call);
        callTextView.setTypeface(Typeface.createFromAsset(getAssets(),"HelveticaNeueDeskUI.ttc"));
        callTextView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if(store==null)
                    return;
                String phone = store.getContactPhone();

                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:"+phone));
                startActivity(callIntent);  

            }
        });
        //populates the store with all the known general information of the store
        store = noq.getStoreById(storeId);
        // A missing store is fetched first; showLayout reads store and must not run until it is
        // set.
        if(store==null)
            checkIfStoreAvailable();
        else
            showLayout();

    }

    /**
     * Uses the application's temporarily kept store if there is one, otherwise asks the web
     * service, and onBackgroundTaskCompleted then shows the layout.
     */
    private void checkIfStoreAvailable() {

        //when the store value is not known, it has to get it from the NoQWebService.

        //a temporarily kept store is used first if there is one

        if(noq.getTempStore()!=null) {  
            store = noq.getTempStore();
            showLayout();
            return;
        } else {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The store id is sent wrapped in double quotes for GetStore, unlike the unquoted ids
            // the other requests send.
            params.add(new BasicNameValuePair("storeId","\"" + storeId + "\"") );

            new AsyncJsonGetTask(StoreHoursActivity.this ,REQUEST_CODE_GET_STORE).execute("GetStore",params,AppStore.class); 
        }
    }

    private void showLayout() {

        //This function manages the operations of Layout for showing all the information of the Store

        //shows the store logo from the imageUrl
        ImageView storeImage = (ImageView)findViewById(R.id.ic_store);
        imageLoader.DisplayImage(store.getLogoDetailsUrl(), StoreHoursActivity.this, storeImage);

        //For the store name
        TextView storeName = (TextView) findViewById(R.id.storeName);
        storeName.setTypeface(Typeface.createFromAsset(getAssets(),"HelveticaNeueDeskUI.ttc"));
        storeName.setText(store.getName());

        //For the details of the store
        TextView storeDetails = (TextView) findViewById(R.id.storeDetails);
        storeDetails.setTypeface(Typeface.createFromAsset(getAssets(),"HelveticaNeueDeskUI.ttc"));
        storeDetails.setText(new StringBuilder().append(store.getAddress())
                .append("\n").append(store.getSuburb()).append(" ").append(store.getState())
                .append(" ").append(store.getPostcode()).append("\n").append(store.getContactPhone()).toString());
        //Hides the pointed sign of the store banner
        findViewById(R.id.storebanner_pointer).setVisibility(View.INVISIBLE);

        AppOpeningDay[] operationTimes = store.getOperationTimes();

        //This is to populate the Timings of store from the webservice

        TableLayout table = (TableLayout)findViewById(R.id.tablelayout_store_hours);
        LayoutInflater inflater = getLayoutInflater();
        int dayCount = 0;
        // Walks the seven weekdays once while dayCount steps through operationTimes, so the server
        // list must be sorted by day with at most one entry per day (0 = Sunday, matching the days
        // array). A missing day prints "Closed" without advancing dayCount; an entry out of order
        // is never matched and every later day shows "Closed".
        for (int i = 0; i < 7; i++) {
            TableRow row = (TableRow)inflater.inflate(R.layout.table_row_store_hours, table, false);
            TextView day = (TextView)row.findViewById(R.id.textview_day_of_week);
            TextView hours = (TextView)row.findViewById(R.id.textview_opening_hours);
            day.setText(days[i]);
            AppOpeningDay openingDay = null;
            // Guards the read past the end of operationTimes once every listed day has been
            // matched; an empty array leaves all seven rows "Closed".
            if (dayCount < operationTimes.length)
                openingDay = operationTimes[dayCount];
            if ((openingDay != null) && (openingDay.getDay() == i)) {
                hours.setText(new StringBuilder().append(formatTime(openingDay.getOpen().getStart()))
                        .append(" - ").append(formatTime(openingDay.getOpen().getEnd())).toString());
                dayCount ++;
            } else {
                hours.setText("Closed");
            }
            table.addView(row);
        }
    }

    /**
     * Takes an HHMM integer. Worked numbers: 930 gives "9:30 am", 1200 gives "12:00 pm", 1745
     * gives "5:45 pm", 0 gives "12:00 am".
     */
    private String formatTime(int time) {
        /*
         *  This Function formats the time into the appropriate pattern for diplaying into the Table of Store Layout
         */
        boolean pm = false;
        int hour = time / 100;
        int minutes = time % 100;
        if (hour >= 12) {
            // Hour 12 is kept as 12 and only flagged pm; the modulo applies only to 13 and above.
            if (hour > 12)
                hour = hour % 12;
            pm = true;
        }
        if (hour == 0)
            hour = 12;
        StringBuilder timing = new StringBuilder().append(hour).append(":")
                .append(String.format("%02d", minutes)).append(pm?" pm":" am");
        return timing.toString();
    }


    @Override
    public void onBackgroundTaskCompleted(int requestCode, Object responseObject) {
        switch (requestCode) {
            case REQUEST_CODE_GET_STORE:
                // A lookup that finds no store answers null, which arrives as the reply's text
                if(!(responseObject instanceof AppStore)) {
                    finish();
                    break;
                }
                store = (AppStore)responseObject;
                noq.setTempStore(store);
                showLayout();
                break;
        }
    }

}
