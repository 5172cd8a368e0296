/*
 * An ad view that loads an ad-server page into an embedded WebView with JavaScript and a bridge,
 * and hides when offline or when the answer holds no ad. Links tapped inside the ad open outside
 * the app. Static helpers request pre-roll and post-roll video ads over HTTP and start
 * ADMovieActivity with them. The view also offers sensor and location listeners and keeps their
 * latest readings in package fields for the bridge. setADvantageData must run first, because the
 * XML constructor and startVideo read what it stores.
 */
package net.dorlavio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The ad view: a FrameLayout that holds the ad's WebView. It asks the ad server for the ad of its
 * site and zone, and hides when the answer has no ad or the device is offline.
 */
public class ADvantage extends FrameLayout {

	public static final String TAG = "ADvantage";
	public static final String JS_INTERFACE_NAME = "ADvantageJS";
	/** The ad server puts this image into an answer that has no ad. */
	public static final String ADSERVER_EMPTY_PIXEL = "adserver_empty_pixel.gif";
	public static final String messageVideoFailed = "Das Video konnte leider nicht abgespielt werden.";
	public static final int version = 1;
	/** When true, ads are requested without a network connection too. */
	public static boolean simulateOnline = false;
	/** The ad server's address, ending in a slash. */
	public static String adServerUrl = "http://localhost:8099/";
	/**
	 * Set by setADvantageData; the XML constructor reads site from index 0 and zone from index 1
	 * of this attribute set.
	 */
	private static int[] styleable;
	/**
	 * Used as both the enter and the exit transition when startVideo opens the player.
	 */
	private static int animation;

	private WebView webView;
	private JavaScriptInterface javaScriptInterface;
	/**
	 * Insertion order is kept, so parameters appear in the URL in the order first added; adding a
	 * name again replaces its value, e.g. kategorie a then b sends only kategorie=b.
	 */
	private final Map<String, String> adserverParameters = new LinkedHashMap<String, String>();
	private String site;
	private String zone;

	// The device's state for the JavaScriptInterface.
	float[] getAccelerometer = new float[3];
	/**
	 * Listener callbacks write these readings and the bridge reads them; each ready flag turns
	 * true at the first reading from its source, and nothing in this class resets it.
	 */
	float getDegreeToNorth;
	double[] getGeolocation = new double[2];
	boolean accelerometerIsReady;
	boolean compassIsReady;
	boolean locationGpsIsReady;
	boolean locationNetworkIsReady;
	String[] getCameraInfo;

	final SensorEventListener accelerometerListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			// The event's array is copied, so the stored reading belongs to this view alone.
			getAccelerometer = event.values.clone();
			accelerometerIsReady = true;
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	final SensorEventListener compassListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			// For the orientation sensor, values[0] is the azimuth in degrees from magnetic north.
			getDegreeToNorth = event.values[0];
			compassIsReady = true;
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private final LocationListener gpsListener = new GeolocationListener();
	private final LocationListener networkListener = new GeolocationListener();

	private class GeolocationListener implements LocationListener {
		public void onLocationChanged(Location location) {
			getGeolocation = new double[] { location.getLatitude(), location.getLongitude() };
			// One class serves both providers: comparing the instance with gpsListener tells which
			// flag to set, and both write the same getGeolocation, so the latest fix from either
			// provider wins.
			if (this == gpsListener) locationGpsIsReady = true; else locationNetworkIsReady = true;
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	}

	/** Keeps the app's declare-styleable ADvantage (site, zone) and the transition of the activities that the SDK opens. */
	public static void setADvantageData(int[] styleable, int animation) {
		ADvantage.styleable = styleable;
		ADvantage.animation = animation;
	}

	public ADvantage(Context context) {
		// Passes a null site and zone, so the request carries neither parameter.
		this(context, null, null);
	}

	public ADvantage(Context context, AttributeSet attrs) {
		super(context, attrs);
		// setADvantageData must have run before inflation; the typed array is recycled once both
		// strings are read.
		TypedArray a = context.obtainStyledAttributes(attrs, styleable);
		init(a.getString(0), a.getString(1));
		a.recycle();
	}

	/** An ad view made in code; with no site or zone the ad server chooses the ad. */
	public ADvantage(Context context, String site, String zone) {
		super(context);
		init(site, zone);
	}

	private void init(String site, String zone) {
		this.site = site;
		this.zone = zone;
		webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		javaScriptInterface = new JavaScriptInterface(webView, new Handler(), this);
		webView.addJavascriptInterface(javaScriptInterface, JS_INTERFACE_NAME);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Injects a script that passes the loaded document's full HTML to the bridge's
				// showHTML.
				view.loadUrl("javascript:window." + JS_INTERFACE_NAME + ".showHTML(document.documentElement.outerHTML);");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation from inside the ad goes to an outside app through loadUrl, and
				// returning true keeps the ad page itself in place.
				loadUrl(url);
				return true;
			}
		});
		addView(webView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// Runs last, once the WebView and its client are attached, so the first answer already
		// reaches the bridge.
		reload();
	}

	public void addAdserverParameter(String name, String value) {
		// Takes effect only at the next reload.
		adserverParameters.put(name, value);
	}

	/** Asks the ad server for the ad of this view's site and zone, with every parameter given. */
	public void reload() {
		if (!isOnline(getContext())) {
			// Offline, the WebView loads nothing at all, so no request is made.
			setVisibility(GONE);
			return;
		}
		setVisibility(VISIBLE);
		// Works on a copy, so site and zone are never stored among the custom parameters. New
		// names go last; a custom parameter already named site or zone keeps its place but takes
		// this view's value, and is dropped when that value is null.
		Map<String, String> parameters = new LinkedHashMap<String, String>(adserverParameters);
		parameters.put("site", site);
		parameters.put("zone", zone);
		webView.loadUrl(adServerRequest("ad", parameters));
	}

	/** The answer holds ADSERVER_EMPTY_PIXEL: there is no ad to show. */
	public void onInvalidContent(WebView view) {
		setVisibility(GONE);
	}

	/** Opens url outside the app; a null url opens nothing. */
	public void loadUrl(String url) {
		// Starts ACTION_VIEW from the view's context, so whatever app handles the link's scheme
		// opens it.
		if (url != null) getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	private static boolean isOnline(Context context) {
		NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// simulateOnline wins even without any network info; otherwise there must be an active
		// network that is connected.
		return simulateOnline || (info != null && info.isConnected());
	}

	private static String adServerRequest(String path, Map<String, String> parameters) {
		Uri.Builder url = Uri.parse(adServerUrl + path).buildUpon();
		for (Map.Entry<String, String> p : parameters.entrySet()) {
			// Null values are skipped and the builder percent-encodes the rest in map order, e.g.
			// a space becomes %20.
			if (p.getValue() != null) url.appendQueryParameter(p.getKey(), p.getValue());
		}
		return url.toString();
	}

	/**
	 * Plays videoUrl in ADMovieActivity, with the video ads of the pre-roll and post-roll zones
	 * before and after it; a zone without an ad is left out.
	 */
	public static void startVideo(String site, String type, String preRollZone, String postRollZone, String videoUrl, Activity activity) {
		Intent intent = new Intent(activity, ADMovieActivity.class);
		intent.putExtra("videoUrl", videoUrl);
		// Offline, the player starts with the main video only and no ad request is made.
		if (isOnline(activity)) {
			putVideoAd(intent, "preRoll", site, type, preRollZone);
			putVideoAd(intent, "postRoll", site, type, postRollZone);
		}
		activity.startActivity(intent);
		activity.overridePendingTransition(animation, animation);
	}

	/**
	 * The ad server answers a video request with a line each: the clip's URL, the ad's link, the
	 * impression-count URL, the click-count URL and the URL-encoded presentation message; with
	 * nothing where the zone has no ad.
	 */
	private static void putVideoAd(Intent intent, String roll, String site, String type, String zone) {
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		parameters.put("site", site);
		parameters.put("type", type);
		parameters.put("zone", zone);
		// Extras are named roll plus suffix, e.g. preRollVideoUrl, and the n-th answer line fills
		// the n-th name.
		String[] extras = { "VideoUrl", "AdUrl", "AdCount", "AdClick", "PresentationMessage" };
		try {
			BufferedReader answer = new BufferedReader(new InputStreamReader(new URL(adServerRequest("video", parameters)).openStream(), "UTF-8"));
			String line;
			// Stops after five lines or at the end of the answer; a two-line answer sets only
			// VideoUrl and AdUrl, and any lines past five are ignored.
			for (int i = 0; i < extras.length && (line = answer.readLine()) != null; i++) {
				intent.putExtra(roll + extras[i], line);
			}
			answer.close();
		} catch (IOException e) {
			Log.e(TAG, "startVideo(): no " + roll + " ad: " + e);
		}
	}

	private SensorManager sensorManager() {
		return (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
	}

	private LocationManager locationManager() {
		return (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean isAccelerometerSupported() {
		return sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
	}

	public boolean isCompassSupported() {
		return sensorManager().getDefaultSensor(Sensor.TYPE_ORIENTATION) != null;
	}

	public boolean isLocationGpsSupported() {
		return locationManager().getAllProviders().contains(LocationManager.GPS_PROVIDER);
	}

	public boolean isLocationNetworkSupported() {
		return locationManager().getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Uses the SENSOR_DELAY_UI rate; the stop methods unregister only accelerometerListener and
	 * compassListener, so those are the listeners to pass here if they are to be stopped later.
	 */
	public void startAccelerometerListening(SensorEventListener listener) {
		sensorManager().registerListener(listener, sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
	}

	public void startCompassListening(SensorEventListener listener) {
		sensorManager().registerListener(listener, sensorManager().getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
	}

	public void startLocationListening(boolean gps, boolean network) {
		// Zero time and distance thresholds ask for every update the provider delivers.
		if (gps) locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
		if (network) locationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
	}

	public void stopAccelerometerListening() {
		sensorManager().unregisterListener(accelerometerListener);
	}

	public void stopCompassListening() {
		sensorManager().unregisterListener(compassListener);
	}

	public void stopLocationListening(boolean gps, boolean network) {
		if (gps) locationManager().removeUpdates(gpsListener);
		if (network) locationManager().removeUpdates(networkListener);
	}

	/** Hands an activity result to the bridge, which sends the camera's photo where the ad asked. */
	public void processCameraRequest(int requestCode, Intent data) {
		// MainActivity forwards every non-scan result here, so any exception from the bridge is
		// logged instead of reaching the activity.
		try {
			javaScriptInterface.processCameraRequest(requestCode, data);
		} catch (Exception e) {
			Log.e(TAG, "processCameraRequest() failed", e);
		}
	}
}
