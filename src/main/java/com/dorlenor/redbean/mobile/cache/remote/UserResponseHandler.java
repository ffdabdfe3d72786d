/*
 * Stores the server's answer to the user sync, provided it carries a non-null "user". It first
 * updates the cached user object with that JSON, then updates the last-update-time object with
 * {"lastUpdateTime": ...} from the same result. Error responses are only logged, under the tag
 * string the contact handler also uses.
 */
package com.dorlenor.redbean.mobile.cache.remote;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dorlenor.redbean.mobile.cache.sqlite.CacheContent;
import com.dorlenor.redbean.mobile.cache.sqlite.CacheStoreConstants;
import com.dorlenor.redbean.mobile.rest.ResponseCodeParserHandler;

import org.json.JSONObject;

public class UserResponseHandler extends ResponseCodeParserHandler {
	private static final String TAG = "ContactResponseHandler";
	private Context context;
	
	public UserResponseHandler(Context context) {
		this.context = context;
	}

	@Override
	protected void processErrorResponse(JSONObject err) {
		Log.e(TAG, err.toString());
	}

	@Override
	protected void processResultResponse(JSONObject result) {
		try {
			// With "user" absent or null nothing is written, timestamp included, so the next sync
			// sends the older lastUpdateTime again.
			if (!result.isNull("user") ) {	
				JSONObject user = result.getJSONObject("user");
				ContentValues values = new ContentValues();
				values.put("data", user.toString());
				
				Uri uri = Uri.withAppendedPath(CacheContent.CONTENT_URI_OBJECTS, CacheStoreConstants.OBJ_USER_ID);
    			// The user is written before the timestamp is read. If "lastUpdateTime" is
    			// missing, getLong throws after the user is already stored, and the old timestamp
    			// remains.
    			context.getContentResolver().update(uri, values, null, null);
				
				long lastUpdateTime = result.getLong("lastUpdateTime");

				uri = Uri.withAppendedPath(CacheContent.CONTENT_URI_OBJECTS, CacheStoreConstants.OBJ_USER_LASTUPDATE_TIME_ID);
				JSONObject jsonData = new JSONObject();
				jsonData.put("lastUpdateTime", lastUpdateTime);
				
				ContentValues lastUpdateTimevalues = new ContentValues();
				lastUpdateTimevalues.put("data", jsonData.toString());	
							
    			context.getContentResolver().update(uri, lastUpdateTimevalues, null, null);
			}
		} 
		catch (Throwable e) {
			e.printStackTrace();
			// The full result is printed to standard output alongside the stack trace.
			System.out.println("result is:" + result.toString());
		} 
		
	}

}
