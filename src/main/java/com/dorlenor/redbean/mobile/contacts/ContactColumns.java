/*
 * Holds the data-column name this package uses for a contact id.
 */
package com.dorlenor.redbean.mobile.contacts;

public class ContactColumns {
    
    public static final String CONTACT_ID = "DATA15";

}
