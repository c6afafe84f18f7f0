/*
 * A Volley string request that adds itself to the shared VolleyManager queue as soon as it is
 * constructed. It then hands the decoded response text, or the Volley error, to one
 * DriveKitRequestListener together with the caller's identifier, so a single listener can tell
 * several requests apart.
 */
package com.melnebex.drivekit.networking

import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.melnebex.drivekit.networking.utils.VolleyManager

/**
 * Both callbacks receive the identifier given to the request, which lets one listener serve
 * several requests.
 */
interface DriveKitRequestListener {
    fun onResponse(identifier: String, response: String)
    fun onErrorResponse(identifier: String, error: VolleyError)
}

/** A Volley request that queues itself on creation and answers through [listener]. */
class DriveKitRequest(
    method: Int,
    url: String,
    private val identifier: String,
    private val body: String?,
    private val listener: DriveKitRequestListener,
    private val headers: MutableMap<String, String>,
    context: Context,
    timeoutMs: Int
) : Request<String>(method, url, Response.ErrorListener { listener.onErrorResponse(identifier, it) }) {

    init {
        // Each attempt gets timeoutMs, with zero retries and a backoff multiplier of 1, so a
        // failure or timeout is reported once and the request is not resent.
        retryPolicy = DefaultRetryPolicy(timeoutMs, 0, 1f)
        // Responses are never served from or stored in the Volley cache.
        setShouldCache(false)
        // Constructing the object sends it. This comes after the retry policy and cache settings
        // so the queued request already carries them.
        VolleyManager.getInstance(context).addToRequestQueue(this)
    }

    override fun getHeaders(): MutableMap<String, String> = headers

    // A null body sends no body bytes.
    override fun getBody(): ByteArray? = body?.toByteArray()

    // Decodes with the charset named in the Content-Type header and falls back to UTF-8 when there
    // is none.
    override fun parseNetworkResponse(response: NetworkResponse): Response<String> =
        Response.success(
            String(response.data, charset(HttpHeaderParser.parseCharset(response.headers, "UTF-8"))),
            HttpHeaderParser.parseCacheHeaders(response)
        )

    override fun deliverResponse(response: String) = listener.onResponse(identifier, response)
}
