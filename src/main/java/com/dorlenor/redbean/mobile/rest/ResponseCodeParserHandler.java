/*
 * Turns a status and body into one of two JSON callbacks, treating a body that does not parse as
 * having no JSON at all.
 */
package com.dorlenor.redbean.mobile.rest;

import com.dorlenor.redbean.mobile.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a 2xx JSON answer to processResultResponse and any other answer to processErrorResponse
 * as {code, reason}.
 */
public abstract class ResponseCodeParserHandler implements ResponseHandler {

    @Override
    public void handleResponse(int statusCode, String body) {
        JSONObject json = null;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            // not JSON: an error below
        }
        // A parsable 2xx body is a result even if it holds code and reason. A status of 500 with
        // the body down becomes {code:500, reason:down} through Utils.errorJSON.
        if (statusCode / 100 == 2 && json != null) {
            processResultResponse(json);
        } else if (json != null && json.has("code") && json.has("reason")) {
            processErrorResponse(json);
        } else {
            processErrorResponse(Utils.errorJSON(statusCode, body));
        }
    }

    protected abstract void processErrorResponse(JSONObject error);

    protected abstract void processResultResponse(JSONObject result);
}
