/*
 * Base class for response handlers: convertToType parses the raw body with Gson into the type
 * given at construction, then calls onResponse; any parse exception goes to onErrorResponse
 * instead, and onResponse is not called.
 */
package com.melnebex.drivekit.core.networking;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public abstract class RequestListener {
    private final Type type;

    public RequestListener(Type type) {
        this.type = type;
    }

    public abstract void onResponse(Object response);

    public abstract void onErrorResponse(int httpStatusCode, RequestError errorType, String message);

    public void convertToType(String response) {
        Object parsed;
        try {
            parsed = new Gson().fromJson(response, type);
        } catch (RuntimeException e) {
            // Reports status 200 with UNKNOWN_ERROR, so a parse failure arrives as an error
            // carrying a success status; a null exception message becomes Parse error.
            onErrorResponse(200, RequestError.UNKNOWN_ERROR, e.getMessage() == null ? "Parse error" : e.getMessage());
            return;
        }
        onResponse(parsed);
    }
}
