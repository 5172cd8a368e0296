/*
 * Bridges JavaScript running in a WebView to native device features. It covers starting and
 * stopping sensors and checking whether they are ready; snapshots of device info, connection,
 * permissions, rotation, compass and location; an empty-ad check; and a camera capture that is
 * resized, compressed and uploaded. Almost every method reads from or forwards to the shared
 * ADvantage object, whose sensor arrays and flags are filled elsewhere and only copied into
 * JSONObjects or primitives here. A photo takes two calls in order: ADvNativCallBack_startCamera
 * stores the JavaScript parameters on ADvantage and launches the capture activity, and
 * processCameraRequest reads those parameters later, when the activity result arrives. The
 * constructor also records a sensor status string that getError returns.
 */
package net.dorlavio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptInterface{

	/* Initialize Variables */

	// ADstuff
	private ADvantage adVantage;
	/**
	 * Taken from ADvantage in the constructor and left null if that call throws. The permission,
	 * connection, rotation, toast and camera methods all dereference it.
	 */
	Context ADContext;

	// WebViews
	private WebView webView;
	/**
	 * Used only by showHTML, so that the content check runs on this handler's thread rather than
	 * on the caller's.
	 */
	private Handler callbackHandler;

	// Errors
	private static String JavaScriptInterfaceError = "";

	// Tables
	private final int getDeviceInfoName = 0;
	/**
	 * These indexes place values in the local array built by ADvNativCallBack_getDeviceInfo. That
	 * array is sized 5 to hold indexes 0 through 4.
	 */
	private final int getDeviceInfoVendor = 1;
	private final int getDeviceInfoOS = 2;
	private final int getDeviceInfoVersion = 3;
	private final int getDeviceInfoClosebutton = 4;

	/**
	 * Indexes into the two-element String array of ADvNativCallBack_getConnection.
	 */
	private final int getConnectionType = 0;
	private final int getIsRoaming = 1;

	/**
	 * Indexes into the seven-element boolean array of ADvNativCallBack_getPermissionInfo. Adding
	 * an entry here also means enlarging that array and adding a JSON key.
	 */
	private final int getPermCalendar = 0;
	private final int getPermSMS = 1;
	private final int getPermCamera = 2;
	private final int getPermGoogleMaps = 3;
	private final int getPermRotation = 4;
	private final int getPermCompass = 5;
	private final int getPermAcceleration = 6;

	// Camera
	private static final int CAMERA_PIC_REQUEST = 1337;
	/**
	 * Kept as a field so the intent outlives the try block. The result comes back under
	 * CAMERA_PIC_REQUEST (1337), which processCameraRequest checks.
	 */
	Intent ADCAMintent;
	
	// Get GeoLocation Json-Object
	private JSONObject ADgetGeolocation = new JSONObject();

	/* Constructor */
	public JavaScriptInterface(WebView _webView, Handler _callbackHandler, ADvantage _adVantage){

		webView = _webView;
		callbackHandler = _callbackHandler;
		adVantage = _adVantage;

		// ADContext
		try{
			ADContext = adVantage.getContext();
		}catch(Exception x){
			ADContext = null;
		}

		// TESTs
		if(adVantage.isCompassSupported()==true) JavaScriptInterfaceError = "COMPASS OK;"; else {Log.d(adVantage.TAG, "JSInterface: NO COMPASS");JavaScriptInterfaceError="NO COMPASS;";};
		// The status string is static, so the first assignment above resets it for every new
		// instance, and a later instance overwrites what an earlier one built. With a compass, no
		// accelerometer and GPS it ends as "COMPASS OK;NO ACCELEROMETER;GPS/NETWORK LOCATION OK;".
		if(adVantage.isAccelerometerSupported()==true) JavaScriptInterfaceError = JavaScriptInterfaceError+"ACCELEROMETER OK;"; else {Log.d(adVantage.TAG, "JSInterface: NO ACCELEROMETER");JavaScriptInterfaceError=JavaScriptInterfaceError+"NO ACCELEROMETER;";};
		// Location counts as available when either the GPS or the network provider is supported.
		if((adVantage.isLocationGpsSupported()==true)||(adVantage.isLocationNetworkSupported()==true))JavaScriptInterfaceError = JavaScriptInterfaceError+"GPS/NETWORK LOCATION OK;"; else {Log.d(adVantage.TAG, "JSInterface: NO LOCATION");JavaScriptInterfaceError=JavaScriptInterfaceError+"NO LOCATION;";};
	}


	/**
	 * JavaScript Native Functions
	 */
	public void ADvNativCallBack_startAccelerometerListening(){
		// Passes ADvantage's own listener objects, so readings land in the fields that the getters
		// below read, such as getAccelerometer and getDegreeToNorth.
		adVantage.startAccelerometerListening(adVantage.accelerometerListener);
	}


	public void ADvNativCallBack_startCompassListening(){
		adVantage.startCompassListening(adVantage.compassListener);
	}

	/**
	 * Requests only the providers that ADvantage reports as supported, while the stop call always
	 * passes true for both.
	 */
	public void ADvNativCallBack_startLocationListening(){
		adVantage.startLocationListening(adVantage.isLocationGpsSupported(),adVantage.isLocationNetworkSupported());
	}

	/**
	 * Each of these four getters returns an ADvantage flag as is. The matching value getters
	 * return whatever is in ADvantage's fields, whether or not the flag is set yet.
	 */
	public boolean ADvNativCallBack_isAccelerometerReady(){
		return adVantage.accelerometerIsReady;
	}

	public boolean ADvNativCallBack_isCompassReady(){
		return adVantage.compassIsReady;
	}

	public boolean ADvNativCallBack_isLocationGpsReady(){
		return adVantage.locationGpsIsReady;
	}

	public boolean ADvNativCallBack_isLocationNetworkReady(){
		return adVantage.locationNetworkIsReady;
	}

	public void ADvNativCallBack_stopAccelerometerListening(){
		adVantage.stopAccelerometerListening();
	}

	public void ADvNativCallBack_stopCompassListening(){
		adVantage.stopCompassListening();
	}

	public void ADvNativCallBack_stopLocationListening(){
		adVantage.stopLocationListening(true,true);
	}

	public  void showHTML(final String html) {
		// The check runs later on the handler's thread. The caller returns at once and gets no
		// result.
		callbackHandler.post(new Runnable(){
			public void run(){
				// This is a plain substring test. Any page that contains the empty-pixel marker is
				// reported to ADvantage as invalid content for this WebView; otherwise only a log
				// line is written.
				if(html.contains(adVantage.ADSERVER_EMPTY_PIXEL)){
					Log.d(adVantage.TAG,ADvantage.JS_INTERFACE_NAME+".showHTML(): HTML String contains the ADSERVER_EMPTY_PIXEL("+ADvantage.ADSERVER_EMPTY_PIXEL+")");
					adVantage.onInvalidContent(webView);
				} else{
					Log.d(adVantage.TAG,ADvantage.JS_INTERFACE_NAME+".showHTML(): HTML String does NOT contain the ADSERVER_EMPTY_PIXEL("+ADvantage.ADSERVER_EMPTY_PIXEL+")");
				}
			}
		});
	}


	/**
	 * Builds a fresh object on every call with five string values. closeButton is the text "true"
	 * or "false", not a JSON boolean.
	 */
	public JSONObject ADvNativCallBack_getDeviceInfo() throws JSONException{

		String[] DeviceInfo = new String[5];

		DeviceInfo[getDeviceInfoName] = android.os.Build.DEVICE;
		DeviceInfo[getDeviceInfoVendor] = android.os.Build.MANUFACTURER;
		DeviceInfo[getDeviceInfoOS] = "Android";
		DeviceInfo[getDeviceInfoVersion] = Build.VERSION.RELEASE;
		// A hardware back key is what counts as a close button here.
		if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)){DeviceInfo[getDeviceInfoClosebutton] = "true";} else {DeviceInfo[getDeviceInfoClosebutton] = "false";};


		JSONObject ADgetDeviceInfoJson = new JSONObject();

		ADgetDeviceInfoJson.put("name", DeviceInfo[getDeviceInfoName]);
		ADgetDeviceInfoJson.put("vendor", DeviceInfo[getDeviceInfoVendor]);
		ADgetDeviceInfoJson.put("OS", DeviceInfo[getDeviceInfoOS]);
		ADgetDeviceInfoJson.put("version", DeviceInfo[getDeviceInfoVersion]);
		ADgetDeviceInfoJson.put("closeButton", DeviceInfo[getDeviceInfoClosebutton]);

		return ADgetDeviceInfoJson;
	}

	/**
	 * Returns 0 if reading the version field throws, so 0 also stands for an unknown version.
	 */
	public int ADvNativCallBack_getADvantageVersion(){

		int gADVersion = 0;
		// Get the ADVACTANGE Library version
		try{
			gADVersion = adVantage.version;	
		}catch(Exception x){
			gADVersion = 0;	
		}

		return gADVersion;					
	}

	/**
	 * Converts the display's Surface rotation constant to degrees; for example, ROTATION_90 gives
	 * 90. Any other value, or an exception inside the try, gives 0.
	 */
	public int ADvNativCallBack_getRotation(){

		int i_getRotation = 0;

		Display ADDisplay = ((WindowManager)ADContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		try{ 

			if (ADDisplay.getOrientation() == Surface.ROTATION_0) {
				i_getRotation = 0;
			} else if (ADDisplay.getOrientation() == Surface.ROTATION_90) {
				i_getRotation = 90;
			} else if (ADDisplay.getOrientation() == Surface.ROTATION_180) {
				i_getRotation = 180;
			} else if (ADDisplay.getOrientation() == Surface.ROTATION_270) {
				i_getRotation = 270;
			}else{
				i_getRotation = 0;
			}

		}catch(Exception x){
			i_getRotation = 0;
		}

		return i_getRotation;		
	}


	/**
	 * Copies the first three entries of ADvantage's accelerometer array as x, y and z into a new
	 * object on each call.
	 */
	public JSONObject ADvNativCallBack_getAcceleration() throws JSONException{

		JSONObject ADgetAccelerationJson = new JSONObject();
		
		ADgetAccelerationJson.put("x", adVantage.getAccelerometer[0]);
		ADgetAccelerationJson.put("y", adVantage.getAccelerometer[1]);
		ADgetAccelerationJson.put("z", adVantage.getAccelerometer[2]);

		return ADgetAccelerationJson;		
	}

	public float ADvNativCallBack_getCompass(){

		return adVantage.getDegreeToNorth;			
	}

	/**
	 * Sorts the heading into sixteen labels, each roughly 22 degrees wide. Both below 11 and from
	 * 347 up give "N". For example, 100 degrees fails every test until the 99 to 121 range and
	 * yields "OSO". A NaN heading matches no range and returns the empty string.
	 */
	public String ADvNativCallBack_getCompassDirection(){

		String gCD = "";

		if(adVantage.getDegreeToNorth<11f) gCD = "N";
		else if(adVantage.getDegreeToNorth>=11f & adVantage.getDegreeToNorth<33f) gCD = "NNO";
		else if(adVantage.getDegreeToNorth>=33f & adVantage.getDegreeToNorth<55f) gCD = "NO";
		else if(adVantage.getDegreeToNorth>=55f & adVantage.getDegreeToNorth<77f) gCD = "ONO";
		else if(adVantage.getDegreeToNorth>=77f & adVantage.getDegreeToNorth<99f) gCD = "O";
		else if(adVantage.getDegreeToNorth>=99f & adVantage.getDegreeToNorth<121f) gCD = "OSO";
		else if(adVantage.getDegreeToNorth>=121f & adVantage.getDegreeToNorth<143f) gCD = "SO";
		else if(adVantage.getDegreeToNorth>=143f & adVantage.getDegreeToNorth<165f) gCD = "SSO";
		else if(adVantage.getDegreeToNorth>=165f & adVantage.getDegreeToNorth<191f) gCD = "S";
		else if(adVantage.getDegreeToNorth>=191f & adVantage.getDegreeToNorth<213f) gCD = "SSW";
		else if(adVantage.getDegreeToNorth>=213f & adVantage.getDegreeToNorth<235f) gCD = "SW";
		else if(adVantage.getDegreeToNorth>=235f & adVantage.getDegreeToNorth<257f) gCD = "WSW";
		else if(adVantage.getDegreeToNorth>=257f & adVantage.getDegreeToNorth<280f) gCD = "W";
		else if(adVantage.getDegreeToNorth>=280f & adVantage.getDegreeToNorth<302f) gCD = "WNW";
		else if(adVantage.getDegreeToNorth>=302f & adVantage.getDegreeToNorth<324f) gCD = "NW";
		else if(adVantage.getDegreeToNorth>=324f & adVantage.getDegreeToNorth<347f) gCD = "NNW";
		else if(adVantage.getDegreeToNorth>=347f) gCD = "N";

		return gCD;	

	}

	/**
	 * Uses measured sizes, which stay 0 until the WebView has been through a measure pass.
	 */
	public JSONObject ADvNativCallBack_getWebViewDimension() throws JSONException{


		JSONObject ADgetWebViewDimensionJson = new JSONObject();

		ADgetWebViewDimensionJson.put("width", webView.getMeasuredWidth());
		ADgetWebViewDimensionJson.put("height", webView.getMeasuredHeight());

		return ADgetWebViewDimensionJson;				
	}


	/**
	 * Reports which of a few permissions the host package lists as requested in its PackageInfo;
	 * it does not report whether they are granted at runtime.
	 */
	public JSONObject ADvNativCallBack_getPermissionInfo() throws JSONException{

		PackageManager pm = ADContext.getPackageManager();

		boolean[] gPI = new boolean[7]; // NEEDS TO BE THE SAME AS THE NUMBER OF PERMISSIONS IN THE TABLE!
		JSONObject ADgetPermissionInfoJson = new JSONObject();


		try {
			PackageInfo packageInfo = pm.getPackageInfo(ADContext.getPackageName(), PackageManager.GET_PERMISSIONS);

			// Only exact string matches set a flag, and because of the else chain each permission
			// string sets at most one.
			for(int i=0; i<packageInfo.requestedPermissions.length; i++){

				if(packageInfo.requestedPermissions[i].contentEquals("android.permission.WRITE_CALENDAR")) gPI[getPermCalendar] = true;
				else if(packageInfo.requestedPermissions[i].contentEquals("android.permission.WRITE_SMS")) gPI[getPermSMS] = true;
				else if(packageInfo.requestedPermissions[i].contentEquals("android.permission.CAMERA")) gPI[getPermCamera] = true;
				else if(packageInfo.requestedPermissions[i].contentEquals("android.permission.ACCESS_COARSE_LOCATION")) gPI[getPermGoogleMaps] = true;

				// These three are set inside the loop, so they become true only when the package
				// requests at least one permission.
				gPI[getPermRotation] = true; // ROTATION
				gPI[getPermCompass] = true; // COMPASS
				gPI[getPermAcceleration] = true; // ACCELERATION


			}

		} catch (PackageManager.NameNotFoundException e) {

			// If the package lookup fails, the error message is added and every flag below is
			// written as false.
			ADgetPermissionInfoJson.put("NameNotFound", e.getMessage());


		}
		ADgetPermissionInfoJson.put("Calendar", gPI[getPermCalendar]);
		ADgetPermissionInfoJson.put("SMS", gPI[getPermSMS]);
		ADgetPermissionInfoJson.put("Camera", gPI[getPermCamera]);
		// JavaScript must read this flag under the key exactly as written here. It reflects
		// ACCESS_COARSE_LOCATION.
		ADgetPermissionInfoJson.put("GoolgeMaps", gPI[getPermGoogleMaps]);
		ADgetPermissionInfoJson.put("Rotation", gPI[getPermRotation]);
		ADgetPermissionInfoJson.put("Compass", gPI[getPermCompass]);
		ADgetPermissionInfoJson.put("Acceleration", gPI[getPermAcceleration]);

		return ADgetPermissionInfoJson;
	}

	/**
	 * Classifies the active network as "WIFI", a mobile label or a fallback label, and adds
	 * roaming as the string "true" or "false".
	 */
	public JSONObject ADvNativCallBack_getConnection() throws JSONException{

		JSONObject ADgetConnectionJson = new JSONObject();
		String[] getCon = new String[2]; // NEEDS TO BE THE SAME AS THE NUMBER OF VALUES IN THE TABLE!

		final ConnectivityManager cm = (ConnectivityManager) ADContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = cm.getActiveNetworkInfo();
		final TelephonyManager ADTelephony = (TelephonyManager) ADContext.getSystemService(Context.TELEPHONY_SERVICE); 

		// No active network is reported as "No internet3"
		final int type = info != null ? info.getType() : -1;
		final int subType = info != null ? info.getSubtype() : 0;

		if (type == ConnectivityManager.TYPE_WIFI) {
			getCon[getConnectionType] = "WIFI";
		}else if (type == ConnectivityManager.TYPE_MOBILE) {
			// The older subtypes (GPRS, CDMA, EDGE, EVDO 0 and A, 1xRTT) all report "GPRS". HSDPA,
			// HSUPA, HSPA and UMTS report "3G".
			if (subType == TelephonyManager.NETWORK_TYPE_GPRS) {
				getCon[getConnectionType] = "GPRS";
			}else if (subType == TelephonyManager.NETWORK_TYPE_CDMA) {
				getCon[getConnectionType] = "GPRS";
			}else if (subType == TelephonyManager.NETWORK_TYPE_EDGE) {
				getCon[getConnectionType] = "GPRS";
			}else if (subType == TelephonyManager.NETWORK_TYPE_EVDO_0) {
				getCon[getConnectionType] = "GPRS";
			}else if (subType == TelephonyManager.NETWORK_TYPE_EVDO_A) {
				getCon[getConnectionType] = "GPRS";
			}else if (subType == TelephonyManager.NETWORK_TYPE_1xRTT) {
				getCon[getConnectionType] = "GPRS";
			}else if (subType == TelephonyManager.NETWORK_TYPE_HSDPA) {
				getCon[getConnectionType] = "3G";
			}else if (subType == TelephonyManager.NETWORK_TYPE_HSUPA) {
				getCon[getConnectionType] = "3G";
			}else if (subType == TelephonyManager.NETWORK_TYPE_HSPA) {
				getCon[getConnectionType] = "3G";
			}else if (subType == TelephonyManager.NETWORK_TYPE_UMTS) {
				getCon[getConnectionType] = "3G";
			}else if (subType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
				// A mobile connection with an unknown subtype reports "No internet1", even though
				// a mobile network is active.
				getCon[getConnectionType] = "No internet1";
			}else {
				// Any other subtype is returned as its TelephonyManager number in text, so newer
				// network types appear as digits.
				getCon[getConnectionType] = String.valueOf(subType);
			}
		}else{
			getCon[getConnectionType] = "No internet3";
		} 

		// Roaming comes from the telephony service and is checked even when there is no active
		// network or the connection is Wi-Fi.
		if(ADTelephony.isNetworkRoaming()) getCon[getIsRoaming] = "true"; else getCon[getIsRoaming] = "false";

		ADgetConnectionJson.put("Connectiontype", getCon[getConnectionType]);
		ADgetConnectionJson.put("isRoaming", getCon[getIsRoaming]);

		return ADgetConnectionJson;
	}

	/**
	 * Writes into the one JSONObject held by this instance. Every call returns that same object,
	 * with latitude and longitude overwritten from ADvantage's array.
	 */
	public JSONObject ADvNativCallBack_getGeolocation() throws JSONException{

		ADgetGeolocation.put("latitude", adVantage.getGeolocation[0]);
		ADgetGeolocation.put("longitude", adVantage.getGeolocation[1]);

		return ADgetGeolocation;
	}

	/**
	 * Must be given the activity result for the capture started by ADvNativCallBack_startCamera;
	 * any other request code does nothing beyond the log line. The upload runs synchronously on
	 * the caller's thread, and the method throws on unparsable numbers, a malformed URL or an I/O
	 * failure.
	 */
	public void processCameraRequest(int requestCode, Intent data) throws JSONException, MalformedURLException, NumberFormatException, IOException{


		Log.d(adVantage.TAG, "onActivityResult");

		// SEND PICTURE BACK TO JAVASCRIPT
		if (requestCode == CAMERA_PIC_REQUEST) {

			if(adVantage.getCameraInfo != null){

				// Parameters from JavaScript.
				int ADnewWidth = Integer.parseInt(adVantage.getCameraInfo[0]);
				// getCameraInfo is read by position: width, height, quality, upload URL and
				// format, all as strings. The first three must parse as integers.
				int ADnewHeight = Integer.parseInt(adVantage.getCameraInfo[1]);
				int ADnewQuality = Integer.parseInt(adVantage.getCameraInfo[2]);
				String ADnewURL = adVantage.getCameraInfo[3];
				String ADnewFormat = adVantage.getCameraInfo[4];

				URL ADconnectURL = new URL(ADnewURL);
				String ADfileNameBase = "target";

				String ADlineEnd = "\r\n";
				String ADtwoHyphens = "--";
				String ADboundary =  "*****";

				//retrieve Bitmap from camera.
				Bitmap ADrecBMP = (Bitmap) data.getExtras().get("data");

				// Get Bitmap dimensions and create a new with the new Parameters.
				int ADwidth = ADrecBMP.getWidth();
				// The scale factors map the captured size onto the requested size separately for
				// each axis, so the aspect ratio is not kept. For example, a 160x120 capture asked
				// for 320x120 scales by 2.0 and 1.0.
				int ADheight = ADrecBMP.getHeight();
				Matrix ADMatrix = new Matrix();
				float ADscaleWidth = ((float) ADnewWidth) / ADwidth;
				float ADscaleHeight = ((float) ADnewHeight) / ADheight;

				// Resize Bitmap.
				ADMatrix.postScale(ADscaleWidth, ADscaleHeight);
				Bitmap ADresizedBitmap = Bitmap.createBitmap(ADrecBMP, 0, 0, ADwidth, ADheight, ADMatrix, true);

				// Compress Bitmap in png or jpg format.
				ByteArrayOutputStream ADByteArrayOutputStream = new ByteArrayOutputStream();
				String ADfileName;

				// Only the exact strings "PNG" or "png" choose PNG; anything else, including
				// "Png", falls through to JPEG. The file name becomes target.png or target.jpg.
				if(ADnewFormat.contentEquals("PNG")|ADnewFormat.contentEquals("png")){
					ADresizedBitmap.compress(Bitmap.CompressFormat.PNG, ADnewQuality, ADByteArrayOutputStream); // png format
					ADfileName = ".png";
				} else{
					ADresizedBitmap.compress(Bitmap.CompressFormat.JPEG, ADnewQuality, ADByteArrayOutputStream); // jpg format
					ADfileName = ".jpg";
				}

				// Sending picture to defined URL. 
				ADfileName = ADfileNameBase+ADfileName;
				byte[] b = ADByteArrayOutputStream.toByteArray();

				HttpURLConnection ADconnection = (HttpURLConnection) ADconnectURL.openConnection();
				ADconnection.setDoInput(true);
				ADconnection.setDoOutput(true);
				ADconnection.setUseCaches(false);

				ADconnection.setRequestMethod("POST");

				ADconnection.setRequestProperty("Connection","Keep-Alive");
				// This boundary must match the one written in the body lines below.
				ADconnection.setRequestProperty("Content-Type","multipart/form-data;boundary="+ADboundary);

				DataOutputStream ADDataOutputStream = new DataOutputStream(ADconnection.getOutputStream());

				// The body is laid out as the opening boundary, a part header naming the field
				// uploadedfile, a blank line, the raw image bytes, and then the closing boundary
				// with trailing dashes.
				ADDataOutputStream.writeBytes(ADtwoHyphens + ADboundary + ADlineEnd);

				ADDataOutputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""
						+ ADfileName +"\"" + ADlineEnd);

				ADDataOutputStream.writeBytes(ADlineEnd);

				int ADbufferSize = b.length;

				ADDataOutputStream.write(b, 0, ADbufferSize);

				ADDataOutputStream.writeBytes(ADlineEnd);
				ADDataOutputStream.writeBytes(ADtwoHyphens + ADboundary +
						ADtwoHyphens + ADlineEnd);
				ADDataOutputStream.flush();
				ADDataOutputStream.close();

				// Reading the response completes the request. Each byte becomes one char, and the
				// resulting text is only logged.
				InputStream ADInputStream = ADconnection.getInputStream();

				// retrieve the response 
				int ADchar;
				StringBuffer ADResponseBuffer = new StringBuffer();

				while ((ADchar = ADInputStream.read()) != -1) {
					ADResponseBuffer.append((char)ADchar);
				}
				ADInputStream.close();
				ADconnection.disconnect();

				String ADInfoFromWeb = ADResponseBuffer.toString();

				Log.i(adVantage.TAG, ADInfoFromWeb);

			}else{
				// Shown when no parameters were stored, for example when the activity result
				// arrives without an earlier startCamera call.
				Toast.makeText(ADContext, "Übergabeparameter konnten nicht verifiziert werden.", Toast.LENGTH_SHORT).show(); 
			}

		}

	}

	/**
	 * Returns 1 once the capture activity is launched, and 0 if any step throws, such as when
	 * ADContext is not an Activity.
	 */
	public int ADvNativCallBack_startCamera(String[] cameraObject){
		try {

			// Stored before the launch so that processCameraRequest can read it later. It stays
			// set even if the launch below fails.
			adVantage.getCameraInfo = cameraObject;
			ADCAMintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			((Activity) ADContext).startActivityForResult(ADCAMintent, CAMERA_PIC_REQUEST); 

		} catch (Exception e) {
			Log.e(adVantage.TAG, e.toString());
			return 0;
		}
		return 1;	  
	}

	/**
	 * Returns the static status string from the most recent constructor run, not errors from the
	 * calls above.
	 */
	public String getError(){

		return JavaScriptInterfaceError;					
	}
}
