/*
 * Base for single-provider location listeners. requestLocationUpdate registers the shared listener
 * through the subclass and bounds the session two ways: a five-minute CountDownTimer and a budget
 * of updates counted down in the listener. Either limit calls removeUpdates, and each fix is still
 * forwarded to the subclass's onLocationChanged.
 */
package com.dorlenor.redbean.mobile.geolocation;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

public abstract class LocationResolver {

	private static final String TAG = "LocationResolver";
	
	protected LocationManager locationManager = null;
	protected CountDownTimer locationtimer =  null;
	protected int countDown = 0;
	
	public LocationResolver(LocationManager locationManager) {
		this.locationManager = locationManager;
	}
	
	public void requestLocationUpdate() {
		// Fixes 1 to 20 leave the count at 0 or above; the 21st drives it to -1, removes updates,
		// and is still forwarded.
		countDown = 20;
		requestUpdates();
		
		// A restart cancels the timer still running, so that it cannot stop the new updates.
		if (locationtimer != null) {
			locationtimer.cancel();
		}
		
		// Stop listening after five minutes
	    locationtimer = new CountDownTimer(300000, 5000){
	     @Override
	        public void onFinish() {
	            Log.d(TAG,"timeout ticker - " + LocationResolver.this.getClass().getName());
	            removeUpdates();

	        }
	        @Override
	        public void onTick(long millisUntilFinished) {
	            
	        }
	    };
	    locationtimer.start();
	}
	
	public void stopLocationUpdate() {
		// Relies on the timer created by requestLocationUpdate, so call this only after that
		// method.
		locationtimer.cancel();
		removeUpdates();
	}
	
	protected abstract void requestUpdates();
	
	protected abstract void removeUpdates();
	
	protected abstract void onLocationChanged(Location location);
	
	
	protected LocationListener listener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// Stop listening once the update budget is used up
			countDown--;
			
			if(countDown < 0) {
				removeUpdates();
			}
			LocationResolver.this.onLocationChanged(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			
		}

		@Override
		public void onProviderEnabled(String provider) {
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
		
	};
}
