/*
 * Implements Cordova's ContactAccessor on top of the phone's ContactsContract data table. search
 * and getContactById both read Data rows, one per contact detail, and dispatch on each row's MIME
 * type. search groups the rows by contact id into plain JSON objects, while getContactById builds
 * a Contact model through the models' fill helpers. save delegates to ModifyContacts, and remove
 * deletes raw contacts. Every cursor is closed in a finally block.
 */
package com.dorlenor.redbean.mobile.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.dorlenor.redbean.mobile.contacts.models.Address;
import com.dorlenor.redbean.mobile.contacts.models.Contact;
import com.dorlenor.redbean.mobile.contacts.models.Email;
import com.dorlenor.redbean.mobile.contacts.models.Job;
import com.dorlenor.redbean.mobile.contacts.models.MobileNumber;
import com.dorlenor.redbean.mobile.contacts.models.Name;
import com.dorlenor.redbean.mobile.contacts.models.Photo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.cordova.ContactAccessor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the phone's contacts through ContactsContract.
 */
public class ContactOperations extends ContactAccessor {

    private final Context context;
    private final ContentResolver resolver;

    public ContactOperations(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    /**
     * Reads a column of the current row by name. Every query here asks for all columns, so the
     * standard Data columns are present.
     */
    private static String string(Cursor c, String column) {
        return c.getString(c.getColumnIndex(column));
    }

    /**
     * Creates the array on first use, so a contact with no rows of a kind has no key for it at all
     * rather than an empty array.
     */
    private static void add(JSONObject contact, String key, JSONObject item) throws JSONException {
        JSONArray list = contact.optJSONArray(key);
        if (list == null) {
            list = new JSONArray();
            contact.put(key, list);
        }
        list.put(item);
    }

    /**
     * With org.json, putting a null value leaves the key out, so a postal row without a street
     * yields only locality.
     */
    private static JSONObject item(String key1, Object value1, String key2, Object value2) throws JSONException {
        return new JSONObject().put(key1, value1).put(key2, value2);
    }

    /**
     * Answers every phone contact, in the shape JSONContactProxy reads, whatever the fields and
     * filter asked for.
     */
    @Override
    public JSONArray search(JSONArray fields, JSONObject options) {
        // The LinkedHashMap keeps contacts in the order first seen, which follows the CONTACT_ID
        // sort of the query.
        Map<String, JSONObject> contacts = new LinkedHashMap<String, JSONObject>();
        // Reads every data row with all columns. fields and options are never read, so no
        // filtering happens.
        Cursor c = resolver.query(Data.CONTENT_URI, null, null, null, Data.CONTACT_ID);
        try {
            while (c.moveToNext()) {
                String id = string(c, Data.CONTACT_ID);
                JSONObject contact = contacts.get(id);
                // A contact's first row creates its object with the id, and later rows add to it.
                if (contact == null) {
                    contact = new JSONObject().put("id", id);
                    contacts.put(id, contact);
                }
                String mimetype = string(c, Data.MIMETYPE);
                if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    // A later name row for the same contact overwrites these keys.
                    contact.put("displayName", string(c, CommonDataKinds.StructuredName.DISPLAY_NAME));
                    contact.put("name", new JSONObject()
                            .put("familyName", string(c, CommonDataKinds.StructuredName.FAMILY_NAME))
                            .put("givenName", string(c, CommonDataKinds.StructuredName.GIVEN_NAME))
                            .put("middleName", string(c, CommonDataKinds.StructuredName.MIDDLE_NAME)));
                } else if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    JSONObject number = MobileNumber.fill(c);
                    // Phone rows for which MobileNumber.fill answers null are left out.
                    if (number != null) {
                        add(contact, "phoneNumbers", item("type", number.getString("type"),
                                "value", string(c, CommonDataKinds.Phone.NUMBER)));
                    }
                } else if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    JSONObject email = Email.fill(c);
                    // The filled email must carry type and email keys; otherwise getString throws
                    // JSONException, which is rethrown below as IllegalStateException.
                    add(contact, "emails", item("type", email.getString("type"), "value", email.getString("email")));
                } else if (CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    add(contact, "addresses", item("streetAddress", string(c, CommonDataKinds.StructuredPostal.STREET),
                            "locality", string(c, CommonDataKinds.StructuredPostal.CITY)));
                } else if (CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    JSONObject job = Job.fill(c);
                    // Renames organization to name. If organization was absent, remove answers
                    // null and no name key is added.
                    job.put("name", job.remove("organization"));
                    add(contact, "organizations", job);
                } else if (isBirthday(c, mimetype)) {
                    contact.put("birthday", string(c, CommonDataKinds.Event.START_DATE));
                } else if (CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    // The photo value is the urlOrigin that Photo.fill builds from the row and the
                    // contact id.
                    add(contact, "photos", new JSONObject().put("value", Photo.fill(c, id).getString("urlOrigin")));
                }
            }
        } catch (JSONException e) {
            // search declares no checked exceptions, so JSON errors are rethrown unchecked.
            throw new IllegalStateException(e);
        } finally {
            c.close();
        }
        JSONArray result = new JSONArray();
        for (JSONObject contact : contacts.values()) {
            result.put(contact);
        }
        return result;
    }

    /**
     * Only event rows of the birthday type count; other events are ignored.
     */
    private static boolean isBirthday(Cursor c, String mimetype) {
        return CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mimetype)
                && c.getInt(c.getColumnIndex(CommonDataKinds.Event.TYPE)) == CommonDataKinds.Event.TYPE_BIRTHDAY;
    }

    /**
     * @return the contact in the app's shape, or null when the phone has no such contact
     */
    @Override
    public JSONObject getContactById(String id) throws JSONException {
        // Returns the rows of every raw contact joined into this contact id.
        Cursor c = resolver.query(Data.CONTENT_URI, null, Data.CONTACT_ID + "=?", new String[] {id}, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            Contact contact = new Contact();
            // The raw contact id is taken from the first row only.
            contact.setNativeId(id, string(c, Data.RAW_CONTACT_ID));
            do {
                String mimetype = string(c, Data.MIMETYPE);
                if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    // Single-valued details go through set methods and multi-valued ones through
                    // add methods. Notes are read here but not in search.
                    contact.setName(Name.fill(c));
                } else if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    JSONObject number = MobileNumber.fill(c);
                    if (number != null) {
                        contact.addMobileNumber(number);
                    }
                } else if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    contact.addEmail(Email.fill(c));
                } else if (CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    contact.addAddress(Address.fill(c));
                } else if (CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    contact.setJob(Job.fill(c));
                } else if (CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    contact.setRemarker(string(c, CommonDataKinds.Note.NOTE));
                } else if (isBirthday(c, mimetype)) {
                    contact.setBirthday(string(c, CommonDataKinds.Event.START_DATE));
                } else if (CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    contact.setPhoto(Photo.fill(c, id));
                }
            } while (c.moveToNext());
            return contact.getJSONObject();
        } finally {
            c.close();
        }
    }

    /**
     * @param contact the app's contact, with nativeRecordId "contactId-rawId"
     * @return the contact id, or null when the phone did not take the change
     */
    @Override
    public String save(JSONObject contact) {
        // Passes null for both extra arguments and answers whatever modifyContact returns.
        return ModifyContacts.modifyContact(new Contact(contact), null, null, context);
    }

    @Override
    public boolean remove(String id) {
        // Deletes every raw contact under the contact id and answers true when at least one row
        // was removed.
        return resolver.delete(RawContacts.CONTENT_URI, RawContacts.CONTACT_ID + "=?", new String[] {id}) > 0;
    }
}
