/*
 * A POST that sends body B as JSON. It passes no params, so the URL is used as given.
 */
package com.melnebex.networking;

import com.android.volley.Response;

import java.util.Map;

public class PostRequest<B, R> extends GsonRequest<R> {

    public PostRequest(String url, Class<R> responseClass, Response.Listener<R> listener, Response.ErrorListener errorListener,
                       B body, Map<String, String> headers) {
        super(Method.POST, url, responseClass, listener, errorListener, body, null, headers);
    }
}
