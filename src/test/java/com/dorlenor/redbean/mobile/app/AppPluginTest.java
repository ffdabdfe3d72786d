/*
 * Checks the app plugin: the manifest version, downloading a file from the host's server and
 * asking Android to install it, and the online check.
 */
package com.dorlenor.redbean.mobile.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.dorlenor.redbean.mobile.PluginTestBase;

import java.io.File;
import java.nio.file.Files;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class AppPluginTest extends PluginTestBase {
    private AppPlugin app;

    @Before
    public void setUp() throws Exception {
        app = host.plugin(new AppPlugin());
    }

    @Test
    public void getVersionAnswersTheManifestsVersion() throws Exception {
        JSONObject version = new JSONObject(answer(app, "getVersion", "[]", PluginResult.Status.OK));
        assertEquals(1, version.getInt("code"));
        assertEquals("1.0.0", version.getString("name"));
    }

    @Test
    public void downloadAndInstallSavesTheFileAndAsksAndroidToInstallIt() throws Exception {
        byte[] apk = "not really an apk".getBytes("UTF-8");
        // putImage answers a path with a query; splitting at the question mark keeps only the
        // path, and the server address turns it into a full URL.
        String url = host.server.url() + host.server.putImage(apk, "application/octet-stream").split("\\?")[0];
        // The plugin answers with the saved file's path, and the file must hold exactly the bytes
        // that were served.
        File file = new File(answer(app, "downloadAndInstall", new JSONArray().put(url).toString(), PluginResult.Status.OK));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // The install is checked as a started ACTION_VIEW activity on the file's URI with the
        // package-archive MIME type.
        Intent install = host.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(file), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void isOnlineFollowsTheActiveNetwork() {
        // Robolectric starts with a connected active network; setting it to null through the
        // shadow must turn the answer to false.
        assertTrue(app.isOnline());
        ConnectivityManager cm = (ConnectivityManager) host.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(app.isOnline());
    }
}
