/*
 * Holds a username and a customer id, each set by its own setter; neither is read in this class.
 */
package com.melnebex.authentication;

public class LostPasswordRequest {
    private String username;
    private String customerId;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }
}
