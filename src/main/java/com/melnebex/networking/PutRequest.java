/*
 * A PUT that sends body B as JSON, with params added to the query string as in a GET.
 */
package com.melnebex.networking;

import com.android.volley.Response;

import java.util.Map;

public class PutRequest<B, R> extends GsonRequest<R> {

    public PutRequest(String url, Class<R> responseClass, Response.Listener<R> listener, Response.ErrorListener errorListener,
                      B body, Map<String, String> params, Map<String, String> headers) {
        super(Method.PUT, url, responseClass, listener, errorListener, body, params, headers);
    }
}
