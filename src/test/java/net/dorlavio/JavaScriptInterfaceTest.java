/*
 * Robolectric tests that build the test activity, take the JavaScript bridge registered on the
 * ad's WebView and call its callback methods directly, checking the JSON and values it returns.
 * Device, display, network, sensor and location state is faked through Robolectric shadows before
 * each call, so each assertion reflects the system state at that moment. The sensor and location
 * tests start listening through the bridge, push events through the shadows, then stop and check
 * that the listeners are gone. start() must run before any bridge call, since it creates the
 * activity, the ADvantage view and the bridge.
 */
package net.dorlavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.WindowManager;

import at.telrilix.appv11.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class JavaScriptInterfaceTest {

	/**
	 * JUnit builds a fresh instance for every test method, so these fields are set up anew each
	 * time; sensors wraps the application's sensor manager so tests can register fake sensors and
	 * send events.
	 */
	Context context = RuntimeEnvironment.getApplication();
	ShadowSensorManager sensors = shadowOf((SensorManager)context.getSystemService(Context.SENSOR_SERVICE));
	ADvantageTest activity;
	ADvantage adv;
	JavaScriptInterface bridge;

	private void start() {
		activity = Robolectric.buildActivity(ADvantageTest.class).setup().get();
		adv = (ADvantage)activity.findViewById(R.id.adv);
		// Takes the object registered on the ad's WebView under the interface name, the one page
		// scripts reach, so these calls go the same way JavaScript calls would.
		bridge = (JavaScriptInterface)shadowOf(AdViewTest.adWebView(adv)).getJavascriptInterface(ADvantage.JS_INTERFACE_NAME);
	}

	@Test
	public void deviceAnswers() throws Exception {
		start();
		// Runs the tasks waiting on the main looper so work posted during activity setup is done
		// before the bridge is asked.
		shadowOf(Looper.getMainLooper()).idle();
		JSONObject device = bridge.ADvNativCallBack_getDeviceInfo();
		assertEquals("Android", device.get("OS"));
		assertEquals(Build.VERSION.RELEASE, device.get("version"));
		assertEquals(ADvantage.version, bridge.ADvNativCallBack_getADvantageVersion());
		// No sensors are registered in this test, so the error text must report both as missing
		// while location still reports OK.
		assertEquals("NO COMPASS;NO ACCELEROMETER;GPS/NETWORK LOCATION OK;", bridge.getError());
		// Rotation is set as the Surface constant ROTATION_90, and the bridge must answer in
		// degrees, so 90.
		shadowOf(((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		assertEquals(90, bridge.ADvNativCallBack_getRotation());
		JSONObject dimension = bridge.ADvNativCallBack_getWebViewDimension();
		// The reported width must equal the WebView's measured width, and the next line rules out
		// a zero width from an unmeasured view.
		assertEquals(AdViewTest.adWebView(adv).getMeasuredWidth(), dimension.getInt("width"));
		assertTrue(dimension.getInt("width") > 0);

		// The JSON must not hold a NameNotFound key; the flags below are the values expected for
		// the test app, with SMS the only false one.
		JSONObject permissions = bridge.ADvNativCallBack_getPermissionInfo();
		assertFalse(permissions.has("NameNotFound"));
		assertEquals(true, permissions.get("Camera"));
		assertEquals(true, permissions.get("GoolgeMaps"));
		assertEquals(false, permissions.get("SMS"));
		assertEquals(true, permissions.get("Compass"));
	}

	@Test
	public void connectionAnswersFromTheActiveNetwork() throws Exception {
		start();
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection at all, which the bridge must report with the
		// literal label No internet3.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("No internet3", bridge.ADvNativCallBack_getConnection().get("Connectiontype"));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		assertEquals("WIFI", bridge.ADvNativCallBack_getConnection().get("Connectiontype"));
		// An EDGE mobile network must be labelled GPRS, and roaming, taken from the telephony
		// manager, comes back as the string true rather than a boolean.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, true));
		shadowOf((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
		JSONObject connection = bridge.ADvNativCallBack_getConnection();
		assertEquals("GPRS", connection.get("Connectiontype"));
		assertEquals("true", connection.get("isRoaming"));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, true, true));
		assertEquals("3G", bridge.ADvNativCallBack_getConnection().get("Connectiontype"));
	}

	@Test
	public void sensorsAnswerWhileListening() throws Exception {
		// Sensors are registered before start() so they exist when the ADvantage view is created.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		sensors.addSensor(accelerometer);
		sensors.addSensor(orientation);
		start();
		// A further ADvantage is built on the same activity with null arguments; after that the
		// bridge's error text must report both sensors as found.
		new ADvantage(activity, null, null);
		assertEquals("COMPASS OK;ACCELEROMETER OK;GPS/NETWORK LOCATION OK;", bridge.getError());

		bridge.ADvNativCallBack_startAccelerometerListening();
		bridge.ADvNativCallBack_startCompassListening();
		assertTrue(sensors.hasListener(adv.accelerometerListener));
		// Listening alone is not enough: the accelerometer is not ready until its first event
		// arrives.
		assertFalse(bridge.ADvNativCallBack_isAccelerometerReady());
		// Events are pushed straight to the registered listeners; the orientation sensor's first
		// value, 200, is what the compass reading must return.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 1f, 2f, 9.5f }).build(), accelerometer);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] { 200f, 0f, 0f }).build(), orientation);
		assertTrue(bridge.ADvNativCallBack_isAccelerometerReady());
		assertEquals(9.5, bridge.ADvNativCallBack_getAcceleration().getDouble("z"), 0.001);
		assertTrue(bridge.ADvNativCallBack_isCompassReady());
		assertEquals(200f, bridge.ADvNativCallBack_getCompass(), 0.001f);
		// 200 degrees lies between 191 and 279.9, the SSW range checked in compassDirectionRules.
		assertEquals("SSW", bridge.ADvNativCallBack_getCompassDirection());

		bridge.ADvNativCallBack_stopAccelerometerListening();
		bridge.ADvNativCallBack_stopCompassListening();
		assertFalse(sensors.hasListener(adv.accelerometerListener));
		assertFalse(sensors.hasListener(adv.compassListener));
	}

	@Test
	public void compassDirectionRules() {
		start();
		// Values sit on both sides of each boundary, such as 10.9 and 11 or 346.9 and 347, and 347
		// wraps back to N; both arrays must stay the same length and in step.
		float[] degrees = { 0f, 10.9f, 11f, 54.9f, 55f, 98f, 130f, 190.9f, 191f, 279.9f, 280f, 346.9f, 347f };
		String[] directions = { "N", "N", "NNO", "NO", "ONO", "O", "SO", "S", "SSW", "W", "WNW", "NNW", "N" };
		for (int i = 0; i < degrees.length; i++) {
			// The heading field is written directly, bypassing the sensors, so only the
			// degree-to-label mapping is under test.
			adv.getDegreeToNorth = degrees[i];
			// The degree value serves as the failure message, naming the reading whose label was
			// wrong.
			assertEquals(degrees[i] + "°", directions[i], bridge.ADvNativCallBack_getCompassDirection());
		}
	}

	@Test
	public void locationAnswersWhileListening() throws Exception {
		start();
		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		bridge.ADvNativCallBack_startLocationListening();
		Location vienna = new Location(LocationManager.GPS_PROVIDER);
		vienna.setLatitude(48.21);
		vienna.setLongitude(16.37);
		// The fix comes from the GPS provider, and the looper is idled so the listener callback
		// runs before readiness is checked.
		shadowOf(lm).simulateLocation(vienna);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(bridge.ADvNativCallBack_isLocationGpsReady());
		// Only a GPS fix was sent, so network readiness must stay false.
		assertFalse(bridge.ADvNativCallBack_isLocationNetworkReady());
		assertEquals(16.37, bridge.ADvNativCallBack_getGeolocation().getDouble("longitude"), 0.0001);

		bridge.ADvNativCallBack_stopLocationListening();
		// Stopping must remove every location listener the bridge registered.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void cameraResultWithoutTheAdsParametersIsRefused() throws Exception {
		start();
		// With no result data the request carries none of the ad's parameters, so a toast saying
		// they could not be verified is expected.
		adv.processCameraRequest(1337, null);
		assertEquals("Übergabeparameter konnten nicht verifiziert werden.", ShadowToast.getTextOfLatestToast());
	}
}
