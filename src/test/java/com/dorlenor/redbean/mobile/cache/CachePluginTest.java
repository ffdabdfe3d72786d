/*
 * Drives the cache plugin through its Cordova actions on a fresh host for each test. It covers
 * contacts, bizcards and the user, restarts and schema upgrades, configuration, Chinese name
 * order, and the local change delta read through the content provider. It also covers server
 * deltas and images that are fetched once and then served locally.
 */
package com.dorlenor.redbean.mobile.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dorlenor.redbean.mobile.PluginTestBase;
import com.dorlenor.redbean.mobile.cache.sqlite.CacheContent;
import com.dorlenor.redbean.mobile.cache.sqlite.CacheDbOpenHelper;
import com.dorlenor.redbean.mobile.cache.sqlite.CacheStoreConstants;
import com.dorlenor.redbean.mobile.cache.sqlite.ConnectionConfig;
import com.dorlenor.redbean.mobile.contacts.ContactCacheEstablishedNotification;
import com.dorlenor.redbean.mobile.contacts.ContactDeltaHandler;
import com.dorlenor.redbean.mobile.contacts.models.Contact;

import example.Host;

import java.io.InputStream;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class CachePluginTest extends PluginTestBase {
    private CachePlugin cache;

    @Before
    public void setUp() throws Exception {
        cache = host.plugin(new CachePlugin());
    }

    private String ok(String action, String args) throws Exception {
        return answer(cache, action, args, PluginResult.Status.OK);
    }

    /**
     * The plugin's errors arrive as a {code, reason} message, and only the reason is compared.
     */
    private String error(String action, String args) throws Exception {
        return new JSONObject(answer(cache, action, args, PluginResult.Status.ERROR)).getString("reason");
    }

    /**
     * Builds a relaxed JSON literal that org.json accepts. contact(null, "NEW", "Ann") gives
     * {contactId:null,dbStatus:'NEW',profile:{name:{firstName:'Ann'}}}, so a null id stays a JSON
     * null and not the text null.
     */
    private static String contact(String contactId, String status, String firstName) {
        return "{contactId:" + (contactId == null ? null : "'" + contactId + "'") + ",dbStatus:'" + status
                + "',profile:{name:{firstName:'" + firstName + "'}}}";
    }

    private JSONObject query(Uri uri) throws Exception {
        Cursor cursor = host.getActivity().getContentResolver().query(uri, null, null, null, null);
        try {
            // Only the first column of the first row is read, as JSON text. An empty cursor gives
            // null, and finally closes the cursor either way.
            return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    @Test
    public void savesFindsUpdatesAndDeletesContacts() throws Exception {
        // Saving without a contactId still answers with a generated dbId, which later calls use to
        // find the row.
        String ann = new JSONObject(ok("savecontact", "[" + contact(null, "NEW", "Ann") + "]")).getString("dbId");
        ok("savecontact", "[" + contact("c-bob", "NORM", "Bob") + "]");
        assertEquals("Ann", new JSONObject(ok("getcontact", "['" + ann + "']"))
                .getJSONObject("profile").getJSONObject("name").getString("firstName"));
        // Search ignores case: b finds only Bob and AN only Ann, and joining both answers checks
        // them in one assertion.
        assertEquals("Bob Ann", names(new JSONArray(ok("search", "['b']"))) + " " + names(new JSONArray(ok("search", "['AN']"))));
        JSONObject bob = new JSONObject(ok("getcontactbyContactId", "['c-bob']"));
        bob.getJSONObject("profile").getJSONObject("name").put("firstName", "Robert");
        // updatecontact takes the fetched object back with only its name changed.
        ok("updatecontact", "[" + bob + "]");
        // The list comes back sorted by first name, so Ann comes before Robert whatever the save
        // order.
        assertEquals("Ann Robert", names(new JSONArray(ok("loadcontacts", "[]"))));
        // Deleting by dbId answers 1, and the row is then gone from both getcontact and the list.
        assertEquals("1", ok("deletecontact", "['" + ann + "']"));
        assertEquals("Not found", error("getcontact", "['" + ann + "']"));
        assertEquals("Robert", names(new JSONArray(ok("loadcontacts", "[]"))));
    }

    @Test
    public void savesFindsUpdatesAndDeletesBizcards() throws Exception {
        // Bizcards hold their server id under id, not contactId. saveorupdate with an id it has
        // not seen inserts a row, and updatebizcard matches rows by dbId.
        String first = new JSONObject(ok("savebizcard", "[{id:null,dbStatus:'NEW',profile:{name:{firstName:'Ann'}}}]")).getString("dbId");
        String second = new JSONObject(ok("saveorupdatebizcard", "[{id:'b-2',profile:{name:{firstName:'Bob'}}}]")).getString("dbId");
        ok("updatebizcard", "[{dbId:'" + first + "',id:null,dbStatus:'NEW',profile:{name:{firstName:'Anne'}}}]");
        assertEquals("Anne Bob", names(new JSONArray(ok("loadbizcards", "[]"))));
        assertEquals("1", ok("deletebizcard", "['" + second + "']"));
        assertEquals("Not found", error("getbizcard", "['" + second + "']"));
        // The single card is wrapped in an array so that names can read it.
        assertEquals("Anne", names(new JSONArray().put(new JSONObject(ok("getbizcard", "['" + first + "']")))));
    }

    @Test
    public void aContactWithoutAContactIdIsLoadedAfterARestart() throws Exception {
        ok("savecontact", "[{dbStatus:'NEW',profile:{name:{firstName:'Ann'}}}]");
        // A second plugin on the same host reads the row that the first one saved, so a contact
        // without a contactId survives the restart.
        CachePlugin restarted = host.plugin(new CachePlugin());
        assertEquals("Ann", names(new JSONArray(answer(restarted, "loadcontacts", "[]", PluginResult.Status.OK))));
    }

    @Test
    public void aDatabaseOfTheFirstVersionIsRebuiltOnUpdate() throws Exception {
        ok("savecontact", "[" + contact("c-1", "NORM", "Ann") + "]");
        // The database file is reopened directly and its version set back to 1, so the next open
        // through CacheDbOpenHelper must run the upgrade to 2.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(host.getActivity().getDatabasePath("mybean.db").getPath(), null, 0);
        db.setVersion(1);
        db.close();
        assertEquals(2, new CacheDbOpenHelper(host.getActivity()).getWritableDatabase().getVersion());
        ok("savecontact", "[" + contact("c-2", "NORM", "Bob") + "]");
        // Only Bob remains, because the upgrade rebuilt the tables and dropped Ann's row.
        assertEquals("Bob", names(new JSONArray(ok("loadcontacts", "[]"))));
    }

    @Test
    public void putsGetsAndDeletesTheUser() throws Exception {
        // getuser answers with the same not-found reason before any putuser and after deleteuser.
        assertEquals("用户未找到", error("getuser", "[]"));
        ok("putuser", "[{uid:'u1',name:'Me'}]");
        assertEquals("Me", new JSONObject(ok("getuser", "[]")).getString("name"));
        ok("deleteuser", "[]");
        assertEquals("用户未找到", error("getuser", "[]"));
    }

    @Test
    public void configureStoresTheConfigAndRenewDbEmptiesTheCache() throws Exception {
        // configure answers 1 and init then answers 0, while the token becomes readable through
        // ConnectionConfig.
        assertEquals("1", ok("configure", "[{hostUrl:'http://127.0.0.1:1',token:'t'}]"));
        assertEquals("0", ok("init", "[]"));
        assertEquals("t", ConnectionConfig.getConfig(host.getActivity()).getToken());
        ok("savecontact", "[" + contact("c-1", "NORM", "Ann") + "]");
        // renewDb both empties the contacts and removes the stored configuration.
        ok("renewDb", "[]");
        assertEquals("[]", ok("loadcontacts", "[]"));
        assertNull(ConnectionConfig.getConfig(host.getActivity()));
    }

    @Test
    public void listSortsChineseNamesByPinyin() throws Exception {
        for (String name : new String[] {"张三", "李四", "赵六", "王五"}) {
            ok("savecontact", "[" + contact("c-" + name, "NORM", name) + "]");
        }
        // The names are saved as 张三 李四 赵六 王五 and come back in pinyin order li, wang, zhang, zhao,
        // which is neither the save order nor code point order.
        assertEquals("李四 王五 张三 赵六", names(new JSONArray(ok("loadcontacts", "[]"))));
    }

    @Test
    public void saveOrUpdateInsertsANewIdAndUpdatesAKnownOne() throws Exception {
        String dbId = new JSONObject(ok("saveorupdatecontact", "[" + contact("c-1", "NORM", "Ann") + "]")).getString("dbId");
        JSONObject again = new JSONObject(contact("c-1", "NORM", "Anne")).put("dbId", dbId);
        // Sending the same contactId with the returned dbId answers that dbId again and replaces
        // the name, which leaves one row.
        assertEquals(dbId, new JSONObject(ok("saveorupdatecontact", "[" + again + "]")).getString("dbId"));
        assertEquals("Anne", names(new JSONArray(ok("loadcontacts", "[]"))));
    }

    @Test
    public void getDeltaSplitsLocalChangesByStatus() throws Exception {
        ok("savecontact", "[" + contact(null, "NEW", "New") + "]");
        ok("savecontact", "[" + contact("c-upd", "UPD", "Upd") + "]");
        ok("savecontact", "[" + contact("c-del", "DEL", "Del") + "]");
        ok("savecontact", "[" + contact("c-norm", "NORM", "Norm") + "]");
        // The delta URI answers one JSON row. NEW rows go under toAdd, UPD rows under toMod, and
        // only the contactIds of DEL rows under toDel; NORM rows appear nowhere.
        JSONObject delta = query(CacheContent.CONTENT_URI_DELTA_CONTACTS);
        assertEquals("New", names(delta.getJSONArray("toAdd")));
        assertEquals("Upd", names(delta.getJSONArray("toMod")));
        assertEquals("[\"c-del\"]", delta.getJSONArray("toDel").toString());
        // A value of -1 marks that no server delta has been stored yet. storedelta then records
        // 1234 even though its delta holds no toMod or toDel.
        assertEquals(-1, delta.getLong("lastUpdateTime"));
        ok("storedelta", "[{toAdd:[],lastUpdateTime:1234}]");
        assertEquals(1234, query(CacheContent.CONTENT_URI_DELTA_CONTACTS).getLong("lastUpdateTime"));
    }

    @Test
    public void storeDeltaDropsLocalNewAndDeletedRowsAndKeepsUserMerge() throws Exception {
        ok("savecontact", "[" + contact(null, "NEW", "New") + "]");
        ok("savecontact", "[" + contact("c-del", "DEL", "Del") + "]");
        ok("savecontact", "[" + contact("c-upd", "UPD", "Upd") + "]");
        ok("savecontact", "[" + contact("c-mod", "NORM", "Mod") + "]");
        ok("savecontact", "[" + contact("c-gone", "NORM", "Gone") + "]");
        ok("storedelta", "[{toAdd:[" + contact("c-add", "NEW", "Add") + "],toMod:[" + contact("c-mod", "UPD", "Modified")
                + "],toDel:['c-gone'],userMerge:[{from:'u2',to:'u1'}],lastUpdateTime:5}]");
        // Local NEW and DEL rows are dropped, server toAdd is inserted, toMod replaces c-mod and
        // toDel removes c-gone. The unsent local UPD row survives, giving Add Modified Upd in name
        // order.
        assertEquals("Add Modified Upd", names(new JSONArray(ok("loadcontacts", "[]"))));
        JSONObject delta = query(CacheContent.CONTENT_URI_DELTA_CONTACTS);
        assertEquals(0, delta.getJSONArray("toAdd").length());
        // Afterwards nothing is pending to add, while Upd is still a pending modification.
        assertEquals("Upd", names(delta.getJSONArray("toMod")));
        // The delta's userMerge list is kept as an object under OBJ_USER_MERGE_ID in the objects
        // URI.
        JSONObject merge = query(Uri.withAppendedPath(CacheContent.CONTENT_URI_OBJECTS, CacheStoreConstants.OBJ_USER_MERGE_ID));
        assertEquals("u2", merge.getJSONArray(CacheStoreConstants.OBJ_USER_MERGE_ID).getJSONObject(0).getString("from"));
    }

    @Test
    public void setupStoreTurnsCachedAddsIntoModifications() throws Exception {
        ok("savecontact", "[" + contact("c-1", "NORM", "Ann") + "]");
        // Index 0 records a true notification and index 1 a false one.
        final boolean[] established = new boolean[2];
        ContactCacheEstablishedNotification notification = new ContactCacheEstablishedNotification() {
            public void established(boolean succ) {
                established[succ ? 0 : 1] = true;
            }
        };
        ContactDeltaHandler.setupStore(host.getActivity(), new JSONObject("{toAdd:[" + contact("c-1", "NORM", "Anne") + ","
                + contact("c-2", "NORM", "Bob") + "],toMod:[],toDel:[],lastUpdateTime:7}"), notification);
        // The first setup finishes asynchronously, so the host is idled before checking. c-1 was
        // already cached, so Anne replaces Ann as a modification, and c-2 is added.
        host.idle();
        assertTrue(established[0]);
        assertEquals("Anne Bob", names(new JSONArray(ok("loadcontacts", "[]"))));
        // A delta that holds only toAdd reports false, here without any idling.
        ContactDeltaHandler.setupStore(host.getActivity(), new JSONObject("{toAdd:[]}"), notification);
        assertTrue(established[1]);
    }

    @Test
    public void imagesAreFetchedOnceThenServedFromTheCache() throws Exception {
        ok("configure", "[{hostUrl:'" + host.server.url() + "',token:'" + Host.TOKEN + "'}]");
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // Contact.getImageUri turns the server path into a URI that the content resolver can open.
        Uri image = Uri.parse(Contact.getImageUri(host.server.putImage(png, "image/png")));
        assertArrayEquals(png, read(image));
        assertEquals("image/png", host.getActivity().getContentResolver().getType(image));
        host.server.stop();
        // With the server stopped, the same bytes still come back, so the first read must have
        // stored them locally.
        assertArrayEquals(png, read(image));
    }

    /**
     * Reads the whole stream and closes it even when reading fails.
     */
    private byte[] read(Uri uri) throws Exception {
        InputStream in = host.getActivity().getContentResolver().openInputStream(uri);
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }
}
