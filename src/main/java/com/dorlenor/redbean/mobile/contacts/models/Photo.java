/*
 * Wraps a photo JSONObject holding the "urlOrigin" URI, and builds that object for a contact id.
 * The URI it stores is a content URI that Contact.getPhotoBytes can open through the
 * ContentResolver.
 */
package com.dorlenor.redbean.mobile.contacts.models;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photo JSONObject model.
 */

public class Photo {

    JSONObject photo;

    public Photo(JSONObject photo) {
        this.photo = photo;
    }
    
    /**
     * Get the URI of the photo.
     */
    public String getUriOrigin() {
        return Contact.getJsonString(photo, "urlOrigin");
    }
    
    /**
     * Fill out the photo structure for a specific contact
     * 
     * @param cursor
     */
    public static JSONObject fill(Cursor cursor, String contactId) {
        JSONObject photo = new JSONObject();
        // Step 1: get the URI of the contact
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId));
        // Step 2: we add into it the photo part
        Uri uri_photo = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        try {
            photo.put("urlOrigin",uri_photo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return photo;
    }

}
