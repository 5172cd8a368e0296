/*
 * Opens a window showing a single ADvantage ad view centered in a transparent vertical layout that
 * fills the screen. The ad takes the full display width and nearly the full height.
 */
package net.dorlavio;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.widget.LinearLayout;

public class ADActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// creates the LinearLayout that will contain the popup
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.setWeightSum(1);
		// creates the background with transparent color
		linearLayout.setBackgroundColor(Color.TRANSPARENT);

		// gets the size of the display
		Display display = getWindowManager().getDefaultDisplay();
		// Raw pixel sizes of the default display.
		int width = display.getWidth();
		int height = display.getHeight();

		// creates the ad view
		ADvantage adView = new ADvantage(this, null, null);

		// The ad is 30 pixels shorter than the display, so a 480x800 display gives a 480x770 ad.
		linearLayout.addView(adView, new LinearLayout.LayoutParams(width,
				height - 30));

		this.setContentView(linearLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
