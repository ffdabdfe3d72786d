package com.dorlenor.redbean.mobile.cache.service;

import android.content.Intent;

import com.dorlenor.redbean.mobile.cache.remote.Syn;
import com.dorlenor.redbean.mobile.utils.ALongRunningNonStickyBroadcastService;
import com.dorlenor.redbean.mobile.utils.Utils;

/**
 * This Service is invoked by {@link IntervalSynReceiver}. It tries to sync local cache with the remote server(s).
 */
public class IntervalSynIntentService extends ALongRunningNonStickyBroadcastService {

  final static String TAG = "IntervalSynIntentService";

  public IntervalSynIntentService() {
    super(IntervalSynIntentService.class.getCanonicalName());
  }

  /**
   * Runs one sync pass with FLAG_NORMAL, where the online service passes FLAG_NETWORK_ONLINE. Any
   * exception is printed and swallowed, so a failed sync ends without rethrowing.
   */
  @Override
  protected void handleBroadcastIntent(Intent intent) {
    Utils.logThreadSignature(tag);
    Syn s = new Syn();
    try {
      s.syn(Syn.FLAG_NORMAL, getApplicationContext());
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

} // IntervalSynIntentService
