/*
 * Exposes two JavaScript actions over Cordova and keeps a LocationAdapter tracking position for
 * the plugin's lifetime. "getLocation" builds a LocationInfo on a pool thread and returns its
 * last-known fields as JSON. "baiduCoordToGPS" sends the given point to a remote conversion
 * service over HTTP and inverts the offset it returns. The lifecycle callbacks start the adapter
 * in initialize, stop it on pause and restart it on resume. On destroy they stop it only if a
 * pause has not already done so, tracked by the onPauseCalled flag.
 */
package com.dorlenor.redbean.mobile.geolocation;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.codec.binary.Base64;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will integrate the Geolocation functionnality
 */
public class GeolocationPlugin extends CordovaPlugin {
	
	private static final String TAG = "GeolocationPlugin";
	
	private static final String BAIDU_COORD_CONVERT_URL = "http://api.map.baidu.com/ag/coord/convert?from=0&to=4&x=%1$s&y=%2$s";
	
    /**
     * Created with the plugin, but unusable until initialize hands it a Context through onCreate.
     */
    protected LocationAdapter locAdapter = new LocationAdapter();
	
	/**
     * Executes the request.
     *
     * @param action          The action to execute.
     * @param args            The exec() arguments.
     * @param callbackContext The callback context used when calling back into JavaScript.
     * @return                Whether the action was valid.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        if (action.equals("getLocation")) {
        	// execute returns true at once; the JavaScript callback fires later from the pool
        	// thread.
        	cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                	                	
                	LocationInfo locInfo = new LocationInfo(cordova.getActivity());
                	
                	callbackContext.success(returnLocationJSON(locInfo));
                }
            });
            return true;
        }
        else if (action.equals("baiduCoordToGPS")) {
        	
        	// Read before the hand-off, so a missing or non-object first argument throws
        	// JSONException straight back to the caller instead of reaching the error callback.
        	final JSONObject baiduLoc = args.getJSONObject(0);
        	
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                	try {
						double baiduLon = baiduLoc.getDouble("longitude"); 
						double baiduLat = baiduLoc.getDouble("latitude"); 
						String url = String.format(BAIDU_COORD_CONVERT_URL, String.valueOf(baiduLon), String.valueOf(baiduLat));
						String response = doGetWithString(url);
						JSONObject jsonResponse = new JSONObject(response);
						// The service answers with x and y as Base64 text of decimal numbers;
						// decoding and parsing them gives the forward-converted point.
						Double lon1 = Double.parseDouble(new String(Base64.decodeBase64(jsonResponse.getString("x").getBytes())));
						Double lat1 = Double.parseDouble(new String(Base64.decodeBase64(jsonResponse.getString("y").getBytes())));
					    // Reflects the point about its own forward conversion, which assumes the
					    // offset is about the same nearby: a latitude of 30.000 that converts to
					    // 30.006 yields 29.994.
					    Double lat = 2*baiduLat - lat1 ;
					    Double lon = 2*baiduLon - lon1 ;
					    JSONObject gpsLoc = new JSONObject();
						gpsLoc.put("longitude", lon);
					    gpsLoc.put("latitude", lat);
					    callbackContext.success(gpsLoc);
					} catch (Exception e) {
						// Any failure, whether network, JSON or number parsing, is reported with
						// code -1 and the exception message.
						callbackContext.error(errorJSON(-1, e.getMessage()));
					}

                }
            });
            return true;
        }

        return false; // invalid action
    }
    
    public JSONObject errorJSON(int code, String msg) {
    	JSONObject err = new JSONObject();
    	try {
			err.put("code", code);
	    	err.put("reason", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}

    	return err;
	}
    
    public JSONObject returnLocationJSON(LocationInfo loc) {

        JSONObject json = new JSONObject();
        try {
            json.put("latitude", loc.lastLat);
            json.put("longitude", loc.lastLong);
            json.put("altitude", loc.lastAlt);
            json.put("accuracy", loc.lastAccuracy);
            json.put("provider", loc.lastProvider);
            json.put("lastLocationUpdateTimestamp", loc.lastLocationUpdateTimestamp);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return json;
    }
    
    /**
     * HTTP Get 
     * @param httpurl
     * @return the response body, one line per input line
     * @throws IOException 
     */
    public String doGetWithString(String httpurl) throws IOException {
    	Log.i(TAG, httpurl);
		URL url = new URL(httpurl);
		URLConnection urlConnection = url.openConnection();
		BufferedReader in = new BufferedReader(
				new InputStreamReader(urlConnection.getInputStream()));
		String inputLine;
		StringBuilder sb = new StringBuilder();
		try {
			while ((inputLine = in.readLine()) != null) {
				// Every line gets a trailing newline, so even a one-line body ends with one;
				// JSONObject parsing tolerates it.
				sb.append(inputLine).append("\n");
				System.out.println(inputLine);
			}
		} finally {
			// Closing in finally means a read error does not leave the connection stream open.
			in.close();
		}
		return sb.toString();
	}
    
   
	/**
	 * Make sure that everything is up and running.
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		Log.i(TAG, "Initialize the Geolocation plugin");
		
		// onCreate must come first because it supplies the LocationManager that
		// getLocationAndUpdatePlaces uses.
		locAdapter.onCreate(this.cordova.getActivity());
		locAdapter.getLocationAndUpdatePlaces();
		this.onPauseCalled = false;
	}

	@Override
	public void onPause(boolean multitasking) {
		Log.i(TAG, "OnPause called - Pause the Geolocation plugin");
		
		locAdapter.onPause();
		this.onPauseCalled = true;
		super.onPause(multitasking);
	}

	@Override
	public void onResume(boolean multitasking) {
		Log.i(TAG, "onResume called - Resume the Geolocation plugin");
				
		locAdapter.onResume();
		this.onPauseCalled = false;
		super.onResume(multitasking);
	}
	
	@Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy called - Pause the Geolocation plugin");
        
    	// Only stop the updates if they were not already stopped in onPause
    	if(!this.onPauseCalled)
    	{
    		locAdapter.onPause();
    	}
   
    	super.onDestroy();
    }
	/**
	 * True between onPause and the next onResume or initialize.
	 */
	private boolean onPauseCalled = false;
}
