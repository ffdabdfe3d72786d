/*
 * Writes one location per intent into the private preferences file that LocationInfo reads, each
 * value under its own key. IntentService handles its intents one at a time on a single worker
 * thread, so two writes never interleave.
 */
package com.dorlenor.redbean.mobile.geolocation;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

/**
 * Records each fix that LocationAdapter hands on, for LocationInfo to read.
 */
public class PlacesUpdateService extends IntentService {

    public PlacesUpdateService() {
        super("PlacesUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Location location = intent.getParcelableExtra(PlacesConstants.EXTRA_KEY_LOCATION);
        // All six values go through one editor and one synchronous commit, so a reader sees either
        // the whole new location or the old one. The double coordinates and altitude are narrowed
        // to float here.
        getSharedPreferences(PlacesConstants.SHARED_PREFERENCE_FILE, MODE_PRIVATE).edit()
                .putLong(PlacesConstants.SP_KEY_LAST_LOCATION_UPDATE_TIME, location.getTime())
                .putFloat(PlacesConstants.SP_KEY_LAST_LOCATION_UPDATE_LAT, (float) location.getLatitude())
                .putFloat(PlacesConstants.SP_KEY_LAST_LOCATION_UPDATE_LNG, (float) location.getLongitude())
                .putFloat(PlacesConstants.SP_KEY_LAST_LOCATION_UPDATE_ACCURACY, location.getAccuracy())
                .putString(PlacesConstants.SP_KEY_LAST_LOCATION_UPDATE_PROVIDER, location.getProvider())
                .putFloat(PlacesConstants.SP_KEY_LAST_LOCATION_UPDATE_ALT, (float) location.getAltitude())
                .commit();
    }
}
