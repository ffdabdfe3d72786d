/*
 * Merges an incoming contact delta with the locally cached contact list and stores the result
 * through a content provider. setupStore reads the cached list as one JSON string and indexes it
 * by contactId. It then moves each toAdd entry whose id is already cached into toMod, and inserts
 * the rewritten delta as a single row. The passed delta object is changed in place, and success or
 * any failure is reported through the notification instead of being thrown.
 */
package com.dorlenor.redbean.mobile.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dorlenor.redbean.mobile.cache.sqlite.CacheContent;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactDeltaHandler {
    
    private static final String TAG = ContactDeltaHandler.class.getName();

    public static void setupStore(Context ctx, JSONObject delta, ContactCacheEstablishedNotification notification) {
        HashMap<String, JSONObject> cache = new HashMap<String, JSONObject>();
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(CacheContent.CONTENT_URI_CONTACTS, null, null, null, null);
            // Only column 0 of the first row is read. It must hold a JSON array of objects, whose
            // "contactId" may be absent. An empty cursor makes getString throw, which ends in
            // established(false).
            cursor.moveToFirst();
            String contacts = cursor.getString(0);
            cursor.close();
            JSONArray array = new JSONArray(contacts);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // An entry without contactId is keyed under null, and a later entry with the same
                // id replaces an earlier one.
                String id = json.optString("contactId", null);
                cache.put(id, json);
            }
            
            // Contacts to add that are already cached become modifications
            JSONArray toAdd = delta.getJSONArray("toAdd");
            // getJSONArray throws when toAdd or toMod is missing, so a delta must carry both
            // arrays or the run ends in established(false).
            JSONArray toMod = delta.getJSONArray("toMod");
            JSONArray newToAdds = new JSONArray();
            if (toAdd.length() > 0) {
                for (int i = 0; i < toAdd.length(); i++) {
                    // A toAdd entry lacking contactId throws here, stopping the run before
                    // anything is inserted. Example: cached ids {a, b} and toAdd ids [b, c] leave
                    // toAdd as [c] and append b to toMod.
                    String id = toAdd.getJSONObject(i).getString("contactId");
                    if (cache.containsKey(id)) {
                        toMod.put(toAdd.getJSONObject(i));
                    } else {
                        newToAdds.put(toAdd.getJSONObject(i));
                    }
                }
            }
            delta.put("toAdd", newToAdds);
            
            ContentValues value = new ContentValues();
            value.put("data", delta.toString());
            Uri uri = CacheContent.CONTENT_URI_DELTA_CONTACTS;
            ctx.getContentResolver().insert(uri, value);
            notification.established(true);
        } catch (Throwable t) {
            t.printStackTrace();
            notification.established(false);
        } finally {
            // Covers exceptions thrown after the query but before the earlier close.
            if (cursor != null) cursor.close();
        }
    }
    
}
