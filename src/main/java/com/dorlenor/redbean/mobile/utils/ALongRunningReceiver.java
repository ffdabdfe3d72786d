/*
 * Forwards every broadcast, unchanged, to a started service of the subclass's chosen class, which
 * reads it back from ORIGINAL_INTENT_EXTRA.
 */
package com.dorlenor.redbean.mobile.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each broadcast to the service named by getLRSClass, so that long work runs there and not
 * in onReceive.
 */
public abstract class ALongRunningReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // getLRSClass must name a service declared in the manifest for startService to reach it.
        Intent service = new Intent(context, getLRSClass());
        service.putExtra(ALongRunningNonStickyBroadcastService.ORIGINAL_INTENT_EXTRA, intent);
        context.startService(service);
    }

    public abstract Class<?> getLRSClass();
}
