// Stand-in for Cordova 2.x: the base of the phone-contacts accessors.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ContactAccessor {

    /**
     * @param fields the contact fields to answer, "*" for all
     * @param options the search options, with a filter
     */
    public abstract JSONArray search(JSONArray fields, JSONObject options);

    public abstract JSONObject getContactById(String id) throws JSONException;

    /** @return the id of the saved contact, or null */
    public abstract String save(JSONObject contact);

    /** @return whether a contact was removed */
    public abstract boolean remove(String id);
}
