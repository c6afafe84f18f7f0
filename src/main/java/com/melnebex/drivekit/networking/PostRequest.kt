/*
 * A Volley POST that turns a body object into JSON with one shared Gson at construction and sends
 * it with a JSON content type and the caller's headers. It parses the response text back into the
 * requested class and delivers it to the listener. A malformed answer becomes a ParseError that
 * reaches the error listener.
 */
package com.melnebex.drivekit.networking

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException

/** A JSON POST: the body is [body] in JSON, the answer is parsed into [type]. */
class PostRequest<T>(
    url: String,
    private val type: Class<T>,
    private val listener: Response.Listener<in T>,
    errorListener: Response.ErrorListener,
    body: Any?,
    private val headers: HashMap<String, String>
) : Request<T>(Method.POST, url, errorListener) {

    /**
     * Serialized once when the request is built, so changes made to the body object later are not
     * sent. A null body becomes the JSON text null.
     */
    private val json = gson.toJson(body)

    override fun getHeaders(): MutableMap<String, String> = headers

    override fun getBodyContentType(): String = "application/json; charset=utf-8"

    override fun getBody(): ByteArray = json.toByteArray()

    /**
     * Decodes with the charset from the response headers, falling back to UTF-8, before Gson
     * parses the text.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<T> = try {
        val text = String(response.data, charset(HttpHeaderParser.parseCharset(response.headers, "UTF-8")))
        Response.success(gson.fromJson(text, type), HttpHeaderParser.parseCacheHeaders(response))
    } catch (e: JsonParseException) {
        Response.error(ParseError(e))
    }

    override fun deliverResponse(response: T) = listener.onResponse(response)

    private companion object {
        // This is the same date pattern that PostGenericStorage uses to read stored trips, so
        // dates written and read back agree.
        val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create()
    }
}
