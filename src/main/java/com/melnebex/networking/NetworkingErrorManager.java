/*
 * Reads what a failed Volley request carries: its status code, and its body parsed as an
 * ErrorResponse with the shared Gson.
 */
package com.melnebex.networking;

import com.android.volley.VolleyError;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;

public class NetworkingErrorManager {

    /** The HTTP status of the answer, or -1 when none came (no connection, timeout). */
    public static int manageError(VolleyError error) {
        return error.networkResponse != null ? error.networkResponse.statusCode : -1;
    }

    public static ErrorResponse manageErrorResponse(VolleyError error) {
        // Returns null when there is no response, no body, or a body that is not JSON. An empty
        // body also gives null, and JSON without errorCode leaves it at 0.
        if (error.networkResponse == null || error.networkResponse.data == null) return null;
        try {
            return GsonRequest.GSON.fromJson(new String(error.networkResponse.data, StandardCharsets.UTF_8), ErrorResponse.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
