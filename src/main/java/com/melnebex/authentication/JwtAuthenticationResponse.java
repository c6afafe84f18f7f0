/*
 * Read-only result of an authentication call: two tokens, a push-data consent held as a string,
 * the driver's names and pseudo, a not-ranked flag and a map of client data. Nothing here assigns
 * the fields, so each getter returns null, or false for the flag, until they are filled from
 * outside.
 */
package com.melnebex.authentication;

import java.util.HashMap;

public class JwtAuthenticationResponse {
    private String token;
    private String refreshToken;
    private String acceptPushData;
    private String firstname;
    private String lastname;
    private String pseudo;
    private boolean notRanked;
    private HashMap<String, String> clientData;

    public String getToken() {
        return token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getAcceptPushData() {
        return acceptPushData;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getPseudo() {
        return pseudo;
    }

    public boolean isNotRanked() {
        return notRanked;
    }

    /**
     * Returns the stored map itself, not a copy, so a caller's changes to it show up in this
     * object.
     */
    public HashMap<String, String> getClientData() {
        return clientData;
    }
}
