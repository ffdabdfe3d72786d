/*
 * Works like the GPS resolver but for the network provider: each fix goes to the shared judger
 * tagged "network", and LocationResolver handles the timeout and budget.
 */
package com.dorlenor.redbean.mobile.geolocation;

import android.location.Location;
import android.location.LocationManager;

public class NetworkLocationResolver extends LocationResolver {

	private BetterLocationJudger locationJudger;
	
	public NetworkLocationResolver(BetterLocationJudger l, LocationManager locationManager) {
		super(locationManager);
		
		locationJudger = l;
	}
	
	@Override
	protected void requestUpdates() {
		// Uses the same one-second time hint and zero minimum distance as the GPS resolver.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, listener);
		
	}

	@Override
	protected void removeUpdates() {
		locationManager.removeUpdates(listener);
	}

	@Override
	protected void onLocationChanged(Location location) {
		locationJudger.makeBetterLocation(location, PlacesConstants.EXTRA_VALUE_LOCATION_SOURCE_NETWORK);
	}

}
