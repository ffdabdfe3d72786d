/*
 * Cordova plugin that answers two JavaScript actions. "getVersion" replies with a JSON object
 * holding the installed package's version code and name. "downloadAndInstall" hands the first
 * argument, as a URL, to a DownloadManager task and sends the resulting file path back to
 * JavaScript. getVersionCode builds its reply with returnVersioJSON and falls back to code -1 and
 * an empty name when the lookup fails. isOnline asks the system connectivity service for the
 * active network, and the lifecycle overrides only delegate to the base class.
 */
package com.dorlenor.redbean.mobile.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPlugin extends CordovaPlugin {

	private static final String TAG = "AppPlugin";
	
    /**
     * Constructor.
     */
    public AppPlugin() {
    }

    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova The context of the main Activity.
     * @param webView The CordovaWebView Cordova is running in.
     */
    
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

	/**
     * Executes the request.
     *
     * This method is called from the WebView thread. To do a non-trivial amount of work, use:
     *     cordova.getThreadPool().execute(runnable);
     *
     * To run on the UI thread, use:
     *     cordova.getActivity().runOnUiThread(runnable);
     *
     * @param action          The action to execute.
     * @param args            The exec() arguments.
     * @param callbackContext The callback context used when calling back into JavaScript.
     * @return                Whether the action was valid.
     */
    @Override 
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
    	// Stays false for any unrecognised action, so Cordova treats the action as invalid and
    	// nothing is sent through callbackContext.
    	boolean ret = false;
    	
		if (action.equals("getVersion")) {
			callbackContext.success(getVersionCode());
			ret = true;
		} else if(action.equals("downloadAndInstall")) {	
			// getString(0) throws JSONException when args is empty, and execute passes that
			// exception on to Cordova.
			String url = args.getString(0);
			// The path is sent to JavaScript from inside the overridden doInBackground, right
			// after the superclass call returns. JavaScript therefore receives whatever value that
			// call yields, including null.
			DownloadManager manager = new DownloadManager(this.cordova.getActivity(), true) {
				@Override
				protected String doInBackground(String... params) {
					String filePath = super.doInBackground(params);
					callbackContext.success(filePath);
					return filePath;
				}
			};
			manager.execute(url);
			ret = true;
		} 

        return ret;
    }

	/**
     * Called when the system is about to start resuming a previous activity.
     *
     * @param multitasking		Flag indicating if multitasking is turned on for app
     */
    public void onPause(boolean multitasking) {
    	super.onPause(multitasking);
    }
    
    
    /**
     * Called when the activity will start interacting with the user.
     *
     * @param multitasking		Flag indicating if multitasking is turned on for app
     */
    public void onResume(boolean multitasking) {
    	super.onResume(multitasking);
    }

    /**
     * The final call you receive before your activity is destroyed.
     */
    public void onDestroy() {
    	super.onDestroy();
    }    
    
	 public JSONObject getVersionCode() {
		 String packageName;
		 
		 try {
			 packageName = this.cordova.getActivity().getPackageName();
			 // Flags 0 asks for only the basic PackageInfo fields, and versionCode and versionName
			 // are among them.
			 PackageInfo packageInfo = this.cordova.getActivity().getPackageManager().getPackageInfo(packageName, 0);
			 int versionCode = packageInfo.versionCode;
			 String versionName = packageInfo.versionName;
			 return returnVersioJSON(versionCode, versionName);

		 } catch (PackageManager.NameNotFoundException e) {
			 Log.e(TAG, "Version Code not available");
		 } catch (NullPointerException e) {
			 Log.e(TAG, "Context is null");
		 }
		 
		 // Reached only after a caught exception, so JavaScript sees {"code":-1,"name":""} when
		 // the version cannot be read.
		 return returnVersioJSON(-1, "");
	}
	 
	public JSONObject returnVersioJSON(int code, String versionName)
	{
		JSONObject ret = new JSONObject();
		try {
			ret.put("code", code);
			ret.put("name", versionName);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	
		return ret;
	}

	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) this.cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    // No active network yields null
	    NetworkInfo info = cm.getActiveNetworkInfo();
	    // A connection that is still being set up also counts as online, and no active network at
	    // all counts as offline.
	    return info != null && info.isConnectedOrConnecting();
	}


    
}
