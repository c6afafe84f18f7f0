/*
 * Adds nothing to GenericResponse, so it has only the fields that class declares.
 */
package com.melnebex.authentication;

import com.melnebex.networking.GenericResponse;

public class LostPasswordResponse extends GenericResponse {
}
