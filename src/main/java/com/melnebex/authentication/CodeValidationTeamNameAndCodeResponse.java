/*
 * Holds one validity flag read by its getter; it stays false unless written from outside the
 * class.
 */
package com.melnebex.authentication;

public class CodeValidationTeamNameAndCodeResponse {
    private boolean valid;

    public boolean isValid() {
        return valid;
    }
}
