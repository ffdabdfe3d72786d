/*
 * Feeds GPS fixes into a shared BetterLocationJudger, tagging each with the "gps" source, while
 * the base class handles the timeout and the update budget.
 */
package com.dorlenor.redbean.mobile.geolocation;

import android.location.Location;
import android.location.LocationManager;

public class GpsLocationResolver extends LocationResolver {

	private BetterLocationJudger locationJudger;
	
	public GpsLocationResolver(BetterLocationJudger l, LocationManager locationManager) {
		super(locationManager);
		
		locationJudger = l;
	}
	
	@Override
	protected void requestUpdates() {
		// Asks for updates with a one-second time hint and no minimum distance, so the budget of
		// twenty updates can run out quickly.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener);
	}

	@Override
	protected void removeUpdates() {
		locationManager.removeUpdates(listener);
	}

	@Override
	protected void onLocationChanged(Location location) {
		locationJudger.makeBetterLocation(location, PlacesConstants.EXTRA_VALUE_LOCATION_SOURCE_GPS);
	}

}
