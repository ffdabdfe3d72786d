/*
 * Posts a JSON body through RESTfulApi and routes every outcome to the two abstract callbacks. A
 * request failure becomes a JSON object with "code" and "reason" passed to fail. A parsed response
 * goes to fail or ok depending on whether ResponseCodeParserHandler treats it as an error or a
 * result. Subclasses supply ok and fail.
 */
package com.dorlenor.redbean.mobile.cache.remote;

import android.util.Log;

import com.dorlenor.redbean.mobile.rest.RESTfulApi;
import com.dorlenor.redbean.mobile.rest.ResponseCodeParserHandler;
import com.dorlenor.redbean.mobile.rest.ResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BizcardConnectionAdapter {
	private static final String LOG_TAG = "ExchangeBizcardAdapter";
	
    /**
     * Posts the given JSON body to the url and reports the outcome through ok or fail.
     */
    public void sendToServer(final String url, JSONObject params, String userToken) {
        RESTfulApi restfulApi = new RESTfulApi(userToken, null){
            @Override
            public void requestFail(String tag, int errorCode, String reason) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("code", errorCode);
                    obj.put("reason", reason);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                BizcardConnectionAdapter.this.fail(obj);
            }

            @Override
            public ResponseHandler getResponseHandler(){
                return new ResponseCodeParserHandler() {
                    @Override
                    protected void processErrorResponse(JSONObject err) {
                        BizcardConnectionAdapter.this.fail(err);
                    }

                    @Override
                    protected void processResultResponse(JSONObject result) {
                        BizcardConnectionAdapter.this.ok(result);
                    }

                };
            }

        };    
        HttpEntity reqEntity = null;
        try {
	        // A null params sends the literal body "{}" through the default-charset constructor.
	        // Any other body is serialised and encoded as UTF-8.
	        if (params == null) {
	        	reqEntity = new StringEntity("{}");
	        } else {
	        	reqEntity = new StringEntity(params.toString(), "UTF-8");
	        }
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        Log.d(LOG_TAG, "POST " + url);
        // The url serves as both the request tag and the target address.
        restfulApi.asyncPostRequest(url, url, reqEntity);
    }

	public abstract void fail(JSONObject jsonObject);

	public abstract void ok(JSONObject jsonObject);

}
