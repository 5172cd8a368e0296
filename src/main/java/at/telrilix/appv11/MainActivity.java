/*
 * Hosts the web fragment and the progress bar, keeps the logged-in id in its private preferences,
 * and counts link taps for the popup ad. It routes activity results: barcode scans open an article
 * or alarm page, and every other result goes to the ad view's camera handling.
 */
package at.telrilix.appv11;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import net.dorlavio.ADActivity;

public class MainActivity extends FragmentActivity implements GetProgressBar {

	/** After this many link taps the next finished page opens the popup ad. */
	static final int TAPS_PER_POPUP_AD = 5;
	private static final String PREF_ID = "id";
	private int taps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	public ProgressBar getProgressBar() {
		return (ProgressBar)findViewById(R.id.progressBar);
	}

	private WebViewFragment getWebViewFragment() {
		return (WebViewFragment)getSupportFragmentManager().findFragmentById(R.id.webViewFragment);
	}

	private SharedPreferences prefs() {
		return getPreferences(MODE_PRIVATE);
	}

	public void showDialog(String tag, FailureDialog f) {
		f.show(getSupportFragmentManager(), tag);
	}

	public void login(String id) {
		// commit writes synchronously, so a read that follows sees the id.
		prefs().edit().putString(PREF_ID, id).commit();
	}

	public void logout() {
		prefs().edit().remove(PREF_ID).commit();
	}

	public void doneSomething() {
		taps++;
	}

	public void onPageFinished() {
		// With TAPS_PER_POPUP_AD at 5, four taps open nothing; after the fifth, the next finished
		// page opens ADActivity and the count restarts, so the page after that opens none.
		if (taps >= TAPS_PER_POPUP_AD) {
			taps = 0;
			startActivity(new Intent(this, ADActivity.class));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key is consumed only when goBack reports that the web view went back; otherwise the
		// default handling closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && getWebViewFragment().goBack()) return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		WebViewFragment f = getWebViewFragment();
		if (requestCode == IntentIntegrator.REQUEST_CODE_EAN_ARTIKEL || requestCode == IntentIntegrator.REQUEST_CODE_EAN_ALARM) {
			// The base REQUEST_CODE is passed instead of requestCode because the scans were
			// started under codes 1 and 2 of their own; a cancelled scan has no contents and
			// leaves the page as it is.
			String ean = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, data).getContents();
			if (ean == null) return;
			if (requestCode == IntentIntegrator.REQUEST_CODE_EAN_ARTIKEL) {
				f.loadUrl(getString(R.string.url_ean_artikel, ean));
			} else {
				// The alarm page also takes the stored login id, or an empty string when no one is
				// logged in.
				f.loadUrl(getString(R.string.url_ean_alarm, ean, prefs().getString(PREF_ID, "")));
			}
		} else {
			f.adv.processCameraRequest(requestCode, data);
		}
	}
}
