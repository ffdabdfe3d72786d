/*
 * Receives each answered request's HTTP status and its body text, which may be empty.
 */
package com.dorlenor.redbean.mobile.rest;

/**
 * Takes the answer of a RESTfulApi request.
 */
public interface ResponseHandler {

    void handleResponse(int statusCode, String body);
}
