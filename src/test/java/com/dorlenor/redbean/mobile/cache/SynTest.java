/*
 * Exercises synchronisation end to end against the host's server. It covers syn in its modes,
 * background sync from connectivity broadcasts and the alarm, multipart uploads, missing
 * configuration, wrong tokens, and the RESTfulApi and ResponseCodeParserHandler callbacks on their
 * own. Several steps finish on other threads, so the tests idle the host or poll before asserting.
 */
package com.dorlenor.redbean.mobile.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.dorlenor.redbean.mobile.PluginTestBase;
import com.dorlenor.redbean.mobile.cache.remote.BizcardConnectionAdapter;
import com.dorlenor.redbean.mobile.rest.RESTfulApi;
import com.dorlenor.redbean.mobile.rest.ResponseCodeParserHandler;

import example.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.api.PluginResult;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class SynTest extends PluginTestBase {
    private CachePlugin cache;

    @Before
    public void setUp() throws Exception {
        cache = host.plugin(new CachePlugin());
    }

    private String ok(String action, String args) throws Exception {
        return answer(cache, action, args, PluginResult.Status.OK);
    }

    /**
     * Points the plugin at the host's server with the given token; Host.TOKEN is accepted, and
     * wrong-token gets 401 in the tests below.
     */
    private void configure(String token) throws Exception {
        ok("configure", "[{hostUrl:'" + host.server.url() + "',token:'" + token + "'}]");
    }

    /**
     * Contacts hold their server id under contactId and bizcards under id. A null id is put as
     * JSONObject.NULL so that the key is still sent.
     */
    private static JSONObject named(String idField, String id, String status, String name) throws Exception {
        return new JSONObject().put(idField, id == null ? JSONObject.NULL : id).put("dbStatus", status)
                .put("profile", new JSONObject().put("name", new JSONObject().put("firstName", name)));
    }

    /**
     * Lets server item collections use the JSONArray names, in their iteration order.
     */
    private static String names(Iterable<JSONObject> entities) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject entity : entities) {
            array.put(entity);
        }
        return names(array);
    }

    /**
     * Idles the host up to 100 times until the value matches, then asserts once more so that a
     * timeout fails with both values shown.
     */
    private void assertEventually(String expected, Callable<String> actual) throws Exception {
        for (int i = 0; i < 100 && !expected.equals(actual.call()); i++) {
            host.idle();
        }
        assertEquals(expected, actual.call());
    }

    @Test
    public void synSendsLocalChangesAndStoresTheServersRecordsBothWays() throws Exception {
        configure(Host.TOKEN);
        // The server starts with one record each to update, to delete and to leave alone, for
        // contacts and bizcards alike.
        host.server.put(host.server.contacts, named("contactId", "c-upd", null, "Old"));
        host.server.put(host.server.contacts, named("contactId", "c-del", null, "Deleted"));
        host.server.put(host.server.contacts, named("contactId", "c-other", null, "Other"));
        host.server.put(host.server.bizcards, named("id", "b-other", null, "OtherCard"));
        host.server.put(host.server.bizcards, named("id", "b-upd", null, "OldCard"));
        host.server.put(host.server.bizcards, named("id", "b-del", null, "DeletedCard"));
        ok("savecontact", "[" + named("contactId", null, "NEW", "New") + "]");
        ok("savecontact", "[" + named("contactId", "c-upd", "UPD", "Updated") + "]");
        ok("savecontact", "[" + named("contactId", "c-del", "DEL", "Deleted") + "]");
        ok("savebizcard", "[" + named("id", null, "NEW", "Card") + "]");
        ok("savebizcard", "[" + named("id", "b-upd", "UPD", "UpdatedCard") + "]");
        ok("savebizcard", "[" + named("id", "b-del", "DEL", "DeletedCard") + "]");
        ok("putuser", "[{name:'Me'}]");

        // syn in mode 0 answers code 0 with its success reason once the contacts have gone both
        // ways.
        assertEquals("{\"code\":0,\"reason\":\"成功\"}", ok("syn", "[0]"));
        // On the server, c-upd is replaced in its place, c-del is removed and New is appended, in
        // the server's own order. Locally the same three come back sorted by name.
        assertEquals("Updated Other New", names(host.server.contacts.items.values()));
        assertEquals("New Other Updated", names(new JSONArray(ok("loadcontacts", "[]"))));
        // syn answers once the contacts are through; the cards and the user follow
        assertEventually("Card OtherCard UpdatedCard", () -> names(new JSONArray(ok("loadbizcards", "[]"))));
        assertEquals("OtherCard UpdatedCard Card", names(host.server.bizcards.items.values()));
        // The user reaches the server only later, so its name is polled and reads null until the
        // user exists.
        assertEventually("Me", () -> host.server.user() == null ? null : host.server.user().getString("name"));

        host.server.putUser(new JSONObject("{name:'Changed elsewhere'}"));
        ok("syn", "[0]");
        // A user changed on the server replaces the local one on the next syn.
        assertEventually("Changed elsewhere", () -> new JSONObject(ok("getuser", "[]")).getString("name"));
    }

    @Test
    public void synOnComingOnlineSendsOnlyWhenThereAreLocalChanges() throws Exception {
        configure(Host.TOKEN);
        host.server.put(host.server.contacts, named("contactId", "c-other", null, "Other"));
        // Mode 2 with no local changes fetches nothing, so c-other stays off the device. Once a
        // change exists, the same call sends it and stores the server's records.
        ok("syn", "[2]");
        assertEquals("[]", ok("loadcontacts", "[]"));
        ok("savecontact", "[" + named("contactId", null, "NEW", "New") + "]");
        ok("syn", "[2]");
        assertEquals("New Other", names(new JSONArray(ok("loadcontacts", "[]"))));
    }

    @Test
    public void synAndMultipostAnswerMissingConfigAndServerFailures() throws Exception {
        // Without configuration, syn still answers OK with the reason inside the message, while
        // multipost answers with ERROR status.
        assertEquals("未指定连接参数", new JSONObject(ok("syn", "[0]")).getString("reason"));
        assertEquals("未指定连接参数", new JSONObject(answer(cache, "multipost", "['" + host.server.url() + "/cards/upload',{}]",
                PluginResult.Status.ERROR)).getString("reason"));
        configure("wrong-token");
        ok("savecontact", "[" + named("contactId", null, "NEW", "New") + "]");
        // With a wrong token, syn answers with the server's 401, and no contact reaches the
        // server.
        assertEquals(401, new JSONObject(ok("syn", "[0]")).getInt("code"));
        assertTrue(host.server.contacts.items.isEmpty());
    }

    @Test
    public void multipostSendsJsonWithOneOrMoreFiles() throws Exception {
        configure(Host.TOKEN);
        File dir = host.getActivity().getCacheDir();
        File front = new File(dir, "front.png");
        File back = new File(dir, "back.png");
        Files.write(front.toPath(), new byte[] {1, 2, 3});
        Files.write(back.toPath(), new byte[] {4, 5});
        String url = host.server.url() + "/cards/upload";

        // The multipost arguments are the URL, a JSON object, then one or more file paths. The
        // answer holds the sent fields plus a files list.
        JSONObject one = new JSONObject(ok("multipost", new JSONArray().put(url).put(new JSONObject("{card:'front'}"))
                .put(front.getPath()).toString()));
        assertEquals("front", one.getString("card"));
        JSONObject file = one.getJSONArray("files").getJSONObject(0);
        // A lone file goes under the field name picture, with its 3 bytes counted.
        assertEquals("picture", file.getString("name"));
        assertEquals(3, file.getInt("size"));
        assertEquals("/images/bin/5289df737df57326fcdd22597afb1fac?md5=5289df737df57326fcdd22597afb1fac", file.getString("url"));

        JSONObject two = new JSONObject(ok("multipost", new JSONArray().put(url).put(new JSONObject("{card:'both'}"))
                .put(front.getPath()).put("file://" + back.getPath()).toString()));
        assertEquals(2, two.getJSONArray("files").length());
        assertTrue(two.toString().contains("\"name\":\"back.png\",\"size\":2"));
    }

    @Test
    public void sendToServerReportsOkOrFail() throws Exception {
        final List<String> outcomes = new CopyOnWriteArrayList<String>();
        BizcardConnectionAdapter adapter = new BizcardConnectionAdapter() {
            public void ok(JSONObject result) {
                outcomes.add("ok " + result.has("toAdd"));
            }

            public void fail(JSONObject error) {
                outcomes.add("fail " + error.optInt("code"));
            }
        };
        String url = host.server.url() + "/bizcards/synchronization/delta";
        // The outcomes are checked by membership, not by count or order, since the two requests
        // may end in either order.
        adapter.sendToServer(url, new JSONObject("{toAdd:[],lastUpdateTime:-1}"), Host.TOKEN);
        adapter.sendToServer(url, null, "wrong-token");
        for (int i = 0; i < 1000 && outcomes.size() < 3; i++) {
            host.idle();
        }
        assertTrue(outcomes.toString(), outcomes.contains("ok true"));
        assertTrue(outcomes.toString(), outcomes.contains("fail 401"));
    }

    @Test
    public void comingOnlineAndTheAlarmSyncInTheBackground() throws Exception {
        configure(Host.TOKEN);
        ok("savecontact", "[" + named("contactId", null, "NEW", "New") + "]");
        // The connectivity broadcast alone starts a sync that sends New, and that sync is done by
        // the time broadcast returns.
        host.broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals("New", names(host.server.contacts.items.values()));

        host.server.put(host.server.contacts, named("contactId", "c-other", null, "Other"));
        // The alarm's sync brings Other down from the server.
        host.alarm();
        assertEquals("New Other", names(new JSONArray(ok("loadcontacts", "[]"))));
    }

    @Test
    public void restfulApiEndsEachRequestExactlyOnce() throws Exception {
        final List<String> events = new CopyOnWriteArrayList<String>();
        ResponseCodeParserHandler handler = new ResponseCodeParserHandler() {
            protected void processErrorResponse(JSONObject error) {
                events.add("error " + error.optInt("code"));
            }

            protected void processResultResponse(JSONObject result) {
                events.add("result");
            }
        };
        // A good token, a wrong token, and an address expected to refuse the connection, each
        // ending in its own way.
        String[][] requests = {
            {Host.TOKEN, host.server.url() + "/bizcards/synchronization/delta"},
            {"wrong-token", host.server.url() + "/bizcards/synchronization/delta"},
            {Host.TOKEN, "http://127.0.0.1:1/closed"}};
        final List<String> endings = new CopyOnWriteArrayList<String>();
        for (final String[] request : requests) {
            // Each request waits up to 10 seconds for its ending, then 100 ms more, so a second,
            // late ending would land before the separator.
            int ended = endings.size();
            new RESTfulApi(request[0], handler) {
                public void requestComplete(String tag) {
                    events.add("complete");
                    endings.add(tag);
                }

                public void requestFail(String tag, int code, String reason) {
                    events.add("fail " + code);
                    endings.add(tag);
                }
            }.asyncPostRequest("tag", request[1], new StringEntity("{}"));
            for (int i = 0; i < 1000 && endings.size() == ended; i++) {
                Thread.sleep(10);
            }
            Thread.sleep(100);
            events.add("|");
        }
        // Each request ends once, and the refused one reports -1 without the handler ever being
        // called.
        assertEquals("[result, complete, |, error 401, fail 401, |, fail -1, |]", events.toString());
    }

    @Test
    public void parserSendsResultsAndErrorsApart() {
        final List<String> events = new CopyOnWriteArrayList<String>();
        ResponseCodeParserHandler handler = new ResponseCodeParserHandler() {
            protected void processErrorResponse(JSONObject error) {
                events.add("error " + error);
            }

            protected void processResultResponse(JSONObject result) {
                events.add("result " + result);
            }
        };
        // A 201 with parsable JSON is a result, while a 500 with the plain text down becomes the
        // {code, reason} error built from the status and body.
        handler.handleResponse(201, "{\"a\":1}");
        handler.handleResponse(500, "down");
        assertEquals("[result {\"a\":1}, error {\"code\":500,\"reason\":\"down\"}]", events.toString());
    }
}
