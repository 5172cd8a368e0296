/*
 * Test activity whose button starts a video through ADvantage.startVideo and whose toggle switches
 * the static ADvantage.simulateOnline flag. It passes activity results to the adv view when the
 * layout has one.
 */
package net.dorlavio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import at.telrilix.appv11.R;

public class ADvantageTest extends Activity
{
@Override
public void onCreate(Bundle savedInstanceState) 
{
	super.onCreate(savedInstanceState);
    ADvantage.setADvantageData(R.styleable.ADvantage,R.anim.animation_hold);
	setContentView(R.layout.adactivity);
    Button t0 = (Button)findViewById(R.id.t0);
    t0.setOnClickListener(new View.OnClickListener() 
    {
  		public void onClick(View sender) 
        {
    		// The strings are passed as they stand, with this activity as the context for starting
    		// the video.
    		ADvantage.startVideo("advantage_test_app", "video", "Video2", "Video2b", "http://daily3gp.com/vids/Baile%20Sexy.3gp", ADvantageTest.this);
        }
     });
    ToggleButton t1 = (ToggleButton)findViewById(R.id.t1);
    t1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
    {
  		@Override
  		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
        {
  			// The shared static flag follows the toggle.
  			ADvantage.simulateOnline = isChecked;
        }
     });
    // Runs after the listener is attached. If this changes the toggle, the listener fires and
    // writes back the same value, so the toggle starts out matching the flag.
    t1.setChecked(ADvantage.simulateOnline);
}
	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    final ADvantage adv = (ADvantage) findViewById(R.id.adv);
	    // The adactivity layout may not contain an adv view, so the result is forwarded only when
	    // one is found.
	    if (adv != null) {
	      adv.processCameraRequest(requestCode, data);
	    }
	  }
}
