// Stand-in for Cordova 2.x: what the host activity gives its plugins.
package org.apache.cordova.api;

import android.app.Activity;

import java.util.concurrent.ExecutorService;

/**
 * Cordova's also declares startActivityForResult and onMessage, which this stub lacks.
 */
public interface CordovaInterface {

    Activity getActivity();

    ExecutorService getThreadPool();
}
