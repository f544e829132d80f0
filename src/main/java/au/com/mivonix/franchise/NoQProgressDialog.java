/*
 * Shows a loading dialog in the NoQProgressDialog style, whose text view carries the caller's
 * drawable above the text and keeps fading in and out.
 */
package au.com.mivonix.franchise;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import au.com.mivonix.aromacafe.R;

public class NoQProgressDialog extends Dialog {

    /**
     * Drawable resource id that onCreate places above the dialog text.
     */
    int drawableId;
	
	public NoQProgressDialog(Context context, final int drawableId) {
		super(context, R.style.NoQProgressDialog);
		this.drawableId = drawableId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_dialog_loading);
		
		TextView body = (TextView) findViewById(R.id.progress_dialog_textView);
		// Argument order is left, top, right, bottom, so only the top drawable is set.
		body.setCompoundDrawablesWithIntrinsicBounds(0, drawableId, 0, 0);
		
		Animation animation1 =
			      AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
			   // REVERSE with an INFINITE repeat count plays the 500 ms fade-in forward, then
			   // backward, over and over, which makes the text pulse.
			   animation1.setRepeatMode(Animation.REVERSE);
			   animation1.setRepeatCount(Animation.INFINITE);
			   animation1.setDuration(500);

			   // Apply the animation to the text view
			   body.setAnimation(animation1);
	}

}
