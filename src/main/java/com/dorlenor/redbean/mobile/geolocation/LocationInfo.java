/*
 * Reads the last recorded location back out of the private preferences file that
 * PlacesUpdateService writes, taking one snapshot in the constructor. The fields are never
 * refreshed afterwards, so a newer location needs a new instance.
 */
package com.dorlenor.redbean.mobile.geolocation;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last fix that PlacesUpdateService recorded; zeros and a null provider before any.
 */
public class LocationInfo {
    public long lastLocationUpdateTimestamp;
    /**
     * Coordinates are held as float: near 121 degrees the step is 2^-17, about 7.6e-6 degree,
     * which is under one metre.
     */
    public float lastLat;
    public float lastLong;
    public float lastAlt;
    public float lastAccuracy;
    public String lastProvider;

    public LocationInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PlacesConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        lastLocationUpdateTimestamp = prefs.getLong(PlacesConstants.SP_KEY_LAST_LOCATION_UPDATE_TIME, 0);
        lastLat = prefs.getFloat(PlacesConstants.SP_KEY_LAST_LOCATION_UPDATE_LAT, 0);
        lastLong = prefs.getFloat(PlacesConstants.SP_KEY_LAST_LOCATION_UPDATE_LNG, 0);
        lastAlt = prefs.getFloat(PlacesConstants.SP_KEY_LAST_LOCATION_UPDATE_ALT, 0);
        lastAccuracy = prefs.getFloat(PlacesConstants.SP_KEY_LAST_LOCATION_UPDATE_ACCURACY, 0);
        lastProvider = prefs.getString(PlacesConstants.SP_KEY_LAST_LOCATION_UPDATE_PROVIDER, null);
    }
}
