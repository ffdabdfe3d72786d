/*
 * Holds static helpers shared by the plugins: the {code, reason} error object, a network check, a
 * thread log line, and stream copying, on which download builds.
 */
package com.dorlenor.redbean.mobile.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Builds the {code, reason} object that the plugins answer errors with.
     */
    public static JSONObject errorJSON(int code, String msg) {
        JSONObject err = new JSONObject();
        try {
            err.put("code", code);
            err.put("reason", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return err;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null and so false; a network that is still connecting already
        // counts as available.
        return info != null && info.isConnectedOrConnecting();
    }

    public static void logThreadSignature(String tag) {
        Thread t = Thread.currentThread();
        Log.d(tag, "thread " + t.getName() + " id " + t.getId() + " priority " + t.getPriority());
    }

    /**
     * Saves what url answers in file.
     *
     * @return the answer's MIME type
     */
    public static String download(String url, File file) throws IOException {
        URLConnection conn = new URL(url).openConnection();
        // Java evaluates arguments left to right, so the input stream opens before the file does,
        // and a failed request leaves the file untouched.
        copy(conn.getInputStream(), new FileOutputStream(file));
        // The type is read after the body, from the headers that have already been received.
        return conn.getContentType();
    }

    /**
     * Copies in to out, then closes both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            // read gives -1 only at the end, and n may be smaller than the buffer, so only n bytes
            // are written each time.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
