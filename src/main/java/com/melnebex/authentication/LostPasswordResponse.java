package com.melnebex.authentication;

public class LostPasswordResponse {
    private boolean status;
    private int errorCode;

    public boolean isStatus() {
        return status;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
