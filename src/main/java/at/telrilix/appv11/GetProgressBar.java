/*
 * Lets code reach a host activity's progress bar without depending on its concrete class;
 * MainActivity implements it.
 */
package at.telrilix.appv11;

import android.widget.ProgressBar;

public interface GetProgressBar {
	ProgressBar getProgressBar();
}
