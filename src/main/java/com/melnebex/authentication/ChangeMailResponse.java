/*
 * Read-only pair of a token and a refresh token; no constructor or setter assigns them, so both
 * stay null unless something outside the class writes the fields.
 */
package com.melnebex.authentication;

public class ChangeMailResponse {
    private String token;
    private String refreshToken;

    public String getToken() {
        return token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
