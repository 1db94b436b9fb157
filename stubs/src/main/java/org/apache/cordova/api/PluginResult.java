// Stand-in for Cordova 2.x's PluginResult: the status and message a plugin hands back to the page.
package org.apache.cordova.api;

import org.json.JSONObject;

public class PluginResult {
    public enum Status {
        NO_RESULT, OK, CLASS_NOT_FOUND_EXCEPTION, ILLEGAL_ACCESS_EXCEPTION, INSTANTIATION_EXCEPTION,
        MALFORMED_URL_EXCEPTION, IO_EXCEPTION, INVALID_ACTION, JSON_EXCEPTION, ERROR
    }

    private final Status status;
    private final String message;

    public PluginResult(Status status) {
        this(status, "");
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public PluginResult(Status status, JSONObject message) {
        this(status, message.toString());
    }

    public int getStatus() {
        return status.ordinal();
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return status + " " + message;
    }
}
