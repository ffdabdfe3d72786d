/*
 * An AsyncTask whose first parameter is a URL. On a background thread it downloads the file into
 * the activity's external files directory, naming it after the URL's last path segment. On the
 * main thread, if the task was built with install true and the download succeeded, it starts a
 * view activity for the file as an Android package.
 */
package com.dorlenor.redbean.mobile.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.dorlenor.redbean.mobile.utils.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Downloads the file at a URL into the app's storage and, when asked to, has Android install it.
 */
public class DownloadManager extends AsyncTask<String, Void, String> {
    private static final String TAG = "DownloadManager";
    public static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private final Activity activity;
    private final boolean install;

    public DownloadManager(Activity activity, boolean install) {
        this.activity = activity;
        this.install = install;
    }

    /**
     * @return the absolute path of the downloaded file, or null when the download failed
     */
    @Override
    protected String doInBackground(String... params) {
        String url = params[0];
        // A URL with no path gives a null last segment, and the File constructor then throws
        // NullPointerException.
        File file = new File(activity.getExternalFilesDir(null), Uri.parse(url).getLastPathSegment());
        try {
            Utils.download(url, file);
            return file.getAbsolutePath();
        } catch (IOException e) {
            // Only an IOException is caught. The null return makes onPostExecute skip the install.
            Log.e(TAG, "Download of " + url + " failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String path) {
        if (install && path != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(path)), APK_MIME_TYPE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }
}
