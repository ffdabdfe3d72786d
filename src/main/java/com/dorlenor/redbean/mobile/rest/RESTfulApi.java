/*
 * Sends a POST on a new thread for each call, carrying the token header and the entity's bytes,
 * and reads the answer back as UTF-8 text. On that same thread the body goes to the handler first,
 * then the outcome goes to requestComplete or requestFail, which subclasses override. A failure
 * before any status is read skips the handler and reports code -1.
 */
package com.dorlenor.redbean.mobile.rest;

import android.util.Log;

import com.dorlenor.redbean.mobile.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * Posts to the RedBean server on a background thread. The answer's body goes to
 * getResponseHandler(), then exactly one of requestComplete (2xx) or requestFail is called.
 */
public class RESTfulApi {
    private static final String TAG = "RESTfulApi";
    public static final String TOKEN_HEADER = "token";

    private final String token;
    private final ResponseHandler responseHandler;

    public RESTfulApi(String token, ResponseHandler responseHandler) {
        this.token = token;
        this.responseHandler = responseHandler;
    }

    public ResponseHandler getResponseHandler() {
        return responseHandler;
    }

    public void requestComplete(String tag) {
        Log.d(TAG, tag + " complete");
    }

    /**
     * @param code the HTTP status, or -1 when the request could not be made
     */
    public void requestFail(String tag, int code, String reason) {
        Log.e(TAG, tag + " failed: " + code + " " + reason);
    }

    public void asyncPostRequest(String tag, String url, HttpEntity entity) {
        post(tag, url, entity);
    }

    public void asyncMultiplePostRequest(String tag, String url, MultipartEntity entity) {
        post(tag, url, entity);
    }

    /**
     * Each call starts its own thread named after the tag, so calls have no order among themselves
     * and every callback runs off the caller's thread.
     */
    private void post(final String tag, final String url, final HttpEntity entity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                String body;
                String reason;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty(TOKEN_HEADER, token);
                    conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
                    OutputStream out = conn.getOutputStream();
                    entity.writeTo(out);
                    out.close();
                    // Asking for the status is what sends the request and waits for the answer; an
                    // IOException here or earlier ends the request as -1.
                    code = conn.getResponseCode();
                    reason = conn.getResponseMessage();
                    // For a status of 400 or above, HttpURLConnection throws from getInputStream,
                    // so the error stream is read instead; that stream may be null, which read
                    // turns into an empty body.
                    body = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
                } catch (IOException e) {
                    requestFail(tag, -1, e.getMessage());
                    return;
                }
                ResponseHandler handler = getResponseHandler();
                if (handler != null) {
                    handler.handleResponse(code, body);
                }
                // Integer division keeps only 200 to 299: 204 gives 2 and completes, while 302
                // gives 3 and fails, with its body still handed to the handler.
                if (code / 100 == 2) {
                    requestComplete(tag);
                } else {
                    requestFail(tag, code, reason);
                }
            }
        }, TAG + " " + tag).start();
    }

    /**
     * The whole stream is decoded as UTF-8 whatever charset the answer names, and Utils.copy
     * closes it.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        Utils.copy(in, buffer);
        return buffer.toString("UTF-8");
    }
}
