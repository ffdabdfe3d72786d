/*
 * Wraps a single package-visible JSONObject field named profile, without methods.
 */
package com.dorlenor.redbean.mobile.contacts.models;

import org.json.JSONObject;

public class Profile {

    JSONObject profile;

}
