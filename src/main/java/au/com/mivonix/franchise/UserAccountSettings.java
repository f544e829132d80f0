/*
 * Shows the signed-in member's name, contact details, address and masked card. onResume rereads
 * them from the member held by NoQ each time the screen comes to the front, so edits made in
 * UpdateAddress or UpdateCreditCard appear on return. The address and card rows each open their
 * screen for a result. If no member is signed in at resume, restartApp is called and this screen
 * finishes.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import au.com.mivonix.aromacafe.R;
import au.com.mivonix.franchise.webservices.objects.AppMember;

/**
 * "My Account": the signed-in member's details, with rows that open the address and credit card
 * screens.
 */
public class UserAccountSettings extends NoQMenu
{
    private static final int REQUEST_CODE_ADDRESS = 1;
    private static final int REQUEST_CODE_CREDIT_CARD = 2;

    private NoQ noq;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.user_account_settings);

	Button myBackButton = (Button) findViewById(R.id.back);
	myBackButton.setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		finish();
	    }
	});

	TextView title = (TextView) findViewById(R.id.viewDescription);
	title.setText("My Account");

	// Set in onCreate, because onResume reads it straight away.
	this.noq = (NoQ) getApplication();

	// The address text is itself the tap target that opens UpdateAddress.
	findViewById(R.id.userAddressTextView).setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		startActivityForResult(new Intent(UserAccountSettings.this, UpdateAddress.class), REQUEST_CODE_ADDRESS);
	    }
	});
	findViewById(R.id.userCCTextView).setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		startActivityForResult(new Intent(UserAccountSettings.this, UpdateCreditCard.class), REQUEST_CODE_CREDIT_CARD);
	    }
	});
    }

    @Override
    protected void onResume()
    {
	// onResume runs after onCreate and again on each return from the sub-screens, so it is the one
	// place where the fields are filled.
	super.onResume();
	// Signed out meanwhile (or never signed in): there is no account to show.
	if (!noq.isLoggedIn())
	{
	    restartApp();
	    // Finishing after restartApp keeps this screen from staying open with no member to read.
	    finish();
	    return;
	}
	showMember(noq.getAuthenticateUserResponse().getMember());
    }

    private void showMember(AppMember member)
    {
	((TextView) findViewById(R.id.userNameTextView)).setText(text(member.getName()));
	((TextView) findViewById(R.id.userEmailTextView)).setText(text(member.getEmail()));
	((TextView) findViewById(R.id.phoneNumberTextView)).setText(text(member.getContactPhone()));
	((TextView) findViewById(R.id.userAddressTextView)).setText(address(member));
	((TextView) findViewById(R.id.userCCTextView)).setText(card(member));
    }

    private static String text(String value)
    {
	return value == null ? "" : value;
    }

    /**
     * Street on the first line, then suburb, state and postcode; empty parts are left out.
     */
    private static String address(AppMember member)
    {
	// Example: suburb " Sydney ", state "NSW" and a null postcode give "Sydney NSW"; parts are
	// trimmed and joined by single spaces.
	StringBuilder area = new StringBuilder();
	for (String part : new String[] { member.getSuburb(), member.getState(), member.getPostcode() })
	{
	    if (part != null && part.trim().length() > 0)
	    {
		if (area.length() > 0)
		    area.append(' ');
		area.append(part.trim());
	    }
	}
	String street = member.getStreetAddress() == null ? "" : member.getStreetAddress().trim();
	// With both parts the result has two lines; if either part is empty the other is returned
	// alone with no stray newline, and if both are empty the result is "".
	if (street.length() > 0 && area.length() > 0)
	    return street + "\n" + area;
	return street + area;
    }

    /**
     * "**** 1111  exp 03/2030", or empty when no card is stored.
     */
    private static String card(AppMember member)
    {
	// An empty number counts as no card, the same as null.
	if (member.getCCNumber() == null || member.getCCNumber().length() == 0)
	    return "";
	String result = UpdateCreditCard.maskedNumber(member.getCCNumber());
	// The expiry is appended, after two spaces, only when both month and year are present.
	if (member.getCCExpiryMonth() != null && member.getCCExpiryYear() != null)
	    result += "  exp " + member.getCCExpiryMonth() + "/" + member.getCCExpiryYear();
	return result;
    }
}
