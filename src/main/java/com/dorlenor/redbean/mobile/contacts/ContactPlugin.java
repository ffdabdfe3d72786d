/*
 * Cordova plugin that carries JavaScript calls to the device contact store. execute checks the
 * Android release and lazily creates the contact accessor. It then runs importcontacts, save or
 * remove on Cordova's thread pool and answers through the callback context from that worker
 * thread. importcontacts reads every device contact, converts them with JSONContactProxy, keeps
 * those with a phone number or email and posts them as a delta to the server, whose response goes
 * to ContactResponseHandler.
 */
package com.dorlenor.redbean.mobile.contacts;

import android.os.Build;
import android.util.Log;

import com.dorlenor.redbean.mobile.cache.remote.ContactResponseHandler;
import com.dorlenor.redbean.mobile.cache.sqlite.ConnectionConfig;
import com.dorlenor.redbean.mobile.rest.RESTfulApi;
import com.dorlenor.redbean.mobile.rest.ResponseHandler;
import com.dorlenor.redbean.mobile.utils.Utils;

import org.apache.cordova.ContactAccessor;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova Plugin for contacts import
 */

public class ContactPlugin extends CordovaPlugin {

    private static final String LOG_TAG = "ContactPlugin";

    /**
     * Numeric codes sent as the payload of error results; of these, this class only sends
     * UNKNOWN_ERROR and NOT_SUPPORTED_ERROR.
     */
    public static final int UNKNOWN_ERROR = 0;
    public static final int INVALID_ARGUMENT_ERROR = 1;
    public static final int TIMEOUT_ERROR = 2;
    public static final int PENDING_OPERATION_ERROR = 3;
    public static final int IO_ERROR = 4;
    public static final int NOT_SUPPORTED_ERROR = 5;
    public static final int PERMISSION_DENIED_ERROR = 20;

    /**
     * Created on the first supported call and reused by every later action, including from the
     * worker threads.
     */
    private ContactAccessor contactAccessor;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Stays true on old releases and for the three known actions; only an unknown action on a
        // newer release returns false, which Cordova reports as an invalid action.
        boolean retVal = true;
        String sdk = Build.VERSION.RELEASE;
        // Compared as text: a release of "1.6" is refused, while "10" does not start with "1." and
        // passes.
        if (sdk.startsWith("1.")) { // version < 2.0
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, NOT_SUPPORTED_ERROR));
        } else {
            if (contactAccessor == null) {
                contactAccessor = new ContactOperations(cordova.getActivity());
            }
            if (action.equals("importcontacts")) {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        try {
                            Log.d(LOG_TAG, "load contacts from mobile");
                            // A field list holding only "*" and an empty filter ask the accessor
                            // for all contacts with all fields.
                            JSONArray mobileContacts = new JSONArray("[\"*\"]");
                            JSONObject opts = new JSONObject("{filter:''}");
                            JSONArray mobileContactsArray = contactAccessor.search(mobileContacts, opts);
                            // A JSONException from conversion, such as a contact without an id,
                            // falls to the catch below and fails the whole import.
                            JSONArray contactsArray = JSONContactProxy.createContactProxies(mobileContactsArray);

                            // Only contacts with a phone number or an email are uploaded
                            JSONArray toAdd = new JSONArray();
                            for (int i = 0; i < contactsArray.length(); i++) {
                                JSONObject json = contactsArray.getJSONObject(i);
                                if (!json.isNull("mobileNumbers") && 
                                        json.getJSONArray("mobileNumbers").length() > 0) {
                                    toAdd.put(json);
                                } else if (!json.isNull("emails") && 
                                        json.getJSONArray("emails").length() > 0) {
                                    toAdd.put(json);
                                }
                            }
                            JSONObject delta = new JSONObject();
                            delta.put("toAdd", toAdd);
                            // The delta carries only toAdd with lastUpdateTime -1; no toMod array
                            // is sent from here.
                            delta.put("lastUpdateTime", -1L);
                            
                            ConnectionConfig config = ConnectionConfig.getConfig(cordova.getActivity());
                            String json = delta.toString();
                            // The body is the delta serialized as UTF-8 JSON text.
                            HttpEntity entity = new StringEntity(json, "UTF-8");
                            Log.d(LOG_TAG, "uplad contacts to server");
                            
                            // Made final so the anonymous RESTfulApi subclass can return it from
                            // getResponseHandler.
                            final ContactResponseHandler contactHandler = new ContactResponseHandler(cordova.getActivity());
                            RESTfulApi api = new RESTfulApi(config.getToken(), null) {
                               
                                @Override
                                public void requestComplete(String result) {
                                    // The base handling runs before JavaScript is told of success,
                                    // which carries no payload.
                                    super.requestComplete(result);
                                    callbackContext.success();
                                }
                                
                                @Override
                                public void requestFail(String api, int sc, String msg) {
                                    super.requestFail(api, sc, msg);
                                    // Errors reach JavaScript as the JSON from Utils.errorJSON
                                    // with code -1 and the server message, not as one of the codes
                                    // above.
                                    callbackContext.error(Utils.errorJSON(-1, msg));
                                }
                                
                                @Override
                                public ResponseHandler getResponseHandler() {
                                    return contactHandler;
                                }
                                
                            };
                            // The request is asynchronous, so this worker returns at once and the
                            // callback is answered later from requestComplete or requestFail.
                            api.asyncPostRequest("CONTACT_SYN", 
                                    config.getHost() + "/contacts/synchronization/delta", entity);
                        } catch (Throwable t) {
                            t.printStackTrace();
                            // Only failures before the request is sent land here, and they report
                            // UNKNOWN_ERROR.
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, UNKNOWN_ERROR));
                        }
                    }
                });
            }
            
            else if (action.equals("save")) {
                // Read on the calling thread, so a missing or non-object argument throws
                // JSONException out of execute instead of reaching the callback.
                final JSONObject contact = args.getJSONObject(0);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {

                        JSONObject res = null;
                        // A null id means the save failed; a non-null id is read back so the
                        // caller gets the stored contact.
                        String id = contactAccessor.save(contact);
                        if (id != null) {
                            try {
                                res = contactAccessor.getContactById(id);
                            } catch (JSONException e) {
                                Log.e(LOG_TAG, "JSON fail.", e);
                            }
                        }
                        if (res != null) {
                            callbackContext.success(res);
                        } else {
                            // Sent both when the save fails and when the read-back yields null or
                            // throws.
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, UNKNOWN_ERROR));
                        }
                    }
                });
            }
            else if (action.equals("remove")) {
                // As with save, the id argument is read before the work is queued, so a bad
                // argument throws from execute.
                final String contactId = args.getString(0);                
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        if ( contactAccessor.remove(contactId) ) {
                            callbackContext.success();
                        }
                        else {
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, UNKNOWN_ERROR));
                        }
                    }
                });
            }
            else {
                retVal = false;
            }
        }
        return retVal;
    }

}
