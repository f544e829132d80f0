/*
 * Shows a QR code image whose URL arrives in the "qrCode" intent extra, with a back button that
 * closes the screen.
 */
package au.com.mivonix.franchise;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import au.com.mivonix.aromacafe.R;

import com.nostra13.universalimageloader.core.ImageLoader;

public class QRCodeActivity extends NoQMenu {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_code);
	    Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});


		final String qrCodeURL = getIntent().getStringExtra("qrCode");
        ImageView qrCode = (ImageView) findViewById(R.id.qr_code);

		// The shared Universal Image Loader instance fetches the image and puts it in the view.
		ImageLoader.getInstance().displayImage(qrCodeURL, qrCode);
	}

}
