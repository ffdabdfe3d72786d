/*
 * Holds the shared keys, limits and flags for the geolocation code as static fields.
 * LocationAdapter and the resolvers read the intent extra keys, the source tags, DEFAULT_RADIUS,
 * MAX_DISTANCE and MAX_TIME. Most fields are public and not final, so they are set once at class
 * load in declaration order and can be reassigned at run time.
 */
package com.dorlenor.redbean.mobile.geolocation;

import android.os.Build;
import android.text.format.DateUtils;

public class PlacesConstants {

    
    //========================  Location Broadcast Contstants ======================//
    
    public static final String LOCATION_BROADCAST_EXTRA_LOCATIONINFO = "LocationInfo";
    public static final String SP_KEY_LAST_LOCATION_BROADCAST_TIME = "LFT_SP_KEY_LAST_LOCATION_SUBMIT_TIME";
    public static final String SP_KEY_LAST_LOCATION_UPDATE_TIME = "LFT_SP_KEY_LAST_LOCATION_UPDATE_TIME";
    public static final String SP_KEY_LAST_LOCATION_UPDATE_LAT = "LFT_SP_KEY_LAST_LOCATION_UPDATE_LAT";
    public static final String SP_KEY_LAST_LOCATION_UPDATE_LNG = "LFT_SP_KEY_LAST_LOCATION_UPDATE_LNG";
    public static final String SP_KEY_LAST_LOCATION_UPDATE_ACCURACY = "LFT_SP_KEY_LAST_LOCATION_UPDATE_ACCURACY";
    public static final String SP_KEY_LAST_LOCATION_UPDATE_PROVIDER = "LFT_SP_KEY_LAST_LOCATION_UPDATE_PROVIDER";
    public static final String SP_KEY_LAST_LOCATION_UPDATE_ALT = "LFT_SP_KEY_LAST_LOCATION_UPDATE_ALT";
    
    
	/**
	 * 1000 × 60 × 2 = 120000 milliseconds.
	 */
	public static final int TWO_MINUTES = 1000 * 60 * 2;
    
    //========================  Location Provider Contstants ======================//
    
    public static boolean DEVELOPER_MODE = true;
    
    public static int DEFAULT_RADIUS = 20;
    /**
     * Integer division of 20 by 2 gives 10. It is computed once at load, so a later change to
     * DEFAULT_RADIUS does not affect it.
     */
    public static int MAX_DISTANCE = DEFAULT_RADIUS / 2;
    /**
     * LocationAdapter subtracts this from the current time to set the freshness cutoff for cached
     * fixes.
     */
    public static long MAX_TIME = TWO_MINUTES;           // Milliseconds.

    /**
     * Copies taken at load time; they do not follow later changes to MAX_DISTANCE or MAX_TIME.
     */
    public static int PASSIVE_MAX_DISTANCE = MAX_DISTANCE;
    public static long PASSIVE_MAX_TIME = MAX_TIME; // Milliseconds
    
    public static boolean USE_GPS_WHEN_ACTIVITY_VISIBLE = true;
    public static boolean DISABLE_PASSIVE_LOCATION_WHEN_USER_EXIT = false;

    /**
     * One day, which is 86400000 milliseconds.
     */
    public static long MAX_DETAILS_UPDATE_LATENCY = DateUtils.DAY_IN_MILLIS;

    
    // Prefetch Constants
    public static boolean PREFETCH_ON_WIFI_ONLY = false;
    public static boolean DISABLE_PREFETCH_ON_LOW_BATTERY = true;
    public static int PREFETCH_LIMIT = 5;

    // Broadcast Actions & Intent Extras
    public static String LOCATION_CHANGED_BROADCAST_ACTION = 
        "com.dorlenor.redbean.mobile.LOCATION_CHANGED";

    public static String SHARED_PREFERENCE_FILE = "SHARED_PREFERENCE_FILE";
    public static String SP_KEY_FOLLOW_LOCATION_CHANGES = "SP_KEY_FOLLOW_LOCATION_CHANGES";
    public static String SP_KEY_RUN_ONCE = "SP_KEY_RUN_ONCE";
    /**
     * Keys under which updatePlace stores the fix, the radius and the source in the service
     * intent.
     */
    public static String EXTRA_KEY_LOCATION = "location";
    public static String EXTRA_KEY_RADIUS = "radius";
    
    public static String EXTRA_KEY_TIME_STAMP = "time_stamp";
    public static String EXTRA_KEY_LOCATION_SOURCE = "location_source";
    /**
     * Source tags: the GPS and network resolvers send "gps" and "network", and the cached-fix scan
     * sends "best".
     */
    public static String EXTRA_VALUE_LOCATION_SOURCE_ACTIVE = "active";
    public static String EXTRA_VALUE_LOCATION_SOURCE_GPS = "gps";
    public static String EXTRA_VALUE_LOCATION_SOURCE_NETWORK = "network";
    public static String EXTRA_VALUE_LOCATION_SOURCE_PASSIVE = "passive";
    public static String EXTRA_VALUE_LOCATION_SOURCE_BEST = "best";
    public static String EXTRA_VALUE_LOCATION_SOURCE_BEST_ACTIVE = "bestActive";
   
    public static String ACTIVE_LOCATION_UPDATE_PROVIDER_DISABLED = 
      "com.example.places.active_location_update_provider_disabled";



    //Build version check
    
    public static boolean SUPPORTS_GINGERBREAD = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    /**
     * Each check is evaluated once, against the running device's SDK level, when the class loads.
     */
    public static boolean SUPPORTS_HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    public static boolean SUPPORTS_FROYO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    public static boolean SUPPORTS_ECLAIR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
    public static String CONSTRUCTED_LOCATION_PROVIDER = "CONSTRUCTED_LOCATION_PROVIDER";
    
}
