/*
 * A dialog fragment that shows a load-failure message and, when retry is pressed, calls back into
 * whichever fragment was set as its target.
 */
package at.telrilix.appv11;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/** Tells of a failed load; its retry button calls the target fragment's retry(). */
public class FailureDialog extends DialogFragment {

	public interface FailureRetry {
		void retry();
	}

	/**
	 * The description travels in the arguments Bundle, so the message is still there when the
	 * system re-creates the fragment.
	 */
	public static FailureDialog create(String description) {
		FailureDialog f = new FailureDialog();
		Bundle args = new Bundle();
		args.putString("description", description);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.failure_title)
			.setMessage(getArguments().getString("description"))
			.setPositiveButton(R.string.failure_retry, new DialogInterface.OnClickListener() {
				// The target fragment must be set and must implement FailureRetry, otherwise this
				// cast fails on click.
				public void onClick(DialogInterface dialog, int which) {
					((FailureRetry)getTargetFragment()).retry();
				}
			})
			.setNegativeButton(R.string.failure_cancel, null)
			.create();
	}
}
