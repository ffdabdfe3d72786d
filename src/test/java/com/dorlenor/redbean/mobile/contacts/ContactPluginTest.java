/*
 * Checks the contacts plugin end to end. Each test puts contacts on the phone through
 * host.phoneContact or direct ContentResolver writes. It then calls an action through host.call,
 * with the argument as the only array element, and reads the PluginResult status and JSON message.
 * Uploads go to host.server, whose address and token reach the plugins only through the cache
 * plugin's configure action, so the import and save tests call configure first. Imported contacts
 * are read back from that same cache plugin with loadcontacts.
 */
package com.dorlenor.redbean.mobile.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.dorlenor.redbean.mobile.PluginTestBase;
import com.dorlenor.redbean.mobile.cache.CachePlugin;

import example.Host;

import java.text.SimpleDateFormat;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class ContactPluginTest extends PluginTestBase {
    private ContactPlugin contacts;
    private CachePlugin cache;

    @Before
    public void setUp() throws Exception {
        // Both plugins are registered fresh for each test on the same host, so the configuration
        // given to the cache plugin reaches the contacts plugin.
        contacts = host.plugin(new ContactPlugin());
        cache = host.plugin(new CachePlugin());
    }

    /**
     * The argument is wrapped as the only array element; importcontacts is called with null.
     */
    private PluginResult call(String action, Object arg) throws Exception {
        return host.call(contacts, action, new JSONArray().put(arg));
    }

    private void configure() throws Exception {
        // Points the plugins at the test server, with its URL as hostUrl and Host.TOKEN as token.
        host.call(cache, "configure", new JSONArray().put(new JSONObject().put("hostUrl", host.server.url()).put("token", Host.TOKEN)));
    }

    /**
     * Adds one data row to raw contact 1, the first contact a test puts on the phone, without
     * going through ContactOperations. Event rows also get TYPE_BIRTHDAY, so they are read as a
     * birthday and not as some other event.
     */
    private void addData(String mimetype, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, 1);
        values.put(Data.MIMETYPE, mimetype);
        values.put(column, value);
        if (mimetype.equals(CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
            values.put(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_BIRTHDAY);
        }
        host.getActivity().getContentResolver().insert(Data.CONTENT_URI, values);
    }

    @Test
    public void importcontactsUploadsThoseWithANumberOrAnEmailAndCachesTheAnswer() throws Exception {
        configure();
        // Of these four, only Ann (a phone) and Bob (an email) should be uploaded: Nobody has
        // neither, and Garbled's phone does not parse as a number.
        host.phoneContact(new JSONObject("{name:'Ann',phone:'+86 138 0013 8000'}"));
        host.phoneContact(new JSONObject("{name:'Bob',email:'bob@example.com'}"));
        host.phoneContact(new JSONObject("{name:'Nobody'}"));
        host.phoneContact(new JSONObject("{name:'Garbled',phone:'not a number'}"));
        // Gives Ann's structured-name row (raw contact 1) a middle name of "B" directly in the
        // provider, before the import reads it.
        ContentValues middleName = new ContentValues();
        middleName.put(CommonDataKinds.StructuredName.MIDDLE_NAME, "B");
        host.getActivity().getContentResolver().update(Data.CONTENT_URI, middleName, Data.RAW_CONTACT_ID + "=1 AND "
                + Data.MIMETYPE + "=?", new String[] {CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
        assertEquals(PluginResult.Status.OK, call("importcontacts", null).getStatus());
        // The server records one item per uploaded contact.
        assertEquals(2, host.server.contacts.items.size());
        // loadcontacts takes no arguments and answers the cached list as JSON text, which must
        // hold the same two contacts the server received.
        JSONArray cached = new JSONArray(host.call(cache, "loadcontacts", new JSONArray()).getMessage());
        assertEquals(2, cached.length());
        assertEquals("Ann Bob", names(cached));
    }

    @Test
    public void importcontactsWithoutConfigAnswersUnknownError() throws Exception {
        host.phoneContact(new JSONObject("{name:'Ann',phone:'+86 138 0013 8000'}"));
        // Without configure, the plugin answers ERROR with the numeric code UNKNOWN_ERROR as a
        // plain string message.
        PluginResult result = call("importcontacts", null);
        assertEquals(PluginResult.Status.ERROR, result.getStatus());
        assertEquals(String.valueOf(ContactPlugin.UNKNOWN_ERROR), result.getMessage());
    }

    @Test
    public void saveWritesTheContactIntoThePhoneAndAnswersItAsReadBack() throws Exception {
        configure();
        // Ann starts with a phone and an old email. The second raw contact belongs to another
        // account and has no data rows. A note and a 1980 birthday are then added to Ann, and the
        // answer must show the new remarks and birthdate instead.
        host.phoneContact(new JSONObject("{name:'Ann',phone:'+86 138 0013 8000',email:'old@example.com'}"));
        ContentValues otherAccount = new ContentValues();
        otherAccount.put(RawContacts.ACCOUNT_TYPE, "com.example");
        host.getActivity().getContentResolver().insert(RawContacts.CONTENT_URI, otherAccount);
        addData(CommonDataKinds.Note.CONTENT_ITEM_TYPE, CommonDataKinds.Note.NOTE, "old note");
        addData(CommonDataKinds.Event.CONTENT_ITEM_TYPE, CommonDataKinds.Event.START_DATE, "1980-01-01");
        // The test server serves these bytes as image/png at photoUrl; save must fetch them and
        // store them unchanged as the contact's photo.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 7};
        String photoUrl = host.server.putImage(png, "image/png");
        // "1-1" refers to Ann's record. The plain string among the emails is not an email object
        // and must be skipped, so only one email comes back.
        JSONObject contact = new JSONObject("{nativeRecordId:'1-1',profile:{name:{firstName:'Ann',lastName:'Lee'},"
                + "job:{organization:'RedBean',department:'Sales',title:'Boss'},remarks:'met at the fair'},"
                + "mobileNumbers:[{type:'mobile',countryCode:'86',mobileNumber:'13900139000'},"
                + "{type:'work',countryCode:'86',mobileNumber:'1087654321'}],"
                + "emails:['not an email entry',{type:'work',email:'ann@example.com'}],addresses:[{type:'home',line1:'1 Main St',line2:'Springfield'}]}");
        // birthdate is milliseconds since the epoch for local midnight of 1990-05-17, because
        // SimpleDateFormat parses in the default time zone. The answer must return exactly the
        // same value.
        contact.getJSONObject("profile").put("birthdate", new SimpleDateFormat("yyyy-MM-dd").parse("1990-05-17").getTime())
                .put("photo", new JSONObject().put("urlOrigin", photoUrl));

        PluginResult result = call("save", contact);
        assertEquals(result.getMessage(), PluginResult.Status.OK, result.getStatus());
        JSONObject saved = new JSONObject(result.getMessage());
        JSONObject profile = saved.getJSONObject("profile");
        assertEquals("1-1", saved.getString("nativeRecordId"));
        assertEquals("Lee", profile.getJSONObject("name").getString("lastName"));
        assertEquals("Boss", profile.getJSONObject("job").getString("title"));
        assertEquals("RedBean", profile.getJSONObject("job").getString("organization"));
        assertEquals("met at the fair", profile.getString("remarks"));
        assertEquals(contact.getJSONObject("profile").getLong("birthdate"), profile.getLong("birthdate"));
        // The photo comes back as contact 1's own photo URI, not the server URL it was fetched
        // from.
        assertEquals("content://com.android.contacts/contacts/1/photo", profile.getJSONObject("photo").getString("urlOrigin"));
        // phones and emails are replaced, not added to
        assertEquals("[\"13900139000\",\"1087654321\"]", numbers(saved.getJSONArray("mobileNumbers")));
        assertEquals("[{\"email\":\"ann@example.com\",\"type\":\"work\"}]", saved.getJSONArray("emails").toString());
        assertEquals("1 Main St", saved.getJSONArray("addresses").getJSONObject(0).getString("line1"));
        // Reads the stored photo row straight from the provider to compare its blob byte for byte.
        Cursor photo = host.getActivity().getContentResolver().query(Data.CONTENT_URI, null, Data.MIMETYPE + "=?",
                new String[] {CommonDataKinds.Photo.CONTENT_ITEM_TYPE}, null);
        assertTrue(photo.moveToFirst());
        assertArrayEquals(png, photo.getBlob(photo.getColumnIndex(CommonDataKinds.Photo.PHOTO)));
        photo.close();
        // the account of the phone's other contacts stays
        Cursor other = host.getActivity().getContentResolver().query(RawContacts.CONTENT_URI, null,
                RawContacts.ACCOUNT_TYPE + "=?", new String[] {"com.example"}, null);
        // Exactly one row remains, so save neither deleted nor duplicated the raw contact of the
        // other account.
        assertEquals(1, other.getCount());
        other.close();
    }

    /**
     * Keeps only each entry's mobileNumber, in order, so the check ignores type and countryCode.
     */
    private static String numbers(JSONArray mobileNumbers) throws Exception {
        JSONArray numbers = new JSONArray();
        for (int i = 0; i < mobileNumbers.length(); i++) {
            numbers.put(mobileNumbers.getJSONObject(i).getString("mobileNumber"));
        }
        return numbers.toString();
    }

    @Test
    public void saveOfAContactNotOnThePhoneFails() throws Exception {
        // No raw contact 42 exists on the phone, so save must fail; this answer needs no
        // configure.
        PluginResult result = call("save", new JSONObject("{nativeRecordId:'42-42',"
                + "mobileNumbers:[{type:'mobile',countryCode:'86',mobileNumber:'13900139000'}]}"));
        assertEquals(PluginResult.Status.ERROR, result.getStatus());
    }

    @Test
    public void removeDeletesAPhoneContactOnlyOnce() throws Exception {
        host.phoneContact(new JSONObject("{name:'Ann',phone:'+86 138 0013 8000'}"));
        // Removes contact "1" (Ann); the second call finds nothing to remove and answers ERROR.
        assertEquals(PluginResult.Status.OK, call("remove", "1").getStatus());
        assertEquals(PluginResult.Status.ERROR, call("remove", "1").getStatus());
        // A search with no fields and no options, through a fresh ContactOperations, must find no
        // contacts left.
        assertEquals(0, new ContactOperations(host.getActivity()).search(null, null).length());
    }
}
