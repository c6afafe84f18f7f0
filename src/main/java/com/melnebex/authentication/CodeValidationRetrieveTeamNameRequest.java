/*
 * Holds an application name and a code, each written by its own setter; the team-name-and-code
 * request subclass reuses both fields unchanged.
 */
package com.melnebex.authentication;

public class CodeValidationRetrieveTeamNameRequest {
    private String applicationName;
    private String code;

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
