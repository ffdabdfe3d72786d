/*
 * Reconciles the server's contact sync result with the local cache before storing it. The cached
 * contacts are read as a JSON array from column 0 of the first row of the contacts URI, and their
 * "contactId" values are collected. Any "toAdd" entry whose contactId is already cached moves to
 * "toMod", and the result is inserted as "data" into the delta-contacts URI. Error responses are
 * only logged. Any exception is caught and printed, and nothing is stored in that case.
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

public class ContactResponseHandler extends ResponseCodeParserHandler {
	private static final String TAG = "ContactResponseHandler";
	private Context context;
	
	public ContactResponseHandler(Context context) {
		this.context = context;
	}

	@Override
	protected void processErrorResponse(JSONObject err) {
		Log.e(TAG, err.toString());
	}

	@Override
	protected void processResultResponse(JSONObject result) {
		HashMap<String, String> map = new HashMap<String, String>();
		Cursor cursor = null;
		try {
	        Uri uri = CacheContent.CONTENT_URI_CONTACTS;
	        cursor = context.getContentResolver().query(uri, null, null, null, null);
	        cursor.moveToFirst();
	        
	        String contacts = cursor.getString(0);
	        // The cursor is closed once the cached list has been read. The finally block also
	        // closes it on every path, which covers exceptions thrown before this line.
	        cursor.close();
            JSONArray contactList = new JSONArray(contacts);
            
            for (int i = 0; i < contactList.length(); i++) {
            	JSONObject contact = contactList.getJSONObject(i);
            	String id = contact.optString("contactId", null);
            	// Used as a set keyed by contactId, and a cached contact without one adds a null
            	// key.
            	map.put(id, id);
            }
            
            JSONArray toAdd = result.getJSONArray("toAdd");
            JSONArray toMod = result.getJSONArray("toMod");
            JSONArray toFinalAdd = new JSONArray();

            // Contacts already stored locally are moved from toAdd to toMod
            if (toAdd.length() > 0) {
	            for (int i = 0; i < toAdd.length(); i++) {
	            	JSONObject contact = toAdd.getJSONObject(i);
	            	// An incoming contact without "contactId" throws here and aborts the merge.
	            	String id = contact.getString("contactId");
	            	if (map.containsKey(id)) {
	            		// Moved entries are appended after the server's existing toMod entries.
	            		// For example, incoming toAdd ids [1, 2] with 2 cached leaves toAdd [1]
	            		// and adds 2 to toMod.
	            		toMod.put(toAdd.getJSONObject(i));
	            	} else {
	            		toFinalAdd.put(toAdd.getJSONObject(i));
	            	}
	            	
	            } 
            }
            // Overwrites toAdd so no contact is both added and modified.
            result.put("toAdd", toFinalAdd);
            
            ContentValues values = new ContentValues();
            values.put("data", result.toString());

            uri = CacheContent.CONTENT_URI_DELTA_CONTACTS;
            context.getContentResolver().insert(uri, values);
		} 
		catch (Throwable e) {
			e.printStackTrace();
		} 
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		
	}

}
