/*
 * Tests how the geolocation plugin chooses which fix to keep. Fixes are fed in through
 * host.location or the shadow LocationManager. The test then idles the host until a freshly read
 * LocationInfo shows the expected provider and accuracy, and checks what getLocation answers. A
 * new plugin is registered before each test, and trackingStartsFromTheBestLastKnownFix registers
 * more instances, each starting from the last known fixes set beforehand. The two baiduCoordToGPS
 * tests go through the conversion service, the second with http.proxyPort pointing at a port
 * nobody listens on.
 */
package com.dorlenor.redbean.mobile.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.CountDownTimer;

import com.dorlenor.redbean.mobile.PluginTestBase;

import java.net.ServerSocket;

import org.apache.cordova.api.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class GeolocationPluginTest extends PluginTestBase {
    private GeolocationPlugin geo;

    @Before
    public void setUp() throws Exception {
        geo = host.plugin(new GeolocationPlugin());
    }

    /**
     * The expected status goes to answer along with the call; the message it returns is read as a
     * JSON object.
     */
    private JSONObject call(String action, String args, PluginResult.Status status) throws Exception {
        return new JSONObject(answer(geo, action, args, status));
    }

    /** Waits for the fix that the app records to come from provider with that accuracy. */
    private JSONObject awaitRecorded(String provider, double accuracy) throws Exception {
        // Runs up to 500 rounds of host.idle, stopping early once the stored provider and accuracy
        // match; if they never do, the asserts below fail. LocationInfo is built anew each round
        // so it sees what the plugin has stored since. The == on accuracy holds because the values
        // used are exact in both float and double.
        for (int i = 0; i < 500; i++) {
            LocationInfo info = new LocationInfo(host.getActivity());
            if (provider.equals(info.lastProvider) && info.lastAccuracy == accuracy) {
                break;
            }
            host.idle();
        }
        JSONObject location = call("getLocation", "[]", PluginResult.Status.OK);
        assertEquals(provider, location.optString("provider"));
        assertEquals(accuracy, location.getDouble("accuracy"), 0);
        return location;
    }

    /**
     * The fix's time is set ageMillis before now, so tests choose which last known fixes count as
     * recent.
     */
    private static Location fix(String provider, float accuracy, long ageMillis) {
        Location location = new Location(provider);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - ageMillis);
        return location;
    }

    @Test
    public void getLocationAnswersTheBetterFix() throws Exception {
        // The gps fix of 10 m beats the earlier network fix of 50 m and is kept when a worse gps
        // fix of 80 m follows. The answered timestamp is that fix's own time.
        host.location(39.90, 116.40, 50, LocationManager.NETWORK_PROVIDER);
        Location gps = host.location(39.91, 116.41, 10, LocationManager.GPS_PROVIDER);
        host.location(39.92, 116.42, 80, LocationManager.GPS_PROVIDER);
        JSONObject location = awaitRecorded("gps", 10);
        assertEquals(39.91, location.getDouble("latitude"), 1e-5);
        assertEquals(116.41, location.getDouble("longitude"), 1e-5);
        assertEquals(gps.getTime(), location.getLong("lastLocationUpdateTimestamp"));
    }

    @Test
    public void pauseStopsTrackingAndResumeStartsItAgain() throws Exception {
        // the look-up of the last known fix that initialize started is done
        host.idle();
        // While paused, a new fix is not recorded, so getLocation answers an object without a
        // provider.
        geo.onPause(false);
        host.location(39.90, 116.40, 20, LocationManager.NETWORK_PROVIDER);
        assertFalse(call("getLocation", "[]", PluginResult.Status.OK).has("provider"));
        // After resume, the network fix given during the pause is recorded. A later gps fix of 30
        // m still replaces it, although 20 m was more accurate.
        geo.onResume(false);
        awaitRecorded("network", 20);
        host.location(39.91, 116.41, 30, LocationManager.GPS_PROVIDER);
        awaitRecorded("gps", 30);
    }

    @Test
    public void aFixMustBeAtLeastAMetreMoreAccurate() throws Exception {
        // 11.5 m is only 0.5 m better than 12 m, so 12 stays. 11 m is exactly 1 m better and is
        // taken, so the one-metre margin is inclusive.
        host.location(39.90, 116.40, 12, LocationManager.GPS_PROVIDER);
        host.location(39.91, 116.41, 11.5f, LocationManager.GPS_PROVIDER);
        awaitRecorded("gps", 12);
        host.location(39.92, 116.42, 11, LocationManager.GPS_PROVIDER);
        awaitRecorded("gps", 11);
    }

    @Test
    public void restartingAResolverCancelsItsRunningTimer() throws Exception {
        LocationManager manager = (LocationManager) host.getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Built directly, outside any plugin, with null as the first argument.
        LocationResolver resolver = new GpsLocationResolver(null, manager);
        resolver.requestLocationUpdate();
        // Keeps the first timer; the second request must stop it, so the shadow reports it as not
        // started, and must start a new one.
        CountDownTimer first = resolver.locationtimer;
        resolver.requestLocationUpdate();
        assertFalse(shadowOf(first).hasStarted());
        assertTrue(shadowOf(resolver.locationtimer).hasStarted());
    }

    @Test
    public void trackingStartsFromTheBestLastKnownFix() throws Exception {
        LocationManager manager = (LocationManager) host.getActivity().getSystemService(Context.LOCATION_SERVICE);
        // 10 × 60 × 1000 = 600,000 ms.
        long tenMinutes = 10 * 60 * 1000;
        // recent fixes: the more accurate
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 30, 0));
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix("network", 10, 0));
        // Each new plugin looks up the last known fixes when it is registered, so those fixes must
        // be set before it.
        host.plugin(new GeolocationPlugin());
        awaitRecorded("network", 10);
        // a recent fix before an older, more accurate one
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 40, 0));
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix("network", 5, tenMinutes));
        host.plugin(new GeolocationPlugin());
        awaitRecorded("gps", 40);
        // only old fixes: the newest
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 5, 2 * tenMinutes));
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix("network", 50, tenMinutes));
        host.plugin(new GeolocationPlugin());
        awaitRecorded("network", 50);
    }

    @Test
    public void baiduCoordToGPSConvertsThroughBaidusService() throws Exception {
        // The 1e-9 tolerance leaves almost no room between the service's converted values and what
        // the plugin answers.
        JSONObject beijing = call("baiduCoordToGPS", "[{longitude:116.404,latitude:39.915}]", PluginResult.Status.OK);
        assertEquals(116.39137275621266, beijing.getDouble("longitude"), 1e-9);
        assertEquals(39.90730044778378, beijing.getDouble("latitude"), 1e-9);
        JSONObject shanghai = call("baiduCoordToGPS", "[{longitude:121.4737,latitude:31.2304}]", PluginResult.Status.OK);
        assertEquals(121.46261853149699, shanghai.getDouble("longitude"), 1e-9);
        assertEquals(31.22648940631, shanghai.getDouble("latitude"), 1e-9);
    }

    @Test
    public void baiduCoordToGPSAnswersAnErrorWhenTheServiceIsUnreachable() throws Exception {
        // Binding port 0 gets a free port, which is closed again so nothing listens there. With
        // http.proxyPort pointing at it, the plugin is expected to answer ERROR with code -1.
        ServerSocket socket = new ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        socket.close();
        JSONObject error = call("baiduCoordToGPS", "[{longitude:116.404,latitude:39.915}]", PluginResult.Status.ERROR);
        assertEquals(-1, error.getInt("code"));
    }
}
