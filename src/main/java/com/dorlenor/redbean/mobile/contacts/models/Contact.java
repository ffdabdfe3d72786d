/*
 * Keeps one contact as a single JSONObject and reads and writes its parts through lazily created
 * sub-objects. Name, job, photo, birthdate and remarks live inside a nested "profile" object,
 * while mobile numbers, emails and addresses are top-level arrays; the getters create any missing
 * container and store it, so even reading a contact can add empty keys. The other model classes
 * build the JSON pieces from cursors, and this class holds them and shares the static helpers
 * those classes use. These helpers are getJsonString and the type-label mappings. The photo
 * helpers resolve a URI string, open a stream by its scheme and copy at most about one mebibyte
 * into memory.
 */
package com.dorlenor.redbean.mobile.contacts.models;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact is a JSONObject container. Define one contact.
 */
public class Contact {
    
    private static final String LOG_TAG = "Contact";
    
    /**
     * Representation of contact as local JSONObject.
     */
    private JSONObject contact = null;
    
    /**
     * Byte limit (1048576, one mebibyte) checked by getPhotoBytes while copying a photo stream.
     */
    private static final long MAX_PHOTO_SIZE = 1048576;

    /**
     * Store a reference to a contact
     * 
     * @param c JSONObject representation
     */
    public Contact(JSONObject c) {
        // The given object is stored, not copied, so every setter below writes into the caller's
        // JSONObject; a null argument makes later calls throw.
        this.contact = c;
    }
    public Contact() {
        this.contact = new JSONObject();
    }

    /**
     * Set the contact id for the contact.
     * 
     * @param contactId unique id
     */
    public void setContactId(String contactId) {
        try {
            // put replaces any earlier value under the same key.
            contact.put("contactId", contactId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
 
    /**
     * Mark whether this contact is a user.
     * 
     * @param value
     */
    public void setIsUser(boolean value) {
    	 try {
             contact.put("isUser", value);
         } catch (JSONException e) {
             e.printStackTrace();
         }
	}
    
    public void setIsConnete(boolean value) {
   	 	try {
            contact.put("isConnected", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
    
    /**
     * Set the id for the contact on the Android system, stored as
     * "contactId-rawId".
     * 
     * @param contactId contact id
     * @param rawId raw contact id
     */
    public void setNativeId(String contactId, String rawId) {
        try {
            // Joined with a hyphen: contactId "12" and rawId "34" become "12-34", which
            // getNativeRecordId and getRawId split apart again.
            contact.put("nativeRecordId", contactId + "-" + rawId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the part after the hyphen only when the stored id splits into exactly two pieces:
     * "12-34" gives "34", while "12" or "1-2-3" gives null.
     */
    public String getRawId() {
    	String id = getJsonString(contact, "nativeRecordId");
        if (id != null) {
            String[] ids = id.split("-");
            if (ids.length == 2) {
                return ids[1];
            }
        }
        return null;
    }

    /**
     * Returns the text before the first hyphen, so "12-34" gives "12"; an id with no hyphen comes
     * back whole.
     */
    public String getNativeRecordId() {
        String id = getJsonString(contact, "nativeRecordId");
        if (id != null) {
            return id.split("-")[0];
        }
        return null;
    }
    
    /**
     * Get the JSONObject value instance for this contact.
     */
    public JSONObject getJSONObject() {
        return contact;
    }

    /**
     * Getter of the profile JSONObject from contact. return null if error occurs
     * 
     * @return profile object from contact
     */
    private JSONObject getProfile() {
        // The first call on a contact without "profile" creates and stores an empty one, so
        // read-only callers such as getRemarker or getBirthday add that key too. Null is returned
        // only when the stored value is not an object, and callers that dereference it then throw.
        JSONObject profile = null;
        try {
            if (contact.isNull("profile")) {
                profile = new JSONObject();
                contact.put("profile", profile);
            } else {
                profile = contact.getJSONObject("profile"); 
            }
        } catch (JSONException e) {
            Log.d(LOG_TAG, e.getMessage());
        }
        return profile;
    }
    
    /**
     * Check if the name of the contact is define
     */
    public boolean isNameDefine() {
        // contact is tested first so the short-circuit stops getProfile from creating an empty
        // profile; unlike getName, no name object is ever added here.
        return !(contact.isNull("profile") || getProfile().isNull("name"));
    }
    
    /**
     * Return the JSON structure for the name of the contact
     * 
     * @return
     *  - firstName
     *  - lastName
     *  - middleName
     */
    public JSONObject getName() {
        // Inserts an empty "name" object when none exists, so the returned object is live: keys
        // put into it, as setDisplayName does, end up in the contact.
        JSONObject result = null;
        
        JSONObject profile = getProfile();

        try {
            if (profile.isNull("name")) {
            	result = new JSONObject();
                profile.put("name", result);
            } else {
            	result = profile.getJSONObject("name");
            }
        } catch (JSONException e) {
            Log.d(LOG_TAG, e.getMessage());
        }
        
        return result;
    }
    
    public void setDisplayName(String displayName) {
        if (displayName != null) {
            try {
                // The display name goes under the name object's "orientalName" key, the key
                // Name.getDisplayName reads first.
                getName().put("orientalName",displayName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    
    public String getRemarker() {
    	// Null when no remark is set; the call still creates an empty profile if there was none.
    	return getJsonString(getProfile(), "remarks");
    }
    
    public void setRemarker(String remarker) {
        if (remarker != null) {
            try {
                getProfile().put("remarks", remarker);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * The birthdate is stored as epoch milliseconds and shown as yyyy-MM-dd in the device's
     * default time zone, so one stored value can show a different day in another zone.
     */
    public String getBirthday() {
        JSONObject profile = getProfile();
        if (!profile.isNull("birthdate")) {
            try {
                long d = profile.getLong("birthdate");
                SimpleDateFormat dtFormat = new SimpleDateFormat(
                        "yyyy-MM-dd", Locale.getDefault());
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(d);
                return dtFormat.format(cal.getTime());
            } catch (JSONException e) {
                Log.d(LOG_TAG, e.getMessage());
            }
        }
        
        return null;
    }
    
    public void setBirthday(String birthdayStr) {
        if (birthdayStr != null) {
            try {

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
                        Locale.getDefault());
                // Parsing uses the default time zone, so "1990-05-01" is stored as local midnight
                // of that day; text that does not parse prints its ParseException and stores
                // nothing.
                Date d = dateFormat.parse(birthdayStr);
                
                JSONObject profile = getProfile();
                profile.put("birthdate", d.getTime());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }
    
    public void setName(JSONObject name) {
        try {
            JSONObject profile = getProfile();
            // Replaces the whole name object, dropping any keys added earlier through getName or
            // setDisplayName.
            profile.put("name",name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public boolean isJobDefined() {
        // Call before getJob, which does not create a missing job.
        return !getProfile().isNull("job");
    }
    
    /**
     * Unlike getName, nothing is created: with no "job" key getJSONObject throws, the trace is
     * printed and null is returned.
     */
    public JSONObject getJob() {
        JSONObject result = null;
        
        try {
            result = getProfile().getJSONObject("job");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    public void setJob(JSONObject job) {
        try {
            getProfile().put("job",job);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Creates and stores an empty top-level "mobileNumbers" array on first use, so the returned
     * array is the one inside the contact.
     */
    public JSONArray getMobiles() {
        JSONArray result = null;
        
        try {
            if (contact.isNull("mobileNumbers")) {
                result = new JSONArray();
                contact.put("mobileNumbers",result);
            } else {
            	result = contact.getJSONArray("mobileNumbers");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    public void addMobileNumber(JSONObject mn) {
        JSONArray mns = getMobiles();
        // JSONArray.put appends, so duplicates are kept in call order.
        mns.put(mn);
    }
    
    /**
     * Creates an empty "photo" object when none exists, so after this call isPhotoDefined returns
     * true even if no photo was ever set.
     */
    public JSONObject getPhoto() {
        JSONObject result = null;
        
        JSONObject profile = getProfile();
        try {
            if (profile.isNull("photo")) {
                result = new JSONObject();
                profile.put("photo",result);
            } else {
            	result = profile.getJSONObject("photo");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean isPhotoDefined() {
        JSONObject profile = getProfile();
        return (!profile.isNull("photo"));
    }
    
    public void setPhoto(JSONObject photo) {
        try {
        	JSONObject profile = getProfile();
            profile.put("photo",photo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Get the email JSONArray for the specific contact. Return a new JSONArray
     * if not set before.
     * 
     * @throws JSONException
     */
    public JSONArray getEmails() throws JSONException {
        // Unlike getMobiles, a JSONException reaches the caller instead of being printed.
        JSONArray result = null;
        
        if (contact.isNull("emails")) {
            result = new JSONArray();
            contact.put("emails",result);
        } else {
            result = contact.getJSONArray("emails");
        }
        
        return result;
    }
    
    public void addEmail(JSONObject email) {
        try {
            JSONArray emails = getEmails();
            emails.put(email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same lazy creation as getEmails, with the JSONException passed on to the caller.
     */
    public JSONArray getAddresses() throws JSONException {
        JSONArray result = null;
        
        if (contact.isNull("addresses")) {
            result = new JSONArray();
            contact.put("addresses",result);
        } else {
            result = contact.getJSONArray("addresses");
        }
        
        return result;
    }
    
    public void addAddress(JSONObject addr) {
        try {
            getAddresses().put(addr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the Email type codes; Email.fill stores this label. Codes not listed become "other".
     */
    public static String getContactType(int type) {
        String stringType = null;
        
        switch (type) {
        case CommonDataKinds.Email.TYPE_HOME: {
            stringType = "home";
            break;
        }
        case CommonDataKinds.Email.TYPE_WORK: {
            stringType = "work";
            break;
        }
        case CommonDataKinds.Email.TYPE_OTHER: {
            stringType = "other";
            break;
        }
        case CommonDataKinds.Email.TYPE_MOBILE: {
            stringType = "mobile";
            break;
        }
        case CommonDataKinds.Email.TYPE_CUSTOM: {
        	stringType = "custom";
        	break;
        }
        default: {
            stringType = "other";
        }
        }
        
        return stringType;
    }
    
    /**
     * Compares lower-cased text, so "Home" gives TYPE_HOME; null or unknown text gives
     * TYPE_MOBILE. The int version instead labels unknown codes "other", which maps back to
     * TYPE_OTHER.
     */
    public static int getContactType(String string) {
        int type = CommonDataKinds.Email.TYPE_MOBILE;
        if (string != null) {
            if ("home".equals(string.toLowerCase())) {
                type = CommonDataKinds.Email.TYPE_HOME;
            } else if ("work".equals(string.toLowerCase())) {
                type = CommonDataKinds.Email.TYPE_WORK;
            } else if ("other".equals(string.toLowerCase())) {
                type = CommonDataKinds.Email.TYPE_OTHER;
            } else if ("mobile".equals(string.toLowerCase())) {
                type = CommonDataKinds.Email.TYPE_MOBILE;
            } else if ("custom".equals(string.toLowerCase())) {
            	type = CommonDataKinds.Email.TYPE_CUSTOM;
            }
        }
        return type;
    }
    
    /**
     * Only paths starting with "/images/bin" or "images/bin" are rewritten into a content-provider
     * URI; anything else, such as an http or content URI, comes back unchanged. photoUrl must not
     * be null, since startsWith is called on it.
     */
    public static String getImageUri(String photoUrl) {
        String result = photoUrl;
        
        if (result.startsWith("/images/bin") ||  result.startsWith("images/bin")) {
            // append the provider uri. The provider will open the file
            
            // Add a slash to the front so we have a valid uri path /something
            if (result.charAt(0) != '/') {
                result  = '/' + result;
            }
            
            // Transform relative uri into a path that is acceptable from the
            // provider
            result = result.replace("?md5=", "/md5/");
            // For example, "images/bin/a?md5=b" becomes "/images/bin/a/md5/b" and then that path
            // under the provider authority.
            result = "content://com.dorlenor.redbean.datacache.provider" + result;
        }
        
        return result;
    }
    
    /**
     * Lookup is case-insensitive and unknown or null text gives TYPE_OTHER; both "fax" and "work
     * fax" map to TYPE_FAX_WORK.
     */
    public static int getPhoneType(String string) {
        int type = CommonDataKinds.Phone.TYPE_OTHER;
        if (string != null) {
            if ("home".equals(string.toLowerCase())) {
                type = CommonDataKinds.Phone.TYPE_HOME;
            } else if ("mobile".equals(string.toLowerCase())) {
                type = CommonDataKinds.Phone.TYPE_MOBILE;
            } else if ("work".equals(string.toLowerCase())) {
                type = CommonDataKinds.Phone.TYPE_WORK;
            } else if ("work fax".equals(string.toLowerCase())) {
                type = CommonDataKinds.Phone.TYPE_FAX_WORK;
            } else if ("home fax".equals(string.toLowerCase())) {
                type = CommonDataKinds.Phone.TYPE_FAX_HOME;
            } else if ("fax".equals(string.toLowerCase())) {
                type = CommonDataKinds.Phone.TYPE_FAX_WORK;
            } else if ("pager".equals(string.toLowerCase())) {
                type = CommonDataKinds.Phone.TYPE_PAGER;
            } else if ("other".equals(string.toLowerCase())) {
                type = CommonDataKinds.Phone.TYPE_OTHER;
            } else if ("car".equals(string.toLowerCase())) {
                type = CommonDataKinds.Phone.TYPE_CAR;
            } else if ("company main".equals(string.toLowerCase())) {
                type = CommonDataKinds.Phone.TYPE_COMPANY_MAIN;
            } else if ("isdn".equals(string.toLowerCase())) {
                type = CommonDataKinds.Phone.TYPE_ISDN;
            } else if ("main".equals(string.toLowerCase())) {
                type = CommonDataKinds.Phone.TYPE_MAIN;
            } else if ("other fax".equals(string.toLowerCase())) {
                type = CommonDataKinds.Phone.TYPE_OTHER_FAX;
            } else if ("radio".equals(string.toLowerCase())) {
                type = CommonDataKinds.Phone.TYPE_RADIO;
            } else if ("telex".equals(string.toLowerCase())) {
                type = CommonDataKinds.Phone.TYPE_TELEX;
            } else if ("work mobile".equals(string.toLowerCase())) {
                type = CommonDataKinds.Phone.TYPE_WORK_MOBILE;
            } else if ("work pager".equals(string.toLowerCase())) {
                type = CommonDataKinds.Phone.TYPE_WORK_PAGER;
            } else if ("assistant".equals(string.toLowerCase())) {
                type = CommonDataKinds.Phone.TYPE_ASSISTANT;
            } else if ("mms".equals(string.toLowerCase())) {
                type = CommonDataKinds.Phone.TYPE_MMS;
            } else if ("callback".equals(string.toLowerCase())) {
                type = CommonDataKinds.Phone.TYPE_CALLBACK;
            } else if ("tty ttd".equals(string.toLowerCase())) {
                type = CommonDataKinds.Phone.TYPE_TTY_TDD;
            } else if ("custom".equals(string.toLowerCase())) {
            	type = CommonDataKinds.Phone.TYPE_CUSTOM;
            }
        }
        return type;
    }

    
    /**
     * Return photo data as bytes[]
     * 
     * @param photoUri uri of the photo
     */
    public static byte[] getPhotoBytes(String photoUri, Context currentActivityContext) {
        String url = getImageUri(photoUri);
        ByteArrayOutputStream imageBuffer = new ByteArrayOutputStream();
        InputStream inputStream = null;
        try {
            byte[] buffer = new byte[8192];
            int bytesRead = 0;
            long totalBytesRead = 0;
            // The stream comes from getPathFromUri, chosen by the URI scheme, and is owned here
            // until the finally block closes it.
            inputStream = getPathFromUri(url,currentActivityContext);

            // The read runs before the size test, and the test is on the total before adding the
            // chunk. With 8192-byte chunks the output can therefore reach MAX_PHOTO_SIZE plus 8192
            // bytes. Once the total passes the limit, the chunk just read is dropped and the loop
            // ends.
            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1
                    && totalBytesRead <= MAX_PHOTO_SIZE) {
                imageBuffer.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;
            }
            imageBuffer.flush();
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage());
        } finally {
            try {
                // Closing in finally releases content, URL and file streams alike, even when
                // reading failed.
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }

        return imageBuffer.toByteArray();
    }
    
    /**
     * Get input stream based from file path
     * 
     * @param uriString
     * @return inputstream
     * @throws IOException
     * @throws FileNotFoundException
     */
    private static InputStream getPathFromUri(String uriString, Context currentActivityContext) throws IOException {
        InputStream returnValue = null;                
        if (uriString.startsWith("content:")) {
            Uri uri = Uri.parse(uriString);
            returnValue = currentActivityContext.getContentResolver().openInputStream(uri);
        }
        else if (uriString.startsWith("http:") || uriString.startsWith("https:") || uriString.startsWith("file:")) {
            URL url = new URL(uriString);
            returnValue = url.openStream();
        }
        else {
            returnValue = new FileInputStream(uriString);
        }           
        return returnValue;
    }

    /**
     * Returns null for a null object, a missing key, or a value whose text is "null". That covers
     * both a stored JSON null, which getString returns as "null", and a real "null" string.
     * getString also turns numbers and booleans into text.
     */
    public static String getJsonString(JSONObject jsonObject, String fieldname) {
        String result = null;

        if (jsonObject != null) {
            try {
                result = jsonObject.getString(fieldname);
                if (result.equals("null")) {
                    Log.d(LOG_TAG,fieldname+" is string called 'null'");
                    result = null;
                }
            } catch (JSONException e) {
                Log.d(LOG_TAG, "Could not get = " + e.getMessage());
            }
        }
        return result;
    }
    
    /**
     * Return a string representation of the contact.
     */
    @Override
    public String toString() {
        return contact.toString();
    }
}
