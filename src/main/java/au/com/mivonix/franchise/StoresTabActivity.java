/*
 * Hosts the store list and the store map as two tabs of a TabHost, running each as an embedded
 * activity through a LocalActivityManager whose resume and pause this activity forwards. The list
 * tab reuses this activity's own incoming intent, so its extras, such as category, alphabetical
 * sort or postcode, reach StoresListActivity. A locate-me button on the list tab's indicator opens
 * a dialog that offers either a fresh device location or a geocoded postcode. When either
 * background lookup returns a Location, it becomes the app's location, the cached stores are
 * cleared, and the screen restarts on the list tab so that the stores reload and sort by the new
 * position.
 */
package au.com.mivonix.franchise;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.github.dorletia.AsyncCaller;
import com.github.dorletia.AsyncGetFreshLocation;
import com.github.dorletia.AsyncGetLocationFromAddress;

import java.util.ArrayList;

public class StoresTabActivity extends NoQMenu implements AsyncCaller
{
    private static final String TAG = "StoresTabActivity";

    /**
     * The request codes tell onBackgroundTaskCompleted which lookup finished, so the matching
     * failure message can be chosen.
     */
    private static final int REQUEST_CODE_LOCATION_FROM_ADDRESS = 0;
    private static final int REQUEST_CODE_FRESH_LOCATION = 1;

    TabHost tabHost;
    /**
     * Created with singleMode false, so both tab activities can stay alive at the same time.
     */
    private LocalActivityManager mlam;

    private AlertDialog alert;

    private static final String EXTRA_TAB = "currentTab";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.stores_tab_layout);

	Button myBackButton = (Button) findViewById(R.id.back);
	myBackButton.setOnClickListener(new View.OnClickListener()
	{

	    @Override
	    public void onClick(View v)
	    {
		finish();
	    }

	});

	// set title
	TextView title = (TextView) findViewById(R.id.viewDescription);
	title.setText("Choose Stores");

	tabHost = (TabHost) findViewById(android.R.id.tabhost);
	mlam = new LocalActivityManager(this, false);
	// Must run before tabHost.setup, and the saved state is passed along so embedded activities
	// can restore theirs.
	mlam.dispatchCreate(savedInstanceState);
	tabHost.setup(mlam);

	// StoresList
	Intent intent = (this.getIntent()).setClass(this, StoresListActivity.class);
	// getIntent() returns this activity's own intent object, so setClass and this extra change it
	// in place. ShowHeader false makes the list hide its own action bar under this screen's bar.
	intent.putExtra("ShowHeader", false);
	View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_widget, null);
	((TextView) tabIndicator.findViewById(R.id.tabLabel)).setText("List");
	ImageView locateMe = (ImageView) tabIndicator.findViewById(R.id.locate_me);
	locateMe.setVisibility(View.VISIBLE);
	locateMe.setOnClickListener(new View.OnClickListener()
	{

	    @Override
	    public void onClick(View arg0)
	    {
		getLocationAlert();
	    }
	});
	TabHost.TabSpec tabSpec = tabHost.newTabSpec("StoresList").setIndicator(tabIndicator).setContent(intent);
	tabHost.addTab(tabSpec);

	// StoresMap
	Intent intent2 = new Intent(this, StoresMapActivity.class);
	tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_widget, null);
	TextView label = (TextView) tabIndicator.findViewById(R.id.tabLabel);
	label.setText("Map");
	label.setBackgroundDrawable(getResources().getDrawable(R.drawable.right_rounded_button));
	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) label.getLayoutParams();
	// Passing 0 clears the right alignment from the shared tab_widget layout before aligning the
	// label to the left.
	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	label.setLayoutParams(layoutParams);
	tabSpec = tabHost.newTabSpec("StoresMap").setIndicator(tabIndicator).setContent(intent2);
	tabHost.addTab(tabSpec);

	// Defaults to tab 0, the list; a restart after a location change also asks for 0.
	tabHost.setCurrentTab(getIntent().getIntExtra(EXTRA_TAB, 0));
    }

    private void getLocationAlert()
    {
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
	LayoutInflater inflater = LayoutInflater.from(this);
	View view = inflater.inflate(R.layout.alert_locate_me, null);
	builder.setView(view);
	view.findViewById(R.id.button_locate_me).setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		// alert is assigned at creation below, before any button in the dialog can be tapped.
		alert.dismiss();
		new AsyncGetFreshLocation(StoresTabActivity.this, REQUEST_CODE_FRESH_LOCATION).execute();
	    }
	});

	final EditText postCode = (EditText)view.findViewById(R.id.edittext_post_code);
	view.findViewById(R.id.button_submit_postcode).setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		postCode.setCursorVisible(true);
		String postCodeString = postCode.getText().toString();
		// Only the length is checked, so any text of four or more characters is geocoded; for
		// example, "3000" is sent as "3000 Australia".
		if (postCodeString.length() < 4)
		{
		    Toast.makeText(StoresTabActivity.this, "Please enter a 4 digit postcode", Toast.LENGTH_SHORT).show();
		}
		else
		{
		    alert.dismiss();
		    new AsyncGetLocationFromAddress(StoresTabActivity.this, REQUEST_CODE_LOCATION_FROM_ADDRESS).execute(postCodeString + " Australia");
		}
	    }
	});

	alert = builder.create();
	alert.show();
    }

    @Override
    public void onBackgroundTaskCompleted(int requestId, Object anyobject)
    {
	// Picked by request code but shown only on failure; for any other code, it stays null.
	String toastString = null;
	
	if (requestId == REQUEST_CODE_LOCATION_FROM_ADDRESS)
	{
	    toastString = "Couldn't retrieve address information";
	}
	else if (requestId == REQUEST_CODE_FRESH_LOCATION)
	{
	    toastString = "Couldn't retrieve current location";
	}
	
	// Any result that is not a Location, including null, counts as failure.
	if (anyobject != null && Location.class.isInstance(anyobject))
	{
	    // set this as my location
	    NoQ noQ = (NoQ) getApplication();
	    noQ.setMyLocation((Location) anyobject);
	    
	    // erase stores
	    noQ.setStores(new ArrayList<AppStore>());
	    
	    // refresh activity
	    Intent intent = getIntent();
	    // The intent's class was switched to StoresListActivity in onCreate, so it is set back
	    // here; its other extras, ShowHeader included, carry over into the new instance.
	    intent.setClass(this, StoresTabActivity.class);
	    intent.putExtra(EXTRA_TAB, 0);
	    // The new instance starts before this one finishes, so the back stack keeps only one copy
	    // of the screen.
	    startActivity(intent);
	    finish();
	}
	else
	{
	    Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
	}

    }

    public void onSearchClicked(View v)
    {
	startActivity(new Intent(this, StoreSearchActivity.class));
    }

    @Override
    public Dialog getDialog()
    {
	return new NoQProgressDialog(this, R.drawable.loading_logo);
    }

    @Override
    protected void onResume()
    {
	super.onResume();
	Log.d(TAG, "Resuming activity");
	try
	{
	    // Any exception from resuming the embedded activities is ignored, so this screen still
	    // resumes.
	    mlam.dispatchResume();
	}
	catch (Exception e)
	{
	}
    }

    @Override
    protected void onPause()
    {
	super.onPause();
	// Tells the embedded activities whether the host is finishing.
	mlam.dispatchPause(isFinishing());
    }

}
