package com.melnebex.networking;

/** The body of an error answer. */
public class ErrorResponse {
    public int errorCode;
}
