/*
 * Keeps the app's location current by combining a one-off last-known fix with live GPS and network
 * updates, and hands each chosen fix to PlacesUpdateService. getLocationAndUpdatePlaces starts a
 * background scan of cached fixes and, on the calling thread, starts one resolver per enabled
 * provider. Both resolvers share one judger that keeps currentBestLocation and forwards only fixes
 * with better accuracy. onCreate must run before anything else, since every path uses the context
 * and LocationManager it stores.
 */
package com.dorlenor.redbean.mobile.geolocation;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

public class LocationAdapter {
    protected static String TAG = "LocationAdapter";	
	protected Context context;
	protected LocationManager locationManager;

	public void onCreate(Context context) {
		this.context = context;
			
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
	

	protected void onResume() {
		getLocationAndUpdatePlaces();
	}
	
	protected void onPause() {
		disableLocationUpdates();
	}
	/**
	 * Obtain an initial location fix if necessary and use that to
	 * set view bounds and update place list.
	 */
	protected void getLocationAndUpdatePlaces() {	
		AsyncTask<Void, Void, Void> findLastLocationTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The cutoff is the current time minus two minutes, so only fixes newer than that
				// count as fresh.
				Location lastKnownLocation = getLastBestLocation(PlacesConstants.MAX_DISTANCE, System.currentTimeMillis() - PlacesConstants.MAX_TIME);
				
				updatePlace(lastKnownLocation, PlacesConstants.DEFAULT_RADIUS, PlacesConstants.EXTRA_VALUE_LOCATION_SOURCE_BEST);
				return null;
			}  
	    };
	    
	    findLastLocationTask.execute();
	    
	    // Runs without waiting for the background task, so a live fix can reach
	    // PlacesUpdateService before or after the cached one.
	    requestLocationUpdates();
	}
   
    private LocationResolver gpsLocationResolver;
    private LocationResolver netwrokLocationResolver;
    
    private Location currentBestLocation;
    
    /***
     * Listens on the GPS and network providers and keeps the most accurate location.
     */
    public void requestLocationUpdates()  {
    	// Cleared on every restart so that the first live fix of a new session is always
    	// forwarded.
    	currentBestLocation = null;
    	
    	BetterLocationJudger locationJudger = new BetterLocationJudger() {
			
			@Override
			public void makeBetterLocation(Location location, String locSrc) {
				  if(currentBestLocation == null) {
			    		currentBestLocation = location;
			    		updatePlace(currentBestLocation, PlacesConstants.DEFAULT_RADIUS, locSrc);
			    	} else {
			    		// Accuracy is a radius, so lower is better. The cast truncates toward
			    		// zero, so 4.4 against 5.0 gives 0 and is not taken, while 3.9 against 5.0
			    		// gives -1 and replaces the best fix.
			    		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
			    		
			    		Log.d(TAG, "got locatoin, from " + locSrc + " " + location);
			    		
			    		if(accuracyDelta < 0) { 
				    		currentBestLocation = location;
				    		updatePlace(currentBestLocation, PlacesConstants.DEFAULT_RADIUS, locSrc);
			    		}		    		
			    	}
			}
		};
    	
    	Log.i(TAG, "Lauched provider...");
    	// Resolvers are created only for enabled providers, so with both disabled no live updates
    	// arrive.
    	if(haveLocationProvider(LocationManager.GPS_PROVIDER)) {
    		Log.i(TAG, "requst location update from GPS");
    		gpsLocationResolver = new GpsLocationResolver(locationJudger, locationManager);
    		gpsLocationResolver.requestLocationUpdate();
    	}
    	if(haveLocationProvider(LocationManager.NETWORK_PROVIDER)) {
    		Log.i(TAG, "requst location update from network");
    		netwrokLocationResolver = new NetworkLocationResolver(locationJudger, locationManager);
    		netwrokLocationResolver.requestLocationUpdate();
    	}
    	Log.w(TAG, "Lauched provider...done");
    }
    
	public void disableLocationUpdates() {
	    if(gpsLocationResolver != null) {
	    	gpsLocationResolver.stopLocationUpdate();
	    	// Nulling the references makes a repeated call a no-op.
	    	gpsLocationResolver = null;
    	}
	    if(netwrokLocationResolver != null) {
	    	netwrokLocationResolver.stopLocationUpdate();
	    	netwrokLocationResolver = null;
    	}
	}
	
	/**
     * Check if the specified location provider is enabled.
     */
    private boolean haveLocationProvider(String name) {
        return locationManager.isProviderEnabled(name);
    }
	
	/**
	 * Among cached fixes newer than minTime, the smallest accuracy value wins; only if none is
	 * newer does the most recent older fix win. Example: fixes from one minute ago at 30 m and
	 * five minutes ago at 5 m return the first. A fix timed exactly at minTime matches neither
	 * branch.
	 */
	private Location getLastBestLocation(int minDistance, long minTime) {
    	Location bestResult = null;
		float bestAccuracy = Float.MAX_VALUE;
		long bestTime = Long.MIN_VALUE;
		
		List<String> matchingProviders = locationManager.getAllProviders();
		for (String provider: matchingProviders) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				float accuracy = location.getAccuracy();
				long time = location.getTime();
				if (time > minTime && accuracy < bestAccuracy) {
					bestResult = location;
					bestAccuracy = accuracy;
					bestTime = time;
				}else if (time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
					bestResult = location;
					bestTime = time;
				}
			}
		}

		return bestResult;
	}
    
    
    protected void updatePlace(Location location, int radius, String extraLocSrc) {
    	// A null fix, as when no provider has a cached location, is only logged.
    	if(location != null){
        	Intent updateServiceIntent = new Intent(context, PlacesUpdateService.class);

        	updateServiceIntent.putExtra(PlacesConstants.EXTRA_KEY_LOCATION, location);
        	
        	updateServiceIntent.putExtra(PlacesConstants.EXTRA_KEY_RADIUS, PlacesConstants.DEFAULT_RADIUS);
        	updateServiceIntent.putExtra(PlacesConstants.EXTRA_KEY_LOCATION_SOURCE, extraLocSrc);
        	
        	context.startService(updateServiceIntent);        	
		} else {
			Log.d(TAG,"onLocationFound: No Previous Location Found");
		}    
    }




}
