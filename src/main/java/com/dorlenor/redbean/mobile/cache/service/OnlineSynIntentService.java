package com.dorlenor.redbean.mobile.cache.service;

import android.content.Intent;

import com.dorlenor.redbean.mobile.cache.remote.Syn;
import com.dorlenor.redbean.mobile.utils.ALongRunningNonStickyBroadcastService;
import com.dorlenor.redbean.mobile.utils.Utils;

/**
 * This Service is invoked by {@link ConnectivityChangedReceiver}; it tries to sync local cache with the remote server(s).
 */
public class OnlineSynIntentService extends ALongRunningNonStickyBroadcastService {

    final static String TAG = "OnlineSynIntentService";

    public OnlineSynIntentService() {
        super(OnlineSynIntentService.class.getCanonicalName());
    }

  /**
   * Same sync call as the interval service, but with FLAG_NETWORK_ONLINE instead of FLAG_NORMAL.
   * Exceptions are printed and not rethrown.
   */
  @Override
  protected void handleBroadcastIntent(Intent intent) {
      Utils.logThreadSignature(tag);
      Syn s = new Syn();
      try {
        s.syn(Syn.FLAG_NETWORK_ONLINE, getApplicationContext());
      }
      catch (Exception e) {
        e.printStackTrace();
      }
  }
}
