/*
 * Reads the server host and access token from the config document stored under OBJ_CONFIG_ID.
 * getConfig queries the content URI CONTENT_URI_OBJECTS with that id appended, parses the first
 * column of the first row as JSON, and builds the object from its token and hostUrl fields. It
 * returns null when there is no row or when any step fails.
 */
package com.dorlenor.redbean.mobile.cache.sqlite;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

public class ConnectionConfig {
    public String host;
    public String token;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * The constructor is private, so instances come only from getConfig, while the setters can
     * still change the fields afterwards.
     */
    private ConnectionConfig(String host, String token) {
        this.host = host;
        this.token = token;
    }

    public static ConnectionConfig getConfig(Context context) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        // The config key is added as the last path segment of the objects URI.
        Uri uri = CacheContent.CONTENT_URI_OBJECTS.buildUpon().appendPath(CacheStoreConstants.OBJ_CONFIG_ID).build();
        ConnectionConfig config = null;
        try {
            cursor = cr.query(uri, null, null, null, null);
            if (cursor.moveToFirst()) {
                // The first column of the result is expected to hold the JSON text.
                String json = cursor.getString(0);
                JSONObject obj = new JSONObject(json);
                // getString throws if token or hostUrl is missing, and the catch below then leaves
                // config null.
                String token = obj.getString(CacheStoreConstants.TOKEN);
                String host = obj.getString(CacheStoreConstants.HOST);
                Log.i("RedBeanConfig", "Host:" + host);
                config = new ConnectionConfig(host, token);
            } else {
                Log.i("RedBeanConfig", "No config found");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return config;
    }
}
