package com.dorlenor.redbean.mobile.cache.service;

import android.util.Log;

import com.dorlenor.redbean.mobile.utils.ALongRunningReceiver;

/**
 * This receiver is awaken when network connection is changed.
 * It starts {@link OnlineSynIntentService service} which tries to sync the cache.
 */
public class ConnectivityChangedReceiver extends ALongRunningReceiver {

    /**
     * Names the service started for a network change; the debug line is logged every time this is
     * called.
     */
    @Override
    public Class<?> getLRSClass() {
        Log.d("ConnectivityChangedReceiver", "Network connection event fired");
        return OnlineSynIntentService.class;
    }
}
