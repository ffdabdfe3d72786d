// Stand-in for Cordova 2.x: Cordova's accessor for the phone's contacts, here handing its calls
// to the app's ContactOperations.
package org.apache.cordova;

import com.dorlenor.redbean.mobile.contacts.ContactOperations;

import org.apache.cordova.api.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactAccessorSdk5 extends ContactAccessor {
    private final ContactOperations operations;

    public ContactAccessorSdk5(CordovaWebView view, CordovaInterface context) {
        // The view is ignored here; Cordova's accessor keeps both arguments.
        operations = new ContactOperations(context.getActivity());
    }

    @Override
    public JSONArray search(JSONArray fields, JSONObject options) {
        return operations.search(fields, options);
    }

    @Override
    public JSONObject getContactById(String id) throws JSONException {
        return operations.getContactById(id);
    }

    @Override
    public String save(JSONObject contact) {
        return operations.save(contact);
    }

    @Override
    public boolean remove(String id) {
        return operations.remove(id);
    }
}
