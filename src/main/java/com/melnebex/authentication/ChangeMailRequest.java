/*
 * Holds one email string, written through its setter; no getter reads it back here.
 */
package com.melnebex.authentication;

public class ChangeMailRequest {
    private String email;

    public void setEmail(String email) {
        this.email = email;
    }
}
