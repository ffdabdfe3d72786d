/*
 * Callback that receives true or false when ContactDeltaHandler.setupStore finishes storing a
 * delta.
 */
package com.dorlenor.redbean.mobile.contacts;

public interface ContactCacheEstablishedNotification {

    public void established(boolean succ);
    
}
