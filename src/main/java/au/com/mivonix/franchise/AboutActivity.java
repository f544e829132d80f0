/*
 * Shows the static About screen. It sets the about layout, titles the header "About NoQ" and wires
 * the back button to close the activity.
 */
package au.com.mivonix.franchise;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import au.com.mivonix.aromacafe.R;

public class AboutActivity extends NoQMenu {
		
	private static NoQ noq;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
        
          // The cast assumes the application object is a NoQ; any other application class fails
          // here with a ClassCastException.
          noq = (NoQ) getApplicationContext();
          
          setContentView(R.layout.about);
          
          Button myBackButton = (Button)findViewById(R.id.back);
          myBackButton.setOnClickListener( new View.OnClickListener() {
        	  public void onClick(View v) {
        		  AboutActivity.this.finish();
        	  }
          });
          
          TextView textDescription = (TextView) findViewById(R.id.viewDescription);
          textDescription.setText("About NoQ");
          
                              
    }
}
