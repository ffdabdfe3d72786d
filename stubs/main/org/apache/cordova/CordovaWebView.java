// Stand-in for Cordova 2.x: the web view the plugins are handed. The plugins call none of its members.
package org.apache.cordova;

/**
 * Cordova's extends Android's WebView; this stub extends nothing.
 */
public class CordovaWebView {
}
