/*
 * Holds a username and a password, each written by its own setter and never read back here.
 */
package com.melnebex.authentication;

public class LoginV3Request {
    private String username;
    private String password;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
