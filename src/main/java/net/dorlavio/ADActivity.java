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
		LinearLayout linearLayout1 = new LinearLayout(this);
		linearLayout1.setOrientation(LinearLayout.VERTICAL);
		linearLayout1.setGravity(Gravity.CENTER);
		linearLayout1.setWeightSum(1);
		// creates the background with transparent color
		linearLayout1.setBackgroundColor(Color.TRANSPARENT);

		// gets the size of the display
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		// creates the ad view
		ADvantage adView = new ADvantage(this, null, null);

		linearLayout1.addView(adView, new LinearLayout.LayoutParams(width,
				height - 30));

		this.setContentView(linearLayout1, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
