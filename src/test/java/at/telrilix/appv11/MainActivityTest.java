/*
 * Drives MainActivity and its web fragment under Robolectric, firing the web view's client
 * callbacks directly and reading what the shadows record: loaded URLs, started intents, dialogs
 * and preferences. Each test starts a fresh activity, so tap counts and history start empty.
 * Helper methods play a user tapping a link, a page finishing its load and the ad view's last
 * request.
 */
package at.telrilix.appv11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import net.dorlavio.ADActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	MainActivity activity;
	WebViewFragment fragment;
	ShadowWebView web;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		fragment = (WebViewFragment)activity.getSupportFragmentManager().findFragmentById(R.id.webViewFragment);
		web = shadowOf(fragment.webView);
	}

	private boolean tap(String url) {
		// Returns whether the fragment's client took the link over; false means the web view would
		// load it itself.
		return web.getWebViewClient().shouldOverrideUrlLoading(fragment.webView, url);
	}

	private void pageFinished() {
		// Reports the last loaded URL as finished, as a real load would.
		web.getWebViewClient().onPageFinished(fragment.webView, web.getLastLoadedUrl());
	}

	private String adRequest() {
		// The ad view's first child is its WebView, as ADvantage adds it.
		return shadowOf((WebView)fragment.adv.getChildAt(0)).getLastLoadedUrl();
	}

	private Intent started() {
		// Null when nothing more was started; each call takes the next started intent.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void startLoadsTheShopWithBannerAndProgress() {
		assertEquals(activity.getString(R.string.url_base), web.getLastLoadedUrl());
		// The user agent carries the app's name, its version and the device's Android release.
		assertEquals("telrilix-app-v11/1.1 (Android " + Build.VERSION.RELEASE + ")", fragment.webView.getSettings().getUserAgentString());
		assertTrue(adRequest(), adRequest().endsWith("/ad?site=telrilix_app&zone=Banner1"));
		// Progress from the chrome client goes straight to the activity's bar, and the bar hides
		// once the page finishes.
		web.getWebChromeClient().onProgressChanged(fragment.webView, 40);
		assertEquals(40, activity.getProgressBar().getProgress());
		pageFinished();
		assertEquals(View.GONE, activity.getProgressBar().getVisibility());
	}

	@Test
	public void pageMetaTagsBecomeAdParameters() throws InterruptedException {
		pageFinished();
		// A finished page asks the page script for its meta tags through the bridge named HTMLOUT.
		assertEquals("javascript:window.HTMLOUT.showHTML(getMetaTags());", web.getLastLoadedUrl());
		// Hidden first, so VISIBLE afterwards proves that the bridge set off a new ad request.
		fragment.adv.onInvalidContent(null);
		// The page calls the bridge on a thread of its own.
		final Throwable[] thrown = new Throwable[1];
		// Throwables are collected because a failure inside this thread would not fail the test by
		// itself.
		Thread bridge = new Thread() {
			public void run() {
				try {
					((WebViewFragment.MyJavaScriptInterface)web.getJavascriptInterface("HTMLOUT")).showHTML("?kategorie=schuhe&marke=a%20b");
				} catch (Throwable t) {
					thrown[0] = t;
				}
			}
		};
		bridge.start();
		bridge.join();
		assertNull(thrown[0]);
		// Runs what the bridge posted to the main thread before the view is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, fragment.adv.getVisibility());
		// The page's parameters come first, then site and zone, with their encoding kept.
		assertTrue(adRequest(), adRequest().endsWith("/ad?kategorie=schuhe&marke=a%20b&site=telrilix_app&zone=Banner1"));
	}

	@Test
	public void loadErrorShowsOfflinePageAndRetryGoesBack() {
		// A load error with code -2 swaps in the local offline page and shows the FAILURE dialog
		// with the error's description.
		web.getWebViewClient().onReceivedError(fragment.webView, -2, "Host nicht gefunden", "http://m.telrilix.at/x");
		assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog)((FailureDialog)activity.getSupportFragmentManager().findFragmentByTag("FAILURE")).getDialog();
		assertEquals("Host nicht gefunden", shadowOf(dialog).getMessage().toString());
		// With history available, retry is expected to go back once.
		web.setCanGoBack(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, web.getGoBackInvocations());
	}

	@Test
	public void scanLinksOpenTheScannerAndItsResultOpensThePage() {
		// With no scanner installed, the ZXing integrator shows its install dialog, yet the link
		// still counts as handled.
		assertTrue(tap("telrilix://ean-artikel"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "CaptureActivity";
		// Registering an activity for the SCAN intent makes the next tap start the scanner for a
		// result.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
		tap("telrilix://ean-artikel");
		ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		assertEquals("UPC_A,UPC_E,EAN_8,EAN_13,RSS_14", scan.intent.getStringExtra("SCAN_FORMATS"));
		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "9001234567890"));
		// The scan result turns into the article page for that EAN.
		assertEquals("http://m.telrilix.at/artikel/ean?ean=9001234567890", web.getLastLoadedUrl());

		tap("telrilix://login?id=42");
		tap("telrilix://ean-alarm");
		scan = shadowOf(activity).getNextStartedActivityForResult();
		// A cancelled alarm scan leaves the page where login put it: the start page.
		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.url_base), web.getLastLoadedUrl());
		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
		// The alarm page gets both the scanned code and the id stored by the earlier login.
		assertEquals("http://m.telrilix.at/alarm/ean?ean=4006381333931&id=42", web.getLastLoadedUrl());
	}

	@Test
	public void loginKeepsTheIdAndLogoutForgetsIt() {
		assertTrue(tap("telrilix://login?id=42&aId=777"));
		// A login link with aId opens that article's details, and the id is kept under the
		// preference key id.
		assertEquals("http://m.telrilix.at/artikel/details?id=777", web.getLastLoadedUrl());
		assertEquals("42", activity.getPreferences(Activity.MODE_PRIVATE).getString("id", null));
		// Loading another page first shows that a login without aId, and a logout, each return to
		// the start page.
		fragment.loadUrl("http://m.telrilix.at/x");
		tap("telrilix://login?id=43");
		assertEquals(activity.getString(R.string.url_base), web.getLastLoadedUrl());
		fragment.loadUrl("http://m.telrilix.at/x");
		tap("telrilix://logout");
		assertNull(activity.getPreferences(Activity.MODE_PRIVATE).getString("id", null));
		assertEquals(activity.getString(R.string.url_base), web.getLastLoadedUrl());
	}

	@Test
	public void viewerLinksOpenFullScreen() {
		// The zoom path is resolved against the site's base, and the extra carries the result to
		// FullScreen.
		assertTrue(tap("telrilix://startViewer?baseURL=prospekte/1&zoom=prospekte/zoom/1"));
		Intent viewer = started();
		assertEquals(FullScreen.class.getName(), viewer.getComponent().getClassName());
		assertEquals("http://m.telrilix.at/prospekte/zoom/1", viewer.getStringExtra(WebViewFragment.REQUEST_URL));
		// Starting FullScreen with that intent checks that its WebView loads the URL with built-in
		// zoom.
		FullScreen screen = Robolectric.buildActivity(FullScreen.class, viewer).setup().get();
		WebView zoom = (WebView)((ViewGroup)screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://m.telrilix.at/prospekte/zoom/1", shadowOf(zoom).getLastLoadedUrl());
		assertTrue(zoom.getSettings().getBuiltInZoomControls());

		// A direct link to a zoom page also opens the viewer instead of loading in place.
		assertTrue(tap("http://m.telrilix.at/prospekte/zoom/2"));
		assertEquals("http://m.telrilix.at/prospekte/zoom/2", started().getStringExtra(WebViewFragment.REQUEST_URL));
	}

	@Test
	public void outsideLinksStartTheirIntents() {
		assertTrue(tap("http://maps.google.com/?q=Wien"));
		assertEquals("http://maps.google.com/?q=Wien", started().getDataString());
		// mailto becomes ACTION_SEND, with the address and the subject taken from the link.
		assertTrue(tap("mailto:info@telrilix.at?subject=Frage"));
		Intent mail = started();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("info@telrilix.at", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Frage", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// This link and the tel: link arrive wrapped in a chooser whose EXTRA_INTENT holds the
		// link.
		assertTrue(tap("http://www.example.com/"));
		Intent chooser = started();
		assertEquals("Öffnen mit", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		assertEquals("http://www.example.com/", ((Intent)chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
		assertTrue(tap("tel:+4311234567"));
		assertEquals("tel:+4311234567", ((Intent)started().getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
		// Links on the app's own site are left to the web view, and nothing is started.
		assertFalse(tap("http://m.telrilix.at/artikel/1"));
		assertNull(started());
	}

	@Test
	public void menuReloadsGoesHomeAndFinishes() {
		// Each item goes through the activity's menu handling: reload, home page, finish.
		shadowOf(activity).clickMenuItem(R.id.menu_reload);
		assertEquals(1, web.getReloadInvocations());
		fragment.loadUrl("http://m.telrilix.at/x");
		shadowOf(activity).clickMenuItem(R.id.menu_home);
		assertEquals(activity.getString(R.string.url_base), web.getLastLoadedUrl());
		shadowOf(activity).clickMenuItem(R.id.menu_finish);
		assertTrue(activity.isFinishing());
	}

	private void pressBack() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backGoesBackInTheWebViewAndLeavesWithoutHistory() {
		web.setCanGoBack(true);
		pressBack();
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(activity.isFinishing());
		web.setCanGoBack(false);
		// Without history the press falls through to the default handling, which finishes the
		// activity.
		pressBack();
		assertEquals(1, web.getGoBackInvocations());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void popupAdOpensAfterEnoughTaps() {
		// With 5 taps per ad, four taps and a finished page start nothing; the fifth makes the
		// next finished page open ADActivity, and the reset count keeps the page after that from
		// opening another. Taps on own-site links count even though they are not taken over.
		for (int i = 1; i < MainActivity.TAPS_PER_POPUP_AD; i++) tap("http://m.telrilix.at/artikel/" + i);
		pageFinished();
		assertNull(started());
		tap("http://m.telrilix.at/artikel/0");
		pageFinished();
		assertEquals(ADActivity.class.getName(), started().getComponent().getClassName());
		pageFinished();
		assertNull(started());
	}
}
