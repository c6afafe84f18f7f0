package com.melnebex.authentication;

public class CodeValidationTeamNameAndCodeResponse {
    private boolean valid;
}
