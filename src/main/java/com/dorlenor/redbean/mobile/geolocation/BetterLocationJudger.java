package com.dorlenor.redbean.mobile.geolocation;

import android.location.Location;

/**
 * One instance receives fixes from both the GPS and the network resolver.
 */
public interface BetterLocationJudger {
	/***
	 * Called with each new location and the source it came from.
	 * @param location
	 * @param locSrc
	 */
	void makeBetterLocation(Location location, String locSrc);

}
