/*
 * Callback taking a success flag and an error code defined in LostPassword.
 */
package com.melnebex.authentication;

public interface LostPasswordListener {
    void lostPassword(boolean status, LostPassword.LostPasswordErrorCode errorCode);
}
