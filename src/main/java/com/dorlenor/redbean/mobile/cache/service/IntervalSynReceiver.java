package com.dorlenor.redbean.mobile.cache.service;

import android.util.Log;

import com.dorlenor.redbean.mobile.utils.ALongRunningReceiver;

/**
 * A receiver which, when ticked, starts {@link IntervalSynIntentService service}
 * where a sync is attempted.
 */
public class IntervalSynReceiver extends ALongRunningReceiver
{
    /**
     * Names the service started on each tick; the debug line is logged every time this is called.
     */
    @Override
    public Class<?> getLRSClass()
    {
        Log.d("IntervalSynReceiver", "Ticked for syn");
        return IntervalSynIntentService.class ;
    }

} // IntervalSynReceiver
