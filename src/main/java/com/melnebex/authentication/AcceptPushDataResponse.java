/*
 * Declares no fields, so a response parsed into this type carries no data at all.
 */
package com.melnebex.authentication;

public class AcceptPushDataResponse {
}
