/*
 * Immutable identity record in which only userId and notRanked are non-null; every other field may
 * be null.
 */
package com.melnebex.authentication.driveridentity

data class DriverIdentityResponse(
    val userId: String,
    val email: String?,
    val acceptPushData: String?,
    val notRanked: Boolean,
    val clientData: Map<String, String>?,
    val firstName: String?,
    val lastName: String?,
    val nickName: String?
)
