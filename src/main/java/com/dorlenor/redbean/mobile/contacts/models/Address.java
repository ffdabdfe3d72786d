/*
 * Wraps one postal-address JSONObject and builds such objects from a contacts cursor. The static
 * fill reads the current row and maps its numeric type to a label through getAddressType. Each
 * getter goes through Contact.getJsonString, so a missing key or a stored "null" gives null rather
 * than an exception.
 */
package com.dorlenor.redbean.mobile.contacts.models;

import android.database.Cursor;
import android.provider.ContactsContract;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Address JSONObject model.
 */
public class Address {

    /**
     * Package-visible, so classes in this package can reach the wrapped object directly; toString
     * assumes it is non-null.
     */
    JSONObject address;

    public Address(JSONObject address) {
        this.address = address;
    }

    public String getType() {
        return Contact.getJsonString(address, "type");
    }

    public String getLine2() {
        return Contact.getJsonString(address, "line2");
    }

    public String getLine1() {
        return Contact.getJsonString(address, "line1");
    }

    @Override
    public String toString() {
        return address.toString();
    }

    /**
     * The cursor must be positioned on a StructuredPostal row; the full formatted address goes to
     * "line2" and only the street to "line1". On a JSONException the trace is printed and the
     * partly filled object is still returned.
     */
    public static JSONObject fill(Cursor cursor) {
        JSONObject addr = new JSONObject();
        try {
            addr.put("type", getAddressType(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE))));
            addr.put("line2", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS)));
            addr.put("line1", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return addr;
    }

    /**
     * Only home, work and other get their own label; every other code, including custom, becomes
     * "other", so the label cannot be turned back into the original code.
     */
    private static String getAddressType(int type) {
        String stringType = null;
        switch (type) {
            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME: {
                stringType = "home";
                break;
            }
            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK: {
                stringType = "work";
                break;
            }
            case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER: {
                stringType = "other";
                break;
            }
            default: {
                stringType = "other";
            }
        }
        return stringType;
    }
}
