/*
 * Collects a four-digit PIN from an on-screen keypad and masks each digit with an asterisk as it
 * is entered. With EXTRA_SINGLE_PIN_ENTRY set, the fourth digit ends the activity and returns the
 * PIN as the "extraPin" result. Otherwise the PIN is compared with the "saved_pin" extra: a match
 * forwards the same intent to FinalOrder, and repeated mismatches send the user back to
 * NoQActivity. The pin buffer, the retries counter and clearFields together reset the screen
 * between attempts.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import au.com.mivonix.aromacafe.R;

public class PinVerificationActivity extends NoQMenu implements View.OnClickListener {

    private static final String TAG = "PinVerfiicationActivity";

    /**
     * Holds the digits typed so far. The capacity of 4 does not cap the length; the length check
     * in onClick does.
     */
    StringBuilder pin = new StringBuilder(4);
    private String savedPin;
    /**
     * Counts the failed attempts already forgiven; checkAndForward uses it to bound the number of
     * attempts.
     */
    private int retries = 0;
    public static final String EXTRA_SINGLE_PIN_ENTRY = "extraSinglePinEntry";
    public static final String EXTRA_PIN_ENTRY_PROMPT = "pinEntryPrompt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_pin_entry);

        Button myBackButton = (Button) findViewById(R.id.back);
        myBackButton.setText("Cancel");
        myBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView viewDescription = (TextView) findViewById(R.id.viewDescription);
        viewDescription.setText("PIN Entry");

        Intent intent = getIntent();
        // The PIN to compare against when not in single-entry mode.
        savedPin = intent.getStringExtra("saved_pin");
        clearFields();
        findViewById(R.id.button_pin_entry_0).setOnClickListener(this);
        findViewById(R.id.button_pin_entry_1).setOnClickListener(this);
        findViewById(R.id.button_pin_entry_2).setOnClickListener(this);
        findViewById(R.id.button_pin_entry_3).setOnClickListener(this);
        findViewById(R.id.button_pin_entry_4).setOnClickListener(this);
        findViewById(R.id.button_pin_entry_5).setOnClickListener(this);
        findViewById(R.id.button_pin_entry_6).setOnClickListener(this);
        findViewById(R.id.button_pin_entry_7).setOnClickListener(this);
        findViewById(R.id.button_pin_entry_8).setOnClickListener(this);
        findViewById(R.id.button_pin_entry_9).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.button_pin_entry_0) {
            pin.append('0');
        } else if (viewId == R.id.button_pin_entry_1) {
            pin.append('1');
        } else if (viewId == R.id.button_pin_entry_2) {
            pin.append('2');
        } else if (viewId == R.id.button_pin_entry_3) {
            pin.append('3');
        } else if (viewId == R.id.button_pin_entry_4) {
            pin.append('4');
        } else if (viewId == R.id.button_pin_entry_5) {
            pin.append('5');
        } else if (viewId == R.id.button_pin_entry_6) {
            pin.append('6');
        } else if (viewId == R.id.button_pin_entry_7) {
            pin.append('7');
        } else if (viewId == R.id.button_pin_entry_8) {
            pin.append('8');
        } else if (viewId == R.id.button_pin_entry_9) {
            pin.append('9');
        }

        // Masks only the box for the digit just added; for example, a third digit sets the third
        // box to "*".
        switch (pin.length()) {
            case 1:
                ((TextView) findViewById(R.id.edittext_pin_entry_digit_one)).setText("*");
                break;
            case 2:
                ((TextView) findViewById(R.id.edittext_pin_entry_digit_two)).setText("*");
                break;
            case 3:
                ((TextView) findViewById(R.id.edittext_pin_entry_digit_three)).setText("*");
                break;
            case 4:
                ((TextView) findViewById(R.id.edittext_pin_entry_digit_four)).setText("*");
                break;
        }

        // The check runs only when the length is exactly 4, so it fires once per completed entry.
        if (pin.length() == 4) {
            if (getIntent().getBooleanExtra(EXTRA_SINGLE_PIN_ENTRY, false)) {
                returnPin();
            } else {
                checkAndForward();
            }
        }
    }

    /**
     * Returns the launching intent itself as the result, so the caller receives its own extras
     * plus "extraPin".
     */
    private void returnPin() {
        Intent intent = getIntent();
        intent.putExtra("extraPin", pin.toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * A mismatch with retries at 0 or 1 allows another attempt, so the third wrong PIN in a row
     * reaches the final branch.
     */
    private void checkAndForward() {
        if (savedPin.equals(pin.toString())) {     // If the pin entered matches the saved pin
            // Reusing the incoming intent carries all its extras on to FinalOrder.
            Intent intent = getIntent();            // Then forward to the next activity
            intent.setClass(this, FinalOrder.class);
            startActivity(intent);
            finish();
        } else if (retries < 2) {                         // PIN doesn't match, but we can still give the user some more chances
            clearFields();
            // A fresh buffer restarts the count at zero, so the next four presses form a new PIN.
            pin = new StringBuilder(4);
            TextView prompt = (TextView) findViewById(R.id.textview_pin_entry_prompt);
            prompt.setText("Incorrect PIN, please try again.");
            retries++;
        } else {
            Toast.makeText(this, "Number of retries exceeded", Toast.LENGTH_SHORT).show();      // This time its final, retry count is beyond the limit
            Intent intent = new Intent(PinVerificationActivity.this, NoQActivity.class);
            // CLEAR_TOP finishes the activities above an existing NoQActivity in the task instead
            // of stacking a new screen on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Restores the caller's prompt from EXTRA_PIN_ENTRY_PROMPT, or "Enter PIN" if there is none,
     * and blanks all four digit boxes. This also replaces the "Incorrect PIN" message.
     */
    private void clearFields() {
        String prompt = getIntent().getStringExtra(EXTRA_PIN_ENTRY_PROMPT);
        if (prompt != null) {
            ((TextView) findViewById(R.id.textview_pin_entry_prompt)).setText(prompt);
        } else {
            ((TextView) findViewById(R.id.textview_pin_entry_prompt)).setText("Enter PIN");
        }
        ((TextView) findViewById(R.id.edittext_pin_entry_digit_one)).setText("");
        ((TextView) findViewById(R.id.edittext_pin_entry_digit_two)).setText("");
        ((TextView) findViewById(R.id.edittext_pin_entry_digit_three)).setText("");
        ((TextView) findViewById(R.id.edittext_pin_entry_digit_four)).setText("");
    }

    @Override
    public void onBackPressed() {
        // Both Cancel and the system back key end here, so either one leads to NoQActivity rather
        // than to whichever screen launched this one.
        super.onBackPressed();
        Intent intent = new Intent(PinVerificationActivity.this, NoQActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
