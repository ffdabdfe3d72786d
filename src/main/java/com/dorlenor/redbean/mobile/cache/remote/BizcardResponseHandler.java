/*
 * Reconciles the server's bizcard sync result with the local cache before storing it. The cached
 * cards are read as a JSON array from column 0 of the first row of the bizcards URI, and their
 * "id" values are collected. Any "toAdd" entry whose id is already cached is moved into "toMod",
 * and the rewritten result is inserted as "data" into the delta-bizcards URI. Error responses are
 * only logged. Any exception, such as a missing row, column or key, is caught and printed, and
 * nothing is stored in that case.
 */
package com.dorlenor.redbean.mobile.cache.remote;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dorlenor.redbean.mobile.cache.sqlite.CacheContent;
import com.dorlenor.redbean.mobile.rest.ResponseCodeParserHandler;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BizcardResponseHandler extends ResponseCodeParserHandler {
	private static final String TAG = "BizcardResponseHandler";
	private Context context;
	
	public BizcardResponseHandler(Context context) {
		this.context = context;
	}

	@Override
	protected void processErrorResponse(JSONObject err) {
		Log.e(TAG, err.toString());
	}

	@Override
	protected void processResultResponse(JSONObject result) {
		Cursor cursor = null;
		try {
			// Used as a set: each key equals its value, and a cached card without "id" adds a null
			// key.
			HashMap<String, String> map = new HashMap<String, String>();
			
	        Uri uri = CacheContent.CONTENT_URI_BIZCARDS;
	        cursor = context.getContentResolver().query(uri, null, null, null, null);
	        cursor.moveToFirst();
	        
			String bizards = cursor.getString(0);
            JSONArray list = new JSONArray(bizards);
            for (int i = 0; i < list.length(); i++) {
            	JSONObject bizcard = list.getJSONObject(i);
            	String id = bizcard.optString("id", null);
            	map.put(id, id);    	
            }
	        
            JSONArray toAdd = result.getJSONArray("toAdd");
            JSONArray toMod = result.getJSONArray("toMod");
        	
            // Cards already stored locally are moved from toAdd to toMod
            JSONArray toFinalAdd = new JSONArray();
            if (toAdd.length() > 0) {
	            for (int i = 0; i < toAdd.length(); i++) {
	            	JSONObject bizcard = toAdd.getJSONObject(i);
	            	// getString throws when an incoming card has no "id", which aborts the whole
	            	// merge through the catch below.
	            	String id = bizcard.getString("id");
	            	if (map.containsKey(id)) {
	            		// Appended to the server's own toMod array after its existing entries. For
	            		// example, toAdd ids [a, b] with a cached ends with toMod gaining a and
	            		// toAdd becoming [b].
	            		toMod.put(toAdd.getJSONObject(i));
	            	} else {
	            		toFinalAdd.put(toAdd.getJSONObject(i));
	            	}
	            }
            }
            // Replacing toAdd leaves each incoming card in exactly one of the two lists.
            result.put("toAdd", toFinalAdd);
            
            ContentValues values = new ContentValues();
            values.put("data", result.toString());

            uri = CacheContent.CONTENT_URI_DELTA_BIZCARDS;
            context.getContentResolver().insert(uri, values);
		} 
		catch (Throwable e) {
			e.printStackTrace();
		} 
		finally {
			// The cursor is closed on every path, including after a caught exception.
			if (cursor != null) {
				cursor.close();
			}
		}

	}
    
}
