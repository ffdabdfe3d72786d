/*
 * Converts contacts from the device accessor's JSON shape into the app's upload shape.
 * createContactProxies maps each entry in order through createContactProxy. That method copies the
 * record id, builds a profile with name, birthdate and job, and adds mobileNumbers, emails,
 * addresses and groups only when they end up non-empty. Phone numbers are split into country code
 * and national number with the shared libphonenumber instance, using the device locale's country
 * as the default region.
 */
package com.dorlenor.redbean.mobile.contacts;

import android.util.Log;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONContactProxy {

    /**
     * Shared singleton parser used for every phone number conversion.
     */
    static PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    static int c = 0;

    /**
     * Creates JSONContactProxy object from phone's JSONArray contacts list
     */
    public static JSONArray createContactProxies(JSONArray mobileContacts)
            throws JSONException {

        JSONArray contacts = new JSONArray();

        // A JSONException from any one contact propagates and aborts the whole conversion, so no
        // partial array is returned.
        for (int i = 0; i < mobileContacts.length(); i++) {
            JSONObject phoneContact = mobileContacts.getJSONObject(i);
            // to JSONContactProxy
            JSONObject proxy = createContactProxy(phoneContact);

            // to JSONContactProxyArray
            contacts.put(proxy);
        }
        return contacts;
    }

    public static JSONObject createContactProxy(JSONObject mc)
            throws JSONException {

        JSONObject proxy = new JSONObject();

        // getInt throws when the source has no numeric id, so every source contact needs one; it
        // is stored as a string.
        proxy.put("nativeRecordId", String.valueOf(mc.getInt("id")));

        // profile

        JSONObject profile = new JSONObject();

        // The profile is attached before it is filled, so every proxy carries a profile object
        // even when it stays empty.
        proxy.put("profile", profile);

        if (mc.isNull("name") == false) {

            JSONObject mname = mc.getJSONObject("name");
            JSONObject names = new JSONObject();
            profile.put("name", names);

            // Later checks overwrite earlier ones. firstName ends as givenName, else familyName.
            // orientalName ends as displayName, else givenName, else familyName. Example: given
            // "Ann" with middle "B" gives firstName "Ann" and middleName "B".
            if (mname.isNull("familyName") == false) {
                names.put("firstName", mname.getString("familyName"));
                names.put("orientalName", mname.getString("familyName"));
            }

            if (mname.isNull("givenName") == false) {
                names.put("firstName", mname.getString("givenName"));
                names.put("orientalName", mname.getString("givenName"));
            }

            if (mname.isNull("middleName") == false) {
                names.put("middleName", mname.getString("middleName"));
            }

            if (mc.isNull("displayName") == false) {
                names.put("orientalName", mc.getString("displayName"));
            } // else can not determine the display name

        }

        // birthday
        if (mc.isNull("birthday") == false) {
            String birthday = mc.getString("birthday");
            try {
                // Parsed as year-month-day in the default time zone; for example "1990-05-17"
                // becomes the epoch milliseconds of that local midnight. A text that fails to
                // parse is logged and birthdate is left out.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = sdf.parse(birthday);
                profile.put("birthdate", date.getTime());
            } catch (Throwable t) {
                t.printStackTrace();
                String msg = t.getMessage();
                // Falls back to the class name so the log call always gets a message.
                if (msg == null) msg = t.getClass().getCanonicalName();
                Log.e("JSONContactProxy", msg);
            }
        }

        // job

        if (mc.isNull("organizations") == false) {

            JSONObject job = new JSONObject();
            profile.put("job", job);

            // An empty organizations array makes getJSONObject(0) throw, failing the whole
            // contact; a present array always yields a job object, possibly empty.
            JSONArray morgs = mc.getJSONArray("organizations");
            // only first one is applied
            JSONObject morg = morgs.getJSONObject(0);

            if (morg.isNull("name") == false
            ) job.put("organization", morg.getString("name"));
            if (morg.isNull("department") == false
            ) job.put("department", morg.getString("department"));

            if (morg.isNull("title") == false
            ) job.put("title", morg.getString("title"));
        }
        
        // mobile numbers

        if (mc.isNull("phoneNumbers") == false) {

            JSONArray mns = new JSONArray();

            JSONArray mmns = mc.getJSONArray("phoneNumbers");

            for (int i = 0; i < mmns.length(); i++) {
                JSONObject mn = new JSONObject();

                JSONObject mmn = mmns.getJSONObject(i);

                // Entries lacking type or value are dropped, and so are numbers the parser
                // rejects, which are only logged.
                if (!mmn.isNull("type") && !mmn.isNull("value")) {
                    try {
                        String e164 = mmn.getString("value");
                        // The locale country is only the default region for numbers without an
                        // international prefix. Example: "020 1234 5678" under GB gives
                        // countryCode 44 and mobileNumber "2012345678".
                        String countryCode = Locale.getDefault().getCountry();
                        Phonenumber.PhoneNumber phoneMobile = phoneUtil.parse(e164, countryCode);

                        mn.put("type", mmn.getString("type"));
                        mn.put("countryCode", phoneMobile.getCountryCode());
                        mn.put("mobileNumber", String.valueOf(phoneMobile.getNationalNumber()));
                        mns.put(mn);
                    } catch (Throwable t) {
                        Log.e("JSONContactProxy", t.getMessage());
                    }
                    
                }

            }
            // Left out when no number survived, so ContactPlugin then treats the contact as having
            // no phone.
            if (mns.length() > 0) proxy.put("mobileNumbers", mns);

        }

        // email
        if (mc.isNull("emails") == false) {

            JSONArray emails = new JSONArray();
            JSONArray memails = mc.getJSONArray("emails");
            for (int j = 0; j < memails.length(); j++) {

                JSONObject email = new JSONObject();

                JSONObject memail = memails.getJSONObject(j);

                // The source key value becomes email, and entries without both type and value are
                // skipped.
                if ( !memail.isNull("type") && !memail.isNull("value")) {
                    email.put("type", memail.getString("type"));
                    email.put("email", memail.getString("value"));
                    emails.put(email);
                }
            }
            if (emails.length() > 0) proxy.put("emails", emails);
        }

        // address
        if (mc.isNull("addresses") == false) {

            JSONArray addresses = new JSONArray();
            JSONArray maddresses = mc.getJSONArray("addresses");

            for (int j = 0; j < maddresses.length(); j++) {

                JSONObject addr = new JSONObject();

                JSONObject maddr = maddresses.getJSONObject(j);

                // streetAddress maps to line1 and locality to line2; no other address fields are
                // copied.
                if (maddr.isNull("streetAddress") == false) {
                    addr.put("line1", maddr.getString("streetAddress"));
                }
                if (maddr.isNull("locality") == false) {
                    addr.put("line2", maddr.getString("locality"));
                }

                // Added even when empty, so addresses is present whenever the source array had any
                // entry.
                addresses.put(addr);
            }
            if (addresses.length() > 0) proxy.put("addresses", addresses);
        }

        // groups

        if (mc.isNull("categories") == false) {

            JSONArray groups = new JSONArray();
            JSONArray mcats = mc.getJSONArray("categories");

            for (int j = 0; j < mcats.length(); j++) {

                JSONObject mcat = mcats.getJSONObject(j);

                if (mcat.isNull("value") == false) {
                    // Only each category's value string is kept.
                    groups.put(mcat.getString("value"));
                }
            }
            if (groups.length() > 0) proxy.put("groups", groups);
        }

        // photo
        if (mc.isNull("photos") == false) {
            
            JSONArray photos = mc.getJSONArray("photos");
            // The first photo's uri is only logged and no photo field is put on the proxy; a first
            // photo without a value throws and fails the contact.
            if (photos.length() > 0) {
                JSONObject mphoto = photos.getJSONObject(0);
                String uri = mphoto.getString("value");
                Log.d("JSONContactProxy", "photo uri:" + uri);
            }
        }

        return proxy;
    }

}
