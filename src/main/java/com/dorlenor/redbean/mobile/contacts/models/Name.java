/*
 * Wraps a contact's name JSONObject, read from and written to the profile by Contact. It also
 * builds that object from a StructuredName cursor row. getDisplayName prefers the "orientalName"
 * key, which fill and Contact.setDisplayName both set. It falls back to the first name and then
 * the last name.
 */
package com.dorlenor.redbean.mobile.contacts.models;

import android.database.Cursor;
import android.provider.ContactsContract;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Name model JSONObject stored in the contact's structure.
 *
 */
public class Name {
	
	JSONObject name;
	
	/**
	 * Constructor of this model
	 * @param name
	 */
	public Name(JSONObject name) {
		this.name = name;
	}
	
	/**
	 * Retrieve the last name of the contact
	 */
	public String getLastName() {
		return Contact.getJsonString(name,"lastName");
	}
	
	/**
	 * Retrieve the middle name of the contact
	 */
	public String getMiddleName() {
		return Contact.getJsonString(name,"middleName");
	}
	
	/**
	 * Retrieve the first name of the contact
	 */
	public String getFirstName() {
		return Contact.getJsonString(name,"firstName");
	}
	
	/**
	 * Retrieve the user display name
	 */
	public String getDisplayName() {
		// Returns null only when orientalName, firstName and lastName are all missing.
		String res = Contact.getJsonString(name,"orientalName");
		if (res == null) {
			res = getFirstName();
			if (res == null) {
				res = getLastName();
			}
		}
		return res;
	}
	
	/**
	 * Fill the name structure with a cursor point to the correct data. 
	 * 
	 * @param cursor
	 */
	public static JSONObject fill(Cursor cursor) {
        // The cursor must be positioned on a StructuredName row.
        JSONObject name = new JSONObject();
        String familyName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
        String givenName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
        String middleName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
        
        try {
        	// orientalName is written for the family name and then overwritten by the given name
        	// when present: given "Ana" and family "Lee" leave orientalName "Ana". With neither
        	// present, no orientalName is written.
        	if (familyName != null) { 
	        	name.put("orientalName",familyName);
	            name.put("lastName",familyName);
        	}
            if (givenName != null) {
            	name.put("orientalName",givenName);
                name.put("firstName",givenName);
            }
            if (middleName != null) {
                name.put("middleName",middleName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return name;
    }
}
