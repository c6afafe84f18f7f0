/*
 * Adds nothing to its parent, so it carries exactly the application name and code fields.
 */
package com.melnebex.authentication;

public class CodeValidationTeamNameAndCodeRequest extends CodeValidationRetrieveTeamNameRequest {
}
