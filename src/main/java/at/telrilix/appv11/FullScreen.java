/*
 * Opens a single zoomable WebView on the URL passed in the REQUEST_URL extra; whoever starts it
 * must put that extra into the intent.
 */
package at.telrilix.appv11;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Shows the URL in the extra WebViewFragment.REQUEST_URL full screen, with zoom (the brochure viewer). */
public class FullScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(WebViewFragment.REQUEST_URL));
	}
}
