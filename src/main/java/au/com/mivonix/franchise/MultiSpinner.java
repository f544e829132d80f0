package au.com.mivonix.franchise;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * A Spinner that opens a multiple-choice list instead of a single-choice drop-down. Its one shown
 * item is the chosen names joined by ", ", or the "all" text when every item is chosen.
 */
public class MultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener,
		DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

	/**
	 * The array passed is the spinner's own, the same one ticks change in place, so a listener
	 * that keeps it sees later changes.
	 */
	public interface MultiSpinnerListener {
		void onItemsSelected(boolean[] selected);
	}

	private List<String> items = new ArrayList<String>();
	private boolean[] selected = new boolean[0];
	private String allText;
	private MultiSpinnerListener listener;
	private AlertDialog dialog;

	public MultiSpinner(Context context) {
		super(context);
	}

	public MultiSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The selected array is kept and changed in place as the user ticks items; the spinner starts
	 * by showing the items already ticked.
	 */
	public void setItems(List<String> items, boolean[] selected, String allText, MultiSpinnerListener listener) {
		this.items = items != null ? items : new ArrayList<String>();
		// A null or wrongly sized array is replaced by one sized to the items, copying what fits:
		// 3 items and {true} give {true, false, false}. The caller's array then no longer follows
		// the ticks.
		if (selected == null || selected.length != this.items.size()) {
			boolean[] copy = new boolean[this.items.size()];
			if (selected != null) {
				System.arraycopy(selected, 0, copy, 0, Math.min(selected.length, copy.length));
			}
			selected = copy;
		}
		this.selected = selected;
		this.allText = allText;
		this.listener = listener;
		showSelection();
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// Indexes outside the array are ignored.
		if (which >= 0 && which < selected.length) {
			selected[which] = isChecked;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Dismissal follows a cancel; the selection is applied there.
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The reference is cleared only for the dialog this spinner opened last, so a stale
		// dismissal leaves a newer dialog in place.
		if (this.dialog == dialog) {
			this.dialog = null;
		}
		showSelection();
		if (listener != null) {
			listener.onItemsSelected(selected);
		}
	}

	@Override
	public boolean performClick() {
		// A second tap while the list is open opens no second dialog.
		if (dialog != null && dialog.isShowing()) {
			return true;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// The dialog writes ticks straight into selected through onClick. OK, back and outside
		// taps all end in onDismiss.
		builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected, this);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setOnCancelListener(this);
		builder.setOnDismissListener(this);
		dialog = builder.create();
		dialog.show();
		return true;
	}

	/** The text the spinner shows for the current checks. */
	private String selectionText() {
		StringBuilder chosen = new StringBuilder();
		// An empty list never counts as all chosen.
		boolean all = items.size() > 0;
		for (int i = 0; i < items.size(); i++) {
			if (selected[i]) {
				if (chosen.length() > 0) {
					chosen.append(", ");
				}
				chosen.append(items.get(i));
			} else {
				all = false;
			}
		}
		// With no allText, a full selection lists every name instead.
		if (all && allText != null) {
			return allText;
		}
		return chosen.toString();
	}

	private void showSelection() {
		// A one-entry adapter is rebuilt on every change, because the spinner only ever shows the
		// summary text.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item, new String[] { selectionText() });
		setAdapter(adapter);
	}
}
