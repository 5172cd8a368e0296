/*
 * Runs the ad view against the live server from AdServerStandIn under Robolectric. The shadowed
 * WebView only records URLs, so serve fetches each recorded URL itself and replays what a browser
 * would do: the finished page, the injected showHTML call and the bridge's main-thread work. The
 * tests cover request URLs, hiding on empty or offline answers, outside links and the camera
 * upload.
 */
package net.dorlavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import at.telrilix.appv11.R;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest extends AdServerStandIn {

	static WebView adWebView(ADvantage adv) {
		// ADvantage adds its WebView as its first child.
		return (WebView)adv.getChildAt(0);
	}

	/** What a browser does with the ad: it fetches the page, and when it has finished, the page hands its HTML to the bridge. */
	static void serve(ADvantage adv) throws Exception {
		WebView web = adWebView(adv);
		String url = shadowOf(web).getLastLoadedUrl();
		InputStream in = new URL(url).openStream();
		// The \A delimiter makes the whole body a single token.
		String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		// Checks that the finish callback injected the bridge call, then invokes the bridge
		// directly with the fetched HTML.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:window." + ADvantage.JS_INTERFACE_NAME + ".showHTML("));
		((JavaScriptInterface)shadowOf(web).getJavascriptInterface(ADvantage.JS_INTERFACE_NAME)).showHTML(html);
		// Idling runs any work the bridge posted to the main thread before visibility is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bannerWithAnAdStaysAndOneWithoutHides() throws Exception {
		ADvantageTest activity = Robolectric.buildActivity(ADvantageTest.class).setup().get();
		ADvantage adv = (ADvantage)activity.findViewById(R.id.adv);
		adv.addAdserverParameter("kategorie", "a");
		// Adding the same name twice keeps only the later value.
		adv.addAdserverParameter("kategorie", "b");
		adv.reload();
		assertEquals(url + "ad?kategorie=b&site=advantage_test_app&zone=Banner2", shadowOf(adWebView(adv)).getLastLoadedUrl());
		serve(adv);
		assertEquals(View.VISIBLE, adv.getVisibility());
		// The server's printed log confirms which zone it served.
		assertTrue(printed("banner Banner2: Angebot der Woche"));

		// A view built in code asks for the Leer zone, whose answer hides the view.
		ADvantage empty = new ADvantage(activity, "advantage_test_app", "Leer");
		serve(empty);
		assertEquals(View.GONE, empty.getVisibility());
	}

	@Test
	public void preloadActivityAndPopupRequestTheirAds() throws Exception {
		ADvantagePreloadTest preload = Robolectric.buildActivity(ADvantagePreloadTest.class).setup().get();
		ADvantage adv = (ADvantage)preload.findViewById(R.id.adv);
		// The preload activity's ad view requests its XML-set site and zone as soon as it is
		// created.
		assertTrue(shadowOf(adWebView(adv)).getLastLoadedUrl().endsWith("ad?site=advantage_test_app&zone=Banner2"));

		ADActivity popup = Robolectric.buildActivity(ADActivity.class).setup().get();
		// The popup's ad view sits two layouts deep inside the content frame and has no site or
		// zone, so it requests the bare ad path.
		ADvantage ad = (ADvantage)((ViewGroup)((ViewGroup)popup.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(url + "ad", shadowOf(adWebView(ad)).getLastLoadedUrl());
		serve(ad);
		assertEquals(View.VISIBLE, ad.getVisibility());
	}

	@Test
	public void offlineHidesUnlessTheToggleSimulatesOnline() {
		ConnectivityManager cm = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, isOnline is false unless simulateOnline is set.
		shadowOf(cm).setActiveNetworkInfo(null);
		ADvantageTest activity = Robolectric.buildActivity(ADvantageTest.class).setup().get();
		ADvantage adv = (ADvantage)activity.findViewById(R.id.adv);
		assertEquals(View.GONE, adv.getVisibility());
		// Offline, the WebView never loads anything.
		assertNull(shadowOf(adWebView(adv)).getLastLoadedUrl());

		// The t1 toggle is expected to set ADvantage.simulateOnline, which the reload then
		// honours.
		activity.findViewById(R.id.t1).performClick();
		adv.reload();
		assertEquals(View.VISIBLE, adv.getVisibility());
		assertTrue(shadowOf(adWebView(adv)).getLastLoadedUrl().endsWith("zone=Banner2"));

		// A new activity sees the flag still on, since it is static, and shows its toggle checked.
		ADvantageTest again = Robolectric.buildActivity(ADvantageTest.class).setup().get();
		assertTrue(ADvantage.simulateOnline);
		assertTrue(((android.widget.ToggleButton)again.findViewById(R.id.t1)).isChecked());
	}

	@Test
	public void tappedAdLinkOpensOutside() {
		ADvantageTest activity = Robolectric.buildActivity(ADvantageTest.class).setup().get();
		WebView web = adWebView((ADvantage)activity.findViewById(R.id.adv));
		String click = url + "click?zone=Banner2";
		// Returning true means the ad WebView does not navigate; the link goes out as ACTION_VIEW
		// instead.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, click));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(click, opened.getDataString());
	}

	@Test
	public void cameraPhotoIsPostedToTheGivenUrl() throws Exception {
		ADvantageTest activity = Robolectric.buildActivity(ADvantageTest.class).setup().get();
		WebView web = adWebView((ADvantage)activity.findViewById(R.id.adv));
		JavaScriptInterface bridge = (JavaScriptInterface)shadowOf(web).getJavascriptInterface(ADvantage.JS_INTERFACE_NAME);
		// The bridge takes its arguments as strings, among them the upload URL and the image
		// format, and returns 1 here as it starts the camera.
		assertEquals(1, bridge.ADvNativCallBack_startCamera(new String[] { "40", "30", "80", url + "upload", "PNG" }));
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		// The server printing an upload line shows that the photo reached the given URL.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertTrue(printed("upload: "));
	}
}
