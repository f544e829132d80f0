/*
 * Lets the logged-in member edit their street address, suburb, state, postcode and contact phone,
 * then sends the whole member record to the UpdateUserAccount web service. The accept button
 * copies the five fields onto the member taken from the NoQ authentication response and serializes
 * it with Gson, minus two properties. It then hands that JSON, along with the email and pin as
 * quoted strings, to a background task. Success closes the screen with RESULT_OK and a
 * confirmation toast, while an IOException closes it with RESULT_CANCELED and the error message.
 * Users who are not logged in are sent to NoQActivity.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppMember;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateAddress extends NoQMenu implements View.OnClickListener
{
    private EditText streetAddress;
    private EditText suburb;
    private EditText state;
    private EditText postCode;
    private EditText contactPhone;

    private NoQ noq;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.delivery_address);

	streetAddress = (EditText) findViewById(R.id.streetAddressValue);
	suburb = (EditText) findViewById(R.id.suburbValue);
	state = (EditText) findViewById(R.id.stateValue);
	postCode = (EditText) findViewById(R.id.postCodeValue);
	contactPhone = (EditText) findViewById(R.id.contactNumberValue);
	Button myBackButton = (Button)findViewById(R.id.back);
	myBackButton.setText("Cancel");
	myBackButton.setOnClickListener(new View.OnClickListener()
	{

	    @Override
	    public void onClick(View v)
	    {
		onBackPressed();
	    }

	});

	// set title
	TextView title = (TextView) findViewById(R.id.viewDescription);
	title.setText("Address");

	this.noq = (NoQ) getApplication();
	// onCreate keeps running after this start, so the form is still wired up;
	// FLAG_ACTIVITY_CLEAR_TOP reuses an existing NoQActivity in the task and closes the activities
	// above it.
	if (noq.isLoggedIn() == false)
	{
	    Intent intent = new Intent(this, NoQActivity.class);
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	}

	View saveAddressLayout = findViewById(R.id.tablelayout_saveaddress);
	// The delivery_address layout also holds a save-address section that this screen hides.
	saveAddressLayout.setVisibility(View.GONE);
	Button acceptAddress = (Button) findViewById(R.id.acceptAddressButton);
	acceptAddress.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
	if (v.getId() == R.id.acceptAddressButton)
	{
	    if (allFieldsFilled())
	    {
		// The fields are written onto the object getMember returns before any request is sent.
		AppMember selectedMember = noq.getAuthenticateUserResponse().getMember();
		selectedMember.setStreetAddress(streetAddress.getText().toString());
		selectedMember.setSuburb(suburb.getText().toString());
		selectedMember.setState(state.getText().toString());
		selectedMember.setPostcode(postCode.getText().toString());
		selectedMember.setContactPhone(contactPhone.getText().toString());
		JsonObject object = (JsonObject) new Gson().toJsonTree(selectedMember);
		// "userPin" is dropped from the member JSON because the pin travels as its own parameter
		// below.
		object.remove("_type");
		object.remove("userPin");
		List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
		// Each value is wrapped in double quotes so the service receives a JSON string literal;
		// for example, an email of x is sent as "x", quotes included.
		parameters.add(new BasicNameValuePair("email", "\"" + selectedMember.getEmail() + "\""));
		parameters.add(new BasicNameValuePair("userPin", "\"" + selectedMember.getPin() + "\""));
		parameters.add(new BasicNameValuePair("member", object.toString()));

		new AsyncJsonGetTask(this).execute("UpdateUserAccount", parameters, AppMember.class);
	    }
	    else
	    {
		Toast.makeText(this, "Please fill in all fields", Toast.LENGTH_SHORT).show();
	    }
	}
    }

    private boolean allFieldsFilled()
    {
	boolean filled = true;
	// Each field needs at least one character; input made only of spaces still passes.
	if (streetAddress.getText().length() < 1)
	    return false;
	if (suburb.getText().length() < 1)
	    return false;
	if (state.getText().length() < 1)
	    return false;
	if (postCode.getText().length() < 1)
	    return false;
	if (contactPhone.getText().length() < 1)
	    return false;

	return filled;
    }

    @Override
    public void onBackgroundTaskCompleted(int requestId, Object anyobject)
    {
	// The returned object is not inspected, so any completion counts as a successful change.
	Toast.makeText(this, "Address changed", Toast.LENGTH_SHORT).show();
	setResult(RESULT_OK);
	finish();
    }

    @Override
    public void onExceptionResponse(IOException e)
    {
	// Errors end the screen too, so the user must reopen it to try again.
	Toast.makeText(this, "Address unchanged. Error message: " + e.getMessage(), Toast.LENGTH_SHORT).show();
	setResult(RESULT_CANCELED);
	finish();
	}
}
