/*
 * Lets a signed-in member send a new card, or a removal, to the service, and copies the outcome
 * into the member held by the NoQ application object. onCreate sends signed-out users back to
 * NoQActivity; otherwise it shows the stored card only as a masked hint. Both buttons go through
 * onClick to replaceCard or deleteCard, which check the input and then start an AsyncJsonGetTask
 * tagged with a request id. onBackgroundTaskCompleted reads the "d" field of the raw reply and, on
 * success, either clears the card or stores the service's values, falling back on the pending
 * fields kept by replaceCard.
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
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Replaces or removes the signed-in member's stored credit card. Started for a result: RESULT_OK
 * (with the starting intent, so its extras travel on) once a card has been saved.
 */
public class UpdateCreditCard extends NoQMenu implements View.OnClickListener
{
    /**
     * Request ids given to AsyncJsonGetTask and handed back to onBackgroundTaskCompleted, which
     * uses them to choose the branch and the failure message.
     */
    private static final int REQUEST_REPLACE = 1;
    private static final int REQUEST_DELETE = 2;
    /**
     * A month of one or two digits, a slash, then a four- or two-digit year, with spaces allowed
     * around each part: "3 / 2030" gives groups "3" and "2030", and "12/27" gives "12" and "27".
     */
    private static final Pattern EXPIRY = Pattern.compile("^\\s*(\\d{1,2})\\s*/\\s*(\\d{4}|\\d{2})\\s*$");

    private EditText ccNumber;
    private EditText ccType;
    private EditText ccExpiry;

    private NoQ noq;

    // The card being sent, kept until the service answers.
    private String pendingNumber;
    /**
     * The month is zero-padded to two digits and the year always has four, the forms that are
     * stored in the member and shown again as MM/YYYY.
     */
    private String pendingMonth;
    private String pendingYear;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.user_account_cc);

	ccNumber = (EditText) findViewById(R.id.creditCardNumberEditText);
	ccType = (EditText) findViewById(R.id.creditCardTypeEditText);
	ccExpiry = (EditText) findViewById(R.id.creditCardExpiryEditText);

	Button myBackButton = (Button) findViewById(R.id.back);
	myBackButton.setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		onBackPressed();
	    }
	});

	TextView title = (TextView) findViewById(R.id.viewDescription);
	title.setText("Credit Card");

	// Set at the start so every exit reports a cancel until a replacement succeeds, including the
	// signed-out path below and the back button.
	setResult(RESULT_CANCELED);

	this.noq = (NoQ) getApplication();
	// This must run before showStoredCard, which reads the member from the authenticate response.
	if (!noq.isLoggedIn())
	{
	    Toast.makeText(this, "Please sign in first", Toast.LENGTH_SHORT).show();
	    Intent intent = new Intent(this, NoQActivity.class);
	    // CLEAR_TOP returns to a NoQActivity already in the task and closes the screens above it.
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	    finish();
	    return;
	}

	showStoredCard(noq.getAuthenticateUserResponse().getMember());

	((Button) findViewById(R.id.replaceCCDetailsButton)).setOnClickListener(this);
	((Button) findViewById(R.id.deleteCCDetailsButton)).setOnClickListener(this);
    }

    /**
     * The stored number is never put back into the field, only hinted at by its last digits.
     */
    private void showStoredCard(AppMember member)
    {
	// The number field starts empty on every call, so a fresh number must be typed even when a
	// card is stored.
	ccNumber.setText("");
	if (member.getCCNumber() != null && member.getCCNumber().length() > 0)
	{
	    ccNumber.setHint(maskedNumber(member.getCCNumber()));
	}
	else
	{
	    ccNumber.setHint("Card number");
	}
	// The expiry is filled in only when both parts exist; "03" and "2030" give "03/2030", which
	// EXPIRY accepts if the form is sent again.
	if (member.getCCExpiryMonth() != null && member.getCCExpiryYear() != null)
	{
	    ccExpiry.setText(member.getCCExpiryMonth() + "/" + member.getCCExpiryYear());
	}
	else
	{
	    ccExpiry.setText("");
	}
	ccExpiry.setHint("MM/YYYY");
    }

    /**
     * "4111111111111111" gives "**** 1111".
     */
    static String maskedNumber(String number)
    {
	// Four digits or fewer are returned whole, since there is nothing before the last four to
	// hide.
	if (number == null || number.length() == 0)
	    return "";
	if (number.length() <= 4)
	    return number;
	return "**** " + number.substring(number.length() - 4);
    }

    @Override
    public void onClick(View v)
    {
	if (v.getId() == R.id.replaceCCDetailsButton)
	{
	    replaceCard();
	}
	else if (v.getId() == R.id.deleteCCDetailsButton)
	{
	    deleteCard();
	}
    }

    private void replaceCard()
    {
	// Spaces and dashes are removed first, so "4111 1111-1111 1111" becomes 16 digits and passes
	// the digit check.
	String number = ccNumber.getText().toString().replaceAll("[\\s-]", "");
	String type = ccType.getText().toString().trim();
	String expiry = ccExpiry.getText().toString().trim();

	if (number.length() == 0 || type.length() == 0 || expiry.length() == 0)
	{
	    Toast.makeText(this, "Please fill in all fields", Toast.LENGTH_SHORT).show();
	    return;
	}
	if (!number.matches("\\d+"))
	{
	    Toast.makeText(this, "The card number may only hold digits", Toast.LENGTH_SHORT).show();
	    return;
	}
	Matcher m = EXPIRY.matcher(expiry);
	// A failed match gives month 0, which shows the same message as an out-of-range month, so
	// group() is only read after a successful match.
	int month = m.matches() ? Integer.parseInt(m.group(1)) : 0;
	if (month < 1 || month > 12)
	{
	    Toast.makeText(this, "Please enter the expiry as MM/YYYY", Toast.LENGTH_SHORT).show();
	    return;
	}
	int year = Integer.parseInt(m.group(2));
	// A two-digit year is taken as 20xx, so "27" becomes 2027.
	if (m.group(2).length() == 2)
	    year += 2000;
	Calendar now = Calendar.getInstance();
	// Months are counted as year*12+month so that a single comparison covers both. Calendar.MONTH
	// is zero-based, hence the +1. In March 2025 this gives 24303: an expiry of 03/2025 also gives
	// 24303 and passes, while 02/2025 gives 24302 and is refused.
	int thisMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
	if (year * 12 + month < thisMonth)
	{
	    Toast.makeText(this, "This card has expired", Toast.LENGTH_SHORT).show();
	    return;
	}

	// Kept in fields because the reply arrives later, in onBackgroundTaskCompleted, which falls
	// back on these values when the service sends no card.
	pendingNumber = number;
	pendingMonth = (month < 10 ? "0" : "") + month;
	pendingYear = String.valueOf(year);

	List<NameValuePair> parameters = memberParameters();
	Gson gson = new Gson();
	// toJson makes each value a quoted JSON string, so the year 2030 is sent as "2030" with its
	// quotes.
	parameters.add(new BasicNameValuePair("ccNumber", gson.toJson(pendingNumber)));
	parameters.add(new BasicNameValuePair("ccType", gson.toJson(type)));
	parameters.add(new BasicNameValuePair("ccExpiryMonth", gson.toJson(pendingMonth)));
	parameters.add(new BasicNameValuePair("ccExpiryYear", gson.toJson(pendingYear)));

	// No result class: the reply is read here, so a "d" of false or null is a refusal rather
	// than a parse failure.
	new AsyncJsonGetTask(this, REQUEST_REPLACE).execute(NoQ.UPDATE_CC_DETAILS, parameters);
    }

    private void deleteCard()
    {
	// Only a null number counts as no card here; in that case no request is sent.
	AppMember member = noq.getAuthenticateUserResponse().getMember();
	if (member.getCCNumber() == null)
	{
	    Toast.makeText(this, "No credit card is stored", Toast.LENGTH_SHORT).show();
	    return;
	}
	new AsyncJsonGetTask(this, REQUEST_DELETE).execute(NoQ.REMOVE_CC_DETAILS, memberParameters());
    }

    /**
     * Email and PIN as JSON string literals, like the other member requests.
     */
    private List<NameValuePair> memberParameters()
    {
	AppMember member = noq.getAuthenticateUserResponse().getMember();
	Gson gson = new Gson();
	// A capacity of 6 holds these two entries and the four card entries that replaceCard adds.
	List<NameValuePair> parameters = new ArrayList<NameValuePair>(6);
	parameters.add(new BasicNameValuePair("email", gson.toJson(member.getEmail())));
	parameters.add(new BasicNameValuePair("userPin", gson.toJson(member.getPin())));
	return parameters;
    }

    @Override
    public void onBackgroundTaskCompleted(int requestId, Object anyobject)
    {
	JsonElement d = null;
	try
	{
	    // A null reply becomes the text "null", which parses as JSON null, not an object, so d
	    // stays null.
	    JsonElement root = JsonParser.parseString(String.valueOf(anyobject));
	    if (root.isJsonObject())
		d = ((JsonObject) root).get("d");
	}
	catch (RuntimeException e)
	{
	    // Malformed text makes the parser throw; it is treated the same as a missing "d".
	    d = null;
	}

	// Success is an object (the member as the service holds it) or the boolean true: {"d":true}
	// succeeds, while {"d":false}, {"d":null} and {"d":"Invalid PIN"} fail.
	boolean success = d != null && (d.isJsonObject()
		|| (d.isJsonPrimitive() && d.getAsJsonPrimitive().isBoolean() && d.getAsBoolean()));
	if (!success)
	{
	    // A string d is shown as the reason, so {"d":"Card declined"} gives "Credit card not
	    // updated: Card declined".
	    String reason = (d != null && d.isJsonPrimitive() && d.getAsJsonPrimitive().isString()) ? ": " + d.getAsString() : "";
	    Toast.makeText(this, (requestId == REQUEST_DELETE ? "Credit card not removed" : "Credit card not updated") + reason,
		    Toast.LENGTH_SHORT).show();
	    return;
	}

	// Only an object can be mapped to a member; after a boolean true, returned is null and the
	// pending values are used.
	AppMember returned = d.isJsonObject() ? new Gson().fromJson(d, AppMember.class) : null;
	// Changes go into the shared member, which UserAccountSettings rereads in onResume.
	AppMember member = noq.getAuthenticateUserResponse().getMember();

	if (requestId == REQUEST_DELETE)
	{
	    // All three fields are nulled so that showStoredCard and the account screen both treat the
	    // member as having no card.
	    member.setCCNumber(null);
	    member.setCCExpiryMonth(null);
	    member.setCCExpiryYear(null);
	    // The type is not part of the member, so it is cleared by hand here.
	    ccType.setText("");
	    showStoredCard(member);
	    Toast.makeText(this, "Credit card removed", Toast.LENGTH_SHORT).show();
	    // The screen stays open so a new card can be entered; leaving now is not a success.
	    setResult(RESULT_CANCELED);
	}
	else
	{
	    // The service's copy of the card wins where it sends one.
	    member.setCCNumber(returned != null && returned.getCCNumber() != null ? returned.getCCNumber() : pendingNumber);
	    // The fallback is decided field by field, so a reply that carries only the number still
	    // keeps the pending month and year.
	    member.setCCExpiryMonth(returned != null && returned.getCCExpiryMonth() != null ? returned.getCCExpiryMonth() : pendingMonth);
	    member.setCCExpiryYear(returned != null && returned.getCCExpiryYear() != null ? returned.getCCExpiryYear() : pendingYear);
	    Toast.makeText(this, "Credit card updated", Toast.LENGTH_SHORT).show();
	    // The starting intent goes back, so the order extras it carries reach the next screen.
	    setResult(RESULT_OK, getIntent());
	    finish();
	}
    }

    @Override
    public void onExceptionResponse(IOException e)
    {
	// Any I/O failure closes the screen with a cancel, whichever request was running.
	Toast.makeText(this, "Credit card unchanged. Error message: " + e.getMessage(), Toast.LENGTH_SHORT).show();
	setResult(RESULT_CANCELED);
	finish();
    }
}
