/*
 * Wraps one email JSONObject with getters and builds such objects from a contacts cursor. fill
 * reads the address and its numeric type, and gets the label from Contact.getContactType.
 */
package com.dorlenor.redbean.mobile.contacts.models;

import android.database.Cursor;
import android.provider.ContactsContract;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Email JSONObject model.
 */
public class Email {

    JSONObject email;

    public Email(JSONObject email) {
        this.email = email;
    }

    public String getEmail() {
        return Contact.getJsonString(email, "email");
    }

    public String getType() {
        return Contact.getJsonString(email, "type");
    }

    /**
     * The cursor must be positioned on an Email data row; on a JSONException the partly filled
     * object is still returned.
     */
    public static JSONObject fill(Cursor cursor) {
        JSONObject email = new JSONObject();
        try {
            email.put("email",cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
            email.put("type", Contact.getContactType(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE))));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return email;
    }
}
