/*
 * Builds the GET, POST and PUT requests on top of Volley's JsonRequest. The constructor serializes
 * the body and merges the params into the URL. getHeaders returns the stored headers, and
 * parseNetworkResponse turns the answer bytes into the listener's result.
 */
package com.melnebex.networking;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;

/**
 * A Volley request with a Gson body, extra headers and query parameters; the answer is read with
 * Gson, or kept as the raw text when the response class is String.
 */
abstract class GsonRequest<R> extends JsonRequest<R> {
    /**
     * One Gson instance is shared by every request and by NetworkingErrorManager, which Gson's
     * thread safety allows.
     */
    static final Gson GSON = new Gson();
    private final Class<R> responseClass;
    private final Map<String, String> headers;

    GsonRequest(int method, String url, Class<R> responseClass, Response.Listener<R> listener, Response.ErrorListener errorListener,
                Object body, Map<String, String> params, Map<String, String> headers) {
        // A null body sends no content, rather than the JSON text null.
        super(method, withParams(url, params), body == null ? null : GSON.toJson(body), listener, errorListener);
        this.responseClass = responseClass;
        this.headers = headers == null ? Collections.emptyMap() : headers;
    }

    private static String withParams(String url, Map<String, String> params) {
        // Null params leave the URL as it is. Otherwise each pair is encoded and appended, so
        // trips with page=2 becomes trips?page=2.
        if (params == null) return url;
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    protected Response<R> parseNetworkResponse(NetworkResponse response) {
        try {
            String text = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "utf-8")));
            // A String response class gets the raw text. An empty body gives null without calling
            // Gson.
            R result = responseClass == String.class ? responseClass.cast(text)
                    : text.isEmpty() ? null : GSON.fromJson(text, responseClass);
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (RuntimeException e) {
            return Response.error(new ParseError(e));
        }
    }
}
