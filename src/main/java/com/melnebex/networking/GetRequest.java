/*
 * A GET whose answer Gson parses. It never sends a body, and GsonRequest puts its params into the
 * query string.
 */
package com.melnebex.networking;

import com.android.volley.Response;

import java.util.Map;

public class GetRequest<R> extends GsonRequest<R> {

    public GetRequest(String url, Class<R> responseClass, Response.Listener<R> listener, Response.ErrorListener errorListener,
                      Map<String, String> params, Map<String, String> headers) {
        super(Method.GET, url, responseClass, listener, errorListener, null, params, headers);
    }
}
