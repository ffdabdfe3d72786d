/*
 * Runs one blocking sync pass against the server. After a network check it reads the token and
 * host URL from the cached config object. It then posts the cached contact delta, the cached
 * bizcard delta and the cached user with its last update time to three "/synchronization/delta"
 * endpoints. Each request has its own handler, which writes the server's answer back into the
 * cache. Each also has its own CountDownLatch, released on completion, on failure or when the
 * request is skipped, and syn waits on all three before returning true. complete is the ISyn hook;
 * here it only logs.
 */
package com.dorlenor.redbean.mobile.cache.remote;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dorlenor.redbean.mobile.cache.sqlite.CacheContent;
import com.dorlenor.redbean.mobile.cache.sqlite.CacheStoreConstants;
import com.dorlenor.redbean.mobile.rest.RESTfulApi;
import com.dorlenor.redbean.mobile.rest.ResponseHandler;
import com.dorlenor.redbean.mobile.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Syn implements ISyn{
	private static final String TAG = "Syn";

	/**
	 * Only FLAG_NETWORK_ONLINE changes behaviour: it lets syn skip empty contact and bizcard
	 * deltas. Any other value always posts them.
	 */
	public static final int FLAG_NORMAL = 0;
	public static final int FLAG_LOGING_REGISTRY = 1;
	public static final int FLAG_NETWORK_ONLINE = 2;
	
	/**
	 * Passed to RESTfulApi as request tags.
	 */
	public static final String USER_SYN = "user";
	public static final String BIZCARD_SYN = "bizcard";
	public static final String CONTACT_SYN = "contact";
	
	@Override
	public void complete(int error_code, String reason) {
		Log.d(TAG, "syn complete at " + new Date());
	}

	public boolean syn(int synFlag, Context context) throws JSONException, UnsupportedEncodingException {
		
		// Check network available
		if (!Utils.isNetworkAvailable(context) ) {
			Log.e(TAG, "Network connection is off");
            return false;
		} 

		ContentResolver cr = context.getContentResolver();		
		
		// Get sync config builder
		Uri uri = CacheContent.CONTENT_URI_OBJECTS.buildUpon()
				.appendPath(CacheStoreConstants.OBJ_CONFIG_ID)
				.build();
        Cursor cursor = cr.query(uri, null, null, null, null);
		
        // userToken is only assigned in the found branch. The else branch returns, so it is
        // definitely assigned for the code below.
        String userToken, hostUrl = null;
        if (cursor.moveToFirst()) {
            String ret  = cursor.getString(0);
            JSONObject config = new JSONObject(ret);
            
            userToken = config.getString("token");
            hostUrl = config.getString("hostUrl");
            		
            Log.i(TAG, "Host:" + hostUrl);
            
        } else {
            Log.i(TAG, "No config found");
            cursor.close();
            // A missing config is reported through complete with code 0, the same code the success
            // path uses, and syn returns false.
            complete(0, "未指定连接参数");
            return false;
        }
        cursor.close();
        
		// sync contacts 
		uri = CacheContent.CONTENT_URI_DELTA_CONTACTS;
        cursor = cr.query(uri, null, null, null, null);
        cursor.moveToFirst();
                
		// The delta is read from column 0 of the first row. It must parse as a JSON object with a
		// numeric "lastUpdateTime", which the log line below reads with getLong.
		String contactDelta = cursor.getString(0);
		final CountDownLatch contactsSynDone = new CountDownLatch(1);
		JSONObject delta;
		delta = new JSONObject(contactDelta);
        // Example: with FLAG_NETWORK_ONLINE and a delta whose toAdd, toMod and toDel are all empty
        // or null, no request is made and the latch is released at once. With FLAG_NORMAL the same
        // delta is still posted.
        if (!isDeltaEmpty(delta) || (synFlag != FLAG_NETWORK_ONLINE) ) {
     
			Log.d(TAG, "contact lastupdate time:" + delta.getLong("lastUpdateTime"));
           
	        HttpEntity reqEntity = new StringEntity(contactDelta, "UTF-8");		        
	        final ContactResponseHandler handler = new ContactResponseHandler(context);	        
	        // Only the contact request reports through complete. The bizcard and user requests
	        // only release their latches.
	        RESTfulApi restfulApi = new RESTfulApi(userToken, null){
			
				@Override
				public void requestComplete(String tag) {
					super.requestComplete(tag);
					Syn.this.complete(0, "成功");
					// The latch is released after complete in both callbacks, so the wait below
					// ends for this request once RESTfulApi calls either one.
					contactsSynDone.countDown();
				}
				
				@Override
				public void requestFail(String tag, int error_code, String reason) {
					super.requestFail(tag, error_code, reason);
					Syn.this.complete(error_code, reason);
					contactsSynDone.countDown();
				}
	
				@Override
				public ResponseHandler getResponseHandler(){
					return handler;
				}
			};
	
	        String request_url = hostUrl + "/contacts/synchronization/delta";		
	        restfulApi.asyncPostRequest(CONTACT_SYN, request_url, reqEntity);	
        } else {
        	complete(0, "成功");
        	contactsSynDone.countDown();
        }
        cursor.close();
        
		// sync bizcards
		uri = CacheContent.CONTENT_URI_DELTA_BIZCARDS;
        cursor = cr.query(uri, null, null, null, null);
        cursor.moveToFirst();
        
		String bizcardDelta = cursor.getString(0);
		// Parsed before the check below, so a malformed cached delta throws JSONException out of
		// syn after the contact request has already been started.
		JSONObject bizcardDeltaJson = new JSONObject(bizcardDelta);
		final CountDownLatch bizcardsSynDone = new CountDownLatch(1);
		
		if (!isDeltaEmpty(bizcardDeltaJson) || (synFlag != FLAG_NETWORK_ONLINE) ) {
			Log.d(TAG, "bizcard lastupdate time:" + bizcardDeltaJson.getLong("lastUpdateTime"));
		        	            
	        HttpEntity reqEntity = new StringEntity(bizcardDelta, "UTF-8");
	        
	        final BizcardResponseHandler handler = new BizcardResponseHandler(context);	        
	        RESTfulApi restfulApi = new RESTfulApi(userToken, null){
			
				@Override
				public void requestComplete(String tag) {
					super.requestComplete(tag);
					bizcardsSynDone.countDown();
				}
				
				@Override
				public void requestFail(String tag, int error_code, String reason) {
					super.requestFail(tag, error_code, reason);
					bizcardsSynDone.countDown();
				}
	
				@Override
				public ResponseHandler getResponseHandler(){
					return handler;
				}
			};
			
	        String request_url = hostUrl + "/bizcards/synchronization/delta";
	        restfulApi.asyncPostRequest(BIZCARD_SYN, request_url, reqEntity);	
        } else {
        	bizcardsSynDone.countDown();
        }
        cursor.close();
		
		// sync user
		uri = CacheContent.CONTENT_URI_OBJECTS.buildUpon()
				.appendPath(CacheStoreConstants.OBJ_USER_ID)
				.build();
        cursor = cr.query(uri, null, null, null, null);	
		final CountDownLatch userynDone = new CountDownLatch(1);
	
        if (cursor.moveToFirst()) {
            String ret  = cursor.getString(0);
            JSONObject userJson = new JSONObject(ret);
            
            // Get last update time
    		uri = CacheContent.CONTENT_URI_OBJECTS.buildUpon()
    				.appendPath(CacheStoreConstants.OBJ_USER_LASTUPDATE_TIME_ID)
    				.build();
            // -1 is sent when no stored last update time exists.
            long last_update_time = -1;
            Cursor userLastUpdateCursor = cr.query(uri, null, null, null, null);	
            if (userLastUpdateCursor.moveToFirst()) {
                String userConfig = userLastUpdateCursor.getString(0);
                Log.d(TAG, "Last update time from db:" + userConfig);
                JSONObject userConfigJson = new JSONObject(userConfig);
                last_update_time = userConfigJson.getLong("lastUpdateTime");
            }
            Log.d(TAG, "User last update time:" + last_update_time);
            userLastUpdateCursor.close();
                    
            // Set last update time
            JSONObject jsonData = new JSONObject();
            jsonData.put("user", userJson);
            // The body pairs the cached user with its timestamp, for example
            // {"user":{...},"lastUpdateTime":-1} when nothing is stored yet.
            jsonData.put("lastUpdateTime", last_update_time);
            
	        // The user payload travels as a multipart form part named "jsonData" with content type
	        // application/json, which is why asyncMultiplePostRequest is used.
	        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	        reqEntity.addPart("jsonData", 
	        		new StringBody(jsonData.toString(), "application/json", Charset.forName("UTF-8")));
	        
	        final UserResponseHandler handler = new UserResponseHandler(context);	        
	        RESTfulApi restfulApi = new RESTfulApi(userToken, null){
			
				@Override
				public void requestComplete(String tag) {
					super.requestComplete(tag);
					userynDone.countDown();
				}
				
				@Override
				public void requestFail(String tag, int error_code, String reason) {
					super.requestFail(tag, error_code, reason);
					userynDone.countDown();
				}
	
				@Override
				public ResponseHandler getResponseHandler(){
					return handler;
				}
			};
			
	        String request_url = hostUrl + "/users/synchronization/delta";
	        restfulApi.asyncMultiplePostRequest(USER_SYN, request_url, reqEntity);	
	        
        } else {
        	// Without a cached user nothing is posted and only the latch is released.
        	userynDone.countDown();
        }
        cursor.close();
        
    	// Blocks the calling thread until all three requests have finished, failed or been
    	// skipped. If the thread is interrupted, the wait ends early and syn still logs and
    	// returns true.
    	try {
    		contactsSynDone.await();
    		bizcardsSynDone.await();
    		userynDone.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	Log.d(TAG, "All syn done");
        
		return true;
	}


	/**
	 * True only when each of toAdd, toMod and toDel is missing, JSON null or an empty array. For
	 * example, {"toAdd":[],"toMod":[{}]} gives false. getJSONArray throws if one of these keys
	 * holds a non-array value.
	 */
	private boolean isDeltaEmpty(JSONObject delta) throws JSONException {
		boolean isEmpty = true;

        if (!delta.isNull("toAdd")) {
            JSONArray toAddArray = delta.getJSONArray("toAdd");
            if (toAddArray.length() > 0) {
            	isEmpty = false;
            }
        }	
		        
        if (!delta.isNull("toMod")) {
            JSONArray toModArray = delta.getJSONArray("toMod");
            if (toModArray.length() > 0) {
            	isEmpty = false;
            }
        }	
		        
        if (!delta.isNull("toDel")) {
            JSONArray toDelArray = delta.getJSONArray("toDel");
            if (toDelArray.length() > 0) {
            	isEmpty = false;
            }
        }	
        
        return isEmpty;
	}

	
}
