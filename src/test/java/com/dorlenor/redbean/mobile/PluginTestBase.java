/*
 * Gives every plugin test a new Host, built before each test and closed after it, plus two helpers
 * that call plugins and read their answers. Subclasses register their plugin through host.plugin
 * in their own @Before, which JUnit runs after this one.
 */
package com.dorlenor.redbean.mobile;

import static org.junit.Assert.assertEquals;

import example.Host;

import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test against a fresh example host: the server stand-in, the phone's contacts
 * stand-in, and the plugins created as Cordova does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
    protected Host host;

    @Before
    public void startHost() throws Exception {
        host = new Host();
    }

    @After
    public void stopHost() {
        host.close();
    }

    /** Calls an action as Cordova does; fails unless it answers with status, else answers the message. */
    protected String answer(CordovaPlugin plugin, String action, String args, PluginResult.Status status) throws Exception {
        PluginResult result = host.call(plugin, action, new JSONArray(args));
        // The message is used as the failure text, so a wrong status shows the plugin's answer.
        assertEquals(result.getMessage(), status, result.getStatus());
        return result.getMessage();
    }

    /** The first names of the entities, in their order. */
    protected static String names(JSONArray entities) throws Exception {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < entities.length(); i++) {
            // Each entity needs profile.name.firstName. Two entities Ann and Bob give Ann Bob, and
            // an empty array gives an empty string.
            names.append(entities.getJSONObject(i).getJSONObject("profile").getJSONObject("name").getString("firstName")).append(' ');
        }
        return names.toString().trim();
    }
}
