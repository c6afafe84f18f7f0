/*
 * Holds a status flag and an error code, both read-only from outside.
 */
package com.melnebex.networking;

public class GenericResponse {
    private boolean status;
    private int errorCode;

    public boolean isStatus() {
        return status;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
