/*
 * Holds a team name that its getter returns and nothing in this class assigns.
 */
package com.melnebex.authentication;

public class CodeValidationRetrieveTeamNameResponse {
    private String teamName;

    public String getTeamName() {
        return teamName;
    }
}
