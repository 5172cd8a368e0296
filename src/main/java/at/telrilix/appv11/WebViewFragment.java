/*
 * Hosts a WebView that opens the site's start page and routes its links. Custom-scheme links start
 * scans, log in or out, or open a fullscreen viewer, and links to other hosts go to external apps.
 * After each page finishes, injected script passes the page's meta data back through the HTMLOUT
 * bridge, which sets ad parameters and reloads the ad. A load error swaps in a bundled page and
 * shows a failure dialog whose retry steps back in history. The host activity must be a
 * MainActivity that implements GetProgressBar.
 */
package at.telrilix.appv11;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.net.URL;
import java.util.Set;
import java.util.regex.Pattern;

import net.dorlavio.ADvantage;

public class WebViewFragment extends Fragment implements FailureDialog.FailureRetry {
	
	public static final String REQUEST_URL = "REQUEST_URL";
	private static final int REQUEST_CODE_EAN_SCANNER = 1;
	/**
	 * Owned by the activity and only assigned in onActivityCreated; shown when a page starts and
	 * hidden when it finishes.
	 */
	ProgressBar      bar;
	WebView              webView;
	WebSettings      settings;
	MainActivity     act;
	Pattern           twitterPattern;
	Pattern         facebookPattern;
	ADvantage           adv;
	View             view;
	App                app;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Throws ClassCastException unless the hosting activity implements GetProgressBar.
		bar = ((GetProgressBar)getActivity()).getProgressBar();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both casts fail unless the host is a MainActivity whose application is an App.
		act = (MainActivity)getActivity();
		app = (App)act.getApplication();
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
		// fragment.
		setHasOptionsMenu(true);
		twitterPattern  = Pattern.compile("(.*)\\.twitter\\.com");
		facebookPattern = Pattern.compile("(.*)\\.facebook\\.com");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops loading and detaches before destroy; removeAllViews clears every child of that
		// parent, not only the WebView.
		webView.stopLoading();
		ViewGroup parent = (ViewGroup)webView.getParent();
		if (parent != null) parent.removeAllViews();
		webView.destroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the WebView's back/forward history; onCreateView restores it when the bundle is
		// non-null instead of loading the start URL.
		webView.saveState(outState);
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_main, container, false);
        adv = (ADvantage)view.findViewById(R.id.ad1);
        adv.reload();
		webView = (WebView)view.findViewById(R.id.webView);

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.requestFocus(View.FOCUS_DOWN);
		// Takes focus back on touch down or up whenever it was lost; returning false lets the
		// WebView still handle the touch.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setBuiltInZoomControls(false);

		settings = webView.getSettings();
		// enableSmoothTransition exists only from Honeycomb on, so this guard is what the NewApi
		// suppression covers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			settings.enableSmoothTransition();
		}
		settings.setGeolocationEnabled(true);
		settings.setGeolocationDatabasePath(getActivity().getDir("geolocation", Context.MODE_PRIVATE).getAbsolutePath());
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDatabaseEnabled(true);
		settings.setSaveFormData(false);
		// With LOAD_NO_CACHE every page load goes to the network.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Yields an agent such as "telrilix-app-v11/3.1 (Android 4.4)" for app version 3.1.
		settings.setUserAgentString("telrilix-app-v11/" + app.getAppVersion() + " (Android " + Build.VERSION.RELEASE + ")");

		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				bar.setProgress(newProgress);
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				callback.invoke(origin,true,false);
			}
		});
		//Bind the available methods in this class to javascript
		webView.addJavascriptInterface(new MyJavaScriptInterface(),"HTMLOUT");

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs after every finished page, so the ad parameters follow the page currently
				// shown.
				readMetaTags();
				bar.setVisibility(View.GONE);
				act.onPageFinished();
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				bar.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Replaces the failed content with the bundled asset page; the dialog's retry()
				// then steps back with goBack.
				webView.loadUrl("file:///android_asset/index.html");
				FailureDialog f = FailureDialog.create(description);
				// Makes this fragment the dialog's target so the dialog can reach retry().
				f.setTargetFragment(WebViewFragment.this, 0);
				act.showDialog("FAILURE", f);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation is reported to the activity before routing.
				act.doneSomething();
				// Checks run in order and the first match wins; returning true keeps the WebView
				// from loading the URL, while falling through to the final super call lets it
				// load.
				if(url.startsWith("telrilix://ean-artikel")) {
					new IntentIntegrator.EAN_ARTIKEL(getActivity()).initiateScan();
					return true;
				} else if(url.startsWith("telrilix://ean-alarm")) {
					new IntentIntegrator.EAN_ALARM(getActivity()).initiateScan();
					return true;
				} else if (url.startsWith("telrilix://login")) { // login
					Uri uri = Uri.parse(url);
					// id is null when the parameter is absent and is passed on unchanged.
					String id = uri.getQueryParameter("id");
					act.login(id);
					String aId = uri.getQueryParameter("aId");
					if (aId != null) {
						webView.loadUrl(getString(R.string.url_artikel_details, aId));
					} else {
						goStartUrl();
					}
					return true;
                } else if (url.startsWith("telrilix://logout")) {
                    act.logout();
                    goStartUrl();
                    return true;
                } else if (url.startsWith("telrilix://startViewer")){  // zoom page
                     Uri uri = Uri.parse(url);
                     // A missing zoom parameter is concatenated as the text "null".
                     String zoom = getString(R.string.url_base) + uri.getQueryParameter("zoom");
                     fullScreen(zoom);
                     return true;
				} else if (url.contains("prospekte/zoom")) {
					fullScreen(url);
					return true;
				} else if (url.contains("maps.google.com")) {
					// open external navigation app
					Uri u = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, u);
					getActivity().startActivity(intent);
					return true;
				} else if (url.startsWith("mailto:")) {
					MailTo mt = MailTo.parse(url);
					Intent i = newEmailIntent(getActivity(), mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
					startActivity(i);
					return true;
				} else {
					try {
						// java.net.URL rejects unknown schemes such as "tel:" with an exception,
						// so such links reach startExternal through the catch.
						URL uri = new URL(url);
						String host = uri.getHost();
						// A substring test: any host containing the configured host text stays
						// inside the WebView.
						if (!host.contains(getString(R.string.host))) {
							startExternal(url);
							return true;
						}
					} catch (Exception e) {
						Log.v("Telrilix.at", "check for external url failed", e);
						startExternal(url);
						return true;
					}
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			goStartUrl();
		}
		return view;
	}

	// setup a basic intent for sending an Email
	public static Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
	    intent.putExtra(Intent.EXTRA_TEXT, body);
	    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    // CC is only set as an array when a CC address exists.
	    intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[] { cc });
	    intent.setType("message/rfc822");
	    return intent;
	}
	
	private void fullScreen(String url) {
		Intent intent = new Intent(getActivity(), FullScreen.class);
		intent.putExtra(REQUEST_URL, url);
		startActivity(intent);
		// Must follow startActivity so the slide-in animation applies to the new activity.
		getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.animation_hold);
	}
	/* An instance of this class will be registered as a JavaScript interface */
	class MyJavaScriptInterface {
		/**
		 * Bridge calls arrive off the UI thread, hence runOnUiThread; params must start with "?",
		 * so "?a=1&b=2" adds a=1 and b=2, then reloads the ad once.
		 */
		public void showHTML(String params) {
		   final Uri uri = Uri.parse("telrilix://params" + params);
		   act.runOnUiThread(new Runnable() { public void run() {
		   Set<String> s = Helper.getQueryParameterNames(uri.getQuery());
		   for (String param : s) {
			   adv.addAdserverParameter(param, uri.getQueryParameter(param));
		   }
           adv.reload();
		   }});
		}		
	}

	protected void readMetaTags() {
		// Depends on the page defining getMetaTags(); if it doesn't, the script fails and showHTML
		// is never called.
		webView.loadUrl("javascript:window.HTMLOUT.showHTML(getMetaTags());");
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_webview, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_reload) {
			webView.reload();
		} else if (item.getItemId() == R.id.menu_home) {
			goStartUrl();
		} else if (item.getItemId() == R.id.menu_finish) {
            Activity a = getActivity();
            // getActivity() is null once the fragment is detached.
            if (a != null) a.finish();
        } else {
			return super.onOptionsItemSelected(item);
		}
        return true;
    }
	
	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	public void goStartUrl() {
		webView.loadUrl(getString(R.string.url_base));
	}
	
	private void startExternal(String url) {
		//	Launch external apps
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(Intent.createChooser(i, getString(R.string.open_with)));
	}

	/**
	 * Returns false when there is no history, so the caller can handle back itself.
	 */
	public boolean goBack() {
		boolean result = false;
		if (webView.canGoBack()) {
			webView.goBack();
			result = true;
		}
		return result;
	}

	public void retry() {
		webView.goBack();
	}
}
