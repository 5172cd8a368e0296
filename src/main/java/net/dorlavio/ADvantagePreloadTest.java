/*
 * Test activity that sets the ADvantage resource data, shows the movie layout, and passes activity
 * results to the ADvantage view with id adv as camera requests.
 */
package net.dorlavio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import at.telrilix.appv11.R;

public class ADvantagePreloadTest extends Activity 
{
@Override
protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
    final ADvantage adv = (ADvantage) findViewById(R.id.adv);
    adv.processCameraRequest(requestCode, data);
	  }
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    // Runs before setContentView, so the data is in place before the layout's views are
	    // inflated.
	    ADvantage.setADvantageData(R.styleable.ADvantage,R.anim.animation_hold);
		setContentView(R.layout.admovieactivity);
	}		
}
