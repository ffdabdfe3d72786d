/*
 * Wraps one phone-number JSONObject and builds such objects from a Phone cursor row using
 * libphonenumber. fill parses the raw number against the device locale's country and stores the
 * type label, the country calling code and the national number as strings. getE164Number later
 * joins those parts back into a "+"-prefixed string.
 */
package com.dorlenor.redbean.mobile.contacts.models;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mobile number JSONObject model.
 */

public class MobileNumber {
    
    /**
     * One shared PhoneNumberUtil instance used by every fill call.
     */
    static PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

    /**
     * JSON representation of the mobile number.
     */
    private JSONObject mobileNumber; 
    
    public MobileNumber(JSONObject mn) {
        this.mobileNumber = mn;
    }
    
    /**
     * Return the mobile number in the E164 ITU format
     */
    public String getE164Number() {
        // Each missing part becomes an empty string, so countryCode "33" and mobileNumber
        // "612345678" give "+33612345678", and an empty object gives just "+". fill never writes
        // "areaCode", so that part only appears when the JSON came from elsewhere.
        String countryCode = Contact.getJsonString(mobileNumber, "countryCode");
        String areaCode = Contact.getJsonString(mobileNumber, "areaCode");
        String mn = Contact.getJsonString(mobileNumber, "mobileNumber");
        
        if (countryCode == null) {
            countryCode = "";
        }
        if (areaCode == null) {
            areaCode = "";
        }
        if (mn == null) {
            mn = "";
        }

        return  "+"+countryCode+areaCode+mn;
    }

    public String getType() {
        return Contact.getJsonString(mobileNumber, "type");
    }

    /**
     * Parses the number with the default locale's country as the region: on a French locale "06 12
     * 34 56 78" gives country code 33 and national number 612345678. Unlike the other fill
     * methods, this one returns null instead of a partial object when parsing or a put fails, so
     * callers must check for null.
     */
    public static JSONObject fill(Cursor cursor) {
        String data = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        JSONObject object = null;
        Phonenumber.PhoneNumber pm = null;
        try {
            object = new JSONObject();
            pm = phoneUtil.parse(data, country);
            object.put("type", getPhoneType(cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Phone.TYPE))));
            object.put("countryCode", pm.getCountryCode()+"");
            object.put("mobileNumber", String.valueOf(pm.getNationalNumber()));
        } catch (NumberParseException e) {
            e.printStackTrace();
            object = null;
        } catch (JSONException e) {
            e.printStackTrace();
            object = null;
        }
        return object;
    }

    /**
     * Unknown codes become "other".
     */
    private static String getPhoneType(int type) {
        String stringType = null;
        switch (type) {
        case CommonDataKinds.Phone.TYPE_HOME: {
            stringType = "home";
            break;
        }
        case CommonDataKinds.Phone.TYPE_MOBILE: {
            stringType = "mobile";
            break;
        }
        case CommonDataKinds.Phone.TYPE_WORK: {
            stringType = "work";
            break;
        }
        case CommonDataKinds.Phone.TYPE_FAX_WORK: {
            stringType = "work fax";
            break;
        }
        case CommonDataKinds.Phone.TYPE_FAX_HOME: {
            stringType = "home fax";
            break;
        }
        case CommonDataKinds.Phone.TYPE_PAGER: {
            stringType = "pager";
            break;
        }
        case CommonDataKinds.Phone.TYPE_OTHER: {
            stringType = "other";
            break;
        }
        case CommonDataKinds.Phone.TYPE_CALLBACK: {
            stringType = "callback";
            break;
        }
        case CommonDataKinds.Phone.TYPE_CAR: {
            stringType = "car";
            break;
        }
        case CommonDataKinds.Phone.TYPE_COMPANY_MAIN: {
            stringType = "company main";
            break;
        }
        case CommonDataKinds.Phone.TYPE_ISDN: {
            stringType = "isdn";
            break;
        }
        case CommonDataKinds.Phone.TYPE_OTHER_FAX: {
            stringType = "other fax";
            break;
        }
        case CommonDataKinds.Phone.TYPE_RADIO: {
            stringType = "radio";
            break;
        }
        case CommonDataKinds.Phone.TYPE_TELEX: {
            stringType = "telex";
            break;
        }
        case CommonDataKinds.Phone.TYPE_WORK_MOBILE: {
            stringType = "work mobile";
            break;
        }
        case CommonDataKinds.Phone.TYPE_WORK_PAGER: {
            stringType = "work pager";
            break;
        }
        case CommonDataKinds.Phone.TYPE_ASSISTANT: {
            stringType = "assistant";
            break;
        }
        case CommonDataKinds.Phone.TYPE_MMS: {
            stringType = "mms";
            break;
        }
        case CommonDataKinds.Phone.TYPE_TTY_TDD: {
            stringType = "tty tdd";
            break;
        }
        case CommonDataKinds.Phone.TYPE_CUSTOM: {
            stringType = "custom";
            break;
        }
        default: {
            stringType = "other";
        }
        }
        
        return stringType;
    }
}
