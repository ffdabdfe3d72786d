// Stand-in for Cordova 2.x: one answer to a plugin call.
package org.apache.cordova.api;

public class PluginResult {

    /**
     * Cordova's Status also has NO_RESULT and several error values.
     */
    public enum Status { OK, ERROR }

    private final Status status;
    private final String message;

    public PluginResult(Status status, int message) {
        this(status, String.valueOf(message));
    }

    /**
     * @param message the answer as JavaScript would read it: JSON text, or a plain string
     */
    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
