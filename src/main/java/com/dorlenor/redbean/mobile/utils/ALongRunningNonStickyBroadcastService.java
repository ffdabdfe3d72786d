/*
 * Unwraps the broadcast that ALongRunningReceiver packed under ORIGINAL_INTENT_EXTRA and passes it
 * to the subclass on the IntentService worker thread.
 */
package com.dorlenor.redbean.mobile.utils;

import android.app.IntentService;
import android.content.Intent;

/**
 * Runs handleBroadcastIntent off the main thread with the broadcast that started it, then stops.
 * Not sticky: a service killed on the way is not restarted.
 */
public abstract class ALongRunningNonStickyBroadcastService extends IntentService {
    /**
     * The receiver and this service both use this key, so the two must stay in step.
     */
    public static final String ORIGINAL_INTENT_EXTRA = "original_intent";

    protected String tag;

    public ALongRunningNonStickyBroadcastService(String name) {
        super(name);
        tag = name;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        handleBroadcastIntent(intent.getParcelableExtra(ORIGINAL_INTENT_EXTRA));
    }

    protected abstract void handleBroadcastIntent(Intent broadcastIntent);
}
