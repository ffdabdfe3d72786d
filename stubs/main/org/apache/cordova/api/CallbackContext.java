// Stand-in for Cordova 2.x: the callback of one plugin call. Like Cordova's, it keeps the first
// result and ignores later ones.
package org.apache.cordova.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackContext {
    private PluginResult result;

    /**
     * Results are only stored for getResult here; Cordova's forwards each one to the web view's
     * JavaScript callback.
     */
    public synchronized void sendPluginResult(PluginResult pluginResult) {
        if (result == null) {
            result = pluginResult;
        }
    }

    /** @return the first result sent, or null while the call is pending */
    public synchronized PluginResult getResult() {
        return result;
    }

    public void success() {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, ""));
    }

    public void success(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, String.valueOf(message)));
    }

    public void success(JSONArray message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, String.valueOf(message)));
    }

    public void success(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(int message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void error(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, String.valueOf(message)));
    }

    public void error(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }
}
